/*
 * Tests what MainActivity shows on first opening for each kind of device: stock, current driver,
 * older driver, or no root. It also tests where the title and Donate entries lead. Screens are
 * compared as whole strings built by Host.screen, so any change of wording, order or enabled state
 * fails these tests. driver is shared with the other test classes to fake an installed driver of a
 * given version.
 */
package eu.chainfire.cf3d.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Opening the app on each kind of device, and the title and Donate entries. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	/**
	 * The title's two-line summary, as Host.screen renders it, with its newline turned into " / ".
	 */
	private static final String TITLE = "NightMode v1.1 | Copyright (C) 2011 - ExampleDev / Tap to visit XDA thread\n";
	private static final String DONATE = "Donate\n  Donate ! | Support my efforts / PayPal: dev@mail.example\n";
	private final Host host = new Host(16384);

	@Before
	public void stockDevice() throws Exception {
		Host.newDevice();
	}

	static void driver(String version) throws Exception {
		// Each fake library carries a CF3D_VERSION marker: "1.1" makes the screen offer Uninstall
		// and NightMode, while "1.0" makes it ask for Upgrade.
		Files.writeString(Host.file("/system/lib/libGLESv1_CM.so").toPath(), "driver CF3D_VERSION=[GLESv1_CM/" + version + "]\n");
		Files.writeString(Host.file("/system/lib/libGLESv2.so").toPath(), "driver CF3D_VERSION=[GLESv2/" + version + "]\n");
	}

	@Test
	public void stockDeviceAsksForInstall() {
		host.openApp();
		assertEquals(TITLE
				+ "CF3D driver\n"
				+ "  Install | Install CF3D driver and reboot\n"
				+ "NightMode\n"
				+ "  Please install ! | Configuration is disabled until you install the CF3D driver (disabled)\n"
				+ DONATE, host.screen());
	}

	@Test
	public void currentDriverOffersNightMode() throws Exception {
		driver("1.1");
		host.openApp();
		assertEquals(TITLE
				+ "CF3D driver\n"
				+ "  Uninstall | Uninstall CF3D driver and reboot\n"
				+ "NightMode\n"
				+ "  Create shortcut | Create a Toggle NightMode shortcut on the home screen\n"
				+ "  NightMode | Currently in NightMode ? [ ]\n"
				+ "  Color | Set the NightMode color\n"
				+ DONATE, host.screen());
	}

	@Test
	public void olderDriverAsksForUpgrade() throws Exception {
		driver("1.0");
		host.openApp();
		assertEquals(TITLE
				+ "CF3D driver\n"
				+ "  Upgrade | Upgrade CF3D driver and reboot\n"
				+ "  Uninstall | Uninstall CF3D driver and reboot\n"
				+ "NightMode\n"
				+ "  Please upgrade ! | Configuration is disabled until you upgrade the CF3D driver (disabled)\n"
				+ DONATE, host.screen());
	}

	@Test
	public void withoutRootOkClosesTheApp() throws Exception {
		// An empty root-refused file in the device folder makes the stub su deny root.
		assertTrue(Host.file("root-refused").createNewFile());
		host.openApp();
		assertEquals("dialog 'NightMode': Could not acquire SuperUser access ! Is your device rooted ?\n  button: OK\n", host.screen());
		host.tap("OK");
		// OK on the root error finishes the activity, leaving no screen open.
		assertTrue(host.stack.isEmpty());
	}

	@Test
	public void titleOpensTheWebsite() {
		host.openApp();
		host.tap("NightMode v1.1");
		// The site is outside the app, so settle records the intent in opened instead of launching
		// it.
		assertEquals(Intent.ACTION_VIEW, host.opened.get(0).getAction());
		assertEquals("http://forum.example/showthread.php?t=1", host.opened.get(0).getDataString());
	}

	@Test
	public void donateOffersThePayPalAppOnlyWhenInstalled() {
		host.openApp();
		host.tap("Donate !");
		// Without the PayPal app, the dialog offers only the market and the browser.
		assertEquals("dialog 'Donate to ExampleDev'\n  item: View my apps in Market\n  item: Open PayPal in browser\n  button: Cancel\n", host.screen());
		host.tap("Open PayPal in browser");
		assertEquals("http://donate.example/dx.php", host.opened.get(0).getDataString());
		// Choosing the browser also closes the app.
		assertTrue(host.stack.isEmpty());

		ComponentName paypal = new ComponentName("com.paypal.android.p2pmobile", "com.paypal.android.p2pmobile.Start");
		shadowOf(Host.app().getPackageManager()).addActivityIfNotPresent(paypal);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		// Registering a launcher activity for the PayPal package makes the dialog offer "Open
		// PayPal app".
		shadowOf(Host.app().getPackageManager()).addIntentFilterForActivity(paypal, launcher);
		host.openApp();
		host.tap("Donate !");
		host.tap("Open PayPal app");
		// The address is shown in a dialog before PayPal opens, and its OK starts the app.
		assertTrue(host.screen().contains("The address is:\n\ndev@mail.example"));
		host.tap("OK");
		// Index 1 because the same Host still holds the browser intent from the first part.
		assertEquals(paypal, host.opened.get(1).getComponent());
		assertTrue(host.stack.isEmpty());
	}
}
