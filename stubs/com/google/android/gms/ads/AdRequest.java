/*
 * Stand-in for the ad services' ad request (not served as a jar here; ads are not rebuilt).
 * It holds only the members that FirstActivity calls and carries nothing.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
