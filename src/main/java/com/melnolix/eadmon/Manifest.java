/*
 * Holds the name string of the app's custom C2DM message permission.
 */
package com.melnolix.eadmon;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.melnolix.eadmon.permission.C2D_MESSAGE";
    }
}
