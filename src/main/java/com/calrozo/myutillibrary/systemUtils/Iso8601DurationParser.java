/*
 * Parsing is a single regex match: an optional sign, then numbered groups for years, months, weeks
 * and days, and after T for hours, minutes and seconds. parseDuration multiplies each group that
 * is present by its fixed length in ms, sums them as a double, rounds and applies the sign.
 */
package com.calrozo.myutillibrary.systemUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses ISO 8601 durations such as "PT4M13S" (a YouTube video length) or "P1M" (a subscription
 * period) into milliseconds. A month counts as 30 days and a year as 365 days.
 */
public class Iso8601DurationParser {

    /**
     * M before T is months (group 3) and M after T is minutes (group 7); every part is optional
     * and may have a decimal fraction written with a dot or a comma.
     */
    private static final Pattern DURATION_PATTERN = Pattern.compile(
            "^([+-])?P(?:(\\d+(?:[.,]\\d+)?)Y)?(?:(\\d+(?:[.,]\\d+)?)M)?(?:(\\d+(?:[.,]\\d+)?)W)?(?:(\\d+(?:[.,]\\d+)?)D)?"
                    + "(?:T(?:(\\d+(?:[.,]\\d+)?)H)?(?:(\\d+(?:[.,]\\d+)?)M)?(?:(\\d+(?:[.,]\\d+)?)S)?)?$");

    private static final long SECOND_MS = 1000L;
    private static final long MINUTE_MS = 60 * SECOND_MS;
    private static final long HOUR_MS = 60 * MINUTE_MS;
    private static final long DAY_MS = 24 * HOUR_MS;
    private static final long WEEK_MS = 7 * DAY_MS;
    private static final long MONTH_MS = 30 * DAY_MS;
    private static final long YEAR_MS = 365 * DAY_MS;

    /**
     * @return the duration in milliseconds
     * @throws IllegalArgumentException if the text is not an ISO 8601 duration
     */
    public static long parseDuration(String duration) {
        if (duration == null) {
            throw new IllegalArgumentException("Duration is null");
        }
        Matcher m = DURATION_PATTERN.matcher(duration.trim().toUpperCase());
        // The pattern also matches forms with no part at all, such as "P" or "PT", and a trailing
        // empty T as in "P1DT"; this check rejects those.
        if (!m.matches() || duration.trim().endsWith("T") || duration.trim().equalsIgnoreCase("P")) {
            throw new IllegalArgumentException("Not an ISO 8601 duration: " + duration);
        }

        // Example: "PT4M13S" gives 4 * 60000 + 13 * 1000 = 253000 ms, and "P1M" gives 30 days,
        // which is 2592000000 ms.
        double ms = part(m.group(2)) * YEAR_MS
                + part(m.group(3)) * MONTH_MS
                + part(m.group(4)) * WEEK_MS
                + part(m.group(5)) * DAY_MS
                + part(m.group(6)) * HOUR_MS
                + part(m.group(7)) * MINUTE_MS
                + part(m.group(8)) * SECOND_MS;

        long result = Math.round(ms);
        return "-".equals(m.group(1)) ? -result : result;
    }

    private static double part(String value) {
        if (value == null) {
            return 0;
        }
        // A comma decimal is read as a dot, so "1,5" gives 1.5.
        return Double.parseDouble(value.replace(',', '.'));
    }
}
