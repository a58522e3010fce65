/*
 * Shows an array of CustomList items as rows with the list name, a count badge filled from
 * CustomListResource.getCountofListByID and a checkbox. Selection lives in mSelection, keyed by
 * row position, and every mutator except clearSelection calls notifyDataSetChanged so getView
 * re-reads it. The checkbox is shown only while isActionMode is set, which callers switch through
 * setActionMode. The context given to the constructor must be an Activity, since getView casts it
 * to inflate rows.
 */
package com.pelroza.adapters.customlist;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.yello.R;

import java.util.HashMap;
import java.util.Set;

/**
 * 
 * The adapter for populating listview with tag lists.
 * 
 * 
 */
public class CustomListAdapter extends ArrayAdapter<CustomList> {

	Context context;
	int layoutResourceId;
	/**
	 * Same array passed to super; getView indexes it directly by position, so it must stay in step
	 * with the adapter's items.
	 */
	CustomList[] objects;
	ListView mainListView;
	CheckBox cb;

	public CustomListAdapter(Context context, int resource,
			CustomList[] objects) {
		super(context, resource, objects);
		this.context = context;
		this.layoutResourceId = resource;
		this.objects = objects;
	}

	// / Action Mode
	private LayoutInflater mInflater;

	public boolean isActionMode = false;

	public boolean isActionMode() {
		return isActionMode;
	}

	public void setActionMode(boolean isActionMode) {
		this.isActionMode = isActionMode;
	}

	private ListView parentListView = null;
	private MenuInflater menuInflater;

	public ListView getParentListView() {
		return parentListView;
	}

	public void setParentListView(ListView parentListView) {
		this.parentListView = parentListView;
	}

	public MenuInflater getMenuInflater() {
		// Created lazily from the adapter's context on first request and reused afterwards unless
		// replaced through setMenuInflater.
		if (menuInflater == null)
			menuInflater = new MenuInflater(context);
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	/**
	 * Maps row position to a flag; getCurrentCheckedPosition hands out the live key set, so
	 * callers see later changes.
	 */
	public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		// Unboxes with a default so positions never selected read as false instead of failing on
		// null.
		return result == null ? false : result;
	}

	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public void clearSelection() {
		if (mSelection != null) {
			for (int selectedItemPos : mSelection.keySet()) {
				View rowItemView = getView(selectedItemPos, null,
						getParentListView());

				if (rowItemView != null
						&& getItemViewType(selectedItemPos) == 0) {
					CheckBox cbItem = ((CheckBox) rowItemView
							.findViewById(R.id.cb_customlist));
					cbItem.setChecked(false);
				}
			}
			// Cleared only after the loop, since changing the map while iterating its key set
			// would throw ConcurrentModificationException.
			mSelection.clear();
		}
	}

	public int PositionSelected = 0;
	private boolean PosFlag;

	public void setPositionSelected(int position, boolean flag) {
		this.PositionSelected = position;
		this.PosFlag = flag;
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when there is no recycled row to reuse; the cast requires an Activity
			// context.
			convertView = ((Activity) context).getLayoutInflater().inflate(
					R.layout.fragment_custom_list_item, parent, false);
		}
		// Get a reference to the custom list object to be listed
		final CustomList listItem = objects[position];

		// Set View Fields to CustomList Model's fields
		TextView customlist_ListItemNameView = (TextView) convertView
				.findViewById(R.id.listItemName);
		TextView customlist_ListContentCountView = (TextView) convertView
				.findViewById(R.id.listItemdescription);
		customlist_ListItemNameView.setText(listItem.getName());
		customlist_ListContentCountView.setText(String
				.valueOf(CustomListResource.getCountofListByID(context,
						listItem.getId())));

		// Badge palette; the branches below pick an index from the item's adapter position.
		int[] colors = { R.drawable.taglist_num_bg, R.drawable.taglist_num_bg2,
				R.drawable.taglist_num_bg3, R.drawable.taglist_num_bg4,
				R.drawable.taglist_num_bg5, R.drawable.taglist_num_bg6 };

		// Worked picks: 0 gives colors[0], 1 gives colors[5], 12 (even, divisible by 3) gives
		// colors[4], 8 (even, divisible by 4) gives colors[5], 2 gives colors[1], 5 and 10 give
		// colors[3], 7 gives colors[2].
		if (this.getPosition(listItem) == 0) {
			customlist_ListContentCountView
					.setBackgroundResource(colors[0]);
			// Padding is set after each background change because setBackgroundResource can
			// replace padding with the drawable's own.
			customlist_ListContentCountView.setPadding(15, 2, 15, 2);
		}

		else if (this.getPosition(listItem) == 1) {
			customlist_ListContentCountView
					.setBackgroundResource(colors[5]);
			customlist_ListContentCountView.setPadding(15, 2, 15, 2);
		}

		else if (this.getPosition(listItem) % 2 == 0
				&& this.getPosition(listItem) % 5 != 0) {
			if (this.getPosition(listItem) % 3 == 0) {
				customlist_ListContentCountView
						.setBackgroundResource(colors[4]);
				customlist_ListContentCountView.setPadding(15, 2, 15, 2);
			} else if (this.getPosition(listItem) % 4 == 0) {
				customlist_ListContentCountView
						.setBackgroundResource(colors[5]);
				customlist_ListContentCountView.setPadding(15, 2, 15, 2);
			} else {
				customlist_ListContentCountView
						.setBackgroundResource(colors[1]);
				customlist_ListContentCountView.setPadding(15, 2, 15, 2);
			}
		}

		else if (this.getPosition(listItem) % 5 == 0) {
			customlist_ListContentCountView
					.setBackgroundResource(colors[3]);
			customlist_ListContentCountView.setPadding(15, 2, 15, 2);
		}

		else {
			customlist_ListContentCountView
					.setBackgroundResource(colors[2]);
			customlist_ListContentCountView.setPadding(15, 2, 15, 2);
		}

		// CHECKBOX Logic for the ActionMode
		cb = (CheckBox) convertView.findViewById(R.id.cb_customlist);

		// GONE rather than INVISIBLE, so the row gives up the checkbox space outside action mode.
		if (isActionMode()) {
			cb.setVisibility(View.VISIBLE);

		} else
			cb.setVisibility(View.GONE);

		if (mSelection.containsValue(PositionSelected)) {
			cb.setChecked(true);

		} else {
			cb.setChecked(false);

		}
		// Runs after the check state above, so any position with an entry in mSelection ends up
		// checked.
		if (mSelection.get(position) != null)
			cb.setChecked(true);

		// ///////Action mode logic ends

		return convertView;
	}

}
