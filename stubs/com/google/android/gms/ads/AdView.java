// Stand-in for Google Mobile Ads' AdView (not served; an ad service, not rebuilt): a plain banner that
// shows a placeholder once it has a request, with no network.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(0xFFDDDDDD);
        setText("Ad");
    }
}
