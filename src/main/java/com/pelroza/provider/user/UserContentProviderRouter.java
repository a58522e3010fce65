/*
 * Picks which user sub-provider handles a URI. The constructor builds a user_user provider and a
 * user_contact provider from the parent provider's context and permissions and stores them in
 * providerMapper under their route codes. getProvider matches the relative URI from
 * getRelativeMatchableUri against users, users/#, user_contacts and user_contacts/#, and returns
 * the matching instance or null.
 */
package com.pelroza.provider.user;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

public class UserContentProviderRouter extends BaseAbstractContentProviderRouter {
	
	private final int ROUTE_USER_CONTENT_PROVIDER = 1;
	private final int ROUTE_USER_CONTACT_CONTENT_PROVIDER = 2;
	/**
	 * Parent provider whose context and permissions are copied into each sub-provider.
	 */
	private BaseAbstractContentProvider baseProvider = null;
	//Add other providers here and the corresponding indexes.
	//Also the sub provider needs to be initiated and placed in the mapper object
	
	protected UriMatcher sUriMatcher;
    protected HashMap<Integer, BaseAbstractContentProvider> providerMapper;
    public Context context;
    
	public UserContentProviderRouter(BaseAbstractContentProvider bProvider) {
		sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        providerMapper = new HashMap<Integer, BaseAbstractContentProvider>();
        
        baseProvider = bProvider;
        
        // Created once here; each sub-provider's onCreate, which sets its matcher and database
        // helper, must still run before it serves calls.
        providerMapper.put(ROUTE_USER_CONTENT_PROVIDER, new UserContentProvider(baseProvider.getContext(), 
        		baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));
        providerMapper.put(ROUTE_USER_CONTACT_CONTENT_PROVIDER, new UserContactContentProvider(baseProvider.getContext(), 
        		baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));
        
        // The collection and item paths share one code, so the router only chooses the table and
        // the sub-provider separates the two.
        sUriMatcher.addURI("com.pelroza.provider", "users", ROUTE_USER_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "users/#", ROUTE_USER_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "user_contacts", ROUTE_USER_CONTACT_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "user_contacts/#", ROUTE_USER_CONTACT_CONTENT_PROVIDER);
        // The router's depth is 1, while each sub-provider reports depth 2 through its own
        // getDepth.
        this.setDepth(1);
	}

	public UriMatcher getsUriMatcher() {
		return sUriMatcher;
	}

	/**
	 * Replacing the matcher changes routing; its codes must still be 1 or 2 to find an entry in
	 * providerMapper.
	 */
	public void setsUriMatcher(UriMatcher sUriMatcher) {
		this.sUriMatcher = sUriMatcher;
	}
	
	@Override
	public BaseAbstractContentProvider getProvider(Uri uri){
		
		BaseAbstractContentProvider pInstance = null;
		Uri pUri;
		
		pUri = this.getRelativeMatchableUri(uri);
		
		// A null relative URI or an unmatched path leaves pInstance null, so callers must handle a
		// null provider.
		if(pUri != null){
			int route = sUriMatcher.match(pUri);
			
			switch(route){
				case ROUTE_USER_CONTENT_PROVIDER:{ 
					pInstance = providerMapper.get(ROUTE_USER_CONTENT_PROVIDER);
					break;
				}
				case ROUTE_USER_CONTACT_CONTENT_PROVIDER:{
					pInstance = providerMapper.get(ROUTE_USER_CONTACT_CONTENT_PROVIDER);
					break;
				}
				default:{
					pInstance = null;
				}
			}
		}
		
		return pInstance;
	};
}
