/*
 * Describes one row of the merge_cluster table, which links a cluster id to the cluster list it
 * belongs to. Its static constants give the content provider's MIME types, URI and column names,
 * and its public fields mirror those columns by name.
 */
package com.pelroza.models.merge;

import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;

public class MergeCluster {
	
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.clusters";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.cluster";
    /**
     * The path is the shared base content URI with "merge" and then "clusters" appended.
     */
    public static final Uri CONTENT_URI =  BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("merge").appendPath("clusters").build();
    /**
     * Single-row and collection requests use the same URI object, so a row is not picked out by a
     * path segment here.
     */
    public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
    
    public static String TABLE_NAME = "merge_cluster";
    public static String _ID = "id";
    public static String ID = "id";
    /**
     * Holds the id of the owning row in merge_clusterlist.
     */
    public static String CLUSTER_LIST_ID = "clusterlist_id";
    
    public long id;
    public long clusterlist_id;
    
    
	public long getId() {
		return id;
	}
	public void setId(long uid) {
		this.id = uid;
	}
	public long getClusterlist_id() {
		return clusterlist_id;
	}
	public void setClusterlist_id(long clusterListId) {
		this.clusterlist_id = clusterListId;
	}
	

}
