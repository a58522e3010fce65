/*
 * Checks off the main thread whether a contact source id belongs to a user, then shows or hides
 * the given button to match.
 */
package com.pelroza.asynctasks.contact;

import android.content.Context;
import android.os.AsyncTask;
import android.view.View;
import android.widget.Button;

import com.pelroza.utils.UserUtils;

public class UserLabelTask extends AsyncTask<Void, Void, Boolean> {
	Context context;
	Button userBtn;
	long resId, contactSourceId;
	View rowView;

	/**
	 * USER LABEL TASK CONSTRUCTOR
	 * 
	 * @param userBtn
	 * @param ctx
	 * @param res
	 * @param conSourceId
	 * @param view
	 */
	public UserLabelTask(Button userBtn, Context ctx, long res, long conSourceId, View view) {
		this.userBtn = userBtn;
		context = ctx;
		resId = res;
		contactSourceId = conSourceId;
		rowView = view;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		boolean isUser = false;
		// Ids of zero or below skip the lookup and count as not a user, so the button ends up
		// hidden.
		if (contactSourceId > 0) {
			isUser = UserUtils.isUser(context, contactSourceId);
		}
		return isUser;
	}

	@Override
	protected void onPostExecute(Boolean isUser) {
		super.onPostExecute(isUser);
		// A cancelled task leaves the button as it was, so a stale result can't change its
		// visibility.
		if (!isCancelled()) {
			if (isUser) {
				userBtn.setVisibility(View.VISIBLE);
			} else {
				userBtn.setVisibility(View.GONE);
			}
		}
	}
}
