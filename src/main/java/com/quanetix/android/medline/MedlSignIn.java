/*
 * Drives a sign-in screen inside a supplied ViewGroup whose ViewFlipper shows a four-page intro
 * slideshow as child 0 and a sign-in web view as child 1. setup must run before goBack, because
 * goBack uses the web view and the back arrow that setup creates. The web view reports the
 * server's JSON reply to a local handler. On status 1 with a non-empty customer_key, the handler
 * stores the key and sends empty message 0 to the caller's signInHandler. Any other reply shows a
 * dialog. The action-bar back arrow is visible only while child 1 is shown.
 */
package com.quanetix.android.medline;

import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.medline.MedlSignInSlideShowFrag.FragType;
import com.quanetix.android.sync.SignInWebView;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.CircleIndicator;

import org.json.JSONException;
import org.json.JSONObject;

public class MedlSignIn {
	private ViewGroup vg;
	private ImageView backArrowIV;
	private SignInWebView siwv;

	public MedlSignIn(ViewGroup vg) {
		this.vg = vg;
	}
	
	public void setup(final UBActivity activity, final FragmentManager fm, final Handler signInHandler) {
		ActionBar a = activity.getSupportActionBar();
		MedlSearchContainer.setUpMedlineActionBar(activity, a, true, null);

		// The arrow comes from the custom action-bar view installed by setUpMedlineActionBar.
		// Clicking it jumps straight back to the slideshow without stepping through web history,
		// unlike goBack.
		backArrowIV = a.getCustomView().findViewById(R.id.back_button_iv);
		backArrowIV.setVisibility(View.GONE);
		backArrowIV.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ViewFlipper vf = vg.findViewById(R.id.vf);
				vf.setDisplayedChild(0);
				backArrowIV.setVisibility(View.GONE);
			}
			
		});
		
		ViewPager vp = vg.findViewById(R.id.vp);
		
		CircleIndicator ci = vg.findViewById(R.id.circle_indicator);
		vp.setAdapter(new FragmentPagerAdapter(fm) {
			@Override
			public int getCount() {
				// Positions 0 to 3 map to the four slideshow pages, and the default branch covers
				// position 3.
				return 4;
			}

			@Override
			public Fragment getItem(int pos) {
				Fragment f = null;
				switch(pos) {
					case 0:
						f = MedlSignInSlideShowFrag.newInstance(FragType.slideshow_page_0);
						break;
					case 1:
						f = MedlSignInSlideShowFrag.newInstance(FragType.slideshow_page_1);
						break;
					case 2:
						f = MedlSignInSlideShowFrag.newInstance(FragType.slideshow_page_2);
						break;
					default:
						f = MedlSignInSlideShowFrag.newInstance(FragType.slideshow_page_3);
						break;
				}
				return f;
			}

			
			
			@Override
			public Object instantiateItem(ViewGroup container, int position) {
				// The cast relies on this pager holding only MedlSignInSlideShowFrag pages.
				MedlSignInSlideShowFrag f = (MedlSignInSlideShowFrag)super.instantiateItem(container, position);
				return f;
			}
		});
		
		ci.setViewPager(vp);
		
		TextView tv = vg.findViewById(R.id.get_started_tv);
		tv.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				ViewFlipper vf = vg.findViewById(R.id.vf);
				vf.setDisplayedChild(1);
				backArrowIV.setVisibility(View.VISIBLE);
				// A connection type of -1 triggers the no-connection dialog and hides the web
				// view. Otherwise the web view is shown.
				if(UBActivity.getConnectionType(activity) == -1) {
					UBActivity.showMessageDialog(activity, activity.getString(R.string.no_connection_prime_msg), null);
					siwv.setWebViewVisibility(View.GONE);
				} else {
					siwv.setWebViewVisibility(View.VISIBLE);
				}
			}
		});
		FrameLayout fl = vg.findViewById(R.id.sign_in_wv_fl);

		final String WEB_PAGE_REGISTRATION = "apis/medlsignin";
		
		// Handles the registration reply carried in msg.obj. Null or empty replies are ignored and
		// malformed JSON is silently dropped. optInt returns 0 for a missing status, so that case
		// is treated as a failure.
		Handler h = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				String json = (String)msg.obj;
				int responseCode = msg.arg1;

				Log.i("jjj", "sign in response received");
				if(json != null && json.length() > 0) {
					try {
						JSONObject jo = new JSONObject(json);
						if(jo.optInt("status") == 1) {
							// Save the customer key and consider the user registered.
							String customerKey = jo.optString("customer_key");
							if(customerKey != null && customerKey.length() != 0) {
								PropsLoader.getProperties(activity).setCustomerKey(activity, customerKey);
								signInHandler.sendEmptyMessage(0);
							} else {
								UBActivity.showMessageDialog(activity, activity.getString(R.string.medl_invalid_key_message), null);
							}
						} else {
							// Prefers the server's message and falls back to the string resource.
							String msg2 = jo.optString("message", activity.getString(R.string.medl_create_acct_failure_message));
							UBActivity.showMessageDialog(activity, msg2, null);
							
							// showing user that there was a problem with creating account, so putting user back on first step
							goBack();
						}
					} catch (JSONException e) {
					}
				} 
				return false;
			}
		});
		
		PropsLoader p = PropsLoader.getProperties(activity);
		String url = p.getBaseUrl(activity) + WEB_PAGE_REGISTRATION;
		
		siwv = new SignInWebView(activity, url, h, 0, false);
		siwv.setIgnorePrevUrlCheck(true);
		
		fl.addView(siwv.getView());
	}
	
	/**
	 * Returns true when it consumed a back press, either by stepping back in web history or, with
	 * no history, by returning to the slideshow. Returns false when the slideshow is already
	 * showing, so the caller can handle back itself.
	 */
	public boolean goBack() {
		ViewFlipper vf = vg.findViewById(R.id.vf);
		if(vf.getDisplayedChild() == 1) {
			WebView wv = siwv.getView().findViewById(R.id.wv);
			if(wv.canGoBack()) {
				wv.goBack();
			} else {
				vf.setDisplayedChild(0);
				backArrowIV.setVisibility(View.GONE);	
			}
			return true;
		}
		return false;	
	}
}
