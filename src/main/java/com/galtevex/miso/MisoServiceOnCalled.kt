/*
 * Adapts MisoService.onCalled into a no-argument function that forwards each call.
 */
package com.galtevex.miso

internal class MisoServiceOnCalled(private val receiver: MisoService) : Function0<Unit> {
    override fun invoke(): Unit = receiver.onCalled()
}
