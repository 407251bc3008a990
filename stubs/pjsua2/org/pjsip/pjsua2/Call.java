/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: a call, with the far phone (FarPhone) at its
 * other end. Every change is reported at once, on the thread that caused it (the app's own call
 * or FarPhone's), through onCallState and, when audio becomes active, onCallMediaState; the
 * state stays readable through getInfo(). makeCall goes to CALLING and then follows
 * the far phone; answer(180) rings (EARLY), answer(200) connects (CONFIRMED with one active audio
 * stream), answer(603) declines; hangup ends the call with 200.
 */
package org.pjsip.pjsua2;

public class Call {
    final Account account;
    private int id = -1;
    int state = pjsip_inv_state.PJSIP_INV_STATE_NULL;
    int lastStatusCode;
    String remoteUri = "";
    boolean incoming;
    boolean mediaActive;

    public Call(Account account) {
        this.account = account;
    }

    public Call(Account account, int callId) {
        this.account = account;
        this.id = callId;
        FarPhone.bind(this);
    }

    public void onCallState(OnCallStateParam prm) {}

    public void onCallMediaState(OnCallMediaStateParam prm) {}

    public void onCallSdpCreated(OnCallSdpCreatedParam prm) {}

    public void onCallMediaTransportState(OnCallMediaTransportStateParam prm) {}

    public CallInfo getInfo() {
        if (id < 0) throw new IllegalStateException("Call has no id (PJSIP_ESESSIONTERMINATED)");
        return new CallInfo(id, state, lastStatusCode, remoteUri, mediaActive);
    }

    public int getId() {
        return id;
    }

    public StreamInfo getStreamInfo(int index) {
        requireAudio(index);
        return new StreamInfo("opus");
    }

    public AudioMedia getAudioMedia(int index) {
        requireAudio(index);
        return new AudioMedia(false);
    }

    public void makeCall(String destinationUri, CallOpParam prm) {
        if (id >= 0) throw new IllegalStateException("Call already has an id (PJ_EINVALIDOP)");
        id = FarPhone.dial(this, destinationUri);
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_CALLING, 0, false);
    }

    public void answer(CallOpParam prm) {
        if (!incoming || (state != pjsip_inv_state.PJSIP_INV_STATE_INCOMING
                && state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new IllegalStateException("Call cannot be answered (PJ_EINVALIDOP)");
        }
        int code = prm.statusCode;
        if (code < 200) moveTo(pjsip_inv_state.PJSIP_INV_STATE_EARLY, code, false);
        else if (code < 300) moveTo(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, code, true);
        else moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, code, false);
    }

    public void hangup(CallOpParam prm) {
        if (!isLive()) throw new IllegalStateException("Call is not active (PJSIP_ESESSIONTERMINATED)");
        moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 200, false);
    }

    public void dialDtmf(String digits) {
        if (state != pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED) {
            throw new IllegalStateException("Call is not confirmed (PJ_EINVALIDOP)");
        }
        FarPhone.receiveDtmf(digits);
    }

    public void delete() {
        FarPhone.release(this);
    }

    boolean isLive() {
        return state != pjsip_inv_state.PJSIP_INV_STATE_NULL && state != pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
    }

    void moveTo(int newState, int code, boolean audio) {
        boolean audioStarted;
        synchronized (FarPhone.class) {
            audioStarted = audio && !mediaActive;
            state = newState;
            lastStatusCode = code;
            mediaActive = audio;
        }
        onCallState(new OnCallStateParam());
        if (audioStarted) onCallMediaState(new OnCallMediaStateParam());
    }

    private void requireAudio(int index) {
        if (index != 0 || !mediaActive) throw new IllegalStateException("No active audio at index " + index);
    }
}
