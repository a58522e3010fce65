/*
 * Obtains a GCM registration id for the device, keeps it in the "deviceAuthentication" shared
 * preferences, and supplies a device identifier. getRegistrationId reads the stored id and
 * storeRegistrationId writes it together with a version number. Both registerGcm, which checks
 * Play Services and then registers on an AsyncTask, and blockingRegisterGCM, which registers on
 * the calling thread, reuse a stored id and call gcm.register only when none is found. The
 * GoogleCloudMessaging instance is created lazily by whichever path needs it first, and the regid
 * field is updated from both paths.
 */
package com.pelroza.helpers.gcm;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

// The helper class for GCM.
public class GCMHelper {

    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference key for the stored registration id, public so other code can read the same entry.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    /**
     * Request code handed to the Play Services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    private static final String TAG = "GcmFactory";
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
    GoogleCloudMessaging gcm;
    Context context;
    AtomicInteger msgId = new AtomicInteger();
    String regid;
    SharedPreferences prefs;
    private static GCMHelper instance;

    public GCMHelper(Context context) {
        this.context = context;
    }

    /**
     * Only the first caller's Context is kept; later calls return that instance and ignore their
     * argument.
     */
    @Deprecated
    public synchronized static GCMHelper getInstance(Context context) {
        if (instance == null) {
            instance = new GCMHelper(context);
        }
        return instance;
    }

    /**
     * Returns true only for ConnectionResult.SUCCESS. For a user-recoverable error it shows a
     * dialog, which needs the context to be an Activity, since the cast would fail otherwise.
     */
    private boolean checkPlayServices() {
        boolean success = true;
        int resultCode = GooglePlayServicesUtil
                .isGooglePlayServicesAvailable(context);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode,
                        (Activity) context, PLAY_SERVICES_RESOLUTION_REQUEST)
                        .show();
            } else {
                Log.i(TAG, "This device is not supported.");
            }
            success = false;
        }
        return success;
    }

    /**
     * Returns null when no id is stored; otherwise compares the saved version with the fixed 85
     * written by storeRegistrationId.
     */
    private String getRegistrationId() {
        final SharedPreferences prefs = getGCMPreferences();
        String registrationId = prefs.getString(PROPERTY_REG_ID, null);
        if (registrationId == null) {
            Log.i(TAG, "Registration not found.");
            return null;
        }
        // A changed app version is only logged; the stored ID is still returned.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION,
                Integer.MIN_VALUE);
        int currentVersion = 85;
        if (registeredVersion != currentVersion) {
            Log.i(TAG, "App version changed.");
        }
        return registrationId;
    }

    /**
     * since gcm calls are async <br/>
     * it may be dependent on GCM registration events so you may have to track the<br/>
     * gcm registration success to perform later operations
     */
    @Deprecated
    public void registerGcm() {
        getGCMPreferences();

        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(context);
            regid = getRegistrationId();

            // Here an empty string also counts as unregistered, so only a non-empty stored id
            // skips background registration.
            if (regid == null || regid.isEmpty()) {
                registerInBackground();
            }

        } else {
            Log.i(TAG, "No valid Google Play Services APK found.");
        }

    }

    /**
     * Synchronized so two threads on this instance cannot both register. gcm.register blocks on
     * the network here. An IOException yields null and nothing is stored.
     */
    public synchronized String blockingRegisterGCM() {
        String gcmId = getRegistrationId();
        if (gcmId == null) {
            try {
                if (gcm == null) {
                    gcm = GoogleCloudMessaging.getInstance(context);
                }
                gcmId = gcm.register(SENDER_ID);
                regid = gcmId;
                // Saving the new id lets the next getRegistrationId return it without registering
                // again.
                storeRegistrationId(gcmId);
            } catch (IOException e) {
                gcmId = null;
            }
        }
        return gcmId;
    }

    /**
     * Registers the application with GCM servers asynchronously.
     * <p>
     * Stores the registration ID and the app versionCode in the application's
     * shared preferences.
     */
    @Deprecated
    private void registerInBackground() {

        getGCMPreferences();

        // Registration runs off the calling thread; the status message built below is returned but
        // not used.
        new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] params) {
                String msg = "";
                try {
                    if (gcm == null) {
                        gcm = GoogleCloudMessaging.getInstance(context);
                    }
                    // The regid field is written from the background thread.
                    regid = gcm.register(SENDER_ID);

                    msg = "Device registered, registration ID=" + regid;

                    storeRegistrationId(regid);
                } catch (IOException ex) {
                    msg = "Error :" + ex.getMessage();
                }
                return msg;
            }

            protected void onPostExecute(String msg) {
            }
        }.execute(null, null, null);
    }

    /**
     * Writes the id and version 85 together; commit writes synchronously, so both are saved when
     * it returns.
     */
    private void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getGCMPreferences();
        int appVersion = 85;
        Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Each call opens the same preferences file in multi-process mode, so the read and write paths
     * share one store.
     */
    public SharedPreferences getGCMPreferences() {
        return context.getSharedPreferences("deviceAuthentication",
                Context.MODE_MULTI_PROCESS);
    }

    /**
     * Returns the telephony device id. If any exception is thrown, for instance when the
     * permission is denied, it falls back to the current millisecond time followed by a random 0
     * to 99, so the fallback differs on every call.
     */
    public String getDeviceId() {
        String onlineDeviceId;
        try {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);
            onlineDeviceId = manager.getDeviceId();
            Log.d(getClass().getSimpleName(), "Imei: " + onlineDeviceId);
        } catch (Exception e) {
            onlineDeviceId = String.valueOf(System.currentTimeMillis())
                    + String.valueOf(new Random().nextInt(100));
        }

        return onlineDeviceId;
    }

}
