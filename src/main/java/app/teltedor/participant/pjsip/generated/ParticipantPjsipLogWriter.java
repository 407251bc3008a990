/*
 * Filters native pjsip log entries down to media and SDP diagnostics and re-logs them as fixed
 * phrases plus error identifiers. Each entry is classified first by mediaPhase, then by a chain of
 * keyword checks, then by the known error texts. Unclassified entries and those above level 4 are
 * dropped. For the rest it gathers identifier tokens, the identifiers mapped from matching error
 * text, a call slot and the first numeric status.
 */
package app.teltedor.participant.pjsip.generated;

import android.util.Log;

import app.teltedor.participant.pjsip.SafeSipDiagnostics;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.pjsip.pjsua2.LogEntry;
import org.pjsip.pjsua2.LogWriter;

public final class ParticipantPjsipLogWriter extends LogWriter {
    /**
     * Matches whole tokens such as PJMEDIA_SDPNEG_EINSTATE or PJ_SUCCESS, or a status=digits
     * token.
     */
    private static final Pattern ERROR = Pattern.compile("\\b(?:PJMEDIA|PJSIP|PJ)_[A-Z][A-Z0-9_]+\\b|\\bstatus=[0-9]+\\b");
    /**
     * Each row pairs a native error phrase, matched as a substring of the message, with the
     * identifier appended to the output.
     */
    private static final String[][] SDP_ERRORS = {
        {"No active media stream after negotiation","PJMEDIA_SDPNEG_ENOMEDIA"},
        {"No common SDP media payload in answer","PJMEDIA_SDPNEG_EANSNOMEDIA"},
        {"No suitable codec for remote offer","PJMEDIA_SDPNEG_NOANSCODEC"},
        {"SDP media transport type mismatch in offer/answer","PJMEDIA_SDPNEG_EINVANSTP"},
        {"SDP media type mismatch in offer/answer","PJMEDIA_SDPNEG_EINVANSMEDIA"},
        {"SDP media count mismatch in offer/answer","PJMEDIA_SDPNEG_EMISMEDIA"},
        {"Invalid SDP negotiator state for operation","PJMEDIA_SDPNEG_EINSTATE"},
        {"No initial local SDP in SDP negotiator","PJMEDIA_SDPNEG_ENOINITIAL"},
        {"SRTP crypto-suite name not match the offerer tag","PJMEDIA_SRTP_ECRYPTONOTMATCH"},
        {"Invalid SRTP key length for specific crypto","PJMEDIA_SRTP_EINKEYLEN"},
        {"Unsupported SRTP crypto-suite","PJMEDIA_SRTP_ENOTSUPCRYPTO"},
        {"SRTP SDP contains ambigue answer","PJMEDIA_SRTP_ESDPAMBIGUEANS"},
        {"Duplicated SRTP crypto tag","PJMEDIA_SRTP_ESDPDUPCRYPTOTAG"},
        {"Invalid SRTP crypto attribute","PJMEDIA_SRTP_ESDPINCRYPTO"},
        {"Invalid SRTP crypto tag","PJMEDIA_SRTP_ESDPINCRYPTOTAG"},
        {"Invalid SDP media transport for SRTP","PJMEDIA_SRTP_ESDPINTRANSPORT"},
        {"SRTP crypto attribute required","PJMEDIA_SRTP_ESDPREQCRYPTO"},
        {"Secure transport required in SDP media descriptor","PJMEDIA_SRTP_ESDPREQSECTP"},
        {"SRTP parameters negotiation still in progress","PJMEDIA_SRTP_EKEYNOTREADY"},
        {"No matching SRTP crypto-suite after DTLS nego","PJMEDIA_SRTP_DTLS_ENOCRYPTO"},
        {"No certificate supplied by peer in DTLS nego","PJMEDIA_SRTP_DTLS_EPEERNOCERT"},
        {"Fingerprint from signalling not match to actual fingerprint","PJMEDIA_SRTP_DTLS_EFPNOTMATCH"},
        {"Fingerprint not found","PJMEDIA_SRTP_DTLS_ENOFPRINT"},
        {"No valid SRTP protection profile found","PJMEDIA_SRTP_DTLS_ENOPROFILE"},
        {"Success","PJ_SUCCESS"}
    };

    @Override
    public void write(LogEntry entry) {
        String text = entry.getMsg();
        String phase = SafeSipDiagnostics.mediaPhase(text);
        // The order of the chain sets precedence, so an entry that mentions both SDP negotiation
        // and SRTP is labelled "SDP negotiation".
        if (phase == null) phase = text.contains("Error initializing media channel") ? "media initialization" :
                text.contains("Error updating media") ? "media update" :
                text.contains("Error creating SDP answer") ? "SDP answer creation" :
                text.contains("Error setting local SDP") || text.contains("SDP negotiation done") ? "SDP negotiation" :
                text.contains("SRTP") || text.contains("srtp") ? "SRTP" :
                text.contains("DTLS") || text.contains("dtls") ? "DTLS" :
                ERROR.matcher(text).find() ? "native status" : null;
        if (phase == null) for (String[] item : SDP_ERRORS) {
            // The "Success" row is skipped here so that an ordinary success line does not qualify,
            // although it can still add PJ_SUCCESS below once another rule has qualified the
            // entry.
            if (!item[1].equals("PJ_SUCCESS") && text.contains(item[0])) phase = "media error";
        }
        if (phase == null || entry.getLevel() > 4) return;
        // Only status codes and known error identifiers are logged, never the raw native message.
        Matcher errors = ERROR.matcher(text);
        StringBuilder codes = new StringBuilder();
        while (errors.find()) codes.append(' ').append(errors.group());
        for (String[] item : SDP_ERRORS) if (text.contains(item[0])) codes.append(' ').append(item[1]);
        // Group 1 takes up to four digits after "call_id ", "call" or "Call "; the optional ":n"
        // group is matched but not used.
        Matcher call = Pattern.compile("(?:call_id |call|Call )([0-9]{1,4})(?::([0-9]{1,3}))?").matcher(text);
        // e.g. "Call 2: Error updating media: No suitable codec for remote offer (status=220008)"
        // logs "media update, slot=2, code=220008 status=220008 PJMEDIA_SDPNEG_NOANSCODEC".
        Log.i("ParticipantSip", "Native media diagnostic: " + phase + (call.find() ? ", slot=" + call.group(1) : "") +
                ", code=" + SafeSipDiagnostics.errorCode(text) + codes);
    }
}
