/*
 * Formats the current time for log file names and for log line prefixes.
 */
package com.melvimex.docky;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtils {
    /**
     * Date and time for a log file's name, for example 20261215-093005.
     */
    public static String fileNameTag() {
        // A new formatter on each call avoids sharing a SimpleDateFormat, which is not
        // thread-safe; Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date());
    }

    /**
     * Timestamp written before each log line, for example 2026-12-15 09:30:05.123.
     */
    public static String linePrefix() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
    }
}
