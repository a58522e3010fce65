/*
 * Shows the contacts of one custom list in a ListView, with a letter header row inserted before
 * each group of names that share a first-letter section of the "fn" column. The cursor rows and
 * the headers share one position space: initiateSectionIndexer builds the section maps, and
 * getCount, getItem, getItemViewType and getView use them to turn an adapter position into a
 * header or a cursor row. Each contact row is filled from its own phone, email and photo lookups,
 * and its thumbnail loads on a background task. Tapping a row toggles its selection while any id
 * is selected, and opens the contact otherwise. The delete button removes the contact from list
 * listId on a background task and reports to the ChangeInBackground callback.
 */
package com.pelroza.adapters.customlist;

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
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.intent.IntentUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Acts as the list's SectionIndexer, so section numbers here are indexes into the indexer's
 * alphabet string, not header positions.
 */
public class CustomListEditCursorAdapter extends CursorAdapter implements
		SectionIndexer {

	/**
	 * Holds the selected contact ids, each stored as both key and value; bindView's click handler
	 * and ThumbnailTask read it to decide how a row looks.
	 */
	public HashMap<Long, Long> selectedIds = new HashMap<Long, Long>();

	/**
	 * Two view types keep ListView from recycling a header view as a contact row, or a contact row
	 * as a header.
	 */
	private static final int TYPE_COUNT = 2;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_HEADER = 1;
	private AlphabetIndexer indexer = null;
	private Context context;
	private LayoutInflater mInflater;
	private LruCache<String, Bitmap> mMemoryCache;
	private MenuInflater menuInflater;

	private Fragment mainFragment;
	Animation animation1;
	Animation animation2;
	private ListView mainListView;
	/**
	 * Maps each used section to the adapter position of its header row, once
	 * initiateSectionIndexer has run; a TreeMap, so keys iterate in ascending section order.
	 */
	private Map<Integer, Integer> sectionToPosition;
	/**
	 * Maps each used section to the number of headers above it, which is how far its rows are
	 * shifted from their cursor positions.
	 */
	private Map<Integer, Integer> sectionToOffset;
	/**
	 * Lists the used sections in ascending order; the list index of each section equals its offset
	 * in sectionToOffset.
	 */
	private ArrayList<Integer> usedSectionNumbers;
	/**
	 * Its extras, when present, are copied into the contact details intent opened from a row.
	 */
	Intent intent = null;
	/**
	 * The list the delete button removes contacts from; setListId must be called before a delete
	 * runs.
	 */
	long listId;
	/**
	 * Told when a delete task starts and when it ends; the delete task calls it without a null
	 * check.
	 */
	ChangeInBackground cib;

	public void setListId(long lisId) {
		this.listId = lisId;
	}

	public CustomListEditCursorAdapter(Context context, Cursor c, int flag,
			ChangeInBackground cib) {
		super(context, c, flag);
		this.context = context;
		this.cib = cib;
		mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.mMemoryCache = BigBangFactory.getInstance(context).getLru();
		// The three section structures must exist before initiateSectionIndexer below fills them.
		sectionToPosition = new TreeMap<Integer, Integer>();
		sectionToOffset = new HashMap<Integer, Integer>();
		usedSectionNumbers = new ArrayList<Integer>();
		initiateSectionIndexer();
		animation1 = AnimationUtils.loadAnimation(this.context, R.anim.to_middle);
		animation2 = AnimationUtils.loadAnimation(this.context, R.anim.from_middle);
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
	 * Builds the indexer lazily on the "fn" column, or rebuilds it when reCreate is set; with no
	 * cursor it returns the current indexer, which may be null.
	 */
	public AlphabetIndexer getIndexer(boolean reCreate) {
		Cursor c = getCursor();
		if (indexer == null || reCreate) {
			if (c != null) {
				indexer = new AlphabetIndexer(c, c.getColumnIndexOrThrow("fn"),
						" ABCDEFGHIJKLMNOPQRSTUVWXYZ");
			}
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
		if (menuInflater == null)
			menuInflater = new MenuInflater(context);
		return menuInflater;
	}

	public void setMenuInflater(MenuInflater menuInflater) {
		this.menuInflater = menuInflater;
	}

	public void destroyIndexer() {
		if (indexer != null)
			indexer = null;
	}

	@Override
	public Cursor swapCursor(final Cursor cursor) {

		Cursor oldCursor = super.swapCursor(cursor);
		
		// The indexer is bound to a cursor, so a new cursor needs a new indexer and new section
		// maps before the list asks for counts or positions.
		initiateSectionIndexer(true);
		return oldCursor;
	}

	/**
	 * A null indexer leaves all three section structures as they were, and getItemViewType then
	 * treats every row as a header.
	 */
	public void initiateSectionIndexer(boolean reCreate) {
		int count = CursorUtils.getCount(((Cursor) super.getCursor()));
		if (reCreate)
			destroyIndexer();
		if (getIndexer(reCreate) != null) {
			// Both maps are cleared together, so checking one of them is enough.
			if (sectionToOffset.size() > 0) {
				sectionToPosition.clear();
				sectionToOffset.clear();
			}
			// Walking the rows backwards lets each put overwrite an earlier one, so each section
			// ends up keyed to its first cursor row.
			for (int i = count - 1; i >= 0; i--) {
				sectionToPosition.put(indexer.getSectionForPosition(i), i);
			}
			usedSectionNumbers = new ArrayList<Integer>(sectionToPosition
					.keySet().size());
			// Example with rows Adam, Alex, Bob: the map starts as {A:0, B:2}; A gets offset 0 and
			// its header stays at 0, B gets offset 1 and its header moves to 3, so the adapter
			// shows headerA, Adam, Alex, headerB, Bob.
			int offset = 0;
			for (Integer section : sectionToPosition.keySet()) {

				sectionToOffset.put(section, offset);
				usedSectionNumbers.add(offset, section);
				// Replacing the value of an existing key while iterating keySet does not change
				// the map's structure, so the iteration continues normally.
				sectionToPosition.put(section, sectionToPosition.get(section)
						+ sectionToOffset.get(section));
				offset++;
			}
		}
	}

	public void initiateSectionIndexer() {
		initiateSectionIndexer(false);
	}

	/**
	 * Adds one header per used section, but an empty cursor gives 0 rather than a count made of
	 * leftover headers.
	 */
	@Override
	public int getCount() {

		return (super.getCount() != 0) ? (super.getCount() + usedSectionNumbers
				.size()) : 0;
	}

	@Override
	public Object getItem(int position) {
		// Subtracts the headers up to and including the row's own: in the Adam/Alex/Bob example,
		// position 4 has offset 1, so 4 - 1 - 1 = cursor row 2 (Bob).
		return getItemViewType(position) == TYPE_NORMAL ? super.getItem(position
				- sectionToOffset.get(getSectionForPosition(position)) - 1)
				: null;
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		int index = 0;

		// A section with no rows is not a key, so fast-scroll requests for empty letters go to the
		// next used section.
		if (!sectionToOffset.containsKey(sectionIndex)) {
			// find the first used section that is not before the requested one
			int nextSection = 0;
			int numberOfSections = usedSectionNumbers.size();
			while (nextSection < numberOfSections
					&& sectionIndex > usedSectionNumbers.get(nextSection)) {
				nextSection++;
			}

			// No used section at or after the request, so the position past the last row is
			// returned.
			if (nextSection == numberOfSections) {
				index = getCount();
			} else {
				index = indexer.getPositionForSection(usedSectionNumbers
						.get(nextSection));

				index += sectionToOffset.get(usedSectionNumbers
						.get(nextSection));
			}
		} else {
			// The indexer's first cursor row for the section plus its offset gives the header
			// position, for example B: 2 + 1 = 3.
			int section = sectionToOffset.get(sectionIndex);
			index = indexer.getPositionForSection(sectionIndex);
			index += section;
		}

		return index;
	}

	@Override
	public int getSectionForPosition(int position) {
		int lastSection = 0;
		int index = 0;

		try {
			int numberOfSections = usedSectionNumbers.size();
			// advance past every section whose header is at or before the position
			while (lastSection < numberOfSections
					&& position >= sectionToPosition.get(usedSectionNumbers
							.get(lastSection))) {
				lastSection++;
			}

			// In the example, position 4 passes the headers at 0 and 3, so lastSection is 2 and
			// section B is returned; position 2 stops before 3 and gives A.
			index = usedSectionNumbers.get(lastSection - 1);
		} catch (ArrayIndexOutOfBoundsException aibe) {
			aibe.printStackTrace();
			// When the lookup throws ArrayIndexOutOfBoundsException, the position is treated as
			// section 0.
			index = 0;
		}
		return index;
	}

	@Override
	public Object[] getSections() {
		return getIndexer() == null ? null : indexer.getSections();
	}

	/**
	 * A position is a header exactly when it equals the header position of its own section; with
	 * no indexer, every position counts as a header.
	 */
	@Override
	public int getItemViewType(int postion) {

		return getIndexer() == null
				|| postion == getPositionForSection(getSectionForPosition(postion)) ? TYPE_HEADER
				: TYPE_NORMAL;
	}

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The parent is assumed to always be a ListView; any other parent makes this cast fail.
		mainListView = (ListView) parent;

		int type = getItemViewType(position);
		
		
		View viewRow = null;
		if (type == TYPE_HEADER) {
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_contactlist_listui_parent, parent,
						false);
				
				
			}

			// The header label is the section's entry from the indexer alphabet, found through the
			// section this position belongs to.
			if (getIndexer() != null) {
				((TextView) convertView.findViewById(R.id.listtvSort))
						.setText((String) getSections()[getSectionForPosition(position)]);
			}

			viewRow = convertView;
		} else {
			// A row view inflated here has no tag; bindView creates its ViewHolder on first bind.
			if (type == TYPE_NORMAL && convertView == null) {
				convertView = mInflater.inflate(
						R.layout.fragment_custom_list_edit_item, parent, false);

			}

			try {

				// CursorAdapter.getView moves the cursor to the shifted row and calls bindView, or
				// newView when no view is supplied.
				viewRow = super.getView(
						position
								- sectionToOffset
										.get(getSectionForPosition(position)) - 1,
						convertView, parent);
			} catch (Exception e) {
				// If the shifted lookup throws, the list is told to refresh and the unshifted
				// position is used for this one call.
				this.notifyDataSetChanged();
				viewRow = super.getView(position, convertView, parent);
			}
		}

		return viewRow;

	}

	/**
	 * Caches each child view in a ViewHolder tag so that bindView skips findViewById on reused
	 * rows.
	 */
	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View mItemView = (GridLayout) inflater.inflate(
				R.layout.fragment_custom_list_edit_item, parent, false);
		ViewHolder holder = new ViewHolder();

		holder.phoneTv = (TextView) mItemView.findViewById(R.id.row_tv_phone);
		holder.nameTv = (TextView) mItemView.findViewById(R.id.row_tv_fullname);

		holder.imgButton = (RoundedImageView) mItemView
				.findViewById(R.id.row_image_button);
		holder.btn_user = (Button) mItemView.findViewById(R.id.row_button_user);
		holder.layout_profile = (LinearLayout) mItemView
				.findViewById(R.id.row_layout_for_profile);
		holder.layout_parent = (GridLayout) mItemView
				.findViewById(R.id.grid_parent);
		holder.btn_delete = (ImageView) mItemView
				.findViewById(R.id.row_bt_delete);

		mItemView.setTag(holder);

		return mItemView;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		// Rows inflated by getView rather than newView arrive without a holder and get one here.
		if (holder == null) {
			holder = new ViewHolder();
			holder.phoneTv = (TextView) view.findViewById(R.id.row_tv_phone);
			holder.nameTv = (TextView) view.findViewById(R.id.row_tv_fullname);

			holder.imgButton = (RoundedImageView) view
					.findViewById(R.id.row_image_button);
			holder.btn_user = (Button) view.findViewById(R.id.row_button_user);
			holder.layout_profile = (LinearLayout) view
					.findViewById(R.id.row_layout_for_profile);
			holder.layout_parent = (GridLayout) view
					.findViewById(R.id.grid_parent);
			holder.btn_delete = (ImageView) view
					.findViewById(R.id.row_bt_delete);

			view.setTag(holder);

		}
		Contact contact = Contact.fromCursor(cursor);

		final long resId = contact.getId();

		String namest = contact.getFn();
		holder.nameTv.setText(namest);
		final long contact_source_id = contact.getSource_id();
		final String teleSelID = Telephone.RESOURCE_ID + "=?";
		final String[] selectionArgs = { String.valueOf(resId) };
		final Cursor telephoneCursor = Telephone.query(context,
				Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
		String phoneNumber;
		// The first phone number for the contact is shown; a contact with no phone shows its email
		// from Email.getEmailByID.
		if (CursorUtils.hasValue(telephoneCursor)) {
			Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
			phoneNumber = dataPhone.getValue();
		} else {
			phoneNumber = Email.getEmailByID(getContext(), resId);
		}
		CursorUtils.close(telephoneCursor);
		holder.phoneTv.setText(phoneNumber);

		// The user button shows only for a positive source id that UserUtils.isUser accepts, or
		// for any positive user source id; otherwise it is hidden.
		if (contact_source_id > 0) {
			if (UserUtils.isUser(context, contact_source_id)
					|| contact.getUser_source_id() > 0) {
				holder.btn_user.setVisibility(View.VISIBLE);
			} else {
				holder.btn_user.setVisibility(View.GONE);
			}
		} else {
			holder.btn_user.setVisibility(View.GONE);

		}
		// Recorded before the thumbnail task starts so the task can tell whether this holder still
		// shows the same contact when it finishes.
		holder.boundId = resId;
		new ThumbnailTask(holder, context, resId, holder.layout_parent)
				.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, null);
		// Both typefaces are created from assets on every bind.
		Typeface font_roboto_light_head = Typeface
				.createFromAsset(context.getAssets(),
						"Roboto-Light-head.ttf");
		Typeface font_roboto_regular = Typeface.createFromAsset(
				context.getAssets(), "Roboto-Regular.ttf");

		holder.nameTv.setTypeface(font_roboto_regular);
		holder.phoneTv.setTypeface(font_roboto_regular);

		final ViewHolder finalHolder = holder;
		holder.layout_profile.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Selection toggling works only while at least one id is selected; with an empty
				// map a tap opens the contact instead.
				if (selectedIds.size() > 0) {
					if (!selectedIds.containsKey(resId)) {
						selectedIds.put(resId, resId);
						markSelected(getContext(), finalHolder);
					} else {
						selectedIds.remove(resId);
						deselect(getContext(), finalHolder);
					}

					// Rerun after each toggle so the row shows the check mark when selected, or
					// the contact photo again after deselect.
					new ThumbnailTask(finalHolder, context, resId,
							finalHolder.layout_parent)
							.executeOnExecutor(
									AsyncTask.THREAD_POOL_EXECUTOR, null);
				
				} else {
					Intent intent = new Intent(getContext(),
							ContactDetailsFragmentActivity.class);
					// The details screen receives the contact id as "uid", plus any extras set on
					// the adapter's intent.
					intent.putExtra("uid", resId);
					if (CustomListEditCursorAdapter.this.getIntent() != null
							&& CustomListEditCursorAdapter.this.getIntent()
									.getExtras() != null) {
						intent.putExtras(CustomListEditCursorAdapter.this
								.getIntent().getExtras());
					}
					intent = IntentUtils.getNavigationIntentWithFlags(intent);
					getContext().startActivity(intent);
				}

			}
		});
		holder.btn_delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Each tap starts a separate delete task for this row's contact id.
				AsynDeleteContactFromList deleteFromList = new AsynDeleteContactFromList(resId);
				deleteFromList.execute();
				
			}
		});
		holder.imgButton.setClickable(true);

	}

	/**
	 * Runs CustomListResource.deleteListResource off the UI thread for contact conId in list
	 * listId, and wraps it with the start and finish callbacks.
	 */
	private class AsynDeleteContactFromList extends AsyncTask<Void, Void, Long> {

		long conId;

		public AsynDeleteContactFromList(long cid) {
			conId = cid;
		}

		@Override
		protected void onPostExecute(Long result) {
			super.onPostExecute(result);
			Log.i("onPostExecute", "Database task done ");

			// The returned count goes to the callback before the list is told to redraw.
			cib.onTaskFinished(result);
			CustomListEditCursorAdapter.this.notifyDataSetChanged();
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Runs on the UI thread before doInBackground starts.
			cib.onTaskStarted();
		}

		@Override
		protected Long doInBackground(Void... seqID) {
			long result =  CustomListResource.deleteListResource(getContext(), listId, conId, false);
			return result;
		}
	}

	/**
	 * Swaps the thumbnail for a check mark and greys the row; it changes only views, not
	 * selectedIds.
	 */
	public static void markSelected(Context context, ViewHolder holder) {
		Animation animation1 = AnimationUtils.loadAnimation(context,
				R.anim.to_middle);
		Animation animation2 = AnimationUtils.loadAnimation(context,
				R.anim.from_middle);
		holder.imgButton.startAnimation(animation1);
		holder.imgButton.setImageResource(R.drawable.check_mark_icon);
		holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);

	}

	/**
	 * Plays the from_middle animation and whitens the row; the photo itself is restored by the
	 * ThumbnailTask the click handler starts after this.
	 */
	public static void deselect(Context context, ViewHolder holder) {
		Animation animation1 = AnimationUtils.loadAnimation(context,
				R.anim.to_middle);
		Animation animation2 = AnimationUtils.loadAnimation(context,
				R.anim.from_middle);
		holder.imgButton.invalidate();
		holder.imgButton.clearAnimation();
		holder.imgButton.setAnimation(animation2);
		holder.imgButton.startAnimation(animation2);
		holder.layout_parent.setBackgroundResource(R.color.whitecolor);
	}

	/**
	 * Leaves an existing entry in place, so the first bitmap stored under a key is kept.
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
	 * BitmapFactory.decodeFile returns null when the file cannot be decoded, which leads
	 * ThumbnailTask to show the blank avatar.
	 */
	private Bitmap getImageExternal(String pathname) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);

		return bitmap;
	}

	@Override
	protected void onContentChanged() {

		super.onContentChanged();

		// Rebuilds the section maps for the changed content, reusing the current indexer.
		initiateSectionIndexer();
	}

	/**
	 * Required because header rows report as disabled in isEnabled.
	 */
	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int pos) {
		return getItemViewType(pos) != TYPE_HEADER;
	}

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	/**
	 * Caches a contact row's child views; it is stored as the row view's tag.
	 */
	public static class ViewHolder {

		public TextView phoneTv;
		public TextView nameTv;
		RoundedImageView imgButton;
		LinearLayout layout_profile;
		Button btn_user;
		GridLayout layout_parent;
		ImageView btn_delete;
		/**
		 * The contact id the row was last bound to, compared by ThumbnailTask before it updates
		 * the row.
		 */
		long boundId;
	}

	/**
	 * Looks up a contact's photo in the background and applies it, or the selected look, to the
	 * row on the UI thread.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {

		ViewHolder holder;
		Context context;
		long resId;
		View rowView;

		public ThumbnailTask(ViewHolder hol, Context ctx, long res, View v) {
			holder = hol;
			context = ctx;
			resId = res;
			rowView = v;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// The row may have been rebound to another contact while the task ran.
			if (holder.boundId != resId) {
				return;
			}
			// Selection wins over the photo, so a selected row keeps its check mark even when a
			// bitmap was loaded.
			if (selectedIds.containsKey(resId)) {
				holder.imgButton.setImageResource(R.drawable.check_mark_icon);
				holder.layout_parent.setBackgroundResource(R.color.lightgraycolor);

			} else {
				if (bitmap != null) {
					holder.imgButton.setImageBitmap(bitmap);
				}

				else {
					// With no photo, the image is cleared and a blank oval background is shown.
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
			Bitmap bitmap = null;
			String photoSelID = Photo.RESOURCE_ID + "=?";
			String[] selectionArgs = { String.valueOf(resId) };
			Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null,
					photoSelID, selectionArgs, null);

			if (CursorUtils.hasValue(photoCursor)) {
				Photo dataPhoto = Photo.fromCursor(photoCursor);
				String photo_id = dataPhoto.getPhoto_identifier();
				// Looks in the memory cache by photo identifier first and decodes the thumbnail
				// file only on a miss; the decoded bitmap is not added to the cache here.
				bitmap = getBitmapFromMemCache(photo_id);
				if (bitmap == null) {
					bitmap = getImageExternal(dataPhoto.getThumbLink());

				}
			}
			CursorUtils.close(photoCursor);

			return bitmap;
		}

	}

}
