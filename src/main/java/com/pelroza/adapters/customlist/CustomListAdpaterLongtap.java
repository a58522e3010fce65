/*
 * Lists CustomList names in a multi-select popup row layout, each with a checkbox whose state is
 * read from and written back to foundListNamesPopup. Selection is keyed by list name in a sorted
 * TreeSet, so lists with equal names share one checked state. The context must be an Activity,
 * since getView casts it to inflate rows.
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

public class CustomListAdpaterLongtap extends ArrayAdapter<CustomList> {

	Context context;
	int layoutResourceId;
	CustomList[] objects;
	CheckBox ch_list;
	ContactCoreFragment cfrag;

	public CustomListAdpaterLongtap(Context context, int resource,
			CustomList[] objects) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResourceId = resource;
		this.objects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {

			LayoutInflater inflater = ((Activity) context)
					.getLayoutInflater();
			convertView = inflater.inflate(R.layout.general_popup_multiplelist_listui, parent, false);
		}
		// Get a reference to the custom list object to be listed
		final CustomList listItem = objects[position];
		// Set View Fields to CustomList Model's fields

		TextView customlist_ListItemNameView = (TextView) convertView
				.findViewById(R.id.listItemName);
		customlist_ListItemNameView.setText(listItem.getName());
		
	
		ch_list= (CheckBox) convertView.findViewById(R.id.checkBox1);
		// Set from the set on every bind because a recycled row still shows the previous item's
		// checkbox state.
		ch_list.setChecked(foundListNamesPopup.contains(listItem.getName()));
		// A new listener replaces the old one on each bind, so a recycled row updates the name of
		// the item it now shows.
		ch_list.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) 
			{
				// Reads the state after the click has toggled it; adding a present name or
				// removing an absent one leaves the set unchanged.
				boolean checked = ((CheckBox) v).isChecked();
				if(checked)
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
		// The adapter keeps the given set itself, so later clicks change the caller's set.
		this.foundListNamesPopup = foundListNamesPopup;
	}
	
	public void clearFoundListNamesPopUp(){
		foundListNamesPopup.clear();
	}

}
