/*
 * Turns a video stored inside a resource record's blob into a file under the temp data dir's
 * videos/ folder, and offers static helpers to check and trim colon-separated video strings and to
 * delete that folder. The constructor sets the inherited fileName and fileUri before anything
 * else, so the URI is set even when the file already exists and nothing is copied.
 */
package com.quanetix.android.videos;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BundleVideo extends ContentVideo {

    public BundleVideo(Context context, String fileName, int resourceId,
                        int length, int pos) throws NullPointerException, IOException {
        try {
            this.fileName = fileName;
            File dataDir = new File(UBActivity.getDataTempDir(context));
            File f = new File(dataDir, VIDEO_DIR_NAME + fileName);
            fileUri = Uri.fromFile(f);
            // An existing file is reused as is: the resource is not looked up and length and pos
            // are not checked again.
            if (!f.exists()) {
                ResourceRec rec = ResourceDB.getResourceDB(context).getResourceByID(context, resourceId);
                if (rec == null) {
                    throw new NullPointerException("Resource ID " + resourceId + " could not be found.");
                }

                // Make videos/ dir
                File vdir = new File(dataDir, VIDEO_DIR_NAME);
                vdir.mkdirs();

                // Copy video bytes
                byte[] blob = new byte[length];
                // Copies the record's blob from pos to pos+length-1, e.g. pos 100 and length 50
                // take indexes 100 to 149; a range past the blob's end throws
                // IndexOutOfBoundsException, which the IOException catch does not handle.
                System.arraycopy(rec.getBlob(), pos, blob, 0, length);
                FileOutputStream fos = new FileOutputStream(f);
                fos.write(blob);
                fos.flush();
                fos.close();
            }
        } catch (IOException e) {
            // Logs and rethrows, so the caller still gets the IOException.
            Log.e("ub", "new video: " + e);
            throw e;
        }
    }

    public static boolean isProperVideoUrl (String vidStr) {
        String[] vFields = vidStr.split(":");
        // Only exactly three fields pass: "a:b:c" is true while "a:b" and "a:b:c:d" are false;
        // split drops trailing empty fields, so "a:b:" also fails.
        return vFields.length == 3;
    }

    // Cuts the last field off at its first slash.
    public static String[] processVideoUrl (String vidStr) {
        String[] vFields = vidStr.split(":");
        if (vFields != null) {
            int f = vFields.length - 1;
            // For "x:y:12/extra" the result is {"x","y","12"}; a last field without a slash is
            // left unchanged.
            int slashIndex = vFields[f].indexOf('/');
            if (slashIndex != -1) {
                vFields[f] = vFields[f].substring(0, slashIndex);
            }
        }

        return vFields;
    }

    public static void deleteVideoDir (Context c) {
        File assetPath = new File(UBActivity.getDataTempDir(c));
        File videoDir = new File(assetPath, VIDEO_DIR_NAME);
        UBActivity.deleteDir(videoDir);
    }



}
