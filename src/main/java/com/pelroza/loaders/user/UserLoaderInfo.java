package com.pelroza.loaders.user;

/**
 * The loader IDs for the user lists.
 */
public class UserLoaderInfo {
	
	/**
	 * Loader ids must stay unique within one loader manager, or these loaders are reused for each
	 * other.
	 */
	public static final int SHARE_USER_LIST_LOADER = 100;
	public static final int USER_LIST_LOADER = 101;
	public static final int USER_CONTACT_LIST_LOADER = 102;
}
