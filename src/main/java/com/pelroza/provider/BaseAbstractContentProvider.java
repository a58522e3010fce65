/*
 * Common base for the content providers. It fixes the content URI root from the scheme and
 * authority, lets a provider be built directly with a context and permissions, and trims leading
 * path segments so that a nested provider can match its own sub-path.
 */
package com.pelroza.provider;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PathPermission;
import android.content.pm.ProviderInfo;
import android.net.Uri;

public abstract class BaseAbstractContentProvider extends ContentProvider {

	public static final String SCHEME = "content://";
	public static final String AUTHORITY = "com.pelroza.provider";

	public static final Uri BASE_CONTENT_URI = Uri.parse(SCHEME + AUTHORITY);

	/**
	 * Builds a ProviderInfo that holds only the permissions and hands it to attachInfo, which
	 * records the context and runs onCreate.
	 */
	public BaseAbstractContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
		ProviderInfo info = new ProviderInfo();
		info.readPermission = readPermission;
		info.writePermission = writePermission;
		info.pathPermissions = pathPermissions;
		this.attachInfo(context, info);
	}

	public BaseAbstractContentProvider() {
	}

	public Uri getRoutedUri(Uri uri, int depth) {
		return BaseAbstractContentProviderRouter.getRelativeMatchableUri(uri, depth);
	}
}
