/*
 * Shows a list of JSON share-log entries, each read for "id", "type", "user_id" and "time", as
 * rows saying who shared a contact or custom list, how long ago, and the shared item's name. For
 * each row, getView first calls getSharedtext, which looks up the shared resource in the content
 * provider and fills the shared text. The row is shown only if that lookup finds the resource; for
 * a missing list, a pull sync is also requested. getName resolves the sharer's name through a
 * per-adapter cache. A tap turns the source id into a local id with getContactId or getListId and
 * starts the matching details screen.
 */
package com.pelroza.adapters.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.activities.customlist.CustomListDetails;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class GroupLogArrayAdapter extends ArrayAdapter<JSONObject> {
    /**
     * Context given to the constructor; used for every content-resolver query and for starting
     * activities from click handlers.
     */
    Context context;
    /**
     * Maps a sharer's user id, as a string, to its "fn" value for the adapter's lifetime. Only
     * successful lookups are stored, so an unknown user is queried again on every bind.
     */
    JSONObject jsonCache;

    public GroupLogArrayAdapter(Context context, int resource, ArrayList<JSONObject> objects) {
        super(context, resource, objects);
        this.context = context;
        jsonCache = new JSONObject();
    }

    /**
     * Looks each row subview up once so that recycled rows can reuse them through the view tag.
     */
    public ViewHolder findview(View v) {
        ViewHolder holder = new ViewHolder();
        holder.ivImage = (RoundedImageView) v.findViewById(R.id.ivSharedBy);
        holder.tvName = (TextView) v.findViewById(R.id.tv_name);
        holder.tvSharedSharedAt = (TextView) v.findViewById(R.id.tv_shared_at);
        holder.tvSharedText = (TextView) v.findViewById(R.id.tv_shared_text);
        holder.layParent = (LinearLayout) v.findViewById(R.id.lay_parent);
        return holder;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewHolder holder = null;
        // A null convertView gets a fresh row; a recycled row brings its holder back via getTag. A
        // recycled view without a tag still falls into the findview branch below.
        if (v == null) {
            LayoutInflater vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.group_log_item_adapter, parent, false);
        } else {
            holder = (ViewHolder) v.getTag();
        }
        if (holder == null) {
            holder = findview(v);
            v.setTag(holder);
        }
        final JSONObject jsonItem = getItem(position);
        holder.position = position;
        try {
            // getSharedtext both writes tvSharedText and reports whether the resource exists
            // locally. A missing JSON key throws JSONException and lands in the catch below.
            boolean hasContact = getSharedtext(jsonItem.getLong("id"), jsonItem.getString("type"), holder);
            if (!hasContact) {
                // Recycled rows keep their old visibility, so the else branch must set VISIBLE
                // again; otherwise a row hidden for one entry would stay hidden for the next.
                holder.layParent.setVisibility(View.GONE);
                Log.d(getClass().getSimpleName(), "Contact Not found");
            } else {
                holder.layParent.setVisibility(View.VISIBLE);
                String name = getName(jsonItem.getLong("user_id"));
                // Names longer than 13 characters are cut to 12 plus "..", so a 20-character name
                // shows as 14 characters. A name of exactly 13 characters is kept whole.
                if (name.length() > 13) {
                    name = name.substring(0, 12) + "..";
                }
                holder.tvName.setText(name);
                setTvLastModifiedTime(jsonItem.getLong("time"), holder.tvSharedSharedAt);

                // The listener is replaced on every bind, so a recycled row opens the entry now at
                // this position, captured through the final jsonItem.
                holder.layParent.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            // Only the type "contact" opens a profile; any other type is treated
                            // as a list. Exceptions are swallowed, so a failed lookup makes the
                            // tap do nothing.
                            if (jsonItem.getString("type").equals("contact"))
                                showContactProfile(context, jsonItem.getLong("id"));
                            else
                                showListDetailsPage(context, jsonItem.getLong("id"));
                        } catch (Exception e) {
                        }
                    }
                });
            }

        } catch (Exception e) {
            // Blanks a recycled row's old text when the entry cannot be read; the row's visibility
            // is left as it was.
            holder.tvName.setText("");
            holder.tvSharedSharedAt.setText("");
            holder.tvSharedText.setText("");
            Log.d(getClass().getSimpleName(), "Error: " + e.toString());
        }

        return v;
    }

    /**
     * updateTime is in epoch milliseconds and the difference is taken in whole seconds with
     * integer division. For example, 5400 s is past an hour but under a day, so it shows "1 hours
     * ago". A time in the future gives a negative difference and shows "Just now".
     */
    public void setTvLastModifiedTime(long updateTime, TextView tvCreatedAt) {
        long currentTime = System.currentTimeMillis();
        long tdiffInSec = ((currentTime - updateTime) / 1000);
        long oneDay = 24 * 60 * 60L;
        if (tdiffInSec < 60) {
            tvCreatedAt.setText("Just now");
        } else if (tdiffInSec < 60 * 60) {
            tvCreatedAt.setText(tdiffInSec / 60 + " minutes ago");
        } else if (tdiffInSec < oneDay) {
            tvCreatedAt.setText(tdiffInSec / 3600 + " hours ago");
        } else {
            tvCreatedAt.setText(tdiffInSec / oneDay + " days ago");
        }
    }


    /**
     * Looks up the contact whose user_source_id matches and reads "fn" from the cursor's current
     * row. Returns "" when CursorUtils.hasValue reports nothing.
     */
    public String getName(long contactUserId) throws JSONException {
        String name = "";
        if (jsonCache.has(String.valueOf(contactUserId))) {
            name = jsonCache.getString(String.valueOf(contactUserId));
        } else {
            Cursor contactCursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{"fn"}, "user_source_id =? ",
                    new String[]{String.valueOf(contactUserId)}, null);
            if (CursorUtils.hasValue(contactCursor)) {
                name = contactCursor.getString(contactCursor
                        .getColumnIndex("fn"));
                jsonCache.put(String.valueOf(contactUserId),name);
            }
            CursorUtils.close(contactCursor);

        }
        return name;
    }

    /**
     * "contact" queries Contact by SOURCE_ID; any other Entity queries CustomList. A name longer
     * than 15 characters becomes a quote plus its first 14 characters plus "..", with no closing
     * quote. A 20-character name therefore shows as 17 characters.
     */
    public boolean getSharedtext(long resourceId, String Entity, ViewHolder holder) {
        String str = "";
        boolean isReadable = false;
        Cursor cursor;
        if (Entity.equals("contact")) {
            cursor = context.getContentResolver().query(Contact.CONTENT_URI, null, Contact.SOURCE_ID + " =? ",
                    new String[]{String.valueOf(resourceId)}, null);
            if (CursorUtils.hasValue(cursor)) {
                try {
                    String fn = cursor.getString(cursor
                            .getColumnIndex("fn"));
                    if (fn.length() > 15) {
                        str = "'" + fn.substring(0, 14) + "..";
                    } else {
                        str = "'" + fn + "'";
                    }
                    holder.tvSharedText.setText(" shared " + str);

                } catch (Exception e) {
                    // Closed here because the early return skips the close at the end; a failed
                    // read, such as a null name, hides the row.
                    CursorUtils.close(cursor);
                    return false;
                }
                isReadable = true;
            }
        } else {
            cursor = context.getContentResolver().query(CustomList.CONTENT_URI, null, CustomList.SOURCE_ID + " =? ",
                    new String[]{String.valueOf(resourceId)}, null);

            if (CursorUtils.hasValue(cursor)) {
                try {
                    String fn = cursor.getString(cursor
                            .getColumnIndex(CustomList.NAME));
                    if (fn.length() > 15) {
                        str = "'" + fn.substring(0, 14) + "..";
                    } else {
                        str = "'" + fn + "'";
                    }
                    holder.tvSharedText.setText(" shared list " + str);

                } catch (Exception e) {
                    CursorUtils.close(cursor);
                    return false;
                }
                isReadable = true;
            } else {
                // List not available locally yet: request it from the server
                Bundle syncBundle = new Bundle();
                syncBundle.putString("syncOperation", "customlistSync");
                syncBundle
                        .putString("syncDirection", "syncDirectionPull");
                syncBundle.putString("resource_id", String.valueOf(resourceId));
                // Requested on every bind of an entry whose list is not stored locally. The method
                // still returns false, so that row stays hidden on this bind.
                SyncUtils.TriggerRefresh(context, syncBundle);
            }
        }
        CursorUtils.close(cursor);
        return isReadable;
    }


    /**
     * Passes the local list id as "listId", which is 0 when getListId finds no row, and records
     * "CustomList" through FlowSettings.setFLOW before starting the screen.
     */
    public void showListDetailsPage(Context context, long sourceId) {
        Intent intent = new Intent(context, CustomListDetails.class);
        intent = IntentUtils.getNavigationIntentWithFlags(intent);
        intent.putExtra("listId", getListId(context, sourceId));
        intent.putExtra("ENTITY", "CustomList");
        FlowSettings.setFLOW("CustomList");
        intent.putExtra("flag", "customlist");
        context.startActivity(intent);
    }


    /**
     * Starts the profile only when the source id resolves to a positive local uid, so an
     * unresolved contact gives no navigation.
     */
    public void showContactProfile(Context context, long sourceId) {
        Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
        Long contactId = getContactId(context, sourceId);
        if (contactId > 0) {
            intent.putExtra("uid", contactId);
            intent = IntentUtils.getNavigationIntentWithFlags(intent);
            context.startActivity(intent);
        }
    }


    /**
     * Returns the "uid" of the contact whose SOURCE_ID matches, read from the cursor's current
     * row, or 0 when none is found.
     */
    public long getContactId(Context context, long sourceId) {
        long id = 0;
        Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, null, Contact.SOURCE_ID + " =? ",
                new String[]{String.valueOf(sourceId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            id = cursor.getLong(cursor
                    .getColumnIndex("uid"));
        }
        CursorUtils.close(cursor);
        return id;
    }


    /**
     * Returns the CustomList.ID of the list whose SOURCE_ID matches, or 0 when none is found; the
     * 0 is passed on unchanged as "listId".
     */
    public long getListId(Context context, long sourceId) {
        long id = 0;
        Cursor cursor = context.getContentResolver().query(CustomList.CONTENT_URI, null, CustomList.SOURCE_ID + " =? ",
                new String[]{String.valueOf(sourceId)}, null);
        if (CursorUtils.hasValue(cursor)) {
            id = cursor.getLong(cursor
                    .getColumnIndex(CustomList.ID));
        }
        CursorUtils.close(cursor);
        return id;
    }


    /**
     * Per-row cache of subviews, stored as the row's tag by getView.
     */
    static class ViewHolder {

        TextView tvName;
        RoundedImageView ivImage;
        TextView tvSharedSharedAt;
        TextView tvSharedText;
        LinearLayout layParent;
        String type;
        long id;
        int position;
    }

}
