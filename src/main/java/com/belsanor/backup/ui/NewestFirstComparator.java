/*
 * Orders BackupMeta objects by date, newest first, and equal timestamps compare as 0. For example,
 * times 2000 and 1000 give -1, which puts 2000 first.
 */
package com.belsanor.backup.ui;

import com.belsanor.backup.entity.BackupMeta;

import java.util.Comparator;

final class NewestFirstComparator implements Comparator {
	@Override
	public final int compare(Object lhsObj, Object rhsObj) {
		BackupMeta lhs = (BackupMeta) lhsObj;
		BackupMeta rhs = (BackupMeta) rhsObj;

		if (lhs.getDate().getTime() > rhs.getDate().getTime()) {
			return -1;
		} else if (lhs.getDate().getTime() < rhs.getDate().getTime()) {
			return 1;
		}
		return 0;
	}
}
