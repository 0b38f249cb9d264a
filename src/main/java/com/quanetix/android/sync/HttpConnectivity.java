package com.quanetix.android.sync;

import android.net.Uri;

import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

public class HttpConnectivity {

	public static String httpPost(String strURL, Map<String, String> params)
			throws UnknownHostException 
	{
		String response = "";
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded; charset=utf-8");

			// Creates the string to be send it to the server
			String keyValComb = "";
			for (String key : params.keySet())
				keyValComb += key + "=" + Uri.encode(params.get(key)) + "&";
			if (keyValComb.length() > 0)
				keyValComb = keyValComb.substring(0, keyValComb.length() - 1);

			// Encodes the string to be send.
			OutputStream bufferedOutputStrm = new BufferedOutputStream(
					connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(bufferedOutputStrm, "UTF-8"));
			writer.write(keyValComb);
			writer.flush();
			writer.close();
			bufferedOutputStrm.close();

			// if everything goes right, the server gives you 200 as response
			// code.
			if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
				byte[] byteBuffer = new byte[2048];
				InputStream inStream = connection.getInputStream();
				int respSize = 0;
				ByteArrayOutputStream respStr = new ByteArrayOutputStream();
				do {
					respSize = inStream.read(byteBuffer, 0, 2048);
					if (respSize > 0)
						respStr.write(byteBuffer, 0, respSize);
				} while (respSize > 0);
				inStream.close();

				// Retrieve the response
				response = respStr.toString("UTF-8");
			}
		} catch (UnknownHostException e) {
			throw e;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return response;
	}

	// returns the number of bytes read into the buffer, or -1 when the post failed
	public static int httpsPost(byte[] buffer, String strURL,
			Map<String, String> params) throws UnknownHostException {
		int bytesRead = -1;
		try {
			URL url = new URL(strURL);
			HttpsURLConnection connection = (HttpsURLConnection) url
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// Creates the string to be send it to the server
			String keyValComb = "";
			for (String key : params.keySet())
				keyValComb += key + "=" + Uri.encode(params.get(key)) + "&";
			if (keyValComb.length() > 0)
				keyValComb = keyValComb.substring(0, keyValComb.length() - 1);

			// Encodes the string to be send.
			OutputStream bufferedOutputStrm = new BufferedOutputStream(
					connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(bufferedOutputStrm, "UTF-8"));
			writer.write(keyValComb);
			writer.flush();
			writer.close();

			// if everything goes right, the server gives you 200 as response
			// code.
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream inStream = connection.getInputStream();
				int readBytes = inStream.read(buffer, 0, buffer.length);
				bytesRead = 0;
				while (readBytes > 0) {
					bytesRead += readBytes;
					readBytes = inStream.read(buffer, bytesRead,
							buffer.length - bytesRead);
				}
				inStream.close();
			}
		} catch (UnknownHostException e) {
			throw e;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			bytesRead = -1; // a partial response is no response
		}
		return bytesRead;
	}

	// returns the number of bytes read into the buffer, or -1 when the post failed
	public static int httpPost(byte[] buffer, String strURL,
			Map<String, String> params) throws UnknownHostException {
		int bytesRead = -1;
		try {
			URL url = new URL(strURL);
			HttpURLConnection connection = (HttpURLConnection) url
					.openConnection();
			connection.setConnectTimeout(15000);
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);

			// Creates the string to be send it to the server
			String keyValComb = "";
			for (String key : params.keySet())
				keyValComb += key + "=" + Uri.encode(params.get(key)) + "&";
			if (keyValComb.length() > 0)
				keyValComb = keyValComb.substring(0, keyValComb.length() - 1);

			// Encodes the string to be send.
			OutputStream bufferedOutputStrm = new BufferedOutputStream(
					connection.getOutputStream());
			BufferedWriter writer = new BufferedWriter(
					new OutputStreamWriter(bufferedOutputStrm, "UTF-8"));
			writer.write(keyValComb);
			writer.flush();
			writer.close();

			// if everything goes right, the server gives you 200 as response
			// code.
			if (connection.getResponseCode() == HttpsURLConnection.HTTP_OK) {
				InputStream inStream = connection.getInputStream();
				int readBytes = inStream.read(buffer, 0, buffer.length);
				bytesRead = 0;
				while (readBytes > 0) {
					bytesRead += readBytes;
					readBytes = inStream.read(buffer, bytesRead,
							buffer.length - bytesRead);
				}
				inStream.close();
			}
		} catch (UnknownHostException e) {
			throw e;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			bytesRead = -1; // a partial response is no response
		}
		return bytesRead;
	}
}
