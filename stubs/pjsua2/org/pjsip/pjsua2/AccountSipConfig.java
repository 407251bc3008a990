/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: SIP settings of an account.
 */
package org.pjsip.pjsua2;

public class AccountSipConfig {
    private final AuthCredInfoVector authCreds = new AuthCredInfoVector();

    public AuthCredInfoVector getAuthCreds() {
        return authCreds;
    }
}
