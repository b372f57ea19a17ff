/*
 * Holds one promotion's fields as passed in, plus an Allin flag derived from the weekday string,
 * where the literal text "null" means no weekday mask. The constructor and setPromoweekday both
 * recompute Allin, so getDay stays in step with the stored mask; a direct field write inside the
 * package would skip that. getDay then answers per day index from the mask.
 */
package com.telvinia.TelviNia.model;

import java.util.Date;

public class Promo {
	
	/**
	 * Date pattern of year, month and day joined by dashes; nothing in this class reads it.
	 */
	public static String FORMAT_DATE = "yyyy-MM-dd";

	String promoID;
	String promotype;
	int promopriority;
	String promocardid;
	Boolean promoshadow;
	String promoc2id;
	Date promoDate;
	int promoday;
	String promoweekday;
	String promoname;
	String promotxt;
	String promolink;
	String promoclicklink;
	/**
	 * True when the weekday string is the text "null"; getDay then skips the mask entirely.
	 */
	private boolean Allin = false;
	
	public Promo(String promoID, String promotype, int promopriority, String promocardid,
			Boolean promoshadow, String promoc2id, Date promoDate, int promoday,
			String promoweekday, String promoname, String promotxt,
			String promolink, String promoclicklink) {
		super();
		this.promoID = promoID;
		this.promotype = promotype;
		this.promopriority = promopriority;
		this.promocardid = promocardid;
		this.promoshadow = promoshadow;
		this.promoc2id = promoc2id;
		this.promoDate = promoDate;
		this.promoday = promoday;
		this.promoweekday = promoweekday;
		// Compares against the four-letter text "null", not a null reference; a real null
		// promoweekday throws NullPointerException here.
		if (promoweekday.equals("null")) {
			Allin  = true;
		}
		this.promoname = promoname;
		this.promotxt = promotxt;
		this.promolink = promolink;
		this.promoclicklink = promoclicklink;
	}
	public String getPromoID() {
		return promoID;
	}
	public void setPromoID(String promoID) {
		this.promoID = promoID;
	}
	public String getPromotype() {
		return promotype;
	}
	public void setPromotype(String promotype) {
		this.promotype = promotype;
	}
	public int getPromopriority() {
		return promopriority;
	}
	public void setPromopriority(int promopriority) {
		this.promopriority = promopriority;
	}
	public String getPromocardid() {
		return promocardid;
	}
	public void setPromocardid(String promocardid) {
		this.promocardid = promocardid;
	}
	public Boolean getPromoshadow() {
		return promoshadow;
	}
	public void setPromoshadow(Boolean promoshadow) {
		this.promoshadow = promoshadow;
	}
	public String getPromoc2id() {
		return promoc2id;
	}
	public void setPromoc2id(String promoc2id) {
		this.promoc2id = promoc2id;
	}
	public Date getPromoDate() {
		return promoDate;
	}
	public void setPromoDate(Date promoDate) {
		this.promoDate = promoDate;
	}
	public int getPromoday() {
		return promoday;
	}
	public void setPromoday(int promoday) {
		this.promoday = promoday;
	}
	public String getPromoweekday() {
		return promoweekday;
	}
	public void setPromoweekday(String promoweekday) {
		this.promoweekday = promoweekday;
		// If weekday is a real null, the field is replaced first and then equals throws, so Allin
		// keeps its old value.
		Allin = promoweekday.equals("null");
	}
	public String getPromoname() {
		return promoname;
	}
	public void setPromoname(String promoname) {
		this.promoname = promoname;
	}
	public String getPromotxt() {
		return promotxt;
	}
	public void setPromotxt(String promotxt) {
		this.promotxt = promotxt;
	}
	public String getPromolink() {
		return promolink;
	}
	public void setPromolink(String promolink) {
		this.promolink = promolink;
	}
	public String getPromoclicklink() {
		return promoclicklink;
	}
	public void setPromoclicklink(String promoclicklink) {
		this.promoclicklink = promoclicklink;
	}

	/**
	 * Tells whether the promo is active on day i, read from the
	 * weekday mask ('1' active, '0' not); always true when no mask is set.
	 */
	public boolean getDay(int i) {
		boolean retV = false;
		if (Allin) {
			retV = true;
		} else {
			// Reads one character per index, so i must be below the mask length or charAt throws;
			// for example, with mask "0110000", i=1 gives true and i=0 gives false.
			char day = promoweekday.charAt(i);
			switch (day) {
			case '0':
				retV = false;
				break;
			case '1':
				retV = true;
				break;
			// Any other character leaves retV false, so only '1' counts as active.
			default:
				break;
			}
		}
		return retV;
	}
}
