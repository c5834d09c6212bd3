/*
 * All tests share the AdSlotLoader and ConfigManager singletons and the static state of NetworkAd
 * and Analytics, so setUp empties the sent events and settle runs the clock on until no load is in
 * flight. Gates are provoked by writing prefs directly or by swapping entries of ConfigManager's
 * private maps through reflection, each swap undone in a finally block. Results are read from the
 * stats reports through Recorder.reports and from the scene's callback list.
 */
package com.solravia.scene;

import android.content.Context;
import android.os.Looper;

import com.solravia.base.ContextHolder;
import com.solravia.common.ConfigManager;
import com.solravia.stats.StatsReporter;
import com.solravia.util.PrefsUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import adnetwork.sdk.NetworkAd;
import analytics.sdk.Analytics;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The gates, the failure paths, release, the busy flag's safety net and the analytics events of
 * AdSlotLoader, driven through the shipped config.
 */
@RunWith(RobolectricTestRunner.class)
public class AdSlotLoaderTest {

    private final AdSlotLoader loader = AdSlotLoader.getInstance();
    private final Recorder scene = new Recorder();
    private Context context;

    @Before
    public void setUp() {
        // Read after this test's BaseApplication.onCreate has set it, so the prefs calls here
        // reach the file the app code uses.
        context = ContextHolder.getContext();
        Analytics.sentEvents().clear();
    }

    @After
    public void settle() {
        // Lets every load of the test answer and every busy flag clear before the next test.
        Recorder.advance(61 * 1000);
    }

    /**
     * Same pattern and default zone as resetCountsOnNewDay, so a value stored under count_day here
     * matches the day ConfigManager computes.
     */
    private static int today() {
        return Integer.parseInt(new SimpleDateFormat("yyyyMMdd", Locale.US).format(new Date()));
    }

    /**
     * Returns the live private map, not a copy, so a put or remove here changes what the loader
     * reads until it is put back.
     */
    @SuppressWarnings("unchecked")
    private static <V> Map<Integer, V> configMap(String field) throws Exception {
        Field f = ConfigManager.class.getDeclaredField(field);
        f.setAccessible(true);
        return (Map<Integer, V>) f.get(ConfigManager.getInstance());
    }

    @Test
    public void eachGateTurnsARequestAwayAndStartsNothing() throws Exception {
        // No rule: turned away before the skip counter is touched.
        Map<Integer, Object> rules = configMap("ruleConfs");
        // remove hands back the rule, so the finally block can restore it even if the load throws.
        Object apmoRule = rules.remove(12);
        try {
            loader.loadApmoAd(scene);
        } finally {
            rules.put(12, apmoRule);
        }
        assertEquals(0, PrefsUtil.getInt(context, "apmo_counter", 0));

        // Skip count: home swallows its first two requests.
        loader.loadHomeAd(scene);
        loader.loadHomeAd(scene);
        // Each of home's two swallowed requests bumped two_counter, giving 2, and each is reported
        // as 1/0 below.
        assertEquals(2, PrefsUtil.getInt(context, "two_counter", 0));

        // Cap reached today.
        PrefsUtil.putInt(context, "count_day", today());
        // getRuleConf(11) is evaluated before putInt runs, so any day reset it makes is done
        // before the capped count is stored.
        PrefsUtil.putInt(context, "bach_current_count", ConfigManager.getInstance().getRuleConf(11).getMaxCount());
        loader.loadBachAd(scene);

        // Interval: a load of another slot stamped the shared key a moment ago.
        PrefsUtil.putLong(context, "last_time_request_outside_interval", System.currentTimeMillis());
        loader.loadWifiAd(scene);
        // Zeroed at once, because the same key is also the interval stamp of apmo, bach, uLock and
        // home, per SlotLoadTest's table.
        PrefsUtil.putLong(context, "last_time_request_outside_interval", 0);

        // No ad id.
        Map<Integer, String> adIds = configMap("adIds");
        String uLockAdId = adIds.put(5, "");
        try {
            loader.loadULockAd(scene);
        } finally {
            adIds.put(5, uLockAdId);
        }

        // Busy: a second request while the first is in flight.
        loader.loadCycleAd(scene);
        // Cycle's expected reports are 1/0 then 1/1: this second request is turned away while the
        // first is still waiting out its delay, and the first one's started report comes only when
        // that delayed load begins.
        loader.loadCycleAd(scene);

        Recorder.advance(5000);
        assertEquals(List.of("1/0"), Recorder.reports("apmo"));
        assertEquals(List.of("1/0", "1/0"), Recorder.reports("home"));
        assertEquals(List.of("1/0"), Recorder.reports("bach"));
        assertEquals(List.of("1/0"), Recorder.reports("wifi"));
        assertEquals(List.of("1/0"), Recorder.reports("uLock"));
        assertEquals(List.of("1/0", "1/1"), Recorder.reports("cycle"));
        // Cycle's load is the only one started here, so the scene heard exactly one loaded.
        assertEquals(List.of("loaded"), scene.calls);
    }

    @Test
    public void capsAreDailyAndZeroMeansNone() {
        // A count that reached the cap on an earlier day no longer blocks today's first request.
        int apmoMaxCount = ConfigManager.getInstance().getRuleConf(12).getMaxCount();
        // The day is moved back only after the getRuleConf call above, whose own reset would
        // otherwise clear the count written next; the load's getRuleConf then sees the old day and
        // zeroes the count.
        PrefsUtil.putInt(context, "count_day", 20000101);
        PrefsUtil.putInt(context, "apmo_current_count", apmoMaxCount);
        loader.loadApmoAd(scene);
        // fBall's rule has no cap.
        PrefsUtil.putInt(context, "fball_current_count", 1000);
        loader.loadFBallAd(scene);

        Recorder.advance(3000);
        assertEquals(List.of("1/1"), Recorder.reports("apmo"));
        assertEquals(List.of("1/1"), Recorder.reports("fBall"));
        // 1, not the cap plus one: the reset zeroed the count and the loaded ad added one.
        assertEquals(1, PrefsUtil.getInt(context, "apmo_current_count", 0));
        assertEquals(today(), PrefsUtil.getInt(context, "count_day", 0));
    }

    @Test
    public void noFillIsPassedOnAndNeitherCountedNorStamped() {
        String adId = ConfigManager.getInstance().getAdId(12);
        // NetworkAd keeps no-fill ids in a static set, so the finally restores fill for later
        // tests.
        NetworkAd.setNoFill(adId, true);
        try {
            loader.loadApmoAd(scene);
            Recorder.advance(3000);
        } finally {
            NetworkAd.setNoFill(adId, false);
        }
        assertEquals(List.of("failed no fill for " + adId), scene.calls);
        assertEquals(0, PrefsUtil.getInt(context, "apmo_current_count", 0));
        assertEquals(0, PrefsUtil.getLong(context, "last_time_request_outside_interval", 0));

        // The busy flag is clear, so the slot can try again at once.
        loader.loadApmoAd(scene);
        Recorder.advance(3000);
        // Two 1/1 reports: the failed load was still started, and the retry passes the busy,
        // interval and cap gates.
        assertEquals(List.of("1/1", "1/1"), Recorder.reports("apmo"));
    }

    @Test
    public void releasedCycleAdReportsNothingMore() {
        loader.loadCycleAd(scene);
        Recorder.advance(2000);
        loader.release();
        // Once the loader is released, a view of the loaded cycle ad must not reach the scene as
        // shown.
        NetworkAd.view(ConfigManager.getInstance().getCycleAdId());
        assertEquals(List.of("loaded"), scene.calls);
    }

    @Test
    public void busyFlagClearsAMinuteAfterARequestThatNeverAnswers() {
        loader.loadNofiAd(scene);
        // The background thread runs on for a minute while the network's answer never arrives.
        Looper executorLooper = null;
        // Only this background looper is idled, so the network's answer, posted to the main
        // looper, never runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if (looper.getThread().getName().equals("ThreadManager")) {
                executorLooper = looper;
            }
        }
        // At 59 s the first request's busy flag still holds, so the second is turned away (1/0);
        // one more second makes the minute and the third starts (1/1).
        shadowOf(executorLooper).idleFor(Duration.ofSeconds(59));
        loader.loadNofiAd(scene);
        shadowOf(executorLooper).idleFor(Duration.ofSeconds(1));
        loader.loadNofiAd(scene);
        shadowOf(executorLooper).idle();
        assertEquals(List.of("1/1", "1/0", "1/1"), Recorder.reports("nofi"));
        // Empty because the main looper, where NetworkAd answers, is not run before this check.
        assertEquals(List.of(), scene.calls);
    }

    @Test
    public void uLockSendsRequestAndShowEvents() {
        loader.loadULockAd(scene);
        Recorder.advance(2000);
        NetworkAd.view(ConfigManager.getInstance().getAdId(5));

        List<String> events = new ArrayList<>();
        // Drops the stats reports, so only the loader's other events remain: a pair when the load
        // is asked for and a pair when the ad is viewed; each {} entry is an onSimpleEvent call,
        // which Analytics records with an empty map.
        for (Analytics.Event event : Analytics.sentEvents()) {
            if (!StatsReporter.EVENT_ID.equals(event.id)) {
                events.add(event.id + " " + event.values);
            }
        }
        assertEquals(List.of("um_ad_event {um_ad_slot_req=um_ad_slot_req}", "um_ad_slot_req {}",
                "um_ad_event {um_ad_slot_show=um_ad_slot_show}", "um_ad_slot_show {}"), events);
        assertEquals(List.of("loaded", "shown"), scene.calls);
    }
}
