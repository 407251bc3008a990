/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: media settings of an account, kept and not
 * used (no media is negotiated).
 */
package org.pjsip.pjsua2;

public class AccountMediaConfig {
    int srtpUse;
    int srtpSecureSignaling;
    boolean rtcpMuxEnabled;
    private RtcpFbConfig rtcpFbConfig = new RtcpFbConfig();
    SrtpOpt srtpOpt = new SrtpOpt();

    public void setSrtpUse(int value) {
        srtpUse = value;
    }

    public void setSrtpSecureSignaling(int value) {
        srtpSecureSignaling = value;
    }

    public void setRtcpMuxEnabled(boolean value) {
        rtcpMuxEnabled = value;
    }

    public RtcpFbConfig getRtcpFbConfig() {
        return rtcpFbConfig;
    }

    public void setRtcpFbConfig(RtcpFbConfig value) {
        rtcpFbConfig = value;
    }

    public void setSrtpOpt(SrtpOpt value) {
        srtpOpt = value;
    }
}
