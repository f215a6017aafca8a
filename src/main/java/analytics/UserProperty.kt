package analytics

/**
 * A user property; a null value means that it is to be removed.
 */
class UserProperty(@JvmField val name: String, private val value: Any?) {

    fun getValue() = value
}
