package com.fenvevo.android.logging;

/**
 * Configuration of {@link Log}: the lowest level written, whether the caller's method and line go into each message
 * (to map obfuscated builds back to the sources) and which stack frame names the caller.
 */
public final class LogConfig {

    /**
     * Which stack frame, counted from the first frame outside the logger, gives the tag.
     */
    public enum StackTraceElementIndex {
        /**
         * Offset 0 names the frame that called Log directly.
         */
        ON_DEVICE(0);

        final int mOffset;

        StackTraceElementIndex(int offset) {
            mOffset = offset;
        }
    }

    /**
     * Volatile, so settings made on one thread apply to messages logged on any other. The default
     * VERBOSE writes everything.
     */
    private static volatile int sLogLevel = android.util.Log.VERBOSE;
    private static volatile boolean sDeobfuscateMode;
    private static volatile StackTraceElementIndex sStackTraceElementIndex = StackTraceElementIndex.ON_DEVICE;

    private LogConfig() {
    }

    /**
     * @param level one of VERBOSE, DEBUG, INFO, WARN, ERROR (as named by {@link android.util.Log})
     */
    public static void setLogLevel(String level) {
        // Locale.ROOT makes "info" match in every default locale. A null level throws
        // NullPointerException. An unknown name throws and leaves the previous level in place.
        switch (level.toUpperCase(java.util.Locale.ROOT)) {
            case "VERBOSE":
                sLogLevel = android.util.Log.VERBOSE;
                break;
            case "DEBUG":
                sLogLevel = android.util.Log.DEBUG;
                break;
            case "INFO":
                sLogLevel = android.util.Log.INFO;
                break;
            case "WARN":
                sLogLevel = android.util.Log.WARN;
                break;
            case "ERROR":
                sLogLevel = android.util.Log.ERROR;
                break;
            default:
                throw new IllegalArgumentException("Unknown log level " + level);
        }
    }

    public static void setDeobfuscateMode(boolean deobfuscateMode) {
        sDeobfuscateMode = deobfuscateMode;
    }

    /**
     * The index must not be null, because Log reads its offset for every message it writes.
     */
    public static void setStackTraceElementIndex(StackTraceElementIndex index) {
        sStackTraceElementIndex = index;
    }

    static int getLogLevel() {
        return sLogLevel;
    }

    static boolean isDeobfuscateMode() {
        return sDeobfuscateMode;
    }

    static StackTraceElementIndex getStackTraceElementIndex() {
        return sStackTraceElementIndex;
    }
}
