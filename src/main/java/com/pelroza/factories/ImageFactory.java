package com.pelroza.factories;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.ContactsContract;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;

/*
 * Image decoding and processing helpers for contact photos
 */
public class ImageFactory {
	
	private byte[] rawBytePhoto;
	
	private long photoFileId;
	
	private int rawImageHeight;
	
	private int rawImageWidth;
	
	private String rawImageMimeType;
	
	public ImageFactory() {
		
	}
	
	public ImageFactory(byte[] photoByte, long photoId) {
		rawBytePhoto = photoByte;
		photoFileId = photoId;
	}

	public byte[] getRawBytePhoto() {
		return rawBytePhoto;
	}

	public void setRawBytePhoto(byte[] rawBytePhoto) {
		this.rawBytePhoto = rawBytePhoto;
	}
	
	public long getPhotoFileId() {
		return photoFileId;
	}

	public void setPhotoFileId(long photoFileId) {
		this.photoFileId = photoFileId;
	}
	
	public int getRawImageHeight() {
		return rawImageHeight;
	}

	public int getRawImageWidth() {
		return rawImageWidth;
	}

	public String getRawImageMimeType() {
		return rawImageMimeType;
	}

	public static InputStream openDisplayPhoto(ContentResolver cr, long contactId) {
	    Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
	    return ContactsContract.Contacts.openContactPhotoInputStream(cr, contactUri);
	}
	
	/**
	 * Returns null when the contact has no full-size display photo, because the failed open is
	 * caught.
	 */
	public static InputStream openContactDisplayPhoto(ContentResolver cr, long contactId){	
		Uri myURI = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		Uri photoUri = Uri.withAppendedPath(myURI, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);
		InputStream inputStream = null;
		try {
			AssetFileDescriptor fd = cr.openAssetFileDescriptor(photoUri,
					"r");
			inputStream = fd.createInputStream();
		} catch (IOException e) {
			
		}
		return inputStream;
	}
	
	
	/**
	 * rawBytePhoto must be set. Only header fields are filled here.
	 */
	private void decodeImageWithoutOpening(BitmapFactory.Options options) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.decodeByteArray(rawBytePhoto, 0, rawBytePhoto.length, options);
		rawImageHeight = options.outHeight;
		rawImageWidth = options.outWidth;
		rawImageMimeType = options.outMimeType;
		
		Log.d("ImageFactory", "Simple raw Image Height "+rawImageHeight);
		Log.d("ImageFactory", "Simple raw Image Width "+rawImageWidth);
		Log.d("ImageFactory", "Simple raw Image Mime Type "+rawImageMimeType);
	}
	
	
	private void decodeImageWithoutOpening(ContentResolver cr, BitmapFactory.Options options, long photofield) {
		// First decode with inJustDecodeBounds=true to check dimensions
		BitmapFactory.decodeStream(openContactDisplayPhoto(cr, photofield), null, options);
		rawImageHeight = options.outHeight;
		rawImageWidth = options.outWidth;
		rawImageMimeType = options.outMimeType;
		
		Log.d("ImageFactory", "Raw Image Height "+rawImageHeight);
		Log.d("ImageFactory", "Raw Image Width "+rawImageWidth);
		Log.d("ImageFactory", "Image Mime Type "+rawImageMimeType);
	}
	
	/**
	 * Picks the largest power of two that keeps both halved sides above the request. For raw
	 * 1000x800 and a request of 100x100, the halves are 500x400. The size goes 1, then 2, then 4,
	 * and stops at 4 because 400/4 is not above 100.
	 */
	private int calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
		decodeImageWithoutOpening(options);
		// Calculate inSampleSize
		int inSampleSize = 1;

		if (rawImageHeight > reqHeight || rawImageWidth > reqWidth) {

			final int halfHeight = rawImageHeight / 2;
			final int halfWidth = rawImageWidth / 2;

			// Calculate the largest inSampleSize value that is a power of 2 and keeps both
			// height and width larger than the requested height and width.
			while ((halfHeight / inSampleSize) > reqHeight
					&& (halfWidth / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		
		Log.d("ImageFactory", "InSampleSize "+inSampleSize);

		return inSampleSize;
	}

	/**
	 * Divides the shorter side by its requested size. For raw 1200x900 and a request of 300x300,
	 * the width is larger, so 900/300 rounds to 3, which need not be a power of two.
	 */
	private int calculateInSampleSize(ContentResolver cr, BitmapFactory.Options options, int reqWidth, int reqHeight, long photofield) {
		decodeImageWithoutOpening(cr, options, photofield);
		// Calculate inSampleSize
		int inSampleSize = 1;

		//Get an estimate of the compression. For example, a value of 4 will result in an image 
		// 1/4 the width/height of the original, and 1/16 the number of pixels. 
		if (rawImageHeight > reqHeight || rawImageWidth > reqWidth) {
			// Calculate ratios of height and width to requested height and width
			if(rawImageWidth > rawImageHeight) {
				inSampleSize = Math.round((float)rawImageHeight / (float)reqHeight);
			} else {
				// Calculate ratios of height and width to requested height and width
				inSampleSize = Math.round((float) rawImageWidth / (float) reqWidth);
			}
			
		}
		
		Log.d("ImageFactory", "Display image InSampleSize "+inSampleSize);

		return inSampleSize;
	}
	
	public Bitmap decodeSampledBitmap(int reqWidth, int reqHeight) {
		

		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		// Must be true before calculateInSampleSize, which decodes with these same options only to
		// read the dimensions without allocating pixels.
		options.inJustDecodeBounds = true;
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		
		return BitmapFactory.decodeByteArray(rawBytePhoto, 0, rawBytePhoto.length, options);
	}
	
	/**
	 * Decodes at full size with no sampling.
	 */
	public Bitmap decodeSampledBitmapFromField(ContentResolver cr, int reqWidth, int reqHeight, long photofield) {
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		
		options.inSampleSize = 1;
		
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeStream(openDisplayPhoto(cr, photofield), null, options);
	}
	
	
	/**
	 * preferHighres is true, so the display photo is used when present and the thumbnail
	 * otherwise.
	 */
	public Bitmap getContactImage(ContentResolver cr, long contactId) {
		Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, contactId);
		InputStream istream = ContactsContract.Contacts.openContactPhotoInputStream(cr,contactUri, true);  
		Bitmap photo = BitmapFactory.decodeStream(istream);
		return photo;
	}
}
