/*
 * Holds the app's C2D_MESSAGE permission name as a string constant, nested in the same way as
 * Android's Manifest.permission class.
 */
package com.dorletia.docappointment;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dorletia.docappointment.permission.C2D_MESSAGE";
    }
}
