package upgrade

import app.tasks.TaskRunner
import channel.CallResult

/**
 * Receives the outcome of [task]; its type 19 passes it on to [runner]'s CallResult.
 */
class UpgradeCallback(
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
