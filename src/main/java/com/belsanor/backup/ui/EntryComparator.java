package com.belsanor.backup.ui;

import java.util.Comparator;

final class EntryComparator implements Comparator<ListItem> {
	/**
	 * A ParentDirItem sorts first, buckets come before files, and any other pair falls back to
	 * ListItem.compareTo.
	 */
	public int compare(ListItem paramListItem1, ListItem paramListItem2) {
		int i = -1;
		if ((paramListItem1 instanceof ParentDirItem)) {
			i = -1;
		} else if ((paramListItem2 instanceof ParentDirItem)) {
			i = 1;
		} else if (((paramListItem1 instanceof BucketListItem))
				&& ((paramListItem2 instanceof BucketFolderEntry))) {
			i = -1;
		} else if (((paramListItem1 instanceof BucketFolderEntry))
				&& ((paramListItem2 instanceof BucketListItem))) {
			i = 1;
		} else {
			i = paramListItem1.compareTo(paramListItem2);
		}
		return i;
	}
}
