package app.teltedor.participant.pjsip

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class SafeSipDiagnosticsTest {
    @Test
    fun codecAndErrorCodeComeOnlyFromFixedLists() {
        assertEquals("pcmu", SafeSipDiagnostics.codecName("PCMU"))
        assertEquals("other", SafeSipDiagnostics.codecName("secret-codec"))
        assertEquals("other", SafeSipDiagnostics.codecName(null))
        assertEquals("70018", SafeSipDiagnostics.errorCode("SSL failed (70018) for 192.0.2.10:5061"))
        assertEquals("408", SafeSipDiagnostics.errorCode("call status=408 reason=timeout, status=500"))
        assertEquals("unknown", SafeSipDiagnostics.errorCode("no code for sips:203456@host"))
        assertEquals("unknown", SafeSipDiagnostics.errorCode(null))
    }

    @Test
    fun mediaPhaseNamesKnownStepsOnly() {
        assertEquals("media transport start failed", SafeSipDiagnostics.mediaPhase("pjmedia_transport_media_start() failed: Audio updated"))
        assertEquals("DTLS handshake started", SafeSipDiagnostics.mediaPhase("srtp0 DTLS-SRTP negotiation initiated as client"))
        assertEquals("DTLS handshake completed", SafeSipDiagnostics.mediaPhase("DTLS-SRTP negotiation for srtp0 completed!"))
        assertNull(SafeSipDiagnostics.mediaPhase("Call 0 to sips:203456@host"))
    }

    @Test
    fun sdpSummaryKeepsNoAddressesOrKeys() {
        val sdp = "v=0\r\no=- 1 1 IN IP4 192.0.2.10\r\nc=IN IP4 192.0.2.10\r\na=sendrecv\r\n" +
            "m=audio 4000 UDP/TLS/RTP/SAVPF 111 0 96\r\na=rtpmap:111 opus/48000/2\r\na=rtpmap:96 secret/8000\r\n" +
            "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:S3CR3TKEY\r\na=fingerprint:sha-256 AB:CD\r\na=rtcp-mux\r\n" +
            "m=video 0 RTP/AVP 97\r\na=inactive\r\nm=audio 0 RTP/XYZ\r\n"
        assertEquals(
            "audio[0]:enabled=true,protocol=UDP/TLS/RTP/SAVPF,payloads=3;attributes=sendrecv,codec=opus,codec=other,sdes,fingerprint,rtcp-mux" +
                " | audio[2]:enabled=false,protocol=unknown,payloads=0;attributes=sendrecv",
            SafeSipDiagnostics.sdpSummary(sdp),
        )
        assertEquals("no-audio", SafeSipDiagnostics.sdpSummary("v=0\nm=video 4000 RTP/AVP 97"))
        assertEquals("empty", SafeSipDiagnostics.sdpSummary(null))
    }
}
