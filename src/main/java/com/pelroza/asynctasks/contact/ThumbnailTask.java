package com.pelroza.asynctasks.contact;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.LruCache;

import com.pelroza.models.contact.Photo;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.io.InputStream;

/**
 * Looks up a contact photo for a phone number, or for a contact's resource id, off the main thread
 * and shows it. Shows the blank oval drawable when no photo is found.
 */
public class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
	Context context;
	RoundedImageView imgButton;
	long resId;
	String photoId = "";
	private LruCache<String, Bitmap> mMemoryCache;

	/**
	 * THUMBNAIL ASYNC TASK CONSTRUCTOR
	 * 
	 * @param imgButton
	 * @param ctx
	 * @param res
	 * @param memCache
	 */
	public ThumbnailTask(RoundedImageView imgButton, Context ctx, long res, LruCache<String, Bitmap> memCache) {
		this.imgButton = imgButton;
		context = ctx;
		resId = res;
		mMemoryCache = memCache;
	}

	/**
	 * getBitmapFromMemCache
	 * 
	 * @param key
	 * @return the cached bitmap, or null
	 */
	public Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}

	/**
	 * This constructor starts the task itself. Calling execute on the result again throws, since
	 * an AsyncTask runs only once.
	 */
	public ThumbnailTask(RoundedImageView imgButton, Context ctx, String photoID, LruCache<String, Bitmap> memCache) {
		this.imgButton = imgButton;
		context = ctx;
		mMemoryCache = memCache;
		photoId = photoID;
		execute();
	}

	/**
	 * getImageExternal
	 * 
	 * @param pathname
	 * @return the decoded bitmap, or null
	 */
	private Bitmap getImageExternal(String pathname) {
		Bitmap bitmap = null;
		BitmapFactory.Options options = new BitmapFactory.Options();
		bitmap = BitmapFactory.decodeFile(pathname, options);
		return bitmap;
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		try {
			// Any failure returns null, which onPostExecute shows as the placeholder.
			if (photoId.length() == 0) {
				// Built from a resource id: the photo is that contact's Photo row, from the memory
				// cache or else its thumbnail file.
				Bitmap result = null;
				Cursor photoCursor = Photo.query(context, Photo.CONTENT_URI, null, Photo.RESOURCE_ID + "=?",
						new String[] {String.valueOf(resId)}, null);
				if (CursorUtils.hasValue(photoCursor)) {
					Photo dataPhoto = Photo.fromCursor(photoCursor);
					result = getBitmapFromMemCache(dataPhoto.getPhoto_identifier());
					if (result == null) {
						result = getImageExternal(dataPhoto.getThumbLink());
					}
				}
				CursorUtils.close(photoCursor);
				return result;
			}
			return contactPickedFromLog(photoId);
		} catch (Exception e) {
			return null;
		}
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (bitmap != null) {
			imgButton.setImageBitmap(bitmap);

		} else
			imgButton.setImageResource(R.drawable.oval_blank_pic);
	}

	@SuppressWarnings("deprecation")
	private String getContactIdFromNumber(String number) {
		String contactId;
		contactId = null;
		String[] projection = new String[] {android.provider.Contacts.Phones._ID};
		Uri contactUri = Uri.withAppendedPath(android.provider.Contacts.Phones.CONTENT_FILTER_URL, Uri.encode(number));
		Cursor c = context.getContentResolver().query(contactUri, projection, null, null, null);
		if (c.moveToFirst()) {
			contactId = c.getString(c.getColumnIndex(android.provider.Contacts.Phones._ID));

		} else {
			c.close();
		}
		return contactId;
	}

	/**
	 * Uses the first contact matching the number and replaces photoId with that contact's id.
	 * Returns null when no contact matches or the contact has no photo.
	 */
	private Bitmap contactPickedFromLog(String contactNumber) {
		Bitmap photo = null;
		Cursor idCursor = context.getContentResolver().query(
				Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.decode(contactNumber)),
				new String[] {ContactsContract.Contacts._ID}, null, null, null);

		if (idCursor.moveToFirst()) {
			long contactId = idCursor.getLong(0);
			photoId = String.valueOf(contactId);
			InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(context.getContentResolver(),
					ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId));
			if (input != null) {
				photo = BitmapFactory.decodeStream(input);
			}
		}
		idCursor.close();
		return photo;
	}
}
