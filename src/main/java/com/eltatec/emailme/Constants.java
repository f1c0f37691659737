/*
 * Holds app-wide values: a debug flag that is always true, and the shortcut name.
 */
package com.eltatec.emailme;

public final class Constants {
    public static boolean isDebug() { return true; }
    public static final String APP_NAME = "Email Me Free";
}
