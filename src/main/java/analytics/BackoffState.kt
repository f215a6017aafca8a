package analytics

/**
 * Backoff of a destination after failed uploads: the delay doubles with each attempt, up to
 * [MAX_DELAY].
 */
class BackoffState(private val worker: MeasurementWorker) {
    @JvmField var attempts = 1
    @JvmField var nextRetryTime = computeNextRetryTime()

    fun computeNextRetryTime() =
        worker.getClock().millis() + minOf(BASE_DELAY shl minOf(attempts - 1, 20), MAX_DELAY)

    companion object {
        const val BASE_DELAY = 5_000L
        const val MAX_DELAY = 3_600_000L
    }
}
