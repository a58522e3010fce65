/*
 * Chooses which of two custom list providers handles a URI. The constructor builds one provider
 * for lists and one for list resources, both given the base provider's context and permissions,
 * and registers path patterns for each. getProvider converts the URI with getRelativeMatchableUri
 * and returns the provider mapped to the matched route.
 */
package com.pelroza.provider.customlist;

import android.content.Context;
import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.BaseAbstractContentProvider;
import com.pelroza.provider.BaseAbstractContentProviderRouter;

import java.util.HashMap;

public class CustomListContentProviderRouter extends BaseAbstractContentProviderRouter {

    public Context context;
    protected UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    /**
     * Keyed by the same route codes the matcher returns, so a match can be turned straight into a
     * provider.
     */
    protected HashMap<Integer, BaseAbstractContentProvider> providerMapper = new HashMap<Integer, BaseAbstractContentProvider>();
    private final int ROUTE_CUSTOMLIST_CONTENT_PROVIDER = 1;
    private final int ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER = 2;
    private BaseAbstractContentProvider baseProvider = null;

    public UriMatcher getsUriMatcher() {
        return sUriMatcher;
    }

    public void setsUriMatcher(UriMatcher sUriMatcher) {
        this.sUriMatcher = sUriMatcher;
    }

    public CustomListContentProviderRouter(final BaseAbstractContentProvider bProvider) {
        baseProvider = bProvider;
        this.providerMapper.put(ROUTE_CUSTOMLIST_CONTENT_PROVIDER, new CustomListContentProvider(baseProvider.getContext(), baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));
        this.providerMapper.put(ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER, new CustomListResourceContentProvider(baseProvider.getContext(), baseProvider.getReadPermission(), baseProvider.getWritePermission(), baseProvider.getPathPermissions()));

        // The bare path and the path plus one segment both map to the same provider. "*" matches
        // exactly one segment of any text, so "lists/5" routes here but "lists/5/x" does not.
        sUriMatcher.addURI("com.pelroza.provider", "lists", ROUTE_CUSTOMLIST_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "lists/*", ROUTE_CUSTOMLIST_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "list_resources", ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER);
        sUriMatcher.addURI("com.pelroza.provider", "list_resources/*", ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER);
        setDepth(1);
    }

    @Override
    public BaseAbstractContentProvider getProvider(Uri uri) {
        BaseAbstractContentProvider provider = null;
        Uri routedUri = getRelativeMatchableUri(uri);
        if (routedUri != null) {
            int match = sUriMatcher.match(routedUri);
            switch (match) {
                case ROUTE_CUSTOMLIST_CONTENT_PROVIDER:
                    provider = this.providerMapper.get(ROUTE_CUSTOMLIST_CONTENT_PROVIDER);
                    break;
                case ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER:
                    provider = this.providerMapper.get(ROUTE_CUSTOMLIST_RESOURCE_CONTENT_PROVIDER);
                    break;
                default:
                    provider = null;
                    break;
            }
        }
        return provider;
    }
}
