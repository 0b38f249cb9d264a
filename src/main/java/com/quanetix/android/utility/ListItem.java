/*
 * LinearLayout row that holds an image container and a text view. It keeps the views and layout
 * params it was given so callers can reach them through the getters.
 */
package com.quanetix.android.utility;

import android.content.Context;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class ListItem extends LinearLayout {
	ImageView iv;
	LinearLayout.LayoutParams ivlp;
	LinearLayout ill;
	LinearLayout.LayoutParams illlp;
	TextView tv;
	LinearLayout.LayoutParams tvlp;
	
	public ListItem(Context context, ImageView iv, LayoutParams ivlp, 
			LinearLayout ill, LayoutParams illlp,
			TextView tv, LayoutParams tvlp) {
		super(context);
		
		this.iv = iv;
		this.ivlp = ivlp;
		this.ill = ill;
		this.illlp = illlp;
		this.tv = tv;
		this.tvlp = tvlp;
		
		// Only ill and tv become children, in that order; iv and ivlp are only stored and are not
		// added by this constructor.
		super.addView(ill, illlp);
		super.addView(this.tv, this.tvlp);
	}
	
	public ImageView getImageView() {
		return iv;
	}
	
	public LinearLayout.LayoutParams getImageViewLayoutParams() {
		return ivlp;
	}
	
	public LinearLayout getImageLinearLayout() {
		return ill;
	}
	
	public LinearLayout.LayoutParams getImageLinearLayoutLayoutParams() {
		return illlp;
	}
	
	public TextView getTextView() {
		return tv;
	}
	
	public LinearLayout.LayoutParams getTextViewLayoutParams() {
		return tvlp;
	}
}
