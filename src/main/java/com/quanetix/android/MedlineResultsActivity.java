/*
 * Shows one of three Medline lists, chosen from the intent extras: journals, notes or citation
 * results. When the connection type is -1, only the no-connection dialog is shown and no fragment
 * is added. Each branch builds the fragment's arguments and reuses a fragment of the same type
 * already in the container rather than adding another. The info button opens the citation-key tips
 * dialog. Returning from another activity refreshes the held results or journals fragment.
 */
package com.quanetix.android;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.quanetix.android.category.MedlineCategory;
import com.quanetix.android.medline.MedlJournalsFrag;
import com.quanetix.android.medline.MedlResultsFrag;
import com.quanetix.android.savables.NotesFragment;

public class MedlineResultsActivity extends UBActivity {
	
	private MedlResultsFrag mrf = null;
	private MedlJournalsFrag mjf = null;
	private MedlineCategory mc = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.medl_results_rl);

		Toolbar toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		ActionBar actionBar = getSupportActionBar();
		// Assumes the layout provides the toolbar, since setSupportActionBar is what makes
		// getSupportActionBar non-null.
		actionBar.setDisplayHomeAsUpEnabled(true);
		if(getConnectionType(this) == -1){
			getNoConnectionDialog(this).show();
		}else{
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				mc = (MedlineCategory) extras
						.getParcelable(IntentExtraField.category.name());
				Parcelable data = extras
						.getParcelable(IntentExtraField.search_data.name());
				String url = extras
						.getString(IntentExtraField.medl_url.name());
				boolean journals = extras.getBoolean(IntentExtraField.
						medl_journals.name(), false);
				boolean notesList = extras.getBoolean(IntentExtraField.
						notes_list.name(), false);
				// Results win whenever a search payload or feed URL is present, whatever the flags
				// say. With neither, journals is chosen before notes when both flags are true.
				// With no flag set, the container stays empty and only the title from the layout
				// remains.
				if((data == null && url == null)){
					if(journals){
						actionBar.setTitle("Journals");
						actionBar.setHomeButtonEnabled(true);
						actionBar.setDisplayHomeAsUpEnabled(true);
						mjf = new MedlJournalsFrag();
						Bundle bun = new Bundle();
						bun.putParcelable("medlCat", mc);
						mjf.setArguments(bun);
						// When a journals fragment is already in the container, it replaces the
						// new instance, whose arguments are then dropped.
						Fragment existing = getSupportFragmentManager().findFragmentById(
								R.id.medl_results_frag_container_rl);
						if(existing instanceof MedlJournalsFrag)
							mjf = (MedlJournalsFrag) existing;
						else
							getSupportFragmentManager().beginTransaction().add(R.id.
									medl_results_frag_container_rl, mjf).commit();
					}else if(notesList){
						actionBar.setTitle("Notes");
						NotesFragment pnf = new NotesFragment();
						Bundle bun = new Bundle();
						// The category is stored under the key "isMedl". The notes fragment is not
						// kept in a field, so onActivityResult does not refresh it.
						bun.putParcelable("isMedl", mc);
						pnf.setArguments(bun);
						if(!(getSupportFragmentManager().findFragmentById(
								R.id.medl_results_frag_container_rl) instanceof NotesFragment))
							getSupportFragmentManager().beginTransaction().add(R.id.
									medl_results_frag_container_rl, pnf).commit();
					}
				}else{
					actionBar.setTitle("Results");
					mrf = new MedlResultsFrag();
					Bundle bun = new Bundle();
					bun.putParcelable("medlCat", mc);
					bun.putParcelable("searchData", data);
					// Title and list type are passed only for URL-driven lists. The title defaults
					// to "" and getInt yields 0 when the type is absent.
					if(url != null){
						bun.putString("feedUrl", url);
						String text = extras.getString(
								IntentExtraField.medl_list_title.name(), "");
						bun.putString("listTopText", text);
						int type = extras.getInt(IntentExtraField.
								medl_cit_list_type.name());
						bun.putInt("listType", type);
					}
					mrf.setArguments(bun);
					Fragment existing = getSupportFragmentManager().findFragmentById(
							R.id.medl_results_frag_container_rl);
					if(existing instanceof MedlResultsFrag)
						mrf = (MedlResultsFrag) existing;
					else
						getSupportFragmentManager().beginTransaction().add(R.
								id.medl_results_frag_container_rl, mrf).commit();
				}

				// The button is wired only on the connected path with extras present, so otherwise
				// it has no listener.
				Button button = findViewById(R.id.info_b);
				if (button != null) {
					button.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// Opens the page at the category's base URL plus "citationkey?" with
							// the app's unbound parameters appended, titled "Key".
							MedlineActivity.showTipsDialog(MedlineResultsActivity.this, mc, "Key",
									appendUnboundParams(v.getContext(), "citationkey?"));
						}
					});
				}
			}
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch(item.getItemId()) {
			// Respond to the action bar's Up/Home button
			case android.R.id.home:
				finish();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)	{
		// initForu runs on every result, before either fragment is refreshed.
		initForu(null, this);
		// Only one of mrf and mjf is ever set, because the branches in onCreate are exclusive.
		// Neither is set on the notes or no-connection paths.
		if(mrf != null)
			mrf.notifyDataSetChanged();
		else if(mjf != null)
			mjf.initView(this);
	    super.onActivityResult(requestCode, resultCode, data );
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.medl_menu, menu);
		MenuItem infoItem = menu.findItem(R.id.action_info);
		// The shared menu's info item is hidden. The tips dialog is reached through the info_b
		// button instead.
		infoItem.setVisible(false);
		return true;
	}

}
