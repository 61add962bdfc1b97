/*
 * Adapts MisoService.onBump into a function taking a float, a long and a string that may be null.
 */
package com.galtevex.miso

internal class MisoServiceAttach4(private val receiver: MisoService) : Function3<Float, Long, String?, Unit> {
    override fun invoke(p1: Float, p2: Long, p3: String?): Unit = receiver.onBump(p1, p2, p3)
}
