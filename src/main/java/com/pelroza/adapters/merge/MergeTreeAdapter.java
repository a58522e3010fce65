/*
 * Feeds an expandable list where each group row is one merge-cluster resource showing its
 * contact's name, and each child row shows that contact's first phone, email and organization
 * title. CursorTreeAdapter drives the calls: getChildrenCursor supplies a group's children, and
 * the new and bind methods build the rows. bindGroupView records in endpoint whether the group is
 * the last resource of its cluster. getGroupView reads that flag after the superclass bind and
 * sets childDivider from the expanded state, and bindChildView reads both flags, so child rows
 * follow whichever group was bound last. Group rows also carry an expand toggle and an ignore
 * button that deletes the resource's cluster rows.
 */
package com.pelroza.adapters.merge;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorTreeAdapter;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelroza.models.contact.Contact;
import com.pelroza.models.contact.Email;
import com.pelroza.models.contact.Organization;
import com.pelroza.models.contact.Telephone;
import com.pelroza.models.merge.MergeClusterResource;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.yello.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * Expandable list adapter showing merge cluster resources as groups and
 * their contact details as children.
 */
public final class MergeTreeAdapter extends CursorTreeAdapter {

	/**
	 * Shared between binds: endpoint is written by bindGroupView, childDivider by getGroupView,
	 * and bindChildView reads both to decide divider visibility.
	 */
	Boolean endpoint, childDivider;
	Context ctx;
	Boolean toRemove = false;
	ArrayList<Integer> grpPos = new ArrayList<Integer>();
	LayoutInflater mInflator;
	Cursor mergeResCursorToIgnore, childrenCursor;
	Set<Long> clusterIds;
	
	public MergeTreeAdapter(Cursor cursor, Context context) {
		super(cursor, context);
		ctx = context;
		mInflator = LayoutInflater.from(context);
		clusterIds = new HashSet<Long>();
		// Kept so getGroupView can read the current group's resource id from the same cursor the
		// superclass positions.
		mergeResCursorToIgnore = cursor;
	}

	@Override
	public View getGroupView(final int groupPosition, final boolean isExpanded,
			View convertView, final ViewGroup parent) {

		// The superclass moves the group cursor to groupPosition and calls bindGroupView, which
		// sets endpoint; the divider logic below depends on that order.
		View v = super.getGroupView(groupPosition, isExpanded, convertView,
				parent);
		final LinearLayout dividerView = (LinearLayout) v.findViewById(R.id.divider);
		// The last resource of a cluster shows a divider below it to mark the cluster boundary;
		// for cluster resources 11, 12 and 13, only the row for 13 gets the divider.
		if(endpoint){
			dividerView.setVisibility(View.VISIBLE);
		}else {
			dividerView.setVisibility(View.GONE);
		}
		final Button bt_indicator = (Button) v.findViewById(R.id.bt_indicator);
		// An expanded group hides its own divider and sets childDivider, so that its child rows
		// show the divider instead when it is the endpoint.
		if (isExpanded) {
			dividerView.setVisibility(View.GONE);
			childDivider = true;
			bt_indicator.setBackgroundResource(R.drawable.merge_list_down);
		} else {
			childDivider = false;
			bt_indicator.setBackgroundResource(R.drawable.merge_list_up);
		}
		bt_indicator.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// isExpanded is captured from this bind, so the button toggles relative to the
				// state the row was drawn with.
				if (isExpanded) {
					((ExpandableListView) parent).collapseGroup(groupPosition);
				} else {
					((ExpandableListView) parent).expandGroup(groupPosition,
							true);
				}
			}
		});
		
		// Reads the id from the constructor cursor, which super.getGroupView has positioned on
		// this group.
		final long mergeResIdToIgnore = mergeResCursorToIgnore.getLong(mergeResCursorToIgnore.getColumnIndex(MergeClusterResource.RESOURCE_ID));
		final String[] selArgsToIgonre = {String.valueOf(mergeResIdToIgnore)};
		final String whereToIgnore =  MergeClusterResource.RESOURCE_ID + "=?";
		Button bt_ignore = (Button) v.findViewById(R.id.bt_ignore);
		bt_ignore.setOnClickListener(new View.OnClickListener() {	
			@Override
			public void onClick(View v) {
				// Deletes every MergeClusterResource row that has this resource id.
				ctx.getContentResolver().delete(MergeClusterResource.CONTENT_URI, whereToIgnore, selArgsToIgonre);	
			}
		});
	
		return v;
	}

	@Override
	protected void bindChildView(View view, Context context, Cursor cursor,
			boolean isLastChild) {
		HorizontalScrollView scroller = (HorizontalScrollView) view.findViewById(R.id.scroller);
		final LinearLayout divider = (LinearLayout) view.findViewById(R.id.divider);
		// Shows the divider only when the most recently bound group was both expanded and the last
		// in its cluster.
		if(childDivider && endpoint){
			divider.setVisibility(View.VISIBLE);
		} else{
			divider.setVisibility(View.GONE);
		}
		// The child cursor holds the contact row for the group's resource, and its id keys the
		// three detail queries below.
		Contact contact = Contact.fromCursor(cursor);
		long mergeResIdTmp = contact.getId();
		Log.i("MergeTreeAdapter", "Resource Ids to merge " + mergeResIdTmp);

		String teleSelID = Telephone.RESOURCE_ID + "=?";
		String emailSelID = Email.RESOURCE_ID + "=?";
		String orgSelID = Organization.RESOURCE_ID + "=?";
		final String[] selCommonArgs = { String.valueOf(mergeResIdTmp) };

		// One query per detail table on every bind; only the first row of each is displayed, and
		// each label falls back to "no data" when its table has no rows.
		Cursor telephoneCursor = context.getContentResolver().query(
				Telephone.CONTENT_URI, null, teleSelID, selCommonArgs, null);
		Cursor emailCursor = context.getContentResolver().query(
				Email.CONTENT_URI, null, emailSelID, selCommonArgs, null);
		Cursor orgCursor = context.getContentResolver().query(
				Organization.CONTENT_URI, null, orgSelID, selCommonArgs, null);

		int telCount = telephoneCursor.getCount();
		telephoneCursor.moveToFirst();
		int emailCount = emailCursor.getCount();
		emailCursor.moveToFirst();
		int orgCount = orgCursor.getCount();
		orgCursor.moveToFirst();

		String phonest = "no data";
		if (telCount > 0) {
			Telephone dataPhone = Telephone.fromCursor(telephoneCursor);
			Log.i("Phone: ", dataPhone.getValue());
			phonest = dataPhone.getValue();
		}

		String emailst = "no data";
		if (emailCount > 0) {
			Email dataEmail = Email.fromCursor(emailCursor);
			Log.i("Email: ", dataEmail.getData());
			emailst = dataEmail.getData();
		}

		String orgst = "no data";
		if (orgCount > 0) {
			Organization dataOrg = Organization.fromCursor(orgCursor);
			orgst = dataOrg.getTitle();
		}

		TextView tvPhone = (TextView) view
				.findViewById(R.id.textViewPhoneData);
		tvPhone.setText(phonest);
		TextView tvEmail = (TextView) view
				.findViewById(R.id.textViewEmailData);
		tvEmail.setText(emailst);
		TextView tvOrg = (TextView) view.findViewById(R.id.textViewOrgData);
		tvOrg.setText(orgst);
		
		// Closed only after the text has been copied into the views.
		CursorUtils.close(telephoneCursor);
		CursorUtils.close(emailCursor);
		CursorUtils.close(orgCursor);
	}

	@Override
	protected void bindGroupView(View view, Context context, Cursor cursor,
			boolean isExpanded) {
		
		// Called with the cursor already on the group row, which gives both the resource id and
		// its cluster id.
		long mergeResIdTmp = cursor.getLong(cursor
				.getColumnIndex(MergeClusterResource.RESOURCE_ID));
		Log.i("mergeResidTmp: ", "" + mergeResIdTmp);

		String contactSelID = "uid=?";
		String[] selCommonArgs = { String.valueOf(mergeResIdTmp) };
		
		long clusterId = cursor.getLong(cursor.getColumnIndex(MergeClusterResource.CLUSTER_ID));
		String lastClusterResourceSel = MergeClusterResource.CLUSTER_ID + "=?";
		String[] lastClusterResourceSelArgs = {String.valueOf(clusterId)};
		// Fetches all resources of the same cluster so that the last one in provider order can be
		// compared with this group's resource.
		Cursor clusterResourceCursor = context.getContentResolver().query(MergeClusterResource.CONTENT_URI, null, lastClusterResourceSel, lastClusterResourceSelArgs, null);

		// The group is the endpoint when it is the last resource of its cluster
		clusterResourceCursor.moveToLast();
		long mergeResIdLastTmp = clusterResourceCursor.getLong(clusterResourceCursor.getColumnIndex(MergeClusterResource.RESOURCE_ID));
		CursorUtils.close(clusterResourceCursor);
		if(mergeResIdLastTmp == mergeResIdTmp) {
			endpoint = true;
		}
		else{
			endpoint = false;
		}

		// Contact rows are matched by uid against the resource id; with no row the name view gets
		// null, and an empty full name shows "no data".
		Cursor contactCursor = context.getContentResolver().query(
				Contact.CONTENT_URI, null, contactSelID, selCommonArgs, null);
		contactCursor.moveToFirst();
		String namest = null;

		if (contactCursor.getCount()>0) {
			Contact dataContact = Contact.fromCursor(contactCursor);
			if (dataContact.getFn() != null && dataContact.getFn().length() > 0) {
				Log.i("FN: ", dataContact.getFn());
				namest = dataContact.getFn();
			} else {
				namest = "no data";
			}
		} 
	
		TextView tvname = (TextView) view.findViewById(R.id.tv_name);
		tvname.setText(namest);
		contactCursor.moveToNext();
		
		CursorUtils.close(contactCursor);
	}

	@Override
	protected Cursor getChildrenCursor(Cursor cursor) {
		// Children are the contact rows at the Contact URI with the resource id appended as a path
		// segment; the returned cursor is handed to CursorTreeAdapter.
		long resId = cursor.getLong(cursor
				.getColumnIndex(MergeClusterResource.RESOURCE_ID));
		String resIdString = String.valueOf(resId);
		Cursor childCursor = ctx.getContentResolver().query(
				Contact.CONTENT_URI.buildUpon().appendPath(resIdString)
						.build(), null, null, null, null);
		return childCursor;
	}

	@Override
	protected View newChildView(Context context, Cursor cursor,
			boolean isLastChild, ViewGroup parent) {

		View view = mInflator.inflate(R.layout.fragment_merge_unit_child_ui,
				null);
		return view;
	}

	@Override
	protected View newGroupView(Context context, Cursor cursor,
			boolean isExpanded, ViewGroup parent) {

		// The header layout holds tv_name, the divider and the indicator and ignore buttons that
		// getGroupView and bindGroupView look up.
		View view = mInflator.inflate(R.layout.fragment_merge_unit_header_ui,
				null);
		return view;
	}

}
