/*
 * Feeds a ListView of contacts from a database cursor and inserts one letter header row before
 * each group of contacts whose "fn" column starts with the same letter. Each row offers selection,
 * call, SMS, share and details actions. An AlphabetIndexer over the cursor drives the maps built
 * in initiateSectionIndexer. getCount, getItem, getItemViewType, getView and the SectionIndexer
 * methods use those maps to convert between list positions, which include headers, and cursor
 * rows. bindView fills each row's second line from jsonCache, which loadToJsonCache fills in bulk
 * and TelephoneTask fills per contact, both writing only on the UI thread. Selection is held in
 * selectedIds and shown by markSelected, deselect and deSelectAll; the constructor must create the
 * maps before any list call reads them.
 */
package com.pelroza.adapters.contact;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.ContactCoreFragment;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.contact.ContactUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.share.ShareUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactCursorAdapterApp extends CursorAdapter implements SectionIndexer {


    /**
     * View type for a contact row: any list position that is not the header position of its own
     * section.
     */
    public static final int TYPE_NORMAL = 0;
    /**
     * View type for a letter header row; isEnabled reports these rows as disabled, so they cannot
     * be tapped.
     */
    public static final int TYPE_HEADER = 1;

    /**
     * Matches the two view types, so ListView keeps separate recycle pools and never passes a
     * header view into CursorAdapter's bind path, or a contact row into the header branch.
     */
    private static final int TYPE_COUNT = 2;
    /**
     * Static, so it is shared by every adapter instance. Each constructor call replaces it with an
     * empty list and each getHolder call appends to it; deSelectAll walks it.
     */
    private static ArrayList<ViewHolder> selecetedholders;
    /**
     * Maps a contact id, as a decimal string, to the text shown on the row's second line: a phone
     * number, or an email when the contact has no phone row.
     */
    JSONObject jsonCache = new JSONObject();
    String cacheNumber = "number";
    /**
     * Set to true whenever a row opens the details screen; nothing in this class resets it.
     */
    public boolean NEED_TO_RELOAD = false;
    /**
     * Used as a set of selected contact ids, with key and value always the same id. A non-empty
     * map means selection mode, where a plain tap toggles a row instead of opening details.
     */
    public HashMap<Long, Long> selectedIds = new HashMap<Long, Long>();
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Taken from BigBangFactory in the constructor, so the thumbnail bitmaps are shared with other
     * users of that cache.
     */
    private LruCache<String, Bitmap> mMemoryCache;
    /**
     * A TreeMap, so keys iterate in ascending section order. After initiateSectionIndexer it maps
     * each used section to the list position of its header row.
     */
    private Map<Integer, Integer> sectionToPosition;
    /**
     * Maps a section to the number of header rows placed before its own header, which equals its
     * rank among the used sections.
     */
    private Map<Integer, Integer> sectionToOffset;
    /**
     * Used section numbers in ascending order; its size is the number of header rows that getCount
     * adds.
     */
    private ArrayList<Integer> usedSectionNumbers;
    Animation animation1;
    Animation animation2;


    public HashMap<Long, Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(HashMap<Long, Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    private Fragment mainFragment;

    public Fragment getMainFragment() {
        return mainFragment;
    }

    public void setMainFragment(Fragment mainFragment) {
        this.mainFragment = mainFragment;
    }

    public Context getContext() {
        return context;
    }


    public void setContext(Context context) {
        this.context = context;
    }

    private ListView mainListView;

    private AlphabetIndexer indexer = null;

    /**
     * Builds the indexer only when none exists or reCreate is true, and only if a cursor is set;
     * otherwise it returns the cached indexer, which may be null. AlphabetIndexer expects the
     * cursor sorted by fn. Section numbers index the 27-character alphabet, and section 0 is the
     * space.
     */
    public AlphabetIndexer getIndexer(boolean reCreate) {
        Cursor c = getCursor();
        if ((indexer == null || reCreate) && c != null) {
            indexer = new AlphabetIndexer(c,
                    c.getColumnIndexOrThrow("fn"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
        }
        return indexer;
    }

    public AlphabetIndexer getIndexer() {
        return getIndexer(false);
    }

    public void setIndexer(AlphabetIndexer indexer) {
        this.indexer = indexer;
    }


    public LruCache<String, Bitmap> getmMemoryCache() {
        return mMemoryCache;
    }

    public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
        this.mMemoryCache = mMemoryCache;
    }

    private MenuInflater menuInflater;

    public MenuInflater getMenuInflater() {
        // Created lazily from the adapter's context on first use.
        if (menuInflater == null) {
            menuInflater = new MenuInflater(context);
        }
        return menuInflater;
    }

    public void setMenuInflater(MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
    }

    Typeface font_roboto_regular = null;

    public void destroyIndexer() {
        // Only drops the reference; the next getIndexer call made with a cursor builds a fresh
        // indexer.
        if (indexer != null) {
            indexer = null;
        }
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        // A new cursor makes the cached row positions stale, so the indexer is recreated and the
        // maps rebuilt before the list asks for counts again.
        Cursor oldCursor = super.swapCursor(cursor);
        initiateSectionIndexer(true);
        return oldCursor;
    }

    /**
     * Builds the section maps: every used section gets a header row, so each
     * section's first list position is shifted by the number of headers before it.
     */
    public void initiateSectionIndexer(boolean forceNewIndexer) {
        // Example: cursor rows 0-1 start with A (section 1) and rows 2-4 with B (section 2). The
        // first loop leaves A→0 and B→2, the second gives offsets A→0 and B→1 and header positions
        // A→0 and B→3. The list becomes header A at 0, rows 1-2, header B at 3, rows 4-6.
        int totalItems = CursorUtils.getCount(super.getCursor());
        if (forceNewIndexer) {
            destroyIndexer();
        }
        if (getIndexer(forceNewIndexer) != null) {
            // Both maps are filled together, so checking one tells whether old data must be
            // cleared.
            if (sectionToOffset.size() > 0) {
                sectionToPosition.clear();
                sectionToOffset.clear();
            }
            // Walking from the last row down means the final put for each section stores its
            // smallest row, which is that section's first cursor row.
            for (int index = totalItems - 1; index >= 0; --index) {

                sectionToPosition.put(indexer.getSectionForPosition(index), index);
            }
            usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet().size());
            int offset = 0;

            for (Integer section : sectionToPosition.keySet()) {
                sectionToOffset.put(section, offset);
                // offset always equals the current list size here, so this appends and keeps the
                // list in ascending section order.
                usedSectionNumbers.add(offset, section);
                // Turns the section's first cursor row into its header's list position by adding
                // the number of headers before it.
                sectionToPosition.put(section, sectionToPosition.get(section) + sectionToOffset.get(section));
                offset++;
            }
        }
    }

    public void initiateSectionIndexer() {
        initiateSectionIndexer(false);
    }

    @Override
    public int getCount() {
        // An empty cursor gives 0, so no headers appear on their own; otherwise one extra row is
        // counted per used section, e.g. 5 contacts in 2 sections give 7.
        return super.getCount() != 0 ? super.getCount() + usedSectionNumbers.size() : 0;

    }

    @Override
    public Object getItem(int position) {
        // Converts a list position to a cursor row by subtracting the headers before the section
        // plus the section's own header. Position 5 lies in B with offset 1, so 5-1-1 gives row 3.
        // Headers return null.
        return getItemViewType(position) == TYPE_NORMAL ? super.getItem(position - sectionToOffset.get(getSectionForPosition(position)) - 1) : null;
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Returns a header's list position as the indexer's first cursor row plus the headers
        // before it; B gives 2+1=3. For a letter with no contacts it returns the next used
        // section's header, or getCount when no later section exists. Any exception is logged and
        // 0 is returned.
        int position = 0;
        try {
            if (!sectionToOffset.containsKey(sectionIndex)) {
                int maxLength = usedSectionNumbers.size();
                int i;
                for (i = 0; i < maxLength; ++i) {
                    if (sectionIndex <= usedSectionNumbers.get(i)) {
                        break;
                    }
                }
                position = i == maxLength ? this.getCount() : indexer.getPositionForSection(usedSectionNumbers.get(i)) + sectionToOffset.get(usedSectionNumbers.get(i));
            } else {
                position = indexer.getPositionForSection(sectionIndex) + sectionToOffset.get(sectionIndex);
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName(), "Crashing ContactCursorAdapterAPP in override function getPositionForSelection" + e.toString());
        }
        return position;
    }

    @Override

    public int getSectionForPosition(int position) {
        // Finds the first header beyond position and takes the section before it. Position 5
        // passes headers 0 and 3, so the loop ends at i=2 and returns usedSectionNumbers[1],
        // section 2. When the caught exception occurs, 0 is returned.
        int sectionIndex = 0;
        try {
            int maxLength = usedSectionNumbers.size();
            int i;
            for (i = 0; i < maxLength; ++i) {
                if (position < sectionToPosition.get(usedSectionNumbers.get(i)))
                    break;
            }
            sectionIndex = usedSectionNumbers.get(i - 1);
        } catch (ArrayIndexOutOfBoundsException e) {
            Log.d(this.getClass().getSimpleName(), "Crashing ContactCursorAdapterAPP in override function getSelectionForPosition" + e.toString());
        }
        return sectionIndex;
    }

    public Typeface getRobotoTypeFace() {
        // Loaded from assets once and then reused by every bindView call.
        if (font_roboto_regular == null) {
            font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        }
        return font_roboto_regular;
    }

    public ContactCursorAdapterApp(Context context, Cursor cursor, int flags) {
        // The later steps depend on order: the maps and the section list must exist before
        // initiateSectionIndexer and getCount read them.
        super(context, cursor, flags);
        this.context = context;
        // Resets the shared holder list, dropping holders recorded by any earlier adapter
        // instance.
        selecetedholders = new ArrayList<>();
        // Starts the bulk phone preload immediately, so most rows can skip their own
        // TelephoneTask.
        new loadToJsonCache().execute();
        mInflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMemoryCache = BigBangFactory.getInstance(context).getLru();
        sectionToPosition = new TreeMap<Integer, Integer>();
        sectionToOffset = new HashMap<Integer, Integer>();
        usedSectionNumbers = new ArrayList<>();
        initiateSectionIndexer();
        animation1 = AnimationUtils.loadAnimation(context,
                R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        // A non-null default, so the details launch in bindView has an intent to read extras from
        // until setIntent replaces it.
        intent = new Intent();

    }

    @Override
    public Object[] getSections() {

        // The indexer's one string per letter, indexed by the same section numbers the header rows
        // use.
        return getIndexer() == null ? null : indexer.getSections();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header exactly when it equals the header position of its own section.
        // With no indexer, every position is reported as a header.
        return getIndexer() != null && position != getPositionForSection(getSectionForPosition(position)) ? TYPE_NORMAL : TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Some rows are headers, so this tells ListView to ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Contact rows go to CursorAdapter with the header-adjusted cursor row; it moves the
        // cursor and calls newView or bindView. Headers are built here, because CursorAdapter has
        // no notion of them.
        mainListView = (ListView) parent;
        int itemViewType = getItemViewType(position);
        View rowView = null;
        switch (itemViewType) {
            case TYPE_NORMAL:

                try {
                    rowView = super.getView(position - sectionToOffset.get(getSectionForPosition(position)) - 1, convertView, parent);
                } catch (Exception e) {

                    // If the mapped row fails, the list is told to refresh and the raw position is
                    // tried; if that also fails, the recycled view is returned unchanged.
                    try {
                        notifyDataSetChanged();
                        rowView = super.getView(position, convertView, parent);
                    } catch (Exception es) {
                        rowView = convertView;
                    }

                }

                break;
            case TYPE_HEADER:
                // Separate view types guarantee that a recycled view here is already a header
                // layout.
                rowView = convertView;
                if (rowView == null) {
                    rowView = (View) mInflater.inflate(R.layout.fragment_contactlist_listui_parent, parent, false);
                }
                if (getIndexer() != null) {
                    TextView headerTv = ((TextView) rowView.findViewById(R.id.listtvSort));
                    // The label is the letter string from getSections for this position's section.
                    headerTv.setText((String) getSections()[getSectionForPosition(position)]);
                }
                break;
        }
        return rowView;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        LayoutInflater vi = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // The row root is a GridLayout whose child ids getHolder looks up.
        GridLayout v = (GridLayout) vi.inflate(R.layout.test_fragment_contactlist_listui_child, parent, false);
        return v;
    }

    /**
     * Holds the child views of one row plus the cursor row it currently shows. The async tasks
     * compare that row number to detect that the view was recycled for another contact before they
     * finished.
     */
    public static class ViewHolder {
        public TextView nameTv;
        public TextView phoneTv;
        RoundedImageView imgButton;
        Button btn_user;
        LinearLayout layout_profile;
        int position;
        long resId;
        ImageView btn_call;
        ImageView btn_sms;
        ImageView btn_share;
        GridLayout layout_parent;

        ThumbnailTask thumbnailTask = null;
    }

    public ViewHolder getHolder(View view) {
        // Looks up every row view once and records the holder in the shared list so deSelectAll
        // can reach it; bindView then stores it as the view's tag.
        final ViewHolder holder = new ViewHolder();
        holder.phoneTv = (TextView) view.findViewById(R.id.row_tv_phone);
        holder.nameTv = (TextView) view.findViewById(R.id.row_tv_fullname);
        holder.imgButton = (RoundedImageView) view.findViewById(R.id.row_image_button);
        holder.btn_user = (Button) view.findViewById(R.id.row_button_user);
        holder.layout_profile = (LinearLayout) view.findViewById(R.id.row_layout_for_profile);
        holder.layout_parent = (GridLayout) view.findViewById(R.id.grid_parent);
        holder.btn_call = (ImageView) view.findViewById(R.id.row_bt_call);
        holder.btn_sms = (ImageView) view.findViewById(R.id.row_bt_sms);
        holder.btn_share = (ImageView) view.findViewById(R.id.row_bt_share);
        selecetedholders.add(holder);
        return holder;
    }

    @Override
    public void bindView(View view, final Context context, Cursor cursor) {

        // Reuses the holder stored by an earlier bind of this view; it is null for a freshly
        // inflated row.
        ViewHolder holder = (ViewHolder) view.getTag();
        if (holder == null) {
            holder = getHolder(view);
        }
        final Contact contact = Contact.fromCursor(cursor);
        // Stores the cursor row, not the list position; TelephoneTask and ThumbnailTask compare
        // against this value.
        holder.position = getCursor().getPosition();

        holder.resId = contact.getId();
        try {
            Typeface font = getRobotoTypeFace();
            holder.nameTv.setTypeface(font);
            holder.phoneTv.setTypeface(font);
        } catch (Exception e) {
            // If styling fails, the views are looked up again into a new holder.
            holder = getHolder(view);
        }
        String namest = contact.getFn();
        holder.nameTv.setText(namest);

        final long resId = contact.getId();

        // A cached value is shown at once. Otherwise a TelephoneTask fetches the value and caches
        // it, so the query runs once per contact until its entry is removed.
        if (jsonCache.has(String.valueOf(resId))) {
            try {
                holder.phoneTv.setText(jsonCache.getString(String.valueOf(resId)));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            ContactCursorAdapterApp.TelephoneTask telephoneTask = new ContactCursorAdapterApp.TelephoneTask(holder, context, resId, holder.layout_parent, holder.position);
            telephoneTask.execute();
        }

        // The user button is shown only for contacts whose user source id is positive.
        if (contact.getUser_source_id() > 0) {
            holder.btn_user.setVisibility(View.VISIBLE);
        } else {
            holder.btn_user.setVisibility(View.GONE);
        }

        // An effectively final copy, so the listeners below can capture the holder.
        final ViewHolder finalHolder = holder;
        holder.imgButton.setClickable(true);

        holder.layout_profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In selection mode a tap toggles this contact; otherwise the tap opens the
                // details screen.
                if (selectedIds.size() > 0) {
                    if (!selectedIds.containsKey(resId)) {
                        selectedIds.put(resId, resId);
                        markSelected(getContext(), finalHolder);
                    } else {
                        selectedIds.remove(resId);
                        deselect(getContext(), finalHolder);
                    }
                } else {
                    // Dropping the cached entry makes the next bind query again, which picks up
                    // changes made on the details screen.
                    jsonCache.remove(String.valueOf(resId));
                    NEED_TO_RELOAD = true;
                    Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
                    intent.putExtra("uid", resId);
                    // Extras from the adapter's intent are copied onto the details intent together
                    // with the contact id.
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        intent.putExtras(getIntent().getExtras());
                    }
                    intent = IntentUtils.getNavigationIntentWithFlags(intent);
                    getContext().startActivity(intent);
                }
            }
        });

        holder.layout_profile.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A long press toggles selection in any mode, which makes it the way selection
                // mode begins. Returning true consumes the press, so no click follows.
                if (!selectedIds.containsKey(resId)) {
                    selectedIds.put(resId, resId);
                    markSelected(getContext(), finalHolder);
                } else {
                    selectedIds.remove(resId);
                    deselect(getContext(), finalHolder);
                }
                return true;
            }
        });


        holder.btn_call.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Only the first number ContactUtils returns is dialled; when the contact has no
                // numbers, nothing is started.
                ArrayList<String> phoneList = ContactUtils.getPhoneNumberForContact(context, resId);
                if (phoneList.size() > 0) {
                    callIntent.setData(Uri.parse("tel:" + phoneList.get(0)));
                    getContext().startActivity(callIntent);
                }
            }
        });
        holder.btn_sms.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Every number of the contact becomes an SMS receiver, and the message body is
                // empty.
                ArrayList<String> phoneList = ContactUtils.getPhoneNumberForContact(context, resId);

                String receivers = ShareUtils.prepareMessageReceivers(context, phoneList);
                ShareUtils.sendMessageShare(context, "", receivers);

            }
        });
        holder.btn_share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (selectedIds != null) {
                    // Share replaces any current selection with this one contact, then passes the
                    // id list and its size to AnySelectionActivity.
                    selectedIds.clear();
                    selectedIds.put(resId, resId);
                    markSelected(getContext(), finalHolder);

                    ArrayList<Long> longtapidList = new ArrayList<>();
                    for (Long id : selectedIds.keySet()) {
                        longtapidList.add(id);
                    }

                    Intent share_intent = new Intent(getContext(), AnySelectionActivity.class);
                    share_intent.putExtra("share_resource_type", "contact_contact");
                    share_intent.putExtra("share_longtapids", longtapidList);
                    share_intent.putExtra("share_number_of_contacts", longtapidList.size());
                    share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
                    getContext().getApplicationContext().startActivity(share_intent);

                }
            }
        });

        holder.imgButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!selectedIds.containsKey(resId)) {
                    selectedIds.put(resId, resId);
                    markSelected(getContext(), finalHolder);
                } else {
                    selectedIds.remove(resId);
                    deselect(getContext(), finalHolder);
                }
                // The cast assumes setMainFragment was given a ContactCoreFragment; that fragment
                // is told after each toggle so it can react to the selection change.
                final ContactCoreFragment fragment = (ContactCoreFragment) getMainFragment();
                fragment.checkLongtapAfterEffects();
            }
        });

        // Views are recycled, so each bind sets both the selected and the unselected look
        // explicitly; otherwise a reused row would keep the previous contact's check mark.
        if (selectedIds.containsKey(resId)) {
            holder.imgButton.setImageResource(R.drawable.check_mark_icon);
            holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
        } else {
            Bitmap bitmap = null;

            if (bitmap != null) {
                holder.imgButton.setImageBitmap(bitmap);
            } else {
                holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
            }
            holder.layout_parent.setBackgroundResource(R.color.whitecolor);

        }
        // Stores the holder so the next bind of this view skips the lookups.
        view.setTag(holder);


    }

    /**
     * Plays the to_middle animation on the avatar, then switches it to the check mark on a gray
     * row. It is static and needs only a context and a holder.
     */
    public static void markSelected(Context context, ViewHolder holder) {
        Animation animation1 = AnimationUtils.loadAnimation(context,
                R.anim.to_middle);
        AnimationUtils.loadAnimation(context, R.anim.from_middle);
        holder.imgButton.startAnimation(animation1);
        holder.imgButton.setImageResource(R.drawable.check_mark_icon);
        holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);

    }

    /**
     * Stops any running avatar animation, plays from_middle, and restores the blank avatar and
     * white background. It leaves selectedIds alone, so callers update the map themselves.
     */
    public static void deselect(Context context, ViewHolder holder) {
        Animation animation1 = AnimationUtils.loadAnimation(context,
                R.anim.to_middle);
        Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        holder.imgButton.invalidate();
        holder.imgButton.clearAnimation();
        holder.imgButton.setAnimation(animation2);
        holder.imgButton.startAnimation(animation2);
        holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
        holder.layout_parent.setBackgroundResource(R.color.whitecolor);

    }


    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps the first bitmap stored under a key rather than replacing it.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    /**
     * Loads a contact's photo off the UI thread, trying the memory cache by photo identifier and
     * then the thumbnail file. Both phases compare holder.position with the row captured at
     * creation, so a recycled row never shows another contact's picture.
     */
    class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
        ViewHolder holder;
        Context context;
        long resId;
        View rowView;
        int position;

        public ThumbnailTask(ViewHolder hol, Context ctx, long res, View v, int position) {
            this.holder = hol;
            this.context = ctx;
            this.resId = res;
            this.rowView = v;
            this.position = position;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Bitmap bitmap = null;
            // If the row was rebound in the meantime, the query is skipped and null is returned.
            if (holder.position == position) {
                String photoSelID = Photo.RESOURCE_ID + "=?";
                String[] selectionArgs = {String.valueOf(resId)};
                Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
                // Only the first matching photo row is used.
                if (CursorUtils.hasValue(photoCursor)) {
                    Photo dataPhoto = Photo.fromCursor(photoCursor);
                    String photo_id = dataPhoto.getPhoto_identifier();

                    bitmap = getBitmapFromMemCache(photo_id);
                    if (bitmap == null) {
                        bitmap = getImageExternal(dataPhoto.getThumbLink());
                    }
                }
                CursorUtils.close(photoCursor);
            }

            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap data) {

            if (position == holder.position) {
                // Rebinds the avatar click to the same toggle bindView sets, using this task's
                // holder and id.
                holder.imgButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!selectedIds.containsKey(resId)) {
                            selectedIds.put(resId, resId);
                            markSelected(getContext(), holder);
                        } else {
                            selectedIds.remove(resId);
                            deselect(getContext(), holder);
                        }
                        final ContactCoreFragment fragment = (ContactCoreFragment) getMainFragment();
                        fragment.checkLongtapAfterEffects();
                    }
                });
                // A selected contact keeps the check mark, even when a photo was loaded.
                if (selectedIds.containsKey(resId)) {
                    holder.imgButton.setImageResource(R.drawable.check_mark_icon);

                    holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
                } else {
                    if (data != null) {
                        holder.imgButton.setImageBitmap(data);
                    } else {
                        // With no bitmap, the image is cleared and the blank oval is set as the
                        // background instead.
                        holder.imgButton.setImageBitmap(null);
                        holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
                    }
                    holder.layout_parent.setBackgroundResource(R.color.whitecolor);
                }
            }
        }
    }


    private Bitmap getImageExternal(String pathname) {
        // Decodes with default options, so at full size. BitmapFactory returns null when the file
        // cannot be decoded, and onPostExecute treats that as no photo.
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);
        return bitmap;
    }


    @Override
    protected void onContentChanged() {
        // The cursor's rows changed, so the maps are rebuilt while the existing indexer is kept.
        super.onContentChanged();
        initiateSectionIndexer();
    }

    /**
     * Source of extras copied onto the details intent.
     */
    Intent intent = null;

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    public static void deSelectAll() {
        // Resets the visuals of every holder recorded since the last constructor call, including
        // rows now off screen. It does not touch selectedIds, so callers must clear that map
        // separately.
        Iterator<ViewHolder> iterator = selecetedholders.iterator();
        Log.d("Holder deselect", "length: " + selecetedholders.size());
        while (iterator.hasNext()) {
            ViewHolder holder = iterator.next();
            holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
            holder.layout_parent.setBackgroundResource(R.color.whitecolor);
        }
    }

    /**
     * Reads every telephone row into a local object in the background, then merges it into
     * jsonCache in onPostExecute. jsonCache is therefore only changed on the UI thread.
     */
    public class loadToJsonCache extends AsyncTask<Void, Integer, Void> {
        private final JSONObject loaded = new JSONObject();

        @Override
        protected Void doInBackground(Void... params) {

            try {
                Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, null, null, null);
                if (CursorUtils.hasValue(telephoneCursor)) {
                    telephoneCursor.moveToFirst();
                    while (!telephoneCursor.isAfterLast()) {
                        Telephone item = Telephone.fromCursor(telephoneCursor);
                        // The first value per contact wins, matching TelephoneTask, which also
                        // reads only the first row.
                        if (!loaded.has(String.valueOf(item.getResourceid()))) {
                            loaded.put(String.valueOf(item.getResourceid()), item.getValue());
                        }
                        telephoneCursor.moveToNext();
                    }
                }
                CursorUtils.close(telephoneCursor);
            } catch (Exception e) {
                // cache preloading is best effort
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Iterator<String> keys = loaded.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Entries already written by a TelephoneTask that finished earlier are kept.
                if (!jsonCache.has(key)) {
                    try {
                        jsonCache.put(key, loaded.get(key));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Fetches the second-line text for one contact: its first telephone value, or the email from
     * Email.getEmailByID when that value is empty.
     */
    private class TelephoneTask extends AsyncTask<Void, Void, String> {
        ViewHolder holder;
        Context context;
        long resId;
        View rowView;
        int position = 0;

        public TelephoneTask(ViewHolder hol, Context ctx, long res, View v, int position) {
            this.holder = hol;
            this.context = ctx;
            this.resId = res;
            this.rowView = v;
            this.position = position;
        }

        @Override
        protected String doInBackground(Void... params) {
            String telephoneValue = null;
            // Returns null without querying when the holder already shows another row.
            if (position == holder.position) {
                // Starting from an empty string lets the length check below detect a missing phone
                // and fall back to email.
                telephoneValue = "";
                String teleSelID = Telephone.RESOURCE_ID + "=?";
                String[] selectionArgs = {String.valueOf(resId)};
                Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
                if (CursorUtils.hasValue(telephoneCursor)) {
                    Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
                    telephoneValue = dataPhone.getValue();
                }
                CursorUtils.close(telephoneCursor);
                if (telephoneValue.length() == 0) {
                    telephoneValue = Email.getEmailByID(context, resId);
                }

            }
            return telephoneValue;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // The result is cached even when the row has moved on. A null result, from a
                // skipped query, removes the key in org.json's put, so the next bind queries
                // again.
                jsonCache.put(String.valueOf(resId), s);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The text is set only while the holder still shows the row this task was created for.
            if (holder.position == position) {
                holder.phoneTv.setText(s);
            }
        }
    }

}
