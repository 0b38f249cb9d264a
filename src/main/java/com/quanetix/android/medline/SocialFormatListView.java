/*
 * Lists download formats for one article, identified by pmid, and shares the chosen one. A tap
 * dismisses the host dialog and starts a worker thread. The thread downloads the article in that
 * format from the category's base URL into a temporary file. For email it also first fetches an
 * HTML version for the message body. The thread then posts to a Handler created during the click,
 * which fills the share intent with the body text and file URI, logs an analytics event and starts
 * the share.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.core.content.FileProvider;

import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class SocialFormatListView extends ListView implements AdapterView.OnItemClickListener {
	
	private String pmid;
	private static final String FILENAME = "Prime PubMed PMID ";
	private Activity activity;
	private Intent share;
	private String appToShareWith;
	private Dialog dialog;

	ArrayList<MedlineFormat> mfs;

	private MedlineCategory mc;
	private boolean isEmail;
	/**
	 * List order is display order and determines which format a position selects. The PDF entry
	 * appears first only when full text is available, and the HTML entry only when addHtml is set.
	 */
	public SocialFormatListView(Activity activity, String pmid, boolean isFullTextAvailable, String appToShareWith, boolean addHtml, boolean isEmail, Intent share, MedlineCategory mc) {
		super(activity);
		this.activity = activity;
		mfs = new ArrayList<MedlineFormat>();
		if(isFullTextAvailable) {
			mfs.add(new MedlineFormat("Fulltext (PDF)", "PDF", "pdf"));
		}
		mfs.add(new MedlineFormat("ASN.1", "ASN1", "asn1"));
		mfs.add(new MedlineFormat("ABSTRACT (text)", "Abstract", "txt"));
		mfs.add(new MedlineFormat("XML", "XML", "xml"));
		if(addHtml) {
			mfs.add(new MedlineFormat("HTML", "HTML", "html"));
		}
		mfs.add(new MedlineFormat("Prime PubMed (for EndNote, etc)", "MEDLINE", "txt"));
				
		setOnItemClickListener(this);
		setAdapter(new MedlineFormatAdapter(activity, this, mfs));
		
		this.share = share;
		this.pmid = pmid;
		this.appToShareWith = appToShareWith;
		
		setBackgroundColor(Color.WHITE);
		setCacheColorHint(Color.WHITE);
		this.mc = mc;
		this.isEmail = isEmail;
	}

	public void setDialog(Dialog dialog) {
		this.dialog = dialog;
	}
	
	// keeps only the content of the body, wrapped in a bare html/body
	private String stripHtmlStyleStuff(String s) {
		int bodyTagIdx = s.indexOf("<body");
		String ret = s;
		if(bodyTagIdx != -1) {
			int bodyTagEnd = s.indexOf(">", bodyTagIdx + 5);
			if(bodyTagEnd != -1) {
				int bodyEndTagIdx = s.indexOf("</body", bodyTagEnd);
				if(bodyEndTagIdx != -1) {
					ret = "<html><body>" + s.substring(bodyTagEnd+1, bodyEndTagIdx) + "</body></html>";
				}
			}
		}
		return ret;
	}
	
	/**
	 * Html.FROM_HTML_MODE_LEGACY exists only from API 24, which is why onItemClick checks the SDK
	 * version before calling this.
	 */
	private void addHtml(Intent share, String html) {
		Spanned sp = Html.fromHtml(stripHtmlStyleStuff(html), Html.FROM_HTML_MODE_LEGACY);
		share.putExtra(Intent.EXTRA_TEXT, sp);
	}
	
	@Override
	public void onItemClick(AdapterView<?> parentView, View clickedView, int position, 
			long id) {


		File directory = new File(UBActivity.getDataDir(activity) + "/tmp/");
		directory.mkdirs();
		final MedlineFormat mf = mfs.get(position);
		String ext = mf.getExtension();
		// The name depends only on pmid and extension, so sharing the same format again reuses and
		// overwrites the same file.
		final File file = new File(directory, "Prime PubMed PMID " + pmid + "." + ext);
		// The authority is the package name plus ".provider" and must match a FileProvider with
		// that authority.
		Uri fileUri = FileProvider.getUriForFile(activity, activity.getApplicationContext().getPackageName() + ".provider", file);
		
		if(dialog != null)
			dialog.dismiss();
		
		// Created on the click's thread, so messages from the worker run there. msg.obj is null
		// unless isEmail, and in that case only the file stream is attached.
		Handler ptHandler = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String bodyText = (String)msg.obj;
				if(bodyText != null) {
					if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
						addHtml(share, bodyText);
					else
						share.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(stripHtmlStyleStuff(bodyText)));
				}
				share.putExtra(Intent.EXTRA_STREAM, fileUri);
				share.addFlags(4194304);

				((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share, "pmid:" + pmid + " app:[" + appToShareWith + "] format:" + mf.getFormat(), activity.getClass().getSimpleName(), null);
					
				getContext().startActivity(share);
				return false;
			}
		});
		
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Network and file I/O run on this thread.
				String customerKey = PropsLoader.getProperties(activity).getCustomerKey();
				Message msg = new Message();
				if(isEmail) {
					String url = mc.getBaseUrl() + "ecittext?ck=" + customerKey + "&pmid=" + pmid + "&mode=html";
					String html = HttpConn.readUrlToString(url, false, false, null, null, null, null, null);
					msg.obj = stripHtmlStyleStuff(html);
					Log.i("jjj", "SocialFormatLV(), ecittext, getting body content html for email body, pmid: " + pmid);
				}
				// An IOException is logged and the message is still sent below, so the share
				// proceeds with whatever the file holds.
				try {
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					String url = mc.getBaseUrl() + "ecittext?ck=" + customerKey + "&pmid=" + pmid + "&mode=text&format=" + mf.getFormat();
					Log.i("jjj", "SocialFormatLV(), ecittext, getting file to share or attach, pmid: " + pmid + " format: " + mf.getFormat());
					HttpConn.readBinaryUrlToFileOrArray(fos, null, url, null, 0, false, null, null, null, null, null);
					fos.close();
				} catch (IOException e) {
					Log.e("jjj", "SocialFormatLV(), " + e.toString());
					e.printStackTrace();
				};
				ptHandler.sendMessage(msg);
			}
		});
		thread.start();
	}
}
