// Stand-in for the AdMob mediation adapter (not served as a jar): a key for network extras.
package com.google.ads.mediation.admob;

public class AdMobAdapter {
}
