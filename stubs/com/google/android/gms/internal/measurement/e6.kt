// Stand-in: a runnable that runs with a propagated value; the caller implements it.
package com.google.android.gms.internal.measurement

interface e6 : Runnable
