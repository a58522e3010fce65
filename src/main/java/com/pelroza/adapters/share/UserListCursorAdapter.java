/*
 * Shows contacts from a cursor sorted by first name as a list split into alphabet sections. A
 * header row is inserted before the first contact of each letter, and fast scrolling works through
 * SectionIndexer. buildSections scans each cursor once to find which letters occur, their first
 * cursor positions and how many headers precede each. The position methods then convert between
 * list positions, which count headers, and cursor positions. getView picks a header or a contact
 * row; contact rows pass a shifted position to CursorAdapter, whose bindView fills the name, first
 * phone, first tag and photo from further queries on the contact id. Checkbox state is kept in
 * mSelection by list position.
 */
package com.pelroza.adapters.share;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.CheckBox;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.models.tagging.Tags;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class UserListCursorAdapter extends CursorAdapter implements
		SectionIndexer {
	/**
	 * Keyed by list position, which counts header rows, not by cursor position.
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
	/**
	 * Overwritten by every bindView call, so it holds the id of the most recently bound row.
	 */
	public long resId;

	public int getPositionSelected() {
		return PositionSelected;
	}

	public void setPositionSelected(int positionSelected) {
		PositionSelected = positionSelected;
	}

	/**
	 * Stores the flag and redraws the list. A repeated position overwrites its earlier value.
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
	 * Returns the live key set, including positions stored as false.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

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

	public UserListCursorAdapter(Context context, Cursor c, int flags) {
		super(context, c, flags);
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mMemoryCache = BigBangFactory.getInstance(context).getLru();
		buildSections(c);
	}

	@Override
	public Cursor swapCursor(Cursor newCursor) {
		// The maps are rebuilt before the swap notifies the list, so getCount matches the new cursor.
		buildSections(newCursor);
		return super.swapCursor(newCursor);
	}

	/**
	 * Worked example: sorted names Alex, Anna, Bob, Carl give sections 1, 2 and 3 at cursor
	 * positions 0, 2 and 3, with offsets 0, 1 and 2. The headers for A, B and C then sit at list
	 * positions 0, 3 and 5, so the list reads header A, Alex, Anna, header B, Bob, header C, Carl.
	 */
	private void buildSections(Cursor c) {
		// AlphabetIndexer assumes the cursor is sorted by "fn". Section 0 is the leading space and
		// sections 1 to 26 are A to Z, so section numbers also index getSections(). The section
		// maps are built from each cursor the adapter gets; a null cursor gives empty maps.
		indexer = new AlphabetIndexer(c, c == null ? 0 : c.getColumnIndexOrThrow("fn"), " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		// Traverse the positions in reverse order - this leaves the first
		// position of each section in sectionToPosition
		for (int i = (c == null ? 0 : c.getCount()) - 1; i >= 0; i--) {
			sectionToPosition.put(indexer.getSectionForPosition(i), i);
		}

		// Build offset map
		int offset = 0;
		usedSectionNumbers = new ArrayList<Integer>(
				sectionToPosition.keySet().size());
		// each used section adds one header row, so the offset grows by one
		// per section
		for (Integer i : sectionToPosition.keySet()) {
			sectionToOffset.put(i, offset);
			// At this point offset equals the list size, so add(offset, i) appends. The TreeMap
			// yields its keys in ascending order, so usedSectionNumbers stays sorted.
			usedSectionNumbers.add(offset, i);
			offset++;
		}
		for (Integer i : sectionToPosition.keySet()) {
			int position = sectionToPosition.get(i);
			int subPositionOffset = sectionToOffset.get(i);
			// After this loop sectionToPosition holds list positions of headers instead of cursor
			// positions, which getSectionForPosition relies on.
			int realPosition = position + subPositionOffset;
			sectionToPosition.put(i, realPosition);
		}
	}

	private LruCache<String, Bitmap> mMemoryCache;

	public LruCache<String, Bitmap> getmMemoryCache() {
		return mMemoryCache;
	}

	public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
		this.mMemoryCache = mMemoryCache;
	}

	/**
	 * Adds one row per used section; an empty cursor gives zero rather than a header count. With
	 * the four names above the count is 4 + 3 = 7.
	 */
	@Override
	public int getCount() {
		int c = super.getCount();

		return c != 0 ? c + usedSectionNumbers.size() : 0;
	}

	/**
	 * Headers return null. For a contact row, the cursor position is the list position minus the
	 * headers before its section minus its own header. Bob at list position 4 is in section 2 with
	 * offset 1, so 4 - 1 - 1 = 2.
	 */
	@Override
	public Object getItem(int position) {
		int type = getItemViewType(position);
		if (type == TYPE_NORMAL) {
			int sectionNumber = getSectionForPosition(position);
			int subPositionOffset = sectionToOffset.get(sectionNumber);
			return super.getItem(position - subPositionOffset - 1);
		}
		return null;
	}

	/**
	 * A used section maps to its header's list position, which is the indexer's cursor position
	 * plus that section's offset; for B this is 2 + 1 = 3. A letter with no contacts jumps to the
	 * next used letter, or to getCount when it lies past the last one. In the example D gives 7
	 * and the leading space gives 0.
	 */
	@Override
	public int getPositionForSection(int section) {
		// Check index bounds
		if (!sectionToOffset.containsKey(section)) {
			int i = 0;
			int maxLength = usedSectionNumbers.size();
			// Linear lookup in the section list
			// this gives the next bigger used section
			while (i < maxLength) {
				if (section > usedSectionNumbers.get(i))
					i++;
				else
					break;
			}
			if (i == maxLength)
				return getCount();
			int position = 0;
			/*
			 * The purpose of the list traversal is to find the appropriate
			 * offset Pick the offset where section is equal to the item that
			 * starts
			 */
			position = indexer.getPositionForSection(usedSectionNumbers.get(i));
			int subPositionOffset = sectionToOffset.get(usedSectionNumbers
					.get(i));
			return position + subPositionOffset;
		}
		int position = indexer.getPositionForSection(section);

		int subPositionOffset = sectionToOffset.get(section);

		return position + subPositionOffset;
	}

	/**
	 * Walks the sorted used sections while the position is at or past each header, and returns the
	 * last section passed. Position 4 passes the headers at 0 and 3 but not 5, so it gives section
	 * 2. If the lookup throws ArrayIndexOutOfBoundsException, section 0 is returned.
	 */
	@Override
	public int getSectionForPosition(int position) {
		int section = 0;
		try {
			/*
			 * Linear lookup in the section list - this will always give us the
			 * biggest bucket
			 */
			int i = 0;
			int maxLength = usedSectionNumbers.size();
			while (i < maxLength) {
				if (position >= sectionToPosition.get(usedSectionNumbers.get(i)))
					i++;
				else
					break;
			}
			section = usedSectionNumbers.get(i - 1);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return indexer.getSections();
	}

	/**
	 * A position is a header exactly when it equals its own section's header position. Both
	 * lookups are linear in the number of used sections and run for every row.
	 */
	@Override
	public int getItemViewType(int position) {
		int section = getSectionForPosition(position);
		int secPos = getPositionForSection(section);
		return (position == secPos) ? TYPE_HEADER : TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public CheckBox cb;

	public CheckBox getCb() {
		return cb;
	}

	public void setCb(CheckBox cb) {
		this.cb = cb;
	}

	/**
	 * Header rows are filled and returned here without reaching CursorAdapter. Contact rows are
	 * prepared here and then bound by CursorAdapter at the shifted cursor position.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_HEADER) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_share_header_ui, parent, false);
			}
			int sectionNumber = getSectionForPosition(position);
			// Section numbers index the indexer's alphabet directly, so section 2 gives the string
			// B.
			String headerString = (String) getSections()[sectionNumber];
			((TextView) convertView.findViewById(R.id.listtvSort))
					.setText(headerString);
			return convertView;
		} else if (type == TYPE_NORMAL) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_share_people_discovery_listui, parent,
						false);
			}
			// cb is reassigned on every contact row, so it refers to the checkbox of the row
			// prepared last.
			cb = (CheckBox) convertView.findViewById(R.id.cb_people);

			if (mSelection.containsValue(PositionSelected)) {
				cb.setChecked(true);
			} else {
				cb.setChecked(false);
			}
			// Any entry for this position, whatever value it holds, ends with the box checked.
			if (mSelection.get(position) != null) {
				cb.setChecked(true);
			}
		}
		try {
			int sectionNumber = getSectionForPosition(position);
			int subPositionOffset = 0;
			subPositionOffset = sectionToOffset.get(sectionNumber);
			// Uses the same conversion as getItem. CursorAdapter then moves the cursor there and
			// calls bindView on convertView, or newView when convertView is null.
			return super.getView(position - subPositionOffset - 1, convertView, parent);
		} catch (Exception e) {
			// When the conversion or binding throws, the list is told to refresh and the row is
			// bound at the unshifted position.
			notifyDataSetChanged();
			return super.getView(position, convertView, parent);
		}
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		final RelativeLayout view;

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = (RelativeLayout) inflater.inflate(
				R.layout.fragment_share_people_discovery_listui, parent, false);

		return view;
	}

	/**
	 * Runs on the calling thread for each contact row and issues four or five queries on the
	 * contact id. These fetch the contact by uid for the name, the telephones for the first
	 * number, the tag link and then its tag, and the photos.
	 */
	public void bindView(final View view, final Context context, Cursor cursor) {

		Contact contact = Contact.fromCursor(cursor);

		resId = contact.getId();

		// clauses
		final String contactSelID = "uid=?";
		final String teleSelID = Telephone.RESOURCE_ID + "=?";
		final String tagSelID = "resourceid=?";
		final String photoSelID = Photo.RESOURCE_ID + "=?";
		final String[] selectionArgs = new String[] { String.valueOf(resId) };

		ContentResolver resolver = context.getContentResolver();

		// query the data

		Cursor contactCursor = resolver.query(Contact.CONTENT_URI, null,
				contactSelID, selectionArgs, null);
		int contactCount = contactCursor.getCount();
		String namest = null;
		contactCursor.moveToFirst();

		// The name comes from this lookup by uid, not from the row's own cursor. With no match,
		// namest stays null.
		if (contactCount > 0) {
			Contact contactData = Contact.fromCursor(contactCursor);
			namest = contactData.getFn();
		}

		Cursor telephoneCursor = resolver.query(Telephone.CONTENT_URI, null,
				teleSelID, selectionArgs, null);
		String phonest;
		int telCount = telephoneCursor.getCount();
		telephoneCursor.moveToFirst();
		if (telCount > 0) {
			Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
			phonest = dataPhone.getValue();
		} else {
			phonest = "no number";
		}

		final String tagSelId = Tags.ID + "=?";
		String tagString = "";
		// Only the first tag link row is used, so a contact with several tags shows one name. With
		// no link or no matching tag the tag line stays empty.
		Cursor tagResCursor = resolver.query(TagResource.CONTENT_URI, null,
				tagSelID, selectionArgs, null);
		if (tagResCursor != null) {

			if (tagResCursor.getCount() > 0) {
				tagResCursor.moveToFirst();

				long tagid = tagResCursor.getLong(tagResCursor
						.getColumnIndex("tagging_id"));

				Cursor tagCursor = resolver.query(Tags.CONTENT_URI, null,
						tagSelId, new String[] { String.valueOf(tagid) }, null);
				if (tagCursor != null) {
					if (tagCursor.getCount() > 0) {
						tagCursor.moveToFirst();
						tagString = tagCursor.getString(tagCursor
								.getColumnIndex(Tags.NAME));
					}

					CursorUtils.close(tagCursor);
				}
			}
			CursorUtils.close(tagResCursor);
		}
		RoundedImageView imgButton = (RoundedImageView)view.findViewById(R.id.image_button);
		imgButton.setBorderWidth(1);
		imgButton.setBorderColor(Color.GRAY);

		Cursor photoCursor = resolver.query(Photo.CONTENT_URI, null,
				photoSelID, selectionArgs, null);
		int photoCount = photoCursor.getCount();
		Bitmap bitmap = null;
		photoCursor.moveToFirst();

		// Looks the photo up in the memory cache by photo identifier, then decodes the thumbnail
		// file; either step may give null.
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
		} else {
			// Clearing the bitmap first keeps a recycled row from keeping the previous contact's
			// picture behind the blank oval.
			imgButton.setImageBitmap(null);
			imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
		}

		TextView textView = (TextView) view.findViewById(R.id.listtv);
		textView.setText(namest);
		TextView tvphone = (TextView) view.findViewById(R.id.listtv2);
		tvphone.setText(phonest);

		TextView tvTag = (TextView) view.findViewById(R.id.listtv3);
		tvTag.setText(tagString);

		CursorUtils.close(contactCursor);
		CursorUtils.close(telephoneCursor);
		CursorUtils.close(tagResCursor);
		CursorUtils.close(photoCursor);
	}

	/**
	 * The first bitmap stored under a key stays until the cache evicts it.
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
	 * BitmapFactory returns null for a file it cannot decode, which leads bindView to the blank
	 * picture.
	 */
	private Bitmap getImageExternal(String pathname) {
		Bitmap bitmap;
		BitmapFactory.Options options = new BitmapFactory.Options();

		bitmap = BitmapFactory.decodeFile(pathname, options);

		return bitmap;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows cannot be selected; contact rows can.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}
}
