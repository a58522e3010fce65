/*
 * Builds image file names for a resource id, either with a random six-character tag or with a
 * timestamp, and wraps the shared LruCache from BigBangFactory to store and fetch bitmaps by key.
 */
package com.pelroza.utils.contact;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.LruCache;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.settings.general.DateSettings;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Random;

public class ImageResourceUtils {
	public static String generateImageName(long resourceid){
		Random rnd = new Random();
	    StringBuilder sb = new StringBuilder();
	    for(int i = 0; i < 6; i++){
	        // Each of the six characters is drawn from the 36 digits and uppercase letters, so
	        // resource 15 might give "phonebook_A7K2Q9_15"; names are not checked against existing
	        // files.
	        sb.append("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".charAt(rnd.nextInt("0123456789ABCDEFGHIJKLMNOPQRSTUVWXYZ".length())));
	    }
	    String filename = "phonebook_" + sb.toString() + "_" + resourceid ;
	    return filename;
	}
	public static String generateTimeStampImageName(long resourceid){
		 SimpleDateFormat fileNameDateFormat = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSSSSS", DateSettings.LOCALE);
		 // Here the resource id comes before the formatted time, unlike generateImageName, where
		 // it comes last.
		 String filename = "phonebook_" + String.valueOf(resourceid) + "_" + fileNameDateFormat.format(new Date());
		 return filename;
	}

	public static void addBitmapToMemoryCache(Context context, String key, Bitmap bitmap) {
		LruCache<String, Bitmap> mMemoryCache = BigBangFactory.getInstance(context).getLru();
        // The bitmap is stored only when the key is absent, so an earlier bitmap for the same key
        // is kept and the new one is dropped.
        if (getBitmapFromMemoryCache(context, key) == null) {
            mMemoryCache.put(key, bitmap);
        }
    }

	public static Bitmap getBitmapFromMemoryCache(Context context, String key) {
		LruCache<String, Bitmap> mMemoryCache = BigBangFactory.getInstance(context).getLru();
        return mMemoryCache.get(key);
    }

}
