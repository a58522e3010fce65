/*
 * Backs a contacts ListView: it wraps a contacts cursor sorted by display name and inserts one
 * letter header row before each group of names, so list positions and cursor positions differ by
 * the number of headers above a row. initiateSectionIndexer builds the section maps from an
 * AlphabetIndexer whenever the cursor is swapped or its content changes, and getCount,
 * getItemViewType, getItem and getView all translate positions through those maps. bindView fills
 * each recycled row, then starts background tasks that look up the phone number or email and
 * whether the contact is an app user. Those tasks check the holder's stored cursor position before
 * writing, so a recycled row is not overwritten. Selection state lives in selectedIds, keyed by
 * lookup key, and a static set of every holder created lets deSelectAll reset all row visuals at
 * once.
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
import android.provider.ContactsContract;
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

import com.android.volley.toolbox.ImageLoader;
import com.pelroza.activities.general.AnySelectionActivity;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.ContactCoreFragment;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.nativeutil.NativeQuery;
import com.pelroza.utils.share.ShareUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactCursorAdapter extends CursorAdapter implements
        SectionIndexer {

    /**
     * Public static flag that nothing in this class reads or writes.
     */
    public static boolean APP_DATA_CHANGED = false;
    public final static int TYPE_NORMAL = 0;
    public final static int TYPE_HEADER = 1;
    /**
     * Returned by getViewTypeCount so the ListView keeps separate recycle pools for header rows
     * and contact rows.
     */
    private final static int TYPE_COUNT = 2;
    public ImageLoader mImageLoader;
    /**
     * Maps a contact lookup key to the phone number or email shown under the name; filled by
     * TelephoneTask and by loadToJsonCache, and read by the call and SMS buttons.
     */
    JSONObject jsonCache = new JSONObject();
    String cacheNumber = "number";
    /**
     * Set to true when a contact's profile screen is opened.
     */
    public boolean NEED_TO_RELOAD = false;
    /**
     * Static, so it is shared by every adapter instance; the constructor replaces it, and bindView
     * adds each newly created holder so deSelectAll can reach every row.
     */
    private static HashSet<ViewHolder> selecetedholders;
    /**
     * Selected contacts, keyed by lookup key, with the id returned by getResIdFromLookUpKey as the
     * value; a non-empty map puts row taps into selection mode.
     */
    public HashMap<String, Long> selectedIds = new HashMap<String, Long>();
    private AlphabetIndexer indexer = null;
    private Context context;
    private Fragment mainFragment;
    private LruCache<String, Bitmap> mMemoryCache;
    private LayoutInflater mInflater;
    private ListView mainListView;
    private MenuInflater menuInflater;
    private Map<Integer, Integer> sectionToPosition;// maps a section to the list position (with headers) of its first contact
    private Map<Integer, Integer> sectionToOffset;// maps a section to the number of headers placed before it
    /**
     * Used section numbers in ascending order; index i holds the section whose header has i
     * headers before it, so its size is the number of header rows.
     */
    private ArrayList<Integer> usedSectionNumbers;
    Typeface font_roboto_regular = null;
    Animation animation1, animation2;
    Intent intent = null;
    boolean onlyUser = false;

    public HashMap<String, Long> getSelectedIds() {
        return selectedIds;
    }

    public void setSelectedIds(HashMap<String, Long> selectedIds) {
        this.selectedIds = selectedIds;
    }

    public void getSelectedArrayList() {

    }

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

    /**
     * Builds the indexer on the DISPLAY_NAME column of the current cursor only when there is none
     * yet or reCreate is set; with a null cursor it returns whatever indexer is already stored,
     * which may be null.
     */
    public AlphabetIndexer getIndexer(boolean reCreate) {
        Cursor c = getCursor();

        if ((indexer == null || reCreate) && c != null) {
            // The alphabet begins with a space, so section 0 is the space and A is section 1;
            // getColumnIndexOrThrow throws if the cursor lacks DISPLAY_NAME.
            indexer = new AlphabetIndexer(c,
                    c.getColumnIndexOrThrow(ContactsContract.Data.DISPLAY_NAME), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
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

    public MenuInflater getMenuInflater() {

        // Created lazily from the context the first time it is requested, then reused.
        if (menuInflater == null) {
            this.menuInflater = new MenuInflater(context);
        }
        return menuInflater;
    }

    public void setMenuInflater(MenuInflater menuInflater) {
        this.menuInflater = menuInflater;
    }

    public ContactCursorAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
        this.context = context;

        // Replaces the static holder set, so holders bound by an earlier adapter instance are no
        // longer reached by deSelectAll.
        selecetedholders = new HashSet<ViewHolder>();
        // Starts the background bulk load of phone numbers; its results are merged into jsonCache
        // on the UI thread once it finishes.
        new loadToJsonCache().execute();
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        mMemoryCache = BigBangFactory.getInstance(context).getLru();

        // A TreeMap keeps its keys sorted, which initiateSectionIndexer relies on when it hands
        // out header offsets in ascending section order.
        sectionToPosition = new TreeMap<Integer, Integer>();
        sectionToOffset = new HashMap<Integer, Integer>();
        usedSectionNumbers = new ArrayList<Integer>();

        // Must run after the three maps above are allocated, since it fills them and getCount
        // reads usedSectionNumbers.
        initiateSectionIndexer();
        animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
        animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

        intent = new Intent();
    }

    public void setOnlyUser(boolean onlyUser){
        this.onlyUser = onlyUser;
    }

    @Override
    public Cursor swapCursor(Cursor cursor) {
        Cursor oldCursor = super.swapCursor(cursor);
        // A new cursor needs a new indexer, because the old indexer is bound to the old cursor, so
        // the section maps are rebuilt with reCreate set.
        this.initiateSectionIndexer(true);
        return oldCursor;
    }

    /**
     * Rebuilds the section maps from the current cursor; if no indexer can be made (no cursor),
     * the maps keep their previous contents. Example with names Adam, Amy, Bob: sectionToPosition
     * becomes {1:0, 2:3}, sectionToOffset {1:0, 2:1}, usedSectionNumbers [1, 2], so list rows are
     * header A, Adam, Amy, header B, Bob.
     */
    public void initiateSectionIndexer(boolean reCreate) {

        // Cursor count is read before the indexer is dropped, so it always reflects the cursor now
        // held by the adapter.
        int count = CursorUtils.getCount(super.getCursor());
        if (reCreate) {
            destroyIndexer();
        }
        if (getIndexer(reCreate) != null) {
            // Both maps are filled together, so checking one is enough to know whether both hold
            // data from an earlier build.
            if (sectionToOffset.size() > 0) {
                sectionToPosition.clear();
                sectionToOffset.clear();
            }

			/*
			 * Traverses the list starting from the bottom, so each section
			 * ends up mapped to the position of its first contact
			 */
            for (int i = count - 1; i >= 0; i--) {
                // Later puts overwrite earlier ones for the same section, so walking downwards
                // leaves each section mapped to its lowest cursor index.
                sectionToPosition.put(indexer.getSectionForPosition(i), i);

            }

			/*
			 * Keeps track of which sections the list uses, in ascending order
			 */
            usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet()
                    .size());

			/*
			 * Assigns each used section the number of headers before it and
			 * shifts its start position by that offset
			 */
            int i = 0;
            // Keys come out in ascending section order, so i counts the headers placed before this
            // section.
            for (Integer key : sectionToPosition.keySet()) {
                sectionToOffset.put(
                        key,
                        i);

                usedSectionNumbers.add(i, key);
                // Shifts the first contact's cursor index by the header count; the result is the
                // list position of the section's header row, e.g. Bob at cursor index 2 with
                // offset 1 gives 3.
                sectionToPosition.put(key, sectionToPosition.get(key)
                        + sectionToOffset.get(key));
                i++;

            }

        }

    }

    /**
     * Only drops the reference; getIndexer(true) then builds a fresh one on the current cursor.
     */
    public void destroyIndexer() {
        if (indexer != null) {
            indexer = null;
        }
    }


    /**
     * Used from onContentChanged: the cursor object is the same, so the existing indexer is kept
     * and only the maps are rebuilt.
     */
    public void initiateSectionIndexer() {
        initiateSectionIndexer(false);
    }


    public int getCount() {
        /*
		 * the count cannot be retrieved by cursor.getCount() alone as the
		 * section headers have to be added as well
		 */
        try {
            if (super.getCount() == 0) {
                return 0;
            } else {
                // One extra row per used section, e.g. 3 contacts in sections A and B give 5 rows.
                return super.getCount() + usedSectionNumbers.size();
            }
        } catch (Exception e) {
            Log.d(this.getClass().getSimpleName().toString(),
                    "Crashing ContactCursorAdapter in override function getCount" + e.toString());
        }
        return 0;
    }

    /**
     * Header rows return null. For a contact row the cursor index is the list position minus the
     * headers at or above it: Bob at list position 4 is in section 2 with offset 1, so 4 - 1 - 1 =
     * 2.
     */
    public Object getItem(int position) {
        if (getItemViewType(position) == TYPE_HEADER) {
            return null;
        } else {

			/*
			 * because the focusd item is from super.getItem, its listposition
			 * can differ by the offset of its header
			 */
            return super.getItem(position
                    - sectionToOffset.get(
                    Integer.valueOf(getSectionForPosition(position))) - 1);

        }
    }

    /**
     * Returns the list position of a section's header row. A used section adds its header offset
     * to the indexer's cursor position, e.g. section 2 gives 2 + 1 = 3. An unused section is moved
     * to the next used one after it, and one past every used section gives getCount(). Any
     * exception is swallowed and leaves 0.
     */
    public int getPositionForSection(int section) {
        int position = 0;
        try {

			/*
			 * sectionToOffset contains the the sectionHeader and the offset. if
			 * the section does not exist in the set, it will be bound to the
			 * next used section after it
			 */
            // find the secction
            if (!sectionToOffset.containsKey(section)) {

                int index = 0;
                int usedSectionNumbersSize = usedSectionNumbers.size();
                // Stops at the first used section that is not smaller than the requested one;
                // usedSectionNumbers is ascending, so this is the nearest following section.
                while (index < usedSectionNumbersSize) {
                    if (section > usedSectionNumbers.get(index)
                            .intValue()) {
                        index++;
                    } else {
                        break;
                    }
                }
                // lies beyond the last used section
                if (index == usedSectionNumbersSize) {
                    // E.g. with used sections [1, 2], requesting section 3 runs index up to 2,
                    // which equals the size, so the result is the total row count, 5.
                    position = getCount();
                } else {
                    int positionForSection = indexer.getPositionForSection(usedSectionNumbers.get(
                            index).intValue());

                    position = positionForSection
                            + sectionToOffset.get(usedSectionNumbers.get(index));
                }

            } else {
                int positionForSection = indexer.getPositionForSection(section);

                position = positionForSection + sectionToOffset.get(section);
            }

        } catch (Exception e) {
        }
        return position;
    }


    /**
     * Walks the ascending used sections while the position is at or past each header position and
     * returns the last one passed. Example with header positions A=0 and B=3: position 4 passes
     * both and gives section 2, while position 2 stops at B and gives section 1.
     */
    public int getSectionForPosition(int position) {
        int index = 0;
        int section = 0;

		/*
		 * the last used section whose start position (accumulated with
		 * offset) is not greater than the given position is the section
		 * of that position
		 */
        try {
            int usedSectionNumbersSize = usedSectionNumbers.size();
            while (index < usedSectionNumbersSize) {
                if (position >= sectionToPosition.get(usedSectionNumbers.get(index))) {
                    index++;
                } else {
                    break;
                }

            }
            // If the position lies before the first header, or no sections are used, index stays 0
            // and this lookup uses index -1.
            section = usedSectionNumbers.get(index - 1).intValue();
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
        return section;
    }
    /**
     * Loads the Roboto font from assets on first use and caches it, so rows created later do not
     * read the asset again.
     */
    public Typeface getRobotoTypeFace() {
        if (font_roboto_regular == null) {
            font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");
        }
        return font_roboto_regular;
    }
    public Object[] getSections() {
        return getIndexer() == null ? null : indexer.getSections();
    }

    @Override
    public int getItemViewType(int position) {
        // A position is a header when it equals the header position of its own section, e.g. 3 for
        // section B; while there is no indexer, every position is reported as a header.
        return ((getIndexer() != null) && !(position == getPositionForSection(getSectionForPosition(position)))) ? TYPE_NORMAL
                : TYPE_HEADER;
    }

    @Override
    public int getViewTypeCount() {
        return TYPE_COUNT;
    }

    /**
     * We need to manage the view types since we are creating two
     * types, sections headings and the sections contents which are actual
     * contacts. Please refer to the getPositionForSection and getSectionForPosition
     * methods to understand how their values are computed.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = null;
        // Kept so the adapter holds the ListView it is drawing into; the cast assumes the parent
        // is a ListView.
        mainListView = (ListView) parent;

        int type = getItemViewType(position);
        switch (type) {
            // create section name item
            case TYPE_HEADER:
                View parentView = null;
                // A recycled view is reused directly because getViewTypeCount guarantees
                // convertView came from the header pool.
                if (convertView == null) {
                    parentView = mInflater.inflate(R.layout.fragment_contactlist_listui_parent, parent, false);
                } else {
                    parentView = convertView;
                }
                if (getIndexer() != null) {
                    TextView tvSection = (TextView) parentView.findViewById(R.id.listtvSort);
                    // The section number indexes the indexer's alphabet array, so section 1 shows
                    // "A".
                    tvSection.setText((String) getSections()[getSectionForPosition(position)]);
                }
                v = parentView;
                break;

            // create contact item
            case TYPE_NORMAL:
                try {
                    // Converts the list position to a cursor position, as in getItem, so
                    // CursorAdapter moves the cursor and calls newView or bindView.
                    v = super.getView(
                            position
                                    - sectionToOffset.get(getSectionForPosition(position))
                                    - 1, convertView, parent);
                } catch (Exception e) {
                    // If the offset lookup fails, the row is drawn from the unshifted position,
                    // and if that also fails the recycled view is returned as it was.
                    try {
                        v = super.getView(position, convertView, parent);
                    } catch (Exception e1) {
                        v = convertView;
                    }
                }
                break;
        }

        return v;
    }

    /**
     * Shows the cached number or email immediately when the lookup key is in jsonCache; otherwise
     * starts a TelephoneTask that fills the row later and adds the value to the cache.
     */
    public void setNumberOrEmail(ViewHolder holder) {
        if (jsonCache.has(holder.lookUpKey)) {
            try {
                holder.phoneTv.setText(jsonCache.getString(holder.lookUpKey));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            TelephoneTask telephoneTask = new TelephoneTask(holder, context, holder.lookUpKey, holder.layout_parent, holder.position);
            telephoneTask.execute();
        }
    }

    /**
     * Rows are recycled, so every bind restores both checked states: a check mark on grey for
     * selected keys, otherwise the contact photo (or a blank oval when there is none) on white.
     */
    public void checkSelection(ViewHolder holder) {
        if (selectedIds.containsKey(holder.lookUpKey)) {
            holder.imgButton.setImageResource(R.drawable.check_mark_icon);
            holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
        } else {
            if (holder.photoUri == null) {
                holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
                holder.layout_parent.setBackgroundResource(R.color.whitecolor);
            } else {
                holder.imgButton.setImageURI(holder.photoUri);
                holder.layout_parent.setBackgroundResource(R.color.whitecolor);
            }
        }

    }

    public View newView(final Context context, final Cursor cursor, ViewGroup parent) {
        // Inflates the row layout as a GridLayout; bindView finds its child views and stores them
        // in a ViewHolder tag.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        GridLayout view = (GridLayout) inflater.inflate(R.layout.test_fragment_contactlist_listui_child, parent, false);
        return view;
    }

    /**
     * Binds one contact row from the cursor's current position, then wires the row's click
     * handlers. Each listener captures the lookup key of this bind, so after recycling the new
     * bind installs fresh listeners for the new contact.
     */
    public void bindView(View view, final Context context, final Cursor cursor) {
        // this saves from doing expensive lookups from
        // findViewById at some places.
        ViewHolder holder;
        holder = (ViewHolder) view.getTag();
        // A holder is created only the first time a row view is bound; later binds reuse the
        // tagged one, and only new holders are added to the static set.
        if (holder == null) {
            holder = new ViewHolder();

            holder.phoneTv = (TextView) view.findViewById(R.id.row_tv_phone);
            holder.nameTv = (TextView) view.findViewById(R.id.row_tv_fullname);
            holder.imgButton = (RoundedImageView) view.findViewById(R.id.row_image_button);
            holder.btn_user = (Button) view.findViewById(R.id.row_button_user);
            holder.layout_profile = (LinearLayout) view.findViewById(R.id.row_layout_for_profile);
            holder.layout_parent = (GridLayout) view.findViewById(R.id.grid_parent);
            holder.btn_call = (ImageView) view.findViewById(R.id.row_bt_call);
            holder.btn_sms = (ImageView) view.findViewById(R.id.row_bt_sms);
            holder.btn_share = (ImageView) view.findViewById(R.id.row_bt_share);

            Typeface font_roboto_regular = getRobotoTypeFace();
            holder.nameTv.setTypeface(font_roboto_regular);
            holder.phoneTv.setTypeface(font_roboto_regular);

            selecetedholders.add(holder);
        }
        String namest = cursor.getString(
                cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME));
        holder.nameTv.setText(namest);
        // Stored so that the async tasks started below can tell whether this row still shows the
        // same contact when they finish.
        holder.position = cursor.getPosition();
        holder.lookUpKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY));
        final String contactLookUpKey = holder.lookUpKey;
        setNumberOrEmail(holder);
        Log.d(this.getClass().getSimpleName(), "Position"+cursor.getPosition() );
        // Must run after lookUpKey and position are set, because the background user check reads
        // both from the holder.
        this.setAppsdata(holder);

        // Column 3 of the cursor is read as the photo URI string; null means the row shows a blank
        // oval.
        String uri = cursor.getString(3);
        if (uri == null)
            holder.photoUri = null;
        else
            holder.photoUri = Uri.parse(uri);
        checkSelection(holder);


        //view profile
        // CALL TO CONTACT PROFILE SCREEN
        final ViewHolder finalHolder = holder;
        holder.layout_profile.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // In selection mode (at least one contact selected) a tap toggles this contact
                // instead of opening its profile.
                if (selectedIds.size() > 0) {

                    if (!selectedIds.containsKey(contactLookUpKey)) {
                        selectedIds.put(contactLookUpKey, getResIdFromLookUpKey(context, contactLookUpKey));
                        ContactCursorAdapter.markSelected(getContext(),finalHolder);
                    } else {
                        selectedIds.remove(contactLookUpKey);
                        ContactCursorAdapter.deselect(getContext(),finalHolder);

                    }
                } else {
                    // default behaviour
                    jsonCache.remove((String.valueOf(contactLookUpKey)));
                    NEED_TO_RELOAD = true;
                    Intent newActivity = null;
                    newActivity = new Intent(getContext(), ContactDetailsFragmentActivity.class);
                    newActivity.putExtra("uid", getResIdFromLookUpKey(context, contactLookUpKey));
                    newActivity.putExtra("local_lookup_key", contactLookUpKey);
                    // Extras from the intent set on this adapter are forwarded to the details
                    // screen.
                    if (getIntent() != null && getIntent().getExtras() != null) {
                        newActivity.putExtras(getIntent().getExtras());

                    }
                    newActivity = IntentUtils.getNavigationIntentWithFlags(newActivity);
                    getContext().startActivity(newActivity);
                }
            }
        });
        // A long press always toggles selection, whether or not selection mode is already on, and
        // returns true so the press is consumed. The main fragment is cast to ContactCoreFragment
        // to report the change.
        holder.layout_profile.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (!selectedIds.containsKey(contactLookUpKey)) {
                    selectedIds.put(contactLookUpKey, getResIdFromLookUpKey(context, contactLookUpKey));
                    ContactCursorAdapter.markSelected(getContext(),finalHolder);
                } else {
                    selectedIds.remove(contactLookUpKey);
                    ContactCursorAdapter.deselect(getContext(),finalHolder);
                }
                ((ContactCoreFragment) getMainFragment()).checkLongtapAfterEffects();
                return true;
            }
        });
//		 CHECKBOX OPERATIONS
        holder.imgButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!selectedIds.containsKey(contactLookUpKey)) {
                    selectedIds.put(contactLookUpKey, getResIdFromLookUpKey(context, contactLookUpKey));
                    ContactCursorAdapter.markSelected(getContext(),finalHolder);
                } else {
                    selectedIds.remove(contactLookUpKey);
                    ContactCursorAdapter.deselect(getContext(),finalHolder);
                }
                ((ContactCoreFragment) getMainFragment()).checkLongtapAfterEffects();
            }
        });
        // Dials the cached value for this contact, falling back to a fresh phone lookup when the
        // cache has nothing; if both are empty no call is started.
        holder.btn_call.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent callIntent = new Intent(Intent.ACTION_CALL);
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                String data = "";
                try {
                    if (jsonCache.has(contactLookUpKey)) {
                        data = jsonCache.getString(contactLookUpKey);
                    }

                } catch (Exception e) {
                }
                if (data == null || (data.length() == 0)) {

                    data = NativeQuery.getPhone(context, contactLookUpKey);
                }

                if (data != null && data.length() > 0) {
                    callIntent.setData(Uri.parse("tel:" + data));
                    getContext().startActivity(callIntent);

                }

            }
        });
        // Same lookup order as the call button; the single number is turned into a receiver string
        // and passed to the message share helper with an empty body.
        holder.btn_sms.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String data = "";
                try {
                    if (jsonCache.has(contactLookUpKey)) {
                        data = jsonCache.getString(contactLookUpKey);
                    }
                } catch (Exception e) {

                }
                if (data == null || (data.length() == 0)) {
                    data = NativeQuery.getPhone(context, contactLookUpKey);
                }
                if (data != null && data.length() > 0) {
                    ArrayList<String> phoneList = new ArrayList<>();
                    phoneList.add(data);
                    String receiver = ShareUtils.prepareMessageReceivers(context, phoneList);
                    ShareUtils.sendMessageShare(context, "", receiver);
                }
            }
        });
        // Replaces any existing selection with this contact alone, then sends its resolved id to
        // the selection screen as a one-item list.
        holder.btn_share.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (selectedIds != null) {

                    selectedIds.clear();
                    selectedIds.put(contactLookUpKey, getResIdFromLookUpKey(context, contactLookUpKey));
                    ContactCursorAdapter.markSelected(getContext(),finalHolder);

                    ArrayList<Long> longtapidList = new ArrayList<Long>();

                    for (String key : selectedIds.keySet())
                        longtapidList.add(selectedIds.get(key)); //Contact id selected

                    Intent share_intent = new Intent(getContext(), AnySelectionActivity.class);
                    share_intent.putExtra("share_resource_type", "contact_contact");
                    share_intent.putExtra("share_longtapids", longtapidList);
                    share_intent.putExtra("share_number_of_contacts", longtapidList.size());

                    share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
                    // Started from the application context, so the intent relies on the flags set
                    // by getNavigationIntentWithFlags.
                    getContext().getApplicationContext().startActivity(share_intent);
                }

            }
        });


        // Stores the holder so the next bind of this view skips the findViewById lookups.
        view.setTag(holder);
    }

    /**
     * Resets the visuals of every holder in the static set to unselected (photo or blank oval on
     * white); it does not touch any selectedIds map.
     */
    public static void deSelectAll() {
        Iterator<ViewHolder> holderIterator = selecetedholders
                .iterator();
        Log.d("Holder deselect", "length: " + selecetedholders.size());
        while (holderIterator.hasNext()) {
            ViewHolder holder = holderIterator.next();
            if (holder.photoUri != null) {
                holder.imgButton.setImageURI(holder.photoUri);
            } else {
                holder.imgButton.setImageResource(R.drawable.oval_blank_pic);

            }
            holder.layout_parent.setBackgroundResource(R.color.whitecolor);
        }


    }


    /**
     * Plays the to-middle animation on the avatar, then shows the check mark on a grey row;
     * callers update selectedIds themselves.
     */
    public static void markSelected(Context context, ViewHolder holder) {
        final Animation animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);

        holder.imgButton.clearAnimation();
        holder.imgButton.setAnimation(animation1);
        holder.imgButton.startAnimation(animation1);

        holder.imgButton.setImageResource(R.drawable.check_mark_icon);

        holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
    }

    /**
     * Mirror of markSelected: plays the from-middle animation and restores the photo or blank oval
     * on a white row.
     */
    public static void deselect(Context context, ViewHolder holder) {

        final Animation animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
        holder.imgButton.clearAnimation();
        holder.imgButton.setAnimation(animation2);
        holder.imgButton.startAnimation(animation2);
        if (holder.photoUri != null) {
            holder.imgButton.setImageURI(holder.photoUri);
        } else {
            holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
        }
        holder.layout_parent.setBackgroundResource(R.color.whitecolor);

    }

    /**
     * Looks up this app's contact row by lookup key and returns its id, or 0 when no row matches;
     * the cursor is closed in both cases.
     */
    public long getResIdFromLookUpKey(Context context, String lookupkey) {
        long res = 0l;
        String selecton = "local_lookup_key =?";
        Cursor cr = context.getContentResolver().query(Contact.CONTENT_URI, null,
                selecton,
                new String[]{lookupkey}, null);
        if (CursorUtils.hasValue(cr)) {
            Contact c = Contact.fromCursor(cr);
            res = c.getId();
        }
        CursorUtils.close(cr);
        return res;
    }

    /**
     * In only-user mode the badge is shown at once. Otherwise it is hidden first so a recycled row
     * does not keep the previous contact's badge, and AppDBTask may show it again.
     */
    public void setAppsdata(ViewHolder holder) {
        if(onlyUser){
            holder.btn_user.setVisibility(View.VISIBLE);
         // in only-user mode the user badge is always visible.
        } else {
            holder.btn_user.setVisibility(View.GONE);
            new AppDBTask(holder, context, holder.position).execute();
        }

    }

    /**
     * Fetches the phone number for one contact off the UI thread, falling back to email when there
     * is none, and shows it on the row only if the row still holds the same contact.
     */
    private class TelephoneTask extends AsyncTask<Void, Void, String> {
        ViewHolder holder;
        Context context;
        String lookUpKey;
        int position = 0;
        View rowView;

        public TelephoneTask(ViewHolder hol, Context ctx, String lookuKey, View v, int position) {
            holder = hol;
            context = ctx;
            lookUpKey = lookuKey;
            rowView = v;
            this.position = position;

        }

        protected void onPreExecute() {
            super.onPreExecute();
        }

        protected String doInBackground(Void... params) {
            String Phone = null;
            // Skips the query if the row was recycled before the task ran, returning null.
            if (holder.position != position)
                return null;
            Phone = NativeQuery.getPhone(context, lookUpKey);
            if (Phone.length() == 0) {
                // check for EMAIL
                Phone = NativeQuery.getEmail(context, lookUpKey);
            }

            return Phone;

        }

        protected void onPostExecute(String Phone) {
            super.onPostExecute(Phone);
            try {
                // org.json removes the key when the value is null, so a skipped lookup leaves no
                // cache entry for this contact.
                jsonCache.put(String.valueOf(lookUpKey), Phone);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The holder may now show another contact; the position check keeps a late result out
            // of the wrong row.
            if (holder.position == position)
                holder.phoneTv.setText(Phone);
        }
    }

    /**
     * Checks off the UI thread whether the contact's app row has a positive user_source_id, and
     * shows the user badge only if so and the row still holds the same cursor position.
     */
    private class AppDBTask extends AsyncTask<Void, Void, String> {
        boolean isUser = false;
        ViewHolder holder;
        Context context;
        int position = 0;

        public AppDBTask(ViewHolder hol, Context ctx, int position) {
            holder = hol;
            context = ctx;
            this.position = position;

        }



        @Override
        protected String doInBackground(Void... params) {
            // The check is skipped if the holder was rebound to another position before the task
            // ran, leaving isUser false.
            if (holder.position == position) {
                Cursor cursor = context.getContentResolver().query(Contact.CONTENT_URI, new String[]{"user_source_id"}, "local_lookup_key =?", new String[]{holder.lookUpKey}, null);
                if (CursorUtils.hasValue(cursor) && (cursor.getLong(0)) > 0)
                    isUser = true;
                CursorUtils.close(cursor);
            }
            return null;
        }


        protected void onPostExecute(String c) {
            super.onPostExecute(c);

            if (isUser) {
                if (position == holder.position)
                    holder.btn_user.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Keeps the first bitmap stored for a key; later puts for the same key are ignored.
     */
    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    public Bitmap getBitmapFromMemCache(String key) {
        return mMemoryCache.get(key);
    }

    @Override
    protected void onContentChanged() {
        // The cursor's data changed but the cursor object did not, so the maps are rebuilt with
        // the existing indexer.
        super.onContentChanged();
        initiateSectionIndexer();
    }

    private Bitmap getImageExternal(String str) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        // Decodes the file at the given path with default options; BitmapFactory returns null when
        // the file cannot be decoded.
        Bitmap bitmap = BitmapFactory.decodeFile(str, bitmapOptions);
        return bitmap;
    }

    // The visibility of the actual items are managed by the getView method
    // this however overrides the default implementation to manage disabling
    // of section header items
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the ListView ask isEnabled for each row, which lets header rows
        // stay unclickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return (getItemViewType(position) != TYPE_HEADER);
    }

    public Intent getIntent() {
        return intent;
    }

    public void setIntent(Intent intent) {
        this.intent = intent;
    }

    /**
     * Caches a row's child views and the identity of the contact last bound to it. The async tasks
     * compare position with the value they captured to notice recycling.
     */
    public static class ViewHolder {
        ImageView btn_call, btn_sms, btn_share;
        public TextView nameTv;
        RoundedImageView imgButton;//check_mark
        LinearLayout layout_profile;
        GridLayout layout_parent;
        Button btn_user;
        long contactId;
        Uri photoUri;
        String lookUpKey;
        public TextView phoneTv;
        int position;
    }

    /**
     * Bulk-loads one phone number per lookup key from the Contacts provider so most rows can show
     * their number without a per-row query.
     */
    public class loadToJsonCache extends AsyncTask<Void, Integer, Void> {
        /**
         * Filled on the background thread and copied into jsonCache on the UI thread, so jsonCache
         * is only changed from the UI thread.
         */
        private final JSONObject prefill = new JSONObject();


        protected Void doInBackground(Void... params) {
            try {
                Cursor c = getContext().getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
                        new String[]{String.valueOf(ContactsContract.CommonDataKinds.Contactables.LOOKUP_KEY), String.valueOf(ContactsContract.CommonDataKinds.Phone.NUMBER)},
                        null,
                        null, null);
                if (CursorUtils.hasValue(c)) {
                    c.moveToFirst();
                    while (c.isAfterLast() == false) {
                        // A contact with several numbers keeps only the first one the provider
                        // returns.
                        if (!prefill.has(c.getString(0)))
                            prefill.put(c.getString(0), c.getString(1));
                        c.moveToNext();
                    }
                }
                // Any exception during the query or walk is swallowed, leaving prefill with
                // whatever was read before it.
                CursorUtils.close(c);
            } catch (Exception e) {
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            Iterator<String> keys = prefill.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    // Keys already placed in jsonCache by a TelephoneTask are kept and not
                    // overwritten by the bulk values.
                    if (!jsonCache.has(key))
                        jsonCache.put(key, prefill.opt(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

    }
}
