/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: RTCP feedback settings.
 */
package org.pjsip.pjsua2;

public class RtcpFbConfig {
    boolean dontUseAvpf = true;
    private RtcpFbCapVector caps = new RtcpFbCapVector();

    public void setDontUseAvpf(boolean value) {
        dontUseAvpf = value;
    }

    public RtcpFbCapVector getCaps() {
        return caps;
    }

    public void setCaps(RtcpFbCapVector value) {
        caps = value;
    }
}
