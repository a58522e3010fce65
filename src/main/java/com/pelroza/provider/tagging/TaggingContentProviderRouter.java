/*
 * Holds one TagsContentProvider and one TagResourceContentProvider, both built from the base
 * provider's context and permissions. It picks between them by the first path segment of a request
 * URI. The constructor fills the matcher and the provider map with the same two codes, so every
 * matched code finds its provider. getProvider returns null when the URI cannot be made relative
 * or matches neither path.
 */
package com.pelroza.provider.tagging;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

/*
 * Routes each request to the provider responsible for handling its URI.
 */
public class TaggingContentProviderRouter extends
		BaseAbstractContentProviderRouter {

	public   Context 	context;
	protected   UriMatcher 		sUriMatcher								= new UriMatcher(UriMatcher.NO_MATCH);
	/**
	 * Keys are the route codes below; a matcher installed through setsUriMatcher must emit these
	 * same codes to reach a provider.
	 */
	protected  HashMap<Integer,BaseAbstractContentProvider> 		providerMapper 		= new HashMap<Integer,BaseAbstractContentProvider>();
	private BaseAbstractContentProvider baseProvider=null;
	private final int ROUTE_TAGS_CONTENT_PROVIDER = 1;
	private final int ROUTE_TAG_RESOURCE_CONTENT_PROVIDER = 2;

		
	public TaggingContentProviderRouter(
			BaseAbstractContentProvider bProvider) {
		this.baseProvider =bProvider;
		 
		providerMapper.put(ROUTE_TAGS_CONTENT_PROVIDER,new TagsContentProvider(
				baseProvider.getContext(),
				baseProvider.getReadPermission(),
				baseProvider.getWritePermission(),
				baseProvider.getPathPermissions()
				)
				);

		providerMapper.put(ROUTE_TAG_RESOURCE_CONTENT_PROVIDER,new TagResourceContentProvider(
				baseProvider.getContext(),
				baseProvider.getReadPermission(),
				baseProvider.getWritePermission(),
				baseProvider.getPathPermissions()
				)
				);

		
		sUriMatcher.addURI("com.pelroza.provider", "tags", ROUTE_TAGS_CONTENT_PROVIDER);
		sUriMatcher.addURI("com.pelroza.provider", "tags/*", ROUTE_TAGS_CONTENT_PROVIDER);

		sUriMatcher.addURI("com.pelroza.provider", "tag_resources", ROUTE_TAG_RESOURCE_CONTENT_PROVIDER);
		sUriMatcher.addURI("com.pelroza.provider", "tag_resources/*", ROUTE_TAG_RESOURCE_CONTENT_PROVIDER);

		// This setDepth resolves to the router's own inherited method, not to the static setDepth
		// of either provider class, so their depth stays at 2.
		setDepth(1); // we route exactly once


	}

	public UriMatcher getsUriMatcher() {
		return sUriMatcher;
	}

	public void setsUriMatcher(UriMatcher sUriMatcher) {
		this.sUriMatcher = sUriMatcher;
	}

	@Override
	public BaseAbstractContentProvider getProvider(Uri uri) {
		BaseAbstractContentProvider provider = null;
		// A null relative URI, or any match other than the two codes below, leaves provider null,
		// so callers must handle a null result.
		Uri routedUri = getRelativeMatchableUri(uri);
		if (routedUri != null) {
		 final int match = sUriMatcher.match(routedUri);
		 switch(match) {
		 case ROUTE_TAGS_CONTENT_PROVIDER:
			 provider = providerMapper.get(ROUTE_TAGS_CONTENT_PROVIDER);
			 break;
		case ROUTE_TAG_RESOURCE_CONTENT_PROVIDER:
			 provider = providerMapper.get(ROUTE_TAG_RESOURCE_CONTENT_PROVIDER);
			 break;
		default:
			 provider = null;
			 break;
		 	}
		}
		return provider;
	}

}
