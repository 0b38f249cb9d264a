package com.quanetix.android.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.record.IndexRecordSection;

/**
 * List of the record's sections. A clicked row is centred and the record is sent to that section's
 * page.
 */
public class SectionsIndexView extends IndexView {

	private final String TAG = "SectionsIndexView";

	private SectionsIndexAdapter adapter = null;
	private Handler updateRecordSection = null, updateSectionsIndexHandler = null;
	private RelativeLayout ll = null;
    final ListView sectionsLV;
	private ContentCategory category;

	public SectionsIndexView(final UBActivity activity,
			SectionsIndexAdapter adapter, final Handler updateRecordSection, final ContentCategory category,
			final Handler updateSectionsIndexHandler) {
		super(activity);
		this.adapter = adapter;
		this.updateRecordSection = updateRecordSection;
		this.updateSectionsIndexHandler = updateSectionsIndexHandler;
		this.category = category;

		ll = (RelativeLayout) activity.getLayoutInflater().inflate(R.layout.sections_ll,
				null);
		sectionsLV = (ListView) ll.findViewById(R.id.sections_lv);
		sectionsLV.setAdapter(adapter);
		sectionsLV.setClickable(true);
		sectionsLV.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View itemView, int pos,
									long id) {
				int parentHeight = sectionsLV.getHeight();
				int childHeight = itemView.getHeight();

				// The top offset centres the row. For example, a list 800 high and a row 60 high
				// give an offset of 370.
				sectionsLV.setSelectionFromTop(pos, (parentHeight / 2) - (childHeight / 2));

				IndexRecordSection irs = (IndexRecordSection) sectionsLV
						.getItemAtPosition(pos);
				// Sent to updateRecordSection, with the section's page in obj.
				Message m = new Message();
				m.obj = irs.page;
				m.arg1 = 1; // marks a new page
				m.setTarget(updateRecordSection);
				m.sendToTarget();
				// Categories that are not SQL style also update the sections index by page anchor.
				if (!category.getIsSQLStyle(activity)) {
					Message msg = new Message();
					// Anchor name built by prefixing "page". For example, page 12 gives "page12".
					msg.obj = "page" + irs.page;
					msg.setTarget(updateSectionsIndexHandler);
					msg.sendToTarget();
				}
			}
		});
		this.addView(ll, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
	}


    /**
     * Receives a page to look up, highlights the matching section and
     * centers it in the list. Returns the result of setCurrentlySelected,
     * or false if the section's row is not currently shown.
     */
    public synchronized boolean updateView(String fullPage) {
        // Rows are redrawn so the highlight change is visible.
        sectionsLV.invalidateViews();
        int indexPos = adapter.getPositionByPage(fullPage);
        boolean isSelected = adapter.setCurrentlySelected(indexPos);

        // Move selected item to the middle
        int firstPos = sectionsLV.getFirstVisiblePosition();
        // getChildAt counts header views but indexPos does not, so headers are subtracted. For
        // example, 1 header, first visible 5 and indexPos 7 give child index 3.
        firstPos -= sectionsLV.getHeaderViewsCount();
        int lastPos = indexPos - firstPos;

        sectionsLV.setSelection(indexPos);

        // The child is looked up in the current layout. If the row is off screen, the index falls
        // out of range and getChildAt returns null.
        View cview = sectionsLV.getChildAt(lastPos);
        if (cview == null) {
            // row is not laid out, e.g. while the list is hidden
            return false;
        }
        int parentHeight = sectionsLV.getHeight();
        int childHeight = cview.getHeight();

        sectionsLV.setSelectionFromTop(indexPos, (parentHeight / 2) - (childHeight / 2));

        return isSelected;
    }
}
