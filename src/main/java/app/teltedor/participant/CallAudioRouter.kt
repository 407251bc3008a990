/*
 * Tracks whether call audio plays on the speaker and switches it between speaker and earpiece.
 * With a Telecom connection attached, switching goes through requestCallEndpointChange, and the
 * flag follows changed() callbacks. Without one, the route is set on the AudioManager, and the
 * listener registered at construction updates the flag. Callers attach a connection, then pass its
 * endpoints to available() before switching; reset() detaches it.
 */
package app.teltedor.participant

import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.OutcomeReceiver
import android.telecom.CallEndpoint
import android.telecom.CallEndpointException
import android.telecom.Connection
import android.util.Log
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

internal class CallAudioRouter(private val context: Context) {
    private val manager: AudioManager = context.getSystemService(AudioManager::class.java)
    private val speaker = MutableStateFlow(false)
    val speakerphone: StateFlow<Boolean> = speaker.asStateFlow()
    private var connection: Connection? = null
    private var endpoints: List<CallEndpoint> = emptyList()
    /**
     * The listener only writes the flag when no connection is attached, so Telecom callbacks and
     * AudioManager events never both drive it.
     */
    init { manager.addOnCommunicationDeviceChangedListener(context.mainExecutor) { if (connection == null) speaker.value = it?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER } }
    /**
     * Endpoints are cleared so a previous connection's list is not used before available()
     * supplies the new one.
     */
    fun attach(value: Connection) { connection = value; endpoints = emptyList() }
    fun available(value: List<CallEndpoint>) { endpoints = value }
    fun changed(value: CallEndpoint) { if (connection != null) { speaker.value = value.endpointType == CallEndpoint.TYPE_SPEAKER; Log.i("TelteDorAudio", "Telecom route speaker=${speaker.value}") } }
    fun setSpeakerphone(enabled: Boolean, result: (String?) -> Unit) {
        val call = connection
        if (call != null) {
            // Turning the speaker off prefers the earpiece, else any non-speaker endpoint.
            val target = if (enabled) endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_SPEAKER } else endpoints.firstOrNull { it.endpointType == CallEndpoint.TYPE_EARPIECE } ?: endpoints.firstOrNull { it.endpointType != CallEndpoint.TYPE_SPEAKER }
            // An empty list, for example before available() has been called, ends here without
            // sending any request.
            if (target == null) { result("Dieser Audioausgang ist nicht verfügbar."); return }
            call.requestCallEndpointChange(target, context.mainExecutor, object : OutcomeReceiver<Void, CallEndpointException> {
                override fun onResult(value: Void?) = result(null)
                // Both callbacks run on the main executor, so result is always invoked there.
                override fun onError(error: CallEndpointException) { ParticipantDiagnostics.handled(DiagnosticFailure.AUDIO_SETUP, error); result("Der Audioausgang konnte nicht gewechselt werden.") }
            })
            return
        }
        // Without a Telecom connection the route is set on the AudioManager directly.
        manager.mode = AudioManager.MODE_IN_COMMUNICATION
        val target = manager.availableCommunicationDevices.firstOrNull { it.type == if (enabled) AudioDeviceInfo.TYPE_BUILTIN_SPEAKER else AudioDeviceInfo.TYPE_BUILTIN_EARPIECE }
        val changed = target != null && manager.setCommunicationDevice(target)
        // The flag is read back from the device actually in use rather than taken from enabled.
        if (changed) { speaker.value = manager.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER; result(null) }
        else {
            // Only a rejected switch is reported to diagnostics; a missing device just returns the
            // message.
            if (target != null) ParticipantDiagnostics.handled(DiagnosticFailure.AUDIO_SETUP, IllegalStateException("Audio route rejected"))
            result("Der Audioausgang konnte nicht gewechselt werden.")
        }
    }
    fun reset() {
        val hadConnection = connection != null
        connection = null; endpoints = emptyList()
        // The AudioManager route and mode are only reset when no connection was attached, since
        // only that path changes them.
        if (!hadConnection) { manager.clearCommunicationDevice(); manager.mode = AudioManager.MODE_NORMAL }
        speaker.value = false
    }
}
