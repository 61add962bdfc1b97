/*
 * Adapts MisoService.closeGuest into a no-argument function, forwarding every call.
 */
package com.galtevex.miso

internal class MisoServiceCloseGuest(private val receiver: MisoService) : Function0<Unit> {
    override fun invoke(): Unit = receiver.closeGuest()
}
