/*
 * Image download task for the wallpaper job service. onPostExecute passes the resulting file path
 * to applyWallpaper, but only on Lollipop and newer; on older versions nothing further happens.
 */
package com.syveria.android.worldwebcams;

import com.syveria.android.worldwebcams.service.WallpaperJobService;

public class WallpaperJobTask extends ImageDownloadTask {

    private WallpaperJobService service;

    public WallpaperJobTask(WallpaperJobService service) {
        this.service = service;
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }
    
    @Override
    protected void onPostExecute(String filePath) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            service.applyWallpaper(filePath);
        }
    }
}
