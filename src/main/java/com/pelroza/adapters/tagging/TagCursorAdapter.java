package com.pelroza.adapters.tagging;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.models.share.Share;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.yello.R;

import java.util.HashMap;
import java.util.Set;

/**
 * Shows tags from a cursor with a coloured count badge and, in action mode, a checkbox. Selection
 * is keyed by list position in mSelection, so entries refer to rows rather than tag ids and no
 * longer match if the cursor's row order changes.
 */
public class TagCursorAdapter extends CursorAdapter {
    Context context;
    public boolean isActionMode = false;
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
     * Created on first use from the adapter's context when none has been set.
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
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    public int PositionSelected = 0;

    /**
     * flag goes straight to CursorAdapter. The two-argument form passes 0, so neither auto-requery
     * nor a content observer is registered.
     */
    public TagCursorAdapter(Context ctx, Cursor cursor, int flag) {
        super(ctx, cursor, flag);
        this.context = ctx;
    }

    public TagCursorAdapter(Context ctx, Cursor cursor) {
        super(ctx, cursor, 0);
        this.context = ctx;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    /**
     * A position with no entry reads as unchecked.
     */
    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * This is the map's live key set, so it changes with later selection calls and includes
     * positions stored with false.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public void clearSelection() {
        if (mSelection != null) {
            int selectedItemPos;
            ListView listView = getParentListView();
            for (Object key : mSelection.keySet()) {
                selectedItemPos = (Integer) key;
                View rowItemView = listView == null ? null
                        : listView.getChildAt(selectedItemPos - listView.getFirstVisiblePosition());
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

    /**
     * Makes a new view to hold the data pointed to by cursor.
     *
     * @param context Interface to application's global information
     * @param cursor  The cursor from which to get the data. The cursor is already moved to the correct
     *                position.
     * @param parent  The parent to which the new view is attached to
     * @return the newly created view.
     */
    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        View view;
        // The layout root must be a RelativeLayout or this cast throws. attachToRoot is false
        // because the ListView attaches the row itself.
        view = (RelativeLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
                inflate(R.layout.fragment_tag_list_item, parent, false);
        return view;
    }

    /**
     * Returns the view for the given position, with the count badge colour and checkbox state applied.
     *
     * @param viewPosition position of the view to be returned
     * @param convertView  The old view to reuse, if possible. Note: You should check that this view
     *                     is non-null and of an appropriate type before using. If it is not possible to convert
     *                     this view to display the correct data, this method can create a new view.
     * @param parent       The parent that this view will eventually be attached to
     * @return the View corresponding to the data at the specified position.
     */


    @Override
    public View getView(int viewPosition, View convertView, ViewGroup parent) {

        // The superclass moves the cursor to viewPosition and calls newView or bindView, so the
        // count text is already set when the badge is styled below.
        View view = super.getView(viewPosition, convertView, parent);

        CheckBox cb = (CheckBox) view.findViewById(R.id.cb_taglist);
        TextView tagListContentCountView = (TextView) view.findViewById(R.id.tagItemCount);

        int[] colors = {R.drawable.taglist_num_bg, R.drawable.taglist_num_bg2, R.drawable.taglist_num_bg3, R.drawable.taglist_num_bg4, R.drawable.taglist_num_bg5, R.drawable.taglist_num_bg6};

        // Badges cycle through the six drawables by position. For example, position 13 gives 13 %
        // 6 = 1 and uses the second drawable.
        if ((viewPosition % 6) == 0) {
            tagListContentCountView.setBackgroundResource(colors[0]);
            // Padding is set again after each background change because setting a background can
            // replace the view's padding with the drawable's.
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if ((viewPosition % 6) == 1) {
            tagListContentCountView.setBackgroundResource(colors[1]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if ((viewPosition % 6) == 2) {
            tagListContentCountView.setBackgroundResource(colors[2]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if ((viewPosition % 6) == 3) {
            tagListContentCountView.setBackgroundResource(colors[3]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else if ((viewPosition % 6) == 4) {
            tagListContentCountView.setBackgroundResource(colors[4]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        } else {
            tagListContentCountView.setBackgroundResource(colors[5]);
            tagListContentCountView.setPadding(15, 2, 15, 2);
        }
        // Both visibility states are written every time because convertView may be a recycled row.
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
        // Any stored entry checks the box, including one put with false. Only removeSelection or
        // clearSelection drops it.
        if (mSelection.get(viewPosition) != null) {
            cb.setChecked(true);
        }
        return view;
    }

    /**
     * Binds the data from cursor to the already-instantiated view.
     *
     * @param view    The view to display the data into
     * @param context Interface to application's global information
     * @param cursor  The cursor that points to the data that has to be displayed on the view
     */

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Tags tagItem = Tags.fromCursor(cursor);

        ImageView tagSharedMarker = (ImageView) view.findViewById(R.id.tagSharedMarker);
        TextView tagListItemNameView = (TextView) view.findViewById(R.id.tagItemName);
        TextView tagListContentCountView = (TextView) view.findViewById(R.id.tagItemCount);

        tagListItemNameView.setText(tagItem.getName());
        // The count is looked up on every bind, once for each row shown.
        tagListContentCountView.setText(String.valueOf(TagResource.getCountofTagByID(context, tagItem.getId())));

        //Show the marker for tags shared with the current user
        if (Share.isSharedWithCurrentUser(context,tagItem.getModelName(),tagItem.getId())){
            tagSharedMarker.setVisibility(View.VISIBLE);
        }else{
            // Hidden explicitly because a recycled row may still show the marker from a shared
            // tag.
            tagSharedMarker.setVisibility(View.GONE);
        }
    }
}
