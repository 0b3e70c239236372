/*
 * Builds the rows of a single-choice group list: each row has the group name, a check mark on the
 * row at checked, and the group's icon when one exists.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

/**
 * Single choice rows of the group picker dialog: the group names, each with the group icon
 * "ic_<value lower case>" when there is one. Position i is values[i]; the row at checked is the
 * current group.
 */
public class GroupChoiceAdapter extends BaseAdapter {

	private String[] names;
	private String[] values;
	private int checked;

	public GroupChoiceAdapter(String[] names, String[] values, int checked) {
		this.names = names;
		this.values = values;
		this.checked = checked;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int i) {
		// Unlike GroupAdapter.getItem, this returns the name shown, not the group value.
		return names[i];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Context context = parent.getContext();
		CheckedTextView itemView = (CheckedTextView) convertView;
		if (itemView == null) {
			itemView = (CheckedTextView) LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_single_choice, parent, false);
		}
		itemView.setText(names[position]);
		// The check state is set on every call because a recycled row may still carry another
		// row's state.
		itemView.setChecked(position == checked);

		int drawableId = GroupAdapter.getGroupIcon(context, values[position]);
		itemView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		// Adds 8 dp of space between icon and text, converted to pixels by density (2.0 gives 16
		// px), and no space when there is no icon.
		itemView.setCompoundDrawablePadding(drawableId != 0 ? (int) (8 * context.getResources().getDisplayMetrics().density) : 0);
		return itemView;
	}
}
