/*
 * Keeps each group's activity JSON in default shared preferences under "activity" plus the group
 * id, and turns the loaded group's shared contacts and shared lists into one list ordered newest
 * first. loadGroupActivityBySourceId must run first, because processData, getListIds,
 * getContactIds and getOwnerId all read the jsonGroupData it sets. processData parses on an
 * AsyncTask and hands the result to a listener kept in a static field, so whichever instance set
 * it last receives every result. setJsonGroupData saves incoming data and re-parses only when its
 * group id matches the statically remembered loaded id and a listener is set.
 */
package com.pelroza.backendtask;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

public class GroupActivityParser {
    Context context ;
    SharedPreferences mPref ;
    JSONObject jsonGroupData ;
    /**
     * Static, so setting it on any instance replaces the listener for every instance.
     */
    public static ProcessCompleteLintner processCompleteLintner = null ;
    public ArrayList<JSONObject> sortedList ;
    /**
     * Static, so a group loaded through any instance decides whether setJsonGroupData triggers a
     * refresh.
     */
    static long loadedGroupSourceId = 0 ;

    public GroupActivityParser(Context context)
    {
        this.context = context ;
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setProcessCompleteLintner(ProcessCompleteLintner listener)
    {
        processCompleteLintner = listener ;
    }

    public void processData()
    {
        new processJsonDataToHashMap().execute() ;
    }
    public ArrayList<JSONObject> getSortedListOfdata() {
        return sortedList;
    }

    public void setJsonGroupData(JSONObject objData)
    {

        long groupId = 0 ;

        try
        {
            // When group_id is missing or not a number, groupId stays 0 and the data is stored
            // under "activity0".
            groupId = objData.getLong("group_id");
        }
        catch (Exception e)
        {

        }


        SharedPreferences.Editor editor = mPref.edit();
        editor.putString("activity"+String.valueOf(groupId) ,objData.toString());
        // commit writes synchronously, so the reload just below reads the value stored here.
        editor.commit();

        if(processCompleteLintner!=null && loadedGroupSourceId==groupId)
        {

            // Reloading from preferences makes jsonGroupData the copy just saved before the
            // background parse starts.
            loadGroupActivityBySourceId(groupId);
            new processJsonDataToHashMap().execute();
        }
    }


    private class processJsonDataToHashMap extends AsyncTask<String, Integer, Boolean> {
        DateFormat m_ISO8601Local ;

        public processJsonDataToHashMap() {
            super();
            // Each task builds its own formatter; the pattern has no zone part, and doInBackground
            // sets the zone to UTC, so shared_time is read as UTC and stored as epoch
            // milliseconds.
            m_ISO8601Local = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        }


        @Override
        protected Boolean doInBackground(String... strings) {
            JSONObject jsonItem ;
            m_ISO8601Local.setTimeZone(TimeZone.getTimeZone("UTC"));

            // The field is replaced at the start of each run, so getSortedListOfdata returns the
            // list being filled while a parse is in progress.
            sortedList = new ArrayList<JSONObject>();
            // Parallel to sortedList: index i holds the time of item i, and the loops below swap
            // both lists together to keep them aligned.
            ArrayList<Long> timeList = new ArrayList<Long>();
            try
            {

                JSONArray sharedContacts = jsonGroupData.getJSONArray("shared_contacts") ;
                long uploadTime;

                Log.d(getClass().getSimpleName(),"Shared Contacts count: "+sharedContacts.length());
                for(int count = 0 ; count<sharedContacts.length() ; count++)
                {
                    jsonItem = sharedContacts.getJSONObject(count) ;
                    uploadTime = m_ISO8601Local.parse(jsonItem.getString("shared_time")).getTime();

                    JSONObject jsonItemOptimized = new JSONObject();
                    jsonItemOptimized.put("id", jsonItem.getLong("contact_id"));
                    jsonItemOptimized.put("time", uploadTime);
                    jsonItemOptimized.put("user_id", jsonItem.getJSONObject("shared_by").getLong("user_id"));
                    jsonItemOptimized.put("type", "contact");

                    sortedList.add(jsonItemOptimized);
                    timeList.add(uploadTime);


                    int last = timeList.size() - 1;

                    // Insertion step: keep the list ordered newest first
                    while (last >= 1 && timeList.get(last) > timeList.get(last - 1)) {
                        long temp = timeList.get(last);
                        timeList.set(last, timeList.get(last - 1));
                        timeList.set(last - 1, temp);

                        JSONObject tempItem = sortedList.get(last);
                        sortedList.set(last, sortedList.get(last - 1));
                        sortedList.set(last - 1, tempItem);
                        last--;
                    }

                    Log.d(getClass().getSimpleName(), "Share contact Item:" + jsonItemOptimized.toString());


                }
                // Lists join the same ordered list as contacts, so the final order mixes both by
                // time alone and the "type" field tells them apart; on a tied time a contact stays
                // ahead of a list.
                JSONArray sharedLists = jsonGroupData.getJSONArray("shared_lists") ;
                Log.d(getClass().getSimpleName(),"Shared Lists count "+sharedLists.length());
                for(int count = 0 ; count<sharedLists.length() ; count++)
                {
                    jsonItem = sharedLists.getJSONObject(count) ;

                    uploadTime = m_ISO8601Local.parse(jsonItem.getString("shared_time")).getTime();

                    JSONObject jsonItemOptimized = new JSONObject();

                    jsonItemOptimized.put("id", jsonItem.getLong("customlist_id"));
                    jsonItemOptimized.put("time", uploadTime);
                    jsonItemOptimized.put("user_id", jsonItem.getJSONObject("shared_by").getLong("user_id"));
                    jsonItemOptimized.put("type", "list");
                    sortedList.add(jsonItemOptimized);
                    timeList.add(uploadTime);



                    int last = timeList.size() - 1;

                    while (last >= 1 && timeList.get(last) > timeList.get(last - 1)) {
                        long temp = timeList.get(last);
                        timeList.set(last, timeList.get(last - 1));
                        timeList.set(last - 1, temp);

                        JSONObject tempItem = sortedList.get(last);
                        sortedList.set(last, sortedList.get(last - 1));
                        sortedList.set(last - 1, tempItem);
                        last--;
                    }
                    Log.d(getClass().getSimpleName(), "Share List Item:" + jsonItemOptimized.toString());



                }
            }
            catch (Exception e)
            {
                // A missing key or an unparsable time ends the whole parse; the listener is not
                // called and sortedList keeps only the items added so far.
                Log.d(getClass().getSimpleName(),"Error:"+e.toString());
                return false ;
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean jsonData) {
            super.onPostExecute(jsonData);
            if(jsonData)
            {

                // Passes the loaded id as it is when the task finishes, which can differ from the
                // group parsed if another group was loaded in the meantime.
                if(processCompleteLintner!=null)
                    processCompleteLintner.onProcessComplete(loadedGroupSourceId,sortedList);
            }
        }
    }
    public void loadGroupActivityBySourceId(long sourceId)
    {
        loadedGroupSourceId = sourceId;
        // A group never stored yields "{}", so later reads find no arrays; the getters then return
        // an empty list or 0 and a parse fails.
        String jsonString = mPref.getString("activity"+String.valueOf(loadedGroupSourceId),"{}");
        try
        {
            jsonGroupData = new JSONObject(jsonString);
        }
        catch (Exception e)
        {
            // Stored text that does not parse is treated like a group with no data.
            jsonGroupData = new JSONObject();
        }


    }

    /**
     * Returns customlist_id values in stored order, unsorted; on a bad entry it returns the ids
     * read before it, and an empty list when nothing is loaded.
     */
    public ArrayList<Long> getListIds()
    {
        ArrayList<Long> sourceIds = new ArrayList<Long>();
        try
        {
            JSONObject jsonItem ;
            JSONArray sharedLists = jsonGroupData.getJSONArray("shared_lists") ;
            Log.d(getClass().getSimpleName(),"Shared Lists count "+sharedLists.length());
            for(int count = 0 ; count<sharedLists.length() ; count++)
            {
                jsonItem = sharedLists.getJSONObject(count) ;

                sourceIds.add(jsonItem.getLong("customlist_id"));

            }

        }
        catch (Exception e)
        {

        }

        return sourceIds ;
    }

    /**
     * Same as getListIds but for contact_id in shared_contacts.
     */
    public ArrayList<Long> getContactIds()
    {
        ArrayList<Long> sourceIds = new ArrayList<Long>();

        try
        {
            JSONObject jsonItem ;
            JSONArray sharedContacts = jsonGroupData.getJSONArray("shared_contacts") ;
            Log.d(getClass().getSimpleName(),"Shared Contacts count: "+sharedContacts.length());
            for(int count = 0 ; count<sharedContacts.length() ; count++)
            {
                jsonItem = sharedContacts.getJSONObject(count) ;

                sourceIds.add(jsonItem.getLong("contact_id"));

            }
        }
        catch (Exception e)
        {

        }
        return sourceIds ;
    }

    /**
     * Returns 0 when no group is loaded or owner_id is missing or not a number.
     */
    public long getOwnerId()
    {
        long ownerId = 0 ;
        try
        {
            ownerId = jsonGroupData.getLong("owner_id");

        }
        catch (Exception e)
        {

        }
        return ownerId ;
    }




}
