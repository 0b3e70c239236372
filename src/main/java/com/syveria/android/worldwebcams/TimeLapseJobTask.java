/*
 * Image download task for the time-lapse job service. When onPostExecute runs, it refreshes the
 * service's progress notification and, only on Lollipop and newer, calls finishJob; on older
 * versions it only refreshes the notification.
 */
package com.syveria.android.worldwebcams;

import com.syveria.android.worldwebcams.service.TimeLapseJobService;
import com.syveria.android.worldwebcams.storage.TimeLapseUtils;

public class TimeLapseJobTask extends ImageDownloadTask {

    private TimeLapseJobService service;

    public TimeLapseJobTask(TimeLapseJobService service) {
        this.service = service;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected void onPostExecute(String filePath) {
        TimeLapseUtils.showProgressNotification(service);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            service.finishJob();
        }
    }
}
