/*
 * Builds the MEDLINE search-limits screen as a RecyclerView whose adapter, classic or clinical, is
 * picked from the searchType argument, and converts the user's limit choices to and from query
 * key/value pairs. Each limit row is a LimitViewHolder holding display labels and a parallel array
 * of "key=value" strings from the static arrays here, and tapping the row opens a single-choice
 * dialog. When a limit row is bound, the adapter files its holder in lvhArr at a fixed logical
 * index, and getSearchData walks that list to build the SearchData pairs that follow the search
 * type and the quick-find text. populateFields goes the other way: it matches a parameter string
 * against the same arrays and pushes choice indexes back into the stored holders. Button rows
 * forward clicks to the MedlSearchContainer, and sla exists only after onCreateView, so the
 * delegating methods need the view created first.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;

import java.util.ArrayList;

/**
 * MEDLINE search limits fragment (classic or clinical search).
 * Activities that contain this fragment must implement the
 * {@link MedlSearchFrag.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link MedlSearchFrag#newInstance} factory method to
 * create an instance of this fragment.
 */
public class MedlSearchFrag extends Fragment {
    // argument key for the search type
    private static final String ARG_PARAM1 = "searchType";
    /**
     * Each array lists the "key=value" query pairs for one limit, in the same order as the labels
     * its adapter shows, so one choice index picks both the label and the pair. An empty string
     * means no limit, and getSearchData turns it into an empty key and value.
     */
    public static String [] ftVals =         {"", "FT=t", "FTFREE=t"};
    public static String [] languageVals =   {"", "language=english"};
    public static String [] meshVals =       {"", "mesh=human"};
    /**
     * Holds 14 entries, matching the 14 labels bound at the publication-type row; adding a label
     * without a value here, or the reverse, shifts every later choice.
     */
    public static String [] pubtypeVals =    {"", "pubtype=Journal+Article", "pubtype=Case+Reports", "pubtype=Clinical+Trial", "pubtype=Randomized+Controlled+Trial", "pubtype=Controlled+Clinical+Trial", "pubtype=Meta+Analysis", "pubtype=Review", "pubtype=Practice+Guideline", "pubtype=Systematic+Review", "pubtype=Clinical+Conference", "pubtype=Editorial", "pubtype=Letter", "pubtype=News"};
    /**
     * Values differ only by number, so a shorter one can sit inside a longer one ("pubdate=365" is
     * inside "pubdate=3650"); getValNum resolves this by taking the longest match.
     */
    public static String [] pubdateVals =    {"", "pubdate=30", "pubdate=60", "pubdate=90", "pubdate=180", "pubdate=365", "pubdate=730", "pubdate=1825", "pubdate=3650"};
    /**
     * Category and emphasis have no empty entry, so their choice 0 is a real filter (Therapy,
     * Precision), and getValNum's fallback result of 0 also lands on it.
     */
    public static String [] categoryVals =   {"category=Therapy", "category=Diagnosis", "category=Etiology", "category=Prognosis", "category=Clinical+Prediction+Guides"};
    public static String [] emphasisVals =    {"emphasis=Precision", "emphasis=Completeness"};
 
    /**
     * Set only between onAttach and onDetach and null otherwise, which onButtonPressed checks for.
     */
    private OnFragmentInteractionListener mListener;
    /**
     * Read when a ButtonViewHolder is constructed, so it must be set before the button rows are
     * created, or those buttons get no click listener.
     */
    private MedlSearchContainer msc = null;
    /**
     * Assigned in onCreateView; the public methods that delegate to it need the view to have been
     * created.
     */
    private SearchLimitsAdapter sla;
    /**
     * Name of a SearchType constant taken from the arguments; stays null if the fragment was built
     * without arguments.
     */
    private String searchType;
    
    public MedlSearchFrag() {
        // Required empty public constructor.
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Name of the {@link SearchType}.
     * @return A new instance of fragment MedlSearchFrag.
     */
    public static MedlSearchFrag newInstance(String param1) {
       // Storing the value in the arguments bundle rather than a field lets the framework restore
       // it when it recreates the fragment through the empty constructor.
       MedlSearchFrag fragment = new MedlSearchFrag();
       Bundle args = new Bundle();
       args.putString(ARG_PARAM1, param1);
       fragment.setArguments(args);
       return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            searchType = getArguments().getString(ARG_PARAM1);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
	    Context context = getContext();
	    
        RecyclerView rv;
        LinearLayoutManager llm;

        // The list itself is the fragment's whole view; no layout is inflated for it.
        rv = new RecyclerView(context);
        rv.setHasFixedSize(true);    // Only true if change in the adapter's data set does not change the layout of the RecyclerView
        llm = new LinearLayoutManager(context);
        rv.setLayoutManager(llm);
        
        // Only the exact name "clinical" selects the clinical adapter; any other string gets the
        // classic one, while a null searchType would throw here.
        if (searchType.equals(SearchType.clinical.name())) {
            sla = new ClinicalSearchLimitsAdapter();
        } else {
            sla = new ClassicSearchLimitsAdapter();
        }
        rv.setAdapter(sla);
        
        // analytics
        Activity activity = getActivity();
        // Logs a medline_view "displayed" event tagged with the host activity's class name; the
        // cast requires the application object to be a UBAndroid.
        if (activity != null) {
            UBAndroid ubandroidApp = ((UBAndroid)activity.getApplication());
            ubandroidApp.logFirebaseAnalyticsEvent(
                    UBAndroid.AnalyticsView.medline_view,
                    null,
                    "displayed",
                    activity.getClass().getSimpleName(),
                    ""
            );
        }
        
        return rv;
    }
    
    /**
     * Adapters return these ordinals from getItemViewType and turn them back with values() in
     * onCreateViewHolder, so a row's type is tied to the constant's position in this list.
     */
    private enum ItemViewType { filters_header, limits_header, search_button, history_button, header_padding, button_padding, limit }
    
    /**
     * Must be called before the button rows are created; see ButtonViewHolder.
     */
    public void setMedlSearchContainer(MedlSearchContainer msc1) {
        msc = msc1;
    }

    /**
     * Has an effect only once the search button row has been bound, since the adapter gets the
     * button in onBindViewHolder.
     */
    public void setSearchButtonEnabled(boolean isEnabled) {
        sla.setSearchButtonEnabled(isEnabled);
    }

    /**
     * Builds the request from the limit holders the current adapter has stored so far.
     */
    public SearchData getSearchData(String quickFindText, String searchTypeStr) {
        return sla.getSearchData(quickFindText, searchTypeStr);
    }
    
    public enum SearchType {
    	classic,
    	clinical
    }
    
    /**
     * Shared state for both layouts: lvhArr maps a logical limit index to the holder currently
     * showing that limit, and searchButtonRL is the last bound search button. Subclasses decide
     * the row layout and call putLimit and setSearchB while binding.
     */
    private abstract class SearchLimitsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        protected ArrayList <LimitViewHolder> lvhArr = new ArrayList<LimitViewHolder>();
        protected RelativeLayout searchButtonRL = null;
        
        protected SearchData getSearchData(String quickFindText, String searchTypeStr) {
            return MedlSearchFrag.getSearchData(quickFindText, searchTypeStr, lvhArr);
        }
        
        public void setSearchB(RelativeLayout searchButtonRL) {
            this.searchButtonRL = searchButtonRL;
        }
        
        /**
         * Before the search row is bound this does nothing, and the requested state is not kept
         * for later.
         */
        public void setSearchButtonEnabled(boolean isEnabled) {
            if (searchButtonRL != null) {
                searchButtonRL.setEnabled(isEnabled);
            }
        }
        
        /**
         * Silently ignores an index whose limit row has not been bound yet or whose slot is null;
         * setChoice in turn ignores an out-of-range choice.
         */
        public void setLimitVal(int lpos, int choice) {
            if (lpos >= 0  && lpos < lvhArr.size() && lvhArr.get(lpos) != null) {
                lvhArr.get(lpos).setChoice(choice);
            }
        }

        /**
         * Keeps each holder in at most one slot: a recycled holder rebound to another limit is
         * removed from its old slot first, then the list is padded with nulls up to index.
         * Example: with an empty list, putLimit(3, h) gives [null, null, null, h]; rebinding h for
         * index 1 then gives [null, h, null, null].
         */
        protected void putLimit(int index, LimitViewHolder limitVH) {
            int oldIndex = lvhArr.indexOf(limitVH);
            if (oldIndex >= 0) {
                lvhArr.set(oldIndex, null);
            }
            while (lvhArr.size() <= index) {
                lvhArr.add(null);
            }
            lvhArr.set(index, limitVH);
        }
        
        /**
         * Holder for header and padding rows.
         */
        public class HeaderViewHolder extends RecyclerView.ViewHolder {
            public HeaderViewHolder(View v) {
                super(v);
            }
            
            /**
             * Used for text header rows; the other constructor serves padding rows that need no
             * text.
             */
            public HeaderViewHolder(TextView tv, int stringId) {
                super(tv);
                tv.setText(stringId);
            }
        }

        public class ButtonViewHolder extends RecyclerView.ViewHolder {
            private RelativeLayout rl;

            /**
             * The listener is attached only if msc is already set when the holder is built;
             * buttonType decides whether a click goes to the history or the search handler.
             */
            public ButtonViewHolder(RelativeLayout rl, final ItemViewType buttonType) {
                super(rl);
                this.rl = rl;
                if (msc != null) {
                    rl.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (buttonType == ItemViewType.history_button) {
                                msc.historyButtonClick(v);
                            } else if (buttonType == ItemViewType.search_button) {
                                msc.searchButtonClick(v);
                            }
                        }
                    });
                }
            }
            
            public RelativeLayout getSearchButton() { return this.rl; }
        }
    }

    
    /**
     * Classic layout with eight rows: five limit rows at positions 0 to 4, whose positions are
     * also their lvhArr indexes, then padding, the search button and the history button.
     */
    private class ClassicSearchLimitsAdapter extends SearchLimitsAdapter {
        // full text, language, etc. here are lvhArr.get(0), lvhArr.get(1), etc.
        private int numListItems = 8;
        
        // search and limit button positions
        private int limPosFullText = 0;
        private int limPosLanguage = 1;
        private int limPosSubject = 2;
        private int limPosPubType = 3;
        private int limPosPubDate = 4;
        private int buttonPaddingPos = 5;
        private int searchButtonPosition = 6;
        private int historyButtonPosition = 7;
        
        public ClassicSearchLimitsAdapter() {}
        
        /**
         * Any position not named below is treated as a limit row, which for this layout means 0 to
         * 4.
         */
        @Override
        public int getItemViewType(int position) {
            if (position == searchButtonPosition) {
                return ItemViewType.search_button.ordinal();
            } else if (position == historyButtonPosition) {
                return ItemViewType.history_button.ordinal();
            } else if (position == buttonPaddingPos) {
                return ItemViewType.button_padding.ordinal();
            } else {
                return ItemViewType.limit.ordinal();
            }
        }
        
        // Provides easy creation of viewHolders
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh;
            TextView tv;
            // Reverses the ordinal returned by getItemViewType.
            ItemViewType vtype = ItemViewType.values()[viewType];
            
            switch (vtype) {
                case button_padding:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_button_padding_v, parent, false);
                    vh = new HeaderViewHolder(v);
                    break;
                case search_button:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.blue_b_for_medl, parent, false);
                    tv = v.findViewById(R.id.tv);
                    tv.setText(R.string.search_all_caps);
                    vh = new ButtonViewHolder((RelativeLayout) v, ItemViewType.search_button);
                    break;
                case history_button:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_history_b, parent, false);
                    vh = new ButtonViewHolder((RelativeLayout) v, ItemViewType.history_button);
                    break;
                default:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_ll, parent, false);
                    vh = new LimitViewHolder((LinearLayout) v);
                    break;
            }
            return vh;
        }
        
        // Provide easy access to the list items
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder myVH, int position) {
            int itemViewType = getItemViewType(position);
            
            if (itemViewType == ItemViewType.search_button.ordinal()) {
	            ButtonViewHolder bvh = (ButtonViewHolder) myVH;
	            // Remembers this button so setSearchButtonEnabled can reach it; a later bind
	            // replaces it.
	            super.setSearchB(bvh.getSearchButton());
            } else if (itemViewType == ItemViewType.history_button.ordinal()) {
	            // the history button is not tracked as the search button
            } else if (itemViewType == ItemViewType.limit.ordinal()) {
            	LimitViewHolder limitVH = (LimitViewHolder) myVH;
                // Stays null unless the position is one of the five limits, which keeps any other
                // position out of lvhArr.
                CharSequence [] choices = null;
                if (position == limPosFullText) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_no_limit), getString(R.string.medl_choice_full_text_only), getString(R.string.medl_choice_free_full_text_only)};
                    // Each bind sets the row back to choice 0 and installs the labels and values
                    // that getValue reads, so a restored choice shows only if setLimitVal runs
                    // after the bind.
                    limitVH.setStrings(getString(R.string.medl_limit_full_text), choices, MedlSearchFrag.ftVals, 0);
                } else if (position == limPosLanguage) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_all), getString(R.string.medl_choice_english)};
                    limitVH.setStrings(getString(R.string.medl_limit_language), choices, MedlSearchFrag.languageVals, 0);
                } else if (position == limPosSubject) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_all), getString(R.string.medl_choice_humans_only)};
                    limitVH.setStrings(getString(R.string.medl_limit_subject), choices, MedlSearchFrag.meshVals, 0);
                    
                } else if (position == limPosPubType) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_all), getString(R.string.medl_choice_journal_article), getString(R.string.medl_choice_case_reports), getString(R.string.medl_choice_clinical_trial), getString(R.string.medl_choice_randomized_controlled_trial), getString(R.string.medl_choice_controlled_clinical_trial), getString(R.string.medl_choice_meta_analysis), getString(R.string.medl_choice_review), getString(R.string.medl_choice_practice_guideline), getString(R.string.medl_choice_systematic_review), getString(R.string.medl_choice_cpc), getString(R.string.medl_choice_editorial), getString(R.string.medl_choice_letter), getString(R.string.medl_choice_news)};
                    limitVH.setStrings(getString(R.string.medl_limit_pub_type), choices, MedlSearchFrag.pubtypeVals, 0);
                    
                } else if (position == limPosPubDate) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_no_limit), getString(R.string.medl_choice_30_days), getString(R.string.medl_choice_60_days), getString(R.string.medl_choice_90_days), getString(R.string.medl_choice_180_days), getString(R.string.medl_choice_1_year), getString(R.string.medl_choice_2_years), getString(R.string.medl_choice_5_years), getString(R.string.medl_choice_10_years)};
                    limitVH.setStrings(getString(R.string.medl_limit_pub_date), choices, MedlSearchFrag.pubdateVals, 0);
                }
                if (choices != null) {
                	// The position is used directly as the lvhArr index, matching the index order
                	// populateFields uses for classic searches.
                	putLimit(position, limitVH);
                }
            }
        }

        @Override
        public int getItemCount() {
            return numListItems;
        }
    }

    
    /**
     * Clinical layout with ten rows: filters header, category, emphasis, padding, limits header,
     * full text, language, padding, search button and history button. Only four rows are limits,
     * and they are filed in lvhArr in a compact order rather than by position.
     */
    private class ClinicalSearchLimitsAdapter extends SearchLimitsAdapter {
        // category, emphasis, etc. here are lvhArr.get(0), lvhArr.get(1), etc.
        private int numListItems = 10;
        
        // search and limit button positions
        private int categoryPos = 1;
        private int emphasisPos = 2;
        private int ftPos = 5;
        private int langPos = 6;
        private int headerPadding = 3;
        private int limitsHeaderPos = 4;
        private int buttonPadding = 7;
        private int searchButtonPosition = 8;
        private int historyButtonPosition = 9;
        
        public ClinicalSearchLimitsAdapter() {}
        
        @Override
        public int getItemViewType(int position) {
            // Row 0 is the filters header, checked by literal value; every unlisted position (1,
            // 2, 5, 6) is a limit.
            if (position == 0) {
                return ItemViewType.filters_header.ordinal();
            } else if (position == headerPadding) {
                return ItemViewType.header_padding.ordinal();
            } else if (position == limitsHeaderPos) {
                return ItemViewType.limits_header.ordinal();
            } else if (position == buttonPadding) {
                return ItemViewType.button_padding.ordinal();
            } else if (position == searchButtonPosition) {
                return ItemViewType.search_button.ordinal();
            } else if (position == historyButtonPosition) {
                return ItemViewType.history_button.ordinal();
            } else {
                return ItemViewType.limit.ordinal();
            }
        }
        
        // Provides easy creation of viewHolders
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v;
            RecyclerView.ViewHolder vh;
            TextView tv;
            ItemViewType vtype = ItemViewType.values()[viewType];
            
            switch (vtype) {
                case header_padding:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_header_padding_v, parent, false);
                    vh = new HeaderViewHolder(v);
                    break;
                case button_padding:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_button_padding_v, parent, false);
                    vh = new HeaderViewHolder(v);
                    break;
                case filters_header:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new HeaderViewHolder((TextView) v, R.string.filters);
                    break;
                case limits_header:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_header_tv, parent, false);
                    vh = new HeaderViewHolder((TextView) v, R.string.limits);
                    break;
                case search_button:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.blue_b_for_medl, parent, false);
                    tv = v.findViewById(R.id.tv);
                    tv.setText(R.string.search_all_caps);
                    vh = new ButtonViewHolder((RelativeLayout) v, ItemViewType.search_button);
                    break;
                case history_button:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_history_b, parent, false);
                    vh = new ButtonViewHolder((RelativeLayout) v, ItemViewType.history_button);
                    break;
                default:
                    v = LayoutInflater.from(parent.getContext()). inflate(R.layout.medl_search_limit_ll, parent, false);
                    vh = new LimitViewHolder((LinearLayout) v);
                    break;
            }
            return vh;
        }

        // Provide easy access to the list items
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder myVH, int position) {
            int itemViewType = getItemViewType(position);
            
            if (itemViewType == ItemViewType.search_button.ordinal()) {
                // Unlike the classic adapter, the history row falls through here with nothing to
                // bind.
                super.setSearchB(((ButtonViewHolder) myVH).getSearchButton());
            } else if (itemViewType == ItemViewType.limit.ordinal()) {
                LimitViewHolder limitVH = (LimitViewHolder) myVH;

                CharSequence [] choices = null;
                if (position == ftPos) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_no_limit), getString(R.string.medl_choice_full_text_only), getString(R.string.medl_choice_free_full_text_only)};
                    limitVH.setStrings(getString(R.string.medl_limit_full_text), choices, MedlSearchFrag.ftVals, 0);
                } else if (position == langPos) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_all), getString(R.string.medl_choice_english)};
                    limitVH.setStrings(getString(R.string.medl_limit_language), choices, MedlSearchFrag.languageVals, 0);
                } else if (position == categoryPos) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_therapy), getString(R.string.medl_choice_diagnosis), getString(R.string.medl_choice_etiology), getString(R.string.medl_choice_prognosis), getString(R.string.medl_choice_clinical_prediction_guides)};
                    limitVH.setStrings(getString(R.string.medl_limit_category), choices, MedlSearchFrag.categoryVals, 0);
                } else if (position == emphasisPos) {
                    choices = new CharSequence[]{getString(R.string.medl_choice_precision), getString(R.string.medl_choice_completeness)};
                    limitVH.setStrings(getString(R.string.medl_limit_emphasis), choices, MedlSearchFrag.emphasisVals, 0);
                } 
                if (choices != null) {
                	// Maps list positions to compact indexes: category 1 to 0, emphasis 2 to 1,
                	// full text 5 to 2, language 6 to 3. This is the order populateFields uses for
                	// clinical searches and the order the pairs take in getSearchData.
                	putLimit(position == categoryPos ? 0 : position == emphasisPos ? 1 : position == ftPos ? 2 : 3, limitVH);
                }
            }
        }

        
        @Override
        public int getItemCount() {
            return numListItems;
        }
    }

    

    /**
     * One limit row: shows the limit name and the label of the current choice, and maps that
     * choice to a query pair through the parallel values array. choices and values stay null until
     * setStrings runs.
     */
    public class LimitViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener{
        private TextView limitNameTV;
        private TextView limitValueTV;
        
        private CharSequence [] choices = null;
        private String [] values = null;
        private int curChoice = 0;
        
        public LimitViewHolder(LinearLayout v) {
            super(v);
            limitNameTV = v.findViewById(R.id.limit_name_tv);
            limitValueTV = v.findViewById(R.id.limit_value_tv);
            v.setOnClickListener(this);
        }
        /**
         * choices1 and values1 must be parallel arrays of the same length, and defaultChoice must
         * be a valid index into both.
         */
        public void setStrings(String limitName, CharSequence [] choices1, String [] values1, int defaultChoice) {
            limitNameTV.setText(limitName);
            limitValueTV.setText(choices1[defaultChoice]);
            choices = choices1;
            values = values1;
            curChoice = defaultChoice;
        }
        public void setChoice (int choice) {
            if (choice >= 0 && choice < choices.length) {
                curChoice = choice;
                limitValueTV.setText(choices[curChoice]);
            }
        }
        
        @Override
        public void onClick(View view) {
            // Builds a new dialog on each click with the current choice pre-checked; picking an
            // item updates the row and closes the dialog at once, with no confirm button.
            AlertDialog.Builder builder1 = new AlertDialog.Builder(getContext());
            builder1.setSingleChoiceItems(choices, curChoice, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setChoice(which);
                    dialog.dismiss();
                }
            });
            builder1.setTitle(limitNameTV.getText());
            AlertDialog dialog1 = builder1.create();
            dialog1.show();
        }
        public String getName() {
            return limitNameTV.getText().toString();
        }
        /**
         * Returns null only before setStrings has supplied values; otherwise the pair string for
         * the current choice, such as "FT=t" for choice 1 of the full-text row.
         */
        public String getValue() {
            String value = null;
            if (values != null) {
                value = values[curChoice];
            }
            return value;
        }
    }
    
    /**
     * Creates a SearchData object from the quick find text, the search type and the selected limit choices.
     * @return {@link SearchData}
     */
    public static SearchData getSearchData(String quickFindText, String searchTypeStr, ArrayList <LimitViewHolder> lvhArr)  {
        
        // A null list is allowed and yields only the two fixed pairs, which
        // openMedlActivityWithSearchStr relies on.
        if (lvhArr == null) {
            lvhArr = new ArrayList<LimitViewHolder>(); 
        }

        // One pair per lvhArr slot after the search type and the text; for a classic list of five
        // limits that is 7 entries.
        int numPairs = 2 + lvhArr.size();
        String [] keyArr = new String[numPairs];
        String [] valArr = new String[numPairs];

        keyArr[0] = "st";
        valArr[0] = searchTypeStr;

        // Only the type string "C" sends the text as a subject; every other type, including "M",
        // sends it as keywords.
        keyArr[1] = searchTypeStr.equals("C") ? "subject" : "keywords";
        valArr[1] = quickFindText;

        for (int i = 2; i < numPairs; i++) {
            LimitViewHolder lvh = lvhArr.get(i- 2);
            // A null slot or a holder without values leaves both entries of that pair null.
            if(lvh != null && lvh.getValue() != null) {
                // Splits "pubtype=Case+Reports" into key "pubtype" and value "Case+Reports"; the
                // empty no-limit value splits into one part, so it yields an empty key and value.
                String [] vsArr = lvh.getValue().split("=");
                keyArr[i] = (vsArr.length == 2) ? vsArr[0] : "";
                valArr[i] = (vsArr.length == 2) ? vsArr[1] : "";
            }
        }
        
        SearchData searchData = new SearchData(keyArr, valArr, 0);
        return searchData;
    }
    
    /**
     * Opens the MEDLINE screen for a plain text search of type "M" with no limits, and does
     * nothing when the Medline category reports that it is disabled.
     */
    public static void openMedlActivityWithSearchStr (Activity activity, String searchStr) {
        MedlineCategory medlCat = new MedlineCategory(activity);

        if(medlCat.getMedlineEnabled()) {
            SearchData searchData = getSearchData(searchStr, "M", null);

            if(searchData != null) {
                UBActivity.openMedlineActivity(activity, medlCat, searchData);
            }
        }
    }
    
    /**
     * Returns the index of the longest non-empty entry of vals that occurs in str, or 0 when none
     * does. For str "pubdate=3650" against pubdateVals, both "pubdate=365" at 5 and "pubdate=3650"
     * at 8 match, and the longer wins, giving 8; taking the longest keeps a shorter value from
     * matching inside a longer one.
     */
    public static int getValNum (String str, String [] vals) {
        int numChoices = vals.length;
        int best = 0;
		for (int i = 0; i < numChoices; i++) {
		    if (vals[i] != null && !vals[i].isEmpty() && str.contains(vals[i])
		            && (best == 0 || vals[i].length() > vals[best].length())) {
		        best = i;
		    }
		}
		return best;
	}
    
    /**
     * searchType 0 restores the five classic limits and 1 the four clinical limits, using the same
     * lvhArr indexes the adapters file holders under; any other value changes nothing. Rows not
     * yet bound are skipped by setLimitVal.
     */
    public void populateFields(int searchType, SearchData searchData) {
        String paramsStr = searchData.getParamsString();
        if (searchType == 0) {
        	// Full text is tested with contains in a fixed order rather than through getValNum;
        	// when neither pair is present the row is set back to no limit.
        	if (paramsStr.contains(MedlSearchFrag.ftVals[1])) {
				sla.setLimitVal(0,1);
			} else if (paramsStr.contains(MedlSearchFrag.ftVals[2])) {
				sla.setLimitVal(0,2);
		    } else {
				sla.setLimitVal(0,0);
			}
            // for limits 1-4: 0 is no limit, while a positive value is
            // the index of the item selected in the relevant array
			sla.setLimitVal(1,getValNum(paramsStr, MedlSearchFrag.languageVals));
			sla.setLimitVal(2,getValNum(paramsStr, MedlSearchFrag.meshVals));
			sla.setLimitVal(3,getValNum(paramsStr, MedlSearchFrag.pubtypeVals));
			sla.setLimitVal(4,getValNum(paramsStr, MedlSearchFrag.pubdateVals));
        }
		else if (searchType == 1) { // clinical
			// clinical: category, emphasis, full text, language
			sla.setLimitVal(0, getValNum(paramsStr, MedlSearchFrag.categoryVals));
			sla.setLimitVal(1, getValNum(paramsStr, MedlSearchFrag.emphasisVals));
			if (paramsStr.contains(MedlSearchFrag.ftVals[1])) {
				sla.setLimitVal(2, 1);
			} else if (paramsStr.contains(MedlSearchFrag.ftVals[2])) {
				sla.setLimitVal(2, 2);
		    }
			else {
				sla.setLimitVal(2, 0);
			}
			sla.setLimitVal(3, getValNum(paramsStr, MedlSearchFrag.languageVals));
		}
    }

    /**
     * Forwards to the host only while the fragment is attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    
    

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast when the host cannot receive interaction events.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropped so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
