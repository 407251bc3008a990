/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: media types.
 */
package org.pjsip.pjsua2;

public final class pjmedia_type {
    public static final int PJMEDIA_TYPE_AUDIO = 1;

    private pjmedia_type() {}
}
