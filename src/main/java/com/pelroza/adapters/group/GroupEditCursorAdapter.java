/*
 * Shows the contacts of one group in a list, with a letter header row inserted before each run of
 * names that share a first letter. The header layout is built from an AlphabetIndexer over the
 * cursor's "fn" column, stored in three section maps and rebuilt whenever the cursor or its
 * content changes. The position methods use these maps to convert each list position into a header
 * or a cursor row. Rows are bound from the cursor, with phone or email looked up per contact and a
 * photo thumbnail loaded on a thread pool. Tapping a row toggles its selection while any ids are
 * selected and otherwise opens contact details; the delete button removes the contact from the
 * group whose id was given to setListId.
 */
package com.pelroza.adapters.group;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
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

import com.pelroza.activities.interfaces.ChangeInBackground;
import com.pelroza.factories.BigBangFactory;
import com.pelroza.fragments.contact.tabs.ContactDetailsFragmentActivity;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.group.GroupResource;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class GroupEditCursorAdapter extends CursorAdapter implements
		SectionIndexer {
	/**
	 * Ids of the selected contacts, stored with each id as both key and value; selection mode is
	 * active only while this map is non-empty, so it is entered by filling it from outside through
	 * this field or setSelectedIds.
	 */
	public HashMap<Long, Long> selectedIds = new HashMap<Long, Long>();

	/**
	 * Section number mapped to the list position of its header row, a TreeMap so its keys iterate
	 * in ascending section order.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Section number mapped to the count of headers above it, which is how far its rows are
	 * shifted down from their cursor positions.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Sections that have at least one row, in ascending order; index i holds the section whose
	 * offset is i.
	 */
	private ArrayList<Integer> usedSectionNumbers;
	private LayoutInflater mInflater;

	/**
	 * Built over the current cursor, which AlphabetIndexer requires to be sorted by the indexed
	 * column.
	 */
	private AlphabetIndexer indexer = null;

	private static final int TYPE_COUNT = 2;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_HEADER = 1;

	private LruCache<String, Bitmap> mMemoryCache;

	private Fragment mainFragment;
	private Context context;
	private ListView mainListView;
	Animation animation1;
	Animation animation2;
	private MenuInflater menuInflater;
	/**
	 * Group id used by the delete task, so it must be set before any delete button is pressed.
	 */
	long listId;

	public void setListId(long lisId) {
		this.listId = lisId;
	}

	/**
	 * Extras from this intent are copied into the contact-details intent launched on tap.
	 */
	Intent intent = null;
	ChangeInBackground cib;

	/**
	 * The section maps are built here from the cursor that the superclass constructor has just
	 * stored.
	 */
	public GroupEditCursorAdapter(Context context, Cursor c, int flags,
			ChangeInBackground cib) {
		super(context, c, flags);
		this.context = context;
		this.cib = cib;

		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		mMemoryCache = BigBangFactory.getInstance(context).getLru();

		this.sectionToPosition = new TreeMap<Integer, Integer>();
		this.sectionToOffset = new HashMap<Integer, Integer>();
		this.usedSectionNumbers = new ArrayList<Integer>();

		initiateSectionIndexer();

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
	 * Section 0 of the alphabet is the space character, so names that do not begin with A to Z may
	 * fall into it.
	 */
	public AlphabetIndexer getIndexer(boolean reCreate) {
		Cursor c = getCursor();
		if ((indexer == null || reCreate) && c != null) {
			indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("fn"),
					" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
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
		if (menuInflater == null) {
			menuInflater = new MenuInflater(context);
		}
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	public void destroyIndexer() {
		if (indexer != null) {
			indexer = null;
		}
	}

	/**
	 * The indexer is tied to the cursor it was built on, so a new cursor forces a rebuilt indexer
	 * and fresh section maps.
	 */
	@Override
	public Cursor swapCursor(Cursor cursor) {
		Cursor oldCursor = super.swapCursor(cursor);

		initiateSectionIndexer(true);

		return oldCursor;
	}

	/**
	 * Example: sorted names Ann, Amy, Bob give A as section 1 with first row 0 and B as section 2
	 * with first row 2; offsets become A 0 and B 1, and header positions become A 0 and B 3, so
	 * the list reads header A, Ann, Amy, header B, Bob.
	 */
	public void initiateSectionIndexer(boolean reCreate) {

		int count = CursorUtils.getCount(super.getCursor());

		if (reCreate) {
			destroyIndexer();
		}

		if (getIndexer(reCreate) != null) {
			if (this.sectionToOffset.size() > 0) {
				this.sectionToPosition.clear();
				this.sectionToOffset.clear();
			}
			// Walking backwards leaves each section mapped to its smallest row index, because the
			// last put for a key wins.
			for (int i = count - 1; i >= 0; i--) {
				this.sectionToPosition.put(indexer.getSectionForPosition(i), i);
			}

			this.usedSectionNumbers = new ArrayList<Integer>(
					this.sectionToPosition.keySet().size());

			// The TreeMap yields sections in ascending order, so i counts the headers before each
			// one; replacing values of existing keys during the loop does not change the key set.
			int i = 0;
			for (Integer section : this.sectionToPosition.keySet()) {
				this.sectionToOffset.put(section, i);
				this.usedSectionNumbers.add(i, section);
				this.sectionToPosition.put(section,
						this.sectionToPosition.get(section)
								+ this.sectionToOffset.get(section));
				++i;
			}
		}
	}

	public void initiateSectionIndexer() {
		initiateSectionIndexer(false);
	}

	/**
	 * With the example above, three cursor rows plus two used sections give five list positions;
	 * an empty cursor yields no headers.
	 */
	@Override
	public int getCount() {
		return super.getCount() != 0 ? super.getCount()
				+ this.usedSectionNumbers.size() : 0;
	}

	/**
	 * Header rows have no cursor item; for a normal row the cursor index is position minus offset
	 * minus one, so position 4 (Bob) maps to 4 - 1 - 1 = 2.
	 */
	@Override
	public Object getItem(int position) {
		return (getItemViewType(position) == TYPE_NORMAL) ? super
				.getItem(position
						- this.sectionToOffset.get((this
								.getSectionForPosition(position))) - 1) : null;
	}

	/**
	 * A used section's header position is its first cursor row plus its offset; in the example
	 * section 2 gives 2 + 1 = 3.
	 */
	@Override
	public int getPositionForSection(int section) {

		int returnValue = 0;

		if (!this.sectionToOffset.containsKey(section)) {
			int i = 0;
			int maxLength = this.usedSectionNumbers.size();

			// For a section without rows, searches for the first used section above it, so an
			// empty letter jumps to the next letter that has rows.
			for (i = 0; (i < maxLength && section > this.usedSectionNumbers
					.get(i)); i++) {
			}

			// No used section lies above the requested one, so the position just past the end is
			// returned.
			if (i == maxLength) {
				returnValue = getCount();
			} else {
				returnValue = (this.indexer
						.getPositionForSection(usedSectionNumbers.get(i)) + this.sectionToOffset
						.get(this.usedSectionNumbers.get(i)));
			}
		} else {
			returnValue = (this.indexer.getPositionForSection(section) + this.sectionToOffset
					.get(section));
		}

		return returnValue;

	}

	/**
	 * Finds the first header lying past the position and returns the section before it; in the
	 * example position 4 passes both headers 0 and 3, so i ends at 2 and section 2 is returned.
	 */
	@Override
	public int getSectionForPosition(int position) {

		int returnValue = 0;
		try {
			int i = 0;
			int maxLength = this.usedSectionNumbers.size();

			for (i = 0; i < maxLength; i++) {
				if (position < this.sectionToPosition.get(this.usedSectionNumbers
						.get(i))) {
					break;
				}
			}
			returnValue = this.usedSectionNumbers.get(i - 1);
		} catch (ArrayIndexOutOfBoundsException e) {
			e.printStackTrace();
		}

		return returnValue;
	}

	@Override
	public Object[] getSections() {
		return getIndexer() == null ? null : this.indexer.getSections();
	}

	/**
	 * A row is a header exactly when it sits at its own section's header position, for example
	 * position 3 in the example.
	 */
	@Override
	public int getItemViewType(int position) {
		return (getIndexer() == null || position == getPositionForSection(getSectionForPosition(position))) ? TYPE_HEADER
				: TYPE_NORMAL;
	}

	/**
	 * Two view types let ListView recycle header views and contact views separately, so a
	 * convertView given here always matches the row's type.
	 */
	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	/**
	 * Header views are filled directly, while contact rows are passed to CursorAdapter with the
	 * position shifted back to the cursor row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		mainListView = (ListView) parent;

		View returnView = null;
		int type = getItemViewType(position);

		if (type == TYPE_HEADER) {

			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_contactlist_listui_parent, parent,
						false);
			}

			// getSections returns the indexer's alphabet as strings, so section 1 shows "A".
			if (getIndexer() != null) {
				((TextView) convertView.findViewById(R.id.listtvSort))
						.setText((String) getSections()[getSectionForPosition(position)]);
			}

			returnView = convertView;
		} else {

			// Inflating here means CursorAdapter receives a non-null view and goes straight to
			// bindView, which is why bindView must cope with a view that has no holder tag.
			if (type == TYPE_NORMAL && convertView == null) {

				convertView = mInflater.inflate(
						R.layout.fragment_custom_list_edit_item, parent, false);
			}

			// CursorAdapter moves the cursor to the mapped row and then calls bindView.
			try {
				returnView = super.getView(position
						- this.sectionToOffset
								.get(this.getSectionForPosition(position)) - 1,
						convertView, parent);
			} catch (Exception e) {
				// If the mapping fails, the list is told to refresh and the row is bound with the
				// unshifted position.
				this.notifyDataSetChanged();
				returnView = super
						.getView(position, convertView, parent);
			}
		}
		return returnView;
	}

	/**
	 * Used when CursorAdapter creates a view itself; the holder tag saves repeated findViewById
	 * calls in bindView.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		GridLayout mainView = (GridLayout) inflater.inflate(
				R.layout.fragment_custom_list_edit_item, parent, false);

		ViewHolder viewHolder = new ViewHolder();

		viewHolder.phoneTv = (TextView) mainView
				.findViewById(R.id.row_tv_phone);
		viewHolder.nameTv = (TextView) mainView
				.findViewById(R.id.row_tv_fullname);

		viewHolder.imgButton = (RoundedImageView) mainView
				.findViewById(R.id.row_image_button);

		viewHolder.btn_user = (Button) mainView
				.findViewById(R.id.row_button_user);
		viewHolder.layout_profile = (LinearLayout) mainView
				.findViewById(R.id.row_layout_for_profile);
		viewHolder.layout_parent = (GridLayout) mainView
				.findViewById(R.id.grid_parent);
		viewHolder.btn_delete = (ImageView) mainView
				.findViewById(R.id.row_bt_delete);

		mainView.setTag(viewHolder);

		return mainView;
	}

	/**
	 * Fills a contact row from the current cursor row, starts its thumbnail load and attaches the
	 * click handlers.
	 */
	@Override
	public void bindView(View rowView, Context context, Cursor cursor) {

		ViewHolder viewHolder = (ViewHolder) rowView.getTag();
		// Views inflated in getView reach this method without a tag, so their holder is built
		// here.
		if (viewHolder == null) {
			viewHolder = new ViewHolder();
			viewHolder.phoneTv = (TextView) rowView
					.findViewById(R.id.row_tv_phone);
			viewHolder.nameTv = (TextView) rowView
					.findViewById(R.id.row_tv_fullname);

			viewHolder.imgButton = (RoundedImageView) rowView
					.findViewById(R.id.row_image_button);

			viewHolder.btn_user = (Button) rowView
					.findViewById(R.id.row_button_user);
			viewHolder.layout_profile = (LinearLayout) rowView
					.findViewById(R.id.row_layout_for_profile);
			viewHolder.layout_parent = (GridLayout) rowView
					.findViewById(R.id.grid_parent);
			viewHolder.btn_delete = (ImageView) rowView
					.findViewById(R.id.row_bt_delete);

			rowView.setTag(viewHolder);
		}

		final Contact contact = Contact.fromCursor(cursor);

		final long resId = contact.getId();
		final String namest = contact.getFn();
		// Recording the bound id lets a late ThumbnailTask notice that this recycled row now shows
		// another contact.
		viewHolder.boundResId = resId;

		viewHolder.nameTv.setText(namest);

		final long contact_source_id = contact.getSource_id();

		String phoneNumber;

		String teleSelID = Telephone.RESOURCE_ID + "=?";

		String[] selectionArgs = { String.valueOf(resId) };

		Cursor telephoneCursor = Telephone.query(context,
				Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);

		// The first telephone row is shown; without one, the contact's email is shown in the same
		// text view.
		if (CursorUtils.hasValue(telephoneCursor)) {
			Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
			phoneNumber = dataPhone.getValue();
		} else {
			phoneNumber = Email.getEmailByID(getContext(), resId);
		}

		CursorUtils.close(telephoneCursor);

		viewHolder.phoneTv.setText(phoneNumber);

		final ViewHolder finalHolder = viewHolder;

		// The user button appears only for contacts with a positive source id that are either a
		// known user or have a positive user source id.
		if (contact_source_id > 0) {
			if (UserUtils.isUser(context, contact_source_id)
					|| contact.getUser_source_id() > 0) {
				viewHolder.btn_user.setVisibility(View.VISIBLE);
			} else {
				viewHolder.btn_user.setVisibility(View.GONE);
			}
		} else {
			viewHolder.btn_user.setVisibility(View.GONE);
		}

		// The thread pool executor lets thumbnails for several rows load in parallel instead of
		// one at a time.
		new ThumbnailTask(viewHolder, context, resId, viewHolder.layout_parent)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);

		Typeface font_roboto_regular = Typeface.createFromAsset(
				context.getAssets(), "Roboto-Light-head.ttf");
		font_roboto_regular = Typeface.createFromAsset(context.getAssets(),
				"Roboto-Regular.ttf");
		viewHolder.nameTv.setTypeface(font_roboto_regular);
		viewHolder.phoneTv.setTypeface(font_roboto_regular);

		// The tap handler reads selectedIds when it runs, so it follows the current selection
		// rather than the one at bind time.
		viewHolder.layout_profile.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Toggles this contact, plays the matching animation and then reloads the
				// thumbnail so the picture or check mark agrees with the new state.
				if (selectedIds.size() > 0) {
					if (!selectedIds.containsKey(resId)) {
						selectedIds.put(resId, resId);
						GroupEditCursorAdapter.markSelected(getContext(),
								finalHolder);
					} else {
						selectedIds.remove(resId);
						deselect(getContext(), finalHolder);
					}
					new ThumbnailTask(finalHolder, context, resId,
							finalHolder.layout_parent)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, null);
				} else {

					// Without any selection, a tap opens the contact's details, passing its id as
					// "uid".
					Intent intent = new Intent(getContext(),
							ContactDetailsFragmentActivity.class);
					intent.putExtra("uid", resId);
					if (getIntent() != null && getIntent().getExtras() != null) {
						intent.putExtras(getIntent().getExtras());
					}
					intent = IntentUtils.getNavigationIntentWithFlags(intent);
					getContext().startActivity(intent);
				}
			}
		});

		// Each tap runs its own delete task for this contact's id.
		viewHolder.btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				AsynDeleteContactFromList deleteFromList = new AsynDeleteContactFromList(
						resId);
				deleteFromList.execute();
			}
		});

		viewHolder.imgButton.setClickable(true);
	}

	/**
	 * Removes one contact from the group in the background; the ChangeInBackground callbacks
	 * bracket the work on the UI thread.
	 */
	private class AsynDeleteContactFromList extends
			AsyncTask<Void, Void, Long> {

		long conId;

		public AsynDeleteContactFromList(long cid) {
			this.conId = cid;
		}

		@Override
		protected void onPostExecute(Long result) {

			super.onPostExecute(result);

			Log.i("onPostExecute", "Database task done ");

			cib.onTaskFinished(result);
			notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			cib.onTaskStarted();
		}

		/**
		 * Deletes rows matching both the adapter's listId and this contact's id; the two boolean
		 * arguments are passed on to GroupResource unchanged.
		 */
		@Override
		protected Long doInBackground(Void... arg0) {

			long result = GroupResource.delete(getContext(),
					GroupResource.CONTENT_URI,
					"group_id =? AND resourceid =? ",
					new String[] { String.valueOf(listId),
							String.valueOf(conId) }, true, false);

			Log.d("group delete  result", "result:" + result + " list id:"
					+ listId + " resource id:" + conId);

			return result;
		}
	}

	/**
	 * Loads a contact's thumbnail off the UI thread and then draws either the photo or the check
	 * mark, based on selection at the moment it finishes.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		ViewHolder holder;
		Context context;
		long resId;
		View rowView;

		public ThumbnailTask(ViewHolder hol, Context ctx, long res, View v) {
			this.holder = hol;
			this.context = ctx;
			this.resId = res;
			this.rowView = v;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {

			// The holder may have been rebound to another contact while this task ran.
			if (holder.boundResId != resId) {
				return;
			}

			// A selected contact shows the check mark on gray whatever bitmap was loaded.
			if (GroupEditCursorAdapter.this.selectedIds.containsKey(resId)) {
				holder.imgButton.setImageResource(R.drawable.check_mark_icon);
				holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);
			} else {
				if (bitmap != null) {
					holder.imgButton.setImageBitmap(bitmap);
				} else {
					holder.imgButton.setImageBitmap(null);
					holder.imgButton
							.setBackgroundResource(R.drawable.oval_blank_pic);
				}
				holder.layout_parent.setBackgroundResource(R.color.whitecolor);
			}
			holder.imgButton.setBorderWidth(1);
			holder.imgButton.setBorderColor(Color.GRAY);
		}

		/**
		 * Only the first photo row of the contact is used; the cache is checked by photo
		 * identifier before the thumbnail file is decoded.
		 */
		@Override
		protected Bitmap doInBackground(Void... params) {

			Bitmap bitmap = null;

			// Here , we will fetch the bitmap.

			String photoSelID = Photo.RESOURCE_ID + "=?";

			String[] selectionArgs = { String.valueOf(resId) };

			// Fetch the first image....

			Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null,
					photoSelID, selectionArgs, null);

			if (CursorUtils.hasValue(photoCursor)) {
				// we have an image.

				Photo dataPhoto = Photo.fromCursor(photoCursor);

				String photo_id = dataPhoto.getPhoto_identifier();

				bitmap = getBitmapFromMemCache(photo_id);

				if (bitmap == null) {

					// not in the memory cache, load the thumbnail from its file.

					bitmap = getImageExternal(dataPhoto.getThumbLink());

				}
			}

			CursorUtils.close(photoCursor);

			return bitmap;
		}
	}

	/**
	 * Keeps an existing entry rather than replacing it under the same key.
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
	 * Holds a row's views and the contact id it currently shows.
	 */
	public static class ViewHolder {
		public TextView phoneTv;
		public TextView nameTv;

		RoundedImageView imgButton;

		Button btn_user;

		LinearLayout layout_profile;

		GridLayout layout_parent;

		ImageView btn_delete;

		long boundResId;
	}

	/**
	 * Decodes the file at full size with default options; BitmapFactory returns null when the file
	 * cannot be decoded.
	 */
	private Bitmap getImageExternal(String pathname) {

		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);

		return bitmap;
	}

	/**
	 * Content changes keep the current indexer but rebuild the section maps from the cursor's new
	 * rows.
	 */
	@Override
	protected void onContentChanged() {
		super.onContentChanged();

		initiateSectionIndexer();
	}

	/**
	 * Returning false makes ListView ask isEnabled for each row, which keeps header rows from
	 * being clicked.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Restarts the image with the from_middle animation and sets the row back to white; the
	 * contact's picture returns once the ThumbnailTask started by the click handler finishes.
	 */
	public static void deselect(Context context, ViewHolder viewHolder) {

		final Animation reverse1 = AnimationUtils.loadAnimation(context,
				R.anim.to_middle);

		Animation reverse2 = AnimationUtils.loadAnimation(context,
				R.anim.from_middle);

		{// stop the image and play the reverse animation

			viewHolder.imgButton.invalidate();
			viewHolder.imgButton.clearAnimation();
			viewHolder.imgButton.setAnimation(reverse2);
			viewHolder.imgButton.startAnimation(reverse2);
			viewHolder.layout_parent
					.setBackgroundResource(R.color.whitecolor);

		}
	}

	/**
	 * Starts the to_middle animation and at once shows the check mark on a gray row, matching what
	 * ThumbnailTask draws for selected contacts.
	 */
	public static void markSelected(Context context, ViewHolder viewHolder) {
		final Animation animation1 = AnimationUtils.loadAnimation(context,
				R.anim.to_middle);

		Animation animation2 = AnimationUtils.loadAnimation(context,
				R.anim.from_middle);

		{ // Proceed with swift animation
			viewHolder.imgButton.startAnimation(animation1);
		}
		viewHolder.imgButton.setImageResource(R.drawable.check_mark_icon);
		viewHolder.layout_parent
				.setBackgroundResource(R.color.lightgraycolor);
	}

}
