/*
 * Treats a registration id as complete only when it is non-empty and is not the "-" placeholder.
 */
package com.pelroza.utils.gcm;

import android.text.TextUtils;

public class GCMUtils {

	public final static String INVALID_DEFAULT_REGISTRATION_VALUE = "-";

	public static boolean isRegisterationComplete(String registrationId) {
		return (!TextUtils.isEmpty(registrationId) && !registrationId
				.equals(INVALID_DEFAULT_REGISTRATION_VALUE));
	}
}
