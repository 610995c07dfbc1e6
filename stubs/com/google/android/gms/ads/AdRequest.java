// Stand-in for the ad request of Google's ads SDK, which no reachable registry serves. It carries
// nothing: there is no ad server to send it to.
package com.google.android.gms.ads;

public class AdRequest {
    public static class Builder {
        /**
         * Ignores the id, unlike the real builder.
         */
        public Builder addTestDevice(String deviceId) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
