/*
 * Stand-in for the analytics service's SDK, which is an outside service and not rebuilt here. It
 * has only the calls that AnalyticsUtil makes. Each event it gets is kept, id and values, in the
 * order sent, and written to logcat, so that a run or a test can read what was sent.
 */
package analytics.sdk;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class Analytics {

    private static final String TAG = "analytics";

    /** One event as the app sent it. The values are empty for an event sent without any. */
    public static class Event {
        public final String id;
        public final Map<String, String> values;

        Event(String id, Map<String, String> values) {
            this.id = id;
            this.values = values;
        }
    }

    private static final List<Event> SENT = Collections.synchronizedList(new ArrayList<Event>());

    public static void onEvent(Context context, String eventId) {
        onEvent(context, eventId, Collections.<String, String>emptyMap());
    }

    public static void onEvent(Context context, String eventId, Map<String, String> values) {
        SENT.add(new Event(eventId, values));
        Log.i(TAG, eventId + " " + values);
    }

    /** The events sent so far, oldest first. */
    public static List<Event> sentEvents() {
        return SENT;
    }
}
