/*
 * Static helpers that read contacts from the device Contacts Provider through a Context's
 * ContentResolver, decode contact photos and write bitmaps to app storage. The lookup-key methods
 * first resolve the key to the contact's current URI and then query by it. The per-kind methods
 * (email, phone, organization, address) filter Data rows by contact id and MIME type. Cursors are
 * returned open, so callers must close them. In the list and per-kind queries, an exception is
 * logged and null is returned. The image helpers work on a phonebook_img folder under the app's
 * external files directory, or on the app's private internal files.
 */
package com.pelroza.factories;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/*
 * Reads local contacts direct from the Contacts Provider and saves contact images.
 * ContactsContract.Contacts – A single entry in the Contacts Provider. Access to different columns for this entry. 
 * ContactsContract.Data - This table contains data that belongs to each contact like Organization, Phone, Email, Name, Photo(Thumbnail or High Resolution)....
 * ContactsContract.RawContacts – Table that stores raw data for each single contact
 */
public class LocalContactFactory {
	
	public static Cursor getContactByLoookUpKey(Context context, String lookUpKey) {
		// appendEncodedPath adds the key as it is, without encoding it again, so the key must
		// already be in URI-encoded form.
		Uri conatactLookupUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendEncodedPath(lookUpKey).build();
		
		Uri localContactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), conatactLookupUri);
		 
		// lookupContact returns null when no contact matches the key. The caller then gets null
		// instead of an empty cursor. A null projection in the query returns every column.
		if (localContactUri == null) return null;
		    Cursor localContactCursor = context.getContentResolver()
		                                .query(localContactUri, null, null, null, null);
		
		return localContactCursor;
	}
	
	public static Cursor getContacts(Context context, boolean onlyVisible) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		try {
			// This returns every contact, with all columns, sorted by display name.
			cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null,
					ContactsContract.Contacts.DISPLAY_NAME);
		} catch (Exception ex) {
			Log.e("Error", "Error: " + ex.getMessage(), ex);
		}
		return cursor;
	}
	
	public static Cursor getContactEmail(Context context, String contactId, String lookupKey) {
		Uri conatactLookupUri = ContactsContract.Contacts.CONTENT_LOOKUP_URI.buildUpon().appendEncodedPath(lookupKey).build();
		
		Uri localContactUri = ContactsContract.Contacts.lookupContact(context.getContentResolver(), conatactLookupUri);
		
		if (localContactUri == null) return null;
		// parseId reads the last path segment of the resolved URI, so a URI ending in /42 gives
		// the id 42, which is then passed as text to the id-based query.
		long id = ContentUris.parseId(localContactUri);
		
		return getContactEmail(context, String.valueOf(id));
	}
	
	public static Cursor getContactEmail(Context context, String id) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		// The two placeholders are bound in order from params: the contact id first, then the MIME
		// type for that data kind.
		String where = ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?";
         String[] params = new String[] {id,ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE};
        try {
            cursor = cr.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
            			 null, where, params, null); 
        } catch (Exception ex) {
            Log.d("Error", "Error: " + ex.getMessage());
        }
        return cursor;
    }
	
	public static Cursor getContactPhone(Context context, String id) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?";
	     String[] params = new String[] {id,ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE};
	    try {
	        cursor = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
	        			null, where, params, null);
	    } catch (Exception ex) {
	        Log.d("Error", "Error: " + ex.getMessage());
	    }
	    return cursor;
	}
	
	public static Cursor getContactOrganization(Context context, String id) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?";
	     String[] params = new String[] {id,ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE};
        try {
            // This queries the generic Data table, so the MIME type condition alone is what limits
            // the rows to organization entries.
            cursor = cr.query(ContactsContract.Data.CONTENT_URI,
            			 null, where, params, null); 
        } catch (Exception ex) {
            Log.d("Error", "Error: " + ex.getMessage());
        }
        return cursor;
	}
	
	public static Cursor getContactAddress(Context context, String id) {
		Cursor cursor = null;
		ContentResolver cr = context.getContentResolver();
		String where = ContactsContract.Data.CONTACT_ID+"=? AND "+ContactsContract.Data.MIMETYPE+"=?";
	     String[] params = new String[] {id,ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE};
         try {
             cursor = cr.query(ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_URI,
                        null, where, params, null); 
         } catch (Exception ex) {
             Log.d("Error", "Error: " + ex.getMessage());
         }
         return cursor;
	}

	public static Bitmap getContactPhoto(Context context, String id) {
		Bitmap bitmap = null;
		// Long.valueOf throws NumberFormatException if id is not a decimal number.
		long ContactId = Long.valueOf(id);
		ContentResolver cr = context.getContentResolver();
		Uri uri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, ContactId);
		// Passing true asks for the high-resolution display photo first. If there is none, the
		// false call falls back to the thumbnail, and null is returned when neither exists.
		InputStream input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, true);
		if (input == null) {
			input = ContactsContract.Contacts.openContactPhotoInputStream(cr, uri, false);
			if (input == null) {
				return bitmap;
			}
		}
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// With inScaled false, no density scaling is applied. ARGB_8888 keeps 4 bytes per pixel,
		// so a 720x720 photo decodes to about 2 MB.
		options.inScaled = false; // Disable scaling, decode at the stored size
		options.inDither = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmap = BitmapFactory.decodeStream(input, null, options);
		return bitmap;
	}
	
	public static Bundle getContactPhotoInfo(Context context, String id) {
		Bundle result = new Bundle();
				
			return result;
	}
	
	public static boolean isExternalStorageWritable() {
		// MEDIA_MOUNTED means the storage can be both read and written.
		String state = Environment.getExternalStorageState();

		if (Environment.MEDIA_MOUNTED.equals(state)) {

			return true;

		}

		return false;

	}

	

	public static boolean isExternalStorageReadable() {

		String state = Environment.getExternalStorageState();

		// A read-only mount also counts as readable here.
		if (Environment.MEDIA_MOUNTED.equals(state)

				|| Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {

			return true;

		}

		return false;

	}

	

	public static String saveImageExternalMemory(Context context, Bitmap finalBitmap, String fName) {
		// getExternalFilesDir returns null when external storage is unavailable, so checking
		// isExternalStorageWritable first avoids an exception on toString.
		String extr = context.getExternalFilesDir(null).toString();
		File myDir = new File(extr + "/phonebook_img");
		myDir.mkdirs();
		String fname = fName;
		File file = new File(myDir, fname);
		// An existing file with the same name is deleted first, so the new JPEG at quality 90
		// replaces it. The path is returned even if the write in the try block failed.
		if (file.exists()) file.delete();

		try {
			FileOutputStream out = new FileOutputStream(file);
			finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.flush();
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return file.getPath();
	}
	
	public static String saveImageInternalMemory(Context context, Bitmap bitmap, String fname) {
		FileOutputStream fos = null;
		
		try {
			// MODE_PRIVATE makes the file readable only by this app and overwrites any existing
			// file with that name.
			fos = context.openFileOutput(fname, context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}
		
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
		
		try {
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// getFileStreamPath points to the same private file that openFileOutput wrote.
		File filePath = context.getFileStreamPath(fname);
		
		return filePath.getPath();
	}
	
	public static Uri getExternalImageDirectoryUri(Context context, String fName) {
		String extr = context.getExternalFilesDir(null).toString();
		File myDir = new File(extr + "/phonebook_img");
		myDir.mkdirs();
		String fname = fName;
		File file = new File(myDir, fname);
		// The file is deleted but not created, so the returned URI points to a fresh location that
		// the caller can write to.
		if (file.exists()) file.delete();
		
		return Uri.fromFile(file);
	}
	
	public static String getExternalPathForSavedImage(Context context, String name) {
		
		String extr = context.getExternalFilesDir(null).toString();
		File myDir = new File(extr + "/phonebook_img");
		myDir.mkdirs();
		String fname = name;
		File file = new File(myDir, fname);
		// Like getExternalImageDirectoryUri, this clears any old file and returns a plain path
		// instead of a URI.
		if (file.exists()) file.delete();
		
		return file.getPath();
	}

	 }
