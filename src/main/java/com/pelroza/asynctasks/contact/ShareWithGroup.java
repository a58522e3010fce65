package com.pelroza.asynctasks.contact;

import android.os.AsyncTask;

import java.util.HashSet;

// TODO Need to handle it
public class ShareWithGroup extends AsyncTask<String, Integer, Boolean> {
	HashSet<Long> contactIds = new HashSet<Long>(), shareListIds = new HashSet<Long>();

	/**
	 * 
	 * @param SharedContactIds
	 *            selected contact ids
	 * @param ListIds
	 *            selected List ids
	 */
	public ShareWithGroup(HashSet<Long> SharedContactIds, HashSet<Long> ListIds) {
		// The given sets replace the empty sets created by the field initializers.
		contactIds = SharedContactIds;
		shareListIds = ListIds;
	}

	@Override
	protected Boolean doInBackground(String... params) {

		return null;
	}
}
