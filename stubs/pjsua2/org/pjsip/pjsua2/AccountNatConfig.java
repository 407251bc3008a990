/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: NAT settings, kept and not used.
 */
package org.pjsip.pjsua2;

public class AccountNatConfig {
    boolean iceEnabled;

    public void setIceEnabled(boolean value) {
        iceEnabled = value;
    }
}
