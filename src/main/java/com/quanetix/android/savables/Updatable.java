/*
 * Lets an object refresh itself, told whether the last sync failed.
 */
package com.quanetix.android.savables;

public interface Updatable {

	public  void update( boolean last_sync_failure );
}
