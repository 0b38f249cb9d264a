package com.quanetix.android.glimpse;

/**
 * Declares an empty public class with no fields or methods.
 */
public class ClipListenerWrapper {}
