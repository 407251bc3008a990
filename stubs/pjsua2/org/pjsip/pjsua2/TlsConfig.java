/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: TLS settings, kept and not used (no TLS connection is made).
 */
package org.pjsip.pjsua2;

public class TlsConfig {
    boolean verifyServer;
    String caBuf = "";

    public void setVerifyServer(boolean value) {
        verifyServer = value;
    }

    public void setCaBuf(String value) {
        caBuf = value;
    }
}
