/*
 * Describes one row of the merge_cluster_resource table, which joins a cluster id to a resource
 * id, one pair per row. The static constants give the provider's MIME types, its URI under
 * "merge/cluster_resources", and the column names that the public fields mirror.
 */
package com.pelroza.models.merge;

import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;

public class MergeClusterResource {
	
    public static final String CONTENT_TYPE = "vnd.android.cursor.dir/vnd.com.lantas.provider.merge.cluster_resources";
    public static final String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/vnd.com.lantas.provider.merge.cluster_resource";
    public static final Uri CONTENT_URI =  BaseAbstractContentProvider.BASE_CONTENT_URI.buildUpon().appendPath("merge").appendPath("cluster_resources").build();
    public static final Uri CONTENT_ITEM_URI = CONTENT_URI;
    
    public static String TABLE_NAME = "merge_cluster_resource";
    public static String _ID = "id";
    public static String ID = "id";
    public static String CLUSTER_ID = "cluster_id";
    /**
     * The column name has no underscore, unlike cluster_id, and the field resourceid keeps that
     * spelling so that field and column names match.
     */
    public static String RESOURCE_ID = "resourceid";
    
    public long id;
    public long cluster_id;
    public long resourceid;
	
	
	public long getCluster_id() {
		return cluster_id;
	}
	public void setCluster_id(long clusterId) {
		this.cluster_id = clusterId;
	}
	public long getResourceid() {
		return resourceid;
	}
	public void setResourceid(long resourceId) {
		this.resourceid = resourceId;
	}
	public long getId() {
		return id;
	}
	public void setId(long id) {
		this.id = id;
	}
	

}
