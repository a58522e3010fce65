/*
 * Binds each group to a preface list item that shows the group's name and a member count, and
 * always hides the item's checkbox. The count is taken at bind time by querying GroupResource for
 * rows with the group's id, one query per bound row.
 */
package com.pelroza.adapters.share;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

public class GroupListOVCursorAdapter extends CursorAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Holds the id of the most recently bound group.
     */
    public long resId;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public GroupListOVCursorAdapter(Context context, Cursor c, int flag) {
        super(context, c, flag);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = (RelativeLayout) ((LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.fragment_group_list_preface_item, parent, false);
        return view;
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        Group group = Group.fromCursor(cursor);
        resId = group.getId();

        String groupSelID = "group_id=?";

        String[] selectionArgs = {String.valueOf(resId)};

        // Counts every GroupResource row with this group_id; a null or empty result leaves the
        // count at 0.
        Cursor groupResCursor = GroupResource.query(context, GroupResource.CONTENT_URI,
                null, groupSelID, selectionArgs, null);

        int member_count = 0;
        if(CursorUtils.hasValue(groupResCursor)) {
            member_count = groupResCursor.getCount();
        }
        CursorUtils.close(groupResCursor);

        String group_name = group.getName();

        TextView group_tv_name = (TextView) view.findViewById(R.id.groupItemName);
        group_tv_name.setText(group_name);

        TextView group_tv_member_count = (TextView) view.findViewById(R.id.groupItemCount);

        // Uses the singular label only for exactly one member, so 0 gives "0 members".
        if(member_count == 1) {
            group_tv_member_count.setText(member_count + " member");
        } else {
            group_tv_member_count.setText(member_count + " members");
        }

        CheckBox checkbox = (CheckBox) view.findViewById(R.id.cb_group);
        checkbox.setVisibility(View.GONE);

    }

}
