package com.quanetix.android;

import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.images.ContentImage;
import com.quanetix.android.record.Record;
import com.quanetix.android.resource.ResourceBundle;

/**
 * Shows a content image full screen. image_link_info is the image link split by BundleImage.processImageUrl:
 * kind ("img"/"cat"), resource bundle id (or category code), image name.
 */
public class ImageActivity extends UBActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        Bundle extras = getIntent().getExtras();
        String[] links = extras.getStringArray(IntentExtraField.image_link_info.name());
        Record record = (Record) extras.get(IntentExtraField.record.name());
        if (record != null)
            actionBar.setTitle(record.getTitle(this));

        StringBuilder err = new StringBuilder();
        ContentImage image = null;
        try {
            // links[1] must parse as an integer. A non-numeric id ends up as error text instead of
            // an image.
            ResourceBundle bundle = ResourceBundle.getResourceBundle(this, Integer.parseInt(links[1]));
            image = bundle.createImage(this, links[0], links[1], links[2], err);
        } catch (NumberFormatException e) {
            err.append(e.toString());
        }

        ImageView iv = new ImageView(this);
        iv.setScaleType(ImageView.ScaleType.FIT_CENTER);
        // Falls back to the error text when no image was created or it could not be put in the
        // view.
        if (image != null && image.setImageView(iv))
            setContentView(iv);
        else {
            TextView tv = new TextView(this);
            // The error message is HTML and is shown as formatted text.
            tv.setText(Html.fromHtml(ResourceBundle.getImageErrorMessage(links, err)));
            setContentView(tv);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
