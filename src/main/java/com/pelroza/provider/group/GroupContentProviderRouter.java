/*
 * Chooses which of two table providers should handle a URI. The constructor builds a
 * GroupContentProvider and a GroupResourceContentProvider, sharing the context and permissions of
 * the given base provider. It stores each under a route code and registers the path patterns that
 * map to those codes. getProvider reduces the incoming URI with getRelativeMatchableUri, matches
 * it, and returns the stored provider, or null when nothing matches.
 */
package com.pelroza.provider.group;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

public class GroupContentProviderRouter extends BaseAbstractContentProviderRouter {

    public Context context;
    protected UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    //This are the relative paths to the authority
    private final int ROUTE_GROUP_CONTENT_PROVIDER = 1;
    private final int ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER = 2;
    /**
     * Keyed by the same codes the matcher returns, so getProvider can fetch a provider directly
     * from the match result.
     */
    protected HashMap<Integer, BaseAbstractContentProvider> providerMapper = new HashMap<Integer, BaseAbstractContentProvider>();

    private BaseAbstractContentProvider baseProvider = null;

    public GroupContentProviderRouter(BaseAbstractContentProvider bProvider) {

        baseProvider = bProvider;

        providerMapper.put(ROUTE_GROUP_CONTENT_PROVIDER,
                new GroupContentProvider(baseProvider.getContext(), baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));
        providerMapper.put(ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER,
                new GroupResourceContentProvider(baseProvider.getContext(), baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));

        // Each table is reachable bare or with exactly one further segment. "groups" and
        // "groups/7" both reach the group provider, while "groups/7/x" matches nothing and yields
        // null.
        sUriMatcher.addURI("com.pelroza.provider",  "groups",  ROUTE_GROUP_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider",  "groups/*",  ROUTE_GROUP_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider",  "group_resources",  ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider",  "group_resources/*",  ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER);

        setDepth(1);
    }


    /**
     * Exposes the matcher so its patterns can be read or replaced. A replacement must return codes
     * 1 and 2 for its routes, or getProvider finds no provider and returns null.
     */
    public UriMatcher getsUriMatcher() {
        return sUriMatcher;
    }

    public void setsUriMatcher(UriMatcher sUriMatcher) {
        this.sUriMatcher = sUriMatcher;
    }

    @Override
    public BaseAbstractContentProvider getProvider(Uri uri){

        BaseAbstractContentProvider provider = null;
        // If the relative URI comes back null, matching is skipped and null is returned.
        uri = getRelativeMatchableUri(uri);

        if(uri != null){
            final int match = sUriMatcher.match(uri);
            switch (match) {
                case ROUTE_GROUP_CONTENT_PROVIDER:
                    provider = providerMapper.get(ROUTE_GROUP_CONTENT_PROVIDER);
                    break;

                case ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER:
                    provider = providerMapper.get(ROUTE_GROUP_RESOURCE_CONTENT_PROVIDER);
                    break;
                default:
                    provider = null;
            }
        }

        return provider;
    }
}
