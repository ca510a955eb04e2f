/*
 * Tests BackgroundService under Robolectric with a shadow light sensor. They check that it
 * registers as a sensor listener while the screen is on and logs each reading. They also check
 * that it drops the listener on a screen-off broadcast and takes it back on screen-on, and that it
 * lets go of both once destroyed. Assertions read the app's shadow sensor manager and the captured
 * log. Screen changes go through real broadcasts drained from the main looper.
 */
package eu.chainfire.cf3d.nightmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;
import android.os.PowerManager;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSensor;

/** The light-sensor service, started by the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class BackgroundServiceTest {
	/**
	 * The service registers with this same shadow manager, so its listener list shows whether the
	 * service is listening.
	 */
	private final SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);

	private static List<String> log() {
		// Strips the service's tag prefix and drops lines containing "[SU", so lists compare only
		// the service's own messages.
		return ShadowLog.getLogsForTag("CF3D::NightMode").stream().map(item -> item.msg.replace("[CF3D::NightMode][Service] ", ""))
				.filter(msg -> !msg.contains("[SU")).collect(Collectors.toList());
	}

	private static void screen(String action) {
		Host.app().sendBroadcast(new Intent(action));
		// Broadcasts are delivered on the main looper, so without idling the receiver would not
		// have run before the next assertion.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void openingTheAppStartsTheService() throws Exception {
		Host.newDevice();
		// 16384 free blocks of 4096 bytes is 64 MiB, enough for any install.
		Host host = new Host(16384);
		host.openApp();
		// openApp starts the service through Host.settle, which records one controller per started
		// service.
		assertEquals(1, host.services.size());
		assertTrue(log().contains("Service started"));
	}

	@Test
	public void serviceLogsTheLightSensorWhileTheScreenIsOn() {
		Sensor light = ShadowSensor.newInstance(Sensor.TYPE_LIGHT);
		shadowOf(sensors).addSensor(light);
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		// The screen is on by default, so create registers the listener at once.
		assertEquals(List.of(service), shadowOf(sensors).getListeners());
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(light, new float[] { 42f }).build());

		screen(Intent.ACTION_SCREEN_OFF);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		screen(Intent.ACTION_SCREEN_ON);
		// A second screen-on must not register twice: the listeners still hold one service and the
		// log one more "Enabling".
		screen(Intent.ACTION_SCREEN_ON);
		assertEquals(List.of(service), shadowOf(sensors).getListeners());
		assertEquals(List.of("Service created", "Light Sensor: null / null / 0.0", "Enabling light sensor", "Light level: 42.0",
				"Disabling light sensor", "Enabling light sensor"), log());
	}

	@Test
	public void serviceCreatedWithTheScreenOffWaitsForIt() {
		// With the screen reported off at create, the service waits for the broadcast before
		// registering.
		shadowOf((PowerManager) Host.app().getSystemService(Context.POWER_SERVICE)).setIsScreenOn(false);
		BackgroundService service = Robolectric.buildService(BackgroundService.class).create().get();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		screen(Intent.ACTION_SCREEN_ON);
		assertEquals(List.of(service), shadowOf(sensors).getListeners());
	}

	@Test
	public void destroyedServiceLetsGoOfTheSensorAndTheScreen() {
		shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_LIGHT));
		Robolectric.buildService(BackgroundService.class).create().destroy();
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
		// No listener comes back after destroy, so the screen receiver was unregistered as well.
		screen(Intent.ACTION_SCREEN_ON);
		assertTrue(shadowOf(sensors).getListeners().isEmpty());
	}
}
