/*
 * String constants naming analytics event categories; the class only holds the values and does not
 * use them itself.
 */
package com.pelroza.contracts.analytics;

public class AnalyticsCategoryContract {
  /**
   * Same string as CATEGORY_CONTACT_LIST, so events logged under either constant cannot be told
   * apart by category.
   */
  public static final String CATEGORY_CONTACT = "KEY_CONTACT";
  public static final String CATEGORY_SHARE = "SHARE";
  public static final String CATEGORY_SHARE_HISTORY = "SHARE_HISTORY";
  public static final String CATEGORY_LIST = "LIST";
  public static final String CATEGORY_USER = "USER";

  // Merge
  public static final String CATEGORY_MERGE = "MERGE";

  // List --> Contact
  public static final String CATEGORY_CONTACT_LIST = "KEY_CONTACT";

  // Tag
  public static final String CATEGORY_TAG = "TAG";

}
