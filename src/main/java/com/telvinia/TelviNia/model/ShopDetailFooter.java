package com.telvinia.TelviNia.model;

/**
 * List entry that holds the footer flags and a map string.
 */
public class ShopDetailFooter implements IShopDetailListItem{
	
	private boolean phone,
					web,
					mail, fb,tw,gp,
					iscriviti;
	/**
	 * Stored as given; it may be null.
	 */
	private String map;
	
	/**
	 * @param phone
	 * @param web
	 * @param mail
	 */
	public ShopDetailFooter(boolean phone, boolean web, boolean mail, boolean fb,boolean tw,boolean gp, boolean iscriviti,String map) {
		super();
		// The seven booleans are positional and share one type, so swapped arguments compile
		// without error. Their order is phone, web, mail, fb, tw, gp, iscriviti.
		this.phone = phone;
		this.web = web;
		this.mail = mail;
		this.fb = fb;
		this.tw = tw;
		this.gp = gp;
		this.iscriviti = iscriviti;
		this.map = map;
	}
	
	/**
	 * @return the phone
	 */
	public boolean isPhone() {
		return phone;
	}
	/**
	 * @param phone the phone to set
	 */
	public void setPhone(boolean phone) {
		this.phone = phone;
	}
	/**
	 * @return the web
	 */
	public boolean isWeb() {
		return web;
	}
	/**
	 * @param web the web to set
	 */
	public void setWeb(boolean web) {
		this.web = web;
	}
	/**
	 * @return the mail
	 */
	public boolean isMail() {
		return mail;
	}
	/**
	 * @param mail the mail to set
	 */
	public void setMail(boolean mail) {
		this.mail = mail;
	}

	/**
	 * @return the fb
	 */
	public boolean isFb() {
		return fb;
	}

	/**
	 * @param fb the fb to set
	 */
	public void setFb(boolean fb) {
		this.fb = fb;
	}

	/**
	 * @return the tw
	 */
	public boolean isTw() {
		return tw;
	}

	/**
	 * @param tw the tw to set
	 */
	public void setTw(boolean tw) {
		this.tw = tw;
	}

	/**
	 * @return the gp
	 */
	public boolean isGp() {
		return gp;
	}

	/**
	 * @param gp the gp to set
	 */
	public void setGp(boolean gp) {
		this.gp = gp;
	}

	/**
	 * @return the iscriviti
	 */
	public boolean isIscriviti() {
		return iscriviti;
	}

	/**
	 * @param iscriviti the iscriviti to set
	 */
	public void setIscriviti(boolean iscriviti) {
		this.iscriviti = iscriviti;
	}
	
	/**
	 * @return the map
	 */
	public String getMap() {
		return map;
	}

	/**
	 * @param map the map to set
	 */
	public void setMap(String map) {
		this.map = map;
	}

	/**
	 * Always true, which lets code holding an IShopDetailListItem tell this apart from a
	 * ShopCardItem.
	 */
	@Override
	public boolean isFooter() {
		return true;
	}
	

}
