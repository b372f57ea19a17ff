package com.telvinia.TelviNia.model;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Besides shop data it carries two status flags, isloading and hasError, which hasSystemMessage
 * reads together.
 */
public class Shop implements Serializable{
	
	/**
	 * Fixed, so Java serialization does not reject a stream written before a field change; fields
	 * missing from the stream get default values.
	 */
	private static final long serialVersionUID = 0L;
	
	/**
	 * All c2 values, including c2gps and c2maxdiscount, are held as Strings and not parsed here.
	 */
	private String c2id;
	private String c2gps;
	private String c2typeid;
	private String c2promoid;
	private String c2eternal;
	private String c2card;
	private String c2shadow;
	private String c2name;
	private String c2maxdiscount;
	
	/**
	 * 0 until setShopColor is called.
	 */
	private int shopColor;
	
	//SYSTEM
	private boolean isloading = false;
	private boolean hasError = false;
	private String mygps;
	
	/**
	 * Promo does not implement Serializable, so serializing a Shop throws NotSerializableException
	 * unless this list is null or empty.
	 */
	private ArrayList<Promo> promoList;
	
	
	public Shop() {
		super();
		this.hasError = false;
		this.isloading = false;
	}
	
	/**
	 * True if either the loading flag or the error flag is set.
	 */
	public boolean hasSystemMessage() {
		if (this.isloading || this.hasError) {
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * @return the c2id
	 */
	public String getC2id() {
		return c2id;
	}
	/**
	 * @param c2id the c2id to set
	 */
	public void setC2id(String c2id) {
		this.c2id = c2id;
	}
	/**
	 * @return the c2gps
	 */
	public String getC2gps() {
		return c2gps;
	}
	/**
	 * @param c2gps the c2gps to set
	 */
	public void setC2gps(String c2gps) {
		this.c2gps = c2gps;
	}
	/**
	 * @return the c2typeid
	 */
	public String getC2typeid() {
		return c2typeid;
	}

	/**
	 * @param c2typeid the c2typeid to set
	 */
	public void setC2typeid(String c2typeid) {
		this.c2typeid = c2typeid;
	}

	/**
	 * @return the c2promoid
	 */
	public String getC2promoid() {
		return c2promoid;
	}

	/**
	 * @param c2promoid the c2promoid to set
	 */
	public void setC2promoid(String c2promoid) {
		this.c2promoid = c2promoid;
	}

	/**
	 * @return the eternal
	 */
	public String getC2eternal() {
		return c2eternal;
	}

	/**
	 * @param c2eternal the eternal to set
	 */
	public void setC2eternal(String c2eternal) {
		this.c2eternal = c2eternal;
	}

	/**
	 * @return the card
	 */
	public String getC2card() {
		return c2card;
	}

	/**
	 * @param c2card the card to set
	 */
	public void setC2card(String c2card) {
		this.c2card = c2card;
	}

	/**
	 * @return the shadow
	 */
	public String getC2shadow() {
		return c2shadow;
	}

	/**
	 * @param c2shadow the shadow to set
	 */
	public void setC2shadow(String c2shadow) {
		this.c2shadow = c2shadow;
	}
	
	/**
	 * @return the name
	 */
	public String getC2name() {
		return c2name;
	}

	/**
	 * @param c2name the name to set
	 */
	public void setC2name(String c2name) {
		this.c2name = c2name;
	}

	/**
	 * @return the maxdiscount
	 */
	public String getC2maxdiscount() {
		return c2maxdiscount;
	}

	/**
	 * @param c2maxdiscount the maxdiscount to set
	 */
	public void setC2maxdiscount(String c2maxdiscount) {
		this.c2maxdiscount = c2maxdiscount;
	}
	
	
	//SYSTEM

	/**
	 * @return the mygps
	 */
	public String getMygps() {
		return mygps;
	}

	/**
	 * @param mygps the mygps to set
	 */
	public void setMygps(String mygps) {
		this.mygps = mygps;
	}

	/**
	 * @return the shopColor
	 */
	public int getShopColor() {
		return shopColor;
	}

	/**
	 * @param shopColor the shopColor to set
	 */
	public void setShopColor(int shopColor) {
		this.shopColor = shopColor;
	}
	
	public void setPromoList(ArrayList<Promo> promoList) {
		this.promoList = promoList;
	}

	public ArrayList<Promo> getPromoList() {
		return promoList;
	}

	/**
	 * @return the isloading
	 */
	public boolean isLoading() {
		return isloading;
	}

	/**
	 * @param isloading the isloading to set
	 */
	public void setIsloading(boolean isloading) {
		this.isloading = isloading;
	}

	/**
	 * @return the hasError
	 */
	public boolean hasError() {
		return hasError;
	}

	/**
	 * @param hasError the hasError to set
	 */
	public void setHasError(boolean hasError) {
		this.hasError = hasError;
	}
}
