package com.pelroza.contracts.analytics;

/**
 * Analytics Label Contract
 */
public class AnalyticsLabelContract {

}
