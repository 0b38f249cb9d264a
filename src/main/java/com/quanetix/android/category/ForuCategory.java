/*
 * Builds server URLs for a Medline category that also records whether it is a journals or a feed
 * kind. getFeedUrl is the core builder that the others extend or copy. Every builder returns null
 * when the category is not Medline-enabled.
 */
package com.quanetix.android.category;

import android.content.Context;

import com.quanetix.android.MainActivity;
import com.quanetix.android.utility.PropsLoader;

public class ForuCategory extends MedlineCategory {
    public enum ForuCatType {foru_journals, foru_feed};

    private ForuCatType fct;

    /**
     * super(context) runs first and calls the overridden setName; the call after it keeps the
     * caller's name, because that override stores the given name for this subclass.
     */
    public ForuCategory(Context context, String name, ForuCatType fct) {
        super(context);
        this.fct = fct;
        setName(name);
    }

    public String getForuFeedUrl(Context context) {
        return getFeedUrl(context, this);
    }
    /**
     * Adds the feed id and get-feed command only when a base feed URL exists, so a null result
     * passes through unchanged.
     */
    public static String getForuFeedUrlWithFeedId(Context context, int feedId, MedlineCategory cat) {
        String url = getFeedUrl(context, cat);
        if (url != null) {
            url += "&fid=" + feedId + "&subcmd=get-feed";
        }
        return url;
    }

    public static String getFeedUrl(Context context, MedlineCategory cat) {
        PropsLoader props = PropsLoader.getProperties(context);
        String url;
        if (cat == null) {
            url = props.getBaseUrl(context) + MainActivity.getMainServletName() + "/";
        } else {
            url = cat.getBaseUrl();
        }

        if ((cat != null) && cat.getMedlineEnabled()) {
            return url + "foru?ck=" + props.getCustomerKey() + "&ln=en&pl=an&cid=" + PropsLoader.getCreatorId(context);
        } else {
            return null;
        }
    }

    /**
     * Unlike getFeedUrl, this reads cat without a null check, so cat must be non-null.
     */
    public static String getSeenForuIntroToTrueUrl(Context context, MedlineCategory cat) {
        PropsLoader props = PropsLoader.getProperties(context);
        if (cat.getMedlineEnabled()) {
            return cat.getBaseUrl() + "foru-profile?subcmd=update-profile" + "&ck=" + props.getCustomerKey() + "&ln=en&pl=an&cid=" + PropsLoader.getCreatorId(context)
                + "&setting-name=has-seen-foru-intro&setting-value=true";
        } else {
            return null;
        }
    }

    public ForuCatType getForuType() {
        return fct;
    }
}
