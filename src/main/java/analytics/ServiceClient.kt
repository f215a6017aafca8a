package analytics

import android.os.SystemClock

/**
 * The app's side of the measurement service; [service] is null when there is none.
 */
class ServiceClient(
    @JvmField val host: MeasurementContext,
    @JvmField val service: MeasurementService?,
    private val remote: Boolean
) {
    @Volatile @JvmField var lastServiceUse = 0L

    fun markServiceUsed() {
        lastServiceUse = SystemClock.elapsedRealtime()
    }

    fun checkOnWorkerThread() = host.scheduler.checkOnThread()

    fun checkConnected() = check(service != null) { "Not connected to service" }

    fun usesRemoteService() = remote
}
