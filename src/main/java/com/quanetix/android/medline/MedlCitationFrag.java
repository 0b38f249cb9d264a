/*
 * Shows one Medline citation in a WebView fragment, either as a citation page or as a graph view,
 * depending on the arguments bundle. In citation view it loads the citation page and wires the
 * note, favorite, tag and share buttons. It also records the citation in history and, after each
 * page load, injects asset scripts and replays the stored note highlights. In graph view it loads
 * an SVG for the proximity or timeline tab. Links tapped in the page are routed by
 * CitationWebViewClient to mail, phone, note, citation, graph or PDF handling, and the rest fall
 * through to processMedlineURL. Background results come back through Handlers, and the host can
 * set resultsLinkHandler and interceptRequestHandler to take over navigation and watch requests.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.quanetix.android.MedlineActivity;
import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NotesActivity;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesListAdapter;
import com.quanetix.android.notes.NotesView;
import com.quanetix.android.record.FavMedRecord;
import com.quanetix.android.record.FavoritesDB;
import com.quanetix.android.record.HistoryDB;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.sync.Statistics;
import com.quanetix.android.utility.PalmHelper;
import com.quanetix.android.utility.PropsLoader;
import com.quanetix.android.utility.RecordWebChromeClient;
import com.quanetix.android.utility.UBUrl;
import com.quanetix.android.view.InAppWebView;
import com.quanetix.android.view.RecordView;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MedlCitationFrag extends Fragment
{
    /**
     * Argument keys read in onCreate. PARAM_UI_MODE_ORD holds the ordinal of a UIMode, not its
     * name.
     */
    public static final String PARAM_SAVED_ITEM_TABLET_ACTIVITY = "savedItemTabletAct";
    public static final String PARAM_UI_MODE_ORD = "uiModeOrd";
    public static final String PARAM_CITATION = "citation";
    public static final String PARAM_MEDL_CAT = "medlCat";

    private static final String TAG = "ub-MedlCitationFrag";

    /**
     * Notes store. It stays null when the app lacks the notes resource, and notesHandler then
     * ignores every message.
     */
    private NotesDB ndb;
    private RelativeLayout pbrl;
    private WebView wv;
    private ViewGroup recButtonsVG;
    private Citation citation;
    private MedlineCategory mCat;
    private UIMode uiMode;
    private NotesListAdapter notesAdapter;
    /**
     * Numeric PMID of the citation, or -1 when no citation was passed. Used for note lookups and
     * to key PDF statistics.
     */
    private int pmidInt = -1;
    /**
     * Assigned only in graph view, from the title bar layout.
     */
    private TextView headerTV = null;
    private TextView proximityTV;
    private TextView timelineTV;
    /**
     * Starts as unset so the first setGraphViewButtons call passes its same-tab check and loads a
     * graph.
     */
    private GrapherenceViewType curGVT = GrapherenceViewType.unset;
    /**
     * When the host sets this handler, graph and citation navigation is sent to it as a Message
     * (obj is a Citation, arg1 a UIMode ordinal) instead of starting a new activity.
     */
    private Handler resultsLinkHandler = null;
    private Handler interceptRequestHandler = null;
    /**
     * URL of the citation page being loaded. While it is non-null, onPageStarted hides the WebView
     * behind the progress wheel. onPageFinished clears it once any anchor jump has been issued.
     */
    private String curUrl = null;
    private boolean isSavedItemTabletActivity = false;

    /**
     * The ordinal is stored in arguments and in handler messages, so reordering these constants
     * changes how saved values are read.
     */
    public enum UIMode
    {
        citation_view,
        grapherence_view
    };

    /**
     * Tab shown in graph view. unset exists only as the starting value before any tab is chosen.
     */
    public enum GrapherenceViewType
    {
        unset,
        proximity,
        timeline
    };

    /**
     * Restores the citation, category, mode and tablet flag from the arguments and builds the
     * first notes adapter. With no arguments, every field keeps its default.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();

        if (args != null)
        {
            citation = (Citation) args.getParcelable(PARAM_CITATION);
            mCat = (MedlineCategory) args.getParcelable(PARAM_MEDL_CAT);
            // getInt returns 0 when the key is missing, which maps to citation_view.
            uiMode = UIMode.values()[args.getInt(PARAM_UI_MODE_ORD)];
            isSavedItemTabletActivity = args.getBoolean(PARAM_SAVED_ITEM_TABLET_ACTIVITY, false);

            // Without the notes resource, ndb stays null, so the notes list below stays empty.
            if (UBActivity.hasNotesResource(getContext()))
                ndb = NotesDB.getInstance(getContext());

            ArrayList<Note> notesList = new ArrayList<Note>();

            if (citation != null)
                pmidInt = citation.getPMIDInt();

            if ((pmidInt != -1) && (ndb != null))
                notesList = ndb.getNotesListByCode(pmidInt);

            notesAdapter = new NotesListAdapter(getActivity(), notesList, null);
        }
    }

    /**
     * Takes note actions coming from the page's chrome client and from NotesView dialogs. what 1
     * adds or recolors a note, what 2 removes one, and what 0 is acknowledged with no action. Each
     * change is mirrored into the page with a JavaScript call so highlights stay in step with the
     * database.
     */
    protected Handler notesHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            if (ndb == null)
                return false;

            Note note = (Note) msg.obj;
            String script, color;
            int id;

            switch (msg.what)
            {
            case 0:
                return true;

            case 1:
                // add or recolor a note

                if (note.getColorInfo().getColorEnum() == Note.ColorEnum.blue)
                    note.setType(Note.Type.MBN);
                else
                    note.setType(Note.Type.MLU);

                // Blue notes are stored as type MBN and all other colors as MLU. The note is then
                // tied to this citation by category code and PMID.
                note.setCatcode(MedlineCitationActivity.CATCODE);
                // parseInt throws NumberFormatException if the citation's PMID string is not
                // numeric.
                note.setCode(Integer.parseInt(citation.getPMID()));
                note.setTitle(citation.getTitle());

                if (note.getDBID() == -1) // new note, not an update to an existing one
                {
                    // addNote returns the new database id. It is passed to androidHighlight so the
                    // page can later recolor or remove that highlight by the same id. The start
                    // location is quoted as a string, while id and length are passed as numbers.
                    id = ndb.addNote(note);
                    color = note.getColorInfo().getColorRGB();
                    script = "javascript: androidHighlight(" + id + ", '" + note.getStartLocation() + "', " +
                        note.getLength() + ", '" + color + "')";

                    wv.loadUrl(script);
                    notesAdapter.addNote(note);

                    Activity activity = getActivity();
                    if (activity != null)
                        ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.note_created, null, "add",
                            activity.getClass().getSimpleName(), "");
                }
                else
                {
                    // For an existing note only the color changes, so the page highlight is
                    // recolored by its database id before the stored row is updated.
                    script = "javascript: androidChangeColor(" + note.getDBID() + ", '" + note.getColorInfo().getColorRGB() + "')";
                    wv.loadUrl(script);
                    ndb.updateNote(note);
                }

                notesAdapter.notifyDataSetChanged();
                // updateNotes clears every highlight, redraws them all from the database and
                // rebuilds the adapter, so the page and the notes button reflect the change.
                updateNotes();
                return true;

            case 2:
                // remove a note

                int noteId = note.getDBID();
                // The adapter is not touched here. The updateNotes call below rebuilds it from the
                // database after the row is removed.
                script = "javascript: androidUnHighlight(" + noteId + ")";

                wv.loadUrl(script);
                ndb.removeNote(note);
                updateNotes();
                return true;
            }

            return false;
        }
    });

    /**
     * Receives text selected in the page (the 'fts:' action) and opens SearchActivity with it,
     * then adds the term to search history. Does nothing when the fragment is detached.
     */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            String searchTerm = (String) msg.obj;
            Intent intent = new Intent();
            FragmentActivity activity = getActivity();

            if (activity != null)
            {
                intent.setClass(activity, SearchActivity.class);
                intent.putExtra(UBActivity.IntentExtraField.search_data.name(), searchTerm);
                startActivityForResult(intent, 0);
                SearchHistoryDB.getInstance(activity).addSearchTerm(searchTerm);
            }

            return false;
        }
    });

    /**
     * Receives text for the 'medlsearch:' action and starts a Medline search with it. Does nothing
     * when detached.
     */
    protected Handler medlSearchHandler = new Handler(new Handler.Callback()
    {
        @Override
        public boolean handleMessage(Message msg)
        {
            FragmentActivity activity = getActivity();

            if (activity != null)
                MedlSearchFrag.openMedlActivityWithSearchStr(activity, (String) msg.obj);

            return false;
        }
    });


    /**
     * Inflates one of two layouts depending on uiMode, then applies WebView settings and clients
     * shared by both modes. onCreate must have run first, because this method reads the citation,
     * category and mode it restored.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The cast requires an AppCompatActivity host, which setSupportActionBar below relies on.
        final AppCompatActivity activity = (AppCompatActivity) getActivity();
        LayoutInflater li = activity.getLayoutInflater();
        ViewGroup vg;
        Citation c = citation;
        final boolean tabMode = UBActivity.getTabMode();

        // Graph view: a title bar with back and help buttons is added to the toolbar container.
        // recButtonsVG is null here, so the note, favorite and share updaters must not run in this
        // mode.
        if (uiMode == UIMode.grapherence_view)
        {
            vg = (ViewGroup) li.inflate(R.layout.medl_grapherence_web_view, null);
            wv = (WebView) vg.findViewById(R.id.wv);
            RelativeLayout rl = (RelativeLayout) li.inflate(R.layout.medl_grapherence_title_rl, null);

            Button backB = (Button) rl.findViewById(R.id.back_b);

            backB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    Activity activity = getActivity();

                    // Inside the tabbed Medline activity, back steps back through its tabs; in any
                    // other host it closes the activity.
                    if ((activity != null) && (activity instanceof MedlineTabActivity))
                        ((MedlineTabActivity) activity).goBack();
                    else if (activity != null)
                        activity.finish();
                }
            });

            Button infoB = (Button) rl.findViewById(R.id.info_b);
            infoB.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (mCat != null)
                        MedlineActivity.showTipsDialog(getActivity(), mCat, "Grapherence\u2122 Help", "graph-help");
                }
            });

            headerTV = (TextView) rl.findViewById(R.id.tv);
            Log.i("jjj", "c.getTitle(): " + c.getTitle());
            headerTV.setText(c.getTitle());
            recButtonsVG = null;
            // The two tab labels act as a segmented control. A click on either one reloads the
            // graph for that view.
            proximityTV = (TextView) vg.findViewById(R.id.proximity_tv);

            proximityTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setGraphViewButtons(GrapherenceViewType.proximity);
                }
            });

            timelineTV = (TextView) vg.findViewById(R.id.timeline_tv);

            timelineTV.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    setGraphViewButtons(GrapherenceViewType.timeline);
                }
            });

            RelativeLayout toolbarRL = (RelativeLayout) vg.findViewById(R.id.toolbar);
            toolbarRL.addView(rl);
            // Selecting proximity here also loads the first graph, because curGVT is still unset.
            setGraphViewButtons(GrapherenceViewType.proximity);

            // Initial scale 1, combined with overview mode and a wide viewport, lets the SVG open
            // fitted to the screen width.
            wv.setInitialScale(1);
            wv.getSettings().setLoadWithOverviewMode(true);
            wv.getSettings().setUseWideViewPort(true);
        }
        else // citation_view
        {
            // Citation view uses the tablet layout when the app is in tab mode.
            vg = (ViewGroup) li.inflate(tabMode ? R.layout.medl_web_view_tablet : R.layout.medl_web_view, null);
            wv = (WebView) vg.findViewById(R.id.wv);

            Button homeB = (Button) vg.findViewById(R.id.home_b);

            if (homeB != null)
            {
                // The home button is shown only in tablet mode outside the saved-items activity,
                // and hidden everywhere else.
                if (tabMode && !isSavedItemTabletActivity)
                {
                    homeB.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public void onClick(View v)
                        {
                            UBActivity.goHome(getActivity());
                        }
                    });
                }
                else
                    homeB.setVisibility(View.GONE);
            }

            Button infoB = (Button) vg.findViewById(R.id.info_b);
            if (infoB != null)
            {
                infoB.setVisibility(View.VISIBLE);
                infoB.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        // The key page path is relative; appendUnboundParams adds the app's
                        // parameters before the tips dialog loads it.
                        String url = UBActivity.appendUnboundParams(activity, "citationkey?");
                        MedlineActivity.showTipsDialog(activity, mCat, "Key", url);
                    }
                });
            }

            // updateNotes, updateFavoriteAndTagButtons and updateShareButton all look up buttons
            // inside recButtonsVG, so it must be assigned before they run.
            recButtonsVG = (ViewGroup) vg.findViewById(R.id.rec_buttons_vg);
            proximityTV = null;
            timelineTV = null;

            updateNotes();
            updateFavoriteAndTagButtons();
            updateShareButton();
            // Every time this view is created, the citation is added to history.
            HistoryDB.getInstance(getContext()).addSavable(c, false);

            String url = getCitationUrl(c);

            // true means the URL loads in this WebView rather than opening another screen.
            processMedlineURL(url, true);

            Toolbar toolbar = (Toolbar) vg.findViewById(R.id.toolbar);

            if (toolbar != null)
            {
                // setSupportActionBar throws IllegalStateException when the activity already has a
                // window action bar. Both exceptions are swallowed, so the fragment still shows,
                // just without the toolbar title.
                try
                {
                    activity.setSupportActionBar(toolbar);
                    ActionBar actionBar = activity.getSupportActionBar();

                    if (actionBar != null)
                    {
                        actionBar.setDisplayHomeAsUpEnabled(true);
                        actionBar.setTitle("Citation");
                    }
                }
                catch (IllegalArgumentException | IllegalStateException e)
                { }
            }
        }

        // The progress wheel may be missing from a layout, so every later use checks it for null.
        pbrl = (RelativeLayout) vg.findViewById(R.id.progress_wheel_rl);
        // JavaScript and DOM storage are needed by the injected note and highlight scripts and by
        // the alert-based calls made from the context menu.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);


        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);

        wv.getSettings().setAllowFileAccess(true);
        wv.setWebViewClient(new CitationWebViewClient());
        // The chrome client receives the page's alerts and note events and passes them to the note
        // and search handlers declared above.
        wv.setWebChromeClient(new RecordWebChromeClient(getActivity(), null, null, notesHandler, null, fulltextSearchHandler, medlSearchHandler));
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // On tablets the header title is shown only in landscape.
        if (tabMode)
            showOrHideHeaderTitle(UBActivity.isLandscape(getActivity()));
        
        return vg;
    }

    /**
     * Builds the citation page URL as base + "ncapi/" + PMID + "?ck=" + customer key. For PMID 123
     * this gives "<base>ncapi/123?ck=<key>". mCat must be non-null.
     */
    private String getCitationUrl(Citation c)
    {
        String propPath = mCat.getBaseUrl();
        String url = propPath + "ncapi/" + c.getPMID() + "?ck=" +
            PropsLoader.getProperties(getContext()).getCustomerKey();

        return url;
    }

    /**
     * Builds the graph URL. For PMID 123 with download true it gives
     * "<base>pmidgvo/123.svg?t=d&ck=<key>"; with false the "t=d&" part is omitted. The timeline
     * tab passes true. The ".svg" in the path is what makes getIsGrapherenceUrl recognize it.
     */
    private String getGrapherenceUrl(Citation c, boolean download)
    {
        String propPath = mCat.getBaseUrl();
        String url = propPath + "pmidgvo/" + c.getPMID() + ".svg?" +
            (download? "t=d&" : "") + "ck=" + 
            PropsLoader.getProperties(getContext()).getCustomerKey();

        return url;
    }
    
    /**
     * Runs the blocking lookup below on a new thread and posts the result, which may be null, in
     * msg.obj. The callback runs on the handler's own looper thread.
     */
    private static void getPDFLink(final String urlString, final Handler postThreadHandler)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                String pdfLink = getPDFLink(urlString);
                Message msg = new Message();

                msg.obj = pdfLink;
                postThreadHandler.sendMessage(msg);
            }
        });

        thread.start();
    }

    /**
     * Sends a HEAD request and follows 301, 302 and 303 replies through their Location header by
     * calling itself. It returns the final URL when that response has no content type or exactly
     * "application/pdf". Any other type, or an IOException, yields null.
     */
    private static String getPDFLink(String url)
    {
        HttpURLConnection conn;
        String retVal = null;

        try
        {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod("HEAD");
            
            // Every non-redirect status, including error codes, falls through to the content-type
            // check.
            if (isRedirect(conn.getResponseCode()))
                retVal = getPDFLink(conn.getHeaderField("Location"));
            else
            {
                String ct = conn.getContentType();
                
                if ((ct == null) || (ct.equals("application/pdf")))
                    retVal = url;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }

        return retVal;
    }
    
    private boolean processMedlineURL(String url, boolean inWebView)
    {
        String propStr;

        Log.i(TAG, "MelCitationFrag, processMedlineURL, url: " + url);
        FragmentActivity activity = getActivity();

        if (activity == null)
            return false;

        // The citation test comes first, so a URL that also looks like a graph URL is treated as a
        // citation.
        if (Citation.isCitationUrl(url))
        {
            HttpConn.loadUrlWithHeaders(activity, wv, url);
            curUrl = url;
        }
        else if (url.startsWith("searchdb://"))
            return UBUrl.searchDBLaunch(url, activity, mCat, resultsLinkHandler);
        else if (getIsGrapherenceUrl(url))
        {
            // setGraphViewButtons passes true to load the graph in place. Tapped links pass false,
            // which opens a graph view for this fragment's own citation rather than for the tapped
            // URL.
            if (inWebView)
                HttpConn.loadUrlWithHeaders(activity, wv, url);
            else
            {
                if (resultsLinkHandler != null)
                {
                    Message msg = new Message();

                    msg.obj = citation;
                    msg.arg1 = UIMode.grapherence_view.ordinal();
                    resultsLinkHandler.sendMessage(msg);                    
                }
                else
                    UBActivity.openMedlineActivity(activity, mCat, citation, false, false, null, UIMode.grapherence_view,
                    null);
            }
        }
        else
        {
            if (url.startsWith("web://opurl"))
                propStr = "web://opurl";
            else
                propStr = null;

            if (propStr != null)
                url = url.replace(propStr + "?", "");

            UBUrl.webLaunch(url, activity, null);
        }

        return true;
    }

    public void showOrHideHeaderTitle(boolean show)
    {
        if ((uiMode != UIMode.grapherence_view) && (headerTV != null))
            headerTV.setVisibility(show? View.VISIBLE : View.GONE);
    }

    public UIMode getUIMode()
    {
        return uiMode;
    }

    public void setResultsLinkHandler(Handler handler)
    {
        resultsLinkHandler = handler;
    }

    /**
     * The handler is called from the WebView's request thread, so it receives messages on its own
     * looper and not inline.
     */
    public void setInterceptRequestHandler(Handler handler)
    {
        interceptRequestHandler = handler;
    }

    /**
     * Uses the same message format as processMedlineURL's graph branch: obj is the Citation and
     * arg1 the UIMode ordinal. Without a host handler it opens a new Medline activity.
     */
    private void openGrapherenceLink(Citation c, UIMode uiMode)
    {
        if (resultsLinkHandler != null)
        {
            Message msg = new Message();

            msg.obj = c;
            msg.arg1 = uiMode.ordinal();
            resultsLinkHandler.sendMessage(msg);
        }
        else
            UBActivity.openMedlineActivity(getActivity(), mCat, c, false, false, null, uiMode, null);
    }

    public static String getPMID(String url)
    {
        Uri uri = Uri.parse(url);
        String qs = uri.getQuery();
        StringTokenizer st = new StringTokenizer(qs, "&");
        String retval = null;

        while (st.hasMoreTokens())
        {
            String field = st.nextToken();
            StringTokenizer st2 = new StringTokenizer(field, "=");

            if (st2.countTokens() == 2)
            {
                String name = st2.nextToken();

                if (name.equals("id"))
                {
                    retval = st2.nextToken();
                    break;
                }
            }
        }

        return retval;
    }

    /**
     * Requests "<base>tapi/<pmid>?ck=<key>&ln=<country>" on a background thread. It posts the
     * TITLE string to postHandler, or "" when the JSON is malformed or has no TITLE. A null or
     * empty reply posts nothing, so the caller's callback never runs.
     */
    public static void getCitationTitleFromJSONGivenPMID(final Context context, final MedlineCategory mCat,
        String pmid, final Handler postHandler)
    {
        String ck = PropsLoader.getProperties(context).getCustomerKey();
        String countryCode = context.getString(R.string.country_code);

        HttpConn.getWebDataInThread(mCat.getBaseUrl() + "tapi/" + pmid + "?ck=" +
            ck + "&ln=" + countryCode, new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                String json = (String) msg.obj;

                if ((json != null) && (json.length() > 0))
                {
                    try
                    {
                        JSONObject jsonObj = new JSONObject(json);
                        String title = jsonObj.getString("TITLE");
                        Message msg2 = new Message();

                        msg2.obj = title;
                        postHandler.sendMessage(msg2);
                    }
                    catch (JSONException e)
                    {
                        Message msg2 = new Message();

                        msg2.obj = "";
                        postHandler.sendMessage(msg2);
                    }
                }

                return false;
            }
        }), true, ck, UBActivity.getDeviceID(context), UBActivity.getPlatform(context),
            PropsLoader.getCreatorId(context), UBActivity.getPartnerId(context));
    }

    public static boolean handleViewdbMedlineLink(Context context, String link, MedlineCategory mCat,
        final Bundle bundle, final Handler navigationHandler)
    {
        boolean retVal;
        final String pmid = MedlineCategory.getPMIDFromUrl(link);

        if (pmid != null)
        {
            getCitationTitleFromJSONGivenPMID(context, mCat, pmid, new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    String title = (String) msg.obj;

                    bundle.putString(RecordView.BundleKey.MEDLINE_LINK.name(), "viewcit://?id=" + pmid + "&title=" + title);

                    if (navigationHandler != null)
                    {
                        msg = new Message();
                        msg.setData(bundle);
                        navigationHandler.sendMessage(msg);
                    }

                    return false;
                }
            }));

            retVal = true;
        }
        else
            retVal = false;

        return retVal;
    }

    public static boolean getIsGrapherenceUrl(String link)
    {
        return (link.contains(".svg") || link.startsWith("viewdb://grapherence"));
    }

    /**
     * Repeat taps on the current tab are ignored. Otherwise both tabs are reset to unselected
     * colors, and the chosen one is inverted (black background, text in the background color)
     * before its graph is loaded. unset reaches the default case and loads nothing.
     */
    private void setGraphViewButtons(GrapherenceViewType gvt)
    {
        if (gvt == curGVT)
            return;

        curGVT = gvt;
        proximityTV.setBackgroundResource(R.color.medl_bg_color);
        proximityTV.setTextColor(Color.BLACK);
        timelineTV.setBackgroundResource(R.color.medl_bg_color);
        timelineTV.setTextColor(Color.BLACK);

        int textColor = ResourcesCompat.getColor(getResources(), R.color.medl_bg_color, null);

        switch (gvt)
        {
        case proximity:
            proximityTV.setBackgroundColor(Color.BLACK);
            proximityTV.setTextColor(textColor);
            processMedlineURL(getGrapherenceUrl(citation, false), true);
            break;

        case timeline:
            timelineTV.setBackgroundColor(Color.BLACK);
            timelineTV.setTextColor(textColor);
            processMedlineURL(getGrapherenceUrl(citation, true), true);
            break;

        default:;
        }
    }
    
    /**
     * Each action runs a script that raises an alert whose text starts with a prefix ('ubcopy:',
     * 'fts:', 'ubglimpse:', 'medlsearch:' or 'ubnote:'). This is how selected text gets back to
     * the chrome client set in onCreateView.
     */
    public void onContextualMenuItemClicked(MenuItem item)
    {
        switch (item.getItemId())
        {
        case R.id.action_copy:
            // getTextForCopying and getHTMLOfSelection come from the scripts injected in
            // onPageFinished, so these actions depend on a page having finished loading.
            wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
            break;

        case R.id.action_fts:
            wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
            break;

        case R.id.action_glimpse:
            wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
            break;

        case R.id.action_medlsearch:
            wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
            break;

        case R.id.action_note:
            wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
            break;
        }
    }

    /**
     * Reads an asset file and Base64-encodes it so its quotes and line breaks survive inside the
     * javascript: URL. The page decodes it with atob and appends it as a script element in the
     * head. Any failure is only logged, and the page is left as it was.
     */
    private void injectJS(String filename)
    {
        try
        {
            InputStream inputStream = getContext().getAssets().open(filename);

            byte[] buffer = new byte[inputStream.available()];
            inputStream.read(buffer);
            inputStream.close();
            String encoded = Base64.encodeToString(buffer, Base64.NO_WRAP);

            wv.loadUrl("javascript:(function() {" + 
                "var parent = document.getElementsByTagName('head').item(0);" + 
                "var script = document.createElement('script');" + 
                "script.type = 'text/javascript';" + 
                "script.innerHTML = window.atob('" + encoded + "');" + "parent.appendChild(script)" + "})()");
        }
        catch (Exception e)
        {
            Log.e("ub-MedlCitationFrag", e.getMessage());
        }
    }

    /**
     * Clears every highlight, redraws them from the database JSON, rebuilds the adapter and
     * rewires the notes button. The button is enabled only when this citation has notes. Because
     * it reads recButtonsVG, it must be called only in citation view.
     */
    public void updateNotes()
    {
        Context context = getContext();

        wv.loadUrl("javascript: unHighlightAllNotes()");
        String noteListJSON = getJSONForNoteHighlight();

        if (noteListJSON != null)
            wv.loadUrl("javascript: listNotes('" + noteListJSON + "')");
        
        NotesDB ndb = NotesDB.getInstance(context);
        Citation c = citation;
        int pmidInt = c.getPMIDInt();
        ArrayList<Note> notesList = new ArrayList<Note>();

        if (pmidInt != -1)
            notesList = ndb.getNotesListByCode(pmidInt);

        notesAdapter = new NotesListAdapter(getActivity(), notesList, null);

        // The notes list is started from the host activity, so its result goes to the activity and
        // not to this fragment.
        Button notesB = (Button) recButtonsVG.findViewById(R.id.notes_b);
        notesB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                Activity activity = getActivity();
                Intent intent = new Intent(activity, NotesActivity.class);
                intent.putExtra(UBActivity.IntentExtraField.notes_list.name(), "");
                intent.putExtra(UBActivity.IntentExtraField.notes_record.name(), "" + citation.getPMID());
                activity.startActivityForResult(intent, NotesActivity.NOTES_LIST_REQUEST_CODE);
            }
        });

        boolean enabled = (notesAdapter.getCount() > 0);
        notesB.setEnabled(enabled);
        notesB.setBackgroundResource(enabled? R.drawable.ic_medl_notes_btn : R.drawable.ic_medl_notes_btn_disabled);
    }

    /**
     * Wires the favorite toggle and the tag dialog and sets both icons from the database. Removing
     * a favorite also removes the citation from every tag, which resets both icons. Tagging a
     * citation that is not yet a favorite makes it one. Finally it sets RESULT_FIRST_USER with
     * update_journals_from_web on the host, so the caller is asked to refresh when this screen
     * closes.
     */
    public void updateFavoriteAndTagButtons()
    {
        Context context = getContext();

        final Button tagB = (Button) recButtonsVG.findViewById(R.id.tag_b);
        final Button favB = (Button) recButtonsVG.findViewById(R.id.favorite_b);

        favB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Context c = getContext();
                boolean isRemove = false;

                if ((c != null) && (citation != null))
                {
                    if (citation.isFavorited(c))
                    {
                        removeFavoriteCitation(c, citation, tagB, favB, null, false);
                        isRemove = true;
                    }
                    else
                        addFavoriteCitation(c, citation, favB, null, false);
                }

                Activity activity = getActivity();
                if (activity != null)
                    ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.record_icons, null, "favorite",
                        MedlCitationFrag.this == null? "" : MedlCitationFrag.this.getClass().getSimpleName(), isRemove? "remove" : "add");

            }
        });

        // The initial icon reflects whether the citation is already stored as a favorite.
        favB.setBackgroundResource(citation.isFavorited(context) ? R.drawable.ic_medl_fav_btn_on : R.drawable.ic_medl_fav_btn_off);

        tagB.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                FragmentActivity activity = getActivity();
                FavMedRecord rec = new FavMedRecord(activity, citation);
                TagDialogView tagDialogView = new TagDialogView(activity, rec);

                tagDialogView.show(activity, new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        // Runs after the tag dialog reports back, so tag and favorite state are
                        // read fresh from storage.
                        Context context = getContext();
                        boolean isTagged = citation.isTagged(context);
                        boolean isFavorited = citation.isFavorited(context);

                        if (isTagged && !isFavorited)
                            addFavoriteCitation(context, citation, favB, null, false);

                        tagB.setBackgroundResource(isTagged ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);
                        return false;
                    }
                }));
            }
        });

        tagB.setBackgroundResource(citation.isTagged(context) ? R.drawable.ic_medl_tag_btn_on : R.drawable.ic_medl_tag_btn_off);
        Intent intent = new Intent();
        intent.putExtra(UBActivity.IntentExtraField.update_journals_from_web.name(), true);
        getActivity().setResult(FragmentActivity.RESULT_FIRST_USER, intent);
    }

    /**
     * Saves the citation as a favorite and shows a toast with its title cut to 50 characters. An
     * 80-character title shows its first 50 characters plus "...", while a 30-character title
     * shows whole. isImageButton picks the ImageView icon used in result lists or the Button
     * background used on the citation screen. cardDateLL is shown when given.
     */
    public static void addFavoriteCitation(Context context, Citation citation, View favView, View cardDateLL, boolean isImageButton)
    {
        FavoritesDB.getInstance(context).addSavable(citation, true);

        String str = citation.getTitle();
        // Math.min keeps the end index within range for titles shorter than 50 characters.
        String abbrevTitle = str.substring(0, Math.min(50, str.length()));
        str = "\"" + (abbrevTitle.length() < str.length() ? abbrevTitle + "..." : abbrevTitle) + "\" " +
            context.getString(R.string.added_to_favorites);

        Toast toast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
        toast.show();

        if (isImageButton)
            ((ImageView) favView).setImageResource(R.drawable.btn_medl_results_list_fav_on);
        else
            ((Button) favView).setBackgroundResource(R.drawable.ic_medl_fav_btn_on);

        if (cardDateLL != null)
            cardDateLL.setVisibility(View.VISIBLE);
    }

    /**
     * Removes the citation from favorites and from every tag, then turns off both the tag and
     * favorite icons, using the same isImageButton choice as addFavoriteCitation. cardDateLL is
     * hidden when given.
     */
    public static void removeFavoriteCitation(Context context, Citation citation, View tagView, View favView,
        View cardDateLL, boolean isImageButton)
    {
        FavoritesDB.getInstance(context).removeSavable(citation); // remove citation from favorites
        FavoritesDB.getInstance(context).removeRecFromAllTags(citation); // remove citation from tags

        Toast toast = Toast.makeText(context, "Citation removed.", Toast.LENGTH_SHORT);
        toast.show();

        if (isImageButton)
        {
            ((ImageView) tagView).setImageResource(R.drawable.btn_medl_results_list_tag_off);
            ((ImageView) favView).setImageResource(R.drawable.btn_medl_results_list_fav_off);
        }
        else
        {
            ((Button) tagView).setBackgroundResource(R.drawable.ic_medl_tag_btn_off);
            ((Button) favView).setBackgroundResource(R.drawable.ic_medl_fav_btn_off);
        }

        if (cardDateLL != null)
            cardDateLL.setVisibility(View.GONE);
    }

    /**
     * Fetches PDF info on a background thread. The handler, created on the calling thread, reads
     * pmcids.status as hasPDF and only then wires the share button, so until the reply arrives
     * this method has set no listener. hasPDF is false when the reply is null, malformed or
     * missing the field. A tap builds a share link asynchronously and offers it through a
     * plain-text chooser.
     */
    public void updateShareButton()
    {
        final Handler ptHandler = new Handler(new Handler.Callback()
        {
            @Override
            public boolean handleMessage(Message msg)
            {
                String json = (String) msg.obj;
                boolean hasPDF = false;

                if (json != null)
                {
                    try
                    {
                        JSONObject jsonObj = new JSONObject(json);
                        JSONObject pmidIds = jsonObj.getJSONObject("pmcids");
                        hasPDF = pmidIds.getBoolean("status");
                    }
                    catch (JSONException e)
                    {
                        e.printStackTrace();
                    }
                }

                final boolean finalHasPDF = hasPDF;
                Button shareButton = (Button) recButtonsVG.findViewById(R.id.share_b);

                shareButton.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View view)
                    {
                        final Activity activity = getActivity();

                        if (activity != null)
                        {
                            SocialListView slv = new SocialListView(activity, citation.getPMID(), finalHasPDF, mCat);
                            slv.getShareLinkASync(new Handler(new Handler.Callback()
                            {
                                @Override
                                public boolean handleMessage(Message msg)
                                {
                                    String link = (String) msg.obj;

                                    if (link != null)
                                    {
                                        Intent shareIntent = new Intent();
                                        shareIntent.setAction(Intent.ACTION_SEND);
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, link);
                                        shareIntent.setType("text/plain");

                                        Intent chooserIntent = Intent.createChooser(shareIntent, null);

                                        try
                                        {
                                            // startActivity throws IllegalStateException when the
                                            // fragment is no longer attached. It is caught so a
                                            // late link reply does not crash.
                                            MedlCitationFrag.this.startActivity(chooserIntent);
                                        }
                                        catch (IllegalStateException e)
                                        {
                                            Log.e(TAG, "shareB onClick, " + e);
                                        }

                                        ((UBAndroid) activity.getApplication()).logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.medline_share, null, "tapped",
                                            activity.getClass().getSimpleName(), "shared text: " + PalmHelper.restrictStrLength(link, 20));
                                    }

                                    return false;
                                }
                            }));
                        }
                    }
                });

                return false;
            }
        });

        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Message msg = new Message();

                // With no citation an empty message is still posted, so the handler runs with a
                // null obj and treats the citation as having no PDF.
                if (citation == null)
                    ptHandler.sendMessage(msg);
                else
                {
                    Context c = getContext();
                    String ck = PropsLoader.getProperties(c).getCustomerKey();
                    String deviceId = UBActivity.getDeviceID(c);
                    String platform = UBActivity.getPlatform(c);
                    String creatorId = PropsLoader.getCreatorId(c);
                    String partnerId = UBActivity.getPartnerId(c);
                    int pmid = citation.getPMIDInt();
                    // For PMID 123 this builds
                    // "<base>ecittext?ck=<key>&pmid=123&format=pdfinfo&mode=json&pl=<platform>".
                    String getUrl = mCat.getBaseUrl() +
                        "ecittext?ck=" + ck + "&pmid=" + pmid + "&format=pdfinfo&mode=json&pl=" + platform;

                    msg.obj = HttpConn.readUrlToString(getUrl, true, true, ck, deviceId, platform, creatorId, partnerId);
                    ptHandler.sendMessage(msg);
                }
            }
        });

        thread.start();
    }

    /**
     * Gets the notes JSON for this PMID and escapes it for use inside a single-quoted JavaScript
     * string. Backslashes are doubled first and single quotes escaped second; the reverse order
     * would double the backslashes added for quotes. So it's becomes it\'s and a\b becomes a\\b.
     * Returns null when there is no citation or the PMID is -1.
     */
    private String getJSONForNoteHighlight()
    {
        Context context = getContext();
        NotesDB ndb = NotesDB.getInstance(context);

        Citation c = citation;
        int pmid = (c == null ? -1 : c.getPMIDInt());
        String json;

        if (pmid != -1)
            json = ndb.getNotesByCode(context, pmid).toString().replaceAll("\\\\", "\\\\\\\\").replace("'", "\\'");
        else
            json = null;

        return json;
    }

    /**
     * Handles page start and finish and routes every link the user taps.
     */
    private class CitationWebViewClient extends WebViewClient
    {
        /**
         * Each finished load counts one document view and injects the four asset scripts. For a
         * citation page with notes it then lists the highlights, installs a taphold handler, and
         * shortly after either jumps to the citation's anchor or starts the scroll listener.
         * Finally it shows the WebView and hides the wheel.
         */
        @Override
        public void onPageFinished(WebView view, String url)
        {
            Context context = getContext();

            if (context == null)
                return;

            UBActivity.incrementDocViewCount(context);
            injectJS("notes_an.js");
            injectJS("notes.js");
            // jQuery is injected before the taphold script below, which calls $(document).
            injectJS("jquery-3.4.1.min.js");
            injectJS("highlight.js");

            if ((curUrl != null) && UBActivity.hasNotesResource(context))
            {
                JSONArray ja;
                String noteListJSON = getJSONForNoteHighlight();

                try
                {
                    // The JSON is parsed here only to check that it is a non-empty array; the
                    // escaped string itself is what gets sent to the page.
                    ja = noteListJSON == null ? null : new JSONArray(noteListJSON);
                }
                catch (JSONException e)
                {
                    ja = null;
                }

                // With no notes, curUrl is cleared at once and no anchor jump or scroll listener
                // is set up.
                if ((ja != null) && (ja.length() > 0))
                {
                    Log.i(TAG, "getJSONFORNOTE: " + noteListJSON);
                    wv.loadUrl("javascript: listNotes('" + noteListJSON + "')");
                    wv.loadUrl("javascript: $(document).taphold(function(event) {alert(JSON.stringify(getHTMLOfSelection(50)));});");
                    Handler handler = new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            Citation c = citation;
                            String anchor = c.getAnchor();

                            // The jump reloads the same page with the citation's anchor, replacing
                            // any old fragment. For example, "<x>#old" with anchor "sec2" becomes
                            // "<x>#sec2". curUrl is then cleared, so the next onPageFinished skips
                            // this block and the jump is not repeated.
                            if (!anchor.equals(""))
                            {
                                if (curUrl.contains("#"))
                                {
                                    String[] urlparts = curUrl.split("#");
                                    curUrl = urlparts[0] + "#" + anchor;
                                }
                                else
                                    curUrl += "#" + anchor;

                                wv.loadUrl("javascript: pageScrollListener()");
                                HttpConn.loadUrlWithHeaders(getActivity(), wv, curUrl);
                                curUrl = null;
                            }
                            else
                                wv.loadUrl("javascript: pageScrollListener()");

                            return false;
                        }
                    });

                    // Runs the anchor or scroll step 10 ms later on this thread's looper instead
                    // of inline.
                    handler.sendEmptyMessageDelayed(0, 10);
                }
                else
                    curUrl = null;

            }

            wv.setVisibility(View.VISIBLE);

            if (pbrl != null)
                pbrl.setVisibility(View.GONE);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon)
        {
            // Only loads that have curUrl set show the progress wheel; the anchor reload clears
            // curUrl, so it does not.
            if (curUrl != null)
            {
                wv.setVisibility(View.GONE);

                if (pbrl != null)
                    pbrl.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest webResReq)
        {
            String url = webResReq.getUrl().toString();
            Log.i("jjj", "citation frag url: " + url);
            final AppCompatActivity activity = (AppCompatActivity) getActivity();

            if (RecordViewClient.checkIntentUrl(view, url))
                return true;

            Bundle bundle = new Bundle();
            int retcode = RecordViewClient.hitTest(activity, view, url, bundle, false, false);
 
            // hitTest fills the bundle; retcode 1 with a MAILTO or PHONE entry launches mail or
            // the dialer.
            if (retcode == 1)
            {
                String emailAddress = bundle.getString(RecordView.BundleKey.MAILTO.name());

                if (emailAddress != null)
                {
                    UBActivity.emailLaunch(emailAddress, activity);
                    return true;
                }

                String phoneStr = bundle.getString(RecordView.BundleKey.PHONE.name());

                if (phoneStr != null)
                {
                    UBActivity.phoneLaunch(phoneStr, activity);
                    return true;
                }
            }

            if (Note.isNoteUrl(url))
            {
                // parseInt throws if the noteid query parameter is missing or not numeric.
                int id = Integer.parseInt(Uri.parse(url).getQueryParameter("noteid"));
                NotesDB ndb = new NotesDB(activity);
                Note n = ndb.getNoteById(id);
                NotesView nv = new NotesView(activity, notesHandler, n, -1, true);

                nv.showNotesDialog(nv);

                return true;
            }

            final String pmid;

            if (url.matches("searchdb://medline.*"))
                pmid = getPMID(url);
            else
                pmid = null;

            if (pmid != null) // medline citation link in citation frag
            {
                curUrl = url;

                getCitationTitleFromJSONGivenPMID(activity, mCat, pmid, new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        String title = (String) msg.obj;
                        String urlWithTitle = curUrl + ((title == null) || (title.length() == 0) ? "" :
                            "&" + Citation.FieldName.TITLE.name() + "=" + title);

                        processMedlineURL(urlWithTitle, false);

                        return false;
                    }
                }));

                return true;
            }

            if (url.startsWith("viewdb://grapherence") ||
                ((uiMode == UIMode.grapherence_view) && url.contains(MedlineCategory.PMID_PREFIX_2)))// resource (pmid) link in grapherence view
            {
                String mPmid = MedlineCategory.getPMIDFromUrl(url);

                if (mPmid != null)
                {
                    final int finalPMID = Integer.parseInt(mPmid);
                    final UIMode newUIMode = (uiMode == UIMode.grapherence_view) &&
                        url.contains(MedlineCategory.PMID_PREFIX_2) ?
                        UIMode.citation_view : UIMode.grapherence_view;

                    getCitationTitleFromJSONGivenPMID(activity, mCat, mPmid, new Handler(new Handler.Callback()
                    {
                        @Override
                        public boolean handleMessage(Message msg)
                        {
                            String title = (String) msg.obj;
                            Citation c = new Citation(finalPMID, title);
                            openGrapherenceLink(c, newUIMode);
                            wv.reload();

                            return false;
                        }
                    }));
                }

                return true;
            }

            // Any remaining link is probed off the main thread. A PDF is launched and counted in
            // media statistics; anything else goes to processMedlineURL.
            if (pmid == null)
            {
                Log.i("jjj", "citation frag, no pmid");
                getPDFLink(url, new Handler(new Handler.Callback()
                {
                    @Override
                    public boolean handleMessage(Message msg)
                    {
                        String pdfLink = (String) msg.obj;
                        Log.i("jjj", "citation pdfLink: " + pdfLink);

                        FragmentActivity activity = getActivity();
                        if ((pdfLink != null) && (activity != null))
                        {
                            UBUrl.launchIfPDF(activity, pdfLink, true);

                            Statistics stats = new Statistics();
                            // The statistics key is the link without its last dot and what follows
                            // it, so "<x>/paper.pdf" becomes "<x>/paper". A link with no dot is
                            // used whole.
                            int i = pdfLink.lastIndexOf('.');
                            String pdfPrefix = i == -1 ? pdfLink : pdfLink.substring(0, i);
                            stats.incrementMediaStat(activity, MedlineCitationActivity.CATCODE, 0, pmidInt, 
                                Statistics.MediaType.pdf.name(), pdfPrefix);
                        }
                        else
                            processMedlineURL(url, false);

                        return false;
                    }
                }));
            }

            return true;
        }

        /**
         * Runs on a WebView worker thread. It sends the header text of requests that carry
         * X-Requested-With to the host handler, then lets the superclass decide, which keeps
         * normal network loading.
         */
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest webResReq)
        {
            String headers = InAppWebView.getRequestHeaders(webResReq);

            if ((interceptRequestHandler != null) && headers.contains("X-Requested-With"))
            {
                Message msg = new Message();

                msg.obj = headers;
                interceptRequestHandler.sendMessage(msg);
            }

            return super.shouldInterceptRequest(view, webResReq);
        }
    };

    /**
     * Only 301, 302 and 303 count as redirects. Every other status, including 307 and 308, is
     * treated by getPDFLink as a final response.
     */
    private static boolean isRedirect(int statusCode)
    {
        if (statusCode != HttpURLConnection.HTTP_OK)
        {
            if (statusCode == HttpURLConnection.HTTP_MOVED_TEMP ||
                statusCode == HttpURLConnection.HTTP_MOVED_PERM ||
                statusCode == HttpURLConnection.HTTP_SEE_OTHER)
                return true;
        }

        return false;
    }
}
