/*
 * Pager adapter for framework fragments that reports zero pages and returns no fragment for any
 * position.
 */
package com.quanetix.android.savables;

import android.app.Fragment;
import android.app.FragmentManager;

import androidx.legacy.app.FragmentPagerAdapter;

public class SavedItemFragPagerAdapter extends FragmentPagerAdapter {
    public SavedItemFragPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public Fragment getItem(int i) {
        return null;
    }
}
