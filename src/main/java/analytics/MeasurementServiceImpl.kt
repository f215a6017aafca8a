/*
 * Serves client calls against the worker's database: it reads or creates the app instance id,
 * stores diagnostic signals and posts upload-status updates to the worker thread.
 */
package analytics

import app.tasks.TaskRunner
import java.util.UUID

/**
 * The measurement service: clients reach its [worker] through the [MeasurementService] calls.
 */
class MeasurementServiceImpl(@JvmField val worker: MeasurementWorker) : MeasurementService {

    /** The app's instance id, made once when the app has none. */
    override fun getAppInstanceId(metadata: AppMetadata?): String? {
        val appId = metadata!!.appId
        val database = worker.database.writableDatabase
        // A row whose id is NULL falls through, so an apps row made by refreshApp still gets an
        // id.
        database.rawQuery("SELECT app_instance_id FROM apps WHERE app_id = ?", arrayOf(appId)).use {
            if (it.moveToFirst() && !it.isNull(0)) {
                return it.getString(0)
            }
        }
        // A random UUID with the dashes removed, 32 hex characters.
        val appInstanceId = UUID.randomUUID().toString().replace("-", "")
        // An existing row keeps its app_key and measurement_enabled, and only the id is filled in.
        database.execSQL(
            "INSERT INTO apps (app_id, app_instance_id) VALUES (?, ?) ON CONFLICT (app_id) " +
                "DO UPDATE SET app_instance_id = excluded.app_instance_id",
            arrayOf(appId, appInstanceId)
        )
        return appInstanceId
    }

    override fun recordDiagnosticSignals(metadata: AppMetadata?, signals: List<*>?) {
        val appId = metadata!!.appId
        val database = worker.database.writableDatabase
        // Writes one row per element, using the element's toString.
        for (signal in signals!!) {
            database.execSQL("INSERT INTO diagnostic_signals (app_id, signal) VALUES (?, ?)", arrayOf(appId, signal.toString()))
        }
    }

    override fun updateBatchUploadStatus(metadata: AppMetadata?, status: UploadStatus) {
        // Runs later on the worker thread, so this returns before the status is applied.
        worker.getScheduler().post(TaskRunner(this, metadata, status, 7, false))
    }
}
