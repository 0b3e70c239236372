// Stand-in for ExoPlayer's extension-cast SessionAvailabilityListener, which no reachable
// repository serves: the type CastPlayer.setSessionAvailabilityListener takes.
package com.google.android.exoplayer2.ext.cast;

/**
 * Declares no methods, unlike ExoPlayer's, which has onCastSessionAvailable and
 * onCastSessionUnavailable.
 */
public interface SessionAvailabilityListener {
}
