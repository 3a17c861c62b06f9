/*
 * Checks how RingtoneDownloader.getRegion turns the shadow telephony manager's country codes into
 * an AwsRegion. SIM country codes map in either letter case. An empty SIM country falls back to
 * the network country. A CDMA phone type yields EU_CENTRAL_1 even though a network country is set.
 */
package com.cydafen.ChristmasRingtones;

import android.content.Context;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTelephonyManager;

import awstypes.AwsRegion;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RegionTest {
    // Rule behind every download: the SIM's (else the network's) country picks the region.
    @Test
    public void countryPicksDownloadRegion() {
        Context context = RuntimeEnvironment.getApplication();
        ShadowTelephonyManager phone = shadowOf(context.getSystemService(TelephonyManager.class));
        String[][] cases = {{"IN", "AP_SOUTH_1"}, {"za", "AF_SOUTH_1"}, {"us", "US_EAST_1"}, {"br", "SA_EAST_1"}, {"pl", "EU_CENTRAL_1"}};
        for (String[] c : cases) {
            phone.setSimCountryIso(c[0]);
            // The country code is the failure message, so a mismatch names the case that failed.
            assertEquals(c[0], AwsRegion.valueOf(c[1]), RingtoneDownloader.getRegion(context));
        }
        // With the SIM country empty, the network country "jp" decides, and it maps to AP_SOUTH_1.
        phone.setSimCountryIso("");
        phone.setNetworkCountryIso("jp");
        assertEquals(AwsRegion.AP_SOUTH_1, RingtoneDownloader.getRegion(context));
        // A CDMA phone's network country is not trusted; the location is unknown, so Europe.
        phone.setPhoneType(TelephonyManager.PHONE_TYPE_CDMA);
        assertEquals(AwsRegion.EU_CENTRAL_1, RingtoneDownloader.getRegion(context));
    }
}
