/*
 * Tests the driver install, upgrade and uninstall as taps on the settings screen, checked through
 * the files they leave in the device folder. Each test starts from a stock device laid out again
 * by Host.newDevice. The /reboots file gains one line per reboot, so its contents show how many
 * reboots ran and from where. Error cases check the dialog text and that OK closes the app.
 */
package eu.chainfire.cf3d.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Install, upgrade and uninstall through the settings screen, and the rescue script. */
@RunWith(RobolectricTestRunner.class)
public class DriverTest {
	/**
	 * The stock libraries' contents on a fresh device, expected back after any uninstall.
	 */
	private static final String STOCK_V1 = "stock libGLESv1_CM.so\n";
	private static final String STOCK_V2 = "stock libGLESv2.so\n";

	@Before
	public void stockDevice() throws Exception {
		Host.newDevice();
	}

	static String read(String path) throws Exception {
		// Device paths resolve inside the device folder, so this reads what the app wrote through
		// su.
		return Files.readString(Host.file(path).toPath());
	}

	static String asset(String name) throws Exception {
		// The app's bundled assets: the replacement libraries and the uninstall script that
		// install copies.
		return new String(Host.app().getAssets().open(name).readAllBytes());
	}

	private void install() throws Exception {
		Host host = new Host(16384);
		// 16384 blocks leave 64 MiB free, so the space check passes.
		host.openApp();
		host.tap("Install");
	}

	@Test
	public void installReplacesTheLibrariesAndReboots() throws Exception {
		install();
		// The stock libraries are moved to _ORG_CF3D backups before the replacements are written.
		assertEquals(STOCK_V1, read("/system/lib/libGLESv1_CM_ORG_CF3D.so"));
		assertEquals(STOCK_V2, read("/system/lib/libGLESv2_ORG_CF3D.so"));
		assertEquals(asset("libGLESv1_CM_CF3D.so"), read("/system/lib/libGLESv1_CM.so"));
		assertEquals(asset("libGLESv2_CF3D.so"), read("/system/lib/libGLESv2.so"));
		// The script gets a header that remounts /system read-write and stops services, then the
		// asset script follows.
		assertEquals("#!/system/bin/sh\nmount -o rw -o remount /dev/block/mtdblock3 /system\nstop\n" + asset("cf3d_uninstall.sh"),
				read("/system/lib/cf3d_uninstall.sh"));
		assertEquals("1\n", read("/props/persist.service.adb.enable"));
		// One line per reboot: install reboots once, with -f.
		assertEquals("reboot -f\n", read("/reboots"));

		Host reopened = new Host(16384);
		// On reopening, the app detects the installed driver and offers Uninstall and the
		// NightMode settings.
		reopened.openApp();
		assertTrue(reopened.screen().contains("  Uninstall |"));
		assertTrue(reopened.screen().contains("  Color |"));
	}

	@Test
	public void upgradeKeepsTheBackups() throws Exception {
		// Version 1.0 counts as an older driver, so the screen offers Upgrade.
		MainActivityTest.driver("1.0");
		// Backups with contents differing from the libraries prove that upgrade leaves existing
		// backups alone.
		Files.writeString(Host.file("/system/lib/libGLESv1_CM_ORG_CF3D.so").toPath(), "first v1\n");
		Files.writeString(Host.file("/system/lib/libGLESv2_ORG_CF3D.so").toPath(), "first v2\n");
		Host host = new Host(16384);
		host.openApp();
		host.tap("Upgrade");
		assertEquals("first v1\n", read("/system/lib/libGLESv1_CM_ORG_CF3D.so"));
		assertEquals("first v2\n", read("/system/lib/libGLESv2_ORG_CF3D.so"));
		assertEquals(asset("libGLESv2_CF3D.so"), read("/system/lib/libGLESv2.so"));
		assertEquals("reboot -f\n", read("/reboots"));
	}

	@Test
	public void uninstallRestoresTheStockLibraries() throws Exception {
		install();
		Host host = new Host(16384);
		host.openApp();
		host.tap("Uninstall");
		assertEquals(STOCK_V1, read("/system/lib/libGLESv1_CM.so"));
		assertEquals(STOCK_V2, read("/system/lib/libGLESv2.so"));
		assertFalse(Host.file("/system/lib/cf3d_uninstall.sh").exists());
		// Two lines: the install's reboot, then the uninstall's.
		assertEquals("reboot -f\nreboot -f\n", read("/reboots"));

		Host reopened = new Host(16384);
		reopened.openApp();
		assertTrue(reopened.screen().contains("  Install |"));
	}

	@Test
	public void rescueScriptRestoresTheStockLibraries() throws Exception {
		install();
		// Runs the uninstall script through the stub su, fed on standard input as a rescue shell
		// would be.
		Process shell = new ProcessBuilder("su").redirectInput(Host.file("/system/lib/cf3d_uninstall.sh")).start();
		assertEquals(0, shell.waitFor());
		assertEquals(STOCK_V1, read("/system/lib/libGLESv1_CM.so"));
		assertEquals(STOCK_V2, read("/system/lib/libGLESv2.so"));
		assertFalse(Host.file("/system/lib/cf3d_uninstall.sh").exists());
		// The second line comes from the script itself, whose reboot carries no -f.
		assertEquals("reboot -f\nreboot \n", read("/reboots"));
	}

	@Test
	public void deviceErrorsAreShownAndOkClosesTheScreen() throws Exception {
		Host full = new Host(100);
		full.openApp();
		// Need 2 × 307200 + 10 × 4096 = 655360 bytes against 100 × 4096 = 409600 free, which
		// leaves 245760 short.
		full.tap("Install");
		// 100 free blocks of 4096 bytes against 2 * 300 KiB for the libraries and 10 spare blocks.
		assertEquals("dialog 'CF3D driver': ERROR\n\nNot enough space available ! Need 245760 more bytes !\n  button: OK\n", full.screen());
		full.tap("OK");
		// OK on the error finishes the only activity, so the app closes.
		assertTrue(full.stack.isEmpty());
		// The failed install changed nothing.
		assertEquals(STOCK_V1, read("/system/lib/libGLESv1_CM.so"));

		// A current driver with no _ORG_CF3D backups gives uninstall no original to restore.
		MainActivityTest.driver("1.1");
		Host host = new Host(16384);
		host.openApp();
		host.tap("Uninstall");
		assertEquals("dialog 'CF3D driver': ERROR\n\nCould not locate original v1 driver\n  button: OK\n", host.screen());
		host.tap("OK");
		assertTrue(host.stack.isEmpty());
	}
}
