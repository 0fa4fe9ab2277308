package com.belsanor.backup.ui;

import java.util.Comparator;

final class ItemComparator implements Comparator<FolderItem> {
	/**
	 * Order: parent entry first, then directories before files, then newer lastModified first;
	 * equal times compare as 0.
	 */
	public int compare(FolderItem paramFileItem, FolderItem paramFileItem2) {
		int i = -1;
		if (!paramFileItem.file.isParent())
			if (paramFileItem2.file.isParent()) {
				i = 1;
			} else if (!paramFileItem.file.isDirectory()
					|| paramFileItem2.file.isDirectory()) {
				if (!paramFileItem.file.isDirectory()
						&& paramFileItem2.file.isDirectory()) {
					i = 1;
				} else if (paramFileItem.file.getLastModified() <= paramFileItem2.file.getLastModified()) {
					if (paramFileItem.file.getLastModified() < paramFileItem2.file.getLastModified()) {
						i = 1;
					} else {
						i = 0;
					}
				}
			}
		return i;
	}
}
