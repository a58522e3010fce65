/*
 * Subclass of BaseContactHelper that adds nothing beyond passing the Context.
 */
package com.pelroza.helpers.contact;

import android.content.Context;

public class ContactHelper extends BaseContactHelper {

    public ContactHelper(Context ctx) {
        super(ctx);
    }

}
