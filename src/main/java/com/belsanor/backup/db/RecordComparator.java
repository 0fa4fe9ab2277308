package com.belsanor.backup.db;

import java.util.Comparator;

/** Orders records by their _id. */
final class RecordComparator implements Comparator {
	
	/** Owner table backup object */
	private TableBackup owner;
	
	/**
	 * Constructor
	 */
	RecordComparator(TableBackup owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final int compare(Object first, Object second) {
		final DbRecord r1 = (DbRecord) first;
		final DbRecord r2 = (DbRecord) second;
		// Records without an _id compare as -1, so they sort before any non-negative id.
		return (int) (r1.getId() - r2.getId());
	}

}
