/*
 * Robolectric tests of ImagesActivity fetching pictures and sounds from a CloudFrontServer the
 * test starts, and playing them. Two shadows make playback observable: PacedAudioTrack counts the
 * samples written to the track and sleeps for as long as they would take to play, and
 * CountedRetriever counts releases. Each test starts the server with serve(true) if it needs one,
 * opens the screen with start, moves pages with next, taps with click, and waits on background
 * work through waitFor; tearDown stops the server again.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioTrack;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import cloudfront.CloudFrontServer;
import mediastore.MediaStoreProvider;

import static android.os.Looper.getMainLooper;
import static com.cydafen.ChristmasRingtones.TestSupport.picture;
import static com.cydafen.ChristmasRingtones.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp", shadows = {DownloadAndPlayTest.PacedAudioTrack.class, DownloadAndPlayTest.CountedRetriever.class})
public class DownloadAndPlayTest {
    private CloudFrontServer server;
    private ImagesActivity activity;
    private RecyclerView gallery;

    @Implements(AudioTrack.class)
    public static class PacedAudioTrack extends ShadowAudioTrack {
        /**
         * Atomic and volatile because the playback thread writes these while the test thread reads
         * them.
         */
        static final AtomicInteger samples = new AtomicInteger();
        static volatile AudioTrack track;
        @RealObject
        AudioTrack real;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) throws InterruptedException {
            track = real;
            samples.addAndGet(size);
            Thread.sleep(size * 1000L / real.getSampleRate() / real.getChannelCount());
            return size;
        }
    }

    @Implements(MediaMetadataRetriever.class)
    public static class CountedRetriever extends ShadowMediaMetadataRetriever {
        static final AtomicInteger released = new AtomicInteger();

        @Implementation
        protected void release() {
            released.incrementAndGet();
        }
    }

    @Before
    public void setUp() {
        // Shadow statics may carry over between tests, so they start from zero here.
        CountedRetriever.released.set(0);
        PacedAudioTrack.samples.set(0);
        PacedAudioTrack.track = null;
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @After
    public void tearDown() {
        // Stopping the server after every test frees the fixed port for the next serve(true), and
        // leaves each test with no server unless it starts one.
        serve(false);
    }

    private void serve(boolean on) {
        try {
            if (on)
                server = CloudFrontServer.start(new File("src/test/resources/cloudfront"), 18443,
                        new File(System.getProperty("cloudfront.keystore")), "changeit".toCharArray());
            else if (server != null) {
                server.stop();
                server = null;
            }
        } catch (Exception e) {
            // Any failure to start or stop the server fails the test instead of leaving it half
            // set up.
            throw new AssertionError(e);
        }
    }

    private void start() {
        // No intent extras are given, so no ads take space; waitFor blocks until
        // TestSupport.pagesLoaded reports the gallery ready.
        activity = Robolectric.buildActivity(ImagesActivity.class).setup().get();
        gallery = activity.findViewById(R.id.gallery_list);
        waitFor(() -> TestSupport.pagesLoaded(gallery));
    }

    private View shown(int row) {
        RecyclerView pages = gallery.getChildAt(row).findViewById(R.id.horizontal_list);
        for (int i = 0; i < pages.getChildCount(); i++)
            if (pages.getChildAt(i).getLeft() == 0)
                return pages.getChildAt(i);
        throw new AssertionError("no page shown");
    }

    private boolean visible(int row, int id) {
        // The vumeter belongs to the row, not to a page, so it is looked up on the row view.
        View v = id == R.id.vumeter ? gallery.getChildAt(row).findViewById(id) : shown(row).findViewById(id);
        return v.getVisibility() == View.VISIBLE;
    }

    private void click(int row, int id) {
        shown(row).findViewById(id).performClick();
        shadowOf(getMainLooper()).idle();
    }

    private void next(int row) {
        gallery.getChildAt(row).findViewById(R.id.button_next).performClick();
        // Advances the main looper 400 ms so delayed work from the page change runs before the
        // next step.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
    }

    private String pictureOf(int row) {
        waitFor(() -> picture((ImageView) shown(row).findViewById(R.id.gallery_image)) != null);
        Bitmap shown = picture((ImageView) shown(row).findViewById(R.id.gallery_image)).getBitmap();
        Bitmap error = BitmapFactory.decodeStream(activity.getResources().openRawResource(R.drawable.error_loading_picture));
        // sameAs needs matching configs, so the error picture is copied to the shown bitmap's
        // config. Any other bitmap is named by its Robolectric description, which the tests match
        // against the downloaded file's path.
        return shown.sameAs(error.copy(shown.getConfig(), false)) ? "error" : shadowOf(shown).getDescription();
    }

    private void broadcastNetwork(NetworkInfo info) {
        // The active network is set first, so the activity sees the new state when the broadcast
        // arrives.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(getMainLooper()).idle();
    }

    private String errorText(int row) {
        TextView text = shown(row).findViewById(R.id.connection_error);
        // Null when the error text is hidden, so tests can assert that no error shows.
        return text.getVisibility() == View.VISIBLE ? text.getText().toString() : null;
    }

    private String toast() {
        return ShadowToast.getLatestToast() == null ? null : ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    private void waitPlaying(int row) {
        // Playing means the pause button shows and at least one sample has reached the track.
        waitFor(() -> visible(row, R.id.button_pause) && PacedAudioTrack.samples.get() > 0);
        assertTrue(visible(row, R.id.vumeter));
        assertFalse(visible(row, R.id.button_play));
    }

    private void waitStopped() {
        // Uses the track the shadow last wrote to, so it only works after a play.
        waitFor(() -> PacedAudioTrack.track.getPlayState() == AudioTrack.PLAYSTATE_STOPPED);
    }

    // Pictures: a later page shows its downloaded picture; a missing one the error picture and text.
    @Test
    public void laterPagesShowDownloadedOrErrorPicture() {
        serve(true);
        start();
        // Page 1 of row 0 has a picture on the server; page 1 of row 2 has none.
        next(0);
        assertTrue(pictureOf(0).endsWith("/files/xmas_bells_1.webp"));
        assertNull(errorText(0));
        next(2);
        assertEquals("error", pictureOf(2));
        assertEquals(activity.getString(R.string.fileNotFoundMessage), errorText(2));
    }

    // Play downloads the page's sound and plays it with the row marked; pause stops it.
    @Test
    public void playDownloadsSoundAndPauseStopsIt() {
        serve(true);
        start();
        next(0);
        click(0, R.id.button_play);
        waitPlaying(0);
        assertTrue(new File(activity.getFilesDir(), "xmas_bells_1.ogg").exists());
        // The one downloaded sound led to exactly one retriever release.
        assertEquals(1, CountedRetriever.released.get());
        click(0, R.id.button_pause);
        waitStopped();
        assertTrue(visible(0, R.id.button_play));
        assertFalse(visible(0, R.id.button_pause));
        // Pausing stopped the writes before 13230 samples reached the track.
        assertTrue(PacedAudioTrack.samples.get() < 13230);
    }

    // A server that sends no content length (chunked): pictures and sounds still download.
    @Test
    public void downloadsWithoutContentLength() {
        serve(true);
        // Set before start, so every picture and sound is sent without a content length.
        server.chunked = true;
        start();
        next(0);
        assertTrue(pictureOf(0).endsWith("/files/xmas_bells_1.webp"));
        click(0, R.id.button_play);
        waitPlaying(0);
        // The play button coming back proves the chunked sound was read through to its end.
        waitFor(() -> visible(0, R.id.button_play));
    }

    // A download cancelled by playing the built-in sound starts anew when its play is tapped again.
    @Test
    public void cancelledDownloadStartsAgain() {
        serve(true);
        start();
        // Clicked without idling, so row 0's download is still running when the built-in sound's
        // play, which cancels it, is tapped.
        shown(0).findViewById(R.id.button_play).performClick();
        click(3, R.id.button_play);
        // Once no AsyncTask pool thread is active, the cancelled download has ended before play is
        // tapped again.
        waitFor(() -> ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() == 0);
        click(0, R.id.button_play);
        waitPlaying(0);
        waitFor(() -> visible(0, R.id.button_play));
    }

    // A sound file that can't be opened: the Vorbis player reports the end of playback, and the
    // ringtone player stays free for the next sound.
    @Test
    public void unreadableSoundFreesPlayers() {
        start();
        AtomicBoolean ended = new AtomicBoolean();
        // true selects the Vorbis player; with the missing file the listener must still be called,
        // or waitFor would never return.
        AudioPlayer vorbis = new AudioPlayer(activity, true);
        vorbis.addListener(() -> ended.set(true));
        vorbis.playFileAtFullVolume("xmas_gone.ogg", false);
        waitFor(ended::get);
        List<MediaPlayer> made = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> made.add(player));
        // Every MediaPlayer source reports a 1000 ms duration and no preparation delay, so the
        // ringtone player can start at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        AudioPlayer ringtones = new AudioPlayer(activity, false);
        ringtones.playFileAtFullVolume("xmas_gone.ogg", false);
        ringtones.playResourceByName("xmas_chimes", false);
        // A single player over both calls, and it is playing, so the failed file left the player
        // free for the named resource.
        assertEquals(1, made.size());
        assertTrue(made.get(0).isPlaying());
    }

    // A sound that ends by itself clears its row after the whole sound reached the track.
    @Test
    public void soundEndingByItselfClearsRow() {
        serve(true);
        start();
        click(1, R.id.button_play);
        waitPlaying(1);
        waitFor(() -> visible(1, R.id.button_play));
        assertFalse(visible(1, R.id.button_pause));
        // Waiting for the play button and then checking the exact total shows the row cleared only
        // after every sample was written.
        assertEquals(17640, PacedAudioTrack.samples.get());
    }

    // The built-in row plays its raw sound without any download.
    @Test
    public void builtInRowPlaysWithoutDownload() {
        start();
        click(3, R.id.button_play);
        waitPlaying(3);
        // An empty files directory proves that nothing was downloaded.
        assertEquals(0, activity.getFilesDir().list().length);
        waitFor(() -> visible(3, R.id.button_play));
        assertEquals(22050, PacedAudioTrack.samples.get());
        // No toast appeared during the built-in play.
        assertNull(toast());
    }

    // Server down: connection error on pictures and play; network back: the pictures load again.
    @Test
    public void connectionErrorThenReconnectReloadsPictures() {
        start();
        next(0);
        // With no server, the later page shows the error picture and the internet error text.
        assertEquals("error", pictureOf(0));
        String noInternet = activity.getString(R.string.internet_connection_error);
        assertEquals(noInternet, errorText(0));
        click(0, R.id.button_play);
        waitFor(() -> toast() != null);
        assertEquals(noInternet, toast());
        assertFalse(visible(0, R.id.button_pause));
        serve(true);
        // A broadcast with no active network keeps the error, even though the server is up again.
        broadcastNetwork(null);
        assertEquals(noInternet, errorText(0));
        // A connected Wi-Fi network makes the activity reload, and the picture arrives.
        broadcastNetwork(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(pictureOf(0).endsWith("/files/xmas_bells_1.webp"));
        assertNull(errorText(0));
    }

    // A missing sound reports file-not-found and leaves no file; a downloaded sound plays offline.
    @Test
    public void missingSoundAndCachedSound() {
        serve(true);
        start();
        click(2, R.id.button_play);
        waitFor(() -> toast() != null);
        assertEquals(activity.getString(R.string.fileNotFoundMessage), toast());
        assertFalse(visible(2, R.id.button_pause));
        // No partial file is left behind for a sound the server does not have.
        assertFalse(new File(activity.getFilesDir(), "xmas_sleigh.ogg").exists());
        click(0, R.id.button_play);
        waitPlaying(0);
        waitFor(() -> visible(0, R.id.button_play));
        // The server is stopped, so the next play must come from the file the first play saved.
        serve(false);
        click(0, R.id.button_play);
        // The counter was not reset, so its rising past 17640 shows more samples reached the track
        // while offline.
        waitFor(() -> PacedAudioTrack.samples.get() > 17640);
        assertTrue(visible(0, R.id.button_pause));
        // Only the earlier file-not-found toast was ever shown; the offline play raised none.
        assertEquals(1, ShadowToast.shownToastCount());
        waitFor(() -> visible(0, R.id.button_play));
    }

    // Moving the playing row to another page stops its sound.
    @Test
    public void leavingPlayingPageStopsSound() {
        serve(true);
        start();
        click(0, R.id.button_play);
        waitPlaying(0);
        // Moving row 0 off the playing page must stop the track without a pause tap.
        next(0);
        waitStopped();
        assertTrue(visible(0, R.id.button_play));
        // Writing ended before 17640 samples reached the track.
        assertTrue(PacedAudioTrack.samples.get() < 17640);
    }
}
