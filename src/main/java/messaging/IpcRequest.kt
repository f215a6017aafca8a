package messaging

import android.os.Bundle

/**
 * A request to the messaging service: sent as a Message with [what], the request id in arg1 and
 * [flags] in arg2.
 */
class IpcRequest(@JvmField val id: Int, @JvmField val what: Int, @JvmField val data: Bundle, @JvmField val flags: Int)
