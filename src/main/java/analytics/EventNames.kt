package analytics

/**
 * The internal event names that this code uses and, at the same index, their public names.
 */
object EventNames {
    @JvmField val sourceNames = arrayOf("_cmp", "_e", "_f", "_s", "_vs", "_ai")
    @JvmField val targetNames = arrayOf("campaign_details", "user_engagement", "first_open", "session_start", "screen_view", "in_app_purchase")

    fun translate(name: String, sourceNames: Array<String>, targetNames: Array<String>): String? {
        val index = sourceNames.indexOf(name)
        return if (index < 0) null else targetNames[index]
    }
}
