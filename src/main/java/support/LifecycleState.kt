package support

import android.os.Bundle

/**
 * [state] counts the lifecycle steps reached: 1 created, 2 started, 3 resumed, 4 stopped, 5
 * destroyed. [savedState] holds the saved bundles by key, or is null.
 */
class LifecycleState(@JvmField val state: Int, @JvmField val savedState: Bundle?)
