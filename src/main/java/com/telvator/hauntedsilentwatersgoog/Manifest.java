/*
 * Holds the fully qualified name of a custom permission as a compile-time string constant.
 */
package com.telvator.hauntedsilentwatersgoog;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "com.telvator.hauntedsilentwatersgoog.permission.C2D_MESSAGE";
    }
}
