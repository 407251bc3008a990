/*
 * Reduces native SIP and media text to fixed labels for logging. Codec names are checked against a
 * short allow-list, and log messages are mapped to named media phases. The first numeric status is
 * pulled out of free text, and SDP bodies are condensed to one line per audio section. Every
 * method returns either a constant label or a value matched by a fixed list or digit pattern,
 * never the input text itself.
 */
package app.teltedor.participant.pjsip;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SafeSipDiagnostics {
    private static final List<String> PROTOCOLS = Arrays.asList(
            "RTP/AVP","RTP/AVPF","RTP/SAVP","RTP/SAVPF","UDP/TLS/RTP/SAVP","UDP/TLS/RTP/SAVPF");
    private static final List<String> CODECS = Arrays.asList(
            "opus","pcmu","pcma","g722","telephone-event");
    private static final Pattern STATUS = Pattern.compile("(?:status=|errcode=|Code:\\s*|\\()([0-9]{1,9})(?:\\b|\\))");

    private SafeSipDiagnostics() {}

    /**
     * Lower-cases with the root locale before the lookup, so "PCMU" gives "pcmu"; null and any
     * unlisted name give "other".
     */
    public static String codecName(String value) {
        String v = value == null ? "" : value.toLowerCase(Locale.ROOT);
        return CODECS.contains(v) ? v : "other";
    }

    public static String mediaPhase(String message) {
        String[][] phases = {
            {"pjmedia_stream_info_from_sdp() failed","stream info from SDP failed"},
            {"pjmedia_transport_media_start() failed","media transport start failed"},
            {"channel_update failed","audio stream update failed"},
            {"pjmedia_transport_media_create() failed","media transport create failed"},
            {"Audio channel update for index","audio stream update started"},
            {"Audio updated","audio stream update completed"},
            {"Opening sound device","sound device opening"}
        };
        // The first table match wins, so the failure entries are tried before the broader "update"
        // and "opening" messages; the message must not be null.
        for (String[] phase : phases) if (message.contains(phase[0])) return phase[1];
        if (message.contains("DTLS-SRTP") && message.contains("negotiation initiated")) return "DTLS handshake started";
        if (message.contains("DTLS-SRTP") && message.contains("negotiation for") && message.contains("completed!")) {
            return "DTLS handshake completed";
        }
        return null;
    }

    public static String errorCode(String message) {
        Matcher match = STATUS.matcher(message == null ? "" : message);
        // Only the first match counts, e.g. "failed (70018)" yields "70018"; null or text with no
        // match gives "unknown".
        return match.find() ? match.group(1) : "unknown";
    }

    // Summarises audio media sections and their security/direction attributes without exposing addresses or keys.
    public static String sdpSummary(String sdp) {
        if (sdp == null || sdp.isEmpty()) return "empty";
        List<String> audio = new ArrayList<>();
        List<String> active = null;
        List<String> session = new ArrayList<>();
        // Stays -1 until the first m= line, which is how lines before any media section are routed
        // to the session list.
        int mediaIndex = -1;
        for (String line : sdp.split("\\r?\\n")) {
            line = line.trim();
            if (line.startsWith("m=")) {
                mediaIndex++;
                String[] fields = line.split("\\s+");
                // A port of 0 marks the section disabled, and payloads counts the fields after the
                // protocol, so "m=audio 4000 RTP/AVP 0 8 101" gives enabled=true,
                // protocol=RTP/AVP, payloads=3; a non-audio section sets active to null so its
                // attributes are skipped.
                if (fields[0].equals("m=audio")) {
                    // Session-level attributes are inherited by each audio section.
                    active = new ArrayList<>(session);
                    boolean enabled = fields.length > 1 && !fields[1].equals("0");
                    String protocol = fields.length > 2 && PROTOCOLS.contains(fields[2])
                            ? fields[2] : "unknown";
                        audio.add("audio[" + mediaIndex + "]:enabled=" + enabled + ",protocol=" + protocol +
                                ",payloads=" + Math.max(0, fields.length - 3) + ";attributes=" + String.join(",", active));
                } else active = null;
            }
            List<String> target = mediaIndex < 0 ? session : active;
            if (target == null) continue;
            String feature = line.startsWith("a=ice-ufrag:") ? "ice"
                    : line.startsWith("a=fingerprint:") ? "fingerprint"
                    : line.startsWith("a=crypto:") ? "sdes" : line.equals("a=rtcp-mux") ? "rtcp-mux"
                    : Arrays.asList("a=sendrecv","a=sendonly","a=recvonly","a=inactive",
                        "a=setup:actpass","a=setup:active","a=setup:passive").contains(line)
                    ? line.substring(2) : null;
            if (feature == null && line.startsWith("a=rtpmap:")) {
                String[] parts = line.split("\\s+", 2);
                // Keeps the encoding name before the first slash, so "a=rtpmap:0 PCMU/8000"
                // becomes codec=pcmu.
                String value = parts.length == 2 ? parts[1].split("/", 2)[0].toLowerCase(Locale.ROOT) : "";
                feature = "codec=" + (CODECS.contains(value) ? value : "other");
            }
            // Each feature is recorded once per list, so several rtpmap lines for unlisted codecs
            // add a single codec=other.
            if (feature != null && !target.contains(feature)) target.add(feature);
            if (active != null) {
                // The current audio section is always the last entry, because active is non-null
                // only after an m=audio line; its attributes suffix is rebuilt after every line.
                String last = audio.get(audio.size() - 1).split(";", 2)[0];
                audio.set(audio.size() - 1, last + ";attributes=" + String.join(",", active));
            }
        }
        return audio.isEmpty() ? "no-audio" : String.join(" | ", audio);
    }
}
