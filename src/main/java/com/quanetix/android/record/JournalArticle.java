/*
 * Holds one journal article decoded from a database record that packs a compressed header and a
 * compressed body. init splits the record, and decompress reads the header's flag code, identifier
 * and title. The body stays compressed until processHTML renders it into a full HTML page. The
 * record comes either from Journal, which passes each record in, or from initialize, which reopens
 * the journal database and reads record toc itself.
 */
package com.quanetix.android.record;

import android.content.Context;
import android.util.Log;

import com.quanetix.android.UBActivity;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.utility.DatabaseFile;
import com.quanetix.android.utility.DatabaseRec;
import com.quanetix.android.utility.DeCompressor;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.StringFilter;

public class JournalArticle extends Record {
  private boolean hasAbstract, hasFulltext;
  private String ui;
  public int toc;
  private byte compressedHeader[]=null, compressedBody[]=null;
  private int recSize = 0, bodySize = 0;
  private String html = null;
  
  private final static String TOCREC = "<html><head>$STYLE$<body leftMargin='5' topMargin='2' rightMargin='5'>$PAGE$</body></html>";
  
  public JournalArticle(int jid, int t, ContentCategory c, String tt, long pos) {
    super(jid, c, tt, pos);
    toc = t;
  }
  
  public JournalArticle(Context cntx, int jid, int t, byte record[], int maxRec, ContentCategory c) {
    super(jid, c, null);
    toc = t;
    init(cntx, record, maxRec, c);
  }
  
  protected byte[] initialize(Context cntx) {
    byte record[] = super.initialize(cntx);
    if (record!=null) {
      String creatorID = PropsLoader.getCreatorId(cntx);
      String pn = cntx.getPackageName(), dd = UBActivity.getDataDir(cntx);
      String dbName = Journal.getDBName(""+id, creatorID);
      DatabaseFile df = new DatabaseFile(dbName,dd,creatorID, false, 0, pn);
      DatabaseRec dbr = df.get(toc);
      init(cntx, dbr.getRecordBytes(), dbr.getSize(), category);
    }
    return record;
  }
  
  /**
   * The header length is read from bytes 4 to 7. The header is the record's first recSize bytes
   * and the body is the rest, up to maxRec. For maxRec 1000 and recSize 120, the header is bytes 0
   * to 119 and the body is 880 bytes.
   */
  private void init(Context cntx, byte record[], int maxRec, Category c) {
    recSize = PalmHelper.getInt(record[4], record[5], record[6], record[7]);
    int bo=4; compressedHeader = new byte[recSize];
    System.arraycopy(record, bo-4, compressedHeader, 0, recSize);
    bodySize = maxRec - recSize;
    compressedBody = new byte[bodySize];
    System.arraycopy(record, recSize, compressedBody, 0, bodySize);
    loadResult = decompress(cntx)==DeCompressor.DecompressResult.SUCCESS?LoadResult.load_success:LoadResult.load_failure;   
  }
  
  private DeCompressor.DecompressResult decompress(Context cntx) {
    // The header starts with a 4-byte count of 4-byte entries, so a count of 3 gives a 16-byte
    // part before the compressed text.
    int headerPartLen = 4+PalmHelper.getInt(compressedHeader[0], compressedHeader[1], compressedHeader[2], compressedHeader[3])*4;
    DeCompressor dc = DeCompressor.getDecompressor(cntx, compressedHeader, headerPartLen, true);
    String bp = dc.decompress(cntx, compressedHeader, headerPartLen, 5);
    // A decompression error leaves the flags, ui and title unset and makes init record
    // load_failure.
    if ( bp.startsWith("$Error$") ) {
      Log.e("ub", "Decompressor error: " + dc.getError());
      return dc.getError();
    }
    // Newlines and '|' both separate fields: field 0 is a flag code, field 1 the identifier and
    // field 2 the title.
    bp = bp.replace('\n', '|');
    String fields[]  = StringFilter.getStringArray(bp, "|");
    String code = fields[0];
    hasAbstract = false;
    hasFulltext = false;
    // "A" in the first position marks an abstract and "F" in the second marks full text. So "AF"
    // sets both flags and "-F" sets only the full-text flag.
    if (code.length()>0 && code.startsWith("A"))    hasAbstract = true;
    if (code.length()>1 && code.startsWith("F", 1)) hasFulltext = true;
    ui = fields[1];
    title = fields[2];
    return DeCompressor.DecompressResult.SUCCESS;
  }
  
  public String getUI() {
    return ui;
  }
  
  public String getTitle() {
    return title;
  }
  
  public boolean getHasAbstract() {
    return hasAbstract;
  }
  
  public boolean getHasFulltext() {
    return hasFulltext;
  }
  
  public String getUrl() {
    return getUrl(id,toc);
  }
  
  /**
   * jrnID 7 and tocNum 3 give "ap:7-3-0", the same form as Journal's abstract link.
   */
  public static String getUrl(int jrnID,int tocNum) {
    return "ap:"+jrnID+"-"+tocNum+"-0";
  }
  
  public LoadResult processHTML(Context cntx) {
	if ( sqlStyleRec!=null )
      return sqlStyleRec.processHTML(cntx);

    // The body is rendered from the still-compressed bytes saved by init, then wrapped in a div
    // styled by the template's #fsmall rule.
    RecordPage rp = new RecordPage(cntx, id, getUI(), title, 0, compressedBody, true);
	String ph = "<div id=\"fsmall\">" + rp.getPage() + "</div>";
	html = getRecordTemplate(cntx);
    html = html.replace("$PAGE$", ph);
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
  
  private String getRecordTemplate(Context cntx) {
    String template = TOCREC;
    template = template.replace("$STYLE$", "<style type=\"text/css\">div#fsmall{font-size: 14px; color: #434343; text-shadow: rgba(255, 255, 255, 0.5) 0px 1px 0px;line-height: 18px;}h4{margin:0;padding:0;}.page-content{padding:0.5em;}.hang{text-indent:-0.8em; margin-left:-1.5em;list-style-type:none;}.rescontent{text-indent:-0.8em;margin-left:-1.5em;margin-top:-0.1em;margin-bottom:-0.1em;list-style-type:none;} ul li table{text-indent:0;}</style>");
    return template;
  }

  /**
   * Articles match only when the base comparison holds and they share the same toc index.
   */
  public boolean isSameAs(Record r) {
    if ( !(r instanceof JournalArticle) )
      return false;
    JournalArticle ar = (JournalArticle)r;
    return super.isSameAs(ar) && toc==ar.toc;
  }
  
}
