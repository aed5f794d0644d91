/* Stand-in for the Google Mobile Ads SDK (not served by any registry here); no ad server: every load fails. */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public final class AdRequest {
    /** What every load of this stand-in ends in: there is no ad to fill the request with. */
    public static final int ERROR_CODE_NO_FILL = 3;

    /** Reports the failed load on the main thread, after the caller has had the chance to set its listener. */
    static void fail(final Object owner) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AdListener listener = owner instanceof AdView ? ((AdView) owner).getAdListener()
                        : owner instanceof InterstitialAd ? ((InterstitialAd) owner).getAdListener()
                        : ((AdLoader) owner).listener;
                if (listener != null) listener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
