/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: an SDP body.
 */
package org.pjsip.pjsua2;

public class SdpSession {
    String wholeSdp = "";

    public String getWholeSdp() {
        return wholeSdp;
    }
}
