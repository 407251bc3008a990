/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: SRTP use settings.
 */
package org.pjsip.pjsua2;

public final class pjmedia_srtp_use {
    public static final int PJMEDIA_SRTP_MANDATORY = 2;

    private pjmedia_srtp_use() {}
}
