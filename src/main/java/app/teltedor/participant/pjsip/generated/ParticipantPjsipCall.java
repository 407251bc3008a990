/*
 * Extends a pjsua2 call to report its state to a Listener and to wire up audio once media is
 * negotiated. The state and media callbacks read fresh CallInfo and forward the call id with the
 * derived values. Exceptions in these callbacks are caught and logged with only a phase name and
 * the numeric code from errorCode. For every audio stream that is active or on remote hold, the
 * capture device is bridged into the call and the call into the playback device, and the listener
 * learns whether any stream was bridged.
 */
package app.teltedor.participant.pjsip.generated;

import android.util.Log;

import app.teltedor.participant.pjsip.SafeSipDiagnostics;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.CallMediaInfoVector;
import org.pjsip.pjsua2.Endpoint;
import org.pjsip.pjsua2.OnCallMediaStateParam;
import org.pjsip.pjsua2.OnCallMediaTransportStateParam;
import org.pjsip.pjsua2.OnCallSdpCreatedParam;
import org.pjsip.pjsua2.OnCallStateParam;
import org.pjsip.pjsua2.StreamInfo;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsip_inv_state;
import org.pjsip.pjsua2.pjsua_call_media_status;

public final class ParticipantPjsipCall extends Call {
    public interface Listener {
        void onState(int callId, int state, int code);
        void onMediaState(int callId, boolean active);
    }

    private final Listener listener;

    public ParticipantPjsipCall(Account account, Listener listener) {
        super(account);
        this.listener = listener;
    }

    /**
     * Binds to an existing call id, such as one passed to the account listener's onIncoming; the
     * other constructor creates a call with no id yet.
     */
    public ParticipantPjsipCall(Account account, int callId, Listener listener) {
        super(account, callId);
        this.listener = listener;
    }

    @Override
    public void onCallState(OnCallStateParam prm) {
        try {
            CallInfo info = getInfo();
            listener.onState(info.getId(), info.getState(), info.getLastStatusCode());
        } catch (Exception e) {
            callbackFailure("state", e);
        }
    }

    @Override
    public void onCallMediaState(OnCallMediaStateParam prm) {
        try {
            CallInfo info = getInfo();
            CallMediaInfoVector mediaList = info.getMedia();
            boolean connected = false;
            // connected ends true if at least one audio stream was bridged, so a call whose
            // streams are all inactive, or which has no media, reports false.
            for (int i = 0; i < mediaList.size(); i++) {
                CallMediaInfo media = mediaList.get(i);
                Log.i("ParticipantSip", "Media state: slot=" + info.getId() + ", index=" + i +
                        ", type=" + media.getType() + ", status=" + media.getStatus() +
                        ", direction=" + media.getDir());
                if (media.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO &&
                        (media.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE ||
                         media.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_REMOTE_HOLD)) {
                    StreamInfo stream = getStreamInfo(i);
                    try {
                        Log.i("ParticipantSip", "Negotiated audio: slot=" + info.getId() + ", codec=" +
                                SafeSipDiagnostics.codecName(stream.getCodecName()));
                    } finally {
                        // Releasing the StreamInfo in finally frees it even when building the log
                        // line throws.
                        stream.delete();
                    }
                    // Bridge microphone to the call and the call to the speaker.
                    AudioMedia audio = getAudioMedia(i);
                    Endpoint.instance().audDevManager().getCaptureDevMedia().startTransmit(audio);
                    audio.startTransmit(Endpoint.instance().audDevManager().getPlaybackDevMedia());
                    Log.i("ParticipantSip", "Audio bridge connected: slot=" + info.getId() + ", index=" + i);
                    connected = true;
                }
            }
            // Runs once per media event, after every index has been examined.
            listener.onMediaState(info.getId(), connected);
        } catch (Exception e) {
            callbackFailure("media", e);
        }
    }

    @Override
    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {
        try {
            // Both sides are reduced to sdpSummary output, so neither raw SDP body is logged.
            Log.i("ParticipantSip", "SDP created: slot=" + getId() + ", local=" +
                    SafeSipDiagnostics.sdpSummary(prm.getSdp().getWholeSdp()) + ", remote=" +
                    SafeSipDiagnostics.sdpSummary(prm.getRemSdp().getWholeSdp()));
        } catch (Exception e) {
            callbackFailure("sdp", e);
        }
    }

    @Override
    public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {
        // Logs only the numeric fields of the parameter.
        Log.i("ParticipantSip", "Media transport state: slot=" + getId() +
                ", index=" + prm.getMedIdx() + ", state=" + prm.getState() +
                ", code=" + prm.getStatus() + ", SIP=" + prm.getSipErrorCode());
    }

    private void callbackFailure(String callback, Exception e) {
        Log.w("ParticipantSip", "Callback failed: slot=" + getId() + ", phase=" + callback +
                ", code=" + SafeSipDiagnostics.errorCode(e.getMessage()));
    }

    /**
     * Passes any exception from getInfo on to the caller instead of returning false.
     */
    public boolean isDisconnected() throws Exception {
        return getInfo().getState() == pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }
}
