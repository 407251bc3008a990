/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: log settings, kept and not used (the stand-in writes no log).
 */
package org.pjsip.pjsua2;

public class LogConfig {
    long msgLogging;
    LogWriter writer;

    public void setMsgLogging(long value) {
        msgLogging = value;
    }

    public void setWriter(LogWriter value) {
        writer = value;
    }
}
