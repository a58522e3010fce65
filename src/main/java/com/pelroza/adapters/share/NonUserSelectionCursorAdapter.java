/*
 * Binds contacts from a cursor into rows that show a name, the first phone number and a photo,
 * with a button that shares text with that contact through another app. CursorAdapter calls
 * bindView for each row. bindView reads the contact from the current cursor row, runs separate
 * content-resolver queries on the contact id for telephones and photos, and wires the button. A
 * click queries phones and emails again, builds an ACTION_SEND intent addressed to them and starts
 * it. The share text includes sharedDataString, which must be set before rows are bound for it to
 * appear. Selection state lives in mSelection, keyed by list position, and each change made
 * through the setter or remover redraws the list.
 */
package com.pelroza.adapters.share;

import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class NonUserSelectionCursorAdapter extends CursorAdapter {

    public HashMap<Long, Long> mSelection_checkbox = new HashMap<Long, Long>();

    /**
     * Maps a row position to its checked flag. Only positions that were set appear as keys, so a
     * missing key reads as unchecked in isPositionChecked.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    private Map<Integer, Integer> sectionToPosition;
    private Map<Integer, Integer> sectionToOffset;
    private ArrayList<Integer> usedSectionNumbers;
    public static final int TYPE_NORMAL = 0;
    public static final int TYPE_HEADER = 1;
    private static final int TYPE_COUNT = 2;
    private AlphabetIndexer indexer;
    public static View childItemView;
    public int PositionSelected = 0;
    public String sharedDataString=null;

    public int getPositionSelected() {
        return PositionSelected;
    }

    public void setPositionSelected(int positionSelected) {
        PositionSelected = positionSelected;
    }

    /**
     * Calls notifyDataSetChanged after storing so visible rows redraw with the new state. A second
     * call for the same position overwrites the earlier value.
     */
    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * Returns the map's live key set, so it also holds positions stored as false and changes as
     * selections are added or removed.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    /**
     * Removing the key puts the position back to the unchecked default.
     */
    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    private Context context;

    private LayoutInflater mInflater;

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * The inflater comes from the context given here, and the bitmap cache is taken from the
     * factory rather than created per adapter.
     */
    public NonUserSelectionCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMemoryCache = BigBangFactory.getInstance(context).getLru();


    }

    private LruCache<String, Bitmap> mMemoryCache;

    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    /**
     * Every position is a normal row, so the header type never occurs here and isEnabled returns
     * true for every position.
     */
    public int getItemViewType(int position) {
        return TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * When no view is recycled, the row layout is inflated here so CursorAdapter.getView gets a
     * non-null view and binds it through bindView instead of calling newView.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        int type = getItemViewType(position);

        if (type == TYPE_NORMAL) {

            if (convertView == null) {
                convertView = mInflater.inflate(
                        R.layout.fragment_share_nonuser_discovery_listui, parent,
                        false);

            }
        }

        return super.getView(position, convertView, parent);

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        final RelativeLayout view;

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (RelativeLayout) inflater.inflate(
                R.layout.fragment_share_nonuser_discovery_listui, parent, false);

        return view;
    }


    /**
     * Runs for every row shown or recycled. Each call issues two queries on the calling thread,
     * for telephones and for photos, both filtered by the id of the contact on the current cursor
     * row.
     */
    public void bindView(final View view, final Context context, Cursor cursor) {

        Contact contact = Contact.fromCursor(cursor);

        final long resId = contact.getId();

        // clauses
        final String teleSelID = Telephone.RESOURCE_ID + "=?";
        final String photoSelID = Photo.RESOURCE_ID + "=?";
        // One argument array serves both selections because both match the same resource id.
        final String[] selectionArgs = new String[]{String.valueOf(resId)};

        ContentResolver resolver = context.getContentResolver();

        // query the data
        String namest = contact.getFn();

        Cursor telephoneCursor = resolver.query(
                Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
        int telCount = telephoneCursor.getCount();
        telephoneCursor.moveToFirst();
        String phonest;
        // Only the first telephone row is shown; with zero rows the label reads no number.
        if (telCount > 0) {
            Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
            phonest = dataPhone.getValue();
        } else {
            phonest = "no number";
        }

        RoundedImageView imgButton = (RoundedImageView) view.findViewById(R.id.image_button);
        imgButton.setBorderWidth(1);
        imgButton.setBorderColor(Color.GRAY);

        Cursor photoCursor = resolver.query(Photo.CONTENT_URI, null,
                photoSelID, selectionArgs, null);
        int photoCount = photoCursor.getCount();
        photoCursor.moveToFirst();

        Bitmap bitmap = null;

        // Looks the photo up in the memory cache by photo identifier first, then decodes the
        // thumbnail file path. Either step may give null.
        if (photoCount > 0) {
            Photo dataPhoto = Photo.fromCursor(photoCursor);
            String photo_id = dataPhoto.getPhoto_identifier();

            bitmap = getBitmapFromMemCache(photo_id);

            if (bitmap == null) {
                bitmap = getImageExternal(dataPhoto.getThumbLink());
            }

        }

        if (bitmap != null) {
            imgButton.setImageBitmap(bitmap);
        }
        else
        {
            // Clearing the bitmap before setting the blank oval background keeps a recycled row
            // from showing the previous contact's picture.
            imgButton.setImageBitmap(null);
            imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
        }

        TextView textView = (TextView) view.findViewById(R.id.listtv);
        textView.setText(namest);
        TextView tvphone = (TextView) view.findViewById(R.id.listtv2);
        tvphone.setText(phonest);


        // The share text is built once at bind time and captured by the listener, so a later
        // setSharedDataString reaches a row only after it is bound again. A null sharedDataString
        // is appended as the text null, because string concatenation converts a null reference
        // that way.
        final StringBuilder offline_share_text = new StringBuilder();

        offline_share_text.append("Shared contact:").append("\n");
        offline_share_text.append(""+getSharedDataString());
        offline_share_text.append("\n").append("Get Yello for Android: The best way to Tag, Share and Manage your contacts.").append("\n\n");
        offline_share_text.append("https://play.google.com/store/apps/details?id=com.example.phonebook");


        Button bt_offline_share=(Button) view.findViewById(R.id.bt_offline_share);
        bt_offline_share.setOnClickListener(new View.OnClickListener() {
            // Phones and emails are queried at click time instead of reusing bindView's results,
            // so the intent gets every number and address of the contact, not only the first
            // phone.
            @Override
            public void onClick(View v)
            {

                final long resourceid_tmp = resId;
                ArrayList<String> emails = new ArrayList<String>();
                ArrayList<String> phones=new ArrayList<String>();

                final String emailSelID = Email.RESOURCE_ID + "=?";
                final String phoneSelID = Telephone.RESOURCE_ID+ "=?";
                final String[] selectionArgs = new String[]{String.valueOf(resourceid_tmp)};

                // Phone query
                Cursor phoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null,
                                phoneSelID, selectionArgs, null);
                if (CursorUtils.hasValue(phoneCursor)) {
                    // Reads rows from the cursor's current position until it passes the last one.
                    for (; !phoneCursor.isAfterLast(); phoneCursor.moveToNext()) {
                        Telephone phoneData = Telephone.fromCursor(phoneCursor);
                        phones.add(phoneData.getValue());
                    }
                }
                CursorUtils.close(phoneCursor);

                // Email query
                Cursor emailCursor = Email.query(context, Email.CONTENT_URI, null,
                        emailSelID, selectionArgs, null);
                if (CursorUtils.hasValue(emailCursor)) {
                    for (; !emailCursor.isAfterLast(); emailCursor.moveToNext()) {
                        Email emailData = Email.fromCursor(emailCursor);
                        emails.add(emailData.getData());
                    }
                }
                CursorUtils.close(emailCursor);

                String[] to_emails;
                if (emails.size() > 0)
                {
                    to_emails = emails.toArray(new String[emails.size()]);
                } else
                {
                    // With no emails, EXTRA_EMAIL still receives a one-element array holding an
                    // empty string.
                    to_emails=new String[]
                            {
                                ""
                            };
                }

                String st="";
                StringBuilder sms_receipient=new StringBuilder();
                if (phones.size()>0)
                {
                    // Phones are joined with a comma and space when the manufacturer is Samsung,
                    // and with a semicolon and space otherwise. For example, numbers 111 and 222
                    // give 111; 222 on other devices.
                    if (Build.MANUFACTURER.equalsIgnoreCase("Samsung"))
                    {
                        sms_receipient.append(phones.get(0));
                        for (int i=1;i<phones.size();i++)
                        {
                            st=phones.get(i);
                            sms_receipient.append(", ").append(st);
                        }
                    } else
                    {
                        sms_receipient.append(phones.get(0));
                        for (int i=1;i<phones.size();i++)
                        {
                            st=phones.get(i);
                            sms_receipient.append("; ").append(st);
                        }
                    }
                }

                final Intent shareLauncher = new Intent(Intent.ACTION_SEND);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity run from the context passed to
                // bindView even when that context is not an Activity.
                shareLauncher.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // The address extra is added only when at least one phone exists.
                if (phones.size()> 0) {
                    shareLauncher.putExtra("address", sms_receipient.toString());
                }
                shareLauncher.setType("text/plain");
                shareLauncher.putExtra(Intent.EXTRA_EMAIL, to_emails);
                shareLauncher.putExtra(Intent.EXTRA_SUBJECT, "Contact shared from Yello");
                shareLauncher.putExtra(Intent.EXTRA_TEXT,offline_share_text.toString());
                // If no app handles a text/plain ACTION_SEND, startActivity throws
                // ActivityNotFoundException and a short toast is shown instead.
                try {
                    context.startActivity(shareLauncher);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(context, "Sorry no chooser installed to invite", Toast.LENGTH_SHORT).show();
                }
            }

        });

        // The bind-time cursors are closed after the listener is wired. The listener opens and
        // closes its own cursors on each click.
        CursorUtils.close(telephoneCursor);
        CursorUtils.close(photoCursor);

    }

    /**
     * Stores only when the key is absent, so the first bitmap stored under a key stays until the
     * cache evicts it.
     */
    public  void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public  Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Decodes the file at full size with default options. BitmapFactory returns null when the file
     * cannot be decoded, which makes bindView show the blank picture.
     */
    private Bitmap getImageExternal(String pathname) {
        Bitmap bitmap;
        BitmapFactory.Options options = new BitmapFactory.Options();
        bitmap = BitmapFactory.decodeFile(pathname, options);

        return bitmap;
    }

    /**
     * Returning false makes the list ask isEnabled for each position.
     */
    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    public String getSharedDataString() {
        return sharedDataString;
    }

    public void setSharedDataString(String sharedDataString) {
        this.sharedDataString = sharedDataString;
    }
}
