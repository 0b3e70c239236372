/*
 * Image download task for the plain time-lapse service. In onPostExecute it refreshes the
 * service's progress notification and then calls stopSelf, ending that service's work after this
 * single download.
 */
package com.syveria.android.worldwebcams;

import com.syveria.android.worldwebcams.service.TimeLapseService;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;

public class TimeLapseTask extends ImageDownloadTask {

    private TimeLapseService service;

    public TimeLapseTask(TimeLapseService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String filePath) {
        TimeLapseUtils.showProgressNotification(service);
        service.stopSelf();
    }
}
