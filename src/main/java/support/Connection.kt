package support

/**
 * A connection that a [ConnectionManager] keeps.
 */
interface Connection
