/*
 * Shows one Record, passed in the fragment arguments, inside a tablet record view and answers that
 * view's messages through a set of Handlers. onCreate reads the record and resolves its category.
 * For an index record in a content category it also builds a sections index adapter from the
 * flattened sections. onCreateView hands the record and all handlers to RecordViewTablet, which
 * posts messages back: loaded data opens a sections or crosslinks dialog, section changes move the
 * view and sync the index, and search requests open search screens. Both dialogs share one Dialog
 * field, and contextual menu items run JavaScript in the view's WebView that raises prefixed
 * alerts.
 */
package com.quanetix.android.record;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.quanetix.android.MainActivity;
import com.quanetix.android.R;
import com.quanetix.android.RecordActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.SearchActivity;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.alerts.AppSkillsManager;
import com.quanetix.android.alerts.UBAppSkill;
import com.quanetix.android.category.Category;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.flashcards.GraspRecordFormFrag;
import com.quanetix.android.glimpse.GlimpseSearcher;
import com.quanetix.android.medline.MedlSearchFrag;
import com.quanetix.android.model.RecordListModel;
import com.quanetix.android.model.SectionsIndexAdapter;
import com.quanetix.android.search.SearchHistoryDB;
import com.quanetix.android.view.RecordView;
import com.quanetix.android.view.RecordViewTablet;
import com.quanetix.android.view.SectionsIndexView;

import java.util.ArrayList;

public class RecordFrag extends Fragment {
    public static final String TAG = "UB_RecordFrag";
    /**
     * Argument key under which onCreate expects the Parcelable Record.
     */
    public static final String PARAM_RECORD = "record";

    private Category cat;
    /**
     * Holds whichever sections or crosslinks dialog was built last; each setup call replaces it,
     * and showDialog acts only on this reference.
     */
    private Dialog dialog;
    /**
     * Index view inside the sections dialog; the section handler updates it so the highlighted
     * entry follows the page.
     */
    private SectionsIndexView siv;
    private Record record;
    private RecordViewTablet recordView;

    /**
     * Stays null unless the record is an IndexRecord with sections and its category is a
     * ContentCategory, so the sections dialog may get a null adapter.
     */
    private SectionsIndexAdapter sectionsIndexAdapter;
    /**
     * Only whether this is null is read, and it is passed to RecordActivity.actionModeStarted.
     */
    private GlimpseSearcher glimpseSearcher;

    /**
     * Sets no arguments, so the caller must add PARAM_RECORD before onCreate runs; otherwise
     * record stays null and onCreateView returns no view.
     */
    public static RecordFrag newInstance() {
        RecordFrag f = new RecordFrag();

        return f;
    }

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; here it
     * only clears the view-related fields.
     */
    public RecordFrag() {
        dialog = null;
        siv = null;
        recordView = null;
        sectionsIndexAdapter = null;
        glimpseSearcher = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments set, record and cat stay null and the later steps do nothing.
        Bundle args = getArguments();

        if (args != null) {
            record = args.getParcelable(PARAM_RECORD);
            if (record != null) {
                Context ctx = getContext();
                cat = record.getCategory(ctx);
                if (cat != null) {
                    // The adapter and level styles need a ContentCategory, so other category types
                    // skip the sections index entirely.
                    if (cat instanceof ContentCategory) {
                        if (record instanceof IndexRecord) {
                            IndexRecord rec = (IndexRecord) record;
                            IndexRecordSection sections = rec.getSections(ctx);
                            if (sections != null) {
                                // The adapter takes the flattened section list, and the category's
                                // index level styles are set up right after.
                                sectionsIndexAdapter = new SectionsIndexAdapter(ctx, sections.flatten(), (ContentCategory) cat);
                                ((ContentCategory) cat).initSectionsIndexLevelStyles();
                            }
                        }
                    }
                } else {
                    Log.e("jjj", "RecordActivity onCreate, cat is null");
                }
            } else {
                Log.e("jjj", "RecordActivity onCreate, record is null");
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The cast requires the host to be a UBActivity, or it throws ClassCastException.
        UBActivity act = (UBActivity) getActivity();
        View result = null;

        // Returns a null view when detached or when no record arrived in the arguments.
        if (act != null && record != null) {
            LinearLayout viewContainer = (LinearLayout) inflater.inflate(R.layout.record_view_ll_tab, container, false);
            result = viewContainer;
            // Every argument after the container is a Handler, so the compiler cannot catch a
            // swapped position; the order decides which handler receives each kind of message.
            recordView = new RecordViewTablet(act,
                    viewContainer,
                    navigationHandler,
                    dataLoadedHandler,
                    updateActionBarHandler,
                    updateNotesHandler,
                    updateSectionsIndexHandler,
                    updateSectionsIndexNewRecord,
                    fulltextSearchHandler,
                    showGlimpseDialogHandler,
                    medlSearchHandler,
                    graspDialogHandler);

            recordView.setRecord(record);
        }

        return result;
    }

    /**
     * Navigation requests go to RecordActivity.handleRecNavigation with the message data, the
     * current record and both int args. When that returns false and the host is a
     * SavedItemTabletActivity, its recents list is refreshed. The same handler is given to the
     * tablet search dialog.
     */
    private Handler navigationHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            Bundle b = msg.getData();
            FragmentActivity act = getActivity();

            boolean completed =
                    RecordActivity.handleRecNavigation(act, b, record, msg.arg1, msg.arg2, new Handler(new Handler.Callback() {
                        @Override
                        public boolean handleMessage(Message msg3) {
                            return false;
                        }
                    }));

            if (!completed) {
                if (act != null && act instanceof SavedItemTabletActivity) {
                    ((SavedItemTabletActivity) act).refreshRecents();
                }
            }

            // Returning false lets Handler fall through to its own handleMessage, which does
            // nothing here, so the value has no effect.
            return false;
        }
    });

    /**
     * A sections array in the bundle takes precedence over crosslinks; if neither key is present
     * no dialog appears.
     */
    private Handler dataLoadedHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            Bundle data = m.getData();
            IndexRecordSection sections = (IndexRecordSection) data.getParcelable(RecordView.BundleKey.SECTIONS_ARRAY.name());

            if (sections != null) {
                setupSectionsDialog(sections.flatten());
                showDialog();
            } else {
                ArrayList<Parcelable> crossLinks = data.getParcelableArrayList(RecordView.BundleKey.CROSSLINKS_ARRAY.name());
                if (crossLinks != null) {
                    setupCrosslinksDialog(crossLinks);
                    showDialog();
                }
            }

            return false;
        }
    });

    /**
     * Ignores the message contents and always opens the Grasp form for the record currently in the
     * view.
     */
    private Handler graspDialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            showGraspFormDialog();
            return false;
        }
    });

    /**
     * Drops every message it receives.
     */
    private Handler updateActionBarHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            return false;
        }
    });

    /**
     * Drops every message it receives.
     */
    private Handler updateNotesHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            return false;
        }
    });

    /**
     * m.obj carries the section url and arg1 equal to 1 closes the dialog. For "page12",
     * replaceAll strips "page" and passes "12" to the index view. A NumberFormatException from the
     * update is logged, and the section change still stands.
     */
    private Handler updateSectionsIndexHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            String url = ((String) m.obj);
            int closeMenu = m.arg1;
            boolean closeDialog = (closeMenu == 1);

            // Messages arriving before onCreateView built the record view are ignored.
            if (recordView != null) {
                recordView.setSection(url);
                if (closeDialog) {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
                if (siv != null) {
                    try {
                        String indexStr = url.replaceAll("page", "");
                        siv.updateView(indexStr);
                    } catch (NumberFormatException e) {
                        Log.e(TAG, e.getMessage() + "");
                    }
                }
            }

            return false;
        }
    });

    /**
     * Drops every message it receives.
     */
    private Handler updateSectionsIndexNewRecord = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            return false;
        }
    });

    /**
     * m.obj holds the search text. In tablet mode with a UBActivity host, the term is saved to
     * history and the tablet search dialog opens over the WebView's window with navigationHandler
     * for results. Otherwise SearchActivity starts with request code 0, and the term is saved
     * afterwards. Nothing happens once the fragment is detached.
     */
    private Handler fulltextSearchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(final Message m) {
            String searchStr = ((String) m.obj);

            FragmentActivity act = getActivity();

            if (UBActivity.getTabMode() && act instanceof UBActivity) {
                SearchHistoryDB.getInstance(act).addSearchTerm(((String) m.obj));
                MainActivity.showSearchDialogForTablet((UBActivity) act, navigationHandler, recordView.getWV().getWindowToken(), null, (String) m.obj, true);
            } else {
                Intent searchIntent = new Intent();
                if (act != null) {
                    searchIntent.setClass(act, SearchActivity.class);
                    searchIntent.putExtra(UBActivity.IntentExtraField.search_data.name(), searchStr);
                    startActivityForResult(searchIntent, 0);
                    SearchHistoryDB.getInstance(act).addSearchTerm(searchStr);
                }
            }

            return false;
        }
    });


    /**
     * Drops every message it receives.
     */
    private Handler showGlimpseDialogHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {


            return false;
        }
    });


    /**
     * Hands the text in m.obj to the Medline search screen, using the current host activity.
     */
    private Handler medlSearchHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message m) {
            FragmentActivity act = getActivity();

            MedlSearchFrag.openMedlActivityWithSearchStr(act, (String) (m.obj));

            return false;
        }
    });

    /**
     * A dialog already on screen is dismissed first, because the field is about to be replaced and
     * the old window would otherwise stay up with no reference left to close it.
     */
    private void setupSectionsDialog(ArrayList<IndexRecordSection> sections) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }

        FragmentActivity act = getActivity();

        if (act != null && act instanceof UBActivity) {
            UBActivity main = (UBActivity) act;

            dialog = new Dialog(act, R.style.DialogSlideAnim);

            // The same handler is passed for both handler parameters, so index clicks and updates
            // take the section path above.
            siv = new SectionsIndexView(main, sectionsIndexAdapter, updateSectionsIndexHandler, (ContentCategory) cat, updateSectionsIndexHandler);
            dialog.setContentView(siv);

            dialog.setTitle(getString(R.string.sections));
            dialog.setCanceledOnTouchOutside(true);

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            DisplayMetrics metrics = UBActivity.getDisplayMetrics(act);

            wmlp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            // Height is the smaller of three inches of screen and the screen height minus 40px. At
            // densityDpi 320 and heightPixels 1200 that gives min(960, 1160) = 960; with
            // heightPixels 900 it gives min(960, 860) = 860.
            wmlp.height = Math.min(metrics.densityDpi * 3, metrics.heightPixels - 40); //keep 40px for padding
            wmlp.gravity = Gravity.BOTTOM;

            wmlp.dimAmount = 0.5f;
            // Plain assignment leaves FLAG_DIM_BEHIND as the only window flag.
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            dialog.getWindow().setAttributes(wmlp);
        }
    }

    /**
     * Needs an attached activity and a built record view, and the view's record must be an
     * IndexRecord for the cast. When the record has no sections, an empty list goes to the form.
     */
    private void showGraspFormDialog() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        IndexRecord rec = (IndexRecord) recordView.getRecord();
        IndexRecordSection sec = rec.getSections(getActivity());
        GraspRecordFormFrag editNameDialogFragment = GraspRecordFormFrag.newInstance(
                "Grasp",
                recordView.getRecord().getCatCode(),
                recordView.getRecordCode(),
                recordView.getRecord().getAnchor(),
                sec != null ? sec.flatten() : new ArrayList<IndexRecordSection>()
        );

        editNameDialogFragment.show(fm, "fragment_grasp_form_dialog");
    }

    /**
     * Builds a small list dialog of crosslinked records in the top right corner; it is shown later
     * by showDialog.
     */
    private void setupCrosslinksDialog(ArrayList<Parcelable> links) {

        Activity activity = getActivity();
        if (activity != null && activity instanceof UBActivity) {

            dialog = new Dialog(activity, R.style.right_arrow_dialog_style);

            LinearLayout ll = (LinearLayout) getLayoutInflater().inflate(R.layout.crosslinks_ll, null);
            ListView lv = (ListView) ll.findViewById(R.id.crosslinks_lv);
            RecordListModel model = new RecordListModel(activity);
            model.setRecs(links);
            lv.setAdapter(model);

            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                // Medline search records open a database search from their url. Any other record
                // loads into the record view, counts toward the crosslinks skill and is logged as
                // a crosslink click with its title and category name. The dialog closes after
                // every click, even when nothing loaded.
                public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                    RecordListModel model = (RecordListModel) parent.getAdapter();
                    Record rec = (Record) model.getItem(position);

                    if (recordView != null && rec != null) {
                        if (rec instanceof IndexRecord && ((IndexRecord) rec).getIsMedlineSearchRec()) {
                            RecordViewClient.handleSearchDBClick(((IndexRecord) rec).getUrl(), activity);
                        } else {
                            recordView.setRecord(rec);
                            // The skill is recorded only the first time, while it is not yet
                            // complete.
                            if (!AppSkillsManager.isSkillCompleted(getActivity(), UBAppSkill.SkillType.crosslinks.name())) {
                                AppSkillsManager.recordSkill(getActivity(), UBAppSkill.SkillType.crosslinks.name());
                            }
                            ((UBAndroid) getActivity().getApplication())
                                    .logFirebaseAnalyticsEventMultiParam(UBAndroid.AnalyticsView.crosslink_click,
                                            new String[]{"link_text", "link_category"},
                                            new String[]{rec.getTitle(activity), rec.getCategory(activity).getName()},
                                            getClass().getSimpleName(), null);
                        }
                    }

                    dialog.dismiss();
                }
            });

            // Android requires window features to be requested before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(ll);

            dialog.setCanceledOnTouchOutside(true);

            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
            DisplayMetrics metrics = UBActivity.getDisplayMetrics(activity);
            // Scale factor against the 160 dpi baseline; at densityDpi 320 it is 2.0.
            float density = metrics.densityDpi / 160f; //scale relative to the 160 dpi baseline

            // Sizes scale with screen density. At densityDpi 320 the window is 640 by 800 px,
            // offset 216 px from the right edge and 174 px from the top under the TOP|RIGHT
            // gravity.
            wmlp.width = metrics.densityDpi * 2;
            wmlp.height = (int) (metrics.densityDpi * 2.5);

            wmlp.x = (int) (density * 108);   //x position
            wmlp.y = (int) (density * 87);   //y position
            wmlp.gravity = Gravity.TOP | Gravity.RIGHT;

            wmlp.dimAmount = 0.5f;
            // FLAG_LAYOUT_NO_LIMITS lets the window be placed partly beyond the screen edges.
            wmlp.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;

            dialog.getWindow().setAttributes(wmlp);
        }
    }

    /**
     * Toggles the current dialog. Setup always builds a fresh, unshown dialog, so after a data
     * message the show branch is the usual path.
     */
    private void showDialog() {

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        } else {
            dialog.show();
        }
    }

    /**
     * False while no record view exists.
     */
    public boolean getShowingFind() {
        return (recordView != null && recordView.getShowingFind());
    }

    public void refreshActionBar() {
        if (recordView != null) {
            recordView.refreshActionBar();
        }
    }

    /**
     * Returns null while the find bar is showing or before the view exists, so no custom action
     * mode applies then. Otherwise invalidateContentRect makes the action mode recompute its
     * placement.
     */
    public ActionMode actionModeStarted(Context ctx, ActionMode mode) {
        ActionMode result = null;

        if (recordView != null && !recordView.getShowingFind()) {
            result = RecordActivity.actionModeStarted(ctx, mode, (glimpseSearcher != null));
            if (result != null) {
                result.invalidateContentRect();
            }
        }

        return result;
    }

    /**
     * Each item runs page JavaScript that raises an alert whose text starts with an action prefix
     * and carries the selection: HTML through getHTMLOfSelection(50), plain selection text, or
     * getTextForCopying. JSON.stringify quotes HTML and copy text; other item ids are ignored.
     */
    public void onContextualMenuItemClicked(MenuItem item) {
        if (recordView != null) {
            WebView wv = recordView.getWV();

            switch (item.getItemId()) {
                case R.id.action_glimpse:
                    wv.loadUrl("javascript: alert('ubglimpse:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_medlsearch:
                    wv.loadUrl("javascript: alert('medlsearch:' + window.getSelection().toString())");
                    break;
                case R.id.action_note:
                    wv.loadUrl("javascript: alert('ubnote:' + JSON.stringify(getHTMLOfSelection(50)))");
                    break;
                case R.id.action_copy:
                    wv.loadUrl("javascript: alert('ubcopy:' + JSON.stringify(getTextForCopying()))");
                    break;
                case R.id.action_fts:
                    wv.loadUrl("javascript: alert('fts:' + window.getSelection().toString())");
                    break;
            }
        }
    }

}
