/*
 * Shows the webcam groups in a list filled from WebcamGroups' names and values through
 * GroupListAdapter, with the saved language applied first. The list is the whole content view.
 * Tapping a row is handled by GroupItemClickListener, which only reacts to the last row.
 */
package com.syveria.android.worldwebcams.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.syveria.android.worldwebcams.GroupListAdapter;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.storage.WebcamGroups;

public class EditGroupsActivity extends Activity {
	private class GroupItemClickListener implements ListView.OnItemClickListener {
		
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Only the last row reacts, with an About dialog; taps on group rows do nothing in
			// this listener.
			if (position == parent.getCount() - 1) {
				// about
				View layout = LayoutInflater.from(view.getContext()).inflate(R.layout.about, null);
				
				new AlertDialog.Builder(view.getContext())
						.setIcon(R.drawable.icon).setTitle(R.string.app_name)
						.setView(layout)
						.setNegativeButton(R.string.about_button, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								dialog.cancel();
							}
						}).create().show();
			}
		}
		
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LocaleHelper.applySavedLanguage(this);
		
		// The layout's root is the ListView itself, so it is inflated with no parent and set
		// directly as the content view.
		ListView groupList = (ListView)LayoutInflater.from(this)
				.inflate(R.layout.edit_groups, null);
		groupList.setAdapter(new GroupListAdapter(WebcamGroups.getGroupNames(), WebcamGroups.getGroupValues()));
		groupList.setOnItemClickListener(new GroupItemClickListener());
		
		setContentView(groupList);
	}
}
