// Stand-in: a value that is propagated to the runnables run with it.
package com.google.android.gms.internal.measurement

open class P8
