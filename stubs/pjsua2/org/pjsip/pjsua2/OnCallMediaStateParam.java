/*
 * STAND-IN for the native PJSIP stack (pjsua2), not part of the app: parameter of onCallMediaState (the media is read
 * through Call.getInfo()).
 */
package org.pjsip.pjsua2;

public class OnCallMediaStateParam {}
