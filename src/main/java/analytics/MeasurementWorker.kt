/*
 * Does the service-side measurement steps against one MeasurementDatabase. Events and properties
 * become rows, app metadata is upserted and an app's queued batches are posted over HTTP. The
 * database opens lazily in ensureInitialized, and ensureStarted throws until that has run. A
 * property write replaces the row with the same app id and name, and a clear deletes it.
 */
package analytics

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.text.TextUtils
import org.json.JSONObject
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.time.Clock

/**
 * Does the measurement work on the service's side: stores events, properties and trigger URIs and
 * uploads queued batches.
 */
class MeasurementWorker(@JvmField val context: MeasurementContext) {
    @JvmField val database = MeasurementDatabase(context)
    @JvmField val configStore = ConfigStore()
    @JvmField val eventConverter = EventConverter()
    @JvmField val backoffByDestination = HashMap<String?, BackoffState>()
    @JvmField val triggerUriQueue = TriggerUriQueue()
    private val clock = Clock.systemUTC()
    @Volatile private var initialized = false

    fun getLogger() = context.logger

    fun getClock(): Clock = clock

    fun getScheduler() = context.scheduler

    fun getConfig() = configStore

    /** Opens the database on first use. */
    fun ensureInitialized() {
        // Touching writableDatabase creates or opens the file and runs onCreate on first use. The
        // flag is set only after that returns, so an open that throws is tried again on the next
        // call.
        if (!initialized) {
            database.writableDatabase
            initialized = true
        }
    }

    fun ensureStarted() = check(initialized) { "Worker not initialized" }

    fun processEvent(event: Event, metadata: AppMetadata) = processEventForApp(event, metadata.appId)

    fun processEventForApp(event: Event?, appId: String?) {
        val values = ContentValues()
        values.put("app_id", appId)
        values.put("name", event!!.name)
        // The parameters are stored as the JSON text of the bundle's map.
        values.put("params", JSONObject(EventConverter.toParameterMap(event.params.bundle, false)).toString())
        values.put("origin", event.origin)
        values.put("timestamp", event.timestamp)
        // Throws on a failed insert, for example a null appId against the NOT NULL app_id column.
        database.writableDatabase.insertOrThrow("events", null, values)
    }

    fun setUserProperty(property: UserProperty, metadata: AppMetadata?) =
        storeProperty("user_properties", metadata!!.appId, property)

    fun clearUserProperty(name: String, metadata: AppMetadata?) =
        deleteProperty("user_properties", metadata!!.appId, name)

    fun setConditionalProperty(property: ConditionalProperty, metadata: AppMetadata?) =
        storeProperty("conditional_properties", metadata!!.appId, property.property)

    fun clearConditionalProperty(property: ConditionalProperty, metadata: AppMetadata?) =
        deleteProperty("conditional_properties", metadata!!.appId, property.property.name)

    private fun storeProperty(table: String, appId: String, property: UserProperty) {
        val values = ContentValues()
        values.put("app_id", appId)
        values.put("name", property.name)
        values.put("value", property.getValue().toString())
        // CONFLICT_REPLACE overwrites an earlier value, since (app_id, name) is the primary key.
        database.writableDatabase.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE)
    }

    private fun deleteProperty(table: String, appId: String, name: String) {
        // Deletes by the same (app_id, name) key, and a missing row is not an error.
        database.writableDatabase.delete(table, "app_id=? AND name=?", arrayOf(appId, name))
    }

    /** Stores the app's key and measurement setting, keeping the rest of its row. */
    fun refreshApp(metadata: AppMetadata) {
        // A new app gets a row whose app_instance_id stays NULL until getAppInstanceId fills it.
        // An existing row keeps its instance id. measurement_enabled is stored as 1 or 0.
        database.writableDatabase.execSQL(
            "INSERT INTO apps (app_id, app_key, measurement_enabled) VALUES (?, ?, ?) ON CONFLICT (app_id) " +
                "DO UPDATE SET app_key = excluded.app_key, measurement_enabled = excluded.measurement_enabled",
            arrayOf<Any?>(metadata.appId, metadata.appKey, if (metadata.measurementEnabled) 1 else 0)
        )
    }

    /**
     * Posts the app's queued batches of upload_type 1; a 2xx answer deletes a batch, anything else
     * raises its retry count.
     */
    fun uploadPending(appId: String?) {
        // Ordered by rowid, so batches are tried in insertion order.
        val rows = database.writableDatabase.query(
            "upload_queue", arrayOf("rowid", "upload_uri", "upload_headers", "measurement_batch"),
            "app_id=? AND upload_type=1", arrayOf(appId), null, null, "rowid"
        )
        rows.use {
            while (it.moveToNext()) {
                val rowId = it.getLong(0)
                val uploaded = try {
                    // Any 2xx code counts as uploaded: 204 deletes the row, while 503 raises
                    // retry_count.
                    post(it.getString(1), it.getString(2), it.getBlob(3)) in 200..299
                } catch (e: IOException) {
                    getLogger().warning.logWithValues(appId, e, "Upload failed. appId, exception")
                    false
                }
                if (uploaded) database.deleteQueuedBatch(rowId) else database.increaseRetryCount(rowId)
            }
        }
    }

    /**
     * Returns the HTTP status code, and each name in the headers JSON object becomes a request
     * property.
     */
    private fun post(uri: String, headers: String?, body: ByteArray?): Int {
        val connection = URL(uri).openConnection() as HttpURLConnection
        try {
            connection.requestMethod = "POST"
            connection.doOutput = true
            if (headers != null) {
                val names = JSONObject(headers)
                for (name in names.keys()) {
                    connection.setRequestProperty(name, names.getString(name))
                }
            }
            // A null body is sent as an empty one.
            connection.outputStream.use { stream -> stream.write(body ?: ByteArray(0)) }
            return connection.responseCode
        } finally {
            // Runs after the response code is read or after an error, and releases the connection.
            connection.disconnect()
        }
    }

    companion object {

        fun ensureComponent(component: Any?) = MeasurementContext.requireReady(component)

        /**
         * True when appKey is neither null nor empty.
         */
        fun hasAppIdentifier(metadata: AppMetadata) = !TextUtils.isEmpty(metadata.appKey)
    }
}
