/*
 * Keeps no field: each load builds a fresh NetworkAd that only its adapter refers to, so two loads
 * on one NativeAd run on their own and both report this same NativeAd, and nothing is kept here to
 * destroy later.
 */
package com.solravia.ads;

import adnetwork.sdk.NetworkAd;

/**
 * A native ad. It asks the ad network for an ad of one ad unit id and passes each of the
 * network's answers to its listener, with itself as the ad. A native ad has no close.
 */
public class NativeAd {

    public interface LoadListener {
        void onLoaded(NativeAd ad);

        void onFailed(NativeAd ad, String msg);

        void onShown(NativeAd ad);

        void onClicked(NativeAd ad);
    }

    public void load(String adId, final LoadListener listener) {
        new NetworkAd(adId).load(new NetworkAd.Listener() {
            @Override
            public void onAdLoaded() {
                listener.onLoaded(NativeAd.this);
            }

            @Override
            public void onAdFailed(String message) {
                listener.onFailed(NativeAd.this, message);
            }

            @Override
            public void onAdShown() {
                listener.onShown(NativeAd.this);
            }

            @Override
            public void onAdClicked() {
                listener.onClicked(NativeAd.this);
            }

            // NetworkAd.Listener requires this method; it stays empty because LoadListener has no
            // close to forward to, so a close from the network goes nowhere.
            @Override
            public void onAdClosed() {
            }
        });
    }
}
