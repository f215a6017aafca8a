// Stand-in for the event-editing engine, which no registry serves and which would outgrow its one
// caller: it runs a program given as a Kotlin function instead of a loaded configuration.
package com.google.android.gms.internal.measurement

import ees.EvaluationResult

class m3_2(private val program: (b_2, EvaluationResult) -> Boolean) {
    @JvmField val c = EvaluationResult()

    /**
     * Evaluates the event: the program may replace c.current, add created events or throw A3_2,
     * and returns whether it applied.
     */
    @Throws(A3_2::class)
    fun a(event: b_2): Boolean {
        c.original = event
        c.current = event
        c.createdEvents.clear()
        return program(event, c)
    }
}
