/*
 * Finds groups of duplicate contacts, shows them in an expandable list and merges each group when
 * the merge button is pressed. In onCreate, an empty MergeClusterList table means no stored
 * result, so ContactMergeService is started with a MergeReceiver. Its JSON cluster list comes back
 * in onReceiveResult and is stored in three linked tables: one list row, one cluster row per group
 * and one cluster-resource row per member. The activity is then relaunched through recycle. When
 * list rows already exist, setUpHeaders hands a cursor over the member rows to MergeTreeAdapter.
 * The button runs mergeContacts, which repoints and prunes contact data, then deleteMergeCluster,
 * which empties the three tables.
 */
package com.pelroza.activities.merge;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.pelroza.activities.analytics.GoogleAnalyticsActivity;
import com.pelroza.activities.base.CoreContactListActivity;
import com.pelroza.activities.merge.receiver.MergeReceiver;
import com.pelroza.adapters.merge.MergeTreeAdapter;
import com.pelroza.models.contact.Address;
import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Photo;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.customlist.CustomListResource;
import com.pelroza.models.merge.MergeCluster;
import com.pelroza.models.merge.MergeClusterList;
import com.pelroza.models.merge.MergeClusterResource;
import com.pelroza.models.merge.cluster.Cluster;
import com.pelroza.models.tagging.TagResource;
import com.pelroza.services.merge.ContactMergeService;
import com.pelroza.settings.analytics.ReportingSettings;
import com.pelroza.yello.R;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Acts as the MergeReceiver.Receiver, so the service's result is delivered to onReceiveResult
 * through the Handler created in onCreate, which runs on the main thread.
 */
public class MergeActivity extends GoogleAnalyticsActivity implements MergeReceiver.Receiver
{
	Button merge_action_button;
	ExpandableListView exList;
	RelativeLayout rel_merge;
	TextView tv_status;
	Intent serviceIntent;
	ContactMergeService service_engine;
	MergeReceiver mReceiver;
	Typeface font_roboto_regular;
	RelativeLayout top_bar;
	SQLiteDatabase db;
	/**
	 * Holds the cluster-resource rows, sorted by cluster id, that setUpHeaders gives to the list
	 * adapter; it stays null until setUpHeaders runs.
	 */
	Cursor mergeClusterResourceCursor;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_merge_unit_main_ui);
		ReportingSettings.startReporting(this);
		exList = (ExpandableListView)findViewById(R.id.expandableListView1);
		rel_merge = (RelativeLayout)findViewById(R.id.rela_merge);
		tv_status = (TextView)findViewById(R.id.textView2);
		font_roboto_regular = Typeface.createFromAsset(getApplicationContext().getAssets(), "Roboto-Regular.ttf");
		top_bar = (RelativeLayout)findViewById(R.id.top_bar);
		merge_action_button = (Button)findViewById(R.id.merge_action_button);
		merge_action_button.setOnClickListener(new View.OnClickListener()
       	{			
			// The order matters: mergeContacts reads the three cluster tables, and
			// deleteMergeCluster empties them, so swapping the two calls would leave nothing to
			// merge. Both run on the main thread before the contact list is opened.
			@Override
			public void onClick(View v) 
			{
				mergeContacts();
				Toast.makeText(getApplicationContext(), "Processing...", Toast.LENGTH_SHORT).show();
				deleteMergeCluster();
				Intent intent = new Intent(getApplicationContext(), CoreContactListActivity.class);
				// If CoreContactListActivity is already in the back stack, every activity above it
				// is finished, this one included, so Back does not return to the emptied merge
				// screen.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				Toast.makeText(MergeActivity.this , "Duplicate contacts has been merged successfully!", Toast.LENGTH_SHORT).show();
			}
       	});
		// Giving progress a value here means recycle's null check passes whenever onReceiveResult
		// runs, even when the stored-data branch below was taken.
		progress = new ProgressDialog(MergeActivity.this);
		ActionBar act_bar = getSupportActionBar();
		act_bar.setBackgroundDrawable(new ColorDrawable(Color.parseColor("#2196F3")));
		act_bar.setTitle(Html.fromHtml("<font color=\"white\">Merge Manager</font>"));
		act_bar.hide();
		mReceiver = new MergeReceiver(new Handler());
		mReceiver.setReceiver(this);
		// A count of zero means no scan result is stored yet, so the service must run. Any stored
		// list row, for example one left by an earlier scan that was never merged, skips the
		// service and shows that stored result.
		Cursor	mergeClusterResourceCursorTmp = getApplicationContext().getContentResolver().query(MergeClusterList.CONTENT_URI, null, null, null, null);
		if(mergeClusterResourceCursorTmp.getCount() <= 0)
		{
			progress = new ProgressDialog(MergeActivity.this, ProgressDialog.STYLE_HORIZONTAL);
			// ProgressDialog.show creates a new dialog and replaces the one built on the previous
			// line; this shown instance is the one that recycle later dismisses.
			progress = ProgressDialog.show(MergeActivity.this, "Merging Contacts...", "Please Wait");
			new Thread() {
				@Override
				public void run() {
					serviceIntent = new Intent(Intent.ACTION_SYNC, null, MergeActivity.this, ContactMergeService.class);
					// The receiver travels inside the intent, and the service sends its result
					// back through it to onReceiveResult.
					serviceIntent.putExtra("receiver", mReceiver);
					MergeActivity.this.startService(serviceIntent);
				}
			}.start();
		}
		else
		{
			setUpHeaders();
		}
	}
	
	/**
	 * When two contacts are merge they needs to be given a unique identification
	 * And the list of contacts needs to be kept
	 * For an easier and strategic unsetting of the merging
	 * Here all the above is cleared so as to avoid this logic
	 * from getting flown for another time.
	 */
	public void deleteMergeCluster()
    {
    	// Rows are deleted in child-to-parent order: member rows first, then clusters, then the
    	// list rows that the clusters point to.
    	getApplicationContext().getContentResolver().delete(MergeClusterResource.CONTENT_URI, null, null);
    	getApplicationContext().getContentResolver().delete(MergeCluster.CONTENT_URI, null, null);
    	getApplicationContext().getContentResolver().delete(MergeClusterList.CONTENT_URI, null, null);
    	Cursor mcr = getApplicationContext().getContentResolver().query(MergeClusterResource.CONTENT_URI, null, null, null, null);
    	if(mcr != null)
    		mcr.close();
    	Cursor mc = getApplicationContext().getContentResolver().query(MergeCluster.CONTENT_URI, null, null, null, null);
    	if(mc != null)
    		mc.close();
    }
    
    /**
     * Shows the clusters of contacts found to be merged,
     * or a status message when there are none.
     */
	public void setUpHeaders()
	{
		tv_status.setVisibility(View.VISIBLE);
		top_bar.setVisibility(View.VISIBLE);
		// Gathers every cluster id under every stored list row, then queries the member rows of
		// those clusters in one call.
		Cursor mergeClusterListCursor = getApplicationContext().getContentResolver().query(MergeClusterList.CONTENT_URI, new String[] { MergeClusterList.ID }, null, null, null);
		//Read the mergeclusterlist table,
		//collect the ids of all clusters belonging to those lists and store in ArrayList
		ArrayList<String> clusterIds = new ArrayList<String>();
		if (mergeClusterListCursor != null && mergeClusterListCursor.getCount() > 0)
		{
			mergeClusterListCursor.moveToFirst();
			while (!mergeClusterListCursor.isAfterLast())
			{
				String selection = MergeCluster.CLUSTER_LIST_ID + "=?";
				long clusterListId = mergeClusterListCursor.getInt(mergeClusterListCursor.getColumnIndex(MergeClusterList._ID));
				Log.i("ClusterListId: ",clusterListId+"");
				String[] selectionArgs = new String[] { String.valueOf(clusterListId) };
				Cursor mergeClusterCursor = getApplicationContext().getContentResolver().query(
                                MergeCluster.CONTENT_URI, null, selection, selectionArgs, null);
				mergeClusterCursor.moveToFirst();
				while (!mergeClusterCursor.isAfterLast())
				{
					long clusterId = mergeClusterCursor.getLong(mergeClusterCursor.getColumnIndex(MergeCluster._ID));
					clusterIds.add(String.valueOf(clusterId));
					mergeClusterCursor.moveToNext();
				}
				mergeClusterCursor.close();
				mergeClusterListCursor.moveToNext();
			}
			mergeClusterListCursor.close();
		}
		// With no cluster ids, the selection stays null and the argument array is empty, so the
		// query below returns every cluster-resource row.
		String clusterResourceSel = null;
		// Sorting by cluster id keeps the member rows of one cluster next to each other in the
		// cursor.
		String sortOrder = MergeClusterResource.CLUSTER_ID + " ASC";
		// The selection has one placeholder per id, in the same order as the arguments. For
		// example, ids 4 and 7 give two "CLUSTER_ID=?" terms joined by OR, with the arguments
		// {"4","7"}.
		if (clusterIds.size() > 0) {
			StringBuilder sb = new StringBuilder();
			clusterResourceSel = " " + MergeClusterResource.CLUSTER_ID + "=? ";
			for (int I = 0; I < clusterIds.size(); I++) {
				sb.append(clusterResourceSel);
				if (I < clusterIds.size()-1) {
					sb.append(" OR ");
				}
				clusterIds.get(I);
			}
			clusterResourceSel = sb.toString(); 
		}
		mergeClusterResourceCursor = getApplicationContext().getContentResolver().query(MergeClusterResource.CONTENT_URI, null, clusterResourceSel, clusterIds.toArray(new String[clusterIds.size()]), sortOrder);

		mergeClusterResourceCursor.moveToFirst();
		// With zero rows, a centred message replaces the list and the merge button is hidden; the
		// adapter below is still set, using the empty cursor.
		if(mergeClusterResourceCursor.getCount() == 0)
		{
			tv_status.setText("                                                                                                   There are no contacts found to be merged!");
			tv_status.setGravity(Gravity.CENTER);
			tv_status.setTextSize(23);
			tv_status.setTextColor(Color.parseColor("#2196F3"));
			tv_status.setVisibility(View.VISIBLE);
			tv_status.setTypeface(font_roboto_regular);
			tv_status.setPadding(20, 10, 20, 10);
			exList.setVisibility(View.GONE);
			merge_action_button.setVisibility(View.GONE);
		}
		MergeTreeAdapter treeAdapter =
	                new MergeTreeAdapter(mergeClusterResourceCursor, MergeActivity.this);
		exList.setAdapter(treeAdapter);
	}
	
	@Override
    protected void onDestroy() {
		super.onDestroy();
		// Closes the cursor that setUpHeaders gave to the list adapter, if the screen got that far.
		if (mergeClusterResourceCursor != null) {
			startManagingCursor(mergeClusterResourceCursor);
			mergeClusterResourceCursor.close();
		}
    }

	@Override
	public void onReceiveResult(int resultCode, Bundle resultData)
	{
		//Stop the Service here, If it does not stops or ends the service automatically
		this.stopService(serviceIntent);
		 Cursor	mergeClusterResourceCursorTmp = getApplicationContext().getContentResolver().query(MergeClusterResource.CONTENT_URI, null, null, null, null);
		// Stores the result only while the member table is empty, so a second delivery does not
		// insert the same clusters again.
		if(mergeClusterResourceCursorTmp.getCount() <= 0)
		{
			Gson gson = new Gson();
			String results = resultData.getString("result");
			Type collectionType = new TypeToken<List<Cluster>>() {}.getType();
			 // The "result" extra holds a JSON array that Gson turns into Cluster objects, each
			 // carrying its members' uids.
			 List<Cluster> allClusters = gson.fromJson(results, collectionType);
			 Log.i(getClass().getName(), "----------------------From Merge Activity------------------------");
			 Log.i(getClass().getName(), "");
			 Log.i(getClass().getName(), results);
			 Log.i(getClass().getName(), "--------------------------------------------------------------------");
			 
			 ContentValues cvClusterList = new ContentValues();
			 // Inserting with null values creates a single list row. Its id is the last path
			 // segment of the returned URI; for example, a URI ending in "/42" gives 42.
			 Uri itemUri = getApplicationContext().getContentResolver().insert(MergeClusterList.CONTENT_URI, null);
			 // add entry in table1
			 // get id of this record
			 long clusterListId = Long.valueOf(itemUri.getLastPathSegment());
			 for(Cluster cl : allClusters)
			 {
				 // add entry in table2, using columns  table2_foreign_key reference own id of table1s
					ContentValues cvCluster = new ContentValues();
					cvCluster.put(MergeCluster.CLUSTER_LIST_ID, clusterListId);
					Uri clusterUri = getApplicationContext().getContentResolver().insert(MergeCluster.CONTENT_URI, cvCluster);
					long clusterId = Long.valueOf(clusterUri.getLastPathSegment());
					// Writes one member row per uid under the new cluster id. A cluster with
					// members 10, 11 and 12 gives three rows that share one CLUSTER_ID.
					for(long resourceid : cl.getMembersUid())
					{
						// add entry in table3, using columns  table3_foreign_key reference own id of table2s
						ContentValues cvClusterResource = new ContentValues();
						cvClusterResource.put(MergeClusterResource.CLUSTER_ID, clusterId);
						cvClusterResource.put(MergeClusterResource.RESOURCE_ID, resourceid);
						getApplicationContext().getContentResolver().insert(MergeClusterResource.CONTENT_URI, cvClusterResource);
					}
			 }
			 
			 long count = 0;
			 for(Cluster cl : allClusters)
			 {
				 count = count + cl.getMembersUid().size();
			 }

			 allClusters.clear();
		}
		 // recycle relaunches the activity. The new instance finds the list table filled and goes
		 // straight to setUpHeaders from onCreate.
		 recycle();
		 setUpHeaders();
	}
	
	/**
	 * The dialog shown while the service runs; recycle dismisses it.
	 */
	private ProgressDialog progress;
	/**
	 * Dismisses the dialog, finishes this instance and starts it again with the same intent. The
	 * screen is rebuilt from the stored tables, and overridePendingTransition(0, 0) around both
	 * calls turns off the transition animations.
	 */
	public void recycle()
	{
		if(progress!=null)
	{
			progress.setMessage("Data populating to be merged");
			progress.dismiss();
			Intent intent = getIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			startActivity(intent);
			overridePendingTransition(0, 0);
		}
	}
	
	/**
	 * Called on clicking of merge
	 * button. This iterates over all
	 * the clusters and then proceeds to
	 * further basically merging contacts.
	 */
	public void mergeContacts()
	{
		// Walks three levels: each list row, each cluster of that list, then each member row of
		// that cluster.
		Cursor clusterListCursor = getApplicationContext().getContentResolver().query(MergeClusterList.CONTENT_URI, null, null, null, null);
		if( clusterListCursor != null ){
			clusterListCursor.moveToFirst();
			while (!clusterListCursor.isAfterLast()) {
				long listid = clusterListCursor.getLong(clusterListCursor.getColumnIndex(MergeClusterList._ID));
				
				String LISTID = String.valueOf(listid);
				String[] listSelectionArgs = new String[] {LISTID};
				String clusterSelectionQuery = MergeCluster.CLUSTER_LIST_ID + "=?";
		        Cursor clusterCursor = getApplicationContext().getContentResolver().query(MergeCluster.CONTENT_URI, null, clusterSelectionQuery, listSelectionArgs, null);
		        if( clusterCursor != null ){
		        	clusterCursor.moveToFirst();
		        	while (!clusterCursor.isAfterLast()) {
		        		long clusterId = clusterCursor.getLong(clusterCursor.getColumnIndex(MergeCluster._ID)); 
		        		String CLUSTERID = String.valueOf(clusterId);
						String[] resourceSelectionArgs = new String[] {CLUSTERID};
						String resourceSelectionQuery = MergeClusterResource.CLUSTER_ID + "=?";
				        Cursor resourceCursor = getApplicationContext().getContentResolver().query(MergeClusterResource.CONTENT_URI, null, resourceSelectionQuery, resourceSelectionArgs, null);
				        if( resourceCursor != null && resourceCursor.getCount() > 0 ){
				        	resourceCursor.moveToFirst();
				        	// The first member row becomes the base, and every later member is
				        	// merged into it. For example, members 10, 11 and 12 in cursor order
				        	// give resolveConflict(10, 11), then resolveConflict(10, 12).
				        	long baseResourceId = resourceCursor.getLong(resourceCursor.getColumnIndex(MergeClusterResource.RESOURCE_ID));
				        	resourceCursor.moveToNext();
				        	while (!resourceCursor.isAfterLast()) {
					        	long duplicateResId = resourceCursor.getLong(resourceCursor.getColumnIndex(MergeClusterResource.RESOURCE_ID));
					        	resolveConflict(baseResourceId, duplicateResId);
					        	resourceCursor.moveToNext();
				        	}
				        	resourceCursor.close();
				        	//Now delete duplicate entries left under the base resource
				        	deleteDuplicates(baseResourceId);
				        }
		        		clusterCursor.moveToNext();
		        	}
		        	clusterCursor.close();
		        }
		        clusterListCursor.moveToNext();
			}
			clusterListCursor.close();
		}
	}
	
	/**
	 * This function takes two resources in a cluster and resolves the conflict among them.
	 * 
	 * Resolving conflict means to move all data entries of the duplicate resource
	 * to the base resource id in every table holding resource data.
	 * 
	 * Finally the duplicate resource is removed from app db.
	 * 
	 * @param baseResourceId
	 * @param duplicateResId
	 */
	public void resolveConflict(long baseResourceId, long duplicateResId)
	{
		// Repoints the duplicate's rows in each data table with one update per table, then deletes
		// the duplicate contact.
		Log.d("MergeActivity", "Resolving conflict among "+ baseResourceId + " and " + duplicateResId);
		ContentValues cv;
		String DUPLICATE_ID = String.valueOf(duplicateResId);
        String[] duplicateResIdArgs = new String[] { DUPLICATE_ID };

		//for each table here replace the resource id of the duplicate resource's entries
		//with base resource id
		
		cv = new ContentValues();
		cv.put(Email.RESOURCE_ID, baseResourceId);
		String emailSel = Email.RESOURCE_ID + "=?";
		getApplicationContext().getContentResolver().update(Email.CONTENT_URI, cv, emailSel, duplicateResIdArgs);
		
		cv.clear();
		cv.put(Telephone.RESOURCE_ID, baseResourceId);
		String telSelection = Telephone.RESOURCE_ID + "=?";
		getApplicationContext().getContentResolver().update(Telephone.CONTENT_URI, cv, telSelection, duplicateResIdArgs);
		
		cv.clear();
		cv.put(Photo.RESOURCE_ID, baseResourceId);
		String photoSelection = Photo.RESOURCE_ID + "=?";
		getApplicationContext().getContentResolver().update(Photo.CONTENT_URI, cv, photoSelection, duplicateResIdArgs);
		
		cv.clear();
		// The tag and custom-list tables are addressed by the literal column name "resourceid"
		// rather than by a model constant.
		cv.put("resourceid", baseResourceId);
		String tagResSelection = "resourceid=?";
		getApplicationContext().getContentResolver().update(TagResource.CONTENT_URI, cv, tagResSelection, duplicateResIdArgs);
		
		cv.clear();
		cv.put(Organization.RESOURCE_ID, baseResourceId);
		String orgSelection = Organization.RESOURCE_ID + "=?";
		getApplicationContext().getContentResolver().update(Organization.CONTENT_URI, cv, orgSelection, duplicateResIdArgs);
		
		cv.clear();
		cv.put(Address.RESOURCE_ID, baseResourceId);
		String addressSelection = Address.RESOURCE_ID + "=?";
		getApplicationContext().getContentResolver().update(Address.CONTENT_URI, cv, addressSelection, duplicateResIdArgs);
		
		cv.clear();
		cv.put("resourceid", baseResourceId);
		String customListSelection = "resourceid=?";
		getApplicationContext().getContentResolver().update(CustomListResource.CONTENT_URI, cv, customListSelection, duplicateResIdArgs);
		cv.clear();
		
		//At this point all duplicate resource data is merged with base resource, now delete duplicate resource
		Contact contact = new Contact();
		contact.setUid(duplicateResId);
		contact.delete(getApplicationContext());
	}

	/**
	 * This function takes a resource and delete all duplicate data coming 
	 * in list from table with same resourceid.
	 * 
	 * eg. when several telephone entries of a resource hold the same number,
	 * all but the first of them are removed.
	 * 
	 * @param baseResourceId
	 */
	private void deleteDuplicates(long baseResourceId)
	{
		// For each table, keeps the first row seen for each value under the base id and deletes
		// later rows that repeat that value.
		String[] resourceIdArgs = new String[] { String.valueOf(baseResourceId) };
		Cursor sameEmail = getApplicationContext().getContentResolver().query(Email.CONTENT_URI,null,Email.RESOURCE_ID + "=?",resourceIdArgs, null);
		if(sameEmail != null){
			// A table with zero or one row under this id cannot hold repeats, so it is only
			// closed.
			if (sameEmail.getCount() > 1) {
				sameEmail.moveToFirst();
				// The first row's value is added to the set before the loop, and later rows are
				// checked against it. For example, emails a, b, a in cursor order delete only the
				// third row.
				Set<String> emails = new TreeSet<String>();
				emails.add(sameEmail.getString(sameEmail.getColumnIndex(Email.DATA)));
				sameEmail.moveToNext();
				while (!sameEmail.isAfterLast()) {
					String data = sameEmail.getString(sameEmail.getColumnIndex(Email.DATA));
					if (emails.contains(data)) {
						Email todelete = new Email();
						todelete.setId(sameEmail.getLong(sameEmail.getColumnIndex(Email._ID)));
						todelete.delete(getApplicationContext());
					} else {
						emails.add(data);
					}
					sameEmail.moveToNext();
				}
			}
			sameEmail.close();
		}
		Cursor sameTelephone = getApplicationContext().getContentResolver().query(Telephone.CONTENT_URI,null,Telephone.RESOURCE_ID + "=?",resourceIdArgs, null);
		if(sameTelephone != null){
			if (sameTelephone.getCount() > 1) {
				sameTelephone.moveToFirst();
				Set<String> tels = new TreeSet<String>();
				// Telephone rows are compared by MODIFIED_VALUE, so two rows are duplicates only
				// when that column matches exactly.
				tels.add(sameTelephone.getString(sameTelephone.getColumnIndex(Telephone.MODIFIED_VALUE)));
				sameTelephone.moveToNext();
				while (!sameTelephone.isAfterLast()) {
					String value = sameTelephone.getString(sameTelephone.getColumnIndex(Telephone.MODIFIED_VALUE));
					if (tels.contains(value)) {
						Telephone tel = new Telephone();
						tel.setId(sameTelephone.getLong(sameTelephone.getColumnIndex(Telephone._ID)));
						tel.delete(getApplicationContext());
					} else {
						tels.add(value);
					}
					sameTelephone.moveToNext();
				}
			}
			sameTelephone.close();
		}
		Cursor sameTagRes = getApplicationContext().getContentResolver().query(TagResource.CONTENT_URI, null, "resourceid=?", resourceIdArgs, null);
		if(sameTagRes != null){
			if (sameTagRes.getCount() > 1) {
				sameTagRes.moveToFirst();
				Set<Long> tags = new TreeSet<Long>();
				// Tag rows count as duplicates when they share a tagging_id, and a row is deleted
				// by its "id" column.
				tags.add(sameTagRes.getLong(sameTagRes.getColumnIndex("tagging_id")));
				sameTagRes.moveToNext();
				while (!sameTagRes.isAfterLast()) {
					long tagid = sameTagRes.getLong(sameTagRes.getColumnIndex("tagging_id"));
					if (tags.contains(tagid)) {
						TagResource tagres = new TagResource();
						tagres.setId(sameTagRes.getLong(sameTagRes.getColumnIndex("id")));
						tagres.delete(getApplicationContext());
					} else {
						tags.add(tagid);
					}
					sameTagRes.moveToNext();
				}
			}
			sameTagRes.close();
		}
		Cursor sameOrg = getApplicationContext().getContentResolver().query(Organization.CONTENT_URI,null,Organization.RESOURCE_ID + "=?",resourceIdArgs, null);
		if(sameOrg != null){
			if (sameOrg.getCount() > 1) {
				sameOrg.moveToFirst();
				// Keeps one row per NAME, a null name included, and prefers one with a TITLE.
				// orgs maps each name to the _ID of the row kept for it, and complete holds the
				// names whose kept row has a title. For example, row 5 (name A, no title) then
				// row 8 (name A, titled): row 5 is deleted and row 8 is kept. If row 5 had a
				// title, row 8 would be deleted.
				Map<String, Integer> orgs = new HashMap<String, Integer>();
				Set<String> complete = new HashSet<String>();
				while (!sameOrg.isAfterLast()) {
					String name = sameOrg.getString(sameOrg.getColumnIndex(Organization.NAME));
					String title = sameOrg.getString(sameOrg.getColumnIndex(Organization.TITLE));
					int rowId = sameOrg.getInt(sameOrg.getColumnIndex(Organization._ID));
					if (orgs.containsKey(name)) {
						long id;
						// Keep the entry with a title: drop the first one if only the later one has it
						if(complete.contains(name) || title == null || title.length() == 0)
							id = rowId;
						else {
							id = orgs.get(name);
							orgs.put(name, rowId);
							complete.add(name);
						}
						Organization org = new Organization();
						org.setId(id);
						org.delete(getApplicationContext());
					} else {
						orgs.put(name, rowId);
						// An empty title counts as no title, just like null, so such a first row
						// can still be replaced by a later titled row.
						if (title != null && title.length() != 0) complete.add(name);
					}
					sameOrg.moveToNext();
				}
			}
			sameOrg.close();
		}
	}
}
