/*
 * Holds one context given at construction, which subclasses read through the protected field or
 * getContext(); nothing here replaces it.
 */
package com.pelroza.helpers.base;

import android.content.Context;

/**
 * Common base of the helpers: holds the context they work with.
 */
public class BaseHelper {

    protected Context context;

    public BaseHelper(Context context) {
        this.context = context;
    }

    public Context getContext() {
        return context;
    }
}
