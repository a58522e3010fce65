/*
 * Links a tag to a resource row (a contact, going by the queries) in the tagging resources table.
 * The static helpers look links up by tag id and resource id: insert reuses an existing link
 * instead of adding a duplicate, delete removes every match, and the count helper turns a tag's
 * links into a count of visible contacts. save first writes the linked contact's version back
 * through SyncUtils and then saves the link, all inside one transaction on the writable database.
 * fromCursor and getAsContentValues convert rows, adding the parent's sync metadata.
 */
package com.pelroza.models.tagging;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;

import com.pelroza.factories.BigBangFactory;
import com.pelroza.models.SyncableModel;
import com.pelroza.models.contact.Contact;
import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.settings.general.DateSettings;
import com.pelroza.utils.db.CursorUtils;
import com.pelroza.utils.sync.SyncUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class TagResource extends SyncableModel {
	public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.tagging.resources";
	public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.tagging.resource";
	public static final String ID = "id";
	public static final String _ID = "id";

	public static Uri CONTENT_URI = BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("tagging").appendPath("tag_resources").build();
	/**
	 * Items use the collection URI; there is no separate per-item path.
	 */
	public static Uri CONTENT_ITEM_URI = CONTENT_URI;
	public static String TABLE_NAME = "tagging_resources";
	public static final String TAG_ID = "tagging_id";
	public static final String RESOURCE_ID = "resourceid";
	
	public long getTagging_id() {
		return tagging_id;
	}

	public void setTagging_id(long tagging_id) {
		this.tagging_id = tagging_id;
	}

	public long getResourceid() {
		return resourceid;
	}

	public void setResourceid(long resourceid) {
		this.resourceid = resourceid;
	}

	/**
	 * 0 until setId is called, for example by fromCursor.
	 */
	long id;

	long tagging_id;
	long resourceid;

	public TagResource() {
	}

	/**
	 * Leaves id at 0; the link has no row id until it is saved or read back.
	 */
	public TagResource(long tagid, long resourceid) {
		this.tagging_id = tagid;
		this.resourceid = resourceid;

	}

	@Override
	public Uri getContentUri() {
		return CONTENT_URI;
	}
	
	@Override
    public String getTableName() {
        return TABLE_NAME;
    }
	
	@Override
	public String getModelName() {
		return TABLE_NAME;
	}
	
	/**
	 * Returns the id of the first existing link for the pair, or saves a new one. Example: if tag
	 * 5 and resource 9 are already linked with id 3, it returns 3 and writes nothing. When save
	 * returns -1, this returns -1 too.
	 */
	public static long insertTagResource(Context _context, long tagid, long resid)
	{
		TagResource tres = new TagResource(tagid, resid);
		List<TagResource> tags = new ArrayList<TagResource>();
		
		StringBuilder tagResourceStringBuilder = new StringBuilder();
		
		// Builds "tagging_id=? AND resourceid=?" with the two ids as bound arguments, not inlined
		// into the SQL.
		tagResourceStringBuilder.append(TAG_ID).append("=").append("?");
		tagResourceStringBuilder.append(" AND ");
		tagResourceStringBuilder.append(RESOURCE_ID).append("=").append("?");
		
		String tagResourceSelection = tagResourceStringBuilder.toString();
		String[] tagResourceSelectionArgs = { String.valueOf(tagid), String.valueOf(resid)};
		
		Cursor tagResourceCursor = query( _context, CONTENT_URI, null, tagResourceSelection, tagResourceSelectionArgs, null);
		if(CursorUtils.hasValue(tagResourceCursor)){
			// Reads from the cursor's current position until it is past the last row.
			while(!tagResourceCursor.isAfterLast()){
    			tags.add(TagResource.fromCursor(tagResourceCursor));
    			tagResourceCursor.moveToNext();;
    		}
		}
		CursorUtils.close(tagResourceCursor);

		if (tags.size() > 0) {
			return tags.get(0).getId();
		} else {
			// Any save result other than -1 returns tres.getId(), so the caller gets whatever id
			// the link holds after save.
			return tres.save(_context) > -1 ? tres.getId() : -1;
		}
	}
	
	/**
	 * Deletes every link row matching the pair and returns the result of the last delete, or -1
	 * when no row matched.
	 */
	public static long deleteTagResource(Context _context, long tagid, long resid)
	{
		TagResource tres = new TagResource(tagid, resid);
		List<TagResource> tags = new ArrayList<TagResource>();
		
		StringBuilder tagResourceStringBuilder = new StringBuilder();
		
		tagResourceStringBuilder.append(TAG_ID).append("=").append("?");
		tagResourceStringBuilder.append(" AND ");
		tagResourceStringBuilder.append(RESOURCE_ID).append("=").append("?");
		
		String tagResourceSelection = tagResourceStringBuilder.toString();
		String[] tagResourceSelectionArgs = { String.valueOf(tagid), String.valueOf(resid)};
		
		Cursor tagResourceCursor = query( _context, CONTENT_URI, null, tagResourceSelection, tagResourceSelectionArgs, null);
		if(CursorUtils.hasValue(tagResourceCursor)){
			while(!tagResourceCursor.isAfterLast()){
    			tags.add(TagResource.fromCursor(tagResourceCursor));
    			tagResourceCursor.moveToNext();;
    		}
		}
		CursorUtils.close(tagResourceCursor);
		
		long isDeleted = -1;
		
		if (tags.size() > 0) {
			for (TagResource item : tags) {
				// Each delete overwrites isDeleted, so only the final row's result is returned.
				isDeleted = item.delete(_context);
			}
		}
			
		return isDeleted;
	}
	
	/**
	 * Collects the resource ids linked to the tag, then counts the contact rows whose uid is among
	 * them after the visibility filter is applied. Returns 0 when the tag has no links or no
	 * contact matches.
	 */
	public static long getCountofTagByID(Context _context, long tagid){
		
		//Note: This will work as long as the tags are only being applied to other contacts
		//and this will not work if the tags are applied to anything else
		long cnt = 0;
		
		StringBuilder tagResourceStringBuilder = new StringBuilder();
		
		tagResourceStringBuilder.append(TAG_ID).append("=").append("?");
		
		String tagResourceSelection = tagResourceStringBuilder.toString();
		String[] tagResourceSelectionArgs = { String.valueOf(tagid) };
		
		ArrayList<String> resourceIds = new ArrayList<String>();
		
		Cursor tagResourceCursor = query(_context, CONTENT_URI, null, tagResourceSelection, tagResourceSelectionArgs, null);
		if(CursorUtils.hasValue(tagResourceCursor)){
			while(!tagResourceCursor.isAfterLast()){
    			TagResource tagResource = TagResource.fromCursor(tagResourceCursor);
    			resourceIds.add(String.valueOf(tagResource.getResourceid()));
    			tagResourceCursor.moveToNext();
    		}
		}
		CursorUtils.close(tagResourceCursor);
		
		if (resourceIds.size() > 0) {
			
			StringBuilder resourceSelectionBuilder = new StringBuilder();
			
			resourceSelectionBuilder.append("uid").append(" IN ")
					.append(" ( ");

			// Emits one "?" per id, comma-separated: three ids give "uid IN ( ?,?,? )", matching
			// the argument array built next.
			for (int i = 0; i < resourceIds.size(); i++) {
				resourceSelectionBuilder.append("?");
				if (i < (resourceIds.size() - 1))
					resourceSelectionBuilder.append(",");
			}

			resourceSelectionBuilder.append(" ) ");
			String selection = resourceSelectionBuilder.toString();
			String[] selectionArgs = resourceIds.toArray(new String[resourceIds.size()]);
			
			// The visibility helper returns the rewritten selection and its arguments in a Bundle
			// under the keys "selection" and "selectionArgs".
			Bundle preparedSelectionBundle = Contact.prepareSelectionForVisibility(selection, selectionArgs);
			selection = preparedSelectionBundle.getString("selection");
			selectionArgs = preparedSelectionBundle.getStringArray("selectionArgs");
			
			Cursor resourceCursor = Contact.query(_context, Contact.CONTENT_URI, null, selection, selectionArgs, null);
			if(CursorUtils.hasValue(resourceCursor)){
				// The count is the number of contact rows returned, not the number of link rows;
				// two links to one uid add one contact row.
				cnt = resourceCursor.getCount();
			}
			
			CursorUtils.close(resourceCursor);
		}
		
		return cnt;
	}
	
	/**
	 * Returns every link for the resource in cursor order, or an empty list when there is none.
	 */
	public static List<TagResource> getTagResourceByResourceID(Context _context, long resid)
	{
		List<TagResource> tagRes = new ArrayList<TagResource>();
		
		String selection = TagResource.RESOURCE_ID + "=" + "?";
		String[] selectionArgs = new String[] { String.valueOf(resid) };
		
		Cursor cursor = TagResource.query(_context, CONTENT_URI, null, selection, selectionArgs, null);
		
		if(CursorUtils.hasValue(cursor)){
	        while(!cursor.isAfterLast()){
	        	TagResource res = TagResource.fromCursor(cursor);
	        	tagRes.add(res);
	        	cursor.moveToNext();
	        }
	    }
		
		CursorUtils.close(cursor);
		
		return tagRes;
	}

	/**
	 * Tries every tag and resource pair: 2 tags and 3 resources make 6 calls. It keeps going after
	 * a failure and returns false if any call returned -1; empty lists return true.
	 */
	public static boolean insertMultipleTagResource(Context _context, List<Long> tagids, List<Long> resids){
		boolean success = true;
		for(long tagid: tagids){
			for(long resid: resids){
				if(insertTagResource(_context, tagid, resid)==-1){
					success = false;
				}
			}
		}
		
		return success;
	}
	
	@Override
    public long save(Context context) {
    		long result = 0;
    		
    		// Both writes below happen inside this transaction, which is marked successful only
    		// when the contact row is found and neither call throws.
    		SQLiteDatabase db = BigBangFactory.getInstance(context).getNativeDatabaseHelper().getWritableDatabase();
    		db.beginTransaction();
    		
    		try {
    			
    			//get revision number
    			Uri itemUri = Contact.CONTENT_URI.buildUpon().appendPath(String.valueOf(this.getResourceid())).build();
    			// Fetches only the VERSION column of the contact named by the resource id.
    			Cursor resourceCursor = Contact.query(context, itemUri, new String[] {SyncableModel.VERSION}, null, null, null);
    			
    			if (CursorUtils.hasValue(resourceCursor) == true){
    				Contact resourceItem = Contact.fromCursor(resourceCursor);
    				
    				ContentValues adjustedContentValues = new ContentValues();
    				// The contact's current version is passed through SyncUtils.adaptForUpdate and
    				// written back to that contact before the link is saved.
    				adjustedContentValues.put(SyncableModel.VERSION, resourceItem.getVersion());
    				adjustedContentValues = SyncUtils.adaptForUpdate(adjustedContentValues);
    				result = Contact.update(context, itemUri, adjustedContentValues, null, null, true);
    				
    				//after updating the resource, save this tag link
    				result = super.save(context);
    				
    				db.setTransactionSuccessful();
    			}
    			// When no contact matches, nothing is written, result stays 0 and the transaction
    			// ends without being committed.
    			CursorUtils.close(resourceCursor);
    			
    			
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				db.endTransaction();
			}
    		
    		return result;
    		
    	}
	
	public static TagResource fromCursor(Cursor cursor){
    	TagResource item = new TagResource();
    	
    	
    	// Only the columns present in the cursor are read; a missing one leaves that field at 0.
    	if(cursor.getColumnIndex(ID) > -1){
    		item.setId(cursor.getLong(cursor.getColumnIndex(ID)));
    	}
    	
    	if(cursor.getColumnIndex(RESOURCE_ID) > -1){
    		item.setResourceid(cursor.getLong(cursor.getColumnIndex(RESOURCE_ID)));
    	}
    	
    	if(cursor.getColumnIndex(TAG_ID) > -1){
    		item.setTagging_id(cursor.getLong(cursor.getColumnIndex(TAG_ID)));
    	}
    	
    	// The parent's sync metadata is read after this class's own columns.
    	populateSyncMetaDataFromCursor(item, cursor);
    	
    	return item;
    }
	
	@Override
	public ContentValues getAsContentValues(){
		ContentValues cv = new ContentValues();
		cv.putAll(super.getAsContentValues());
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSSSSS", DateSettings.LOCALE);
		
		cv.put(ID, getId());
		cv.put(RESOURCE_ID, getResourceid());
		cv.put(TAG_ID, getTagging_id());	
		return cv;
	}
	
	@Override
    public boolean isValide(){
    	
    	boolean isNotValide = false;
    	
    	// Both ids must be positive; 0, the default for an unset field, makes the link invalid.
    	if(getResourceid()<=0 || getTagging_id()<=0)
    		isNotValide = true;
    	
    	if(isNotValide)
    		return false;
    	
    	return true;
    }
	
    @Override
    public String getIdKey(){
    	return ID;
    }
    
    @Override
    public long getId() {
    	return id;
    }
    
    @Override
    public void setId(long id) {
    	this.id = id;
    }

   
	@Override
	public ContentValues cursorToContentValues(Cursor cursor) {
		// Unlike SyncChangeObject, no exception is caught here, so a conversion failure reaches
		// the caller.
		return TagResource.fromCursor(cursor).getAsContentValues();
	}
}
