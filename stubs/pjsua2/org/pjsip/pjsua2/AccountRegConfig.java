/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: registration settings.
 */
package org.pjsip.pjsua2;

public class AccountRegConfig {
    String registrarUri = "";

    public void setRegistrarUri(String value) {
        registrarUri = value;
    }
}
