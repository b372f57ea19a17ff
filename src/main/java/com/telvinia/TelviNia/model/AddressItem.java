/*
 * Holds one address result as four fields: a formatted address, a position kept as text, a
 * location type and a partial-match flag. The constructor sets all four, and each setter replaces
 * one field without checks or conversion.
 */
package com.telvinia.TelviNia.model;

public class AddressItem {
	String formatted_address;
	String gps;
	String location_type;
	/**
	 * Boxed Boolean, so besides true and false it can hold null, which both the constructor and
	 * the setter store as passed.
	 */
	Boolean partial_match;

	public AddressItem(String formatted_address, String gps, String location_type, Boolean partial_match) {
		super();
		this.formatted_address = formatted_address;
		this.gps = gps;
		this.location_type = location_type;
		this.partial_match = partial_match;
	}
	public Boolean getPartial_match() {
		return partial_match;
	}
	public void setPartial_match(Boolean partial_match) {
		this.partial_match = partial_match;
	}
	public String getLocation_type() {
		return location_type;
	}
	public void setLocation_type(String location_type) {
		this.location_type = location_type;
	}
	public String getFormatted_address() {
		return formatted_address;
	}
	public void setFormatted_address(String formatted_address) {
		this.formatted_address = formatted_address;
	}
	public String getGps() {
		return gps;
	}
	public void setGps(String gps) {
		this.gps = gps;
	}

	

}
