/*
 * One object serves as the listener of both slot and native loads and writes each callback into
 * calls as a short string that is the same for SlotAd and NativeAd, so both kinds are checked
 * against the same lists. The static helpers are shared by the test classes: advance steps
 * Robolectric's clock and loopers, and reports reads back the stats events that Analytics has
 * kept.
 */
package com.solravia.scene;

import android.os.Looper;

import com.solravia.ads.NativeAd;
import com.solravia.ads.SlotAd;
import com.solravia.stats.StatsReporter;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import analytics.sdk.Analytics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

import static org.robolectric.Shadows.shadowOf;

/**
 * A scene's listener for the tests: it writes down each callback that reaches it, and the helpers
 * beside it move the app's clock and read what the loads reported.
 */
class Recorder implements AdSlotLoader.AdListener, AdSlotLoader.NativeAdListener {

    /**
     * One list per Recorder, unlike the events kept by Analytics, which outlive each test.
     */
    final List<String> calls = new ArrayList<>();

    @Override
    public void onFailed(SlotAd ad, String msg) {
        calls.add("failed " + msg);
    }

    @Override
    public void onLoaded(SlotAd ad) {
        calls.add("loaded");
    }

    @Override
    public void onShown(SlotAd ad) {
        calls.add("shown");
    }

    @Override
    public void onClicked(SlotAd ad) {
        calls.add("clicked");
    }

    @Override
    public void onClosed(SlotAd ad) {
        calls.add("closed");
    }

    @Override
    public void onFailed(NativeAd ad, String msg) {
        calls.add("failed " + msg);
    }

    @Override
    public void onLoaded(NativeAd ad) {
        calls.add("loaded");
    }

    @Override
    public void onShown(NativeAd ad) {
        calls.add("shown");
    }

    @Override
    public void onClicked(NativeAd ad) {
        calls.add("clicked");
    }

    /** Moves the clock in steps of 100 ms, running what falls due on the background and main threads. */
    static void advance(long millis) {
        // Idles before checking the total, so tasks due at the end still run: advance(0) only runs
        // what is already due, and advance(250) idles at 0, 100, 200 and 300 ms, moving the clock
        // 300 ms.
        for (long passed = 0; ; passed += 100) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Idling every looper at each step runs tasks in the order they fall due instead
                // of all at the end.
                shadowOf(looper).idle();
            }
            if (passed >= millis) {
                return;
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(100));
        }
    }

    /** The stats reports of one slot, oldest first, as "requested/started". */
    static List<String> reports(String slot) {
        List<String> reports = new ArrayList<>();
        for (Analytics.Event event : Analytics.sentEvents()) {
            if (StatsReporter.EVENT_ID.equals(event.id) && slot.equals(event.values.get("slot"))) {
                reports.add(event.values.get("requested") + "/" + event.values.get("started"));
            }
        }
        return reports;
    }
}
