/*
 * Feeds the group spinner: the closed spinner shows only the name, while the drop-down rows also
 * show the group's icon.
 */
package com.syveria.android.worldwebcams;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/**
 * Group spinner of the wallpaper and widget settings. It shows the group names and its items are
 * the group values: the item at i is values[i]. The drop-down rows carry the group icon
 * "ic_<value lower case>" when there is one.
 */
public class GroupAdapter extends BaseAdapter {

	private String[] names;
	private String[] values;

	public GroupAdapter(String[] names, String[] values) {
		this.names = names;
		this.values = values;
	}

	@Override
	public int getCount() {
		return names.length;
	}

	@Override
	public Object getItem(int i) {
		// Returns the group value, not the name shown, so the selected item is the group
		// identifier.
		return values[i];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent, android.R.layout.simple_spinner_item, false);
	}

	@Override
	public View getDropDownView(int position, View convertView, ViewGroup parent) {
		return getRow(position, convertView, parent, android.R.layout.simple_spinner_dropdown_item, true);
	}

	/**
	 * Both row kinds share this: a recycled TextView is reused, otherwise one is inflated from
	 * layoutId without attaching it to parent.
	 */
	private View getRow(int position, View convertView, ViewGroup parent, int layoutId, boolean withIcon) {
		Context context = parent.getContext();
		TextView textView = (TextView) convertView;
		if (textView == null) {
			textView = (TextView) LayoutInflater.from(context).inflate(layoutId, parent, false);
		}
		textView.setText(names[position]);
		// Only the drop-down rows get an icon. The closed spinner keeps 0, which means no
		// drawable.
		int drawableId = 0;
		if (withIcon) {
			drawableId = getGroupIcon(context, values[position]);
		}
		// Called even with 0, so a recycled row drops any icon it showed for another group.
		textView.setCompoundDrawablesWithIntrinsicBounds(drawableId, 0, 0, 0);
		return textView;
	}

	/** The drawable "ic_<value lower case>" of a group, or 0 when it has none. */
	static int getGroupIcon(Context context, String value) {
		// getIdentifier returns 0 when the drawable does not exist. For example "Custom0" is
		// looked up as "ic_custom0".
		return context.getResources().getIdentifier("ic_" + value.toLowerCase(), "drawable", context.getPackageName());
	}
}
