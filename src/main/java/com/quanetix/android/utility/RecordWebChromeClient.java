/*
 * Receives JavaScript alert() calls from a record WebView and uses them as a message channel into
 * the app instead of showing dialogs. Each alert message is matched against a series of prefixes
 * or substrings in a fixed order. Its payload, plain text or JSON, is forwarded to one of the
 * Handlers supplied at construction, copied to the clipboard, or used to open a notes dialog. The
 * alert is always confirmed and reported as handled, so the page never shows a native alert box.
 */
package com.quanetix.android.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.view.RecPopupViews;

import org.json.JSONException;
import org.json.JSONObject;

public class RecordWebChromeClient extends WebChromeClient
{
	private final String TAG = "UB_ChromeClient";
	RecordViewClient rvc;

	private Activity activity = null;
	private Handler updateSectionsIndexHandler;
	private Handler notesHandler;
	private Handler glimpseEnableHandler;
	private Handler fulltextSearchHandler;
	private Handler medlSearchHandler;

	/**
	 * Any Handler may be null; the full-text, section-index and glimpse branches check for null
	 * before sending.
	 */
	public RecordWebChromeClient(Activity activity, RecordViewClient rvc, Handler updateSectionsIndexHandler, Handler notesHandler, Handler glimpseEnableHandler, Handler fulltextSearchHandler, Handler medlSearchHandler)
	{
		this.activity = activity;
		this.rvc = rvc;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.notesHandler = notesHandler;
		this.glimpseEnableHandler = glimpseEnableHandler;
		this.fulltextSearchHandler = fulltextSearchHandler;
		this.medlSearchHandler = medlSearchHandler;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, JsResult result)
	{
		try
		{

			Log.i(TAG, "RecordWebChromeClient.onJsAlert(), url: " + url);

			// Matched anywhere in the message rather than as a prefix, and checked first, so a
			// message containing "ubjs:" is handled here even if it also carries another marker.
			if (message.contains("ubjs:"))
			{
				RecPopupViews.displayAlgorithmDialog(message, rvc, view);
			}

			else if (message.contains("fts:"))
			{
				if (this.fulltextSearchHandler != null)
				{
					// The prefix is stripped only when it begins the message; a message containing
					// "fts:" elsewhere is forwarded whole.
					String searchStr = message.replaceFirst("^fts:", "");
					Message msg = new Message();
					msg.obj = searchStr;
					msg.setTarget(this.fulltextSearchHandler);
					msg.sendToTarget();
					result.confirm();
				}
			}

			else if (message.contains("sectionindex"))
			{
				if (this.updateSectionsIndexHandler != null)
				{
					// The whole alert text must be a JSON object with a "sectionindex" string;
					// otherwise the JSONException below is logged and nothing is sent.
					JSONObject json = new JSONObject(message);
					String sectionIndex = json.getString("sectionindex");
					Message msg = new Message();
					msg.obj = sectionIndex;
					msg.setTarget(this.updateSectionsIndexHandler);
					msg.sendToTarget();
					result.confirm();
				}
			}
			else if (message.startsWith("ubglimpse:"))
			{
				String tmp = message.substring("ubglimpse:".length());
				JSONObject json = new JSONObject(tmp);
				String location = json.getString("text");
				int length = json.getInt("length");
				// Length is capped at 50 and at the text's own length; for example, text of 30
				// characters with length 80 sends the first 30 characters. A zero or negative
				// length sends nothing.
				if (length > 50)
					length = 50;
				if (length > location.length())
					length = location.length();
				if (this.glimpseEnableHandler != null && length > 0)
				{
					Message msg = new Message();
					msg.obj = location.substring(0, length);
					glimpseEnableHandler.sendMessage(msg);
				}
			}
			else if (message.startsWith("ubcopy:"))
			{
				String tmp = message.substring("ubcopy:".length());
				JSONObject json = new JSONObject(tmp);
				String plainText = json.getString("text");

				ClipboardManager clipboard =
						(ClipboardManager)activity.getSystemService(Context.CLIPBOARD_SERVICE);

				clipboard.setPrimaryClip(ClipData.newPlainText("record plain text", plainText));
			}
			else if (message.startsWith("ubnote:"))
			{
				String tmp = message.substring("ubnote:".length());
				JSONObject json = new JSONObject(tmp);
				// Stored in fields, not locals, because the dialog callback reads them later when
				// the user saves. A second note alert before then overwrites them.
				startLocation = json.getString("text");
				selectedLength = json.getInt("length");
				if (selectedLength != 0)
				{
					// The dialog reports what 0 to close, what 1 to save and what 2 as a no-op. A
					// save forwards the Note, tagged with the selected location and length, to
					// notesHandler as what 1.
					Handler notesFragmentHandler = new Handler(new Handler.Callback()
					{

						@Override
						public boolean handleMessage(Message msg)
						{
							switch (msg.what)
							{
								case 0: // cancel
									notesView.closeNotesDialog();
									return true;
								case 1: // save
									notesView.closeNotesDialog();
									Message noteFragmentMessage = new Message();
									noteFragmentMessage.what = 1;
									Note noteFromFragment = (Note)msg.obj;
									noteFromFragment.setStartLocation(startLocation);
									noteFromFragment.setLength(selectedLength);
									noteFragmentMessage.obj = noteFromFragment;
									noteFragmentMessage.setTarget(notesHandler);
									noteFragmentMessage.sendToTarget();
									return true;
								case 2: // delete
									return true;
							}
							return false;
						}
					});

					notesView = new NotesView(activity, notesFragmentHandler, new Note(), -1, false);
					notesView.showNotesDialog(notesView);
				}
			}
			else if (message.startsWith("medlsearch:"))
			{
				String tmp = message.substring("medlsearch:".length());

				Message msg = new Message();
				msg.obj = tmp;
				medlSearchHandler.sendMessage(msg);
				result.confirm();
			}
		}
		catch (JSONException e)
		{
			Log.e(TAG, e.getMessage());
			e.printStackTrace();
		}
		// Runs for every message, including unmatched ones and JSON failures, so the page's alert
		// call always returns.
		result.confirm();
		return true;
	}

	private int selectedLength;

	private String startLocation;
	private NotesView notesView;


}
