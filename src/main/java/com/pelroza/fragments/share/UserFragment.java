/*
 * Builds a share screen for items the person long-tapped elsewhere: it reads their ids and an
 * entity kind from the host activity's intent, puts their names in the action bar title, and lists
 * contacts linked to known users so recipients can be picked. Loading is chained. The user loader
 * (id 100) finishing starts ContactListRefreshAsyncTask, which gathers contact ids mapped to users
 * and passes a selection bundle to the contact loader (id 102), whose cursor fills the adapter.
 * Row taps add or remove a contact source id in gcm_userId_List. The share button reads that map,
 * posts recipients and resources as JSON, and on a valid response records local Share rows.
 */
package com.pelroza.fragments.share;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.getbase.floatingactionbutton.FloatingActionButton;
import com.google.android.gms.analytics.HitBuilders;
import com.pelroza.activities.drawer_settings.DrawerSettingsData;
import com.pelroza.activities.tutorial.pref.OverlayDataShareDone;
import com.pelroza.activities.tutorial.store.OverlayActivityAction;
import com.pelroza.adapters.share.UserSelectionCursorAdapter;
import com.pelroza.fragments.analytics.appcompat.GoogleAnalyticsFragment;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.share.Share;
import com.pelroza.models.tagging.Tags;
import com.pelroza.models.user.User;
import com.pelroza.models.user.UserContact;
import com.pelroza.settings.authentication.AccountGeneralSettings;
import com.pelroza.settings.authentication.AuthenticationSettings;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.settings.sync.SyncSettings;
import com.pelroza.utils.UserUtils;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.general.NetworkUtils;
import com.pelroza.yello.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Screen fragment whose onCreateView wires every listener and starts the loader chain; the inner
 * callbacks and tasks read the fields below.
 */
public class UserFragment extends GoogleAnalyticsFragment   {

	/**
	 * Taken from the intent's "ENTITY" extra; the code compares it with "Tags" and "Contact" to
	 * pick how ids are looked up and which resource_type is sent.
	 */
	String ENTITY=null;
	/**
	 * Created with no cursor in onCreateView; the contact loader swaps cursors in, and its
	 * mSelection size drives the "N selected" tab text.
	 */
	UserSelectionCursorAdapter adapter = null;
	ListView share_user_list = null;
	FloatingActionButton fab_share=null;
	/**
	 * Shown only when the contact loader delivers an empty cursor, in place of the list.
	 */
	TextView people_status;
	/**
	 * Ids of the long-tapped items: tag ids when ENTITY is "Tags", contact uid values otherwise.
	 */
	private ArrayList<Long> longtapids;
	
	/**
	 * Inflates the layout, shows the share tutorial overlay, builds the title from the long-tapped
	 * items, then starts loader 100 and attaches the row and button listeners.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.fragment_share_people_main,container, false);
		
		
		OverlayActivityAction.displayShareDoneTutorial(getActivity(), getActivity().getApplicationContext());
		// When the drawer's tutorial state is on, the share-done overlay is marked to show again
		// and displayed a second time.
		if(DrawerSettingsData.getTutorialState(getActivity().getApplicationContext()))
		{
			OverlayDataShareDone.showAgain(getActivity().getApplicationContext());
			OverlayActivityAction.displayShareDoneTutorial(getActivity(), getActivity().getApplicationContext());
		}

		
		
		
		fab_share = (FloatingActionButton) view.findViewById(R.id.fab_share);
		people_status=(TextView)view.findViewById(R.id.textView_people_status);
		people_status.setVisibility(View.GONE);
		
		String ENTITY_REL_ID = null;


		this.longtapids = new ArrayList<Long>();

		Intent i = getActivity().getIntent();
		// The extra replaces the empty list made just above, so this can be null when the intent
		// carries no "share_longtapids"; the title code checks for that before use.
		this.longtapids = (ArrayList<Long>) i
				.getSerializableExtra("share_longtapids");
		this.ENTITY = i.getStringExtra("ENTITY");
		
		
		
		StringBuilder namestBuilder = new StringBuilder();
		if (this.longtapids != null && this.longtapids.size() > 0 ) 
		{
			// For tags the title lists every selected tag name; any other entity takes the
			// single-contact branch below.
			if(ENTITY.equals("Tags")) 
			{
				int count = 0;
				StringBuilder tagSelectionBuilder = new StringBuilder();
				tagSelectionBuilder.append(Tags.ID);
				tagSelectionBuilder.append(" IN ");
				tagSelectionBuilder.append(" ( ");
	
				int index = 0;
				for (index = 0; index < this.longtapids.size(); index++) {
					tagSelectionBuilder.append(" ? ");
					// One placeholder per id, with a comma between each pair but none after the
					// last; three ids give "ID IN ( ? , ? , ? )".
					if (index < this.longtapids.size() - 1) {
						tagSelectionBuilder.append(" , ");
					}
				}
	
				tagSelectionBuilder.append(" ) ");
	
				String tagSelection = tagSelectionBuilder.toString();
				String[] tagSelectionArgs = new String[this.longtapids.size()];
				for (index = 0; index < this.longtapids.size(); index++) {
					// Arguments follow the list order so each placeholder binds one id as a
					// string.
					tagSelectionArgs[index] = String.valueOf(this.longtapids.get(index));
				}
	
	
				// Sorted by name ignoring case, so the title lists tags alphabetically rather than
				// in tap order.
				Cursor tobeSharedItemCursor = Tags.query(getActivity().getApplicationContext(),
						Tags.CONTENT_URI, null, tagSelection, tagSelectionArgs, Tags.NAME + " COLLATE NOCASE ASC ");
				if ( CursorUtils.hasValue(tobeSharedItemCursor )) 
				{
					count = tobeSharedItemCursor.getCount();
					tobeSharedItemCursor.moveToFirst();
					index = 0;
					
					while (!tobeSharedItemCursor.isAfterLast())
					{
						Tags tobeSharedItem = Tags.fromCursor(tobeSharedItemCursor);
						
						namestBuilder.append(tobeSharedItem.getName());
						
						// index counts rows already read, so the separator goes only between
						// names; two tags A and B give "A , B".
						if (index < count - 1) {
							namestBuilder.append(" , ");
						}
	
						index++;
						tobeSharedItemCursor.moveToNext();
					}
				}
	
				CursorUtils.close(tobeSharedItemCursor);
			}
			else
			{
				
				
			    String selection = null;
			    String[] selectionArgs = null;
			    
			    selection=SyncableModel.DELETED+"!=?";
			    selectionArgs=new String[] { String.valueOf(1) };
			    
			    
			    // Only the first long-tapped id is looked up, by uid, so the title carries one
			    // contact's full name even when several ids were passed.
			    ENTITY_REL_ID = "uid=?";
			    selectionArgs=new String[] {String.valueOf(this.longtapids.get(0))};
			    
				
			    Cursor contactCursor = Contact.query(this.getActivity().getApplicationContext(), Contact.CONTENT_URI, null, ENTITY_REL_ID, selectionArgs, null);
			    
			    if(contactCursor!=null)
			    {
			    	// A query with no rows leaves the name part of the title empty.
			    	if(contactCursor.getCount()>0)
			    	{
			    		  contactCursor.moveToFirst();
						  Contact contactData = Contact.fromCursor(contactCursor);
						  namestBuilder.append(contactData.getFn());
			    	}
					 
					 CursorUtils.close(contactCursor);
			    }
				
			    
			}
		}
		
		String namest = namestBuilder.toString();
		 
		// With tags A and B the title reads "Share A , B with:", rendered white through
		// Html.fromHtml.
		this.getActivity().getActionBar()
		   .setTitle(Html.fromHtml("<font color=\"white\"> Share "+namest+" with: </font>") );		

		share_user_list = (ListView) view.findViewById(R.id.userListView);
		// Starts with no cursor; ContactLoaderCallback.onLoadFinished supplies one once the chain
		// finishes.
		adapter = new UserSelectionCursorAdapter(getActivity()
				.getApplicationContext(), null, 0);

		 
		
		
		
	    Bundle bundle = new Bundle();
		
	    
	    
	    // Destroying id 100 first forces a fresh loader and callback, because initLoader would
	    // otherwise reuse an existing loader with that id.
	    getLoaderManager().destroyLoader(100);
	    getLoaderManager().initLoader(100, bundle, new UserLoaderCallback());

		
		

		share_user_list.setFastScrollEnabled(true);
		share_user_list.setAdapter(adapter);

		share_user_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {

				ListView rootList = (ListView) parent;
				UserSelectionCursorAdapter mainAdapter = (UserSelectionCursorAdapter) rootList.getAdapter();
				// The adapter's item at this position is read as a Cursor, and Contact.fromCursor
				// builds the contact from that row.
				Cursor itemCursor = (Cursor) parent.getItemAtPosition(position);
				
				Contact item = Contact.fromCursor(itemCursor);
				// Only rows of view type 0 respond; taps on other row types change nothing.
				if (mainAdapter.getItemViewType(position) == 0) 
				{
					
					ArrayList<Long> associtedUserIds = UserUtils.getAssociatedUsers(getActivity().getApplicationContext(), item.getSource_id());
					
					
					if (adapter.isPositionChecked(position)) 
					{
					
						// The map uses the contact source id as both key and value, so it behaves
						// as a set; a checked row is removed from it and from the adapter's
						// selection.
						if( getGcm_userId_List().containsKey((long)item.getSource_id()) )
						{
							getGcm_userId_List().remove((long) item.getSource_id());
						}
						
						adapter.removeSelection(position);
						adapter.setPositionSelected(position);
						// The count shown comes from the adapter's mSelection, not from
						// gcm_userId_List, so both must change together on every tap.
						getActivity()
						.getActionBar()
						.getTabAt(0)
						.setText(
								adapter.mSelection.size()
										+ " selected");
						getActivity().getActionBar()
								.setHomeButtonEnabled(true);
						
						
					} 
					else {
							// An unchecked row adds its source id once; the containsKey test keeps
							// one entry per contact.
							if (!getGcm_userId_List().containsKey((long)item.getSource_id())) 
							{
								getGcm_userId_List().put((long) item.getSource_id(),	(long) item.getSource_id());
							}

									
										adapter.setNewSelection(position, true);
										getActivity()
												.getActionBar()
												.getTabAt(0)
												.setText(
														adapter.mSelection.size()
																+ " selected");
										getActivity().getActionBar()
												.setHomeButtonEnabled(true);
									
					
					}
							
				}

				
			}
		});

		
		
		
		fab_share.setOnClickListener(new View.OnClickListener() {	
			
			@Override
			public void onClick(View v) 
			{			
				// With no network nothing is built or sent; only the long toast appears.
				if(NetworkUtils.isNetworkAvailable(getActivity().getApplicationContext()))
				{
					Toast.makeText(getActivity().getApplicationContext(), "Connecting...", Toast.LENGTH_SHORT).show();
					// The result Intent is just a carrier for the response body and status code
					// from the background thread to onPostExecute.
					AsyncTask<Void, Void, Intent> asyncTask = new AsyncTask<Void, Void, Intent>() {

						
						
						@Override
						protected Intent doInBackground(Void... params) {

							Intent intent = new Intent();

							// Defaults of an empty body and status 404 mean any path that never
							// gets a response (no recipients, no account, an exception) counts as
							// a failure in onPostExecute.
							intent.putExtra("responseString", "");
							intent.putExtra("statusCode",	404);

							// With no selected contacts the request is skipped; onPostExecute then
							// asks the person to pick a user.
							if (gcm_userId_List.size() > 0) {

								try {
									
									// Final shape is {"recipients":[user ids],
									// "resources":[{"resource_type":..., "resource_id":...}]}; the
									// arrays are attached empty and filled afterwards, since
									// org.json stores the array object itself.
									JSONObject shareContainerJsonObject = new JSONObject();
									JSONArray recipientsJsonArray = new JSONArray();
									JSONArray resourcesJsonArray = new JSONArray();

									shareContainerJsonObject.put(
											"recipients",
											recipientsJsonArray);
									shareContainerJsonObject.put(
											"resources",
											resourcesJsonArray);

									// Each selected contact expands to its associated user ids;
									// two contacts with two users each add four recipients, and
									// repeats are not removed.
									for (Long contactSourceId : getGcm_userId_List().keySet()) 
									{
										ArrayList<Long> associatedUserIds = UserUtils.getAssociatedUsers(getActivity().getApplicationContext(), contactSourceId);	
										for (int associatedIndex=0 ; associatedIndex < associatedUserIds.size() ; associatedIndex++) 
										{
											recipientsJsonArray.put(associatedUserIds.get(associatedIndex));
										}
										
									}

									
									
									// For contacts, each long-tapped uid is resolved to its source
									// id; the set collapses repeats, so two uids for the same
									// source id give one resource.
									if(ENTITY.equals("Contact")) 
									{
										Set<Long> contactSourceIds = new HashSet<Long>();
										
										for (int longtapIndex = 0 ;longtapIndex<longtapids.size();longtapIndex++) 
										{
											StringBuilder contactSelectionBuilder = new StringBuilder();
											contactSelectionBuilder.append("uid");
											contactSelectionBuilder.append("=");
											contactSelectionBuilder.append("?");

											String[] contactSelectionArgs = new String[] {String.valueOf(longtapids.get(longtapIndex))};
											String[] contactProjection = new String[] {"uid",Contact.SOURCE_ID};

											Cursor cursor = Contact.query(getActivity().getApplicationContext(),Contact.CONTENT_ITEM_URI, contactProjection,
													contactSelectionBuilder.toString(),	contactSelectionArgs, null);
											if ( CursorUtils.hasValue(cursor) ) 
											{
												
												if( cursor.getCount() > 0) 
												{
													Contact item = Contact.fromCursor(cursor);
													contactSourceIds.add((long)item.getSource_id());
													
													// One analytics event per resolved contact, sent
													// only when a tracker is available.
													if(getTracker() != null) {
													getTracker().send(
											                new HitBuilders.EventBuilder()
											                    .setCategory("KEY_CONTACT")
											                    .setAction("SHARE")
											                    .setValue(item.getId())
											                    .set("fn",item.getFn())
											                    .set("is_shared",String.valueOf(item.isShared()) )
											                    .build());
													
													}
												}

											}
											CursorUtils.close(cursor);
										}

										
										
										// Writes one contact_contact resource per distinct source
										// id.
										Iterator<Long> contactSourcestItr = contactSourceIds.iterator();
										while (contactSourcestItr.hasNext()) 
										{

											JSONObject itemJsonObject = new JSONObject();
											itemJsonObject.put(
													"resource_type",
													"contact_contact");
											itemJsonObject.put(
													"resource_id",
													contactSourcestItr.next());

											resourcesJsonArray.put(itemJsonObject);
										}
									}
									else if(ENTITY.equals("Tags")) 
									{
										Set<String> tagSourceIds = new HashSet<String>();

										for (int longtapIndex = 0 ;longtapIndex < longtapids.size(); longtapIndex++) 
										{
											// Each tag is fetched by appending its id to
											// Tags.CONTENT_URI, one query per long-tapped id,
											// without removing repeats.
											Uri tobeSharedItemUri = Tags.CONTENT_URI
													.buildUpon()
													.appendPath(String.valueOf(longtapids.get(longtapIndex)))
													.build();

											Cursor cursor = Tags.query(getActivity().getApplicationContext(),tobeSharedItemUri, null, null, null, null);
											
											if ( CursorUtils.hasValue(cursor) )
											{
												Tags item = Tags.fromCursor(cursor);
												
												JSONObject itemJsonObject = new JSONObject();
												itemJsonObject.put("resource_type",
														Tags.TABLE_NAME);
												// For tags the server gets the tag name as
												// resource_id, not its numeric id.
												itemJsonObject.put("resource_id",item.getName());
												resourcesJsonArray.put(itemJsonObject);
												

												if(getTracker() != null) {
													getTracker().send(
											                new HitBuilders.EventBuilder()
											                    .setCategory("TAG")
											                    .setAction("SHARE")
											                    .setValue(item.getId())
											                    .set(Tags.NAME,item.getName())
											                    .set("is_shared",String.valueOf(item.isShared()) )
											                    .build());
													
													}
												
												
											}
											
											CursorUtils.close(cursor);

										}

									}
									
									
									
									// Only the first account of the type is used;
									// blockingGetAuthToken blocks until a token is ready, which is
									// why this runs in doInBackground.
									AccountManager accountManager = AccountManager	.get(getActivity().getApplicationContext());

									Account[] accounts = accountManager	.getAccountsByType("com.lantas.phonebookbeta.accounts");

									if (accounts != null && accounts.length > 0) 
									{
										Account account = accounts[0];
										String authToken = accountManager.blockingGetAuthToken(account,	AccountGeneralSettings.AUTHTOKEN_TYPE_FULL_ACCESS, true);

										// The URL becomes SHARE_PUSH_URI followed by
										// "?format=json&oauth_consumer_key=<token>&access_token=<token>",
										// and the same token also goes in the AUTHORIZATION
										// header.
										StringBuilder shareRequestUriBuilder = new StringBuilder();
										shareRequestUriBuilder
												.append(SyncSettings.ServiceApiDirectory.ShareApi.SHARE_PUSH_URI
														.toString());
										shareRequestUriBuilder.append("?");
										shareRequestUriBuilder.append("format")
												.append("=").append("json");
										shareRequestUriBuilder.append("&");
										shareRequestUriBuilder.append("oauth_consumer_key="	+ authToken);
										shareRequestUriBuilder.append("&");
										shareRequestUriBuilder.append("access_token=" + authToken);

										DefaultHttpClient httpClient = new DefaultHttpClient();
										HttpPost httpPost = new HttpPost(shareRequestUriBuilder.toString());

										httpPost.addHeader("AUTHORIZATION","OAUTH "+ authToken);
										httpPost.addHeader(
												AuthenticationSettings.ServerApiDirectory.CONTENT_TYPE,
												AuthenticationSettings.ServerApiDirectory.JSON_CONTENT_TYPE);

										StringEntity changeSetJsonEntity = new StringEntity(shareContainerJsonObject.toString(), "UTF-8");
										httpPost.setEntity(changeSetJsonEntity);

										// Runs synchronously on this background thread; an I/O
										// failure jumps to the catch below with the 404 default
										// still in place.
										HttpResponse httpResponse = httpClient.execute(httpPost);

										String responseString = EntityUtils.toString(httpResponse.getEntity());

										// The real body and status replace the defaults, and
										// onPostExecute decides what to show from this status.
										intent.putExtra("responseString",	responseString);
										intent.putExtra("statusCode",	httpResponse.getStatusLine().getStatusCode());


										// Local Share rows are written only after the server
										// reports a valid status; other statuses go to the shared
										// network error handler with this account and provider
										// authority.
										if (NetworkUtils.isValidResponse(httpResponse.getStatusLine().getStatusCode()) ) 
										{
												if (gcm_userId_List.size() > 0	&& longtapids.size() > 0) 
												{
												
												// The same pattern and locale format both
												// date_created and last_updated on the rows below.
												SimpleDateFormat dateFormat=new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);

												// Matches the resource_type sent to the server:
												// "contact_contact" for contacts, Tags.TABLE_NAME
												// for tags.
												String RESOURCE_TYPE = "contact_contact";
												
												if(ENTITY.equals("Tags")) 
												{
													RESOURCE_TYPE = Tags.TABLE_NAME;
												}
												else if(ENTITY.equals("Contact")) 
												{
													RESOURCE_TYPE = "contact_contact";
												}
												
												
												// One Share row per selected contact, long-tapped
												// item and associated user; two contacts with two
												// users each and three items give twelve lookups.
												// Locally the resource is recorded by its
												// long-tapped id.
												for (Long userId : gcm_userId_List.keySet()) 
												{
													for (int longtapIndex = 0 ;longtapIndex < longtapids.size(); longtapIndex++)
													{
														
														ArrayList<Long> associtedUserIds = UserUtils.getAssociatedUsers(getActivity().getApplicationContext(), userId);	
														long RESOURCE_ID = longtapids.get(longtapIndex);
														
														for (int associatedUserIndex = 0 ; associatedUserIndex < associtedUserIds.size() ; associatedUserIndex++)
														{
														
															// The selection matches all six key columns, so an
															// entry counts as existing only when actor, resource
															// and recipient all agree.
															StringBuilder shareSelectionBuilder = new StringBuilder();
															shareSelectionBuilder.append("actor_content_type").append("=").append("?");
															shareSelectionBuilder.append(" AND ");
															shareSelectionBuilder.append("actor_object_id").append("=").append("?");
															shareSelectionBuilder.append(" AND ");
															shareSelectionBuilder.append("resource_type").append("=").append("?");
															shareSelectionBuilder.append(" AND ");
															shareSelectionBuilder.append("resource_id").append("=").append("?");
															shareSelectionBuilder.append(" AND ");
															shareSelectionBuilder.append("recipient_content_type").append("=").append("?");
															shareSelectionBuilder.append(" AND ");
															shareSelectionBuilder.append("recipient_object_id").append("=").append("?");
														
															String shareSeelction = shareSelectionBuilder.toString();
															
															// The actor is written as "user_user" with object id
															// -1 both here and in the insert, so lookup and
															// insert stay in step.
															String[] shareSelectionArgs = new String[] {
																	"user_user",
																	String.valueOf(-1L),
																	RESOURCE_TYPE,
																	String.valueOf(RESOURCE_ID),
																	"user_user",
																	String.valueOf(associtedUserIds.get(associatedUserIndex)) 
															};
															
															
															Cursor checkShareEntryCursor = Share.query(getActivity().getApplicationContext(), Share.CONTENT_URI, null, shareSeelction, shareSelectionArgs, null);
															
															// A missing entry is inserted and an existing one
															// only gets a new last_updated, so sharing the same
															// item again adds no duplicate rows.
															if(!CursorUtils.hasValue(checkShareEntryCursor) ) 
															{
																// insert a share entry for this recipient
																ContentValues cv = new ContentValues();
																cv.put(
																		"actor_content_type","user_user");
																cv.put(
																		"actor_object_id",String.valueOf(-1L));																
																cv.put(
																		"resource_type",RESOURCE_TYPE);
																cv.put(
																		"resource_id",RESOURCE_ID);
																cv.put(
																		"recipient_content_type","user_user");
																cv.put(
																		"recipient_object_id",String.valueOf(associtedUserIds.get(associatedUserIndex)) );
																 
																try {
																	cv.put(
																			"date_created", dateFormat.format(new Date()));																
																	cv.put(
																			"last_updated", dateFormat.format(new Date()));
																} catch (Exception e) {
																	e.printStackTrace();
																}
																
																
																cv.put(
																		"action_type","share_share");
																cv.put(
																		"action_id",0);
																// Stored with DIRTY false, as the server has already
																// accepted this share.
																cv.put(
																		Share.DIRTY,false);
															
																
																Share.insert(getActivity().getApplicationContext(), Share.CONTENT_URI, cv);
															}
															else
															{
																ContentValues cv = new ContentValues();
																cv.put(
																		"last_updated", dateFormat.format(new Date()));
																Share.update(getActivity().getApplicationContext(), Share.CONTENT_URI, cv, shareSeelction, shareSelectionArgs);
															}
															
															CursorUtils.close(checkShareEntryCursor);
												
														}
													}
													
												}

											}
										}
										else //invalid request
										{
											NetworkUtils.handleNetworkErrorResponse(getActivity(), account, null ,"com.pelroza.provider", httpResponse);
										}
									}

								} catch (Exception e) {
									e.printStackTrace();
								}

							}

							return intent;
						}

						@Override
						public void onPostExecute(Intent result) 
						{
							
							// The fragment may be detached by the time the task ends; returning
							// early avoids using a null activity.
							if (getActivity() == null) {
								return;
							}
							// A valid status shows success and closes the activity; otherwise an
							// empty selection gets its own hint before the generic failure
							// message.
							if( NetworkUtils.isValidResponse(result.getIntExtra("statusCode", 404)) ) 
							{
								Toast.makeText(getActivity().getApplicationContext(), "Contact shared successfully", Toast.LENGTH_SHORT).show();
								getActivity().finish();
							}
						    else
							if ( gcm_userId_List.size()==0  ) 
							{
								Toast.makeText(getActivity().getApplicationContext(), "Please select user to share with", Toast.LENGTH_SHORT).show();
							}
							else
							{
								Toast.makeText(getActivity().getApplicationContext(), "Sharing failed. Please try again later", Toast.LENGTH_SHORT).show();
							}
								
						}

					};
					asyncTask.execute();
				}
				else
				{
					Toast.makeText(getActivity().getApplicationContext(), "Make sure your device with internet connectivity for sharing", Toast.LENGTH_LONG).show();
				}
			}
		});
		
		
		return view;
	}

	/**
	 * Runs after the user loader finishes: maps every stored user to a contact through UserContact
	 * and turns those contact ids into a selection bundle for loader 102.
	 */
	public class ContactListRefreshAsyncTask extends AsyncTask<Void, Void,Bundle> 
	{

		
		@Override
		protected Bundle doInBackground(Void... params) 
		{

			Set<String> contactSourceIds  =  new HashSet<String>();
			
			String selection = null;
			String[] selectionArgs = null;
			int userCursorCount = 0;
			
			// The bundle is first filled with a null selection and count 0, so a table with no
			// users, or an early exception, makes the contact loader return no rows.
			Bundle bundle = new Bundle();
			bundle.putString("selection",selection);
			bundle.putStringArray("selectionArgs",selectionArgs);
			bundle.putInt("count",userCursorCount);
			
			
			try {
				
				Cursor userCursor = User.query(getActivity().getApplicationContext(), User.CONTENT_URI, new String[]{User.SOURCE_ID,"user_source_id"}, null, null, null);
				

				if(CursorUtils.hasValue(userCursor)) 	
				{
					userCursorCount = userCursor.getCount();
					userCursor.moveToFirst();
					while (!userCursor.isAfterLast()) 
					{
						
						User userItem = User.fromCursor(userCursor);
						
						// Each user's mapping rows are queried by user_source_id and one
						// UserContact is read from the cursor; the set drops repeats when several
						// users map to the same contact.
						Cursor userContactMappingCursor = getActivity().getContentResolver().query(UserContact.CONTENT_URI, null, "user_source_id=?",
								new String[]{String.valueOf(userItem.getSource_id())}, null);
						
						if(CursorUtils.hasValue(userContactMappingCursor)) 
						{
							UserContact userContactMapper  =  UserContact.fromCursor(userContactMappingCursor);

							String  contactIdString = String.valueOf(userContactMapper.getContact_id());
							contactSourceIds.add( contactIdString);
							
						}
						CursorUtils.close(userContactMappingCursor);
						
						
						userCursor.moveToNext();
					}
				}
				
				CursorUtils.close(userCursor);
				
				// prepare for new loader
				StringBuilder contactSelectionBuilder = new StringBuilder();
	  
	            // If users exist but none has a mapping, this block is skipped and count stays 0
	            // in the bundle, so the list shows empty.
	            if (contactSourceIds.size() > 0) 
	            { 
	                contactSelectionBuilder.append(Contact.SOURCE_ID); 
	                contactSelectionBuilder.append(" IN "); 
	                contactSelectionBuilder.append(" ( "); 
	  
	                int index = 0; 
	                 
	                Iterator<String> itemsIterator = contactSourceIds.iterator(); 
	                while (itemsIterator.hasNext()) 
	                {  
	                    itemsIterator.next(); 
	                    contactSelectionBuilder.append(" ? "); 
	                    // Same comma rule as the tag title query: three ids give "SOURCE_ID IN ( ?
	                    // , ? , ? )".
	                    if (index < contactSourceIds.size() - 1) 
	                    { 
	                        contactSelectionBuilder.append(" , "); 
	                    } 
	                    index++; 
	                } 
	                contactSelectionBuilder.append(" ) "); 

	  
	                String contactSelection = contactSelectionBuilder.toString(); 
	                String[] contactSelectionArgs = new String[contactSourceIds.size()];
	                
	                // toArray fills the array in the set's own order; any order works for IN as
	                // long as the count matches the placeholders.
	                contactSelectionArgs = contactSourceIds.toArray(contactSelectionArgs);
	                
	                selection = contactSelection;
	                selectionArgs = contactSelectionArgs;
	                bundle.putString("selection",selection);
	    			bundle.putStringArray("selectionArgs",selectionArgs);
	    			bundle.putInt("count",userCursorCount);
	            } 
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
			return bundle;
		}

		
		@Override
	    public void onPostExecute(Bundle bundle)
		{
			try {
				
				// Destroying id 102 first makes initLoader build a new loader with this bundle
				// instead of reusing the old one and its old arguments.
				getLoaderManager().destroyLoader(102);
				getLoaderManager().initLoader(102, bundle , new ContactLoaderCallback());
				
				
			} catch(Exception ex) 
			{
				ex.printStackTrace();
			}
		}
	};
	
	/**
	 * Builds the contact query from the bundle prepared by ContactListRefreshAsyncTask and shows
	 * its results in the list.
	 */
	public class ContactLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {

			Loader<Cursor> cursorLoader  = null;
			
			String selection;
			String[] selectionArgs;
			
			boolean hasBundle = false;
			if(bundle == null) {
				hasBundle = false;
			}
			else 
			{
				// A bundle with "count" equal to 0 means no users were found; a bundle without the
				// key still counts as having a selection.
				if(bundle.containsKey("count") && bundle.getInt("count") == 0 ) 
				{
					hasBundle = false;
				}
				else
				{
					hasBundle = true;
				}
			}
			
			if(hasBundle)
			{
				selection = bundle.getString("selection");
				selectionArgs = bundle.getStringArray("selectionArgs");
				
				String sortOrder = "fn COLLATE NOCASE ASC ";
				
				cursorLoader = new CursorLoader(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, selection, selectionArgs, sortOrder);
			}
			else
			{
				selection = null;
				selectionArgs = null;
				
				String sortOrder = "fn COLLATE NOCASE ASC ";
			    // Appending " LIMIT 0 " to the sort order makes the query return no rows, so the
			    // status text appears instead of an unfiltered list of every contact.
			    sortOrder = sortOrder + " LIMIT 0 ";
			    
				cursorLoader = new CursorLoader(getActivity().getApplicationContext(), Contact.CONTENT_URI, null, selection, selectionArgs, sortOrder);
			}
			
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			adapter.swapCursor(cursor);
			
			// An empty cursor hides the list and shows the status text; any rows reverse that.
			if( !CursorUtils.hasValue(cursor)) 
			{
				people_status.setVisibility(View.VISIBLE);
				share_user_list.setVisibility(View.GONE);
			}
			else
			{
				people_status.setVisibility(View.GONE);
				share_user_list.setVisibility(View.VISIBLE);
			}
		
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			// Drops the adapter's cursor reference when the loader resets.
			adapter.swapCursor(null);
		}
		
	}
	
	
	/**
	 * Loads user source ids only as a trigger: the cursor is never read, and each delivery starts
	 * a new ContactListRefreshAsyncTask to rebuild the contact list.
	 */
	public class UserLoaderCallback implements LoaderManager.LoaderCallbacks<Cursor> {

		@Override
		public Loader<Cursor> onCreateLoader(int loaderID, Bundle bundle) {

			Loader<Cursor> cursorLoader  = null;
			
			String selection;
			String[] selectionArgs;
			
			selection = null;
			selectionArgs =null;
			
			String sortOrder = null;
			String [] projection = {
					User.SOURCE_ID
			};
			
			cursorLoader = new CursorLoader(getActivity().getApplicationContext(), User.CONTENT_URI, projection, selection, selectionArgs, sortOrder);
			
			
			return cursorLoader;
		}

		@Override
		public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {

			ContactListRefreshAsyncTask contactListRefreshAsyncTask = new ContactListRefreshAsyncTask();
			contactListRefreshAsyncTask.execute();
		
		}
		
		@Override
		public void onLoaderReset(Loader<Cursor> loader) 
		{
			
			// Resetting the user loader also removes the contact loader that depends on it.
			try 
			{
				getLoaderManager().destroyLoader(102);
			}
			catch (Exception ex) 
			{
				ex.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Used by both the row-click handler and the share task to read and change the selected
	 * recipients.
	 */
	public HashMap<Long, Long> getGcm_userId_List() {
		return gcm_userId_List;
	}

	public void setGcm_userId_List(HashMap<Long, Long> gcm_userId_List) {
		this.gcm_userId_List = gcm_userId_List;
	}
	/**
	 * Selected contact source ids, with each id as both key and value; an empty map makes the
	 * share button show the "select user" hint.
	 */
	public HashMap<Long, Long> gcm_userId_List = new HashMap<Long, Long>();
}
