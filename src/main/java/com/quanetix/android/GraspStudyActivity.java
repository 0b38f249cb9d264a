package com.quanetix.android;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quanetix.android.category.GraspCategory;
import com.quanetix.android.flashcards.GraspDatabaseHelper;
import com.quanetix.android.view.GraspNewStudyView;

/**
 * Studies one GraSP deck (extra deck_id) of the GraSP channel (extra category), outside GraspDecksActivity.
 */
public class GraspStudyActivity extends UBActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        GraspCategory category = extras.getParcelable(IntentExtraField.category.name());
        // deck_id defaults to -1 when missing; whatever getDeck returns for it goes to setDeck
        // unchecked.
        int deckId = extras.getInt(IntentExtraField.deck_id.name(), -1);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        if (category != null)
            getSupportActionBar().setTitle(category.getName());

        // Inflated with no parent: the layout's root layout params are dropped, and setContentView
        // supplies match-parent ones.
        final ViewGroup root = (ViewGroup) getLayoutInflater().inflate(R.layout.grasp_study_frag_layout, null);
        setContentView(root);

        // the last card is done: show the "done studying" panel (its reset button starts the deck over)
        Handler finishedHandler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // root is captured by the handler, so the panel is found in this screen's layout.
                root.findViewById(R.id.grasp_done_studying_ll).setVisibility(View.VISIBLE);
                return false;
            }
        });

        GraspNewStudyView studyView = new GraspNewStudyView(this, category, root,
                GraspDecksActivity.getStudyNavigationHandler(this), null, finishedHandler);
        studyView.setDeck(GraspDatabaseHelper.getInstance(this).getDeck(deckId));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
