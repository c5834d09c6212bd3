/*
 * Unlike NativeAd, it keeps the NetworkAd of its load in a field, so release can destroy it, and
 * it forwards the network's close as onClosed. release acts only after a load: before one, or a
 * second time, the null check makes it do nothing.
 */
package com.solravia.ads;

import android.content.Context;

import adnetwork.sdk.NetworkAd;

/**
 * A full-slot ad. It asks the ad network for an ad of one ad unit id and passes each of the
 * network's answers to its listener, with itself as the ad.
 */
public class SlotAd {

    public interface LoadListener {
        void onLoaded(SlotAd ad);

        void onFailed(SlotAd ad, String msg);

        void onShown(SlotAd ad);

        void onClicked(SlotAd ad);

        void onClosed(SlotAd ad);
    }

    /**
     * Holds only the newest load's ad: a second load replaces the reference without destroying the
     * first, so release reaches only the newest.
     */
    private NetworkAd networkAd;

    // The network's SDK takes no context here.
    public void load(Context context, String adId, final LoadListener listener) {
        networkAd = new NetworkAd(adId);
        networkAd.load(new NetworkAd.Listener() {
            @Override
            public void onAdLoaded() {
                listener.onLoaded(SlotAd.this);
            }

            @Override
            public void onAdFailed(String message) {
                listener.onFailed(SlotAd.this, message);
            }

            @Override
            public void onAdShown() {
                listener.onShown(SlotAd.this);
            }

            @Override
            public void onAdClicked() {
                listener.onClicked(SlotAd.this);
            }

            @Override
            public void onAdClosed() {
                listener.onClosed(SlotAd.this);
            }
        });
    }

    // Destroys the network's ad, so that it reports nothing more.
    public void release() {
        if (null != networkAd) {
            networkAd.destroy();
            // Clearing the field is what makes a repeated release a no-op rather than a second
            // destroy of the same ad.
            networkAd = null;
        }
    }
}
