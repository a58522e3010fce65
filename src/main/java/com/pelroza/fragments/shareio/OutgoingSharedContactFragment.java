/*
 * Lists, as expandable groups, the users who received shares from the actor of type "user_user"
 * with id -1. onCreateView first reads the Share rows whose actor matches that pair and whose
 * recipient type is also "user_user", and gathers each recipient_object_id. It then fetches the
 * User rows whose User.SOURCE_ID is one of those ids, sorted by full_name ignoring case.
 * OutgoingShareIOTreeAdapter draws the groups from that cursor and routes group taps to
 * onClickCallBack. The row count of the user cursor bounds expandall and collapseall.
 */
package com.pelroza.fragments.shareio;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.pelroza.activities.interfaces.ClickCallBack;
import com.pelroza.adapters.shareio.OutgoingShareIOTreeAdapter;
import com.pelroza.models.share.Share;
import com.pelroza.models.user.User;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;

public class OutgoingSharedContactFragment extends Fragment implements ClickCallBack {

  ExpandableListView exListShareIO;
  /**
   * Null when no share matched; the adapter is then built with a null cursor.
   */
  Cursor sharedio_final_cursor = null;
  /**
   * Group count, set only from a user cursor that CursorUtils.hasValue accepts; otherwise it stays
   * 0.
   */
  int count = 0;
  int i = 0;
  int expandableId = -1;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflater.inflate(R.layout.fragment_shareio_ex_listview, container, false);

    exListShareIO = (ExpandableListView) view.findViewById(R.id.expandableListViewShareIO);

    ArrayList<String> sharedIds = new ArrayList<>();
    ArrayList<String> distinctRowIds = new ArrayList<>();


    StringBuilder selection = new StringBuilder();
    // Three placeholders bound in order: actor_content_type, actor_object_id, then
    // recipient_content_type, so the third argument limits recipients to the "user_user" type.
    selection.append("actor_content_type").append("=").append("?");
    selection.append(" AND ");
    selection.append("actor_object_id").append("=").append("?");
    selection.append(" AND ");
    selection.append("recipient_content_type").append("=").append("?");


    String select = selection.toString();

    // The arguments line up one-to-one with the three ? above; "-1" comes from
    // String.valueOf(-1L).
    String selectArgs[] = {"user_user", String.valueOf(-1L), "user_user"};


    Cursor cursor_shareio_all = getActivity().getApplicationContext().getContentResolver().
        query(Share.CONTENT_URI, null, select, selectArgs, null);

    // select is reused as the User selection and stays null when no share row was read, which
    // skips the User query below.
    select = null;

    selectArgs = null;

    if (CursorUtils.hasValue(cursor_shareio_all)) {

      cursor_shareio_all.moveToFirst();

      while (!cursor_shareio_all.isAfterLast()) {


        Share aRow = Share.fromCursor(cursor_shareio_all);

        // Recipient ids, not actor ids, pick the users listed here, and each is kept as text so it
        // can serve as a selection argument.
        String sid = String.valueOf(aRow.getRecipient_object_id());

        if (sharedIds.contains(sid) == false) {
          distinctRowIds.add(sid);
        }

        cursor_shareio_all.moveToNext();
      }

      if (distinctRowIds.size() > 0) {
        select = " " + User.SOURCE_ID + "=? ";

        StringBuilder sb = new StringBuilder();

        // Recipient ids ["3", "7", "8"] yield three User.SOURCE_ID=? terms separated by two ORs,
        // bound to {"3", "7", "8"}.
        for (int I = 0; I < distinctRowIds.size(); I++) {
          sb.append(select);
          if (I < (distinctRowIds.size() - 1)) {
            sb.append(" OR ");
          }
        }

        select = sb.toString();
        selectArgs = distinctRowIds.toArray(new String[distinctRowIds.size()]);
      }

    }
    CursorUtils.close(cursor_shareio_all);


    String sortOrder = "full_name COLLATE NOCASE ASC ";


    if (select != null) {
      sharedio_final_cursor = User.query(getActivity().getApplicationContext(), User.CONTENT_URI, null, select, selectArgs, sortOrder, true);

      if (CursorUtils.hasValue(sharedio_final_cursor)) {
        count = sharedio_final_cursor.getCount();
        sharedio_final_cursor.moveToFirst();

        // Closing and requerying of this cursor now follow the activity's lifecycle.
        getActivity().startManagingCursor(sharedio_final_cursor);
      }

    } else {
      sharedio_final_cursor = null;
    }


    Context ctx = getActivity().getApplicationContext();


    // The cursor passed here is null only when no share matched.
    OutgoingShareIOTreeAdapter shareio_adapter = new OutgoingShareIOTreeAdapter(sharedio_final_cursor, ctx, exListShareIO);

    exListShareIO.setAdapter(shareio_adapter);


    exListShareIO.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
      public void onGroupExpand(int groupPosition) {
      }
    });

    exListShareIO.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
      @Override
      public boolean onGroupClick(ExpandableListView expandableListView, View view, int i, long l) {


        // Consuming the tap stops the default toggle, so groups change only through
        // onClickCallBack, expandall or collapseall.
        return true;
      }
    });

    shareio_adapter.setCallBack(this);




    // Groups start closed; the loop covers positions below count only.
    collapseall();


    return view;

  }


  public void expandall() {
    for (i = 0; i < count; i++) {
      exListShareIO.expandGroup(i);
    }
  }

  public void collapseall() {
    for (i = 0; i < count; i++) {

      if (exListShareIO.isGroupExpanded(i)) {
        exListShareIO.collapseGroup(i);
      }

    }

  }

  @Override
  public void onResume() {

    super.onResume();

  }

  @Override
  public void onClickCallBack(int pos, boolean isSelected) {


    if (!isSelected) {
      // Closing everything first leaves pos as the only open group.
      this.collapseall();
      exListShareIO.expandGroup(pos);

    } else {
      // A group already selected is closed on its own, and other groups keep their state.
      exListShareIO.collapseGroup(pos);
    }

  }


}
