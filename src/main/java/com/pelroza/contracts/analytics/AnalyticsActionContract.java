/*
 * String constants naming the analytics actions, ADD through VIEW. Nothing in the class reads or
 * checks them, so any value passed where an action is expected is accepted as is.
 */
package com.pelroza.contracts.analytics;

public class AnalyticsActionContract {
  public static final String ACTION_ADD = "ADD";
  public static final String ACTION_UPDATE = "UPDATE";
  public static final String ACTION_DELETE = "DELETE";
  public static final String ACTION_DISCARD = "DISCARD";
  public static final String ACTION_INVITE = "INVITE";
  public static final String ACTION_SHARE = "SHARE";
  public static final String ACTION_SEARCH = "SEARCH";
  public static final String ACTION_VIEW = "VIEW";

}
