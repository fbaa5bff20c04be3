// Stand-in for ExoPlayer UI's PlayerView, which no registry here serves: a plain FrameLayout.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.widget.FrameLayout;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context) {
        // Unlike ExoPlayer's, adds no child views.
        super(context);
    }
}
