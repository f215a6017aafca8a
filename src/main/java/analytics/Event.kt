/*
 * Holds a recorded event: name, parameter bundle, origin and two timestamps.
 */
package analytics

import android.os.Bundle

class Event(
    @JvmField val name: String,
    @JvmField val params: EventParams,
    @JvmField val origin: String?,
    @JvmField val timestamp: Long,
    @JvmField val sourceTime: Long
) {
    override fun toString() = "Event{name=$name, origin=$origin, params=${params.bundle}}"
}

class EventParams(@JvmField val bundle: Bundle) {

    /**
     * Returns a separate Bundle with the same entries, so changing it leaves params as it was.
     */
    fun copyBundle() = Bundle(bundle)
}
