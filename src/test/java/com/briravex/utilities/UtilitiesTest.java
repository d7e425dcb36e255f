/*
 * Unit tests for several helpers: LogUtilities writing to its log file, PermissionUtilities
 * reading permission results, ColorUtilities per-channel arithmetic, EnhancedArrayAdapter hiding
 * items and handling selection (through a stub item), and the duration text of
 * CpuInfoActivity.Utilities. Each test stands alone; only the logging test changes shared state,
 * and it restores that state in a finally block.
 */
package com.briravex.utilities;

import android.content.Context;
import android.content.pm.PackageManager;
import android.view.View;

import com.briravex.batterytile.CpuInfoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.file.Files;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class UtilitiesTest {
	private static final int GRANTED = PackageManager.PERMISSION_GRANTED, DENIED = PackageManager.PERMISSION_DENIED;
	private final Context iContext = RuntimeEnvironment.getApplication();

	@Test
	public void logGoesToTheFileWhenAsked() throws Exception {
		// Turns on info-level logging to the file; the finally block restores errors-only logging
		// without a file, so other tests see the usual setting.
		LogUtilities.initialize(iContext, LogUtilities.DEBUG_INFO, true);
		try {
			LogUtilities.show(this, "written");
			LogUtilities.show(this, new IllegalStateException("failed"));
			String log = new String(Files.readAllBytes(LogUtilities.getLogFile(iContext).toPath()));
			// A logged message is written after the caller's simple class name, and an exception
			// is written by its message.
			assertTrue(log, log.contains(": UtilitiesTest: written\n"));
			assertTrue(log, log.contains(": failed\n"));
		} finally {
			LogUtilities.initialize(iContext, LogUtilities.DEBUG_ERRORS, false);
		}
		assertFalse(LogUtilities.isLoggingToFile());
	}

	@Test
	public void permissionRules() {
		String[] requested = { "a", "b" };
		// Results line up with the requested array ("a" granted, "b" denied), and the names
		// argument picks which entries are checked: "a" alone passes, "b" alone fails.
		assertTrue(PermissionUtilities.permissionsGranted(requested, new String[] { "a" }, new int[] { GRANTED, DENIED }));
		assertFalse(PermissionUtilities.permissionsGranted(requested, new String[] { "b" }, new int[] { GRANTED, DENIED }));
		// Without names, every result is checked, so the denied "b" fails.
		assertFalse(PermissionUtilities.permissionsGranted(requested, new int[] { GRANTED, DENIED }));
		// A single GRANTED result passes even though two names were requested.
		assertTrue(PermissionUtilities.permissionsGranted(requested, new int[] { GRANTED }));
		// A single name is looked up by its position in requested, and a name not in the list
		// ("c") counts as not granted.
		assertTrue(PermissionUtilities.permissionGranted("a", requested, new int[] { GRANTED, DENIED }));
		assertFalse(PermissionUtilities.permissionGranted("c", requested, new int[] { GRANTED, DENIED }));
	}

	@Test
	public void colorsBlendAndClamp() {
		// Halfway between black and white, each channel is 255 × 0.5 = 127.5, stored as 0x7F.
		assertEquals(0xFF7F7F7F, ColorUtilities.blend(0xFF000000, 0xFFFFFFFF, 0.5f));
		// A factor above 1 is clamped, giving exactly the second color, alpha included.
		assertEquals(0xFF102030, ColorUtilities.blend(0x00000000, 0xFF102030, 2f));
		// Channels are subtracted and floored at zero: red 0x80 − 0xA0 gives 00, green 0x30 − 0x20
		// gives 10, blue gives 00. The first color's alpha (0x80) is kept.
		assertEquals(0x80001000, ColorUtilities.decrease(0x80803020, 0xFFA02030));
		// Channels are added and capped at FF: red 0x80 + 0xA0 gives FF, green 50, blue 40. The
		// alpha stays 0x80 even though the second color's alpha is 00.
		assertEquals(0x80FF5040, ColorUtilities.increase(0x80803020, 0x00A02020));
	}

	/**
	 * A stub item with fixed visibility and a selection the test can flip; its views are never
	 * inflated, so the layout is 0 and initializeView does nothing.
	 */
	private static class Item extends EnhancedListItem {
		private final boolean iVisible;
		private boolean iSelected = true;

		Item(EnhancedArrayAdapter adapter, boolean visible) {
			super(adapter);
			iVisible = visible;
		}

		@Override public boolean isSelected() { return iSelected; }

		@Override public int getLayout() { return 0; }

		@Override public void initializeView(Context context, View view, int position) { }

		@Override public boolean isVisible() { return iVisible; }
	}

	@Test
	public void adapterCountsPlacesAndSelectsOnlyVisibleItems() {
		EnhancedArrayAdapter adapter = new EnhancedArrayAdapter(iContext);
		Item a = new Item(adapter, true), hidden = new Item(adapter, false), c = new Item(adapter, true);
		adapter.reload(List.of(a, hidden, c));
		// Counts and positions cover visible items only: 2 items, position 1 is c, position 2 is
		// null, and the hidden item's position is -1.
		assertEquals(2, adapter.getCount());
		assertSame(c, adapter.getItem(1));
		assertNull(adapter.getItem(2));
		assertEquals(-1, adapter.getPosituion(hidden));
		// getAllItems still includes the hidden item.
		assertEquals(3, adapter.getAllItems().size());
		assertEquals(List.of(a, c), adapter.getSelectedItems());
		a.iSelected = c.iSelected = false;
		// The hidden item stays selected, yet no selection exists, so hidden items do not count.
		assertFalse(adapter.selectionExists());
		// remove(0) takes out a and returns it, leaving hidden and c.
		assertSame(a, adapter.remove(0));
		assertEquals(List.of(hidden, c), adapter.getAllItems());
	}

	@Test
	public void durationsJoinWithTheLastSeparator() {
		// 3723000 ms is 1 h + 2 min + 3 s. The parts are joined with commas, and the last two with
		// "and".
		assertEquals("1 hour, 2 minutes and 3 seconds", CpuInfoActivity.Utilities.getTimeString(iContext, 3723000, 0, 0, true, true));
		// 86461000 ms is 1 day, 1 minute and 1 second. With the last flag false the seconds are
		// left out, and single units stay singular.
		assertEquals("1 day and 1 minute", CpuInfoActivity.Utilities.getTimeString(iContext, 86400000 + 61000, 0, 0, true, false));
		// 500 ms with seconds left out reads "0 minutes".
		assertEquals("0 minutes", CpuInfoActivity.Utilities.getTimeString(iContext, 500, 0, 0, true, false));
	}
}
