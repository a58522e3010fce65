/*
 * Adds nothing to BaseContactHelper but a constructor passing the Context.
 */
package com.pelroza.helpers.contact;

import android.content.Context;

public class UserHelper extends BaseContactHelper {

	public UserHelper(Context context) {
		super(context);
	}

}
