/*
 * Reports the upload status of a queued batch by its row id.
 */
package analytics

class UploadStatus(@JvmField val rowId: Long, @JvmField val status: Int, @JvmField val signalRowId: Long)
