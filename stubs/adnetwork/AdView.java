/*
 * Stand-in for an ad network's banner view, written for this project: no network, no real ads.
 * It shows a solid placeholder reading "Ad" and records what it is asked to do (loads, the
 * keywords of the last load, pause, resume, destroy) so that tests can see it.
 */
package adnetwork;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

public class AdView extends TextView {
    private int loadCount;
    private String keywords;
    private boolean paused;
    private boolean destroyed;

    public AdView(Context context) {
        super(context);
        setText("Ad");
        setGravity(Gravity.CENTER);
        setBackgroundColor(Color.DKGRAY);
        setTextColor(Color.WHITE);
        setMinHeight((int) (50 * context.getResources().getDisplayMetrics().density));
    }

    /** Shows a new placeholder ad; keywords may be null. */
    public void loadAd(String keywords) {
        loadCount++;
        this.keywords = keywords;
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
    }

    public void destroy() {
        destroyed = true;
    }

    public int getLoadCount() {
        return loadCount;
    }

    /** Keywords of the last load, or null. */
    public String getKeywords() {
        return keywords;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isDestroyed() {
        return destroyed;
    }
}
