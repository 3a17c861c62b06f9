// Stand-in for the Google consent SDK (not served as a jar): the consent answer.
package com.google.ads.consent;

/**
 * Only UNKNOWN here; the consent SDK's enum also has PERSONALIZED and NON_PERSONALIZED.
 */
public enum ConsentStatus {
    UNKNOWN
}
