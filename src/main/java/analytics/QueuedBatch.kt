package analytics

import android.net.Uri

/**
 * A row of upload_queue, as the upload-status job reads it.
 */
@Suppress("UNUSED_PARAMETER")
class QueuedBatch(
    rowId: Long,
    appId: String,
    payload: ByteArray?,
    uploadUri: String?,
    headers: String?,
    uploadType: Int,
    retryCount: Int,
    creationTimestamp: Long,
    associatedRowId: Long,
    lastUploadTimestamp: Long
) {
    /**
     * The server that the batch goes to.
     */
    @JvmField val destination: String? = Uri.parse(uploadUri ?: "").authority
}
