/*
 * Helpers the tests share: waitFor polls a condition while advancing Robolectric's main looper and
 * sleeping real time between polls, so both background threads and posted main-thread work make
 * progress; forgetFileProviderRoots clears FileProvider's static root cache by reflection.
 */
package com.syveria.android.worldwebcams;

import static org.junit.Assert.fail;

import android.os.Looper;
import androidx.core.content.FileProvider;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.robolectric.Shadows;

/** Waits for work on background threads and the main looper. */
public final class TestSupport {

	private TestSupport() {
	}

	/** Runs the main looper, its clock going with real time, until the condition holds; fails after 10 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			// idleFor moves the looper's clock 20 ms on and runs everything falling due, so
			// delayed posts run too.
			Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) {
				return;
			}
			// The deadline is wall-clock time, so a condition that never holds fails after about
			// 10 s of real time.
			if (System.currentTimeMillis() > end) {
				fail("condition not met within 10 s");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				// On interrupt the flag is set again and the wait ends at once without failing.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}

	/**
	 * Forgets the FileProvider roots kept in its static cache: they hold an earlier test's external
	 * storage folder, which each test gets anew.
	 */
	public static void forgetFileProviderRoots() throws ReflectiveOperationException {
		Field cache = FileProvider.class.getDeclaredField("sCache");
		// The field is private, so access is opened before reading it.
		cache.setAccessible(true);
		((Map<?, ?>) cache.get(null)).clear();
	}
}
