/*
 * Copies a file's bytes to another path in 1024-byte chunks, returning true when the copy finishes
 * and false, with the error logged, if opening, reading or writing fails; the streams are closed
 * in finally either way.
 */
package com.quanetix.android.utility;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
	private static final String	TAG	= "FILE_UTILS";

	public static boolean copy(File src, File dst) {
        Log.i("TTT", "src-> " + src + " : dst-> " + dst);

		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(src);
			out = new FileOutputStream(dst);
			byte[] buf = new byte[1024];
			int len;

			// A positive count is written as is, and -1 at end of stream ends the loop.
			while ((len = in.read(buf)) > 0) {
				out.write(buf, 0, len);
			}
			return true;
		} catch (IOException e) {
			Log.e(TAG, "copy()-> " + e.getMessage());
            Log.e("FILE_UTILS", "src-> " + src + " : dst-> " + dst);

			return false;
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (out != null) {
					out.close();
				}
			} catch (IOException e) {
				Log.e(TAG, "finally-> " + e.getMessage());
			}
		}
	}
}
