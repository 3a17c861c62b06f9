package com.cydafen.ChristmasRingtones;

public class ChristmasRingtones extends t0.b_2 {
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered once at application creation, so activities started later are all observed.
        registerActivityLifecycleCallbacks(new AppLifecycleCallbacks());
    }
}
