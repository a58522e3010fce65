/*
 * Holds intent extra keys for passing a search query, its result ids, and an entity marker whose
 * value is "Search".
 */
package com.pelroza.contracts.intents.contact;

public class SearchContract {
    public static final String EMPTY_STRING = null;
    public static final String KEY_SEARCH_RESULT_IDS = "seach_result_ids";
    public static final String SEARCH_QUERY = "search_query";
    public static final String ENTITY = "ENTITY";
    public static final String ENTITY_VALUE = "Search";
}
