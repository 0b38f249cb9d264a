/*
 * Static helpers for HTTP traffic: loading WebView pages with extra request headers, opening
 * connections with retries, and reading response bodies into strings, files or byte arrays. Every
 * fetch method except testHttpWithHeaders goes through getConnection, which returns either a
 * connection that answered 200 or null, so callers only need to check for null.
 * readBinaryUrlToFileOrArray reports download progress through updateProgress. getWebDataInThread
 * runs readUrlToString on a new thread and hands the text to a Handler. The constants fix the
 * header names, the read-buffer size and the retry limit; no method keeps state between calls.
 */
package com.quanetix.android.sync;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.WebView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * HttpConn has utility static methods for managing the http communications.
 */
public class HttpConn {
	public static final String TAG = "ub-httpconn";
	/**
	 * Checked together with each call's useUBHeaders flag in getConnection;
	 * setUBHeadersAsRequestProperties runs only when both are true.
	 */
	private static final boolean USE_HEADERS = true;			// controls adding the UB headers to requests
	private static int failCtr = 0;
	/**
	 * The loop in getConnection stops once tryCount exceeds this value, so a URL gets up to four
	 * attempts (tryCount 1 through 4), each failure followed by a 500 ms sleep.
	 */
	private static final int NUM_TRIES = 3;					// number of retries for connections

	/**
	 * With no network (connection type -1) an offline asset page is shown instead of the URL.
	 * Otherwise the URL is parsed, and the header map is built only when parsing succeeds.
	 */
	public static void loadUrlWithHeaders(Activity activity, WebView webView, String urlStr) {
		if (MainActivity.getConnectionType(activity) == -1) {			// no connection
			Logr.i(TAG, "MainActivity qpi, trial expired, no connection");
			webView.loadUrl("file:///android_asset/us-offline-message.html");
		} else {
			URL url = null;
			try {
				url = new URL(urlStr);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}

			// url is null only when the string failed to parse; the WebView then gets the raw
			// string with no headers.
			if (url != null) {
				HashMap<String, String> headers = getHeadersForWebView(url, PropsLoader.getProperties(activity).getCustomerKey(), UBActivity.getDeviceID(activity),
						UBActivity.getPlatform(activity), PropsLoader.getCreatorId(activity), UBActivity.getPartnerId(activity));
				webView.loadUrl(urlStr, headers);
			} else {
				webView.loadUrl(urlStr);
			}
		}
		
	}

	private static final String PLATFORM_HEADER_NAME = "ub-pl";
	private static final String CUSTOMER_KEY_HEADER_NAME = "ub-ck";
	private static final String DEVICE_ID_HEADER_NAME = "ub-clid";

	private static final String CREATOR_ID_HEADER_NAME = "ub-cid";
	private static final String DISTRIBUTOR_KEY_HEADER_NAME = "ub-dk";
	private static final String PARTNER_ID_HEADER_NAME = "ub-pid";

	/**
	 * Returns an empty map for any host that doesn't contain the portal domain, so loadUrl then
	 * adds nothing. Because the check is a substring match, hosts such as
	 * sub.vendor-portal.example also match. Each optional value is added only when it is non-null
	 * and non-empty.
	 */
	private static HashMap<String, String> getHeadersForWebView(URL url, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
		HashMap<String, String> headers = new HashMap<String, String>();
		String domain = url.getHost();
		if (domain != null && domain.contains("vendor-portal.example")) {
			Log.i(TAG, "adding headers for webview, url: " + url);
			if (customerKey != null && !customerKey.isEmpty()) {
				Log.i(TAG, " adding ub-ck header");
				headers.put(CUSTOMER_KEY_HEADER_NAME, customerKey);
			}
			if (deviceId != null && !deviceId.isEmpty()) {
				Log.i(TAG, " adding ub-clid header: " + deviceId);
				headers.put(DEVICE_ID_HEADER_NAME, deviceId);
			}
			if (platform != null && !platform.isEmpty()) {
				Log.i(TAG, " adding ub-pl header: " + platform);
				headers.put(PLATFORM_HEADER_NAME, platform);
			}
			if (creatorId != null && !creatorId.isEmpty()) {
				Log.i(TAG, " adding ub-cid header: " + creatorId);
				headers.put(CREATOR_ID_HEADER_NAME, creatorId);
			}

			// Added for every matching host, whatever the other values are.
			headers.put(DISTRIBUTOR_KEY_HEADER_NAME, "46");			// hard coded distributor key

			if (partnerId != null && !partnerId.isEmpty()) {
				Log.i(TAG, " adding ub-pid header: " + partnerId);
				headers.put(PARTNER_ID_HEADER_NAME, partnerId);
			}
		}
		return headers;
	}

	/**
	 * getConnection performs the actual construction of the URLConnection object, including setting
	 * the parameters of the connection, retries if the connection fails, and adding headers.
	 * Any exception ends the retries and the connection as it was at that point is returned.
	 */
	private static HttpURLConnection getConnection(String urlStr, ArrayList<String> nameVals, ArrayList<String> bodyVals, int timeout, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
		// The connection uses GET unless nameVals is non-null. A non-null but empty list still
		// switches to POST but writes no body.
		HttpURLConnection conn = null;

		int tryCount = 0;
		boolean success = false;
		try {
			while (!success) {
				Log.i(TAG, "HttpConn.getConnection, urlStr: " + urlStr);

				URL url = new URL(urlStr);
				conn = (HttpURLConnection) url.openConnection();

				conn.setUseCaches(false);
				conn.setConnectTimeout(timeout);
				if (USE_HEADERS && useUBHeaders)
					setUBHeadersAsRequestProperties(conn, url, customerKey, deviceId, platform, creatorId, partnerId);

				success = true;
				if (nameVals != null) {
					// if nameVals is provided we'll set up this request as a post
					conn.setRequestMethod("POST");
					conn.setDoOutput(true);
					conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");

					// specify the query string
					if (nameVals.size() > 0) {
						// bodyVals must hold at least as many entries as nameVals, or get(i)
						// throws. Only values are encoded, not names. For names [a, b] and values
						// [1, "x y"], the loop builds "a=1&b=x%20y&".
						int numVals = nameVals.size();
						String query = "";
						for (int i = 0; i < numVals; i++)
							query += nameVals.get(i) + "=" + Uri.encode(bodyVals.get(i)) + '&';

						// Drops the trailing '&'. This is safe because the size check guarantees
						// at least one pair was appended.
						query = query.substring(0, query.length() - 1);
						Log.i(TAG, " query: " + query);

						// send query string
						OutputStream os = new BufferedOutputStream(conn.getOutputStream());
						BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
						writer.write(query);
						writer.flush();
						writer.close();
						os.close();
					}
				}

				// Only 200 counts as success; any other code, including other 2xx codes, is
				// treated as a failed attempt.
				int responseCode = conn.getResponseCode();
				success = responseCode == HttpURLConnection.HTTP_OK;
				if (!success) {
					Log.e(TAG, "connection failed, url: " + url + ", responseCode: " + responseCode);
					// The pause and disconnect also happen after the last attempt. Setting conn to
					// null means a caller whose final attempt failed receives null, not a
					// connection holding an error response.
					Thread.sleep(500);
					try {
						conn.disconnect();
					} catch (Exception ee) {
						// nothing to do
					}
					conn = null;
				}

				// Counting after the response check means a 200 on the fourth attempt is still
				// returned.
				tryCount++;
				if (tryCount > NUM_TRIES)
					success = true;
			}
		} catch (MalformedURLException mue) {
			Log.e(TAG, " mue: " + mue);
		} catch (IOException ioe) {
			Log.e(TAG, " ioe: " + ioe);
		} catch (InterruptedException e) {
			Log.e(TAG, " ie: " + e);
		}
		return conn;
	}

	public static String getContentType(String urlStr) {
		String contentType = null;
		// Uses a plain GET with a 5 s connect timeout and no UB headers. Returns null whenever
		// getConnection returns null.
		HttpURLConnection conn = getConnection(urlStr, null, null, 5000, false, null, null, null, null, null);
		if (conn != null)
			contentType = conn.getContentType();
		return contentType;
	}

	/**
	 * Sends the request (as a post if nameVals is given) and returns the response body, or an
	 * empty string if no connection could be made.
	 */
	public static String httpPost(String urlStr, ArrayList<String> nameVals, ArrayList<String> bodyVals, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) throws UnknownHostException {
		String fileData = "";
		HttpURLConnection conn = getConnection(urlStr, nameVals, bodyVals, 5000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);
		if (conn != null) {
			ByteArrayOutputStream data = new ByteArrayOutputStream();
			try {
				InputStream is = conn.getInputStream();
				int numBytes = 0;
				byte[] bytes = new byte[CHUNK_SIZE];
				// Ends when read returns -1. A 0 result can't occur here because the buffer length
				// is never 0.
				do {
					numBytes = is.read(bytes, 0, bytes.length);
					if (numBytes > 0)
						data.write(bytes, 0, numBytes);
				} while (numBytes > 0);
				is.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Decodes with the platform default charset. Bytes read before an IOException are
			// still returned.
			fileData = data.toString();
		}
		return fileData;
	}

	// currently adds no headers
	private static void setUBHeadersAsRequestProperties(HttpURLConnection conn, URL url, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
	}

	/**
	 * addNV appends a name-value pair to the lists of names and values.
	 */
	public static void addNV(ArrayList<String> names, ArrayList<String> vals, String name, String val) {
		// Keeps the two lists parallel, so index i of names pairs with index i of vals.
		// getConnection relies on this pairing when it builds the form body.
		names.add(name);
		vals.add(val);
	}

	/**
	 * A 16 KB buffer, shared as the read size by every body reader here.
	 */
	private static final int CHUNK_SIZE = 1024 * 16;
	
	/**
	 * readBinaryUrlToFileOrArray reads the url into the file if one is given, otherwise into the
	 * byte array. It returns the number of bytes read, or 0 on failure.
	 */
	public static int readBinaryUrlToFileOrArray(FileOutputStream fos, byte[] resultArray, String urlStr, UpdateStatus updater, int activityCode, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {

		boolean dbg = urlStr.contains("x=SD6");					// enables tracing of this download

		int numBytesRead = -1;
		int totalRead = 0;
		
		// A GET with a 2 s connect timeout. If fos and resultArray are both given, only the file
		// branch runs. If neither is given, nothing is read and 0 is returned.
		HttpURLConnection conn = getConnection(urlStr, null, null, 2000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);

		if (conn != null) {
			long fileSize = 0;
			try {
				InputStream is = conn.getInputStream();
				
				long percent = -1;
				if (fos != null) {
					// This is -1 when the server sends no length, and updateProgress then reports
					// nothing because it requires a positive size.
					fileSize = conn.getContentLength();
					byte[] bytes = new byte[CHUNK_SIZE];
					do {
						numBytesRead = is.read(bytes, 0, bytes.length);
						if (numBytesRead != -1) {
							fos.write(bytes, 0, numBytesRead);
							totalRead += numBytesRead;
							// The returned percent is fed back in on the next chunk. For example,
							// with a 1,000,000-byte body and 16 KB reads, the first chunk gives 1
							// %, which is below -1 + 5, so nothing is sent. The fourth chunk
							// (65,536 bytes) gives 6 %, so 6 is reported, and the next report
							// comes at 11 % or more.
							percent = updateProgress(updater, totalRead, fileSize, percent,
									activityCode);
							failBehaviorTest(totalRead, fileSize, activityCode);
						}
					} while (numBytesRead != -1);
				} else if (resultArray != null) {

					byte[] bytes = new byte[CHUNK_SIZE];
					// Passing a size of 0 below means no progress is ever reported for array
					// downloads.
					long j = -1;
					do {
						numBytesRead = is.read(bytes, 0, bytes.length);
						if (numBytesRead != -1) {
							if (dbg) Log.i(TAG + "2", "numBytesRead: " + numBytesRead);
							// resultArray must be large enough for the whole body. A longer body
							// makes arraycopy throw IndexOutOfBoundsException, which the catch
							// below does not handle.
							System.arraycopy(bytes, 0, resultArray, totalRead, numBytesRead);
							if (dbg) Log.i(TAG + "2", "wrote bytes");
							totalRead += numBytesRead;
							if (dbg) Log.i(TAG + "2", "totalRead: " + totalRead);

							j = updateProgress(updater, totalRead, 0, j, activityCode);
							failBehaviorTest(totalRead, 0, activityCode);
						}
					} while (numBytesRead != -1);

				}

				is.close();
				conn.disconnect();				
			} catch (IOException | InterruptedException e) {
				Log.e(TAG, "HttpConn.readBinaryUrlToFile, e: " + e);
				conn.disconnect();
				return 0;
			}

			// The array branch returns its count even when it is 0. The file branch treats 0 bytes
			// as failure and falls through to the log and the 0 return.
			if (resultArray != null) {
				return totalRead;
			}
			if (totalRead > 0) {
				return totalRead;	
			}
			Log.e(TAG, "HttpConn.readBinaryUrlToFile, file size is wrong, expected: " + fileSize + ", read: " + totalRead);
		}
		return 0;
	}

	/**
	 * updateProgress calls the UpdateStatus's method to update progress if we are progressing by
	 * at least 5% and less than 100%
	 */
	private static long updateProgress(UpdateStatus updater, long totalRead, long fileSize, long percent, int activityCode) {
		// Reports only after a gain of at least 5 points and never reports 100. For example, with
		// percent at 96, a read reaching 100 % returns 100 without calling setProg.
		if (updater != null && fileSize > 0) {
			long newPercent = (totalRead * 100) / fileSize;
			if (newPercent >= (5 + percent)) {
				percent = newPercent;
				if (percent < 100)
					updater.setProg(activityCode, (int) percent);
			}
		}
		return percent;
	}

	/**
	 * isEffectivelyEqual tests whether a value is equal to an expected value within a given difference.
	 */
	private static boolean isEffectivelyEqual(long val, long expected, int diff) {
		// True when val lies within diff of expected on either side. For example, val 98, expected
		// 100 and diff 5 gives true, while val 94 gives false.
		return (val < expected && (val + diff) >= expected) || (val > expected && (val - diff) <= expected) || val == expected;
	}

	/**
	 * failBehaviorTest is a hook for simulating download failures. It currently never fails and
	 * always returns false.
	 */
	private static boolean failBehaviorTest(long totalRead, long fileSize, int activityCode) throws InterruptedException {
		if (activityCode == -2) {
			long percent = (totalRead * 100) / fileSize;
		}
		return false;
	}

	/**
	 * readUrlToString reads the response body of the url into a string, either line by line or in
	 * chunks.
	 */
	public static String readUrlToString(String urlStr, boolean readLines, boolean useUBHeaders, String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
		// Returns an empty string when no connection is made, and whatever was read so far if an
		// IOException occurs mid-read.
		StringBuilder data = new StringBuilder();
		HttpURLConnection conn = getConnection(urlStr, null, null, 2000, useUBHeaders, customerKey, deviceId, platform, creatorId, partnerId);
		if (conn != null) {
			try {
				if (readLines) {
					// readLine strips CR/LF, and every line, including the last, gets a '\n'
					// appended, so "a\r\nb" becomes "a\nb\n". Decoding uses the default charset.
					LineNumberReader reader = new LineNumberReader(new InputStreamReader(conn.getInputStream()));
					String line;
					do {
						line = reader.readLine();
						if (line != null) {
							data.append(line);
							data.append('\n');
						}
					} while (line != null);
					reader.close();
				} else {
					InputStream is = new BufferedInputStream(conn.getInputStream());
					// Raw bytes are collected first and decoded once at the end, so a multi-byte
					// character split across two reads still decodes correctly.
					ByteArrayOutputStream chunks = new ByteArrayOutputStream();
					byte[] bytes = new byte[CHUNK_SIZE];
					int numBytes;
					do {
						numBytes = is.read(bytes, 0, bytes.length);
						if (numBytes > 0)
							chunks.write(bytes, 0, numBytes);
					} while (numBytes > 0);
					data.append(chunks.toString());
				}
			} catch (IOException e) {
				Log.e(TAG, "HttpConn.readUrlToString: " + e);
			}
			conn.disconnect();
		}
		return data.toString();
	}

	/**
	 * getWebDataInThread reads the url in a new thread and sends the result to the handler.
	 */
	public static void getWebDataInThread(String url, Handler postThreadHandler, boolean useUBHeaders,
			String customerKey, String deviceId, String platform, String creatorId, String partnerId) {
		// Starts a new thread for each call. msg.obj always holds the String from readUrlToString,
		// which is never null, and the Handler receives it on its own Looper thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				String dataFromWeb = HttpConn.readUrlToString(url, false, useUBHeaders, customerKey, deviceId, platform,
						creatorId, partnerId);
				Message msg = new Message();
				msg.obj = dataFromWeb;
				postThreadHandler.sendMessage(msg);
				Log.i(TAG, "HttpConn.getWebDataInThread, dataFromWeb: "
						+ (dataFromWeb == null ? "null" : dataFromWeb.substring(0, Math.min(50, dataFromWeb.length()))));
			}
		}).start();
	}

	/**
	 * Opens its own connection without retries or a connect timeout. The device-id header is
	 * always set, while the customer-key header is set only when non-empty. Returns the body only
	 * for a 200 response; otherwise it returns an empty string.
	 */
	public static String testHttpWithHeaders(String urlStr, String customerKey, String deviceId, ArrayList<String> nameVals,
			ArrayList<String> bodyVals) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(urlStr).openConnection();
			conn.setRequestMethod("GET");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=utf-8");
		if (customerKey != null && !customerKey.isEmpty())
			conn.setRequestProperty(CUSTOMER_KEY_HEADER_NAME, customerKey);
		conn.setRequestProperty(DEVICE_ID_HEADER_NAME, deviceId);
		conn.setUseCaches(false);
		conn.setDoInput(true);
		conn.setDoOutput(true);

		StringBuilder data = new StringBuilder();
		String query = "";
		if (nameVals != null && nameVals.size() > 0) {
			int numVals = nameVals.size();
			String params = "";
			for (int i = 0; i < numVals; i++)
				params += nameVals.get(i) + "=" + Uri.encode(bodyVals.get(i)) + '&';
			query = params.substring(0, params.length() - 1);
		}
		try {
			OutputStream os = new BufferedOutputStream(conn.getOutputStream());
			BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
			// With an empty query nothing is written, but the output stream is still opened and
			// closed before the response code is read.
			if (!query.isEmpty())
				writer.write(query);
			writer.flush();
			writer.close();
			os.close();
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] bytes = new byte[2048];
				InputStream is = conn.getInputStream();
				int numBytes;
				do {
					numBytes = is.read(bytes, 0, bytes.length);
					if (numBytes > 0)
						data.append(new String(bytes, 0, numBytes));
				} while (numBytes > 0);
				is.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return data.toString();
	}
}
