/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: one RTCP feedback capability.
 */
package org.pjsip.pjsua2;

public class RtcpFbCap {
    String codecId = "";
    int type;

    public void setCodecId(String value) {
        codecId = value;
    }

    public void setType(int value) {
        type = value;
    }
}
