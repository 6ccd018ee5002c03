/*
 * Holds the fully qualified name of the package's C2D_MESSAGE permission as a string constant.
 */
package com.calrozo.sellebex24;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "com.calrozo.sellebex24.permission.C2D_MESSAGE";
    }
}
