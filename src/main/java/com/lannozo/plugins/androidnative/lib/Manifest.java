/*
 * Declares the C2D_MESSAGE permission name as a string constant for this package's code.
 */
package com.lannozo.plugins.androidnative.lib;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.playwithgames.CoastGuardParking.permission.C2D_MESSAGE";
    }
}
