/*
 * Shows a list of alerts as pages of a ViewPager, one slide fragment per alert, and keeps a
 * banner, a dot indicator and an optional action-bar logo in step with that list. The constructor
 * wires up the pager, its touch and page listeners and the indicator, then calls updateSlideShow,
 * which refreshes the pages and starts automatic switching. A background thread sleeps five
 * seconds at a time and posts to a Handler that advances the pager. stopAutoSwitching only raises
 * a flag, which the thread reads after its current sleep. Dismissals from a slide remove alerts
 * from the passed-in list in place, rebuild the show and report when none remain.
 */
package com.quanetix.android.alerts;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.view.CatsView;
import com.quanetix.android.view.CircleIndicator;

import java.util.ArrayList;

public class AlertSlideShow extends FragmentStatePagerAdapter {
    private ArrayList<UBAlert> alerts;
    private AlertViewPager alertViewPager;
    private FrameLayout bannerFL;
    private CircleIndicator circleIndicator;
    private AlertView.NotifyAllAlertsGone allGoneListener;

    /**
     * True while a switching thread is running, so startAutoswitching never starts a second one.
     */
    private boolean doingAutoSwitching = false;
    /**
     * A pending stop request, which the running thread clears once it honours it.
     */
    private boolean stopAutoSwitching = false;

    public AlertSlideShow(ViewGroup mainContainer, FragmentManager fragmentManager, ArrayList<UBAlert> alertsIn, final Handler changeActionbarLogoHandler, AlertView.NotifyAllAlertsGone allAlertsHaveBeenDeletedListener) {
        super(fragmentManager);

        this.allGoneListener = allAlertsHaveBeenDeletedListener;
        this.alerts = alertsIn;
        bannerFL = mainContainer.findViewById(R.id.banner_fl);

        alertViewPager = mainContainer.findViewById(R.id.vp);
        alertViewPager.setAdapter(this);
        alertViewPager.setSaveFromParentEnabled(false);
        alertViewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                stopAutoSwitching();
                // Returning false lets the pager still handle the touch as a swipe.
                return false;
            }
        });
        alertViewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            // Tracks which logo was last requested, so a message is sent only when moving between
            // page 0 and any other page: going from 0 to 1 sends change_logo_to_app, 1 to 2 sends
            // nothing, and 2 to 0 sends change_logo_to_unbound.
            private boolean onFirstPage = true;

            @Override
            public void onPageScrolled(int i, float v, int i1) {
            }

            @Override
            public void onPageSelected(int newCurrentItem) {
                if (changeActionbarLogoHandler != null) {

                    if (newCurrentItem > 0 && onFirstPage) {
                        android.os.Message changeToApp = new Message();
                        changeToApp.arg1 = CatsView.HandlerMessage.change_logo_to_app.ordinal();
                        changeActionbarLogoHandler.sendMessage(changeToApp);
                        onFirstPage = false;
                    } else if (newCurrentItem == 0 && !onFirstPage) {
                        android.os.Message changeToLC = new Message();
                        changeToLC.arg1 = CatsView.HandlerMessage.change_logo_to_unbound.ordinal();
                        changeActionbarLogoHandler.sendMessage(changeToLC);
                        onFirstPage = true;
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {
            }
        });

        circleIndicator = mainContainer.findViewById(R.id.circle_indicator);
        circleIndicator.configureIndicator(-1, -1, -1, R.drawable.dark_radius, R.drawable.dark_radius);

        updateSlideShow(alerts);
    }

    private void updateSlideShow(ArrayList<UBAlert> argAlerts) {
        notifyDataSetChanged();
        // The banner shows only when there are no alerts.
        bannerFL.setVisibility(argAlerts.size() > 0 ? View.GONE : View.VISIBLE);
        alertViewPager.setCurrentItem(0);
        // The dots are hidden when there is a single alert, because there is nothing to page
        // between.
        circleIndicator.setVisibility(argAlerts.size() > 1 ? View.VISIBLE : View.GONE);
        circleIndicator.setViewPager(alertViewPager);
        // Does nothing if fewer than two alerts remain or switching is already running.
        startAutoswitching();
    }

    public void startAutoswitching() {

        if (getCount() > 1 && !doingAutoSwitching) {
            doingAutoSwitching = true;

            // Created on the calling thread, so setCurrentItem runs on that thread's Looper rather
            // than on the worker thread below.
            final Handler viewPagerAutoSwitchHandler = new Handler(new Handler.Callback() {
                // advances to the next page, wrapping around to the first
                @Override
                public boolean handleMessage(Message message) {
                    int currentItem = alertViewPager.getCurrentItem() + 1;

                    // With 3 alerts and page 2 showing, the next index is 3, which equals the
                    // count, so it wraps to 0.
                    if (currentItem == getCount()) {
                        currentItem = 0;
                    }

                    alertViewPager.setCurrentItem(currentItem);
                    return false;
                }
            });
            (new Thread(new Runnable() {
                @Override
                public synchronized void run() {
                    while (doingAutoSwitching) {
                        try {
                            Thread.sleep(1000 * 5);
                        } catch (InterruptedException ie) {
                            ie.printStackTrace();
                        }
                        // Clearing both flags ends the loop, so a later startAutoswitching can
                        // start a fresh thread. A stop request takes effect only after the current
                        // five-second sleep ends.
                        if (stopAutoSwitching) {
                            stopAutoSwitching = false;
                            doingAutoSwitching = false;
                        }
                        if (doingAutoSwitching) {
                            viewPagerAutoSwitchHandler.sendEmptyMessage(0);
                        }
                    }
                }
            })).start();
        }
    }

    public void stopAutoSwitching() {
        stopAutoSwitching = true;
    }

    @Override
    public Fragment getItem(int position) {
        // Positions past the end of the list yield null.
        return position < alerts.size() ? AlertSlideFrag.newInstance(alerts.get(position)) : null;
    }

    @Override
    public int getCount() {
        return alerts.size();
    }
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // The superclass may hand back an existing fragment, so the handler and listener are set
        // again on every call.
        AlertSlideFrag fragment = (AlertSlideFrag) super.instantiateItem(container, position);
        // touching an alert stops the automatic page switching
        fragment.setAlertOTLHandler(new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message message) {
                stopAutoSwitching();
                return false;
            }
        }));
        fragment.setAlertDismissListener(new AlertView.AlertDismissListener() {
            @Override
            public void onDismiss(UBAlert alert) {
                if (alert != null) {
                    // Removal uses the list's equality matching, and rebuilding resets the pager
                    // to the first page.
                    alerts.remove(alert);
                    updateSlideShow(alerts);
                    if (alerts.size() == 0 && allGoneListener != null) {
                        allGoneListener.allAlertsGone();
                    }
                }
            }

            @Override
            public void onDismissType(int id) {
                // Collects every alert that UBAlert.getAlertsToRemove matches with this id.
                ArrayList<UBAlert> alertsToRemove = UBAlert.getAlertsToRemove(alerts, id);
                if (alertsToRemove.size() > 0) {
                    alerts.removeAll(alertsToRemove);
                    updateSlideShow(alerts);
                }
                // Unlike onDismiss, this check runs even when nothing was removed, so the listener
                // also fires if the list was already empty.
                if (alerts.size() == 0 && allGoneListener != null) {
                    allGoneListener.allAlertsGone();
                }
            }
        });
        return fragment;
    }
    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and recreate every page, so removed alerts
        // disappear and the remaining ones shift into the freed positions.
        return POSITION_NONE;
    }
}
