/*
 * Provides applySequence, whose body uses none of its three arguments.
 */
package com.calrozo.sellebex24soundlibrary;

public class PadsPlayer {

    public void applySequence(boolean[][] sequence, boolean playerIsPlayMode, int bpm) {
        // nop
    }

}
