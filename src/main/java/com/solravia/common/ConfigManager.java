/*
 * The private constructor, run once through the holder, parses rule_conf.json into two maps keyed
 * by item id, plus the cycle ad id, and nothing in this class writes them afterwards. Daily counts
 * live in prefs, not in memory: increaseCount adds one to a key, and getRuleConf first runs
 * resetCountsOnNewDay, which zeroes every key in COUNT_KEYS once the stored day is not today. So a
 * count read straight from prefs on a new day still shows the earlier day's value until some
 * getRuleConf call has run.
 */
package com.solravia.common;

import com.solravia.base.ContextHolder;
import com.solravia.bean.RuleConfBean;
import com.solravia.util.LogUtil;
import com.solravia.util.PrefsUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Singleton that holds the ad rules and ad unit ids of the config file, read once from the class
 * path, and keeps the daily load counts of the slots in prefs.
 */
public class ConfigManager {

    /**
     * Holder idiom: the JVM creates INSTANCE only when getInstance() first touches this class, and
     * class initialisation makes that creation happen once.
     */
    private static class SingletonHolder {
        private static final ConfigManager INSTANCE = new ConfigManager();
    }

    public static ConfigManager getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * A class loader resource name, so the file is looked up from the root of the class path, not
     * beside this class.
     */
    private static final String CONF_FILE = "rule_conf.json";

    // The day, as yyyyMMdd, that the stored counts belong to.
    private static final String COUNT_DAY_KEY = "count_day";

    // The count keys of the slots, as AdSlotLoader names them.
    private static final String[] COUNT_KEYS = {"apmo_current_count", "bach_current_count",
            "cycle_current_count", "one_current_count", "two_current_count",
            "three_current_count", "nofi_current_count", "fball_current_count"};

    private final Map<Integer, RuleConfBean> ruleConfs = new HashMap<>();
    private final Map<Integer, String> adIds = new HashMap<>();
    /**
     * Starts non-null, so getCycleAdId never returns null even when the file cannot be read.
     */
    private String cycleAdId = "";

    private ConfigManager() {
        try (InputStream in = ConfigManager.class.getClassLoader().getResourceAsStream(CONF_FILE)) {
            JSONObject conf = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            cycleAdId = conf.optString("cycle_ad_id");
            // getJSONArray and getInt throw for a missing or mistyped key, so one bad rule ends
            // the loop and only the rules before it stay in the maps; ad_id is read with optString
            // and may be left out.
            JSONArray rules = conf.getJSONArray("rules");
            for (int i = 0; i < rules.length(); i++) {
                JSONObject rule = rules.getJSONObject(i);
                // A repeated item_id overwrites the earlier rule and ad id, so the last entry in
                // the array wins.
                int itemId = rule.getInt("item_id");
                ruleConfs.put(itemId, new RuleConfBean(rule.getInt("skip_count"),
                        rule.getInt("max_count"), rule.getInt("interval"), rule.getInt("delay")));
                adIds.put(itemId, rule.optString("ad_id"));
            }
        } catch (IOException | JSONException e) {
            // Without rules every load is turned away at its first gate.
            LogUtil.log("rule conf unreadable: " + e);
        }
    }

    /**
     * The rule of the item, or null where the config has none. Every load asks for its rule
     * first, so the counts of an earlier day are cleared here before any cap gate reads them.
     */
    public RuleConfBean getRuleConf(int itemId) {
        resetCountsOnNewDay();
        return ruleConfs.get(itemId);
    }

    // The item's ad unit id, empty where it has none.
    public String getAdId(int itemId) {
        String adId = adIds.get(itemId);
        return null == adId ? "" : adId;
    }

    public String getCycleAdId() {
        return cycleAdId;
    }

    public void increaseCount(String key) {
        // A missing key counts from 0, so the first increase stores 1.
        PrefsUtil.putInt(ContextHolder.getContext(), key, PrefsUtil.getInt(ContextHolder.getContext(), key, 0) + 1);
    }

    // The caps are daily: on the first request of a new day every count starts again from 0.
    private void resetCountsOnNewDay() {
        // The day is formatted in the default time zone, so it rolls over at local midnight, and
        // as an eight-digit int it can be compared by plain equality.
        int today = Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
        // A day never stored reads as 0, which matches no real day, so the first call ever also
        // zeroes the counts and stores today.
        if (PrefsUtil.getInt(ContextHolder.getContext(), COUNT_DAY_KEY, 0) == today) {
            return;
        }
        for (String key : COUNT_KEYS) {
            PrefsUtil.putInt(ContextHolder.getContext(), key, 0);
        }
        // today is stored after the zeros, so later calls on the same day return early and let the
        // counts grow.
        PrefsUtil.putInt(ContextHolder.getContext(), COUNT_DAY_KEY, today);
    }
}
