package calls

/**
 * A method call received over a channel.
 */
class ChannelCall(@JvmField val method: String?, @JvmField val arguments: Any?)
