/*
 * Empty base class for analytics data keys; TagAnalyticsDataContract extends it.
 */
package com.pelroza.contracts.analytics;

public class AnalyticsDataContract {

}
