package com.cydafen.ChristmasRingtones;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import com.medio.catchexception.CatchException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Wraps either a RingtonePlayer or a VorbisPlayer, depending on the constructor flag; the other
 * one stays null.
 */
public class AudioPlayer
{
    /**
     * Computes a percentage up to 100% as a curve which feels closer to the way human hearing works
     * @param percent the desired percentage (0 - 100)
     * @return an amplitude level for the given percentage
     */
    public static float toVolumeCurve(float percent) {
        // Worked values: 0 gives 0, 50 gives 1 - ln50/ln100 ≈ 0.150, and 90 gives 1 - ln10/ln100 =
        // 0.5. At 100, ln(0) is -infinity, so the result is +infinity before clamping.
        if(percent < 0f) { percent = 0f; }
        else
        if(percent > 100f) { percent = 100f; }
        // this is a logarithmic curve from 0 to 1 for percentages 0 to 100:
        float volume = 1f - (float)Math.log(100f-percent) / (float)Math.log(100);
        // This clamp turns the +infinity from 100% into 1.
        if(volume < 0f) { volume = 0f; } else if(volume > 1f) { volume = 1f; }
        return volume;
    }

    // Fade duration in milliseconds for starting and stopping Vorbis playback; 0 disables fading.
    public static        int          fadeMillis;
    private VorbisPlayer vorbisPlayer           = null;
    private RingtonePlayer mediaPlayer             = null;
    private Context      context;

    /**
     * The plain name is looked up in "raw" first, then as "package:raw/name". Returns 0 and logs
     * if neither lookup finds it.
     */
    private int resourceIdFor(final String what) {
        int rid = this.context.getResources().getIdentifier(what, "raw", this.context.getPackageName());
        if(rid == 0) {
            rid = this.context.getResources().getIdentifier(this.context.getPackageName() + ":raw/" + what, null, null);
        }
        if(rid == 0) {
            CatchException.log(String.format("AudioPlayer getIndentifier() name=%s", what));
        }
        return rid;
    }

    /**
     * This returns an actual wall time duration for the supplied resource ID {@code rid}
     * @param context the application context
     * @param rid     the R.raw.whatever resource ID
     * @return the duration in milliseconds or 0 if can't be found or it's a bad format
     */
    public static int durationOfResource(Context context, int rid)
    {
        // Any failure leaves 0.
        int dur = 0;
        String          value = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            Uri uri = resourceUri(context.getApplicationContext(), rid);
            mmr.setDataSource(context.getApplicationContext(), uri);
            value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            if(value != null) { dur = Integer.parseInt(value); }
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                mmr.release();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return dur;
    }

    /**
     * Tries openFileInput, then a FileInputStream on the same name under getFilesDir(). Missing
     * metadata gives 0, but a non-numeric value throws from parseInt, which is outside the try.
     */
    public static int durationOfFile(Context context, String filename)
    {
        FileInputStream         fis     = null;
        String                  value   = null;

        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            fis = context.openFileInput(filename);
            mmr.setDataSource(fis.getFD());
            value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            fis.close();
        }
        catch(Exception e) {
            // The first stream is closed before the second attempt replaces it.
            try {
                if(fis != null) { fis.close(); }
            }
            catch(IOException e1) {
                e1.printStackTrace();
            }
            try {
                File file = new File(context.getFilesDir(), filename);
                fis = new FileInputStream(file);
                mmr.setDataSource(fis.getFD());
                value = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                fis.close();
            }
            catch(Exception e2) {
                e2.printStackTrace();
                if(fis != null) {
                    try {
                        fis.close();
                    }
                    catch(Exception e3) {
                        e3.printStackTrace();
                    }
                }
            }
        }
        finally {
            try {
                mmr.release();
            }
            catch(IOException e) {
                e.printStackTrace();
            }
        }
        return (value != null) ? Integer.parseInt(value) : 0;
    }

    private static Uri resourceUri(Context context, int resource_id) {
        Resources resources = context.getResources();
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_ANDROID_RESOURCE)
                .authority(context.getPackageName())
                .appendPath(resources.getResourceTypeName(resource_id))
                .appendPath(String.format("%s:%s", resources.getResourcePackageName(resource_id), resources.getResourceEntryName(resource_id)))
                .build();
    }

    /**
     * Stops without fading and drops both players, so later play and stop calls do nothing.
     */
    public void release() {
        if (this.mediaPlayer != null) {
            this.mediaPlayer.stopPlayer(true);
            this.mediaPlayer = null;
        }
        if(this.vorbisPlayer != null) {
            this.vorbisPlayer.stop(true);
            this.vorbisPlayer = null;
        }
    }

    /**
     * Plays a raw resource at the given volume if the player is idle.
     * @param vol   the volume as a percentage (1-100%)
     * @param rid   the resource ID (R.raw....)
     * @param loop  flag whether to loop it
     */
    public void playResource(final int vol, final int rid, final boolean loop) {
        // A player that is already playing ignores the request; nothing is queued.
        if(this.vorbisPlayer != null && !this.vorbisPlayer.isPlaying()) {
            vorbisPlayer.playResource(vol, rid, loop);
        }
        if(this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.playResource(vol, rid, loop);
        }
    }

    public void playFile(final int vol, final String filename, final boolean loop) {
        if(this.vorbisPlayer != null && !this.vorbisPlayer.isPlaying()) {
            this.vorbisPlayer.playFile(vol, filename, loop);
        }
        if(this.mediaPlayer != null && !this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.playFile(vol, filename, loop);
        }
    }

    public void playFileAtFullVolume(String filename, boolean loop) {
        playFile(100, filename, loop);
    }

    public void playResourceByName(final String name, final boolean loop) {
        playResource(100, resourceIdFor(name), loop);
    }

    public void addListener(PlaybackListener listener) {
        if(this.mediaPlayer != null) {
            this.mediaPlayer.addListener(listener);
        }
        if(this.vorbisPlayer != null) {
            this.vorbisPlayer.addListener(listener);
        }
    }

    /**
     * Only a playing player is faded.
     */
    public void stopAll() {
        if(this.vorbisPlayer != null) {
            if (this.vorbisPlayer.isPlaying()) {
                this.vorbisPlayer.fadeOut();
            }
        }
        if(this.mediaPlayer != null) {
            if(this.mediaPlayer.isPlaying()) {
                this.mediaPlayer.fadeOut();
            }
        }
    }

    /*  Construction */
    public AudioPlayer(Context context, boolean vorbis) {
        this.context = context;
        // vorbis false selects RingtonePlayer; true selects VorbisPlayer. If that
        // constructor throws, both stay null and every call does nothing.
        if(!vorbis) {
            this.mediaPlayer = new RingtonePlayer(this.context);
        }
        else {
            try {
                this.vorbisPlayer = new VorbisPlayer(this.context);
            }
            catch(Exception e)
            {
                CatchException.logException(e);
            }
        }
    }
}
