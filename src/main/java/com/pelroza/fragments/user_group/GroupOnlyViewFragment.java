/*
 * Shows a read-only list of groups whose DELETED flag is not 1, sorted by name with case ignored.
 * onCreateView queries the cursor once and hands it to GroupListOVCursorAdapter. A null or empty
 * result swaps the list for a status text instead. The add-group button gets a click handler but
 * is then hidden.
 */
package com.pelroza.fragments.user_group;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.pelroza.activities.group.Group_Add_New;
import com.pelroza.adapters.share.GroupListOVCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.group.Group;
import com.pelroza.yello.R;

/**
 * A Fragment that shows the non-deleted groups in view-only mode.
 */
public class GroupOnlyViewFragment extends GoogleAnalyticsFragment {
    /**
     * group_status is shown only when there are no groups to list; group_status_lv appears only
     * together with the list.
     */
    TextView group_status, group_status_lv;
    ListView group_listview;
    GroupListOVCursorAdapter adapter;
    FloatingActionButton fab_group_add;
    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        final View view = inflater.inflate(R.layout.fragment_group_list_preface, container, false);
        group_listview=(ListView)view.findViewById(R.id.group_ListView);
        group_status=(TextView)view.findViewById(R.id.textView_group_status);
        group_status_lv=(TextView)view.findViewById(R.id.textView_group_status_lv);
        fab_group_add = (FloatingActionButton)view.findViewById(R.id.fab_add_group);
        String sortOrderContact=Group.NAME+" COLLATE NOCASE ASC ";
        // Rows are excluded by comparing DELETED against the string argument "1", so any other
        // non-null value, including 0, keeps a row in the list.
        String selectionContact = SyncableModel.DELETED + "!=?";
        String[] selectArgsContact = {String.valueOf(1)};
        Cursor group_cursor = Group.query(getActivity().getApplicationContext(),Group.CONTENT_URI,null,selectionContact,selectArgsContact,sortOrderContact);

            try{
                if(group_cursor!=null&&group_cursor.getCount()>0){
                    // The adapter is built only for a non-empty cursor. Passing the cursor to
                    // startManagingCursor ties its deactivation and closing to the host activity's
                    // lifecycle, which is why it is not closed here.
                    group_cursor.moveToFirst();
                    adapter=new GroupListOVCursorAdapter(getActivity().getApplicationContext(),group_cursor,0);
                    group_listview.setAdapter(adapter);
                    group_listview.setVisibility(View.VISIBLE);
                    group_status_lv.setVisibility(View.VISIBLE);
                    group_status.setVisibility(View.GONE);
                    getActivity().startManagingCursor(group_cursor);
                }else{
                    group_listview.setVisibility(View.GONE);
                    group_status.setVisibility(View.VISIBLE);
                    group_status_lv.setVisibility(View.GONE);
                }
            }catch(Exception ex) {
              // On any exception while binding, an adapter that already holds a cursor is only
              // told to refresh, and the views keep whatever visibility they had reached.
              if (null != adapter && null != adapter.getCursor())
                  adapter.notifyDataSetChanged();
            }

            fab_group_add.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A click opens the add-group screen with share_navigation set to "onlyview"
                    // and finishes the host activity. Because the button is hidden below, this
                    // runs only if the button is made visible again.
                    Intent go_to_add = new Intent(getActivity(), Group_Add_New.class);
                    go_to_add.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    go_to_add.putExtra("share_navigation", "onlyview");
                    startActivity(go_to_add);
                    getActivity().finish();
                }
            });

            fab_group_add.setVisibility(View.GONE);

        return view;
    }


}
