/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: endpoint settings.
 */
package org.pjsip.pjsua2;

public class EpConfig {
    private final MediaConfig medConfig = new MediaConfig();
    private final LogConfig logConfig = new LogConfig();

    public MediaConfig getMedConfig() {
        return medConfig;
    }

    public LogConfig getLogConfig() {
        return logConfig;
    }
}
