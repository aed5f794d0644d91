/* Stand-in for the Google Mobile Ads SDK (not served by any registry here); no ad server: every load fails. */
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() {}

    public void onAdFailedToLoad(int errorCode) {}

    public void onAdOpened() {}

    public void onAdClicked() {}

    public void onAdLeftApplication() {}

    public void onAdClosed() {}
}
