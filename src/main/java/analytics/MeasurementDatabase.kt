package analytics

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The measurement store. upload_headers holds a JSON object of header names and values.
 */
class MeasurementDatabase(@JvmField val a_3: MeasurementContext) : SQLiteOpenHelper(a_3.appContext, NAME, null, 1) {
    @Volatile private var opened = false

    override fun onCreate(db: SQLiteDatabase) {
        for (statement in SCHEMA) {
            db.execSQL(statement)
        }
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun onOpen(db: SQLiteDatabase) {
        opened = true
    }

    /** Throws off the worker thread. */
    fun p() = a_3.scheduler.checkOnThread()

    /** Throws until the database has been opened. */
    fun r() = check(opened) { "Database not opened" }

    fun i0(): SQLiteDatabase = writableDatabase

    fun f0() = i0().beginTransaction()

    fun g0() = i0().setTransactionSuccessful()

    fun h0() = i0().endTransaction()

    fun a0(appId: String, uri: String, source: Int, timestamp: Long, extra: String?) {
        val values = ContentValues()
        values.put("app_id", appId)
        values.put("uri", uri)
        values.put("source", source)
        values.put("timestamp", timestamp)
        values.put("extra", extra)
        i0().insertOrThrow("trigger_uris", null, values)
    }

    fun R(
        rowId: Long, appId: String, payload: ByteArray?, uploadUri: String?, headers: String?, uploadType: Int,
        retryCount: Int, creationTimestamp: Long, associatedRowId: Long, lastUploadTimestamp: Long
    ) = QueuedBatch(
        rowId, appId, payload, uploadUri, headers, uploadType, retryCount,
        creationTimestamp, associatedRowId, lastUploadTimestamp
    )

    /** Deletes the queued batch. */
    fun B(rowId: Long) {
        i0().delete("upload_queue", "rowid=?", arrayOf(rowId.toString()))
    }

    /** Raises the queued batch's retry count by one. */
    fun F(rowId: Long) {
        i0().execSQL("UPDATE upload_queue SET retry_count = retry_count + 1 WHERE rowid = ?", arrayOf(rowId))
    }

    companion object {
        const val NAME = "measurement.db"

        private val SCHEMA = arrayOf(
            "CREATE TABLE events (app_id TEXT NOT NULL, name TEXT NOT NULL, params TEXT, origin TEXT, timestamp INTEGER)",
            "CREATE TABLE user_properties (app_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (app_id, name))",
            "CREATE TABLE conditional_properties (app_id TEXT NOT NULL, name TEXT NOT NULL, value TEXT, PRIMARY KEY (app_id, name))",
            "CREATE TABLE apps (app_id TEXT PRIMARY KEY, app_key TEXT, measurement_enabled INTEGER, app_instance_id TEXT)",
            "CREATE TABLE trigger_uris (app_id TEXT NOT NULL, uri TEXT NOT NULL, source INTEGER, timestamp INTEGER, extra TEXT)",
            "CREATE TABLE diagnostic_signals (app_id TEXT NOT NULL, signal TEXT)",
            "CREATE TABLE upload_queue (app_id TEXT NOT NULL, measurement_batch BLOB, upload_uri TEXT, upload_headers TEXT, " +
                "upload_type INTEGER, retry_count INTEGER NOT NULL DEFAULT 0, creation_timestamp INTEGER, " +
                "associated_row_id INTEGER, last_upload_timestamp INTEGER)"
        )
    }
}
