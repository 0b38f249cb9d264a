/*
 * Builds the in-app card for one alert and also fills the same layout onto RemoteViews for widget
 * rows. The constructor picks the banner or slide layout, works out colors with the static color
 * helpers, fills the title, subtitle, description and image, then attaches dismiss and tap
 * listeners. Dismissing stores a hide_alert user setting that is synced later and tells the
 * optional AlertDismissListener. A tap goes through doAlertClick, which branches on the alert type
 * and then on the path's scheme. setUpRemoteView repeats the layout steps through RemoteViews
 * setters and adds a fill-in intent that carries the alert id.
 */
package com.quanetix.android.alerts;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.quanetix.android.MainActivity;
import com.quanetix.android.NotifActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.Citation;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.UBUrl;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AlertView {

    /**
     * The container passed to the constructor; getView returns it unchanged.
     */
    private RelativeLayout rl;
    /**
     * Read only when the close button is pressed, so setting it after construction still takes
     * effect; while null, a dismissal notifies no one.
     */
    private AlertDismissListener adl = null;
    /**
     * Starts at the same light gray as getBGColorInt's default and is overwritten for slide
     * alerts; the tap highlight restores bg_iv to this value, so it must hold the color actually
     * applied.
     */
    private int bgColor = Color.rgb(238, 238, 238);
    // default is black
    private int fgColor = Color.BLACK;
    /**
     * Stored by setAlertOTLHandler.
     */
    private Handler alertOTLHandler;


    /**
     * Configures the given layout for one alert. App banners return right after the visibility
     * toggle, so they get no content, colors or listeners. The alert is dereferenced at once, so
     * callers pass a non-null alert.
     */
    public AlertView(final Activity a, final UBAlert alert, RelativeLayout rl) {
        this.rl = rl;

        // main alert views
        final RelativeLayout slideRl = (RelativeLayout) rl.findViewById(R.id.slide_rl);
        final RelativeLayout bannerRl = (RelativeLayout) rl.findViewById(R.id.banner_rl);
        // The visibility swap runs before the early return so that a banner alert still shows
        // banner_rl and hides the slide layout.
        if (alert.getIsAppBanner()) {
            slideRl.setVisibility(View.GONE);
            bannerRl.setVisibility(View.VISIBLE);
        } else {
            slideRl.setVisibility(View.VISIBLE);
            bannerRl.setVisibility(View.GONE);
        }

        if (alert.getIsAppBanner()) {
            return;
        }

        // The id is unboxed from an Integer and also names the cached image file under a_img/.
        final int alertId = (Integer) alert.getField(UBAlert.Field.id);

        final ImageView iv = (ImageView) rl.findViewById(R.id.iv);
        final FrameLayout bufferFL = (FrameLayout) rl.findViewById(R.id.buffer_fl);

        final RelativeLayout defaultContainerRl = (RelativeLayout) rl.findViewById(R.id.slide_default_rl);
        final RelativeLayout skillsProgContainerRL = (RelativeLayout) rl.findViewById(R.id.slide_app_skills_header_rl);

        boolean useSubtitle = false;

        // set up alert views
        if (alert != null) {

            // Colors go into fields rather than locals because the tap handler later needs bgColor
            // to undo its highlight.
            bgColor = getBGColorInt(alert);
            fgColor = getFGColorInt(alert);
            useSubtitle = getUseSubtitle(alert);

            ImageView bgIV = (ImageView) rl.findViewById(R.id.bg_iv);
            // The background is tinted through a color filter, and the tap handler swaps this same
            // filter briefly.
            bgIV.setColorFilter(bgColor);

            // Skills-progress alerts replace the whole default container with the skills header.
            // They skip the title, subtitle, description and image setup below, but still get the
            // close button and tap handling.
            if (alert.getType() == UBAlert.AlertType.skills_prog) {
                defaultContainerRl.setVisibility(View.GONE);
                skillsProgContainerRL.setVisibility(View.VISIBLE);
                AppSkillsManager skillsManager = new AppSkillsManager(alert);
                AppSkillsFragment.setUpAppSkillsHeader(a, skillsManager, rl, null, null);

            } else {
                defaultContainerRl.setVisibility(View.VISIBLE);
                skillsProgContainerRL.setVisibility(View.GONE);
                final TextView titleTV = (TextView) rl.findViewById(R.id.title_tv);
                final TextView subTitleWithBorderTV = (TextView) rl.findViewById(R.id.sub_title_with_border_tv);
                final TextView subTitleNoBorderTV = (TextView) rl.findViewById(R.id.sub_title_no_border_tv);
                final TextView descrTV = (TextView) rl.findViewById(R.id.descr_tv);

                String title = (String) alert.getField(UBAlert.Field.title);
                String subTitle = (String) alert.getField(UBAlert.Field.sub_title);
                String descr = (String) alert.getField(UBAlert.Field.description);

                titleTV.setText(title);
                titleTV.setTextColor(fgColor);

                // A null or empty subtitle hides whichever subtitle view is in use, while its text
                // is still set.
                boolean hasSubTitle = (subTitle != null && !subTitle.isEmpty());
                // Only urgent_doc alerts use the bordered subtitle, which keeps its own text
                // color. Other alerts use the borderless view tinted with fgColor.
                if (useSubtitle) {
                    subTitleWithBorderTV.setVisibility(hasSubTitle ? View.VISIBLE : View.GONE);
                    subTitleWithBorderTV.setText(subTitle);
                    subTitleNoBorderTV.setVisibility(View.GONE);
                } else {
                    subTitleNoBorderTV.setVisibility(hasSubTitle ? View.VISIBLE : View.GONE);
                    subTitleNoBorderTV.setText(subTitle);
                    subTitleNoBorderTV.setTextColor(fgColor);
                    subTitleWithBorderTV.setVisibility(View.GONE);
                }

                descrTV.setText(descr);
                descrTV.setTextColor(getDescrFGColorInt(alert));

                // For example, a font scale of 1.0 with a subtitle allows 2 lines and without one
                // allows 3. Any scale above 1.15 allows only 1.
                int maxLinesToSet = getMaxLinesToSet(a, hasSubTitle);
                descrTV.setMaxLines(maxLinesToSet);

                // Image lookup order: a non-empty cached file named by the alert id (id 42 gives
                // "<data dir>a_img/42") is decoded and shown; otherwise the bundled default image
                // is shown if the alert declares an image; otherwise the image is hidden and the
                // buffer frame is shown instead.
                File imgFile = new File(UBActivity.getDataDir(a) + "a_img/" + alertId);
                if (imgFile.exists() && imgFile.length() > 0) {
                    Bitmap imgBM = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                    iv.setVisibility(View.VISIBLE);
                    iv.setImageBitmap(imgBM);
                    bufferFL.setVisibility(View.GONE);
                    Log.i("Ub_Alerts", "imgFile exists, alert id: " + alertId);
                } else {
                    if (alert.hasImage()) {
                        iv.setVisibility(View.VISIBLE);
                        iv.setImageResource(R.drawable.alert_default_image);
                        bufferFL.setVisibility(View.GONE);
                    } else {
                        iv.setVisibility(View.GONE);
                        bufferFL.setVisibility(View.VISIBLE);
                    }
                    Log.i("Ub_Alerts", "imgFile doesn't exist, alert id: " + alertId + ", img url: " + alert.getField(UBAlert.Field.image_path));
                }
            }

            // dismiss button
            Button closeButton = (Button) rl.findViewById(R.id.close_b);
            // can_dismiss is cast to Boolean and unboxed; when false the close button is hidden
            // and no dismiss path exists for this card.
            boolean canDismiss = (Boolean) alert.getField(UBAlert.Field.can_dismiss);
            if (canDismiss) {
                closeButton.setVisibility(View.VISIBLE);
                closeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (a != null) {
                            StringBuilder logSB = new StringBuilder();
                            // getAlertTypeDescription fills logSB with a readable description,
                            // which is used only for the log line.
                            int alertDescrInt = alert.getAlertTypeDescription(a, logSB, true);
                            Log.i("Ub_Alerts", "alerts dismiss button, alert: " + logSB.toString() + ", alertDescrInt: " + alertDescrInt);

                            if (a != null) {
                                int alertId = (Integer) alert.getField(UBAlert.Field.id);
                                // Persists the dismissal as a hide_alert setting keyed by the
                                // alert id string with value "true". It is marked for later
                                // syncing rather than sent now.
                                UBUserSettingsDB.getInstance(a).addUserSetting(
                                        new UBUserSetting(
                                            UBUserSetting.UserSettingType.hide_alert.ordinal(),
                                            "" + alertId,
                                            "true"),
                                        UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later
                                        );

                                // The listener runs after the setting is stored, so anything it
                                // reloads already sees the alert as hidden.
                                if (adl != null) {
                                    adl.onDismiss(alert);
                                }

                                // An immediate settings sync happens only when the host is a
                                // MainActivity that is currently active; otherwise the change
                                // waits for a later sync.
                                if (a instanceof MainActivity && MainActivity.activityIsActive) {
                                    MainActivity mA = (MainActivity) a;
                                    mA.callSyncSettings();
                                }

                                // analytics
                                sendFirebaseEvent(a, UBAndroid.AnalyticsView.alertdismissal, alert);
                            }
                        }
                    }
                });
            } else {
                closeButton.setVisibility(View.GONE);
            }

            // open link on click
            rl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    if (a != null && a instanceof UBActivity) {
                        doAlertClick((UBActivity) a, alert);

                        // add a click feedback highlight
                        final ImageView bgIV = (ImageView) v.findViewById(R.id.bg_iv);
                        bgIV.setColorFilter(Color.rgb(216, 216, 216));
                        // Handler(Callback) binds to the calling thread's looper; onClick runs on
                        // the UI thread, so the delayed restore also runs there. The message
                        // contents are ignored.
                        Handler h = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                bgIV.setColorFilter(bgColor);
                                return false;
                            }
                        });
                        h.sendEmptyMessageDelayed(0, 100);

                        // analytics
                        sendFirebaseEvent(a, UBAndroid.AnalyticsView.alerttapped, alert);
                    }
                }
            });
        }
    }

    // analytics functions
    private void sendFirebaseEvent(Activity a, UBAndroid.AnalyticsView eventType, UBAlert alert) {
        String campaign = alert.getCampaign();

        JSONObject jObj = new JSONObject();
        try {
            jObj.put("id", "" + alert.getField(UBAlert.Field.id));
            jObj.put("campaign", "" + campaign);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        UBAlert.AlertType type = alert.getType();
        int alertTypeInt = type != null ? type.ordinal() : -1;
        UBAndroid app = (UBAndroid) a.getApplication();
        app.logFirebaseAnalyticsEventMultiParam(eventType
                , new String[] { "type", "action" }
                , new String[] { "" + alertTypeInt
                        , PalmHelper.convertStringToJSONSafe((String) alert.getField(UBAlert.Field.title), "alert-title") }
                , getClass().getSimpleName(), jObj.toString() );
    }

    /*
        alert specific stuff and utils
     */
    public static void doAlertClick(AppCompatActivity a, UBAlert alert) {
        String alertPath = (String) alert.getField(UBAlert.Field.path);
        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case sync:
                UBActivity.goBackAndRefresh(a);
                break;
            case external_web:
                UBUrl.webLaunch(alertPath, a, a.getString(R.string.home));
                break;
            case skills_prog:
                AppSkillsFragment dialog = AppSkillsFragment.newInstance(alert);
                dialog.show(a.getSupportFragmentManager(), "APP_SKILLS_FRAG_TAG");
                break;
            default:
                if (alertPath != null && alertPath.length() > 0) {
                    StringBuilder logSB = new StringBuilder();
                    int catCode = (Integer) alert.getField(UBAlert.Field.catcode);
                    // Custom URIs are tried first. If handleCustomUri returns an intent, it is
                    // started with request code 0 and no other branch runs; logSB keeps its
                    // messages for the final else.
                    Intent customUriIntent = NotifActivity.handleCustomUri(alertPath, a.getApplicationContext(), logSB, catCode);
                    if (customUriIntent != null) {
                        a.startActivityForResult(customUriIntent, 0);
                    } else if (Billing.isBuyUrl(alertPath) || Billing.isRelatedProductUrl(alertPath)) {
                        boolean isRelatedProdUrl = Billing.isRelatedProductUrl(alertPath);

                        Handler errHandler = new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message message) {
                                String err = (String) message.obj;
                                if (err != null && !err.isEmpty()) {
                                    Log.e("Ub_Alerts", "doAlertClick(), iapLaunch error: " + err);
                                    Toast toast = Toast.makeText(a, err, Toast.LENGTH_SHORT);
                                    toast.setGravity(Gravity.CENTER, 0, 0);
                                    toast.show();
                                }
                                return false;
                            }
                        });
                        // The fallback error text depends on the URL kind: related-product URLs
                        // get the "could not be found" products text, and buy URLs get the
                        // purchase text.
                        UBUrl.iapLaunch(alertPath, a, errHandler, isRelatedProdUrl ? "Related Products could not be found" : "The purchase action could not be found");

                        // analytics
                        if (a instanceof UBActivity) {
                            UBAndroid app = (UBAndroid) a.getApplication();
                            app.logFirebaseAnalyticsEvent(isRelatedProdUrl ? UBAndroid.AnalyticsView.related_products_click : UBAndroid.AnalyticsView.related_products_learnmore, "location", "alert", "AlertView", "");
                        }
                    } else if (Billing.isUBAppStoreUrl(alertPath)) {
                        if (a instanceof UBActivity) {
                            RecordViewClient.handleAppStoreUrl(alertPath, (UBActivity) a);
                        }
                    } else if (Citation.isCitationUrl(alertPath)) {
                        UBUrl.pmidLaunch(alertPath, a, new MedlineCategory(a));
                    } else if (alertPath.startsWith("searchdb://")) {
                        MedlineCategory medlineCat = new MedlineCategory(a);
                        UBUrl.searchDBLaunch(alertPath, a, medlineCat, null);
                    } else if (alertPath.equalsIgnoreCase("viewdb://grasp")) {
                        ResourceDB rDB = ResourceDB.getResourceDB(a);
                        ResourceRec r = rDB.getResourceByType(a, "FCD");
                        if (r != null) {
                            GraspCategory gCat = new GraspCategory(a, r);
                            UBActivity.openGraspActivity(a, gCat, null, true);
                        }
                    } else if (alertPath.startsWith("http://") || alertPath.startsWith("https://") || alertPath.startsWith("web:") ) {
                        UBUrl.webLaunch(alertPath, a, a.getString(R.string.home));
                    } else {
                        String errStr = logSB.toString();
                        if (!errStr.isEmpty()) {
                            Log.e("Ub_Alerts", "doAlertClick(), custom uri errer: " + errStr);
                        }
                    }
                }
                break;
        }
    }

    /**
     * True only for urgent_doc, which selects the bordered subtitle view.
     */
    public static boolean getUseSubtitle(UBAlert alert) {
        boolean useSubtitle = false;
        UBAlert.AlertType type = alert.getType();
        if (type == UBAlert.AlertType.urgent_doc) {
            useSubtitle = true;
        }
        return useSubtitle;
    }

    /**
     * An explicit bg_color wins when trimColor accepts it (6 or 8 hex digits, optional '#'); for
     * example "ff336699" becomes "#336699". Otherwise urgent_doc gets red rgb(204, 0, 51) and
     * every other type gets light gray 238. Color.parseColor throws IllegalArgumentException on
     * non-hex characters.
     */
    public static int getBGColorInt(UBAlert alert) {
        int bgColor;
        String hexBGColorExplicitParam = (String) alert.getField(UBAlert.Field.bg_color);
        if (hexBGColorExplicitParam != null && hexBGColorExplicitParam.length() > 0) {
            String trimmed = AlertView.trimColor(hexBGColorExplicitParam);
            if (trimmed != null) {
                bgColor = Color.parseColor(trimmed);
                return bgColor;
            }
        }

        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case urgent_doc:
                bgColor = Color.rgb(204, 0, 51);
                break;
            default:
                bgColor = Color.rgb(238, 238, 238);
                break;
        }
        return bgColor;
    }

    /**
     * Precedence: explicit foreground, then a color derived from bg_color, then the type default.
     * A bg_color of the wrong length still takes the second branch, where getSuitableFGColor
     * returns black instead of the type default.
     */
    public static int getFGColorInt(UBAlert alert) {
        // default is black
        int fgColor = Color.BLACK;

        String hexFGColorExplicitParam = alert.getForeground();
        if (hexFGColorExplicitParam != null && hexFGColorExplicitParam.length() > 0) {
            String trimmed = AlertView.trimColor(hexFGColorExplicitParam);
            if (trimmed != null) {
                fgColor = Color.parseColor(trimmed);
                return fgColor;
            }
        }

        String hexBGColorExplicitParam = (String) alert.getField(UBAlert.Field.bg_color);
        if (hexBGColorExplicitParam != null && hexBGColorExplicitParam.length() > 0) {
            fgColor = AlertView.getSuitableFGColor(hexBGColorExplicitParam);
            return fgColor;
        }

        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case urgent_doc:
                fgColor = Color.rgb(250, 250, 250);
                break;
            default:
                fgColor = Color.BLACK;
                break;
        }
        return fgColor;
    }

    /**
     * Unlike getFGColorInt, bg_color is not consulted here. Without an explicit foreground,
     * urgent_doc descriptions are near-white 250 and all others mid-gray 138.
     */
    public static int getDescrFGColorInt(UBAlert alert) {
        int descrFGColor = -1;

        String hexFGColorExplicitParam = alert.getForeground();
        if (hexFGColorExplicitParam != null && hexFGColorExplicitParam.length() > 0) {
            String trimmed = AlertView.trimColor(hexFGColorExplicitParam);
            if (trimmed != null) {
                descrFGColor = Color.parseColor(trimmed);
                return descrFGColor;
            }
        }

        UBAlert.AlertType type = alert.getType();
        switch (type) {
            case urgent_doc:
                descrFGColor = Color.rgb(250, 250, 250);
                break;
            default:
                descrFGColor = Color.rgb(138, 138, 138);
                break;
        }
        return descrFGColor;
    }


    /*
        REMOTE VIEW
     */

    public static void setUpRemoteView(Context context, RemoteViews remoteViews, UBAlert alert) {
        final int alertId = (Integer) alert.getField(UBAlert.Field.id);

        String title = (String) alert.getField(UBAlert.Field.title);
        String subTitle = (String) alert.getField(UBAlert.Field.sub_title);
        String descr = (String) alert.getField(UBAlert.Field.description);

        int bgColor;
        int fgColor;
        boolean useSubtitle = false;

        bgColor = getBGColorInt(alert);
        fgColor = getFGColorInt(alert);
        useSubtitle = getUseSubtitle(alert);

        if (alert.getType() == UBAlert.AlertType.skills_prog) {
            remoteViews.setInt(R.id.slide_default_rl, "setVisibility", View.GONE);
            remoteViews.setInt(R.id.slide_app_skills_header_rl, "setVisibility", View.VISIBLE);
            AppSkillsManager skillsManager = new AppSkillsManager(alert);
            AppSkillsFragment.setUpAppSkillsHeader(context, skillsManager, null, remoteViews, null);
        } else {
            remoteViews.setInt(R.id.slide_default_rl, "setVisibility", View.VISIBLE);
            remoteViews.setInt(R.id.slide_app_skills_header_rl, "setVisibility", View.GONE);
            remoteViews.setTextViewText(R.id.title_tv, title);
            remoteViews.setInt(R.id.title_tv, "setTextColor", fgColor);

            // rounded_border is set as bg_iv's image so the color filter on the next lines has a
            // drawable to tint.
            remoteViews.setImageViewResource(R.id.bg_iv, R.drawable.rounded_border);
            remoteViews.setInt(R.id.bg_iv, "setVisibility", View.VISIBLE);
            remoteViews.setInt(R.id.bg_iv, "setColorFilter", bgColor);

            boolean hasSubTitle = (subTitle != null && !subTitle.isEmpty());
            if (useSubtitle) {
                remoteViews.setInt(R.id.sub_title_with_border_tv, "setVisibility", hasSubTitle ? View.VISIBLE : View.GONE);
                remoteViews.setTextViewText(R.id.sub_title_with_border_tv, subTitle);
                remoteViews.setInt(R.id.sub_title_no_border_tv, "setVisibility", View.GONE);
            } else {
                remoteViews.setInt(R.id.sub_title_no_border_tv, "setVisibility", hasSubTitle ? View.VISIBLE : View.GONE);
                remoteViews.setTextViewText(R.id.sub_title_no_border_tv, subTitle);
                remoteViews.setInt(R.id.sub_title_no_border_tv, "setTextColor", fgColor);
                remoteViews.setInt(R.id.sub_title_with_border_tv, "setVisibility", View.GONE);
            }

            remoteViews.setTextViewText(R.id.descr_tv, descr);
            remoteViews.setInt(R.id.descr_tv, "setTextColor", getDescrFGColorInt(alert));

            int maxLinesToSet = getMaxLinesToSet(context, hasSubTitle);
            remoteViews.setInt(R.id.descr_tv, "setMaxLines", maxLinesToSet);

            File imgFile = new File(UBActivity.getDataDir(context) + "a_img/" + alertId);
            if (imgFile.exists() && imgFile.length() > 0) {
                Bitmap imgBM = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                remoteViews.setInt(R.id.iv, "setVisibility", View.VISIBLE);
                // The decoded bitmap goes inside the RemoteViews and travels with it to the
                // process that draws the widget.
                remoteViews.setImageViewBitmap(R.id.iv, imgBM);
                remoteViews.setInt(R.id.buffer_fl, "setVisibility", View.GONE);
            } else {
                if (alert.hasImage()) {
                    remoteViews.setInt(R.id.iv, "setVisibility", View.VISIBLE);
                    remoteViews.setImageViewResource(R.id.iv, R.drawable.alert_default_image);
                    remoteViews.setInt(R.id.buffer_fl, "setVisibility", View.GONE);
                } else {
                    remoteViews.setInt(R.id.iv, "setVisibility", View.GONE);
                    remoteViews.setInt(R.id.buffer_fl, "setVisibility", View.VISIBLE);
                }
            }
        }

        // pass the alert id with the click fill-in intent
        Bundle extras = new Bundle();
        // The row is identified only by this integer extra; the skills_prog branch gets the same
        // fill-in intent.
        extras.putInt("extra_alert_id", alertId);
        Intent fillInIntent = new Intent();
        fillInIntent.putExtras(extras);
        remoteViews.setOnClickFillInIntent(R.id.alertslide_ll, fillInIntent);
    }

    /**
     * Returns 1 when the font scale is above 1.15, whatever the subtitle. Otherwise it returns 2
     * with a subtitle and 3 without. For example, scale 1.3 gives 1. The starting value of 3 is
     * always overwritten.
     */
    private static int getMaxLinesToSet(Context context, boolean hasSubTitle) {
        int maxLinesToSet = 3;
        float fontSizeMultiplier = UBActivity.getFontScale(context);
        if (fontSizeMultiplier > 1.15f) {
            maxLinesToSet = 1;
        } else {
            maxLinesToSet = hasSubTitle ? 2 : 3;
        }
        return maxLinesToSet;
    }




    public RelativeLayout getView() {
        return rl;
    }

    public interface NotifyAllAlertsGone {
        public void allAlertsGone();
    }

    /**
     * The close button calls onDismiss with the dismissed alert; onDismissType is not called
     * anywhere in this class.
     */
    public interface AlertDismissListener {
        public void onDismiss(UBAlert alert);
        public void onDismissType(int newDismissType);
    }



    public void setAlertOTLHandler(Handler alertOTLHandler) {
        this.alertOTLHandler = alertOTLHandler;
    }

    /**
     * Can be called after construction, because the dismiss handler reads the field at click time.
     */
    public void setAlertDismissListener(AlertDismissListener adl) {
        this.adl = adl;
    }

    /*
        utils
     */
    public static int getSuitableFGColor(String colorStr) {
        String trimmed = trimColor(colorStr);
        if (trimmed != null) {
            int color = Color.parseColor(trimmed);
            int r = Color.red(color);
            int g = Color.green(color);
            int b = Color.blue(color);
            int dark = 0;
            if (r < 128)
                ++dark;
            if (g < 128)
                ++dark;
            if (b < 128)
                ++dark;
            if (dark >= 2) {
                return Color.WHITE;
            }
        }
        return Color.BLACK;
    }

    /**
     * Strips a leading '#', then keeps 6-digit values, drops the first two digits of 8-digit
     * values (Android's ARGB order), and returns null for other lengths, such as "#fff". Hex
     * characters are not checked, so a string that passes can still make Color.parseColor throw.
     */
    public static String trimColor(String colorHex) {
        // if we have a color string, like #fbd530, trim opacity
        if (colorHex != null && colorHex.length() > 0) {
            if (colorHex.startsWith("#")) {
                colorHex = colorHex.substring(1);
            }
            if (colorHex.length() == 8) {
                // cut off the leading alpha byte: ffba2b00 becomes #ba2b00
                colorHex = colorHex.substring(2);
                return "#" + colorHex;
            } else if (colorHex.length() == 6) {
                return "#" + colorHex;
            }
        }
        return null;
    }

}
