/*
 * Adds nothing to its parent: context, cursor and flags pass straight through, so any change to
 * UserListCursorAdapter changes both lists.
 */
package com.pelroza.adapters.share;

import android.content.Context;
import android.database.Cursor;

/**
 * The people picker of the share and group screens: the same alphabet-sectioned, check-box list
 * as {@link UserListCursorAdapter}.
 */
public class UserSelectionCursorAdapter extends UserListCursorAdapter {

    public UserSelectionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }
}
