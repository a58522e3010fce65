/*
 * Lists contacts from a cursor with one header row put before each alphabetical section that has
 * contacts, and maps between list positions, which include headers, and cursor positions, which do
 * not. An AlphabetIndexer over "fn" gives each cursor row a section. Three structures make the
 * mapping: sectionToPosition holds each used section's header position, sectionToOffset holds how
 * many headers come before it, and usedSectionNumbers lists the used sections in order.
 * getItemViewType, getItem and getView use them to decide header versus contact and to convert
 * positions. bindView fills a contact row with name, first phone and photo, a selection checkbox
 * kept in mSelection_checkbox, and an invite button that opens a mail chooser.
 */
package com.pelroza.adapters.invite;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AlphabetIndexer;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.TextView;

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
import java.util.TreeMap;

public class ContactSelectionToInviteAdapter extends CursorAdapter implements SectionIndexer {
	public static View childItemView;
	private static final int TYPE_COUNT = 2;
	public static final int TYPE_HEADER = 1;
	public static final int TYPE_NORMAL = 0;
	private LruCache<String, Bitmap> mMemoryCache;
	private LayoutInflater mInflater;
	private Context context;
	private AlphabetIndexer indexer;
	private Map<Integer, Integer> sectionToPosition;
	private Map<Integer, Integer> sectionToOffset;
	private ArrayList<Integer> usedSectionNumbers;
	/**
	 * Overwritten on each bindView with the id of the contact being bound.
	 */
	public long resId;
	/**
	 * Selected contacts keyed by uid, with the uid also as value; it outlives row recycling, so
	 * checkboxes are restored from it.
	 */
	public HashMap<Long, Long> mSelection_checkbox = new HashMap<Long, Long>();

	public ContactSelectionToInviteAdapter(Context cxt, Cursor cursor, int flag) {
		super(cxt, cursor, flag);
		this.mInflater =  (LayoutInflater) cxt.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMemoryCache = BigBangFactory.getInstance(cxt).getLru();
		this.sectionToPosition = new TreeMap<Integer, Integer>();
		this.sectionToOffset = new HashMap<Integer, Integer>();
		initiateSectionIndexer();
		int totalCount = super.getCount();
		// Walking backwards leaves each section mapped to its lowest cursor position. With fn
		// "Adam", "Alex", "Bob", this gives {A:0, B:2}, the A section's position 1 being
		// overwritten by 0.
		for (int i = totalCount - 1; i >= 0; i--) {
			this.sectionToPosition.put(
					indexer.getSectionForPosition(i),i);
		}
		int offset = 0;
		usedSectionNumbers = new ArrayList<Integer>(sectionToPosition.keySet()
				.size());
		// sectionToPosition is a TreeMap, so sections come in ascending order and offsets count
		// the headers before each one: A gets 0 and B gets 1.
		for (Integer i : sectionToPosition.keySet()) {
			sectionToOffset.put(i, offset);
			usedSectionNumbers.add(offset, i);
			offset++;
		}

		// Shift each section's first position by the number of headers before it
		for (Integer i : sectionToPosition.keySet()) {
			// Turns {A:0, B:2} into {A:0, B:3}, so the list reads: header A, Adam, Alex, header B,
			// Bob, five rows in all.
			sectionToPosition.put(i, sectionToPosition.get(i) + sectionToOffset.get(i));
		}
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

	/**
	 * Returns the Alphabet indexer object associated with this list view.
	 * 
	 * @return AlphabetIndexer instance.
	 */

	public AlphabetIndexer getIndexer() {
		return getIndexer(false);
	}

	/**
	 * Returns the Alphabet indexer object associated with this list view. Can
	 * recreate the indexer if forced.
	 * 
	 * @param force
	 *            Force recreating the indexer
	 * @return AlphabetIndexer instance.
	 */

	public AlphabetIndexer getIndexer(boolean force) {
		// Sections run from a space through Z, so index 0 is the space. getColumnIndexOrThrow
		// throws if the cursor has no "fn" column, and the method returns null while there is no
		// cursor.
		Cursor c = getCursor();
		if ((indexer == null || force) && c != null) {
			indexer = new AlphabetIndexer(c,
					c.getColumnIndexOrThrow("fn"),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}
		return indexer;
	}

	/**
	 * Removes any relation to already existing indexers.
	 */

	public void destroyIndexer() {
		if (indexer != null) {
			// Once cleared, the next getIndexer call builds a new indexer over the current cursor.
			indexer = null;
		}
	}

	/**
	 * Initializes all the Section indexers for the new cursor from scratch.
	 */

	public void initiateSectionIndexer() {
		this.initiateSectionIndexer(false);
	}

	/**
	 * Initializes all the Section indexers for the new cursor from scratch. Can
	 * recreate the indexer if forced.
	 */

	public void initiateSectionIndexer(boolean forceIndexerCreation) {
		int totalCount = super.getCount();
		if (forceIndexerCreation) {
			this.destroyIndexer();
		}
		if (this.getIndexer(forceIndexerCreation) != null) {
			// sectionToPosition is cleared only when sectionToOffset already holds entries from an
			// earlier build.
			if(this.sectionToOffset.size() > 0){
				this.sectionToPosition.clear();
			}
			for (int i = totalCount - 1; i >= 0; i--) {
				this.sectionToPosition.put(
						indexer.getSectionForPosition(i),i);
			}
			int offset = 0;
			usedSectionNumbers = new ArrayList<Integer>(this.sectionToPosition
					.keySet().size());
			// Unlike the constructor, the offset is added in the same pass that computes it; the
			// result is the same because each key is visited once.
			for (Integer i : this.sectionToPosition.keySet()) {
				sectionToOffset.put(i, offset);
				usedSectionNumbers.add(offset, i);
				sectionToPosition.put(i,this.sectionToPosition.get(i) + sectionToOffset.get(i));
				offset++;
			}
		}
	}

	@Override
	public int getCount() {
		// An empty cursor gives 0 with no headers; otherwise cursor rows plus one per used
		// section, 3 + 2 = 5 in the example.
		return super.getCount() != 0 ? super.getCount()
				+ usedSectionNumbers.size() : 0;
	}

	@Override
	public Object getItem(int position) {
		// Type 0 is TYPE_NORMAL. The cursor position is the list position minus the headers before
		// its section and minus its own header: position 4 (Bob) gives 4 - 1 - 1 = 2. Headers
		// return null.
		return getItemViewType(position) == 0 ? super.getItem(position
				- sectionToOffset.get(getSectionForPosition(position)) - 1)
				: null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int position;
		// A section with no contacts falls forward to the next used section at or after it. If
		// none remains, the answer is getCount(), just past the end.
		if (!sectionToOffset.containsKey(sectionIndex)) {
			int i = 0;
			int maxLength = usedSectionNumbers.size();
			for (i = 0; i < maxLength; i++) {
				if (sectionIndex <= usedSectionNumbers.get(i)) {
					break;
				}
			}
			if (i == maxLength) {
				position = this.getCount();
			} else {
				position = indexer.getPositionForSection(usedSectionNumbers
						.get(i)) + sectionToOffset.get(usedSectionNumbers.get(i));
			}
		} else {
			// The cursor position plus the preceding headers gives the header's list position: B
			// is 2 + 1 = 3.
			position = indexer.getPositionForSection(sectionIndex)
					+ sectionToOffset.get(sectionIndex);
		}
		return position;
	}

	@Override
	public int getSectionForPosition(int position) {
		int section;
		try {
			int i = 0;
			int maxLength = usedSectionNumbers.size();
			// Stops at the first used section whose header lies after the position and takes the
			// one before it. Position 2 stops at B's header (3) and returns A; position 4 runs off
			// the end and returns B.
			for (i = 0; i < maxLength; i++) {
				if (position < sectionToPosition.get(usedSectionNumbers.get(i))) {
					break;
				}
			}
			section = usedSectionNumbers.get(i - 1);
		} catch (ArrayIndexOutOfBoundsException ex) {
			section = 0;
			ex.printStackTrace();
		}
		return section;
	}

	@Override
	public Object[] getSections() {
		return getIndexer() == null ? null : indexer.getSections();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Headers cannot be clicked or selected.
		return (getItemViewType(position) == 1) ? false : true;
	}

	@Override
	public int getItemViewType(int position) {
		// A row is a header exactly when it sits at its own section's header position.
		return position == getPositionForSection(getSectionForPosition(position)) ? TYPE_HEADER
				: TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		if (type == TYPE_HEADER) {
			if (convertView == null) {
				final View view = mInflater.inflate(
						R.layout.fragment_contactlist_listui_parent, parent, false);
				// A newly inflated header is hidden; a recycled one keeps whatever visibility it
				// had.
				view.setVisibility(View.GONE);
				convertView= view;
			}
			TextView headerTextView = (TextView) convertView
					.findViewById(R.id.listtvSort);
			headerTextView
					.setText((String) getSections()[getSectionForPosition(position)]);

		} else if( type == TYPE_NORMAL){
			if( convertView == null ){
				View view = mInflater.inflate(R.layout.activity_invite_listui,parent,false);
				convertView = view;
			}
			try {
				// Hands the cursor position to CursorAdapter, which moves the cursor there and
				// calls newView or bindView. On any exception the data set is refreshed and the
				// raw list position is used.
				convertView = super.getView((position - sectionToOffset
						.get(getSectionForPosition(position)) - 1), convertView, parent);
			}catch(Exception ex) {
				this.notifyDataSetChanged();
				convertView=super.getView(position, convertView, parent);
			}
		}
		return convertView;
	}

	@Override
	public View newView(Context context, final Cursor cursor, ViewGroup parent) {
		final LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View view = (RelativeLayout) inflater.inflate(R.layout.activity_invite_listui,
				parent, false);
		return view;
	}

	@Override
	public void bindView(View view, final Context cursorContext, Cursor cursor) {
		final Contact contact = Contact.fromCursor(cursor);
		// The contact id is the RESOURCE_ID filter shared by the phone, email and photo queries
		// below.
		resId = contact.getId();
		String teleSelID = Telephone.RESOURCE_ID + "=?";
		String PhotoSelID = Photo.RESOURCE_ID + "=?";
		String emailSelID = Email.RESOURCE_ID + "=?";
		String[] teleArgs = { String.valueOf(resId) };
		final String namest = contact.getFn();
		CheckBox cb = (CheckBox) view.findViewById(R.id.checkBox1);
		// Shows the contact's selection, then records or removes the contact's uid when the user
		// changes the checkbox.
		cb.setOnCheckedChangeListener(null);
		// The old listener is removed first so that restoring a recycled row's state does not fire
		// the previous contact's listener and alter the selection map.
		cb.setChecked(mSelection_checkbox.containsKey(contact.getUid()));
		cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		if (isChecked) {
			if (!mSelection_checkbox.containsKey(contact.getUid())) {
				mSelection_checkbox.put(contact.getUid(), contact.getUid());
			}
		}
		else {
			if (mSelection_checkbox.containsKey(contact.getUid())) {
				mSelection_checkbox.remove(contact.getUid());
			}
		}
			}
		});

		final Cursor telecursor = cursorContext.getContentResolver().query(
				Telephone.CONTENT_URI, null, teleSelID, teleArgs, null);
		String phonest;
		int countTel = telecursor.getCount();
		// Each lookup uses only the first matching row; "no number" is shown when there are none.
		telecursor.moveToFirst();
		if (countTel > 0) {
			Telephone dataPhone = Telephone.fromCursor(telecursor);
			phonest = dataPhone.getValue();
		} else {
			phonest = "no number";
		}
		String emailst;
		final Cursor emailCursor = cursorContext.getContentResolver().query(
				Email.CONTENT_URI, null, emailSelID, teleArgs, null);
		int countEmail = emailCursor.getCount();
		emailCursor.moveToFirst();
		if (countEmail > 0) {
			Email dataEmail = Email.fromCursor(emailCursor);
			emailst = dataEmail.getData();
		} else {
			emailst = "no email";
		}

		RoundedImageView imgButton = (RoundedImageView) view
				.findViewById(R.id.image_button);
		imgButton.setBorderWidth(1);
		imgButton.setBorderColor(Color.GRAY);
		final Cursor phoCursor = cursorContext.getContentResolver().query(
				Photo.CONTENT_URI, null, PhotoSelID, teleArgs, null);
		int countPho = phoCursor.getCount();
		phoCursor.moveToFirst();
		Bitmap defaultImage = null;
		if (countPho > 0) {
			Photo dataPhoto = Photo.fromCursor(phoCursor);
			String photo_id = dataPhoto.getPhoto_identifier();
			// The photo is taken from the shared memory cache by identifier, or else decoded from
			// the thumbnail path; a null result falls back to the blank oval background.
			defaultImage = getBitmapFromMemCache(photo_id);
			if (defaultImage == null) {
				defaultImage = getImageExternal(dataPhoto.getThumbLink());
			}
		}
        if(defaultImage != null){
            imgButton.setImageBitmap(defaultImage);
        } else {
            imgButton.setImageBitmap(null);
            imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
        }
		TextView t = (TextView) view.findViewById(R.id.listtv);
		t.setText(namest);
		TextView tvphone = (TextView) view.findViewById(R.id.listtv2);
		tvphone.setText(phonest);
		CursorUtils.close(telecursor);
		CursorUtils.close(emailCursor);
		CursorUtils.close(phoCursor);

		Button invite_btn = (Button) view.findViewById(R.id.bt_invite);
		// With no email the recipient is empty, so the chooser opens a mail with no address filled
		// in.
		final String finalEmailst = countEmail > 0 ? emailst : "";
		invite_btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				StringBuffer sb = new StringBuffer();
				sb.append("mailto:");
				sb.append("" + finalEmailst);
				sb.append("?subject=");
				sb.append("Invitation from Yello");
				sb.append("&body=");
				sb.append("\nPlease download Yello from the following link: ").append("\n\n");
				sb.append("https://play.google.com/store/apps/details?id=com.lantas.phonebookbeta");
				sb.append("\n\nThanks");

				// Only spaces are percent-encoded; the newlines go into the URI as they are.
				String uriString = sb.toString().replace(" ", "%20");
				Uri uri = Uri.parse(uriString);
				Intent intent = Intent.createChooser(new Intent(
						Intent.ACTION_SENDTO, uri), "Complete With");
				// NEW_TASK lets the chooser start from the context handed to bindView even if it
				// is not an Activity.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				cursorContext.startActivity(intent);
			}
		});

	}

    public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
        // Keeps an existing entry, so a second bitmap for the same key is dropped.
        if (getBitmapFromMemCache(key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

	public Bitmap getBitmapFromMemCache(String key) {
		return (Bitmap) mMemoryCache.get(key);
	}

	private Bitmap getImageExternal(String path) {

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();
		// Returns null when the file at path cannot be decoded, which bindView treats as no photo.
		Bitmap bitmap = BitmapFactory.decodeFile(path, bmOptions);
		return bitmap;
	}

}
