/*
 * Builds the list of sound rows from resource arrays, hands it to GalleryController, and answers
 * the controller's callbacks for play, pause, set-as, remove and wiki. AudioPlayer plays the
 * sounds. MediaScanTask re-reads the media store on resume and after each save or delete, so the
 * gallery can mark which sounds are installed. Set-as first copies the sound into the media store.
 * It then sets a system default (remembering the earlier one for revertToDefaults), attaches the
 * sound to a picked contact, or in picker mode returns the URI to the caller. Play and pause
 * clicks are counted to pace interstitial ads.
 */
package com.cydafen.ChristmasRingtones;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.medio.locale.LocaleManager;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import model.FavoritesStore;
import model.ProgressValue;

/**
 * The gallery screen. Started with RingtoneManager.ACTION_RINGTONE_PICKER it runs in picker mode:
 * compact rows whose set button returns the chosen sound to the caller.
 */
public class ImagesActivity extends WikiWebActivity implements PlaybackListener {
    /**
     * Used both as the permission request code and as the contact-pick request code that
     * onActivityResult checks.
     */
    private static final int REQUEST_CONTACT = 3001;
    /**
     * Followed by the RingtoneManager type number, for example "defaultSound1", to key the default
     * that was in place before the app first replaced it.
     */
    private static final String DEFAULT_KEY = "defaultSound";

    private GalleryController gallery;
    private AudioPlayer player;
    /**
     * One SoundItem per row in resource order, so a row index from the gallery indexes this list
     * directly.
     */
    private ArrayList rows = new ArrayList();
    /**
     * soundNames holds downloadable sounds addressed by ringtoneId 0, 1, ... and builtinSounds
     * holds raw resources addressed by -1, -2, ...
     */
    private ArrayList soundNames, builtinSounds;
    /**
     * sortAscending is the direction the next tap on the sort menu entry applies.
     */
    private boolean pickerMode, sortAscending = true;
    /**
     * -1 while nothing is playing.
     */
    private int playingRow = -1;
    private long playClicks = 0, pauseClicks = 0;
    private MediaScanTask scanTask;
    /**
     * The saved sound URI that waits for the contact picker's result.
     */
    private Uri pendingContactSound;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_images);
        pickerMode = RingtoneManager.ACTION_RINGTONE_PICKER.equals(getIntent().getAction());
        gallery = new GalleryController(this, pickerMode);

        soundNames = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.sound_names)));
        builtinSounds = new ArrayList(Arrays.asList(getResources().getStringArray(R.array.builtin_sounds)));
        String[] titles = getResources().getStringArray(R.array.sound_titles);
        int[] lastPages = getResources().getIntArray(R.array.sound_last_pages);
        TypedArray pictures = getResources().obtainTypedArray(R.array.sound_pictures);
        int width = getResources().getDisplayMetrics().widthPixels;
        // Every per-row array (pictures, lastPages, wikiLinks) must have at least as many entries
        // as titles.
        for (int row = 0; row < titles.length; row++) {
            // Rows past the downloaded sounds are built in, numbered -1, -2, ...
            int sound = row < soundNames.size() ? row : soundNames.size() - 1 - row;
            // With 10 sound names, row 10 gets sound -1, which getSoundFileName maps to
            // builtinSounds index 0.
            rows.add(new SoundItem(pictures.getResourceId(row, 0), row, titles[row], (String) wikiLinks.get(row),
                    width, width / 2, sound, lastPages[row]));
        }
        // The TypedArray is recycled as soon as the resource IDs have been read.
        pictures.recycle();
        gallery.resetAdapter(rows);
        gallery.replaceSelected(FavoritesStore.load(this));

        player = new AudioPlayer(this, true);
        player.addListener(this);
        addConnectionListener(this);

        final ListView sideMenu = findViewById(R.id.side_menu);
        findViewById(R.id.button_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The menu is rebuilt on every tap, so the remove-ads entry disappears as soon as
                // adFree is set.
                MenuItems items = new MenuItems(ImagesActivity.this);
                if (adFree)
                    items.removeItemById(R.drawable.menu_buttons_removeads);
                sideMenu.setAdapter(new MenuAdapter(ImagesActivity.this, R.layout.menu_list_item, items));
                // The same button both opens and closes the menu.
                sideMenu.setVisibility(sideMenu.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
            }
        });
        sideMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView parent, View view, int position, long id) {
                sideMenu.setVisibility(View.GONE);
                // Entries are told apart by their icon resource ID, which onMenuItem compares.
                onMenuItem(((MenuItems.MenuItem) parent.getItemAtPosition(position)).iconResId);
            }
        });
        findViewById(R.id.fab).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gallery.scrollToPosition(0);
            }
        });
        findViewById(R.id.button_ad).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adButtonInterstitialAd != null)
                    adButtonInterstitialAd.show(ImagesActivity.this);
            }
        });
        requestAdRefresh(true, false);
        // The rating prompt is skipped when another app opened this screen as a ringtone picker.
        if (!pickerMode)
            RatingDialog.showIfDue(this, false, false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Rescanning on every resume picks up media changes made while the screen was hidden.
        rescan();
    }

    @Override
    protected void onDestroy() {
        player.release();
        gallery.release();
        super.onDestroy();
    }

    private void rescan() {
        // Only the newest scan is kept. The earlier one is cancelled before a new one starts.
        if (scanTask != null)
            scanTask.cancel(true);
        scanTask = new MediaScanTask(getContentResolver(), null, null, soundNames, new MediaScanTask.OnResultListener() {
            @Override
            public void onResults(List results) {
                gallery.updateMarks(results);
            }
        });
        // doInBackground casts its parameters to Void[], so they are passed as one.
        scanTask.execute((Object[]) new Void[0]);
    }

    private void onMenuItem(int icon) {
        if (icon == R.drawable.menu_buttons_hand) {
            new RatingDialog(this, true);
        } else if (icon == R.drawable.menu_buttons_default) {
            revertToDefaults();
        } else if (icon == R.drawable.menu_buttons_sorting) {
            // The first tap sorts ascending and the next sorts descending, alternating after that.
            if (sortAscending)
                gallery.sortByNameAsc();
            else
                gallery.sortByNameDesc();
            sortAscending = !sortAscending;
        } else if (icon == R.drawable.menu_buttons_share) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.shareAppText, "https://play.google.com/store/apps/details?id=" + getPackageName()));
            startActivity(Intent.createChooser(share, getString(R.string.shareApp)));
        } else if (icon == R.drawable.menu_buttons_licenses) {
            new AlertDialog.Builder(this).setTitle(R.string.licence).setMessage(R.string.licence_text).setPositiveButton(android.R.string.ok, null).show();
        } else if (icon == R.drawable.menu_buttons_termofuse) {
            new AlertDialog.Builder(this).setTitle(R.string.terms_of_use).setMessage(R.string.terms_of_use_text).setPositiveButton(android.R.string.ok, null).show();
        } else if (icon == R.drawable.menu_buttons_message) {
            new FeedbackDialog(this);
        } else if (icon == R.drawable.menu_buttons_flag) {
            final String[] codes = getResources().getStringArray(R.array.language_codes);
            new AlertDialog.Builder(this).setTitle(R.string.jezyk).setItems(R.array.language_names, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    LocaleManager.setNewLocale(ImagesActivity.this, codes[which]);
                    // recreate reloads the screen so its resources are read again in the new
                    // language.
                    recreate();
                }
            }).show();
        } else if (icon == R.drawable.menu_buttons_more) {
            // No fallback is given, so the tap does nothing when no app can open the link.
            openUri(this, getString(R.string.other_apps_url), null);
        } else if (icon == R.drawable.menu_buttons_removeads) {
            launchInAppPurchase();
        }
    }

    /**
     * The sound's base name, with "_<page>" for pages above 0: the form MediaScanTask parses.
     */
    public String getSoundFileName(ProgressValue p) {
        // A non-negative ringtoneId indexes soundNames. A negative one maps to builtinSounds index
        // -id-1, so -1 gives index 0 and -2 gives index 1.
        String name = (String) (p.ringtoneId >= 0 ? soundNames.get(p.ringtoneId) : builtinSounds.get(-p.ringtoneId - 1));
        // For example, page 2 of "jingle" becomes "jingle_2", while page 0 stays "jingle".
        return p.position > 0 ? name + "_" + p.position : name;
    }

    public void showAdThenPlay(int row, ProgressValue p) {
        playClicks++;
        // A threshold of 0 or less turns these ads off. The counter resets only when an ad is
        // actually shown. With a threshold of 3, every click from the third on tries again until
        // an ad is ready.
        if (playClicksToInterstitial > 0 && playClicks >= playClicksToInterstitial && showInterstitialIfReady(true))
            playClicks = 0;
        // The track plays whether or not an ad was shown.
        gallery.playTrack(p, row);
    }

    public void playSoundFromPath(int row, String fileName) {
        player.playFileAtFullVolume(fileName, false);
        markPlaying(row);
    }

    public void onPlayRequested(int row, ProgressValue p) {
        // Whatever is playing stops first, so only one sound plays at a time.
        player.stopAll();
        player.playResourceByName(getSoundFileName(p), false);
        markPlaying(row);
    }

    private void markPlaying(int row) {
        playingRow = row;
        // lastPlayedId is static, so every GalleryController sees the same value.
        GalleryController.lastPlayedId = ((SoundItem) rows.get(row)).progress.ringtoneId;
        gallery.selectItem(row);
    }

    public void onPauseRequested(ProgressValue p) {
        stopPlayback();
        pauseClicks++;
        // Unlike the play counter, there is no check that the threshold is above 0, so a threshold
        // of 0 or 1 tries on every pause.
        if (pauseClicks >= pauseClicksToInterstitial && showInterstitialIfReady(showAfterPauseInterstitial))
            pauseClicks = 0;
    }

    public void stopPlayback() {
        player.stopAll();
        playingRow = -1;
        // A row index outside the list clears every playing row.
        gallery.setItemChecked(-1, false);
    }

    @Override
    public void onPlaybackComplete() {
        // The guard skips the gallery when stopPlayback has already cleared the row.
        if (playingRow >= 0)
            gallery.markItemStopped(playingRow);
        playingRow = -1;
    }

    /**
     * target 0..3 is a RingtoneTypes entry; -1 is picker mode's set button, which returns the
     * saved sound to the caller as the type it asked for.
     */
    public void onSetAsRequested(ProgressValue p, int target) {
        RingtoneTypes.RingtoneType type;
        if (target < 0) {
            // The caller's type defaults to TYPE_RINGTONE. Notification maps to entry 2, alarm to
            // entry 3 and anything else to entry 0.
            int asked = getIntent().getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            type = new RingtoneTypes(this).types[asked == RingtoneManager.TYPE_NOTIFICATION ? 2 : asked == RingtoneManager.TYPE_ALARM ? 3 : 0];
        } else {
            type = new RingtoneTypes(this).types[target];
        }
        // Only explicit set-as taps (target >= 0) need the write-settings permission; picker mode
        // and the contact type skip it. Without the permission, canWriteSettings opens the
        // settings page and nothing is saved.
        if (target >= 0 && type.ringtoneType != 3 && !canWriteSettings())
            return;
        // The contact type requests contact permissions and stops. Nothing is saved until the user
        // taps again after granting them.
        if (type.ringtoneType == 3 && checkSelfPermission(Manifest.permission.WRITE_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, REQUEST_CONTACT);
            return;
        }
        Uri uri = saveToMediaStore(p, type.ringtoneType);
        if (uri == null) {
            showToastResource(R.string.unknownError, (byte) 1);
            return;
        }
        if (target < 0) {
            // Picker mode returns the saved URI to the caller and closes the screen without
            // changing any default.
            setResult(RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, uri));
            finish();
            return;
        }
        if (type.ringtoneType == 3) {
            pendingContactSound = uri;
            // The URI waits in pendingContactSound until onActivityResult receives the picked
            // contact.
            startActivityForResult(new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI), REQUEST_CONTACT);
        } else {
            SharedPreferences prefs = getSharedPreferences("ARpreferences", MODE_PRIVATE);
            // Only the first replacement of each type records the old default, so revertToDefaults
            // restores what was set before the app and not an earlier app sound. A missing default
            // is stored as an empty string.
            if (!prefs.contains(DEFAULT_KEY + type.ringtoneType)) {
                Uri old = RingtoneManager.getActualDefaultRingtoneUri(this, type.ringtoneType);
                prefs.edit().putString(DEFAULT_KEY + type.ringtoneType, old == null ? "" : old.toString()).apply();
            }
            RingtoneManager.setActualDefaultRingtoneUri(this, type.ringtoneType, uri);
            showToast(getString(R.string.setAsSuccess, type.label), (byte) 3);
        }
        // The rescan adds the new copy to the gallery's saved marks.
        rescan();
        showInterstitialIfReady(showAfterSetInterstitial);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data.getData() is the picked contact's URI. Its custom ringtone is set to the saved
        // sound.
        if (requestCode == REQUEST_CONTACT && resultCode == RESULT_OK && data != null && pendingContactSound != null) {
            ContentValues values = new ContentValues();
            values.put(ContactsContract.Contacts.CUSTOM_RINGTONE, pendingContactSound.toString());
            getContentResolver().update(data.getData(), values, null, null);
            showToast(getString(R.string.setAsSuccess, new RingtoneTypes(this).types[1].label), (byte) 3);
        }
        // The pending sound is cleared after every result, including a cancelled pick, so a later
        // pick cannot reuse it.
        pendingContactSound = null;
    }

    private boolean canWriteSettings() {
        // Before Android 6.0 there is no write-settings permission to ask for, so the method
        // returns true at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.System.canWrite(this))
            return true;
        // Opens the app's own write-settings page and returns false. The user must repeat the
        // action after granting.
        startActivity(new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS, Uri.parse("package:" + getPackageName())));
        return false;
    }

    /**
     * Puts back the defaults that were there before the app first changed them.
     */
    private void revertToDefaults() {
        if (!canWriteSettings())
            return;
        SharedPreferences prefs = getSharedPreferences("ARpreferences", MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        // Only types with a stored old default are restored and then forgotten, so a second revert
        // with no new changes does nothing.
        for (int type : new int[]{RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM}) {
            String old = prefs.getString(DEFAULT_KEY + type, null);
            if (old != null) {
                // An empty stored value means no default existed, and null restores that state.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, old.isEmpty() ? null : Uri.parse(old));
                editor.remove(DEFAULT_KEY + type);
            }
        }
        editor.apply();
        showToastResource(R.string.revertDone, (byte) 3);
    }

    /**
     * Copies the sound into Ringtones/, Notifications/ or Alarms/ of the media store as
     * "<sound file name>.ogg", reusing a row already saved there.
     */
    private Uri saveToMediaStore(ProgressValue p, int ringtoneType) {
        String name = getSoundFileName(p);
        // The folder ends in "/", for example "Ringtones/", and the same form is used for the
        // lookup and for the insert.
        String folder = (ringtoneType == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : ringtoneType == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES) + "/";
        Uri collection = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri uri = null;
        try {
            Cursor cursor = getContentResolver().query(collection, new String[]{MediaStore.Audio.Media._ID},
                    MediaStore.Audio.Media.DISPLAY_NAME + "=? AND " + MediaStore.Audio.Media.RELATIVE_PATH + "=?",
                    new String[]{name + ".ogg", folder}, null);
            if (cursor != null) {
                // The first matching row is reused, so repeated set-as taps overwrite one entry
                // instead of adding copies.
                if (cursor.moveToFirst())
                    uri = ContentUris.withAppendedId(collection, cursor.getLong(0));
                cursor.close();
            }
            if (uri == null) {
                ContentValues values = new ContentValues();
                values.put(MediaStore.Audio.Media.DISPLAY_NAME, name + ".ogg");
                values.put(MediaStore.Audio.Media.TITLE, name);
                values.put(MediaStore.Audio.Media.MIME_TYPE, "audio/ogg");
                values.put(MediaStore.Audio.Media.RELATIVE_PATH, folder);
                // Type 3, the contact type, is flagged as a ringtone as well.
                values.put(MediaStore.Audio.Media.IS_RINGTONE, ringtoneType == RingtoneManager.TYPE_RINGTONE || ringtoneType == 3);
                values.put(MediaStore.Audio.Media.IS_NOTIFICATION, ringtoneType == RingtoneManager.TYPE_NOTIFICATION);
                values.put(MediaStore.Audio.Media.IS_ALARM, ringtoneType == RingtoneManager.TYPE_ALARM);
                uri = getContentResolver().insert(collection, values);
            }
            // Negative ids are bundled raw resources looked up by name. Other ids are downloaded
            // files in the private files directory, for example "jingle_2.ogg".
            InputStream in = p.ringtoneId < 0 ? getResources().openRawResource(getResources().getIdentifier(name, "raw", getPackageName()))
                    : openFileInput(RingtoneDownloader.toOggFileName(name));
            // Mode "wt" truncates, so a reused entry is fully replaced rather than partly
            // overwritten.
            OutputStream out = getContentResolver().openOutputStream(uri, "wt");
            byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1)
                out.write(buffer, 0, count);
            in.close();
            out.close();
            return uri;
        } catch (Exception e) {
            // Any failure, such as a missing downloaded file, is turned into a user message by
            // showErrorMessage.
            showErrorMessage(e.toString());
            return null;
        }
    }

    /**
     * Deletes the page's saved copies from every folder of the media store.
     */
    public void onRemoveRequested(ProgressValue p) {
        // The match is on display name only, so copies in Ringtones/, Notifications/ and Alarms/
        // are all deleted.
        getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.Audio.Media.DISPLAY_NAME + "=?",
                new String[]{getSoundFileName(p) + ".ogg"});
        rescan();
        showInterstitialIfReady(showAfterTrashInterstitial);
    }

    /**
     * Shows the sound's wiki page (the row's wiki button calls it).
     */
    public void onWikiRequested(ProgressValue p) {
        pendingShow = true;
        openPage(p.ringtoneId);
    }

    public boolean isWikiAvailable() {
        // A null or empty link list means there is no wiki page to open.
        return wikiLinks != null && !wikiLinks.isEmpty();
    }

    public void showAdIfEnabled() {
        showInterstitialIfReady(showAfterRingtoneCloseInterstitial);
    }

    public void onLikeChanged(ArrayList ids, boolean liked) {
        // Removing a like never triggers an ad.
        if (liked)
            showInterstitialIfReady(showAfterLikeInterstitial);
    }

    public void showErrorMessage(String error) {
        int id = R.string.unknownError;
        // The exception text is searched. "java.io.FileNotFoundException: ..." gives the
        // file-not-found message, and any "java.net." class, such as
        // java.net.UnknownHostException, gives the connection message. Everything else is reported
        // as unknown.
        if (error != null && error.contains(FileNotFoundException.class.getName()))
            id = R.string.fileNotFoundMessage;
        else if (error != null && error.contains("java.net."))
            id = R.string.internet_connection_error;
        showToastResource(id, (byte) 1);
    }

    @Override
    public void onConnectionChanged() {
        gallery.refreshAdapter();
    }

    public static void sendErrorEmail(BaseAdActivity host, String text) {
        // No recipient is set; only the subject and body are filled in.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_SUBJECT, host.getString(R.string.errorReport));
        intent.putExtra(Intent.EXTRA_TEXT, text);
        try {
            host.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // When no app handles mailto, a toast is shown instead of the launch failing.
            host.showToastResource(R.string.noEmailApp, (byte) 1);
        }
    }

    public static void openStoreListing(Activity activity, String packageName) {
        // The market scheme opens the store app, and the web listing is used when no app handles
        // that scheme.
        openUri(activity, "market://details?id=" + packageName, "https://play.google.com/store/apps/details?id=" + packageName);
    }

    private static void openUri(Context context, String uri, String fallback) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        } catch (ActivityNotFoundException e) {
            // With a null fallback, a failed launch is ignored.
            if (fallback != null)
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fallback)));
        }
    }
}
