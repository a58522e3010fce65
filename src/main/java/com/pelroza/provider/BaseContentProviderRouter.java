/*
 * Top-level dispatcher for the shared authority. Each module (contact, list, tagging, sync, merge,
 * group, user) gets a code, a sub-router built around the front provider, and two URI patterns.
 * getProvider matches the full URI to a code, looks up that code's sub-router and returns whatever
 * provider the sub-router picks for the same URI. The matcher and the router map are static, so
 * every instance shares them, and each constructor run fills them.
 */
package com.pelroza.provider;

import android.content.UriMatcher;
import android.net.Uri;

import com.pelroza.provider.contact.ContactContentProviderRouter;
import com.pelroza.provider.customlist.CustomListContentProviderRouter;
import com.pelroza.provider.group.GroupContentProviderRouter;
import com.pelroza.provider.merge.MergeContentProviderRouter;
import com.pelroza.provider.sync.SyncContentProviderRouter;
import com.pelroza.provider.tagging.TaggingContentProviderRouter;
import com.pelroza.provider.user.UserContentProviderRouter;

import java.util.HashMap;

public class BaseContentProviderRouter extends BaseAbstractContentProviderRouter {

	/**
	 * A path matches only when it has two or three segments under a module prefix, for example
	 * contact/address or contact/address/5. A path of contact alone, or contact/address/5/x, gives
	 * NO_MATCH.
	 */
	public static UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	/**
	 * Match codes that also serve as keys into routers. A code reaches its module only if the
	 * constructor registers it in both routers and sUriMatcher.
	 */
	public static final int ROUTE_CONTACT_MODULE = 1;
	public static final int ROUTE_TAGGING_MODULE = 3;
	public static final int ROUTE_CUSTOMLIST_MODULE = 4;
	public static final int ROUTE_SYNC_MODULE = 5;
	public static final int ROUTE_MERGE_SYNC_MODULE = 6;
	public static final int ROUTE_GROUP_MODULE = 7;
	public static final int ROUTE_USER_MODULE = 8;

	/**
	 * Maps each code to its sub-router. put replaces the entry on every construction, so the
	 * routers built by the latest constructor call are the ones used.
	 */
	public static HashMap<Integer, BaseAbstractContentProviderRouter> routers = new HashMap<Integer, BaseAbstractContentProviderRouter>();

	private BaseAbstractContentProvider baseProvider;

	public BaseContentProviderRouter(BaseAbstractContentProvider bProvider) {
		this.baseProvider = bProvider;
		// add routes for all the different modules
		routers.put(ROUTE_CONTACT_MODULE, new ContactContentProviderRouter(baseProvider));
		routers.put(ROUTE_TAGGING_MODULE, new TaggingContentProviderRouter(baseProvider));
		routers.put(ROUTE_CUSTOMLIST_MODULE, new CustomListContentProviderRouter(baseProvider));
		routers.put(ROUTE_SYNC_MODULE, new SyncContentProviderRouter(baseProvider));
		routers.put(ROUTE_MERGE_SYNC_MODULE, new MergeContentProviderRouter(baseProvider));
		routers.put(ROUTE_GROUP_MODULE, new GroupContentProviderRouter(baseProvider));
		routers.put(ROUTE_USER_MODULE, new UserContentProviderRouter(baseProvider));

		// route URI's to the provider router
		// each module matches "module/x" and "module/x/y"
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "contact/*", ROUTE_CONTACT_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "contact/*/*", ROUTE_CONTACT_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "list/*", ROUTE_CUSTOMLIST_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "list/*/*", ROUTE_CUSTOMLIST_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "tagging/*", ROUTE_TAGGING_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "tagging/*/*", ROUTE_TAGGING_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "sync/*", ROUTE_SYNC_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "sync/*/*", ROUTE_SYNC_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "merge/*", ROUTE_MERGE_SYNC_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "merge/*/*", ROUTE_MERGE_SYNC_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "group/*", ROUTE_GROUP_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "group/*/*", ROUTE_GROUP_MODULE);

		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "user/*", ROUTE_USER_MODULE);
		sUriMatcher.addURI(BaseAbstractContentProvider.AUTHORITY, "user/*/*", ROUTE_USER_MODULE);

		// Depth is 0 because the patterns above already include the module prefix, so the URI is
		// matched whole.
		this.setDepth(0);
	}

	@Override
	public BaseAbstractContentProvider getProvider(Uri uri) {
		BaseAbstractContentProvider provider = null;
		BaseAbstractContentProviderRouter router = null;

		// NO_MATCH (-1) hits no case, so provider stays null and the front provider returns null
		// or 0.
		int code = sUriMatcher.match(uri);
		switch (code) {
		case ROUTE_CONTACT_MODULE:
			router = routers.get(ROUTE_CONTACT_MODULE);
			// The full URI goes to the sub-router unchanged; the sub-router decides which provider
			// handles the rest of the path, and its result is returned as is, whether or not it is
			// null.
			provider = router.getProvider(uri);
			break;

		case ROUTE_TAGGING_MODULE:
			router = routers.get(ROUTE_TAGGING_MODULE);
			provider = router.getProvider(uri);
			break;

		case ROUTE_CUSTOMLIST_MODULE:
			router = routers.get(ROUTE_CUSTOMLIST_MODULE);
			provider = router.getProvider(uri);
			break;

		case ROUTE_SYNC_MODULE:
			router = routers.get(ROUTE_SYNC_MODULE);
			provider = router.getProvider(uri);
			break;

		case ROUTE_MERGE_SYNC_MODULE:
			router = routers.get(ROUTE_MERGE_SYNC_MODULE);
			provider = router.getProvider(uri);
			break;

		case ROUTE_GROUP_MODULE:
			router = routers.get(ROUTE_GROUP_MODULE);
			provider = router.getProvider(uri);
			break;

		case ROUTE_USER_MODULE:
			router = routers.get(ROUTE_USER_MODULE);
			provider = router.getProvider(uri);
			break;
		}
		return provider;
	}

	/**
	 * Returns the URI unchanged whatever the depth, which fits the whole-URI patterns used in
	 * getProvider.
	 */
	@Override
	public Uri getRelativeMatchableUri(Uri uri) {
		return uri;
	}

}
