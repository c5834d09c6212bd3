/*
 * Every value becomes a string, since AnalyticsUtil.onEvent takes a map of strings; the map is
 * built fresh on each call, so nothing is shared between reports.
 */
package com.solravia.stats;

import com.solravia.util.AnalyticsUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * Reports the requests of the ad slots. Each report is one analytics event that carries the
 * slot's name and both numbers.
 */
public class StatsReporter {

    /**
     * Tests pick the stats reports out of all sent events by this id.
     */
    public static final String EVENT_ID = "ad_slot_stats";

    /**
     * AdSlotLoader reports each request once: (name, 1, 0) when a gate turns it away and
     * (name, 1, 1) when its load has been started.
     */
    public static void report(String name, int requested, int started) {
        Map<String, String> values = new HashMap<String, String>();
        values.put("slot", name);
        values.put("requested", String.valueOf(requested));
        values.put("started", String.valueOf(started));
        AnalyticsUtil.onEvent(EVENT_ID, values);
    }
}
