/*
 * Renders CustomList names in a multi-select popup row layout with one checkbox each, tracking
 * checked names in foundListNamesPopup. Names, not positions or ids, are the selection key, held
 * sorted in a TreeSet, so equal names share one state. Rows are inflated through the context cast
 * to Activity, so an Activity must be passed in.
 */
package com.pelroza.adapters.customlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.pelroza.fragments.contact.ContactCoreFragment;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.yello.R;

import java.util.Set;
import java.util.TreeSet;

public class CustomListAdpaterProfile extends ArrayAdapter<CustomList> {

	Context context;
	int layoutResourceId;
	CustomList[] objects;
	CheckBox ch_list;
	ContactCoreFragment cfrag;

	public CustomListAdpaterProfile(Context context, int resource, CustomList[] objects) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResourceId = resource;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		if (convertView == null) {

			LayoutInflater inflater = ((Activity) context).getLayoutInflater();
			convertView = inflater.inflate(R.layout.general_popup_multiplelist_listui, parent, false);
		}
		// Get a reference to the custom list object to be listed
		final CustomList listItem = objects[position];
		// Set View Fields to CustomList Model's fields

		TextView customlist_ListItemNameView = (TextView) convertView.findViewById(R.id.listItemName);
		customlist_ListItemNameView.setText(listItem.getName());

		ch_list = (CheckBox) convertView.findViewById(R.id.checkBox1);
		// Re-applied on every bind because recycled rows keep whatever checkbox state they last
		// showed.
		ch_list.setChecked(foundListNamesPopup.contains(listItem.getName()));
		// Replaced on each bind so the listener always captures the item the row currently
		// displays.
		ch_list.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The box has already toggled when onClick runs, so its new state decides whether
				// the name joins or leaves the set.
				boolean checked = ((CheckBox) v).isChecked();
				if (checked)
					foundListNamesPopup.add(listItem.getName());
				else
					foundListNamesPopup.remove(listItem.getName());

			}
		});

		return convertView;
	}

	public Set<String> foundListNamesPopup = new TreeSet<String>();

	public Set<String> getFoundListNamesPopup() {
		return foundListNamesPopup;
	}

	public void setFoundListNamesPopup(Set<String> foundListNamesPopup) {
		// Stores the caller's set by reference; later clicks and clearFoundListNamesPopUp act on
		// that same set.
		this.foundListNamesPopup = foundListNamesPopup;
	}

	public void clearFoundListNamesPopUp() {
		foundListNamesPopup.clear();
	}

}
