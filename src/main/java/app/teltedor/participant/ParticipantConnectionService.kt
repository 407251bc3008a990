/*
 * Bridges SIP calls into Android Telecom as self-managed connections. Each incoming request
 * carries a call id and token, and the connection is kept in a companion registry keyed by both.
 * Every callback checks that this pair is still current, so a stale connection never acts on a
 * newer call. Answer, reject and hang-up become SIP actions, and local teardown clears the
 * notification, the foreground call and audio routing.
 */
package app.teltedor.participant

import android.Manifest
import android.content.pm.PackageManager
import android.telecom.CallEndpoint
import android.telecom.Connection
import android.telecom.ConnectionRequest
import android.telecom.ConnectionService
import android.telecom.DisconnectCause
import android.telecom.PhoneAccountHandle
import android.telecom.TelecomManager

import app.teltedor.participant.sip.SipCallId

class ParticipantConnectionService : ConnectionService() {
    override fun onCreateIncomingConnection(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ): Connection {
        val extras = request.extras
        // Both keys must be present; a request without them gets a failed connection with ERROR,
        // and nothing is registered.
        if (
            extras == null ||
            !extras.containsKey(ParticipantTelecom.EXTRA_CALL_ID) ||
            !extras.containsKey(ParticipantTelecom.EXTRA_CALL_TOKEN)
        ) {
            return failedConnection(DisconnectCause.ERROR)
        }
        val id = extras.getLong(ParticipantTelecom.EXTRA_CALL_ID)
        val token = extras.getLong(ParticipantTelecom.EXTRA_CALL_TOKEN)
        val connection = ParticipantConnection(SipCallId(id), token)
        // Because it is self-managed, the app shows its own incoming UI through
        // onShowIncomingCallUi.
        connection.connectionProperties = Connection.PROPERTY_SELF_MANAGED
        incomingCallerLabel(this)?.let { label ->
            connection.setCallerDisplayName(label, TelecomManager.PRESENTATION_ALLOWED)
        }
        connection.setInitializing()
        connection.setRinging()
        // If the registry refuses this id and token, the ringing connection is cancelled and
        // destroyed, and a separate failed connection is returned, so Telecom keeps no
        // unregistered connection.
        if (!connections.attach(id, token, connection)) {
            connection.setDisconnected(DisconnectCause(DisconnectCause.CANCELED))
            connection.destroy()
            return failedConnection(DisconnectCause.CANCELED)
        }
        // Audio routing is attached only after registration succeeds.
        (application as ParticipantApplication).audioRouter.attach(connection)
        return connection
    }

    override fun onCreateIncomingConnectionFailed(
        connectionManagerPhoneAccount: PhoneAccountHandle?,
        request: ConnectionRequest,
    ) {
        // The extras keys are not checked here, and Bundle.getLong gives 0 for a missing key. The
        // isCurrent test then decides whether the entry is ended, the SIP call declined and the
        // notification cleared.
        val extras = request.extras ?: return
        val id = extras.getLong(ParticipantTelecom.EXTRA_CALL_ID)
        val token = extras.getLong(ParticipantTelecom.EXTRA_CALL_TOKEN)
        if (!connections.isCurrent(id, token)) return
        connections.end(id, token)
        ParticipantTelecom.decline(ParticipantSipRuntime.client, SipCallId(id))
        ParticipantIncomingNotification.clear(this)
    }

    private inner class ParticipantConnection(
        private val callId: SipCallId,
        private val token: Long,
    ) : Connection() {
        override fun onShowIncomingCallUi() {
            // The notification is shown only while this connection is current and the SIP
            // runtime's incoming call is this call.
            if (!connections.isCurrent(callId.value, token) || ParticipantSipRuntime.incomingCall != callId) return
            ParticipantIncomingNotification.show(this@ParticipantConnectionService, callId, token)
        }

        override fun onSilence() {
            ParticipantIncomingNotification.clear(this@ParticipantConnectionService)
        }

        /**
         * The video state is ignored, so both overloads share one path.
         */
        override fun onAnswer(videoState: Int) = onAnswer()

        override fun onAnswer() {
            if (!connections.isCurrent(callId.value, token)) return
            // Without microphone permission the call is not answered; the incoming notification is
            // shown again instead.
            if (
                checkSelfPermission(Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED
            ) {
                ParticipantIncomingNotification.show(
                    this@ParticipantConnectionService,
                    callId,
                    token,
                )
                return
            }
            ParticipantIncomingNotification.clear(this@ParticipantConnectionService)
            // The callback declines the SIP call and ends this connection with ERROR. It rechecks
            // the token itself because it may run after the check above.
            ParticipantTelecom.answer(ParticipantSipRuntime.client, callId) {
                if (!connections.isCurrent(callId.value, token)) return@answer
                ParticipantTelecom.decline(ParticipantSipRuntime.client, callId)
                disconnect(DisconnectCause.ERROR)
            }
        }

        override fun onAbort() {
            if (!connections.isCurrent(callId.value, token)) return
            ParticipantTelecom.decline(ParticipantSipRuntime.client, callId)
            disconnect(DisconnectCause.CANCELED)
        }

        override fun onReject() {
            if (!connections.isCurrent(callId.value, token)) return
            ParticipantTelecom.decline(ParticipantSipRuntime.client, callId)
            disconnect(DisconnectCause.REJECTED)
        }

        override fun onDisconnect() {
            if (!connections.isCurrent(callId.value, token)) return
            // Hang-up goes to the SIP client without a call id, unlike decline.
            ParticipantTelecom.disconnect(ParticipantSipRuntime.client)
            disconnect(DisconnectCause.LOCAL)
        }

        /**
         * Endpoint changes are forwarded to the application's audio router.
         */
        override fun onAvailableCallEndpointsChanged(endpoints: MutableList<CallEndpoint>) {
            (application as ParticipantApplication).audioRouter.available(endpoints)
        }

        override fun onCallEndpointChanged(endpoint: CallEndpoint) {
            (application as ParticipantApplication).audioRouter.changed(endpoint)
        }

        private fun disconnect(cause: Int) {
            if (!connections.isCurrent(callId.value, token)) return
            // The end callback destroys the connection in finally, so it is destroyed even if
            // setDisconnected throws. After that, the notification, foreground call and audio
            // routing are cleaned up.
            connections.end(callId.value, token) { connection ->
                try {
                    connection.setDisconnected(DisconnectCause(cause))
                } finally {
                    connection.destroy()
                }
            }
            ParticipantIncomingNotification.clear(this@ParticipantConnectionService)
            ParticipantTelecom.stopForegroundCall(this@ParticipantConnectionService)
            (application as ParticipantApplication).audioRouter.reset()
        }
    }

    private fun failedConnection(cause: Int): Connection = Connection.createFailedConnection(
        DisconnectCause(cause),
    )

    companion object {
        // All service instances share this registry. Its two callbacks either disconnect with
        // REMOTE and destroy, or mark the connection active.
        private val connections =
            TelecomCallRegistry<Connection>(
                { connection ->
                    try {
                        connection.setDisconnected(DisconnectCause(DisconnectCause.REMOTE))
                    } finally {
                        connection.destroy()
                    }
                },
                { connection -> connection.setActive() },
            )

        fun isCurrent(id: Long, token: Long) = connections.isCurrent(id, token)

        // These are entry points for actions taken outside Telecom; a stale id or token finds no
        // connection and does nothing.
        fun answer(id: Long, token: Long) {
            connections.connection(id, token)?.onAnswer()
        }

        fun reject(id: Long, token: Long) {
            connections.connection(id, token)?.onReject()
        }

        fun reported(id: SipCallId): Long = connections.report(id.value)

        fun active(id: SipCallId) = connections.active(id.value)

        fun ended(id: SipCallId) = connections.end(id.value)
    }
}
