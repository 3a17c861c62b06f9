/*
 * An empty static hook; calling it has no effect.
 */
package u2;

/** Runs before an AudioTrack is built; the app has nothing to do there. */
public class AudioTrackBuildHook {
    public static void beforeBuild() {
    }
}
