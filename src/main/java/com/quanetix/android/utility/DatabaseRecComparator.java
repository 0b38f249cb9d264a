/*
 * Lets Arrays.sort order DatabaseRec objects by delegating to compareTo; any other object type
 * throws ClassCastException.
 */
package com.quanetix.android.utility;

import java.util.Comparator;

public class DatabaseRecComparator implements Comparator<Object> {
    @Override
    public int compare(Object o1, Object o2) {
        return ((DatabaseRec) o1).compareTo((DatabaseRec) o2);
    }
}
