/*
 * Represents a journal whose articles are stored one per record in a separate database, and shows
 * them as an expandable list. initialize parses the journal's own record for abbreviation, issue
 * and message text. It then loads every article record into a JournalArticle and extracts an
 * online link template. The list adapter shares curArticle with getArticle: the article at that
 * index is the expanded row, and its HTML is built lazily the first time it is shown. When a
 * SQL-style record is attached, the HTML and abbreviation come from it instead.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.resource.ResourceBundle;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.PropsLoader;

import java.util.Vector;

public class Journal extends Record {
  /**
   * Fallback link templates used when the category's resource bundle has no override; the
   * placeholders are replaced elsewhere.
   */
  private static final String HAS_ABSTRACT    = "<a class=\"inner-link\" href=\"ap:$JID$-$RECNUM$-0\">Link</a>";
  private static final String HAS_NO_ABSTRACT = "<a class=\"inner-link\" href=\"ap:$JID$-$RECNUM$-0\">Link</a>";
  private static final String HAS_FT = "";
  private static final String TOCTITLE        = "<li class=\"even\">$TITLE$ $NOAB$$HASAB$</li>";

  private Vector<JournalArticle> articles = new Vector<JournalArticle>();
  /**
   * Index of the expanded article in the list, or -1 when none is expanded; set by getArticle and
   * by header clicks.
   */
  private int curArticle = -1;
  protected String journalAbbr = null; 
  protected String issue = null, mess = null;
  private String onlineUrlTemplate = null;
  private String html=null;

  public static final Parcelable.Creator<Journal> CREATOR = new Parcelable.Creator<Journal>() {
  	public Journal createFromParcel(Parcel in) {
  		return new Journal(in);
  	}
  	
  	public Journal[] newArray(int size) {
  		return new Journal[size];
  	}
  };
  
  public Journal(int id, ContentCategory c, String t, long pos) {
    super(id, c, t, pos);
  }
  
  // Parcelable methods
  
  public Journal(Parcel in) {
	super(in);	
  }
  
  /**
   * Does its work only when the base class returns record bytes. Article i is built from database
   * record i, so each article's toc equals its 0-based record index.
   */
  protected byte[] initialize(Context cntx) {
    byte inPlaceRecord[] = super.initialize(cntx);
    if (inPlaceRecord!=null) {
      StringBuilder ab = new StringBuilder(), is = new StringBuilder(), me = new StringBuilder(); 
      parseRecordData(inPlaceRecord, null, ab, is, me, null);
      journalAbbr = ab.toString();
      issue = is.toString();
      mess = me.toString();
      String creatorID = PropsLoader.getCreatorId(cntx);
      String pn = cntx.getPackageName(), dd = UBActivity.getDataDir(cntx); 
      String dbName = getDBName(""+id, creatorID);
      DatabaseFile databaseFile = new DatabaseFile(dbName,dd,creatorID, false, 0, pn);

      int toc = 0, numTOCRecords = databaseFile.getNumberOfRecords();
      DatabaseRec dbRec;
      for(;toc<numTOCRecords;toc++) {
        dbRec = databaseFile.get(toc);
        articles.add(new JournalArticle(cntx, id, toc, dbRec.getRecordBytes(), dbRec.getSize(), category));
      }
      
      // Keeps only the URL from the title template: the text from the first "http" up to, but not
      // including, the first "'>" (or, failing that, "\">") after it. The built-in default
      // template has no "http", so the result becomes null and the online buttons stay hidden.
      onlineUrlTemplate = getTitleTemplate(cntx);
      int pos = onlineUrlTemplate.indexOf("http");
      if ( pos>-1 ) {
    	int posEnd = onlineUrlTemplate.indexOf("'>", pos);
		if ( posEnd==-1 ) posEnd = onlineUrlTemplate.indexOf("\">", pos);
	    if ( posEnd!=-1 )
	    	onlineUrlTemplate = onlineUrlTemplate.substring(pos, posEnd);
	    else
	    	onlineUrlTemplate = null;
      } else
  	    onlineUrlTemplate = null;
    }
    return inPlaceRecord;
  }
  
  public String getUrl() {
    return getUrl(id);
  }
  
  public static String getUrl(int recID) {
    return "ap:" + recID;
  }
  
  /**
   * Loads on first use. The returned text is only a marker, since the table of contents is shown
   * through getArticleAdapter.
   */
  public String getTOC(Context cntx) {
    if (loadResult==LoadResult.not_loaded) 
      initialize(cntx);
    return "using JournalTOCView";
  }
  
  /**
   * Takes a 1-based number: toc 1 selects articles[0] and also marks it as the expanded row.
   */
  public JournalArticle getArticle(int toc) {
    return articles.get(curArticle=toc-1);
  }
  
  private class TOCAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private Handler onlineLinkHandler;
	@Override
	public int getCount() {
	  return articles.size();
	}
	
	@Override
	public Object getItem(int pos) {
	  return articles.get(pos);
	}
	
	@Override
	public long getItemId(int pos) {
	  return pos;
	}

	@Override
	public View getView(final int pos, View vi, ViewGroup parent) {
	  // Reuses the recycled row when one is given, so every view state below is set on each call,
	  // including hiding the body for collapsed rows.
	  RelativeLayout rl = vi!=null?(RelativeLayout)vi:(RelativeLayout)inflater.inflate(R.layout.toc_entry_rl, null);
	  final JournalArticle ja = (JournalArticle)getItem(pos);

	  ImageView image = ((ImageView)rl.findViewById(R.id.toc_citation_iv));
	  // The listener captures whether this row was expanded when the row was bound.
	  TocHeaderClickListener tclick = new TocHeaderClickListener(curArticle==pos, pos);
	  ((RelativeLayout)rl.findViewById(R.id.header_rl)).setOnClickListener(tclick);
	  image.setImageResource(curArticle==pos?R.drawable.btn_toc_data_showing:R.drawable.btn_toc_data_hiding);
	  image.setOnClickListener(tclick);
	  ((RelativeLayout)rl.findViewById(R.id.toc_citation_triangle_rl)).setVisibility(curArticle==pos?View.VISIBLE:View.GONE);

	  // Set the entry text
	  TextView tv = (TextView)rl.findViewById(R.id.toc_entry_tv);
	  tv.setText(ja.title);
	  
	  Button onlineButton = (Button)rl.findViewById(R.id.toc_online_b);
	  boolean showOB = onlineUrlTemplate!=null;
	  onlineButton.setVisibility(showOB?View.VISIBLE:View.GONE);
	  if ( showOB )
	    onlineButton.setOnClickListener(new View.OnClickListener() {
		  @Override
		  public void onClick(View v) {
		    // $RECNUM$ becomes the 0-based list position, $TITLE$ the article title and $UI$ its
		    // identifier. The resulting web record goes to the handler passed to
		    // getArticleAdapter.
		    String url = onlineUrlTemplate.replace("$RECNUM$", ""+pos).replace("$TITLE$", ja.title).replace("$UI$", ""+ja.getUI());
		    WebRecord wr = new WebRecord(url, ja.category, ja.title);
		    Message m = new Message();
		    m.obj = wr;
		    onlineLinkHandler.sendMessage(m);
		  }
	  });
	  RelativeLayout body_rl = (RelativeLayout)rl.findViewById(R.id.body_rl);
	  body_rl.setVisibility(curArticle==pos?View.VISIBLE:View.GONE);
	  WebView wv = (WebView)rl.findViewById(R.id.toc_entry_wv);
	  if ( curArticle==pos ) {
	    // Article HTML is generated the first time the row is expanded and reused after that.
	    String html = ja.getHTML();
        if ( html==null ) {
          ja.processHTML(body_rl.getContext());
          html = ja.getHTML();
        }
	    wv.loadDataWithBaseURL(ja.getUrl(), html, "text/html", "utf-8", null);
	    // Transparent background so the row's own background shows through.
	    wv.setBackgroundColor(0x00000000);
	  } else
        wv.loadDataWithBaseURL("ap:blank", "", "text/html", "utf-8", null);
	  return rl;
	}
	
	public TOCAdapter(LayoutInflater inf, Handler h) {
		inflater = inf;
		onlineLinkHandler = h;
	}
	
	class TocHeaderClickListener implements View.OnClickListener {
      private boolean expanded;
      private int pos;
      
      public TocHeaderClickListener(boolean e, int p) {
        this.expanded = e;
        this.pos = p;
      }
      
      @Override
	  public void onClick(View v) {
        // Clicking the expanded row collapses it. Clicking any other row expands that row and
        // collapses the previous one, since only one index is stored. Refreshing the adapter
        // rebinds every visible row.
        curArticle = expanded?-1:pos;
	    TOCAdapter.this.notifyDataSetChanged();
	  }
      
    }

  }

  public BaseAdapter getArticleAdapter(LayoutInflater inflater, Handler h) {
	return new TOCAdapter(inflater, h);
  }
  
  /**
   * Without a SQL-style record, the stored HTML is just the marker text from getTOC, which also
   * loads the journal if needed.
   */
  public LoadResult processHTML(Context cntx) {
	if ( sqlStyleRec!=null ) {
	  html = sqlStyleRec.getTOC(cntx);
	  return LoadResult.load_success;
	}
	html = getTOC(cntx);
	return LoadResult.load_success;
  }
  
  public String getHTML() {
	if ( sqlStyleRec!=null )
	  return sqlStyleRec.getHTML();
	return html;
  }
  
  @Override
  public void writeHTML(Context cntx) {
  }

  public int getCatCode() {
    if (category!=null) return category.getCatCode();
    return -1;
  }

  public boolean isSameAs(Record r) {
    if ( !(r instanceof Journal) )
      return false;
    return super.isSameAs((Journal)r);
  }
  
  /**
   * Each template getter looks up a key in the category's "BRD" resource bundle and falls back to
   * the built-in text when the key is missing.
   */
  private String getTitleTemplate(Context cntx) {
	ResourceBundle rb = ResourceBundle.getResourceBundle(cntx, category.getName(), "BRD");
    final String tmpl = "<li class=\"even\">$TITLE$ $NOAB$$HASAB$</li>";  
    String templ = rb.getString("toct.html");
    return templ==null?tmpl:templ;
  }
  
  public String getAbstractTemplate(Context cntx) {
    String templ = ResourceBundle.getResourceBundle(cntx, category.getName(), "BRD").getString("hasab.html");
    return templ==null?HAS_ABSTRACT:templ;
  }
  
  public String getNoAbstractTemplate(Context cntx) {
    String templ = ResourceBundle.getResourceBundle(cntx, category.getName(), "BRD").getString("noab.html");
    return templ==null?HAS_NO_ABSTRACT:templ;
  }
  
  public String getFulltextTemplate(Context cntx) {
    String templ = ResourceBundle.getResourceBundle(cntx, category.getName(), "BRD").getString("ft.html");
    return templ==null?HAS_FT:templ;  
  }

  public String getJournalAbbr(Context cntx) {
    if ( loadResult==LoadResult.not_loaded ) initialize(cntx);
    if ( sqlStyleRec!=null ) return sqlStyleRec.getAbbr();
    return journalAbbr;
  }
  
  /**
   * For example, fileID "12" and creatorID "ABCD" give "J12_ABCD"; JournalArticle opens the
   * database by the same name.
   */
  public static String getDBName(String fileID, String creatorID) {
    return "J"+fileID+"_"+creatorID;
  }
  
  /**
   * Lets callers check that the article database exists before building a Journal that would open
   * it.
   */
  public static boolean dbExists(Context cntx, int fileID) {
    String creatorID = PropsLoader.getCreatorId(cntx);
    String dbName = getDBName(""+fileID, creatorID);
    return DatabaseFile.checkDatabaseFile(UBActivity.getDataDir(cntx),dbName);
  }
  
}
