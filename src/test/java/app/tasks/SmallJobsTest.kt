/*
 * Covers the smaller TaskRunner jobs, each checked through the callbacks it calls. They are: a
 * background call whose result is posted to a handler, connection registration, finishing an
 * upload job, lifecycle replay, passing values to a sink, and running with a value propagated
 * through a thread-local. RecordingResult captures what channel-style jobs report.
 */
package app.tasks

import analytics.JobCallback
import analytics.Logger
import android.app.job.JobParameters
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import channel.CallResult
import com.google.android.gms.common.api.internal.LifecycleCallback
import com.google.android.gms.common.api.internal.LifecycleFragment
import com.google.android.gms.internal.measurement.B8
import com.google.android.gms.internal.measurement.P8
import com.google.android.gms.internal.measurement.e6
import com.google.android.gms.internal.measurement.t8
import jobs.JobHelper
import kotlin.jvm.internal.q_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import pipeline.ValueHolder
import processing.Processor
import support.Connection
import support.ConnectionManager
import support.LifecycleState
import java.lang.reflect.Proxy

/** Records what a CallResult is given. */
class RecordingResult : CallResult {
    /**
     * Each entry is ["success", result] or [code, message]; error details are not kept.
     */
    val calls = ArrayList<List<Any?>>()

    override fun success(result: Any?) {
        calls.add(listOf("success", result))
    }

    override fun error(code: String, message: String?, details: Any?) {
        calls.add(listOf(code, message))
    }
}

@RunWith(RobolectricTestRunner::class)
class SmallJobsTest {

    @Test
    fun backgroundCallDeliversResultOnHandlerThread() {
        val results = ArrayList<Any?>()
        // Records each result together with the looper it arrived on.
        val callback = ResultCallback<Any?> { results.add(it to Looper.myLooper()) }
        val handler = Handler(Looper.getMainLooper())
        val thread = Thread {
            TaskRunner(0, handler, ResultCallable { "done" }, callback).run()
            TaskRunner(0, handler, ResultCallable<Any?> { throw Exception("failed") }, callback).run()
        }
        thread.start()
        // Joining before idling ensures both results are posted, so one idle delivers them. A
        // throwing callable delivers null.
        thread.join()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(listOf("done" to Looper.getMainLooper(), null to Looper.getMainLooper()), results)
    }

    @Test
    fun connectionIsRegisteredThenSuccess() {
        val manager = ConnectionManager()
        val connection = object : Connection {}
        val result = RecordingResult()
        TaskRunner(1, manager, connection, result).run()
        assertEquals(listOf(connection), manager.connections)
        assertEquals(listOf(listOf("success", null)), result.calls)
    }

    @Test
    fun uploadJobIsFinished() {
        val finished = ArrayList<JobParameters?>()
        val service = object : JobCallback {
            override fun finishJob(params: JobParameters?) {
                finished.add(params)
            }
        }
        TaskRunner(13, null, JobHelper(service), Logger()).run()
        assertEquals(listOf(null), finished)
    }

    @Test
    fun lifecycleStepsAreReplayedUpToState() {
        val steps = ArrayList<String>()
        val callbacks = object : LifecycleCallback(
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(LifecycleFragment::class.java)) { _, _, _ -> null } as LifecycleFragment
        ) {
            override fun onCreate(savedState: Bundle?) { steps.add("create:" + savedState?.getString("k")) }
            override fun onStart() { steps.add("start") }
            override fun onResume() { steps.add("resume") }
            override fun onStop() { steps.add("stop") }
            override fun onDestroy() { steps.add("destroy") }
        }
        val saved = Bundle()
        saved.putBundle("key", Bundle().apply { putString("k", "v") })
        // State 3 replays create with the bundle under "key", then start and resume. State 0 adds
        // nothing. State 5 with no saved state runs all five steps, creating with null.
        TaskRunner(14, LifecycleState(3, saved), callbacks, "key").run()
        TaskRunner(14, LifecycleState(0, saved), callbacks, "key").run()
        TaskRunner(14, LifecycleState(5, null), callbacks, "key").run()
        assertEquals(listOf("create:v", "start", "resume", "create:null", "start", "resume", "stop", "destroy"), steps)
    }

    @Test
    fun settledValueOrFailedInputReachesSink() {
        val received = ArrayList<ValueHolder<*>>()
        val sink = object : t8 {
            override fun accept(holder: ValueHolder<*>) {
                received.add(holder)
            }
        }
        val processor = Processor<Any?>()
        val failed = ValueHolder<Any?>(failure = IllegalStateException())
        TaskRunner(15, sink, processor, ValueHolder<Any?>("value")).run()
        TaskRunner(15, sink, processor, failed).run()
        // A value holder yields the processor's output, whose result is "value". A failed holder
        // reaches the sink as the same object.
        assertEquals(listOf(processor.output, failed), received)
        assertEquals("value", processor.output.result)
    }

    @Test
    fun runnableSeesPropagatedValueWhichIsThenRestored() {
        val outer = P8()
        val inner = P8()
        val seen = ArrayList<P8?>()
        val runnable = object : e6 {
            override fun run() {
                seen.add(B8.c().get())
            }
            override fun toString() = "job"
        }
        // Setting outer first lets the test see inner swapped in for the run and outer put back
        // afterwards. toString shows the runnable's own toString.
        B8.c().set(outer)
        val task = TaskRunner(16, runnable, q_2<Any>(null), inner)
        task.run()
        assertEquals(listOf<P8?>(inner), seen)
        assertSame(outer, B8.c().get())
        assertEquals("propagating=[job]", task.toString())
    }

    @Test
    fun throwableIsRethrownAndNonNullHolderRefuses() {
        val failing = object : e6 {
            override fun run() = throw IllegalStateException("boom")
        }
        B8.c().set(null)
        // The runnable's exception escapes run, and by then the thread's earlier null value is
        // back in place.
        val thrown = runCatching { TaskRunner(16, failing, q_2<Any>(null), P8()).run() }.exceptionOrNull()
        assertEquals("boom", thrown?.message)
        assertEquals(null, B8.c().get())
        // A holder whose field is non-null makes run throw ClassCastException.
        val refused = runCatching { TaskRunner(16, failing, q_2("set"), P8()).run() }.exceptionOrNull()
        assertTrue(refused is ClassCastException)
    }
}
