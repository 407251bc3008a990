/*
 * Drives a PJSUA2 endpoint entirely through reflection, so the library's classes are looked up by
 * name at runtime instead of being linked at compile time. The calls must come in order:
 * createEndpoint builds the Endpoint and runs libCreate, initializeEndpoint configures media,
 * logging, a TLS transport and codec priorities, startEndpoint runs libStart, and destroyEndpoint
 * tears everything down. The endpoint and the log writer are the shared state. When no endpoint
 * exists, call and endpoint() throw IllegalStateException.
 */
package app.teltedor.participant.pjsip

import app.teltedor.participant.sip.SecureMediaPolicy
import app.teltedor.participant.sip.SecureSipTransportPolicy
import java.lang.reflect.Method

class ReflectivePjsipRuntime : PjsipRuntime {
    private var endpoint: Any? = null
    private var diagnosticWriter: Any? = null

    override fun createEndpoint() {
        // A second create without a destroy in between fails here; destroyEndpoint resets the
        // field, so create can follow it again.
        check(endpoint == null) { "PJSIP endpoint already exists" }
        endpoint = Class.forName("org.pjsip.pjsua2.Endpoint")
            .getDeclaredConstructor()
            .newInstance()
        call("libCreate")
    }

    override fun initializeEndpoint() {
        val endpointConfigClass = Class.forName("org.pjsip.pjsua2.EpConfig")
        val endpointConfig = endpointConfigClass.getDeclaredConstructor().newInstance()

        val mediaConfig = checkNotNull(callOn(endpointConfig, "getMedConfig"))
        val echoFlags = Class.forName("org.pjsip.pjsua2.pjmedia_echo_flag")
        // Both echo flags are static int fields, OR-ed together into one option word for
        // setEcOptions.
        val webRtcAec3 = echoFlags.getField("PJMEDIA_ECHO_WEBRTC_AEC3").getInt(null)
        val softwareEchoCanceller = echoFlags.getField("PJMEDIA_ECHO_USE_SW_ECHO").getInt(null)
        // Media runs at 48 kHz for both the conference clock and the sound device, in mono.
        callOn(mediaConfig, "setClockRate", Long::class.javaPrimitiveType, 48_000L)
        callOn(mediaConfig, "setSndClockRate", Long::class.javaPrimitiveType, 48_000L)
        callOn(mediaConfig, "setChannelCount", Long::class.javaPrimitiveType, 1L)
        callOn(
            mediaConfig,
            "setEcOptions",
            Long::class.javaPrimitiveType,
            (webRtcAec3 or softwareEchoCanceller).toLong(),
        )
        callOn(mediaConfig, "setEcTailLen", Long::class.javaPrimitiveType, 200L)

        val logConfig = checkNotNull(callOn(endpointConfig, "getLogConfig"))
        // Zero turns off SIP message logging; other diagnostics still reach the writer set below.
        callOn(logConfig, "setMsgLogging", Long::class.javaPrimitiveType, 0L)
        // The writer is kept in a field for the endpoint's lifetime and is cleared only in
        // destroyEndpoint.
        diagnosticWriter =
            Class.forName("app.teltedor.participant.pjsip.generated.ParticipantPjsipLogWriter")
                .getDeclaredConstructor()
                .newInstance()
        callOn(
            logConfig,
            "setWriter",
            Class.forName("org.pjsip.pjsua2.LogWriter"),
            checkNotNull(diagnosticWriter),
        )

        // libInit gets the finished EpConfig, and only after it are the transport and codecs set
        // up, because both steps call into the initialised endpoint.
        call("libInit", endpointConfigClass, endpointConfig)
        createVerifiedTlsTransport()
        restrictAudioCodecs()
    }

    override fun startEndpoint() {
        call("libStart")
    }

    /**
     * Does nothing without an endpoint. The finally block deletes the native object and clears
     * both fields even if libDestroy throws, and runCatching swallows any failure of delete
     * itself.
     */
    override fun destroyEndpoint() {
        val currentEndpoint = endpoint ?: return
        try {
            currentEndpoint.javaClass.getMethod("libDestroy").invoke(currentEndpoint)
        } finally {
            runCatching { currentEndpoint.javaClass.getMethod("delete").invoke(currentEndpoint) }
            endpoint = null
            diagnosticWriter = null
        }
    }

    /**
     * A null parameterType selects the no-argument overload, and any parameter is then ignored.
     * getMethod finds only public methods.
     */
    private fun call(name: String, parameterType: Class<*>? = null, parameter: Any? = null) {
        val currentEndpoint = checkNotNull(endpoint) { "PJSIP endpoint has not been created" }
        val method: Method = if (parameterType == null) {
            currentEndpoint.javaClass.getMethod(name)
        } else {
            currentEndpoint.javaClass.getMethod(name, parameterType)
        }
        if (parameterType == null) method.invoke(currentEndpoint) else method.invoke(currentEndpoint, parameter)
    }

    private fun createVerifiedTlsTransport() {
        val transportConfig = Class.forName("org.pjsip.pjsua2.TransportConfig")
            .getDeclaredConstructor()
            .newInstance()
        val tlsConfig = Class.forName("org.pjsip.pjsua2.TlsConfig")
            .getDeclaredConstructor()
            .newInstance()
        // Server certificates are verified against the PEM bundle from platformTrustAnchorsPem,
        // and the transport binds port 5061.
        callOn(tlsConfig, "setVerifyServer", Boolean::class.javaPrimitiveType, true)
        callOn(tlsConfig, "setCaBuf", String::class.java, platformTrustAnchorsPem())
        callOn(transportConfig, "setPort", Long::class.javaPrimitiveType, SecureSipTransportPolicy.tlsPort.toLong())
        callOn(
            transportConfig,
            "setTlsConfig",
            tlsConfig.javaClass,
            tlsConfig,
        )
        val tlsType = Class.forName("org.pjsip.pjsua2.pjsip_transport_type_e")
            .getField("PJSIP_TRANSPORT_TLS")
            .getInt(null)
        callOn(
            endpoint(),
            "transportCreate",
            Int::class.javaPrimitiveType,
            tlsType,
            transportConfig.javaClass,
            transportConfig,
        )
    }

    /**
     * Gives every enumerated codec the priority that SecureMediaPolicy.codecPriority returns, then
     * fails unless some codec id starts with "opus/", ignoring case. For example, "OPUS/48000/2"
     * counts. An empty codec list also fails the check.
     */
    private fun restrictAudioCodecs() {
        val codecs = checkNotNull(callOn(endpoint(), "codecEnum2"))
        val count = callOn(codecs, "size") as Int
        var opusAvailable = false
        repeat(count) { index ->
            val codec = checkNotNull(callOn(codecs, "get", Int::class.javaPrimitiveType, index))
            val codecId = callOn(codec, "getCodecId") as String
            opusAvailable = opusAvailable || codecId.startsWith("opus/", ignoreCase = true)
            callOn(
                endpoint(),
                "codecSetPriority",
                String::class.java,
                codecId,
                Short::class.javaPrimitiveType,
                SecureMediaPolicy.codecPriority(codecId).toShort(),
            )
        }
        check(opusAvailable) { "Required native Opus codec is unavailable" }
    }

    private fun endpoint(): Any = checkNotNull(endpoint) { "PJSIP endpoint has not been created" }

    // Parameters alternate: parameter type, then argument value.
    private fun callOn(target: Any, name: String, vararg parameters: Any?): Any? =
        invokePjsipMethod(
            target,
            name,
            parameters.filterIndexed { index, _ -> index % 2 == 0 }
                .map { it as Class<*> }
                .toTypedArray(),
            parameters.filterIndexed { index, _ -> index % 2 == 1 }.toTypedArray(),
        )
}
