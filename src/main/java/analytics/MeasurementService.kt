/*
 * Declares the three calls a client makes on the measurement service, and each is declared to
 * throw RemoteException.
 */
package analytics

import android.os.RemoteException

/**
 * The measurement service as a client calls it.
 */
interface MeasurementService {
    @Throws(RemoteException::class)
    fun getAppInstanceId(metadata: AppMetadata?): String?

    @Throws(RemoteException::class)
    fun recordDiagnosticSignals(metadata: AppMetadata?, signals: List<*>?)

    @Throws(RemoteException::class)
    fun updateBatchUploadStatus(metadata: AppMetadata?, status: UploadStatus)
}
