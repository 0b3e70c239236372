/*
 * Feeds a list with one row per group name, followed by one extra row for adding a custom group.
 * Regular rows show the name and an icon, found by turning the parallel icon-name array into a
 * drawable resource name. The final row uses its own layout, and getItem returns its label from
 * the application's string resources. Both arrays are read by position on every call, and no
 * data-set observers are kept.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.syveria.android.worldwebcams.application.WorldWebcamsApplication;

public class GroupListAdapter implements ListAdapter {

	private String[] names;
	private String[] iconNames;
	
	public GroupListAdapter(String[] categoryList, String[] categoryListIconDrawable) {
		// The arrays are kept by reference, and iconNames must have an entry for every index of
		// names, because getView reads both arrays at the same position.
		names = categoryList;
		iconNames = categoryListIconDrawable;
	}
	
	@Override
	public int getCount() {
		// The extra one is the trailing add-group row, so two names give a count of 3, and the row
		// at index 2 is the add row.
		return names.length + 1;
	}

	@Override
	public Object getItem(int i) {
		Object item = null;
		if (i < names.length) {
			item = names[i];
		} else {
			// use static context from application
			item = WorldWebcamsApplication.getContext().getResources().getString(R.string.custom_add_group);
		}
		
		return item;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int i) {
		int viewType = 0; 
		if (i == getCount()) {
			viewType = 1;
		}
		return viewType;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View itemView = convertView;
		
		Context context = parent.getContext();
		
		// setup the list items
		if (position == names.length) {
			// check the view type of the caller
			// and find/inflate view from layout
			if (itemView == null || !(itemView instanceof TextView)) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled view is reused only if it is a TextView, so a regular row's ViewGroup
				// is never shown as the add row.
				itemView = inflater.inflate(R.layout.edit_group_list_add_item, null);
			}
		} else {
			// reuse or inflate the item view
			if (itemView == null || !(itemView instanceof ViewGroup)) {
				LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// This is the counterpart check: a TextView recycled from the add row is replaced,
				// because regular rows need the ImageView and TextView children.
				itemView = inflater.inflate(R.layout.edit_group_list_item, null);
			}
			
			// set text view
			TextView textView = itemView.findViewById(R.id.TextView);
			textView.setText(names[position]);
			
			
			// load bitmap and set it to the image view
			ImageView imageView = itemView.findViewById(R.id.ImageView);

			// For example, an icon name of "Beach" gives the resource name "ic_beach".
			String categoryNameAsDrawableName = "ic_" + iconNames[position].toLowerCase();
			// getIdentifier returns 0 when no drawable has that name in this package.
			int drawableId = context.getResources().getIdentifier(categoryNameAsDrawableName, "drawable", context.getPackageName());
			if (drawableId != 0) {
				// use the local drawable resource
				imageView.setImageResource(drawableId);							
			} else {
				// Clearing the image keeps a recycled view from still showing the previous row's
				// icon.
				imageView.setImageBitmap(null);
			}
		} 

		return itemView;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public boolean isEnabled(int i) {
		return true;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		// This is never true, because getCount is always at least one.
		return getCount() == 0;
	}

	/**
	 * Observers are not stored, so a list is never notified when the arrays change.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
	
	
	
}
