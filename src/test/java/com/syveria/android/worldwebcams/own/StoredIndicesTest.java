/*
 * Checks that removing a favorite or an own webcam renumbers every stored index that points past
 * it and drops the ones that pointed at it. store writes the same group and index into the
 * default-webcam settings and into wallpaperPrefs. In widgetPrefs, widgets 5 and 6 point into that
 * group at indices 1 and 0, and widget 7 points at Europe 3 as a control. indices reads all five
 * back as one string, using "none" or -1 for a missing value.
 */
package com.syveria.android.worldwebcams.own;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.preference.PreferenceManager;
import com.syveria.android.worldwebcams.storage.FavoritesStore;
import com.syveria.android.worldwebcams.storage.WebcamStorage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The indices stored for the default webcam, favorites, wallpaper and widgets follow a removal. */
@RunWith(RobolectricTestRunner.class)
public class StoredIndicesTest {
	private final Context context = RuntimeEnvironment.getApplication();
	private final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
	private final SharedPreferences wallpaper = context.getSharedPreferences("wallpaperPrefs", 0);
	private final SharedPreferences widgets = context.getSharedPreferences("widgetPrefs", 0);

	private void store(String group, int defaultWebcam, int wallpaperWebcam) {
		settings.edit().putString("preference_default_webcam_group", group).putString("preference_default_webcam", "" + defaultWebcam).commit();
		wallpaper.edit().putString("group", group).putInt("webcam", wallpaperWebcam).commit();
		widgets.edit().putString("group5", group).putInt("webcam5", 1).putString("group6", group).putInt("webcam6", 0)
				.putString("group7", "Europe").putInt("webcam7", 3).commit();
	}

	private String favorites() {
		String[] entries = new String[FavoritesStore.getFavoriteCount()];
		for (int i = 0; i < entries.length; i++) {
			entries[i] = FavoritesStore.getFavorite(i).toString();
		}
		return Arrays.toString(entries);
	}

	private String indices() {
		return settings.getString("preference_default_webcam", "none") + " " + wallpaper.getInt("webcam", -1) + " "
				+ widgets.getInt("webcam5", -1) + " " + widgets.getInt("webcam6", -1) + " " + widgets.getInt("webcam7", -1);
	}

	@Test
	public void favoritesKeepTheirNumberingWhenOneIsRemoved() {
		for (String favorite : new String[] {"Europe;0", "NorthAmerica;4", "Europe;2", "NorthAmerica;1"}) {
			FavoritesStore.addFavorite(favorite.split(";")[0], Integer.parseInt(favorite.split(";")[1]));
		}
		// Default at favorite 3, wallpaper at favorite 2, widget 5 at 1, widget 6 at 0.
		store("Favorites", 3, 2);
		// Removing favorite 1 gives 3→2 and 2→1. Widget 5, which pointed at 1, loses its index
		// (-1), widget 6 keeps 0 and Europe 3 is untouched: "2 1 -1 0 3".
		FavoritesStore.removeFavorite(1);
		assertEquals("[Europe;0, Europe;2, NorthAmerica;1]", favorites());
		// Names follow the remaining favorites in order: Europe 0, Europe 2 and NorthAmerica 1.
		assertEquals(Arrays.asList("Old town square", "Canal", "Bridge"), Arrays.asList(FavoritesStore.getNames()));
		assertEquals("2 1 -1 0 3", indices());
		// Favorite 2 is now the default's target, so the default key is removed while the
		// wallpaper stays at 1.
		FavoritesStore.removeFavorite(2);
		assertEquals("[Europe;0, Europe;2]", favorites());
		assertEquals("none 1 -1 0 3", indices());
	}

	@Test
	public void removingAnOwnWebcamMovesTheStoredIndices() throws Exception {
		for (int i = 0; i < 4; i++) {
			// The types alternate as i % 2: 0, 1, 0, 1.
			WebcamStorage.saveWebcam("Custom0", i, "Cam " + i, "http://localhost:1/" + i + ".jpg", i % 2);
		}
		// thumbnails 96 high of images 16 and 32 wide and 6 high
		File image = new File(context.getCacheDir(), "image.jpg");
		for (int i : new int[] {1, 3}) {
			try (FileOutputStream out = new FileOutputStream(image)) {
				// Widths are 8 * (i + 1), so 16 for i = 1 and 32 for i = 3, each 6 high.
				Bitmap.createBitmap(8 * (i + 1), 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
			assertTrue(WebcamStorage.saveThumbnail("Custom0", i, image.getPath()));
		}
		FavoritesStore.addFavorite("Custom0", 1);
		FavoritesStore.addFavorite("NorthAmerica", 3);
		FavoritesStore.addFavorite("Custom0", 3);
		store("Custom0", 3, 2);
		// Removing index 1 shifts Cam 2 and Cam 3 down, with types [0, 0, 1]. Thumbnail 1 is
		// deleted and thumbnail 3 moves to index 2.
		WebcamStorage.removeWebcam("Custom0", 1);
		assertEquals(Arrays.asList("Cam 0", "Cam 2", "Cam 3"), Arrays.asList(WebcamStorage.getNames("Custom0")));
		assertEquals("[0, 0, 1]", Arrays.toString(WebcamStorage.getTypes("Custom0")));
		assertNull(WebcamStorage.loadThumbnail("Custom0", 1));
		// The moved thumbnail is 96 high, so its width is 32 * 96 / 6 = 512.
		assertEquals(512, WebcamStorage.loadThumbnail("Custom0", 2).getWidth());
		assertFalse(WebcamStorage.thumbnailExists("Custom0", 3));
		// Custom0;1 is dropped, Custom0;3 becomes Custom0;2, and the stored indices move exactly
		// as in the favorites test.
		assertEquals("[NorthAmerica;3, Custom0;2]", favorites());
		assertEquals("2 1 -1 0 3", indices());
		// Index 2 is now the default's webcam, so the default key is removed and the favorite
		// Custom0;2 goes with it.
		WebcamStorage.removeWebcam("Custom0", 2);
		assertEquals("[NorthAmerica;3]", favorites());
		assertEquals("none 1 -1 0 3", indices());
	}
}
