/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: the log writer the app extends.
 */
package org.pjsip.pjsua2;

public class LogWriter {
    public void write(LogEntry entry) {}
}
