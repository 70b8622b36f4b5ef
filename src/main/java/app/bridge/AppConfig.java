/*
 * Keeps process-wide settings in static fields reached through static getters and setters, so all
 * callers share one copy; enabled starts true while the counts and the timestamp start at zero.
 */
package app.bridge;

import kotlin.text.Regex;

/** 应用配置 */
public final class AppConfig {
    private static boolean enabled = true;
    private static int maxCount;
    private static int retryCount;
    private static long lastUpdate;

    /**
     * Matches a "hash" key, with or without one space after the colon, and captures its quoted
     * 40-character lowercase letter-or-digit value as group 1.
     */
    private static final Regex hashPattern = new Regex("\"hash\": ?\"([a-z0-9]{40})\"");
    /**
     * Zero-pads an integer to at least six digits, e.g. 42 becomes 000042.
     */
    private static final String fileNameFormat = "%06d";

    public static final int getMaxCount() {
        return maxCount;
    }

    public static final void setMaxCount(int value) {
        maxCount = value;
    }

    public static final int getRetryCount() {
        return retryCount;
    }

    public static final void setRetryCount(int value) {
        retryCount = value;
    }

    public static final boolean isEnabled() {
        return enabled;
    }

    public static final void setEnabled(boolean value) {
        enabled = value;
    }

    public static final long getLastUpdate() {
        return lastUpdate;
    }

    public static final void setLastUpdate(long value) {
        lastUpdate = value;
    }

    public static final Regex getHashPattern() {
        return hashPattern;
    }

    public static final String getFileNameFormat() {
        return fileNameFormat;
    }
}
