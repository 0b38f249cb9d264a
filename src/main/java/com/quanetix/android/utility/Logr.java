/*
 * Mirrors Android log calls into per-tag text files under dataDir/logr, using the tag as the file
 * name. Nothing is written to file until init supplies a directory. Each write appends a
 * UTC-timestamped line, then trims the file by keeping its newer half once it grows past twice
 * HALF_THRESHOLD. The read helpers return null before init has run or when the file is absent.
 */
package com.quanetix.android.utility;

import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class Logr {
	private static String dataDir = null;
	private static int HALF_THRESHOLD = 100*1024;// 100 KB
	public final static String LOG_DATA_DIR_NAME = "logr"; // root dir for log file

	public static void init(String dir) {
		dataDir = dir;
	}

	public static void i(String tag, String message) {
		Log.i(tag, message);
		// writeToFile catches file errors, so a logging call never throws to its caller.
		writeToFile(tag, message);
	}

	public static void e(String tag, String message) {
		Log.e(tag, message);
		writeToFile(tag, message);
	}

	public static void w(String tag, String message) {
		Log.w(tag, message);
		writeToFile(tag, message);
	}

	public static Uri getLogURI(String filename) {
		if (null != dataDir) {
			File logDir = new File(dataDir + "/" + LOG_DATA_DIR_NAME);
			File file = new File(logDir, filename);
			if (file.exists()) {
				return Uri.fromFile(file);
			}
		}
		return null;
	}

	public static String getStringFromFile(String filename) throws Exception {
		if (null != dataDir) {
			File logDir = new File(dataDir + "/" + LOG_DATA_DIR_NAME);
			File file = new File(logDir, filename);
			if (file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				String ret = convertStreamToString(fin);
				// Make sure you close all streams.
				fin.close();
				return ret;
			}
		}
		return null;
	}

	private static String convertStreamToString(InputStream is) throws Exception {
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = reader.readLine()) != null) {
			// readLine strips line endings, so every line, the last one included, comes back
			// ending in a single newline.
			sb.append(line).append("\n");
		}
		reader.close();
		return sb.toString();
	}

	private static void writeToFile(String filename, String log) {
		try {
			if (null != dataDir) {
				File dir = new File(dataDir + "/" + LOG_DATA_DIR_NAME);
				if (!dir.exists()) {
					// mkdir creates only the last level, so dataDir itself must already exist.
					dir.mkdir();
				}
				String fpath = dataDir + "/" + LOG_DATA_DIR_NAME + "/" + filename;
				File file = new File(fpath);
				FileWriter out = new FileWriter(file, true);
				out.write("[" + getCurrentDate() + "]: " + log + "\n");
				out.flush();
				out.close();
				// check file size and shrink the file by half if big enough
				halveFile(fpath);
			}
		} catch (Exception e) {
			Log.e(filename, "logr error: " + e.toString());
		}
	}

	private static String getCurrentDate() {
		Date date = new Date(System.currentTimeMillis());
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
		// Formatting in UTC keeps the timestamps from shifting with the device time zone.
		dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
		String formattedDate = dateFormat.format(date);
		return formattedDate;
	}

	private static void halveFile(String file) throws Exception {
		File f = new File(file);
		// check if the log file exists
		if (!f.exists())
			return;

		RandomAccessFile raf = new RandomAccessFile(file, "r");
		int length = (int) raf.length();

		// if file size is less than 2 * HALF THRESH, bail
		if (length > HALF_THRESHOLD * 2) {
			// Trimming runs only above 204800 bytes (2 x 100 KB): at 204801 bytes the first 102400
			// are skipped and the last 102401 are kept.
			int firstHalfLen = length / 2;
			int secondHalfLen = length % 2 + firstHalfLen;
			raf.readFully(new byte[firstHalfLen]);
			byte[] secondHalfBytes = new byte[secondHalfLen];
			raf.readFully(secondHalfBytes);
			raf.close();

			// The cut falls at a byte count, not at a line boundary, so the first kept line may be
			// partial.
			f.delete();

			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
			bos.write(secondHalfBytes);
			bos.flush();
			bos.close();
		} else {
			raf.close();
		}

	}

}
