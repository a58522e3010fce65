/*
 * A single intent key constant not tied to any one entity.
 */
package com.pelroza.contracts.intents;

/**
 * Intent Keys
 * <p/>
 *
 */
public class GeneralIntentContract {

    public static final String KEY_REPRE = "repre";

}
