/*
 * Finds a short preview, a glimpse, of a record matching a search text across the categories named
 * by QLU resources, and builds the view that shows it. The constructor loads the QLU resources and
 * sorts them by the first number in each blob, which sets the order in which categories are
 * searched. searchThreaded walks that order on a worker thread, lazily reading and caching each
 * category's first index. It posts the first non-subindex hit, rendered to HTML, to the caller's
 * Handler, or an empty message if none is found. loadGlimpseWebView reads only the record stored
 * by setIR, so a search result reaches the view only through that call.
 */
package com.quanetix.android.glimpse;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.index.Index;
import com.quanetix.android.index.IndexEntry;
import com.quanetix.android.index.IndexManager;
import com.quanetix.android.record.IndexRecord;
import com.quanetix.android.record.Record;
import com.quanetix.android.record.RecordUrl;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.resource.ResourceDB;
import com.quanetix.android.resource.ResourceRec;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.view.RecordView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class GlimpseSearcher {
    
    private UBActivity activity;
    private Handler navHandler;
    /**
     * Filled from ResourceDB in the constructor. Each record's extra names a category, and its
     * blob is a comma-separated list whose first element orders the search.
     */
    private ArrayList<ResourceRec> qluResources = new ArrayList<ResourceRec>();
    private ClipboardManagerWrapper cmw = null;
    /**
     * Maps a category to its first index and is filled lazily by searchThreaded. A category whose
     * read yields no index caches null, so it is read again on the next search.
     */
    private HashMap<String, Index> indexMap = new HashMap<String, Index>();
    private HashMap<RecordViewClient.CallbackType, Handler> handlers 
        = new HashMap<RecordViewClient.CallbackType, Handler>();
    /**
     * Set before the worker thread starts, so getSearchText and loadGlimpseWebView see the latest
     * requested text even while its search is still running.
     */
    private String curSearchText = null;
    private String creatorId;
    private IndexRecord ir = null;
   
    public GlimpseSearcher(UBActivity activity, Handler handler, Handler navHandler) {
        this.activity = activity;
        creatorId = PropsLoader.getCreatorId(activity);
        this.navHandler = navHandler;
        ResourceDB.getResourceDB(activity).getResourcesByType(
                activity, "QLU", qluResources, true);
        if (qluResources.size() > 0) {
            // sort by the first number in each resource's blob, ascending
            Collections.sort(qluResources, new Comparator<ResourceRec>(){
                public int compare(ResourceRec rec1, ResourceRec rec2){
                    try {
                        String [] catsAsStrings1 
                            = rec1.getBlobAsString().trim().split(",");
                        String [] catsAsStrings2 
                            = rec2.getBlobAsString().trim().split(",");
                        String str1 = catsAsStrings1[0];
                        String str2 = catsAsStrings2[0];
                        int val1 = Integer.parseInt(str1);
                        int val2 = Integer.parseInt(str2);
                        // Subtraction gives ascending order. For example, blobs "3,7" and "10"
                        // give 3 - 10 = -7, so the first record sorts earlier.
                        return val1-val2;
                    } catch (ArrayIndexOutOfBoundsException aie) {
                        Log.e("ub", "GlimpseSearcher comparator " + aie 
                                + " comparing: " + rec1.getIDasInt() + " and " + rec2.getIDasInt());                            
                        // A blob with no leading number, such as an empty blob or one of only
                        // commas, makes the pair compare as equal and is logged instead of
                        // stopping the sort.
                        return 0;                                       
                    } catch (NumberFormatException nfe) {
                        Log.e("ub", "GlimpseSearcher comparator " + nfe
                                + " comparing: " + rec1.getIDasInt() + " and " + rec2.getIDasInt());                            
                        return 0;                                       
                    }
                }
            });       
        }
    }
    
    /**
     * Returns true if any QLU resources were found; false otherwise
     */
    public boolean isOK() {
        return qluResources.size() > 0;
    }
    
    public void searchThreaded(final Handler postSearchHandler, final String searchText) {
        curSearchText = searchText;
        new Thread(new Runnable() {
            public void run() {
                // One Message is sent after the loop. Its obj stays null when no category yields a
                // glimpse, which tells the caller that nothing was found.
                Message m = new Message();
                for (ResourceRec rec : qluResources) {
                    String category = rec.getExtra();
                    Index index = indexMap.get(category);
                    if (index == null) {
                        IndexManager indexManager = new IndexManager();
                        indexManager.read(activity, category, false, creatorId);
                        // Only index 0 from the manager is searched, and it may be null.
                        index = indexManager.getIndex(0);
                        indexMap.put(category, index);                        
                    }
                    if (index != null) {
                        IndexEntry indexEntry = index.glimpse(searchText);
                        // Subindex entries are skipped and the loop moves on to the next category.
                        if (indexEntry != null && !indexEntry.isSubindex()) {
                            RecordUrl recUrl = new RecordUrl(indexEntry.getId(), indexEntry.getPage());
                            CategoriesDB catdb = CategoriesDB.getCategoriesDB(activity);
                            // This local IndexRecord is not the field; it reaches
                            // loadGlimpseWebView only if the receiver passes it to setIR.
                            IndexRecord ir = new IndexRecord(recUrl, catdb.getCategory(activity, category), null, 0L);
                            int sectionIndex = 0;
                            // The HTML for section 0 is built here on the worker thread, with
                            // extra CSS for a white background and rounded bottom corners, so the
                            // view later only loads the ready string from getHTML.
                            ir.processHTML(activity, sectionIndex, 
                                    "body{background-color:#fff;" 
                                            + "border-bottom-right-radius:20;"
                                            + "border-bottom-left-radius:20;}", true);
                            m.obj = ir;
                            break;
                        }
                    }
                }
                // Called from the worker thread; the Handler delivers the message on its own
                // thread.
                postSearchHandler.sendMessage(m);
            }
        }).start();
    }

    public String getSearchText() {
        return curSearchText;
    }
    public void setIR(IndexRecord ir) {
        this.ir = ir;
    }
    
    public LinearLayout loadGlimpseWebView() {
        LayoutInflater inflater = activity.getLayoutInflater();
        LinearLayout ll = (LinearLayout)inflater.inflate(R.layout.glimpse_ll, null);
        ImageView icon = (ImageView)ll.findViewById(R.id.record_list_item_iv);
        TextView titleTV = (TextView)ll.findViewById(R.id.record_list_item_tv);
        WebView wv = (WebView)ll.findViewById(R.id.glimpse_wv);
        
        // Navigation inside the web view is forwarded to navHandler as a new Message with the same
        // Record and Bundle. Each call puts a new Handler under the navigation key, replacing the
        // previous one.
        handlers.put(RecordViewClient.CallbackType.navigation, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Message m = new Message();
                m.obj = (Record)msg.obj;
                m.setData(msg.getData());
                navHandler.sendMessage(m);
                return false;
            }
        }));
        wv.setWebViewClient(new RecordViewClient(this.activity, handlers));
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setAllowFileAccess(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        
        final Button viewRecordButton = (Button)ll.findViewById(R.id.view_record_b);
        LinearLayout loadingLayout = (LinearLayout)ll.findViewById(R.id.glimpse_loading_ll);
        icon.setImageDrawable(null);
        titleTV.setText(curSearchText);
        // The loading layout is hidden and the web view shown in both branches below.
        loadingLayout.setVisibility(View.GONE);
        wv.setVisibility(View.VISIBLE);
        Context c = viewRecordButton.getContext();
        if (ir != null) {// i.e. a glimpse has been found
            viewRecordButton.setVisibility(View.VISIBLE);
            CatImageCache imageCache = CatImageCache.getCatImageCache();
            imageCache.getCatIcon(activity, ir.getCategory(activity), icon, false);
            titleTV.setText(ir.getTitle(activity));
            // The record's own URL serves as the base URL, so relative links and resources in its
            // HTML resolve against it.
            wv.loadDataWithBaseURL(ir.getUrl(), ir.getHTML(), "text/html", "utf-8", null);
            viewRecordButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Message m = new Message();
                    m.obj = ir;
                    Bundle b = new Bundle();
                    // A click on the button sends the record with GLIMPSE_LINK set to true.
                    // Forwarded navigation messages carry that key only if their own Bundle had
                    // it.
                    b.putBoolean(RecordView.BundleKey.GLIMPSE_LINK.name(), true);
                    m.setData(b);
                    navHandler.sendMessage(m);
                }
            });
            // record the glimpse skill the first time a glimpse is shown
            if (!AppSkillsManager.isSkillCompleted(c, UBAppSkill.SkillType.glimpse.name()))
                AppSkillsManager.recordSkill(c, UBAppSkill.SkillType.glimpse.name());
        } else {
            viewRecordButton.setVisibility(View.GONE);
            // The search text is HTML-escaped before it goes between the two message strings, so a
            // character like < shows as text rather than markup. A null text is shown as a fixed
            // phrase.
            String str = c.getString(R.string.glimpse_not_found_msg_1)
                + (curSearchText == null ? "null search text" : TextUtils.htmlEncode(curSearchText))
                + c.getString(R.string.glimpse_not_found_msg_2);
            wv.loadDataWithBaseURL("ap:noglimpsefound", str, "text/html", "utf-8", null);            
        }
        return ll;
    }
    
    public void unregister() {
        // When cmw is set, clearing its Handler stops the clipboard proxy from sending messages.
        if (cmw != null) {
            cmw.removePrimaryClipChangedListener();
            cmw.setClipChangeHandler(null);
        }
    }
    
    

}
