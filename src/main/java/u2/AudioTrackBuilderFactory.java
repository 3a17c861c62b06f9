/*
 * Returns a new AudioTrack.Builder on each call, so no builder state carries over.
 */
package u2;

import android.media.AudioTrack;

/** Makes the builder VorbisPlayer builds its tracks with. */
public class AudioTrackBuilderFactory {
    public static AudioTrack.Builder newBuilder() {
        return new AudioTrack.Builder();
    }
}
