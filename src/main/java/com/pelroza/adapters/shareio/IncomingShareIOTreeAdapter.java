/*
 * Shows incoming shares as a two-level list: each group row is a user from the adapter's cursor,
 * and each child row is a share that user made. For every group, getChildrenCursor queries the
 * share table for rows whose actor is that user. Each child is drawn as a contact, a tag or a
 * custom list, depending on its resource type, and tapping it opens a detail screen. Contact
 * thumbnails load on AsyncTasks that look in the LruCache from BigBangFactory and otherwise decode
 * the image file named by the photo's thumb link. Tapping a group header reports its position and
 * expanded state to the ClickCallBack.
 */
package com.pelroza.adapters.shareio;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.activities.customlist.CustomListDetails;
import com.pelroza.activities.interfaces.ClickCallBack;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.share.Share;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.models.user.User;
import com.pelroza.utils.customlist.CustomListUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

/**
 * CursorTreeAdapter calls newGroupView or newChildView to inflate a row and attach its view
 * holder, then bindGroupView or bindChildView to fill that row from the cursor's current position.
 * getChildrenCursor runs once per group to supply that group's child cursor.
 */
public final class IncomingShareIOTreeAdapter extends CursorTreeAdapter {

    public long resId;

    public long getResId() {
        return resId;
    }

    public void setResId(long resId) {
        this.resId = resId;
    }


    Context ctx;

    LayoutInflater mInflator;

    Cursor childrenCursor;

    ExpandableListView exp_list;

    RoundedImageView image_sharedby;
    Boolean childDivider;
    Boolean endpoint;
    Boolean toRemove = false;
    ArrayList<Integer> grpPos = new ArrayList<Integer>();
    /**
     * Taken from BigBangFactory rather than built here; thumbnail tasks read it from background
     * threads, which LruCache allows because its methods are synchronized.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    /**
     * Set through setCallBack before any group header is tapped, because the header click listener
     * calls it directly.
     */
    ClickCallBack callBack = null;

    public void setCallBack(ClickCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * The ExpandableListView is only stored; the cursor passed in becomes the group cursor of
     * users.
     */
    public IncomingShareIOTreeAdapter(Cursor cursor, Context context, ExpandableListView exp) {
        super(cursor, context);

        ctx = context;

        mInflator = LayoutInflater.from(context);

        exp_list = exp;

        mMemoryCache = BigBangFactory.getInstance(context).getLru();
    }

    /**
     * Fills a recycled child row from one share. Each branch issues its lookups synchronously on
     * the calling thread and closes each cursor before returning. Only the contact thumbnail is
     * deferred to a background task.
     */
    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {

        ViewHolderChild holder = (ViewHolderChild) view.getTag();

        if (holder == null) {
            holder.nameTv = (TextView) view.findViewById(R.id.textView_shared_name);
            holder.phoneTv = (TextView) view.findViewById(R.id.textView_shared_phone);
            holder.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
            holder.imgButtonRound = (RoundedImageView) view.findViewById(R.id.contact_icon);
        }

        // The share's resource_type decides which branch runs; a type matching none of the three
        // leaves the row's text, image and click listener as they were last bound.
        Share sharedItem = Share.fromCursor(cursor);

        String namest;
        if (sharedItem.getResource_type().equals("contact_contact")) {
            // The share's resource_id is matched against the contact's uid column. The local id
            // taken from the result is then used for the phone, photo and navigation steps.
            Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, null, "uid=?",
                    new String[]{String.valueOf(sharedItem.getResource_id())}, null);
            if (CursorUtils.hasValue(contactCursor)) {
                Contact contact = Contact.fromCursor(contactCursor);
                final Long resId = contact.getId();
                namest = contact.getFn();
                // Each piece comes from a separate default-locale SimpleDateFormat and is joined
                // as month, day, year and "at" time. For example, 14:07 in the afternoon ends the
                // text with "at 14:07PM": the hour is 24-hour and the marker follows with no
                // space.
                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                StringBuilder sb = new StringBuilder();
                sb.append(month + " ");
                sb.append(date_of_month + ", ");
                sb.append(year_st + ", ");
                sb.append("at " + time_st + am_pm);
                final String date_time = sb.toString();

                String teleSelID = Telephone.RESOURCE_ID + "=?";
                String[] selectionArgs = new String[]{
                        String.valueOf(resId)
                };
                // Stays empty when the contact has no telephone row, so the phone line shows blank
                // instead of a value from a previously bound row.
                String phonest = "";
                Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
                if (CursorUtils.hasValue(telephoneCursor)) {
                    Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
                    phonest = dataPhone.getValue();
                }
                CursorUtils.close(telephoneCursor);
                holder.nameTv.setText(namest);
                holder.phoneTv.setText(phonest);
                // Needed because tag and custom-list rows set this view to GONE, and recycled
                // views keep that state.
                holder.phoneTv.setVisibility(View.VISIBLE);
                holder.dateTv.setText(date_time);
                // Tags the image with the contact id so ThumbnailTaskChild can tell whether this
                // view still shows the same contact when its bitmap arrives.
                holder.imgButtonRound.setTag(resId);
                new ThumbnailTaskChild(holder, context, resId).execute();
                // The listener captures the final resId. Rebinding replaces the listener, so a tap
                // always opens the contact last bound here.
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
                        // With FLAG_ACTIVITY_CLEAR_TOP, an existing ContactDetailsFragmentActivity
                        // in the task is brought forward and the activities above it are finished,
                        // instead of stacking a second copy.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("uid", resId);
                        intent.putExtra("CONTACT_WHEN_INCOMING_SHARED", true);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);
                    }
                });
            }
            CursorUtils.close(contactCursor);
        } else if (sharedItem.getResource_type().equals(Tags.TABLE_NAME)) {
            final long tagid = sharedItem.getResource_id();
            String selection = Tags._ID + "=?";
            final Tags tag;
            Cursor tagCursor = Tags.query(context, Tags.CONTENT_URI, null, selection, new String[]{String.valueOf(tagid)}, null);

            // A missing tag gives null, and the row is then not rebound. The tag cursor is closed
            // before the resource count query opens.
            tag = CursorUtils.hasValue(tagCursor) ? Tags.fromCursor(tagCursor) : null;
            CursorUtils.close(tagCursor);

            if (tag != null) {
                Cursor tagResCursor = TagResource.query(context, TagResource.CONTENT_URI, null, "tagging_id=?", new String[]{String.valueOf(tagid)}, null);
                // Counts the tag's resource mappings; it stays 0 when the query gives nothing. For
                // example, a tag named Work with three mappings is shown as "Work (3)".
                int count = 0;
                if (CursorUtils.hasValue(tagResCursor)) {
                    count = tagResCursor.getCount();
                }
                CursorUtils.close(tagResCursor);
                namest = tag.getName() + " (" + String.valueOf(count) + ")";
                holder.nameTv.setText(namest);
                holder.phoneTv.setVisibility(View.GONE);

                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                StringBuilder sb = new StringBuilder();
                sb.append(month + " ");
                sb.append(date_of_month + ", ");
                sb.append(year_st + ", ");
                sb.append("at " + time_st + am_pm);
                final String date_time = sb.toString();
                holder.dateTv.setText(date_time);
                // Any image bitmap already on the view is cleared, and the tag icon is set as the
                // background.
                holder.imgButtonRound.setTag(null);
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.share_tag_ic);
                // Opens the shared list screen in tag mode: the "Tags" entity plus the tag's local
                // id under "tagId".
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), CustomListDetails.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ENTITY", "Tags");
                        intent.putExtra("tagId", tagid);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);
                    }
                });
            }
        } else if (sharedItem.getResource_type().equals(CustomList.TABLE_NAME)) {
            final long customListLocalId = sharedItem.getResource_id();
            String selection = CustomList._ID + "=?";
            final CustomList customListItem;
            Cursor customListCursor = CustomList.query(context, CustomList.CONTENT_URI, null, selection, new String[]{String.valueOf(customListLocalId)}, null);
            customListItem = CursorUtils.hasValue(customListCursor) ? CustomList.fromCursor(customListCursor) : null;
            CursorUtils.close(customListCursor);
            if (customListItem != null) {
                // The mapping rows come from CustomListUtils using the id read back from the list
                // row. Their count is shown in brackets after the name, as for tags.
                Cursor customListResourceMappingCursor = CustomListUtils.getResourceMappingForCustomList(context, customListItem.getId());
                int count = 0;
                if (CursorUtils.hasValue(customListResourceMappingCursor)) {
                    count = customListResourceMappingCursor.getCount();
                }
                CursorUtils.close(customListResourceMappingCursor);
                namest = customListItem.getName() + " (" + String.valueOf(count) + ")";
                holder.nameTv.setText(namest);
                holder.phoneTv.setVisibility(View.GONE);

                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                StringBuilder sb = new StringBuilder();
                sb.append(month + " ");
                sb.append(date_of_month + ", ");
                sb.append(year_st + ", ");
                sb.append("at " + time_st + am_pm);
                final String date_time = sb.toString();
                holder.dateTv.setText(date_time);
                // Clearing the tag also makes any ThumbnailTaskChild still running for a contact
                // that was bound here drop its result.
                holder.imgButtonRound.setTag(null);
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.cx_drawer_list);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), CustomListDetails.class);
                        // The same detail screen as for tags, told by the "CustomList" entity to
                        // load the list whose id is under "listId".
                        intent.putExtra("ENTITY", "CustomList");
                        intent.putExtra("listId", customListLocalId);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);
                    }
                });
            }
        }
    }

    /**
     * Binds one user header: the toggle icon, the click target and the "Shared by" name, plus a
     * thumbnail when the user matches a local contact.
     */
    @Override
    protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
        final ViewHolderGroup holderGroup = (ViewHolderGroup) view.getTag();

        if (holderGroup == null) {
            holderGroup.nameTv = (TextView) view.findViewById(R.id.textView_sharedby);
            holderGroup.imgButtonRound = (RoundedImageView) view.findViewById(R.id.image_button);
            holderGroup.toggle = (ImageView) view.findViewById(R.id.iv_toggle);
            holderGroup.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
            holderGroup.layHolder = (RelativeLayout) view.findViewById(R.id.lay_holder);
        }
        User item = User.fromCursor(cursor);
        // Expanded groups show merge_list_down and collapsed ones show merge_list_up.
        if (isExpanded) {
            holderGroup.toggle.setImageResource(R.drawable.merge_list_down);
        } else {
            holderGroup.toggle.setImageResource(R.drawable.merge_list_up);

        }

        // Position and state are stored on the holder, not captured in locals. The click listener
        // reads them at tap time, so it reports the values from the latest bind even on a recycled
        // header.
        holderGroup.position = cursor.getPosition();
        holderGroup.status = isExpanded;
        holderGroup.layHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callBack.onClickCallBack(holderGroup.position, holderGroup.status);
            }
        });

        try {
            // Only a positive user_source_id is looked up among contacts; zero or a negative value
            // falls straight back to the user's full name.
            if (item.getUser_source_id() > 0) {
                // Fetches only the fn column of the contact linked to this user, to give the local
                // contact's name priority over the user's full name.
                Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, new String[]{"fn"}, "user_source_id = ? ",
                        new String[]{String.valueOf(item.getUser_source_id())}, null);
                if (CursorUtils.hasValue(contactCursor)) {

                    Contact contactItem = Contact.fromCursor(contactCursor);
                    holderGroup.nameTv.setText("Shared by " + contactItem.getFn());
                    // The group task has no view-tag check, so whichever task finishes last sets
                    // this header's image.
                    new ThumbnailTaskGroup(holderGroup, context, contactItem.getId()).execute();
                } else {
                    holderGroup.nameTv.setText("Shared by " + item.getFull_name());
                }
                CursorUtils.close(contactCursor);
            } else {
                holderGroup.nameTv.setText("Shared by " + item.getFull_name());
            }
        } catch (Exception e) {

        }
    }

    /**
     * Called by CursorTreeAdapter with the group cursor positioned on one user. Its shares are the
     * rows whose actor_object_id is the user's source id and whose actor_content_type is
     * "user_user", newest last_updated first.
     */
    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        User userCursor = User.fromCursor(cursor);
        String sharedToId = String.valueOf(userCursor.getSource_id());
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("actor_object_id")
                .append("=")
                .append("?");

        selectionBuilder.append(" AND ");
        selectionBuilder.append("actor_content_type")
                .append("=")
                .append("?");
        String selection = selectionBuilder.toString();
        String[] selectionArgs = new String[]{
                sharedToId,
                "user_user"
        };
        // The query goes through the stored constructor context rather than any context passed in.
        // The latest result is also kept in childrenCursor.
        childrenCursor = ctx.getContentResolver().query(Share.CONTENT_URI, null,
                selection, selectionArgs, "last_updated DESC ");
        return childrenCursor;
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Inflated with a null parent, so the list attaches the view itself. The holder set as the
        // tag lets bindChildView skip repeated findViewById calls.
        View view = mInflator.inflate(R.layout.fragment_shareio_tree_child_listui, null);
        ViewHolderChild holder = new ViewHolderChild();
        holder.nameTv = (TextView) view.findViewById(R.id.textView_shared_name);
        holder.phoneTv = (TextView) view.findViewById(R.id.textView_shared_phone);
        holder.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
        holder.imgButtonRound = (RoundedImageView) view.findViewById(R.id.contact_icon);
        view.setTag(holder);
        return view;
    }

    /**
     * Built the same way as a child row, with the group layout and a ViewHolderGroup as the view
     * tag.
     */
    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = mInflator.inflate(R.layout.fragment_shareio_tree_group_listui, null);
        ViewHolderGroup holderGroup = new ViewHolderGroup();
        holderGroup.nameTv = (TextView) view.findViewById(R.id.textView_sharedby);
        holderGroup.imgButtonRound = (RoundedImageView) view.findViewById(R.id.image_button);
        holderGroup.toggle = (ImageView) view.findViewById(R.id.iv_toggle);
        holderGroup.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
        holderGroup.layHolder = (RelativeLayout) view.findViewById(R.id.lay_holder);
        view.setTag(holderGroup);
        return view;
    }

    /**
     * Caches one child row's views; the image view's own tag carries the contact id checked by
     * ThumbnailTaskChild.
     */
    public static class ViewHolderChild {
        public TextView nameTv;
        public TextView phoneTv;
        public TextView dateTv;
        RoundedImageView imgButtonRound;

    }

    /**
     * Besides cached views, holds the group's cursor position and expanded flag, which
     * bindGroupView rewrites on every bind for the header click listener.
     */
    public static class ViewHolderGroup {
        public TextView nameTv;
        public TextView dateTv;
        RoundedImageView imgButtonRound;
        ImageView toggle;
        int position;
        RelativeLayout layHolder;
        boolean status;
    }

    /**
     * Keeps the first bitmap stored under a key: a later call with the same key and a different
     * bitmap changes nothing.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }


    /**
     * Loads a header thumbnail for a local contact id. doInBackground runs off the main thread and
     * onPostExecute applies the result on it.
     */
    private class ThumbnailTaskGroup extends AsyncTask<Void, Void, Bitmap> {
        ViewHolderGroup holder;
        Context context;
        long resId;

        public ThumbnailTaskGroup(ViewHolderGroup hol, Context ctx, long res) {
            holder = hol;
            context = ctx;
            resId = res;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A null result means no photo row, no cached bitmap and no decodable file. The header
            // then shows the blank oval background.
            if (bitmap != null) {
                holder.imgButtonRound.setImageBitmap(bitmap);
            } else {
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.oval_blank_pic);
            }
        }

        /**
         * Reads the first photo row for the contact and tries the shared cache by photo identifier
         * before decoding from disk. The decoded bitmap is returned without being stored in the
         * cache here.
         */
        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("ThumbnailTask", "Working on images");
            Bitmap bitmap = null;
            String photoSelID = Photo.RESOURCE_ID + "=?";
            String[] selectionArgs = new String[]{
                    String.valueOf(resId)
            };
            Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
            if (CursorUtils.hasValue(photoCursor)) {
                Photo dataPhoto = Photo.fromCursor(photoCursor);
                String photo_id = dataPhoto.getPhoto_identifier();
                bitmap = getBitmapFromMemCache(photo_id);
                if (bitmap == null) {
                    bitmap = getImageExternal(dataPhoto.getThumbLink());
                }
            }
            CursorUtils.close(photoCursor);
            return bitmap;
        }
    }

    /**
     * Same loading steps as ThumbnailTaskGroup, but for child rows, whose views are recycled while
     * tasks are still running.
     */
    private class ThumbnailTaskChild extends AsyncTask<Void, Void, Bitmap> {
        ViewHolderChild holder;
        Context context;
        long resId;

        public ThumbnailTaskChild(ViewHolderChild hol, Context ctx, long res) {
            holder = hol;
            context = ctx;
            resId = res;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // resId is boxed to Long so it compares equal to the Long set as the view tag during
            // binding. A null tag or another contact's id means the row has been rebound, so the
            // stale bitmap is discarded.
            if (!Long.valueOf(resId).equals(holder.imgButtonRound.getTag())) {
                return;
            }
            if (bitmap != null) {
                holder.imgButtonRound.setImageBitmap(bitmap);
            } else {
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.oval_blank_pic);

            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("ThumbnailTask", "Working on images");
            Bitmap bitmap = null;
            String photoSelID = Photo.RESOURCE_ID + "=?";
            String[] selectionArgs = new String[]{
                    String.valueOf(resId)
            };
            Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
            if (CursorUtils.hasValue(photoCursor)) {
                Photo dataPhoto = Photo.fromCursor(photoCursor);
                String photo_id = dataPhoto.getPhoto_identifier();
                bitmap = getBitmapFromMemCache(photo_id);
                if (bitmap == null) {
                    bitmap = getImageExternal(dataPhoto.getThumbLink());
                }
            }
            CursorUtils.close(photoCursor);
            return bitmap;
        }
    }

    /**
     * Decodes the whole file at full size with default options. BitmapFactory returns null when
     * the file is missing or cannot be decoded, and the callers show the blank oval in that case.
     */
    private Bitmap getImageExternal(String pathname) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);
        return bitmap;
    }

    /**
     * Returns the constructor context, which the child click listeners use to build and start
     * their intents.
     */
    public Context getContext() {
        return ctx;
    }
}
