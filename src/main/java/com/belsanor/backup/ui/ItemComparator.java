/*
 * Sorts FolderItems with the parent entry first, then directories before files, and within the
 * same kind the newer lastModified first.
 */
package com.belsanor.backup.ui;

import java.util.Comparator;

final class ItemComparator implements Comparator<FolderItem> {
	public int compare(FolderItem first, FolderItem second) {
		// -1 is the default that several cases fall through to, such as a directory against a file
		// or lastModified 200 against 100.
		int i = -1;
		if (!first.file.isParent())
			if (second.file.isParent()) {
				i = 1;
			} else if (!first.file.isDirectory()
					|| second.file.isDirectory()) {
				if (!first.file.isDirectory()
						&& second.file.isDirectory()) {
					i = 1;
				} else if (first.file.getLastModified() <= second.file.getLastModified()) {
					if (first.file.getLastModified() < second.file.getLastModified()) {
						i = 1;
					} else {
						i = 0;
					}
				}
			}
		return i;
	}
}
