package com.telvinia.TelviNia.model;

import java.util.ArrayList;

/**
 * Card model. Every value is stored as a String exactly as given; none is parsed or checked here.
 */
public class CardItem {
	private static final int CELL_DEFAULT_HEIGHT = 80;
	public static final double IMG_Factor = 0.625;

	/**
	 * Fields without private are package-visible, so other classes in this package can reach them
	 * without the accessors.
	 */
	String id;
	String title;
	String subtitle;
	String expire;
	String back;
	ArrayList<CardContentItem> contents;
	
	// System Fields
	private String point;
	private String saved;
	private String name;
	String cardlock;
	String c1name;
	String pointAll;
	String savedAll;
	String number;
	String data;
	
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
	 * @return the cardlock
	 */
	public String getCardlock() {
		return cardlock;
	}
	/**
	 * @param cardlock the cardlock to set
	 */
	public void setCardlock(String cardlock) {
		this.cardlock = cardlock;
	}
	
	/**
	 * @return the c1name
	 */
	public String getC1name() {
		return c1name;
	}
	/**
	 * @param c1name the c1name to set
	 */
	public void setC1name(String c1name) {
		this.c1name = c1name;
	}
	/**
	 * @return the pointAll
	 */
	public String getPointAll() {
		return pointAll;
	}
	/**
	 * @param pointAll the pointAll to set
	 */
	public void setPointAll(String pointAll) {
		this.pointAll = pointAll;
	}
	/**
	 * @return the savedAll
	 */
	public String getSavedAll() {
		return savedAll;
	}
	/**
	 * @param savedAll the savedAll to set
	 */
	public void setSavedAll(String savedAll) {
		this.savedAll = savedAll;
	}

	
	/**
	 * @return the number
	 */
	public String getNumber() {
		return number;
	}
	/**
	 * @param number the number to set
	 */
	public void setNumber(String number) {
		this.number = number;
	}

	
	
	/**
	 * @return the data
	 */
	public String getData() {
		return data;
	}
	/**
	 * @param data the data to set
	 */
	public void setData(String data) {
		this.data = data;
	}

	/**
	 * Defaults to true, so the no-argument constructor also yields a card with scadenza set. There
	 * is no setter, so the value is fixed once the object is built.
	 */
	boolean scadenza = true;

	/**
	 * 
	 * @param id
	 * @param title
	 * @param subtitle
	 * @param expire
	 * @param back
	 * @param contents
	 */
	public CardItem(String id, String title, String subtitle, String expire, String back, ArrayList<CardContentItem> contents) {
		super();
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.expire = expire;
		this.back = back;
		this.contents = contents;
		this.scadenza = true;
	}
	
	/**
	 * 
	 * @param id
	 * @param title
	 * @param subtitle
	 * @param expire
	 * @param back
	 * @param contents
	 * @param scadenza
	 */
	public CardItem(String id, String title, String subtitle, String expire, String back, ArrayList<CardContentItem> contents, Boolean scadenza) {
		super();
		this.id = id;
		this.title = title;
		this.subtitle = subtitle;
		this.expire = expire;
		this.back = back;
		this.contents = contents;
		// The Boolean is unboxed here; a null scadenza throws NullPointerException.
		this.scadenza = scadenza;
	}	
	
	/**
	 * Leaves every field null except scadenza, which stays true; getContents returns null until
	 * setContents is called.
	 */
	public CardItem() {
	}
	
	public void setname(String name){
		this.name = name;
	}
	public String getname(){
		return name;
	}
	
	String c1note;
	public String getc1note() {
		return c1note;
	}

	public void setc1note(String c1note) {
		this.c1note = c1note;
	}
	
	String maxstamp;
	public String getmaxstamp() {
		return maxstamp;
	}

	public void setmaxstamp(String maxstamp) {
		this.maxstamp = maxstamp;
	}
	
	String descr;
	public String getdescr() {
		return descr;
	}

	public void setdescr(String descr) {
		this.descr = descr;
	}
	
	String descrlink;
	public String getdescrlink() {
		return descrlink;
	}

	public void setdescrlink(String descrlink) {
		this.descrlink = descrlink;
	}
	
	String logolink;
	public String getlogolink() {
		return logolink;
	}

	public void setlogolink(String logolink) {
		this.logolink = logolink;
	}
	
	String logohilink;
	public String getlogohilink() {
		return logohilink;
	}

	public void setlogohilink(String logohilink) {
		this.logohilink = logohilink;
	}
	
	/**
	 * @return the scadenza
	 */
	public boolean isScadenza() {
		return scadenza;
	}


	/**
	 * @return the point
	 */
	public String getPoint() {
		return point;
	}

	/**
	 * @return the saved
	 */
	public String getSaved() {
		return saved;
	}

	/**
	 * @return the title
	 */
	public String getTitle() {
		return title;
	}

	/**
	 * @param title the title to set
	 */
	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the subtitle
	 */
	public String getSubtitle() {
		return subtitle;
	}

	/**
	 * @param subtitle the subtitle to set
	 */
	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	/**
	 * @return the expire
	 */
	public String getExpire() {
		return expire;
	}

	/**
	 * @param expire the expire to set
	 */
	public void setExpire(String expire) {
		this.expire = expire;
	}

	/**
	 * @return the back
	 */
	public String getBack() {
		return back;
	}

	/**
	 * @param back the back to set
	 */
	public void setBack(String back) {
		this.back = back;
	}

	/**
	 * @return the contents
	 */
	public ArrayList<CardContentItem> getContents() {
		// Returns the stored list itself, so changes made through it change this card.
		return this.contents;
	}

	/**
	 * @param contents the contents to set
	 */
	public void setContents(ArrayList<CardContentItem> contents) {
		// Keeps the given list by reference; later changes by the caller show up here.
		this.contents = contents;
	}

	/**
	 * @param point the point to set
	 */
	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * @param saved the saved to set
	 */
	public void setSaved(String saved) {
		this.saved = saved;
	}
}
