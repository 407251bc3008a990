/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: echo canceller option flags.
 */
package org.pjsip.pjsua2;

public final class pjmedia_echo_flag {
    public static final int PJMEDIA_ECHO_WEBRTC_AEC3 = 4;
    public static final int PJMEDIA_ECHO_USE_SW_ECHO = 64;

    private pjmedia_echo_flag() {}
}
