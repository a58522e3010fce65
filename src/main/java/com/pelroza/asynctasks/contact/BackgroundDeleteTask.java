/*
 * Deletes custom lists by id on a background thread and reports start and finish to an optional
 * ChangeInBackground listener. Each constructor records its ids, sets its mode flag and callback,
 * then starts the inner AsyncTask at once, so no further call is needed. The task checks that each
 * list exists before deleting it in entire-list mode.
 */
package com.pelroza.asynctasks.contact;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.pelroza.activities.interfaces.ChangeInBackground;
import com.pelroza.models.customlist.CustomList;

import java.util.ArrayList;

public class BackgroundDeleteTask {
    Activity activity;
    ArrayList<Long> listIds = new ArrayList<>();
    ArrayList<Long> contactIds = new ArrayList<>();
    Context context;
    /**
     * Mode flags chosen by the constructor; CALL_BACK is set only when a listener is given.
     */
    boolean DELETE_ENTIRE_LIST = false, DETETE_ITEMS = false, CALL_BACK = false;
    ChangeInBackground cib = null;

    /**
     * Wraps the single list id in listIds and starts the task in item mode.
     */
    public BackgroundDeleteTask(Context context, Activity activity, ChangeInBackground cib, Long listId, ArrayList<Long> contactIds) {
        this.context = context;
        this.activity = activity;
        listIds.add(listId);
        this.contactIds = contactIds;
        DETETE_ITEMS = true;
        // Must run before execute, because onPreExecute runs inside execute and reads CALL_BACK.
        setCallBackListner(cib);
        new doInBackground().execute();
    }

    /**
     * Starts the task in entire-list mode for every id given.
     */
    public BackgroundDeleteTask(Context context, Activity activity, ChangeInBackground cib, ArrayList<Long> listIds) {
        // Delete custom list
        this.context = context;
        this.activity = activity;
        this.listIds = listIds;
        DELETE_ENTIRE_LIST = true;
        setCallBackListner(cib);
        new doInBackground().execute();
    }

    /**
     * A null listener leaves CALL_BACK false, so neither callback fires.
     */
    public void setCallBackListner(ChangeInBackground cib) {
        if (cib != null) {
            this.cib = cib;
            CALL_BACK = true;
        }
    }

    public Cursor getCustomListCursor(Long id) {
        return CustomList.query(context, CustomList.CONTENT_URI, null, CustomList.ID + "= ?", new String[]{String.valueOf(id)}, null);

    }


    public long deleteList(long listId) {

        return CustomList.delete(context, CustomList.CONTENT_URI, CustomList.ID + "= ?", new String[]{String.valueOf(listId)}, true, true);
    }

    public class doInBackground extends AsyncTask<Void, Integer, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (CALL_BACK)
                cib.onTaskStarted();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Queries each list id in turn and closes that cursor before moving to the next id.
            int len = listIds.size();
            for (int i = 0; i < len; i++) {
                Log.d("List Delete", "List id:" + String.valueOf(listIds.get(i)));
                Cursor cursor = getCustomListCursor(listIds.get(i));
                Log.d("List Delete", "Found list:" + cursor.getCount());
                // In entire-list mode, a list is deleted only if the query found it, so unknown
                // ids are passed over.
                if (DELETE_ENTIRE_LIST && cursor.getCount() > 0) {
                    long dresult = deleteList(listIds.get(i));
                    Log.d("List Delete", "Deleted:" + dresult);
                } else if (DETETE_ITEMS) {
                }
                cursor.close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // The finish callback always reports 0.
            if (CALL_BACK)
                cib.onTaskFinished(0L);
        }
    }
}
