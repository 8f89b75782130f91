/*
 * Robolectric tests that launch the package's launcher activity and then check what it appends to
 * fuse.log in its files directory. The tests drive creation, lifecycle, touch, key, accelerometer,
 * rendering and audio events. Shared helpers read that log, find the GL view, register fake
 * sensors and capture AudioTrack writes. The lifecycle test also swaps in a GLSurfaceView shadow
 * that records the pause and resume calls the view receives.
 */
package com.lorvibex.fuse;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.opengl.GLSurfaceView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.lorvibex.asquadron.asquadron;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowGLSurfaceView;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FuseTest {
	/**
	 * Shadow of the application's sensor manager, shared by the helpers. Sensors added through
	 * accelerometer() are seen by any activity launched later in the same test.
	 */
	private final ShadowSensorManager m_sensors = shadowOf((SensorManager)RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

	// launches the package's launcher activity as Android does
	private ActivityController<? extends Activity> launch() throws Exception {
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.lorvibex.asquadron");
		// Loads the class named in the launch intent, so the assertion in start() checks which
		// activity the manifest really launches. setup() runs it through create, start and resume.
		return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
	}

	// records what the view's render thread is asked; Robolectric runs no render thread
	@Implements(GLSurfaceView.class)
	public static class ShadowFuseView extends ShadowGLSurfaceView {
		/**
		 * Static and appended in call order. The lifecycle test compares it before its second
		 * launch, whose resume would append more.
		 */
		static String s_calls = "";
		@Implementation protected void onPause() { s_calls += "pause "; }
		@Implementation protected void onResume() { s_calls += "resume "; }
	}

	private String log(Activity fuse) throws Exception {
		// Reads the whole log on every call, so assertions see everything written so far.
		return new String(Files.readAllBytes(new File(fuse.getFilesDir(), "fuse.log").toPath()));
	}

	private FuseGLSurfaceView view(Activity fuse) {
		// Expects the GL view to be the first child of the content frame, and the cast fails
		// otherwise.
		return (FuseGLSurfaceView)((ViewGroup)fuse.findViewById(android.R.id.content)).getChildAt(0);
	}

	private Sensor accelerometer() {
		Sensor sensor = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		m_sensors.addSensor(sensor);
		// A gyroscope is registered too, but the tests only check the listener on the returned
		// accelerometer.
		m_sensors.addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		return sensor;
	}

	private List<byte[]> written() {
		List<byte[]> written = new ArrayList<>();
		// Collects each buffer written to any AudioTrack from this call on. The list keeps filling
		// after it is returned.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> written.add(data));
		return written;
	}

	@Test public void start() throws Exception {
		Activity fuse = launch().get();
		String log = log(fuse);
		System.out.print(log);
		assertTrue(fuse instanceof asquadron);
		assertNotEquals(0, fuse.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		assertNotNull(view(fuse));
		assertTrue(log.startsWith("FuseOnCreate 1 " + fuse.getPackageCodePath() + "\n"));
	}

	@Config(shadows = ShadowFuseView.class)
	@Test public void lifecycle() throws Exception {
		ActivityController<? extends Activity> plain = launch();
		// No sensors exist yet, so the activity must not have registered itself as a listener.
		assertFalse(m_sensors.hasListener((SensorEventListener)plain.get()));
		plain.pause().resume().pause().stop().destroy();
		// setup() logs the first resume, then pause, resume and pause follow, and stop plus
		// destroy add one FuseOnLeave.
		assertTrue(log(plain.get()).endsWith("FuseOnResume\nFuseOnPause\nFuseOnResume\nFuseOnPause\nFuseOnLeave\n"));
		assertEquals("resume pause resume pause ", ShadowFuseView.s_calls);
		Sensor sensor = accelerometer();
		ActivityController<? extends Activity> tilted = launch();
		// Once an accelerometer exists, launching registers for it, and pausing removes every
		// registration.
		assertTrue(m_sensors.hasListener((SensorEventListener)tilted.get(), sensor));
		tilted.pause();
		assertFalse(m_sensors.hasListener((SensorEventListener)tilted.get()));
	}

	@Test public void touch() throws Exception {
		Activity fuse = launch().get();
		// The coordinates are truncated to 12 and 34, and 2 is the value of ACTION_MOVE.
		fuse.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 12.7f, 34.2f, 0));
		assertTrue(log(fuse).endsWith("FuseOnTouch 2 12 34\n"));
	}

	@Test public void keys() throws Exception {
		Activity fuse = launch().get();
		fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
		fuse.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
		// 21 is KEYCODE_DPAD_LEFT, and 1 and 0 mark down and up.
		assertTrue(log(fuse).endsWith("FuseOnInput 21 1\nFuseOnInput 21 0\n"));
	}

	@Test public void tilt() throws Exception {
		Sensor sensor = accelerometer();
		Activity fuse = launch().get();
		m_sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, new float[] { 1f, -2f, 0.5f }).build());
		// Each axis scales by 6553 and truncates: 1 gives 6553, -2 gives -13106 and 0.5 gives
		// 3276.
		assertTrue(log(fuse).endsWith("FuseOnEvent 41 6553 -13106 3276\n"));
	}

	@Test public void rendering() throws Exception {
		Activity fuse = launch().get();
		FuseRenderer renderer = view(fuse).m_renderer;
		List<byte[]> written = written();
		renderer.onSurfaceCreated(null, null);
		renderer.onSurfaceChanged(null, 480, 800);
		renderer.onDrawFrame(null);
		renderer.onDrawFrame(null);
		// The audio update is logged before the surface-create entry, and the draw counter goes 1
		// then 2.
		assertTrue(log(fuse).endsWith("FuseAudioUpdate\nFuseOnSurfaceCreate 0 1\nFuseOnResize 480 800\nFuseOnDraw 1\nFuseOnDraw 2\n"));
		assertEquals(1, written.size());
		// The single write is silence, with its length twice the minimum buffer size for 22050 Hz
		// mono 16-bit.
		assertArrayEquals(new byte[2 * AudioTrack.getMinBufferSize(22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)], written.get(0));
	}

	@Test public void audio() throws Exception {
		ActivityController<? extends Activity> controller = launch();
		FuseRenderer renderer = view(controller.get()).m_renderer;
		renderer.onSurfaceCreated(null, null);
		// Read through reflection after onSurfaceCreated has run on the renderer.
		FuseAudio audio = ReflectionHelpers.getField(renderer, "m_audio");
		// the device's part: a track that notifies every frame
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, 22050, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 4096, AudioTrack.MODE_STREAM) {
			// A period of one frame means each notification writes a single 16-bit mono sample,
			// which is 2 bytes.
			@Override public int getPositionNotificationPeriod() { return 1; }
		};
		List<byte[]> written = written();
		audio.onPeriodicNotification(track);
		controller.pause();
		audio.onPeriodicNotification(track);
		controller.resume();
		audio.onPeriodicNotification(track);
		// Three notifications give two writes because the one sent while paused must write
		// nothing.
		assertEquals(2, written.size());
		for (byte[] mix : written)
			assertTrue(mix.length == 2 && (mix[0] != 0 || mix[1] != 0));
	}
}
