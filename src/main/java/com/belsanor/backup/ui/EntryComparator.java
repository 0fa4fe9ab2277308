/*
 * Orders list items with ParentDirItem first and BucketListItem before BucketFolderEntry. Any
 * other pair falls back to the items' own compareTo.
 */
package com.belsanor.backup.ui;

import java.util.Comparator;

final class EntryComparator implements Comparator<ListItem> {
	public int compare(ListItem first, ListItem second) {
		int i = -1;
		if ((first instanceof ParentDirItem)) {
			i = -1;
		} else if ((second instanceof ParentDirItem)) {
			i = 1;
		} else if (((first instanceof BucketListItem))
				&& ((second instanceof BucketFolderEntry))) {
			i = -1;
		} else if (((first instanceof BucketFolderEntry))
				&& ((second instanceof BucketListItem))) {
			i = 1;
		} else {
			i = first.compareTo(second);
		}
		return i;
	}
}
