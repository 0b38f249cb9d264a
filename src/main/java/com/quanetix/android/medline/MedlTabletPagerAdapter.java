/*
 * Empty class with no fields or methods of its own.
 */
package com.quanetix.android.medline;

public class MedlTabletPagerAdapter {
}
