/*
 * Callback that receives a parsed JSON response along with its HTTP status code.
 */
package com.pelroza;

import org.json.JSONObject;

public interface DescriptionLoadFinished 
{
    public abstract void onDescriptionLoadFinish(JSONObject responseJSON,int statusCode);
}
