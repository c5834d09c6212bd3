/*
 * Gates and starts delayed ad loads for eight slots. Each slot is keyed by a numeric item id that
 * selects its rule config and ad id from ConfigManager. Every load method runs the same ordered
 * checks: rule present, persisted skip counter, persisted cap, time since the last success,
 * non-empty ad id, and no load already in flight. At the first failed check it reports a 0 result
 * to StatsReporter and returns. A call that passes sets the slot's busy flag, arms a one-minute
 * fallback reset through resetLoadingFlag, and posts the actual load to ThreadManager's executor
 * after the rule's delay, where callbacks are forwarded and a success stamps the slot's timestamp
 * and bumps its count.
 */
package com.solravia.scene;

import android.text.TextUtils;

import com.solravia.ads.NativeAd;
import com.solravia.ads.SlotAd;
import com.solravia.base.ContextHolder;
import com.solravia.bean.RuleConfBean;
import com.solravia.common.ConfigManager;
import com.solravia.stats.StatsReporter;
import com.solravia.util.AnalyticsUtil;
import com.solravia.util.LogUtil;
import com.solravia.util.PrefsUtil;
import com.solravia.util.ThreadManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Single shared instance whose busy flags and ad fields live for as long as the instance does. The
 * skip counters, caps and timestamps are read and written through PrefsUtil and ConfigManager
 * rather than held in fields, so they are shared by every caller.
 */
public class AdSlotLoader {

    /**
     * INSTANCE is created on the first getInstance call, when the JVM initialises this nested
     * class. Class initialisation runs once, so concurrent first calls still get the same object.
     */
    private static class SingletonHolder {
        private static final AdSlotLoader INSTANCE = new AdSlotLoader();
    }

    public static AdSlotLoader getInstance() {
        return SingletonHolder.INSTANCE;
    }

    /**
     * Receives SlotAd events. Every SlotAd slot method forwards all five callbacks unchanged and
     * accepts a null listener, in which case events are dropped but the slot's own bookkeeping
     * still runs.
     */
    public interface AdListener {
        void onFailed(SlotAd ad, String msg);

        void onLoaded(SlotAd ad);

        void onShown(SlotAd ad);

        void onClicked(SlotAd ad);

        void onClosed(SlotAd ad);
    }

    /**
     * Native counterpart of AdListener with no close callback, because NativeAd.LoadListener as
     * used here reports only failure, load, show and click.
     */
    public interface NativeAdListener {
        void onFailed(NativeAd ad, String msg);

        void onLoaded(NativeAd ad);

        void onShown(NativeAd ad);

        void onClicked(NativeAd ad);
    }


    /**
     * True from the moment a call passes every check until the load succeeds, fails, or the
     * one-minute timer from resetLoadingFlag(12) fires. While it is true, further calls are
     * rejected.
     */
    private boolean apmoLoading;
    /**
     * Most recent SlotAd created for this slot; it is replaced on each load and release() does not
     * touch it.
     */
    private SlotAd apmoAd;
    /**
     * Uses item id 12 for both the rule and the ad id. Order matters: the skip counter is checked
     * and bumped first, so a skipped call returns before the cap, interval or ad id are even
     * looked at.
     */
    public void loadApmoAd(final AdListener listener) {

        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(12);
        if (ruleConfBean == null) {
            StatsReporter.report("apmo", 1, 0);
            return;
        }

        // With skipCount 2 and a fresh counter of 0, the first call stores 1 and returns, the
        // second stores 2 and returns, and the third passes. Nothing here resets the counter, so
        // from then on every call passes this check.
        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "apmo_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "apmo_counter", counter + 1);
            StatsReporter.report("apmo", 1, 0);
            return;
        }

        // A maxCount of 0 disables the cap; otherwise, for example, maxCount 3 rejects every call
        // once apmo_current_count reaches 3. The count only grows through increaseCount in
        // onLoaded, so failed loads do not use up the cap.
        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "apmo_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("apmo", 1, 0);
            return;
        }

        // This timestamp key is shared with the bach, uLock, home and wifi slots, so a success in
        // any of them restarts the wait for all five. A missing timestamp reads as 0, so a slot
        // that has never succeeded passes for any realistic interval.
        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_outside_interval", 0l);
        // The interval is in seconds; getInterval() 30 gives a 30000 ms wait, and 0 disables the
        // wait.
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("apmo", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(12);
        // TextUtils.isEmpty treats null and "" alike, so a missing id rejects the call here.
        if (TextUtils.isEmpty(adId)) {
            StatsReporter.report("apmo", 1, 0);
            return;
        }

        if (apmoLoading) {
            StatsReporter.report("apmo", 1, 0);
            return;
        }
        // Set before posting, so a second call made during the delay or while loading is turned
        // away by the check above.
        apmoLoading = true;

        // Fallback that clears apmoLoading after 60 s even if no callback ever arrives. The timer
        // is not cancelled when the load finishes sooner, so it can also clear the flag of a later
        // call started within that minute.
        resetLoadingFlag(12);

        // Delay is in seconds and 0 posts the load with no wait. adId and the rule are captured
        // now, so config changes during the wait do not affect this load.
        int delay = ruleConfBean.getDelay();
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Overwritten on every run, so only the latest SlotAd stays reachable through the
                // field.
                apmoAd = new SlotAd();
                apmoAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {
                        // The listener runs before the flag is cleared and the timestamp stored.
                        // If it throws, the slot stays busy until the 60 s fallback, and this
                        // success is neither timed nor counted.
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        apmoLoading = false;

                        // Stamped on success only, so a failed load leaves the interval unchanged
                        // and the next call may retry at once.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_outside_interval", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("apmo_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        // A failure only frees the slot; no timestamp or count is written, so
                        // neither the interval nor the cap is charged.
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        apmoLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }
                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                // Reports 1 once the load has been issued, not when it succeeds; the outcome
                // arrives later through the listener.
                StatsReporter.report("apmo", 1, 1);

                LogUtil.log("load apmo");
            }
        }, delay * 1000);
    }

    /**
     * Busy flag for the bach slot, cleared by its callbacks or by resetLoadingFlag(11).
     */
    private boolean bachLoading;
    private SlotAd bachAd;
    /**
     * Same check chain as loadApmoAd, with item id 11 and bach_* preference keys. It shares
     * last_time_request_outside_interval with the apmo, uLock, home and wifi slots.
     */
    public void loadBachAd(final AdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(11);
        if (ruleConfBean == null) {
            StatsReporter.report("bach", 1, 0);
            return;
        }

        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "bach_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        // Bumps bach_counter until it reaches skipCount; the call that finds it equal passes.
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "bach_counter", counter + 1);
            StatsReporter.report("bach", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "bach_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        // maxCount 0 means no cap; bach_current_count grows only on successful loads.
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("bach", 1, 0);
            return;
        }

        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_outside_interval", 0l);
        // A recent success in any slot sharing this timestamp key also holds this slot back.
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("bach", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(11);
        if (TextUtils.isEmpty(adId)) {
            StatsReporter.report("bach", 1, 0);
            return;
        }

        if (bachLoading) {
            StatsReporter.report("bach", 1, 0);
            return;
        }
        bachLoading = true;

        // Arms the one-minute fallback for bachLoading, independent of the load's outcome.
        resetLoadingFlag(11);

        // Seconds before the load starts; the 60 s fallback counts from now, not from the start of
        // the load.
        int delay = ruleConfBean.getDelay();
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                bachAd = new SlotAd();
                bachAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        bachLoading = false;

                        // Restarts the shared wait for all five slots using this key, not just
                        // this one.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_outside_interval", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("bach_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        bachLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                // Counted as started even if SlotAd.load later fails.
                StatsReporter.report("bach", 1, 1);

                LogUtil.log("load bach");
            }
        }, delay * 1000);
    }

    /**
     * Busy flag for the cycle slot, cleared by its callbacks or by resetLoadingFlag(4).
     */
    private boolean cycleLoading;
    /**
     * The only ad field that release() acts on.
     */
    private SlotAd cycleAd;
    /**
     * Uses item id 4 for the rule, but takes its ad id from getCycleAdId rather than getAdId. The
     * id is read before the interval check, which here comes ahead of the empty-id check. It keeps
     * its own timestamp key, last_time_request_cycle, so other slots' successes do not affect its
     * interval.
     */
    public void loadCycleAd(final AdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(4);
        if (ruleConfBean == null) {
            StatsReporter.report("cycle", 1, 0);
            return;
        }

        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "cycle_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        // Same skip rule as the other slots, stored under cycle_counter.
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "cycle_counter", counter + 1);
            StatsReporter.report("cycle", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "cycle_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("cycle", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getCycleAdId();

        // Own timestamp, written only by this slot's onLoaded.
        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_cycle", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("cycle", 1, 0);
            return;
        }

        // Rejects a missing cycle ad id after the interval has passed, so an empty id is reported
        // the same way as a too-early call.
        if (TextUtils.isEmpty(adId)) {
            StatsReporter.report("cycle", 1, 0);
            return;
        }

        if (cycleLoading) {
            StatsReporter.report("cycle", 1, 0);
            return;
        }
        cycleLoading = true;

        // Fallback reset for cycleLoading after 60 s.
        resetLoadingFlag(4);

        int delay = ruleConfBean.getDelay();
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Assigning here means release() acts on the SlotAd from the latest run, even
                // while it is still loading.
                cycleAd = new SlotAd();
                cycleAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        cycleLoading = false;

                        // Stamps only this slot's interval; the other seven are unaffected.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_cycle", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("cycle_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        cycleLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }
                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                StatsReporter.report("cycle", 1, 1);

                LogUtil.log("load cycle");
            }
        }, delay * 1000);
    }

    /**
     * Releases only the current cycleAd. The other SlotAd fields and the NativeAd instances are
     * untouched, and calling this before any cycle load has run does nothing.
     */
    public void release() {
        if (null != cycleAd) {
            cycleAd.release();
        }
    }

    /**
     * Busy flag for the uLock slot, cleared by its callbacks or by resetLoadingFlag(5).
     */
    private boolean uLockLoading;
    private SlotAd uLockAd;
    /**
     * Uses item id 5 with one_* preference keys and the shared outside-interval timestamp. Unlike
     * apmo, bach and cycle, it also sends a request event to AnalyticsUtil once all checks pass,
     * and a show event when the ad is shown.
     */
    public void loadULockAd(final AdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(5);
        if (ruleConfBean == null) {
            StatsReporter.report("uLock", 1, 0);
            return;
        }

        // The skip counter key is one_counter, not a name derived from uLock, so keep the keys
        // paired when editing.
        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "one_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "one_counter", counter + 1);
            StatsReporter.report("uLock", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "one_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("uLock", 1, 0);
            return;
        }

        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_outside_interval", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("uLock", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(5);
        if (TextUtils.isEmpty(adId)) {
            StatsReporter.report("uLock", 1, 0);
            return;
        }

        if (uLockLoading) {
            StatsReporter.report("uLock", 1, 0);
            return;
        }
        uLockLoading = true;

        resetLoadingFlag(5);

        int delay = ruleConfBean.getDelay();
        // Sent when the load is scheduled, before the delay, so a request is counted even if the
        // load later fails.
        Map<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("um_ad_slot_req", "um_ad_slot_req");
        AnalyticsUtil.onEvent("um_ad_event", eventValues);
        // Both a keyed event under um_ad_event and a simple event with the same name are sent for
        // each request.
        AnalyticsUtil.onSimpleEvent("um_ad_slot_req");
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                uLockAd = new SlotAd();
                uLockAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        uLockLoading = false;

                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_outside_interval", System.currentTimeMillis());
                        // The cap count for this slot lives under one_current_count, matching the
                        // read above.
                        ConfigManager.getInstance().increaseCount("one_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        uLockLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                        // The show event is sent after the caller's onShown, once for each show
                        // callback.
                        Map<String, String> eventValues = new HashMap<String, String>();
                        eventValues.put("um_ad_slot_show", "um_ad_slot_show");
                        AnalyticsUtil.onEvent("um_ad_event", eventValues);
                        AnalyticsUtil.onSimpleEvent("um_ad_slot_show");
                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                // StatsReporter counts the issued load separately from the AnalyticsUtil request
                // event sent earlier.
                StatsReporter.report("uLock", 1, 1);

                LogUtil.log("load uLock");
            }
        }, delay * 1000);
    }


    /**
     * Busy flag for the home slot, cleared by its callbacks or by two separate 60 s timers.
     */
    private boolean homeLoading;
    private SlotAd homeAd;
    /**
     * Uses item id 6 with two_* preference keys and the shared outside-interval timestamp, and
     * sends the same request and show analytics events as loadULockAd.
     */
    public void loadHomeAd(final AdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(6);
        if (ruleConfBean == null) {
            StatsReporter.report("home", 1, 0);
            return;
        }

        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "two_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        if(counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "two_counter", counter + 1);
            StatsReporter.report("home", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "two_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        // The cap check reads two_current_count, which onLoaded increments.
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("home", 1, 0);
            return;
        }

        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_outside_interval", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("home", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(6);
        if(TextUtils.isEmpty(adId)) {
            StatsReporter.report("home", 1, 0);
            return;
        }

        if (homeLoading) {
            StatsReporter.report("home", 1, 0);
            return;
        }
        homeLoading = true;

        // Arms the shared fallback timer for homeLoading.
        resetLoadingFlag(6);

        // A second 60 s reset for homeLoading in addition to the one resetLoadingFlag(6) just
        // armed. Both clear the same flag at about the same time.
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeLoading = false;
            }
        }, 60 * 1000l);

        // Declared final, but the value is used only to compute the post delay below.
        final int delay = ruleConfBean.getDelay();

        Map<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("um_ad_slot_req", "um_ad_slot_req");
        AnalyticsUtil.onEvent("um_ad_event", eventValues);
        AnalyticsUtil.onSimpleEvent("um_ad_slot_req");
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                homeAd = new SlotAd();
                homeAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {

                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        homeLoading = false;

                        // Restarts the shared interval for apmo, bach, uLock, home and wifi.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_outside_interval", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("two_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        homeLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                        // Show analytics use the same event names as the uLock and wifi slots, so
                        // they are not told apart by slot.
                        Map<String, String> eventValues = new HashMap<String, String>();
                        eventValues.put("um_ad_slot_show", "um_ad_slot_show");
                        AnalyticsUtil.onEvent("um_ad_event", eventValues);
                        AnalyticsUtil.onSimpleEvent("um_ad_slot_show");
                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                StatsReporter.report("home", 1, 1);

                LogUtil.log("load home");
            }
        }, delay * 1000);
    }

    /**
     * Busy flag for the nofi slot; there is no ad field, because the NativeAd lives only in the
     * posted task and its callbacks.
     */
    private boolean nofiLoading;
    /**
     * Uses item id 10 and its own timestamp key, last_time_request_nofi. It loads a NativeAd,
     * whose load takes no Context, and reports to a NativeAdListener.
     */
    public void loadNofiAd(final NativeAdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(10);
        if (ruleConfBean == null) {
            StatsReporter.report("nofi", 1, 0);
            return;
        }

        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "nofi_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        // Skip counter stored under nofi_counter, bumped once per call until it reaches skipCount.
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "nofi_counter", counter + 1);
            StatsReporter.report("nofi", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "nofi_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("nofi", 1, 0);
            return;
        }

        // Own timestamp, so native loads of this slot are spaced independently of the SlotAd
        // slots.
        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_nofi", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("nofi", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(10);
        if(TextUtils.isEmpty(adId)) {
            StatsReporter.report("nofi", 1, 0);
            return;
        }

        if (nofiLoading) {
            StatsReporter.report("nofi", 1, 0);
            return;
        }
        nofiLoading = true;

        // Fallback reset for nofiLoading after 60 s.
        resetLoadingFlag(10);

        int delay = ruleConfBean.getDelay();
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // A new local NativeAd per run; nothing in this class keeps a reference to it
                // after the callbacks.
                NativeAd ad = new NativeAd();
                ad.load(adId, new NativeAd.LoadListener() {
                    @Override
                    public void onLoaded(NativeAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        nofiLoading = false;

                        // Stamped on success only; a failure lets the next call retry without
                        // waiting.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_nofi", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("nofi_current_count");
                    }

                    @Override
                    public void onFailed(NativeAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        nofiLoading = false;
                    }

                    @Override
                    public void onShown(NativeAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                    }

                    @Override
                    public void onClicked(NativeAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }
                });
                // Counted as started before any callback arrives.
                StatsReporter.report("nofi", 1, 1);
                LogUtil.log("load nofi");
            }
        }, delay * 1000);
    }

    /**
     * Busy flag for the fBall slot, cleared by its callbacks or by resetLoadingFlag(9).
     */
    private boolean fballLoading;
    /**
     * Uses item id 9 and its own timestamp key, last_time_request_fball. Stats are reported under
     * "fBall" while the preference keys use the lowercase fball_ prefix.
     */
    public void loadFBallAd(final NativeAdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(9);
        if (ruleConfBean == null) {
            StatsReporter.report("fBall", 1, 0);
            return;
        }

        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "fball_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        // Skip counter stored under fball_counter.
        if (counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "fball_counter", counter + 1);
            StatsReporter.report("fBall", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "fball_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        // Cap count read from fball_current_count, incremented on each successful native load.
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("fBall", 1, 0);
            return;
        }

        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_fball", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("fBall", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(9);
        if(TextUtils.isEmpty(adId)) {
            StatsReporter.report("fBall", 1, 0);
            return;
        }

        if (fballLoading) {
            StatsReporter.report("fBall", 1, 0);
            return;
        }
        fballLoading = true;

        // Fallback reset for fballLoading after 60 s.
        resetLoadingFlag(9);

        int delay = ruleConfBean.getDelay();
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Local NativeAd, as in loadNofiAd; it is not released by release().
                NativeAd ad = new NativeAd();
                ad.load(adId, new NativeAd.LoadListener() {
                    @Override
                    public void onLoaded(NativeAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        fballLoading = false;

                        // Stamps only this slot's own interval.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_fball", System.currentTimeMillis());
                        ConfigManager.getInstance().increaseCount("fball_current_count");
                    }

                    @Override
                    public void onFailed(NativeAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        fballLoading = false;
                    }

                    @Override
                    public void onShown(NativeAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                    }

                    @Override
                    public void onClicked(NativeAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }
                });
                StatsReporter.report("fBall", 1, 1);
                LogUtil.log("load fBall");
            }
        }, delay * 1000);
    }

    /**
     * Busy flag for the wifi slot, cleared by its callbacks or by resetLoadingFlag(8).
     */
    private boolean wifiLoading;
    private SlotAd wifiAd;
    /**
     * Uses item id 8 with three_* preference keys and the shared outside-interval timestamp. It
     * sends the same request and show analytics events as the uLock and home slots.
     */
    public void loadWifiAd(final AdListener listener) {
        final RuleConfBean ruleConfBean = ConfigManager.getInstance().getRuleConf(8);
        if (ruleConfBean == null) {
            StatsReporter.report("wifi", 1, 0);
            return;
        }

        // Skip counter key is three_counter; it must match the key written just below.
        int counter = PrefsUtil.getInt(ContextHolder.getContext(), "three_counter", 0);
        int skipCount = ruleConfBean.getSkipCount();
        if(counter < skipCount) {
            PrefsUtil.putInt(ContextHolder.getContext(), "three_counter", counter + 1);
            StatsReporter.report("wifi", 1, 0);
            return;
        }

        int currentCount = PrefsUtil.getInt(ContextHolder.getContext(), "three_current_count", 0);
        int maxCount = ruleConfBean.getMaxCount();
        if(0 != maxCount && currentCount >= maxCount) {
            StatsReporter.report("wifi", 1, 0);
            return;
        }

        // A success in apmo, bach, uLock or home also delays this slot, and a success here delays
        // them.
        long lastTime = PrefsUtil.getLong(ContextHolder.getContext(), "last_time_request_outside_interval", 0l);
        long intervalMillis = ruleConfBean.getInterval() * 1000;
        if (System.currentTimeMillis() - lastTime < intervalMillis) {
            StatsReporter.report("wifi", 1, 0);
            return;
        }

        final String adId = ConfigManager.getInstance().getAdId(8);
        if(TextUtils.isEmpty(adId)) {
            StatsReporter.report("wifi", 1, 0);
            return;
        }

        if (wifiLoading) {
            StatsReporter.report("wifi", 1, 0);
            return;
        }
        wifiLoading = true;

        // Fallback reset for wifiLoading after 60 s.
        resetLoadingFlag(8);

        int delay = ruleConfBean.getDelay();

        // Request event sent before the delay, once per call that passes all checks.
        Map<String, String> eventValues = new HashMap<String, String>();
        eventValues.put("um_ad_slot_req", "um_ad_slot_req");
        AnalyticsUtil.onEvent("um_ad_event", eventValues);
        AnalyticsUtil.onSimpleEvent("um_ad_slot_req");
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {

                wifiAd = new SlotAd();
                wifiAd.load(ContextHolder.getContext(), adId, new SlotAd.LoadListener() {
                    @Override
                    public void onLoaded(SlotAd ad) {
                        if (null != listener) {
                            listener.onLoaded(ad);
                        }

                        wifiLoading = false;

                        // Restarts the shared interval for all five slots that use this key.
                        PrefsUtil.putLong(ContextHolder.getContext(), "last_time_request_outside_interval", System.currentTimeMillis());
                        // Only successful loads advance three_current_count toward maxCount.
                        ConfigManager.getInstance().increaseCount("three_current_count");
                    }

                    @Override
                    public void onFailed(SlotAd ad, String msg) {
                        if (null != listener) {
                            listener.onFailed(ad, msg);
                        }

                        wifiLoading = false;
                    }

                    @Override
                    public void onShown(SlotAd ad) {
                        if (null != listener) {
                            listener.onShown(ad);
                        }

                        // Show event sent after forwarding to the caller's listener.
                        Map<String, String> eventValues = new HashMap<String, String>();
                        eventValues.put("um_ad_slot_show", "um_ad_slot_show");
                        AnalyticsUtil.onEvent("um_ad_event", eventValues);
                        AnalyticsUtil.onSimpleEvent("um_ad_slot_show");
                    }

                    @Override
                    public void onClicked(SlotAd ad) {
                        if (null != listener) {
                            listener.onClicked(ad);
                        }
                    }

                    @Override
                    public void onClosed(SlotAd ad) {
                        if (null != listener) {
                            listener.onClosed(ad);
                        }
                    }
                });

                // Counted as started whether or not the load later succeeds.
                StatsReporter.report("wifi", 1, 1);
                LogUtil.log("load wifi");
            }
        }, delay * 1000);
    }

    // Clears the slot's busy flag after one minute, in case its load never reports back.
    private void resetLoadingFlag(final int itemId) {
        // Posted on the same executor as the loads. The 60 s wait is fixed and independent of the
        // rule's delay, so a delay of 60 s or more lets the flag clear before the load has even
        // started.
        ThreadManager.getInstance().getExecutor().postDelayed(new Runnable() {
            @Override
            public void run() {
                // Maps each item id to its flag: 4 cycle, 5 uLock, 6 home, 8 wifi, 9 fBall, 10
                // nofi, 11 bach, 12 apmo. Any other id falls to default and clears nothing, so a
                // slot without a case here is freed only by its own callbacks.
                switch (itemId) {
                    case 4:
                        cycleLoading = false;
                        break;
                    case 6:
                        homeLoading = false;
                        break;
                    case 8:
                        wifiLoading = false;
                        break;
                    case 9:
                        fballLoading = false;
                        break;
                    case 10:
                        nofiLoading = false;
                        break;
                    case 5:
                        uLockLoading = false;
                        break;
                    case 11:
                        bachLoading = false;
                        break;
                    case 12:
                        apmoLoading = false;
                        break;
                    default:
                        break;
                }
            }
        }, 60 * 1000l);
    }

    private List<SlotAd> ads = new ArrayList<>();
}
