package com.hw.sdkbundle.amber;

/**
 * Judges an attempt that got no closing callback by how long the Unity activity has been clean:
 * resumed, focused and with no foreign activity in front. An ad on screen takes one of those away,
 * so a long enough clean period means that no ad is showing.
 */
final class AmberEvidencePolicy {

    /**
     * Marks the evidence as not clean; isCleanFor checks for it first, so no elapsed time is ever
     * taken from it.
     */
    private static final long NOT_CLEAN = Long.MAX_VALUE;

    private AmberEvidencePolicy() {
    }

    /**
     * Follows the Unity activity's evidence; the bridge calls it under its LOCK.
     */
    static final class Tracker {
        private long cleanSince = NOT_CLEAN;
        private long lastDisturbAt;

        /**
         * The clean period starts when the evidence turns clean and ends when it stops being clean.
         */
        void update(long now, boolean clean, boolean disturbed) {
            if (disturbed) {
                lastDisturbAt = now;
            }
            if (!clean) {
                cleanSince = NOT_CLEAN;
            } else if (cleanSince == NOT_CLEAN) {
                cleanSince = now;
            }
        }

        /**
         * Long.MAX_VALUE while the evidence is not clean.
         */
        long getCleanSince() {
            return cleanSince;
        }

        /**
         * Zero until the first disturbance.
         */
        long getLastDisturbAt() {
            return lastDisturbAt;
        }
    }

    /**
     * Example: dispatch at 5000, clean since 4000, window 1000 gives ABANDONED_UNCONFIRMED from
     * 6000 on.
     */
    static String classifyDispatched(long now, long since, long cleanSince,
            long forceAbandonAfterMillis) {
        return isCleanFor(now, since, cleanSince, forceAbandonAfterMillis)
                ? "ABANDONED_UNCONFIRMED" : "DISPATCHED";
    }

    static boolean isDisplayGone(long now, long displayedAt, long cleanSince,
            long forceAbandonAfterMillis) {
        return isCleanFor(now, displayedAt, cleanSince, forceAbandonAfterMillis);
    }

    static String describeSinceDispatch(long since, long lastDisturbAt) {
        // Strictly later: a disturbance at the dispatch time itself counts as before the dispatch.
        return lastDisturbAt > since ? "clean_after_disturbance_since_dispatch"
                : "clean_without_disturbance_since_dispatch";
    }

    /**
     * The clean period counts only from the later of the event and the start of the clean period.
     */
    private static boolean isCleanFor(long now, long since, long cleanSince, long windowMillis) {
        // Example: since 5000, clean since 5200, window 1000: true from 6200 on, and never while
        // not clean.
        return cleanSince != NOT_CLEAN && now - Math.max(since, cleanSince) >= windowMillis;
    }
}
