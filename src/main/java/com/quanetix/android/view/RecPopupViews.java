/*
 * Builds the content shown in record popups. A static lookup picks which popup a bundle asks for.
 * A factory inflates a list of record sections, each indented by its level. A helper shows HTML in
 * a dialog whose web view is driven by a RecordViewClient. The methods share no state and take
 * their activity, view or client from the caller.
 */
package com.quanetix.android.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.record.RecordViewClient;

import java.util.ArrayList;

public class RecPopupViews
{
    public enum PopupViewType {
        sections, crosslinks, audio_media_player, video_media_player, none
    }


    /**
     * Checks the bundle in a fixed priority: sections flag, crosslinks flag, audio URL, then video
     * URL. For example, a bundle with SECTIONS_NAV true and an audio URL yields sections. A null
     * bundle, or one with none of these, yields none.
     */
    public static PopupViewType getPopupViewType(Bundle bun) {
        if (bun != null) {
            if (bun.getBoolean(RecordView.BundleKey.SECTIONS_NAV.name()))
                return PopupViewType.sections;
            else if (bun.getBoolean(RecordView.BundleKey.CROSSLINKS_NAV.name()))
                return PopupViewType.crosslinks;
            else if (bun.getString(RecordView.BundleKey.AUDIO_MEDIA_URL.name()) != null)
                return PopupViewType.audio_media_player;
            else if (bun.getString(RecordView.BundleKey.VIDEO_MEDIA_URL.name()) != null)
                return PopupViewType.video_media_player;
        }
        return PopupViewType.none;
    }


    public static LinearLayout getSectionsLayout(final Activity activity,
            final ArrayList<IndexRecordSection> sections,
            AdapterView.OnItemClickListener onClickListener)
    {
        LinearLayout ll = (LinearLayout)
                activity.getLayoutInflater().inflate(R.layout.sections_ll, null);
        ListView sectionsLV = (ListView) ll.findViewById(R.id.sections_lv);
        // The adapter holds the caller's list itself rather than a copy, so later changes to that
        // list are seen by later adapter calls.
        BaseAdapter sectionsAdapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return sections.size();
            }
            @Override
            public Object getItem(int position) {
                return sections.get(position);
            }
            @Override
            public long getItemId(int position) {
                // The row position doubles as the row id.
                return position;
            }
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                String indent = "";
                IndexRecordSection irs = (IndexRecordSection) getItem(position);
                // Each level adds two spaces, so a level 2 section shows four spaces before its
                // title; level 0 or below gives no indent.
                for (int i = 0; i < irs.level; i++)
                    indent += "  ";
                // A fresh row is inflated on every call, and convertView is not reused.
                LinearLayout ll = (LinearLayout)
                        activity.getLayoutInflater().inflate(R.layout.sections_list_item, null);
                TextView tv = (TextView) ll.findViewById(R.id.list_item_tv);
                tv.setText(indent + irs.title);
                return ll;
            }
        };
        sectionsLV.setAdapter(sectionsAdapter);
        sectionsLV.setOnItemClickListener(onClickListener);
        return ll;
    }


    /**
     * For use with the display of an algorithm in a dialog.
     * rvc handles link clicks in the dialog's webview and closes the dialog on request.
     */
    public static void displayAlgorithmDialog(final String html, RecordViewClient rvc,
            View view)
    {
        // Removes every occurrence of the prefix "ubjs:" from the HTML before it is loaded.
        final String html2 = html.replace("ubjs:", "");

        final AlertDialog ad =
                new AlertDialog.Builder(view.getContext()).create();

        final WebView textWV = new WebView(view.getContext());
        WebSettings ws = textWV.getSettings();
        ws.setBuiltInZoomControls(true);
        ws.setDisplayZoomControls(false);
        ws.setAllowFileAccess(true);
        if (html2.contains("<svg")) {
            // Keep text at normal size when the html contains an svg image.
            ws.setTextZoom(100);
        }

        // The close handler is registered on the client before the client is attached, so a
        // close_dialog callback from the page cancels this dialog. A Handler built from a callback
        // binds to the calling thread's looper.
        rvc.addHandler(RecordViewClient.CallbackType.close_dialog, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message m) {
                ad.cancel();
                return true;
            }}));

        textWV.setWebViewClient(rvc);
        textWV.loadDataWithBaseURL("", html2, "", "", "");

        // The web view becomes the dialog's whole content before the dialog is shown.
        ad.setView(textWV);
        ad.show();
    }

}
