/*
 * Shows a splash screen for 600 ms, then opens ImagesActivity. When launched as the system
 * ringtone picker, it passes the picker action and ringtone type on to ImagesActivity, waits for
 * its result, and returns the picked ringtone URI to its own caller before closing.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Intent;
import android.media.RingtoneManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.Window;

import com.medio.myutilities.Utilities;

public class SplashScreenActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * Set in onCreate and read later by the delayed runnable.
     */
    private String launchAction = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Matches the request code used in the runnable below; if the result is not OK or has no
        // picked URI, no result is set and the caller gets a cancel.
        if (requestCode == 11092003 && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)) {
                Intent resultIntent = new Intent();
                resultIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Parcelable) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI));
                setResult(RESULT_OK, resultIntent);
            }
        }

        // Finishes in every case so the splash screen never stays open after ImagesActivity
        // returns.
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        Utilities.setStatusbarTransparent(this);

        Intent intent = getIntent();

        launchAction = intent.getAction();
        if (launchAction != null && launchAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
            try {
                getPackageManager().clearPackagePreferredActivities(getPackageName());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent launchIntent = new Intent(SplashScreenActivity.this, ImagesActivity.class);
                if (launchAction != null) {
                    launchIntent.setAction(launchAction);
                    if (launchAction.equals(RingtoneManager.ACTION_RINGTONE_PICKER)) {
                        // Copies the requested ringtone type from the original intent, or -1 if it
                        // is missing.
                        launchIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, getIntent().getIntExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, -1));
                        startActivityForResult(launchIntent, 11092003);
                        // Skips finish() so this activity stays alive to receive the result in
                        // onActivityResult.
                        return;
                    }
                }
                startActivity(launchIntent);
                finish();
            }
        }, 600);

    }
}
