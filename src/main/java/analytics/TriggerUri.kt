package analytics

class TriggerUri(@JvmField val uri: String, @JvmField val source: Int, @JvmField val timestamp: Long, @JvmField val extra: String?)

/**
 * Trigger URIs queued for later, by app id, in the order given.
 */
class TriggerUriQueue {
    @JvmField val entries = ArrayList<Pair<String, TriggerUri>>()

    fun add(timestamp: Long, appId: String, uri: String, source: Int) {
        entries.add(appId to TriggerUri(uri, source, timestamp, null))
    }
}
