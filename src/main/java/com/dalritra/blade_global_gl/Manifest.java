/*
 * Holds the custom C2D_MESSAGE permission name as a constant string.
 */
package com.dalritra.blade_global_gl;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.dalritra.blade_global_gl.permission.C2D_MESSAGE";
    }
}
