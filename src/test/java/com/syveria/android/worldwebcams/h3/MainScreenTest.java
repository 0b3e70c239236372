package com.syveria.android.worldwebcams.h3;

import static org.junit.Assert.*;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.syveria.android.worldwebcams.R;
import com.syveria.android.worldwebcams.TestSupport;
import com.syveria.android.worldwebcams.activity.WorldWebcamsActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	private static AlertDialog choose(int position) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = dialog.getListView();
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		return dialog;
	}

	@Test
	public void firstStartPicksGroup() {
		WorldWebcamsActivity activity = Robolectric.buildActivity(WorldWebcamsActivity.class).setup().get();
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(picker.isShowing());
		assertEquals(5, picker.getListView().getAdapter().getCount());
		choose(0);
		TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != picker);
		assertFalse(picker.isShowing());
		AlertDialog list = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(6, list.getListView().getAdapter().getCount());
		View row = list.getListView().getAdapter().getView(3, null, list.getListView());
		assertEquals("Mountain lake", ((TextView) row.findViewById(R.id.TextView)).getText().toString());
		choose(3);
		TestSupport.waitFor(() -> activity.getYouTubeLayout().getVisibility() == View.VISIBLE);
	}
}
