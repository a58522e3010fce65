/*
 * Bridges results from a sender to a listener that can be set, replaced or cleared at any time.
 * The handler given to the constructor decides which thread delivers them.
 */
package com.pelroza.activities.merge.receiver;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Carries ContactMergeService's results back to MergeActivity: the service calls send(), and the
 * result is handed to the registered {@link Receiver} on the handler's thread.
 */
public class MergeReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public MergeReceiver(Handler handler) {
        super(handler);
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        // A result that arrives while no receiver is set, for example after setReceiver(null), is
        // dropped, not queued.
        if (mReceiver != null) {
            mReceiver.onReceiveResult(resultCode, resultData);
        }
    }
}
