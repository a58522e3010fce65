/*
 * Renders a fixed array of Tags as list rows, each with the tag's name, a count from TagResource,
 * a count badge coloured by list position, a checkbox shown only in action mode, and a marker for
 * tags shared with the current user. Row selection lives in mSelection, keyed by position. The
 * methods that change the selection, setNewSelection, removeSelection, clearSelection and
 * setPositionSelected, each call notifyDataSetChanged, so the ListView calls getView again and the
 * checkboxes follow that state.
 */
package com.pelroza.adapters.tagging;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.models.share.Share;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.yello.R;

import java.util.HashMap;
import java.util.Set;

public class TagListAdapter extends ArrayAdapter<Tags> {
    Context context;
    int layoutResourceId;
    /**
     * setActionMode does not call notifyDataSetChanged, so a change to this flag shows on screen
     * only when the rows are next redrawn.
     */
    public boolean isActionMode = false;
    /**
     * This is the same array passed to super, and getView indexes it directly, so every position
     * handed to getView must be below objects.length.
     */
    Tags[] objects;
    private MenuInflater menuInflater;
    private boolean PosFlag;
    ListView mainListView;

    public boolean isActionMode() {
        return isActionMode;
    }

    public void setActionMode(boolean isActionMode) {
        this.isActionMode = isActionMode;
    }

    public ListView getParentListView() {
        return parentListView;
    }

    public void setParentListView(ListView parentListView) {
        this.parentListView = parentListView;
    }

    private ListView parentListView = null;

    /**
     * Creates the inflater from the stored context on first use only; an inflater given through
     * setMenuInflater is returned instead.
     */
    public MenuInflater getMenuInflater() {
        if (menuInflater == null) {
            this.menuInflater = new MenuInflater(this.context);
        }
        return menuInflater;
    }

    public void setMenuInflater(MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
    }

    private LayoutInflater mInflater;
    /**
     * Keys are row positions. getView treats any key that is present as checked, whatever its
     * Boolean value, while isPositionChecked returns the stored value.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    public int PositionSelected = 0;

    public TagListAdapter(Context context, int layoutResourceId, Tags[] objects) {
        super(context, layoutResourceId, objects);
        this.context = context;
        this.layoutResourceId = layoutResourceId;
        this.objects = objects;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * A position with no entry reads as false, so a null Boolean is never unboxed.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * HashMap.keySet is backed by the map, so this set reflects later changes and is empty after
     * clearSelection.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    /**
     * For each selected position, builds a row through getView with no recycled view and unchecks
     * its box. It then empties the map and notifies, so the visible rows rebind with nothing
     * selected.
     */
    public void clearSelection() {
        if (mSelection != null) {
            int selectedItemPos;
            for (Object key : mSelection.keySet()) {
                selectedItemPos = (Integer) key;
                View rowItemView = getView(selectedItemPos, null, getParentListView());
                if (rowItemView != null && getItemViewType(selectedItemPos) == 0) {
                    CheckBox checkBox = (CheckBox) rowItemView.findViewById(R.id.cb_taglist);
                    checkBox.setChecked(false);
                }
            }
            mSelection.clear();
            notifyDataSetChanged();
        }
    }

    public void setPositionSelected(int position, boolean flag) {
        this.PositionSelected = position;
        PosFlag = flag;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is reused as is. A new row is inflated only when none is given, through a
        // cast of context to Activity, so the adapter must be built with an Activity context.
        View row = convertView;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(R.layout.fragment_tag_list_item, parent, false);
        }
        Tags tagItem = objects[position];

        TextView tagListItemNameView = (TextView) row.findViewById(R.id.tagItemName);
        TextView tagListContentCountView = (TextView) row.findViewById(R.id.tagItemCount);

        tagListItemNameView.setText(tagItem.getName());

        // The count is looked up again each time the row is bound.
        tagListContentCountView.setText(String.valueOf(TagResource.getCountofTagByID(context, tagItem.getId())));
        int[] colors = {R.drawable.taglist_num_bg, R.drawable.taglist_num_bg2, R.drawable.taglist_num_bg3, R.drawable.taglist_num_bg4, R.drawable.taglist_num_bg5, R.drawable.taglist_num_bg6};

        // ArrayAdapter.getPosition gives the index of the first equal item. Worked values:
        // 0→colors[1], 1→colors[2], 2→colors[4], 3→colors[3], 4→colors[3], 5→colors[5],
        // 6→colors[0], 10→colors[5], because 10 is divisible by 5 and so skips the even branch.
        if (getPosition(tagItem) == 0) {
            tagListContentCountView.setBackgroundResource(colors[1]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if (getPosition(tagItem) == 1) {
            tagListContentCountView.setBackgroundResource(colors[2]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if (getPosition(tagItem) % 2 == 0 && getPosition(tagItem) % 5 != 0) {
            if (getPosition(tagItem) % 3 == 0) {
                tagListContentCountView.setBackgroundResource(colors[0]);
                tagListContentCountView.setPadding(15, 2, 15, 2);
            } else if (getPosition(tagItem) % 4 == 0) {
                tagListContentCountView.setBackgroundResource(colors[3]);
                tagListContentCountView.setPadding(15, 2, 15, 2);
            } else {
                tagListContentCountView.setBackgroundResource(colors[4]);
                tagListContentCountView.setPadding(15, 2, 15, 2);
            }
        } else {
            if (getPosition(tagItem) % 5 == 0) {
                tagListContentCountView.setBackgroundResource(colors[5]);
                tagListContentCountView.setPadding(15, 2, 15, 2);
            } else {
                tagListContentCountView.setBackgroundResource(colors[3]);
                tagListContentCountView.setPadding(15, 2, 15, 2);
            }
        }

        CheckBox cb = (CheckBox) row.findViewById(R.id.cb_taglist);
        if (isActionMode() == true) {
            cb.setVisibility(View.VISIBLE);
        } else {
            cb.setVisibility(View.GONE);
        }
        if (mSelection.containsValue(PositionSelected)) {
            cb.setChecked(true);
        } else {
            cb.setChecked(false);
        }
        // Any key present for this position leaves the box checked, even when the earlier check
        // unchecked it.
        if (mSelection.get(position) != null) {
            cb.setChecked(true);
        }

        ImageView tagSharedMarker = (ImageView) row.findViewById(R.id.tagSharedMarker);
        // The marker shows only when Share reports this tag's model name and id as shared with the
        // current user.
        if (Share.isSharedWithCurrentUser(context, tagItem.getModelName(), tagItem.getId())) {
            tagSharedMarker.setVisibility(View.VISIBLE);
        } else {
            tagSharedMarker.setVisibility(View.GONE);
        }

        return row;
    }

}
