package support

/**
 * Keeps the registered connections; [register] is called under [LOCK].
 */
class ConnectionManager {
    @JvmField val connections = ArrayList<Connection>()

    companion object {
        @JvmField val LOCK = Any()

        fun register(manager: ConnectionManager?, connection: Connection?) {
            manager!!.connections.add(connection!!)
        }
    }
}
