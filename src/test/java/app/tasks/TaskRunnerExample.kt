/*
 * Runs a short scenario on a fresh measurement service and prints what it stored. It logs two
 * events for "example.app" and sets one user property, then fetches the app instance id on another
 * thread. Nothing is asserted; results only go to standard output.
 */
package app.tasks

import analytics.AppMetadata
import analytics.Event
import analytics.EventParams
import analytics.MeasurementContext
import analytics.MeasurementServiceImpl
import analytics.MeasurementWorker
import analytics.ServiceClient
import analytics.UserProperty
import android.os.Bundle
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.concurrent.atomic.AtomicReference

/**
 * The start of the library: runs a few jobs on the real classes, with Robolectric as the Android
 * host. Run it with `mvn -B test -Dtest=TaskRunnerExample`.
 */
@RunWith(RobolectricTestRunner::class)
class TaskRunnerExample {

    @Test
    fun run() {
        val context = MeasurementContext(RuntimeEnvironment.getApplication())
        val worker = MeasurementWorker(context)
        val service = MeasurementServiceImpl(worker)
        val metadata = AppMetadata("example.app", "example-key", true)

        val params = Bundle()
        params.putString("screen", "home")
        // The event job takes the app id as a string, while the property job takes the metadata.
        TaskRunner(Event("screen_view", EventParams(params), "app", 1000L, 1000L), "example.app", service, 4, false).run()
        TaskRunner(Event("tap", EventParams(Bundle()), "app", 2000L, 2000L), "example.app", service, 4, false).run()
        TaskRunner(UserProperty("plan", "free"), metadata, service, 5, false).run()

        // This reference starts as null, so a printed null does not tell a missing answer from a
        // null id. The wait gives up after 5 seconds.
        val reference = AtomicReference<Any?>()
        synchronized(reference) {
            Thread(TaskRunner(ServiceClient(context, service, false), reference, metadata)).start()
            (reference as Object).wait(5000)
        }

        val database = worker.database.writableDatabase
        database.rawQuery("SELECT name, params, timestamp FROM events", null).use {
            while (it.moveToNext()) println("event: ${it.getString(0)} ${it.getString(1)} at ${it.getLong(2)}")
        }
        database.rawQuery("SELECT name, value FROM user_properties", null).use {
            while (it.moveToNext()) println("user property: ${it.getString(0)} = ${it.getString(1)}")
        }
        println("app instance id: ${reference.get()}")
    }
}
