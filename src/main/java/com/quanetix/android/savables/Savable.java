/*
 * Contract for screens that can save their state and rebuild their displayed data through
 * initialize.
 */
package com.quanetix.android.savables;

import com.quanetix.android.view.FavsAndHistoryView;

public interface Savable {
	public void save();
	public void initialize(FavsAndHistoryView.ViewAllClickType vact, boolean recreateData);
}
