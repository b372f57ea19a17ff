/*
 * Groups a Shop with its contact fields, an address and a growing list of accepted cards. The
 * constructor starts that list empty, so addCard and addAllCards can be called right away.
 * getAcceptedCards returns the same list object, so changes made through it show here.
 */
package com.telvinia.TelviNia.model;

import java.util.ArrayList;

public class ShopDetail {
	
	private Shop shop;
	private ArrayList<ShopCardItem> acceptedCards;
	
	private String shopAdress;
	
	private String c2phone;
	private String c2web;
	private String c2email;
	private String c2fbook;
	private String c2twitter;
	private String c2gplus;
	
	private String c2client;
	
	
	public String getC2phone() {
		return c2phone;
	}

	public void setC2phone(String c2phone) {
		this.c2phone = c2phone;
	}

	public String getC2web() {
		return c2web;
	}

	public void setC2web(String c2web) {
		this.c2web = c2web;
	}

	public String getC2email() {
		return c2email;
	}

	public void setC2email(String c2email) {
		this.c2email = c2email;
	}

	public String getC2fbook() {
		return c2fbook;
	}

	public void setC2fbook(String c2fbook) {
		this.c2fbook = c2fbook;
	}

	public String getC2twitter() {
		return c2twitter;
	}

	public void setC2twitter(String c2twitter) {
		this.c2twitter = c2twitter;
	}

	public String getC2gplus() {
		return c2gplus;
	}

	public void setC2gplus(String c2gplus) {
		this.c2gplus = c2gplus;
	}

	public ShopDetail(Shop shop) {
		super();
		// Stored as given; getShop returns this same reference.
		this.shop = shop;
		// Created here so the list is never null; cards added later keep their insertion order.
		this.acceptedCards = new ArrayList<ShopCardItem>();
	}
	
	public void addCard(ShopCardItem newCard){
		this.acceptedCards.add(newCard);
	}
	
	public void addAllCards(ArrayList<ShopCardItem> newCards){
		// Appends every element of newCards in order; a null argument makes ArrayList.addAll
		// throw.
		this.acceptedCards.addAll(newCards);
	}
	
	public Shop getShop(){
		return this.shop;
	}
	
	/**
	 * @return the acceptedCards
	 */
	public ArrayList<ShopCardItem> getAcceptedCards() {
		return acceptedCards;
	}

	/**
	 * @return the shopAdress
	 */
	public String getShopAdress() {
		return shopAdress;
	}

	/**
	 * @param shopAdress the shopAdress to set
	 */
	public void setShopAdress(String shopAdress) {
		this.shopAdress = shopAdress;
	}
	
	
	/**
	 * @return the c2client
	 */
	public String getC2client() {
		return c2client;
	}

	/**
	 * @param c2client the c2client to set
	 */
	public void setC2client(String c2client) {
		this.c2client = c2client;
	}
}
