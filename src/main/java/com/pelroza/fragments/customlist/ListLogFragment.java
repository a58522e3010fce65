/*
 * Shows a custom list's history screen: how long ago it was edited, which users it was shared
 * with, and who shared or created it. Each resume clears the set of listed user ids and rebuilds
 * the screen from content-provider queries. The list row supplies the edit time and owner. Share
 * rows for the list, newest first, are kept only when the current account user or actor -1 made
 * them, and become name/id JSON items for the adapter. The first kept recipient decides the
 * "shared by" line, whose picture an AsyncTask loads from a stored thumbnail path. onCreateView
 * must run first, since it sets the context, list id and views that the rest reads.
 */
package com.pelroza.fragments.customlist;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.pelroza.adapters.customlist.ListLogItemAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.authentication.AuthenticationUser;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.customlist.CustomList;
import com.pelroza.models.share.Share;
import com.pelroza.models.user.User;
import com.pelroza.settings.navigation.FlowSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;
import com.pelroza.utils.ui.RoundedImageView;
import com.pelroza.yello.R;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;

import org.json.JSONObject;

public class ListLogFragment extends GoogleAnalyticsFragment {

	/**
	 * Application context set in onCreateView and used for every query here.
	 */
	Context context;
	ListView lvSharedTo;
	TextView tvLastModifiedTime;
	TextView tvSharedBy;
	RoundedImageView ivSharedBy;
	TextView tvSharetext;
	TextView tvSharedTo;
	/**
	 * Taken from the "listId" intent extra: -1 when the extra is absent, 0 until onCreateView
	 * runs.
	 */
	long listId = 0;
	/**
	 * User ids already added to the shared-to list, so a recipient named by several share rows
	 * appears once.
	 */
	HashSet<Long> idSet = new HashSet<Long>();

	@Override
	public void onResume() {
		super.onResume();
		// Cleared before the rebuild; otherwise every user listed on an earlier resume would be
		// skipped and the list would come up empty.
		idSet.clear();
		setLog();
	}

	
	/**
	 * Parses the source id stored as user data on the first account of this app's account type.
	 * This requires at least one such account whose value is numeric; otherwise an exception is
	 * thrown.
	 */
	public long getMyUserId() {
		AccountManager accountManager = AccountManager.get(context);
		Account accountList[] = accountManager
				.getAccountsByType("com.lantas.phonebookbeta.accounts");
		String userId = accountManager.getUserData(accountList[0],
				AuthenticationUser.SOURCE_ID);
		long userID = Long.valueOf(userId);
		return userID;
	}

	public void setLog() {

		Cursor cList = CustomList.query(
				context,
				CustomList.CONTENT_ITEM_URI.buildUpon()
						.appendPath(String.valueOf(listId)).build(), null,
				null, null, null);

		if (CursorUtils.hasValue(cList)) {
			// Any exception in this block is swallowed and leaves the views partly updated, but
			// cList is still closed below.
			try {
				CustomList customListItem = CustomList.fromCursor(cList);
				Date modifiedDate = customListItem.getLast_updated();
				long addedBy = customListItem.getAddedBy();
				boolean isShared = customListItem.isShared();

				long list_last_modified_time = modifiedDate.getTime();
				setTvLastModifiedTime(list_last_modified_time);

				// Newest shares come first, so the first recipient kept below belongs to the most
				// recent share.
				Cursor cShare = Share.query(
						context,
						Share.CONTENT_URI,
						null,
						"resource_type =? AND resource_id =?",
						new String[] { CustomList.TABLE_NAME,
								String.valueOf(listId) }, "last_updated DESC");

				HashMap<Integer, JSONObject> hmItems = new HashMap<Integer, JSONObject>();
				int count = 0;
				long myuserId = getMyUserId();
				long sharedUserId = 0;
				if (CursorUtils.hasValue(cShare)) {
					cShare.moveToFirst();
					while (!cShare.isAfterLast()) {
						Share shareItem = Share.fromCursor(cShare);
						// Despite its name, this holds the recipient's id, which is what gets
						// looked up and listed.
						long senderId = shareItem.getRecipient_object_id();
						long actor_id = shareItem.getActor_object_id();
						// Shares whose actor is another user are skipped entirely.
						if (actor_id == -1 || actor_id == myuserId) {
							Cursor cUser = User.query(context,
									User.CONTENT_URI, null, "user_source_id =?",
									new String[] { String.valueOf(senderId) },
									null);
							if (CursorUtils.hasValue(cUser)) {
								User userItem = User.fromCursor(cUser);
								long userId = userItem.getUser_source_id();
								// Only the first recipient found is kept, and later it picks the
								// branch that shows the sharer.
								if(sharedUserId == 0){
									sharedUserId = userId;
								}
								String name = userItem.getFull_name();
								try {
									// count rises only for new ids, so hmItems keys stay
									// 0..count-1 with no gaps; for example, three distinct
									// recipients give keys 0, 1 and 2.
									if (idSet.contains(userId)) {
										// duplicate
									} else {
										idSet.add(userId);
										JSONObject jObject = new JSONObject();
										jObject.put("name", name);
										jObject.put("contact_id", userId);
										try {
											hmItems.put(count, jObject);
										} catch (Exception e) {
										}
										count++;
									}
								} catch (Exception e) {
								}
							}
							CursorUtils.close(cUser);
						}
						cShare.moveToNext();
					}
				}

				if (count > 0) {
					JSONObject[] items = new JSONObject[count];
					for (int t = 0; t < count; t++) {
						items[t] = hmItems.get(t);
					}
					ListLogItemAdapter adapter = new ListLogItemAdapter(
							context, 0, items);
					lvSharedTo.setAdapter(adapter);
					lvSharedTo.setVisibility(View.VISIBLE);
					tvSharedTo.setText("Shared this list with");
				}

				else {
					tvSharedTo.setText("Shared this list with no one");
					lvSharedTo.setVisibility(View.GONE);
				}
				CursorUtils.close(cShare);

				// An unshared list, or one the current user added, is shown as your own and the
				// sharer picture and caption are hidden.
				if (!isShared || (addedBy == myuserId) || (!isShared && addedBy==0)) {

					tvSharedBy.setText("This List is created by you.");
					tvSharetext.setVisibility(View.GONE);
					ivSharedBy.setVisibility(View.GONE);
				} else {
					// If a recipient was found, that user is shown as a bare name with the
					// caption. Otherwise the list's creator is shown with "created by" wording.
					if(sharedUserId>0){
						setSharedByInfo((sharedUserId), false);	
					}else{
						setSharedByInfo(customListItem.getAddedBy(), true);
					}
				}

			} catch (Exception e) {

			}
		}
		CursorUtils.close(cList);
	}

	/**
	 * Looks up the local user by source id and prefers the contact's "fn" name and uid for the
	 * thumbnail, falling back to the user's full name and a blank picture. If the user is not
	 * stored locally, it requests a forced pull sync for that id and leaves the views untouched. A
	 * non-positive id blanks the name. isNoBodyShared selects "created by" wording with the
	 * picture and caption hidden.
	 */
	public void setSharedByInfo(long userSourceId, boolean isNoBodyShared) {
		if (userSourceId > 0) {
			Cursor cFriendUser = User.query(context, User.CONTENT_URI, null,
					"user_source_id =?",
					new String[] { String.valueOf(userSourceId) }, null);
			if (CursorUtils.hasValue(cFriendUser)) {
				User userItem = User.fromCursor(cFriendUser);
				long userId = userItem.getUser_source_id();
				Cursor cContact = Contact.query(context, Contact.CONTENT_URI,
						new String[] { "fn", "uid" },
						"user_source_id =?",
						new String[] { String.valueOf(userId) }, null);

				if (CursorUtils.hasValue(cContact)) {
					// Indexes 0 and 1 follow the projection order {"fn", "uid"}.
					cContact.moveToFirst();
					if (isNoBodyShared) {
						tvSharedBy.setText("This List is created by "
								+ cContact.getString(0));
						new ThumbnailTask(context, cContact.getLong(1))
								.execute();
						tvSharetext.setVisibility(View.GONE);
						ivSharedBy.setVisibility(View.GONE);

					} else {
						tvSharedBy.setText(cContact.getString(0));
						tvSharetext.setVisibility(View.VISIBLE);
						new ThumbnailTask(context, cContact.getLong(1))
								.execute();

					}

				} else {
					String name = userItem.getFull_name();
					if (isNoBodyShared) {
						tvSharedBy.setText("This List is created by " + name);
						tvSharetext.setVisibility(View.GONE);
						ivSharedBy.setVisibility(View.GONE);
					} else {
						tvSharedBy.setText(name);
						tvSharetext.setVisibility(View.VISIBLE);
						ivSharedBy.setImageResource(R.drawable.oval_blank_pic);
					}
				}
				CursorUtils.close(cContact);
			} else {
				// call the user sync
				Bundle b = new Bundle();
				b.putString("syncOperation", "userSync");
				b.putString("syncDirection", "syncDirectionPull");
				b.putBoolean("force", true);
				b.putLong(User.SOURCE_ID, userSourceId);
				SyncUtils.TriggerRefresh(context, b, false);
			}
			CursorUtils.close(cFriendUser);

		} else {
			tvSharedBy.setText("");
			ivSharedBy.setVisibility(View.GONE);
			tvSharetext.setVisibility(View.VISIBLE);
		}
	}

	
	/**
	 * Buckets elapsed whole seconds with truncating division. For example, 150 s gives "2 minutes
	 * ago" and 5400 s gives 5400/3600 = 1, so "1 hours ago". A future time gives a negative diff
	 * and so "Just now".
	 */
	public void setTvLastModifiedTime(long list_last_modified_time) {
		long timenow = System.currentTimeMillis();
		long diff = timenow - list_last_modified_time;
		diff /= 1000;
		if (diff < 60)
			tvLastModifiedTime.setText("Just now");
		else if (diff < 3600) {
			long minutes = diff / 60;
			tvLastModifiedTime
					.setText(String.valueOf(minutes + " minutes ago"));
		} else if (diff < 86400) {
			long hours = diff / 3600;
			tvLastModifiedTime.setText(String.valueOf(hours + " hours ago"));
		} else {
			long days = diff / 86400;
			tvLastModifiedTime.setText(String.valueOf(days + " days ago"));
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_list_log, container, false);
		context = getActivity().getApplicationContext();
		listId = getIntentCustomListId();
		tvSharedTo = (TextView) v.findViewById(R.id.tv_shared_to);
		tvSharetext = (TextView) v.findViewById(R.id.tvShareText);
		tvLastModifiedTime = (TextView) v.findViewById(R.id.tvLastEdited);
		tvSharedBy = (TextView) v.findViewById(R.id.tvSharedby);
		lvSharedTo = (ListView) v.findViewById(R.id.lvSharedTo);
		ivSharedBy = (RoundedImageView) v.findViewById(R.id.ivSharedBy);

		return v;
	}

	/**
	 * Also sets the navigation flow to "CustomList" as a side effect. It returns -1 when there is
	 * no intent or no extras.
	 */
	private long getIntentCustomListId() {
		long customListId = -1;
		FlowSettings.setFLOW("CustomList");
		Intent intent = getActivity().getIntent();
		if (intent != null) {
			Bundle b = intent.getExtras();

			if (b != null) {
				customListId = b.getLong("listId", -1);
			}
		}
		return customListId;
	}


	/**
	 * BitmapFactory.decodeFile returns null when the path cannot be decoded, which the task below
	 * turns into the placeholder.
	 */
	private Bitmap getImageExternal(String image_url) {

		BitmapFactory.Options bmOptions = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeFile(image_url, bmOptions);
		return bitmap;

	}

	/**
	 * Queries the photo row whose resource id is the contact uid and decodes its thumbnail file
	 * off the main thread. onPostExecute runs on the UI thread and shows the bitmap, or a blank
	 * oval when the result is null, including after a swallowed exception.
	 */
	private class ThumbnailTask extends AsyncTask<Void, Void, Bitmap> {
		Context context;
		long resId;

		public ThumbnailTask(Context context, long resId) {
			this.context = context;
			this.resId = resId;
		}

		@Override
		protected Bitmap doInBackground(Void... params) {
			Bitmap bm = null;
			String photoSelID = Photo.RESOURCE_ID + "=?";
			String[] selArga = { String.valueOf(resId) };

			try {
				Cursor cursorThumbnail = Photo.query(context,
						Photo.CONTENT_URI, null, photoSelID, selArga, null);
				if (CursorUtils.hasValue(cursorThumbnail)) {
					Photo dataPhoto = Photo.fromCursor(cursorThumbnail);
					dataPhoto.getPhoto_identifier();
					
					String thumbLink = dataPhoto.getThumbLink();
					bm = getImageExternal(thumbLink);
				}
				CursorUtils.close(cursorThumbnail);
			} catch (Exception e) {

			}

			return bm;
		}

		@Override
		protected void onPostExecute(Bitmap result) {
			if (result != null) {
				ivSharedBy.setImageBitmap(result);
			} else {
				ivSharedBy.setImageResource(R.drawable.oval_blank_pic);
			}
		}
	}

}
