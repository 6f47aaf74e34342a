package cn.allenex.naptime.utils;

/** String helpers for the hex text of record files. */
public class StringUtil {
    /** The chars from start to end; callers pass hex char offsets (byte n starts at char 2n). */
    public static String substring(String s, int start, int end) {
        return s.substring(start, end);
    }
}
