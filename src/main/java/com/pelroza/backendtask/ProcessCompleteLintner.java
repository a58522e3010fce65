/*
 * Callback contract that hands back a group's local id and its JSON data once a background task
 * finishes.
 */
package com.pelroza.backendtask;

import java.util.ArrayList;

import org.json.JSONObject;

public interface ProcessCompleteLintner
{
	//Defining a interface to have a call back when the background task is finished
	public void onProcessComplete(long grpLocalId, ArrayList<JSONObject> grpObjectData);
}
