/*
 * Holds one shared string constant for use across the sound library.
 */
package com.calrozo.sellebex24soundlibrary;

public final class Constants {
    public static final String LDP_TAG = "DP24";
}
