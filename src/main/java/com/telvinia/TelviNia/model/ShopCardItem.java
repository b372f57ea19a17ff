package com.telvinia.TelviNia.model;

import java.util.ArrayList;

/**
 * Entry for the shop detail list; ShopDetail keeps these as acceptedCards.
 */
public class ShopCardItem implements IShopDetailListItem{
	
	String cardId;
	String title;
	String subtitle;
	String cornerText;
	String back;
	String carddescrlink;
	String cards;
	
	String cardnote;
	String cardweekday;
	
	boolean InDb;
	/**
	 * True exactly when cardweekday is the text "null", so every day passes getDay.
	 */
	private boolean Allin = false;
	
	private ArrayList<CardContentItem> contents;
	
	public boolean isInDb() {
		return InDb;
	}
	/**
	 * @return the contents
	 */
	public ArrayList<CardContentItem> getContents() {
		return contents;
	}
	/**
	 * @param contents the contents to set
	 */
	public void setContents(ArrayList<CardContentItem> contents) {
		this.contents = contents;
	}
	public void setInDb(boolean inDb) {
		InDb = inDb;
	}
	/**
	 * @return the cardId
	 */
	public String getCardId() {
		return cardId;
	}
	/**
	 * @param cardId the cardId to set
	 */
	public void setCardId(String cardId) {
		this.cardId = cardId;
	}
	
	
	public String getCarddescrlink() {
		return carddescrlink;
	}
	public void setCarddescrlink(String carddescrlink) {
		this.carddescrlink = carddescrlink;
	}
	/**
	 * 
	 * @param id
	 * @param title
	 * @param subtitle
	 * @param cornerText
	 * @param cards
	 * @param back
	 * @param cardnote
	 * @param cardweekday
	 */
	
	public ShopCardItem(String id, String title, String subtitle, String cornerText, String cards, String back, String cardnote, String cardweekday) {
		super();
		this.cardId = id;
		this.title = title;
		this.subtitle = subtitle;
		this.cornerText = cornerText;
		this.back = back;
		this.cards = cards;
		this.cardnote = cardnote;
		this.cardweekday = cardweekday;
		// cardweekday must be non-null, or equals throws NullPointerException. The constructor
		// does not set carddescrlink, contents or InDb, so they stay null, null and false until
		// their setters run.
		if (cardweekday.equals("null")) {
			Allin  = true;
		}
	}
	
	public boolean getDay(int i){
		// '1' in the weekday mask means accepted on that day
		boolean retV = false;
		if (Allin) {
			retV = true;
		} else {
			// i must be below the mask length, else StringIndexOutOfBoundsException. Any character
			// but '0' or '1' gives false. E.g. "0000011": getDay(5) is true, getDay(0) is false.
			char day = cardweekday.charAt(i);
			switch (day) {
			case '0':
				retV = false;
				break;
			case '1':
				retV = true;
				break;
			default:
				break;
			}
		}
		return retV;
	}
	
	public void setCardweekday(String weekday) {
		this.cardweekday = weekday;
		// Keeps Allin in step with the new mask; a null weekday throws NullPointerException.
		Allin = weekday.equals("null");
	}
	
	public String getCardnote() {
		return cardnote;
	}
	public void setCardnote(String note) {
		this.cardnote = note;
	}
	
	public String getCards() {
		return cards;
	}
	public void setCards(String cards) {
		this.cards = cards;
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
	 * @return the cornerText
	 */
	public String getCornerText() {
		return cornerText;
	}
	/**
	 * @param cornerText the cornerText to set
	 */
	public void setCornerText(String cornerText) {
		this.cornerText = cornerText;
	}

	@Override
	public boolean isFooter() {
		return false;
	}

}
