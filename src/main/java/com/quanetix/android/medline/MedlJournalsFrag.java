/*
 * Fragment listing the profile's journal feeds. initView shows a progress panel, asks ForuProfile
 * to fetch the profile, and on reply parses it and fills a RecyclerView. The list has a header
 * row, one row per journal, and an add/remove footer. Clicks on a journal or the footer go to the
 * handler set by the host when one is present; otherwise the fragment opens the journal or the
 * subscriptions web page itself.
 */
package com.quanetix.android.medline;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.utility.PropsLoader;

import java.util.ArrayList;

public class MedlJournalsFrag extends Fragment {
    public static final String PARAM_MEDL_CAT = "medlCat";
    public static final String PARAM_HIDE_FRAG_TOOLBAR = "hideFragToolbar";

    private MedlineCategory mCat = null;
    private boolean hideFragToolbar = false;
    private RelativeLayout rl = null;
    /**
     * After a fetch this points at the profile's own journal list, not a copy, so a later
     * processJSON on the shared profile changes what the adapter shows.
     */
    private ArrayList<ForuJournal> journals = new ArrayList<>();
    private ResultsAdapter ra;
    private Handler journalClickHandler = null;
    private Handler journalSubsHandler = null;

    public MedlJournalsFrag() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        if (args != null) {
            mCat = args.getParcelable(PARAM_MEDL_CAT);
            hideFragToolbar = args.getBoolean(PARAM_HIDE_FRAG_TOOLBAR, false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Activity activity = getActivity();
        // Inflated without a parent; the view is returned from onCreateView as the fragment's
        // root.
        rl = (RelativeLayout)activity.getLayoutInflater().inflate(R.layout.medl_journals_frag, null);
        initView(activity);

        UBAndroid app = ((UBAndroid)activity.getApplication());
        app.logFirebaseAnalyticsEvent(UBAndroid.AnalyticsView.journals_view, null, "displayed", this.getClass().getSimpleName(), "");

        return rl;
    }

    public void initView(Activity activity) {
        final ForuProfile fp = ForuProfile.getInstance(activity);
        final RelativeLayout pbrl = (RelativeLayout)rl.findViewById(R.id.pbrl);
        final RecyclerView rv = (RecyclerView)rl.findViewById(R.id.rv);
        // The progress panel stays visible and the list hidden until the fetch callback runs.
        pbrl.setVisibility(View.VISIBLE);
        rv.setVisibility(View.GONE);

        // The callback runs on the thread that created this Handler and reads msg.obj as the JSON
        // string; a null obj (no profile URL) still produces an empty list with only header and
        // footer.
        fp.getProfileFromWeb(activity, new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                Context context = getContext();
                // A null context means the fragment is no longer attached, so the reply is dropped
                // and the progress panel is left as is.
                if (context == null) return false;

                String jsonStr = (String)msg.obj;
                fp.processJSON(context, jsonStr);
                journals = fp.getJournalFeeds();
                ra = new ResultsAdapter();
                rv.setHasFixedSize(true);
                rv.setLayoutManager(new LinearLayoutManager(context));
                // Set its adapter.
                rv.setAdapter(ra);
                pbrl.setVisibility(View.GONE);
                rv.setVisibility(View.VISIBLE);
                return false;
            }
        }));

    }

    public void setJournalClickHandler(Handler journalClickHandler) { this.journalClickHandler = journalClickHandler;}
    public void setJournalSubsHandler(Handler journalSubsHandler) { this.journalSubsHandler = journalSubsHandler;}

    /**
     * Adapter for the journal feed list.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemViewType(int position) {
            // Row 0 is the header, row journals.size()+1 the footer, and the rest are journals;
            // with 3 journals, rows 1 to 3 are items and row 4 is the footer.
            if (position == 0) return 0;
            else if (position == journals.size() + 1) return 2;
            else return 1;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // 0: header, 2: add/remove footer, otherwise a journal item
            RecyclerView.ViewHolder vh;

            switch (viewType) {
                case 0:
                    RelativeLayout rl0 = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_header_item, parent, false);
                    vh = new HeaderViewHolder(rl0);
                    break;

                case 2:
                    RelativeLayout rl1 = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_add_remove_item, parent, false);
                    vh = new AddRemoveViewHolder(rl1);
                    break;

                default:
                    RelativeLayout rl2 = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.medl_foru_journal_list_item, parent, false);
                    vh = new JournalItemViewHolder(rl2);
                    break;
            }

            return vh;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // Only journal rows hold data; position minus one removes the header offset, so row 1
            // shows journals index 0.
            if(holder instanceof JournalItemViewHolder) {
                ((JournalItemViewHolder)holder).setStrings(position-1);
            }
        }

        @Override
        public int getItemCount() {
            // We have a header and a footer
            return journals.size() + 2;
        }
    }    // ResultsAdapter

    public class HeaderViewHolder extends RecyclerView.ViewHolder {
        public HeaderViewHolder(RelativeLayout rl) {
          super(rl);
        }
    }

    /**
     * Remembers the index bound by setStrings so that onClick acts on the same journal.
     */
    public class JournalItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        private int pos;
        private RelativeLayout journalListItemRL;

        public JournalItemViewHolder(RelativeLayout rl) {
            super(rl);
            journalListItemRL = rl;
            journalListItemRL.setOnClickListener(this);
        }

        public void setStrings(int pos) {
            this.pos = pos;
            ForuJournal fj = journals.get(pos);
            TextView codeTV = (TextView)journalListItemRL.findViewById(R.id.journal_code_tv);
            TextView nameTV = (TextView)journalListItemRL.findViewById(R.id.journal_name_tv);
            // Get colors strings
            String textColorStr = fj.getString("jrnltextcolor");
            String colorStr = fj.getString("jrnlcolor");

            try {
                // Set colors
                if (textColorStr != null) {
                    // Colors must parse as Color.parseColor strings such as #RRGGBB; a null string
                    // leaves the view's existing color for that attribute.
                    int textColor = Color.parseColor(textColorStr.trim());
                    codeTV.setTextColor(textColor);
                }
                if (colorStr != null) {
                    int color = Color.parseColor(colorStr.trim());
                    codeTV.setBackgroundColor(color);
                }
            } catch(IllegalArgumentException e) {
                // parseColor() throws if string isn't in correct format.
                // The strings must be in the format: #RRGGBB
                codeTV.setTextColor(Color.parseColor("#ffffff"));
                // On any parse failure the code label falls back to white text on black, even when
                // one of the two colors was valid.
                codeTV.setBackgroundColor(Color.parseColor("#000000"));
            }

            // Set code and name
            codeTV.setText(fj.getString("jrnlcode"));
            nameTV.setText(fj.getString("name"));

            // Set updated count
            TextView updatedCountTV = (TextView)journalListItemRL.findViewById(R.id.journal_updated_count_tv);
            int updatedCount = fj.getInt("updatedcount");
            // The badge shows only for a positive count; zero or a missing value hides it.
            if(updatedCount > 0) {
                updatedCountTV.setVisibility(View.VISIBLE);
                updatedCountTV.setText("" + updatedCount);
            } else {
                updatedCountTV.setVisibility(View.GONE);
            }
        }

        @Override
        public void onClick(View v) {
            // Guards against a stale position once the shared journal list has been cleared or
            // shortened.
            if (pos < 0 || pos >= journals.size()) return;
            ForuJournal fj = journals.get(pos);
            TextView updatedCountTV = (TextView)journalListItemRL.findViewById(R.id.journal_updated_count_tv);

            if (journalClickHandler != null) {
                //remove the updated count
                updatedCountTV.setVisibility(View.GONE);
                Message journalClickMsg = new Message();
                Bundle b = new Bundle();
                b.putParcelable("foruJournal", fj);
                journalClickMsg.setData(b);
                journalClickHandler.sendMessage(journalClickMsg);
            } else {
                // Without a host handler the fragment opens the journal directly using the
                // category from its arguments.
                UBActivity.openMedlineActivity(getActivity(), mCat, null, false, false, fj, null, null);
            }
        }
    }

    public class AddRemoveViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
      public AddRemoveViewHolder(RelativeLayout rl) {
        super(rl);
        rl.setOnClickListener(this);
      }

      @Override
      public void onClick(View v) {
            Activity act = getActivity();
            PropsLoader props = PropsLoader.getProperties(act);
            // The subscriptions page URL uses the category base URL, the customer key and the
            // platform.
            String url = mCat.getBaseUrl() + "journal-feeds?ck=" + props.getCustomerKey()
                    + "&pl=" + UBActivity.getPlatform(act);

            if (journalSubsHandler != null) {
                Message journalSubsMsg = new Message();
                // The host receives the URL in obj and decides how to show it; otherwise a web
                // dialog titled with the journals string opens here.
                journalSubsMsg.obj = url;
                journalSubsHandler.sendMessage(journalSubsMsg);
            } else {
                String webDiagTitle = act.getString(R.string.medl_journals);
                UBActivity.showWebDialog(act, url, null, true,
                        webDiagTitle, false, true, null);
            }
        }
    }

}
