/*
 * Contract for a webcam image view: stepwise zoom, zoom by a factor about a focus point, panning,
 * saving a capture to a path, and queries about the loaded image and its file names.
 */
package com.syveria.android.worldwebcams;

import java.io.FileNotFoundException;

public interface WebcamViewControl {
	public boolean zoomIn();
	public boolean zoomOut();
	public boolean isImageLoaded();
	public boolean saveCapture(String path) throws FileNotFoundException;
	public void pan(float newX, float newY);
	public void zoomAt(float factor, float focusX, float focusY);
	public boolean hasImageFile();
	public boolean isImageReady();
	public String getCaptureImageFileName();
	public String getImageFileName();
}
