package analytics

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.RemoteException
import com.google.android.gms.internal.measurement.Z3
import com.google.android.gms.internal.measurement.u3_2
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.atomic.AtomicReference

/**
 * The components that the measurement code shares, and the one worker thread it runs on.
 */
class MeasurementContext(@JvmField val appContext: Context) {
    @JvmField val logger = Logger()
    @JvmField val persistedState = PersistedState(appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE))
    @JvmField val identity = Identity()
    @JvmField val utils = MeasurementUtils(appContext, logger)
    @JvmField val scheduler = Scheduler()

    companion object {
        const val PREFERENCES = "measurement"

        fun requireReady(component: Any?) = check(component != null) { "Component not created" }

        fun requireInitialized(component: Any?) = check(component != null) { "Component not initialized" }

        fun requireStarted(component: Any?) = check(component != null) { "Component not started" }
    }
}

/**
 * Measurement state kept in SharedPreferences: the denied consent types (a string set under
 * [DENIED_CONSENT]) and the app instance id.
 */
class PersistedState(private val preferences: SharedPreferences) {
    @JvmField val appInstanceIdPref = StringPref(preferences, "app_instance_id")

    fun getConsent() = Consent(preferences.getStringSet(DENIED_CONSENT, null) ?: emptySet())

    companion object {
        const val DENIED_CONSENT = "denied_consent"
    }
}

class Consent(private val denied: Set<String>) {

    fun isGranted(type: Z3) = type.name !in denied
}

class StringPref(private val preferences: SharedPreferences, private val key: String) {

    fun setValue(value: String?) {
        preferences.edit().putString(key, value).apply()
    }
}

class Identity {
    @JvmField val cachedAppInstanceId = AtomicReference<String?>()
}

class MeasurementUtils(private val context: Context, private val logger: Logger) {

    /**
     * Hands the listener a Bundle that holds [value] under "r".
     */
    fun sendString(value: String?, listener: u3_2?) {
        val bundle = Bundle()
        bundle.putString("r", value)
        try {
            listener?.a(bundle)
        } catch (e: RemoteException) {
            logger.error.logWithValue(e, "Error returning string value to wrapper")
        }
    }

    /**
     * The version code of the package that serves the remote service, 0 when it is not installed.
     */
    fun getServiceVersion(): Int = try {
        context.packageManager.getPackageInfo(SERVICE_PACKAGE, 0).longVersionCode.toInt()
    } catch (e: PackageManager.NameNotFoundException) {
        0
    }

    companion object {
        const val SERVICE_PACKAGE = "com.google.android.gms"
    }
}

/**
 * The worker thread: tasks posted here run one at a time, in order.
 */
class Scheduler {
    @Volatile private var thread: Thread? = null
    private val executor = Executors.newSingleThreadExecutor { task ->
        Thread(task, "measurement-worker").also {
            it.isDaemon = true
            thread = it
        }
    }

    fun post(task: Runnable): Future<*> = executor.submit(task)

    fun checkOnThread() = check(Thread.currentThread() === thread) { "Call expected from worker thread" }
}
