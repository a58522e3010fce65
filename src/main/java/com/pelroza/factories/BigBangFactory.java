/*
 * Keeps one shared instance, built on the first getInstance call, that holds the app-wide
 * services: a bitmap memory cache, a Volley request queue, a database helper, a GCM helper and
 * Google Analytics objects. The constructor stores the Context from that first call and creates
 * the cache, the queue and the database helper right away. Later getInstance calls return the same
 * object and ignore the Context they pass. The other getters create their object on first use and
 * then return the same one. onDestroy closes the database helper and disables the shared image
 * download receiver if it is currently enabled.
 */
package com.pelroza.factories;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.LruCache;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.pelroza.db.NativeDatabaseHelper;
import com.pelroza.helpers.gcm.GCMHelper;
import com.pelroza.settings.analytics.GoogleAnalyticsSettings;
import com.pelroza.settings.cache.CacheSettings;
import com.pelroza.utils.contact.SharedImageDownloadReceiver;

/*
 * Singleton instance across all activities to maintain everything centrally:
 * analytics, database helper, request queue, bitmap cache and GCM helper.
 */
public class BigBangFactory {
	
	private Tracker tracker = null;
	
	private GoogleAnalytics analytics;
	
	private Context context;
	
	private static BigBangFactory instance;
	
	private RequestQueue mRequestQueue;
    
    private GCMHelper gcmHelper;
    
    private SQLiteDatabase rDatabase;
	
	private SQLiteDatabase wDatabase;
	
	private NativeDatabaseHelper nativeDbHelper;

    private LruCache<String, Bitmap> mMemoryCache;
    
    private BigBangFactory(Context ctx) {
    	context = ctx;
    	// Context must already be set here, because the request queue and database helper getters
    	// read it when they build their objects.
    	mMemoryCache = getLruInstance();
    	mRequestQueue = getRequestQueue();
    	nativeDbHelper = getNativeDatabaseHelper();
    }

	public SQLiteDatabase getSQLiteDatabase() {
		// This asks the shared helper for a writable database on every call and does not store the
		// result in a field.
		SQLiteDatabase db = getNativeDatabaseHelper().getWritableDatabase();
		
		return db;
	}
	
	public NativeDatabaseHelper getNativeDatabaseHelper() {
		if(nativeDbHelper == null) {
			nativeDbHelper = new NativeDatabaseHelper(context);
		}
		
		return nativeDbHelper;
	}
    
    
    /**
     * Returns the cache that the constructor built, so it is never null once getInstance has
     * returned.
     */
    public LruCache<String, Bitmap> getLru() {
    	return mMemoryCache;
    }
    
    private LruCache<String, Bitmap> getLruInstance() {
    	if (mMemoryCache == null) {
    		final int maxMemory = CacheSettings.CACHE_MAX_MEMORY;
        	Log.d("BigBangFactory", "Max Memory "+maxMemory);
        	final int cacheSize = CacheSettings.CACHE_SIZE;
        	Log.d("BigBangFactory", "Cache Size "+cacheSize);;
    		
			// The capacity is a budget in kilobytes, not an item count, because sizeOf reports
			// each bitmap's size in KB. For example, a 200x200 ARGB_8888 bitmap is 160000 bytes,
			// which counts as 156 KB of the CACHE_SIZE budget.
			mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The cache size will be measured in kilobytes rather than
                // number of items. get the memory which bitmap uses in KB for caching
                return bitmap.getByteCount() / 1024;
            }
			};
    	} 
    	
    	return mMemoryCache;
    }
	
	/**
	 * The method is synchronized on the class, so two threads calling at once cannot build two
	 * instances. Only the ctx from the first call is ever stored.
	 */
	public static synchronized BigBangFactory getInstance(Context ctx) {
		if (instance == null) {
            instance = new BigBangFactory(ctx);
        }
		
		return instance;
	}
	
	/**
	 * Unlike the other lazy getters, this one is synchronized on the instance, so concurrent first
	 * calls build only one helper.
	 */
	public synchronized GCMHelper getGCMHelper() {
		if(gcmHelper == null) {
			gcmHelper = new GCMHelper(context);
		}
		
		return gcmHelper;
	} 
	
	/**
	 * The helper field is not cleared after close, so getNativeDatabaseHelper keeps returning this
	 * same helper object afterwards.
	 */
	public void onDestroy() {
		if(nativeDbHelper != null) {
			nativeDbHelper.close();
		}
		
		disableSharedImageDownloadReceiver();
	}
	
	private static void enableSharedImageDownloadReceiver(Context context) {
		ComponentName receiver = new ComponentName(context, SharedImageDownloadReceiver.class);
		int state = context.getPackageManager().getComponentEnabledSetting(receiver);
		if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				context.getPackageManager().setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
	}
	
	private void enableSharedImageDownloadReceiver() {
		ComponentName receiver = new ComponentName(context, SharedImageDownloadReceiver.class);
		int state = context.getPackageManager().getComponentEnabledSetting(receiver);
		// The receiver is enabled only when its setting is explicitly DISABLED. A component still
		// in its manifest default state is left as it is.
		if (state != PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			if (state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED) {
				context.getPackageManager().setComponentEnabledSetting(receiver,
						PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
						PackageManager.DONT_KILL_APP);
			}
		}
	}
	
	
	
	private void disableSharedImageDownloadReceiver() {
		ComponentName receiver = new ComponentName(context, SharedImageDownloadReceiver.class);
		int state = context.getPackageManager().getComponentEnabledSetting(receiver);
		// The receiver is switched off only when it was explicitly enabled. DONT_KILL_APP keeps
		// the running process alive while the setting changes.
		if (state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED) {
			context.getPackageManager().setComponentEnabledSetting(receiver,
					PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
					PackageManager.DONT_KILL_APP);
		}
	}
	
	public RequestQueue getRequestQueue() {
        if (mRequestQueue == null) {
            // Using the application context means the queue does not hold a reference to whichever
            // Context created this object.
            mRequestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
 
        return mRequestQueue;
    }
	
	private Tracker getTracker() {
		// getGoogleAnalytics must have run before this, because the analytics field is read
		// directly here and stays null until then.
		if(tracker == null){
			tracker = analytics.newTracker("UA-XXXXXXXX-X");
			GoogleAnalyticsSettings.setTrackerSettings(tracker, context);
		}
		
		return tracker;
	}
	
	public GoogleAnalytics getGoogleAnalytics() {
		if(analytics == null){
			// The analytics settings are applied once, when the object is first created.
			analytics = GoogleAnalytics.getInstance(context);
			GoogleAnalyticsSettings.setAnalyticsSettings(analytics);
		}
		
		return analytics;
	}
}
