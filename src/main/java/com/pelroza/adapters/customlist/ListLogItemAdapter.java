/*
 * Binds an array of JSON log entries to list rows that show a contact's name and a rounded
 * thumbnail. For each row, getView reads "contact_id" from the entry. A value of -1, or no
 * matching local contact, falls back to the entry's own "name". Otherwise the contact's "fn"
 * column gives the name and its "uid" starts a ThumbnailTask. That task finds the photo row, tries
 * the shared LruCache by photo identifier, then decodes the thumbnail file. It shows the bitmap
 * only if the holder still belongs to the same row.
 */
package com.pelroza.adapters.customlist;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.util.LruCache;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import org.json.JSONException;
import org.json.JSONObject;

public class ListLogItemAdapter extends ArrayAdapter<JSONObject> {

	/**
	 * Child views of a row, stored as the row's tag; position records which row the holder
	 * currently shows, so a late thumbnail result for a recycled row can be told apart.
	 */
	static class ViewHolder {
		RoundedImageView ivImage;
		TextView tvName;
		TextView tvPhone;
		int position;
	}
	/**
	 * Stays null until the first getView (or setmMemoryCache) assigns it, so getBitmapFromMemCache
	 * and addBitmapToMemoryCache need one of those to have run first.
	 */
	private LruCache<String, Bitmap> mMemoryCache = null;

	public ListLogItemAdapter(Context context, int resource,
			JSONObject[] objects) {
		super(context, resource, objects);
	}

	/**
	 * Looks up the three children of a listlogitem row once per view, so later binds of a recycled
	 * view skip findViewById.
	 */
	public ViewHolder findview(View view) {
		ViewHolder holder = new ViewHolder();
		holder.ivImage = (RoundedImageView) view.findViewById(R.id.iv_shared_to);
		holder.tvName = (TextView) view.findViewById(R.id.tv_shared_to);
		holder.tvPhone = (TextView) view.findViewById(R.id.tv_phone);
		return holder;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		ViewHolder holder = null;
		// convertView to be recycled
		if (view == null) {
			LayoutInflater inflater = (LayoutInflater) getContext()
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			view = inflater.inflate(R.layout.listlogitem, parent, false);
		} else
			holder = (ViewHolder) view.getTag();

		// A freshly inflated view, or a recycled one without a tag, gets a new holder stored on
		// it.
		if (holder == null) {
			holder = findview(view);
			view.setTag(holder);
		}

		// Re-read from the factory on every row bind, so the adapter always uses whatever cache
		// the factory currently returns.
		mMemoryCache = BigBangFactory.getInstance(getContext()).getLru();

		try {
			// getLong throws JSONException when the key is missing or not numeric; the catch at
			// the end then leaves the blank picture and whatever name text the recycled view
			// already had.
			long userContactId = getItem(position).getLong("contact_id");
			// Set before the thumbnail task starts so onPostExecute can compare it against the
			// task's own position.
			holder.position = position;
			// Reset first so a recycled row never shows the previous contact's picture while the
			// new task runs.
			holder.ivImage.setImageResource(R.drawable.oval_blank_pic);
			// no longer a valid contact
			if (userContactId == -1) {
				try {
					holder.tvName.setText(getItem(position).getString("name"));
				} catch (Exception e) {
				}
			} else {
				// Matches the local contact whose user_source_id equals the entry's contact_id;
				// projection column 0 is fn and column 1 is uid, matching the getString(0) and
				// getLong(1) reads below.
				Cursor contactCursor = Contact.query(getContext(), Contact.CONTENT_URI, new String[] { "fn", "uid" }, "user_source_id =?",
						new String[] { String.valueOf(getItem(position).getLong("contact_id")) },
						null);
				if(CursorUtils.hasValue(contactCursor)) {
					holder.tvName.setText(contactCursor.getString(0));
					new ThumbnailTask(holder, getContext(), contactCursor.getLong(1), position).execute();
				} else {
					// No local contact for this id, so the entry's stored name is shown as in the
					// -1 case; a missing "name" key leaves the text unchanged.
					try {
						holder.tvName.setText(getItem(position).getString("name"));
					} catch (Exception e) {
					}
				}
				// The task receives the uid value, not the cursor, so the cursor can be closed
				// here in both branches.
				CursorUtils.close(contactCursor);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return view;
	}

	public LruCache<String, Bitmap> getmMemoryCache() {
		return mMemoryCache;
	}

	public void setmMemoryCache(LruCache<String, Bitmap> mMemoryCache) {
		this.mMemoryCache = mMemoryCache;
	}

	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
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
	 * Retrieve bitmap from external path.
	 */
	private Bitmap getImageExternal(String pathname) {
		// Default options decode the file at full size; decodeFile returns null when the path
		// cannot be read or decoded.
		BitmapFactory.Options options = new BitmapFactory.Options();
		Bitmap bitmap = BitmapFactory.decodeFile(pathname, options);
		return bitmap;
	}

	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		ViewHolder holder;
		Context context;
		long resId;
		int position = 0;

		public ThumbnailTask(ViewHolder hol, Context ctx, long res, int position) {
			holder = hol;
			context = ctx;
			resId = res;
			this.position = position;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bitmap = null;
			String photoSelID = Photo.RESOURCE_ID + "=?";
			String[] selectionArgs = { String.valueOf(resId) };
			Cursor photoCursor;
			Photo dataPhoto;
			try {
				photoCursor = Photo.query(context, Photo.CONTENT_URI, null, photoSelID, selectionArgs, null);
				if(CursorUtils.hasValue(photoCursor)) {
					dataPhoto = Photo.fromCursor(photoCursor);
					String photo_id = dataPhoto.getPhoto_identifier();
					// The cache is keyed by the photo identifier; on a miss the thumbnail path is
					// decoded from disk on this background thread.
					bitmap = getBitmapFromMemCache(photo_id);   
					if (bitmap == null) {
						bitmap = getImageExternal(dataPhoto.getThumbLink());
					}
				}
				CursorUtils.close(photoCursor);
			} catch (Exception e) {}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			// Example: a task started for row 3 finishes after its holder was rebound to row 12; 3
			// != 12, so the bitmap is not applied and the else branch sets the blank oval instead.
			if (bitmap != null && position == holder.position) {
				holder.ivImage.setImageBitmap(bitmap);
			} else {
				holder.ivImage.setImageResource(R.drawable.oval_blank_pic);
			}
		}
	}

	/**
	 * Shows the contact's phone, or the e-mail when no phone is found.
	 */
	public void getContact(long contactId, ViewHolder holder) {
		// Matches a telephone row whose _ID equals contactId and reads its VALUE as column 0.
		Cursor PCursor = Telephone.query(getContext(), Telephone.CONTENT_URI, new String[] { Telephone.VALUE },
				Telephone._ID + " =?",
				new String[] { String.valueOf(contactId) },
				null);
		if(CursorUtils.hasValue(PCursor)) {
			holder.tvPhone.setText(PCursor.getString(0));
			CursorUtils.close(PCursor);
		} else {
			// Each cursor is closed on its own branch before the next query opens.
			CursorUtils.close(PCursor);
			Cursor ECursor = Email.query(getContext(), Email.CONTENT_URI, new String[] { Email.DATA },
					Email._ID + " =?",
					new String[] { String.valueOf(contactId) },
					null);
			if(CursorUtils.hasValue(ECursor)) {
				holder.tvPhone.setText(ECursor.getString(0));
				holder.tvPhone.setVisibility(View.VISIBLE);
				CursorUtils.close(ECursor);
			} else {
				CursorUtils.close(ECursor);
				// Neither phone nor e-mail was found, so the line is removed from the layout
				// rather than left empty.
				holder.tvPhone.setVisibility(View.GONE);
			}
		}
	}
}
