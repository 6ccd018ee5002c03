/*
 * Static string checks; isNumber scans the characters first and then lets Integer.parseInt decide
 * on size.
 */
package com.calrozo.myutillibrary.otherUtils;

/**
 * Small string checks.
 */
public class StringUtils {

    /**
     * True for a non-empty string of decimal digits that fits an int ("12" yes, "1a", "" and "-"
     * no), so Integer.parseInt can take it.
     */
    public static boolean isNumber(String s) {
        if (s == null || s.isEmpty()) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            // Only ASCII 0 to 9 pass; signs, spaces and digits from other scripts fail here.
            if (s.charAt(i) < '0' || s.charAt(i) > '9') {
                return false;
            }
        }
        try {
            // Digits alone can still overflow: "2147483648" throws and gives false, while "007"
            // passes.
            Integer.parseInt(s);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }
}
