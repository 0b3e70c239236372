package com.syveria.android.worldwebcams;

import java.io.FileNotFoundException;

/**
 * Zoom, pan and capture operations that a webcam view offers to its controls.
 */
public interface WebcamViewControl {
	public boolean zoomIn();
	public boolean zoomOut();
	public boolean isZoomed();
	public boolean saveCapture(String path) throws FileNotFoundException;
	public void pan(float newX, float newY);
	public void zoomAt(float x, float y, float newZoom);
	public boolean isCapturing();
	public boolean isImageReady();
	public String getCaptureImageFileName();
	public String getImageFileName();
}
