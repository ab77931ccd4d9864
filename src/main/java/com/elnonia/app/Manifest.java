/*
 * Holds one permission name constant, C2D_MESSAGE, as a string.
 */
package com.elnonia.app;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.elnonia.olomobile.app.sampleshop.permission.C2D_MESSAGE";
    }
}
