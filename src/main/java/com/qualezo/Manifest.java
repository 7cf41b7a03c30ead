/*
 * Exposes the secure-settings write permission name as a string constant.
 */
package com.qualezo;

public final class Manifest { 
    public static final class permission {
        public static final String WRITE_SECURE_SETTINGS = "android.permission.WRITE_SECURE_SETTINGS";
    } 
}
