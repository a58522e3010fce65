/*
 * Creates one SyncAdapter per service instance, in onCreate, and every bind returns that adapter's
 * binder, so all sync requests share it. The adapter gets the application context, not the
 * service.
 */
package com.pelroza.services.sync;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.syncadapters.SyncAdapter;

/**
 * The service the system binds to run the app's syncs (res/xml/syncadapter: authority
 * com.pelroza.provider, the app's account type): it creates the SyncAdapter and hands the
 * system its binder.
 */
public class SyncService extends Service {

    private SyncAdapter syncAdapter;

    @Override
    public void onCreate() {
        super.onCreate();
        syncAdapter = new SyncAdapter(getApplicationContext(), SyncSettings.AUTO_INITIALIZE);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return syncAdapter.getSyncAdapterBinder();
    }
}
