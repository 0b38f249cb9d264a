/*
 * A white ListView for sharing one article: its constructor stores the article id, PDF flag and
 * category, and collects the customer key and the device, platform, creator and partner ids.
 * getShareLinkASync builds an ecittext URL from the category's base URL, fetches it on a new
 * thread with those ids, and hands the result to the caller's Handler. Item clicks are accepted as
 * the listener but do nothing.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

public class SocialListView extends ListView implements AdapterView.OnItemClickListener {
	public final static String API_NAME="ecittext";
	private String pmid, key, di, pl, cid, pid;
	private String[] programs = {	"Gmail", "Google Mail",  
									"Dropbox", "Add to Dropbox", 
									"Drive", "Save to Drive", 
									"Facebook", 
									"Twitter", "Tweet", "Messaging",
									"Translate"};
	private boolean hasPDF;
	private MedlineCategory mc;

	public SocialListView(Activity c, String pmid, boolean hasPDF, MedlineCategory mc) {
		super(c);
		this.pmid=pmid;
		this.hasPDF=hasPDF;
		this.setBackgroundColor(Color.WHITE);
		this.setCacheColorHint(Color.WHITE);
		key=PropsLoader.getProperties(c).getCustomerKey();
		di=UBActivity.getDeviceID(c);
		pl=UBActivity.getPlatform(c);
		cid=PropsLoader.getCreatorId(c);
		pid=UBActivity.getPartnerId(c);
		this.mc=mc;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	}

	/**
	 * The fetch runs on a new thread. The result arrives as Message.obj on the handler's own
	 * thread, and the category must be non-null when it runs.
	 */
	public void getShareLinkASync(Handler shareLinkHandler) {
		new Thread(new Runnable(){
			@Override
			public void run(){
				Message m = new Message();
				String shareLink = mc.getBaseUrl()+API_NAME+"?ck="+key+"&pmid="+pmid+"&type=messaging&mode=text";
				Log.i("jjj", "SocialListView share url for pmid: "+pmid);
				m.obj = HttpConn.readUrlToString(shareLink, true, true, key, di, pl, cid, pid);
				shareLinkHandler.sendMessage(m);
			}
		}).start();
	}

}
