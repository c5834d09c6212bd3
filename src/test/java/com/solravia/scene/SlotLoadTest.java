/*
 * Each row of slots() gives one run of the test: the slot's report name, its rule's item id, its
 * count key, its interval stamp key and its load call. The run checks timing against the rule's
 * delay and NetworkAd.ROUND_TRIP_MS, then the reports, count and stamp, and last acts out view,
 * click and close on the loaded ad.
 */
package com.solravia.scene;

import com.solravia.base.BaseApplication;
import com.solravia.base.ContextHolder;
import com.solravia.bean.RuleConfBean;
import com.solravia.common.ConfigManager;
import com.solravia.util.PrefsUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

import adnetwork.sdk.NetworkAd;
import analytics.sdk.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The success path of each slot: a request that passes its gates is loaded after the rule's delay
 * with the slot's ad unit id, counted and stamped, and the ad's callbacks reach the scene.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SlotLoadTest {

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> slots() {
        // The singleton, so the method references bind to the same loader that every test run
        // uses.
        AdSlotLoader loader = AdSlotLoader.getInstance();
        // cycle, nofi and fBall each have an interval key of their own; the other five share
        // last_time_request_outside_interval.
        return Arrays.asList(new Object[][]{
                {"apmo", 12, "apmo_current_count", "last_time_request_outside_interval", (Consumer<Recorder>) loader::loadApmoAd},
                {"bach", 11, "bach_current_count", "last_time_request_outside_interval", (Consumer<Recorder>) loader::loadBachAd},
                {"cycle", 4, "cycle_current_count", "last_time_request_cycle", (Consumer<Recorder>) loader::loadCycleAd},
                {"uLock", 5, "one_current_count", "last_time_request_outside_interval", (Consumer<Recorder>) loader::loadULockAd},
                {"home", 6, "two_current_count", "last_time_request_outside_interval", (Consumer<Recorder>) loader::loadHomeAd},
                {"wifi", 8, "three_current_count", "last_time_request_outside_interval", (Consumer<Recorder>) loader::loadWifiAd},
                {"nofi", 10, "nofi_current_count", "last_time_request_nofi", (Consumer<Recorder>) loader::loadNofiAd},
                {"fBall", 9, "fball_current_count", "last_time_request_fball", (Consumer<Recorder>) loader::loadFBallAd},
        });
    }

    private final String name;
    private final int itemId;
    private final String countKey;
    private final String intervalKey;
    private final Consumer<Recorder> load;

    public SlotLoadTest(String name, int itemId, String countKey, String intervalKey, Consumer<Recorder> load) {
        this.name = name;
        this.itemId = itemId;
        this.countKey = countKey;
        this.intervalKey = intervalKey;
        this.load = load;
    }

    @Before
    public void setUp() {
        Analytics.sentEvents().clear();
    }

    @Test
    public void loadsCountsAndForwardsTheAd() {
        // Confirms BaseApplication.onCreate ran, so ContextHolder holds the app and the prefs read
        // below are the ones the loader wrote.
        assertTrue(ContextHolder.getContext() instanceof BaseApplication);
        RuleConfBean rule = ConfigManager.getInstance().getRuleConf(itemId);
        // Item 4 is cycle, whose unit id comes from getCycleAdId rather than getAdId.
        String adId = 4 == itemId ? ConfigManager.getInstance().getCycleAdId() : ConfigManager.getInstance().getAdId(itemId);
        Recorder scene = new Recorder();
        // The first skipCount requests are swallowed.
        for (int i = 0; i <= rule.getSkipCount(); i++) {
            // The loop makes skipCount + 1 calls: with a skip count of 2, the first two are
            // swallowed and the third passes.
            load.accept(scene);
        }

        // After exactly the delay the load has just begun, so its answer, due ROUND_TRIP_MS later,
        // has not come.
        Recorder.advance(rule.getDelay() * 1000L);
        assertEquals(List.of(), scene.calls);
        Recorder.advance(NetworkAd.ROUND_TRIP_MS);
        assertEquals(List.of("loaded"), scene.calls);

        // One 1/0 per swallowed request, then the passing one's 1/1; with a skip count of 0 the
        // list is just 1/1.
        List<String> expected = new ArrayList<>(Collections.nCopies(rule.getSkipCount(), "1/0"));
        expected.add("1/1");
        assertEquals(expected, Recorder.reports(name));
        assertEquals(1, PrefsUtil.getInt(ContextHolder.getContext(), countKey, 0));
        // Checked only as positive, since the stamp is a clock time.
        assertTrue(PrefsUtil.getLong(ContextHolder.getContext(), intervalKey, 0) > 0);

        NetworkAd.view(adId);
        NetworkAd.click(adId);
        NetworkAd.close(adId);
        // Items 10 and 9, nofi and fBall, are native slots whose listener has no onClosed, so the
        // close adds nothing for them.
        boolean nativeAd = 10 == itemId || 9 == itemId;
        assertEquals(nativeAd ? List.of("loaded", "shown", "clicked") : List.of("loaded", "shown", "clicked", "closed"), scene.calls);
    }
}
