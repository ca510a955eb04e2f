/*
 * Prepares a shadow light sensor and a Host with 16384 free blocks, then takes one of two paths.
 * With -Dshortcut it runs the picker and launches the returned toggle intent, printing the result
 * and the mode. Otherwise it opens the app and feeds one light reading if the background service
 * started. It then taps each given text, printing the screen after each tap, whether a reboot
 * happened, and the intents opened or broadcast. Both lists are cleared after every tap so each
 * block shows only that tap's effects.
 */
package eu.chainfire.cf3d.nightmode;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/**
 * The start, not a test: opens the app in Robolectric as a launcher tap would, on the device
 * folder $CF3D_DEVICE as it was left (stubs/su lays a stock device when there is none), with a
 * light sensor and 64 MiB free on /system, and prints what the screen shows. -Dtap="A,B" then taps
 * each text in turn: a dialog's button or item, or an entry of the settings screen.
 * -Dshortcut instead picks the toggle shortcut as the launcher does, and taps it.
 * Kept out of the plain test run; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void run() {
		// Sends the app's log lines to standard output, interleaved with the screen dumps.
		ShadowLog.stream = System.out;
		SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);

		// 16384 blocks of 4096 bytes is the 64 MiB free on /system.
		Host host = new Host(16384);
		if (System.getProperty("shortcut") != null) {
			// The launcher's shortcut picker, then a tap on the shortcut that it returned.
			Activity picker = Robolectric.buildActivity(LauncherShortcuts.class, new Intent(Intent.ACTION_CREATE_SHORTCUT)).setup().get();
			Intent shortcut = shadowOf(picker).getResultIntent();
			System.out.println("\n== picked (result " + shadowOf(picker).getResultCode() + ", finishing " + picker.isFinishing() + ")\n" + shortcut.getExtras());
			host.launch(shortcut.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT));
			System.out.println("\n== shortcut tapped, activities left open: " + host.stack.size() + "\nnightmode: " + CF3D.getNightMode());
			return;
		}
		host.openApp();
		System.out.println("\n== opened\n" + host.screen());
		// The reading goes to the service's listener, so it is sent only when a service was
		// started.
		if (!host.services.isEmpty()) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 42f }).build());
		}
		// Commas with surrounding spaces split the list; an unset property gives one empty text,
		// which is skipped.
		for (String tap : System.getProperty("tap", "").trim().split("\\s*,\\s*")) {
			if (tap.isEmpty()) continue;
			// File.length is 0 for a missing file, so any reboot line written by the tap makes the
			// length grow.
			long reboots = Host.file("/reboots").length();
			host.tap(tap);
			System.out.println("\n== tapped '" + tap + "'\n" + host.screen());
			if (Host.file("/reboots").length() > reboots) System.out.println("(the device rebooted)");
			for (Intent intent : host.opened) System.out.println("opened: " + intent);
			for (Intent intent : shadowOf(Host.app()).getBroadcastIntents()) System.out.println("broadcast: " + intent + " " + intent.getExtras());
			host.opened.clear();
			// Cleared so the next tap prints only its own intents and broadcasts.
			shadowOf(Host.app()).clearBroadcastIntents();
		}
		System.out.println("\nnightmode: " + CF3D.getNightMode());
	}
}
