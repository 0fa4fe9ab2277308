/*
 * Pairs a kind code with text: 2 carries a message, 1 empty text.
 */
package com.belsanor.backup.ui;

final class KindValue {
	final int kind;
	final String text;

	public KindValue(String message) {
		kind = 2;
		text = message;
	}

	public KindValue() {
		kind = 1;
		text = "";
	}
}
