// Stand-in for the Google Mobile Ads SDK's AdMob mediation adapter, not served here; its class keys a request's network extras.
package com.google.ads.mediation.admob;

public final class AdMobAdapter {
}
