/*
 * Stand-in for the ad network's SDK, which is an outside service and not rebuilt here. It has only
 * the calls that SlotAd and NativeAd make. A load is answered later, on the main thread, as the
 * SDK does after its round trip: any ad unit id is filled, except one that a test's own call has
 * marked as having no fill. Shown, clicked and closed come only when a test's own call acts out a
 * person viewing, clicking or closing a loaded ad.
 */
package adnetwork.sdk;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class NetworkAd {

    /** How long the round trip of a load takes, in milliseconds. */
    public static final long ROUND_TRIP_MS = 500;

    public interface Listener {
        void onAdLoaded();

        void onAdFailed(String message);

        void onAdShown();

        void onAdClicked();

        void onAdClosed();
    }

    private static final Set<String> NO_FILL = new HashSet<String>();
    // The last ad loaded for each ad unit id, while it is not destroyed. Touched on the main thread.
    private static final Map<String, NetworkAd> LOADED = new HashMap<String, NetworkAd>();

    private final String adUnitId;
    private volatile Listener listener;

    public NetworkAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load(Listener adListener) {
        listener = adListener;
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Listener current = listener;
                if (null == current) {
                    return;
                }
                boolean noFill;
                synchronized (NO_FILL) {
                    noFill = NO_FILL.contains(adUnitId);
                }
                if (noFill) {
                    current.onAdFailed("no fill for " + adUnitId);
                } else {
                    LOADED.put(adUnitId, NetworkAd.this);
                    current.onAdLoaded();
                }
            }
        }, ROUND_TRIP_MS);
    }

    /** A destroyed ad reports nothing more. */
    public void destroy() {
        listener = null;
        LOADED.remove(adUnitId, this);
    }

    /** A test's own call: the network has no ad for this id until the call is made again with false. */
    public static void setNoFill(String adUnitId, boolean noFill) {
        synchronized (NO_FILL) {
            if (noFill) {
                NO_FILL.add(adUnitId);
            } else {
                NO_FILL.remove(adUnitId);
            }
        }
    }

    /** A test's own call: a person views the loaded ad of this id. */
    public static void view(String adUnitId) {
        Listener current = loadedListener(adUnitId);
        if (null != current) {
            current.onAdShown();
        }
    }

    /** A test's own call: a person clicks the loaded ad of this id. */
    public static void click(String adUnitId) {
        Listener current = loadedListener(adUnitId);
        if (null != current) {
            current.onAdClicked();
        }
    }

    /** A test's own call: a person closes the loaded ad of this id. */
    public static void close(String adUnitId) {
        Listener current = loadedListener(adUnitId);
        if (null != current) {
            current.onAdClosed();
        }
    }

    private static Listener loadedListener(String adUnitId) {
        NetworkAd ad = LOADED.get(adUnitId);
        return null == ad ? null : ad.listener;
    }
}
