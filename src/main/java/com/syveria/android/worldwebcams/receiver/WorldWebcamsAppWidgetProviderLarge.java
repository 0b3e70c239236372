/*
 * Adds nothing to WorldWebcamsAppWidgetProvider; its constructor only calls the parent's.
 */
package com.syveria.android.worldwebcams.receiver;

public class WorldWebcamsAppWidgetProviderLarge extends WorldWebcamsAppWidgetProvider {
    public WorldWebcamsAppWidgetProviderLarge() {
        super();
    }
}
