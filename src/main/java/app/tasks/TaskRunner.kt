/*
 * Runs one of nineteen private routines, picked by the integer type given at construction, and
 * each routine casts the untyped slots data, target and argument to the types it needs. The
 * secondary constructors either fix the type (6 and 9) or reorder their parameters into the
 * primary one, and run() sends any type outside 0..17 to run18. The routines hand measurement work
 * to a worker: properties, events with EES evaluation, upload-queue outcomes and trigger URIs.
 * Others make service-client calls for the app instance id, diagnostic signals and batch status,
 * finish a job, replay lifecycle callbacks, push a transformed value to a sink, run a runnable
 * between two B8.b calls, acknowledge a message over IPC, or answer a channel upgrade call. A slot
 * holding the wrong type makes the chosen routine throw a ClassCastException, unless that routine
 * catches it.
 */
package app.tasks

import analytics.AppMetadata
import analytics.BackoffState
import analytics.ConditionalProperty
import analytics.Event
import analytics.EventConverter
import analytics.EventNames
import analytics.FeatureFlags
import analytics.JobCallback
import analytics.Logger
import analytics.MeasurementContext
import analytics.MeasurementServiceImpl
import analytics.MeasurementWorker
import analytics.QueuedBatch
import analytics.ServiceClient
import analytics.TriggerUri
import analytics.TriggerUrisCallback
import analytics.UploadStatus
import analytics.UserProperty
import android.app.job.JobParameters
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteException
import android.os.Bundle
import android.os.Handler
import android.os.Parcelable
import android.os.RemoteException
import android.text.TextUtils
import calls.ChannelCall
import channel.CallResult
import checks.Checks
import com.google.android.gms.common.api.internal.LifecycleCallback
import com.google.android.gms.internal.measurement.A3_2
import com.google.android.gms.internal.measurement.A8
import com.google.android.gms.internal.measurement.B8
import com.google.android.gms.internal.measurement.P8
import com.google.android.gms.internal.measurement.Z3
import com.google.android.gms.internal.measurement.b_2
import com.google.android.gms.internal.measurement.e6
import com.google.android.gms.internal.measurement.t8
import com.google.android.gms.internal.measurement.u3_2
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import concurrent.SharedExecutors
import dispatch.CallbackRunnable
import ees.EvaluationResult
import jobs.JobHelper
import kotlin.jvm.internal.q_2
import messaging.IpcClient
import messaging.IpcRequest
import messaging.LatchListener
import messaging.ReceivedMessage
import pipeline.Sink
import pipeline.Transforms
import pipeline.ValueHolder
import processing.Processor
import support.Connection
import support.ConnectionManager
import support.LifecycleState
import upgrade.UpgradeCallback
import upgrade.UpgradeHandler
import upgrade.UpgradeOptions
import upgrade.UpgradeStatus
import util.Guards
import java.io.PrintWriter
import java.io.StringWriter
import java.util.Collections
import java.util.Objects
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicReference

/**
 * Runnable that performs one of several tasks, chosen by [type] when it is created.
 */
class TaskRunner(
    @JvmField val type: Int,
    @JvmField var data: Any?,
    @JvmField var target: Any?,
    @JvmField var argument: Any?
) : Runnable {

    /**
     * Builds a type-0 runner with every slot null; because the slots are var fields, they can be
     * filled in before run() is called.
     */
    constructor() : this(0, null, null, null)

    /**
     * Fixes the type at 6 so that run6 reads target as the service, data as the callback and
     * argument as the app id.
     */
    constructor(target: MeasurementServiceImpl?, data: TriggerUrisCallback?, argument: String?) : this(6, data, target, argument)

    // [marker] only tells this overload apart from the primary constructor.
    constructor(target: Any?, argument: Any?, data: Any?, type: Int, marker: Boolean) : this(type, data, target, argument)

    /**
     * Fixes the type at 9 and rejects a null client when the runner is built, not when run9 later
     * casts it.
     */
    constructor(data: ServiceClient?, target: AtomicReference<*>?, argument: AppMetadata?) : this(9, Objects.requireNonNull(data), target, argument)

    /**
     * The slots are read only when run() is called, so any change made to them after construction
     * but before run() takes effect.
     */
    override fun run() {
        // The when covers 0..17 explicitly, so every other value, negatives included, runs run18.
        when (type) {
            0  -> run0()
            1  -> run1()
            2  -> run2()
            3  -> run3()
            4  -> run4()
            5  -> run5()
            6  -> run6()
            7  -> run7()
            8  -> run8()
            9  -> run9()
            10 -> run10()
            11 -> run11()
            12 -> run12()
            13 -> run13()
            14 -> run14()
            15 -> run15()
            16 -> run16()
            17 -> run17()
            else -> run18()
        }
    }

    /**
     * Calls the callable on whatever thread runs this task, then posts a CallbackRunnable of type
     * 2 carrying the callback and the result to the handler in data.
     */
    private fun run0() {
        var result: Any? = null
        try {
            // An Exception thrown by call() leaves result null, and the post below still happens,
            // so the callback is reached on both success and failure.
            result = (target as ResultCallable<*>).call()
        } catch (ex: Exception) {
            // A failed call delivers a null result.
        }
        // The callback may be null because of the nullable cast; it is passed on unchanged.
        val callback = argument as ResultCallback<*>?
        (data as Handler).post(CallbackRunnable(2, callback, result))
    }

    /**
     * Registers the connection with its manager under the shared lock, then reports success with
     * null.
     */
    private fun run1() {
        synchronized(ConnectionManager.LOCK) {
            // The success call sits outside the synchronized block, so it runs after the lock has
            // been released.
            ConnectionManager.register(data as ConnectionManager?, target as Connection?)
        }
        (argument as CallResult).success(null)
    }

    /**
     * Sets or clears a conditional property, depending on whether its inner property currently
     * holds a value.
     */
    private fun run2() {
        val metadata = argument as AppMetadata?
        val service = data as MeasurementServiceImpl
        val worker = service.worker
        // The worker is initialized before either branch touches it.
        worker.ensureInitialized()
        val property = target as ConditionalProperty
        // A null inner value means clear and any other value means set, so a property whose value
        // was removed is deleted rather than stored as null.
        if (property.property.getValue() == null) {
            worker.clearConditionalProperty(property, metadata)
        } else {
            worker.setConditionalProperty(property, metadata)
        }
    }

    /**
     * Processes a logged event for the app, optionally running it through the app's EES evaluator,
     * which may edit it or add created events.
     */
    private fun run3() {
        var event = target as Event
        val metadata = argument as AppMetadata
        val service = data as MeasurementServiceImpl
        val worker = service.worker
        // A "_cmp" event whose params bundle is non-empty and has "_cis" set to either referrer
        // source is renamed "_cmpx". Null params, an empty bundle or any other "_cis" value leave
        // the event unchanged.
        if ("_cmp" == event.name) {
            val params = event.params
            if (params != null) {
                val bundle = params.bundle
                if (bundle.size() != 0) {
                    val source = bundle.getString("_cis")
                    if ("referrer broadcast" == source || "referrer API" == source) {
                        worker.getLogger().debug.logWithValue(event.toString(), "Event has been filtered ")
                        // The replacement keeps the params, origin, timestamp and source time, so
                        // only the name differs from the incoming event.
                        event = Event("_cmpx", params, event.origin, event.timestamp, event.sourceTime)
                    }
                }
            }
        }
        // eventName is taken after any renaming, so "_cmpx" is the name used for the lookup, the
        // translation and the logs.
        val eventName = event.name
        val configStore = worker.configStore
        val converter = worker.eventConverter
        MeasurementWorker.ensureComponent(configStore)
        val appId = metadata.appId
        // An empty app id skips the cache lookup entirely and takes the "EES not loaded" path
        // below.
        val evaluator = if (TextUtils.isEmpty(appId)) null else configStore.evaluatorCache.lookup(appId)

        if (evaluator != null) {
            var evaluation: EvaluationResult? = null
            var applied = false
            try {
                // evaluation is assigned before the work that can throw, so if a later line in
                // this try fails, applied stays false.
                evaluation = evaluator.c
                MeasurementWorker.ensureComponent(converter)
                val parameters = EventConverter.toParameterMap(event.params.copyBundle(), true)
                // The name is mapped through the two EventNames tables; when translate returns
                // null the name is used as it is, so unmapped names pass through.
                val translated = EventNames.translate(eventName, EventNames.sourceNames, EventNames.targetNames)
                val name = translated ?: eventName
                applied = evaluator.a(b_2(name, event.timestamp, parameters))
            } catch (e: A3_2) {
                worker.getLogger().error.logWithValues(metadata.appKey, eventName, "EES error. appId, eventName")
            }
            // applied is false both when the evaluator returns false and when A3_2 was caught. In
            // either case the event is processed unchanged exactly once and no created events are
            // handled.
            if (!applied) {
                worker.getLogger().verbose.logWithValue(eventName, "EES was not applied to event")
                worker.ensureInitialized()
                worker.processEvent(event, metadata)
                return
            }
            // applied can only be true if the try ran past the assignment of evaluation.
            val result = evaluation!!
            // When current differs from original, the edited event is processed in place of the
            // incoming one; otherwise the incoming event is used. Exactly one of them is processed
            // before any created events.
            if (result.current!! != result.original!!) {
                worker.getLogger().verbose.logWithValue(eventName, "EES edited event")
                MeasurementWorker.ensureComponent(converter)
                val edited = EventConverter.toEvent(result.current!!)
                worker.ensureInitialized()
                worker.processEvent(edited, metadata)
            } else {
                worker.ensureInitialized()
                worker.processEvent(event, metadata)
            }
            // Created events are converted and processed in list order after the main event, so
            // two created events give three processEvent calls in total.
            if (!result.createdEvents.isEmpty()) {
                val created = result.createdEvents
                val size = created.size
                var i = 0
                while (i < size) {
                    val createdEvent = created[i]
                    // The index is advanced before the body runs, so an exception in one created
                    // event stops the rest of the loop.
                    i++
                    worker.getLogger().verbose.logWithValue(createdEvent.a, "EES logging created event")
                    MeasurementWorker.ensureComponent(converter)
                    val converted = EventConverter.toEvent(createdEvent)
                    worker.ensureInitialized()
                    worker.processEvent(converted, metadata)
                }
            }
        } else {
            // No evaluator was found, so the event goes straight to processEvent with only the
            // "_cmp" renaming applied.
            worker.getLogger().verbose.logWithValue(metadata.appId, "EES not loaded for")
            worker.ensureInitialized()
            worker.processEvent(event, metadata)
        }
    }

    /**
     * Passes the event and the app id in argument to the worker after initializing it.
     */
    private fun run4() {
        val service = data as MeasurementServiceImpl
        service.worker.ensureInitialized()
        service.worker.processEventForApp(target as Event?, argument as String?)
    }

    /**
     * Sets the user property when it has a value and otherwise clears it by name, the same rule
     * that run2 applies to conditional properties.
     */
    private fun run5() {
        val metadata = argument as AppMetadata?
        val service = data as MeasurementServiceImpl
        val worker = service.worker
        worker.ensureInitialized()
        val property = target as UserProperty
        if (property.getValue() == null) {
            worker.clearUserProperty(property.name, metadata)
        } else {
            worker.setUserProperty(property, metadata)
        }
    }

    /**
     * Answers a trigger-URI request by writing an empty typed list into the callback's request
     * parcel, whatever the app id.
     */
    private fun run6() {
        val service = target as MeasurementServiceImpl
        val callback = data as TriggerUrisCallback
        val appId = argument as String?
        val worker = service.worker
        worker.ensureInitialized()
        val list = Collections.emptyList<Parcelable>()
        try {
            val parcel = callback.obtainRequest()
            parcel.writeTypedList(list)
            // A RemoteException from either request call is logged with the app id and is not
            // rethrown.
            callback.sendRequest(parcel)
        } catch (e: RemoteException) {
            worker.getLogger().error.logWithValues(appId, e, "Failed to return trigger URIs for app")
        }
    }

    /**
     * Applies a client-reported upload outcome to the queued batch that status.rowId identifies,
     * and updates the per-destination backoff.
     */
    private fun run7() {
        val service = target as MeasurementServiceImpl
        val metadata = argument as AppMetadata
        val status = data as UploadStatus
        val worker = service.worker
        worker.ensureInitialized()
        val appId = metadata.appId
        // A null app id fails here, before any database work starts.
        Checks.notNull(appId)
        val backoffs = worker.backoffByDestination
        Guards.check(worker)
        val database = worker.database
        MeasurementWorker.ensureComponent(database)
        val rowId = status.rowId
        val signalRowId = status.signalRowId
        database.checkOnWorkerThread()
        database.checkOpened()
        var batch: QueuedBatch? = null
        var cursor: Cursor? = null
        try {
            // The query returns at most one row for the rowid. The column order here must match
            // the indexes 0..9 read below.
            val rows = database.writableDatabase.query(
                "upload_queue",
                arrayOf(
                    "rowid", "app_id", "measurement_batch", "upload_uri",
                    "upload_headers", "upload_type", "retry_count",
                    "creation_timestamp", "associated_row_id", "last_upload_timestamp"
                ),
                "rowid=?", arrayOf(rowId.toString()), null, null, null, "1"
            )
            // cursor is assigned only after query returns, so if the query itself throws there is
            // nothing to close.
            cursor = rows
            // With no matching row, batch stays null.
            if (rows.moveToFirst()) {
                val batchAppId = rows.getString(1)
                Checks.notNull(batchAppId)
                val payload = rows.getBlob(2)
                val uploadUri = rows.getString(3)
                val headers = rows.getString(4)
                val uploadType = rows.getInt(5)
                val retryCount = rows.getInt(6)
                val creationTimestamp = rows.getLong(7)
                val associatedRowId = rows.getLong(8)
                val lastUploadTimestamp = rows.getLong(9)
                batch = database.createQueuedBatch(
                    rowId, batchAppId, payload, uploadUri, headers, uploadType, retryCount,
                    creationTimestamp, associatedRowId, lastUploadTimestamp
                )
            }
        } catch (e: SQLiteException) {
            // A query failure is logged and leaves batch null, so the missing-batch warning below
            // is logged as well.
            val logger = database.context.logger
            MeasurementContext.requireReady(logger)
            logger.error.logWithValues(rowId, e, "Error when querying MeasurementBatch from upload_queue. rowId")
        } finally {
            // Closing in finally releases the cursor on success, on an empty result and after a
            // SQLiteException.
            cursor?.close()
        }

        // A missing batch only logs a warning; no backoff, deletion or retry count is changed.
        if (batch == null) {
            worker.getLogger().warning.logWithValues(appId, rowId, "[sgtm] Queued batch doesn't exist. appId, rowId")
        } else {
            val destination = batch.destination
            val result = status.status
            // For status 1, the destination's backoff is cleared and the row is deleted. If
            // signalRowId is positive, that signal row is promoted as well.
            if (result == 1) {
                if (backoffs.containsKey(destination)) {
                    backoffs.remove(destination)
                }
                val queue = worker.database
                MeasurementWorker.ensureComponent(queue)
                queue.deleteQueuedBatch(rowId)
                worker.getLogger().verbose.logWithValues(
                    appId, rowId,
                    "[sgtm] queued batch deleted after successful client upload. appId, rowId"
                )
                // A zero or negative signalRowId skips the update, and uploadPending is not
                // called.
                if (signalRowId > 0L) {
                    val signalQueue = worker.database
                    MeasurementWorker.ensureComponent(signalQueue)
                    val context = signalQueue.context
                    signalQueue.checkOnWorkerThread()
                    signalQueue.checkOpened()
                    val values = ContentValues()
                    // The update changes upload_type to 1 and stamps the current time, but only on
                    // the row with this id and app whose upload_type is still 4. For example,
                    // signal row 42 is left alone if its type has already changed.
                    values.put("upload_type", 1)
                    val logger = context.logger
                    values.put("creation_timestamp", System.currentTimeMillis())
                    try {
                        // An affected count other than 1 only logs a warning and execution
                        // continues. A SQLiteException is logged and rethrown, which skips the
                        // verbose log and uploadPending.
                        if (signalQueue.writableDatabase.update(
                                "upload_queue", values,
                                "rowid=? AND app_id=? AND upload_type=?",
                                arrayOf(signalRowId.toString(), appId, 4.toString())
                            ) != 1
                        ) {
                            MeasurementContext.requireReady(logger)
                            logger.warning.logWithValues(appId, signalRowId, "Google Signal pending batch not updated. appId, rowId")
                        }
                    } catch (e: SQLiteException) {
                        MeasurementContext.requireReady(logger)
                        logger.error.logWithThreeValues(
                            "Failed to update google Signal pending batch. appid, rowId",
                            appId, signalRowId, e
                        )
                        throw e
                    }
                    worker.getLogger().verbose.logWithValues(
                        appId, signalRowId,
                        "[sgtm] queued Google Signal batch updated. appId, signalRowId"
                    )
                    // Uploads for the app are triggered only after the signal row update has
                    // returned normally.
                    worker.uploadPending(appId)
                }
            } else {
                // For status 3, the destination goes into backoff. A new BackoffState keeps its
                // constructor's retry time, while an existing one counts one more attempt and
                // recomputes its next retry time.
                if (result == 3) {
                    var backoff = backoffs.get(destination)
                    if (backoff == null) {
                        backoff = BackoffState(worker)
                        backoffs.put(destination, backoff)
                    } else {
                        backoff.attempts++
                        backoff.nextRetryTime = backoff.computeNextRetryTime()
                    }
                    val now = worker.getClock().millis()
                    // delay is in milliseconds and is logged in whole seconds by integer division,
                    // so 90500 ms is logged as 90.
                    val delay = backoff.nextRetryTime - now
                    worker.getLogger().verbose.logWithThreeValues(
                        "[sgtm] Putting sGTM server in backoff mode. appId, destination, nextRetryInSeconds",
                        appId, destination, delay / 1000L
                    )
                }
                // Every status other than 1, 3 included, increments the row's retry count and
                // leaves the batch queued.
                val queue = worker.database
                MeasurementWorker.ensureComponent(queue)
                val failedRowId = status.rowId
                queue.increaseRetryCount(failedRowId)
                worker.getLogger().verbose.logWithValues(
                    appId, failedRowId,
                    "[sgtm] increased batch retry count after failed client upload. appId, rowId"
                )
            }
        }
    }

    /**
     * Stores trigger URIs for an app, either in the worker's queue or as database rows, depending
     * on a feature flag.
     */
    private fun run8() {
        val service = target as MeasurementServiceImpl
        val metadata = argument as AppMetadata?
        val uris = data as List<*>?
        val worker = service.worker
        worker.ensureInitialized()
        // The thread and started checks run before the null checks, so calling from the wrong
        // thread fails first even when the inputs are null.
        worker.getScheduler().checkOnThread()
        worker.ensureStarted()
        Checks.notNull(metadata)
        Checks.notNull(uris)
        val appId = metadata!!.appId
        Checks.notEmpty(appId)
        // Metadata without an app identifier makes the whole call a no-op.
        if (MeasurementWorker.hasAppIdentifier(metadata)) {
            // With measurement disabled the app is refreshed and the uris are dropped. An empty
            // list does nothing; beginTransaction is then never called.
            if (!metadata.measurementEnabled) {
                worker.refreshApp(metadata)
            } else if (!uris!!.isEmpty()) {
                val database = worker.database
                MeasurementWorker.ensureComponent(database)
                database.beginTransaction()
                // The flag is read once per call, so every uri in one call takes the same route.
                // The queued route still runs inside the open transaction.
                val queued = worker.getConfig().isEnabled(null, FeatureFlags.TRIGGER_URI_QUEUE)
                try {
                    for (item in uris) {
                        // A list element that is not a TriggerUri throws here, and the transaction
                        // then ends without being marked successful.
                        val triggerUri = item as TriggerUri
                        if (queued) {
                            worker.triggerUriQueue.add(triggerUri.timestamp, appId, triggerUri.uri, triggerUri.source)
                            continue
                        }
                        val batchDatabase = worker.database
                        MeasurementWorker.ensureComponent(batchDatabase)
                        batchDatabase.insertTriggerUri(appId, triggerUri.uri, triggerUri.source, triggerUri.timestamp, triggerUri.extra)
                    }
                    // setTransactionSuccessful is reached only if every uri was handled without
                    // throwing. endTransaction runs in the finally block on every path once
                    // beginTransaction has been called.
                    val successDatabase = worker.database
                    MeasurementWorker.ensureComponent(successDatabase)
                    successDatabase.setTransactionSuccessful()
                } finally {
                    val endDatabase = worker.database
                    MeasurementWorker.ensureComponent(endDatabase)
                    endDatabase.endTransaction()
                }
            }
        }
    }

    /**
     * Fetches the app instance id into the shared reference and wakes a thread waiting on that
     * reference.
     */
    private fun run9() {
        @Suppress("UNCHECKED_CAST")
        val reference = target as AtomicReference<Any?>
        // The whole body holds the reference's monitor, which the notify in finally requires.
        synchronized(reference) {
            try {
                val client = data as ServiceClient
                val context = client.host
                val state = context.persistedState
                MeasurementContext.requireInitialized(state)
                // Only when analytics storage consent is granted is the service asked for the id.
                if (state.getConsent().isGranted(Z3.ANALYTICS_STORAGE)) {
                    val service = client.service
                    if (service == null) {
                        val logger = context.logger
                        MeasurementContext.requireReady(logger)
                        logger.error.log("Failed to get app instance id")
                    } else {
                        // The fetched value is stored in the reference and read back. A null
                        // result is neither cached nor persisted, but the service is still marked
                        // used.
                        reference.set(service.getAppInstanceId(argument as AppMetadata?))
                        val appInstanceId = reference.get() as String?
                        if (appInstanceId != null) {
                            val identity = client.host.identity
                            MeasurementContext.requireStarted(identity)
                            identity.cachedAppInstanceId.set(appInstanceId)
                            val persisted = context.persistedState
                            MeasurementContext.requireInitialized(persisted)
                            persisted.appInstanceIdPref.setValue(appInstanceId)
                        }
                        client.markServiceUsed()
                    }
                } else {
                    val logger = context.logger
                    MeasurementContext.requireReady(logger)
                    logger.info.log("Analytics storage consent denied; will not get app instance id")
                    val identity = client.host.identity
                    MeasurementContext.requireStarted(identity)
                    identity.cachedAppInstanceId.set(null)
                    val persisted = context.persistedState
                    MeasurementContext.requireInitialized(persisted)
                    persisted.appInstanceIdPref.setValue(null)
                    // With consent denied, the cached id, the persisted preference and the
                    // reference are all cleared. After a RemoteException, the reference keeps
                    // whatever it held before.
                    reference.set(null)
                }
            } catch (ex: RemoteException) {
                val logger = (data as ServiceClient).host.logger
                MeasurementContext.requireReady(logger)
                logger.error.logWithValue(ex, "Failed to get app instance id")
            } finally {
                // Wakes the thread waiting for the app instance id.
                (target as java.lang.Object).notify()
            }
        }
    }

    /**
     * Fetches the app instance id the same way as run9 but delivers it to a listener instead of a
     * shared reference; here target holds the metadata and data the client.
     */
    private fun run10() {
        val listener = argument as u3_2?
        val client = data as ServiceClient
        // appInstanceId stays null when consent is denied, when there is no service or when a
        // RemoteException occurs, so the listener receives null in all of those cases.
        var appInstanceId: String? = null
        try {
            val context = client.host
            val state = context.persistedState
            val logger = context.logger
            MeasurementContext.requireInitialized(state)
            if (!state.getConsent().isGranted(Z3.ANALYTICS_STORAGE)) {
                MeasurementContext.requireReady(logger)
                logger.info.log("Analytics storage consent denied; will not get app instance id")
                val identity = context.identity
                MeasurementContext.requireStarted(identity)
                identity.cachedAppInstanceId.set(null)
                MeasurementContext.requireInitialized(state)
                state.appInstanceIdPref.setValue(null)
            } else {
                val service = client.service
                if (service != null) {
                    // A non-null id is cached and persisted before the service is marked used.
                    appInstanceId = service.getAppInstanceId(target as AppMetadata?)
                    if (appInstanceId != null) {
                        val identity = context.identity
                        MeasurementContext.requireStarted(identity)
                        identity.cachedAppInstanceId.set(appInstanceId)
                        MeasurementContext.requireInitialized(state)
                        state.appInstanceIdPref.setValue(appInstanceId)
                    }
                    client.markServiceUsed()
                } else {
                    MeasurementContext.requireReady(logger)
                    logger.error.log("Failed to get app instance id")
                }
            }
        } catch (ex: RemoteException) {
            val logger = client.host.logger
            MeasurementContext.requireReady(logger)
            logger.error.logWithValue(ex, "Failed to get app instance id")
        } finally {
            val utils = client.host.utils
            MeasurementContext.requireInitialized(utils)
            // Sending happens in finally, so the listener is answered on every path that reaches
            // this block.
            utils.sendString(appInstanceId, listener)
        }
    }

    /**
     * Forwards diagnostic signals for the app to the client's service, dropping them when there is
     * no service or the remote service is too old.
     */
    private fun run11() {
        val client = target as ServiceClient
        val metadata = argument as AppMetadata?
        @Suppress("UNCHECKED_CAST")
        val signals = data as List<Nothing>?
        val context = client.host
        val service = client.service

        if (service == null) {
            val logger = context.logger
            MeasurementContext.requireReady(logger)
            logger.error.log("Discarding data. Failed to record diagnostic signal.")
            return
        }
        // The thread and connection checks run only after the null-service check, so a missing
        // service returns without them.
        client.checkOnWorkerThread()
        client.checkConnected()
        if (client.usesRemoteService()) {
            val utils = context.utils
            MeasurementContext.requireInitialized(utils)
            // Only a remote service is version-checked; one reporting less than 261300 gets
            // nothing, and a non-remote service skips the check.
            if (utils.getServiceVersion() < 261300) {
                val logger = context.logger
                MeasurementContext.requireReady(logger)
                logger.warning.log("Discarding data. Service does not support recordDiagnosticSignals.")
                return
            }
        }

        try {
            // The service is marked used only when the call does not throw; a RemoteException is
            // logged and swallowed.
            service.recordDiagnosticSignals(metadata, signals)
            client.markServiceUsed()
        } catch (e: RemoteException) {
            val logger = context.logger
            MeasurementContext.requireReady(logger)
            logger.error.logWithValue(e, "Failed to record diagnostic signal, exception")
        }
    }

    /**
     * Sends the batch upload status to the client's service. If there is no service, the data is
     * dropped with an error log.
     */
    private fun run12() {
        val client = target as ServiceClient
        val metadata = argument as AppMetadata?
        val status = data as UploadStatus
        val context = client.host
        val service = client.service
        if (service == null) {
            val logger = context.logger
            MeasurementContext.requireReady(logger)
            logger.error.log("[sgtm] Discarding data. Failed to update batch upload status.")
            return
        }
        try {
            // Unlike run11, there is no thread, connection or version check before this call.
            service.updateBatchUploadStatus(metadata, status)
            client.markServiceUsed()
        } catch (e: RemoteException) {
            val logger = context.logger
            MeasurementContext.requireReady(logger)
            logger.error.logWithValues(status.rowId, e, "[sgtm] Failed to update batch upload status, rowId, exception")
        }
    }

    /**
     * Logs that the last upload request was processed, then tells the job service to finish the
     * job with the given parameters.
     */
    private fun run13() {
        val helper = target as JobHelper
        val logger = argument as Logger
        val params = data as JobParameters?
        logger.verbose.log("AppMeasurementJobService processed last upload request.")
        (helper.service as JobCallback).finishJob(params)
    }

    /**
     * Replays lifecycle callbacks up to the recorded state. For example, state 3 gives onCreate,
     * onStart and onResume, state 1 gives only onCreate, and state 0 or below gives nothing.
     */
    private fun run14() {
        val callbacks = target as LifecycleCallback
        val lifecycle = data as LifecycleState
        if (lifecycle.state > 0) {
            val saved = lifecycle.savedState
            // onCreate receives the saved bundle stored under the key in argument, or null when no
            // saved state exists.
            callbacks.onCreate(if (saved != null) saved.getBundle(argument as String?) else null)
        }
        if (lifecycle.state >= 2) {
            callbacks.onStart()
        }
        if (lifecycle.state >= 3) {
            callbacks.onResume()
        }
        if (lifecycle.state >= 4) {
            callbacks.onStop()
        }
        if (lifecycle.state >= 5) {
            callbacks.onDestroy()
        }
    }

    /**
     * Transforms the input value and passes the output holder to the sink, or the untouched input
     * if the transform throws.
     */
    private fun run15() {
        @Suppress("UNCHECKED_CAST")
        val processor = target as Processor<Any?>
        @Suppress("UNCHECKED_CAST")
        val input = argument as ValueHolder<Any?>
        val sink: Sink = data as t8

        val result = try {
            Transforms.apply(input)
        } catch (ex: Throwable) {
            // Any Throwable from the transform sends the original input to the sink, and nothing
            // is written to the processor's output.
            sink.accept(input)
            return
        }
        @Suppress("UNCHECKED_CAST")
        val output = processor.output as ValueHolder<Any?>
        // The result is written into the processor's own output holder before that holder is
        // handed to the sink.
        output.setValue(result)
        sink.accept(output)
    }

    private fun run16() {
        if ((target as q_2<*>).a != null) {
            throw ClassCastException()
        }
        // propagated is passed to B8.b before the runnable runs, and the value B8.b returns is
        // kept for the finally block.
        val propagated = argument as P8?
        val runnable = data as e6
        val storage = B8.c()
        val previous = B8.b(storage, propagated)
        try {
            runnable.run()
        } catch (e: Throwable) {
            // Any Throwable is passed to A8.a and then rethrown, so callers still see the failure.
            A8.a(e)
            throw e
        } finally {
            // The saved value is passed back to B8.b on every path, normal or exceptional.
            B8.b(storage, previous)
        }
    }

    /**
     * Acknowledges a received message over IPC when it carries a message id, and reports
     * completion through a listener built on the latch.
     */
    private fun run17() {
        val message = argument as ReceivedMessage
        val intent = message.intent
        val messageId = intent.getStringExtra("google.message_id")
        // "google.message_id" is preferred and "message_id" is the fallback; only when both are
        // empty or absent is no request sent.
        val empty = TextUtils.isEmpty(messageId ?: intent.getStringExtra("message_id"))
        var productId: Int? = null
        val task: Task<*>

        if (empty) {
            // An already completed task with a null result stands in for the IPC call, so the
            // latch listener is still attached.
            task = Tasks.forResult(null)
        } else {
            val bundle = Bundle()
            val id = intent.getStringExtra("google.message_id")
            bundle.putString("google.message_id", id ?: intent.getStringExtra("message_id"))
            if (intent.hasExtra("google.product_id")) {
                // productId is set only when the extra is present, so an absent product id is left
                // out of the bundle rather than sent as 0.
                productId = intent.getIntExtra("google.product_id", 0)
            }
            if (productId != null) {
                bundle.putInt("google.product_id", productId)
            }
            val context: Context = target as Context
            bundle.putBoolean("supports_message_handled", true)
            val client = IpcClient.getInstance(context)
            val requestId = synchronized(client) {
                // The post-increment returns the current counter and advances it under the
                // client's lock, so two concurrent sends never share an id.
                client.nextRequestId++
            }
            task = client.send(IpcRequest(requestId, 2, bundle, 0))
        }

        val latch = data as CountDownLatch
        @Suppress("UNCHECKED_CAST")
        (task as Task<Any?>).addOnCompleteListener(SharedExecutors.DEFAULT, LatchListener(latch, 0))
    }

    /**
     * Handles a channel method call: it answers "checkUpgradeStatus" directly and starts an
     * upgrade task for any other method.
     */
    private fun run18() {
        val handler = data as UpgradeHandler?
        val call = target as ChannelCall?
        try {
            if (call != null) {
                val arguments = call.arguments
                if (arguments != null) {
                    // Arguments that are not a Map are reported as an error, and nothing else
                    // runs.
                    if (arguments !is Map<*, *>) {
                        logException(IllegalArgumentException("Method call arguments must be a Map"))
                        return
                    }
                    val options = arguments["options"]
                    @Suppress("UNCHECKED_CAST")
                    val map = (if (options is Map<*, *>) options else HashMap<String, Any?>()) as Map<String, Any?>
                    val upgradeOptions = UpgradeOptions(map)
                    if ("checkUpgradeStatus" == call.method) {
                        (argument as CallResult).success(UpgradeStatus.check(handler!!.host, upgradeOptions))
                        return
                    }
                    val task = UpgradeHandler.createTask(handler, upgradeOptions)
                    // The callback is given this runner along with the task and options.
                    task.start(upgradeOptions, UpgradeCallback(this, task, upgradeOptions, 19, 0.toByte()))
                    return
                }
            }
            // Reached when the call or its arguments are null, and reported as an error.
            logException(IllegalArgumentException("Method call arguments are null"))
        } catch (x: Throwable) {
            // VirtualMachineError is rethrown, while every other Throwable is reported to the
            // caller as an error result.
            if (x is VirtualMachineError) {
                throw x
            }
            logException(x)
        }
    }

    /**
     * Reports t through the CallResult in argument, with a fixed code, t's message or "Unknown
     * error", and the full stack trace as details.
     */
    fun logException(t: Throwable) {
        val sw = StringWriter()
        t.printStackTrace(PrintWriter(sw))
        val message = if (t.message != null) t.message else "Unknown error"
        (argument as CallResult).error("Exception encountered", message, sw.toString())
    }

    /**
     * For type 16, this renders as "propagating=[runnable]"; every other type uses the default
     * Object form.
     */
    override fun toString(): String {
        if (type == 16) {
            val runnable = data as e6
            val length = runnable.toString().length
            // The capacity adds 14 for the fixed text: 13 characters for "propagating=[" and 1 for
            // ']'.
            return StringBuilder(length + 14)
                .append("propagating=[")
                .append(runnable)
                .append(']')
                .toString()
        }

        return super.toString()
    }
}
