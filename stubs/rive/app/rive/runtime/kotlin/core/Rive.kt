/*
 * Stand-in for the Rive runtime's start-up (app.rive:rive-android), whose native renderer only
 * loads on Android devices. Nothing here needs loading, so init does nothing.
 */
package app.rive.runtime.kotlin.core

import android.content.Context

object Rive {
    /** The real runtime loads its native library here; the stand-in has none. */
    fun init(context: Context) {}
}
