/*
 * Declares an empty class with no fields or methods.
 */
package com.quanetix.android.savables;

public class SavedItem {
}
