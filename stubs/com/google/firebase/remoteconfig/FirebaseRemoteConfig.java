// Stand-in for Firebase Remote Config (not served as a jar): only the type is held.
package com.google.firebase.remoteconfig;

public class FirebaseRemoteConfig {
}
