package com.calrozo.myutillibrary.otherUtils;

public class SignalGenerator {

    /**
     * Takes degrees: 90 gives 1.0.
     */
    public static double sin(double deg) {
        return Math.sin(Math.PI * deg / 180.0);
    }

    /**
     * The next three take the phase in periods (1.0 is one full cycle) and give values from 0 to 1.
     * Square wave: 1 in the first half of each period, 0 in the second.
     */
    public static double pulse(double phase) {
        return fraction(phase) < 0.5 ? 1.0 : 0.0;
    }

    /**
     * Rises from 0 to 1 over each period, then drops back to 0.
     */
    public static double saw(double phase) {
        return fraction(phase);
    }

    /**
     * Rises from 0 to 1 in the first half of each period and falls back to 0 in the second.
     */
    public static double triangle(double phase) {
        double f = fraction(phase);
        return f < 0.5 ? 2.0 * f : 2.0 * (1.0 - f);
    }

    private static double fraction(double phase) {
        return phase - Math.floor(phase);
    }
}
