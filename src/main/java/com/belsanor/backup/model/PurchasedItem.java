/*
 * Reads one purchase row from a cursor by column name: an id read as a string, a product id and a
 * quantity. Only productId is public; the other two are used only by toString.
 */
package com.belsanor.backup.model;

import android.database.Cursor;

public final class PurchasedItem {
	
	// Fields
	
	private String id;

	public String productId;
	
	private int quantity;

	// Queries
	
	public PurchasedItem(Cursor cursor) {
		int index;
		index = cursor.getColumnIndexOrThrow("_id");
		this.id = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("product_id");
		this.productId = cursor.getString(index);
		index = cursor.getColumnIndexOrThrow("quantity");
		this.quantity = cursor.getInt(index);
	}

	// Display

	@Override
	public String toString() {
		return "PurchasedItem [" 
				+ "id=" + id 
				+ ", productId=" + productId 
				+ ", quantity=" + quantity 
				+ "]";
	}
}
