/*
 * Writes messages to android.util.Log under a tag taken from the call stack. Every public method
 * ends in println, which drops messages below LogConfig's level, finds the calling frame through
 * getCaller and turns its class into the tag through simpleName. LogConfig is read on each call,
 * so changes there apply to the next message.
 */
package com.fenvevo.android.logging;

/**
 * Tag-less logger over {@link android.util.Log}: the tag is the simple name of the calling class, taken from the
 * stack. Messages below the level set in {@link LogConfig} are dropped.
 */
public final class Log {

    private Log() {
    }

    public static void v(String message) {
        println(android.util.Log.VERBOSE, message, null);
    }

    public static void d(String message) {
        println(android.util.Log.DEBUG, message, null);
    }

    public static void i(String message) {
        println(android.util.Log.INFO, message, null);
    }

    public static void w(String message) {
        println(android.util.Log.WARN, message, null);
    }

    public static void e(String message) {
        println(android.util.Log.ERROR, message, null);
    }

    public static void e(String message, Throwable throwable) {
        println(android.util.Log.ERROR, message, throwable);
    }

    /**
     * The level is checked before formatting, so String.format runs only for messages that will be
     * written.
     */
    public static void e(String format, Object... args) {
        if (isLoggable(android.util.Log.ERROR)) {
            println(android.util.Log.ERROR, String.format(format, args), null);
        }
    }

    private static boolean isLoggable(int priority) {
        return priority >= LogConfig.getLogLevel();
    }

    private static void println(int priority, String message, Throwable throwable) {
        if (!isLoggable(priority)) {
            return;
        }
        StackTraceElement caller = getCaller();
        String tag = caller == null ? "Log" : simpleName(caller.getClassName());
        if (caller != null && LogConfig.isDeobfuscateMode()) {
            message = caller.getMethodName() + ":" + caller.getLineNumber() + " " + message;
        }
        if (throwable != null) {
            message = message + '\n' + android.util.Log.getStackTraceString(throwable);
        }
        android.util.Log.println(priority, tag, String.valueOf(message));
    }

    private static StackTraceElement getCaller() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        String logger = Log.class.getName();
        for (int i = 0; i < stack.length; i++) {
            // Frames 0 to 2 belong to this class (getCaller, println, the public method), so with
            // offset 0 the first other frame is the caller; an offset past the stack end falls
            // back to that frame.
            if (!stack[i].getClassName().equals(logger)) {
                int index = i + LogConfig.getStackTraceElementIndex().mOffset;
                return index < stack.length ? stack[index] : stack[i];
            }
        }
        return null;
    }

    private static String simpleName(String className) {
        String name = className.substring(className.lastIndexOf('.') + 1);
        int inner = name.indexOf('$');
        // For com.a.Outer$Inner the tag becomes Outer; a name starting with $ is kept whole
        // because inner must be above 0.
        return inner > 0 ? name.substring(0, inner) : name;
    }
}
