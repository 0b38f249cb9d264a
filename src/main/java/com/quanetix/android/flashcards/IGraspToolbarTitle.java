/*
 * Host activities implement this so web fragments can ask for the grasp title banner.
 */
package com.quanetix.android.flashcards;

public interface IGraspToolbarTitle {
    public void setGraspTitleBanner(boolean alwaysShow);
}
