/*
 * Models one indexed content record, named by an id and an optional section, that can be parceled,
 * loaded from raw bytes and turned into HTML. initialize takes the bytes from the superclass and
 * splits a single article into a compressed header and body. decompress then reads the header's
 * text fields into ui, the section list irs and the dictionaryMode flag. processHTML uses the
 * header's four-byte offset table to cut pages out of the body with RecordPage. When an SQL-style
 * record exists, processHTML lets it render instead, and after a failed load it builds a fallback
 * page. The getters call initialize while loadResult is not_loaded, and reset sets that state
 * again.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Log;

import com.quanetix.android.R;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.ContentImage;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.StringFilter;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

public class IndexRecord extends Record {
	/**
	 * getUrl joins this to the id with a dash, and an empty value gives the bare form.
	 */
	public String section = "";	//sect num, empty if none
	/**
	 * Rebuilds instances through the Parcel constructor, which must read fields in the same order
	 * that writeToParcel writes them.
	 */
	public static final Parcelable.Creator<IndexRecord> CREATOR = new Parcelable.Creator<IndexRecord>() {
		public IndexRecord createFromParcel(Parcel in) {
			return new IndexRecord(in);
		}

		public IndexRecord[] newArray(int size) {
			return new IndexRecord[size];
		}
	};
	///
	///Runtime Methods
	///

	public IndexRecord(Parcel p){
		// After the superclass fields come section and then the transmissions flag, stored as an
		// int where 1 means true, matching writeToParcel.
		super(p);
		section = p.readString();
		isTransmissionsRec = p.readInt()==1;
	}

	public IndexRecord(RecordUrl url,ContentCategory category){
		super(url.getCode(),category);
		section = url.getSection();
	}

	/**
	 constructor that takes a title
	 */
	public IndexRecord(RecordUrl url,ContentCategory category,String title,long order){
		super(url.getCode(),category,title,order);
		section = url.getSection();
	}

	/**
	 * constructor that takes a search string
	 */
	public IndexRecord(String searchRecStr){
		// Marks a search record, so getUrl returns searchString instead of an ap: URL.
		super(searchRecStr);
		isMedlineSearchRec = true;
	}
	
	/**
	 * returns the default index rec for the cat
	 * if this cat doesnt have a default, then checks to see if the resource db has one
	 * if can't find one anywhere, returns null
	 */
	public static IndexRecord getDefaultRecordForCategory(Context context,ContentCategory cc){
		// Tries the category's "default" property first. Next it tries a resource with extra "CDR"
		// for the category name, whose blob holds the URL.
		String defaultRecUrl = cc.getProperty(context,"default");
		if(defaultRecUrl!=null){
			return(new IndexRecord(new RecordUrl(defaultRecUrl),cc));
		}
		String catName = cc.getName();
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		ResourceRec res = resDB.getResourceByExtra(context,catName,"CDR");
		if(res!=null){
			defaultRecUrl = res.getBlobAsString();
			return(new IndexRecord(new RecordUrl(defaultRecUrl),cc));
		}
		return(null);
	}
	
	public String getUrlForWebView(){
		String url = RecordUrl.appendSectionHash(getUrl(),null,-1);
		return(url);
	}


	public boolean getIsMedlineSearchRec(){
		return isMedlineSearchRec;
	}

	public String getUrl(){
		if(isMedlineSearchRec)return(searchString);
		return(getUrl(id,section));
	}

	/**
	 * Example: recordId 120 with section "" gives "ap:120", and with section "4" it gives
	 * "ap:120-4". sectionStr must not be null, because length() is called on it.
	 */
	public static String getUrl(int recordId,String sectionStr){
		if(sectionStr.length()==0)return("ap:"+recordId);
		return("ap:"+recordId+"-"+sectionStr);
	}

	public byte[] init(Context c){
		return(initialize(c));
	}

	protected byte[] initialize(Context c){
		// A null result means there are no bytes, which leads to the SQL-style crosslink branch
		// below instead of parsing.
		byte [] byteRet = super.initialize(c);
		if(byteRet!=null){
			try{
				int len = byteRet.length;
				Log.i("ub","IndexRecord.initialize, len: "+len);
				int[] recStartTable = new int[2];
				// parseRecordData fills index 0 with the offset where article data starts and
				// index 1 with the number of articles. Only a record with exactly one article is
				// split.
				parseRecordData(byteRet,null,null,null,null,recStartTable);
				int pos = recStartTable[0];
				int numArticles = recStartTable[1];
				Log.i("ub","IndexRecord.initialize, pos: "+pos);
				Log.i("ub","IndexRecord.initialize, numArticles: "+numArticles);
				if(numArticles==1){
					// totalSize counts the bytes from pos to the end. Only sizes 10 to 64000 are
					// taken, and otherwise the buffers are left as they were.
					int totalSize = len-pos;
					if((totalSize<=9)||(totalSize>=64001)){
						//size out of range, no usable record data
					}else{
						Log.i("ub","IndexRecord.initialize, totalSize: "+totalSize);
						// The header length is the int built by PalmHelper.getInt from bytes pos+4
						// to pos+7.
						recHeaderSize = PalmHelper.getInt(byteRet[pos+4],byteRet[pos+5],byteRet[pos+6],byteRet[pos+7]);
						Log.i("ub","IndexRecord.initialize, recHeaderSize: "+recHeaderSize);
						// Example: totalSize 1000 and recHeaderSize 120 give a 120-byte header
						// copied from pos and an 880-byte body copied from pos+120.
						if(recHeaderSize<=totalSize){
							compressedHeader = new byte[recHeaderSize];
							Log.i("ub","IndexRecord.initialize, copy1");
							System.arraycopy(byteRet,pos,compressedHeader,0,recHeaderSize);
							Log.i("ub","IndexRecord.initialize, copy1 done");
							recBodySize = totalSize-recHeaderSize;
							compressedBody = new byte[recBodySize];
							Log.i("ub","IndexRecord.initialize, copy2");
							System.arraycopy(byteRet,pos+recHeaderSize,compressedBody,0,recBodySize);
							Log.i("ub","IndexRecord.initialize, copy2 done");
							//now attempt to decompress - if this doesnt work,
							//set the compressed* to null
							DeCompressor.DecompressResult dcmpRet = decompress(c);
							// Failure drops both buffers and marks load_failure, so processHTML
							// shows the fallback page instead of reading offsets from them.
							if(dcmpRet!=DeCompressor.DecompressResult.SUCCESS){
								compressedBody = null;
								compressedHeader = null;
								loadResult = LoadResult.load_failure;
								return(null);
							}
						}else{
							//the header size is bigger than the total data size
							//therefore, something is wrong, so dont take this record in
							compressedBody = null;
							compressedHeader = null;
						}
					}
				}//end if numArticles == 1
			}catch(ArrayIndexOutOfBoundsException aioobe){
				Log.e("ub","IndexRecord:initialize(): "+aioobe);
				//we didnt get a good rec, so null out compBody and 
				//compHeader and let this record be recognized as a 
				//failure
				compressedBody = null;
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				return(null);
			}catch(NegativeArraySizeException nase){
				Log.e("ub","IndexRecord:initialize(): "+nase);
				//we didnt get a good rec, so null out compBody and 
				//compHeader and let this record be recognized as a 
				//failure
				compressedBody = null;
				compressedHeader = null;
				loadResult = LoadResult.load_failure;
				return(null);
			}
		}else if(
				(category!=null)&&
				category.getIsSQLStyle(c)){

			// This runs once until reset clears checkedCrosslinks. The first getLinks call gets a
			// throwaway list and only its boolean result is kept. loadCrosslinks then fills the
			// real list, and its HTML is appended to the body.
			if(!checkedCrosslinks){
				hasCrosslinks = CrossLinkFinder.getCrossLinkFinder(c).getLinks(id,new ArrayList<IndexRecord>(),true,c,category.getName());
				if(hasCrosslinks){
					loadCrosslinks(c);
					appendToHTMLBody(formatCrosslinksHTML(c));
				}
				checkedCrosslinks = true;
			}
		}
		return(byteRet);
	}

	private DeCompressor.DecompressResult decompress(Context appContext){
		// The first header int times four, plus four, skips that int and that many four-byte
		// entries, which are the offsets read in processHTML. For example, 3 gives 16.
		int headOffset = PalmHelper.getInt(compressedHeader[0],compressedHeader[1],compressedHeader[2],compressedHeader[3])*4+4;
		DeCompressor dc = DeCompressor.getDecompressor(appContext,compressedHeader,headOffset,true);
		int numPipes = 5;
		// Asks for five pipe-separated fields. Output starting with "$Error$" makes this return
		// the decompressor's error code.
		String decompStr = dc.decompress(appContext,compressedHeader,headOffset,numPipes);
		if(decompStr.startsWith("$Error$")){
			Log.e("ub","Decompressor error: "+dc.getError());
			return(dc.getError());
		}
		// Newlines become pipes so all fields split the same way. Field 1 goes to ui, or "" when
		// missing, and field 4 is the table of contents, so fewer than five fields gives
		// NOT_ENOUGH_PIPES.
		decompStr = decompStr.replace('\n','|');
		String[] sec1 = StringFilter.getStringArray(decompStr,"|");
		ui = sec1.length > 1 ? sec1[1] : "";
		if(sec1.length>4){
			//if the toc part of the input starts with "$$"
			//then the rec is in "dictionary mode", and each
			//section is shown as its own page
			String tocStr = sec1[4];
			if(tocStr.startsWith("$$")){
				dictionaryMode = true;
				tocStr = tocStr.substring(2);
			}
			irs = new IndexRecordSection();
			irs.initSections();
			// Entries split on a newline, pipe or dash, and any '^' inside an entry is then
			// replaced with a dash. Empty entries are skipped but still use up an index, so each
			// section keeps its position number as its string id.
			String[] sections = tocStr.split("[\n|-]");
			String sect; 
			for(int i=0,len=sections.length;i<len;i++){
				sect = sections[i];
				if(sect.length()>0){
					sect = sect.replace('^','-');
					if(sect.startsWith("---")){
						sect.replaceFirst("-*","");
					}
					irs.add(new IndexRecordSection(sect,""+i));
				}
			}
			//attempt to get a more informative name for the rec
			//in dictionary mode
			if(dictionaryMode&&(section.length()>0)){
				RecordUrl url = new RecordUrl(id,section);
				int num = url.getSectionAsInt();
				IndexRecordSection irs1 = irs.getSection(num);
				title = irs1.title;
			}
		}else{
			//the sections are formatted incorrectly
			return(DeCompressor.DecompressResult.NOT_ENOUGH_PIPES);
		}
		return(DeCompressor.DecompressResult.SUCCESS);
	}

	public int getSectionNum(){
		RecordUrl url = new RecordUrl(id,section);
		return url.getSectionAsInt();
	}

	public String getSection(){
		return section;
	}

	/**
	 returns a list of the headings
	 */
	public IndexRecordSection getSections(Context c){
		// Loads on demand. It returns null after a failed load and in dictionary mode, where each
		// section is its own page, and prefers the SQL-style record's headings when that record
		// exists.
		if(loadResult==LoadResult.not_loaded){
			initialize(c);
		}
		if(loadResult==LoadResult.load_failure){
			return(null);
		}
		if(sqlStyleRec!=null){
			return sqlStyleRec.getHeadings();
		}
		if(dictionaryMode){
			return(null);
		}
		return(irs);
	}


	public boolean getHasCrosslinks(Context c){
		if(loadResult==LoadResult.not_loaded){
			initialize(c);
		}
		if(loadResult==LoadResult.load_failure){
			return false;
		}
		return(hasCrosslinks);
	}

	/**
	 * Fills the list once, and only when hasCrosslinks is set. A non-empty list for a record whose
	 * type is not 2 gets, when MedlineCategory reports it enabled, a search record for this title
	 * at the front. An empty list, or a record of type 2, sets crosslinks back to null and returns
	 * false.
	 */
	public boolean loadCrosslinks(Context c){
		if(hasCrosslinks){
			if(crosslinks==null){
				crosslinks = new ArrayList<IndexRecord>();
				CrossLinkFinder.getCrossLinkFinder(c).getLinks(id,crosslinks,false,c,category.getName());
				if((crosslinks.size()>0)&&getType(c)!=2){
					boolean medlineEnabled =(new MedlineCategory(c)).getMedlineEnabled();
					if(medlineEnabled){
						IndexRecord searchInPrime = new IndexRecord(getPrimeSearchUrl(c));
						crosslinks.add(0,searchInPrime);
					}
					return(true);
				}else{
					crosslinks = null;
				}
			}
		}										
		return(false);
	}

	/**
	 * Builds an unordered list with one item per crosslink. The search entry uses a fixed asset
	 * icon and localized text. Other entries use their category icon from the ResourceBundle, or
	 * the placeholder path when no image is made. Returns "" when there are no crosslinks.
	 */
	private String formatCrosslinksHTML(Context context){
		String prefix = "";
		String postfix = "";
		ArrayList<IndexRecord> xlinks = getCrosslinks();
		if((xlinks!=null)&&(xlinks.size()>0)){
			prefix += "<h2 class='xlink-header'><div>Cross Links</div></h2><ul class='xlink-list'>";
			postfix +="</ul>";
			String recTitle = "";
			for(IndexRecord ir:xlinks){
				if(ir.getIsMedlineSearchRec()){
					recTitle = context.getString(R.string.search_in_prime_text);
					prefix += makeCrosslinksHTMLListItem(ir.getUrl(),recTitle,"file:///android_asset/search_in_prime_icon.png");
					continue;
				}
				String catIconPath ="could-not-get-image";
				ResourceBundle rb = ResourceBundle.getResourceBundle(context,id);
				String catName = ir.getCategory(context).getName();
				int catCode = ir.getCatCode();
				ContentImage ci = rb.createCatIconContentImage(context,catName,catCode,null);
				if(ci!=null)catIconPath = ci.getFullFileName(context);
				else Log.e("jjj","content image is null, cat name: "+catName+", cat code: "+catCode);
				prefix += makeCrosslinksHTMLListItem(ir.getUrl(),ir.getTitle(context),catIconPath);
			}
			prefix+=postfix;
		}
		return prefix;
	}

	public String getPrimeSearchUrl(Context context){
		String recTitle = getTitle(context);
		try{
			recTitle = URLEncoder.encode(recTitle,"UTF-8");
		}catch(UnsupportedEncodingException uee){
			Log.e("jjj","formatCrosslinksHTML(), cannot encode recTitle: "+recTitle);
			recTitle = "";
		}
		// The title is URL-encoded as UTF-8, so "Heart Failure" becomes keywords=Heart+Failure. If
		// encoding fails, keywords is left empty.
		String ret = "searchdb://medline?st=M&fromcrosslinks=t&"+"keywords="+recTitle;
		return ret;
	}

	private String makeCrosslinksHTMLListItem(String recUrl,String recTitle,String iconPath){
		String ret = "<li><img class='cz' src='"+iconPath+"' height='20' width='20'/>";
		// Adds &fromcrosslinks=t after each record URL in the link target.
		ret += "<a href='"+recUrl+"&fromcrosslinks=t'>"+recTitle+"</a></li>";
		return ret;
	}

	public ArrayList<IndexRecord> getCrosslinks(){
		return(crosslinks);
	}

	/**
	 * true if this rec is being used like a dictionary
	 */
	public boolean getDictionaryMode(Context c){
		if(loadResult==LoadResult.not_loaded){
			initialize(c);
		}
		if(loadResult==LoadResult.load_failure){
			return(false);
		}
		return(dictionaryMode);
	}

	private boolean dictionaryMode = false;

	public void setIsTransmissionsRec(boolean tr){
		isTransmissionsRec = tr;
	}

	public LoadResult processHTMLForSection(Context c,String styleResponse){
		RecordUrl url = new RecordUrl(id,section);
		int section = url.getSectionAsInt();
		LoadResult ret = processHTML(c,section,styleResponse,true);
		return(ret);
	}

	public LoadResult processHTML(Context c){
		return processHTML(c,-1,null,false);
	}

	/**
	 * builds the html for the rec; sectionIndex -1 shows all sections
	 */
	public LoadResult processHTML(Context c,int sectionIndex,String styleResponse,boolean singleSection){
		// The order matters. Load first, then let an SQL-style record render with the optional
		// style, then build the fallback page on failure. Only after that are the compressed
		// buffers read.
		if(loadResult==LoadResult.not_loaded){
			initialize(c);
		}
		if(sqlStyleRec!=null&&loadResult!=LoadResult.load_failure){
			if(styleResponse!=null&&!styleResponse.isEmpty()){
				sqlStyleRec.appendToHTMLHead("<style>"+styleResponse+"</style>");
			}
			return sqlStyleRec.processHTML(c);
		}
		if(loadResult==LoadResult.load_failure){
			// The fallback is the blob of the LCC resource whose range covers this id. Without
			// one, a message is chosen by creator id and the category's version is nulled out
			// through CategoriesDB.
			html = getLCCResponse(c);
			if(html == null){
				String creatorId = PropsLoader.getCreatorId(c);
				if(creatorId.equalsIgnoreCase("ubub")){
					String divStyles = "font-size:16px;line-height:24px;height:90%;width:90%;";
					divStyles += "text-align:center;display:flex;align-items:center;justify-content:center";
					html = "<html><body style='"+divStyles+"'>";
					html += "<div>"+c.getString(R.string.no_info_msg_ucentral1)+" <a href='ubmc://click'>here</a> "+c.getString(R.string.no_info_msg_ucentral2)+"</div>";
					html += "</body></html>";
				}else if(creatorId.equalsIgnoreCase("ubnc")){
					String divStyles = "font-size:16px;line-height:24px;height:90%;width:90%;";
					divStyles += "text-align:center;display:flex;align-items:center;justify-content:center";
					html = "<html><body style='"+divStyles+"'>";
					html += "<div>";
						html += "<div>"+c.getString(R.string.no_info_msg_nursing)+"</div>";
						html += "<div>"+c.getString(R.string.no_info_msg_nursing2)+"</div>";
						html += "<div>";
						html += String.format("<div><a href='mailto:%s?subject=Nursing Central Support&body='>%s</a></div>",c.getString(R.string.no_info_msg_nursing_email),c.getString(R.string.no_info_msg_nursing_email));
						html += String.format("<div><a href='tel:%s'>%s</a></div>",c.getString(R.string.no_info_msg_nursing_phone),c.getString(R.string.no_info_msg_nursing_phone_with_extension));
						html += String.format("<div><a href='web:https://%s'>%s</a></div>",c.getString(R.string.no_info_msg_nursing_url),c.getString(R.string.no_info_msg_nursing_url));
					html += "</div>";
					html += "</div></body></html>";
				}else{
					html = "<html>"+c.getString(R.string.no_info_msg_1)+"</html>";
				}
				CategoriesDB cdb = CategoriesDB.getCategoriesDB(c);
				cdb.nullOutVersion(category);
			}
			return(LoadResult.load_failure);
		}
		StringBuffer sb = new StringBuffer(2048);
		String recTitle = title;
		final String titleHTML = "<div class=\"title\">"+
										 "<div>"+recTitle+"</div>"+
									"</div>";
		sb.append(titleHTML);
		RecordUrl url = new RecordUrl(id,section);
		int sectNum = url.getSectionAsInt();
		int start;
		RecordPage rp;
		// Renders just one page, using the header entry for the section, or the first entry when
		// section is empty. Example: sectNum 2 reads header bytes 12 to 15, and if that int is 500
		// with recHeaderSize 120, the page starts at body byte 380.
		if(dictionaryMode){
			//then just display the page, not the TOC
			int offset = -1;
			if(section.length()==0){
				offset = 4;	//size of 1 four 4byte int
			}else{
				offset = (sectNum*4)+4;	//size of a 4byte int + 4byte int for each section
			}
			start = PalmHelper.getInt(compressedHeader[offset],compressedHeader[offset+1],
												 compressedHeader[offset+2],compressedHeader[offset+3]);
			start-=recHeaderSize;
			rp = new RecordPage(c,id,ui,title,start,compressedBody,true);
			sb.append("<div class=\"pb\"><p>");
			sb.append(rp.getPage());
			sb.append("</p></div>");
		}else if(sectionIndex!=-1){	
			int offset = sectionIndex*4;
			start = PalmHelper.getInt(compressedHeader[offset+4],compressedHeader[offset+5],
												 compressedHeader[offset+6],compressedHeader[offset+7]);
			start-=recHeaderSize;
			rp = new RecordPage(c,id,ui,title,start,compressedBody,true);
			if(singleSection){
				sb.append("<div class=\"p\">");
				sb.append("<h2 class=\"h\"><div class=\"d\">");
				sb.append(irs.getSection(sectionIndex).title);
				sb.append("</div></h2>");
				sb.append("<div class=\"pb\"><p>");
				sb.append(rp.getPage());
				sb.append("</p></div></div>");
			}else{
				sb.append("<div class=\"pb\"><p>");
				sb.append(rp.getPage());
				sb.append("</p></div>");
			}
		}else{
			// Renders every section in order, each with a pageN anchor such as page0 or page1.
			// When irs is null, only the title is emitted.
			if(irs!=null){	
				int numSections = irs.getNumSections();
				for(int i=0;i<numSections;i++){
					int offset = i*4;
					start = PalmHelper.getInt(compressedHeader[offset+4],compressedHeader[offset+5],
														 compressedHeader[offset+6],compressedHeader[offset+7]);
					start-=recHeaderSize;
					rp = new RecordPage(c,id,ui,title,start,compressedBody,true);
					//add an anchor for this page
					sb.append("<div class=\"p\">");
					sb.append("<a name=\"page"+i+"\" id=\"page"+i+"\"></a>");
					sb.append("<h2 class=\"h\"><div class=\"d\">");
					sb.append(irs.getSection(i).title);
					sb.append("</div></h2>");
					sb.append("<div class=\"pb\"><p>");
					sb.append(rp.getPage());
					sb.append("</p></div></div>");
				}
			}	   
		}
		final String noteScript = "<script src='file:///android_asset/notes.js' type='text/javascript'></script>";
		final String noteDecScript = "<script src='file:///android_asset/notes_an.js' type='text/javascript'></script>";
		final String stylesheet = "<link REL=StyleSheet href=\"file:///android_asset/rec_style.css\" type=\"text/css\">";
		final String indexSectionJS = "<script src='file:///android_asset/sections_index.js' type='text/javascript'></script>";
		// The head links the record stylesheet and scripts from the app assets, with styleResponse
		// placed in an inline style block.
		String head = "<head>"+stylesheet+"<style>"+styleResponse+"</style>"+indexSectionJS+noteScript+noteDecScript+"</head>";
		html = "<html>"+head+"<body>"+"<div class=\"s\">"+sb.toString()+"</div>"+"</body></html>";
		return(LoadResult.load_success);
	}

	public String getHTML(){
		// Returns the SQL-style record's HTML unless loading failed. Otherwise it returns the HTML
		// last built by processHTML, which is null before any build.
		if(sqlStyleRec!=null&&loadResult!=LoadResult.load_failure){
			return sqlStyleRec.getHTML();
		}
		return(html);
	}

	public int getCatCode(){
		if(category!=null)return(category.getCatCode());
		return(-1);
	}

	/**
	 * returns the blob of the LCC resource whose id range
	 * contains this rec's id
	 * returns null if no match found
	 */
	private String getLCCResponse(Context context){
		// Each LCC resource's extra starts with a range such as "100-250" before any comma. Extras
		// of one character or less, with no dash, or with non-numeric bounds are skipped. The
		// first range that holds id, ends included, wins, so "100-250,x" matches ids 100 to 250.
		ArrayList<ResourceRec> deAr = new ArrayList<ResourceRec>();
		ResourceDB resDB = ResourceDB.getResourceDB(context);
		resDB.getResourcesByTypeExtra(context,"LCC",null,deAr);
		for(ResourceRec res:deAr){
			String extra = res.getExtra();
			if((extra==null)||extra.length()<=1){
				continue;
			}
			String[] extraAr = extra.split(",");
			int dashInd = -1;
			if(extraAr.length>0){
				dashInd = extraAr[0].indexOf("-");
			}
			if(dashInd==-1){
				continue;
			}
			String[] lccAr = extraAr[0].trim().split("-");
			String lccStart = lccAr[0];
			String lccEnd = lccAr[1];
			int lccStartInt = -1;
			int lccEndInt = -1;
			try{
				lccStartInt = Integer.parseInt(lccStart);
				lccEndInt = Integer.parseInt(lccEnd);
			}catch(NumberFormatException nfe){
				continue;
			}
			if((lccStartInt<=id)&&(id<=lccEndInt)){
				String blobAsStr = res.getBlobAsString();
				return blobAsStr;
			}
		}
		return null;
	}

	/**
	 * to help determine if this list item 'has already been seen' in a list
	 */
	public boolean isSameAs(Record irOrig){
		if(!(irOrig instanceof IndexRecord)){
			return(false);
		}
		IndexRecord ir = (IndexRecord)irOrig;
		// Only dictionary-mode records also compare section, since each section is a separate page
		// there.
		if(dictionaryMode){
			return(super.isSameAs(ir) && TextUtils.equals(section,ir.section));
		}
		return(super.isSameAs(ir));
	}

	public String toString(){
		return(super.toString() + " section:"+section);
	}

	public void writeToParcel(Parcel out,int flags){
		// The Parcel constructor reads these two values back in this same order after the
		// superclass fields.
		super.writeToParcel(out,flags);
		out.writeString(section);
		out.writeInt(isTransmissionsRec?1:0);
	}


	/**
	 * Set in initialize. processHTML subtracts it from header offsets to get positions in
	 * compressedBody.
	 */
	protected int recHeaderSize;
	protected int recBodySize;


	/**
	 * Filled by initialize and set to null on any failure. processHTML reads the section offset
	 * table from it.
	 */
	protected byte[] compressedHeader = null;

	protected byte[] compressedBody = null;


	private String ui = null;

	/**
	 * Built from the table of contents in decompress, and still null if decompress has not
	 * succeeded.
	 */
	private IndexRecordSection irs = null;

	private String html = null;

	private ArrayList<IndexRecord> crosslinks = null;

	// this field tracks if this rec is used for isTransmissionsRec records
	private boolean isTransmissionsRec = false;

	///
	/// Remember if we have checked for crosslinks.
	///
	private boolean checkedCrosslinks = false;
	/**
	 * Set by the SQL-style check in initialize and required by loadCrosslinks before it fills the
	 * list.
	 */
	private boolean hasCrosslinks = false;
	private boolean isMedlineSearchRec = false;
	/**
	 * Clears the crosslink check, the SQL-style record and the load state, so the next getter call
	 * runs initialize again. The compressed buffers and the crosslinks list keep their values.
	 */
	public void reset(){
		Log.i("jjj","resetting IR");
		checkedCrosslinks = false;
		sqlStyleRec = null;	
		loadResult = LoadResult.not_loaded;	
	}
}
