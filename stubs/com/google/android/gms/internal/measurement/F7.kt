// This app's upgrade callback, which R8 placed in this package.
package com.google.android.gms.internal.measurement

import app.tasks.TaskRunner
import channel.CallResult
import upgrade.UpgradeOptions
import upgrade.UpgradeTask

/**
 * Receives the outcome of [task]; its type 19 passes it on to [runner]'s CallResult.
 */
class F7(
    private val runner: TaskRunner,
    private val task: UpgradeTask,
    private val options: UpgradeOptions,
    private val type: Int,
    private val flag: Byte
) {

    fun onSuccess(result: Any?) {
        if (type == 19) {
            (runner.argument as CallResult).success(result)
        }
    }

    fun onFailure(t: Throwable) {
        if (type == 19) {
            runner.logException(t)
        }
    }
}
