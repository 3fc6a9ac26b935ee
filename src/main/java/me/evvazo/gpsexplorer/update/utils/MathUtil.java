/*
 * Compares doubles with an absolute tolerance, so 0.1 + 0.2 equals 0.3.
 */
package me.evvazo.gpsexplorer.update.utils;

public class MathUtil {
    private static final double EPSILON = 1e-6;

    public static boolean equals(double a, double b) {
        return Math.abs(a - b) < EPSILON;
    }
}
