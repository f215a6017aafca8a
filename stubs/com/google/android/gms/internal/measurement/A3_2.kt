// Stand-in: the exception of the event-editing engine, which no registry serves.
package com.google.android.gms.internal.measurement

class A3_2(message: String) : Exception(message)
