/*
 * Describes one row of the merge_clusterlist table, which has only an id column. The constants
 * give the provider's MIME types, its URI under "merge/cluster_lists", and the table and column
 * names.
 */
package com.pelroza.models.merge;

import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;

public class MergeClusterList {
	
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.clusterlists";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.clusterlist";
    public static final Uri CONTENT_URI =  BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("merge").appendPath("cluster_lists").build();
    /**
     * Points at the same URI as the collection, so item and list access share one path.
     */
    public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
    
    public static String TABLE_NAME = "merge_clusterlist";
    public static String _ID = "id";
    public static String ID = "id";
    
    public long id;
    
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	

}
