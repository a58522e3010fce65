package com.pelroza.provider.sync;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

/**
 * Sync content provider router
 */
public class SyncContentProviderRouter extends BaseAbstractContentProviderRouter {
	
	public Context context;

	// Stores reference to URI map for router
	protected UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	// store mapping of providers to match against and use for router
	protected HashMap<Integer, BaseAbstractContentProvider> providerMapper = new HashMap<Integer, BaseAbstractContentProvider>();

	// Routing locations to assign unique integers to for look ups in the URI map, correspond to a specific provider to route to
	private final int ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER = 1;
	private final int ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER = 2;
	private final int ROUTE_SYNC_HISTORY_CONTENT_PROVIDER = 3;

	private BaseAbstractContentProvider baseProvider = null;

	/**
	 * @param bProvider The passed in contentProvider to use as a base for the new providers
	 */
	public SyncContentProviderRouter(BaseAbstractContentProvider bProvider) {
		super();

		// Grab the base provider
		this.baseProvider = bProvider;

		// Build out child providers, passing in commonly needed information from the base provider that's passed in.
		providerMapper.put(ROUTE_SYNC_HISTORY_CONTENT_PROVIDER, new SyncHistoryContentProvider(
				this.baseProvider.getContext(), 
				this.baseProvider.getReadPermission(),
				this.baseProvider.getWritePermission(),
				this.baseProvider.getPathPermissions()
			)
		);

		// Each child gets its own instance but shares the base provider's context and permissions;
		// insertion order is irrelevant because lookups go by route key.
		providerMapper.put(ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER, new SyncChangesetContentProvider(
				this.baseProvider.getContext(), 
				this.baseProvider.getReadPermission(),
				this.baseProvider.getWritePermission(),
				this.baseProvider.getPathPermissions()
			)
		);

		providerMapper.put(ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER, new SyncChangeObjectContentProvider(
				this.baseProvider.getContext(), 
				this.baseProvider.getReadPermission(),
				this.baseProvider.getWritePermission(),
				this.baseProvider.getPathPermissions()
			)
		);

		// Build out URI map
		sUriMatcher.addURI("com.pelroza.provider", "histories", ROUTE_SYNC_HISTORY_CONTENT_PROVIDER);
		// The "*" wildcard matches exactly one segment of any text, so "histories/abc" routes here
		// but "histories/abc/def" matches nothing and getProvider returns null.
		sUriMatcher.addURI("com.pelroza.provider", "histories/*", ROUTE_SYNC_HISTORY_CONTENT_PROVIDER);
		
		sUriMatcher.addURI("com.pelroza.provider", "changeset", ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER);
		sUriMatcher.addURI("com.pelroza.provider", "changeset/*", ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER);

		sUriMatcher.addURI("com.pelroza.provider", "changeobjects", ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER);
		sUriMatcher.addURI("com.pelroza.provider", "changeobjects/*", ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER);
		
		// Set the depth at which there is a child provider to route within the URI path
		this.setDepth(1);
	}

	public UriMatcher getsUriMatcher() {
		return sUriMatcher;
	}

	/**
	 * Replacing the matcher discards every route added in the constructor; getProvider always
	 * matches against whichever matcher is current.
	 */
	public void setsUriMatcher(UriMatcher sUriMatcher) {
		this.sUriMatcher = sUriMatcher;
	}

	@Override
	public BaseAbstractContentProvider getProvider(Uri uri) {

		BaseAbstractContentProvider provider = null;
		
		// A null routed URI skips matching entirely, so getProvider returns null just as it does
		// for an unmatched path.
		Uri routedUri = getRelativeMatchableUri(uri);
		
		if (routedUri != null) {
			
			int match = sUriMatcher.match(routedUri);
			
			// UriMatcher returns NO_MATCH (-1) for unknown paths, which falls to default; the
			// route constants must stay distinct and differ from -1 so no two paths collide.
			switch(match) {
				case ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER:
					provider = providerMapper.get(ROUTE_SYNC_CHANGE_SET_CONTENT_PROVIDER);
					break;				
				case ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER:
					provider = providerMapper.get(ROUTE_SYNC_CHANGE_OBJECT_CONTENT_PROVIDER);
					break;
				case ROUTE_SYNC_HISTORY_CONTENT_PROVIDER:
					provider = providerMapper.get(ROUTE_SYNC_HISTORY_CONTENT_PROVIDER);
					break;
				default:
					provider = null;
			}
		}
		
		return provider;
	}
}
