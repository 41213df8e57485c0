/*
 * Level-filtered wrapper around android.util.Log under one tag. A message is written when the
 * logger's level ordinal is at or below the message's own level, so DEBUG passes everything and
 * NONE passes nothing.
 */
package com.fenvalor;

import android.util.Log;

public class Logger {
    private static final String TAG = "FenvalorSdk";
    private final FenvalorSdk.LogLevel level;

    private Logger(FenvalorSdk.LogLevel level) {
        this.level = level;
    }

    public static Logger with(FenvalorSdk.LogLevel level) {
        return new Logger(level);
    }

    public void debug(String format, Object... args) {
        if (level.ordinal() <= FenvalorSdk.LogLevel.DEBUG.ordinal()) {
            Log.d(TAG, format(format, args));
        }
    }

    public void info(String format, Object... args) {
        if (level.ordinal() <= FenvalorSdk.LogLevel.INFO.ordinal()) {
            Log.i(TAG, format(format, args));
        }
    }

    public void error(Throwable throwable, String message) {
        if (level.ordinal() <= FenvalorSdk.LogLevel.ERROR.ordinal()) {
            Log.e(TAG, message, throwable);
        }
    }

    private static String format(String format, Object... args) {
        // With no args the text is used as is, so a literal percent sign in a plain message cannot
        // break String.format; for example, debug("100%") logs "100%".
        return args.length == 0 ? format : String.format(format, args);
    }
}
