/*
 * Robolectric tests drive Flashlight_activity through its controller. runServices then feeds each
 * recorded startService intent to one Flashlight_service instance, so the returned actions are
 * exactly what the activity asked for since the last drain. Timed behaviour is checked by moving
 * the main looper's clock forward with later, settings are read back from the "prefs" preferences,
 * and the torch state is read from the camera inside the application's CameraPreview. Tests that
 * skip withFlash run on a device reporting no flash, so the service answers NOT_AVAILABLE.
 */
package com.pelritec.flashlight2048.pro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class FlashlightActivityTest {
	/**
	 * These must equal the service's action strings, since returned action lists are compared
	 * against them.
	 */
	private static final String FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";
	/**
	 * The assertions expect CYAN text while the light is on and RED text while it is off.
	 */
	private static final int CYAN = Color.parseColor("#55d6df"), RED = Color.parseColor("#f84a5a");

	private final Flashlight app = (Flashlight) RuntimeEnvironment.getApplication();
	private ActivityController<Flashlight_activity> controller;
	private Flashlight_activity activity;
	/**
	 * The service is created on the first started intent and reused for later ones, the way a
	 * running service receives further onStartCommand calls. JUnit builds a fresh test instance
	 * for each test, so every test starts with none.
	 */
	private ServiceController<Flashlight_service> service;

	/** Launches the main screen as Android does and runs the service starts it asks for. */
	private List<String> launch() throws InterruptedException {
		controller = Robolectric.buildActivity(Flashlight_activity.class).setup();
		activity = controller.get();
		// The battery receiver is registered from a thread of the activity's own.
		while (!shadowOf(app).hasReceiverForIntent(new Intent(Intent.ACTION_BATTERY_CHANGED)))
			Thread.sleep(5);
		return runServices();
	}

	/** Runs each recorded startService through the one service, as Android would; returns the actions. */
	private List<String> runServices() {
		List<String> actions = new ArrayList<>();
		// getNextStartedService removes the intent it returns, so each start is run once, and the
		// loop ends when the queue is empty.
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null;) {
			actions.add(started.getAction());
			if (service == null)
				service = Robolectric.buildService(Flashlight_service.class, started).create();
			service.withIntent(started).startCommand(0, 1);
			// Idling after each command delivers broadcasts such as CAMERA_ADDED or NOT_AVAILABLE
			// to the activity before the next intent is run.
			shadowOf(Looper.getMainLooper()).idle();
		}
		return actions;
	}

	private void withFlash() {
		// Without this feature, turnOnFlash never opens a camera and broadcasts NOT_AVAILABLE.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
	}

	private SharedPreferences prefs() {
		// The file name has to match the one the activity writes to, or the setting assertions
		// read defaults.
		return app.getSharedPreferences("prefs", Context.MODE_PRIVATE);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/** The user's tap on the knob; the drawer slides to its end. */
	private List<String> toggleDrawer() {
		click(R.id.handle);
		// A second of looper time runs what the click posted before the new starts are drained.
		later(1);
		return runServices();
	}

	private void later(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	private boolean drawerOpen() {
		return ((SlidingDrawer) activity.findViewById(R.id.slidingDrawer1)).isOpened();
	}

	private int imageOf(int id) {
		// getCreatedFromResId gives the resource the drawable was loaded from, so results compare
		// directly with R.drawable ids.
		return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	private int textColor() {
		return ((TextView) activity.findViewById(R.id.textview)).getCurrentTextColor();
	}

	private boolean screenKeptOn() {
		return (activity.getWindow().getAttributes().flags
				& WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
	}

	private Camera camera() {
		// This reads the preview's private camera field, so it only works after a launch with
		// flash, when the application holds a preview.
		return ReflectionHelpers.getField(app.getCameraPreview(), "camera");
	}

	private void awaitSafetyCycle() throws InterruptedException {
		// The first off step is posted from a thread of the activity's own.
		Handler handler = ReflectionHelpers.getField(activity, "turnOffHandler");
		Runnable turnOff = ReflectionHelpers.getField(activity, "turnOffRunnable");
		// Polling with sleep is needed because the posting thread is not driven by the paused main
		// looper.
		while (!handler.hasCallbacks(turnOff))
			Thread.sleep(5);
	}

	private void battery(int level, int scale) {
		// The icon band comes from level over scale: 37 of 50 is 74 percent, which the tests
		// expect in the 75 band.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, scale));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void launchStartsLitByDefault() throws Exception {
		// A first launch with no saved settings asks for exactly one FLASH_ON.
		assertEquals(Arrays.asList(FLASH_ON), launch());
		assertTrue(drawerOpen());
		assertTrue(screenKeptOn());
		assertEquals(CYAN, textColor());
		assertEquals(R.drawable.settings_on, imageOf(R.id.settingsButton));
		assertNotSame(Typeface.DEFAULT, ((TextView) activity.findViewById(R.id.textview)).getTypeface());
	}

	@Test
	public void drawerSwitchesTheTorchThroughTheService() throws Exception {
		withFlash();
		launch();
		// The camera is taken once; the service reuses it, so the same object shows every later
		// mode change.
		Camera camera = camera();
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());

		assertEquals(Arrays.asList(FLASH_OFF), toggleDrawer());
		assertFalse(drawerOpen());
		assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
		assertFalse(screenKeptOn());
		assertEquals(RED, textColor());
		assertEquals(R.drawable.battery_25_off, imageOf(R.id.batteryView));

		assertEquals(Arrays.asList(FLASH_ON), toggleDrawer());
		assertTrue(drawerOpen());
		assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
		assertTrue(screenKeptOn());
		assertEquals(CYAN, textColor());
		FrameLayout frame = activity.findViewById(R.id.cameraview);
		// After the second FLASH_ON builds a new preview, the frame holds exactly one child, and
		// it is the application's current preview.
		assertEquals(1, frame.getChildCount());
		assertSame(app.getCameraPreview(), frame.getChildAt(0));
	}

	@Test
	public void withoutAFlashThePreviewIsLeftAlone() throws Exception {
		launch();
		// Without a flash the NOT_AVAILABLE broadcast sets this flag, and a pause and resume keep
		// the drawer open.
		assertTrue((boolean) ReflectionHelpers.getField(activity, "notAvailable"));
		assertNull(app.getCameraPreview());
		assertEquals(0, ((FrameLayout) activity.findViewById(R.id.cameraview)).getChildCount());
		controller.pause().resume();
		assertTrue(drawerOpen());
	}

	@Test
	public void leavingWithTheLightOffEndsTheActivity() throws Exception {
		withFlash();
		launch();
		toggleDrawer();
		controller.pause();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void leavingWithTheLightOnPausesThePreviewAndClosingReleasesAll() throws Exception {
		withFlash();
		launch();
		// The shadow is taken before pausing so that previewing and release can be checked after
		// the activity lets go.
		ShadowCamera camera = shadowOf(camera());
		controller.pause();
		assertFalse(activity.isFinishing());
		assertFalse(camera.isPreviewing());
		controller.resume();
		assertTrue(camera.isPreviewing());

		click(R.id.set_safety);
		awaitSafetyCycle();
		controller.pause().stop().destroy();
		assertTrue(camera.isReleased());
		assertNotNull(shadowOf(app).getNextStoppedService());
		// 130 seconds is past the 120-second safety step, so an empty drain shows no timed start
		// survives destroy.
		later(130);
		assertTrue(runServices().isEmpty());
	}

	@Test
	public void settingsButtonShowsAndHidesThePanel() throws Exception {
		launch();
		View panel = activity.findViewById(R.id.settingsView);
		click(R.id.settingsButton);
		assertEquals(View.VISIBLE, panel.getVisibility());
		click(R.id.settingsButton);
		assertEquals(View.INVISIBLE, panel.getVisibility());
	}

	@Test
	public void mainLightSettingIsSavedForTheNextLaunch() throws Exception {
		launch();
		click(R.id.set_mainlight);
		// One click turns mainlight from its default of true to false.
		assertFalse(prefs().getBoolean("mainlight", true));
		assertEquals(R.drawable.on_off, imageOf(R.id.set_mainlight));
		controller.pause().stop().destroy();

		// With mainlight saved as false, the next launch asks the service for nothing.
		assertTrue(launch().isEmpty());
		assertFalse(drawerOpen());
		assertFalse(screenKeptOn());
		assertEquals(RED, textColor());
		assertEquals(R.drawable.off_off, imageOf(R.id.set_mainlight));
		click(R.id.set_mainlight);
		assertTrue(prefs().getBoolean("mainlight", false));
		assertEquals(R.drawable.off_on, imageOf(R.id.set_mainlight));
	}

	@Test
	public void ledSafetyCyclesTheLitFlashUntilSwitchedOff() throws Exception {
		launch();
		click(R.id.set_safety);
		assertTrue(prefs().getBoolean("ledsafety", false));
		assertEquals(R.drawable.on_on, imageOf(R.id.set_safety));
		awaitSafetyCycle();

		// Splitting 119 and 1 pins the off step at exactly 120 seconds. The expected cycle is 120
		// s lit, FLASH_OFF, a 10 s gap, FLASH_ON, then 120 s lit again.
		later(119);
		assertTrue(runServices().isEmpty());
		later(1);
		assertEquals(Arrays.asList(FLASH_OFF), runServices());
		later(10);
		assertEquals(Arrays.asList(FLASH_ON), runServices());
		later(120);
		assertEquals(Arrays.asList(FLASH_OFF), runServices());

		click(R.id.set_safety);
		assertFalse(prefs().getBoolean("ledsafety", true));
		// 260 seconds covers two full cycles of 120 plus 10, and no start is expected once safety
		// is off.
		later(260);
		assertTrue(runServices().isEmpty());
	}

	@Test
	public void ledSafetyFollowsTheDrawer() throws Exception {
		launch();
		toggleDrawer();
		click(R.id.set_safety);
		awaitSafetyCycle();
		// The off step finds the flash off; the next opening starts the cycle again.
		later(120);
		assertEquals(Arrays.asList(FLASH_ON), toggleDrawer());
		later(120);
		assertEquals(Arrays.asList(FLASH_OFF), runServices());
		// Closed within the 10 s gap, the drawer stays dark.
		assertEquals(Arrays.asList(FLASH_OFF), toggleDrawer());
		later(10);
		assertTrue(runServices().isEmpty());
		assertFalse(drawerOpen());
	}

	@Test
	public void launchWithSafetySavedStartsTheCycle() throws Exception {
		// commit writes synchronously, so launch already sees the saved setting.
		prefs().edit().putBoolean("ledsafety", true).commit();
		launch();
		assertEquals(R.drawable.on_on, imageOf(R.id.set_safety));
		awaitSafetyCycle();
		later(120);
		assertEquals(Arrays.asList(FLASH_OFF), runServices());
	}

	@Test
	public void everyThirdOpeningShowsAnAlertOfTheRound() throws Exception {
		launch();
		List<String> alert1 = Arrays.asList(activity.getResources().getStringArray(R.array.alert_1));
		List<String> alert2 = Arrays.asList(activity.getResources().getStringArray(R.array.alert_2));
		Set<String> round = new HashSet<>();
		// The drawer starts open, so each close-then-open pair is one opening. Openings 3 and 21
		// expect a line from alert_1, while openings 6, 9, 12, 15 and 18 expect five different
		// lines from alert_2, because round.add fails on a repeat.
		for (int opening = 1; opening <= 21; opening++) {
			toggleDrawer();
			toggleDrawer();
			AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
			if (opening % 3 != 0) {
				assertTrue(alert == null || !alert.isShowing());
				continue;
			}
			String line = shadowOf(alert).getMessage().toString();
			if (opening == 3 || opening == 21)
				assertTrue(line, alert1.contains(line));
			else
				assertTrue(line, alert2.contains(line) && round.add(line));
			// The dismissed dialog stays the latest one, and the checks on the next non-third
			// openings accept it because it is no longer showing.
			alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertFalse(alert.isShowing());
		}
	}

	@Test
	public void orientationTurnsTheDialOppositeToTheHeading() throws Exception {
		ShadowSensorManager sensors = shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE));
		Sensor orientation = ShadowSensor.newInstance(Sensor.TYPE_ORIENTATION);
		// The sensor is added before launch so that it can be found and listened to.
		sensors.addSensor(orientation);
		launch();
		View dial = activity.findViewById(R.id.compass);

		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {90, 0, 0}).build());
		// A heading of 90 rotates the dial to -90. The next event of 45 animates from the previous
		// end, -90, to -45.
		assertEquals(-90f, (float) ReflectionHelpers.getField(dial.getAnimation(), "mToDegrees"), 0);
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(orientation, new float[] {45, 0, 0}).build());
		assertEquals(-90f, (float) ReflectionHelpers.getField(dial.getAnimation(), "mFromDegrees"), 0);
		assertEquals(-45f, (float) ReflectionHelpers.getField(dial.getAnimation(), "mToDegrees"), 0);
	}

	@Test
	public void batteryBroadcastsSetTheIconBandByLevelAndFlashState() throws Exception {
		launch();
		battery(37, 50);
		assertEquals(R.drawable.battery_75_on, imageOf(R.id.batteryView));
		int[][] bands = {{76, R.drawable.battery_100_on}, {75, R.drawable.battery_75_on},
				{51, R.drawable.battery_75_on}, {50, R.drawable.battery_50_on},
				{26, R.drawable.battery_50_on}, {25, R.drawable.battery_25_on}};
		for (int[] band : bands) {
			battery(band[0], 100);
			assertEquals("level " + band[0], band[1], imageOf(R.id.batteryView));
		}
		// At 90 percent the level is in the top band, and closing the drawer swaps in the off
		// variant of that icon.
		battery(90, 100);
		toggleDrawer();
		assertEquals(R.drawable.battery_100_off, imageOf(R.id.batteryView));
	}
}
