package com.pelroza.utils.general;

import android.content.ContentValues;

/**
 * 
 * Provides API to manage content provider notifications
 * 
 */
public class ContentProviderUtils {

  /**
   * disables notification for content provider registered for this update
   */
  public static ContentValues disableContentProviderNotificationFor(
      ContentValues cv) {
    if (cv != null) {
      // This flag travels inside the same ContentValues as the column data.
      cv.put("uriNotification",false);
    }
    return cv;
  }

  /**
   * enables notification for content provider registered for this update
   */
  public static ContentValues enableContentProviderNotificationFor(
      ContentValues cv) {
    if (cv != null) {
      cv.put("uriNotification",true);
    }
    return cv;
  }

  /**
   * removes notification settings
   */
  public static void popUriNotificationSettings(ContentValues cv) {
    // Does nothing for null values or when the key is absent.
    if (cv != null) {
      if (cv.containsKey("uriNotification")) {
        cv.remove("uriNotification");
      }
    }
  }

  /**
   * 
   * @param cv
   * @return true If we needs to send notifications else false
   */
  public static boolean getUriNotificationActiveSettings(ContentValues cv) {
    // Defaults to true: null values or an absent key mean notifications are sent.
    boolean returnValue = true;
    if (cv != null) {
      if (cv.containsKey("uriNotification")) {
        returnValue = cv.getAsBoolean("uriNotification");
      }
    }
    return returnValue;
  }
}
