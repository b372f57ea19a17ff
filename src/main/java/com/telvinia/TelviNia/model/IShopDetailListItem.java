/*
 * Marks list rows so callers can tell footer rows from ordinary ones.
 */
package com.telvinia.TelviNia.model;

public interface IShopDetailListItem {
	boolean isFooter();
}
