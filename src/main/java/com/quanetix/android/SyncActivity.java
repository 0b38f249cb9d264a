package com.quanetix.android;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.quanetix.android.alerts.UBAlertsDB;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.billing.InAppAction;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.BundleImage;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.medline.ForuProfile;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.OnBoardingWebView;
import com.quanetix.android.sync.Profile;
import com.quanetix.android.sync.SyncFavorites;
import com.quanetix.android.sync.SyncNotes;
import com.quanetix.android.sync.SyncService;
import com.quanetix.android.sync.UBGroupSettingsDB;
import com.quanetix.android.sync.UBUserSettingsDB;
import com.quanetix.android.utility.BadgePropsLoader;
import com.quanetix.android.utility.Logr;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.SQLStyleJS;
import com.quanetix.android.utility.Testing;
import com.quanetix.android.view.SyncView;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class SyncActivity extends UBActivity {

	public static final String TAG = "UB_SyncActivity";
	
	static final boolean testBillingInstanceToo = false;
	
	private SyncView syncView;
	
	// true if the user left the app while syncing is happening, use this to know whether to restart the sync or not
	private boolean leftTheAppDuringSync = false;
	
	// true if launching activity requested that we show the initial sign in UI
	private boolean showInitialDialog = false;
	
	// true if the sign in UI should offer a restore option
	private boolean canRestore = false;
	
	// the in-app action to perform if the user clicked a buy button in a web page
    private InAppAction iaa = null;
    
	private Profile profile = null; 

	private Dialog initialDialog = null;
	
	private CentralsSignIn csi = null;
	
	// true if syncing has completed
	private boolean completedSyncing = false;
	
	// called after a purchase has been processed
	private Handler postBillingHandler = new Handler( new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			
			if (msg.what == 3) {
				// postPurchase json object was null
				Logr.e("ub-bil", "postBillingHandler, what=3, null json from GIAPS call after purchase was made");
				
				// let user know 
				Toast.makeText(SyncActivity.this, "An error occurred while processing your purchase, please try again.", Toast.LENGTH_LONG).show();
			}
			else {
				String flag = OnBoardingWebView.SignInFlag.google_purchased.ordinal() + "";
				
				PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
				props.setProperty(PropsLoader.Property.sign_in_flag, flag);
				props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
				props.save(SyncActivity.this);
				
				// also associate customer key now, even if sync fails must be remembered since user has purchased
				Logr.i("ub-bil", "postBillingHandler, syncing (2)");
				dismissInitialDialogIfShowing();
				SyncActivity.loadCustomerKeyIfNeeded(SyncActivity.this, null);
				
				// start syncing over
				openSyncActivity(SyncActivity.this, false, false, null);
			}
			
			return false;
		}
	});	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			showInitialDialog = extras.get(IntentExtraField.show_init.name()) != null;
			canRestore = extras.get(IntentExtraField.can_restore.name()) != null;
			iaa = (InAppAction)extras.getParcelable(IntentExtraField.iap_buy.name());
		}

		Logr.i("ub-bil", "SyncActivity onCreate, showInitialDialog: " + showInitialDialog + ", canRestore: " + canRestore + ", iaa url: " + (iaa == null ? "null iaa" : iaa.getUrl()));
		
		if (!getTabMode()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		try {
			setContentView(R.layout.sync_view_rl);
		} catch (Exception e) {
			Log.e(TAG, "SyncActivity.onCreate, setContentView inflation exception: " + e);
			try {
				setContentView(R.layout.sync_view_rl);
			} catch (Exception e2) {
				Log.e(TAG, "SyncActivity.onCreate, setContentView inflation exception 2: " + e2);
				setContentView(R.layout.sync_view_rl);
			}
		}
		
		// Handler with a callback to get the ck from the sign in form in CentralsSignIn
		syncView = new SyncView(
				(TextView)findViewById(R.id.sync_phase_text_view),
				(ProgressBar)findViewById(R.id.sync_prog_bar),
				new Handler( new Handler.Callback() {

					public boolean handleMessage (Message msg) {
						final SyncActivity activity = SyncActivity.this;
						if (activity != null) {
							final String ck = (String)msg.obj;

							if (ck == null) {
								Toast.makeText(activity, "customer key is null, please sign in again", Toast.LENGTH_SHORT).show();
								
								// clear out the custkey and try again
								PropsLoader props = PropsLoader.getProperties(activity);
								props.deletePropertiesFile(activity);
								
								return false;
							}

							// When the profile retrieval completes, startSync() is called on the UI thread
							final Handler postThreadHandler = new Handler( new Handler.Callback() {

								public boolean handleMessage (Message msg) {
									startSync();
									return false;
								}
							});

							// get the base url from the properties
							// invoke profile object's getProfileDataFromWeb method in an asynchronous thread
							// call activity's startSync() method in user interface thread after get profile invocation is complete
							Thread t = new Thread(new Runnable() {
								public void run() {
									if (activity != null) {

										PropsLoader props = PropsLoader.getProperties(activity);
										
										profile = new Profile(SyncActivity.this, ck);
										profile.getProfileDataFromWeb(activity, props.getBaseUrl(activity));
										
										postThreadHandler.sendEmptyMessage(0);
									}
								}
							});
							t.start();
						}
						return false;
					}	
				})
		);
		
		setUpSync();
	}
	
	@Override
	public void onResume() {
		
	    NotificationManager nMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    nMgr.cancel(12);
	    
		leftTheAppDuringSync = false;
		super.onResume();
	}
	
	@Override
	public void onPause() {

		PropsLoader props = PropsLoader.getProperties(this);
		String syncingFlag = props.getProperty(PropsLoader.Property.syncing, "false");
		if (syncingFlag.equals("true")) {
			leftTheAppDuringSync = true;
		}

		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		Logr.i("ub-bil", "SyncActivity, onActivityResult");
		
		Bundle extras = data != null ? data.getExtras() : null;
		if (extras != null) {
			boolean syncingDone = extras.getBoolean(IntentExtraField.initial_syncing_done.name(), false);
			Logr.i("ub-bil", "SyncActivity, onActivityResult, initial_syncing_done, syncingDone: " + syncingDone);
			if (syncingDone) {
				
				// the launched activity already finished the initial sync, so return to the caller
				exitActivityWithInitialSyncingDone();
			}
		}
		
		if (!leftTheAppDuringSync && !isFinishing()) {
		    // restart the sync
			setUpSync();
		}
		
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	public void onDestroy() {
	    syncView.unbind(this);
		super.onDestroy();
	}
	
	// checks connection and storage, then either shows the sign in UI or starts syncing
	private void setUpSync() {

		// Handler to be called in thread that goes through all the processing
		final Handler postThreadHandler = new Handler( new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					startSync();
					break;
				case 1:
					UBActivity.getNoConnectionDialog(SyncActivity.this).show();
					break;
				case 2:
					showMessageDialog(SyncActivity.this, getString(R.string.sync_out_of_mem_msg), new Handler(new Handler.Callback() {
						@Override
						public boolean handleMessage(Message msg) {
							
							Intent i = new Intent();
							i.putExtra(IntentExtraField.exit_app.name(), IntentExtraField.exit_app.name());
							setResult(1, i);
							finish();	
							return false;
						}
					 }), null);
					
					break;
				case 3:
					showInitialUI();
					break;
				}
				
				return false;
			}
			
		});
		
		Thread t = new Thread(new Runnable() {
			
			public void run() {
				
				//connection check
				if (UBActivity.getConnectionType(SyncActivity.this) == -1) {
					postThreadHandler.sendEmptyMessage(1);
					return;
				}
				
		        // see whether we have enough memory for the sync
		        try {
			        File f = getExternalFilesDir(null);
			        if (f != null) {
			        	String s = f.getAbsolutePath();
			            StatFs stats = new StatFs(s);
			            long available = stats.getAvailableBlocksLong() * stats.getBlockSizeLong();
			            if (available < (4 * 1024 * 1024)) {
			                
			            	//out of memory
			            	postThreadHandler.sendEmptyMessage(2);
			            	return;
			            }
			        }
		        } catch (IllegalArgumentException e) {
		            Log.e("jjj", "can't check available memory, " + e.toString());
		        }
				
				PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
				
				// try to get key from local app data
				String ck = props.getCustomerKey();
				if (ck == null || ck.isEmpty()) {
					Logr.i("ub-bil", "SyncActivity.setUpSync, no customer key");
				} else {
					Logr.i("ub-bil", "SyncActivity.setUpSync, customerKey: " + ck);
				}
				
				// go to a sign in page if we haven't been explicitly asked to just go to Syncing
				if (showInitialDialog || ck == null || ck.length() == 0) {

					postThreadHandler.sendEmptyMessage(3);
					return;
				}

				// get the profile of the existing customer key
	            profile = new Profile(SyncActivity.this, ck);
	            profile.getProfileDataFromWeb(SyncActivity.this, props.getBaseUrl(SyncActivity.this));
				
				// sync the resources
				postThreadHandler.sendEmptyMessage(0);
			}
		});
		t.start();
	
	}
	
	private void showUPDialogForPrelaunchTesting(final String showError) {
		final SyncActivity activity = this;

		// Handler to be called in thread that goes through all the processing
		final Handler postLoginThreadHandler = new Handler( new Handler.Callback() {

			@Override
			public boolean handleMessage(Message msg) {
				String response = (String)msg.obj;
				String[] vals = response.split("\\n");
				if (vals.length == 2 && vals[0].equalsIgnoreCase("ok")) {
					Log.i(TAG, "ck received from login servlet");
					// good login, simulate delivery of customer key from sign in webview
					String ck = vals[1];
					
					PropsLoader props = PropsLoader.getProperties(activity);
					props.setCustomerKey(activity, ck);

					props.setPreviewStatus(PropsLoader.PreviewStatus.active_key);
					
					props.setProperty(PropsLoader.Property.sign_in_flag, "" + OnBoardingWebView.SignInFlag.sign_in);
					props.save(activity);
					
					// get profile listing and call the sync activity
					openSyncActivity(activity);
				}
				else {
					String errMessage = "Unknown error";
					if (vals.length > 0) {
						errMessage = vals[0];
					}
					Log.i(TAG, "error from login servlet: " + errMessage);
					showUPDialogForPrelaunchTesting(errMessage);
				}
				return false;
			}
		});
		
		// bring up a dialog to get the user/pw for the testing version
		LayoutInflater inflater = getLayoutInflater();
		@SuppressLint("InflateParams")
		final LinearLayout prelaunchDialogLL = (LinearLayout)inflater.inflate(R.layout.prelaunch_userpass_dialog_ll, null);
		
		TextView errorTV = (TextView)prelaunchDialogLL.findViewById(R.id.error_tv);
		if (showError == null || showError.isEmpty()) {
			errorTV.setVisibility(View.GONE);
		} else {
			errorTV.setVisibility(View.VISIBLE);
			errorTV.setText(showError);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setCancelable(false);
		builder.setView(prelaunchDialogLL);
		builder.setPositiveButton(R.string.ok,
		        new DialogInterface.OnClickListener() {
		            public void onClick(DialogInterface dialog, int id) {
			            
		    			final String partnerId = getPartnerId(activity);

		    			final String loginUrl = PropsLoader.getProperties(activity).getBaseUrl(activity) + "login/ub?";
		    			
		    			EditText uET = (EditText)prelaunchDialogLL.findViewById(R.id.u_et);
		    			EditText pET = (EditText)prelaunchDialogLL.findViewById(R.id.p_et);
		    			
		    			final ArrayList<String> paramsArr = new ArrayList<String>();
		    			paramsArr.add("u");
		    			paramsArr.add("p");
		    			paramsArr.add("pt");

		    			final ArrayList<String> valsArr = new ArrayList<String>();
		    			valsArr.add(uET.getText().toString());
		    			valsArr.add(pET.getText().toString());
		    			valsArr.add(partnerId); 
		    			
		    			// need separate thread for network request
		    			Thread t = new Thread(new Runnable() {
		    			    public void run() {
		    			    	try {
		    			    		String response = HttpConn.httpPost(loginUrl, paramsArr, valsArr, false, null, null, null, null, null);

		    			    		Message msg = new Message();
				    				msg.obj = response;
				    			    postLoginThreadHandler.sendMessage(msg);

		    			    	} catch (UnknownHostException e) {
		    					e.printStackTrace();
		    			    	}
		    			    }
		    			});
		    			t.start();
		            }
		        });
		
		// Create the AlertDialog object and show it
		builder.show();
	}
	
	private void showInitialUI() {
		dismissInitialDialogIfShowing();
		if (Testing.getIsTestingApp(this)) {
			showUPDialogForPrelaunchTesting(null);
			return;
		}
		
		initialDialog = new Dialog(this, android.R.style.Theme_DeviceDefault);
		initialDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		initialDialog.setCanceledOnTouchOutside(false);
		
		initialDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				
				// Sign in was explicitly cancelled by the user, so return to the caller.

				// exit_app if there's no in-app action, reset_app otherwise
        		String exitName = iaa == null ? IntentExtraField.exit_app.name() : IntentExtraField.reset_app.name();
        			
				Intent i = new Intent();
				i.putExtra(exitName, exitName);
				setResult(1, i);
				
				finish();
			}			
		});
		
		csi = new CentralsSignIn(this, canRestore, iaa, postBillingHandler);
		initialDialog.setContentView(csi);
		initialDialog.getWindow().setSoftInputMode (WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		initialDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if(keyCode == KeyEvent.KEYCODE_BACK) {
						return csi.goBack();
					}
				}
				return false;
			}
		});
		try {
			initialDialog.show();	
		} catch (Exception e) {
			// if the dialog can't be shown, just return to avoid crashing the overall app 
		}
	}

	/**
	 * Loads the prelim customer key in to the main CK position. If the prelim CK has already been used (or none was supplied)
	 * then the regular CK is used.
	 * 
	 * @param context
	 * @param prelimCK
	 * @return the CK to be used
	 */
	static public String loadCustomerKeyIfNeeded(Context context, String prelimCK) {
		
		PropsLoader props = PropsLoader.getProperties(context);
		
		String ck = null;
	
		String preBillingPreliminaryCustomerKey = prelimCK;
		if (preBillingPreliminaryCustomerKey == null) {
			preBillingPreliminaryCustomerKey = props.getPreliminaryCustomerKey(); 
		} 
		
		if (preBillingPreliminaryCustomerKey == null || preBillingPreliminaryCustomerKey.isEmpty()) {

			ck = props.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck empty, getCustomerKey: " + ck);
			
			// if customer key wasn't initially loaded, it can be pulled from backup static data
			if (ck == null || ck.isEmpty()) {
				ck = Billing.ckBackup;		
				Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck empty, Billing.ckBackup: " + ck);
			}
		}
		else if (!preBillingPreliminaryCustomerKey.equals("[LOADED]")) {
			
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, loading prelim key: " + preBillingPreliminaryCustomerKey);
			
			props.setPreliminaryCustomerKey(context, "[LOADED]");
			ck = preBillingPreliminaryCustomerKey;
			
			// also associate customer key now, even if sync fails must be remembered since user has purchased
			props.setCustomerKey(context, ck);
		}
		else {
			ck = props.getCustomerKey();
			Logr.i("ub-bil", "loadCustomerKeyIfNeeded, prelim ck already loaded, getCustomerKey: " + ck);
		}
		
		return ck;
	}
	
	private void startSync() {
		
		completedSyncing = false;
		
		syncView.loadWebViewDefaultHTML(SyncActivity.this);
		
		String cckey = profile.getCustomerKey();
		if (cckey != null) {
		
			PropsLoader props = PropsLoader.getProperties(SyncActivity.this);
			
			try {
				startService(new Intent(SyncActivity.this, SyncService.class));
			} catch (IllegalStateException e) {
				Log.i("jjjsync", "SyncActivity.startSync(), SDK is O or later, calling startForegroundService");
				ContextCompat.startForegroundService(SyncActivity.this, new Intent(SyncActivity.this, SyncService.class));
				
				// note that the update was started in the foreground
				props.setProperty(PropsLoader.Property.start_update_in_foreground, "true");
		    	props.save(this);
			}
			props.setProperty(PropsLoader.Property.syncing, "true");
			props.save(SyncActivity.this);
			
			syncView.bindToSyncService(this, profile, props.getBaseUrl(this), new Handler( new Handler.Callback() {
				
				@Override
				public boolean handleMessage (Message msg) {
					
					SyncActivity a = SyncActivity.this;
					PropsLoader props = PropsLoader.getProperties(a);
					completedSyncing = true;
					props.remove(PropsLoader.Property.syncing);
					props.setProperty(PropsLoader.Property.donesyncing, "true");
					props.save(a);
					
					Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, custKey: " + cckey);
					Logr.i("ub-bil", "SyncActivity, bindToSyncService msg.arg1: " + msg.arg1);
					if (msg.arg1 == 0) {
						// normal
						// first save profile string and then force recreation of resourceDB
						// so that we don't just read an old copy of the profile string
						profile.saveProfileString(a);
						ResourceDB.resetInstance();
						CategoriesDB.resetInstance();
						BundleImage.deleteImagesDir(a);
						SQLStyleJS.deleteJSDir(a);
						ResourceBundle.clearImageCache();
						CatImageCache.getCatImageCache().clear();
						
						SyncNotes.resetInstance();
						SyncFavorites.resetInstance();
						
						ForuProfile.resetInstance();
						
						BadgePropsLoader.getProperties(a);
						BadgePropsLoader.resetInstance();
						PropsLoader.resetInstance();
						UBUserSettingsDB.resetInstance();
						UBGroupSettingsDB.resetInstance();
						UBAlertsDB.resetInstance();
						recheckResources(a);
						
						if (cckey.length() > 0) {
							updateAccountInfo(getApplicationContext(), null);
						}

						// stay on this screen if the profile redirects because the account is in use
						String redirectURL = profile.getRedirectURL();
						if (redirectURL != null && !redirectURL.isEmpty() && profile.isAccountInUseRedirect()) {
							Logr.i("ub-bil", "SyncActivity, SyncView bindToSyncService callback, staying on screen because of redirect");
							
							ImageView backButtonIV = (ImageView)findViewById(R.id.back_button_iv);
							backButtonIV.setVisibility(View.VISIBLE);

							backButtonIV.setOnClickListener(new View.OnClickListener() {
								
								@Override
								public void onClick(View v) {
									exitActivityWithInitialSyncingDone();
								}
							});
						}
						else {
							exitActivityWithInitialSyncingDone();
						}
					}
					else {
				        
						syncView.setWebViewUrl(a, "");

			            // update UI with an error message
			            SyncService.SyncResult result = null;
			            try {
			            	result = SyncService.SyncResult.values()[msg.arg1]; 
			            } catch (ArrayIndexOutOfBoundsException e) {
			            	Log.e("ubsync", "SyncActivity.startSync(): " + e);
			            }

						// set text based on the error that occurred
			            if (result != null) {
				            switch(result) {
		
				            	case fail_null_profile: 
				            		syncView.setText(Profile.getResultErrorMessage(a, profile.getResult(), profile.getResponse()));
				            		break;
		
				            	case fail_cant_create_file:
				            		syncView.setText(getString(R.string.error_cant_create_files));
				            		break;
				            }
			            }
					}
					
					return false;
				}
				
			}));
		}
		
		String redirectURL = profile.getRedirectURL();
		if (redirectURL != null && profile.isAccountInUseRedirect()) {
			String url = redirectURL + "&ob=true";
			syncView.setWebViewUrl(SyncActivity.this, url);
			Log.i(TAG, url);
		}
	}
	
	public void dismissInitialDialogIfShowing() {
		if (initialDialog != null && initialDialog.isShowing()) {

			try {
				initialDialog.dismiss();
			} catch (IllegalArgumentException iae) {
				Log.e(TAG, "dismissInitialDialogIfShowing iae: " + iae);
			}
		}
	}
	
	private void exitActivityWithInitialSyncingDone() {
		// return to caller
		Intent i = new Intent();
		Logr.i("ub-bil", "SyncActivity, exitActivityWithInitialSyncingDone");
		i.putExtra(IntentExtraField.initial_syncing_done.name(), true);
		setResult(1, i);
		
		finish();
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			
			if (syncView != null && syncView.goBackInWebView()) {
				return true;
			}
			
			String url = profile == null ? null : profile.getRedirectURL();			
			if (completedSyncing && url != null && !url.isEmpty()) {
				exitActivityWithInitialSyncingDone();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}

}
