/*
 * Registers an AppLifecycleCallbacks instance on the application when the app process starts.
 */
package com.cydafen.ChristmasRingtones;

public class ChristmasRingtones extends android.app.Application {
    @Override
    public void onCreate() {
        super.onCreate();
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
    }
}
