package com.quanetix.android.search;

import java.util.ArrayList;

/**
 *  uses -- BM25 algorithm -- to implement search term summation for users default search term ranking.
 */
public class BMSearchRanker {
	
	//term frequency weight 
	private double k = 1.2;
	//document length weight
	private double b = 0.75;
	//average word count for each document
	private double avgCount = 0;
	//number of docments queried
	private double documentCount = 0;
	
	/**
	 * avgCount divides the document length in bestmatch. An average of 0 makes every term weight
	 * 0, or NaN when wordCount is also 0.
	 */
	public BMSearchRanker(double averageCount, double docCount){
		this.avgCount = averageCount;
		this.documentCount = docCount;
	}
	
	//ranks every result by the sum of its matchinfo term scores
	public void rankList(ArrayList<SearchResult> result){

		//search term count
		int s_count = 0;
		//column count 
		int c_count = 0;
		
		//idf = log( (n - df + 0.5) / (df + 0.5))
		
		double idf[][] = null;

		//there is results
		if (result.size() > 0) {
			//focus on the first row pcx for all the rows -- cannot change per row.
			//0 - get number of search terms in a search string seperated by a spance
			//1 - get how many columns is being searched
			int data[] = result.get(0).getMatchinfo();
			// With "pcx" matchinfo, each phrase/column pair has three ints after the two header
			// ints. The third int of each triple is the number of rows with a hit, hence offset 4.
			// Example: c_count 2, s 1, c 0 gives index 4 + 2*3 = 10.
			s_count = data[0]; // search terms
			c_count = data[1]; // column data amount

			// Idf is taken from the first row only, because the header counts and rows-with-hit
			// are the same for every row of one query.
			idf = new double[s_count][c_count];

			for (int c = 0; c < c_count; c++) {
				for (int s = 0; s < s_count; s++) {
					//x = 4 + ( (c_count * s) + c) * 3 -- number of rows with a hit for the term in the column
					idf[s][c] = inverseDocFrequency(data[4 + ((c_count * s) + c) * 3]);
				}
			}

		}
		
		//rank all the searchResults
		for(int i =0; i < result.size(); i++){
			// With no results idf stays null, but then this loop never runs.
			rank(result.get(i), idf);
		}
	}
	
	//sums idf * best match term weight over every search term and column
	private void rank(SearchResult r, double idf[][]){
		int matchData[] = r.getMatchinfo();
		
		double rank = 0.0d;
		
        int searchTermCount = matchData[0];
        int columnCount = matchData[1];
        
		//loop for each search string
    	for(int c = 0; c < columnCount; c++){
    		// Dimensions are read per row, but idf was sized from the first row, so every row must
    		// report the same counts.
    		for(int s = 0; s < searchTermCount;s++){
    			//x = 2 + ( (columnCount * s) + c) * 3 -- hits of the term in this row's column
    			double freq = matchData[ 2 + ( (columnCount * s) + c) * 3];
    			//skip terms that do not occur in this document
    			if(freq != 0.0) {
	    			//term frequency = column
	    			rank = rank + idf[s][c] * bestmatch(freq, r.getWordCount());
    			}
    		}
    	}
    	r.setRank(rank);
	}
	
	//log of the count of documents relative to the number of documents containing the search term
	//the more it occurs the less this number i.e ignore common words
    private double inverseDocFrequency(int docCountWithTerm){
    	// Example: with 10 documents and the term in 8, log10(2.5 / 8.5) ≈ -0.53. Terms in more
    	// than half of the documents therefore lower the rank.
    	return Math.log10((   (double) ( (double) documentCount - (double) docCountWithTerm) + 0.5d) / (double) ( (double) docCountWithTerm + 0.5d) );
    }
    
    /**
     * Example with k 1.2, b 0.75, frequency 2 and wordCount equal to avgCount: 4.4 / 3.2 = 1.375.
     * More hits approach k + 1 but never reach it.
     */
    private double bestmatch(double frequency, double wordCount){
    	
    	//k1 - term frequency, b - document weight of term frequency
    	return ( (k + 1d) * (frequency) ) / (  (frequency) + ( (k) * (  (1d - b) + (b) * ((wordCount) / (avgCount))) ) );
    	
    }
}
