/*
 * Wraps a pjsua2 account so that registration and incoming-call events reach the Listener given at
 * construction. onIncomingCall logs an sdpSummary of the whole received SIP message, where header
 * lines carry no a= data and add nothing, then passes the call id on. onRegState forwards status,
 * code and expiration unchanged.
 */
package app.teltedor.participant.pjsip.generated;

import android.util.Log;

import app.teltedor.participant.pjsip.SafeSipDiagnostics;

import org.pjsip.pjsua2.Account;
import org.pjsip.pjsua2.OnIncomingCallParam;
import org.pjsip.pjsua2.OnRegStateParam;

public final class ParticipantPjsipAccount extends Account {
    public interface Listener {
        void onRegistrationState(int status, int code, long expirationSeconds);
        void onIncoming(int callId);
    }

    private final Listener listener;

    public ParticipantPjsipAccount(Listener listener) {
        this.listener = listener;
    }

    @Override
    public void onIncomingCall(OnIncomingCallParam prm) {
        Log.i("ParticipantSip", "Incoming offer: slot=" + prm.getCallId() + ", remote=" +
                SafeSipDiagnostics.sdpSummary(prm.getRdata().getWholeMsg()));
        listener.onIncoming(prm.getCallId());
    }

    @Override
    public void onRegState(OnRegStateParam prm) {
        listener.onRegistrationState(prm.getStatus(), prm.getCode(), prm.getExpiration());
    }
}
