/*
 * Checks the paths that turn a page's sound into a saved one. The raw sound is copied into a
 * folder under external storage, a media store row is added for it, and then the phone default, a
 * contact's ringtone or a picker result is set. It also checks the permission, trash and revert
 * rules. Each test builds the screen with start and taps ids on a row's first laid-out page
 * through click, idling after each tap. file, row and count then read back storage and the media
 * store table served by the provider registered in setUp. Contacts records the contact update the
 * app makes.
 */
package com.cydafen.ChristmasRingtones;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.View;
import android.widget.ListView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import mediastore.MediaStoreProvider;

import static android.media.RingtoneManager.*;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h1400dp")
public class SetAsRingtoneTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Uri media = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
    private ImagesActivity activity;

    @Before
    public void setUp() {
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
    }

    @Test // set as ringtone, notification and alarm: a file, a media store row and the phone's default
    public void setsRingtoneNotificationAndAlarm() throws Exception {
        start(new Intent(app, ImagesActivity.class));
        // The three arrays line up by index: each popup button writes into its folder and sets the
        // matching default type.
        int[] buttons = {R.id.ringtone_global, R.id.ringtone_sms, R.id.ringtone_alarm};
        int[] types = {TYPE_RINGTONE, TYPE_NOTIFICATION, TYPE_ALARM};
        String[] folders = {"Ringtones", "Notifications", "Alarms"};
        for (int i = 0; i < 3; i++) {
            // The first tap opens the row's sound menu and the second picks the target. Row 3's
            // sound is xmas_chimes.
            click(3, R.id.button_ringtone, buttons[i]);
            String path = folders[i] + "/xmas_chimes.ogg";
            // available() of the freshly opened raw stream serves as its size, so an equal file
            // length means the whole sound was copied.
            assertEquals(app.getResources().openRawResource(R.raw.xmas_chimes).available(), file(path).length());
            assertNotNull(row(path));
            assertEquals(row(path), RingtoneManager.getActualDefaultRingtoneUri(app, types[i]));
        }
    }

    @Test // contact ringtone: the contact picked gets the saved sound
    public void setsContactRingtone() {
        // The provider is registered under the contacts authority so the app's contact update
        // lands in it.
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        start(new Intent(app, ImagesActivity.class));
        click(3, R.id.button_ringtone, R.id.ringtone_contact);
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri contact = Uri.parse("content://com.android.contacts/contacts/7");
        // Feeds the contact URI back as the pick result, the same way the system picker would
        // answer.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(contact));
        assertEquals(contact, contacts.uri);
        // The contact's custom ringtone becomes the URI of the Ringtones copy's media store row.
        assertEquals(row("Ringtones/xmas_chimes.ogg").toString(), contacts.values.getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE));
    }

    @Test // contact ringtone rules: without WRITE_CONTACTS it asks and saves nothing; a cancelled pick changes no contact
    public void contactRingtoneNeedsPermissionAndPick() {
        Contacts contacts = Robolectric.setupContentProvider(Contacts.class, "com.android.contacts");
        start(new Intent(app, ImagesActivity.class));
        click(3, R.id.button_ringtone, R.id.ringtone_contact);
        // WRITE_CONTACTS is the second entry of the last permission request. The first entry is
        // not checked.
        assertEquals(Manifest.permission.WRITE_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[1]);
        assertNotEquals(Intent.ACTION_PICK, shadowOf(activity).getNextStartedActivityForResult().intent.getAction());
        // No sound was saved while the permission was missing.
        assertEquals(0, count());
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_CONTACTS);
        click(3, R.id.button_ringtone, R.id.ringtone_contact);
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        // The cancelled pick never reaches the contacts provider, so no URI was recorded.
        assertNull(contacts.uri);
    }

    @Test // without WRITE_SETTINGS the permission screen opens and nothing is set; revert opens it too
    public void withoutWriteSettingsOpensPermissionScreen() {
        // Setting the WRITE_SETTINGS app-op to errored makes the app see that it may not change
        // system settings.
        denyWriteSettings();
        start(new Intent(app, ImagesActivity.class));
        click(3, R.id.button_ringtone, R.id.ringtone_global);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertEquals(0, count());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        // Side menu position 1 is revert to default. It also needs WRITE_SETTINGS, so it opens the
        // same screen.
        menu(1);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test // saved marks: a saved page shows trash after the rescan; trash removes every copy and the button
    public void trashRemovesSavedCopies() throws Exception {
        // Puts a three-byte file under the name of row 0's second page in the app's private files.
        // The later length check of 3 shows that the saved copy comes from this file and not from
        // a raw resource.
        try (FileOutputStream out = app.openFileOutput("xmas_bells_1.ogg", 0)) {
            out.write(new byte[]{1, 2, 3});
        }
        start(new Intent(app, ImagesActivity.class));
        RecyclerView gallery = activity.findViewById(R.id.gallery_list);
        // Moves row 0 to its second page before any sound is saved.
        gallery.getChildAt(0).findViewById(R.id.button_next).performClick();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(400));
        assertEquals(View.GONE, trash(0));
        click(0, R.id.button_ringtone, R.id.ringtone_global);
        // The trash button appears only after saving triggers a rescan, so the test waits instead
        // of checking at once.
        TestSupport.waitFor(() -> trash(0) == View.VISIBLE);
        click(0, R.id.button_ringtone, R.id.ringtone_alarm);
        TestSupport.waitFor(() -> file("Alarms/xmas_bells_1.ogg").length() == 3);
        // Row 1 saved nothing, so it shows no trash.
        assertEquals(View.GONE, trash(1));
        click(0, R.id.button_trash);
        TestSupport.waitFor(() -> trash(0) == View.GONE);
        // One trash tap removed both the Ringtones and Alarms copies and their media store rows.
        assertFalse(file("Ringtones/xmas_bells_1.ogg").exists() || file("Alarms/xmas_bells_1.ogg").exists());
        assertEquals(0, count());
    }

    @Test // picker mode: the set button returns RESULT_OK with the picked URI, and the splash forwards it
    public void pickerReturnsPickedUri() {
        // A ringtone picker request for the alarm type reaches the splash, which forwards it for a
        // result to the gallery screen after 600 ms.
        Intent pick = new Intent(ACTION_RINGTONE_PICKER).setClass(app, SplashScreenActivity.class).putExtra(EXTRA_RINGTONE_TYPE, TYPE_ALARM);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, pick).setup().get();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(600));
        ShadowActivity.IntentForResult forward = shadowOf(splash).getNextStartedActivityForResult();
        start(forward.intent);
        click(3, R.id.button_ringtone_set);
        Intent result = shadowOf(activity).getResultIntent();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // In picker mode the set button saves into Alarms, matching the requested type, and
        // returns that row's URI.
        assertEquals(row("Alarms/xmas_chimes.ogg"), result.getParcelableExtra(EXTRA_RINGTONE_PICKED_URI));
        // Passing the gallery's result back makes the splash finish with the same picked URI.
        shadowOf(splash).receiveResult(forward.intent, Activity.RESULT_OK, result);
        assertTrue(splash.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(splash).getResultCode());
        assertEquals(row("Alarms/xmas_chimes.ogg"), shadowOf(splash).getResultIntent().getParcelableExtra(EXTRA_RINGTONE_PICKED_URI));
    }

    @Test // picker rules: no type given saves a ringtone without WRITE_SETTINGS and changes no default
    public void pickerWithoutTypeSavesRingtone() {
        denyWriteSettings();
        // A type of -1 saves into Ringtones. That works without WRITE_SETTINGS, and no default is
        // written.
        start(new Intent(ACTION_RINGTONE_PICKER).putExtra(EXTRA_RINGTONE_TYPE, -1));
        click(3, R.id.button_ringtone_set);
        assertEquals(row("Ringtones/xmas_chimes.ogg"), shadowOf(activity).getResultIntent().getParcelableExtra(EXTRA_RINGTONE_PICKED_URI));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
    }

    @Test // revert to default puts back what was there before the app first changed each default
    public void revertPutsBackDefaults() {
        // A system ringtone set before the app runs is the value revert must restore.
        String old = "content://media/internal/audio/media/5";
        Settings.System.putString(app.getContentResolver(), Settings.System.RINGTONE, old);
        start(new Intent(app, ImagesActivity.class));
        click(3, R.id.button_ringtone, R.id.ringtone_global);
        click(3, R.id.button_ringtone, R.id.ringtone_global);
        click(3, R.id.button_ringtone, R.id.ringtone_sms);
        assertEquals(row("Ringtones/xmas_chimes.ogg"), RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        // Setting the ringtone twice reuses one row, so the Ringtones and Notifications copies
        // make two rows in total.
        assertEquals(2, count());
        menu(1);
        // Revert restores the ringtone that was set before the first change, not the app's own
        // first setting. The notification default had nothing before, so it returns to null.
        assertEquals(Uri.parse(old), RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_RINGTONE));
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, TYPE_NOTIFICATION));
    }

    /**
     * Builds the screen and waits until TestSupport.pagesLoaded holds for the gallery, so the row
     * pages exist before any tap.
     */
    private void start(Intent intent) {
        activity = Robolectric.buildActivity(ImagesActivity.class, intent).setup().get();
        RecyclerView gallery = activity.findViewById(R.id.gallery_list);
        TestSupport.waitFor(() -> TestSupport.pagesLoaded(gallery));
    }

    private void denyWriteSettings() {
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
    }

    private View page(int row) {
        RecyclerView gallery = activity.findViewById(R.id.gallery_list);
        // The first laid-out page of the row's horizontal list. Every tap and trash check goes
        // through it.
        return ((RecyclerView) gallery.getChildAt(row).findViewById(R.id.horizontal_list)).getChildAt(0);
    }

    /**
     * Taps each id in turn on the same page and idles after every tap, so a menu opened by one tap
     * is in place for the next.
     */
    private void click(int row, int... ids) {
        for (int id : ids) {
            page(row).findViewById(id).performClick();
            shadowOf(getMainLooper()).idle();
        }
    }

    private int trash(int row) {
        return page(row).findViewById(R.id.button_trash).getVisibility();
    }

    /**
     * Clicks the side menu entry by its position rather than its icon, and does not wait for the
     * menu to close.
     */
    private void menu(int position) {
        activity.findViewById(R.id.button_menu).performClick();
        shadowOf(getMainLooper()).idle();
        ListView menu = activity.findViewById(R.id.side_menu);
        menu.performItemClick(menu.getChildAt(position), position, position);
        shadowOf(getMainLooper()).idle();
    }

    private File file(String path) {
        // Every saved folder is resolved under the external storage root.
        return new File(Environment.getExternalStorageDirectory(), path);
    }

    /**
     * Looks up the media store row whose _data is the file's absolute path. It returns that row's
     * content URI with its id, or null when no row matches.
     */
    private Uri row(String path) {
        try (Cursor c = app.getContentResolver().query(media, new String[]{"_id"}, "_data=?", new String[]{file(path).getPath()}, null)) {
            return c.moveToFirst() ? ContentUris.withAppendedId(media, c.getLong(0)) : null;
        }
    }

    private int count() {
        try (Cursor c = app.getContentResolver().query(media, null, null, null, null)) {
            // Counts every row in the external audio table, so 0 means no saved sound is left.
            return c.getCount();
        }
    }

    /**
     * Records the URI and values of the last update and reports one changed row. uri stays null
     * until an update arrives, and the cancelled-pick test relies on that. The other operations do
     * nothing.
     */
    public static class Contacts extends ContentProvider {
        Uri uri;
        ContentValues values;

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            this.uri = uri;
            this.values = values;
            return 1;
        }

        /**
         * Returning true lets the provider count as loaded once it is set up.
         */
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
    }
}
