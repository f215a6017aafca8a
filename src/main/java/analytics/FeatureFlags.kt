/*
 * Names the feature flags that ConfigStore.isEnabled looks up.
 */
package analytics

object FeatureFlags {
    const val TRIGGER_URI_QUEUE = "trigger_uri_queue"
}
