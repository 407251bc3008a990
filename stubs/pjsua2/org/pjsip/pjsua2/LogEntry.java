/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: one native log entry.
 */
package org.pjsip.pjsua2;

public class LogEntry {
    String msg = "";
    int level;

    public String getMsg() {
        return msg;
    }

    public int getLevel() {
        return level;
    }
}
