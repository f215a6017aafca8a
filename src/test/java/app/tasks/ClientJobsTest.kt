/*
 * Checks the client-side jobs of TaskRunner against a fresh measurement service. They cover
 * handing the app instance id to a waiting thread and to a listener, what denied analytics consent
 * does to that id, recording diagnostic signals, and applying an upload status. The id must agree
 * in three places: the apps table, the context's cached value and the measurement preferences.
 */
package app.tasks

import analytics.MeasurementContext
import analytics.PersistedState
import analytics.ServiceClient
import analytics.UploadStatus
import android.content.Context
import android.content.pm.PackageInfo
import android.os.Bundle
import com.google.android.gms.internal.measurement.u3_2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.atomic.AtomicReference

@RunWith(RobolectricTestRunner::class)
class ClientJobsTest : ServiceFixture() {
    private val client = ServiceClient(context, service, false)
    /**
     * Opened by the name the context exposes, so the test can read the persisted id and write a
     * consent denial into the same store.
     */
    private val preferences = RuntimeEnvironment.getApplication().getSharedPreferences(MeasurementContext.PREFERENCES, Context.MODE_PRIVATE)

    /**
     * Starts the runner on its own thread and waits on the reference's monitor for up to 5
     * seconds. The sentinel "unset" tells a run that stored nothing apart from one that stored
     * null. The thread starts while the monitor is held, so a runner that notifies under that lock
     * cannot do so before wait releases it.
     */
    private fun waitForId(client: ServiceClient): Any? {
        val reference = AtomicReference<Any?>("unset")
        synchronized(reference) {
            Thread(TaskRunner(client, reference, metadata)).start()
            (reference as Object).wait(5000)
        }
        return reference.get()
    }

    /**
     * Runs on the calling thread and collects the "r" string of every bundle delivered.
     */
    private fun idForListener(): List<String?> {
        val received = ArrayList<String?>()
        TaskRunner(10, client, metadata, object : u3_2 {
            override fun a(bundle: Bundle) {
                received.add(bundle.getString("r"))
            }
        }).run()
        return received
    }

    @Test
    fun waiterGetsCachedAndPersistedAppInstanceId() {
        val id = waitForId(client)
        assertEquals(listOf(id), rows("SELECT app_instance_id FROM apps WHERE app_id = 'app'"))
        assertEquals(id, context.identity.cachedAppInstanceId.get())
        assertEquals(id, preferences.getString("app_instance_id", null))
    }

    @Test
    fun listenerGetsAppInstanceIdOnce() {
        val id = idForListener().single()
        assertNotNull(id)
        // A second run must deliver exactly once again, and with the same id.
        assertEquals(listOf(id), idForListener())
    }

    @Test
    fun deniedConsentClearsTheIdAndMissingServiceGivesNone() {
        waitForId(client)
        // commit() writes synchronously, so the denial is in place before the next job reads it.
        preferences.edit().putStringSet(PersistedState.DENIED_CONSENT, setOf("ANALYTICS_STORAGE")).commit()
        assertNull(waitForId(client))
        assertNull(context.identity.cachedAppInstanceId.get())
        assertNull(preferences.getString("app_instance_id", null))
        assertEquals(listOf(null), idForListener())
        preferences.edit().clear().commit()
        // With no service the reference keeps its sentinel, so this check waits out the full 5
        // seconds.
        assertEquals("unset", waitForId(ServiceClient(context, null, false)))
    }

    @Test
    fun serviceRecordsDiagnosticSignals() {
        onWorker(TaskRunner(11, listOf("slow_start", "crash"), client, metadata))
        assertEquals(listOf("slow_start", "crash"), rows("SELECT signal FROM diagnostic_signals"))
    }

    @Test
    fun oldRemoteServiceDiscardsSignals() {
        // A client built with true must drop the signal while the installed package has version
        // code 261200, and keep it at 261300.
        val installed = PackageInfo()
        installed.packageName = "com.google.android.gms"
        installed.longVersionCode = 261200
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(installed)
        onWorker(TaskRunner(11, listOf("crash"), ServiceClient(context, service, true), metadata))
        assertEquals(emptyList<String>(), rows("SELECT signal FROM diagnostic_signals"))
        installed.longVersionCode = 261300
        shadowOf(RuntimeEnvironment.getApplication().packageManager).installPackage(installed)
        onWorker(TaskRunner(11, listOf("crash"), ServiceClient(context, service, true), metadata))
        assertEquals(listOf("crash"), rows("SELECT signal FROM diagnostic_signals"))
    }

    @Test
    fun serviceAppliesUploadStatus() {
        val rowId = queueBatch("https://collect.example/upload", 1)
        TaskRunner(12, UploadStatus(rowId, 1, 0), client, metadata).run()
        // Waiting on an empty task gives work the runner handed to the scheduler a turn before the
        // query.
        onWorker {}
        assertEquals(emptyList<String>(), rows("SELECT rowid FROM upload_queue"))
    }
}
