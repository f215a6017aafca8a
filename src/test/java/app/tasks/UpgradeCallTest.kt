/*
 * Checks that the upgrade handler answers each channel call with exactly one success or error.
 * Covered are status from the installed and offered versions, an installer launch for a given
 * package, and the error messages for bad arguments or no handler.
 */
package app.tasks

import android.content.Intent
import calls.ChannelCall
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import upgrade.UpgradeHandler

@RunWith(RobolectricTestRunner::class)
class UpgradeCallTest {
    private val application = RuntimeEnvironment.getApplication()

    /**
     * A null method builds no call at all, and single() fails unless exactly one result was given.
     */
    private fun call(method: String?, arguments: Any?, type: Int = 18): List<Any?> {
        val result = RecordingResult()
        TaskRunner(type, UpgradeHandler(application), method?.let { ChannelCall(it, arguments) }, result).run()
        return result.calls.single()
    }

    @Test
    fun statusComesFromInstalledAndOfferedVersions() {
        val status = call("checkUpgradeStatus", mapOf("options" to mapOf("version" to 5)))
        // The test app reports installed version 0, so an offered version 5 counts as an update.
        assertEquals(listOf("success", mapOf("installedVersion" to 0L, "updateAvailable" to true)), status)
    }

    @Test
    fun upgradeHandsPackageToInstaller() {
        val started = call("upgrade", mapOf("options" to mapOf("packageUri" to "content://updates/app.apk")), -1)
        assertEquals(listOf("success", "started"), started)
        // The started activity must be a view intent whose data is the package URI.
        val intent = shadowOf(application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://updates/app.apk", intent.dataString)
    }

    @Test
    fun badArgumentsAndFailuresBecomeErrors() {
        assertEquals(listOf("Exception encountered", "Method call arguments must be a Map"), call("upgrade", "text"))
        assertEquals(listOf("Exception encountered", "Method call arguments are null"), call(null, null))
        assertEquals(listOf("Exception encountered", "No update package given"), call("upgrade", mapOf("options" to "none")))
        val result = RecordingResult()
        // Even with no handler the runner answers, with the message "Unknown error".
        TaskRunner(18, null, ChannelCall("checkUpgradeStatus", emptyMap<String, Any>()), result).run()
        assertEquals(listOf(listOf("Exception encountered", "Unknown error")), result.calls)
    }
}
