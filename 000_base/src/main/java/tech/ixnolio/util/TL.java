/*
 * Static helpers for emptiness checks, lenient number parsing, short codes, time offsets and
 * number formatting. The parse helpers turn null or malformed text into a default instead of
 * throwing, while proc throws on an offset it cannot match.
 */
package tech.ixnolio.util;

import java.lang.reflect.Array;
import java.text.DecimalFormat;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Collection;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 常用工具方法
 */
public class TL {

    private static final AtomicLong SEQ = new AtomicLong();
    /**
     * The format is a sign, digits and one case-sensitive unit letter, e.g. "-15m" gives -15
     * minutes, whereas "M" means months.
     */
    private static final Pattern OFFSET = Pattern.compile("([+-]?\\d+)([yMwdHhms])");

    /**
     * 数字格式：AUTO使用set设置的DecimalFormat模式，如「000000」补足六位。
     */
    public enum NumFmt {
        AUTO;

        /**
         * AUTO is one shared constant, so the latest set call's pattern applies to every later
         * numFmt call.
         */
        private String pattern;

        public NumFmt set(String pattern) {
            this.pattern = pattern;
            return this;
        }
    }

    /**
     * 任一参数为null或为空（字符串、集合、Map、数组）时返回true。
     */
    public static boolean isEmpty(Object... objs) {
        // No arguments counts as empty. Values like " " or 0 are not empty.
        if (objs == null || objs.length == 0) {
            return true;
        }
        for (Object obj : objs) {
            if (obj == null
                    || (obj instanceof CharSequence && ((CharSequence) obj).length() == 0)
                    || (obj instanceof Collection && ((Collection<?>) obj).isEmpty())
                    || (obj instanceof Map && ((Map<?, ?>) obj).isEmpty())
                    || (obj.getClass().isArray() && Array.getLength(obj) == 0)) {
                return true;
            }
        }
        return false;
    }

    /**
     * 所有参数都不为空时返回true。
     */
    public static boolean isNotEmpty(Object... objs) {
        return !isEmpty(objs);
    }

    /**
     * 无法解析时返回0。
     */
    public static int parseInt(String val) {
        return parseInt(val, 0);
    }

    public static Integer parseInt(String val, Integer dval) {
        try {
            // " 7 " gives 7, while "7.5" or a value outside int range falls back to dval.
            return Integer.valueOf(val.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return dval;
        }
    }

    /**
     * 无法解析时返回0。
     */
    public static double parseDouble(String val) {
        try {
            return Double.parseDouble(val.trim());
        } catch (NullPointerException | NumberFormatException e) {
            return 0;
        }
    }

    /**
     * 不是数字时返回true。
     */
    public static boolean isNaN(String val) {
        try {
            Double.parseDouble(val.trim());
            return false;
        } catch (NullPointerException | NumberFormatException e) {
            return true;
        }
    }

    /**
     * 短唯一码：时间与进程内序号的36进制组合。
     */
    public static String scod() {
        // Both parts are base 36 with no separator, e.g. counter 35 adds "z" and 36 adds "10". The
        // atomic counter gives concurrent calls distinct numbers.
        return Long.toString(System.currentTimeMillis(), 36) + Long.toString(SEQ.incrementAndGet(), 36);
    }

    /**
     * 随机会话标识。
     */
    public static String scodRan() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * 按一个偏移量调整时间，格式为「[+-]数字单位」，单位y年、M月、w周、d日、H或h时、m分、s秒，如「-1d」「+2M」。
     */
    public static LocalDateTime proc(LocalDateTime time, String offset) {
        Matcher m = OFFSET.matcher(offset.trim());
        if (!m.matches()) {
            throw new IllegalArgumentException("无效的时间偏移量：" + offset);
        }
        long n = Long.parseLong(m.group(1));
        // The regex admits only these letters, so default handles seconds alone. A month step from
        // the 31st clamps to a shorter month's last day.
        switch (m.group(2)) {
            case "y":
                return time.plusYears(n);
            case "M":
                return time.plusMonths(n);
            case "w":
                return time.plusWeeks(n);
            case "d":
                return time.plusDays(n);
            case "H":
            case "h":
                return time.plus(n, ChronoUnit.HOURS);
            case "m":
                return time.plusMinutes(n);
            default:
                return time.plusSeconds(n);
        }
    }

    /**
     * 用fmt设置的DecimalFormat模式格式化数字。
     */
    public static String numFmt(Long num, NumFmt fmt) {
        // A new DecimalFormat is built per call, e.g. "000000" formats 42 as "000042".
        return new DecimalFormat(fmt.pattern).format(num);
    }
}
