/*
 * Image download task for the wallpaper service. onPostExecute passes the downloaded file path
 * straight to applyWallpaper, on every Android version.
 */
package com.syveria.android.worldwebcams;

import com.syveria.android.worldwebcams.service.WallpaperService;

public class WallpaperTask extends ImageDownloadTask {

    private WallpaperService service;

    public WallpaperTask(WallpaperService service) {
        this.service = service;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(String filePath) {
        service.applyWallpaper(filePath);
    }
}
