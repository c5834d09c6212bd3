/*
 * Both calls fill in the context from ContextHolder, so callers need none; an event sent before
 * BaseApplication.onCreate would pass a null context.
 */
package com.solravia.util;

import com.solravia.base.ContextHolder;

import java.util.Map;

import analytics.sdk.Analytics;

/**
 * Hands the app's events, with the application context, to the analytics service's SDK.
 */
public class AnalyticsUtil {

    public static void onEvent(String eventId, Map<String, String> values) {
        Analytics.onEvent(ContextHolder.getContext(), eventId, values);
    }

    public static void onSimpleEvent(String eventId) {
        Analytics.onEvent(ContextHolder.getContext(), eventId);
    }
}
