/*
 * Holds two public string constants shared across the app as keys.
 */
package com.obdalia.gasvisor.util;

public class QuickstartPreferences {

    public static final String SENT_TOKEN_TO_SERVER = "sentTokenToServer";
    public static final String REGISTRATION_COMPLETE = "registrationComplete";

}
