/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: the endpoint. The last one constructed is
 * instance(). It only keeps its settings; its transport, codec list (opus, PCMU, PCMA) and sound
 * devices are plain objects, and nothing is sent anywhere.
 */
package org.pjsip.pjsua2;

public class Endpoint {
    private static volatile Endpoint instance;
    private final AudDevManager audDevManager = new AudDevManager();

    public Endpoint() {
        instance = this;
    }

    public static Endpoint instance() {
        Endpoint current = instance;
        if (current == null) throw new IllegalStateException("Endpoint has not been created");
        return current;
    }

    public void libCreate() {}

    public void libInit(EpConfig config) {}

    public void libStart() {}

    public void libDestroy() {}

    public void delete() {
        if (instance == this) instance = null;
    }

    public int transportCreate(int type, TransportConfig config) {
        return 0;
    }

    public CodecInfoVector2 codecEnum2() {
        return new CodecInfoVector2("opus/48000/2", "PCMU/8000/1", "PCMA/8000/1");
    }

    public void codecSetPriority(String codecId, short priority) {}

    public AudDevManager audDevManager() {
        return audDevManager;
    }
}
