/*
 * Immutable: ConfigManager fills all four values from one entry of the rules array and nothing
 * changes them after; no range check is made on them.
 */
package com.solravia.bean;

/**
 * The request rule of one ad item, as the config file gives it.
 */
public class RuleConfBean {

    // Requests swallowed before the first one may load.
    private final int skipCount;
    // Loads a day at the most. 0 means no cap.
    private final int maxCount;
    // Seconds that must pass after a loaded ad before the next request.
    private final int interval;
    // Seconds between a request passing its gates and the start of its load.
    private final int delay;

    /**
     * Arguments come in the order skip_count, max_count, interval, delay, which is how
     * ConfigManager reads them from each rule.
     */
    public RuleConfBean(int skipCount, int maxCount, int interval, int delay) {
        this.skipCount = skipCount;
        this.maxCount = maxCount;
        this.interval = interval;
        this.delay = delay;
    }

    public int getSkipCount() {
        return skipCount;
    }

    public int getMaxCount() {
        return maxCount;
    }

    public int getInterval() {
        return interval;
    }

    public int getDelay() {
        return delay;
    }
}
