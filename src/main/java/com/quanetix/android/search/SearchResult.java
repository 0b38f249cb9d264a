/*
 * Holds one full-text search hit: its category code, doc id, decoded matchinfo integers, snippet,
 * title and word count, plus a rank that sorts results best first.
 */
package com.quanetix.android.search;

public class SearchResult implements Comparable {

	private int docid;	
    // [0]= phrase count
    // [1]= column count
    // 2+([1]*s+c)*3 = hits in this row
    // 2+([1]*s+c)*3+1 = hits in all rows
    // 2+([1]*s+c)*3+2 = rows with at least one hit
	private int matchinfo[];
	private double rank = 0.0d;
	private String snippet;
	private String title;
	private int wordCount = 0;
	private int catcode;  //category code of the article
	
	public SearchResult(int catcode, int docId,int[] matchInfo, String text, String title, int wordCount){
		this.docid = docId;
		this.matchinfo = matchInfo;
		// Collapses each run of spaces to a single space; text must be non-null.
		this.snippet = text.replaceAll("  *", " ");
		this.title = title;
		this.wordCount = wordCount;
		this.catcode = catcode; //category of the article
	}
	
	public int[] getMatchinfo(){
		return matchinfo;
	}
	public void setMatchinfo(int[] matchinfo){
		this.matchinfo = matchinfo;
	}
	
	public int getDocid(){
		return docid;
	}
	public void setDocid(int docid){
		this.docid = docid;
	}
	
	public double getRank(){
		return rank;
	}
	public void setRank(double rank){
		// NaN becomes 0 because NaN fails both comparisons in compareTo and would tie with every
		// other rank.
		if(Double.isNaN(rank)){
			this.rank = 0.0d;
			return;
		}
		this.rank = rank;
	}
	
	public int getWordCount(){
		return wordCount;
	}
	public void setWordCount(int wc){
		this.wordCount = wc;
	}
	
	public String getSnippet(){
		return snippet;
	}
	public void setSnippet(String s) {
		this.snippet = s;
	}

	public String getTitle(){
		return title;
	}
	public void setTitle(String t){
		this.title = t;
	}
	public void setCatCode (int i){
		this.catcode = i;
	}
	public int getCatCode(){
		return this.catcode;
	}

	@Override
	public String toString(){
		String rtn = ""; 
		
        rtn = rtn + " docid: " +docid;
        rtn = rtn + " matchinfo: ";
        // matchinfo must be non-null here; each value is followed by a comma.
        for(int i = 0; i < matchinfo.length; i++){
        	rtn = rtn + matchinfo[i] + ",";
        }
        rtn = rtn + " snippet: " + snippet;
        rtn = rtn + " title: " + title;
        rtn = rtn + " Rank: " + rank;

		return rtn;
	}
	
	/**
	 * Ranks 2.5 and 1.0 give -1 for the 2.5 result, so Collections.sort places it first; equal
	 * ranks return 0 and keep their order, since Collections.sort is stable.
	 */
	@Override
	public int compareTo(Object another) {
		//descending sort
        if ( this.rank < ( (SearchResult)another).getRank() ) {
        	return 1;
        }else if ( this.rank > ( (SearchResult)another).getRank() ) {
        	//greater than
        	return -1;
        }
        return 0;
	}
	
}
