/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: SRTP keying methods.
 */
package org.pjsip.pjsua2;

public final class pjmedia_srtp_keying_method {
    public static final int PJMEDIA_SRTP_KEYING_DTLS_SRTP = 1;

    private pjmedia_srtp_keying_method() {}
}
