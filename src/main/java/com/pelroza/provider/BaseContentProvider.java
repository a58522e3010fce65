/*
 * Front content provider that answers every call by asking its router which module provider owns
 * the URI, then passing the same arguments to that provider unchanged. The router is created in
 * onCreate or supplied through setBaseRouter, and it must be set before any query, getType,
 * insert, delete or update call. When no provider is found, query, getType and insert return null,
 * and delete and update report zero rows.
 */
package com.pelroza.provider;

import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PathPermission;
import android.database.Cursor;
import android.net.Uri;

public class BaseContentProvider extends BaseAbstractContentProvider {

	/**
	 * Used by all five forwarding methods; it stays null until onCreate or setBaseRouter assigns
	 * it.
	 */
	BaseAbstractContentProviderRouter baseRouter = null;

	public BaseContentProvider() {
	}

	public BaseContentProvider(Context context, String readPermission, String writePermission, PathPermission[] pathPermissions) {
		super(context, readPermission, writePermission, pathPermissions);
	}

	public BaseAbstractContentProviderRouter getBaseRouter() {
		return baseRouter;
	}

	public void setBaseRouter(BaseAbstractContentProviderRouter baseRouter) {
		this.baseRouter = baseRouter;
	}

	@Override
	public boolean onCreate() {
		// Creates a new router on each onCreate; the router's constructor also registers the
		// module routes and patterns.
		baseRouter = new BaseContentProviderRouter(this);
			return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		BaseAbstractContentProvider targetProvider = baseRouter.getProvider(uri);
		// The caller's full URI is passed on untrimmed, so each module provider does its own path
		// trimming.
		return targetProvider == null ? null : targetProvider.query(uri, projection, selection, selectionArgs, sortOrder);
	}

	@Override
	public String getType(Uri uri) {

		BaseAbstractContentProvider targetProvider = baseRouter.getProvider(uri);
		return targetProvider == null ? null : targetProvider.getType(uri);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {

		BaseAbstractContentProvider targetProvider = baseRouter.getProvider(uri);
		return targetProvider == null ? null : targetProvider.insert(uri, values);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		BaseAbstractContentProvider targetProvider = baseRouter.getProvider(uri);
		return targetProvider == null ? 0 : targetProvider.delete(uri, selection, selectionArgs);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		BaseAbstractContentProvider targetProvider = baseRouter.getProvider(uri);
		return targetProvider == null ? 0 : targetProvider.update(uri, values, selection, selectionArgs);
	}

}
