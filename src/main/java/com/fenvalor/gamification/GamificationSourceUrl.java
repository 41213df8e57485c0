/*
 * Null-safe trimming of a source URL; hasValue is true only when the trimmed text is non-empty.
 */
package com.fenvalor.gamification;

public final class GamificationSourceUrl {
    private GamificationSourceUrl() {}

    public static String normalize(String sourceUrl) {
        return sourceUrl == null ? "" : sourceUrl.trim();
    }

    public static boolean hasValue(String sourceUrl) {
        return !normalize(sourceUrl).isEmpty();
    }
}
