/*
 * Base class for videos cached as files in the temp data dir's videos/ folder: subclasses set
 * fileName and fileUri in their constructors, and this class reads the cached file back as a
 * bitmap or returns its URI. setImageView wraps getBitmapDrawable and turns a missing file or a
 * decode failure into a false result instead of an exception.
 */
package com.quanetix.android.videos;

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

public abstract class ContentVideo {

    protected String fileName = null;
    protected Uri fileUri = null;
    static final String VIDEO_DIR_NAME = "videos/";

    public BitmapDrawable getBitmapDrawable (Context c)
            throws IOException, NullPointerException {
        String dataDir = UBActivity.getDataTempDir(c);

        // The dir string and VIDEO_DIR_NAME are concatenated rather than joined, so this matches
        // the subclasses' File(dataDir, VIDEO_DIR_NAME + name) only when getDataTempDir ends with
        // a separator.
        File path = new File(dataDir + VIDEO_DIR_NAME);
        Bitmap bm;
        File file = new File(path, fileName);
        if (file.exists()) {
            FileInputStream in = new FileInputStream(file);
            byte[] bytes = new byte[(int) file.length()];
            try {
                in.read(bytes);
            } finally {
                in.close();
            }
            bm = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);

            if (bm == null) {
                throw new NullPointerException("Could not decode video " + fileName);
            } else {
                return new BitmapDrawable(c.getResources(), bm);
            }
        } else {
            // Null means the file is not there; a file that exists but won't decode throws
            // instead.
            return null;
        }
    }

    public String getFullFileName (Context c) {
        // Relies on fileUri set by the subclass constructor; while it is still null this throws
        // NullPointerException.
        return fileUri.toString();
    }

    public boolean setImageView(ImageView iv) {
        BitmapDrawable bmd = null;
        try {
            bmd = getBitmapDrawable(iv.getContext());
        } catch (NullPointerException | IOException e) {}

        if (bmd != null) {
            iv.setImageDrawable(bmd);

            return true;
        }
        else {
            return false;
        }
    }

    public Uri getFileUri(){
        return fileUri;
    }
}
