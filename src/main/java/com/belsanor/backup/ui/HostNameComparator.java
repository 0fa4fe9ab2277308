/*
 * Comparator over strings that casts both arguments to String. A null argument throws
 * NullPointerException when its length is read.
 */
package com.belsanor.backup.ui;

import java.util.Comparator;

/**
 * Orders strings by length first, then alphabetically for equal lengths, e.g. "b" < "aa" < "ab".
 */
final class HostNameComparator implements Comparator {
    private ProgressHandler handler;

    HostNameComparator(ProgressHandler handler) {
        this.handler = handler;
    }

    @Override
    public final int compare(Object first, Object second) {
        String str1 = (String) first;
        String str2 = (String) second;
        int len1 = str1.length();
        int len2 = str2.length();
        // Lengths are never negative, so len1 - len2 cannot overflow. For example, "b" against
        // "aa" gives 1 - 2 = -1.
        return len1 == len2 ? str1.compareTo(str2) : len1 - len2;
    }
}
