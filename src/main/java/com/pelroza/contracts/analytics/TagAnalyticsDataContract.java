/*
 * Empty subclass of AnalyticsDataContract that adds no members yet.
 */
package com.pelroza.contracts.analytics;

public class TagAnalyticsDataContract extends AnalyticsDataContract {

}
