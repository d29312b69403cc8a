package id.elvanor.play;

/**
 * Where playback starts, in ms.
 */
final class ResumePosition {
    // A saved position this close to the end starts the episode over.
    private static final long NEAR_END_MS = 5000;

    private ResumePosition() {}

    static long choose(long savedMs, long durationMs, Double requestedSeconds) {
        if (requestedSeconds != null && Double.isFinite(requestedSeconds) && requestedSeconds >= 0) {
            return Math.round(requestedSeconds * 1000);
        }
        if (savedMs <= 0 || durationMs > 0 && savedMs >= durationMs - NEAR_END_MS) return 0;
        return savedMs;
    }
}
