/*
 * Base for images stored as files under the "images/" folder of the app's temp data directory;
 * subclasses set fileName, fileUri and imageFile. getBitmapDrawable reads and decodes the file,
 * and setImageView shows it in a view and reports success.
 */
package com.quanetix.android.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.ImageView;

import com.quanetix.android.UBActivity;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public abstract class ContentImage {

    public static final String IMAGE_DIR_NAME = "images/";
    protected String fileName = null;
    protected Uri fileUri = null;
    protected File imageFile = null;

    public BitmapDrawable getBitmapDrawable(Context context) throws IOException, NullPointerException {

        // Rebuilds the path from fileName on each call and overwrites imageFile with it.
        File imagesDirectory = new File(UBActivity.getDataTempDir(context) + IMAGE_DIR_NAME);
        imageFile = new File(imagesDirectory, fileName);
        if (imageFile.exists()) {
            FileInputStream fis = new FileInputStream(imageFile);
            int fileSize = (int) imageFile.length();
            byte[] fileBuffer = new byte[fileSize];
            try {
                // Reads the file with a single read into a buffer sized from the file length.
                fis.read(fileBuffer);
            } finally {
                fis.close();
            }
            Bitmap bitM = BitmapFactory.decodeByteArray(fileBuffer, 0, fileSize);
            // Undecodable data raises NullPointerException rather than returning null, so null
            // only means the file is absent.
            if (bitM == null) {
                throw new NullPointerException("Could not decode image " + fileName);
            }

            return new BitmapDrawable(context.getResources(), bitM);

        } else {
            return null;
        }
    }

    public String getFullFileName(Context context) {
        return fileUri == null ? null : fileUri.toString();
    }

    public boolean setImageView(ImageView imgView) {
        BitmapDrawable bd = null;
        try {
            // Both exceptions are swallowed; a missing or undecodable file leaves the view
            // unchanged and returns false.
            bd = getBitmapDrawable(imgView.getContext());
        } catch (NullPointerException npe) {
        } catch (IOException ioe) {
        }

        if (bd != null) {
            imgView.setImageDrawable(bd);
            return true;
        } else {
            return false;
        }
    }

    public Uri getFileUri() {
        return fileUri;
    }

    public File getImageFile() {
        return imageFile;
    }

}
