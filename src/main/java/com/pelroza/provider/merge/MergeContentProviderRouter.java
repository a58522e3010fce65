/*
 * Routes content URIs under the "com.pelroza.provider" authority to one of three merge-cluster
 * providers. The constructor builds each provider from the base provider's context and permissions
 * and stores it in providerMapper under a route number. It then registers that route's paths in
 * sUriMatcher. getProvider reduces the incoming URI with the inherited getRelativeMatchableUri,
 * after setDepth(1), and returns the provider for the matched route, or null.
 */
package com.pelroza.provider.merge;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

public class MergeContentProviderRouter extends BaseAbstractContentProviderRouter{


	public Context context;
	
	/**
	 * Built with NO_MATCH, so any unregistered path matches -1 and falls to the default branch of
	 * getProvider.
	 */
	protected UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Each provider is created once here and handed out for every matching call.
	 */
	protected HashMap<Integer,BaseAbstractContentProvider> providerMapper = new HashMap<Integer,BaseAbstractContentProvider>();
	
	// ROUTING: 
	private final int ROUTE_MERGE_CLUSTER_LIST_CONTENT_PROVIDER = 1;
	private final int ROUTE_MERGE_CLUSTER_CONTENT_PROVIDER = 2;
	private final int ROUTE_MERGE_CLUSTER_RESOURCE_CONTENT_PROVIDER = 3;
	
	private BaseAbstractContentProvider baseProvider = null;
	
	/**
	 * bProvider must be non-null, since its context and permissions are read straight away.
	 */
	public 	MergeContentProviderRouter(BaseAbstractContentProvider bProvider){
		super();
		
		this.baseProvider = bProvider;
		
		
		// Each route gets its own provider sharing the base provider's context and permissions.
		this.providerMapper.put(this.ROUTE_MERGE_CLUSTER_LIST_CONTENT_PROVIDER
				,new MergeClusterListContentProvider(
				  this.baseProvider.getContext()
		     	 ,this.baseProvider.getReadPermission()
		     	 ,this.baseProvider.getWritePermission() 
		     	 ,this.baseProvider.getPathPermissions()));
		
		this.providerMapper.put(this.ROUTE_MERGE_CLUSTER_CONTENT_PROVIDER
				,new MergeClusterContentProvider(
				  this.baseProvider.getContext()
		     	 ,this.baseProvider.getReadPermission()
		     	 ,this.baseProvider.getWritePermission() 
		     	 ,this.baseProvider.getPathPermissions()));
		
		this.providerMapper.put(this.ROUTE_MERGE_CLUSTER_RESOURCE_CONTENT_PROVIDER
				,new MergeClusterResourceContentProvider(
				  this.baseProvider.getContext()
		     	 ,this.baseProvider.getReadPermission()
		     	 ,this.baseProvider.getWritePermission() 
		     	 ,this.baseProvider.getPathPermissions()));
		
		// Each route registers both the bare path and a one-segment wildcard, so "clusters" and
		// "clusters/7" both give route 2, while "clusters/7/x" matches nothing.
		sUriMatcher.addURI(  "com.pelroza.provider","cluster_lists", ROUTE_MERGE_CLUSTER_LIST_CONTENT_PROVIDER);
	    sUriMatcher.addURI(  "com.pelroza.provider","cluster_lists/*", ROUTE_MERGE_CLUSTER_LIST_CONTENT_PROVIDER);
	    sUriMatcher.addURI(  "com.pelroza.provider","clusters", ROUTE_MERGE_CLUSTER_CONTENT_PROVIDER);
	    sUriMatcher.addURI(  "com.pelroza.provider","clusters/*", ROUTE_MERGE_CLUSTER_CONTENT_PROVIDER);
	    sUriMatcher.addURI(  "com.pelroza.provider","cluster_resources", ROUTE_MERGE_CLUSTER_RESOURCE_CONTENT_PROVIDER);
	    sUriMatcher.addURI(  "com.pelroza.provider","cluster_resources/*", ROUTE_MERGE_CLUSTER_RESOURCE_CONTENT_PROVIDER);
	   
	   		
		
		// Routing depth used when matching relative URIs
	    this.setDepth(1);
		
	}
	


	public UriMatcher getsUriMatcher() {
		return sUriMatcher;
	}

	/**
	 * getProvider reads this field directly, so a replacement matcher must carry its own routes.
	 */
	public void setsUriMatcher(UriMatcher sUriMatcher) {
		this.sUriMatcher = sUriMatcher;
	}

	@Override
	public BaseAbstractContentProvider getProvider(Uri uri) {
	
		Uri routedUri = this.getRelativeMatchableUri(uri);

		Integer id;
		BaseAbstractContentProvider provider = null;

		// A null relative URI skips matching and returns null.
		if(routedUri != null){

			id = sUriMatcher.match(routedUri);

			// The Integer is unboxed here; the match result -1 lands in default.
			switch(id){
				case ROUTE_MERGE_CLUSTER_LIST_CONTENT_PROVIDER: 
					provider = providerMapper.get(id);
					break;
				case ROUTE_MERGE_CLUSTER_CONTENT_PROVIDER:
					provider = providerMapper.get(id);
					break;
				case ROUTE_MERGE_CLUSTER_RESOURCE_CONTENT_PROVIDER :
					provider = providerMapper.get(id);
					break;
				default :
					provider = null;
					break;
			}
		}
		return provider;
	}

	
	

	
	
}
