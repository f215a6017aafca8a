/*
 * Wraps the user property written to the conditional_properties table.
 */
package analytics

class ConditionalProperty(@JvmField val property: UserProperty)
