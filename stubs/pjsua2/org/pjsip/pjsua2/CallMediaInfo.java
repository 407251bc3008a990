/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: one media stream of a call: active audio,
 * sending and receiving.
 */
package org.pjsip.pjsua2;

public class CallMediaInfo {
    public int getType() {
        return pjmedia_type.PJMEDIA_TYPE_AUDIO;
    }

    public int getStatus() {
        return pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE;
    }

    public int getDir() {
        return 3;
    }
}
