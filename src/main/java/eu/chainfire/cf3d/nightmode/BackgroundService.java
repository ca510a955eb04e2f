/*
 * A started service that logs ambient light readings only while the screen is on. onCreate looks
 * up the light sensor, registers a screen on/off receiver, and starts listening at once if the
 * screen is already on. The receiver then switches sensor listening on and off, and
 * listeningLightSensor tracks whether the listener is registered. onDestroy removes the receiver
 * and then the sensor listener.
 */
package eu.chainfire.cf3d.nightmode;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import java.util.List;

public class BackgroundService extends Service implements SensorEventListener {
	private NotificationManager mNM;
	private Notification mNotification; 
    private SensorManager mSensorManager;
    private Sensor mLightSensor;
    private boolean listeningLightSensor = false;
    private BroadcastReceiver mReceiver;
    
    private void log(String message) {
    	Log.i("CF3D::NightMode", "[CF3D::NightMode][Service] " + message);
    }
    
    @Override
    public IBinder onBind(Intent intent) {
    	return null;    	
    }
 
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	log("Service started");
    	// Asks the system to recreate the service if it is killed, which runs onCreate again.
    	return START_STICKY;
    }

	@Override
	public void onCreate() {
    	log("Service created"); 		
		mSensorManager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
        mLightSensor = mSensorManager.getDefaultSensor(Sensor.TYPE_LIGHT);

        List<Sensor> list = mSensorManager.getSensorList(Sensor.TYPE_LIGHT);
        for (Sensor sensor: list) {
            log("Light Sensor: " + sensor.getName() + " / " + sensor.getVendor() + " / " + new Float(sensor.getResolution()).toString());
        }
        
    	listenForScreen();    	        
        // Screen broadcasts only report changes, so the current state must be read here or nothing
        // would be logged until the next screen-on.
        if (((PowerManager)getSystemService(POWER_SERVICE)).isScreenOn()) listenForLightSensor(true);
	}

	@Override
	public void onDestroy() {
		// The receiver goes first, so no later screen-on broadcast can register the sensor
		// listener again after it is stopped.
		unregisterReceiver(mReceiver);
		listenForLightSensor(false);
		super.onDestroy();
	}
	
	private void listenForScreen() {
		mReceiver = new BroadcastReceiver() {
			@Override public void onReceive(Context context, Intent intent) {				
		        // Screen on/off broadcasts reach only receivers registered in code, which is why
		        // this receiver is built here.
		        if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
		        	listenForLightSensor(true);
		        }
		        else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
		        	listenForLightSensor(false);
		        }
		    }
		};
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		
		registerReceiver(mReceiver, filter);				
	}
	
	private void listenForLightSensor(boolean enable) {
		// The flag makes repeated calls no-ops, for example a screen-on broadcast arriving when
		// onCreate has already enabled the sensor.
		if (enable && !listeningLightSensor) {
			log("Enabling light sensor");
	        // Requests updates as fast as the hardware can deliver them.
	        mSensorManager.registerListener(this, mLightSensor, SensorManager.SENSOR_DELAY_FASTEST);	 
	        listeningLightSensor = true;
		} else if (!enable && listeningLightSensor) {
			log("Disabling light sensor");
	        // Removes this listener from every sensor it was registered with.
	        mSensorManager.unregisterListener(this);
	        listeningLightSensor = false;	        
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
		log("Accuracy: " + new Integer(accuracy).toString());
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// For a light sensor, the first value is the illuminance in lux.
		log("Light level: " + new Float(event.values[0]).toString());
	}    
}
