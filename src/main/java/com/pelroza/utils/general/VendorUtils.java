/*
 * Device-specific tweaks: picking the separator between message recipient names, ", " on Samsung
 * and "; " elsewhere, and checking whether any activity that handles a given email intent looks
 * like Gmail.
 */
package com.pelroza.utils.general;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;

import java.util.List;

public class VendorUtils {
	public static String getMessageReceiverNameSeperator(Context context) {
		String separator = "; ";

		if (Build.MANUFACTURER.equalsIgnoreCase("Samsung")) {
			separator = ", ";
		}
		return separator;
	}
	
	  public static boolean isGmailAvailableOnDevice(Context context,
	      Intent EmailIntent) {
	    PackageManager pm = context.getPackageManager();
	    List<ResolveInfo> resolveInfos = pm.queryIntentActivities(EmailIntent,
	        0);
	    boolean isGmailavailable = false;
	    for (ResolveInfo ri : resolveInfos) {
	      // A handler counts as Gmail if its package name ends in ".gm" or its activity class name
	      // contains "gmail" in any letter case.
	      if (ri.activityInfo.packageName.endsWith(".gm")
	          || ri.activityInfo.name.toLowerCase().contains("gmail")) {
	        isGmailavailable = true;
	        break;
	      }
	    }
	    return isGmailavailable;
	  }
}
