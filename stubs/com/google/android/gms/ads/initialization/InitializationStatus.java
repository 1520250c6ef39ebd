// Stand-in for Google Mobile Ads' InitializationStatus (not served; an ad service, not rebuilt).
package com.google.android.gms.ads.initialization;

public final class InitializationStatus {
}
