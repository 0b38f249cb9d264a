/*
 * Builds the filter picker: it loads every filter from the NotesDB singleton and shows them in the
 * ListView of notes_filter_list_rl through a NotesFilterListAdapter. A tapped filter is passed to
 * the caller's handler as msg.obj. The receiver of notesFilterHandler decides what the filter
 * does; this view only reports the choice.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;

import java.util.ArrayList;

public class NotesFilterListView extends LinearLayout {
    private Activity activity;
    private ListView noteLV = null;
    private RelativeLayout rl;

    public NotesFilterListView(Activity activity, final Handler notesFilterHandler) {
        super(activity);
        this.activity = activity;
        
        LayoutInflater inflater = activity.getLayoutInflater();

        // Filters are read once, at construction, and the list is not reloaded later.
        NotesDB db = NotesDB.getInstance(activity);
        ArrayList<NoteFilter> noteFilterItems = db.getAllFilters(activity);
        rl = (RelativeLayout) inflater.inflate(R.layout.notes_filter_list_rl, null);
        this.noteLV = (ListView)rl.findViewById(R.id.lv);

        final NotesFilterListAdapter nfla = new NotesFilterListAdapter(activity, noteFilterItems, null);

        addView(rl);
        // If the layout lacks R.id.lv, the layout is still shown but has no list or click
        // handling.
        if (noteLV != null) {
            this.noteLV.setAdapter(nfla);
            this.noteLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    NoteFilter noteFilter = (NoteFilter) nfla.getItem(position);
                    if(noteFilter != null)
                    {
                        // notesFilterHandler must be non-null. what stays 0, so the receiver tells
                        // messages apart by obj alone.
                        Message msg = new Message();
                        msg.obj = noteFilter;
                        notesFilterHandler.sendMessage(msg);
                    }
                }

            });

        }
    }

}
