/*
 * Loads the member names and the member count of one custom list on a background thread, then
 * rewrites that list's JSON item. The constructor starts the task at once with the item's id. On
 * the main thread, onPostExecute appends the count to the name and sets a description, then hands
 * the item and its position to the DescriptionLoadFinished listener.
 */
package com.pelroza.asynctasks.contact;

import android.content.Context;
import android.os.AsyncTask;

import com.pelroza.DescriptionLoadFinished;
import com.pelroza.models.customlist.CustomListResource;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomListBackgroundTask {
    DescriptionLoadFinished dfl;
    JSONObject jsonItem = new JSONObject();
    Context context;
    int position;
    /**
     * Written on the worker thread in doInBackground and read after it in onPostExecute.
     */
    long count = 0;

    public CustomListBackgroundTask(Context context, JSONObject jsonItem, int position, DescriptionLoadFinished dlf) {

        this.context = context;
        this.position = position;
        dfl = dlf;
        this.jsonItem = jsonItem;
        try {
            // If the item has no numeric id, getLong throws; the exception is swallowed, so the
            // task never runs and the listener is never called.
            new doInBackground().execute(jsonItem.getLong("id"));
        } catch (Exception e) {
        }
    }

    public long getContactCount(long customListId, Context context) {
        return CustomListResource.getCountofListByID(context, customListId);
    }

    /**
     * A name of Family with a count of 5 becomes Family (5); any JSON error leaves the name as it
     * was.
     */
    public void setContactCount() {

        try {
            jsonItem.put("name", jsonItem.getString("name") + " (" + count + ")");
        } catch (Exception e) {
        }
    }

    public String getNameDescription(long customListId, Context context) {
        return CustomListResource.getNameofList(context, customListId, 2);
    }

    /**
     * With count 5 and names Ann, Bob this gives Ann, Bob and 3 others. With count 2 it gives Ann
     * and Bob. With count 0 or 1 the string is stored unchanged.
     */
    public void setListDescription(String s) {


        String description = s, others_count = "";
        if (count > 2) {
            others_count = " and " + (count - 2) + " others";
        } else if (count == 2) {
            description = description.replace(", ", " and ");
        }
        try {
            jsonItem.put("description", description + others_count);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class doInBackground extends AsyncTask<Long, Void, String> {

        @Override
        protected String doInBackground(Long... params) {

            // Both lookups run off the main thread; the name string becomes onPostExecute's
            // argument.
            String result = getNameDescription((long) params[0], context);
            count = getContactCount((long) params[0], context);
            return result;
        }

        @Override
        protected void onPostExecute(String s) {

            // The name and description are both updated before the listener gets the item.
            setContactCount();
            setListDescription(s);
            dfl.onDescriptionLoadFinish(jsonItem, position);
            super.onPostExecute(s);
        }
    }
}
