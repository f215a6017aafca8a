package upgrade

import android.content.Context

object UpgradeStatus {

    /**
     * The host app's installed version code, and whether the version that the options give is
     * newer.
     */
    fun check(host: Context, options: UpgradeOptions): Map<String, Any> {
        val installed = host.packageManager.getPackageInfo(host.packageName, 0).longVersionCode
        return mapOf("installedVersion" to installed, "updateAvailable" to (options.version > installed))
    }
}
