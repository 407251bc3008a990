/*
 * Reduces a SIP server to host:port and calls public methods by name through reflection.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.SecureSipTransportPolicy
import java.net.URI

fun nativeSipAuthority(server: String): String {
    // Throws IllegalStateException if the transport policy rejects the server.
    val normalized = checkNotNull(SecureSipTransportPolicy.normalizedServer(server))
    val uri = URI(normalized)
    return "${uri.host}:${uri.port}"
}

fun invokePjsipMethod(
    target: Any,
    name: String,
    types: Array<Class<*>>,
    values: Array<Any?>,
): Any? {
    val method = target::class.java.getMethod(name, *types)
    return method.invoke(target, *values)
}
