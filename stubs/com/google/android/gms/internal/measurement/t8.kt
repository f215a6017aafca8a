// Stand-in: a sink of the value pipeline; the caller implements it.
package com.google.android.gms.internal.measurement

import pipeline.Sink

interface t8 : Sink
