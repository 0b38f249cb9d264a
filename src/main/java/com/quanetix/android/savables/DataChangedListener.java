/*
 * Callback contract telling a listener that saved notes or saved favorites have changed.
 */
package com.quanetix.android.savables;

public interface DataChangedListener
{	
	public void notifyNotesChanged();
	public void notifyFavoritesChanged();
	
}
