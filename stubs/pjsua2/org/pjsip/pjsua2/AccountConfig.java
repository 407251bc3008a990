/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: account settings. The getters hand out the
 * live sub-configs; the stand-in's registrar reads the registrar URI and the credentials.
 */
package org.pjsip.pjsua2;

public class AccountConfig {
    String idUri = "";
    private AccountRegConfig regConfig = new AccountRegConfig();
    private AccountSipConfig sipConfig = new AccountSipConfig();
    private AccountNatConfig natConfig = new AccountNatConfig();
    private AccountMediaConfig mediaConfig = new AccountMediaConfig();

    public void setIdUri(String value) {
        idUri = value;
    }

    public AccountRegConfig getRegConfig() {
        return regConfig;
    }

    public void setRegConfig(AccountRegConfig value) {
        regConfig = value;
    }

    public AccountSipConfig getSipConfig() {
        return sipConfig;
    }

    public void setSipConfig(AccountSipConfig value) {
        sipConfig = value;
    }

    public AccountNatConfig getNatConfig() {
        return natConfig;
    }

    public void setNatConfig(AccountNatConfig value) {
        natConfig = value;
    }

    public AccountMediaConfig getMediaConfig() {
        return mediaConfig;
    }

    public void setMediaConfig(AccountMediaConfig value) {
        mediaConfig = value;
    }
}
