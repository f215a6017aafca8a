package analytics

import com.google.android.gms.internal.measurement.m3_2

/**
 * The measurement configuration: the feature flags turned on, and the event-editing evaluator
 * loaded for each app id.
 */
class ConfigStore {
    @JvmField val evaluatorCache = EvaluatorCache()
    @JvmField val enabledFlags = HashSet<String>()

    fun isEnabled(appId: String?, flag: String) = flag in enabledFlags
}

class EvaluatorCache : HashMap<String, m3_2>() {

    fun lookup(appId: String) = get(appId)
}
