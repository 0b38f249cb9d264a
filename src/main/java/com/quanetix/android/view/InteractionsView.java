/*
 * A ViewFlipper with two pages: a picker list of index entries (child 0) and a list of the chosen
 * drugs and their interactions (child 1). Tapping a picker row adds or removes that entry in the
 * shared DrugsListModel and refreshes the button that shows the interaction count and flips to the
 * second page. On the second page, tapping an interaction row posts its URL to drugPairHandler,
 * and tapping a drug row removes it and unchecks it in the picker. The showingDrugsView flag
 * tracks the visible page and sets the slide direction for both showNext and goBack.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.model.DrugsListModel;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.utility.CatIconTouchListener;

public class InteractionsView extends ViewFlipper {

    private RelativeLayout drugsView;
    private RelativeLayout interactionsView;
    private DrugsListModel drugsListModel;
    private TransitionDrawable headerFlash;
    private ListView drugListView;

    /**
     * Interaction count from the last button refresh; the header flashes only when the new count
     * is higher than this.
     */
    private int previousNumInts;

    private UBActivity activity;

    private String catName = "";
    
    /**
     * True while child 0 is shown; flipListener clears it, goBack sets it, and setUpAnimations and
     * canGoBack read it.
     */
    boolean showingDrugsView = true;


    /**
     * Static, so all instances share it: once the toast has shown, it stays hidden until some
     * instance sees zero interactions again.
     */
    private static boolean interactionFoundMessageShown;

    private EditText curJumpToET = null;

    public InteractionsView(final UBActivity activity,
            DrugInteractionsCategory category, Handler drugPairHandler, OnClickListener clearListener, final Handler goHomeHandler) {

    super(activity);
    this.activity = activity;
    
    drugsView = (RelativeLayout) activity.getLayoutInflater().inflate(
	    R.layout.drugs_list_group, null);

	    interactionsView = (RelativeLayout) activity
	    .getLayoutInflater()
	    .inflate(R.layout.interactions_view_group,
		    null);
	    
    // Created lazily in updateShowInteractionsButton the first time the interaction count rises.
    headerFlash = null;

    drugListView = ((ListView) drugsView.findViewById(R.id.drugs_list_view));

    drugsListModel = new DrugsListModel(activity, category);
    
    final IndexListModel indexListModel = new IndexListModel(activity, category, true);
    drugListView.setAdapter(indexListModel);
    drugListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		    // The picker row is saved on the entry so that removing it later from the interactions
		    // page can uncheck the same row.
		    IndexEntry e = (IndexEntry) indexListModel.getItem(position);
		    e.setIndexPosition(position);
		    drugsListModel.addOrRemoveDrug(e);
		    updateShowInteractionsButton();
		    indexListModel.notifyDataSetChanged();
		    // Clearing the jump-to text fires onTextChanged with an empty string, which returns at
		    // once without searching.
		    if(curJumpToET != null)
	        		curJumpToET.setText("");
	    }
	});

    // Flips to the interactions view with a slide animation
	    
	    OnClickListener flipListener = new View.OnClickListener() {

	    	        public void onClick(View v) {
	    		// Must run before showNext while showingDrugsView is still true, so the leftward
	    		// slide is chosen; the flag is flipped afterwards.
	    		setUpAnimations(activity);
	    		showNext();
	    		showingDrugsView = false;
	    	    }
	    	};

    drugListView.setDivider(getResources().getDrawable(R.drawable.list_divider));
    drugListView.setDividerHeight(1);
    drugListView.requestFocus();
    // Multiple choice keeps every picked drug checked; the interactions page unchecks a row when
    // its drug is removed there.
    drugListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

    final ListView interactionListView = (ListView) interactionsView.findViewById(R.id.interactions_list_view);

    Button b = (Button) drugsView.findViewById(R.id.interaction_show_button);
    b.setOnClickListener(flipListener);

    EditText et = (EditText) drugsView.findViewById(R.id.jump_to_edit_text);
    et.setVisibility(View.VISIBLE);
    curJumpToET = et;

    et.addTextChangedListener(new TextWatcher() {

	    private String formerJumpToText = "";
        // Saves the text as it was before the edit so a keystroke that matches nothing can be
        // undone.
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    	    formerJumpToText = s.toString();
	    }

        public void afterTextChanged(Editable s) {
	    }

	    public void onTextChanged(CharSequence s, int start, int before, int count)
        {
        String searchTerm = s.toString();
        if(searchTerm.length() <= 0)
        return;
        // A negative index means no entry matches the typed prefix.
        int index = indexListModel.findEntry(searchTerm);
        if(index < 0)
        {
		    // no match: restore the previous text
		    curJumpToET.setText(formerJumpToText);
		    // Restoring the text fires this listener again with the old text. The cursor is then
		    // moved to the end. Example: if "abc" matches but "abcx" does not, the field goes back
		    // to "abc".
		    curJumpToET.setSelection(curJumpToET.getText().length());
		}
		else
		{
	        if(drugListView != null)
	        	drugListView.setSelection(index);
		}
		  }
	});

    interactionListView.setAdapter(drugsListModel);

    interactionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    public void onItemClick(AdapterView<?> parent, View v, int position,
		    long id) {
		    // Rows in this list are either interactions, which open a detail page, or drugs, which
		    // are removed when tapped.
		    if (((IndexEntry) drugsListModel.getItem(position))
			    .getIsInteraction()) {
			IndexEntry e = (IndexEntry) drugsListModel
				.getItem(position);
			Message m = new Message();
			m.obj = e.getUrl();
			drugPairHandler.sendMessage(m);
		    } else {
			IndexEntry e = (IndexEntry) drugsListModel.getItem(position);
			// The entry is read and unchecked before removeDrug, because removing it shifts the
			// positions in drugsListModel.
			drugListView.setItemChecked(e.getIndexPosition(), false);
			drugsListModel.removeDrug(position);
			drugsListModel.notifyDataSetInvalidated();

			int numIndexEnts = drugsListModel.getNumDrugs();
			int[] idxs = new int[numIndexEnts];
			for (int i = 0; i < numIndexEnts; i++) {
			    IndexEntry entry = drugsListModel.getDrug(i);
			    idxs[i] = entry.getIndexPosition();
			}
			updateShowInteractionsButton();

		    }
	    }
	});

    TextView tv = (TextView) interactionsView.findViewById(R.id.index_title_text);
    tv.setText(category.getName());

    final CatImageCache cic = CatImageCache.getCatImageCache();
    ImageView iv = (ImageView)drugsView.findViewById(R.id.category_iv);
    iv.setOnClickListener(new View.OnClickListener() {
    	
    	@Override
    	public void onClick(View arg0) {
	    	// A null goHomeHandler makes this icon do nothing; in tab mode the listener below
	    	// replaces this one.
	    	if(goHomeHandler != null)
		    	goHomeHandler.sendEmptyMessage(0);
    	}
    	
    });
    // In tab mode both category icons become back buttons: the picker's icon finishes the activity
    // and the interactions page's icon flips back.
    if(UBActivity.getTabMode())
    {
        iv.setImageResource(R.drawable.back_button_states);
        iv.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
          	  activity.finish();
            }});
    	
    }
    else
    {
        cic.getCatIconFromName(activity, category.getName(), iv,
        false);
        iv.setOnTouchListener(new CatIconTouchListener());
    }
    	
    // The same variable is reused for the category icon on the interactions page.
    iv = (ImageView) interactionsView.findViewById(R.id.category_iv);
    if(UBActivity.getTabMode())
    {
        iv.setImageResource(R.drawable.back_button_states);
    }
    else
    {
        cic.getCatIconFromName(activity, category.getName(), iv, false);
        iv.setOnTouchListener(new CatIconTouchListener());
    }
    iv.setOnClickListener(new View.OnClickListener() {

        @Override
        public void onClick(View arg0) {
      	  goBack();
        }
    });

    // Add order fixes the picker as child 0 and the interactions page as child 1, which showNext
    // and showPrevious depend on.
    addView(drugsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));
    addView(interactionsView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
		ViewGroup.LayoutParams.FILL_PARENT));

    // With no drugs picked yet, this leaves the button disabled.
    updateShowInteractionsButton();
}

    
    

    /**
     * Picks the slide direction from the page being left: leaving the picker slides left, and
     * returning to it slides right.
     */
    private void setUpAnimations(Context c)
    {
    	    if(showingDrugsView)
    	    {
    			setInAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftin));
    			setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.slideleftout));
    	    }
    	    else
    	    {
        		setInAnimation(AnimationUtils.loadAnimation(c, R.anim.sliderightin));
        			setOutAnimation(AnimationUtils.loadAnimation(c, R.anim.sliderightout));
    	    }
    }
    
    /**
     * Labels the button "N interaction(s)", or the no-interactions text when N is 0, and enables
     * it only when at least one drug is picked. Example: 1 gives "1 " plus the singular string,
     * and 3 gives "3 " plus the plural. The toast appears once per run of non-zero counts. A rise
     * such as 1 to 2 flashes the header, while a drop such as 2 to 1 only updates previousNumInts.
     */
    private void updateShowInteractionsButton() {

	
	int numInts = drugsListModel.getNumInteractions();
	// findViewById searches both pages; the button lives in the picker layout.
	Button showIntsButton = (Button) findViewById(R.id.interaction_show_button);
	if (numInts == 0)
	    showIntsButton.setText(R.string.nointeractions);
	else
	    showIntsButton.setText(""
		    + numInts
		    + " "
		    + (numInts == 1 ? activity.getString(R.string.interaction)
			    : activity.getString(R.string.interactions)));
	showIntsButton.setEnabled(drugsListModel.getNumDrugs() > 0);

	if (numInts > 0) {
	    if (!interactionFoundMessageShown) {
		interactionFoundMessageShown = true;
		Toast
			.makeText(
				activity,
				numInts == 1 ? "An interaction has been found."
					: "Interactions have been found.",
				Toast.LENGTH_LONG).show();
	    }

	    if (numInts > previousNumInts) {
		if (headerFlash == null) {
		    RelativeLayout headerLayout = (RelativeLayout) drugsView
		    .findViewById(R.id.drugs_list_button_layout);
		    headerLayout
			    .setBackgroundResource(R.drawable.interactions_flash);
		    // The layout background comes from the flash resource and is cast to
		    // TransitionDrawable, then reused for later flashes.
		    headerFlash = (TransitionDrawable) headerLayout
			    .getBackground();
		}
		headerFlash.startTransition(500);
	    }
	    previousNumInts = numInts;
	} else {
	    interactionFoundMessageShown = false;
	    previousNumInts = 0;
	}
    }

    /**
     * Re-enabling refreshes the button, since the drug list may have changed while this view was
     * disabled.
     */
    @Override
    public void setEnabled(boolean enabled) {
	super.setEnabled(enabled);
	if (enabled)
	    updateShowInteractionsButton();
    }

    public void update(DrugInteractionsCategory category) {
	// A category with the same name as the one already shown is left untouched.
	if (catName.equals(category.getName()))
	    return; // the correct category is displayed
	catName = category.getName();

	// keep only the drugs view and the interactions view
	while (getChildCount() > 2) {
	    removeViewAt(1);
	}

	// The item-click listeners read the drugsListModel field rather than a local copy, so they use
	// this new model from now on.
	drugsListModel = new DrugsListModel(activity, category);
	((ListView) interactionsView.findViewById(R.id.interactions_list_view)).setAdapter(drugsListModel);
	updateShowInteractionsButton();
	updateCatIcon();
    }

    /**
     * findViewById returns the first category_iv found in child order, which is the one in the
     * picker layout. It is hidden only when the app is in neither tab mode nor landscape.
     */
    public void updateCatIcon() {
	ImageView catIcon;

	catIcon = (ImageView) findViewById(R.id.category_iv);
	
	if( !UBActivity.getTabMode() && !UBActivity.isLandscape(activity))
		catIcon.setVisibility(View.GONE);
	else
		catIcon.setVisibility(View.VISIBLE);
    }

    public boolean canGoBack()
    {
    	return !showingDrugsView; 
    }
    
    public void goBack()
    {
	    	// Does nothing when the picker is already showing.
	    	if(!showingDrugsView)
	    	{
				setUpAnimations(activity);
				showPrevious();
				showingDrugsView = true;
			}
    }
    
    public EditText getCurJumpToEditText()
    {
    	return curJumpToET;
    }
    
}
