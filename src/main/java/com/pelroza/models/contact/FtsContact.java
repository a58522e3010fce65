/*
 * Holds only constants for the FTSContact table: its provider URI under contact/ftscontact, its
 * MIME types and the uid and fn column names. It has no fields or methods.
 */
package com.pelroza.models.contact;

import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;

public class FtsContact {

    public static final String  CONTENT_TYPE          = "vnd.android.cursor.dir/vnd.com.lantas.provider.ftscontacts";
    public static final String  CONTENT_ITEM_TYPE     = "vnd.android.cursor.item/vnd.com.lantas.provider.ftscontacts";
    public static Uri           CONTENT_URI           = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon()
                                                .appendPath("contact").appendPath("ftscontact").build();
    public static Uri           CONTENT_ITEM_URI      = CONTENT_URI;
    public static final String  TABLE_NAME            = "FTSContact";
    /**
     * Same string as TABLE_NAME, so both constants name one table.
     */
    public static final String  FTS_VIRTUAL_TABLE     = "FTSContact";
    public static final String  UID                   = "uid";
    public static final String  FN                    = "fn";

}
