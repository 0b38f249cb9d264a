/*
 * Shared status between the update workers and one bound client. setProg records the last category
 * code and progress and sends them as MSG_SET_PROGRESS, with x in arg1 and the code in the bundle;
 * setClient replays that last state to a newly registered client. A failed send clears the client.
 * registerThread caps the number of concurrent workers at MAX_THREAD_COUNT, and getAllThreadsDone
 * reports when threadsLeftToComplete has been counted down to zero.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class UpdateStatus {
	private Messenger client = null;
	/**
	 * These defaults, code -1 and progress 0, are what a client receives if it registers before
	 * any progress is reported.
	 */
	private int curCatCode = -1;
	private int curProgressX = 0;
	private String text = null;
	private int threadsLeftToComplete = 0;
	/**
	 * -1 means no worker has been registered yet.
	 */
	private int threadCtr = -1;	
	private boolean activityIsActive = false;
	
	private static final int MAX_THREAD_COUNT = 3;
	
	public void setClient(Messenger mClient) {		
		
		client = mClient;
		setProg(curCatCode, curProgressX);
	}
	
	public void removeClient() {
		
		// Notifies the client with MSG_UNREGISTER_CLIENT; the field itself is cleared only if that
		// send fails.
		Message msg = Message.obtain(null, UpdateService.MSG_UNREGISTER_CLIENT, 0, 0);
		sendMessageToClient(msg);
	}
	
	public void setProg(int catCodeBack, int x) {
		
		curCatCode = catCodeBack;
		curProgressX = x;
		
		Message b = Message.obtain(null,	UpdateService.MSG_SET_PROGRESS, x, -1);		
		Bundle bundle = new Bundle();
		bundle.putInt(UpdateServiceConnection.BundleValues.CAT_CODE_BACK.name(),catCodeBack);
		b.setData(bundle);
		
		sendMessageToClient(b);
	}

	private void sendMessageToClient(Message b) {

		try {
									
			// With no client set, the NullPointerException is caught and client stays null.
			client.send(b);
		} catch (NullPointerException e) {

			// if unregistered or for some other reason, the client is gone;
			//  prevent it from being used until it is re-registered:
			client = null;

		} catch (RemoteException e) {
			client = null;
		}
		
		
	}

	public void setThreadsLeftToComplete(int threadCtr) {
		threadsLeftToComplete = threadCtr;
	}
	
	/**
	 * Traced from the start: -1 becomes 1 and returns true, then 2 and true, then 3 and true. At 3
	 * the counter stays and false is returned. After unregisterThread drops it to 2, the next call
	 * succeeds again.
	 */
	public boolean registerThread() {
		
		boolean incrCtr = false;
		
		if (threadCtr==-1) {
			// create first thread
			threadCtr=1;
			incrCtr = true;
		} else if (threadCtr < MAX_THREAD_COUNT) {
			
			// create it only if there aren't enough already
			threadCtr++;
			
			incrCtr = true;
		}
		
		
		Log.i("jjj","registerThread, threadCtr: " + threadCtr + ", ctr incr: " + incrCtr);
		return incrCtr;
	}
	
	public boolean getAllThreadsDone() {
		// True only when the count is exactly zero.
		return threadsLeftToComplete==0;
	}
	
	
	public void unregisterThread() {
		// Each call lowers both the active-thread count and the remaining-work count by one.
		threadCtr--;
		
		threadsLeftToComplete--;
		
		Log.i("jjj","unregisterThread, threadCtr: " + threadCtr + ", threadsLeftToComplete: " + threadsLeftToComplete);
		
		
	}
	
	public void setActivityIsActive(boolean aia) {
		activityIsActive = aia;
	}
	
	public boolean getActivityIsActive() {
		return activityIsActive;
	}
}
