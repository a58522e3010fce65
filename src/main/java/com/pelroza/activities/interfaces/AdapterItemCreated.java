package com.pelroza.activities.interfaces;

import org.json.JSONObject;

/**
 * An simple interface that will
 * get called on item creation from
 * adapter. It sends the JSONObject
 * created on item creation
 * inside the adapter.
 */

public interface AdapterItemCreated {
	/**
	 * Receives the JSONObject the adapter built for the item just created.
	 */
	public void onAdapterItemCreated(JSONObject object);
}
