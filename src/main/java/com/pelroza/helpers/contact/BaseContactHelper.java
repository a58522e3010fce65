/*
 * Contact-level subclass of BaseHelper that only passes its Context up.
 */
package com.pelroza.helpers.contact;

import android.content.Context;

import com.pelroza.helpers.base.BaseHelper;

public class BaseContactHelper extends BaseHelper {

    public BaseContactHelper(Context ctx) {
        super(ctx);
    }
}
