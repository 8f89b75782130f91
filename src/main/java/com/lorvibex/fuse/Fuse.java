/*
 * Hosts a native program in an activity, relaying Android lifecycle, touch, key and accelerometer
 * input to static native methods. onCreate builds the GL view, finds an accelerometer and then
 * calls FuseOnCreate with the APK path and the files directory, which has a trailing slash. The
 * listener is registered only between onResume and onPause, so accelerometer readings reach native
 * code only while the activity is in the foreground. Every forwarding happens on the UI thread.
 */
package com.lorvibex.fuse;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.WindowManager;

import java.io.File;
import java.util.List;

public class Fuse extends Activity implements SensorEventListener {
	private FuseGLSurfaceView m_glview;
	private Sensor m_sensor = null;
	private SensorManager m_sensormanager;
	@Override protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    // ask the system to set the screen to stay on
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
	                         WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // create view
	    m_glview = new FuseGLSurfaceView(this);
	    setContentView(m_glview);
	    // look up the accelerometer (registered in onResume)
	    m_sensormanager = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
	    if (m_sensormanager != null) {
	    	// If the list has several accelerometers, the loop keeps the last one. If it has none,
	    	// m_sensor stays null and all sensor registration is skipped.
	    	List<Sensor> sensors = m_sensormanager.getSensorList(Sensor.TYPE_ALL);
	    	int sensorindex = -1;
	    	for (int i = 0; i < sensors.size(); i++) {
	    		if (sensors.get(i).getType() == Sensor.TYPE_ACCELEROMETER) {
	    			sensorindex = i;
	    		}
	    	}
	    	if (sensorindex >= 0) {
	    		m_sensor = sensors.get(sensorindex);
	    	}
	    }
	    // initialize app
	    File filedir = getFilesDir();
	    // Runs after setContentView, so the GL surface and its renderer already exist when native
	    // code is initialized.
	    FuseOnCreate(this, getPackageCodePath(), filedir.getAbsolutePath() + "/");
	}
	@Override protected void onPause() {
	    super.onPause();
	    m_glview.onPause();
	    // The GL view is paused before native code is told, and the listener is removed last.
	    FuseOnPause();
	    if (m_sensor != null) {
	    	m_sensormanager.unregisterListener(this);
	    }
	}
	@Override protected void onResume() {
	    super.onResume();
	    m_glview.onResume();
	    if (m_sensor != null) {
	    	m_sensormanager.registerListener(this, m_sensor, SensorManager.SENSOR_DELAY_FASTEST);
	    	try {
	    		// Blocks the UI thread for 100 ms after registering, before FuseOnResume is
	    		// called.
	    		Thread.sleep(100);
			} catch (InterruptedException e) {
			} 
	    }
	    FuseOnResume();
	}
	@Override protected void onDestroy() {
		super.onDestroy();
		FuseOnLeave();
	}
	
	@Override public boolean onTouchEvent(MotionEvent e) {
		int action = e.getAction();
		int x = (int)e.getX();
		int y = (int)e.getY();
		// The action code and the coordinates, truncated to int pixels, are passed through
		// unchanged.
		FuseOnTouch(action, x, y);
		try {
    		// Each touch event holds the UI thread for 20 ms, which limits how fast further events
    		// arrive.
    		Thread.sleep(20);
		} catch (InterruptedException exc) {
		}
	    return true;
	}
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Press is sent as 1 and release as 0. Returning true consumes every key, including ones
		// the system would otherwise handle.
		FuseOnInput(keyCode, 1);
		return true;
	}
	@Override public boolean onKeyUp(int keyCode, KeyEvent event) {
		FuseOnInput(keyCode, 0);
		return true;
	}
	
	public boolean JNITest(int a) {
		return true;
	}
	
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
			int vX[] = new int[3];
			for (int i = 0; i < 3; i++)
				vX[i] = (int)(6553 * event.values[i]);
			FuseOnEvent(41, vX[0], vX[1], vX[2]);
		}
	}
	public void onAccuracyChanged(Sensor sensor, int accuracy) { 
		
	}

	private static native int	FuseOnCreate(Fuse obj, String path, String filespath);
	private static native void 	FuseOnPause();
	private static native void 	FuseOnResume();
	private static native void 	FuseOnLeave();
	private static native void 	FuseOnTouch(int action, int x, int y);
	private static native void 	FuseOnInput(int keyCode, int action);
	private static native void 	FuseOnEvent(int event, int x, int y, int z);
}
