/*
 * Binds a cursor of custom lists to rows with a two-letter badge, name, description, a share or
 * sync icon and a selection check. Row data is cached as JSON in cashedItems by list id: the first
 * bind stores a placeholder and hands it to CustomListBackgroundTask, whose
 * onDescriptionLoadFinish callback replaces the entry and refreshes, and later binds fill the row
 * through setVews. Selected positions in mSelection and list ids in selectedIds are kept in step
 * by change_position. shareActiveModeViews must supply the share and delete icons before
 * setActionMode, clearSelection or any toggle runs.
 */
package com.pelroza.adapters.customlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CursorAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.DescriptionLoadFinished;
import com.pelroza.activities.customlist.CustomListDetails;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.asynctasks.contact.CustomListBackgroundTask;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListCursorAdapter extends CursorAdapter implements DescriptionLoadFinished {

	Context context;
	ListView mainListView;
	private LayoutInflater mInflater;
	ImageView ivGlobalShare;
	ImageView ivDelete;

	public CustomListCursorAdapter(Context ctx, Cursor c, int flags) {
		super(ctx, c, flags);
		context = ctx;
	}

	/**
	 * List ids of selected rows, added and removed together with their positions in mSelection.
	 */
	public HashSet<Long> selectedIds = new HashSet<Long>();

	public HashSet<Long> getSelectedIds() {
		return selectedIds;
	}

	public boolean isActionMode = false;

	public boolean isActionMode() {
		return isActionMode;
	}

	public void setActionMode(boolean isActionMode) {
		this.isActionMode = isActionMode;

		// Leaving action mode hides both icons; entering it here shows only the share icon, while
		// change_position also shows delete when it is the call that turns action mode on.
		if (!isActionMode) {

			ivGlobalShare.setVisibility(View.GONE);
			ivDelete.setVisibility(View.GONE);
		}

		else {
			ivGlobalShare.setVisibility(View.VISIBLE);
		}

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
		if (menuInflater == null)
			menuInflater = new MenuInflater(context);
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	/**
	 * Keys are cursor positions; setVews and change_position test only containsKey, so a present
	 * key means selected.
	 */
	public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();

	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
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
		// Empties both selection records and leaves action mode, which hides the share and delete
		// icons.
		if (mSelection != null) {
			mSelection.clear();
			selectedIds.clear();
			setActionMode(false);
		}
	}

	public int PositionSelected = 0;

	private boolean PosFlag;

	public void setPositionSelected(int position, boolean flag) {
		this.PositionSelected = position;
		this.PosFlag = flag;
		notifyDataSetChanged();
	}

	/**
	 * Holds one row's looked-up child views; findView creates it and stores it as the row's tag.
	 */
	public static class viewHolder {

		int position;
		FrameLayout lay_selection_holder;
		RelativeLayout relative_parent;
		RoundedImageView imgButton;
		TextView tvFirstLatter;
		ImageView ivLatterBackground;

		ImageView listSharedMarker;
		TextView customListItemNameView;
		TextView customListdescription;
		ImageView shareImageView;
		ImageView ivSync;
	}

	/**
	 * Keyed by String.valueOf(list id); values carry name, id, model_name, position, description
	 * and count, first as a placeholder and then as loaded in the background.
	 */
	JSONObject cashedItems = new JSONObject();

	/**
	 * Toggles one row and updates its views directly, without notifyDataSetChanged. The first
	 * selection enters action mode and shows share and delete; removing the last selection leaves it and
	 * hides both icons.
	 */
	public void change_position(int position, viewHolder holder, long itemid) {

		// Example: with only position 3 selected, toggling 3 deselects it, empties mSelection and
		// hides both icons; toggling 5 next selects it and turns action mode back on.
		if (mSelection.containsKey(position)) {

			deselect(getContext(), holder);
			mSelection.remove(position);
			selectedIds.remove(itemid);
			if (mSelection.isEmpty()) {
				isActionMode = false;
				ivGlobalShare.setVisibility(View.GONE);
				ivDelete.setVisibility(View.GONE);
			}

		} else {
			markSelected(getContext(), holder);
			mSelection.put(position, true);
			selectedIds.add(itemid);
			if (!isActionMode) {
				isActionMode = true;
				ivGlobalShare.setVisibility(View.VISIBLE);
				ivDelete.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onDescriptionLoadFinish(JSONObject jsonItem, int position) {
		try {
			// Uses the same String.valueOf(id) key as bindView, so the next bind of that row finds
			// the loaded entry; an item without an id is logged and not cached.
			String strId = String.valueOf(jsonItem.getLong("id"));

			cashedItems.put(strId, jsonItem);
			notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		
		RelativeLayout view;
		LayoutInflater inflater = (LayoutInflater) context
	               .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The layout's root must be a RelativeLayout, since the inflated view is cast to one.
		view = (RelativeLayout) inflater.inflate(R.layout.fragment_custom_list_item, parent,false);
		
		return view;
	}

	

	public void setVews(final viewHolder holder, String strId, final int position) {
		try {
			// Throws if strId is not cached or a field is missing; the outer catch then leaves the
			// row's views and listeners as they were.
			JSONObject jsonItem = cashedItems.getJSONObject(strId);
			holder.customListItemNameView.setText(jsonItem.getString("name"));
			holder.customListdescription.setText(jsonItem.getString("description"));

			// Two-letter badge from the start of the list name
			String first_latter = String.valueOf(jsonItem.getString("name").charAt(0));
			try {

				first_latter += String.valueOf(jsonItem.getString("name").charAt(1));

			} catch (Exception e) {

			}
			first_latter = first_latter.toUpperCase();

			holder.tvFirstLatter.setText(first_latter);

			final JSONObject jsoncur = jsonItem;

			final viewHolder finalHolder = holder;
			// Listeners are set on every bind so they capture this bind's position, holder and
			// item; a long press always toggles selection.
			holder.relative_parent.setOnLongClickListener(new View.OnLongClickListener() {

				@Override
				public boolean onLongClick(View v) {

					try {
						change_position(position, finalHolder, jsoncur.getLong("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					return true;
				}

			});

			holder.relative_parent.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// In action mode a tap toggles selection; otherwise it opens the list's
					// details screen.
					if (isActionMode) {
						try {
							change_position(position, finalHolder, jsoncur.getLong("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} else {

						Intent intent = new Intent(context, CustomListDetails.class);
						intent = IntentUtils.getNavigationIntentWithFlags(intent);
						try {
							// Dropping the cache entry makes the next bind of this list store a
							// new placeholder and start a fresh background load.
							cashedItems.remove(String.valueOf(jsoncur.getLong("id")));
							intent.putExtra("listId", jsoncur.getLong("id"));
						} catch (JSONException e) {
							e.printStackTrace();
						}
						intent.putExtra("ENTITY", "CustomList");
						FlowSettings.setFLOW("CustomList");
						intent.putExtra("flag", "customlist");
						context.startActivity(intent);

					}

				}
			});

			holder.lay_selection_holder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					try {
						change_position(position, finalHolder, jsoncur.getLong("id"));
					} catch (JSONException e) {
						e.printStackTrace();
					}

				}
			});

			// Restores the selected or unselected look on every bind, since a recycled row may
			// still show another row's state.
			if (mSelection.containsKey(position)) {
				holder.imgButton.setImageResource(R.drawable.check_mark_icon);
				holder.imgButton.setVisibility(View.VISIBLE);
				holder.relative_parent.setBackgroundResource(R.color.lightgraycolor);
				holder.tvFirstLatter.setVisibility(View.GONE);
				holder.ivLatterBackground.setVisibility(View.GONE);

			} else {
				holder.imgButton.setVisibility(View.GONE);
				holder.relative_parent.setBackgroundResource(R.color.whitecolor);
				holder.tvFirstLatter.setVisibility(View.VISIBLE);
				holder.ivLatterBackground.setVisibility(View.VISIBLE);

			}

			final long finalListId = jsoncur.getLong("id");

			holder.shareImageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Shares only this row's list: a one-element id list, the resource type and a
					// count of 1.
					Intent share_intent = new Intent(getContext(), AnySelectionActivity.class);

					final ArrayList<Long> longtapidList = new ArrayList<Long>();
					longtapidList.add(finalListId);
					share_intent.putExtra("share_resource_type", CustomList.TABLE_NAME);
					share_intent.putExtra("share_longtapids", longtapidList);
					share_intent.putExtra("share_number_of_contacts", longtapidList.size());

					share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
					getContext().getApplicationContext().startActivity(share_intent);
				}
			});

		}

		catch (Exception e) {

		}

	}

	/**
	 * Runs once per row view; later binds reuse the holder stored in the tag.
	 */
	public viewHolder findView(View view) {
		viewHolder holder = new viewHolder();
		holder.relative_parent = (RelativeLayout) view.findViewById(R.id.relative_parent);
		holder.imgButton = (RoundedImageView) view.findViewById(R.id.row_image_button);
		holder.tvFirstLatter = (TextView) view.findViewById(R.id.tv_first_latter);
		holder.ivLatterBackground = (ImageView) view.findViewById(R.id.iv_first_latter_back);
		holder.lay_selection_holder = (FrameLayout) view.findViewById(R.id.lay_selection_holder);
		holder.listSharedMarker = (ImageView) view.findViewById(R.id.listSharedMarker);

		holder.customListItemNameView = (TextView) view.findViewById(R.id.listItemName);
		holder.customListdescription = (TextView) view.findViewById(R.id.listItemdescription);
		holder.shareImageView = (ImageView) view.findViewById(R.id.row_bt_share);

		holder.ivSync = (ImageView) view.findViewById(R.id.iv_sync);

		view.setTag(holder);

		return holder;

	}

	@Override
	public void bindView(View view, final Context context, Cursor cursor) {

		// Built from the cursor's current row, which CursorAdapter has moved to this row's
		// position before calling bindView.
		final CustomList listItem = CustomList.fromCursor(cursor);

		viewHolder holder = (viewHolder) view.getTag();

		if (holder == null) {
			holder = findView(view);
		}

		final long sourceId = listItem.getSource_id();

		holder.position = cursor.getPosition();

		// A source id of zero or less shows the sync icon and hides sharing; positive ids show the
		// share button.
		if (sourceId <= 0) {
			holder.ivSync.setVisibility(View.VISIBLE);
			holder.shareImageView.setVisibility(View.GONE);

		}

		else {
			holder.ivSync.setVisibility(View.GONE);
			holder.shareImageView.setVisibility(View.VISIBLE);
		}

		String strId = String.valueOf(listItem.getId());

		try {
			// Cache a placeholder and load the description in the background;
			// rows are filled in once the item is cached.
			if (!cashedItems.has(strId)) {
				JSONObject jsonItem = new JSONObject();
				try {

					String name = listItem.getName();	
					
					// Upper-cases only the first character, so "work list" becomes "Work list"; an
					// empty name makes charAt throw, the catch leaves jsonItem empty, and it is
					// still cached and handed to the task.
					String first_latter = String.valueOf(name.charAt(0));
					first_latter = first_latter.toUpperCase();
					
						
						name = name.substring(1, name.length());				
					
					name = first_latter + name;
					
					
					jsonItem.put("name", name);

					jsonItem.put("id", listItem.getId());
					jsonItem.put("model_name", listItem.getModelName());
					jsonItem.put("position", cursor.getPosition());
					jsonItem.put("description", " ");
					jsonItem.put("count", 0);
				} catch (Exception e) {

				}
				try {
					cashedItems.put(strId, jsonItem);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				// Given the cached JSONObject itself and this adapter, which implements
				// DescriptionLoadFinished and receives the loaded item.
				new CustomListBackgroundTask(context, jsonItem, cursor.getPosition(), this);

			} else {

				// Reached on any later bind of a cached id, whether the entry is still the
				// placeholder or the loaded item.
				setVews(holder, strId, cursor.getPosition());
			}

		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Swaps the letter badge for an animated check mark and greys the row; only the to_middle
	 * animation is played.
	 */
	public void markSelected(Context c, viewHolder holder) {

		Animation anim_selection = AnimationUtils.loadAnimation(c, R.anim.to_middle);
		AnimationUtils.loadAnimation(c, R.anim.from_middle);

		holder.tvFirstLatter.setVisibility(View.GONE);
		holder.ivLatterBackground.setVisibility(View.GONE);
		holder.imgButton.setVisibility(View.VISIBLE);

		holder.imgButton.startAnimation(anim_selection);

		holder.imgButton.setImageResource(R.drawable.check_mark_icon);
		holder.relative_parent.setBackgroundResource(R.color.lightgraycolor);
	}

	/**
	 * Brings the badge back with the from_middle animation on both badge views and whitens the
	 * row.
	 */
	public void deselect(Context c, viewHolder holder) {

		AnimationUtils.loadAnimation(c, R.anim.to_middle);
		Animation anim_selection_2 = AnimationUtils.loadAnimation(c, R.anim.from_middle);

		holder.tvFirstLatter.setVisibility(View.VISIBLE);
		holder.ivLatterBackground.setVisibility(View.VISIBLE);
		holder.imgButton.setVisibility(View.GONE);

		holder.imgButton.invalidate();
		holder.imgButton.clearAnimation();
		holder.tvFirstLatter.setAnimation(anim_selection_2);
		holder.tvFirstLatter.startAnimation(anim_selection_2);

		holder.ivLatterBackground.setAnimation(anim_selection_2);
		holder.ivLatterBackground.startAnimation(anim_selection_2);
		holder.relative_parent.setBackgroundResource(R.color.whitecolor);
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each icon is hidden at once unless action mode is already on, so the icons start in step
	 * with the mode.
	 */
	public void shareActiveModeViews(ImageView global, ImageView delete) {

		ivGlobalShare = global;

		if (!isActionMode) {
			ivGlobalShare.setVisibility(View.GONE);

		}

		ivDelete = delete;

		if (!isActionMode) {
			ivDelete.setVisibility(View.GONE);

		}

	}

	public void clearCash() {
		// Replacing the whole object makes every row store a new placeholder and reload on its
		// next bind.
		cashedItems = new JSONObject();

	}
	

	@Override
	public Cursor swapCursor(Cursor c) {
		Cursor cur = super.swapCursor(c);

		// Cleared after the swap so rows reload from the new cursor instead of showing entries
		// built from the old one.
		cashedItems = new JSONObject();
		return cur;
	}

}
