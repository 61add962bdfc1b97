/*
 * Adapts MisoService.onShake into a function of three floats, forwarding each call unchanged.
 */
package com.galtevex.miso

internal class MisoServiceOnShake(private val receiver: MisoService) : Function3<Float, Float, Float, Unit> {
    override fun invoke(dx: Float, dy: Float, magnitude: Float): Unit = receiver.onShake(dx, dy, magnitude)
}
