/*
 * Creates the SQLite store at schema version 1 and offers small write helpers over its tables. The
 * first writableDatabase access runs onCreate for a new file and then onOpen, which sets the flag
 * that checkOpened tests. The transaction methods call straight through to the writable database,
 * so each beginTransaction must be matched by an endTransaction on the same thread.
 */
package analytics

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

/**
 * The measurement store. upload_headers holds a JSON object of header names and values.
 */
class MeasurementDatabase(@JvmField val context: MeasurementContext) : SQLiteOpenHelper(context.appContext, NAME, null, 1) {
    /**
     * Volatile so that a check on another thread sees the value set by onOpen.
     */
    @Volatile private var opened = false

    /**
     * Runs only for a file with no schema yet, and each SCHEMA statement creates one table.
     */
    override fun onCreate(db: SQLiteDatabase) {
        for (statement in SCHEMA) {
            db.execSQL(statement)
        }
    }

    /**
     * The schema is at version 1, so there is nothing to migrate.
     */
    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    override fun onOpen(db: SQLiteDatabase) {
        opened = true
    }

    /** Throws off the worker thread. */
    fun checkOnWorkerThread() = context.scheduler.checkOnThread()

    /** Throws until the database has been opened. */
    fun checkOpened() = check(opened) { "Database not opened" }

    fun beginTransaction() = writableDatabase.beginTransaction()

    fun setTransactionSuccessful() = writableDatabase.setTransactionSuccessful()

    fun endTransaction() = writableDatabase.endTransaction()

    fun insertTriggerUri(appId: String, uri: String, source: Int, timestamp: Long, extra: String?) {
        val values = ContentValues()
        values.put("app_id", appId)
        values.put("uri", uri)
        values.put("source", source)
        values.put("timestamp", timestamp)
        values.put("extra", extra)
        // Throws SQLException when the insert fails rather than returning -1.
        writableDatabase.insertOrThrow("trigger_uris", null, values)
    }

    /**
     * Only builds the object from values the caller already read, and touches no table.
     */
    fun createQueuedBatch(
        rowId: Long, appId: String, payload: ByteArray?, uploadUri: String?, headers: String?, uploadType: Int,
        retryCount: Int, creationTimestamp: Long, associatedRowId: Long, lastUploadTimestamp: Long
    ) = QueuedBatch(
        rowId, appId, payload, uploadUri, headers, uploadType, retryCount,
        creationTimestamp, associatedRowId, lastUploadTimestamp
    )

    /** Deletes the queued batch. */
    fun deleteQueuedBatch(rowId: Long) {
        // rowid is SQLite's implicit row key, so this removes at most one row, and none if the id
        // is gone.
        writableDatabase.delete("upload_queue", "rowid=?", arrayOf(rowId.toString()))
    }

    /** Raises the queued batch's retry count by one. */
    fun increaseRetryCount(rowId: Long) {
        // The increment is done in SQL, so it starts from the stored value, e.g. 2 becomes 3.
        writableDatabase.execSQL("UPDATE upload_queue SET retry_count = retry_count + 1 WHERE rowid = ?", arrayOf(rowId))
    }

    companion object {
        const val NAME = "measurement.db"

        /**
         * upload_queue has no declared key, and its rows are addressed by rowid. The primary keys
         * on user_properties, conditional_properties and apps are what the replace and upsert
         * writes match on.
         */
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
