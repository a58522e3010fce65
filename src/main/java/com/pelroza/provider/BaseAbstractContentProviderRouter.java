package com.pelroza.provider;

import android.net.Uri;

import java.util.List;

/**
 * depth is the number of leading path segments removed before a router's own matcher sees the uri.
 */
public abstract class BaseAbstractContentProviderRouter {
	
	public int depth = 0;

	public BaseAbstractContentProviderRouter() {
		super();
	}

	public Uri getRelativeMatchableUri(Uri uri) {
		return getRelativeMatchableUri(uri, getDepth());
	}

	/**
	 * Strips the first {@code depth} path segments from the uri; yields null when
	 * depth is non-zero and the uri has at most one path segment.
	 */
	public static Uri getRelativeMatchableUri(Uri uri, int depth) {
		Uri nUri = null;
		if (depth == 0) {
			nUri = uri;
		} else {
			List<String> segments = uri.getPathSegments();
			StringBuilder nActionBuilder = new StringBuilder();
			// With depth 2, the path contact/x/42 becomes 42. Query and fragment are not carried
			// into the new uri.
			if (segments.size() > 1) {
				for (int i = depth; i < segments.size(); i++) {
					nActionBuilder.append(segments.get(i));
					if (i < (segments.size() - 1)) {
						nActionBuilder.append("/");
					}
				}
				nUri = Uri.parse(uri.getScheme() + "://" + uri.getHost() + "/" + nActionBuilder.toString());
			}
		}
		return nUri;
	}

	public abstract BaseAbstractContentProvider getProvider(Uri uri);

	public int getDepth() {
		return depth;
	}

	public void setDepth(int depth) {
		this.depth = depth;
	}

}
