package concurrent

import java.util.concurrent.Executor

object SharedExecutors {
    /** Runs a listener on the thread that completed its task. */
    @JvmField val DEFAULT = Executor { it.run() }
}
