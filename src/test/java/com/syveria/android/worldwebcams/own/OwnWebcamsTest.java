package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import webcamserver.StandInWebcamServer;

@RunWith(RobolectricTestRunner.class)
public class OwnWebcamsTest {
	private StandInWebcamServer server;

	@Before
	public void setUp() throws Exception {
		server = StandInWebcamServer.start(0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void addTestSaveEditRemove() {
		ActivityController<WorldWebcamsActivity> controller = Robolectric.buildActivity(WorldWebcamsActivity.class).setup();
		WorldWebcamsActivity activity = controller.get();
		System.out.println("dialog " + ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		TestSupport.waitFor(() -> true);
		AlertDialog list = ShadowAlertDialog.getLatestAlertDialog();
		System.out.println("list items " + list.getListView().getAdapter().getCount());
		shadowOf(list).clickOnItem(1);
		TestSupport.waitFor(() -> activity.findViewById(R.id.EditWebcam).isShown());
		((EditText) activity.findViewById(R.id.EditWebcam_Name)).setText("Stand-in");
		((EditText) activity.findViewById(R.id.EditWebcam_Address)).setText(server.url("/image.jpg"));
		activity.findViewById(R.id.EditWebcam_TestButton).performClick();
		TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		activity.findViewById(R.id.EditWebcam_SaveButton).performClick();
		System.out.println("toast " + ShadowToast.getTextOfLatestToast());
		TestSupport.waitFor(() -> WebcamStorage.getTypes("Custom0").length == 2 && WebcamStorage.getTypes("Custom0")[1] != 99);
		System.out.println("types " + WebcamStorage.getTypes("Custom0")[1]);
		TestSupport.waitFor(() -> activity.getWebcamView().isCapturing());
		System.out.println("sel " + ((Spinner) activity.findViewById(R.id.spinner)).getSelectedItemPosition());
		System.out.println("shown " + activity.getWebcamView().isShown() + " " + activity.getWebcamView().getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_options);
		android.app.Dialog d = org.robolectric.shadows.ShadowDialog.getLatestDialog();
		System.out.println("ctx dialog " + d + " " + d.isShowing());
		android.widget.ListView lv = ((AlertDialog) d).getListView();
		for (int i = 0; i < lv.getAdapter().getCount(); i++) System.out.println(" item " + lv.getAdapter().getItem(i));
	}
}
