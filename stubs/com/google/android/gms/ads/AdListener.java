// Stand-in for the ad listener of Google's ads SDK, which no reachable registry serves.
package com.google.android.gms.ads;

public abstract class AdListener {
    /**
     * The only callback in this stub; the real class also has onAdLoaded and others.
     */
    public void onAdClosed() {
    }
}
