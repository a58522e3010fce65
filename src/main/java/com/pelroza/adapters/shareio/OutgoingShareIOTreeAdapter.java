/*
 * Shows outgoing shares as a two-level expandable list: each group row is a User read from the
 * group cursor, and its children are the Share rows sent to that user. For each child the adapter
 * looks up the shared contact, tag or custom list, fills name, phone or member count, date and
 * icon, and wires a click that opens the matching screen. Avatars load in AsyncTasks that check a
 * shared LruCache keyed by photo identifier and otherwise decode the file at the photo's thumb
 * link. Group-row clicks are forwarded to the ClickCallBack, which must be set through setCallBack
 * before any group row is tapped.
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

import com.pelroza.activities.base.CoreContactListActivity;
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
 * CursorTreeAdapter asks getChildrenCursor for a child cursor per group, then inflates rows
 * through the new*View methods and fills them in the bind*View methods.
 */
public class OutgoingShareIOTreeAdapter extends CursorTreeAdapter {
    RoundedImageView image_sharedby;
    Context ctx;
    /**
     * Overwritten by every getChildrenCursor call, so it only ever refers to the cursor of the
     * group queried last.
     */
    Cursor childrenCursor;
    LayoutInflater mInflator;
    Boolean childDivider;
    ExpandableListView exp_list;
    Boolean endpoint;
    int expandedGrupId = -1;
    public long resId;
    /**
     * Obtained from the BigBangFactory singleton, so the entries are shared with any other code
     * using that factory's cache.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    public long getResId() {
        return resId;
    }

    public void setResId(long resId) {
        this.resId = resId;
    }
    /**
     * Stays null until setCallBack runs; the group-row listener calls it without a check.
     */
    ClickCallBack callBack = null;

    public void setCallBack(ClickCallBack callBack) {
        this.callBack = callBack;
    }

    Boolean toRemove = false;

    ArrayList<Integer> grpPos = new ArrayList<Integer>();

    /**
     * The cursor passed to the base class is the group cursor, whose rows are read as User objects
     * in bindGroupView and getChildrenCursor.
     */
    public OutgoingShareIOTreeAdapter(Cursor cursor, Context context, ExpandableListView exp) {
        super(cursor, context);
        this.ctx = context;
        this.mInflator = LayoutInflater.from(context);
        exp_list = exp;
        this.mMemoryCache = BigBangFactory.getInstance(context).getLru();
    }


    @Override
    protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
        // The tag is the ViewHolderChild stored by newChildView, so views for this method are
        // expected to come from there.
        final ViewHolderChild holder = (ViewHolderChild) view.getTag();
        if ( holder == null) {
            holder.nameTv = (TextView) view.findViewById(R.id.textView_shared_name);
            holder.phoneTv = (TextView) view.findViewById(R.id.textView_shared_phone);
            holder.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
            holder.imgButtonRound = (RoundedImageView) view.findViewById(R.id.contact_icon);

        }

        // getResource_type() must be non-null here. A type matching none of the three branches, or
        // a referenced row that no longer exists, leaves the row with empty text and no click
        // target.
        final Share sharedItem = Share.fromCursor(cursor);
        // Text and the click listener are cleared first because row views are recycled and only a
        // found resource writes new values.
        holder.nameTv.setText("");
        holder.phoneTv.setText("");
        holder.dateTv.setText("");
        view.setOnClickListener(null);
        // Contact shares point at a contact through its uid column; only the first matching row is
        // used.
        if(sharedItem.getResource_type().equals("contact_contact")) {
            String namest ="";

            Contact contact = null;
            final Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, null ,
                    "uid=?",
                    new String[]{String.valueOf(sharedItem.getResource_id())},
                    null);

            if (CursorUtils.hasValue(contactCursor)) {
                contact = Contact.fromCursor(contactCursor);
            }

            CursorUtils.close(contactCursor);
            if (contact != null) {
                // This local shadows the field of the same name and is captured by both the
                // thumbnail task and the click listener.
                final Long resId = contact.getId();
                namest = contact.getFn();

                // Each formatter uses the default locale and time zone; the label is month name,
                // two-digit day, year, then "at" and the time with the AM/PM marker attached
                // without a space.
                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                final String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                final String date_time = (month + " ")+(date_of_month + ", ")+(year_st + ", ")+("at "+ time_st+am_pm);

                // Telephone rows are matched on the contact's local id, not on the uid used above.
                final String teleSelID = Telephone.RESOURCE_ID + "=?";
                final String[] selectionArgs = new String[]{String.valueOf(resId)};

                String phonest = "";

                final Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
                // Only the first telephone row is shown; a contact with no number gets an empty
                // phone line.
                if(CursorUtils.hasValue(telephoneCursor)){
                    final Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
                    phonest = dataPhone.getValue();
                }
                CursorUtils.close(telephoneCursor);

                holder.nameTv.setText(namest);
                // Recycled views may have the phone hidden by a tag or list row
                holder.phoneTv.setVisibility(View.VISIBLE);
                holder.phoneTv.setText(phonest);
                holder.dateTv.setText(date_time);

                // The tag records which contact this view now shows, so ThumbnailTaskChild can
                // drop a result that arrives after the view was rebound.
                holder.imgButtonRound.setTag(resId);
                // The photo lookup and decoding run off the UI thread; the image is set later in
                // onPostExecute.
                new ThumbnailTaskChild(holder,context,resId).execute();
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The contact is identified by its local id under the "uid" extra, with a
                        // flag marking it as opened from the outgoing-share list.
                        Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("uid",resId);
                        intent.putExtra("CONTACT_WHEN_OUTGOING_SHARED",true);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);
                    }
                });
            }
        }
        else if(sharedItem.getResource_type().equals(Tags.TABLE_NAME))
        {
            // For tag shares the resource id is the local _ID of the Tags row.
            long tagid = sharedItem.getResource_id();

            final String selection = Tags._ID + "=?";
            final String[] selArgs = new String[]{String.valueOf(tagid)};
            final Cursor tagCursor = Tags.query(context, Tags.CONTENT_URI, null, selection, selArgs, null);

            Tags tag = null;
            if (CursorUtils.hasValue(tagCursor)) {
                tag = Tags.fromCursor(tagCursor);
            }
            CursorUtils.close(tagCursor);

            if (tag != null) {

                // The count is the number of TagResource rows linked to the tag; an empty or null
                // cursor leaves it at 0, so a tag named Work with three linked rows is shown as
                // "Work (3)".
                final Cursor tagResCursor = TagResource.query(context, TagResource.CONTENT_URI, null, "tagging_id=?", new String[]{String.valueOf(tagid)}, null);
                int count = 0;

                if(CursorUtils.hasValue(tagResCursor)) {
                    count = tagResCursor.getCount();
                }

                CursorUtils.close(tagResCursor);

                String namest = tag.getName() + " (" + String.valueOf(count) + ")";

                holder.nameTv.setText(namest);
                // Tag and list rows have no phone line; the contact branch makes it visible again
                // when the view is reused.
                holder.phoneTv.setVisibility(View.GONE);

                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                final String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                final String date_time = (month + " ")+(date_of_month + ", ")+(year_st + ", ")+("at "+ time_st+am_pm);
                holder.dateTv.setText(date_time);
                // Any bitmap from an earlier contact row is cleared so the background shows.
                holder.imgButtonRound.setTag(null);
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.share_tag_ic);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Intent intent = new Intent(getContext(), CoreContactListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("ENTITY", "Tags");
                        // The tag's local id is what CoreContactListActivity receives under
                        // "tagId", with "ENTITY" set to "Tags".
                        intent.putExtra("tagId", tagid);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);


                    }
                });
            }

        }
        else  if(sharedItem.getResource_type().equals(CustomList.TABLE_NAME))
        {
            // For custom-list shares the resource id is the local _ID of the CustomList row.
            long customListLocalId = sharedItem.getResource_id();
            final String selection = CustomList._ID + "=?";
            final String[] selArgs = new String[]{String.valueOf(customListLocalId)};
            final Cursor customListCursor = CustomList.query(context, CustomList.CONTENT_URI, null, selection, selArgs, null);
            CustomList customListItem = null;
            if (CursorUtils.hasValue(customListCursor)) {
                customListItem = CustomList.fromCursor(customListCursor);
            }
            CursorUtils.close(customListCursor);
            if (customListItem != null)
            {
                // The member count comes from the list's resource-mapping rows, so a list with
                // five mapped resources shows "Name (5)".
                final Cursor customListResourceMappingCursor = CustomListUtils.getResourceMappingForCustomList(context, customListItem.getId());
                int count = 0;
                if(CursorUtils.hasValue(customListResourceMappingCursor)) {
                    count = customListResourceMappingCursor.getCount();
                }
                CursorUtils.close(customListResourceMappingCursor);
                String namest = customListItem.getName() + " (" + String.valueOf(count) + ")";
                holder.nameTv.setText(namest);
                holder.phoneTv.setVisibility(View.GONE);

                String month = new SimpleDateFormat("MMMM").format(sharedItem.getDate_created());
                String date_of_month = new SimpleDateFormat("dd").format(sharedItem.getDate_created());
                String year_st = new SimpleDateFormat("yyyy").format(sharedItem.getDate_created());
                String time_st = new SimpleDateFormat("HH:mm").format(sharedItem.getDate_created());
                final String am_pm = new SimpleDateFormat("aa").format(sharedItem.getDate_created());
                final String date_time = (month + " ")+(date_of_month + ", ")+(year_st + ", ")+("at "+ time_st+am_pm);
                holder.dateTv.setText(date_time);
                holder.imgButtonRound.setTag(null);
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.cx_drawer_list);
                // Copied into a final local so the anonymous listener can capture it.
                final long finalCustomListLocalId = customListLocalId;
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the other two branches, this intent gets no
                        // FLAG_ACTIVITY_CLEAR_TOP before it is passed to IntentUtils.
                        Intent intent = new Intent(getContext(), CustomListDetails.class);
                        intent.putExtra("ENTITY", "CustomList");
                        intent.putExtra("listId", finalCustomListLocalId);
                        intent = IntentUtils.getNavigationIntentWithFlags(intent);
                        getContext().startActivity(intent);


                    }
                });
            }

        }

    }

    @Override
    protected void bindGroupView(View view, final Context context, Cursor cursor, boolean isExpanded) {

        // The tag is the ViewHolderGroup stored by newGroupView.
        final ViewHolderGroup holderGroup=  (ViewHolderGroup) view.getTag();

        if ( holderGroup == null)
        {
            holderGroup.nameTv = (TextView) view.findViewById(R.id.textView_sharedby);
            holderGroup.imgButtonRound = (RoundedImageView) view.findViewById(R.id.image_button);
            holderGroup.toggle=(ImageView) view.findViewById(R.id.iv_toggle);
            holderGroup.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
            holderGroup.layHolder=(RelativeLayout)view.findViewById(R.id.lay_holder);
        }

        User item = User.fromCursor(cursor);

        // The toggle shows the down arrow while the group is expanded and the up arrow while it is
        // collapsed.
        if (isExpanded)
           holderGroup.toggle.setImageResource(R.drawable.merge_list_down);
        else
            holderGroup.toggle.setImageResource(R.drawable.merge_list_up);

        // Position and expanded state are saved on the holder, and the listener reads them when
        // clicked, so a click reports the values from the most recent bind of this view.
        holderGroup.position=cursor.getPosition();
        holderGroup.status=isExpanded;
        holderGroup.layHolder.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The callback receives the group position and whether it was expanded at bind
                // time and decides itself whether to expand or collapse.
                callBack.onClickCallBack(holderGroup.position,holderGroup.status );

            }
        });

        // The avatar is reset before any lookup so a recycled view does not keep the previous
        // user's picture.
        holderGroup.imgButtonRound.setImageBitmap(null);
        holderGroup.imgButtonRound.setBackgroundResource(R.drawable.oval_blank_pic);
        // Any exception in the name or avatar lookup is caught and ignored, so the row keeps the
        // name text it had before.
        try {
            // A positive user_source_id links the user to a local contact through that contact's
            // user_source_id column; zero or a negative value falls back to the user's full name.
            if (item.getUser_source_id() > 0) {

                final Cursor contactCursor = Contact.query(context, Contact.CONTENT_URI, null, "user_source_id =? ",
                        new String[]{String.valueOf(item.getUser_source_id())}, null);
                if (CursorUtils.hasValue(contactCursor)) {
                    Contact contactItem = Contact.fromCursor(contactCursor);
                    holderGroup.nameTv.setText("Shared with " +contactItem.getFn() );
                    // The avatar is loaded only when a matching contact exists; otherwise the
                    // blank avatar set above stays.
                    new ThumbnailTaskGroup(holderGroup, context,contactItem.getId()).execute();
                } else {

                    holderGroup.nameTv.setText("Shared with " + item.getFull_name());
                }
                CursorUtils.close(contactCursor);
            } else {
                holderGroup.nameTv.setText("Shared with " + item.getFull_name());
            }
        }
        catch (Exception e)
        {

        }
    }

    @Override
    protected Cursor getChildrenCursor(Cursor cursor) {
        // The group row's source_id, not its local id, identifies the recipient in the Share
        // table.
        final User userCursor = User.fromCursor(cursor);
        final String sharedToId = String.valueOf(userCursor.getSource_id());
        StringBuilder selectionBuilder = new StringBuilder();
        selectionBuilder.append("recipient_object_id").append("=").append("?");
        selectionBuilder.append(" AND ");
        selectionBuilder.append("recipient_content_type").append("=").append("?");
        String selection = selectionBuilder.toString();

        // Only shares whose recipient type is "user_user" and whose recipient id matches this user
        // are listed, newest last_updated first.
        final String[] selectionArgs = new String[]{sharedToId, "user_user"};
        // Unlike the other lookups here, this query goes straight through the ContentResolver of
        // the context given to the constructor.
        childrenCursor = ctx.getContentResolver().query(Share.CONTENT_URI, null, selection, selectionArgs, "last_updated DESC ");
        return childrenCursor;
    }

    @Override
    protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        // Inflating with a null parent means layout parameters on the layout's root element are
        // not applied.
        View view = mInflator.inflate(R.layout.fragment_shareio_tree_child_listui,null);
        final ViewHolderChild holder = new ViewHolderChild();
        holder.nameTv = (TextView) view.findViewById(R.id.textView_shared_name);
        holder.phoneTv = (TextView) view.findViewById(R.id.textView_shared_phone);
        holder.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
        holder.imgButtonRound = (RoundedImageView) view.findViewById(R.id.contact_icon);
        // Storing the holder as the tag lets bindChildView reuse the view lookups instead of
        // calling findViewById on each bind.
        view.setTag(holder);
        return view;
    }

    @Override
    protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
        View view = mInflator.inflate(R.layout.fragment_shareio_tree_group_listui,null);
        final ViewHolderGroup holderGroup = new ViewHolderGroup();

        holderGroup.nameTv = (TextView) view.findViewById(R.id.textView_sharedby);
        holderGroup.imgButtonRound = (RoundedImageView) view.findViewById(R.id.image_button);
        holderGroup.toggle=(ImageView) view.findViewById(R.id.iv_toggle);
        holderGroup.dateTv = (TextView) view.findViewById(R.id.textView_shared_datetime);
        holderGroup.layHolder=(RelativeLayout)view.findViewById(R.id.lay_holder);
        view.setTag(holderGroup);
        return view;
    }

    /**
     * Besides the cached views, position and status are rewritten on every bind and read by the
     * row's click listener.
     */
    public static class ViewHolderGroup {
        public TextView nameTv;
        public TextView dateTv;
        RoundedImageView imgButtonRound;
        ImageView toggle;
        RelativeLayout layHolder;
        int position;
       boolean status;

    }

    /**
     * imgButtonRound's own tag carries the id of the contact shown, or null for tag and
     * custom-list rows.
     */
    public static class ViewHolderChild {

        public TextView nameTv;
        public TextView dateTv;
        RoundedImageView imgButtonRound;
        public TextView phoneTv;
    }

    /**
     * An existing entry for the key is never replaced; the bitmap is stored only when the cache
     * has nothing for that key.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Called from the thumbnail tasks' background threads; LruCache synchronizes its own access.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Loads the avatar for a group row from the contact's first Photo row; a cache miss is decoded
     * from the file but not added to the cache.
     */
    private class ThumbnailTaskGroup extends AsyncTask<Void, Void, Bitmap> {

        long resId;
        Context context;
        ViewHolderGroup holder;

        public ThumbnailTaskGroup(ViewHolderGroup hol, Context ctx, long res){
            this.holder =hol;
            this.context = ctx;
            this.resId = res;
        }

        /**
         * Runs on the UI thread; a null result, whether from no photo row or a failed decode,
         * restores the blank oval avatar.
         */
        protected void onPostExecute(Bitmap bitmap){
            if(bitmap != null){
                holder.imgButtonRound.setImageBitmap(bitmap);
            }
            else{
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.oval_blank_pic);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("ThumbnailTask", "Working on images");
            Bitmap bitmap=null;
            final String photoSelID = Photo.RESOURCE_ID + "=?";
            final String[] selectionArgs = new String[]{String.valueOf(resId)};

            final Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
            if(CursorUtils.hasValue(photoCursor)){
                final Photo dataPhoto = Photo.fromCursor(photoCursor);
                String photo_id = dataPhoto.getPhoto_identifier();
                // The cache key is the photo identifier, not the contact id, so contacts sharing a
                // photo identifier share a cached bitmap.
                bitmap = getBitmapFromMemCache(photo_id);
                if(bitmap == null){
                    bitmap = getImageExternal(dataPhoto.getThumbLink());
                }
            }
            CursorUtils.close(photoCursor);
            return  bitmap;
        }

    }

    /**
     * Same lookup as ThumbnailTaskGroup, for child rows, with a check that the target view still
     * shows the same contact.
     */
    private class ThumbnailTaskChild extends AsyncTask<Void, Void, Bitmap> {

        long resId;
        Context context;
        ViewHolderChild holder;
        public ThumbnailTaskChild(ViewHolderChild hol, Context ctx, long res){
            this.holder =hol;
            this.context = ctx;
            this.resId = res;
        }

        protected void onPostExecute(Bitmap bitmap){
            // If the view was rebound before the task finished, its tag no longer matches and the
            // result is dropped; for example a task started for contact 7 on a view now tagged 9,
            // or tagged null by a tag row, returns here.
            if (!Long.valueOf(resId).equals(holder.imgButtonRound.getTag())) {
                return;
            }
            if(bitmap != null){
                holder.imgButtonRound.setImageBitmap(bitmap);
            }
            else{
                holder.imgButtonRound.setImageBitmap(null);
                holder.imgButtonRound.setBackgroundResource(R.drawable.oval_blank_pic);
            }
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.d("ThumbnailTask", "Working on images");
            Bitmap bitmap=null;
            final String photoSelID = Photo.RESOURCE_ID + "=?";
            final String[] selectionArgs = new String[]{String.valueOf(resId)};


            final Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
            if(CursorUtils.hasValue(photoCursor)){
                final Photo dataPhoto = Photo.fromCursor(photoCursor);
                String photo_id = dataPhoto.getPhoto_identifier();

                // Checks the shared cache by photo identifier before decoding; a decoded bitmap is
                // not written back here.
                bitmap = getBitmapFromMemCache(photo_id);
                if(bitmap == null){

                    bitmap = getImageExternal(dataPhoto.getThumbLink());

                }
            }

            CursorUtils.close(photoCursor);
            return  bitmap;
        }

    }

    /**
     * Decodes the whole file with default options and no downsampling; BitmapFactory.decodeFile
     * returns null when the file is missing or cannot be decoded.
     */
    private Bitmap getImageExternal(String pathname){
        Bitmap bitmap;
        final BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(pathname, options);
        return bitmap;
    }

    /**
     * Returns the constructor's context, which the click listeners use to build and start their
     * intents.
     */
    public Context getContext() {
        return ctx;
    }

}
