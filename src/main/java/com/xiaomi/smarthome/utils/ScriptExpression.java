/*
 * Evaluates small infix expressions such as "x*10" against a value bound to the name x.
 * expressionToList splits the script into tokens and reorders them into postfix with
 * parseToSuffixExpression, and eval(String, Map) runs the postfix list on a stack, with priority
 * marking which tokens are operators and how tightly they bind. Arithmetic and comparisons are
 * handed to NumberUtils; comparison and logic operators yield 1 or 0. The Object overload wraps
 * the input as a BigDecimal and converts the result back to the input's type.
 */
package com.xiaomi.smarthome.utils;

import android.text.TextUtils;

import com.xiaomi.smarthome.newui.utils.NumberUtils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

public class ScriptExpression {
    /**
     * 以表达式处理数据，转成同样的参数配置
     *
     * @param script       表达式：x*10
     * @param inputContent 参数: 730
     * @return 结果：7300
     */
    public static Object eval(String script, Object inputContent) {
        if (script == null || inputContent == null) {
            return null;
        }
        Object result = null;
        // Double and Float inputs keep their type through doubleValue or floatValue on the result,
        // with no rounding.
        if (inputContent instanceof Double) {
            result = eval(script, Collections.singletonMap("x", BigDecimal.valueOf((Double) inputContent))).doubleValue();
        } else if (inputContent instanceof Float) {
            result = eval(script, Collections.singletonMap("x", BigDecimal.valueOf((Float) inputContent))).floatValue();
        } else if (inputContent instanceof Long) {
            Number c = eval(script, Collections.singletonMap("x", BigDecimal.valueOf((Long) inputContent)));
            if (c instanceof BigDecimal) {
                // A BigDecimal result is rounded half-up to a whole number before narrowing, so
                // 2.5 becomes 3 and -2.5 becomes -3 instead of being cut off.
                c = ((BigDecimal) c).setScale(0, RoundingMode.HALF_UP);
            }
            result = c.longValue();
        } else if (inputContent instanceof Integer) {
            Number c = eval(script, Collections.singletonMap("x", BigDecimal.valueOf((Integer) inputContent)));
            if (c instanceof BigDecimal) {
                c = ((BigDecimal) c).setScale(0, RoundingMode.HALF_UP);
            }
            result = c.intValue();
        } else {
            // any other input is expected to be a String
            boolean isFloat = ((String) inputContent).contains(".");
            // The string is turned into a double by NumberUtils.valueOf with 0.0 given as the
            // default value.
            Number c = eval(script, Collections.singletonMap("x", BigDecimal.valueOf(NumberUtils.valueOf(inputContent, 0.0D))));
            if (isFloat) {
                result = c.toString();
            } else {
                if (c instanceof BigDecimal) {
                    c = ((BigDecimal) c).setScale(0, RoundingMode.HALF_UP);
                }
                result = String.valueOf(c.longValue());
            }
        }
        return result;
    }

    /**
     * Accepts an optional leading sign, digits, an optional point and more digits, so "12", "-3.5"
     * and ".5" are treated as numeric literals.
     */
    private static final String NUMBER_PATTERN = "^[+|-]?\\d*\\.?\\d*$";

    /**
     * Null or empty script gives 0. For "x*10" with x = 730 the postfix list is x, 10, *: 730 and
     * 10 are pushed, then * pops both and pushes multiply(730, 10).
     */
    public static Number eval(String script, Map<String, Object> parameter) {
        List<String> list = expressionToList(script);
        if (list == null || list.size() == 0) {
            return 0;
        } else {
            Stack<Object> calculateSuffixStack = new Stack<>();
            for (int i = 0; i < list.size(); i++) {
                String s = list.get(i);
                // Priority 0 marks an operand; parentheses never reach here because the postfix
                // conversion removes them.
                if (priority(s) <= 0) {
                    if ((s.startsWith("'") && s.endsWith("'"))
                            || (s.startsWith("\"") && s.endsWith("\""))) {
                        // Quoted literals are pushed as strings without their outer quotes; a
                        // backslash before an inner quote is kept.
                        calculateSuffixStack.push(s.substring(1, s.length() - 1));
                    } else {
                        boolean isNumber = Pattern.matches(NUMBER_PATTERN, s);
                        if (isNumber) {
                            if (s.contains(".")) {
                                calculateSuffixStack.push(NumberUtils.valueOf(s, 0.0D));
                            } else {
                                calculateSuffixStack.push(NumberUtils.valueOf(s, 0));
                            }
                        } else {
                            // Any other word is looked up in the parameter map; a name missing
                            // from the map pushes null.
                            Object val = parameter.get(s);
                            calculateSuffixStack.push(val);
                        }
                    }
                } else {
                    // The right operand is on top, so it is popped first; for "10-3" o1 is 10 and
                    // o2 is 3.
                    Object o2 = calculateSuffixStack.pop();
                    Object o1 = calculateSuffixStack.pop();
                    calculateSuffixStack.push(operation(s, o1, o2));
                }
            }
            Object o = calculateSuffixStack.pop();
            // A non-numeric final value, such as a quoted string, is converted by
            // NumberUtils.valueOf with 0.0 as the default.
            return o instanceof Number ? (Number) o : NumberUtils.valueOf(o, 0.0D);
        }
    }

    /**
     * Operator tokens; the tokenizer tries two-character ones first so "<=" is not split into "<"
     * and "=".
     */
    final static String OR = "||";
    final static String AND = "&&";
    final static String NE = "!=";
    final static String EQ = "==";
    final static String LTE = "<=";
    final static String LT = "<";
    final static String GT = ">";
    final static String GTE = ">=";
    final static String LEFT = "(";
    final static String RIGHT = ")";
    final static String DIVISION = "/";
    final static String MODULO = "%";
    final static String MULTIPLY = "*";
    final static String ADD = "+";
    final static String SUBTRACT = "-";
    final static String MATCH = "?=";

    /**
     * Logic results are 1 or 0: OR needs either side nonzero, while AND needs both sides greater
     * than zero, so a negative value counts as false for AND. MATCH uses the right operand as a
     * regex that must match the whole left operand text. An unknown operator yields 0.
     */
    private static Number operation(String operator, Object o1, Object o2) {
        switch (operator) {
            case OR:
                return NumberUtils.valueOf(o2, 0) != 0
                        || NumberUtils.valueOf(o1, 0) != 0 ? 1 : 0;
            case AND:
                return NumberUtils.valueOf(o2, 0) > 0
                        && NumberUtils.valueOf(o1, 0) > 0 ? 1 : 0;
            case NE: {
                return NumberUtils.equalsValue(o2, o1) ? 0 : 1;
            }
            case EQ:
                return NumberUtils.equalsValue(o2, o1) ? 1 : 0;
            case MATCH:
                return Pattern.matches(String.valueOf(o2), String.valueOf(o1)) ? 1 : 0;
            case LTE:
                return NumberUtils.equalsSmallValue(o1, o2) ? 1 : 0;
            case LT:
                return NumberUtils.equalsBigValue(o1, o2) ? 0 : 1;
            case GT:
                return NumberUtils.equalsSmallValue(o1, o2) ? 0 : 1;
            case GTE:
                return NumberUtils.equalsBigValue(o1, o2) ? 1 : 0;
            case DIVISION:
                return NumberUtils.divide(o1, o2);
            case MODULO:
                return NumberUtils.remainder(o1, o2);
            case MULTIPLY:
                return NumberUtils.multiply(o1, o2);
            case ADD:
                return NumberUtils.add(o1, o2);
            case SUBTRACT:
                return NumberUtils.subtract(o1, o2);
            default:
                break;
        }
        return 0;
    }

    /**
     * Walks the script once, flushing the text between start and the current index as an operand
     * whenever an operator is met, then hands the token list to the postfix conversion.
     */
    private static List<String> expressionToList(String script) {
        if (script == null || "".equals(script))
            return null;
        LinkedList<String> list = new LinkedList<>();
        int index = 0, start = 0;
        while (index < script.length()) {
            String cur;

            if (index + 2 < script.length() && priority(cur = script.substring(index, index + 2)) > 0) {
                addExpression(script, index, list, start);
                list.add(cur);
                index += 2;
                start = index;
                continue;
            }

            cur = script.substring(index, index + 1);
            if (priority(cur) > 0) {
                addExpression(script, index, list, start);
                // A + or - at the start, or right after another operator other than ")", is a
                // sign: start is not moved, so it stays at the front of the next operand. For
                // example "x*-3" gives x, *, -3, and "-x" gives a single token "-x".
                if (ADD.equals(cur) || SUBTRACT.equals(cur)) {
                    String pre;
                    if (list.size() > 0 && priority(pre = list.getLast()) > 0 && !RIGHT.equals(pre) || list.size() == 0) {
                        // a sign, not an operator: it stays part of the following operand
                        index += 1;
                        continue;
                    }
                }
                index += 1;
                list.add(cur);
                start = index;
                continue;
            }

            // Characters inside quotes are skipped so operators within a string literal are not
            // split out; an unterminated quote resumes scanning just after the opening quote.
            if ("\"".equals(cur) || "'".equals(cur)) {
                // skip to the closing quote that is not escaped
                while (index < script.length()) {
                    int last = script.indexOf(cur, ++index);
                    if (last <= 0) {
                        break;
                    }
                    if (!"\\".equals(script.substring(last - 1, last))) {
                        index = last + 1;
                        break;
                    }
                    index = last;
                }
            } else {
                index++;
            }
        }
        // Flushes the last operand after the final operator.
        addExpression(script, script.length(), list, start);
        return parseToSuffixExpression(list);
    }

    private static void addExpression(String script, int index, List<String> list, int start) {
        if (start != -1) {
            // Trimmed, and empty pieces, such as the gap between ")" and a following operator, are
            // not added.
            String str = script.substring(start, index).trim();
            if (!TextUtils.isEmpty(str))
                list.add(str);
        }
    }

    /**
     * Shunting-yard conversion with s2 as the operator stack and s1 as the output. An operator
     * binding tighter than the stack top is pushed; otherwise tops of equal or higher priority are
     * popped first, which makes equal operators left-associative: "a-b-c" becomes a b - c -, and
     * "x*10+5" becomes x 10 * 5 +.
     */
    private static List<String> parseToSuffixExpression(List<String> list) {
        Stack<String> s2 = new Stack<>();
        List<String> s1 = new ArrayList<>();
        for (String s : list) {
            int current = priority(s);
            // Parentheses have priority MAX_VALUE and are excluded here so they are handled by the
            // two branches below.
            if (current > 0 && current != Integer.MAX_VALUE) {
                if (!s2.isEmpty() && !LEFT.equals(s2.peek()) && current > priority(s2.peek())) {
                    s2.push(s);
                } else {
                    while (!s2.isEmpty() && !LEFT.equals(s2.peek()) && current <= priority(s2.peek())) {
                        s1.add(s2.pop());
                    }
                    s2.push(s);
                }
            } else if (LEFT.equals(s)) {
                s2.push(s);
            } else if (RIGHT.equals(s)) {
                // Pops operators to the output up to the matching "(", which is discarded and
                // never output.
                while (!s2.isEmpty()) {
                    if (LEFT.equals(s2.peek())) {
                        s2.pop();
                        break;
                    } else {
                        s1.add(s2.pop());
                    }
                }
            } else {
                s1.add(s);
            }
        }
        while (!s2.isEmpty()) s1.add(s2.pop());
        return s1;
    }

    /**
     * Higher numbers bind tighter; 0 marks an operand, and parentheses get MAX_VALUE so the
     * tokenizer splits on them while the postfix conversion handles them separately.
     */
    public static int priority(String op) {
        switch (op) {
            case OR:
                return 1;
            case AND:
                return 2;
            case EQ:
            case NE:
            case MATCH:
                return 3;
            case LT:
            case LTE:
            case GT:
            case GTE:
                return 4;
            case SUBTRACT:
            case ADD:
                return 5;
            case MODULO:
            case MULTIPLY:
            case DIVISION:
                return 6;
            case LEFT:
            case RIGHT:
                return Integer.MAX_VALUE;
            default:
                return 0;
        }
    }
}
