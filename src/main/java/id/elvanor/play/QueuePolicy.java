package id.elvanor.play;

import androidx.media3.common.Player;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * Queue rules: duplicate keys, which requested items are added, and repeat modes.
 */
final class QueuePolicy {
    private QueuePolicy() {}

    static String key(String workId, String episodeId, String assetId) {
        return workId + ":" + episodeId + ":" + assetId;
    }

    // Indexes of requested items that are neither queued already nor repeated earlier in the request.
    static List<Integer> additions(List<String> currentKeys, List<String> requestedKeys) {
        HashSet<String> seen = new HashSet<>(currentKeys);
        List<Integer> indexes = new ArrayList<>();
        for (int index = 0; index < requestedKeys.size(); index++) {
            if (seen.add(requestedKeys.get(index))) indexes.add(index);
        }
        return indexes;
    }

    static int repeat(String mode) {
        switch (mode) {
            case "off": return Player.REPEAT_MODE_OFF;
            case "one": return Player.REPEAT_MODE_ONE;
            case "all": return Player.REPEAT_MODE_ALL;
            default: throw new IllegalArgumentException("Mode ulang tidak valid.");
        }
    }
}
