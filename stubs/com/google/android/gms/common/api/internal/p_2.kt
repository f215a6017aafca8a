// This app's upgrade status check, which R8 placed in this package.
package com.google.android.gms.common.api.internal

import android.content.Context
import upgrade.UpgradeOptions

object p_2 {

    /**
     * The host app's installed version code, and whether the version that the options give is
     * newer.
     */
    fun H(host: Context, options: UpgradeOptions): Map<String, Any> {
        val installed = host.packageManager.getPackageInfo(host.packageName, 0).longVersionCode
        return mapOf("installedVersion" to installed, "updateAvailable" to (options.version > installed))
    }
}
