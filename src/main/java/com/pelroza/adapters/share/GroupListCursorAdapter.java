/*
 * Binds group rows into a list with two modes: a normal tap opens a group's detail screen, while
 * in selection mode a tap toggles the group's id in mSelection and animates the row's badge
 * between letters and a check mark. Each row's ViewHolder is stored as the view's tag and records
 * the cursor position it was last bound to. The title shows the capitalized name plus a member
 * count. The description is built by GroupBackgroundTask, which looks up member names off the UI
 * thread and stores the count and text in jsonCache under the group id. Later binds of that group
 * read the cache, and swapCursor empties it so new data is recounted.
 */
package com.pelroza.adapters.share;

import android.util.Log;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.activities.group.GroupDetails;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.group.Group;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.HashSet;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupListCursorAdapter extends CursorAdapter{
    private Context context;
    public boolean isSelectionMode = false;
    /**
     * Holds Group.ID values of selected rows rather than list positions, whatever the setters'
     * parameter names say.
     */
    public HashSet<Long> mSelection = new HashSet<Long>();
    /**
     * Every holder created by findView is added here.
     */
    HashSet<ViewHolder> selectedHolder = new HashSet<>();
    private LayoutInflater mInflater;
    /**
     * Overwritten by each bindView with the id of the row just bound.
     */
    public long resId;
    /**
     * Maps a group id string to an object with member_count and description, filled by
     * GroupBackgroundTask.
     */
    JSONObject jsonCache;

    public Context getContext() {
        return context;
    }
    public void setContext(Context context) {
        this.context = context;
    }
    public HashSet<Long> getmSelection(){
        return mSelection;
    }
    public void setIsSelectionMode(boolean isSelectionMode){
        this.isSelectionMode = isSelectionMode;
    }
    public boolean getSelectionMode(){
        return isSelectionMode;
    }
    public void setNewSelection(long position){
        mSelection.add(position);
    }
    public void removeSelection(long position){
        mSelection.remove(position);
    }

    public GroupListCursorAdapter(Context context, Cursor c, int flag) {
        super(context, c, flag);
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        jsonCache = new JSONObject();
    }


    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        View view = (RelativeLayout) ((LayoutInflater) context.getSystemService
                (Context.LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.group_item_view, parent, false);
        // Attached as the tag so that bindView can reuse these view lookups.
        ViewHolder holder = findView(view);
        view.setTag(holder);
        return view;
    }

    public static class ViewHolder{
        RelativeLayout layItem;
        TextView tvName;
        CheckBox cbSelect;
        TextView tvDescription, tvLatter;
        ImageView ivBackground;
        long resId;
        int position;
        String name;
    }

    public ViewHolder findView(View view){
        ViewHolder holder = new ViewHolder();
        holder.layItem = (RelativeLayout)view.findViewById(R.id.parent);
        holder.cbSelect = (CheckBox)view.findViewById(R.id.cb_select);
        holder.tvDescription = (TextView)view.findViewById(R.id.tv_description);
        holder.tvName = (TextView)view.findViewById(R.id.tv_name);
        holder.ivBackground = (ImageView) view.findViewById(R.id.iv_first_latter_back);
        holder.tvLatter = (TextView) view.findViewById(R.id.tv_first_latter);
        selectedHolder.add(holder);
        return holder;
    }

    /**
     * Sets the row's look without animation while binding: selected rows get a gray background and
     * check-mark badge with the letters hidden, and other rows get white with the blue circle and
     * the letters.
     */
    public void checkSelection(final long resId, final ViewHolder holder){
        if (mSelection.contains(resId)) {
            holder.layItem.setBackgroundResource(R.color.lightgraycolor);
            holder.ivBackground.setImageResource(R.drawable.check_mark_icon_rounded);
            holder.tvLatter.setVisibility(View.GONE);
        } else {
            holder.layItem.setBackgroundColor(Color.parseColor("#ffffff"));
            holder.ivBackground.setImageResource(R.drawable.circle_background_blue);
            holder.tvLatter.setVisibility(View.VISIBLE);
        }

    }

    /**
     * Animated counterpart used when a tap selects the row; one to_middle animation is shared by
     * the badge and the letters.
     */
    public void markSelected(Context context, final ViewHolder holder){
        Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        holder.ivBackground.startAnimation(animation1);
        holder.layItem.setBackgroundResource(R.color.lightgraycolor);
        holder.tvLatter.startAnimation(animation1);
        holder.tvLatter.setVisibility(View.GONE);
        holder.ivBackground.setImageResource(R.drawable.check_mark_icon_rounded);
    }

    /**
     * Reverses markSelected with the from_middle animation when a tap removes the row from the
     * selection.
     */
    public void deselect(Context context, final ViewHolder holder){
        Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        holder.ivBackground.startAnimation(animation2);
        holder.layItem.setBackgroundResource(R.color.whitecolor);
        holder.tvLatter.setVisibility(View.VISIBLE);
        holder.tvLatter.startAnimation(animation2);
        holder.ivBackground.setImageResource(R.drawable.circle_background_blue);
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {
        final ViewHolder holder;
        // Views from newView already carry a tag; this branch covers a view that arrives without
        // one.
        if(view.getTag()==null){
            holder = findView(view);
        }else{
            holder = (ViewHolder)view.getTag();
        }

        // Recorded so that GroupBackgroundTask can tell whether the row was rebound before its
        // result arrived.
        holder.position = cursor.getPosition();

        resId = cursor.getLong(cursor.getColumnIndex(Group.ID)); // getting element id
        holder.resId = resId;
        checkSelection(resId,holder);

        // Capitalizes only the first character, so "team" becomes "Team", and keeps the rest of
        // the name as is.
        String group_name = cursor.getString(cursor.getColumnIndex(Group.NAME));
        String firstLatter = group_name.substring(0, 1);
        firstLatter = firstLatter.toUpperCase();
        group_name = group_name.substring(1, group_name.length());
        group_name = firstLatter + group_name;
        holder.name = group_name;
        setData(context,holder,cursor.getPosition());

        // The badge shows up to the first two characters in upper case: "Team" gives "TE", and the
        // one-letter name "x" gives "X".
        if (group_name.length() > 1) {
            String latter = group_name.substring(0, 2);
            latter = latter.toUpperCase();
            holder.tvLatter.setText(latter);
        } else {
            String latter = group_name.substring(0, 1);
            latter = latter.toUpperCase();
            holder.tvLatter.setText(latter);
        }

        final ViewHolder holder1 = holder;
        // The listener reads holder1.resId at click time, so a recycled row acts on the group it
        // currently shows.
        holder.layItem.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles the id in mSelection and plays the matching
                // animation; otherwise it opens GroupDetails with the group id as element_id.
                if (isSelectionMode) {
                    if (!mSelection.contains(holder1.resId)) {
                        setNewSelection(holder1.resId);
                        markSelected(context,holder1);
                    } else {
                        removeSelection(holder1.resId);
                        deselect(context,holder1);
                    }
                } else {
                    try {
                        Intent intent = new Intent(context, GroupDetails.class);
                        intent.putExtra("element_id", holder1.resId);
                        // NEW_TASK lets the activity start from a context that is not itself an
                        // activity.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } catch (Exception e) {
                        Log.d("Clicked", "Failed to open" + e.toString());
                    }

                }
            }
        });
    }

    /**
     * On a cache hit, both the title count and the description come from jsonCache. On a miss, the
     * count is queried here on the calling thread and the description is left to a background
     * task, which also fills the cache.
     */
    public void setData(Context context,ViewHolder holder,int position){
        if(jsonCache.has(String.valueOf(holder.resId))){
            try {
                JSONObject jsonObject = jsonCache.getJSONObject(String.valueOf(resId));
                holder.tvName.setText(holder.name + " (" + jsonObject.getLong("member_count") + ")");
                holder.tvDescription.setText(jsonObject.getString("description"));
            }catch (JSONException e){
                e.printStackTrace();
            }
        }else{
            // The selection text ends with ") GROUP BY (resourceid", which groups the matched rows
            // by resourceid, so a resource with several non-deleted rows in the group counts once.
            String groupSelID = "group_id =? AND " + GroupResource.DELETED + " !=? ) GROUP BY (resourceid";
            String[] selectionArgs = {String.valueOf(resId),String.valueOf("1")};
            Cursor groupResCursor = context.getContentResolver().query(GroupResource.CONTENT_URI,new String[]{"resourceid"},groupSelID,selectionArgs,null);
            int memberCount = 0;
            if(CursorUtils.hasValue(groupResCursor))
                memberCount = groupResCursor.getCount();
            CursorUtils.close(groupResCursor);
            holder.tvName.setText(holder.name + " (" + memberCount + ")");
            new GroupBackgroundTask(context,holder,position).execute("");
        }
    }

    /**
     * Computes a member summary for one group and caches it; setData starts a new task on each
     * cache miss.
     */
    public class GroupBackgroundTask extends AsyncTask<String,Integer,Boolean>{

        Context context;
        ViewHolder holder;
        String description = "";
        int position;
        long resId = 0;
        long memberCount = 0;
        public GroupBackgroundTask(Context context,ViewHolder holder,int position) {
            this.context = context;
            this.holder = holder;
            this.position = position;
            resId = holder.resId;
        }

        /**
         * Returns the contact's fn for a uid, or an empty string if there is none; names longer
         * than 14 characters are cut to 13 plus a period, so a 20-character name becomes 14
         * characters.
         */
        public String getName(long id){
            String name = "";
            Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI,new String[]{"fn"},"uid =? ",new String[]{String.valueOf(id)},null);
            if(CursorUtils.hasValue(cursor)){
                name = cursor.getString(0);
            }
            CursorUtils.close(cursor);
            if(name.length() > 14){
                name = name.substring(0, 13) + ".";
            }
            return name;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // The view was recycled for another row
            if(position != holder.position)
                return false;
            String groupSelID = "group_id =? AND " + GroupResource.DELETED + " !=? ) GROUP BY (resourceid";
            String[] selectionArgs = {String.valueOf(resId),String.valueOf("1")};
            Cursor groupResCursor = context.getContentResolver().query(GroupResource.CONTENT_URI,new String[]{"resourceid"},groupSelID,selectionArgs,null);
            // Default text, kept when the cursor is null or empty; in those cases nothing is
            // written to the cache.
            description = "No member exists";
            if(groupResCursor == null)
                return true;
            if (groupResCursor.getCount() == 0) {
                CursorUtils.close(groupResCursor);
                return true;
            }

            // Summary by member count: 1 gives "Ann", 2 gives "Ann and Bob", 3 gives "Ann, Bob and
            // 1 others" and 5 gives "Ann, Bob and 3 others"; count tracks the members not yet
            // named.
            int count = groupResCursor.getCount();
            memberCount = count;

            groupResCursor.moveToFirst();
            if(count > 0) {
                description = getName(groupResCursor.getLong(1));
                count--;
            }
            groupResCursor.moveToNext();

            if(count > 0){
                if(count > 1){
                    description = description + ", " + getName(groupResCursor.getLong(1));
                }else {
                    description = description + " and " + getName(groupResCursor.getLong(1));
                }
                count--;
            }

            if(count > 0){
                description = description + " and " + count + " others";
            }
            CursorUtils.close(groupResCursor);
            // setData reads this cache entry on later binds of the same group.
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("description", description);
                jsonObject.put("member_count",memberCount);
                jsonCache.put(String.valueOf(resId), jsonObject);
            }catch (JSONException e){
                e.printStackTrace();
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            super.onPostExecute(aBoolean);
            // Skips the update when the holder has been rebound to another position since the task
            // was created.
            if(aBoolean && position == holder.position)
                holder.tvDescription.setText(description);
        }
    }

    @Override
    public Cursor swapCursor(Cursor newCursor) {
        // A new cursor can change memberships, so cached summaries are discarded and rebuilt on
        // the next binds.
        Cursor oldCursor = super.swapCursor(newCursor);
        Log.d("Swap Cursor","swapping group cursor");
        jsonCache = new JSONObject();
        return oldCursor;
    }
}
