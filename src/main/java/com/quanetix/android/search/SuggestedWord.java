/*
 * A suggested word with an accumulated integer rank and a clickable flag that starts true; words
 * sort highest rank first.
 */
package com.quanetix.android.search;

public class SuggestedWord implements Comparable {
	private String word;
	private boolean clickable;
	private int rank;
	
	public SuggestedWord(String s){
		this.word = s;
		this.clickable = true;
		this.rank = 0;
	}
	
	public String getWord(){
		return this.word;
	}
	
	/**
	 * Adds to the running total; a negative value lowers the rank.
	 */
	public void addRank(int i){
		this.rank = this.rank + i;
	}
	
	public int getRank(){
		return this.rank;
	}

	/**
	 * Ranks 3 and 1 give -1 for the word ranked 3, placing it first.
	 */
	@Override
	public int compareTo(Object another) {
		//descending sort
        if ( this.getRank() > ( (SuggestedWord)another).getRank() ) {
        	//greater than
        	return -1;
        }else if ( this.getRank() < ( (SuggestedWord)another).getRank() ) {
        	//less than
        	return 1;
        }
        //equal
        return 0;
	}
	
	public void setClickable(boolean b){
		clickable = b;
	}

	public boolean isClickable() {
		return clickable;
	}

}
