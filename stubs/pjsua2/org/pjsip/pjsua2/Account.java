/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: an account. create() and setRegistration(true)
 * send a REGISTER to the stand-in's registrar (FarPhone), which answers at once, on the calling
 * thread, through onRegState: 200 with an expiry of 300 s for an account with a registrar URI and
 * digest credentials, 401 without them, 403 while FarPhone refuses. setRegistration(false)
 * unregisters with 200 and expiry 0; shutdown() and delete() unregister without a callback.
 */
package org.pjsip.pjsua2;

public class Account {
    AccountConfig config;

    public void create(AccountConfig config) {
        this.config = config;
        register();
    }

    public void setRegistration(boolean renew) {
        if (config == null) throw new IllegalStateException("Account has not been created");
        if (renew) {
            register();
        } else {
            FarPhone.unregister(this);
            regState(200, 0);
        }
    }

    public void shutdown() {
        FarPhone.unregister(this);
    }

    public void delete() {
        shutdown();
    }

    public void onIncomingCall(OnIncomingCallParam prm) {}

    public void onRegState(OnRegStateParam prm) {}

    void register() {
        int code = FarPhone.register(this);
        regState(code, code == 200 ? 300 : 0);
    }

    private void regState(int code, long expiration) {
        OnRegStateParam prm = new OnRegStateParam();
        prm.status = 0;
        prm.code = code;
        prm.expiration = expiration;
        onRegState(prm);
    }
}
