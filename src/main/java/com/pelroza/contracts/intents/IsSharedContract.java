/*
 * Pairs the common ENTITY key with the isSharedData value for intents.
 */
package com.pelroza.contracts.intents;

public class IsSharedContract {

    public static final String ENTITY = "ENTITY";
    public static final String ENTITY_VALUE= "isSharedData";

}
