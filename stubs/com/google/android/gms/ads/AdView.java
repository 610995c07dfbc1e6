// Stand-in for the banner view of Google's ads SDK, which no reachable registry serves. Ads are not
// rebuilt: the view keeps the banner's place in the layout and shows nothing, as there is no ad server.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AdView extends View {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest adRequest) {
    }
}
