package ees

import com.google.android.gms.internal.measurement.b_2

/**
 * What an evaluation gives: the event before and after editing, and the events it created.
 */
class EvaluationResult {
    @JvmField var original: b_2? = null
    @JvmField var current: b_2? = null
    @JvmField val createdEvents = ArrayList<b_2>()
}
