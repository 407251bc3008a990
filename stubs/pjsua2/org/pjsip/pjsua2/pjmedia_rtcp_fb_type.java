/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: RTCP feedback types.
 */
package org.pjsip.pjsua2;

public final class pjmedia_rtcp_fb_type {
    public static final int PJMEDIA_RTCP_FB_NACK = 0;

    private pjmedia_rtcp_fb_type() {}
}
