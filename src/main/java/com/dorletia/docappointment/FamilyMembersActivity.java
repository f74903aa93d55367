/*
 * Lists the family members stored in the local users database and sends the screen's buttons and
 * rows to other screens. onCreate opens the database adapter, fills the list through fillData,
 * then wires the add and main-menu buttons to onClick. Tapping a row opens the update screen for
 * that member, who is identified by the row id of the cursor.
 */
package com.dorletia.docappointment;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

import com.google.analytics.tracking.android.EasyTracker;

public class FamilyMembersActivity extends ListActivity implements View.OnClickListener {

	public static final String PREFS_NAME = "MyPrefsFile";
	private UsersDBAdapter udb;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.family_members);

		// Populate family members list
		udb = new UsersDBAdapter(this);
		udb.open();
		fillData();

		View familyMemberBtnClick = findViewById(R.id.addFamilyMemberBtn);
		familyMemberBtnClick.setOnClickListener(this);

		View mainMenuBtnClick = findViewById(R.id.mainMenuBtn);
		mainMenuBtnClick.setOnClickListener(this);

	}
	
	public void onStart() {
	    super.onStart();
	    EasyTracker.getInstance(this).activityStart(this);
	}

	public void onStop() {
	    super.onStop();
	    EasyTracker.getInstance(this).activityStop(this);
	}

	private void fillData() {

		// Get all family members from the database and create the item list
		String new_user_type = "family member";
		// Only rows whose user type equals this exact string are shown, so users saved with any
		// other type value do not appear in the list.
		Cursor mCursor = udb.getUserByType(new_user_type);
		// The activity takes over the cursor's lifecycle, deactivating it when the screen stops
		// and requerying it when the screen restarts.
		startManagingCursor(mCursor);

		// The two arrays pair by position: in each fm_row row, last_name fills the first view and
		// first_name fills the second.
		String[] from = new String[] { "last_name", "first_name" };
		int[] to = new int[] { R.id.arriveTextView, R.id.textView2 };

		@SuppressWarnings("deprecation")
		SimpleCursorAdapter family_members = new SimpleCursorAdapter(this, R.layout.fm_row, mCursor, from, to);
		setListAdapter(family_members);

		udb.close();

	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		case R.id.mainMenuBtn: {
			Intent mm = new Intent(FamilyMembersActivity.this, MainMenuActivity.class);
			startActivity(mm);
			break;
		}

		case R.id.addFamilyMemberBtn: {
			Intent fm = new Intent(FamilyMembersActivity.this, AddFamilyMemberActivity.class);
			startActivity(fm);
			break;
		}
		}

	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		Intent i = new Intent(this, UpdateFamilyMemberActivity.class);
		// For a cursor adapter the id is the row's _id column value, which is sent as a long under
		// "user_id".
		i.putExtra("user_id", id);
		startActivity(i);
	}

}
