/*
 * Tests the NightMode checkbox, the Color list, the shortcut entry, the launcher shortcut picker
 * and the toggle that the shortcut runs, all with a current driver installed. The mode is read
 * back through CF3D.getNightMode, and the chosen colour from the default shared preferences under
 * "color". The picker and toggle tests drive LauncherShortcuts and ToggleActivity directly, as a
 * launcher would, rather than through the settings screen.
 */
package eu.chainfire.cf3d.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** NightMode on and off, its colour, and the toggle shortcuts, with the current driver. */
@RunWith(RobolectricTestRunner.class)
public class NightModeTest {
	private final Host host = new Host(16384);

	@Before
	public void currentDriver() throws Exception {
		Host.newDevice();
		// Version 1.1 is current, so the NightMode entries are enabled.
		MainActivityTest.driver("1.1");
	}

	private static String storedColor() {
		// Null when no colour was ever chosen.
		return PreferenceManager.getDefaultSharedPreferences(Host.app()).getString("color", null);
	}

	@Test
	public void checkboxSetsTheStoredColorOrDisabled() {
		// Stored before opening so that the checkbox uses it when turned on.
		PreferenceManager.getDefaultSharedPreferences(Host.app()).edit().putString("color", "blue").commit();
		MainActivity screen = host.openApp();
		host.tap("NightMode");
		assertEquals("blue", CF3D.getNightMode());
		// Toggling the checkbox opens no other screen and leaves the settings open.
		assertEquals(1, host.stack.size());
		assertFalse(screen.isFinishing());
		assertTrue(host.screen().contains("NightMode | Currently in NightMode ? [x]"));
		host.tap("NightMode");
		assertEquals("disabled", CF3D.getNightMode());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void colorIsStoredAndAppliedOnlyWhileOn() {
		host.openApp();
		host.tap("Color");
		host.tap("Green");
		// The list stores the entry value, "green", not the label "Green".
		assertEquals("green", storedColor());
		// Choosing a colour while off only stores it.
		assertEquals("disabled", CF3D.getNightMode());
		host.tap("NightMode");
		assertEquals("green", CF3D.getNightMode());
		host.tap("Color");
		host.tap("Amber");
		assertEquals("amber", storedColor());
		// While on, a new colour takes effect at once.
		assertEquals("amber", CF3D.getNightMode());
	}

	@Test
	public void createShortcutInstallsItOnce() {
		host.openApp();
		host.tap("Create shortcut");
		List<Intent> sent = shadowOf(Host.app()).getBroadcastIntents();
		// One tap sends exactly one install broadcast.
		assertEquals(1, sent.size());
		assertEquals("com.android.launcher.action.INSTALL_SHORTCUT", sent.get(0).getAction());
		assertShortcut(sent.get(0));
		// The entry is then disabled, so it cannot send the shortcut a second time.
		assertTrue(host.screen().contains("home screen (disabled)"));
	}

	private static void assertShortcut(Intent shortcut) {
		assertEquals("Toggle NightMode", shortcut.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
		Intent.ShortcutIconResource icon = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
		assertEquals("eu.chainfire.cf3d.nightmode:drawable/icon", icon.resourceName);
		Intent toggle = shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		assertEquals("eu.chainfire.cf3d.nightmode.SHORTCUT_EXECUTE", toggle.getAction());
		assertEquals(ToggleActivity.class.getName(), toggle.getComponent().getClassName());
	}

	private static Activity picker() {
		// ACTION_CREATE_SHORTCUT is how a launcher asks for a shortcut; the picker answers through
		// its result.
		return Robolectric.buildActivity(LauncherShortcuts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
	}

	@Test
	public void pickerReturnsTheShortcut() {
		Activity picker = picker();
		assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
		assertShortcut(shadowOf(picker).getResultIntent());
		assertTrue(picker.isFinishing());
	}

	@Test
	public void shortcutTogglesNightMode() {
		Intent toggle = shadowOf(picker()).getResultIntent().getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
		host.launch(toggle);
		// ToggleActivity finishes at once, so nothing stays open.
		assertTrue(host.stack.isEmpty());
		// With no colour stored, toggling on gives red.
		assertEquals("red", CF3D.getNightMode());
		host.launch(toggle);
		assertEquals("disabled", CF3D.getNightMode());
		// Any mode other than disabled, such as the sensor mode, is turned off by the toggle.
		CF3D.setNightMode(NightMode.MODE_SENSOR);
		host.launch(toggle);
		assertEquals("disabled", CF3D.getNightMode());
	}
}
