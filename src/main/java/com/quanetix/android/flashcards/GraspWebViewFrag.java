/*
 * Shows grasp deck pages in a WebView. onCreate reads the deck key, action and category from the
 * arguments and builds a URL template. onCreateView configures the WebView, registers the
 * JavaScript bridge and loads the filled-in URL with extra headers. The inner client shows a
 * progress layout while pages load and routes buy links, app-store links and links to other hosts
 * out of the WebView. The listener and handlers must be set before onCreateView, because they are
 * captured there. The host activity must be a UBActivity that implements IGraspToolbarTitle.
 */
package com.quanetix.android.flashcards;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.billing.Billing;
import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.record.RecordViewClient;
import com.quanetix.android.sync.HttpConn;
import com.quanetix.android.utility.PropsLoader;

import java.util.HashMap;

/*
    display the grasp deck pages in a web view
 */

/**
 * A simple {@link Fragment} subclass.
 */
public class GraspWebViewFrag extends Fragment {

    /**
     * The action value becomes the ds query parameter; ACTION_DECK_INFO is the default when none
     * is given.
     */
    public static final String PARAM_ACTION = "ACTION";
    public static final String ACTION_FIND_DECKS = "find-decks";
    public static final String ACTION_DECK_INFO = "deck-info";
    public static final String ACTION_CREATE_DECK = "create-deck";
    public static final String ACTION_EDIT_DECK = "edit-deck";
    public static final String PARAM_DECK_ID = "DECK_ID";
    public static final String PARAM_DECK_KEY = "DECK_KEY";
    private static final String TAG = "GRASP_NEW";

    private IGraspToolbarTitle graspToolbarTitle = null;
    private WebView wv = null;
    private String action = "";
    private String baseUrl = "";
    private String graspCoreUrl = "";
    private int deckId = -1;
    private String deckKey = "";
    private GraspApiMessageListener apiMessageListener = null;
    private UBActivity activity = null;
    private HashMap<RecordViewClient.CallbackType, Handler> handlers = null;
    private GraspCategory graspCat = null;
    private RelativeLayout pbrl = null;

    public GraspWebViewFrag() {
        // Required empty public constructor
    }

    public static GraspWebViewFrag newInstance() {

        GraspWebViewFrag decksWebViewFrag = new GraspWebViewFrag();

        return decksWebViewFrag;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails at attach time if the host cannot show the title banner, instead of failing later
        // in onResume.
        if( context instanceof IGraspToolbarTitle) {
            graspToolbarTitle = (IGraspToolbarTitle) context;
        } else {
            throw new RuntimeException(context.toString() + " must implement IGraspDecks and IGraspToolbarTitle");
        }
    }

    public void setSyncAndInteractListener(GraspApiMessageListener listener) {
        apiMessageListener = listener;
    }

    public void setHandlers(HashMap<RecordViewClient.CallbackType, Handler> handlers) {
        this.handlers = handlers;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a detached fragment holds no reference to the activity; onAttach sets it
        // again.
        graspToolbarTitle = null;
    }

    public WebView getWebView() {
        return wv;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The arguments must be present and include a GraspCategory under "GRASP_CAT"; otherwise
        // this method throws when it reads them or builds the URL.
        Bundle b = getArguments();

        activity = (UBActivity)getActivity();
        deckId = b.getInt(PARAM_DECK_ID, -1);
        deckKey = b.getString(PARAM_DECK_KEY, "");
        action = b.getString(PARAM_ACTION, ACTION_DECK_INFO );
        graspCat = b.getParcelable("GRASP_CAT");

        baseUrl = PropsLoader.getProperties(getActivity()).getBaseUrl(getActivity());
        // The result still has two %s placeholders, for example B + A + "/graspnew?ck=%s&clid=%s"
        // for base URL B and category suffix A; onCreateView fills them.
        graspCoreUrl = baseUrl + graspCat.getNewGraspUrlAppend() + GRASP_CORE_URL_SUFFIX;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Requests the banner on every resume, including a return from the back stack.
        graspToolbarTitle.setGraspTitleBanner(true);
    }

    public final static String GRASP_CORE_URL_SUFFIX = "/graspnew?ck=%s&clid=%s";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        String url;
        LayoutInflater li = ((AppCompatActivity) getActivity()).getLayoutInflater();
        PropsLoader props = PropsLoader.getProperties(getActivity());
        ViewGroup root = (ViewGroup) li.inflate(R.layout.grasp_web_view, null);

        wv = (WebView) root.findViewById(R.id.wv);
        // JavaScript on the page calls graspmh.postMessage; the listener is captured now, so it is
        // null unless setSyncAndInteractListener ran first.
        wv.addJavascriptInterface(new GraspWebInterface(getActivity(), apiMessageListener), "graspmh");

        pbrl = (RelativeLayout) root.findViewById(R.id.progress_wheel_rl);

        // JavaScript must be enabled for the page and the graspmh bridge to work.
        wv.getSettings().setJavaScriptEnabled(true);
        wv.getSettings().setDomStorageEnabled(true);
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);
        wv.getSettings().setAllowUniversalAccessFromFileURLs(false);
        wv.getSettings().setBuiltInZoomControls(true);
        wv.getSettings().setDisplayZoomControls(false);
        wv.getSettings().setAllowFileAccess(true);

        // The handlers map is captured here, so setHandlers must be called before the view is
        // created.
        wv.setWebViewClient(new GraspDecksWebViewClient(activity, handlers));
        wv.setWebChromeClient(new WebChromeClient());
        wv.getSettings().setMediaPlaybackRequiresUserGesture(false);

        // Fills four placeholders in order: ck gets the customer key, clid the device id, ds the
        // action and deck the deck key; for example, the defaults give "...&ds=deck-info&deck=".
        url = String.format(graspCoreUrl + "&ds=%s&deck=%s",
                                                        props.getCustomerKey(),
                                                        UBActivity.getDeviceID(getActivity()),
                                                        action,
                                                        deckKey);

        Log.i(TAG, url);
        HttpConn.loadUrlWithHeaders(activity, wv, url);
        return root;
    }

    /**
     * Keeps the progress layout in step with page loads and decides which link clicks leave the
     * WebView.
     */
    private class GraspDecksWebViewClient extends WebViewClient {

        private UBActivity activity = null;
        private HashMap<RecordViewClient.CallbackType, Handler> handlers = new HashMap<>();

        public GraspDecksWebViewClient(UBActivity activity, HashMap<RecordViewClient.CallbackType, Handler> handlers) {
            this.handlers = handlers;
            this.activity = activity;
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

            // Uses the fragment's wv, not the view parameter; the WebView stays hidden until
            // onPageFinished shows it again.
            wv.setVisibility(View.GONE);
            if(pbrl != null) pbrl.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPageFinished(WebView view, String url) {

            // Once the fragment is detached there is no context, so the visibility changes are
            // skipped.
            if(getContext() == null) return;
            wv.setVisibility(View.VISIBLE);
            if (pbrl != null) pbrl.setVisibility(View.GONE);
        }

        // allows for "in-page" links to stay in the webview...
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {

            String url = req.getUrl().toString();

            Bundle b = new Bundle();

            Log.i("ub", "url: " + url);

            // Buy and app-store links are checked before the host test, so they are handled by
            // RecordViewClient even when they point at the grasp host.
            if (Billing.isBuyUrl(url)) {
                RecordViewClient.handleBuyUrl(handlers, activity, url, b);
                return true;
            } else if (Billing.isUBAppStoreUrl(url)) {
                RecordViewClient.handleAppStoreUrl(url, activity);
                return true;
            }

            // pages outside the grasp site open in the external browser
            String baseHost = Uri.parse(baseUrl).getHost();
            // The host comparison ignores case. If baseUrl has no host, the test is skipped; a
            // link whose own host is null counts as foreign and is opened externally.
            if (baseHost != null && !baseHost.equalsIgnoreCase(req.getUrl().getHost())) {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, req.getUrl()));
                return true;
            }

            // Returning false lets the WebView load same-host links itself.
            return false;
        }
    }


}
