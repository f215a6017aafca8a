package upgrade

import android.content.Context

/**
 * Handles upgrade calls for the [host] app.
 */
class UpgradeHandler(@JvmField val host: Context) {

    companion object {

        fun createTask(handler: UpgradeHandler?, options: UpgradeOptions) = UpgradeTask(handler!!.host)
    }
}
