/*
 * Moves event data between Bundles, plain maps and the engine's event objects, reading Bundles
 * through their untyped key/value access.
 */
package analytics

import android.os.Bundle
import com.google.android.gms.internal.measurement.b_2

/**
 * Converts between the app's events and the event-editing engine's.
 */
class EventConverter {

    companion object {

        fun toParameterMap(bundle: Bundle, skipNulls: Boolean): Map<String, Any?> {
            val map = HashMap<String, Any?>()
            for (key in bundle.keySet()) {
                @Suppress("DEPRECATION")
                val value = bundle.get(key)
                // With skipNulls false a null value is still kept as a key, and processEventForApp
                // calls it that way.
                if (value != null || !skipNulls) {
                    map[key] = value
                }
            }
            return map
        }

        fun toEvent(event: b_2): Event {
            val bundle = Bundle()
            // Long and Double values keep their type, and every other value, null included, goes
            // in as a string or null.
            for ((key, value) in event.params) {
                when (value) {
                    is Long -> bundle.putLong(key, value)
                    is Double -> bundle.putDouble(key, value)
                    else -> bundle.putString(key, value?.toString())
                }
            }
            // The origin is always "app" and sourceTime is 0.
            return Event(event.a, EventParams(bundle), "app", event.timestamp, 0L)
        }
    }
}
