// Stand-in for the YouTube Android Player API, which no reachable repository serves: the view of
// YouTubePlayerFragment. It renders nothing; it only holds the nesting the app's capture code walks
// (a group, in it a group whose second child is the surface).
package com.google.android.youtube.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;

public class YouTubePlayerView extends FrameLayout {

    public YouTubePlayerView(Context context) {
        this(context, null);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        FrameLayout inner = new FrameLayout(context);
        inner.addView(new View(context));
        inner.addView(new View(context));
        FrameLayout outer = new FrameLayout(context);
        outer.addView(inner);
        addView(outer);
    }
}
