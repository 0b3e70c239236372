package com.syveria.android.worldwebcams.h7;

import android.os.Bundle;
import android.Manifest;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.Analytics;
import com.syveria.android.worldwebcams.TestSupport;
import com.google.android.gms.measurement.AppMeasurement;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import java.util.*;

@RunWith(RobolectricTestRunner.class)
public class ProbeH7Test {
	@Test
	public void probe() throws Exception {
		ShadowLog.stream = System.out;
		Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.WAKE_LOCK);
		final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
		AppMeasurement.getInstance(RuntimeEnvironment.getApplication()).registerOnMeasurementEventListener(new AppMeasurement.OnEventListener() {
			public void onEvent(String origin, String name, Bundle params, long ts) { seen.add(name + params); System.out.println("PROBE event " + name + params); }
		});
		WorldWebcamsActivity a = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		Analytics.logEvent(Analytics.EventCategory.MENU, "probe", "x", null);
		long end = System.currentTimeMillis() + 5000;
		while (System.currentTimeMillis() < end) { org.robolectric.shadows.ShadowLooper.idleMainLooper(); Thread.sleep(50); }
		System.out.println("PROBE seen=" + seen);
	}
}
