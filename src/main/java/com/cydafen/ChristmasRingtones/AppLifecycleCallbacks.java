/*
 * Two fields carry state between callbacks: a count of started activities and whether the last
 * stopped one is being recreated. Only onActivityStarted and onActivityStopped use them. The class
 * acts only once it is registered through Application.registerActivityLifecycleCallbacks.
 */
package com.cydafen.ChristmasRingtones;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import rating.RatingHelper;

/**
 * Counts one app run each time the app comes to the foreground, that is when the number of
 * started activities goes from 0 to 1. A screen recreated for a configuration change is no new run.
 */
public class AppLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    private int started = 0;
    private boolean changingConfigurations = false;

    @Override
    public void onActivityStarted(Activity activity) {
        // The post-increment compares the count from before this start, so only a change from 0 to
        // 1 counts. On rotation the old screen stops with the flag set, taking the count from 1 to
        // 0, and the new screen then starts without counting a run.
        if (started++ == 0 && !changingConfigurations)
            RatingHelper.countAppRun(activity);
        changingConfigurations = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        started--;
        changingConfigurations = activity.isChangingConfigurations();
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {}

    @Override
    public void onActivityResumed(Activity activity) {}

    @Override
    public void onActivityPaused(Activity activity) {}

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}

    @Override
    public void onActivityDestroyed(Activity activity) {}
}
