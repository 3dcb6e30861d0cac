package de.garberel.luckTAB.updaterapi;

import java.math.BigInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Compares version strings part by part as numbers. A leading {@code v} and any suffix such as
 * {@code -BETA} are ignored, missing parts count as 0: {@code "v2.10" > "2.9"},
 * {@code "3.0-BETA" == "3.0"} and {@code "3.0" == "3.0.0"}.
 */
public final class Versions {

    /** The dotted numbers after any non-digit prefix, e.g. "v5.0.18-RELEASE" gives "5.0.18". */
    private static final Pattern NUMBERS = Pattern.compile("^\\D*(\\d+(?:\\.\\d+)*)");

    private Versions() {
    }

    /** Negative, zero or positive as {@code a} is lower than, equal to or higher than {@code b}. */
    public static int compare(String a, String b) {
        String[] x = parts(a);
        String[] y = parts(b);
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            // BigInteger, so no part is too long to compare.
            BigInteger p = i < x.length ? new BigInteger(x[i]) : BigInteger.ZERO;
            BigInteger q = i < y.length ? new BigInteger(y[i]) : BigInteger.ZERO;
            if (!p.equals(q)) return p.compareTo(q);
        }
        return 0;
    }

    /** Whether {@code candidate} is strictly higher than {@code current}. */
    public static boolean isNewer(String candidate, String current) {
        return compare(candidate, current) > 0;
    }

    /** A string without digits gives no parts, which equals any all-zero version. */
    private static String[] parts(String version) {
        Matcher matcher = NUMBERS.matcher(version);
        return matcher.find() ? matcher.group(1).split("\\.") : new String[0];
    }
}
