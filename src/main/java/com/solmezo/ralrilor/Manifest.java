/*
 * Holds permission name strings as constants, two under the app's own package and one platform
 * permission.
 */
package com.solmezo.ralrilor;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.solmezo.ralrilor.permission.C2D_MESSAGE";
        public static final String DEVICE_POWER="android.permission.DEVICE_POWER";
        public static final String JPUSH_MESSAGE="com.solmezo.ralrilor.permission.JPUSH_MESSAGE";
    }
}
