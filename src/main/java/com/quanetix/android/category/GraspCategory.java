/*
 * Represents a clickable category built from a resource record. The record's extra text holds a
 * name and, after a caret, an optional more-decks URL. The constructor splits that text, fills in
 * the customer key and derives a base prefix and one path segment from the URL. setBanner fills a
 * caller's container with either a name-and-icon row or a banner image whose height is measured
 * once and cached. Parcel writing and the Parcel constructor handle four fields in the same order.
 */
package com.quanetix.android.category;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

public class GraspCategory extends Category {
    /**
     * Resource record id; stays -1 when built from a display name only.
     */
    private int fcdRRId = -1;
    private String moreDecksUrl;
    private String newGraspUrlBase;
    private String newGraspUrlAppend;
    /**
     * Banner height in pixels, -1 until setBanner first measures. It is not parceled, so a rebuilt
     * instance measures again.
     */
    private int panelHeight = -1;

    public boolean getIsClickable() {
        return true;
    }

    public GraspCategory(Context context, ResourceRec rec) {
        String extraRRValue = rec.getExtra();
        // Only the first caret splits, e.g. extra text "A^B^C" gives name "A" and URL "B^C".
        int secondAt = extraRRValue.indexOf('^');
        String name;
        if (secondAt == -1) {
            name = extraRRValue;
        } else {
            name = extraRRValue.substring(0, secondAt);
        }

        fcdRRId = rec.getIDasInt();
        moreDecksUrl = (secondAt == -1) ? null : extraRRValue.substring(secondAt + 1);
        if (moreDecksUrl != null) {
            // Substitutes the customer key for every %id% placeholder.
            moreDecksUrl = moreDecksUrl.replace("%id%", PropsLoader.getProperties(context).getCustomerKey());
            // Greedy matching keeps everything up to the last ".com/" plus the segment after it.
            // If the pattern does not match, replaceAll returns the URL unchanged.
            newGraspUrlBase = moreDecksUrl.replaceAll("(.*\\.com/[^/]+)/.*$", "$1");
            // Reduces the URL to just that path segment, again unchanged when there is no match.
            newGraspUrlAppend = moreDecksUrl.replaceAll(".*\\.com/([^/]+)/.*$", "$1");
        }

        setName(name);
    }

    public GraspCategory(String displayName) {
        setName(displayName);
    }

    public String getNewGraspUrlBase() {
        return newGraspUrlBase;
    }

    public String getNewGraspUrlAppend() {
        return newGraspUrlAppend;
    }

    public void setBanner(Activity activity, ViewGroup placeHolder) {
        // clear the placeholder so we can put whatever we want inside
        placeHolder.removeAllViews();

        // setIconAndTextBanner for phones in landscape mode
        if (!UBActivity.getTabMode() && UBActivity.isLandscape(activity)) {
            setIconAndTextBanner(activity, placeHolder);
            return;
        }

        // setBannerGraphic for tablets in either orientation, or for phones in portrait
        if (panelHeight == -1) {
            BitmapFactory.Options innerOptions = new BitmapFactory.Options();
            DisplayMetrics displayMetrics = UBActivity.getDisplayMetrics(activity);
            innerOptions.inTargetDensity = displayMetrics.densityDpi;
            Bitmap bmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.img_grasp_banner, innerOptions);
            int width = bmp.getWidth();
            // Keeps the image's aspect ratio. On a phone 1080 px wide, a 540x100 image gives
            // 100*1080/540 = 200 px. On a 320 dpi tablet the target width is 640, giving 64000/540
            // = 118.
            int height = bmp.getHeight();

            // If tablet, then scale the image based on the dpi, else scale based
            // on the width of the device.
            panelHeight = (UBActivity.getTabMode()) ? ((int) (height * (displayMetrics.densityDpi*2))) / width
                                                    : ((int) (height * displayMetrics.widthPixels)) / width;
        }

        // create a view to host the grasp image
        ImageView grasp = new ImageView(activity);

        // put the image in the view and place in in our parent
        grasp.setImageResource(R.drawable.img_grasp_banner);
        // FIT_XY stretches the image to exactly the parent width and the cached height.
        grasp.setScaleType(ImageView.ScaleType.FIT_XY);
        placeHolder.addView(grasp, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, panelHeight));
    }

    private void setIconAndTextBanner(Activity activity, ViewGroup placeHolder) {
        LinearLayout tl = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.cat_list_item, null);

        TextView text = (TextView) tl.findViewById(R.id.list_item_text);
        text.setText(getName());

        // Set the icon image.
        ImageView im = (ImageView) tl.findViewById(R.id.list_item_image);
        CatImageCache.getCatImageCache().getCatIcon(activity, this, im, false);

        placeHolder.addView(tl);
    }

    public int getResId() {
        return fcdRRId;
    }

    public String getMoreDecksUrl() {
        return moreDecksUrl;
    }

    /**
     * Order must match the Parcel constructor: id, more-decks URL, base, then segment.
     */
    public void writeToParcel(android.os.Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(fcdRRId);
        dest.writeString(moreDecksUrl);
        dest.writeString(newGraspUrlBase);
        dest.writeString(newGraspUrlAppend);
    }

    public GraspCategory(Parcel in) {
        super(in);
        fcdRRId = in.readInt();
        moreDecksUrl = in.readString();
        newGraspUrlBase = in.readString();
        newGraspUrlAppend = in.readString();
    }

    public static final Parcelable.Creator<GraspCategory> CREATOR = new Parcelable.Creator<GraspCategory>() {
        public GraspCategory createFromParcel(Parcel in) {
            return new GraspCategory(in);
        }

        public GraspCategory[] newArray(int size) {
            return new GraspCategory[size];
        }
    };
}
