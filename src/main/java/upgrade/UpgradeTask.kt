/*
 * Starts installing an update package by opening its URI with the package-archive type, and
 * reports to the UpgradeCallback.
 */
package upgrade

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * Upgrades the host app: hands the update package to the system's package installer.
 */
class UpgradeTask(private val host: Context) {

    fun start(options: UpgradeOptions, callback: UpgradeCallback) {
        val packageUri = options.packageUri
        // Without packageUri nothing is launched and the callback fails at once.
        if (packageUri == null) {
            callback.onFailure(IllegalArgumentException("No update package given"))
            return
        }
        try {
            val intent = Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.parse(packageUri), "application/vnd.android.package-archive")
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            // FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start this. Success means only
            // that the installer was opened.
            host.startActivity(intent)
            callback.onSuccess("started")
        } catch (e: RuntimeException) {
            callback.onFailure(e)
        }
    }
}
