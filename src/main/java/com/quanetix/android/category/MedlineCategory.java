/*
 * Represents the PubMed search category and holds static helpers that recognise Medline citation
 * URLs, extract their PMID and rebuild server citation URLs. The Context constructor checks, in
 * order, for an MLC record, the Medline app flag, then JNL or FRU records. Only when one of these
 * holds does it mark the category enabled and set the base URL. The setName override fixes the
 * name for every class except ForuCategory.
 */
package com.quanetix.android.category;

import android.content.Context;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.StringTokenizer;

public class MedlineCategory extends ContentCategory {
    public static final String VIEWDB_URL_START = "viewdb://";
    public static final String PMID_PREFIX_1 = "medline/ebm/record/";
    private static final String PMID_PREFIX_NEW = "medline/appcitation/";
    public static final String PMID_PREFIX_2 = UBActivity.getMainServletName() + "/capi/";
    public static final String MEDLINE_JOURNALS_CAT_NAME = "Medline Journals";
    public static final String MEDLINE_JOURNALS_CAT_CODE_STRING_FOR_SORTING = "53";
    private static final String DEFAULT_BASE_URL_APPEND = UBActivity.getMainServletName() + "/";
    public static final String PMID_RECVIEW_PREFIX = "/medline/citation/";

    /**
     * Stays null unless the category is enabled, which ForuCategory checks before using it.
     */
    private String baseUrl = null;

    public enum IconType {default_icon, notes_citation, favs_citation, favs_search};
    private IconType iconType = IconType.default_icon;

    private boolean isMedlineEnabled = false;

    public MedlineCategory(Context context) {
        ResourceDB resDB = ResourceDB.getResourceDB(context);

        ResourceRec rec = resDB.getResourceByType(context, "MLC");
        if (rec != null) {
            String extraRRValue = rec.getExtra();
            int firstAt = extraRRValue.indexOf('^');
            // The text before the first caret goes to setName, which replaces it with the fixed
            // search title unless this is a ForuCategory.
            setName((firstAt == -1) ? extraRRValue : extraRRValue.substring(0, firstAt));
            isMedlineEnabled = true;
        } else if (UBActivity.isMedlApp(context)) {
            setName("PRIME PubMed Search");
            isMedlineEnabled = true;
        } else if (resDB.getResourceByType(context, "JNL") != null || resDB.getResourceByType(context, "FRU") != null) {
            isMedlineEnabled = true;
        }

        if (isMedlineEnabled) {
            baseUrl = PropsLoader.getProperties(context).getBaseUrl(context) + DEFAULT_BASE_URL_APPEND;
        }
    }

    // This is to get around the problem that we set the name of the ForuCategory in the constructor, but MedlineCategory setName() overrides.
    protected void setName(String name) {
        // E.g. setName("Journals") stores "Journals" on a ForuCategory but "PRIME PubMed Search"
        // on any other instance.
        if (this instanceof ForuCategory) {
            this.name = name;
        } else {
            this.name = "PRIME PubMed Search";
        }
    }

    public MedlineCategory(Parcel in) {
        super(in);
        baseUrl = in.readString();
        // The flag travels as the text "true" or "false"; any other string reads back as false.
        isMedlineEnabled = in.readString().equals("true");
    }

    public static final Parcelable.Creator<ContentCategory> CREATOR = new Parcelable.Creator<ContentCategory>() {
        public ContentCategory createFromParcel(Parcel in) { return new MedlineCategory(in); }
        public ContentCategory[] newArray(int size) { return new MedlineCategory[size]; }
    };

    public boolean getMedlineEnabled() { return isMedlineEnabled; }

    public String getBaseUrl() { return baseUrl; }

    /**
     * url must be non-null. It matches the viewdb scheme at the start, or either citation prefix
     * anywhere.
     */
    public static boolean isMedlineUrl(String url) {
        return url.startsWith(VIEWDB_URL_START) || url.contains(PMID_PREFIX_1) || url.contains(PMID_PREFIX_2);
    }

    /**
     * Prefix 1 is tried before prefix 2. The PMID runs from just after the prefix to the next
     * slash, else to the next question mark, else to the end. E.g.
     * "h/medline/ebm/record/123/full_citation" gives "123". Other viewdb URLs are parsed by their
     * query, and anything else yields null.
     */
    public static String getPMIDFromUrl(String absVal) {
        String pmidPrefix;
        int pmidASIndex;     // index were the pmid starts in absVal
        int pmidASLength;

        if (absVal.contains(PMID_PREFIX_1)) {
            pmidPrefix = PMID_PREFIX_1;
            pmidASIndex = absVal.indexOf(pmidPrefix);
        } else if (absVal.contains(PMID_PREFIX_2)) {
            pmidPrefix = PMID_PREFIX_2;
            pmidASIndex = absVal.indexOf(pmidPrefix);
        } else {
            pmidPrefix = "";
            pmidASIndex = -1;
        }

        if (pmidASIndex != -1) {
            pmidASLength = pmidPrefix.length();
            pmidASIndex += pmidASLength;

            // A slash is searched first, so "123?a=b/c" gives "123?a=b".
            int slashIndex = absVal.indexOf('/', pmidASIndex);
            if (slashIndex == -1) {
                slashIndex = absVal.indexOf('?', pmidASIndex);
            }

            if (slashIndex != -1) {
                return absVal.substring(pmidASIndex, slashIndex);
            } else {
                return absVal.substring(pmidASIndex);
            }
        } else if (absVal.startsWith(VIEWDB_URL_START)) {
            // viewdb://?id=8057798&db=medline
            return getPMIDFromUrlParams(absVal);
        }

        return null;
    }

    /**
     * Returns the first id or pmid value, compared case-insensitively, e.g. "db=x&PMID=42" gives
     * "42". Returns null without a query or such a key.
     */
    private static String getPMIDFromUrlParams(String absVal) {
        String pmid = null;
        Uri uri = Uri.parse(absVal);
        String query = uri.getQuery();     // returns "id=8057798&db=medline" in the above example (stripping the viewdb://?)

        if (query != null) {
            StringTokenizer parameterTokenizer = new StringTokenizer(query, "&");     // parameters are separated by &
            String singleParameterString;
            StringTokenizer parameterInfoTokenizer;
            String key;

            while (parameterTokenizer.hasMoreTokens()) {
                singleParameterString = parameterTokenizer.nextToken();       // "id=8057798"
                parameterInfoTokenizer = new StringTokenizer(singleParameterString, "=");   // get the key and the value for this parameter
                // Skips pieces that are not exactly one key and one value, such as "flag", "id="
                // or "a=b=c".
                if (parameterInfoTokenizer.countTokens() != 2) {
                    continue;
                }

                key = parameterInfoTokenizer.nextToken();
                if (key.equalsIgnoreCase("id") || key.equalsIgnoreCase("pmid")) {
                    pmid = parameterInfoTokenizer.nextToken();
                    break;
                }
            }
        }

        return pmid;
    }

    public static String convertViewDBUrlToHttp(String serverAddress, String urlToOverride) {
        if (isMedlineUrl(urlToOverride)) {
            return serverAddress + PMID_PREFIX_1 + getPMIDFromUrl(urlToOverride) + "/full_citation";
        } else {
            return urlToOverride;
        }
    }

    public static String convertViewDBUrlToHttpNew(String serverAddress, String urlToOverride) {
        if (isMedlineUrl(urlToOverride)) {
            // Same test, but builds the shorter appcitation form used by getPMIDUrl.
            return serverAddress + "medline/appcitation/" + getPMIDFromUrl(urlToOverride);
        } else  {
            return urlToOverride;
        }
    }

    public static String getPMIDUrl(String serverAddress, String pmid) {
        return serverAddress + "medline/appcitation/" + pmid;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(baseUrl);
        // Must follow the superclass fields in the order the Parcel constructor reads them.
        dest.writeString(isMedlineEnabled ? "true" : "false");
    }

    public IconType getIconType() { return iconType; }
    public void setIconType(IconType iconType) { this.iconType = iconType; }
}
