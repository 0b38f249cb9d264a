/*
 * Feeds NoteFilter items to a list as single text rows, painting COLOR filters with a background
 * looked up by getColor. getColor is static and holds the same color table as
 * NoteFilter.getFilterButtonColor, but it matches names without regard to case.
 */
package com.quanetix.android.notes;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class NotesFilterListAdapter extends BaseAdapter {

    private Activity activity;
    private ArrayList<NoteFilter> noteFilterItems;


    public NotesFilterListAdapter(Activity activity, ArrayList<NoteFilter> noteFilterItems, Handler noteFilterHandler) {
        this.activity = activity;
        this.noteFilterItems = noteFilterItems;
    }

    @Override
    public int getCount() {
        return noteFilterItems.size();
    }

    @Override
    public Object getItem(int position) {
        return noteFilterItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        NoteFilter noteFilter = noteFilterItems.get(position);
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Each call inflates a new simple_list_item_1 row with black text, whatever convertView
        // holds.
        convertView = inflater.inflate(android.R.layout.simple_list_item_1, null);
        ((TextView) convertView.findViewById(android.R.id.text1)).setTextColor(activity.getResources().getColor(android.R.color.black));
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(noteFilter.getTitle());

        // Only COLOR filters get a background; other types keep the layout's default.
        if (noteFilter.getType() == NoteFilter.Type.COLOR ) {
            ((TextView) convertView.findViewById(android.R.id.text1)).setBackgroundColor(getColor(activity, noteFilter.getValue()));
        }
        return convertView;
    }

    /**
     * Returns 0 when context is null, before color is read. Matching ignores case, so "Red" and
     * "red" both give the red entry, and unknown names give the same value as "yellow". A null
     * color throws NullPointerException from toLowerCase.
     */
    public static int getColor(Context context, String color) {
        if (context == null) {
            return 0;
        }

        switch(color.toLowerCase()) {
            case "red":
                return 0xffff9fa2;
            case "yellow":
                return 0xfffff525;
            case "blue":
                return 0xffc8eaff;
            case "green":
                return 0xffb5e600;
            case "orange":
                return 0xffffd961;
            case "pink":
                return 0xfff7a2ff;

            case "purple":
                return 0xffbfb2ff;

            default:
                return 0xfffff525;
        }
    }

}
