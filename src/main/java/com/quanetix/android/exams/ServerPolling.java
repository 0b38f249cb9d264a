/*
 * Runs a background loop that uploads unsent exam progress to the server and marks it sent in the
 * local database. A single shared instance caches connection settings in startPolling. Its thread
 * then sleeps 20 seconds, reads unsent question rows and unsent exam rows, sends each kind in
 * batches of up to five, and flags only rows from batches the server answered with status 1. Rows
 * in failed batches stay unsent and are picked up again on the next pass. ExamProgressDBRow reads
 * the mode field when it formats question rows.
 */
package com.quanetix.android.exams;

import android.util.Log;

import com.quanetix.android.ExamActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import java.net.UnknownHostException;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ServerPolling implements Runnable {

	private static final int POLLING_REST_TIME_MS = 20000;
	/**
	 * Batch size per request: 12 rows go out as batches of 5, 5 and 2.
	 */
	private static final int MAX_DATA_PER_URL_CALL = 5;
	
	private static ServerPolling instance = null;
    private boolean polling = false;
	private ExamActivity activity = null;
	private String baseUrl = null;
	private String custKey = null;
	private String deviceId = null;
	private String platform = null;
	private String creatorId = null;
	private String partnerId = null;
	/**
	 * Current exam mode, read each time a question row is formatted for sending; setMode changes
	 * it for later batches.
	 */
	private String mode = "study";
	
	private ServerPolling() {
		
	}
	
	/**
	 * Creates the shared instance on first call; every caller gets the same object, and so the
	 * same polling state and mode.
	 */
	public static ServerPolling getInstance() {

		if (instance == null) {
			instance = new ServerPolling();
		}
		return instance;
		
	}
	
	// do as many of these "gets" here as possible, so that it doesn't keep being called
	public void startPolling(ExamActivity a) {
		
		// The flag stops a second thread from starting while one is running; a repeat call with a
		// different activity is ignored.
		if (polling == false) {
			
			PropsLoader props = PropsLoader.getProperties(a);
			
			activity = a;
			baseUrl = props.getBaseUrl(a);
			custKey = props.getCustomerKey();
			deviceId = UBActivity.getDeviceID(a);
			platform = UBActivity.getPlatform(a);
			creatorId = PropsLoader.getCreatorId(a);
			partnerId = UBActivity.getPartnerId(a);

			polling = true;
			new Thread(this).start();
			
		}
		
	}
	
	public void stopPolling() {
		
		// Only clears the flag. The loop checks it after its current sleep and pass, so stopping
		// can take up to 20 seconds plus one send.
		polling = false;
		
	}
	
    public synchronized void run() {
    	
        while (polling && activity != null) {
        	
        	try {
				// The loop sleeps before each pass, so the first upload happens 20 seconds after
				// startPolling.
				Thread.sleep(POLLING_REST_TIME_MS);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
    		
        	ExamProgressDB examProgressDB = ExamProgressDB.getDB(activity);
        	ArrayList<ExamProgressDBRow> unsentQuestionRows = examProgressDB.getUnsentQuestionRows();
    		// Question rows are sent before exam rows in each pass.
    		if (unsentQuestionRows.size() > 0) {
    			sendUnsentQuestions(unsentQuestionRows);
    		}
    		
    		ArrayList<CourseProgressDBRow> unsentExamRows = examProgressDB.getUnsentExamRows();
    		if (unsentExamRows.size() > 0) {
    			sendUnsentExams(unsentExamRows);
    		}

        }
        Log.i("UB_EXAM", "server polling stopped");
        
    }

    private void sendUnsentQuestions(ArrayList<ExamProgressDBRow> unsentQuestionRows) {

    	ArrayList<ExamProgressDBRow> pendingQuestionRows = new ArrayList<ExamProgressDBRow>();
		ArrayList<ExamProgressDBRow> sentRows = new ArrayList<ExamProgressDBRow>();

		Log.i("UB_EXAM", "about to send questions:");
		for (ExamProgressDBRow row : unsentQuestionRows) {
			Log.i("UB_EXAM", " " + row.toString());
		}
		
    	for (ExamProgressDBRow row : unsentQuestionRows) {

    		pendingQuestionRows.add(row);
    		// A full batch is sent at once and the list is cleared, so the next rows start a new
    		// batch.
    		if (pendingQuestionRows.size() >= MAX_DATA_PER_URL_CALL) {
    			sendPendingQuestions(pendingQuestionRows, sentRows, "data");
    			pendingQuestionRows.clear();
    		}
    	
    	}
    	// Sends the remainder. When the count is a multiple of five this list is empty, so send
    	// returns 0 without making a request and nothing is added.
    	sendPendingQuestions(pendingQuestionRows, sentRows, "data");
    	pendingQuestionRows.clear();

    	
    	int numQuestionsSent = sentRows.size();
    	Log.i("UB_EXAM", "num questions sent: " + numQuestionsSent);
    	if (numQuestionsSent > 0) {
    		
    		ExamProgressDB examProgressDB = ExamProgressDB.getDB(activity);
        	Log.i("UB_EXAM", "marking questions as sent:");
        	
    		int rowsAffected = 0;
    		for (ExamProgressDBRow row : sentRows) {
    			// Each sent row is matched by utid, session, question code and timestamp. Zero
    			// rows affected means the row stays unsent and may be sent again on the next pass.
    			rowsAffected = examProgressDB.setUnsentQuestionRowAsSent(row.utid, row.sess_id, row.question_code, row.time_stamp);
    			if (rowsAffected == 0) {
    				// there was a problem updating the row
    				Log.e("UB_EXAM", " could not mark as sent, row: " + row.toString());
    			} else {
    				Log.i("UB_EXAM", " " + rowsAffected + " rows affected, row: " + row.toString());
    			}
    		}
    		
    	}
    	
    }
    
    private void sendUnsentExams(ArrayList<CourseProgressDBRow> unsentExamRows) {

    	ArrayList<CourseProgressDBRow> pendingExamRows = new ArrayList<CourseProgressDBRow>();
		ArrayList<CourseProgressDBRow> sentRows = new ArrayList<CourseProgressDBRow>();

		Log.i("UB_EXAM", "about to send exams:");
		for (CourseProgressDBRow row : unsentExamRows) {
			Log.i("UB_EXAM", " " + row.toString());
		}
		
    	for (CourseProgressDBRow row : unsentExamRows) {
    		
    		pendingExamRows.add(row);
    		if (pendingExamRows.size() >= MAX_DATA_PER_URL_CALL) {
    			sendPendingExams(pendingExamRows, sentRows, "complete");
    			pendingExamRows.clear();
    		}
    	
    	}
    	sendPendingExams(pendingExamRows, sentRows, "complete");
    	pendingExamRows.clear();

    	
    	int numExamsSent = sentRows.size();
    	Log.i("UB_EXAM", "num exams sent: " + numExamsSent);
    	if (numExamsSent > 0) {
    		
    		ExamProgressDB examProgressDB = ExamProgressDB.getDB(activity);
        	Log.i("UB_EXAM", "marking exams as sent:");
        	
    		int rowsAffected = 0;
    		for (CourseProgressDBRow row : sentRows) {
    			// Exam rows are matched by utid, session and test mode only.
    			rowsAffected = examProgressDB.setUnsentExamRowAsSent(row.utid, row.sess_id, row.test_mode);
    			if (rowsAffected == 0) {
    				// there was a problem updating the row
    				Log.e("UB_EXAM", " could not mark as sent, row: " + row.toString());
    			} else {
    				Log.i("UB_EXAM", " " + rowsAffected + " rows affected, row: " + row.toString());
    			}
    		}
    		
    	}
    	
    }

    private void sendPendingQuestions(ArrayList<ExamProgressDBRow> pendingRows, ArrayList<ExamProgressDBRow> sentRows, String examLinkParamName) {
		
		ArrayList<String> paramStrings = new ArrayList<String>();
		
		for (ExamProgressDBRow row : pendingRows) {
			// Each row is formatted with the polling mode at send time rather than with its own
			// test_mode.
			paramStrings.add(row.getParamString(getMode()));
		}
		
		// this sends the question info params
		int sendResult = send(examLinkParamName, paramStrings);
		Log.i("UB_EXAM", "exam_link sending, send() called returned result: " + sendResult);
		
		// Only a status of exactly 1 counts as success; any other value, including the 0 that send
		// returns on failure, leaves the batch unsent.
		if (sendResult == 1) {
			// if this is a successful send, collect them to be marked as sent in the DB
			for (ExamProgressDBRow row : pendingRows) {
				sentRows.add(row);
			}
		}
		
	}

    private void sendPendingExams(ArrayList<CourseProgressDBRow> pendingRows, ArrayList<CourseProgressDBRow> sentRows, String examLinkParamName) {
		
		ArrayList<String> paramStrings = new ArrayList<String>();
		
		for (CourseProgressDBRow row : pendingRows) {
			paramStrings.add(row.getParamString());
		}
		
		// this sends the exam info params
		int sendResult = send(examLinkParamName, paramStrings);
		Log.i("UB_EXAM", "exam_link sending, send() called returned result: " + sendResult);
		
		if (sendResult == 1) {
			// if this is a successful send, collect them to be marked as sent in the DB
			for (CourseProgressDBRow row : pendingRows) {
				sentRows.add(row);
			}
		}

	}

    
    // returns the "status" value of the server's json response, or 0 if there is none
	private int send(String examLinkParamName, ArrayList<String> paramStrings) {
		
		String jsonResp = null;
		String paramNameKey = "subcmd";
		String paramNameValue = "sync";
		
		// The joined string is used only for logging and for the empty check below. An empty list
		// leaves it empty, so no request is made and 0 is returned.
		String examLinkStr = "";
		if (paramStrings.size() > 0) {
		
			for (String str : paramStrings) {
				examLinkStr += "&" + examLinkParamName + "=" + str;
			}
	
		}
		
		int status = 0;
		if (examLinkStr.length() > 0) {
		
			final boolean doGetUrl = true;
			
			String servletName = "guessapi";
			String relUrl = baseUrl + UBActivity.getMainServletName() + "/" + servletName + "?";
			// the customer key is masked so it doesn't end up in the log
			String postDataStr = paramNameKey + "=" + paramNameValue + "&ck=***" + examLinkStr;
			
			// Parameters go as parallel name and value lists: subcmd=sync, ck with the real
			// customer key, then one entry named examLinkParamName per formatted row, so 3 rows
			// give 5 pairs.
			ArrayList<String> paramNames = new ArrayList<String>();
			ArrayList<String> paramValues = new ArrayList<String>();
			paramNames.add(paramNameKey);
			paramNames.add("ck");
			paramValues.add(paramNameValue);
			paramValues.add(custKey);
			for (String str : paramStrings) {
				paramNames.add(examLinkParamName);
				paramValues.add(str);
			}
			
			Log.i("UB_EXAM", "exam_link sending, url: " + relUrl);
			Log.i("UB_EXAM", "postDataString: " + postDataStr);
			
			try {
				
				jsonResp = HttpConn.httpPost(relUrl, paramNames, paramValues, doGetUrl, custKey, deviceId, platform, creatorId, partnerId);
				
			} catch (UnknownHostException uhe) {
				
				// An unresolved host is treated like an empty reply, which gives status 0.
				jsonResp = null;
				Log.e("UB_EXAM", "ServerPolling.sending, uhe: " + uhe);
				
			}
		
			if (jsonResp == null || jsonResp.length() <= 0) {
				
				Log.i("UB_EXAM", "exam_link server polling, no json response from: " + relUrl);
				
			} else {
			
				try {
					JSONObject jsonResponse = new JSONObject(jsonResp);
					
					if (jsonResponse.has("status")) {
						status = jsonResponse.getInt("status");
					}

				} catch (JSONException je) {
					// Only the first 50 characters of an unparsable reply are logged.
					Log.e("UB_EXAM", "json exception in exam_link server polling, jsonResp: " + jsonResp.substring(0, Math.min(jsonResp.length(), 50)));
				}
			
			}
			
		}
		
		return status;
		
	}

	public void setMode(String mode) {

		this.mode = mode;
		
	}
	
	public String getMode() {
		
		return mode;
		
	}

}
