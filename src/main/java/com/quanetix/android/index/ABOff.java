/*
 * Plain holder for two char values, first and second, with no behaviour of its own.
 */
package com.quanetix.android.index;

class ABOff {
	char first, second;
}
