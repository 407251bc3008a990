/*
 * Drives a PJSIP pjsua2 account and at most one call entirely through Java reflection, so nothing
 * here refers to the pjsua2 classes at compile time. createAccount builds an AccountConfig with a
 * sips identity and registrar, digest credentials, ICE, and mandatory SRTP keyed by DTLS-SRTP,
 * then creates a generated account whose listener is a dynamic proxy. Registration results,
 * incoming calls and call-state changes arrive through such proxies and become PjsipRuntimeEvent
 * values for the single eventListener. activeCall and callDisconnected are shared by the callbacks
 * and the public methods, and createAccount must run before registration refreshes, calls or
 * answers.
 */
package app.teltedor.participant.pjsip

import android.util.Log
import app.teltedor.participant.sip.SipAccountCredentials
import java.lang.reflect.Proxy

class ReflectivePjsipAccountRuntime : PjsipAccountRuntime {
    /**
     * Holds the generated ParticipantPjsipAccount; null until createAccount succeeds and again
     * after destroyAccount, so each user either checks it or returns early.
     */
    private var account: Any? = null
    @Volatile
    private var activeCall: Any? = null
    private var eventListener: ((PjsipRuntimeEvent) -> Unit)? = null
    /**
     * Set true by onGeneratedCallState when the disconnected state arrives and reset to false as
     * each new call starts; releaseDisconnectedCall deletes the old call object only while it is
     * true.
     */
    @Volatile
    private var callDisconnected = false

    override fun createAccount(credentials: SipAccountCredentials) {
        // Destroys any earlier account first, so calling createAccount again replaces that account
        // and its call instead of leaving them behind.
        destroyAccount()
        val accountConfig = newInstance("org.pjsip.pjsua2.AccountConfig")
        val registrationConfig = checkNotNull(call(accountConfig, "getRegConfig"))
        val sipConfig = checkNotNull(call(accountConfig, "getSipConfig"))
        // The realm "*" offers this credential to any realm that challenges, with the username and
        // password taken from the credentials.
        val credentialInfo = newInstance(
            "org.pjsip.pjsua2.AuthCredInfo",
            arrayOf(
                String::class.java,
                String::class.java,
                String::class.java,
                Int::class.javaPrimitiveType!!,
                String::class.java,
            ),
            arrayOf("Digest", "*", credentials.username, 0, credentials.password),
        )
        val sipAuthority = nativeSipAuthority(credentials.server)
        // Both URIs use the sips scheme, so registration goes over TLS; with username 1001 and
        // authority A they become sips:1001@A and sips:A.
        call(accountConfig, "setIdUri", String::class.java, "sips:${credentials.username}@$sipAuthority")
        call(registrationConfig, "setRegistrarUri", String::class.java, "sips:$sipAuthority")
        // Each sub-config (registration, SIP, NAT, media) is written back through its setter after
        // editing, rather than relying on the getter returning a live reference.
        call(accountConfig, "setRegConfig", registrationConfig.javaClass, registrationConfig)
        val authCreds = checkNotNull(call(sipConfig, "getAuthCreds"))
        // The parameter type comes from the object's runtime class, so the reflective lookup
        // matches the exact generated class.
        call(authCreds, "add", credentialInfo.javaClass, credentialInfo)
        call(accountConfig, "setSipConfig", sipConfig.javaClass, sipConfig)
        val natConfig = checkNotNull(call(accountConfig, "getNatConfig"))
        call(natConfig, "setIceEnabled", Boolean::class.javaPrimitiveType!!, true)
        call(accountConfig, "setNatConfig", natConfig.javaClass, natConfig)
        // Media settings must be in accountConfig before create is called below, because create
        // reads the config as it stands at that point.
        configureMandatorySecureMedia(accountConfig)

        val listenerInterface = Class.forName("app.teltedor.participant.pjsip.generated.ParticipantPjsipAccount\$Listener")
        val listener = Proxy.newProxyInstance(
            listenerInterface.classLoader,
            arrayOf(listenerInterface),
        ) { _, method, args ->
            when (method.name) {
                "onRegistrationState" -> {
                    // The arguments are the status, the SIP status code and the expiration;
                    // registrationEvent may return null, and then nothing is sent to the listener.
                    val status = (args!![0] as Number).toInt()
                    val statusCode = (args[1] as Number).toInt()
                    val expiration = (args[2] as Number).toLong()
                    Log.i(
                        "TelteDorSip",
                        "Registration result: status=$status, SIP=$statusCode, expiration=$expiration",
                    )
                    registrationEvent(status, statusCode, expiration)?.let { eventListener?.invoke(it) }
                }
                "onIncoming" -> onGeneratedIncomingCall((args!![0] as Number).toLong())
            }
            // The handler returns null for every method, names it does not match included, which
            // works only for listener methods without a primitive return type.
            null
        }
        val nativeAccount = newInstance(
            "app.teltedor.participant.pjsip.generated.ParticipantPjsipAccount",
            arrayOf(listenerInterface),
            arrayOf(listener),
        )
        // The field is assigned only after create returns, so an exception from create leaves
        // account null.
        call(nativeAccount, "create", accountConfig.javaClass, accountConfig)
        account = nativeAccount
    }

    override fun refreshRegistration() {
        val currentAccount = checkNotNull(account) { "PJSIP account has not been created" }
        // setRegistration(true) asks PJSIP to send a fresh REGISTER using the existing account.
        call(currentAccount, "setRegistration", Boolean::class.javaPrimitiveType!!, true)
    }

    override fun destroyAccount() {
        val currentAccount = account ?: return
        // The finally block deletes the call and then the account even if shutdown throws; each
        // delete sits in runCatching, so a failing delete still lets both fields be cleared, and
        // any shutdown exception propagates afterwards.
        try {
            call(currentAccount, "shutdown")
        } finally {
            activeCall?.let { runCatching { call(it, "delete") } }
            activeCall = null
            runCatching { call(currentAccount, "delete") }
            account = null
        }
    }

    override fun makeCall(destinationUri: String) {
        val currentAccount = checkNotNull(account) { "PJSIP account has not been created" }
        // A call that PJSIP has already disconnected is freed first, so it does not block this
        // call; a call that is still live makes the check below throw.
        releaseDisconnectedCall()
        check(activeCall == null) { "An approved call is already active" }
        // Cleared before the new call starts, so a flag left over from the previous call cannot
        // cause the new call to be deleted.
        callDisconnected = false
        val callListenerInterface = Class.forName("app.teltedor.participant.pjsip.generated.ParticipantPjsipCall\$Listener")
        val callListener = Proxy.newProxyInstance(
            callListenerInterface.classLoader,
            arrayOf(callListenerInterface),
        ) { _, method, args ->
            when (method.name) {
                "onState" -> onGeneratedCallState(args ?: emptyArray())
                "onMediaState" -> {
                    // Media changes are reported as Active, using the call slot and the boolean
                    // supplied by the generated listener.
                    eventListener?.invoke(
                        PjsipRuntimeEvent.Active(
                            (args!![0] as Number).toLong(),
                            args[1] as Boolean,
                        ),
                    )
                }
            }
            null
        }
        val accountInterface = Class.forName("org.pjsip.pjsua2.Account")
        // An outgoing call is built from the account and the listener alone, unlike the incoming
        // path, which also passes an existing call id.
        val nativeCall = newInstance(
            "app.teltedor.participant.pjsip.generated.ParticipantPjsipCall",
            arrayOf(accountInterface, callListenerInterface),
            arrayOf(currentAccount, callListener),
        )
        val outgoingOptions = newInstance(
            "org.pjsip.pjsua2.CallOpParam",
            arrayOf(Boolean::class.javaPrimitiveType!!),
            arrayOf(true),
        )
        // activeCall is set only after makeCall succeeds; on failure the native object is deleted
        // and the original throwable is rethrown.
        try {
            callWithParameters(
                target = nativeCall,
                name = "makeCall",
                parameterTypes = arrayOf(String::class.java, outgoingOptions.javaClass),
                parameters = arrayOf(destinationUri, outgoingOptions),
            )
            activeCall = nativeCall
        } catch (throwable: Throwable) {
            runCatching { call(nativeCall, "delete") }
            throw throwable
        }
    }

    override fun endCall() {
        val nativeCall = checkNotNull(activeCall) { "No active PJSIP call" }
        val disconnectOptions = newInstance(
            "org.pjsip.pjsua2.CallOpParam",
            arrayOf(Boolean::class.javaPrimitiveType!!),
            arrayOf(true),
        )
        // The id is read before hangup and delete, because the object is unusable afterwards;
        // Ended is then emitted with that id.
        val endingCallId = (call(nativeCall, "getId") as Number).toLong()
        callWithParameters(
            target = nativeCall,
            name = "hangup",
            parameterTypes = arrayOf(disconnectOptions.javaClass),
            parameters = arrayOf(disconnectOptions),
        )
        runCatching { call(nativeCall, "delete") }
        activeCall = null
        eventListener?.invoke(PjsipRuntimeEvent.Ended(endingCallId))
    }

    override fun ringIncomingCall(callId: Long) {
        // SIP 180 Ringing is a provisional response, so the call stays unanswered; answerCall
        // sends 200 OK and declineCall sends 603 Decline.
        respondToIncomingCall(callId, statusCode = 180)
    }

    override fun answerCall(callId: Long) {
        respondToIncomingCall(callId, statusCode = 200)
    }

    override fun declineCall(callId: Long) {
        respondToIncomingCall(callId, statusCode = 603)
    }

    override fun setMuted(muted: Boolean) {
        // The level is set on the endpoint's capture device, not on the call, so it silences all
        // captured audio: 0 mutes and 1 restores full level.
        check(activeCall != null) { "No active PJSIP call" }
        val endpointClass = Class.forName("org.pjsip.pjsua2.Endpoint")
        val endpoint = endpointClass.getMethod("instance").invoke(null)!!
        val audioDevice = checkNotNull(call(endpoint, "audDevManager"))
        val audioMedia = checkNotNull(call(audioDevice, "getCaptureDevMedia"))
        call(audioMedia, "adjustTxLevel", Float::class.javaPrimitiveType!!, if (muted) 0f else 1f)
    }

    override fun sendDtmf(digit: Char) {
        val nativeCall = checkNotNull(activeCall) { "No active PJSIP call" }
        call(nativeCall, "dialDtmf", String::class.java, digit.toString())
    }

    override fun setEventListener(listener: (PjsipRuntimeEvent) -> Unit) {
        // Only one listener is kept; setting another one replaces the earlier listener.
        eventListener = listener
    }

    private fun onGeneratedCallState(arguments: Array<Any?>) {
        // The generated listener passes the call slot, the invite state and the SIP status code in
        // that order.
        val callId = (arguments[0] as Number).toLong()
        val state = (arguments[1] as Number).toInt()
        val statusCode = (arguments[2] as Number).toInt()
        Log.i("TelteDorSip", "Call state: slot=$callId, state=$state, SIP=$statusCode")
        val invStateClass = Class.forName("org.pjsip.pjsua2.pjsip_inv_state")
        val disconnected = invStateClass.getField("PJSIP_INV_STATE_DISCONNECTED").getInt(null)
        val confirmed = invStateClass.getField("PJSIP_INV_STATE_CONFIRMED").getInt(null)
        // The flag is set before the event is sent, so a listener that reacts by starting a new
        // call finds the old call ready to be freed.
        if (state == disconnected) callDisconnected = true
        eventListener?.invoke(
            when {
                // The order matters: a disconnect with 486 gives Busy, 404 gives Unavailable, and
                // 200 gives Ended; a confirmed state gives Active(callId, false); every other
                // state gives Connecting.
                state == disconnected && statusCode == 486 -> PjsipRuntimeEvent.Busy(callId)
                state == disconnected && statusCode >= 400 -> PjsipRuntimeEvent.Unavailable(callId)
                state == disconnected -> PjsipRuntimeEvent.Ended(callId)
                state == confirmed -> PjsipRuntimeEvent.Active(callId, false)
                else -> PjsipRuntimeEvent.Connecting(callId)
            },
        )
    }

    private fun onGeneratedIncomingCall(callId: Long) {
        // Without an account the callback is ignored, and a second incoming call while one is live
        // is dropped without any event.
        val currentAccount = account ?: return
        releaseDisconnectedCall()
        if (activeCall != null) return
        callDisconnected = false
        val callListenerInterface = Class.forName(
            "app.teltedor.participant.pjsip.generated.ParticipantPjsipCall\$Listener",
        )
        val callListener = Proxy.newProxyInstance(
            callListenerInterface.classLoader,
            arrayOf(callListenerInterface),
        ) { _, method, args ->
            when (method.name) {
                "onState" -> onGeneratedCallState(args ?: emptyArray())
                "onMediaState" -> eventListener?.invoke(
                    PjsipRuntimeEvent.Active(
                        (args!![0] as Number).toLong(),
                        args[1] as Boolean,
                    ),
                )
            }
            null
        }
        val accountInterface = Class.forName("org.pjsip.pjsua2.Account")
        // Wraps the call PJSIP already created, using its id narrowed to Int, so answers and
        // hangups act on that call.
        activeCall = newInstance(
            "app.teltedor.participant.pjsip.generated.ParticipantPjsipCall",
            arrayOf(
                accountInterface,
                Integer.TYPE,
                callListenerInterface,
            ),
            arrayOf(
                currentAccount,
                callId.toInt(),
                callListener,
            ),
        )
        Log.i("TelteDorSip", "Incoming native call: slot=$callId")
        // If the remote URI cannot be read, the failure is swallowed and null is passed to
        // incomingTeltedorNumber.
        val remoteUri = runCatching {
            val nativeCall = checkNotNull(activeCall)
            val callInfo = nativeCall.javaClass.getMethod("getInfo").invoke(nativeCall)
            callInfo.javaClass.getMethod("getRemoteUri").invoke(callInfo) as String
        }.getOrNull()
        eventListener?.invoke(PjsipRuntimeEvent.Incoming(callId, incomingTeltedorNumber(remoteUri)))
    }

    // Deletes the current call only once PJSIP has reported it as disconnected.
    private fun releaseDisconnectedCall() {
        val nativeCall = activeCall ?: return
        // This delete is not wrapped in runCatching, so an exception from it reaches makeCall or
        // the incoming callback and leaves activeCall set.
        if (callDisconnected) {
            call(nativeCall, "delete")
            activeCall = null
        }
    }

    private fun respondToIncomingCall(callId: Long, statusCode: Int) {
        val nativeCall = checkNotNull(activeCall) { "No incoming PJSIP call" }
        // Refuses to respond unless the stored call still has the announced id, so a response is
        // never sent to a different call.
        check((call(nativeCall, "getId") as Int).toLong() == callId) {
            "Incoming PJSIP call no longer matches"
        }
        // The constructor flag is true only for final responses: false for 180, true for 200 and
        // 603.
        val responseOptions = newInstance(
            "org.pjsip.pjsua2.CallOpParam",
            arrayOf(Boolean::class.javaPrimitiveType!!),
            arrayOf(statusCode >= 200),
        )
        // The audio, video and text counts are read only so they can be logged.
        val callSetting = checkNotNull(call(responseOptions, "getOpt"))
        val audioCount = call(callSetting, "getAudioCount")
        val videoCount = call(callSetting, "getVideoCount")
        val textCount = call(callSetting, "getTextCount")
        Log.i(
            "TelteDorSip",
            "Native response: slot=$callId, SIP=$statusCode, audio=$audioCount, video=$videoCount, text=$textCount",
        )
        call(responseOptions, "setStatusCode", Integer.TYPE, statusCode)
        try {
            callWithParameters(
                target = nativeCall,
                name = "answer",
                parameterTypes = arrayOf(responseOptions.javaClass),
                parameters = arrayOf(responseOptions),
            )
            Log.i("TelteDorSip", "Native response returned: slot=$callId, SIP=$statusCode")
        } catch (throwable: Throwable) {
            // Walks the cause chain to the innermost throwable and logs only the code that
            // SafeSipDiagnostics.errorCode extracts from its message; the original throwable is
            // then rethrown unchanged.
            val root = generateSequence(throwable) { it.cause }.last()
            Log.w(
                "TelteDorSip",
                "Native response failed: slot=$callId, SIP=$statusCode, code=${SafeSipDiagnostics.errorCode(root.message)}",
            )
            throw throwable
        }
    }

    /**
     * Sets up the media side of the account: mandatory SRTP, RTCP multiplexing, AVPF with NACK
     * feedback for every codec, and DTLS-SRTP as the only keying method.
     */
    private fun configureMandatorySecureMedia(accountConfig: Any) {
        val mediaConfig = checkNotNull(call(accountConfig, "getMediaConfig"))
        val mandatory = Class.forName("org.pjsip.pjsua2.pjmedia_srtp_use")
            .getField("PJMEDIA_SRTP_MANDATORY")
            .getInt(null)
        call(mediaConfig, "setSrtpUse", Integer.TYPE, mandatory)
        call(mediaConfig, "setSrtpSecureSignaling", Integer.TYPE, 2)
        call(mediaConfig, "setRtcpMuxEnabled", Boolean::class.javaPrimitiveType!!, true)

        val rtcpFeedback = checkNotNull(call(mediaConfig, "getRtcpFbConfig"))
        // setDontUseAvpf(false) is a double negative, so AVPF feedback is turned on.
        call(rtcpFeedback, "setDontUseAvpf", Boolean::class.javaPrimitiveType!!, false)
        val negativeAcknowledgement = newInstance("org.pjsip.pjsua2.RtcpFbCap")
        // The codec id "*" applies the NACK capability to all codecs.
        call(negativeAcknowledgement, "setCodecId", String::class.java, "*")
        call(
            negativeAcknowledgement,
            "setType",
            Integer.TYPE,
            Class.forName("org.pjsip.pjsua2.pjmedia_rtcp_fb_type")
                .getField("PJMEDIA_RTCP_FB_NACK")
                .getInt(null),
        )
        val capabilities = checkNotNull(call(rtcpFeedback, "getCaps"))
        call(capabilities, "add", negativeAcknowledgement.javaClass, negativeAcknowledgement)
        call(rtcpFeedback, "setCaps", capabilities.javaClass, capabilities)
        call(mediaConfig, "setRtcpFbConfig", rtcpFeedback.javaClass, rtcpFeedback)

        val secureMediaOptions = newInstance("org.pjsip.pjsua2.SrtpOpt")
        // The keying vector holds a single entry, so DTLS-SRTP is the only key exchange set on the
        // SRTP options.
        val keyingMethods = newInstance(
            "org.pjsip.pjsua2.IntVector",
            arrayOf(IntArray::class.java),
            arrayOf(intArrayOf(dtlsSrtpKeyingMethod())),
        )
        call(secureMediaOptions, "setKeyings", keyingMethods.javaClass, keyingMethods)
        call(mediaConfig, "setSrtpOpt", secureMediaOptions.javaClass, secureMediaOptions)
        call(accountConfig, "setMediaConfig", mediaConfig.javaClass, mediaConfig)
    }

    private fun dtlsSrtpKeyingMethod(): Int =
        Class.forName("org.pjsip.pjsua2.pjmedia_srtp_keying_method")
            .getField("PJMEDIA_SRTP_KEYING_DTLS_SRTP")
            .getInt(null)

    /**
     * getDeclaredConstructor needs exact types, so primitive parameters are given as
     * javaPrimitiveType or Integer.TYPE, and reflection unboxes the boxed arguments.
     */
    private fun newInstance(
        className: String,
        parameterTypes: Array<Class<*>> = emptyArray(),
        args: Array<Any?> = emptyArray(),
    ): Any = Class.forName(className).getDeclaredConstructor(*parameterTypes).newInstance(*args)

    private fun call(
        target: Any,
        name: String,
        parameterType: Class<*>? = null,
        parameter: Any? = null,
    ): Any? {
        // With no parameterType the method is looked up with no arguments and parameter is
        // ignored; a non-null type passes parameter even when it is null.
        val parameterTypes = parameterType?.let { arrayOf(it) } ?: emptyArray()
        val arguments = parameterType?.let { arrayOf(parameter) } ?: emptyArray()
        return invokePjsipMethod(target, name, parameterTypes, arguments)
    }

    private fun callWithParameters(
        target: Any,
        name: String,
        parameterTypes: Array<Class<*>>,
        parameters: Array<Any?>,
    ): Any? {
        return invokePjsipMethod(target, name, parameterTypes, parameters)
    }

    override fun notifyNetworkChanged() {}
}
