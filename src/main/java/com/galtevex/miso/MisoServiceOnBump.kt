/*
 * Adapts MisoService.onBump into a function taking a float, a long and a string that may be null.
 */
package com.galtevex.miso

internal class MisoServiceOnBump(private val receiver: MisoService) : Function3<Float, Long, String?, Unit> {
    override fun invoke(force: Float, ageMs: Long, side: String?): Unit = receiver.onBump(force, ageMs, side)
}
