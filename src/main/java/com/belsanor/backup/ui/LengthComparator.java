/*
 * Orders strings shortest first and breaks equal lengths lexicographically, so "b" (1) sorts
 * before "aa" (2) because 1 - 2 = -1.
 */
package com.belsanor.backup.ui;

import java.util.Comparator;

final class LengthComparator implements Comparator<String> {
	private ProgressHandler owner;
	LengthComparator(ProgressHandler owner) {
		this.owner = owner;
	}
	@Override
	public int compare(String str1, String str2) {
		int len1 = str1.length();
		int len2 = str2.length();
		if (len1 == len2) {
			return str1.compareTo(str2);
		}
		return len1 - len2;
	}
}
