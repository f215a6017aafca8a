/*
 * Carries an app's id, optional key and whether measurement is on.
 */
package analytics

class AppMetadata(@JvmField val appId: String, @JvmField val appKey: String?, @JvmField val measurementEnabled: Boolean)
