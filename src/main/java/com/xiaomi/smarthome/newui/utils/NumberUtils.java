/*
 * Converts loosely typed values, either Number instances or anything whose String.valueOf text
 * parses, into double, long or int with a fallback the caller supplies. It builds arithmetic and
 * comparison helpers on top of those conversions. The arithmetic methods pick a result type from
 * the operands' runtime classes and parse both operands as doubles when either one is not a
 * Number. The other helpers stand alone: a date formatter that first normalizes the timestamp
 * through checkTime, a type-name check, and a power-of-two bit splitter.
 */
package com.xiaomi.smarthome.newui.utils;

import android.util.Log;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;

public class NumberUtils {
    private static final String TAG = "NumberUtils";

    public static double valueOf(Object o, double defaultValue) {
        return valueOf(o, defaultValue, true);
    }

    /**
     * A Number is converted directly. Anything else goes through String.valueOf, so null becomes
     * the text "null", fails to parse and yields defaultValue. retry only decides whether that
     * failure is logged, which lets equalsValue probe without writing warnings.
     */
    public static double valueOf(Object o, double defaultValue, boolean retry) {
        try {
            if (o instanceof Number) {
                return ((Number) o).doubleValue();
            } else {
                return Double.parseDouble(String.valueOf(o));
            }
        } catch (Exception e) {
            if (retry) {
                Log.w(TAG, "parseDouble " + o + " catch exception, return defalut value " + defaultValue);
            }
            return defaultValue;
        }
    }

    /**
     * Numbers are truncated by longValue, so 2.9 gives 2, while the string "2.5" is not a valid
     * long and returns defaultValue.
     */
    public static long valueOf(Object o, long defaultValue) {
        try {
            if (o instanceof Number) {
                return ((Number) o).longValue();
            } else {
                return Long.parseLong(String.valueOf(o));
            }
        } catch (Exception e) {
            Log.w(TAG, "parseLong " + o + " catch exception, return defalut value " + defaultValue);
            return defaultValue;
        }
    }

    public static int valueOf(Object o, int defaultValue) {
        return valueOf(o, 10, defaultValue);
    }

    /**
     * radix applies only to the string path: ("ff", 16, 0) gives 255. A Number argument ignores
     * radix and is truncated by intValue.
     */
    public static int valueOf(Object o, int radix, int defaultValue) {
        try {
            if (o instanceof Number) {
                return ((Number) o).intValue();
            } else {
                return Integer.parseInt(String.valueOf(o), radix);
            }
        } catch (Exception e) {
            Log.w(TAG, "parseDouble " + o + " catch exception, return defalut value " + defaultValue);
            return defaultValue;
        }
    }

    /**
     * The result type follows the widest operand. Any BigDecimal gives a BigDecimal; otherwise any
     * Double or Float gives a Double; otherwise both operands are read with longValue and the Long
     * result wraps on overflow. If either side is not a Number, both are parsed as doubles that
     * default to 0, so add("1.5", 2) returns 3.5.
     */
    public static Number add(Object a, Object b) {
        if ((a instanceof Number) && (b instanceof Number)) {
            if ((a instanceof BigDecimal) || (b instanceof BigDecimal)) {
                return numberToBigDecimal(((Number) a)).add(numberToBigDecimal(((Number) b)));
            }
            if ((a instanceof Double) || (b instanceof Double) || (a instanceof Float) || (b instanceof Float)) {
                return ((Number) a).doubleValue() + ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() + ((Number) b).longValue();
        }
        return valueOf(b, 0.0d) + valueOf(a, 0.0d);
    }

    public static Number subtract(Object a, Object b) {
        if ((a instanceof Number) && (b instanceof Number)) {
            if ((a instanceof BigDecimal) || (b instanceof BigDecimal)) {
                return numberToBigDecimal(((Number) a)).subtract(numberToBigDecimal(((Number) b)));
            }
            if ((a instanceof Double) || (b instanceof Double) || (a instanceof Float) || (b instanceof Float)) {
                return ((Number) a).doubleValue() - ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() - ((Number) b).longValue();
        }
        return valueOf(a, 0.0d) - valueOf(b, 0.0d);
    }

    public static Number multiply(Object a, Object b) {
        if ((a instanceof Number) && (b instanceof Number)) {
            if ((a instanceof BigDecimal) || (b instanceof BigDecimal)) {
                return numberToBigDecimal(((Number) a)).multiply(numberToBigDecimal(((Number) b)));
            }
            if ((a instanceof Double) || (b instanceof Double) || (a instanceof Float) || (b instanceof Float)) {
                return ((Number) a).doubleValue() * ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() * ((Number) b).longValue();
        }
        return valueOf(b, 0.0d) * valueOf(a, 0.0d);
    }

    /**
     * The BigDecimal quotient keeps the larger of the two scales and rounds HALF_UP: 1.00 divided
     * by Integer 3 uses scale 2 and gives 0.33. A zero divisor throws ArithmeticException on the
     * BigDecimal and long paths. It yields Infinity or NaN on the double paths, including when an
     * unparseable divisor falls back to 0.
     */
    public static Number divide(Object a, Object b) {
        if ((a instanceof Number) && (b instanceof Number)) {
            if ((a instanceof BigDecimal) || (b instanceof BigDecimal)) {
                BigDecimal aBigDecimal = numberToBigDecimal(((Number) a));
                BigDecimal bBigDecimal = numberToBigDecimal(((Number) b));
                return aBigDecimal.divide(bBigDecimal, Math.max(aBigDecimal.scale(), bBigDecimal.scale()), RoundingMode.HALF_UP);
            }
            if ((a instanceof Double) || (b instanceof Double) || (a instanceof Float) || (b instanceof Float)) {
                return ((Number) a).doubleValue() / ((Number) b).doubleValue();
            }
            // Long division truncates toward zero, so 7 / 2 gives 3 and -7 / 2 gives -3.
            return ((Number) a).longValue() / ((Number) b).longValue();
        }
        return valueOf(a, 0.0d) / valueOf(b, 0.0d);
    }

    /**
     * On every path the remainder takes the sign of the dividend, so -7 % 3 is -1.
     */
    public static Number remainder(Object a, Object b) {
        if ((a instanceof Number) && (b instanceof Number)) {
            if ((a instanceof BigDecimal) || (b instanceof BigDecimal)) {
                return numberToBigDecimal(((Number) a)).remainder(numberToBigDecimal(((Number) b)));
            }
            if ((a instanceof Double) || (b instanceof Double) || (a instanceof Float) || (b instanceof Float)) {
                return ((Number) a).doubleValue() % ((Number) b).doubleValue();
            }
            return ((Number) a).longValue() % ((Number) b).longValue();
        }
        return valueOf(a, 0.0d) % valueOf(b, 0.0d);
    }

    /**
     * Doubles and floats go through BigDecimal.valueOf(double), which uses the double's shortest
     * decimal string, so 0.1d becomes exactly 0.1. Every other Number type is read with longValue.
     */
    private static BigDecimal numberToBigDecimal(Number number) {
        if (number instanceof BigDecimal) return (BigDecimal) number;
        if (number instanceof Double || number instanceof Float) return BigDecimal.valueOf(number.doubleValue());
        return BigDecimal.valueOf(number.longValue());
    }

    /**
     * Tries the cheap checks first: equals, then identical string forms, then numeric value, so 1
     * and "1.0" match only on the last step. The two different fallback values stop a pair of
     * unparseable inputs from matching numerically.
     */
    public static boolean equalsValue(Object o1, Object o2) {
        if (Objects.equals(o1, o2)) return true;
        if (String.valueOf(o1).equals(String.valueOf(o2))) return true;
        return valueOf(o1, -1.0, false) == valueOf(o2, -2.0, false);
    }

    /**
     * Tests o1 >= o2 after the same equality shortcuts, so ("10", 9) is true. Unlike equalsValue,
     * it logs parse failures.
     */
    public static boolean equalsBigValue(Object o1, Object o2) {
        if (Objects.equals(o1, o2)) return true;
        if (String.valueOf(o1).equals(String.valueOf(o2))) return true;
        double value1 = valueOf(o1, -1.0);
        double value2 = valueOf(o2, -2.0);
        return value1 > value2 || value1 == value2;
    }

    /**
     * Mirror of equalsBigValue that tests o1 <= o2.
     */
    public static boolean equalsSmallValue(Object o1, Object o2) {
        if (Objects.equals(o1, o2)) return true;
        if (String.valueOf(o1).equals(String.valueOf(o2))) return true;
        double value1 = valueOf(o1, -1.0);
        double value2 = valueOf(o2, -2.0);
        return value1 < value2 || value1 == value2;
    }

    /**
     * A timestamp more than 24 hours older than now prints as month-day. Anything newer, including
     * future times, prints as hour:minute in the default time zone.
     */
    public static String formatDate(Locale locale, long timestamp) {
        timestamp = checkTime(timestamp);
        SimpleDateFormat sdf;
        if (System.currentTimeMillis() - 1000L * 60 * 60 * 24 > timestamp) {
            sdf = new SimpleDateFormat("MM-dd", locale);
        } else {
            sdf = new SimpleDateFormat("HH:mm", locale);
        }
        return sdf.format(new Date(timestamp));
    }

    /**
     * Matches only the exact, case-sensitive integer type names listed below; null and any other
     * text, such as "float", return false.
     */
    public static boolean isDigits(String str) {
        if (str == null) return false;
        switch (str) {
            case "int8":
            case "uint8":
            case "int16":
            case "uint16":
            case "int32":
            case "uint32":
            case "int64":
            case "byte":
            case "short":
            case "int":
            case "uint":
            case "long":
                return true;
            default:
                return false;
        }
    }

    /**
     * Returns the set bits of value as ascending powers of two, so 13 gives [1, 4, 8]. Zero or
     * negative input gives an empty list, because value >= 1 fails at once.
     */
    public static ArrayList<Integer> split(int value) {
        ArrayList<Integer> list = new ArrayList<>();
        int tmp = 1;
        // tmp > 0 stops the loop once the bit is shifted past the sign bit
        while (tmp > 0 && value >= tmp) {
            if ((tmp & value) == tmp) {
                list.add(tmp);
            }
            tmp = tmp << 1;
        }
        return list;
    }

    public static long checkTime(long timestamp) {
        //如果时间戳不大于 30 000 000 000,
        //则判定为以 10 位秒为单位的 unix 时间戳
        //转换为 13 位毫秒级时间戳
        if (timestamp <= 300_000_000_00L) {
            // For example, 1_700_000_000 seconds becomes 1_700_000_000_000 ms; zero and negative
            // values are scaled as well.
            timestamp = timestamp * 1000;
        }
        return timestamp;
    }
}
