/*
 * Plays Ogg Vorbis from a raw resource or an app-private file. Each playResource or playFile call
 * stops the current PlaybackTask and starts a new one, whose background thread builds a StreamFeed
 * and runs VorbisDecoder.startDecoding on it. The decoder calls back into the feed: start creates
 * the AudioTrack, readVorbisData pulls compressed bytes and writePCMData pushes decoded samples.
 * The caller and decoding threads share the looping and active flags and VorbisPlayer's
 * restartRequested. Clearing looping makes the feed stop reading and writing, and active decides
 * whether listeners are told when the thread ends.
 */
package com.cydafen.ChristmasRingtones;

import android.app.Activity;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.VolumeShaper;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import com.medio.catchexception.CatchException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xiph.vorbis.decoder.DecodeFeed;
import org.xiph.vorbis.decoder.DecodeStreamInfo;
import org.xiph.vorbis.decoder.VorbisDecoder;

import u2.AudioTrackBuildHook;
import u2.AudioTrackBuilderFactory;
import u2.VolumeShaperBuilder;

/**
 * Plays Ogg Vorbis audio from a raw resource or a private file through an {@link AudioTrack}.
 */
class VorbisPlayer
{
    /**
     * Private class to play Vorbis based audio.
     */
    private class PlaybackTask
    {
        /**
         * Set by startDecoding and cleared by stopPlayback or when the thread finishes. It is
         * volatile because both the caller's thread and the decoding thread read it.
         */
        private volatile boolean       active       = false;
        /**
         * Keeps the decoding thread and feed running, and is set true even for a single play. The
         * outer loop clears it after one pass when loop is false, and stopPlayback clears it to
         * stop.
         */
        private volatile boolean       looping      = false;
        private AudioTrack             track        = null;  // AudioTrack plays PCM data
        /**
         * Fade-in shaper from StreamFeed.start, set only on API 26+ with a positive fadeMillis.
         * stopPlayback reverses it to fade out.
         */
        private VolumeShaper           volumeShaper = null;
        /**
         * Milliseconds per 16-bit sample written, counting both channels in stereo. For 44100 Hz
         * stereo it is (1/44100)/2*1000, about 0.01134.
         */
        private float                  msPerSample  = 0f;
        /**
         * Milliseconds of audio written in the current pass; at that rate 88200 samples give 1000.
         */
        private Integer                playedMillis = 0;

        /**
         * Class to handle the Vorbois stream digested by VorbisDecoder to back to Java
         */
        private class StreamFeed implements DecodeFeed
        {
            /**
             * Compressed source, opened by a constructor and closed and set to null by stop.
             */
            private InputStream stream;
            private int         bufferSize = 32768;
            /**
             * Sum of the sizes written by this feed. A new feed is made each pass, so playedMillis
             * starts again from zero when the audio loops.
             */
            private long        framesWritten = 0;

            /**
             * Used before API 26 and as a fallback: the deprecated constructor with the music
             * stream type, 16-bit PCM and streaming mode. channelCount is a CHANNEL_OUT mask.
             */
            private AudioTrack createLegacyTrack(DecodeStreamInfo info, int channelCount,
                                                 int bufferSize) {
                return new AudioTrack(AudioManager.STREAM_MUSIC,
                        (int) info.getSampleRate(), channelCount, AudioFormat.ENCODING_PCM_16BIT,
                        bufferSize, AudioTrack.MODE_STREAM);
            }

            /**
             * On API 26+ it builds the track with media usage and music content attributes, and
             * falls back to the legacy constructor if the builder throws
             * UnsupportedOperationException. The result may still be uninitialized, which start
             * checks.
             */
            private AudioTrack createTrack(DecodeStreamInfo info, int channelCount, int bufferSize) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    AudioAttributes attributes = new AudioAttributes.Builder()
                            .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                            .setUsage(AudioAttributes.USAGE_MEDIA)
                            .build();
                    AudioFormat format = new AudioFormat.Builder()
                            .setChannelMask(channelCount)
                            .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                            .setSampleRate((int)info.getSampleRate())
                            .build();
                    try {
                        AudioTrackBuildHook.beforeBuild();
                        return AudioTrackBuilderFactory.newBuilder()
                                .setAudioFormat(format)
                                .setBufferSizeInBytes(bufferSize)
                                .setAudioAttributes(attributes)
                                .setTransferMode(AudioTrack.MODE_STREAM)
                                .build();
                    }
                    catch(UnsupportedOperationException e) {
                        return createLegacyTrack(info, channelCount, bufferSize);
                    }
                }
                return createLegacyTrack(info, channelCount, bufferSize);
            }

            /**
             * Instantiate an object to handle the extracted PCM data stream.
             * @param  rid      resource ID of the compress audio file.
             */
            private StreamFeed(final int rid) {
                stream = VorbisPlayer.this.openRawStream(rid);
                // A null stream becomes an IllegalArgumentException, which the decoding thread
                // catches to end playback.
                if (stream == null) {
                    throw new IllegalArgumentException("Stream to decode must not be null.");
                }
            }

            /**
             * Instantiate an audio feed for the file instead of a raw resource.
             * @param  fileName as the audio file.
             */
            private StreamFeed(final String fileName) {
                String err = "";
                try {
                    // Context.openFileInput reads from the app's private files directory, so
                    // fileName must be a plain name without path separators.
                    stream = context.openFileInput(fileName);
                }
                catch(FileNotFoundException | SecurityException e) {
                    e.printStackTrace();
                    err = e.getMessage();
                }
                catch(Exception e) {
                    e.printStackTrace();
                    err = e.getMessage();
                }
                // Any open failure leaves stream null, so the file name is logged and the caught
                // message goes into the thrown exception.
                if(stream == null) {
                    CatchException.log(fileName);
                    throw new IllegalArgumentException("Stream to decode must not be null (" + err + ").");
                }
            }

            @Override
            public void start(final DecodeStreamInfo info) {
                // Only mono or stereo with a positive sample rate is accepted; anything else
                // throws from inside the decoder call.
                if(info.getChannels() != 1 && info.getChannels() != 2) {
                    throw new IllegalArgumentException("Channels can only be one or two");
                }
                else if(info.getSampleRate() <= 0) {
                    throw new IllegalArgumentException("Invalid sample rate, must be above 0");
                }
                // Linear fade-in from silence to full volume over fadeMillis. It is null on older
                // APIs or when fadeMillis is 0, so no shaper is made.
                final VolumeShaper.Configuration config;
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AudioPlayer.fadeMillis > 0) {
                    config = VolumeShaperBuilder.newBuilder()
                            .setDuration(AudioPlayer.fadeMillis)
                            .setCurve(new float[] { 0f, 1f }, new float[] { 0f, 1f })
                            .setInterpolatorType(VolumeShaper.Configuration.INTERPOLATOR_TYPE_LINEAR)
                            .build();
                }
                else {
                    config = null;
                }
                // A track left from an earlier pass is reused, so volume and fade-in are applied
                // only on the first pass.
                if(PlaybackTask.this.track == null) {
                    final int channelCount = info.getChannels() == 1 ? AudioFormat.CHANNEL_OUT_MONO
                                                                     : AudioFormat.CHANNEL_OUT_STEREO;
                    this.bufferSize = AudioTrack.getMinBufferSize((int)info.getSampleRate(), channelCount,
                                                          AudioFormat.ENCODING_PCM_16BIT);
                    // Four times the minimum buffer, or 16384 bytes when the minimum can't be
                    // computed; a minimum of 3528 gives 14112.
                    this.bufferSize = (this.bufferSize == AudioTrack.ERROR || this.bufferSize == AudioTrack.ERROR_BAD_VALUE)
                                      ? 16384 : this.bufferSize * 4;

                    // Retry creating the AudioTrack, waiting 25ms after each failed attempt:
                    int     waitNTimes  = 10;   // number of retries after the first attempt
                    // The do-while makes the first attempt plus up to ten retries. waitNTimes goes
                    // from 10 down to -1, which gives 11 tries and up to 275 ms of sleeping before
                    // giving up with track still null.
                    do {
                        PlaybackTask.this.track = createTrack(info, channelCount, bufferSize);
                        if(PlaybackTask.this.track == null || PlaybackTask.this.track.getState() != AudioTrack.STATE_INITIALIZED) {
                            if(PlaybackTask.this.track != null) {
                                // An uninitialized track still holds native resources, so it is
                                // released before the next try.
                                PlaybackTask.this.track.release();
                            }
                            PlaybackTask.this.track = null;
                            try {
                                Thread.sleep(25);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        else {
                            // Set initial volume
                            applyVolume(VorbisPlayer.this.volume);
                            PlaybackTask.this.msPerSample = (1f / info.getSampleRate()) / ((channelCount == AudioFormat.CHANNEL_OUT_MONO) ? 1 : 2) * 1000f;
                            if(config != null) {
                                // The shaper is started before track.play so the first samples
                                // already play at the curve's zero volume.
                                PlaybackTask.this.volumeShaper = PlaybackTask.this.track.createVolumeShaper(config);
                                PlaybackTask.this.volumeShaper.apply(VolumeShaper.Operation.PLAY);
                            }
                            PlaybackTask.this.track.play();
                            break;  // success
                        }
                        waitNTimes--;
                    }
                    while (PlaybackTask.this.track == null && waitNTimes >= 0);

                    // VERY BAD - if START fails we will silently not play anything at all.
                }
            }

            @Override
            public void writePCMData(final short[] pcm, final int size)
            {
                // Samples are dropped once looping is cleared or a restart is pending.
                // AudioTrack.write in streaming mode blocks until the data fits, which paces
                // decoding to playback speed.
                if (PlaybackTask.this.looping && !restartRequested && pcm != null && size > 0) {
                    try {
                        if(PlaybackTask.this.track != null) {
                            PlaybackTask.this.track.write(pcm, 0, size);
                            framesWritten += size;
                            synchronized (PlaybackTask.this.playedMillis) {
                                PlaybackTask.this.playedMillis = (int) (PlaybackTask.this.msPerSample * framesWritten);
                            }
                        }
                    }
                    catch(Exception e) {
                        // This calls StreamFeed.stop. Closing the source makes the next
                        // readVorbisData return 0, so the decoder winds down.
                        stop();
                    }
                }
            }

            @Override
            public int readVorbisData(final byte[] buffer, final int amountRequested) {
                int amountRead = 0;
                // Returning 0 tells the decoder there is no more data. It means the same for a
                // stop, a pending restart, a read error and end of stream, with -1 from read
                // mapped to 0.
                if (!PlaybackTask.this.looping || restartRequested) {
                    return amountRead;
                }
                try {
                    amountRead = (this.stream != null) ? this.stream.read(buffer, 0, amountRequested)
                                                       : -1;
                }
                catch(final IOException e) {
                    Log.e(TAG, "Failed to read vorbis data from file.  Aborting.", e);
                    return 0;
                }
                return amountRead == -1 ? 0 : amountRead;
            }

            @Override public void startReadingHeader(){}

            /**
             * Nulling the stream turns later calls into no-ops and makes readVorbisData return 0.
             */
            @Override
            public void stop()
            {
                if(this.stream != null) {
                    try {
                        this.stream.close();
                    }
                    catch(final IOException e) {
                        Log.e(TAG, "Failed to close file input stream", e);
                    }
                    this.stream = null;
                }
            }
        }

        /**
         * PlaybackTask constructor - whenever a sound is needed to be played up.
         * It consists the full init process with audio format, parameters, num
         * of channels, samplerate, etc., and pumps bits into audio buffer, and
         * manage the playback.
         * @param rid      resource ID
         * @param loop     flag to determine to repeat over again for BGM.
		 */
        public PlaybackTask(final int rid, final boolean loop) {
            startDecoding(rid, null, loop);
        }

        /**
         * {@code PlaybackTask} constructor to play from the file instead of a resource.
         * @param fileName the name of the audio file
         * @param loop     flag to determine to repeat over again for BGM.
         */
        public PlaybackTask(final String fileName, final boolean loop) {
            startDecoding(0, fileName, loop);
        }

        /**
         * The flags are set on the caller's thread before the worker starts. So isActive is true
         * as soon as the constructor returns, and applyVolume in start sees looping set.
         */
        private void startDecoding(final int rid, final String fileName, final boolean loop)
        {
            this.active = true;                         // task is now active
            this.looping = true;                        // allow looping if it needs to be played over
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Each pass opens the source again and decodes it to the end into the same
                    // track, so a looping sound restarts from the beginning.
                    while (VorbisPlayer.PlaybackTask.this.looping) {
                        // rid > 0 selects the raw resource; the file constructor passes 0 so the
                        // file name is used. A source that can't be opened ends the playback.
                        DecodeFeed feed;
                        try {
                            feed = (rid > 0 ? new VorbisPlayer.PlaybackTask.StreamFeed(rid) : new VorbisPlayer.PlaybackTask.StreamFeed(fileName));
                        } catch (IllegalArgumentException e) {
                            CatchException.logException(e);
                            VorbisPlayer.PlaybackTask.this.looping = false;
                            break;
                        }
                        VorbisDecoder.startDecoding(feed);
                        feed.stop();
                        // restart flush
                        if (VorbisPlayer.this.restartRequested) {
                            // A restart stops and flushes the track to drop buffered audio, waits
                            // 250 ms and plays again. If the track is in a bad state, it is
                            // released and nulled so the next pass builds a new one.
                            VorbisPlayer.this.restartRequested = false;
                            if (VorbisPlayer.PlaybackTask.this.track != null) {
                                try {
                                    VorbisPlayer.PlaybackTask.this.track.stop();
                                    VorbisPlayer.PlaybackTask.this.track.flush();
                                    try {
                                        Thread.sleep(250);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    VorbisPlayer.PlaybackTask.this.track.play();
                                } catch (final IllegalStateException e) {
                                    VorbisPlayer.PlaybackTask.this.track.release();
                                    VorbisPlayer.PlaybackTask.this.track = null;
                                }
                            }
                        }
                        if (!loop) {
                            VorbisPlayer.PlaybackTask.this.looping = false; // signal completion
                        }
                    }
                    // The field is nulled before release so applyVolume and writePCMData, which
                    // check it for null, stop using it.
                    if (VorbisPlayer.PlaybackTask.this.track != null) {
                        final AudioTrack old = VorbisPlayer.PlaybackTask.this.track;
                        VorbisPlayer.PlaybackTask.this.track = null;
                        old.release();
                    }
                    // Listeners fire only if active is still set, that is, when playback ran out
                    // by itself or its source could not be opened. stopPlayback clears active, so
                    // explicit stops do not notify.
                    // context must be an Activity, or the cast throws.
                    if (VorbisPlayer.PlaybackTask.this.active) {
                        VorbisPlayer.PlaybackTask.this.active = false;
                        // The raw list is cast here, and each registered listener gets its own
                        // UI-thread post.
                        for (PlaybackListener listener : (List<PlaybackListener>) listeners) {
                            ((Activity)context).runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    listener.onPlaybackComplete();
                                }
                            });
                        }
                    }
                }
            }).start();
        }

        public synchronized boolean isActive() {
            return VorbisPlayer.PlaybackTask.this.active;
        }

        /**
         * Takes a linear gain from 0 to 1, as made by toVolumeCurve. It does nothing when no track
         * exists yet or the task has stopped, and logs errors instead of throwing.
         */
        public synchronized void applyVolume(final float v) {
            try {
                if (VorbisPlayer.PlaybackTask.this.looping && VorbisPlayer.PlaybackTask.this.track != null) {
                    VorbisPlayer.PlaybackTask.this.track.setVolume(v);
                }
            }
            catch(Exception e) {
                CatchException.logException(e);
            }
        }

        /**
         * With abort false and a fade-in shaper present, it reverses the shaper to fade out and
         * clears looping only after fadeMillis, so decoding goes on while the volume falls;
         * otherwise looping is cleared at once. new Handler() needs a Looper on the calling
         * thread. active is cleared at once in both cases, so isPlaying turns false and listeners
         * don't fire.
         */
        public synchronized void stopPlayback(final boolean abort)
        {
            if(!abort && VorbisPlayer.PlaybackTask.this.track != null && this.volumeShaper != null) {
                this.volumeShaper.apply(VolumeShaper.Operation.REVERSE);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        PlaybackTask.this.looping = false;
                    }
                }, AudioPlayer.fadeMillis);
            }
            else {
                VorbisPlayer.PlaybackTask.this.looping = false;
            }
            VorbisPlayer.PlaybackTask.this.active = false;
        }
    }

    private static final String  TAG            = AudioPlayer.class.getSimpleName();
    private              boolean restartRequested = false;  // when set, the decoding thread flushes and restarts the track
    private PlaybackTask         track          = null;          // A PlaybackTask that handles each decoded raw audio stream
    /**
     * Linear gain from 0 to 1 applied to the next track created; playResource and playFile set it.
     */
    private float                volume         = 1.0f;

    /**
     * Length in milliseconds read from the source's metadata, or 0 when unknown.
     */
    private int duration = 0;

    private Context context;
    /**
     * Listeners stay registered across tasks; adding the same one twice notifies it twice.
     */
    private List    listeners = new ArrayList();

    private InputStream openRawStream(final int rid) {
        return this.context.getResources().openRawResource(rid);
    }

    /**
     * Reports the task's active flag, so it turns false as soon as a stop is asked for, even while
     * a fade-out can still be heard.
     */
    public boolean isPlaying() {
        if(track != null) {
            return track.isActive();
        }
        return false;
    }

    /**
     * Reads the duration, fades out or stops the old task, sets the gain and starts a new task.
     * The old task's thread ends by itself, so the two can overlap during a fade. vol 50 gives 1 -
     * ln 50 / ln 100, about 0.15. It always returns true.
     */
    public synchronized boolean playResource(final int vol, final int rid, final boolean loop)
    {
        this.duration = AudioPlayer.durationOfResource(context, rid);
        stop(false);
        this.volume = AudioPlayer.toVolumeCurve(vol);
        track = new PlaybackTask(rid, loop);
        return true;
    }

    public synchronized boolean playFile(final int vol, final String fileName, final boolean loop)
    {
        this.duration = AudioPlayer.durationOfFile(context, fileName);
        stop(false);
        this.volume = AudioPlayer.toVolumeCurve(vol);
        this.track = new PlaybackTask(fileName, loop);
        return true;
    }

    public void stop(boolean abort) {
        if(this.track != null) {
            track.stopPlayback(abort);
        }
    }

    public void addListener(PlaybackListener listener) {
        listeners.add(listener);
    }

    /**
     * Fades only when fadeMillis is positive and aborts when it is 0. Without a shaper,
     * stopPlayback stops at once anyway.
     */
    public void fadeOut() {
        if(this.track != null) {
            this.track.stopPlayback((AudioPlayer.fadeMillis == 0));
        }
    }

    public VorbisPlayer(Context context) {
        this.context = context;
    }
}
