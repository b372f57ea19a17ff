/*
 * Describes one piece of card content. Public Boolean flags say which kind it is and how to read
 * the shared fields cardDesc, img, cardDescLink and buttonParam. Each constructor picks a kind,
 * sets its flag and clears most others, and some constructors pack several values into one
 * dash-joined string. FROM_SYSTEM is never set by a constructor, only through its setter.
 */
package com.telvinia.TelviNia.model;

import android.graphics.Bitmap;

public class CardContentItem {

	public Boolean HAS_IMAGE = false;
	public Boolean HAS_TEXT = false;
	public Boolean HAS_LINK = false;
	public Boolean HAS_NUMBER = false;
	public Boolean HAS_CODE = false;
	public Boolean HAS_STAMP = false;
	public Boolean HAS_STAMP_LIST = false;
	public Boolean FROM_SYSTEM = false;
	public Boolean HAS_BUTTON = false;
	Bitmap img;
	String cardDesc;
	String cardDescLink;
	String buttonParam;
	private String id;
	/**
	 * Primitive, unlike the boxed flags above, so it can never be null; like them it starts false.
	 */
	public boolean HAS_WEB;
	
	/**
	 * 
	 * @param img
	 */
	public CardContentItem(Bitmap img) {
		super();
		this.img = img;
		
		this.HAS_IMAGE = true;
		this.HAS_TEXT = false;
		this.HAS_CODE = false;
		this.HAS_NUMBER = false;
		this.HAS_STAMP = false;
		this.HAS_STAMP_LIST = false;
		this.HAS_WEB = false;
		this.HAS_BUTTON = false;
	}
	
	/**
	 * 
	 * @param img
	 * @param code
	 */
	public CardContentItem(Bitmap img, String code) {
		super();
		this.img = img;
		// The code text goes into cardDesc, the same field the other kinds use for their
		// description, so HAS_CODE decides how it is read.
		this.cardDesc = code;
		
		// HAS_IMAGE stays false although img is stored, so the item is flagged only as code, with
		// the bitmap kept alongside.
		this.HAS_IMAGE = false;
		this.HAS_TEXT = false;
		this.HAS_NUMBER = false;
		this.HAS_CODE = true;
		this.HAS_STAMP = false;
		this.HAS_STAMP_LIST = false;
		this.HAS_WEB = false;
		this.HAS_BUTTON = false;
	}
	
	/**
	 * 
	 * @param id
	 * @param totalback
	 * @param initStamp
	 * @param stampNumber
	 * @param stampDim
	 * @param img
	 */
	public CardContentItem(String id, int totalback, int initStamp, int stampNumber, int stampDim, Bitmap img) {
		super();
		// Only this constructor sets id; every other kind leaves it null unless setId is called
		// afterwards.
		setId(id);
		// Packs four numbers into one string in the order totalback, initStamp, stampNumber,
		// stampDim; for example 10, 0, 3, 48 gives "10-0-3-48", and readers must split on '-' in
		// that order.
		this.cardDesc = totalback+"-"+initStamp+"-"+stampNumber+"-"+stampDim;
		this.img = img;
		
		this.HAS_IMAGE = false;
		this.HAS_TEXT = false;
		this.HAS_CODE = false;
		this.HAS_NUMBER = false;
		this.HAS_STAMP = true;
		this.HAS_STAMP_LIST = false;
		this.HAS_WEB = false;
		this.HAS_BUTTON = false;
	}
	
	/**
	 * 
	 * @param cardDesc
	 * @param HasWeb
	 * @param HasText
	 * @param HasNumber
	 * @param HasStamplist
	 */
	public CardContentItem(String cardDesc, Boolean HasWeb, Boolean HasText, Boolean HasNumber, Boolean HasStamplist) {
		super();
		this.cardDesc = cardDesc;
		this.HAS_IMAGE = false;
		// The four checks run in this order, and each true one clears the flags set before it, so
		// when several arguments are true the last wins: HasNumber beats HasStamplist, which beats
		// HasText, which beats HasWeb. If all four are false, no kind flag is set. The arguments
		// are boxed, so a null one throws on unboxing.
		if (HasWeb) {
			this.HAS_WEB = true;
			this.HAS_TEXT = false;
			this.HAS_NUMBER = false;
			this.HAS_STAMP_LIST = false;
		}
		if (HasText) {
			this.HAS_WEB = false;
			this.HAS_TEXT = true;
			this.HAS_NUMBER = false;
			this.HAS_STAMP_LIST = false;
		}
		if (HasStamplist) {
			this.HAS_STAMP_LIST = true;
			this.HAS_NUMBER = false;
			this.HAS_WEB = false;
			this.HAS_TEXT = false;
		}
		if (HasNumber) {
			this.HAS_NUMBER = true;
			this.HAS_STAMP_LIST = false;
			this.HAS_WEB = false;
			this.HAS_TEXT = false;
		}
		this.HAS_CODE = false;
		this.HAS_STAMP = false;
		this.HAS_LINK = false;
		this.HAS_BUTTON = false;
	}
	
	/**
	 * 
	 * @param cardDesc
	 * @param cardDescrLink
	 */
	public CardContentItem(String cardDesc, String cardDescrLink) {
		super();
		this.cardDesc = cardDesc;
		this.cardDescLink = cardDescrLink;
		this.HAS_IMAGE = false;
		this.HAS_TEXT = false;
		// This constructor sets both HAS_LINK and HAS_WEB, while each other constructor sets at
		// most one kind flag.
		this.HAS_LINK = true;
		this.HAS_CODE = false;
		this.HAS_NUMBER = false;
		this.HAS_STAMP = false;
		this.HAS_STAMP_LIST = false;
		this.HAS_WEB = true;
		this.HAS_BUTTON = false;
	}	
	
	/**
	 * 
	 * @param cardDesc
	 * @param has_button
	 */
	public CardContentItem(String cId,String cardDesc, String cardType, String cSaved, String cSavedAll, Boolean has_button) {
		super();
		this.cardDesc = cardDesc;
		// Joins id, type and the two saved values with '-'; for example 7, A, 3, 10 gives
		// "7-A-3-10", so a '-' inside any part would make splitting ambiguous.
		this.buttonParam = cId+"-"+cardType+"-"+cSaved+"-"+cSavedAll;
		
		this.HAS_IMAGE = false;
		this.HAS_TEXT = false;
		this.HAS_CODE = false;
		this.HAS_NUMBER = false;
		this.HAS_STAMP = false;
		this.HAS_STAMP_LIST = false;
		this.HAS_WEB = false;
		// HAS_BUTTON follows the argument, so passing false leaves this item with no kind flag at
		// all.
		this.HAS_BUTTON = has_button;
	}	
	
	/**
	 * @return the cardDescLink
	 */
	public String getCardDescLink() {
		return cardDescLink;
	}

	/**
	 * @param cardDescLink the cardDescLink to set
	 */
	public void setCardDescLink(String cardDescLink) {
		this.cardDescLink = cardDescLink;
	}
	
	/**
	 * @return the cardDesc
	 */
	public String getCardDesc() {
		return cardDesc;
	}

	/**
	 * @return the img
	 */
	public Bitmap getImg() {
		return img;
	}

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(String id) {
		this.id = id;
	}

	/**
	 * @return the fROM_SYSTEM
	 */
	public Boolean getFROM_SYSTEM() {
		return FROM_SYSTEM;
	}

	/**
	 * @param fROM_SYSTEM the fROM_SYSTEM to set
	 */
	public void setFROM_SYSTEM(Boolean fROM_SYSTEM) {
		FROM_SYSTEM = fROM_SYSTEM;
	}

	/**
	 * @return the buttonParam
	 */
	public String getButtonParam() {
		return buttonParam;
	}
	
}
