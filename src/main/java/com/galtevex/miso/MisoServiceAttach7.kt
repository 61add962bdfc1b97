/*
 * Adapts MisoService.onShake into a function of three floats, forwarding each call unchanged.
 */
package com.galtevex.miso

internal class MisoServiceAttach7(private val receiver: MisoService) : Function3<Float, Float, Float, Unit> {
    override fun invoke(p1: Float, p2: Float, p3: Float): Unit = receiver.onShake(p1, p2, p3)
}
