/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: transport settings, kept and not used.
 */
package org.pjsip.pjsua2;

public class TransportConfig {
    long port;
    TlsConfig tlsConfig = new TlsConfig();

    public void setPort(long value) {
        port = value;
    }

    public void setTlsConfig(TlsConfig value) {
        tlsConfig = value;
    }
}
