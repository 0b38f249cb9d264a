/*
 * Supplies the rows of a favorites filter list: a type header, the filter types allowed for the
 * host's application type, and, when the favorites store has tags, a tag header with one row per
 * tag. Each row is one of three kinds that render themselves into the same TextView layout, while
 * the view holder adds a divider tag and a checkmark for the current choice. Tapping a type or tag
 * row forwards the choice to whichever known activity hosts the adapter, then records it in
 * activeFilter or activeTag, which later binds read to place the checkmark.
 */
package com.quanetix.android.savables;

import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.record.FavoritesDB;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

public class FavoritesFilterRecyclerAdapter extends RecyclerView.Adapter<FavoritesFilterRecyclerAdapter.FavoritesFilterViewHolder>
{
    /**
     * Host activity, used for strings, the application type, the favorites store and click
     * dispatch.
     */
    private UBActivity uba;
    /**
     * Flat row list in display order; positions used by the RecyclerView index straight into it.
     */
    private List<IFavoritesFilterItemType> filterTypes;
    /**
     * At most one row shows a check: choosing a type clears activeTag, and choosing a tag sets
     * this to TAGS, which never has a row here.
     */
    private FilterType activeFilter;
    private String activeTag;
    public static final String PIN_TAG_STRING = "pin";

    public FavoritesFilterRecyclerAdapter(UBActivity uba, FilterType activeFilter, String activeTag)
    {
        this.uba = uba;
        filterTypes = new ArrayList<>();
        filterTypes.add(new FilterHeader(uba.getString(R.string.filter_by_type)));
        // EnumSet iterates in declaration order, not add order, so PRIME_STANDALONE shows
        // ALL_DATE, ALL_GROUP, PINS, SEARCHES, CITATIONS even though PINS is added first.
        EnumSet<FilterType> filterTypesSet = EnumSet.noneOf(FilterType.class);

        final UBActivity.ApplicationType at = uba.getApplicationType();

        // PINS is added for every application type, so a type the switch does not list gets PINS
        // as its only type row; ALL_NAME and TAGS are never added.
        filterTypesSet.add(FilterType.PINS);
        switch(at)
        {
            case PRIME_STANDALONE:
                filterTypesSet.add(FilterType.ALL_GROUP);
                filterTypesSet.add(FilterType.ALL_DATE);
                filterTypesSet.add(FilterType.CITATIONS);
                filterTypesSet.add(FilterType.SEARCHES);
                break;
            case MULTI_CHANNEL_NO_PRIME:
                filterTypesSet.add(FilterType.ALL_GROUP);
                filterTypesSet.add(FilterType.ALL_DATE);
                break;
            case MULTI_CHANNEL_PRIME:
                filterTypesSet.add(FilterType.ALL_GROUP);
                filterTypesSet.add(FilterType.ALL_DATE);
                filterTypesSet.add(FilterType.RECORDS);
                filterTypesSet.add(FilterType.CITATIONS);
                filterTypesSet.add(FilterType.SEARCHES);
                break;
        }

        filterTypes.addAll(filterTypesSet);
        this.activeTag = activeTag;
        this.activeFilter = activeFilter;
        List<String> uniqueTags = FavoritesDB.getInstance(uba).getAllTags();
        // The tag header appears only for a non-null, non-empty tag list, so with no tags the list
        // ends after the type rows.
        if(uniqueTags != null && uniqueTags.size() > 0)
        {
            filterTypes.add(new FilterHeader(uba.getString(R.string.filter_by_tag)));
            for(String tag : FavoritesDB.getInstance(uba).getAllTags())
            {
                filterTypes.add(new FilterTag(tag));
            }
        }
    }

    @NonNull
    @Override
    public FavoritesFilterViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        // viewType is ignored: every kind uses one layout and differs only through updateTextView.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.favorite_filter_list_item_rl, parent, false);
        return (new FavoritesFilterViewHolder(view));
    }

    @Override
    public void onBindViewHolder(@NonNull FavoritesFilterViewHolder holder, int position)
    {
        // The listener is replaced on every bind so a recycled view acts on the row it now shows.
        final IFavoritesFilterItemType filterType = getItem(position);
        holder.updateUI(filterType, position);
        holder.itemView.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                switch(filterType.getItemViewType())
                {
                    // The host is tried against four activity classes in order; if it matches
                    // none, nothing is forwarded but the local state below still changes.
                    case FilterType.ITEM_VIEW_TYPE:
                        if(uba instanceof SavedItemActivity)
                        {
                        ((SavedItemActivity)uba).handleFilterSelection((FilterType) filterType, "");
                        } else if(uba instanceof SavedItemTabletActivity)
                        {
                            ((SavedItemTabletActivity)uba).handleFilterSelection((FilterType) filterType, "");
                        } else if(uba instanceof MedlineTabActivity)
                        {
                            ((MedlineTabActivity) uba).handleFilterSelection((FilterType) filterType, "");
                        } else if(uba instanceof MainActivity)
                        {
                            ((MainActivity) uba).handleFilterSelection((FilterType) filterType, "");
                        }
                        setActiveFilter((FilterType)filterType);
                        break;
                    // Tag rows forward TAGS plus the tag text; the null context is fine because
                    // FilterTag ignores it.
                    case FilterTag.ITEM_VIEW_TYPE:
                        if(uba instanceof SavedItemActivity)
                        {
                            ((SavedItemActivity)uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString(null));
                        } else if(uba instanceof SavedItemTabletActivity)
                        {
                            ((SavedItemTabletActivity)uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString(null));
                        } else if(uba instanceof MedlineTabActivity)
                        {
                            ((MedlineTabActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString(null));
                        } else if(uba instanceof MainActivity)
                        {
                            ((MainActivity) uba).handleFilterSelection(FilterType.TAGS, filterType.getFilterItemTypeString(null));
                        }
                        setActiveTag(filterType.getFilterItemTypeString(null));
                        break;
                    // Header rows (view type 0) land here, so tapping them does nothing.
                    default:
                        break;
                }
            }
        });
    }

    private IFavoritesFilterItemType getItem(int position)
    {
        return filterTypes.get(position);
    }

    /**
     * Changes only the fields; the checkmark moves when rows are next bound and updateUI reads
     * them.
     */
    private void setActiveFilter(FilterType filter)
    {
        activeFilter = filter;
        if(activeFilter != FilterType.TAGS)
        {
            activeTag = "";
        }
    }

    /**
     * Going through setActiveFilter with TAGS keeps the tag from being cleared, then stores the
     * chosen tag.
     */
    private void setActiveTag(String tag)
    {
        setActiveFilter(FilterType.TAGS);
        activeTag = tag;
    }
    @Override
    public int getItemCount()
    {
        return filterTypes.size();
    }

    /**
     * Returns 0 for headers, 1 for filter types and 2 for tags, taken from each kind's
     * ITEM_VIEW_TYPE.
     */
    public int getItemViewType(int position) {
        IFavoritesFilterItemType item = getItem(position);
        return item.getItemViewType();
    }

    public enum FilterType implements IFavoritesFilterItemType {
        ALL_DATE(R.string.all_favs_by_date),
        ALL_GROUP(R.string.all_favs_by_group),
        ALL_NAME(R.string.all_favs_by_name),
        PINS(R.string.filter_only_pins),
        SEARCHES(R.string.filter_only_searches),
        CITATIONS(R.string.filter_only_articles),
        RECORDS(R.string.filter_only_records),
        TAGS(R.string.filter_only_tags);

        /**
         * String resource id of the label, resolved only when a Context is supplied.
         */
        private final int filterTypeStringId;
        public static final int ITEM_VIEW_TYPE = 1;

        FilterType(int i)
        {
            filterTypeStringId = i;
        }
        @Override
        public void updateTextView(TextView textView)
        {
            textView.setText(getFilterItemTypeString(textView.getContext()));
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
            textView.setTextSize(14);
        }

        /**
         * Unlike the header and tag kinds this dereferences context, so a null context, as passed
         * for those kinds elsewhere, would throw here.
         */
        public String getFilterItemTypeString(Context context)
        {
            return context.getString(filterTypeStringId);
        }

        @Override
        public int getItemViewType()
        {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * Section title row; not selectable and never checked.
     */
    public class FilterHeader implements IFavoritesFilterItemType
    {
        private final String filterHeaderString;
        public static final int ITEM_VIEW_TYPE = 0;


        public FilterHeader(String filterHeaderString)
        {
            this.filterHeaderString = filterHeaderString;
        }

        @Override
        public void updateTextView(TextView textView)
        {
            textView.setText(getFilterItemTypeString(null));
            textView.setTypeface(textView.getTypeface(), Typeface.BOLD);
            textView.setTextSize(24);
            // Headers drop left and right padding but keep the top and bottom padding from the
            // layout.
            textView.setPadding(0, textView.getPaddingTop(), 0, textView.getPaddingBottom());
        }

        @Override
        public String getFilterItemTypeString(Context context)
        {
            return filterHeaderString;
        }

        @Override
        public int getItemViewType()
        {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * One row per tag from the favorites store; its text is both the label and the value compared
     * with activeTag.
     */
    public class FilterTag implements IFavoritesFilterItemType
    {
        public static final int ITEM_VIEW_TYPE = 2;
        private final String filterTagString;

        public FilterTag(String filterTagString)
        {
            this.filterTagString = filterTagString;
        }

        @Override
        public void updateTextView(TextView textView)
        {
            textView.setText(getFilterItemTypeString(null));
            textView.setTypeface(textView.getTypeface(), Typeface.NORMAL);
            textView.setTextSize(14);
        }

        @Override
        public String getFilterItemTypeString(Context context)
        {
            return this.filterTagString;
        }

        @Override
        public int getItemViewType()
        {
            return ITEM_VIEW_TYPE;
        }
    }

    /**
     * Lets the adapter and holder treat headers, types and tags alike; getItemViewType drives both
     * click handling and check logic.
     */
    interface IFavoritesFilterItemType
    {
        void updateTextView(TextView textView);
        String getFilterItemTypeString(Context context);
        int getItemViewType();
    }

    public class FavoritesFilterViewHolder extends RecyclerView.ViewHolder{

        /**
         * Single label that every row kind styles through updateTextView.
         */
        private TextView filterTypeTextView;

        public FavoritesFilterViewHolder(View view)
        {
            super(view);
            filterTypeTextView = view.findViewById(R.id.filter_title_tv);
        }

        public void updateUI(IFavoritesFilterItemType filterType, int position)
        {
            // Divider tag, background and compound drawable are reset first because the holder may
            // have shown a different row before.
            itemView.setTag(R.id.line_item_divider, null);
            filterTypeTextView.setBackgroundResource(0);
            if(!(filterType instanceof FilterHeader))
            {
                itemView.setTag(R.id.line_item_divider, null);
                // Marks a divider only when the next row exists and is not a header, so each
                // section's last row has none; for Header, ALL_DATE, PINS, Header, tagA only
                // ALL_DATE gets it.
                if((position + 1) < getItemCount())
                {
                    IFavoritesFilterItemType nextType = getItem(position + 1);
                    if(nextType != null && !(nextType instanceof FilterHeader))
                    {
                        itemView.setTag(R.id.line_item_divider, true);
                    }
                }
                // The && short-circuit matters: getFilterItemTypeString(null) runs only for tag
                // rows, since a FilterType would dereference the null context.
                if(((filterType.getItemViewType() == FilterType.ITEM_VIEW_TYPE) && filterType == activeFilter)
                        || (filterType.getItemViewType() == FilterTag.ITEM_VIEW_TYPE && filterType.getFilterItemTypeString(null).equals(activeTag)))
                {
                    Drawable d = itemView.getContext().getResources().getDrawable(R.drawable.fav_filter_check);
                    // setCompoundDrawables draws nothing without bounds, so a fixed 60 by 60 pixel
                    // box is set here.
                    d.setBounds(0,0,60,60);
                    filterTypeTextView.setCompoundDrawables(null, null, d, null);
                } else
                {
                    // Clears any check left from a recycled row.
                    filterTypeTextView.setCompoundDrawablesWithIntrinsicBounds(0,0,0,0);
                }
            } else
            {
                //It's a header type
                itemView.setBackground(null);
            }
            // Text, style and size are applied last, after the check state, for every kind
            // including headers.
            filterType.updateTextView(filterTypeTextView);

        }
    }
}
