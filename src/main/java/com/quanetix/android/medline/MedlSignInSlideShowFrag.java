/*
 * Shows one intro slideshow page by filling a shared layout with an image and two text lines
 * chosen by FragType. newInstance stores the type's ordinal in the fragment arguments. The
 * framework can then recreate the fragment through the empty constructor, and onCreate maps the
 * ordinal back to the enum.
 */
package com.quanetix.android.medline;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.quanetix.android.R;

public class MedlSignInSlideShowFrag extends Fragment {
	/**
	 * Arguments store these constants by ordinal, so reordering them changes which page an
	 * existing saved fragment restores as.
	 */
	public enum FragType {
		slideshow_page_0
		, slideshow_page_1
		, slideshow_page_2
		, slideshow_page_3
		, sign_in_wv
	}
	

	// the fragment initialization parameter
	private static final String FRAG_TYPE_PARAM = "fragType";
	/**
	 * Stays null when there are no arguments or the stored value is missing.
	 */
	private FragType fragType = null;

	public MedlSignInSlideShowFrag() {
		// Required empty public constructor
	}

	public static MedlSignInSlideShowFrag newInstance(FragType fragType) {
		MedlSignInSlideShowFrag fragment = new MedlSignInSlideShowFrag();
		Bundle args = new Bundle();
		args.putInt(FRAG_TYPE_PARAM, fragType.ordinal());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			int fr = getArguments().getInt(FRAG_TYPE_PARAM, -1);
			if(fr != -1) {
				// Converts the stored ordinal back through values(), for example 2 becomes
				// slideshow_page_2.
				fragType = FragType.values()[fr];
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		getContext();
		
		LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.prime_sign_in_slide_ll, container, false);
		ll.setGravity(Gravity.CENTER);
		ImageView iv = ll.findViewById(R.id.iv);
		TextView tv1 = ll.findViewById(R.id.tv1);
		TextView tv2 = ll.findViewById(R.id.tv2);
		// Only the four slideshow types have cases, so any other type keeps the layout's default
		// image and text.
		switch(fragType) {
			case slideshow_page_0:
				iv.setImageResource(R.drawable.img_medl_slide_search);
				tv1.setText("Prime Access to PubMed\u00AE");
				tv2.setText("Quickly search 25 million journal articles\u2014anytime, anywhere.");
				break;
			case slideshow_page_1:
				iv.setImageResource(R.drawable.img_medl_slide_for_you);
				tv1.setText("Articles chosen For You");
				tv2.setText("Prime delivers relevant articles based on your interests.");
				break;
			case slideshow_page_2:
				iv.setImageResource(R.drawable.img_medl_slide_journals);
				tv1.setText("Follow your Favorite Journals");
				tv2.setText("Browse the latest issues of your favorite journals and be notified the moment they're updated.");
				break;
			case slideshow_page_3:
				iv.setImageResource(R.drawable.img_medl_slide_tags);
				tv1.setText("Organize and Share");
				tv2.setText("Favorites, Tags, and Notes help you organize and share articles with colleagues.");
				break;
		}
		
		
		return ll;	
	}
}
