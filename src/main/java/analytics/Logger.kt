package analytics

import android.util.Log

/**
 * Writes measurement log lines to android.util.Log, one channel per priority.
 */
class Logger {
    @JvmField val verbose = Channel(Log.VERBOSE)
    @JvmField val debug = Channel(Log.DEBUG)
    @JvmField val info = Channel(Log.INFO)
    @JvmField val warning = Channel(Log.WARN)
    @JvmField val error = Channel(Log.ERROR)

    /**
     * Each line is the message followed by the values. The message comes last in the arguments,
     * except in logWithThreeValues.
     */
    class Channel(private val priority: Int) {

        fun log(message: String) = write(message)

        fun logWithValue(value: Any?, message: String) = write(message, value)

        fun logWithValues(first: Any?, second: Any?, message: String) = write(message, first, second)

        fun logWithThreeValues(message: String, first: Any?, second: Any?, third: Any?) =
            write(message, first, second, third)

        private fun write(message: String, vararg values: Any?) {
            Log.println(priority, TAG, if (values.isEmpty()) message else message + ": " + values.joinToString())
        }
    }

    companion object {
        const val TAG = "Measurement"
    }
}
