/*
 * Feeds a list view with the sections of an index, one row per IndexRecordSection, indented by its
 * level and coloured from the section's own colour strings, from the category's per-level style,
 * or from level defaults, in that order of preference. A single selected position is stored here
 * and compared in getView to choose the highlight colour. setCurrentlySelected does not notify the
 * list, so a redraw is needed before a new selection shows. refreshData swaps in a new list and
 * notifies observers, and getPositionByPage maps a page string back to a row index.
 */
package com.quanetix.android.model;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.record.IndexRecordSection;
import com.quanetix.android.utility.SectionLevelStyle;

import java.util.ArrayList;

public class SectionsIndexAdapter extends BaseAdapter
{
    private final String TAG = "SectionsIndexAdapter";
    private Context context;
    private ArrayList<IndexRecordSection> sections;
    private ContentCategory category;
    /**
     * Row drawn with the highlight colour; starts at the first row and is not checked against the
     * list size.
     */
    private int currentlySelected = 0;

    public SectionsIndexAdapter(Context context, ArrayList<IndexRecordSection> sections, ContentCategory category )
    {
        super();
        this.context = context;
        // The caller's list is stored as is, so later changes to it appear after the next notify.
        this.sections = sections;
        this.category = category;
    }
    public int getCount()
    {
        return sections.size();
    }
    public Object getItem(int position)
    {
        return sections.get(position);
    }
    public long getItemId(int position)
    {
        return position;
    }
    /**
     * returns position in sections array of the section that matches page
     */
    public int getPositionByPage(String page)
    {
        // if no section matches, return the first section
        int pos = 0;
        // Case-insensitive linear scan where the first match wins when several sections share a
        // page; an unknown page returns 0, the same as a match on the first row.
        for(IndexRecordSection sec : sections)
        {
            if(sec.page.equalsIgnoreCase(page))
                return pos;
            pos++;
        }
        return 0;
    }
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v = convertView;
        LinearLayout linearLayout;

        LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


        // Reuse a recycled row when the list passes one in, otherwise inflate the row layout
        // without attaching it to a parent.
        if(convertView == null)
            linearLayout = (LinearLayout)inflater.inflate(R.layout.sections_list_item, null);
        else
            linearLayout = (LinearLayout)v;

        TextView textView = linearLayout.findViewById(R.id.list_item_tv);
        View divider = linearLayout.findViewById(R.id.divider_v);

        IndexRecordSection indexRecordSec = (IndexRecordSection)getItem(position);

        String indentation = "";

        // Four spaces per level: level 2 gives eight leading spaces before the title, and level 0
        // gives none.
        for(int i = 0; i < indexRecordSec.level; i++)
            indentation += "    ";

        String sectionTitle = sections.get(position).title;

        // Null when the category has no style for this level, which sends the row to the default
        // branch below.
        SectionLevelStyle sectionLvlStyle = category.sectionLevelStyleMap.get(indexRecordSec.level);

        // Per-section colours win only when both background and font strings are non-empty; a
        // section with just one of them falls through to the level style or the defaults.
        if( (indexRecordSec.bc != null && !indexRecordSec.bc.isEmpty()) &&
            (indexRecordSec.fc != null && !indexRecordSec.fc.isEmpty()) )
        {
            int backgroundColor = Color.parseColor(indexRecordSec.bc);
            int fontColor = Color.parseColor(indexRecordSec.fc);

            int hColor;
            // Without its own highlight string the section uses the level's default highlight
            // colour.
            if(indexRecordSec.hc != null && !indexRecordSec.hc.isEmpty())
                hColor = Color.parseColor(indexRecordSec.hc);
            else
                hColor = Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(indexRecordSec.level));

            textView.setTextColor(position == getCurrentlySelected() ? hColor : fontColor);
            textView.setBackgroundColor(backgroundColor);
        }
        else if(sectionLvlStyle != null)
        {
            int fontColor;
            if (position == getCurrentlySelected())
                fontColor = Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(indexRecordSec.level));
            else
                fontColor = Color.parseColor(sectionLvlStyle.getFontColor());

            textView.setTextColor(fontColor);
            textView.setBackgroundColor(Color.parseColor(sectionLvlStyle.getBackgroundColor()));
        }
        else // default
        {
            // Neither source applies, so the text uses the level's default highlight colour
            // whether or not the row is selected.
            int fontColor = Color.parseColor(SectionLevelStyle.getDefaultHighlightColor(indexRecordSec.level));

            textView.setTextColor(fontColor);
            textView.setBackgroundColor(Color.parseColor(SectionLevelStyle.getDefaultBackgroundColor(indexRecordSec.level)));
        }

        if(indexRecordSec.lc != null && !indexRecordSec.lc.isEmpty())
            divider.setBackgroundColor(Color.parseColor(indexRecordSec.lc));
        else
            divider.setBackgroundColor(ContextCompat.getColor(context, R.color.color_lv_divider));

        // Only the last row hides its divider; the explicit else matters because a recycled row
        // that was last before must show its divider again.
        if(position == sections.size() - 1)
            divider.setVisibility(View.GONE);
        else
            divider.setVisibility(View.VISIBLE);

        textView.setText(indentation + sectionTitle);

        return linearLayout;

    }
    /**
     * Uses the argument directly as the style map key and dereferences the result, so a key with
     * no style throws a NullPointerException.
     */
    public String getFontColorForView(int position)
    {
        SectionLevelStyle sectionLvlStyle = category.sectionLevelStyleMap.get(position);

        return sectionLvlStyle.getFontColor();
    }
    public int getCurrentlySelected() {
        return this.currentlySelected;
    }
    /**
     * @return boolean if position changed, otherwise false if currentlySelected == position
     * */
    public boolean setCurrentlySelected(int position) {
        // The position is stored either way; the result lets a caller skip a redraw when the same
        // row is picked again.
        boolean hasChanged = false;
        if(this.currentlySelected != position)
            hasChanged = true;
        this.currentlySelected = position;

        return hasChanged;
    }
    /**
     * The selected index is left unchanged, so after a shorter list it can point past the end.
     */
    public void refreshData(ArrayList<IndexRecordSection> sections)
    {
        this.sections = sections;
        notifyDataSetChanged();
    }
}
