package upgrade

/**
 * The options of an upgrade call: "packageUri", the update package to install, and "version", its
 * version code.
 */
class UpgradeOptions(map: Map<String, Any?>) {
    @JvmField val packageUri = map["packageUri"] as String?
    @JvmField val version = (map["version"] as Number?)?.toLong() ?: 0L
}
