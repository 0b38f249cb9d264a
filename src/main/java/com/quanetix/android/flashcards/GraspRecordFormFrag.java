/*
 * Runs a dialog where the user creates a study profile, picks or creates a deck, and adds a
 * flashcard tied to one record, identified by a category and a code. newInstance packs the record
 * details into arguments. onCreate reads them back, builds the page list and picks the starting
 * mode from the stored screen name. onResume sizes the window and calls handleMode, which shows
 * the view group for the current mode; setMode changes the mode and redraws. Text watchers copy
 * form input into string fields, and the submit handlers send those fields to SyncGrasp with a
 * Handler whose reply uses what == 1 for success and otherwise carries a message to show.
 */
package com.quanetix.android.flashcards;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import com.quanetix.android.R;
import com.quanetix.android.UBActivity;
import com.quanetix.android.UBAndroid;
import com.quanetix.android.flashcards.Models.Deck;
import com.quanetix.android.flashcards.Models.GraspCourse;
import com.quanetix.android.record.IndexRecordSection;

import java.util.ArrayList;
import java.util.List;

/**
 * Dialog used by the Grasp record to create a profile, decks and flashcards.
 */

public class GraspRecordFormFrag extends DialogFragment
{
    /**
     * Argument keys written by newInstance and read back in onCreate; both sides must use the same
     * constant or the value comes back as 0 or null.
     */
    public static final String PARAM_CATEGORY = "GRASP_CAT";
    public static final String PARAM_CODE = "GRASP_CODE";
    public static final String PARAM_PAGES = "GRASP_SECTIONS";
    public static final String PARAM_SELECTED_PAGE = "GRASP_SELECTED_PAGE";

    /**
     * Identify the record the card belongs to; code is also used to fetch question text for a
     * page, and both go to createQuestion.
     */
    private int catcode;
    private int code;

    /**
     * Selects which form group is visible. It stays INITIAL unless onCreate finds no stored screen
     * name, in which case the dialog opens on PROFILE.
     */
    private enum Mode {INITIAL, PROFILE, CREATE_DECK, CREATE_CARD}
    private Mode mode = Mode.INITIAL;

    private ViewGroup initialGroup;
    private Button addToExistingDeckButton;
    private Button addToNewDeckButton;

    private ViewGroup creatProfileGroup;
    private EditText createProfileEditText;
    private Button createProfileButton;

    private ViewGroup createDeckGroup;
    private EditText createDeckDeckTitleEditText;
    private EditText createDeckDeckDescriptionEditText;
    private Button createDeckSubmitButton;
    private Button cancelCreateDeckButton;
    private Spinner createDeckCourseSelectSpinner;
    /**
     * Stays null until the course spinner reports a selection, and is passed to createDeck as is.
     */
    private GraspCourse newDeckCourse;

    private ViewGroup createFlashCardGroup;
    private Spinner createFlashcardDeckSelectSpinner;
    private Spinner createFlashcardPageSelectSpinner;
    private EditText createFlashcardQuestionEditText;
    private EditText createFlashcardNoteEditText;
    private Button createFlashcardSubmitButton;
    private Button cancelCreateFlashcardButton;


    /**
     * Set by the deck spinner or by a successful deck creation; createFlashcardMode preselects it
     * and createQuestion receives it.
     */
    private Deck selectedDeck = null;
    /**
     * pages is built in onCreate; page starts as the selected-page argument and is replaced by the
     * key of whatever the page spinner selects.
     */
    private ArrayList<IndexRecordSection> pages = null;
    private String page = null;

    /**
     * Starts empty, so createProfileClicked rejects a submit until the prefill or the user's
     * typing fills it; the other strings stay null until their watchers fire.
     */
    private String createProfileScreenName = "";
    private String newDeckTitle;
    private String newDeckDescription;
    private String question;
    private String note;

    /**
     * Puts category, code, page list and selected page into the fragment arguments so the
     * framework can restore them if it recreates the fragment; onCreate reads them back.
     */
    public static GraspRecordFormFrag newInstance(String screenName, int category, int code, String selectedPage, ArrayList<IndexRecordSection> pages)
    {
        GraspRecordFormFrag frag = new GraspRecordFormFrag();
        Bundle bundle = new Bundle();
        bundle.putInt(PARAM_CATEGORY, category);
        bundle.putInt(PARAM_CODE, code);
        bundle.putParcelableArrayList(PARAM_PAGES, pages);
        bundle.putString(PARAM_SELECTED_PAGE,selectedPage);
        frag.setArguments(bundle);
        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.grasp_forms, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated( view, savedInstanceState);
        // Every widget is looked up once here, so the mode methods only toggle visibility and wire
        // listeners. Only the two initial buttons get listeners now; the remaining buttons are
        // wired when their mode is first shown.
        createProfileButton = (Button) view.findViewById(R.id.create_profile_button);
        createProfileEditText = (EditText) view.findViewById(R.id.create_profile_et);

        addToExistingDeckButton = (Button) view.findViewById(R.id.add_to_existing_deck_button);
        addToNewDeckButton = (Button) view.findViewById(R.id.add_to_new_deck_button);

        addToExistingDeckButton.setOnClickListener(onClickAddToExisting);
        addToNewDeckButton.setOnClickListener(onClickCreateDeck);

        createDeckDeckTitleEditText = (EditText) view.findViewById(R.id.create_deck_deck_title_et);
        createDeckDeckDescriptionEditText = (EditText) view.findViewById(R.id.create_deck_deck_description_et);
        createDeckSubmitButton = (Button) view.findViewById(R.id.create_deck_button);
        createDeckCourseSelectSpinner = (Spinner) view.findViewById(R.id.create_deck_course_spinner);
        cancelCreateDeckButton = (Button) view.findViewById(R.id.cancel_create_deck_button);

        createFlashcardDeckSelectSpinner = (Spinner) view.findViewById(R.id.create_flashcard_deck_spinner);
        createFlashcardPageSelectSpinner = (Spinner) view.findViewById(R.id.create_flashcard_page_spinner);
        createFlashcardQuestionEditText = (EditText) view.findViewById(R.id.create_flashcard_question_et);
        createFlashcardNoteEditText = (EditText) view.findViewById(R.id.create_flashcard_notes_et);
        createFlashcardSubmitButton = (Button) view.findViewById(R.id.create_flashcard_button);
        cancelCreateFlashcardButton = (Button) view.findViewById(R.id.cancel_create_flashcard_button);

        initialGroup = (ViewGroup) view.findViewById(R.id.initial_group);
        createDeckGroup = (ViewGroup) view.findViewById(R.id.create_deck_group);
        createFlashCardGroup = (ViewGroup) view.findViewById(R.id.create_flashcard_group);
        creatProfileGroup = (ViewGroup) view.findViewById(R.id.create_profile_group);

        // Asks the system to show the keyboard when the dialog window gets focus.
        getDialog().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // setStyle only takes effect before the dialog is built, which is why it runs in onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, R.style.CustomDialogStyle);

        Bundle args = getArguments();
        if(args != null)
        {
            catcode = args.getInt(PARAM_CATEGORY);
            code = args.getInt(PARAM_CODE);
            List<IndexRecordSection> sections = args.getParcelableArrayList(PARAM_PAGES);

            // Puts a synthetic "All" entry first, then adds only top-level sections. For example,
            // sections with levels 0, 1, 0 give All, first, third, and a selected page of "all"
            // then matches index 0.
            pages = new ArrayList<>();
            IndexRecordSection allSection = new IndexRecordSection();
            allSection.title = "All";
            allSection.page = "all";
            pages.add(allSection);

            for(IndexRecordSection section : sections)
            {
                if(section.level == 0)
                {
                    pages.add(section);
                }
            }

            page = args.getString(PARAM_SELECTED_PAGE);

            // The starting mode depends only on whether a screen name is saved in the default
            // preferences; the default "" means no profile, so PROFILE is shown first.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String grasp_screenname = prefs.getString(getActivity().getString(R.string.pref_grasp_screenname_key), "");
            if(grasp_screenname.isEmpty())
            {
                mode = Mode.PROFILE;
            }
            else
            {
                mode = Mode.INITIAL;
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        // Resizes the dialog when the keyboard appears, so fields near the bottom stay reachable.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        // requestFeature must run before any content is set on the window, so it is done here
        // before onCreateView supplies the layout.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        return dialog;
    }

    @Override
    public void onResume()
    {
        // Used to set the dialog size. Needs to be done here after the dialog is created so we have
        // access to the current view and view dimensions
        Window window = getDialog().getWindow() ;
        Point size = new Point();
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);

        // On phones, the width is 90% of the display; for example, a 1080 px wide display gives
        // 972 px. In tab mode, the layout size is left as it is and only the gravity is set.
        if( !UBActivity.getTabMode() )
        {
            int width = (int) (size.x * 0.90);
            window.setLayout(width, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        window.setGravity(Gravity.CENTER);
        super.onResume();

        // Runs on every resume, so the visible group and the spinner adapters are rebuilt from
        // current database contents each time the dialog comes back.
        handleMode();
    }

    private void handleMode()
    {
        switch(mode)
        {
            case INITIAL:
                initialMode();
                break;
            case PROFILE:
                profileMode();
                break;
            case CREATE_CARD:
                createFlashcardMode();
                break;
            case CREATE_DECK:
                createDeckMode();
                break;
        }
    }

    /**
     * Stores the new mode and redraws at once; profileMode and onProfileCreated do the same two
     * steps inline.
     */
    private void setMode(Mode mode) {
        this.mode = mode;
        handleMode();
    }

    /**
     * This method can only make the existing-deck button visible, never hide it, so its hidden
     * state has to come from the layout. The button appears only when the database holds at least
     * one created deck.
     */
    private void initialMode()
    {
        initialGroup.setVisibility(View.VISIBLE);
        GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(getContext());
        if(db.getCreatedDecks().size() > 0) {
            addToExistingDeckButton.setVisibility(View.VISIBLE);
        }
        createDeckGroup.setVisibility(View.GONE);
        creatProfileGroup.setVisibility(View.GONE);
        createFlashCardGroup.setVisibility(View.GONE);
    }

    // ======== Create Flashcard ========= //

    private View.OnClickListener onClickAddToExisting = new View.OnClickListener()
    {
        // Wired to addToExistingDeckButton in onViewCreated; this moves straight to the flashcard
        // form.
        @Override
        public void onClick(View v)
        {
            addToExistingClicked();
        }
    };

    private View.OnClickListener onClickCreateDeck = new View.OnClickListener()
    {
        // Wired to addToNewDeckButton in onViewCreated; this opens the deck form.
        @Override
        public void onClick(View v) {createDeckClicked();
        }
    };

    private View.OnClickListener onClickCreateFlashcard = new View.OnClickListener()
    {
        // Attached to the flashcard submit button each time createFlashcardMode runs.
        @Override
        public void onClick(View v) {createFlashcardClicked();
        }
    };

    private AdapterView.OnItemSelectedListener createFlashcardDeckItemSelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id)
        {
            // The cast holds because createFlashcardMode fills this spinner with an ArrayAdapter
            // of Deck.
            Deck deck = (Deck)parent.getItemAtPosition(position);
            selectedDeck = deck;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private AdapterView.OnItemSelectedListener createFlashcardPageItemSelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id)
        {
            // Stores the section's page key, then asks SyncGrasp for that page's question text.
            // Any reply with a non-null obj overwrites whatever the user has typed as the
            // question.
            IndexRecordSection section = (IndexRecordSection) parent.getItemAtPosition(position);
            page = section.page;

            // Built without an explicit Looper, so the callback runs on the thread that created
            // it, here the UI thread, and may touch the views.
            Handler questionReceived = new Handler(new Handler.Callback()
            {
                @Override
                public boolean handleMessage(Message msg)
                {
                    if(msg.obj != null)
                    {
                        String pageHtml = (String)msg.obj;
                        if (pageHtml != null)
                        {
                            updateQuestionText(pageHtml);
                        }
                    }
                    // Returning false lets Handler.handleMessage run as well; the plain Handler
                    // used here does nothing more in it.
                    return false;
                }
            });

            SyncGrasp.getInstance( getActivity() ).getQuestionText(code, page, questionReceived);

        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    private View.OnClickListener onClickCreateProfileSubmit = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {createProfileClicked();
        }
    };

    private View.OnClickListener onClickCreateDeckSubmit = new View.OnClickListener()
    {
        @Override
        public void onClick(View v) {createDeckSubmitClicked();
        }
    };

    private AdapterView.OnItemSelectedListener createDeckCourseItemSelected = new AdapterView.OnItemSelectedListener()
    {
        @Override
        public void onItemSelected(AdapterView<?> parent, android.view.View v, int position, long id)
        {
            // The cast holds because createDeckMode fills this spinner with an ArrayAdapter of
            // GraspCourse.
            GraspCourse course = (GraspCourse)parent.getItemAtPosition(position);
            newDeckCourse = course;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    /**
     * Shows each section by its title in both the closed spinner and its drop-down. The resource
     * id 0 is never used for inflation, because both views are inflated by hand here.
     */
    private static class IndexRecordSectionAdapter extends ArrayAdapter<IndexRecordSection>
    {
        public IndexRecordSectionAdapter(Context context, ArrayList<IndexRecordSection> sections)
        {
            super(context, 0, sections);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            IndexRecordSection section = getItem(position);

            if (convertView == null)
            {
                // Inflated only when there is no recycled view; the cast below relies on the root
                // of the platform spinner item layout being a TextView.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_item, parent, false);
            }
            TextView textView = (TextView)convertView;
            textView.setText(section.title);

            return convertView;
        }


        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent)
        {
            if(convertView == null)
            {
                // Uses the platform drop-down row layout, which is also a single TextView.
                convertView = LayoutInflater.from(getContext()).inflate(android.R.layout.simple_spinner_dropdown_item, parent, false);
            }

            IndexRecordSection section = getItem(position);
            TextView textView = (TextView)convertView;
            textView.setText(section.title);

            return convertView;
        }
    }

    private void createFlashcardMode()
    {
        // Decks are reloaded from the database every time this mode is shown, so a deck created
        // just before appears in the list.
        GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(getContext());

        ArrayAdapter<Deck> deckAdapter = new ArrayAdapter<Deck>(getActivity(), android.R.layout.simple_spinner_item, db.getCreatedDecks());
        deckAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        createFlashcardDeckSelectSpinner.setAdapter(deckAdapter);
        if(selectedDeck != null)
        {
            // getPosition matches selectedDeck against the freshly loaded list using equals.
            int spinnerPosition = deckAdapter.getPosition(selectedDeck);
            createFlashcardDeckSelectSpinner.setSelection(spinnerPosition);
        }
        createFlashcardDeckSelectSpinner.setOnItemSelectedListener(createFlashcardDeckItemSelected);


        IndexRecordSectionAdapter pageAdapter = new IndexRecordSectionAdapter(getContext(), pages);
        pageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        createFlashcardPageSelectSpinner.setAdapter(pageAdapter);
        // Selects the entry whose key equals page, the last one if several match; TextUtils.equals
        // accepts nulls, so a null page matches only a section whose key is also null.
        for (int i = 0; i < pages.size(); i++)
            if (TextUtils.equals(pages.get(i).page, page))
                createFlashcardPageSelectSpinner.setSelection(i);
        createFlashcardPageSelectSpinner.setOnItemSelectedListener(createFlashcardPageItemSelected);

        // The submit handler reads note and question from these fields rather than from the
        // EditTexts, so the watchers must be attached before the user types.
        createFlashcardNoteEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                note = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createFlashcardQuestionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                question = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createFlashcardSubmitButton.setOnClickListener(onClickCreateFlashcard);
        // Cancel closes the whole dialog instead of returning to the initial choice.
        cancelCreateFlashcardButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getDialog().cancel();
            }
        });

        // Only the flashcard group stays visible, and focus goes to the question field so the
        // requested keyboard types into it.
        initialGroup.setVisibility(View.GONE);
        createDeckGroup.setVisibility(View.GONE);
        creatProfileGroup.setVisibility(View.GONE);
        createFlashCardGroup.setVisibility(View.VISIBLE);
        createFlashcardQuestionEditText.requestFocus();
    }
    // ======== End Create Flashcard ========= //

    // ======== Create Deck ========= //
    private void createDeckMode()
    {
        // As on the card form, the title and description reach createDeckSubmitClicked only
        // through these watchers.
        createDeckDeckTitleEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newDeckTitle = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        createDeckDeckDescriptionEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                newDeckDescription = s.toString();
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(getContext());

        // Courses come from the local database and are reloaded each time the deck form is shown.
        ArrayAdapter<GraspCourse> coureAdapter = new ArrayAdapter<GraspCourse>(getActivity(), android.R.layout.simple_spinner_item, db.getGraspCourses());
        coureAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        createDeckCourseSelectSpinner.setAdapter(coureAdapter);
        if(newDeckCourse != null) {
            // Restores the previously chosen course when the deck form is shown again, for example
            // after a resume.
            int spinnerPosition = coureAdapter.getPosition(newDeckCourse);
            createDeckCourseSelectSpinner.setSelection(spinnerPosition);
        }
        createDeckCourseSelectSpinner.setOnItemSelectedListener(createDeckCourseItemSelected);

        createDeckSubmitButton.setOnClickListener(onClickCreateDeckSubmit);
        cancelCreateDeckButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getDialog().cancel();
            }
        });

        initialGroup.setVisibility(View.GONE);
        createDeckGroup.setVisibility(View.VISIBLE);
        creatProfileGroup.setVisibility(View.GONE);
        createFlashCardGroup.setVisibility(View.GONE);
        createDeckDeckTitleEditText.requestFocus();
    }

    // ======== End Create Deck ========= //

    // ======== Create Profile ========= //
    private void profileMode()
    {
        // If SyncGrasp already knows a screen name, the form is skipped and the dialog falls
        // through to the initial choice.
        SyncGrasp sync = SyncGrasp.getInstance(getActivity());
        String screenName = sync.getScreenName();

        if( screenName != null && !screenName.isEmpty() )
        {
            mode = Mode.INITIAL;
            handleMode();
        }
        else
        {
            // Prefills the field with the app username so the user can accept it as their screen
            // name.
            screenName = UBActivity.getUsername(getActivity());
            createProfileEditText.setText(screenName);
            // setText runs before the watcher is added, so the watcher never sees the prefill;
            // this assignment keeps createProfileScreenName in step with the field.
            if(!screenName.isEmpty()) createProfileScreenName = screenName;
            createProfileEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    createProfileScreenName = s.toString();
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count,
                                              int after) {

                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
            createProfileButton.setOnClickListener(onClickCreateProfileSubmit);

            initialGroup.setVisibility(View.GONE);
            createDeckGroup.setVisibility(View.GONE);
            creatProfileGroup.setVisibility(View.VISIBLE);
            createFlashCardGroup.setVisibility(View.GONE);
            createProfileEditText.requestFocus();
        }
    }

    // ========= Click Listeners ========= //

    private void addToExistingClicked()
    {
        // Logs an analytics action for this choice before switching to the card form;
        // createDeckClicked below follows the same pattern.
        UBAndroid app = (UBAndroid)getActivity().getApplication();
        app.logFirebaseAnalyticsEvent( UBAndroid.AnalyticsView.grasp, "action", "grasp-record-addtoexisting",  this.getClass().getSimpleName(), "");

        setMode(Mode.CREATE_CARD);
    }

    private void createDeckClicked()
    {
        UBAndroid app = (UBAndroid)getActivity().getApplication();
        app.logFirebaseAnalyticsEvent( UBAndroid.AnalyticsView.grasp, "action", "grasp-record-addtonew",  this.getClass().getSimpleName(), "");

        setMode(Mode.CREATE_DECK);
    }

    private void createProfileClicked()
    {
        // A screen name is required; an empty one shows an inline error on the field instead of
        // contacting SyncGrasp.
        if(createProfileScreenName != null && !createProfileScreenName.isEmpty())
        {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    // Checked first because every later branch needs the activity.
                    if (getActivity() == null) // the form was closed before the reply came
                        return false;
                    if (msg.what == 1)
                    {
                        onProfileCreated();
                    }
                    else
                    {
                        String msgString = (String) msg.obj;
                        // On failure, msg.obj is expected to hold the text to show the user.
                        UBActivity.showMessageDialogFrag(getActivity(), msgString, null);
                    }
                    return false;
                }
            });

            SyncGrasp sync = SyncGrasp.getInstance(getActivity());
            sync.createProfile(createProfileScreenName, handler);
        }
        else
        {
            createProfileEditText.setError(getActivity().getString(R.string.grasp_error_empty_profile_screenname));
        }
    }

    private void createFlashcardClicked()
    {
        // Only the question is required. note, page and selectedDeck go to createQuestion as they
        // are, even when null.
        if(question != null && !question.isEmpty())
        {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() == null) // the form was closed before the reply came
                        return false;
                    if (msg.what == 1)
                    {
                        onQuestionCreated();
                    }
                    else
                    {
                        String msgString = (String) msg.obj;
                        UBActivity.showMessageDialogFrag(getActivity(), msgString, null);
                    }
                    return false;
                }
            });

            SyncGrasp sync = SyncGrasp.getInstance(getActivity());
            sync.createQuestion(catcode, code, page, question, note, selectedDeck, handler);
        }
        else
        {
            createFlashcardQuestionEditText.setError(getActivity().getString(R.string.grasp_error_empty_question));
        }
    }

    private void createDeckSubmitClicked()
    {
        // Title and description are both required. If either is missing, every empty field gets
        // its own error, so both can be flagged at once.
        if( newDeckTitle != null && !newDeckTitle.isEmpty() && newDeckDescription != null && !newDeckDescription.isEmpty())
        {
            Handler handler = new Handler(new Handler.Callback() {
                @Override
                public boolean handleMessage(Message msg) {
                    if (getActivity() == null) // the form was closed before the reply came
                        return false;
                    if (msg.what == 1)
                    {
                        // On success, msg.obj holds the new deck's key. The deck is read back from
                        // the local database, and if it is not found the dialog stays on the deck
                        // form with no message.
                        String deckKey = (String) msg.obj;
                        GraspDatabaseHelper db = GraspDatabaseHelper.getInstance(getActivity());
                        Deck createdDeck = db.getDeck(deckKey);
                        if(createdDeck != null)
                        {
                            selectedDeck = createdDeck;
                            // Setting selectedDeck before switching lets createFlashcardMode
                            // preselect the new deck in its spinner.
                            setMode(Mode.CREATE_CARD);
                        }
                    }
                    else
                    {
                        String msgString = (String) msg.obj;
                        UBActivity.showMessageDialogFrag(getActivity(), msgString, null);
                    }
                    return false;
                }
            });

            SyncGrasp sync = SyncGrasp.getInstance(getActivity());
            sync.createDeck(newDeckTitle, newDeckDescription, newDeckCourse, handler);
        }
        else
        {
            if(newDeckTitle == null || newDeckTitle.isEmpty())
            {
                createDeckDeckTitleEditText.setError(getActivity().getString(R.string.grasp_error_empty_deck_title));
            }

            if(newDeckDescription == null || newDeckDescription.isEmpty())
            {
                createDeckDeckDescriptionEditText.setError(getActivity().getString(R.string.grasp_error_empty_deck_description));
            }
        }
    }

    // ========= Click Handlers ========= //

    private void updateQuestionText(String questionHtml)
    {
        // setText also fires the question watcher, if one is attached, and it stores the same
        // string again.
        question = questionHtml;
        createFlashcardQuestionEditText.setText(question);
    }

    private void onQuestionCreated()
    {
        UBAndroid app = (UBAndroid)getActivity().getApplication();
        app.logFirebaseAnalyticsEvent( UBAndroid.AnalyticsView.grasp, "action", "grasp-createdeck-cardfinish",  getActivity().getClass().getSimpleName(), "");

        // The keyboard is hidden while the view still has a window token, before the dialog is
        // cancelled.
        hideSoftKeyboard(getView());
        this.getDialog().cancel();

        // Uses the activity as context because the dialog is already cancelled at this point.
        Toast toast = Toast.makeText(getActivity(), getString(R.string.grasp_content_card_created), Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    private void onProfileCreated()
    {
        UBAndroid app = (UBAndroid)getActivity().getApplication();
        app.logFirebaseAnalyticsEvent( UBAndroid.AnalyticsView.grasp, "action", "grasp-createprofile",  getActivity().getClass().getSimpleName(), "");

        // Returns to the initial choice, where the deck buttons are offered.
        mode = Mode.INITIAL;
        handleMode();
    }

    public void hideSoftKeyboard(View v) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // v must still be attached to a window, since its token identifies which window's keyboard
        // to hide.
        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

}
