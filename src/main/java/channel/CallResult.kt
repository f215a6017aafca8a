package channel

/**
 * The answer to a channel method call, implemented by the caller.
 */
interface CallResult {
    fun success(result: Any?)

    fun error(code: String, message: String?, details: Any?)
}
