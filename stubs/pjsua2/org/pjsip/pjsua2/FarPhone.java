/*
 * STAND-IN, not part of the app and not part of pjsua2: the SIP server behind the native PJSIP
 * stand-in (its registrar) and the far phone at the other end of every call, for the host's part
 * to drive and read. Everything here answers at once: the app's callbacks run on the thread that
 * calls these methods, and no lock is held while they run. One account and one call at a time.
 */
package org.pjsip.pjsua2;

import java.nio.charset.StandardCharsets;

public final class FarPhone {
    static volatile float captureLevel = 1f;
    private static Account account;
    private static boolean registered;
    private static boolean refusing;
    private static int lastRegistrationCode;
    private static Call current;
    private static String dialedUri;
    private static int nextCallId;
    private static int ringingId = -1;
    private static String ringingUri;
    private static final StringBuilder dtmf = new StringBuilder();

    private FarPhone() {}

    /** From now on the registrar answers REGISTER with 403; a registered phone is refused at once. */
    public static void refuseRegistration() {
        Account refused;
        synchronized (FarPhone.class) {
            refusing = true;
            refused = registered ? account : null;
        }
        if (refused != null) refused.register();
    }

    /** From now on the registrar accepts REGISTER again (the phone's next attempt gets 200). */
    public static synchronized void acceptRegistration() {
        refusing = false;
    }

    public static synchronized boolean isRegistered() {
        return registered;
    }

    /** The code of the registrar's last answer to a REGISTER: 200, 401 or 403; 0 before any. */
    public static synchronized int lastRegistrationCode() {
        return lastRegistrationCode;
    }

    /** Takes the phone's ringing outgoing call: CONFIRMED with 200 and active audio. */
    public static void answer() {
        outgoingCall().moveTo(pjsip_inv_state.PJSIP_INV_STATE_CONFIRMED, 200, true);
    }

    /** Refuses the phone's ringing outgoing call as busy: DISCONNECTED with 486. */
    public static void busy() {
        outgoingCall().moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 486, false);
    }

    /** Refuses the phone's ringing outgoing call as not reachable: DISCONNECTED with 404. */
    public static void unavailable() {
        outgoingCall().moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 404, false);
    }

    /** Hangs up the current call, outgoing or incoming, in any live state: DISCONNECTED with 200. */
    public static void hangUp() {
        Call call;
        synchronized (FarPhone.class) {
            call = current;
        }
        if (call == null || !call.isLive()) throw new IllegalStateException("The far phone has no call");
        call.moveTo(pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED, 200, false);
    }

    /**
     * Calls the registered phone from callerUri, e.g. "sips:234567@voip.participant.example": the
     * account's onIncomingCall gets a new call id and the INVITE with callerUri in its From header.
     * When the app takes the call it rings (callState() EARLY); a phone in a call ignores it.
     */
    public static void ringIn(String callerUri) {
        Account target;
        int id;
        synchronized (FarPhone.class) {
            if (account == null || !registered) throw new IllegalStateException("No phone is registered");
            target = account;
            id = nextCallId++;
            ringingId = id;
            ringingUri = bracketed(callerUri);
        }
        OnIncomingCallParam prm = new OnIncomingCallParam();
        prm.callId = id;
        prm.rdata.wholeMsg = invite(id, callerUri, target.config.idUri);
        try {
            target.onIncomingCall(prm);
        } finally {
            synchronized (FarPhone.class) {
                ringingId = -1;
                ringingUri = null;
            }
        }
    }

    /** The pjsip_inv_state of the current (or last) call, PJSIP_INV_STATE_NULL (0) before any. */
    public static synchronized int callState() {
        return current == null ? pjsip_inv_state.PJSIP_INV_STATE_NULL : current.state;
    }

    /** The last SIP status code of the current (or last) call, 0 before any. */
    public static synchronized int callStatusCode() {
        return current == null ? 0 : current.lastStatusCode;
    }

    /** The URI the phone dialled for its last outgoing call, null before any. */
    public static synchronized String dialedUri() {
        return dialedUri;
    }

    /** All DTMF digits received since the last reset(), in order. */
    public static synchronized String dtmfDigits() {
        return dtmf.toString();
    }

    /** The level the phone's microphone is sent at: 1 normally, 0 while muted. */
    public static float captureLevel() {
        return captureLevel;
    }

    /** Forgets the account, calls, digits and refusal; the microphone level goes back to 1. */
    public static synchronized void reset() {
        account = null;
        registered = false;
        refusing = false;
        lastRegistrationCode = 0;
        current = null;
        dialedUri = null;
        nextCallId = 0;
        ringingId = -1;
        ringingUri = null;
        dtmf.setLength(0);
        captureLevel = 1f;
    }

    static synchronized int register(Account phone) {
        boolean digest = false;
        for (AuthCredInfo cred : phone.config.getSipConfig().getAuthCreds().items) {
            digest = digest || ("digest".equalsIgnoreCase(cred.scheme) && !cred.username.isEmpty() && !cred.data.isEmpty());
        }
        account = phone;
        lastRegistrationCode = phone.config.getRegConfig().registrarUri.isEmpty() || !digest ? 401 : refusing ? 403 : 200;
        registered = lastRegistrationCode == 200;
        return lastRegistrationCode;
    }

    static synchronized void unregister(Account phone) {
        if (account != phone) return;
        account = null;
        registered = false;
    }

    static synchronized int dial(Call call, String destinationUri) {
        current = call;
        dialedUri = destinationUri;
        call.remoteUri = bracketed(destinationUri);
        return nextCallId++;
    }

    static synchronized void bind(Call call) {
        if (call.getId() != ringingId) return;
        call.incoming = true;
        call.state = pjsip_inv_state.PJSIP_INV_STATE_INCOMING;
        call.remoteUri = ringingUri;
        current = call;
    }

    static synchronized void receiveDtmf(String digits) {
        dtmf.append(digits);
    }

    static synchronized void release(Call call) {
        if (current == call && call.isLive()) {
            call.state = pjsip_inv_state.PJSIP_INV_STATE_DISCONNECTED;
            call.lastStatusCode = 200;
        }
    }

    private static synchronized Call outgoingCall() {
        if (current == null || current.incoming || (current.state != pjsip_inv_state.PJSIP_INV_STATE_CALLING
                && current.state != pjsip_inv_state.PJSIP_INV_STATE_EARLY)) {
            throw new IllegalStateException("No outgoing call is ringing at the far phone");
        }
        return current;
    }

    private static String bracketed(String uri) {
        return uri.contains("<") ? uri : "<" + uri + ">";
    }

    private static String invite(int id, String callerUri, String ownUri) {
        String sdp = "v=0\r\n"
                + "o=- " + id + " 1 IN IP4 192.0.2.10\r\n"
                + "s=-\r\n"
                + "c=IN IP4 192.0.2.10\r\n"
                + "t=0 0\r\n"
                + "m=audio 4000 UDP/TLS/RTP/SAVPF 111 0 8\r\n"
                + "a=rtpmap:111 opus/48000/2\r\n"
                + "a=rtpmap:0 PCMU/8000\r\n"
                + "a=rtpmap:8 PCMA/8000\r\n"
                + "a=fingerprint:sha-256 00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00:00\r\n"
                + "a=setup:actpass\r\n"
                + "a=rtcp-mux\r\n"
                + "a=sendrecv\r\n";
        return "INVITE " + ownUri + " SIP/2.0\r\n"
                + "Via: SIP/2.0/TLS 192.0.2.10:5061;branch=z9hG4bK-far-" + id + "\r\n"
                + "From: " + bracketed(callerUri) + ";tag=far-" + id + "\r\n"
                + "To: " + bracketed(ownUri) + "\r\n"
                + "Call-ID: far-" + id + "@192.0.2.10\r\n"
                + "CSeq: 1 INVITE\r\n"
                + "Contact: " + bracketed(callerUri) + "\r\n"
                + "Content-Type: application/sdp\r\n"
                + "Content-Length: " + sdp.getBytes(StandardCharsets.US_ASCII).length + "\r\n"
                + "\r\n"
                + sdp;
    }
}
