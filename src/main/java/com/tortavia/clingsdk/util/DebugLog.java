/*
 * Sends log messages to Android logcat and, optionally, to a log file, with output allowed per
 * tag. A call is dropped unless its tag was first added with enableTag. Then the global enabled
 * switch decides logcat output, and ClingSdk.mbEnableDebugMode must also be on for the verbose and
 * debugInfo levels. Each level method formats its message with formatMessage and then passes the
 * raw format and args to writeLog. writeLog formats again and writes to a file through ClingUtils,
 * but only when fileLogEnabled, debug mode and enabled are all set. dumpBytes prints a byte array
 * as hex lines through debugInfo.
 */
package com.tortavia.clingsdk.util;

import android.util.Log;

import com.tortavia.clingsdk.ClingSdk;

import java.util.HashSet;
import java.util.Set;

/**
 * Logging utility, allow per-tag enable/disable the output
 *
 */
public abstract class DebugLog {
    private static String className = DebugLog.class.getSimpleName();

    public static boolean enabled = true;

    /* Enable log writing to file */
    protected static boolean fileLogEnabled = false;

    protected DebugLog() {
    }

    // Tags whose output is enabled
    protected static Set<String> enabledTags = new HashSet<String>();

    /**
     * A null tag set counts as no tags enabled, so every level method returns at once.
     */
    private static boolean isTagEnabled(String tag) {
        if (enabledTags == null)
            return false;

        if (enabledTags.contains(tag))
            return true;

        return false;
    }

    /**
     * The set is recreated if it was nulled. Adding a tag that is already present changes nothing.
     */
    public static void enableTag(String tag) {
        if (enabledTags == null) {
            enabledTags = new HashSet<String>();
        }
        if (!isTagEnabled(tag)) {
            enabledTags.add(tag);
        }
    }

    public static void disableTag(String tag) {
        if (isTagEnabled(tag)) {
            enabledTags.remove(tag);
        }
    }

    /**
     * With no args the format is returned untouched, so formatMessage("50%") gives "50%" and does
     * not throw. With args, String.format parses the pattern and throws on a bad or mismatched
     * specifier.
     */
    protected static String formatMessage(String format, Object... args) {
        String message = null;
        if (args != null && args.length > 0) {
            message = String.format(format, args);
        } else {
            message = format;
        }
        return message;
    }

    public static void verbose(String tag, String format, Object... args) {
        if (!isTagEnabled(tag))
            return;

        String message = formatMessage(format, args);

        if (ClingSdk.mbEnableDebugMode && enabled)
            Log.v(tag, message);
        // The file copy uses the same level as logcat, but writeLog formats the message again from
        // format and args.
        writeLog(Log.VERBOSE, tag, format, args);
    }

    public static void debugInfo(String tag, String format, Object... args) {
        if (!isTagEnabled(tag))
            return;

        // Logcat gets this message at info priority, while the file copy below is written at DEBUG
        // level.
        if (ClingSdk.mbEnableDebugMode && enabled)
            Log.i(tag, formatMessage(format, args));
        writeLog(Log.DEBUG, tag, format, args);
    }

    public static void info(String tag, String format, Object... args) {
        if (!isTagEnabled(tag))
            return;

        String message = formatMessage(format, args);

        if (enabled)
            Log.i(tag, message);
        writeLog(Log.INFO, tag, format, args);
    }

    public static void warn(String tag, String format, Object... args) {
        if (!isTagEnabled(tag))
            return;

        String message = formatMessage(format, args);
        if (enabled)
            Log.w(tag, message);
        writeLog(Log.WARN, tag, format, args);
    }

    public static void error(String tag, String format, Object... args) {
        if (!isTagEnabled(tag))
            return;

        String message = formatMessage(format, args);
        if (enabled)
            Log.e(tag, message);
        writeLog(Log.ERROR, tag, format, args);
    }

    /**
     * value must be non-null because its length is read. Each group of 16 bytes becomes one line,
     * so 20 bytes give a line of 16 "xx " pairs followed by a line of 4.
     */
    public static void dumpBytes(String tag, byte[] value) {
        if (!isTagEnabled(tag))
            return;

        if (!enabled)
            return;

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < value.length; i++) {
            builder.append(String.format("%02x ", value[i]));
            if ((i + 1) % 16 == 0) {
                debugInfo(tag, builder.toString());
                builder = new StringBuilder();
            }
        }
        // Flushes the last partial line. It is skipped when the length is an exact multiple of 16,
        // because that line was already sent inside the loop.
        if (builder.length() > 0 && enabled) {
            debugInfo(tag, builder.toString());
        }
    }

    protected static void writeLog(int level, String tag, String format, Object... args) {
        if (!fileLogEnabled)
            return;
        if (!ClingSdk.mbEnableDebugMode)
            return;

        if (!enabled)
            return;

        String msg = formatMessage(format, args);

        ClingUtils.writeLogToFile(level, TimeUtils.nowMillis(), tag, msg);
    }
}
