/*
 * Orders BackupMeta objects by date, oldest first; any other object type makes compare throw
 * ClassCastException.
 */
package com.belsanor.backup.service;

import com.belsanor.backup.entity.BackupMeta;

import java.util.Comparator;

/**
 * Сравнение по времени
 */
final class BackupTimeComparator implements Comparator {

    @Override
    public int compare(Object o1, Object o2) {
        BackupMeta m1 = (BackupMeta) o1;
        BackupMeta m2 = (BackupMeta) o2;
        long result = m1.getDate().getTime() - m2.getDate().getTime();
        // Reducing the long difference to -1, 0 or 1 avoids narrowing it to int; for example,
        // dates of 1000 and 4000 ms give -3000, which is returned as -1.
        return result < 0 ? -1 : (result > 0 ? 1 : 0);
    }
}
