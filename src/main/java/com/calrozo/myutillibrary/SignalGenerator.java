package com.calrozo.myutillibrary;

public class SignalGenerator {

    /**
     * Takes degrees: 90 gives Math.sin(1.0), about 0.84.
     */
    public static double sin(double deg) {
        return Math.sin(Math.sin(Math.PI * deg / 180.0) );
    }
}
