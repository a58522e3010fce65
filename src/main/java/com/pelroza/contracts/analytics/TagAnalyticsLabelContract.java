package com.pelroza.contracts.analytics;

/**
 * Analytics Label Contract
 */
public class TagAnalyticsLabelContract extends AnalyticsLabelContract {

}
