/*
 * Shows a dialog with an app skills progress header above a list of skills, where at most one row
 * is expanded at a time to show its description. newInstance puts the alert in the arguments,
 * onCreate wraps it in an AppSkillsManager, and onCreateDialog fills the header, which also makes
 * the manager load the skill list, before it attaches the adapter that reads that list. Rows share
 * curExpandedPosition: a tap changes it, then asks the adapter to rebind the old and new rows so
 * each redraws its expanded or collapsed state. The static header helper is public and can fill
 * either an inflated layout or a RemoteViews.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;

import java.lang.ref.WeakReference;

// The fragment that holds the list for App Skills alerts.
public class AppSkillsFragment extends DialogFragment {
    private static final String PARAM_SKILLS_ALERT = "skills_alert";

    private AppSkillsManager asm = null;
    private RelativeLayout dialogRL = null;

    private AppSkillAdapter asa = null;
    /**
     * A value of -1 means no row is expanded, and no bound position ever equals it.
     */
    private int curExpandedPosition = -1; // currently expanded item in the RecyclerView, we only ever show one expanded item so no need for an arraylist

    /**
     * The alert goes into the arguments Bundle rather than a field, so it is still available when
     * the fragment is recreated from saved state.
     */
    public static AppSkillsFragment newInstance(UBAlert appSkillsAlert) {
        AppSkillsFragment skillsFrag = new AppSkillsFragment();
        Bundle args = new Bundle();
        args.putParcelable(PARAM_SKILLS_ALERT, appSkillsAlert);
        skillsFrag.setArguments(args);
        return skillsFrag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            // With no arguments asm stays null, so the list reports zero items and the header
            // shows an empty title and 0 percent.
            asm = new AppSkillsManager((UBAlert) args.getParcelable(PARAM_SKILLS_ALERT));
        }

        // firebase event
        Activity a = getActivity();
        if (a != null) {
            UBAndroid ubApp = (UBAndroid) a.getApplication();
            ubApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.app_skills, "screen", "launch", a.getClass().getSimpleName(), "");
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Outside of tab mode the dialog fills the screen
        if (!UBActivity.getTabMode()) {
            // In tab mode the dialog keeps its default size, and only phone-style layouts are
            // stretched to full screen.
            Dialog d = getDialog();
            if (d != null) {
                d.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setNeutralButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });

        // Instantiate the dialog from the custom layout
        Activity a = getActivity();
        // The view is inflated with no parent because the AlertDialog attaches it through setView.
        dialogRL = (RelativeLayout) a.getLayoutInflater().inflate(R.layout.app_skills_dialog_rl, null);

        // This must run before the adapter is attached, because calcAppSkillProgress fills the
        // manager's skill list that getItemCount and onBindViewHolder read. No RemoteViews is
        // passed, so the inflated layout branch is taken.
        setUpAppSkillsHeader(a, asm, dialogRL, null, (UBAndroid) a.getApplication());

        RecyclerView rv = (RecyclerView) dialogRL.findViewById(R.id.rv);
        rv.setHasFixedSize(true);
        rv.setLayoutManager(new LinearLayoutManager(a));

        asa = new AppSkillAdapter();
        rv.setAdapter(asa);

        // Set the the layout
        builder.setView(dialogRL);

        return builder.create();
    }

    public AppSkillAdapter getSkillsAdapter() {
        return asa;
    }

    /**
     * Only one target is filled: headerRL wins if both are given, and with neither the method only
     * computes progress and may log. Progress is recomputed on every call, which also reloads the
     * manager's skill data.
     */
    public static void setUpAppSkillsHeader(Context context, AppSkillsManager appSkillsMgr, RelativeLayout headerRL, RemoteViews rv, UBAndroid ubApp) {
        int percentCompleted = appSkillsMgr == null ? 0 : appSkillsMgr.calcAppSkillProgress(context);
        if (headerRL != null) {
            ProgressBar pb = headerRL.findViewById(R.id.app_skills_pb);
            TextView titleTV = headerRL.findViewById(R.id.app_skills_title_tv);
            TextView progPercentTV = headerRL.findViewById(R.id.app_skills_prog_percent_tv);

            titleTV.setText(appSkillsMgr == null ? "" : appSkillsMgr.getListTitle(context));
            // The number is joined straight to the localized suffix string, so 75 percent shows as
            // 75 followed by that resource text.
            progPercentTV.setText(percentCompleted + context.getResources().getString(R.string.percent_completed));
            pb.setMax(100);
            pb.setProgress(percentCompleted);
        } else if (rv != null) {
            rv.setTextViewText(R.id.app_skills_title_tv, appSkillsMgr == null ? "" : appSkillsMgr.getListTitle(context));
            rv.setTextViewText(R.id.app_skills_prog_percent_tv, percentCompleted + context.getResources().getString(R.string.percent_completed));
            // A RemoteViews cannot call the ProgressBar directly, so setMax and setProgress are
            // named as strings and invoked when the hosting view applies them.
            rv.setInt(R.id.app_skills_pb, "setMax", 100);
            rv.setInt(R.id.app_skills_pb, "setProgress", percentCompleted);
        }

        if (ubApp != null) {
            // firebase event
            if (percentCompleted == 100) {
                // This fires on every header setup that reaches 100, so reopening a finished list
                // logs the completion again.
                ubApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.app_skills, "status", "completed", context.getClass().getSimpleName(), "");
            }
        }
    }

    // Icon image handling
    private class CenteredImageSpan extends ImageSpan {
        /**
         * A weak reference lets the drawable be collected; getCachedDrawable fetches it again when
         * that happens.
         */
        private WeakReference<Drawable> mDrawableRef;

        public CenteredImageSpan(Drawable b, int verticalAlignment) {
            super(b, verticalAlignment);
        }

        public CenteredImageSpan(Drawable b) {
            this(b, ImageSpan.ALIGN_BOTTOM);
        }

        @Override
        public void draw(Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, Paint paint) {
            Drawable b = getDrawable();
            b.draw(canvas);
        }

        private int initialDescent = 0;
        private int extraSpace = 0;

        @Override
        public int getSize(Paint paint, CharSequence text, int start, int end, Paint.FontMetricsInt fm) {
            Drawable drawable = getCachedDrawable();
            Rect rect = drawable.getBounds();

            if (fm != null) {
                if (rect.bottom - (fm.descent - fm.ascent) >= 0) {
                    // scenario is only when inconsistent heights are given
                    initialDescent = fm.descent;
                    extraSpace = rect.bottom - (fm.descent - fm.ascent);
                }

                // move to center
                fm.descent = initialDescent + (extraSpace / 2);

                // this is the amount added below.
                fm.bottom = fm.descent;

                // distribute remaining difference
                fm.ascent = -rect.bottom + fm.descent;

                fm.top = fm.ascent;
            }

            // The width the span takes up is the drawable's right bound, which is its width when
            // the bounds start at 0.
            return rect.right;
        }


        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = mDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                mDrawableRef = new WeakReference<>(d);
            }

            return d;
        }
    }

    // View holder for the RecyclerView
    private class AppSkillViewHolder extends RecyclerView.ViewHolder {
        private RelativeLayout appSkillRL;

        public AppSkillViewHolder(RelativeLayout rootRL) {
            super(rootRL);

            // Store the root layout for later use
            appSkillRL = rootRL;
        }

        /**
         * A null skill leaves the holder's views as they were last bound, which may be a recycled
         * row's content.
         */
        public void setAppSkill(final UBAppSkill appSkill, final int position) {
            if (appSkill == null) {
                return;
            }

            // The listener below captures this value and the position at bind time. They stay
            // current because every tap triggers notifyItemChanged, which rebinds the row and
            // makes a new listener.
            final boolean isExpanded = position == curExpandedPosition;

            TextView titleTV = (TextView) appSkillRL.findViewById(R.id.title_tv);
            TextView descTV = (TextView) appSkillRL.findViewById(R.id.details_tv);

            String titleIcon = appSkill.getTitleIcon();
            titleTV.setText(buildText(titleIcon, appSkill.getTitlePrefix(), appSkill.getTitleSuffix(), true));

            String descPrefix = appSkill.getDescriptionPrefix();
            // A skill with no description prefix never shows a details line, even when its row is
            // expanded.
            if (descPrefix == null || descPrefix.length() == 0) {
                descTV.setVisibility(View.GONE);
            } else {
                descTV.setVisibility(isExpanded ? View.VISIBLE : View.GONE);
                descTV.setText(buildText(titleIcon, descPrefix, appSkill.getDescriptionSuffix(), false));
            }

            // Using a state list selector for the RelativeLayout's background that detects a state of "activated"
            // When we click on this item, we set this item to activated and all other items to not activated
            appSkillRL.setActivated(isExpanded);

            // Set onclick listener.
            appSkillRL.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    int prevExpandedPosition = curExpandedPosition;
                    // A tap toggles the row. If row 2 is open and row 5 is tapped, prev is 2 and
                    // cur becomes 5, and both rows are rebound. Tapping row 5 again sets cur to -1
                    // and only row 5 is rebound.
                    curExpandedPosition = isExpanded ? -1 : position;

                    // The previously open row must be rebound so that it collapses. It is skipped
                    // when it is the tapped row, because that row is rebound on the next line
                    // anyway.
                    if (prevExpandedPosition >= 0 && prevExpandedPosition != position) {
                        getSkillsAdapter().notifyItemChanged(prevExpandedPosition);
                    }
                    getSkillsAdapter().notifyItemChanged(position);

                    // firebase event
                    if (curExpandedPosition == position) {
                        Activity a = getActivity();
                        if (a != null) {
                            UBAndroid ubApp = (UBAndroid) a.getApplication();
                            ubApp.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.app_skills, "selectrow", appSkill.getSettingName(), a.getClass().getSimpleName(), "");
                        }
                    }
                }
            });

            // Check icon.
            ImageView iv = (ImageView) appSkillRL.findViewById(R.id.check_iv);
            // The check state comes from the completed list filled by the last
            // calcAppSkillProgress call. When asm is null the image is left as the layout or a
            // recycled row set it.
            if (asm != null) {
                iv.setImageResource(asm.getCompletedAppSkillSettingNames().contains(appSkill.getSettingName()) ? R.drawable.ic_check_blue : R.drawable.ic_check_empty);
            }
        }

        // Title icon handling.
        private SpannableStringBuilder buildText(final String iconName, final String pre, final String suf, final boolean isTitle) {
            SpannableStringBuilder text = new SpannableStringBuilder();
            text.append(pre);

            int resId;
            // getResId returning -1 is treated as no matching drawable, so the text falls back to
            // a plain space.
            if (iconName == null || iconName.length() <= 0 || (resId = UBActivity.getResId(iconName, R.drawable.class)) == -1) {
                // no custom icon, just put a blank space instead
                text.append(" ");
            } else {
                // insert spacing and image
                text.append(":");
                Drawable checkDrawable = getActivity().getDrawable(resId);
                Log.i("Ub_Alerts", "titleIcon: " + iconName + ", intrinsic h: " + checkDrawable.getIntrinsicHeight());
                // ImageSpan sizes and draws by the drawable's bounds, so they are set to its
                // intrinsic size. Without this the bounds would be empty.
                checkDrawable.setBounds(0, 0, checkDrawable.getIntrinsicWidth(), checkDrawable.getIntrinsicHeight());
                // The span covers only the ":" just appended, so that one character is drawn as
                // the image.
                text.setSpan(new ImageSpan(checkDrawable, ImageSpan.ALIGN_BASELINE), text.length() - 1, text.length(), 0);
            }
            text.append(suf);

            if (isTitle) {
                // Make bold
                text.setSpan(new StyleSpan(Typeface.BOLD), text.length() - suf.length(), text.length(), 0);
            }

            return text;
        }

    }

    // This adapter is where we hold references to each of the list items.
    private class AppSkillAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // This stays null if the parent has no context.
            AppSkillViewHolder asvh = null;

            Context context = parent.getContext();
            if (context != null) {
                RelativeLayout itemRL = (RelativeLayout) LayoutInflater.from(context)
                        .inflate(R.layout.app_skill_list_item_rl, parent, false);

                // Hold a reference to this view holder.
                asvh = new AppSkillViewHolder(itemRL);
            }

            return asvh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // A null manager or a foreign holder type leaves the row unbound.
            if (asm == null || !(holder instanceof AppSkillViewHolder)) {
                return;
            }

            AppSkillViewHolder asvh = (AppSkillViewHolder) holder;
            asvh.setAppSkill(asm.getNthAppSkill(position), position);
        }

        @Override
        public int getItemCount() { return asm == null ? 0 : asm.getNumDefinedAppSkills(); }

    }

}
