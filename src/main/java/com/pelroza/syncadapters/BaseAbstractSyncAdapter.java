/*
 * Declares an abstract sync-adapter base whose two constructors pass the context, the
 * auto-initialize flag and, optionally, the parallel-sync flag unchanged to
 * AbstractThreadedSyncAdapter.
 */
package com.pelroza.syncadapters;

import android.content.AbstractThreadedSyncAdapter;
import android.content.Context;

public abstract class BaseAbstractSyncAdapter
    extends AbstractThreadedSyncAdapter {

    public BaseAbstractSyncAdapter(Context context,
        boolean autoInitialize) {
        super(context, autoInitialize);
    }

    public BaseAbstractSyncAdapter(Context context,
        boolean autoInitialize, boolean allowParallelSyncs) {
        super(context, autoInitialize, allowParallelSyncs);
    }

}
