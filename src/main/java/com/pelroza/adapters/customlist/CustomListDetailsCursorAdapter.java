/*
 * Shows contacts from a cursor sorted on its "fn" column as a ListView with one alphabet header
 * row before each run of rows that share a section, and lets the user open, call, message, share
 * or multi-select each contact. An AlphabetIndexer over the cursor feeds initiateSectionIndexer,
 * which builds maps from each section to its header position and to its header offset. getCount,
 * getItem, getItemViewType and getView use those maps to translate list positions into cursor
 * positions. bindView wires click handlers that read and change the shared selectedIds map, and
 * starts a ThumbnailTask that loads the contact photo off the main thread. The maps must be
 * rebuilt whenever the cursor or its content changes, which swapCursor and onContentChanged do.
 */
package com.pelroza.adapters.customlist;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.support.v4.app.Fragment;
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
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.UserUtils;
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

public class CustomListDetailsCursorAdapter extends CursorAdapter implements SectionIndexer {
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_HEADER = 1;
	/**
	 * Contact ids currently selected, stored as id to itself so the map works as a set; while it
	 * is non-empty, profile taps toggle selection instead of opening details.
	 */
	public HashMap<Long, Long> selectedIds = new HashMap<>();
	private static final int TYPE_COUNT = 2;
	private Fragment mainFragment;
	private MenuInflater menuInflater;
	private AlphabetIndexer indexer = null;
	private LayoutInflater mInflater;
	/**
	 * After initiateSectionIndexer, maps each present section to the list position of its header
	 * row; as a TreeMap its keys iterate in ascending section order.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Maps each present section to the number of headers above it, which is how far that section's
	 * cursor rows are shifted down in the list.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Present sections in ascending order; each entry's index equals its offset in
	 * sectionToOffset, and the size is the number of header rows.
	 */
	private ArrayList<Integer> usedSectionNumbers;
	private ListView mainListView;
	private Context context;
	private LruCache<String, Bitmap> mMemoryCache;
	/**
	 * Its extras are copied into the details intent when a row is opened.
	 */
	Intent intent = null;
	/**
	 * When true, every bound row shows the user button regardless of the contact's source ids.
	 */
	boolean isAllAreUser = false;
	public CustomListDetailsCursorAdapter(Context context, Cursor c,
			int flags) {
		super(context, c, flags);
		this.context = context;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMemoryCache = BigBangFactory.getInstance(context).getLru();
		// The maps must exist before initiateSectionIndexer runs below, since it fills them.
		this.sectionToPosition = new TreeMap<Integer, Integer>();
		this.sectionToOffset = new HashMap<Integer, Integer>();
		this.usedSectionNumbers = new ArrayList<Integer>();
		this.initiateSectionIndexer();
		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
		intent = new Intent();
	}

	public HashMap<Long, Long> getSelectedIds() {
		return selectedIds;
	}

	public void setSelectedIds(HashMap<Long, Long> selectedIds) {
		this.selectedIds = selectedIds;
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
	 * Builds an indexer over the "fn" column when none exists or when reCreate is set, but only
	 * while a cursor is present; with no cursor it returns whatever indexer is stored, possibly
	 * null. Section 0 is the leading space in the alphabet string.
	 */
	public AlphabetIndexer getIndexer(boolean reCreate){
		Cursor cursor = getCursor();
		if (this.indexer == null && cursor != null || (reCreate && cursor != null)) {
			int nameColumn = cursor.getColumnIndexOrThrow("fn");
			this.indexer = new AlphabetIndexer(cursor, nameColumn, " ABCDEFGHIJKLMNOPQRSTUVWXYZ");
		}

		return this.indexer;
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

	/**
	 * Created from the stored context on first use.
	 */
	public MenuInflater getMenuInflater() {
		if (menuInflater == null) {
			menuInflater = new MenuInflater(context);
		}
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	// Destroy the alphabet cursor indexer.
	public void destroyIndexer() {
		if (this.indexer != null) {
			this.indexer = null;
		}
	}

	/**
	 * The old cursor is returned, not closed, and the section maps are rebuilt against the new
	 * cursor with a fresh indexer.
	 */
	public Cursor swapCursor(Cursor cursor) {
		Cursor oldCursor = super.swapCursor(cursor);
		this.initiateSectionIndexer(true);

		return oldCursor;
	}

	/**
	 * Fills the section maps from the indexer. Example: cursor rows Alan, Anna, Bob give sections
	 * A, A, B; the backward loop leaves A→0 and B→2; offsets become A→0 and B→1; header positions
	 * become A→0 and B→3, so the list reads header A, Alan, Anna, header B, Bob.
	 */
	public void initiateSectionIndexer(boolean reCreate) {
		int count = CursorUtils.getCount(super.getCursor());
		if (reCreate) {
			destroyIndexer();
		}

		if (this.getIndexer(reCreate) != null) {

			// Old entries are dropped so sections absent from the new cursor keep no positions.
			if (this.sectionToOffset.size() > 0) {
				this.sectionToPosition.clear();
				this.sectionToOffset.clear();
			}

			int sectionNumber;
			// Walking backwards lets each put overwrite with a smaller index, so each section ends
			// holding its first cursor row.
			for(int i = count - 1; i >= 0; --i) {
				sectionNumber = this.indexer.getSectionForPosition(i);
				this.sectionToPosition.put(sectionNumber, i);
			}

			int offSet = 0;
			this.usedSectionNumbers = new ArrayList(this.sectionToPosition.keySet().size());
			Iterator iterator = this.sectionToPosition.keySet().iterator();

			// Keys come out in ascending section order, so offSet counts the headers already
			// placed above this one.
			while(iterator.hasNext()) {
				sectionNumber = (Integer) iterator.next();
				this.sectionToOffset.put(sectionNumber, offSet);
				this.usedSectionNumbers.add(offSet, sectionNumber);
				// Shifts the section's first cursor row down by the headers above it, turning it
				// into the header's list position.
				this.sectionToPosition.put(sectionNumber, this.sectionToPosition.get(sectionNumber) + offSet);
				++offSet;
			}

		}

	}

	public void initiateSectionIndexer() {
		this.initiateSectionIndexer(false);
	}

	/**
	 * Adds one row per present section; an empty cursor gives 0 so no lone headers are shown.
	 */
	public int getCount() {
		int count = super.getCount();
		return count != 0 ?  count + usedSectionNumbers.size()
				: 0; // Do this to account for the alphabet section headers.
	}

	/**
	 * Headers return null; for other rows, subtracting the section's offset and one more for its
	 * own header gives the cursor position, e.g. list position 4 in section B (offset 1) maps to
	 * cursor row 2.
	 */
	public Object getItem(int position) {
		return this.getItemViewType(position) == TYPE_NORMAL ? super.getItem(position - ((Integer)sectionToOffset.get(getSectionForPosition(position))) - 1) : null;
	}

	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Header rows cannot be clicked, which is also why areAllItemsEnabled reports false.
	 */
	public boolean isEnabled(int position) {
		return this.getItemViewType(position) != TYPE_HEADER;
	}

	/**
	 * Returns the list position of a section's header; for a section with no rows it uses the next
	 * present section, or getCount when the requested section lies past the last one.
	 */
	public int getPositionForSection(int sectionIndex) {
		int position;
		if (!this.sectionToOffset.containsKey(sectionIndex)) { // Handle sections that do not exist.
			int sectionCount = this.usedSectionNumbers.size();

			int index;
			// Stops at the first present section larger than the requested one.
			for(index = 0; index < sectionCount && sectionIndex > ((Integer)this.usedSectionNumbers.get(index)).intValue(); ++index) {
			}

			if(index == sectionCount) { // Requesting scroll past the last section.
				position = this.getCount();
			} else {
				int i = ((Integer)this.usedSectionNumbers.get(index)).intValue();
				// The indexer gives the first cursor row of that section; adding its offset gives
				// its header's list position.
				position = this.indexer.getPositionForSection(i) + ((Integer)this.sectionToOffset.get(this.usedSectionNumbers.get(index))).intValue();
			}
		} else {
			position = this.indexer.getPositionForSection(sectionIndex) + ((Integer)this.sectionToOffset.get(sectionIndex)).intValue();
		}

		return position;
	}

	/**
	 * Finds the last present section whose header position is at or before the given list
	 * position. With headers at 0 and 3, position 4 passes both checks, the loop ends at 2, and
	 * the section at index 1 is returned.
	 */
	public int getSectionForPosition(int position) {
		int section = 0;

		try {
			int sectionCount = this.usedSectionNumbers.size();

			int sectionNumber;
			for(sectionNumber = 0; sectionNumber < sectionCount && position >= this.sectionToPosition.get(this.usedSectionNumbers.get(sectionNumber)).intValue(); ++sectionNumber) {
			}

			sectionNumber = ((Integer)this.usedSectionNumbers.get(sectionNumber - 1)).intValue();
			section = sectionNumber;
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return section;
	}

	public Object[] getSections() {
		return this.getIndexer() == null ? null : this.indexer.getSections();
	}

	/**
	 * A row is a header exactly when it sits at the header position of its own section; when no
	 * indexer can be built every row reports as a header.
	 */
	public int getItemViewType(int position) {
		return this.getIndexer() != null && position != this.getPositionForSection(this.getSectionForPosition(position)) ? TYPE_NORMAL : TYPE_HEADER;
	}

	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		mainListView = (ListView) parent;

		int rowType = this.getItemViewType(position);
		View view;
		if (rowType == TYPE_HEADER) {
			if (convertView == null) {
				convertView = this.mInflater.inflate(R.layout.fragment_contactlist_listui_parent, parent, false);
			}
			// The header label is the indexer's section string for this position's section.
			if (this.getIndexer() != null){
				((TextView)convertView.findViewById(R.id.listtvSort)).setText((String)getSections()[this.getSectionForPosition(position)]);
			}
			view = convertView;
		} else {
			if (rowType == TYPE_NORMAL && convertView == null) {
				convertView = this.mInflater.inflate(R.layout.fragment_custom_list_details_item, parent, false);
			}
			try {
				// Translates the list position to a cursor position the same way getItem does, so
				// CursorAdapter moves the cursor there and calls newView or bindView.
				view = super.getView(position - ((Integer)this.sectionToOffset.get(this.getSectionForPosition(position))) - 1, convertView, parent);
			} catch(Exception e) {
				// If translation or binding throws, observers are told the data changed and the
				// row is bound using the untranslated position.
				this.notifyDataSetChanged();
				view = super.getView(position, convertView, parent);
			}
		}

		return view;
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
      GridLayout gridlayout = (GridLayout)
            inflater.inflate(R.layout.fragment_custom_list_details_item, parent, false);
		final ViewHolder holder = new ViewHolder();
		holder.phoneTv = (TextView) gridlayout.findViewById(R.id.row_tv_phone);
		holder.nameTv = (TextView) gridlayout.findViewById(R.id.row_tv_fullname);
		holder.imgButton = (RoundedImageView) gridlayout.findViewById(R.id.row_image_button);
		holder.btn_user = (Button) gridlayout.findViewById(R.id.row_button_user);
		holder.layout_profile = (LinearLayout) gridlayout.findViewById(R.id.row_layout_for_profile);
		holder.layout_parent = (GridLayout) gridlayout.findViewById(R.id.grid_parent);
		holder.btn_call = (ImageView) gridlayout.findViewById(R.id.row_bt_call);
		holder.btn_sms = (ImageView) gridlayout.findViewById(R.id.row_bt_sms);
		holder.btn_share = (ImageView) gridlayout.findViewById(R.id.row_bt_share);
		gridlayout.setTag(holder);
		return gridlayout;
	}


	@Override
	public void bindView(View view, final Context context, Cursor cursor) {
		// Rows inflated in getView carry no tag yet, so the holder is built here and attached on
		// first bind.
		ViewHolder holder = (ViewHolder) view.getTag();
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
			view.setTag(holder);
		}
		Contact contact = Contact.fromCursor(cursor);
		final long resId = contact.getId();
		String namest = contact.getFn();
		holder.nameTv.setText(namest);
		long contact_source_id = contact.getSource_id();

		// Phone rows are looked up by the contact's id and the first is shown; telNumber stays
		// null when there is none.
		String teleSelID = Telephone.RESOURCE_ID + "=?";
		String[] selectionArgs = {String.valueOf(resId)};
		Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null,
				teleSelID, selectionArgs, null);
		String phoneNumber = null;
		String telNumber = null;
		if (CursorUtils.hasValue(telephoneCursor)) {
			Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
			phoneNumber = dataPhone.getValue();
			telNumber = phoneNumber;
		} else {
			// Without a phone the subtitle shows the contact's email instead, while telNumber
			// stays null so the call button does nothing.
			phoneNumber = Email.getEmailByID(getContext(), resId);
		}
		CursorUtils.close(telephoneCursor);
		holder.phoneTv.setText(phoneNumber);

		// The user button shows when forced by isAllAreUser, or when the contact has a positive
		// source id and either UserUtils reports it as a user or it has a positive user source id;
		// otherwise it is hidden.
		if (!isAllAreUser) {
			if(contact_source_id > 0) {
				if (UserUtils.isUser(context, contact_source_id) || contact.getUser_source_id() > 0L) {
					holder.btn_user.setVisibility(View.VISIBLE);
				} else {
					holder.btn_user.setVisibility(View.GONE);
				}
			} else {
				holder.btn_user.setVisibility(View.GONE);
			}
		} else {
			holder.btn_user.setVisibility(View.VISIBLE);
		}

		final ViewHolder finalHolder = holder;
		// Recording the bound id lets a ThumbnailTask started for an earlier contact on this
		// recycled view discard its result.
		holder.boundId = resId;

		new ThumbnailTask(holder, context, resId, holder.layout_parent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);
		Typeface.createFromAsset(context.getAssets(), "Roboto-Light-head.ttf");
		Typeface font_roboto_regular = Typeface.createFromAsset(context.getAssets(), "Roboto-Regular.ttf");

		holder.nameTv.setTypeface(font_roboto_regular);

		holder.phoneTv.setTypeface(font_roboto_regular);

		// With a non-empty selection, a tap toggles this contact and reruns ThumbnailTask so the
		// avatar or check mark and background match the new state; with no selection it opens the
		// contact's details, passing the id as "uid" plus any extras from the adapter's intent.
		holder.layout_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if(selectedIds.size()>0)
				{
					if(!selectedIds.containsKey( resId))
					{
						selectedIds.put(resId,resId );
						markSelected(getContext(), finalHolder);
					}
					else
					{
						selectedIds.remove(resId);
						deselect(context,finalHolder);
					}

					new ThumbnailTask(finalHolder, context, resId, finalHolder.layout_parent).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, (Void[])null);

				} else {
					Intent intent = new Intent(getContext(), ContactDetailsFragmentActivity.class);
					intent.putExtra("uid", resId);
					if (getIntent() != null && getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					intent = IntentUtils.getNavigationIntentWithFlags(intent);
					getContext().startActivity(intent);
				}

		}});


		final String callNumber = telNumber;
		holder.btn_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Contacts shown with only an email have no number to dial.
				if (callNumber == null) {
					return;
				}
				Intent callIntent = new Intent(Intent.ACTION_CALL);
				// The new-task flag lets the call start even when the stored context is not an
				// activity.
				callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				callIntent.setData(Uri.parse("tel:"+callNumber));
				getContext().startActivity(callIntent);

			}
		});

		holder.btn_sms.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Sends a message to all of this contact's phone numbers with an empty body.
				ArrayList<String> phoneList = ContactUtils.getPhoneNumberForContact(context,resId);
				String receivers = ShareUtils.prepareMessageReceivers(context, phoneList);
				ShareUtils.sendMessageShare(context, "", receivers);
			}
		});

		holder.btn_share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Replaces any selection with just this contact, marks the row and opens the share
				// screen with that one id; the id stays in selectedIds afterwards, so later
				// profile taps act in selection mode.
				if(selectedIds != null) {
					selectedIds.clear();
					selectedIds.put(resId,resId);
					markSelected(getContext(), finalHolder);
					ArrayList<Long> longtapidList = new ArrayList<Long>();
					for (Long templongtapid : selectedIds.keySet()) {
						longtapidList.add(templongtapid);
					}
					// Open AnySelectionActivity to share the selected contact
					Intent share_intent = new Intent(getContext(), AnySelectionActivity.class);
					share_intent.putExtra("share_resource_type", "contact_contact");
					share_intent.putExtra("share_longtapids", longtapidList);
					share_intent.putExtra("share_number_of_contacts", longtapidList.size());
					share_intent = IntentUtils.getNavigationIntentWithFlags(share_intent);
					context.startActivity(share_intent);
				}
			}
		});

		holder.imgButton.setClickable(true);
	}

	Animation animation1;
	Animation animation2;

	/**
	 * Plays the to_middle animation on the avatar while switching it to a check mark and graying
	 * the row.
	 */
	public static void markSelected(Context context, ViewHolder finalHolder) {
		Animation animation1, animation2;
		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
		finalHolder.imgButton.startAnimation(animation1);
		finalHolder.imgButton.setImageResource(R.drawable.check_mark_icon);
		finalHolder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
	}

	/**
	 * Clears any running animation, plays from_middle on the avatar and whitens the row; the
	 * avatar image itself is restored by the ThumbnailTask the click handler starts next.
	 */
	public static void deselect(Context context, ViewHolder finalHolder) {
		Animation animation1, animation2;
		animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
		finalHolder.imgButton.invalidate();
		finalHolder.imgButton.clearAnimation();
		finalHolder.imgButton.setAnimation(animation2);
		finalHolder.imgButton.startAnimation(animation2);
		finalHolder.layout_parent.setBackgroundResource(R.color.whitecolor);
	}

	/**
	 * Loads a contact's photo in the background, then applies it, or the selected look, on the
	 * main thread to the holder it was started for.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		ViewHolder holder;
		Context context;
		long resId;
		View rowView;


		public ThumbnailTask(ViewHolder holder, Context context,
							 long resId, View view) {
			this.holder = holder;
			this.context = context;
			this.resId = resId;
			this.rowView = view;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			// The holder may have been rebound to another contact while the load ran; the result
			// would then belong to the wrong row.
			if (holder.boundId != resId) {
				return;
			}

			// Selection is checked when the result arrives, so a selected row keeps its check mark
			// instead of the photo.
			if(selectedIds.containsKey(resId))
			{
				holder.imgButton.setImageResource(R.drawable.check_mark_icon);
				holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
			}
			else {

				if (result != null) {
					holder.imgButton.setImageBitmap(result);
				} else {
					holder.imgButton.setImageBitmap(null);
					holder.imgButton.setBackgroundResource(R.drawable.oval_blank_pic);
				}
				holder.layout_parent.setBackgroundResource(R.color.whitecolor);
			}

			holder.imgButton.setBorderWidth(1);
			holder.imgButton.setBorderColor(Color.GRAY);
		}

		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap result = null;

			String photoSelID = Photo.RESOURCE_ID + "=?";
			String[] selectionArgs = {String.valueOf(resId)};
			Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null,
					photoSelID, selectionArgs, null);
			if (CursorUtils.hasValue(photoCursor)) {
				Photo dataPhoto = Photo.fromCursor(photoCursor);
				String photo_id = dataPhoto.getPhoto_identifier();
				result = getBitmapFromMemCache(photo_id);
				if (result == null) {
					result = getImageExternal(dataPhoto.getThumbLink());
				}
			}

			CursorUtils.close(photoCursor);

			return result;
		}

	};

	/**
	 * Stores only when the key is absent, so the first bitmap cached for a key is kept.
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
	 * Decodes the file at the given path with default options; BitmapFactory returns null when the
	 * file is missing or cannot be decoded.
	 */
	private Bitmap getImageExternal(String id) {
		Bitmap bitmap = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		bitmap = BitmapFactory.decodeFile(id, options);

		return bitmap;
	}

	public static class ViewHolder {
		public TextView nameTv, phoneTv;
		RoundedImageView imgButton;
		Button btn_user;
		LinearLayout layout_profile;
		GridLayout layout_parent;
		ImageView btn_call;
		ImageView btn_sms;
		ImageView btn_share;
		/**
		 * Id of the contact last bound to this holder, compared by ThumbnailTask before applying
		 * its result.
		 */
		long boundId;
	}

	@Override
	protected void onContentChanged() {
		super.onContentChanged();
		this.initiateSectionIndexer();
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Setting true forces the user button on every row from the next bind.
	 */
	public void setAllAreUsersAutomatically(boolean allAreUserFake) {
		this.isAllAreUser = allAreUserFake;
	}

}
