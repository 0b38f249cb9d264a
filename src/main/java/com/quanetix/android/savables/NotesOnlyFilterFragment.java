/*
 * Shows the note filters stored in NotesDB as a list and lets the user pick one or rename the
 * color filters. The adapter loads the filters once, when it is built. Tapping a row either passes
 * that filter to the host activity's handleFilterSelection or, for the edit-color-names row, opens
 * a dialog with one text field per editable note color. Saving the dialog rebuilds the
 * NOTES_COLOR_PROFILE user setting as JSON, stores it for later syncing and starts a sync. It then
 * posts the same JSON to the adapter's handler, which copies the new titles onto matching color
 * filters and redraws the list. Each row is styled by filter type: a color background, an edit
 * icon or a category icon.
 */
package com.quanetix.android.savables;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.quanetix.android.MainActivity;
import com.quanetix.android.MedlineCitationActivity;
import com.quanetix.android.MedlineTabActivity;
import com.quanetix.android.R;
import com.quanetix.android.SavedItemActivity;
import com.quanetix.android.SavedItemTabletActivity;
import com.quanetix.android.category.CategoriesDB;
import com.quanetix.android.category.ContentCategory;
import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.images.CatImageCache;
import com.quanetix.android.notes.Note;
import com.quanetix.android.notes.NoteFilter;
import com.quanetix.android.notes.NotesDB;
import com.quanetix.android.notes.NotesFilterListAdapter;
import com.quanetix.android.sync.UBUserSetting;
import com.quanetix.android.sync.UBUserSettingsDB;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A fragment that allows the user to select a filter for determining what Notes will be displayed.
 */
public class NotesOnlyFilterFragment extends Fragment {

    /**
     * Bundle key under which newInstance stores the serialized NoteFilter.
     */
    static final String FILTER_ARGUMENT = "filter";

    /**
     * Built in onCreate, so it already exists when onViewCreated attaches it to the RecyclerView.
     */
    private NotesFilterRecyclerAdapter notesFilterRecyclerAdapter;

    private SavedItemFragmentListener sifl;

    public NotesOnlyFilterFragment() {
        // Required empty public constructor
    }

    /**
     * newInstance() method
     * creates a new instance of the NotesOnlyFilterFragment
     * equivalent to a constructor with arguments
     *
     * @param filter the note filter, stored in the arguments bundle
     */
    public static NotesOnlyFilterFragment newInstance(NoteFilter filter) {
        NotesOnlyFilterFragment fragment = new NotesOnlyFilterFragment();
        // The filter goes into the arguments bundle rather than a field because the framework
        // recreates fragments through the empty constructor and restores only their arguments.
        Bundle args = new Bundle();
        args.putSerializable(FILTER_ARGUMENT, filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The adapter queries NotesDB in its constructor, so the filter list is read once per
        // fragment creation; getActivity is non-null here because onCreate follows onAttach.
        notesFilterRecyclerAdapter = new NotesFilterRecyclerAdapter(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.notes_filter_list_rl, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        view.setBackgroundColor(Color.WHITE);
        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rv);
        // Row count and row size do not change the RecyclerView's own size, so layout can skip
        // re-measuring it.
        rv.setHasFixedSize(true);
        rv.setAdapter(notesFilterRecyclerAdapter);
        LinearLayoutManager lm = new LinearLayoutManager(getContext());
        lm.setOrientation(RecyclerView.VERTICAL);
        rv.setLayoutManager(lm);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void setSavedItemFragmentListener(SavedItemFragmentListener listener) {
    }

    /**
     * The only row type; getItemViewType returns its ordinal for every position.
     */
    enum FilterListItemType {selectable}

    /**
     * Adapter that lists the available note filters.
     */
    private class NotesFilterRecyclerAdapter extends RecyclerView.Adapter<NotesFilterViewHolder> {
        /**
         * Read by position in the click listener and changed in place by setColorFilterTitles, so
         * renamed titles show without reloading from NotesDB.
         */
        ArrayList<NoteFilter> filters;
        /**
         * Created when the adapter is built in onCreate, so its callback runs on the main thread
         * and may touch views. The message carries the full color profile JSON under
         * "userSettingColorProfileJOString".
         */
        private Handler colorFilterNameChangeHandler = new Handler(new Handler.Callback() {
            public boolean handleMessage(Message m) {
                // parse the color profile from the message and update the filter titles as needed
                Bundle data = m.getData();
                try {
                    String jsonString = data.getString("userSettingColorProfileJOString");
                    JSONObject allColorsJSObj = new JSONObject(jsonString);

                    setColorFilterTitles(allColorsJSObj);
                    notifyDataSetChanged();
                } catch (JSONException e) {
                    // A malformed profile string is rethrown unchecked rather than ignored.
                    throw new RuntimeException(e);
                }

                return false;
            }
        });

        private NotesFilterRecyclerAdapter(Activity act) {
            NotesDB ndb = NotesDB.getInstance(act);
            filters = ndb.getAllFilters(act);
        }

        /**
         * Example: for a profile {"X":{"colorTitle":"Work"}}, every COLOR filter whose value
         * equals "x" ignoring case is retitled "Work". Entries with a missing or empty colorTitle
         * leave titles as they are, so a cleared field never blanks a title.
         */
        private void setColorFilterTitles(JSONObject allColorsObj) {
            if (allColorsObj == null) return;
            JSONArray allColorsJSArray = allColorsObj.names();
            if (allColorsJSArray == null) return;

            for (int i = 0; i < allColorsJSArray.length(); i++) {
                String color = allColorsJSArray.optString(i, "");
                if (color.isEmpty())
                    continue;
                JSONObject colorObj = allColorsObj.optJSONObject(color);
                if (colorObj == null)
                    continue; // there is no colorObj for this color code
                String colorTitle = colorObj.optString("colorTitle", "");
                if (colorTitle.length() > 0) {
                    for (NoteFilter filter : filters) {
                        // The comparison ignores case, so keys upper-cased by the save handler
                        // still match filter values of any case.
                        if (filter.getType() == NoteFilter.Type.COLOR &&
                                filter.getValue().equalsIgnoreCase(color)) {
                            filter.setTitle(colorTitle);
                        }
                    }
                }
            }
    }

        @Override
        public NotesFilterViewHolder onCreateViewHolder(ViewGroup parent,
                                                        int viewType) {
            // When the parent has no context, nothing is inflated and the fallback below is used.
            View itemView = null;
            Context context = parent.getContext();
            if (context != null) {
                itemView = LayoutInflater.from(parent.getContext())
                        .inflate(R.layout.note_filter_list_item_ll, parent, false);
            }
            if (itemView != null) {
                return new NotesFilterViewHolder(itemView, colorFilterNameChangeHandler);
            } else {
                // The fallback holder wraps a bare View and gets no handler.
                View dummyView = new View(context);
                return new NotesFilterViewHolder(dummyView, null);
            }
        }

        @Override
        public void onBindViewHolder(NotesFilterViewHolder filterViewHolder, final int position) {
            // Position is captured for the click listener, and the filter is looked up again from
            // filters when the row is tapped.
            NoteFilter filter = filters.get(position);
            final NoteFilter.Type type = filter.getType();

            filterViewHolder.updateUI(filter);

            filterViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // open the color name editing dialog
                    if (type == NoteFilter.Type.EDIT_COLOR_NAMES) {
                        // The edit row is handled here and never reaches the host activity.
                        showEditColorNamesDialog();
                    } else {
                        FragmentActivity fa = getActivity();
                        if (fa == null) {
                            return;
                        }
                        // Dispatches by the host's concrete type. Any other host ignores the tap,
                        // and the second argument is always an empty string.
                        if (fa instanceof SavedItemActivity) {
                            ((SavedItemActivity) fa).handleFilterSelection(filters.get(position), "");
                        } else if (fa instanceof SavedItemTabletActivity) {
                            ((SavedItemTabletActivity) fa).handleFilterSelection(filters.get(position), "");
                        } else if (fa instanceof MedlineTabActivity) {
                            ((MedlineTabActivity) fa).handleFilterSelection(filters.get(position), "");
                        } else if (fa instanceof MainActivity) {
                            ((MainActivity) fa).handleFilterSelection(filters.get(position), "");
                        }
                    }
                }
            });

        }

        @Override
        public int getItemCount() {
            return filters.size();
        }

        @Override
        public int getItemViewType(int position) {
            NoteFilter filter = filters.get(position);
            NoteFilter.Type fType = filter.getType();
            // Every row uses the same selectable layout whatever its filter type.
            return FilterListItemType.selectable.ordinal();
        }

        private void showEditColorNamesDialog() {
            Activity fa = getActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(fa);
            // Get the layout inflater
            LayoutInflater inflater = fa.getLayoutInflater();

            // Inflated with no parent because it becomes the dialog's content view.
            ViewGroup editNamesLayout = (ViewGroup) inflater.inflate(R.layout.note_filter_names_edit_ll, null);
            LinearLayout filterNameETLL = editNamesLayout.findViewById(R.id.filter_name_et_ll);

            UBUserSettingsDB usdb = UBUserSettingsDB.getInstance(fa);
            // When this setting is null, the dialog is still shown, but with no fields and no
            // buttons, since buttons are only added inside the parse branch.
            String allColorsString = usdb.getValue(
                    UBUserSetting.UserSettingType.config,
                    "NOTES_COLOR_PROFILE");

            if (allColorsString != null) {
                try {
                    JSONObject allColorsJSObj = new JSONObject(allColorsString);
                    JSONArray allColorsJSArray = allColorsJSObj.names();

                    if (allColorsJSArray != null) {
                        // Keys are lower-cased while the lookups below use color.name() as it
                        // stands.
                        HashMap<String, JSONObject> colorNamesKeyedJSObjMap = new HashMap<>();

                        for (int i = 0; i < allColorsJSArray.length(); i++) {
                            String colorCode = allColorsJSArray.get(i).toString();
                            // getJSONObject throws if a profile value is not an object, which
                            // aborts the dialog through the RuntimeException below.
                            JSONObject colorJSObj = allColorsJSObj.getJSONObject(colorCode);
                            colorNamesKeyedJSObjMap.put(colorCode.toLowerCase(), colorJSObj);
                        }

                        Note.ColorEnum[] colorEnums = Note.ColorEnum.values();
                        for (Note.ColorEnum color : colorEnums) {
                            // individual_blue and unspecified get no field. The save loop skips
                            // the same two, so the nth child view always belongs to the nth
                            // editable color.
                            if (!(color == Note.ColorEnum.individual_blue || color == Note.ColorEnum.unspecified)) {
                                JSONObject colorObj = colorNamesKeyedJSObjMap.get(color.name());
                                // A color missing from the profile gets an empty object stored in
                                // the map. The save handler's lookup for that color then returns
                                // this object instead of null.
                                if (colorObj == null) {
                                    colorObj = new JSONObject();
                                    colorNamesKeyedJSObjMap.put(color.name(), colorObj);
                                }
                                // When the profile has no colorHex, the default RGB for the enum
                                // is used.
                                String colorHex = colorObj.optString("colorHex", Note.getColorRGBFromEnum(color));
                                String colorTitle = colorObj.optString("colorTitle", "");

                                ViewGroup filterNameEditLayout = (ViewGroup) inflater.inflate(R.layout.note_filter_names_edit_field_rl, null);
                                EditText filterNameET = filterNameEditLayout.findViewById(R.id.filter_name_et);
                                filterNameET.setText(colorTitle);
                                filterNameEditLayout.setBackgroundColor(Note.getColorIntFromRGB(colorHex.toLowerCase()));
                                filterNameETLL.addView(filterNameEditLayout);
                            }
                        }

                        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                dialogInterface.dismiss();
                            }
                        });
                        // All parsing and field building is done before the save listener runs.
                        // The listener reads back the map and the container built above.
                        builder.setPositiveButton(getString(R.string.ub_save), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {

                                // The profile is rebuilt from scratch from the enum. Only editable
                                // colors are written, and any other keys in the stored profile are
                                // dropped.
                                JSONObject rebuiltColorProfile = new JSONObject();
                                Note.ColorEnum[] colorEnums = Note.ColorEnum.values();
                                int editViewIndex = 0;
                                for (Note.ColorEnum color : colorEnums) {
                                    if (color == Note.ColorEnum.individual_blue || color == Note.ColorEnum.unspecified)
                                        continue;
                                    // The index advances only for colors that got a field,
                                    // matching the order in which the fields were added.
                                    ViewGroup filterNameEditLayout = (ViewGroup) filterNameETLL.getChildAt(editViewIndex++);
                                    EditText filterNameET = filterNameEditLayout.findViewById(R.id.filter_name_et);
                                    String filterNameETString = filterNameET.getText().toString();

                                    try {
                                        JSONObject colorObj = colorNamesKeyedJSObjMap.get(color.name());

                                        // An empty field keeps the colorTitle already in the map's
                                        // object instead of clearing it.
                                        if (!filterNameETString.isEmpty()) {
                                            colorObj.put("colorTitle", filterNameETString);
                                        }
                                        // Keys are written upper-cased. setColorFilterTitles and
                                        // the lower-casing map above both accept any case.
                                        rebuiltColorProfile.put(color.name().toUpperCase(), colorObj);
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                }
                                String colorsProfileString = rebuiltColorProfile.toString();
                                UBUserSettingsDB usdb = UBUserSettingsDB.getInstance(fa);
                                // The setting is saved as marked for later syncing, and
                                // userSettingSync is then started right away.
                                usdb.addUserSetting(new UBUserSetting(UBUserSetting.UserSettingType.config.ordinal(), "NOTES_COLOR_PROFILE", colorsProfileString),
                                        UBUserSettingsDB.SettingChangeProtocol.mark_for_syncing_later);
                                usdb.userSettingSync(fa, null);

                                // Posting the profile through the adapter's handler refreshes the
                                // visible filter titles on the main thread after the save.
                                if (colorFilterNameChangeHandler != null) {
                                    Message msg = new Message();
                                    Bundle data = new Bundle();
                                    data.putString("userSettingColorProfileJOString", colorsProfileString);
                                    msg.setData(data);
                                    colorFilterNameChangeHandler.sendMessage(msg);
                                }
                                dialogInterface.dismiss();
                            }
                        });
                    } else {
                        Log.e("NOTES", "could not get colorJONamesArray from user setting NOTES_COLOR_PROFILE");
                    }
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
            builder.setView(editNamesLayout);
            builder.show();
        }
    }

    private class NotesFilterViewHolder extends RecyclerView.ViewHolder {
        private ViewGroup bgVG;
        private TextView filterTypeTV;
        private ImageView catIconIV;
        private ImageView filterNameEditIV;
        // handler of the adapter that is notified when a color filter name changes
        private Handler colorFilterNameChangeHandler = null;

        public NotesFilterViewHolder(View listItem, Handler colorFilterNameChangeHandlerArg) {
            super(listItem);
            bgVG = (ViewGroup) listItem.findViewById(R.id.filter_bg_ll);
            filterTypeTV = (TextView) listItem.findViewById(R.id.filter_tv);
            catIconIV = (ImageView) listItem.findViewById(R.id.cat_icon_iv);
            filterNameEditIV = (ImageView) listItem.findViewById(R.id.filter_iv);

            colorFilterNameChangeHandler = colorFilterNameChangeHandlerArg;
        }

        public void updateUI(NoteFilter filter) {
            // getContext is the fragment's, which is null once it is detached. The row is then
            // left unchanged.
            Context context = getContext();
            if (context == null) {
                return;
            }
            filterTypeTV.setText(filter.getTitle());
            // color filters use their color as the background
            NoteFilter.Type type = filter.getType();
            if (type == NoteFilter.Type.COLOR) {
                // A color filter's value is the color key that NotesFilterListAdapter.getColor
                // maps to a background.
                bgVG.setBackgroundColor(NotesFilterListAdapter.getColor(context, filter.getValue()));
            } else {
                bgVG.setBackgroundColor(Color.WHITE);
            }
            // sets the filter edit icon to display if the type is edit
            if (type == NoteFilter.Type.EDIT_COLOR_NAMES) {
                filterNameEditIV.setVisibility(View.VISIBLE);
            } else {
                filterNameEditIV.setVisibility(View.GONE);
            }
            // sets the cat icon to display if the type is cat
            if (catIconIV != null && type == NoteFilter.Type.CAT) {
                catIconIV.setVisibility(View.VISIBLE);

                CategoriesDB cdb = CategoriesDB.getCategoriesDB(context);

                ContentCategory cat;
                String catCodeString = filter.getValue();
                // Stays -1 when the value is not a number, and -1 is then passed to getCategory.
                int catCode = -1;
                try {
                    catCode = Integer.parseInt(catCodeString);
                } catch (NumberFormatException e) {
                    Log.e("NOTES", "could not parse cat code from note filter value: " + catCodeString + ", " + e);
                }
                // The Medline category code gets a MedlineCategory built in place instead of a
                // database lookup.
                if (catCode == MedlineCitationActivity.CATCODE) {
                    cat = new MedlineCategory(context);
                } else {
                    cat = cdb.getCategory(context, catCode);
                }
                CatImageCache cic = CatImageCache.getCatImageCache();
                // The icon is loaded into catIconIV through the shared cache, with the fragment's
                // activity as context.
                cic.getCatIcon(NotesOnlyFilterFragment.this.getActivity(), cat, catIconIV, false);
            } else {
                catIconIV.setVisibility(View.GONE);
            }
        }
    }
}
