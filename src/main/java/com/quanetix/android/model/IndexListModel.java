/*
 * Turns the tabs of a category's index, read through IndexManager, into rows for an Android list,
 * and implements SectionIndexer so alphabetical indexes can fast-scroll. init reads the indexes
 * and shows tab 0. setIndexNode switches tabs, and enterSubIndex and exitSubIndex move into and
 * out of sub indexes. All of these go through setPalmIndex, which refreshes the sections, the exam
 * progress map and the style map for the newly shown index. getView builds each row from the
 * current index, choosing an icon, exam progress badges and selected styling. For drug interaction
 * categories, runInteractions queries the current index with the chosen entries and keeps an HTML
 * table for getInteractionHTML.
 */
package com.quanetix.android.model;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.exams.Exam;
import com.quanetix.android.exams.ExamProg;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexSection;
import com.quanetix.android.resource.DrugInteraction;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Stack;
import java.util.Vector;

/**
 * Model for the IndexListView and interface to the Index class
 * Offers methods for the index list to support paging through the index
 * and building html to display interaction results
 *
 */
public class IndexListModel extends ListModel implements SectionIndexer {

    /**
     * Row background colours for significance levels 1 to 5, chosen by getColorString when
     * building the interaction table.
     */
    private static final String SIGNIF_LEVEL_1_COLOR_STR  = "#cc0033";
    private static final String SIGNIF_LEVEL_2_COLOR_STR  = "#D16405";
    private static final String SIGNIF_LEVEL_3_COLOR_STR = "#fff0ba";
    private static final String SIGNIF_LEVEL_4_COLOR_STR = "#ADC1D6";
    private static final String SIGNIF_LEVEL_5_COLOR_STR = "#DADAD4";
    /**
     * Static, so one count is shared by every instance; each interaction run resets it to 0 and
     * then sets it to the number of results.
     */
    private static int numInteractions = 0;
    private ContentCategory category;

    /**
     * Tab number of the current top-level index; setSections passes it to the sections helper, so
     * it must be set before setPalmIndex runs.
     */
    private int m_curIndexNode;
    /**
     * Index currently shown, either a tab's index or a sub index below it; it stays null only if
     * IndexManager gave no index for tab 0, and then getCount is 0 and getItem returns
     * placeholders.
     */
    private Index m_palmIndex;
    private IndexManager m_indexManager;

        private Activity activity;
    private String interactionHTML = null;
        private ArrayList<IndexSection> indexSections = new ArrayList<IndexSection>();	// indexSections is the array of indexSections elements for fast indexing
        /**
         * One selected row position per index level, with the current level on top and -1 meaning
         * no selection; enterSubIndex pushes, exitSubIndex pops and setCurSelectedItem replaces
         * the top.
         */
        private Stack<Integer> curSelectedItems = new Stack<Integer>();
    private boolean isMultiChoiceList = false;
    /**
     * Loaded on the first icon lookup and reused afterwards; it stays null and is retried if no
     * bundle was obtained.
     */
    private ResourceBundle iconResBundle = null;
    /**
     * Exam progress keyed by entry id; it may be null, and getView then treats every entry as
     * having no progress.
     */
    private HashMap<Integer, ExamProg> examProgMap = null;

    /**************************************************************************
     * Constructor that reads the indexes of the category and shows the first one
     * @param activity
     * @param category
     */
    public IndexListModel(Activity activity, ContentCategory category) {
            init(activity, category, false);
    }

    public IndexListModel(Activity activity, ContentCategory category, boolean isMultiChoiceList) {
        init(activity, category, isMultiChoiceList);
    }

    /**
     * m_curIndexNode is set before setPalmIndex because setSections reads it when the first index
     * is alphabetical.
     */
    private void init(Activity activity, ContentCategory category, boolean isMultiChoiceList) {
            this.category = category;
        this.isMultiChoiceList = isMultiChoiceList;
            this.activity = activity;
            m_indexManager = new IndexManager();
            String creatorId = PropsLoader.getCreatorId(activity);
            // The flag tells the manager whether this category holds drug interactions.
            m_indexManager.read(activity, category.getName(), category instanceof DrugInteractionsCategory, creatorId);
            m_curIndexNode = 0;
            setPalmIndex(m_indexManager.getIndex(0));
    }

    /**
    * Used for interface to List and in scrolling
    * @return the num entries in this list
    */
    public int getCount() {
    	return m_palmIndex == null ? 0 : m_palmIndex.getSize();
    }

    /**
    * Used to present each item in the List
    * @return the entry at position in this list
    */
    public Object getItem(int position) {
        // Placeholder entries are returned instead of null, so getView can always call getters on
        // the result.
        if(m_palmIndex == null)
            return new IndexEntry("null index");
        IndexEntry ie = m_palmIndex.getItem(activity, category, position);
        return (ie == null ? new IndexEntry("null entry") : ie);
    }

    /**
     * Get the index entry based on code
     * @param code
     * @return
     */
    public IndexEntry getIEFromCode(int code) {
        if(m_palmIndex == null)
            return new IndexEntry("null index");
        IndexEntry ie = m_palmIndex.getEntryFromCode(code);
        return (ie == null ? new IndexEntry("null entry") : ie);
    }
    /**************************************************************************
     * Getters and Setters
     */
    private Index getPalmIndex() { return m_palmIndex; }
    /**
     * A null index is ignored and the previous index stays shown. Sections are rebuilt only for
     * alphabetical indexes; otherwise indexSections keeps its earlier contents.
     */
    private void setPalmIndex(Index palmIndex) {
            if(palmIndex != null) {
                m_palmIndex = palmIndex;
        if (m_palmIndex.isAlphabetical())
                    setSections();
            // Passes false here where reset passes true for the same two loads.
            examProgMap = m_palmIndex.getExamProgMap(activity, category, false);
            m_palmIndex.loadStyleMap(activity, category, false);
            }
    }

        /*
         * Fills indexSections through the sections database helper
         */
        private void setSections() {
            SectionsDBOpenHelper sectionsDBOpenHelper = new SectionsDBOpenHelper(activity, null);
            sectionsDBOpenHelper.setSections(activity, indexSections, category.getCatCode(), m_curIndexNode, category.getVersion(), m_palmIndex);
        }

    public Object[] getSections() { return indexSections.toArray();	}

        /**
         * A section index outside the list falls back to position 0 when there are no sections, or
         * else to the last section's start; for example, with 3 sections a request for 5 returns
         * the start of section 2.
         */
        public int getPositionForSection(int sectionIndex) {
            try {
            return (indexSections.get(sectionIndex).position);
            } catch (IndexOutOfBoundsException ex) {
                if (indexSections.size()==0) return 0;
                return (indexSections.get(indexSections.size()-1).position);
            }
        }

        /**
         * Scans forward past any section that starts after position, or whose next section starts
         * at or before it, and stops at the last section starting at or before position. With
         * starts 0, 10, 25 and position 12, it moves from 0 to 1, then stops because 25 is after
         * 12, and returns 1. It returns 0 for an empty list, and the section count when position
         * precedes every start.
         */
        public int getSectionForPosition(int position) {
            int sectionIndex = 0;
        while (sectionIndex < indexSections.size() &&
                (   indexSections.get(sectionIndex).position > position
                    || sectionIndex < indexSections.size()-1 && indexSections.get(sectionIndex+1).position <= position
                )
              )
        {
                sectionIndex++;
        }
            return sectionIndex;
    }

    /*
         * Called by the IndexListView to create a view for the list item
         */
        public View getView(final int position, View convertView, ViewGroup parent) {
            // getRelativeLayout receives convertView so the list can recycle row views.
            RelativeLayout ll = getRelativeLayout(activity, convertView, R.layout.index_list_item_rl);
            IndexEntry ie = (IndexEntry) getItem(position);
            // Entries of type 2 are treated as tests, which picks the test icon and allows
            // progress badges.
            boolean isTest = (ie.getCatindType()==2);
            String styleId = ie.getStyleId();
        // An icon from the resource bundle takes precedence and sets icon_id to -1. Otherwise a
        // sub index gets the expand icon, a multi-choice list gets a check icon that follows the
        // ListView's checked state, and other entries get the test or file icon.
        BitmapDrawable icon = (ie.hasImageName() ? getResBundleIconData("" + ie.getCatCode(), ie.getImageName()) : null);
        int icon_id = (icon == null ?
            (ie.isSubindex() ?
                    R.drawable.index_expand :
                (isMultiChoiceList ?
                    (parent instanceof ListView && ((ListView)parent).isItemChecked(position) ?
                     R.drawable.check_on : R.drawable.check_off) :
                    (isTest ?    R.drawable.index_test : R.drawable.index_file))) :
            -1);

            // Only the top of the stack applies, so the highlight belongs to the current index
            // level.
            int selectedItem = (curSelectedItems.size()>0 ? curSelectedItems.peek().intValue() : -1);
            int ieId = ie.getId();
        // Both percents are -1 when the entry has no progress record, which hides the badges
        // below.
        float studyPercent = (examProgMap != null && examProgMap.containsKey(ieId) ?
                    examProgMap.get(ieId).getStudyPercent() : -1f);
        float testPercent = (examProgMap != null && examProgMap.containsKey(ieId) ?
                        examProgMap.get(ieId).getTestPerent() : -1f);

        LinearLayout examProgressLL = (LinearLayout) ll.findViewById(R.id.exam_progress_ll);
        // The badge row shows only for tests with some progress above 0, and each badge only when
        // its own percent is above 0; for example, study 40 and test 0 shows only the study badge.
        if(!isTest || (studyPercent <= 0 && testPercent <= 0)) {
            examProgressLL.setVisibility(View.GONE);
        } else {
            examProgressLL.setVisibility(View.VISIBLE);
            FrameLayout studyPercentFL = (FrameLayout) examProgressLL.findViewById(R.id.study_percent_fl);
            TextView studyPercentTV = (TextView) examProgressLL.findViewById(R.id.study_percent_tv);
            if (studyPercent>0) {
                studyPercentFL.setVisibility(View.VISIBLE);
                studyPercentTV.setText(Exam.formatInt(studyPercent) + "%");
            } else
                studyPercentFL.setVisibility(View.GONE);
            FrameLayout testPercentFL = (FrameLayout) examProgressLL.findViewById(R.id.test_percent_fl);
            TextView testPercentTV = (TextView) examProgressLL.findViewById(R.id.test_percent_tv);
            if (testPercent>0) {
                testPercentFL.setVisibility(View.VISIBLE);
                testPercentTV.setText(Exam.formatInt(testPercent) + "%");
            } else
                testPercentFL.setVisibility(View.GONE);
        }
            TextView listItemTV = (TextView)ll.findViewById(R.id.index_list_item_tv);
        // ie is never null here, because getItem substitutes placeholder entries.
        listItemTV.setText((ie != null ? ie.getName() : ""));
        ImageView iconIV = (ImageView) ll.findViewById(R.id.index_list_item_iv);
        if(icon != null)
            iconIV.setImageDrawable(icon);
        else if(icon_id != -1)
            iconIV.setImageResource(icon_id);
            // The row that matches the selected position gets the selected gradient and the
            // selected flag, and the rest get the normal gradient.
            IndexNodeModel.setIndexStyleValues(styleId, m_palmIndex, (ViewGroup) ll.findViewById(R.id.index_list_item_rl),
                                                                                                            listItemTV, (ViewGroup) ll.findViewById(R.id.icon_rl),
                                                                                           (position==selectedItem ? R.drawable.list_selector_selected_grad : R.drawable.list_selector_normal_grad),
                                                                                                            (position==selectedItem));
        return ll;
    }

    /**
     * The bundle id is read as an int from the blob of the resource record found for this category
     * name and the "TIB" extra; without a record, bundle 0 is used. The lookup first tries a
     * category image under catCode, then an app-wide image with ".bmp" appended. A failed decode
     * is printed and null is returned, so getView falls back to a drawable resource.
     */
    private BitmapDrawable getResBundleIconData(String catCode, String listIcon) {
        if(iconResBundle == null) {
            ResourceRec resRec = ResourceDB.getResourceDB(activity).getResourceByExtra(activity, category.getName(), "TIB");
            if(resRec != null) {
                int iconResId = resRec.getBlobAsInt();
                iconResBundle = ResourceBundle.getResourceBundle(activity, iconResId);
            } else
                iconResBundle = ResourceBundle.getResourceBundle(activity, 0);
        }
        if(iconResBundle != null) {
            ContentImage bi = iconResBundle.createImage(activity, "cat", catCode, listIcon, null);
            if(bi == null)
                bi = iconResBundle.createImage(activity, "app", null, listIcon + ".bmp", null);
            if(bi != null)
                try {
                    return bi.getBitmapDrawable(activity);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
        return null;
    }

        /**
         * Replaces the current level's selection; -1 clears it by popping without pushing, and on
         * an empty stack a position is simply pushed.
         */
        public void setCurSelectedItem(int position) {
            if(curSelectedItems.size() > 0)
                curSelectedItems.pop();
            if(position != -1)
                curSelectedItems.push(position);
        }

       /*
         * The user has selected this tab and so
         * show the index of that tab
         */
        public void setIndexNode(int indexTabSelected) {
            // Tabs beyond the manager's count are ignored, leaving the current index as it is.
            if(indexTabSelected >= m_indexManager.getNumberOfTabs())
            return;
        m_curIndexNode = indexTabSelected;
            setPalmIndex(m_indexManager.getIndex(indexTabSelected));
        }

        /**
         * If the user has selected a menu item that has a sub index, then retrieve that subindex
         * and set the new palm index to the child index
         * @param ie
         */
        public void enterSubIndex(IndexEntry ie) {
            // -1 is pushed so the sub index opens with no row highlighted, while the parent's
            // selection stays below it for exitSubIndex.
            setPalmIndex(getPalmIndex().getSubIndex(ie, 0));
            curSelectedItems.push(-1);
    }

        /**
         * Go back to the parent index and drop the selection kept for the sub index
         */
        public void exitSubIndex() {
        // Popping drops the sub index's selection and exposes the parent level's selection again.
        setPalmIndex(getPalmIndex().getParent());
            if(curSelectedItems.size()>0)
                curSelectedItems.pop();
    }

        public boolean isAlphabetical() {
            return (m_palmIndex == null ? false : m_palmIndex.isAlphabetical());
    }

    /**
     * Using the characters in match, search the current index for an entry that starts with those characters
     * @param match
     * @return the position of the entry which starts with match, or -1 if the index is null
     */
    public int findEntry(String match) {
        // Searches with the second argument set to false.
        return (m_palmIndex == null ? -1 : m_palmIndex.findEntry(match, false));
    }

    /**
     * Reloads the progress and style maps with the true flag, then notifies the list so visible
     * rows redraw with the new values.
     */
    public void reset() {
        if(m_palmIndex != null) {
            examProgMap = m_palmIndex.getExamProgMap(activity, category, true);
            m_palmIndex.loadStyleMap(activity, category, true);
            notifyDataSetChanged();
        }
    }

/**************************************************************************
* Code to handle interactions within the Master Index
*
*
 */

    public boolean getIsInteraction() {
        return(category instanceof DrugInteractionsCategory);
    }

    /**
     * Levels outside 1 to 5 give null.
     */
    private String getColorString(int signif) {
        switch(signif) {
            case 1:	return SIGNIF_LEVEL_1_COLOR_STR;
            case 2: return SIGNIF_LEVEL_2_COLOR_STR;
            case 3: return SIGNIF_LEVEL_3_COLOR_STR;
            case 4: return SIGNIF_LEVEL_4_COLOR_STR;
            case 5: return SIGNIF_LEVEL_5_COLOR_STR;
        }
        return null;
    }

    /**
     * Interactions tab only: run the selected items against the index of interactions
     * @param items of interactions selected by the user by clicking in the list from the master index
     * @return the number of interactions found
     */

    public int runInteractions(HashSet<IndexEntry> items) {
        // Both are cleared first, so a run on a null index or a non-interaction category leaves
        // the HTML null and returns 0.
        interactionHTML = null;
        numInteractions = 0;
        if(m_palmIndex != null && getIsInteraction()) {
            Vector<DrugInteraction> queryResults = m_palmIndex.runInteractions(items);
            if(queryResults.size() > 0) {
                // The $HEIGHT$ and $STYLE$ tokens stay in the markup as literal text.
                interactionHTML = "<html><STYLE TYPE='text/css'><!--BODY{font-size:$HEIGHT$px;}--></STYLE><body leftMargin='5' topMargin='2' rightMargin='5'><font face='$STYLE$'><p/><p/><table width='100%' border='1' cellpadding='10'>";
                interactionHTML += "<tr><td>Interactions</td><td>Severity</td><tr>";
                for(int i = 0; i < queryResults.size(); i++) {
                    DrugInteraction ie = queryResults.elementAt(i);
                    // Each result row carries the significance colour, both drug names, an "ap:"
                    // link built from the code (code 123 gives ap:123-0-0) showing the category's
                    // title for that record, and the significance number.
                    interactionHTML += "<tr bgcolor='";
                    interactionHTML += getColorString(ie.getSignif());
                    interactionHTML += "'><td><b>";
                    interactionHTML += ie.getDrugAName() + " + " + ie.getDrugBName();
                    interactionHTML += "</b><br/><a href='ap:" + ie.getCode() + "-0-0'>";
                    // Level 1 rows use white link text and every other level uses black.
                    interactionHTML += "<font color=\"" + (ie.getSignif()==1 ? "white" : "black") + "\">" + category.getTitleFromRecordId(activity, ie.getCode());
                    interactionHTML += "</font></a></td><td align='center'><b>";
                    interactionHTML +=  ie.getSignif();
                    interactionHTML += "</b></td></tr>";
                }
                interactionHTML += "</table></font></body></html>";
            } else
                interactionHTML = "<html><font face=\"san-serif\"><body><b>Interactions:</b></body></font></html>";
            numInteractions = queryResults.size();
        }
        return numInteractions;
    }

    /**
     * Returns the raw results without building HTML; the stored HTML and count are cleared anyway,
     * and null is returned when the index is null or the category is not an interaction category.
     */
    public Vector<DrugInteraction> runInteractionsNoHTML(HashSet<IndexEntry> items) {
        interactionHTML = null;
        numInteractions = 0;
        return(m_palmIndex != null && getIsInteraction() ? m_palmIndex.runInteractions(items) : null);
    }

    /**
     * Get the html produced from running the interactions
     * This comes from the last run of the interactions
     * @return htmlText from the last set of interactions
     */
    public String getInteractionHTML() { return interactionHTML; }
    public void clearInteractions() {interactionHTML = null;}


    /**
     * Get the current category
     * @return category
     */
    public ContentCategory getCategory() { return category; }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the item id.
        return position;
    }

    /**
     * Get the name of the current index
     * @return curIndexName or "" if the index is null
     */
    public String getCurIndexName() {
        // Gives "" when no index is shown.
        return (m_palmIndex == null ? "" : m_palmIndex.getName());
    }
}
