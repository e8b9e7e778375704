package com.obmerex.utils;

import java.util.concurrent.ThreadLocalRandom;

/**
 * Random numbers.
 */
public final class RandomUtils {

    private RandomUtils() {
    }

    /**
     * A uniformly random int with min &lt;= n &lt;= max (both ends included).
     */
    public static int getInt(int min, int max) {
        if (min > max) {
            throw new IllegalArgumentException("min " + min + " > max " + max);
        }
        return (int) ThreadLocalRandom.current().nextLong(min, (long) max + 1);
    }
}
