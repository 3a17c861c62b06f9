/*
 * Plays one ringtone at a time, from a raw resource or from a file in the app's private storage,
 * at a volume derived from a percentage. Each play call releases the previous PlaybackTrack before
 * building and starting a new one. The inner track reads the outer context, volume and listener
 * list. On Android O and later, with a non-zero fadeMillis, a track fades in through a
 * VolumeShaper and can fade out before a delayed Handler callback frees its player.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;

import com.medio.catchexception.CatchException;

import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

public class RingtonePlayer {
    private static final String TAG = AudioPlayer.class.getSimpleName();
    private Context context = null;
    private PlaybackTrack track = null;
    /**
     * Linear gain for both channels, with 1.0 as full scale. The play methods write it before a
     * track is built, and the track reads it when it creates and starts its player.
     */
    private float volume = 1.0F;
    private int duration = 0;
    /**
     * Raw list of PlaybackListener objects, each told when a track's player reaches its end.
     */
    private List listeners = new ArrayList();

    /**
     * Owns one MediaPlayer and its optional fade shaper. playing records whether start found a
     * player, not whether sound is audible.
     */
    class PlaybackTrack {
        private MediaPlayer mediaPlayer;
        private boolean playing = false;
        private VolumeShaper fadeShaper = null;

        /**
         * On Android N and later, tries a player tagged as media music with its own session id. If
         * that is unavailable, throws, or yields null, it falls back to the plain create call,
         * which can itself return null when the resource cannot be loaded.
         */
        private MediaPlayer createPlayer(Context context, int resId) {
            MediaPlayer result = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int sessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
                if (sessionId != -1) {
                    AudioAttributes attrs = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
                    try {
                        result = MediaPlayer.create(context, resId, attrs, sessionId);
                    } catch (Exception e) {
                        CatchException.logException(e);
                    }
                }
            }
            if (result == null) {
                result = MediaPlayer.create(context, resId);
            }
            return result;
        }

        /**
         * Returns a player with no data source yet; the caller must set one and call prepare.
         */
        public MediaPlayer createEmptyPlayer(Context context) {
            MediaPlayer result = new MediaPlayer();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                int sessionId = ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).generateAudioSessionId();
                if (sessionId != -1) {
                    result.setAudioAttributes(new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build());
                    result.setAudioSessionId(sessionId);
                    return result;
                }
            }
            // The music stream is the pre-attributes equivalent. It is also used on 24+ when no
            // session id could be generated.
            result.setAudioStreamType(AudioManager.STREAM_MUSIC);
            return result;
        }

        public boolean isActive() {
            return playing;
        }

        public void start() {
            if (mediaPlayer != null && !mediaPlayer.isPlaying()) {
                mediaPlayer.setVolume(volume, volume);
                mediaPlayer.start();
                if (fadeShaper != null) {
                    fadeShaper.apply(VolumeShaper.Operation.PLAY);
                }
            }
            // This is true even when the player was already playing. Only a missing player yields
            // false, which the play methods pass back to their callers.
            playing = mediaPlayer != null;
        }

        public void release(final boolean immediately) {
            if (mediaPlayer != null) {
                // Held in a final local because the field is cleared below, before the delayed
                // release runs.
                final MediaPlayer finishing = mediaPlayer;
                // Before O there is no shaper to wait for, so the player is freed at once, just as
                // it is when immediate release is requested.
                if (immediately || Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    if (mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                    }
                    mediaPlayer.reset();
                    mediaPlayer.release();
                } else {
                    // Detaching the chained player and the completion callback keeps the fading
                    // player from notifying listeners while it winds down.
                    mediaPlayer.setNextMediaPlayer(null);
                    mediaPlayer.setOnCompletionListener(null);
                    if (fadeShaper != null) {
                        fadeShaper.apply(VolumeShaper.Operation.REVERSE);
                    }
                    // release only after the fade-out has finished
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            if (finishing != null) {
                                if (finishing.isPlaying()) {
                                    finishing.stop();
                                }
                                finishing.reset();
                                finishing.release();
                            }
                        }
                    }, AudioPlayer.fadeMillis);
                }
                // The reference is dropped at once, so a new track can start while the old player
                // is still fading.
                mediaPlayer = null;
                fadeShaper = null;
            }
        }

        /**
         * Stops playback but keeps the player, so release is still needed to free it.
         */
        public void stop(boolean immediately) {
            if (fadeShaper != null) {
                fadeShaper.apply(VolumeShaper.Operation.REVERSE);
            }
            if (mediaPlayer != null) {
                mediaPlayer.stop();
            }
            playing = false;
        }

        /**
         * A resId above 0 plays a raw resource. Otherwise fileName is opened from the app's
         * private files; on any failure the stream is closed and the track keeps no player.
         */
        public PlaybackTrack(int resId, String fileName, boolean shouldLoop) {
            FileInputStream stream = null;
            this.fadeShaper = null;
            // A positive resId selects the raw resource; playFile passes 0 to take the file
            // branch.
            if (resId > 0) {
                this.mediaPlayer = this.createPlayer(context, resId);
            }
            else {
                try {
                    stream = context.openFileInput(fileName);
                    this.mediaPlayer = this.createEmptyPlayer(context);
                    this.mediaPlayer.setDataSource(stream.getFD());
                    this.mediaPlayer.prepare();
                    // The descriptor can be closed here because setDataSource(FileDescriptor)
                    // leaves closing it to the caller.
                    stream.close();
                } catch (Exception e) {
                    // A player created before the failure is released, so the track is left
                    // without a half-built instance.
                    if (this.mediaPlayer != null) {
                        this.mediaPlayer.release();
                        this.mediaPlayer = null;
                    }
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (Exception e1) {
                            e1.printStackTrace();
                        }
                    }
                }
            }

            if (this.mediaPlayer != null) {
                this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    public void onCompletion(MediaPlayer mp) {
                        // A looping player never reports completion, so listeners hear only from
                        // non-looping tracks.
                        for (Object listener : RingtonePlayer.this.listeners) {
                            ((PlaybackListener) listener).onPlaybackComplete();
                        }
                    }
                });

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AudioPlayer.fadeMillis > 0) {
                    // linear fade-in over the configured fade time
                    VolumeShaper.Configuration cfgShaper = (new VolumeShaper.Configuration.Builder()).setDuration(AudioPlayer.fadeMillis).setCurve(new float[]{0.0F, 1.0F}, new float[]{0.0F, 1.0F}).setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR).build();
                    this.fadeShaper = this.mediaPlayer.createVolumeShaper(cfgShaper);
                }

                this.mediaPlayer.setVolume(volume, volume);
                this.mediaPlayer.setLooping(shouldLoop);
            }
        }
    }

    /**
     * Returns false when the resource yields no player. The old track is released without the
     * immediate flag, so on O and later it can overlap the new one for up to fadeMillis.
     */
    public synchronized boolean playResource(int volumePercent, int resId, boolean loop) {
        this.duration = AudioPlayer.durationOfResource(this.context, resId);
        this.stopPlayer(false);

        // Must come before the track is built, because its constructor and start read this field.
        this.volume = AudioPlayer.toVolumeCurve(volumePercent);
        this.track = new PlaybackTrack(resId, null, loop);
        this.track.start();
        return this.track.isActive();
    }

    /**
     * fileName must be a plain file name inside the app's files directory, since openFileInput
     * rejects path separators.
     */
    public synchronized boolean playFile(int volumePercent, String fileName, boolean loop) {
        this.duration = AudioPlayer.durationOfFile(this.context, fileName);
        this.stopPlayer(false);

        this.volume = AudioPlayer.toVolumeCurve(volumePercent);
        this.track = new PlaybackTrack(0, fileName, loop);
        this.track.start();
        return this.track.isActive();
    }

    /**
     * With immediate true the player is freed at once. With false, on O and later, it fades out
     * first.
     */
    public void stopPlayer(boolean immediate) {
        if (this.track != null) {
            this.track.release(immediate);
        }

        this.track = null;
    }

    public void addListener(PlaybackListener cb) {
        this.listeners.add(cb);
    }

    public boolean isPlaying() {
        return this.track != null ? this.track.isActive() : false;
    }

    public void fadeOut() {
        if (this.track != null) {
            // Passes true only when fading is disabled. The track is stopped but kept, so
            // isPlaying turns false while stopPlayer is still needed to free the player.
            this.track.stop(AudioPlayer.fadeMillis == 0);
        }
    }

    public RingtonePlayer(Context context) {
        this.context = context;
    }
}
