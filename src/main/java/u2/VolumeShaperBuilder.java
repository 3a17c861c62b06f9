/*
 * Each call returns a new VolumeShaper.Configuration.Builder, so configurations share no builder
 * state.
 */
package u2;

import android.media.VolumeShaper;

/** Makes the builder for VorbisPlayer's fade-in configuration. */
public class VolumeShaperBuilder {
    public static VolumeShaper.Configuration.Builder newBuilder() {
        return new VolumeShaper.Configuration.Builder();
    }
}
