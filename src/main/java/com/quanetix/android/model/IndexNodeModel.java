package com.quanetix.android.model;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.DrugInteractionsCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.index.IndexNode;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.PropsLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;

/**
 * List adapter over the category's index tabs. When hasBanner is set, row 0 is a banner and every
 * index node sits one position lower.
 */
public class IndexNodeModel extends ListModel
{
	private static final String TAG = "IndexNodeModel";		
	Activity activity;
	IndexManager m_indexManager;
	Index palmIndex;
	private ResourceBundle iconResBundle;
	private ContentCategory category;
	private boolean hasBanner;
	
	private int skipCount = 0; // used in case there is a banner so we skip a spot
	
	//
	//	Constructor
	//
	public IndexNodeModel(UBActivity activity, ContentCategory category, boolean hasBanner) {
		this.activity = activity;
		this.category = category;
		this.hasBanner = hasBanner;
		
		// This must run before any adapter call, because getCount and getItem read m_indexManager.
		// activity is assigned above because setCategory reads it.
		setCategory(category);
		setSkipCount();
	}
	
	/////////////////////////////////////////////////////////////////////////////////
	//	"Delegate" methods for IndexManager stuff...
	/////////////////////////////////////////////////////////////////////////////////
	private boolean setCategory(Category category) {
		// The manager is built only once, so later calls change nothing; the method returns true
		// either way. A null category leaves an empty manager and palmIndex null.
		if (m_indexManager == null) {
			m_indexManager = new IndexManager();
			
			if (category != null) {
				String bundleName = category.getName();
				boolean isLockedCategory = false;
				
				// Only DrugInteractionsCategory instances are read as locked.
				if (category instanceof DrugInteractionsCategory) {
					isLockedCategory = true;
				}
				
				m_indexManager.read(activity, bundleName, isLockedCategory, PropsLoader.getCreatorId(activity));
					
				// get the main index (index zero) to load its styleMap
				palmIndex = m_indexManager.getIndex(0);
				// palmIndex supplies the style map that getView applies to every row. If it is
				// null, rows fall back to the default styling in setIndexStyleValues.
				if (palmIndex != null)
				{
					palmIndex.loadStyleMap(activity, (ContentCategory) category, false );
				}
			}
		}
		
		return true;
	}
	
	/**
	 * Maps an adapter position to a node position. With a banner, position 1 gives node 0 and
	 * position 0 gives -1.
	 */
	public int getRealIndexNodePosition(int position) {
		return position - skipCount;
	}
	
	@Override
	public int getCount() {
		// skipCount is 0 or 1, so 5 tabs with a banner give 6 rows.
		return m_indexManager.getNumberOfTabs() + skipCount; // add 1 for banner
	}
	
	@Override
	public Object getItem(int position) {
		if (position == 0 && hasBanner) {
			// Placeholder for the banner row; getView builds that row without reading this node.
			return new IndexNode("catbanner", null);
		}
		
		return m_indexManager.getIndexNode(getRealIndexNodePosition(position));
	}
	
	/**
	 * Takes a raw node position, with no banner offset.
	 */
	public IndexNode getIthIndexNode(int position) {
		return m_indexManager.getIndexNode(position);
	}
	
	@Override
	public long getItemId(int position) {
		return position;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		//
		//	create RL from XML
		//
		RelativeLayout rl = getRelativeLayout(activity, convertView, R.layout.index_node_list_item_rl);
		RelativeLayout listItemRl = (RelativeLayout) rl.findViewById(R.id.list_item_rl);
		RelativeLayout inAppActionItemRl = (RelativeLayout) rl.findViewById(R.id.in_app_action_item_rl);
		LinearLayout bannerLl = (LinearLayout) rl.findViewById(R.id.banner_ll);
		
		//
		//	set index node
		//
		Object item = getItem(position);
		
		// One recycled layout serves both banner and node rows. Each branch therefore sets the
		// visibility of all three sections, since convertView may have been either kind.
		if (position == 0 && hasBanner) {
			listItemRl.setVisibility(View.GONE);
			inAppActionItemRl.setVisibility(View.GONE);
			bannerLl.setVisibility(View.VISIBLE);
			setIndexNodeBanner(bannerLl);
		} else {
			bannerLl.setVisibility(View.GONE);
			IndexNode inode = (IndexNode) item;
			listItemRl.setVisibility(View.VISIBLE);
			inAppActionItemRl.setVisibility(View.GONE);
			
			String styleId = inode.getStyleId();
			
			//
			//	set index entry text
			//
			TextView tv = (TextView) listItemRl.findViewById(R.id.index_list_item_tv);
			ImageView iv = (ImageView) listItemRl.findViewById(R.id.index_list_item_iv);
			tv.setText(inode.getName());
			// The image lookup uses the node position, so node i draws the icon of index i.
			int adjustedPosition = getRealIndexNodePosition(position);
			setNodeListImage(activity, iv, inode, adjustedPosition, m_indexManager);
			
			//
			//	set colors
			//
			setIndexStyleValues(styleId, palmIndex, listItemRl, tv, (ViewGroup) rl.findViewById(R.id.icon_rl), R.drawable.sel_lv_selector, false);
		}
		
		return rl;
	}
	
	/**
	 * 
	 * set image for the index node
	 * 
	 * @param context
	 * @param iv
	 * @param inode
	 * @param index
	 * @param indexManager
	 */
	public static void setNodeListImage(Context context, ImageView iv, IndexNode inode, int index, IndexManager indexManager)
	{
		if (iv != null) {
			// Compute index for fetching the image from resource bundle
			int adjustedIndex = index;
			RelativeLayout.LayoutParams layoutParams = null;
			BitmapDrawable bmData = null;
			
			//
			//	if there is a corresponding index available, fetch image bitmap from the resource bundle
			//
			if (adjustedIndex >= 0 && adjustedIndex < indexManager.getSize()) {
				Index indexInfo = indexManager.getIndex(adjustedIndex);
				bmData = getResBundleIconData(context, "" + indexInfo.getCatCode(), indexInfo.getImageName());
			}
			
			//  Otherwise default to standard folder icon based on record type
			//
			int defaultImageId = getImageResId(index, inode);
			
			//  set the image now
			//
			if (bmData != null)
			{
				// Image data found, use it
				iv.setImageDrawable(bmData);
				// A bundle image fills its parent, while the default icon wraps its content; both
				// are centred below.
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
				iv.setLayoutParams(layoutParams);
			}
			else if (defaultImageId != -1)
			{
				// Could not find/read index image, or no index, so simply
				// use standard file/folder icon
				iv.setImageResource(defaultImageId);
				
				layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
			}
			
			if (layoutParams != null) {
				layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
				iv.setLayoutParams(layoutParams);
			}
		}
	}
	
	//
	// Applies the colors and typeface specified in the index style
	//
	public static void setIndexStyleValues(String styleId, Index idx, ViewGroup parent, TextView text, ViewGroup icon, int selectedRsrc, boolean isPopup)
	{
		// A null styleId or index resets every value to the defaults. This matters because
		// recycled rows would otherwise keep the previous row's colours and typeface.
		if( styleId != null && idx != null )
		{
			// Default style for index nodes (aka "tab list items")
			//
			String indexBGColorS = idx.getIndexStyleValue(styleId, Index.IndexStyleKey.bg);
			if (indexBGColorS != null && !indexBGColorS.isEmpty())
			{
				if (isPopup)
				{
					parent.setBackgroundColor(selectedRsrc);

				}				
				else
				{
					// Color.parseColor throws IllegalArgumentException for strings it cannot
					// parse.
					parent.setBackgroundColor(Color.parseColor(indexBGColorS)); 
				}
			}
			else
			{
				// A missing or empty bg value uses the given selector drawable.
				parent.setBackgroundResource(selectedRsrc);
			}				
			
			String indexFGColorS = idx.getIndexStyleValue(styleId, Index.IndexStyleKey.fg);
			if (indexFGColorS != null && !indexFGColorS.isEmpty())
				text.setTextColor(Color.parseColor(indexFGColorS));
			else
				text.setTextColor(Color.parseColor( "#000000" ));
			
			String indexBGIColorS = idx.getIndexStyleValue(styleId, Index.IndexStyleKey.bgi);
			if (indexBGIColorS != null && !indexBGIColorS.isEmpty())
				icon.setBackgroundColor(Color.parseColor(indexBGIColorS));
			else
				icon.setBackgroundResource( 0 );
			
			// set bold and italic
			//
			boolean boldBool = false;
			boolean italicBool = false;
			boolean hasStyle = false;
			if (styleId != null)
			{
				boldBool = idx.getIndexStyleBoolean(styleId, Index.IndexStyleKey.bold);
				italicBool = idx.getIndexStyleBoolean(styleId, Index.IndexStyleKey.italic);
				hasStyle = boldBool || italicBool;
				if (hasStyle) {
					int tfStyle;
					if (boldBool && italicBool) {
						tfStyle = Typeface.BOLD_ITALIC;
					} else if (boldBool) {
						tfStyle = Typeface.BOLD;
					} else {
						tfStyle = Typeface.ITALIC;
					}
					// A null family keeps the default typeface, with only the style changed.
					text.setTypeface( null, tfStyle);
				}
			}
			
			// make sure style is cleared when neither bold nor italic is set
			if (!hasStyle) {
				text.setTypeface(null, Typeface.NORMAL);
			}
		}
		else
		{
			// These match the unstyled values above, so recycled rows lose any earlier styling.
			parent.setBackgroundResource( R.drawable.sel_lv_selector );
			text.setTextColor(Color.parseColor( "#000000" ));
			text.setTypeface( null, Typeface.NORMAL );
			icon.setBackgroundResource( 0 );
		}
	}
	
	//
	//	Input [ adjustedIndex - index of item - 1, inode || null ]
	//
	private static int getImageResId( int adjustedIndex, Object item )
	{
		int fileFolderImageId;
		
		if (item instanceof IndexNode && !((IndexNode) item).isRecord())
			fileFolderImageId = R.drawable.index_expand;
		else
			fileFolderImageId = R.drawable.index_file;
		
		return fileFolderImageId;
	}	
	//
	//	Fetch the icon for a category code and image name from the resource bundle
	//
	private static BitmapDrawable getResBundleIconData(Context context, String catCode, String abbrev)
	{
		BitmapDrawable bmData = null;
		
		// Attempt to fetch image for this index entry, using the index's
		// category and image
		//
		ResourceBundle resBundle = ResourceBundle.getResourceBundle(context, 0);
		
		// catCodes of -1 are reserved for the "search results tab"...
		if (resBundle != null && abbrev != null && !catCode.equals("-1"))
		{
			ContentImage bundleImage = resBundle.createImage(context, "cat", catCode, abbrev, null);
			if (bundleImage != null)
			{
				try
				{
					bmData = bundleImage.getBitmapDrawable(context);
				}
				catch (NullPointerException e)
				{
					Log.e(TAG, e.toString());
					e.printStackTrace();
				} catch (IOException e) {
					Log.e(TAG, e.toString());
					e.printStackTrace();
				}
			}
		}
		
		return bmData;
	}
	
	/**
	 * set number of rows that should be skipped
	 */
	private void setSkipCount() {
		skipCount = hasBanner ? 1 : 0;
	}
	
	/**
	 * A tablet shows the tab frame and a phone in portrait shows the phone frame. A phone in
	 * landscape hides both and sets no image. The "banner1242" property is preferred, with
	 * "banner" as the fallback.
	 */
	private void setIndexNodeBanner(ViewGroup parent) {
		FrameLayout phoneFl = (FrameLayout) parent.findViewById(R.id.banner_phone_port_fl);
		FrameLayout tabFl = (FrameLayout) parent.findViewById(R.id.banner_tab_fl);
		ImageView view = null;
		if (UBActivity.getTabMode()) {
			if (phoneFl != null) {
				phoneFl.setVisibility(View.GONE);
			}
			
			if (tabFl != null) {
				tabFl.setVisibility(View.VISIBLE);
			}
			view = (ImageView) tabFl.findViewById(R.id.tab_iv);
		} else {
			if (tabFl != null) {
				tabFl.setVisibility(View.GONE);
			}
			
			if (UBActivity.isLandscape(activity)) {
				if (phoneFl != null) {
					phoneFl.setVisibility(View.GONE);
				}
			} else {
				if (phoneFl != null) {
					phoneFl.setVisibility(View.VISIBLE);
				}
				view = (ImageView) phoneFl.findViewById(R.id.phone_port_iv);
			}
		}
		if (view != null) {
			byte[] bytes = category.getPropertyBytes(activity, "banner1242");
			if (bytes == null) {
				bytes = category.getPropertyBytes(activity, "banner");
			}
			if (bytes != null) {
				view.setImageDrawable(new BitmapDrawable(activity.getResources(), new ByteArrayInputStream(bytes)));
			}
		}
	}
	
	/**
	 * get banner frame layout
	 * @param parent
	 * @return
	 */
	public static FrameLayout getBanner(ViewGroup parent) {
		FrameLayout phoneFl = (FrameLayout) parent.findViewById(R.id.banner_fl);
		FrameLayout tabFl = (FrameLayout) parent.findViewById(R.id.banner_tab_fl);
		
		if (UBActivity.getTabMode()) {
			if (phoneFl != null) {
				phoneFl.setVisibility(View.GONE);
			}
			
			if (tabFl != null) {
				tabFl.setVisibility(View.VISIBLE);
			}
			
			return tabFl;
		} else { // else just set phone banner to be visible
			if (phoneFl != null) {
				phoneFl.setVisibility(View.VISIBLE);
			}
			
			if (tabFl != null) {
				tabFl.setVisibility(View.GONE);
			}
			
			return phoneFl;
		}
	}
	
	/**
	 * get the index node number of the node object
	 * @param nodeName
	 * @return
	 */
	public int getNodeNumFromName(String nodeName) {
		if (m_indexManager != null) {
			int count = m_indexManager.getNumberOfTabs(); // get number of index nodes
			for (int i = 0; i < count; i++) {
				IndexNode in = getIthIndexNode(i);
				if (in != null) {
					if (in.getName().equals(nodeName)) {
						return i;
					}
				}
			}
		}
		
		return -1;
	}
	
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}
	
	@Override
	public boolean isEnabled(int position) {
		// Positions below skipCount, which is only the banner row, cannot be selected.
		return position >= skipCount ? true : false;
	}
}
