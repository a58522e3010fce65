/*
 * Stand-in for the Facebook login SDK, which no registry serves here: only the members the app
 * calls. No Facebook sign-in service stands behind it, so no login ever completes.
 */
package com.facebook;

import android.os.Bundle;

import org.json.JSONObject;

/**
 * There is no Graph API to ask, so a request never completes.
 */
public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest();
    }

    /**
     * The parameters are ignored, while the SDK keeps them for the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
    }
}
