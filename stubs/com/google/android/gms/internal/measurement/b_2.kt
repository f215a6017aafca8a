// Stand-in: an event of the event-editing engine, which no registry serves; [a] is its name.
package com.google.android.gms.internal.measurement

data class b_2(@JvmField val a: String, @JvmField val timestamp: Long, @JvmField val params: Map<String, Any?>)
