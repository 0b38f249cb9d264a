package com.quanetix.android.medline;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * Two search pages. Position 1 is clinical and every other position is classic. getItem,
 * instantiateItem, getPageTitle, getSearchData and populateFields all rely on this same mapping.
 */
public class MedlSearchFragPagerAdapter extends FragmentPagerAdapter {
	private MedlSearchContainer msc;
	private MedlSearchFrag msfClassicRef=null;
	private MedlSearchFrag msfClinicalRef=null;
	
	public MedlSearchFragPagerAdapter(FragmentManager fm, MedlSearchContainer msc) {
		super(fm);
		this.msc=msc;
	}

	@Override
	public Fragment getItem(int position) {
		MedlSearchFrag msf=null;
		switch(position){
			case 1:	//clinical queries
				msf=MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.clinical.name());
				break;
			default:  //classic
				msf=MedlSearchFrag.newInstance(MedlSearchFrag.SearchType.classic.name());
				break;
		}
		msf.setMedlSearchContainer(msc);
		return msf;
	}
	
    /**
     * super may return a fragment the FragmentManager already holds, without calling getItem. So
     * the reference and the container are both set here as well.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
		//when we reach here, it is safe to keep the reference to medlsearchfrag
    	MedlSearchFrag msf = (MedlSearchFrag) super.instantiateItem(container, position);
    	switch(position){
			case 1: msfClinicalRef=msf; break;
			default: msfClassicRef=msf; break;
    	}
		msf.setMedlSearchContainer(msc);
		return msf;        
    }

	@Override
	public int getCount() {
		return 2;
	}
	
	@Override
	public CharSequence getPageTitle(int position) {
		switch(position){
			case 1: return "Clinical";
			default: return "Classic";
		}
	}

	public void setSearchButtonEnabled(boolean enabled){
		//TODO this can be improved -- what if the active fragment is null
		//then we call the other fragment but that fragment is invisible
		//there must be a more elegant way to handle this
		//meantime this will work
		if(msfClassicRef!=null)
			msfClassicRef.setSearchButtonEnabled(enabled);
		else if(msfClinicalRef!=null)
			msfClinicalRef.setSearchButtonEnabled(enabled);
	}
	
	/**
	 * The page at position must have gone through instantiateItem first, or its reference is still
	 * null. Clinical passes type "C" and classic passes "M".
	 */
	public SearchData getSearchData(int position, String distinguishingString){
    	SearchData sd=null;
    	switch(position){
			case 1: sd=msfClinicalRef.getSearchData(distinguishingString, "C"); break;
			default: sd=msfClassicRef.getSearchData(distinguishingString, "M"); break;
    	}
    	return sd;
	}

	/**
	 * Same rule as getSearchData: the fragment for this position must already be instantiated.
	 */
	public void populateFields(int position, SearchData sd){
		if(position==1)
			msfClinicalRef.populateFields(position, sd);
		else
			msfClassicRef.populateFields(position, sd);
	}	
}
