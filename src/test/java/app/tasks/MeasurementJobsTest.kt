/*
 * Drives TaskRunner's measurement jobs against a real service and checks the resulting database
 * rows. Covered are user and conditional properties, event storage with campaign renaming and
 * evaluator edits, trigger URI callbacks and storage, and upload outcomes with backoff.
 * ServiceFixture builds the context, worker, service and metadata. It also offers a row reader, a
 * blocking way to run work on the scheduler, and a way to queue upload batches, which the client
 * tests share as well.
 */
package app.tasks

import analytics.AppMetadata
import analytics.BackoffState
import analytics.ConditionalProperty
import analytics.Event
import analytics.EventParams
import analytics.FeatureFlags
import analytics.MeasurementContext
import analytics.MeasurementServiceImpl
import analytics.MeasurementWorker
import analytics.TriggerUri
import analytics.TriggerUrisCallback
import analytics.UploadStatus
import analytics.UserProperty
import android.os.Binder
import android.os.Bundle
import android.os.Parcel
import com.google.android.gms.internal.measurement.A3_2
import com.google.android.gms.internal.measurement.b_2
import com.google.android.gms.internal.measurement.m3_2
import com.sun.net.httpserver.HttpServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.net.InetSocketAddress
import java.util.concurrent.ExecutionException

/** A measurement service on the test's application, and the rows of its database. */
open class ServiceFixture {
    val context = MeasurementContext(RuntimeEnvironment.getApplication())
    val worker = MeasurementWorker(context)
    val service = MeasurementServiceImpl(worker)
    val metadata = AppMetadata("app", "key", true)

    fun rows(sql: String, vararg args: String): List<String> =
        worker.database.writableDatabase.rawQuery(sql, args).use { c ->
            generateSequence { if (c.moveToNext()) (0 until c.columnCount).joinToString("|") { c.getString(it) ?: "" } else null }.toList()
        }

    /**
     * Blocks until the posted task finishes. An exception thrown by the task reaches the caller
     * wrapped in ExecutionException, which the empty app id check relies on.
     */
    fun onWorker(task: Runnable) {
        context.scheduler.post(task).get()
    }

    /**
     * Returns the new rowid. The two-byte batch is the body size the upload test expects the
     * server to receive.
     */
    fun queueBatch(uri: String, uploadType: Int) = worker.database.writableDatabase.insert("upload_queue", null, android.content.ContentValues().apply {
        put("app_id", "app"); put("upload_uri", uri); put("upload_type", uploadType); put("measurement_batch", byteArrayOf(1, 2))
    })
}

@RunWith(RobolectricTestRunner::class)
class MeasurementJobsTest : ServiceFixture() {

    /**
     * Origin "app" and the first timestamp, 10, are what appear in stored rows, as in
     * "other|open|{\"n\":2}|app|10".
     */
    private fun event(name: String, params: Bundle = Bundle()) = Event(name, EventParams(params), "app", 10L, 20L)

    private fun logEvent(event: Event) = TaskRunner(event, metadata, service, 3, false).run()

    private fun storedNames() = rows("SELECT name FROM events ORDER BY rowid")

    @Test
    fun userPropertyIsStoredThenClearedByNull() {
        TaskRunner(UserProperty("color", "red"), metadata, service, 5, false).run()
        // The second value replaces the first rather than adding a row, and a null value deletes
        // the property.
        TaskRunner(UserProperty("color", "blue"), metadata, service, 5, false).run()
        assertEquals(listOf("app|color|blue"), rows("SELECT * FROM user_properties"))
        TaskRunner(UserProperty("color", null), metadata, service, 5, false).run()
        assertEquals(emptyList<String>(), rows("SELECT * FROM user_properties"))
    }

    @Test
    fun conditionalPropertyIsStoredThenClearedByNull() {
        TaskRunner(ConditionalProperty(UserProperty("tier", 3L)), metadata, service, 2, false).run()
        assertEquals(listOf("app|tier|3"), rows("SELECT * FROM conditional_properties"))
        TaskRunner(ConditionalProperty(UserProperty("tier", null)), metadata, service, 2, false).run()
        assertEquals(emptyList<String>(), rows("SELECT * FROM conditional_properties"))
    }

    @Test
    fun eventIsStoredForAppId() {
        TaskRunner(event("open", Bundle().apply { putLong("n", 2) }), "other", service, 4, false).run()
        assertEquals(listOf("other|open|{\"n\":2}|app|10"), rows("SELECT * FROM events"))
    }

    @Test
    fun referrerCampaignIsStoredAsCmpxWithoutEvaluator() {
        // With no evaluator, a "_cmp" event whose "_cis" is "referrer API" is stored as "_cmpx";
        // any other "_cis" keeps the name "_cmp".
        logEvent(event("_cmp", Bundle().apply { putString("_cis", "referrer API") }))
        logEvent(event("_cmp", Bundle().apply { putString("_cis", "other") }))
        assertEquals(listOf("_cmpx|{\"_cis\":\"referrer API\"}|app|10", "_cmp|{\"_cis\":\"other\"}|app|10"),
            rows("SELECT name, params, origin, timestamp FROM events"))
    }

    @Test
    fun evaluatorEditsAndCreatesEventsInOrder() {
        var evaluatedName = ""
        // The evaluator is found by app id. The program sees the logged "_e" under the name
        // "user_engagement". Its edited event must be stored before the created events, which keep
        // the order they were added in.
        worker.configStore.evaluatorCache["app"] = m3_2 { event, result ->
            evaluatedName = event.a
            result.current = event.copy(a = "edited")
            result.createdEvents.add(b_2("first", 1L, emptyMap()))
            result.createdEvents.add(b_2("second", 2L, emptyMap()))
            true
        }
        logEvent(event("_e"))
        assertEquals("user_engagement", evaluatedName)
        assertEquals(listOf("edited", "first", "second"), storedNames())
    }

    @Test
    fun unchangedFailedOrUnappliedEvaluationsStoreTheOriginal() {
        // Each case stores the original name. The first program returns true without replacing the
        // event, and its created event still follows. The second throws A3_2. The third returns
        // false.
        worker.configStore.evaluatorCache["app"] = m3_2 { _, result -> result.createdEvents.add(b_2("made", 1L, emptyMap())); true }
        logEvent(event("kept"))
        worker.configStore.evaluatorCache["app"] = m3_2 { _, _ -> throw A3_2("bad program") }
        logEvent(event("failed"))
        worker.configStore.evaluatorCache["app"] = m3_2 { _, result -> result.current = null; false }
        logEvent(event("unapplied"))
        assertEquals(listOf("kept", "made", "failed", "unapplied"), storedNames())
    }

    @Test
    fun triggerUriRequestGetsEmptyList() {
        val received = ArrayList<Int>()
        // Checks the callback's interface descriptor and records the first int of each
        // transaction. The test expects exactly one transaction, carrying 0.
        val binder = object : Binder() {
            override fun onTransact(code: Int, data: Parcel, reply: Parcel?, flags: Int): Boolean {
                data.enforceInterface(TriggerUrisCallback.DESCRIPTOR)
                received.add(data.readInt())
                return true
            }
        }
        TaskRunner(service, TriggerUrisCallback(binder), "app").run()
        assertEquals(listOf(0), received)
    }

    @Test
    fun successfulUploadDeletesRowAndSendsSignalBatch() {
        val bodies = ArrayList<Int>()
        // Port 0 lets the system pick a free port. The handler records each body's size and
        // answers 204 with no body.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { exchange ->
            bodies.add(exchange.requestBody.readBytes().size)
            exchange.sendResponseHeaders(204, -1)
            exchange.close()
        }
        server.start()
        try {
            val uri = "http://127.0.0.1:${server.address.port}/upload"
            val rowId = queueBatch(uri, 1)
            val signalRowId = queueBatch(uri, 4)
            // Backoff is keyed by host and port here, but by host alone for the https URI in the
            // failure test. This seeded entry must be gone after the upload.
            worker.backoffByDestination["127.0.0.1:${server.address.port}"] = BackoffState(worker)
            onWorker(TaskRunner(service, metadata, UploadStatus(rowId, 1, signalRowId), 7, false))
            assertEquals(emptyList<String>(), rows("SELECT rowid FROM upload_queue"))
            // Both queued rows are removed, while the server sees a single request of two bytes.
            assertEquals(listOf(2), bodies)
            assertTrue(worker.backoffByDestination.isEmpty())
        } finally {
            // Stops the server even when an assertion fails.
            server.stop(0)
        }
    }

    @Test
    fun failedUploadsBackOffAndRaiseRetryCount() {
        val rowId = queueBatch("https://collect.example/upload", 1)
        onWorker(TaskRunner(service, metadata, UploadStatus(rowId, 3, 0), 7, false))
        val first = worker.backoffByDestination["collect.example"]!!.nextRetryTime
        onWorker(TaskRunner(service, metadata, UploadStatus(rowId, 3, 0), 7, false))
        onWorker(TaskRunner(service, metadata, UploadStatus(rowId, 2, 0), 7, false))
        // The last report names a row id that is not queued. After all four reports the backoff
        // has two attempts and a later retry time than after the first, and the row's retry count
        // is 3.
        onWorker(TaskRunner(service, metadata, UploadStatus(rowId + 1, 1, 0), 7, false))
        val backoff = worker.backoffByDestination["collect.example"]!!
        assertEquals(2, backoff.attempts)
        assertTrue(backoff.nextRetryTime > first)
        assertEquals(listOf("3"), rows("SELECT retry_count FROM upload_queue"))
    }

    @Test
    fun triggerUrisAreStoredInOneTransaction() {
        val uris = listOf(TriggerUri("https://a.example", 1, 5L, "x"), TriggerUri("https://b.example", 2, 6L, null))
        onWorker(TaskRunner(service, metadata, uris, 8, false))
        assertEquals(listOf("app|https://a.example|1|5|x", "app|https://b.example|2|6|"), rows("SELECT * FROM trigger_uris"))
    }

    @Test
    fun triggerUrisAreQueuedDroppedOrRefusedByTheRules() {
        val uris = listOf(TriggerUri("https://a.example", 1, 5L, null))
        // With this flag on, the URI lands in the worker's in-memory queue under app id "app".
        worker.configStore.enabledFlags.add(FeatureFlags.TRIGGER_URI_QUEUE)
        onWorker(TaskRunner(service, metadata, uris, 8, false))
        assertEquals(listOf("app" to "https://a.example"), worker.triggerUriQueue.entries.map { it.first to it.second.uri })
        // Metadata with "key2" and false rewrites the app row to "app|key2|0|".
        onWorker(TaskRunner(service, AppMetadata("app", "key2", false), uris, 8, false))
        assertEquals(listOf("app|key2|0|"), rows("SELECT * FROM apps"))
        try {
            // An empty app id fails with IllegalArgumentException, which onWorker surfaces as the
            // cause of an ExecutionException.
            onWorker(TaskRunner(service, AppMetadata("", "key", true), uris, 8, false))
            throw AssertionError("empty app id accepted")
        } catch (e: ExecutionException) {
            assertTrue(e.cause is IllegalArgumentException)
        }
        // None of the three calls wrote to trigger_uris.
        assertEquals(emptyList<String>(), rows("SELECT * FROM trigger_uris"))
    }
}
