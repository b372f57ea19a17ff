package com.telvinia.TelviNia.model;

/**
 * Testo con il suo colore (voci delle ruote dei filtri)
 */
public class ColoredString {

	private String string;
	private int color;

	public ColoredString(String string, int color) {
		this.string = string;
		this.color = color;
	}

	public String getString() {
		return string;
	}

	public int getColor() {
		return color;
	}
}
