/*
 * Backs a contact list from a cursor and inserts an alphabet header row before the first contact
 * of each letter, so list positions are mapped to cursor rows around those headers. An
 * AlphabetIndexer over the "fn" column gives each row a section number. initiateSectionIndexer
 * then records, for each section in use, its order among the used sections (its offset) and its
 * header's list position (first row plus offset). getCount, getItem, getView, getItemViewType and
 * the SectionIndexer methods all translate positions through these maps, which reflect the cursor
 * only as of the last rebuild. Rows show a name, a user marker, a phone or e-mail looked up per
 * row, and a mark icon for contact ids held in mSelection_checkbox.
 */
package com.pelroza.adapters.general;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class ContactSelectionCursorAdapter extends CursorAdapter implements
        SectionIndexer {

    /**
     * Bitmap cache obtained from BigBangFactory; ThumbnailTask reads it by photo identifier.
     */
    private LruCache<String, Bitmap> mMemoryCache;

    private static final int TYPE_COUNT = 2;

    public static final int TYPE_NORMAL = 0, TYPE_HEADER = 1;

    /**
     * Maps a section number to the list position of that section's header row; being a TreeMap,
     * its keys iterate in ascending section order, which the offset numbering relies on.
     */
    private Map<Integer, Integer> sectionToPosition;

    /**
     * Maps a section number to how many headers come before it; a list position minus this offset
     * minus one gives the cursor row.
     */
    private Map<Integer, Integer> sectionToOffset;

    /**
     * Used section numbers in ascending order; entry i is the section whose offset is i, and the
     * list's size is the number of header rows.
     */
    private ArrayList<Integer> usedSectionNumbers;

    private AlphabetIndexer indexer;

    HashMap<Integer, Bitmap> foundBitmap = new HashMap<Integer, Bitmap>();

    /**
     * Contact ids (the "uid" column) that get the mark icon in bindView and ThumbnailTask; only
     * the keys are read here.
     */
    public HashMap<Long, Long> mSelection_checkbox = new HashMap<Long, Long>();

    private LayoutInflater mInflater;
    private Context context;
    public static View childItemView;
    /**
     * Checked state by list position, kept apart from mSelection_checkbox; a missing key counts as
     * unchecked.
     */
    public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
    public int PositionSelected = 0;
    boolean isUserOnly = false;

    public ContactSelectionCursorAdapter(Context context, Cursor cursor,
                                         int flag) {
        super(context, cursor, 0);
        // A flag of 1 sets isUserOnly; any other value clears it.
        if (flag == 1) {
            isUserOnly = true;
        } else
            isUserOnly = false;
        this.context = context;
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMemoryCache = BigBangFactory.getInstance(context).getLru();
        sectionToPosition = new TreeMap<Integer, Integer>();
        sectionToOffset = new HashMap<Integer, Integer>();

        initiateSectionIndexer();

        // super.getCount() is the raw cursor row count, without headers. Walking rows from last to
        // first leaves each section mapped to its lowest row, e.g. rows 0–2 under A and rows 3–4
        // under C give A→0, C→3.
        int count = super.getCount();
        for (int i = count - 1; i >= 0; i--) {
            sectionToPosition.put(indexer.getSectionForPosition(i), i);
        }
        int i = 0;

        usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet()
                .size());
        // Offsets follow ascending section order: A gets 0, C gets 1.
        for (Integer section : sectionToPosition.keySet()) {
            sectionToOffset.put(section, i);
            usedSectionNumbers.add(i, section);
            i++;
        }
        // Adding each offset turns a first row into its header's list position: A→0 and C→3+1=4,
        // giving header A at 0, rows 0–2 at 1–3, header C at 4 and rows 3–4 at 5–6.
        for (Integer section : sectionToPosition.keySet()) {
            sectionToPosition.put(
                    section,
                    sectionToPosition.get(section)
                            + sectionToOffset.get(section));
        }
    }

    public int getPositionSelected() {
        return PositionSelected;
    }

    public void setPositionSelected(int _positionSelected) {
        PositionSelected = _positionSelected;
    }

    public void setNewSelection(int position, boolean value) {
        mSelection.put(position, value);
        notifyDataSetChanged();
    }

    public boolean isPositionChecked(int position) {
        Boolean result = mSelection.get(position);
        return result == null ? false : result;
    }

    /**
     * The key set is the map's live view and also holds positions stored as false.
     */
    public Set<Integer> getCurrentCheckedPosition() {
        return mSelection.keySet();
    }

    public void removeSelection(int position) {
        mSelection.remove(position);
        notifyDataSetChanged();
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    public AlphabetIndexer getIndexer() {
        return getIndexer(false);
    }

    /**
     * Builds the indexer over the "fn" column only when none exists or reCreate is set, and
     * returns null while there is no cursor. Section numbers index into the alphabet string, so 1
     * is A.
     */
    public AlphabetIndexer getIndexer(boolean reCreate) {
        Cursor c = getCursor();
        if ((indexer == null || reCreate) && c != null) {
            indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("fn"),
                    " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        return indexer;
    }

    /**
     * The next getIndexer call then builds a new indexer from the current cursor.
     */
    public void destroyIndexer() {
        if (indexer != null) {
            indexer = null;
        }
    }

    public void initiateSectionIndexer() {
        initiateSectionIndexer(false);
    }

    /**
     * Rebuilds the header maps from the current cursor in one pass, assigning each section's
     * offset and adding it to the section's first row as the section is reached. The maps are left
     * untouched when there is no cursor.
     */
    public void initiateSectionIndexer(boolean reCreate) {
        int count = super.getCount();

        if (reCreate) {
            destroyIndexer();
        }

        if (getIndexer(reCreate) != null) {
            // sectionToPosition is emptied only when an earlier pass left offsets; sectionToOffset
            // is overwritten key by key rather than cleared.
            if (sectionToOffset.size() > 0) {
                sectionToPosition.clear();
            }

            for (int i = count - 1; i >= 0; i--) {
                sectionToPosition.put(indexer.getSectionForPosition(i), i);
            }

            int i = 0;

            usedSectionNumbers = new ArrayList<Integer>(sectionToPosition
                    .keySet().size());
            for (Integer section : sectionToPosition.keySet()) {
                sectionToOffset.put(section, i);
                usedSectionNumbers.add(i, section);
                sectionToPosition.put(section, sectionToPosition.get(section)
                        + sectionToOffset.get(section));
                i++;
            }
        }
    }

    @Override
    public int getCount() {
        // Each used section adds one header row, e.g. 5 rows in sections A and C give 7. An empty
        // cursor gives 0 even if sections were recorded earlier.
        return super.getCount() != 0 ? super.getCount() + usedSectionNumbers.size() : 0;
    }

    @Override
    public Object getItem(int position) {

        // Header positions have no backing row and return null. For a row, e.g. position 5 in
        // section C (offset 1), cursor row 5−1−1=3 is read.
        if (getItemViewType(position) == 0)
            return super.getItem(position
                    - sectionToOffset.get(getSectionForPosition(position)) - 1);
        else
            return null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        if (!sectionToOffset.containsKey(sectionIndex)) {
            int i = 0;

            // find the first used section after the requested one
            int maxLength = usedSectionNumbers.size();
            while ((i < maxLength)
                    && (sectionIndex > usedSectionNumbers.get(i))) {
                i++;
            }

            if (i == maxLength) {
                return getCount();
            }
            int position = indexer
                    .getPositionForSection(usedSectionNumbers.get(i));
            return position + sectionToOffset.get(usedSectionNumbers.get(i));
        }

        int position = indexer.getPositionForSection(sectionIndex);
        return position + sectionToOffset.get(sectionIndex);
    }

    @Override
    public int getSectionForPosition(int position) {
        int intPosition = 0;
        try {
            int i = 0;
            int maxLength = usedSectionNumbers.size();
            while ((i < maxLength)
                    && (position >= sectionToPosition.get(usedSectionNumbers
                    .get(i)))) {
                i++;
            }

            intPosition = usedSectionNumbers.get(i - 1);
        } catch (ArrayIndexOutOfBoundsException ae) {
            ae.printStackTrace();
        }

        return intPosition;
    }

    @Override
    public Object[] getSections() {
        // Header rows take their labels from these indexer sections.
        return getIndexer() == null ? null : indexer.getSections();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it equals the header position of the section it
        // falls in.
        if (position == getPositionForSection(getSectionForPosition(position))) {
            return TYPE_HEADER;
        }
        return TYPE_NORMAL;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View layout;
        int type = getItemViewType(position);
        switch (type) {
            // For Section
            case TYPE_HEADER:
                if (convertView == null) {
                    layout = mInflater.inflate(
                            R.layout.fragment_contactlist_listui_parent, parent,
                            false);
                } else {
                    layout = convertView;
                }
                TextView index = (TextView) layout
                        .findViewById(R.id.listtvSort);
                // Header text is the indexer's label for this position's section.
                index.setText((String) getSections()[getSectionForPosition(position)]);
                break;

            // A new row view is inflated here without a ViewHolder tag, and control falls through
            // to default so CursorAdapter binds it. This is why bindView builds the holder when
            // the tag is missing.
            case TYPE_NORMAL:
                if (convertView == null) {
                    convertView = mInflater.inflate(
                            R.layout.fragment_share_people_discovery_listui, parent,
                            false);
                }

            default:
                try {
                    // Converts to a cursor row by removing the section's offset and its own
                    // header, as getItem does.
                    layout = super.getView(
                            position
                                    - sectionToOffset
                                    .get(getSectionForPosition(position))
                                    - 1, convertView, parent);
                } catch (Exception e) {
                    // If the mapped row fails, the adapter is refreshed and the raw list position
                    // is tried as a cursor row.
                    notifyDataSetChanged();
                    layout = super
                            .getView(position, convertView,
                                    parent);
                }
        }
        return layout;
    }

    /**
     * position records the cursor row last bound; the async tasks compare it to tell whether the
     * view has since been reused for another row.
     */
    public static class ViewHolder {
        ImageView imgButton;
        RelativeLayout layout_parent;
        TextView phoneTv;
        TextView tvName;
        Button ivUser;

        int position;
    }

    /**
     * Looks up the row's child views once so binding can reuse them through the view tag.
     */
    public ViewHolder findView(View view) {
        ViewHolder holder = new ViewHolder();
        holder.imgButton = (ImageView) view.findViewById(R.id.image_button);
        holder.layout_parent = (RelativeLayout) view
                .findViewById(R.id.lay_parent);
        holder.phoneTv = (TextView) view.findViewById(R.id.tv_phone);
        holder.tvName = (TextView) view.findViewById(R.id.tv_name);
        holder.ivUser = (Button) view.findViewById(R.id.button_user);

        return holder;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        RelativeLayout view = (RelativeLayout) inflater.inflate(
                R.layout.fragment_share_people_discovery_listui, parent, false);
        ViewHolder holder = findView(view);
        view.setTag(holder);
        return view;
    }

    /**
     * indicate that the contact has been checked
     */
    public static void markSelected(Context context, ViewHolder holder) {
        // Starts the to_middle animation on the image and shows the mark icon; any exception is
        // swallowed.
        try {
            Animation animationOut = AnimationUtils.loadAnimation(context,
                    R.anim.to_middle);
            AnimationUtils.loadAnimation(context,
                    R.anim.from_middle);
            holder.imgButton.startAnimation(animationOut);
            holder.imgButton.setImageResource(R.drawable.mark_icon);
        } catch (Exception e) {
        }
    }

    /**
     * indicate the contact is deselect, so clear out animation and image view
     * to null
     */
    public static void deselect(Context context, ViewHolder holder) {
        // Replaces any running animation with from_middle and clears the image; any exception is
        // swallowed.
        try {
            AnimationUtils.loadAnimation(context,
                    R.anim.to_middle);
            Animation animationIn = AnimationUtils.loadAnimation(context,
                    R.anim.from_middle);
            holder.imgButton.invalidate();
            holder.imgButton.clearAnimation();
            holder.imgButton.setAnimation(animationIn);
            holder.imgButton.startAnimation(animationIn);
            holder.imgButton.setImageBitmap(null);
        } catch (Exception e) {
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        ViewHolder holder = (ViewHolder) view.getTag();

        // Rows inflated in getView carry no tag, so the holder is built from the view here.
        if (holder == null) {
            holder = findView(view);
        }

        // This is the cursor position, not the list position, which also counts headers.
        holder.position = cursor.getPosition();

        final long resId = cursor.getLong(cursor.getColumnIndex("uid"));

        String namest = cursor.getString(cursor.getColumnIndex("fn"));

        holder.tvName.setText(namest);

        long checkUserOnly = cursor.getLong(cursor
                .getColumnIndex("user_source_id"));

        // The user button is shown only when user_source_id is positive; 0 or a negative value
        // hides it.
        if (checkUserOnly > 0) {
            holder.ivUser.setVisibility(View.VISIBLE);
        } else {
            holder.ivUser.setVisibility(View.GONE);
        }

        // The phone or e-mail is queried synchronously on every bind.
        holder.phoneTv.setText(getPhoneOrEmail(resId));

        // The mark is keyed by the contact's uid, so it follows the contact rather than the list
        // position.
        if (mSelection_checkbox.containsKey(resId)) {
            holder.imgButton.setImageResource(R.drawable.mark_icon);
        } else {
            holder.imgButton.setImageBitmap(null);
        }

    }

    /**
     * Returns the contact's telephone number, or its e-mail when it has no
     * telephone number, or an empty string.
     */
    public String getPhoneOrEmail(long resId) {
        String telephoneValue = "";
        String teleSelID = Telephone.RESOURCE_ID + "=?";
        String[] selectionArgs = {String.valueOf(resId)};
        Cursor telephoneCursor = context.getContentResolver().query(
                Telephone.CONTENT_URI, new String[]{Telephone.VALUE},
                teleSelID, selectionArgs, null);

        if (CursorUtils.hasValue(telephoneCursor)) {
            telephoneValue = telephoneCursor.getString(1);
        } else {
            // The first cursor is closed before the variable is reused; the close after the
            // branches covers whichever cursor is then held.
            CursorUtils.close(telephoneCursor);
            telephoneCursor = context.getContentResolver().query(
                    Email.CONTENT_URI, new String[]{Email.DATA},
                    teleSelID, selectionArgs, null);
            if (CursorUtils.hasValue(telephoneCursor)) {
                telephoneValue = telephoneCursor.getString(1);
            }
        }
        CursorUtils.close(telephoneCursor);
        return telephoneValue;
    }

    /**
     * Background form of the phone-then-e-mail lookup, using Telephone.fromCursor and
     * Email.getEmailByID.
     */
    private class TelephoneTask extends AsyncTask<Void, Void, String> {

        ViewHolder holder;
        Context context;
        long resId;
        View rowView;
        int position = 0;

        public TelephoneTask(ViewHolder hol, Context ctx, long res, View v,
                             int position) {
            if (!isCancelled()) {
                holder = hol;
                context = ctx;
                resId = res;
                rowView = v;
                this.position = position;
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            String telephoneValue = "";
            String teleSelID = Telephone.RESOURCE_ID + "=?";
            String[] selectionArgs = {String.valueOf(resId)};
            Cursor telephoneCursor = Telephone.query(context,
                    Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);

            if (CursorUtils.hasValue(telephoneCursor)) {
                Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
                telephoneValue = dataPhone.getValue();
            }
            CursorUtils.close(telephoneCursor);

            if (telephoneValue.length() == 0) {
                telephoneValue = Email.getEmailByID(context, resId);
            }
            return telephoneValue;
        }

        @Override
        protected void onPostExecute(String s) {

            super.onPostExecute(s);

            // Text is set only if the holder still shows the cursor row the task started for, so a
            // recycled view does not get another contact's number.
            if (holder.position == position) {
                holder.phoneTv.setText(s);
            }

        }

    }

    /**
     * AsyncTask is used to getting thumbnail picture.
     *
     * @see AsyncTask
     */

    private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        Context context;
        long resId;
        ViewHolder holder;
        int position;
        long uId;

        public ThumbnailTask(ViewHolder hol, Context ctx, long res,
                             int position, long uId) {
            holder = hol;
            context = ctx;
            resId = res;
            this.position = position;
            this.uId = uId;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {

            Bitmap bm = null;
            // When the holder has already been rebound to another row, the query is skipped and
            // null is returned.
            if (holder.position == position) {
                String photoSelID = Photo.RESOURCE_ID + "=?";
                String[] selectionArgs = {String.valueOf(resId)};
                Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI,
                        null, photoSelID, selectionArgs, null);
                Photo dataPhoto = null;
                if (CursorUtils.hasValue(photoCursor)) {
                    dataPhoto = Photo.fromCursor(photoCursor);
                    String photo_id = dataPhoto.getPhoto_identifier();
                    // The cache is checked by photo identifier first; otherwise the thumbnail file
                    // is decoded. The decoded bitmap is not added to the cache here.
                    bm = getBitmapFromMemCache(photo_id);
                    if (bm == null) {
                        bm = getImageExternal(dataPhoto.getThumbLink());
                    }
                }
                CursorUtils.close(photoCursor);
            }

            return bm;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {

            // Contacts whose uId is selected get the check mark and a gray background whatever the
            // bitmap is. Others get the bitmap, or a blank oval when it is null, on a white
            // background.
            if (mSelection_checkbox.containsKey(uId)) {
                holder.imgButton.setImageResource(R.drawable.check_mark_icon);
                holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);

            } else {
                if (bitmap != null) {
                    holder.imgButton.setImageBitmap(bitmap);
                    holder.imgButton.setTag(bitmap);
                } else {
                    holder.imgButton.setTag(null);
                    holder.imgButton.setImageBitmap(null);
                    holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
                }
                holder.layout_parent.setBackgroundResource(R.color.whitecolor);
            }

        }
    }

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // The first bitmap stored for a key is kept; later bitmaps for the same key are dropped.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    private Bitmap getImageExternal(String thumbnailLink) {
        BitmapFactory.Options bmo = new BitmapFactory.Options();
        // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded.
        Bitmap bm = BitmapFactory.decodeFile(thumbnailLink, bmo);
        return bm;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected, which is also why areAllItemsEnabled returns
        // false.
        return (getItemViewType(position) != TYPE_HEADER);
    }

}
