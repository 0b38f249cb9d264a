/*
 * A ViewFlipper that pages through an index tree for one content category. Page 0 normally lists
 * index nodes, and each opened node or subindex adds a list page after the current one. curPage
 * stays matched to the shown child because showNext and showPrevious update it together with the
 * flipper. Opening a leaf sends its URL and catind type to the item handler; moving between pages
 * sends an empty message to that handler and a title to the action bar handler. Built from an
 * IndexNodeCategory, it skips the node list and opens that node directly.
 */
package com.quanetix.android.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import androidx.appcompat.app.ActionBar;

import com.quanetix.android.IndexActivity;
import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.IndexNodeCategory;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.model.IndexListModel;
import com.quanetix.android.model.IndexNodeModel;
import com.quanetix.android.record.IndexRecord;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class IndexView extends ViewFlipper
{
	private UBActivity activity;
	private ListView				nodeLV;
	private Handler 				indexItemHandler, updateActionBarHandler;
	private IndexNodeModel			indexNodeModel;
	private IndexListModel 			indexListModel;
	private ContentCategory			category;
	private Method					setFastScrollAlwaysVisibleMethod;
	
	private String					catName						= "";
	/**
	 * Zero-based index of the child being shown; the flipper's own child index is never read, so
	 * every page change must go through the overridden showNext and showPrevious.
	 */
	private int						curPage						= 0;
	private EditText				curJumpToET;
	private View					indexNodeLayout;
	private View.OnClickListener	searchOCL					= null;
	/**
	 * Set by the list touch listener and cleared by item clicks and swipe-back; an item click with
	 * no touch recorded since the last one is ignored.
	 */
	private boolean					listTapped					= false;
	private FavsAndHistoryFullView	fahfv						= null;
	private String					curURL						= "";
	private boolean					singleCat					= false;
	/**
	 * True while row 0 of the node list is the first visible row; it changes only when scrolling
	 * crosses that row.
	 */
	private boolean					listTopBannerVisible		= true;
	
	/**
	 * The jump-to box and fast scroll appear only for alphabetical lists with at least this many
	 * entries.
	 */
	private static final int 		MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO = 60;
	
	public IndexView(Context context)
	{
		super(context);
	}
	
	public IndexView(UBActivity activity, ContentCategory category, Handler itemHandler, Handler actionBarHandler)
	{
		super(activity);
		this.activity = activity;
		indexItemHandler = itemHandler;
		updateActionBarHandler = actionBarHandler;
		
		// In single-category mode no node list page is built, so nodeLV stays null, and the first
		// list page becomes child 0 instead of child 1.
		if (category instanceof IndexNodeCategory)
		{
			IndexNodeCategory indexCat = (IndexNodeCategory)category;
			singleCat = true;
			this.category = indexCat.getParentCat();
			
			indexNodeModel = new IndexNodeModel(activity, this.category, false);
			indexListModel = new IndexListModel(activity, this.category);
			catName = this.category.getName();
			showFirst();
			while (getChildCount() > 1)
			{
				removeViewAt(1);
			}
			// Passing true means a node that maps directly to an entry opens that entry and then
			// finishes the activity.
			doNodeListClick(indexCat.getIndexNodePosition(), true);
		}
		else
		{
			this.category = category;
			
			indexNodeLayout = activity.getLayoutInflater().inflate(R.layout.index_node_layout, null);
			nodeLV = indexNodeLayout.findViewById(R.id.index_node_lv);
			nodeLV.setOnItemClickListener(new AdapterView.OnItemClickListener()
			{
				public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
				{
					doNodeListClick(pos, false);
				}
			});
	
			if(! UBActivity.getTabMode())
			{
				nodeLV.getViewTreeObserver()
				      .addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener()
				      {
				          @Override
				          public void onScrollChanged()
				          {
				              if (activity == null || nodeLV == null) return;
				              // The action bar is updated only on a change. Scrolling from row 0
				              // to row 3 sets the flag to false once, and later scrolls return
				              // early until row 0 is first again.
				              if (listTopBannerVisible && nodeLV.getFirstVisiblePosition() > 0)
							  {
								  listTopBannerVisible = false;
							  }
							  else if (! listTopBannerVisible && nodeLV.getFirstVisiblePosition() == 0)
							  {
								  listTopBannerVisible = true;
							  }
							  else
				          		return;
							  ActionBar ab = activity.getSupportActionBar();
							  IndexActivity.updateActionBar(activity, ab, catName, null, true, listTopBannerVisible);
				          }
				      });
			}
			
			addView(indexNodeLayout, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
			// update creates both models and gives the node list its adapter, so this call must
			// come before any tap is handled.
			update(category);
		}
	
	}
	
	private void doNodeListClick(int pos, boolean finishActivity)
	{
		IndexNode selectedNode = (IndexNode)indexNodeModel.getItem(pos);
		int code = selectedNode.getCode();
		
		// A positive code means the node stands for a single entry, so it opens that entry's URL
		// at once instead of opening a list page.
		if (code > 0)
		{
			IndexEntry ie = indexListModel.getIEFromCode(code);
			Message msg = new Message();
			msg.obj = IndexRecord.getUrl(code, "0");
			msg.arg1 = ie.getCatindType();
			indexItemHandler.sendMessage(msg);
			if(activity != null && finishActivity)
				activity.finish();
		}
		else
		{
			// The adapter position is converted to the model's real node position before the list
			// model is pointed at it.
			indexListModel.setIndexNode(indexNodeModel.getRealIndexNodePosition(pos));
			setUpIndexListLayout();
			
			// Moves onto the page just added. In single-category mode it is child 0, so showNext
			// finds no later child and the view stays put.
			showNext();
	
			Message message = new Message();
			indexItemHandler.sendMessage(message);
			((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.index_view, null, 
					category.getName(), this.getClass().getSimpleName(), selectedNode.getName());
			sendActionBarMsg(selectedNode.getName());
		}
	}
	
	public void update(ContentCategory category)
	{
		// Same category name means nothing is rebuilt, which keeps the current pages and models.
		if (catName.equals(category.getName()))
			return;
	
		catName = category.getName();
	
		// Returns to page 0 and removes every list page, leaving the node list as the only child
		// before the models are replaced.
		showFirst();
		while (getChildCount() > 1)
		{
			removeViewAt(1);
		}
	
		indexNodeModel = new IndexNodeModel(activity, category, true);
		if (nodeLV != null)
			nodeLV.setAdapter(indexNodeModel);
		indexListModel = new IndexListModel(activity, category);
	}
	
	public boolean getListTopBannerVisible() { return listTopBannerVisible; }
	
	public void updateFavsAndHistory()
	{
		if(fahfv != null)
		{
			fahfv.initialize(activity, null);
		}
	}
	
	private void setOnItemClickListener(ListView lv)
	{
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view, int pos, long id)
			{
				// Resetting the flag here means one touch can open at most one item.
				if (! listTapped)
					return;
				listTapped = false;
				IndexEntry ie = (IndexEntry)indexListModel.getItem(pos);
				
				if(UBActivity.getTabMode())
				{
					indexListModel.setCurSelectedItem(pos);
					indexListModel.notifyDataSetInvalidated();
				}
	
				// Clears the jump-to text so it does not carry over into the next list.
				if (curJumpToET != null)
					curJumpToET.setText("");
				if (ie.isSubindex())
				{
					indexListModel.enterSubIndex(ie);
					setUpIndexListLayout();
					
					showNext();
	
					Message message = new Message();
					indexItemHandler.sendMessage(message);
					String catName = category.getName();
					((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.index_view, null, 
							catName, this.getClass().getSimpleName(), ie.getName());
					sendActionBarMsg(ie.getName());
				}
				else
				{
					String url = ie.getUrl();
					int catindType = ie.getCatindType();
					
					// in tab mode, reclicking the current leaf has no effect unless its catind type is 2
					if(url.equals(getCurURL()) && UBActivity.getTabMode() && catindType != 2)
					{
						return;
					}
					// Recording the URL lets a repeated tap on the same leaf in tab mode be
					// ignored by the check above.
					setCurURL(url);
					
					Message msg = new Message();
					msg.obj = url;
					msg.arg1 = catindType;
					indexItemHandler.sendMessage(msg);
				}
			}
		});
	}
	
	private void setJumpToTextChangedListener(final ListView lv)
	{
		curJumpToET.addTextChangedListener(new TextWatcher()
		{
			// Holds the text from before each edit so an edit with no matching entry can be
			// undone.
			private String formerJumpToText = "";
			
			public void afterTextChanged(Editable s) {}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) 
			{
				formerJumpToText = s.toString();
			}
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String str = s.toString();
				// Empty text is ignored, so clearing the box leaves the list where it is.
				if (str.length() <= 0)
					return;
				// With no match the old text is restored and the cursor moved to its end. For
				// example, if "Ab" matches and the user types "Abq" with no match, the box goes
				// back to "Ab".
				int pos = indexListModel.findEntry(str);
				if (pos < 0)
				{
					curJumpToET.setText(formerJumpToText);
					curJumpToET.setSelection(curJumpToET.getText().length());
				}
				else if (lv != null)
					lv.setSelection(pos);
			}
		});
	}
	
	private void setOnListGestureDetector(ListView lv)
	{
		final DisplayMetrics dm = UBActivity.getDisplayMetrics(activity);
		// Limits scale with screen density. At 320 dpi a fling is ignored once it drifts more than
		// 640 px vertically and needs a speed above 640 px/s; it must also travel a quarter of the
		// view width, e.g. 270 px on a 1080 px screen.
		final int SWIPE_MAX_OFF_PATH = 2 * dm.densityDpi;
		final int SWIPE_MIN_DISTANCE = getViewWidth(activity) / 4;
		final int SWIPE_THRESHOLD_VELOCITY = 2 * dm.densityDpi;
		
		class FavsHistGestureListener extends GestureDetector.SimpleOnGestureListener
		{
			
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
			{
				try
				{
					if (Math.abs(e1.getY() - e2.getY()) > SWIPE_MAX_OFF_PATH)
					{
						return true;
					}
					// Only a fast rightward fling goes back a page.
					if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE && Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY)
					{
						goBack();
						listTapped = false;
					}
				}
				catch (Exception e)
				{
				}
				return true;
			}
		}
		
		final GestureDetector gd = new GestureDetector(new FavsHistGestureListener());
		lv.setOnTouchListener(new OnTouchListener()
		{
			@Override
			public boolean onTouch(View v, MotionEvent event)
			{
				listTapped = true;
				gd.onTouchEvent(event);
				// Returning false lets the list still scroll and receive item clicks after the
				// gesture detector sees the event.
				return false;
			}
		});
	}
	
	private void setUpIndexListLayout()
	{
		RelativeLayout rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.index_list_layout, null);
		// Drops every page after the current one so the new page directly follows it. With curPage
		// 1 and four children, children 3 and 2 are removed and the new page becomes child 2.
		while(getChildCount()-1 > curPage)
		{
			removeViewAt(getChildCount()-1);
		}
		addView(rl, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		
		FrameLayout fl = (FrameLayout)rl.findViewById(R.id.index_list_fl);
		
		ListView lv = (ListView)activity.getLayoutInflater().inflate(R.layout.lv, null);
		fl.addView(lv, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		lv.setAdapter(indexListModel);
		setOnItemClickListener(lv);
		
		RelativeLayout jumpToRL = (RelativeLayout)rl.findViewById(R.id.jump_to_group);
		curJumpToET = (EditText)rl.findViewById(R.id.jump_to_edit_text);
		
		if (indexListModel.isAlphabetical() && indexListModel.getCount() >= MIN_NUM_INDEX_ITEMS_TO_SHOW_JUMP_TO)
		{
			lv.setFastScrollEnabled(true);
			
			// invoked through reflection
			try
			{
				// If the reflective call fails, the error is only printed; fast scroll stays
				// enabled and the jump-to box is still shown.
				setFastScrollAlwaysVisibleMethod = Class.forName("android.widget.ListView")
						   .getMethod("setFastScrollAlwaysVisible", boolean.class);
				setFastScrollAlwaysVisibleMethod.invoke(lv, true);
			}
			catch(ClassNotFoundException classNotFoundException)
				{classNotFoundException.printStackTrace();}
			catch(NoSuchMethodException noSuchMethodException)
				{noSuchMethodException.printStackTrace();}
			catch(IllegalAccessException illegalAccessException)
				{illegalAccessException.printStackTrace();}
			catch(IllegalArgumentException illegalArgumentException)
				{illegalArgumentException.printStackTrace();}
			catch(InvocationTargetException invocationTargetException)
				{invocationTargetException.printStackTrace();}
			jumpToRL.setVisibility(View.VISIBLE);
			setJumpToTextChangedListener(lv);
		}
		else
		{
			jumpToRL.setVisibility(View.GONE);
		}
		setOnListGestureDetector(lv);
	}

	private int getViewWidth(UBActivity activity)
	{
		int width;
		if (UBActivity.getTabMode())
		{
			// Tab mode uses this fixed width instead of the screen width, which also shrinks the
			// swipe distance to 77 px.
			width = 310;
		}
		else
		{
			width = UBActivity.getDisplayMetrics(activity).widthPixels;
		}
		return width;
	}
	
	public void showFirst()
	{
		while(curPage > 0)
		{
			showPrevious();
		}
	}
	
	public void showNext()
	{
		// Does nothing on the last child; curPage is advanced before the flipper so both stay in
		// step.
		if(curPage < getChildCount()-1)
		{
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.slideleftout));
			curPage++;
			super.showNext();
		}
	}
	
	public void showPrevious()
	{
		if(curPage > 0)
		{
			setInAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightin));
			setOutAnimation(AnimationUtils.loadAnimation(activity, R.anim.sliderightout));
			curPage--;
			super.showPrevious();
		}
	}
	
	public boolean canGoBack()
	{
		return (curPage > 0);
	}
	
	public void goBack()
	{
		String temp = indexListModel.getCurIndexName();
		
		// In single-category mode list pages start at 0, so any page above 0 is a subindex whose
		// exit restores the parent list.
		if (singleCat)
		{
			if (curPage > 0)
			{
				indexListModel.exitSubIndex();
				temp = indexListModel.getCurIndexName();
				((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.index_view, null, 
						indexListModel.getCategory().getName(), this.getClass().getSimpleName(), 
						temp);
			}
		}
		else
		{
			// Otherwise page 1 is the node's top list, and only pages above it are subindexes.
			if (curPage > 1)
			{
				indexListModel.exitSubIndex();
				temp = indexListModel.getCurIndexName();
				((UBAndroid)activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.index_view, null, 
						indexListModel.getCategory().getName(), this.getClass().getSimpleName(), 
						temp);
			}
			else if (curPage == 1)
			{
				// Returning to the node list clears the row highlight and sends a null title.
				indexListModel.setCurSelectedItem(-1);
				temp = null;
			}
		}
		sendActionBarMsg(temp);
		showPrevious();
	}
	
	public void goAllTheWayBack()
	{
		// Each goBack lowers curPage by one while it is above 0, so the loop always ends at page
		// 0.
		while(canGoBack())
			goBack();
	}
	
	public EditText getCurJumpToEditText()
	{
		return curJumpToET;
	}
	
	public void setCurURL(String str)
	{
		curURL = str;
	}
	
	public String getCurURL()
	{
		return curURL;
	}
	
	public void setIndexNode(ContentCategory cat, int nodeNum, String indexPath)
	{
		String temp;
		// An out-of-range node number falls back to node 0, which cannot recurse again. The number
		// is used as given, without the real-position mapping used for taps.
		if (nodeNum != 0 && nodeNum >= indexNodeModel.getCount())
		{
			setIndexNode(cat, 0, null);
			return;
		}
		temp = indexNodeModel.getIthIndexNode(nodeNum).getName();
		indexListModel.setIndexNode(nodeNum);
		setUpIndexListLayout();
		showNext();
	
		// Accepts dotted digit paths such as "2.5".
		if (indexPath != null && indexPath.matches("^(\\d+\\.?)*\\d+$"))	// the index path specified should never have a terminal '.' or empty string before '.':
		{
			// Each number is a position in the current list. "2.5" enters entry 2's subindex and
			// then entry 5 inside it. A number that does not point at a subindex is skipped, and
			// the next number applies to the same list.
			List<String> indicies = Arrays.asList(indexPath.split("\\."));
			for (String index : indicies)
			{
				int ind = Integer.parseInt(index);
				IndexEntry ie = (IndexEntry)indexListModel.getItem(ind);
				if (ie != null && ie.isSubindex())
				{
					temp = ie.getName();
					indexListModel.enterSubIndex(ie);
					setUpIndexListLayout();
					showNext();
				}
			}
		}
		
		Message message = new Message();
		indexItemHandler.sendMessage(message);
		// The title is the deepest subindex entered, or the node name if none was entered.
		sendActionBarMsg(temp);
	}
	
	private void sendActionBarMsg(String name)
	{
		Log.i("jjjactionbarmsg", "name: " + name);
		Message msg = new Message();
		// The name may be null, as when goBack returns to the node list.
		msg.obj = name;
		updateActionBarHandler.sendMessage(msg);
	}
	
	public void notifyListModelChange()
	{
		if (indexListModel != null)
			indexListModel.reset();
	}
	
	public int getNodeNumFromName(String name)
	{
		// -1 means no node model exists yet.
		if (indexNodeModel == null)
			return -1;
		return indexNodeModel.getNodeNumFromName(name);
	}
}
