/*
 * Intent key names for passing custom list ids, plus a -1 marker for no list.
 */
package com.pelroza.contracts.intents;

public class CustomListIntentContract {

	/**
	 * Same "ENTITY" key as the tag and shared contracts; the ENTITY_VALUE below is what marks a
	 * custom list.
	 */
	public static final String ENTITY = "ENTITY";

	public static final String ENTITY_VALUE = "CustomList";

	public static final String CUSTOMLIST_ID = "listId";
	
	public static final String CUSTOMLIST_IDS = "listIds";
	
	public static final String KEY_RESOURCE_IDS = "resourceIds";
	
	public static final long EMPTY_LIST = -1;

}
