/*
 * Binds cursor rows of contacts, using the columns "uid" and "fn", to list items that show a name,
 * a phone-or-e-mail line and a thumbnail. bindView reuses the holder kept in the view's tag and
 * fills in the name. It then resets the picture, starts a ThumbnailTask and fills the phone line
 * synchronously with getPhoneOrEmail. ViewHolder.position holds the contact's uid, not its list
 * position, and ThumbnailTask compares against it to ignore results for rebound views. Selection
 * state for action mode lives in mSelection, keyed by list position, and every change to it
 * redraws the list.
 */
package com.pelroza.adapters.drawer.user_group;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

public class UserCursorAdapter extends CursorAdapter {

	/**
	 * position is set to the bound contact's uid in bindView and is what ThumbnailTask checks to
	 * detect a rebound view.
	 */
	public static class ViewHolder {
		TextView tvName;
		RoundedImageView imgButton;
		Button ivUser;
		TextView phoneTv;
		RelativeLayout layout_parent;
		long position;
	}

	private LayoutInflater mInflater;
	private LruCache<String, Bitmap> mMemoryCache;

	private Context context;
	public static View childItemView = null;
	/**
	 * Keyed by list position; setNewSelection with false keeps the key, so such positions still
	 * appear in getCurrentCheckedPosition until removeSelection drops them.
	 */
	public HashMap<Integer, Boolean> mSelection = new HashMap<Integer, Boolean>();
	public boolean isActionMode;
	public int PositionSelected = 0;
	public ArrayList<Long> gcm_userId_List = new ArrayList<Long>();

	public UserCursorAdapter(Context context, Cursor c, int flag) {
		super(context, c, flag);
		this.mInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Taken once at construction; setmMemoryCache can replace it later.
		this.mMemoryCache = BigBangFactory.getInstance(context)
				.getLru();
		setContext(context);

	}

	public int getPositionSelected() {
		return PositionSelected;
	}

	public void setPositionSelected(int positionSelected) {
		PositionSelected = positionSelected;
	}

	/**
	 * Each change calls notifyDataSetChanged so visible rows redraw with the new state.
	 */
	public void setNewSelection(int position, boolean value) {
		mSelection.put(position, value);
		notifyDataSetChanged();
	}

	/**
	 * Positions never set read as unchecked.
	 */
	public boolean isPositionChecked(int position) {
		Boolean result = mSelection.get(position);
		return result == null ? false : result;

	}

	/**
	 * Returns the live key set of the map, so it reflects later changes and includes positions
	 * stored as false.
	 */
	public Set<Integer> getCurrentCheckedPosition() {
		return mSelection.keySet();
	}

	public void removeSelection(int position) {
		mSelection.remove(position);
		notifyDataSetChanged();
	}

	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_HEADER = 1;
	private final static int TYPE_COUNT = 2;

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

	@Override
	public int getViewTypeCount() {
		return TYPE_COUNT;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * getItemViewType returns TYPE_NORMAL for every position, so every row is reported enabled
	 * even though areAllItemsEnabled says false.
	 */
	@Override
	public boolean isEnabled(int position) {
		return getItemViewType(position) != TYPE_HEADER;
	}

	@Override
	public int getItemViewType(int position) {

		return TYPE_NORMAL;
	}

	public ViewHolder findView(View view) {
		ViewHolder holder = new ViewHolder();

		holder.imgButton = (RoundedImageView) view
				.findViewById(R.id.image_button);
		holder.layout_parent = (RelativeLayout) view
				.findViewById(R.id.lay_parent);
		holder.phoneTv = (TextView) view.findViewById(R.id.tv_phone);
		holder.tvName = (TextView) view.findViewById(R.id.tv_name);
		holder.ivUser = (Button) view.findViewById(R.id.button_user);

		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int type = getItemViewType(position);
		// Inflating here when convertView is null means CursorAdapter.getView receives a non-null
		// view, skips newView and calls bindView on an untagged view, which is why bindView builds
		// the holder itself.
		if (type == TYPE_HEADER && convertView == null) {
			convertView = mInflater.inflate(R.layout.fragment_share_header_ui,
					parent, false);
		}
		if (type == TYPE_NORMAL && convertView == null) {
			convertView = mInflater.inflate(
					R.layout.fragment_user_list_item, parent, false);
		}
		return super.getView(position, convertView, parent);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {

		RelativeLayout view = (RelativeLayout) ((LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
				R.layout.fragment_user_list_item, parent, false);

		// Views made here carry their holder from the start, so bindView reads it straight from
		// the tag.
		view.setTag(findView(view));

		return view;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {

		ViewHolder holder = (ViewHolder) view.getTag();
		// Views inflated in getView have no tag. The holder is built on the first bind and stored
		// back on the view.
		if (holder == null) {
			holder = findView(view);
			view.setTag(holder);
		}

		// contact's user id for bitmap.
		long resId = cursor.getLong(cursor.getColumnIndex("uid"));
		String namest = cursor.getString(cursor.getColumnIndex("fn"));

		holder.tvName.setText(namest);
		holder.ivUser.setVisibility(View.VISIBLE);

		// Example: a view bound to uid 7 starts a task, then is rebound to uid 9 before it
		// finishes; the task compares 7 with 9 and leaves the image alone.
		holder.position = resId;
		
		// Reset before the task starts so a recycled view does not show the previous contact's
		// picture.
		holder.imgButton.setImageResource(R.drawable.oval_blank_pic);
		new ThumbnailTask(holder, context, resId, holder.position).execute();
		// Both lookups in getPhoneOrEmail run on the thread calling bindView.
		holder.phoneTv.setText(getPhoneOrEmail(resId));
	}

	/**
	 * Returns an empty string when neither query has a row; the e-mail query reuses teleSelID, so
	 * it also matches on the column named by Telephone.RESOURCE_ID.
	 */
	public String getPhoneOrEmail(long resId) {
		String telephoneValue = "";
		Cursor telephoneCursor;
		String teleSelID = Telephone.RESOURCE_ID + "=?";
		String[] selectionArgs = { String.valueOf(resId) };
		telephoneCursor = context.getContentResolver().query(Telephone.CONTENT_URI,
				new String[] { Telephone.VALUE }, teleSelID,
				selectionArgs, null);
		if(CursorUtils.hasValue(telephoneCursor)) {
			telephoneValue = telephoneCursor.getString(1);
		} else {
			// The first cursor is closed before the variable is reassigned; the close after the if
			// covers whichever cursor is current.
			CursorUtils.close(telephoneCursor);
			telephoneCursor = context.getContentResolver().query(Email.CONTENT_URI,
					new String[] { Email.DATA }, teleSelID,
					selectionArgs, null);
			if(CursorUtils.hasValue(telephoneCursor)) {
				telephoneValue = telephoneCursor.getString(1);
			}
		}
		CursorUtils.close(telephoneCursor);
		return telephoneValue;
	}

	public boolean isActionMode() {
		return isActionMode;
	}

	/**
	 * The first bitmap stored under a key is kept; later puts for the same key are ignored.
	 */
	public void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	/**
	 * Retrieve bitmap from cache.
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * Retrieve bitmap from external path.
	 */
	private Bitmap getImageExternal(String pathname) {
		// decodeFile returns null when the file cannot be decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);
		return bitmap;
	}

	/**
	 * Resolves the contact's thumbnail link to a Uri in the background; doInBackground always
	 * returns null, and the result travels in the photoUri field to onPostExecute.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		ViewHolder holder;
		Context context;
		long position;
		long resId;
		Uri photoUri = null;

		public ThumbnailTask(ViewHolder hol, Context ctx, long res, long r) {
			this.holder = hol;
			this.context = ctx;
			this.position = r;
			this.resId = res;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Log.d(this.getClass().getSimpleName(), "Working on images: resId:"
					+ resId + " Position: " + position);
			// Skips the query when the view was already rebound to another uid before the task
			// ran.
			if (holder.position == position) {
				String photoSelID = Photo.RESOURCE_ID + "=?";
				String[] selectionArgs = { String.valueOf(resId) };
				Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);

				if (CursorUtils.hasValue(photoCursor)) {
					photoUri = Uri.parse(photoCursor.getString(photoCursor
							.getColumnIndex(Photo.LINK_THUMB)));
				}
				CursorUtils.close(photoCursor);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			Log.d(this.getClass().getSimpleName(), "Image Load finish. Position"
					+ position + "Holder" + holder.position);
			// Applied only if the holder still shows the same uid and a link was found;
			// setImageURI then loads the image on the UI thread.
			if (position == holder.position && photoUri != null) {
				Log.d(this.getClass().getSimpleName(), "URI "
						+ photoUri.toString() + " RESID " + resId + "Position "
						+ position + "Holder " + holder.position);
				holder.imgButton.setImageURI(photoUri);
			}
		}
	}

	/**
	 * Looks up a phone value for resId in the background and falls back to Email.getEmailByID when
	 * none is found; it returns null if the holder no longer matches.
	 */
	private class TelephoneTask extends AsyncTask<Void, Void, String> {

		ViewHolder holder;
		Context context;
		long resId;
		int position = 0;
		View rowView;

		public TelephoneTask(ViewHolder hol, Context ctx, long res, View v,
				int position) {
			if (!isCancelled()) {
				this.holder = hol;
				this.context = ctx;
				this.resId = res;
				this.rowView = v;
				this.position = position;
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected String doInBackground(Void... params) {
			String telephoneValue = null;
			if (position == holder.position) {
				telephoneValue = "";
				String teleSelID = Telephone.RESOURCE_ID + "=?";
				String[] selectionArgs = { String.valueOf(resId) };
				Cursor telephoneCursor = Telephone.query(context, Telephone.CONTENT_URI, null, teleSelID, selectionArgs, null);
				Telephone dataPhone;

				if (CursorUtils.hasValue(telephoneCursor)) {
					dataPhone = Telephone.fromCursor(telephoneCursor);
					telephoneValue = dataPhone.getValue();
				}
				
				CursorUtils.close(telephoneCursor);
				// Covers both a missing telephone row and a row whose value is empty.
				if (telephoneValue.length() == 0) {
					telephoneValue = Email.getEmailByID(context, resId);
				}
			}
			return telephoneValue;
		}

		@Override
		protected void onPostExecute(String s) {
			super.onPostExecute(s);
			// The text is set only if the holder still matches the position the task was created
			// with.
			if (holder.position == position) {
				holder.phoneTv.setText(s);
			}
		}
	}

}
