/*
 * Keeps the sync's phase, progress and text, and forwards each change to one client Messenger as a
 * SyncService message code. Values are stored even with no client attached, and setClient replays
 * them, so a view that binds mid-sync catches up. The cancel flag is set from the service's
 * message handler and polled by the sync thread.
 */
package com.quanetix.android.sync;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class SyncStatus {

	private boolean cancelRequested;
	private Messenger client;
	private int numPhases;
	private int curPhase;
	private int curProg;
	private int curProgMax;
	private String text;
	String customerKey;

	public SyncStatus() {
		cancelRequested = false;
		client = null;

		numPhases = 1;
		curPhase = 0;
		curProg = 0;
		curProgMax = 1;
		text = null;
	}

	public void setClient(Messenger client) {
		this.client = client;
		// send the client our current status
		setNumPhases(numPhases);
		setCurPhase(curPhase);
		setText(text == null ? "" : text);
		setProg(curProg, curProgMax);
	}

	public void removeClient() {
		removeClient(null);
	}

	/**
	 * For example, a null code with cancel requested sends arg1 1; a null code without cancel
	 * sends 0, the same number as fine.
	 */
	public void removeClient(SyncService.SyncResult syncResultCode) {
		if(cancelRequested && syncResultCode == null) {
			syncResultCode = SyncService.SyncResult.set_request_cancel;
		}

		sendMessageToClient(Message.obtain(null, SyncService.MSG_UNREGISTER_CLIENT, 
				(syncResultCode == null) ? 0 : syncResultCode.ordinal(), 0));
	}

	public void setNumPhases(int numPhases) {
		this.numPhases = numPhases;
		sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_NUM_PHASES, numPhases, 0));
	}

	public void advancePhase() {
		++curPhase;
		sendMessageToClient(Message.obtain(null, SyncService.MSG_ADVANCE_PHASE, 0, 0));

	} 

	public void setCurPhase(int i) {
		this.curPhase = i;
		sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_PHASE, i, 0));
	}

	public void setText(String str) {
		this.text = str;
		Message msg = Message.obtain(null, SyncService.MSG_SET_SYNC_TEXT, 0, 0);
		Bundle b = new Bundle();
		b.putString(SyncServiceConnection.BundleValues.SYNC_DISPLAY_TEXT.name(), str);
		msg.setData(b);
		sendMessageToClient(msg);
	}

	public void setProg(int prog, int total) {
		this.curProg = prog;
		this.curProgMax = total;
		sendMessageToClient(Message.obtain(null, SyncService.MSG_SET_PROGRESS_IN_PHASE, prog, total));
	}

	public void reportError(String s) {
		setText(s);
	}

	public void setCancelRequested() {
		cancelRequested = true;
	}
	
	public boolean getCancelRequested() {
		return cancelRequested;
	}

	/**
	 * With no client, the NullPointerException is caught. After a RemoteException the client is
	 * dropped, so later updates are only stored until setClient attaches a client again.
	 */
	private void sendMessageToClient(Message m) {
		try {
			client.send(m);
		}
		catch(NullPointerException npe) {
			client = null;
		} catch (RemoteException re) {
			client = null;
		}
	}

	public void setCustomerKey(String customerKey) {
		this.customerKey = customerKey;
	}

	public String getCustomerKey() {
		return customerKey;
	}
}
