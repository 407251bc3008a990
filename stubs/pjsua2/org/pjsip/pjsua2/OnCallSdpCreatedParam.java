/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: parameter of onCallSdpCreated, which the
 * stand-in never calls (it negotiates no SDP).
 */
package org.pjsip.pjsua2;

public class OnCallSdpCreatedParam {
    SdpSession sdp = new SdpSession();
    SdpSession remSdp = new SdpSession();

    public SdpSession getSdp() {
        return sdp;
    }

    public SdpSession getRemSdp() {
        return remSdp;
    }
}
