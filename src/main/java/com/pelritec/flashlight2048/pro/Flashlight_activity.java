/*
 * Runs a flashlight screen where a sliding drawer switches the light: opening or closing it sends
 * ACTION_FLASH_ON or ACTION_FLASH_OFF to Flashlight_service and sets or clears keep-screen-on. Two
 * preferences in "prefs" decide whether the light starts lit at creation ("mainlight") and whether
 * LED safety cycles the flash through two Handlers, off after 120 s and back on after 10 s
 * ("ledsafety"). Battery broadcasts pick a battery icon, and orientation events rotate a compass
 * image. A CAMERA_ADDED broadcast puts the Application's CameraPreview into a frame, and
 * NOT_AVAILABLE makes the lifecycle methods skip preview calls. Every third drawer opening shows
 * an alert text from one of two string arrays.
 */
package com.pelritec.flashlight2048.pro;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import java.util.Random;

/**
 * Implements SensorEventListener so onResume can register the activity itself for orientation
 * updates.
 */
public class Flashlight_activity extends Activity implements SensorEventListener {
	private ImageView bg, compassView;
	private BroadcastReceiver receiver;
	private ImageButton battery, settingsButton, led, sett_safety, sett_light;
	private RelativeLayout layoutbg, settView;
	private SlidingDrawer slider;

	private SensorManager compass;
	private BatteryChangeBroadcastReceiver mBatteryLevelReceiver;
	private int batteryPercentage;
	/**
	 * isFlashOn is the live light state, read and written by the drawer listeners, the safety
	 * runnables and the icon methods; isMainlightOn only says whether the light starts lit;
	 * futuristic_check chooses the array for the next alert.
	 */
	private boolean isFlashOn, isMainlightOn, isSafetyOn, isSettingsOpen,
			futuristic_check;
	private Handler turnOffHandler, turnOnHandler;
	private Bitmap knobOnBitmap, knobOffBitmap, bgOnBitmap, bgOffBitmap;
	private float currentDegree;
	private CameraPreview cameraView;
	private FrameLayout preview;
	/**
	 * resumeCount lets onResume skip restarting the preview on the first resume after onCreate;
	 * futuristicCounter counts drawer openings between alerts.
	 */
	private int resumeCount, futuristicCounter;
	/**
	 * Stays null until turnLedSafetyOn first runs; the drawer open listener reposts this same
	 * runnable to restart the 120 s countdown.
	 */
	private Runnable turnOffRunnable;
	private Intent serviceIntent;
	/**
	 * Marks the alert_2 indices already shown in the current round; five slots.
	 */
	private boolean[] seenAlerts;
	/**
	 * Set by the NOT_AVAILABLE broadcast; once true, onResume, onPause and onDestroy leave
	 * cameraView alone.
	 */
	private boolean notAvailable;
	
	private static final String ACTION_FLASH_ON = "com.pelritec.flashlight2048.action.FLASH_ON";
	private static final String ACTION_FLASH_OFF = "com.pelritec.flashlight2048.action.FLASH_OFF";

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		/* Initialize the service intent */
		serviceIntent = new Intent(this, Flashlight_service.class);
		
		/* Initialize the views and set the settings */
		init();
		resumeCount = 0;

		/* Initialize broadcast receiver intent filters */
		IntentFilter filter = new IntentFilter();
		filter.addAction("CAMERA_ADDED");
		filter.addAction("NOT_AVAILABLE");
		receiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				// Any earlier camera view is removed first, so the frame holds exactly one preview
				// even if CAMERA_ADDED arrives more than once.
				if (action.equals("CAMERA_ADDED")) {
					cameraView = ((Flashlight) getApplication())
							.getCameraPreview();
					preview.removeAllViews();
					preview.addView(cameraView);
				}
				if (action.equals("NOT_AVAILABLE"))
					notAvailable = true;
			}
		};
		// Stays registered until onDestroy unregisters it.
		registerReceiver(receiver, filter);
	}

	private void init() {
		// Preferences must be read before init's steps below, because the drawable setters pick
		// icons from isSafetyOn and isMainlightOn.
		SharedPreferences SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
		isSafetyOn = SP.getBoolean("ledsafety", false);
		isMainlightOn = SP.getBoolean("mainlight", true);

		initViews();
		registerSensors();
		// Bitmaps must be loaded and scaled here, before the setOn/setOffDrawables calls below use
		// them.
		initDrawables();

		if (isMainlightOn) {
			isFlashOn = true;
			turnOnFlash();
			setOnDrawables();
			// No drawer listener is attached yet, so this open does not run the open listener: no
			// alert count and no second service start, which is why turnOnFlash is called directly
			// above.
			slider.open();
		} else {
			isFlashOn = false;
			setOffDrawables();
		}

		// Its first 120 s turn-off is counted from creation, whichever drawer state was set above.
		if (isSafetyOn)
			turnLedSafetyOn();

		addActionListeners();
	}

	private void turnOnFlash() {
		/* Start the Flashlight service and keep the screen on */
		serviceIntent.setAction(ACTION_FLASH_ON);
		// One serviceIntent is shared by both calls; only its action changes, so the service has
		// to tell on from off by the action.
		startService(serviceIntent);
		getWindow().addFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	private void turnOffFlash() {
		/* Stop the flash through the Flashlight service and let the screen turn off */
		serviceIntent.setAction(ACTION_FLASH_OFF);
		startService(serviceIntent);
		getWindow().clearFlags(
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * The compass listener itself is registered in onResume, not here.
	 */
	private void registerSensors() {
		/*Get the sensor manager for the compass*/
		compass = (SensorManager) getSystemService(Context.SENSOR_SERVICE);

		/*Register the battery receiver*/
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The receiver is registered from a worker thread, but without a Handler its
				// onReceive still runs on the main thread, so changeBatteryDrawables may touch
				// views.
				synchronized (this) {
					mBatteryLevelReceiver = new BatteryChangeBroadcastReceiver();
					Flashlight_activity.this.registerReceiver(
							mBatteryLevelReceiver,
							new IntentFilter(
									Intent.ACTION_BATTERY_CHANGED));
				}
			}
		}).start();
	}

	private void setOnDrawables() {
		/* Set the turned-on background images and UI elements */
		layoutbg.setBackgroundColor(Color.parseColor("#090a0e"));
		bg.setImageBitmap(bgOnBitmap);
		// isFlashOn must already be true here, since changeBatteryDrawables and changeTextColor
		// choose their look from it.
		changeBatteryDrawables();
		led.setImageBitmap(knobOnBitmap);
		settingsButton
				.setImageDrawable(getResources().getDrawable(R.drawable.settings_on));
		// Setting icons combine two states: the first part is the flash state, the second the
		// setting, so on_off means flash on with the setting off.
		if (isSafetyOn)
			sett_safety.setImageResource(R.drawable.on_on);
		else
			sett_safety.setImageResource(R.drawable.on_off);
		if (isMainlightOn)
			sett_light.setImageResource(R.drawable.on_on);
		else
			sett_light.setImageResource(R.drawable.on_off);

		changeTextColor();

	}

	private void setOffDrawables() {
		/* Set the turned-off background images and UI elements */
		layoutbg.setBackgroundColor(Color.parseColor("#0d0d0f"));
		bg.setImageBitmap(bgOffBitmap);
		changeBatteryDrawables();
		led.setImageBitmap(knobOffBitmap);
		settingsButton
				.setImageDrawable(getResources()
						.getDrawable(R.drawable.settings_off));
		if (isSafetyOn)
			sett_safety.setImageResource(R.drawable.off_on);
		else
			sett_safety.setImageResource(R.drawable.off_off);
		if (isMainlightOn)
			sett_light.setImageResource(R.drawable.off_on);
		else
			sett_light.setImageResource(R.drawable.off_off);

		changeTextColor();
	}

	private void addActionListeners() {
		/* Switch the flashlight on and off with the slider */
		futuristicCounter = 0;
		// The alert state is reset only here, and init calls this once per activity instance.
		seenAlerts = new boolean[5];
		slider.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			@Override
			public void onDrawerOpened() {
				isFlashOn = true;
				setOnDrawables();
				/* Start flashlight service */
				turnOnFlash();
				// LED safety counts its 120 s from this opening.
				if (isSafetyOn) {
					// Clearing both queues drops any pending turn-on or turn-off step, so only one
					// fresh 120 s countdown runs. turnOffRunnable is non-null here because
					// isSafetyOn is only set together with turnLedSafetyOn.
					turnOnHandler.removeCallbacksAndMessages(null);
					turnOffHandler.removeCallbacksAndMessages(null);
					turnOffHandler.postDelayed(turnOffRunnable, 120000L);
				}

				// Alerts come on openings 3, 6, 9 and so on; showFuturisticAlert resets the
				// counter to 0 after a full alert_2 round, so counting starts again.
				futuristicCounter++;
				if (futuristicCounter % 3 == 0)
					showFuturisticAlert();
			}
		});

		slider.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {

			@Override
			public void onDrawerClosed() {
				isFlashOn = false;
				setOffDrawables();
				/* Stop flashlight service */
				turnOffFlash();
				// A turn-on step of LED safety still pending must not light the closed drawer.
				if (isSafetyOn)
					turnOnHandler.removeCallbacksAndMessages(null);
			}
		});

		addSettingsListeners();
	}

	private void addSettingsListeners() {
		settingsButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Flips the panel between visible and invisible; the flag mirrors the visibility.
				if (isSettingsOpen) {
					settView.setVisibility(View.INVISIBLE);
					isSettingsOpen = false;
				} else {
					settView.setVisibility(View.VISIBLE);
					isSettingsOpen = true;
				}
			}
		});

		sett_light.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only the preference and its icon change; the light itself is not touched, and
				// the new value first matters at the next onCreate.
				if (isMainlightOn) {
					isMainlightOn = false;
					if (isFlashOn)
						sett_light.setImageDrawable(getResources().getDrawable(
								R.drawable.on_off));
					else
						sett_light.setImageDrawable(getResources().getDrawable(
								R.drawable.off_off));
				} else {
					isMainlightOn = true;
					if (isFlashOn)
						sett_light.setImageDrawable(getResources().getDrawable(
								R.drawable.on_on));
					else
						sett_light.setImageDrawable(getResources().getDrawable(
								R.drawable.off_on));

				}

				SharedPreferences SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = SP.edit();
				prefEditor.putBoolean("mainlight", isMainlightOn);
				// commit writes synchronously on the click thread before returning.
				prefEditor.commit();

			}
		});

		sett_safety.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Turning safety off cancels pending callbacks but keeps both Handlers; turning it
				// on builds new ones and starts a 120 s countdown even with the light off, in
				// which case turnOffRunnable finds isFlashOn false and does nothing.
				if (isSafetyOn) {
					isSafetyOn = false;
					turnOnHandler.removeCallbacksAndMessages(null);
					turnOffHandler.removeCallbacksAndMessages(null);
					if (isFlashOn)
						sett_safety.setImageDrawable(getResources()
								.getDrawable(R.drawable.on_off));
					else
						sett_safety.setImageDrawable(getResources()
								.getDrawable(R.drawable.off_off));
				} else {
					isSafetyOn = true;
					turnLedSafetyOn();
					if (isFlashOn)
						sett_safety.setImageDrawable(getResources()
								.getDrawable(R.drawable.on_on));
					else
						sett_safety.setImageDrawable(getResources()
								.getDrawable(R.drawable.off_on));
				}

				SharedPreferences SP = getSharedPreferences("prefs", Context.MODE_PRIVATE);
				SharedPreferences.Editor prefEditor = SP.edit();
				prefEditor.putBoolean("ledsafety", isSafetyOn);
				prefEditor.commit();

			}
		});
	}

	/**
	 * First call (futuristic_check false) picks a random alert_1 entry and flips the flag. Later
	 * calls pick unseen alert_2 entries until all five slots are marked, then clear the marks, the
	 * flag and futuristicCounter, so after three more openings an alert_1 entry comes next.
	 */
	private void showFuturisticAlert() {
		Resources res = getResources();
		String alertText;
		if (futuristic_check) {
			String[] alerts = res.getStringArray(R.array.alert_2);

			Random rgenerator = new Random();
			int rand = rgenerator.nextInt(alerts.length);
			// Rejection sampling: random indices are drawn until an unmarked one appears; a full
			// round is cleared below, so at least one slot is unmarked on entry.
			while (seenAlerts[rand])
				rand = rgenerator.nextInt(alerts.length);
			alertText = alerts[rand];
			seenAlerts[rand] = true;

			boolean isAllTrue = true;
			for (int i = 0; i < seenAlerts.length; i++)
				if (!seenAlerts[i]) {
					isAllTrue = false;
					break;
				}

			if (isAllTrue) {
				for (int i = 0; i < seenAlerts.length; i++)
					seenAlerts[i] = false;
				futuristic_check = false;
				futuristicCounter = 0;
			}

		} else {
			String[] alerts = res.getStringArray(R.array.alert_1);

			Random rgenerator = new Random();
			// Any alert_1 entry may repeat, since no seen marks are kept for this array.
			alertText = alerts[rgenerator.nextInt(alerts.length)];

			futuristic_check = true;
		}
		FuturisticAlert alert = new FuturisticAlert(Flashlight_activity.this,
				alertText);
		alert.show();
	}

	/**
	 * Recolors the same four text views that initViews gives the digital typeface, with one color
	 * for lit and one for dark.
	 */
	private void changeTextColor() {
		if (isFlashOn) {
			((TextView) findViewById(R.id.textview)).setTextColor(Color
					.parseColor("#55d6df"));
			((TextView) findViewById(R.id.textView1)).setTextColor(Color
					.parseColor("#55d6df"));
			((TextView) findViewById(R.id.textView2)).setTextColor(Color
					.parseColor("#55d6df"));
			((TextView) findViewById(R.id.digitalClock1)).setTextColor(Color
					.parseColor("#55d6df"));
		} else {
			((TextView) findViewById(R.id.textview)).setTextColor(Color
					.parseColor("#f84a5a"));
			((TextView) findViewById(R.id.textView1)).setTextColor(Color
					.parseColor("#f84a5a"));
			((TextView) findViewById(R.id.textView2)).setTextColor(Color
					.parseColor("#f84a5a"));
			((TextView) findViewById(R.id.digitalClock1)).setTextColor(Color
					.parseColor("#f84a5a"));
		}
	}

	private void initViews() {
		layoutbg = (RelativeLayout) findViewById(R.id.layoutbg);
		bg = (ImageView) findViewById(R.id.background);
		battery = (ImageButton) findViewById(R.id.batteryView);
		led = (ImageButton) findViewById(R.id.handle);
		settingsButton = (ImageButton) findViewById(R.id.settingsButton);
		slider = (SlidingDrawer) findViewById(R.id.slidingDrawer1);
		sett_light = (ImageButton) findViewById(R.id.set_mainlight);
		sett_safety = (ImageButton) findViewById(R.id.set_safety);
		compassView = (ImageView) findViewById(R.id.compass);
		preview = (FrameLayout) findViewById(R.id.cameraview);
		// The camera preview added later by the CAMERA_ADDED receiver goes into this frame while
		// it stays hidden.
		preview.setVisibility(View.INVISIBLE);
		settView = (RelativeLayout) findViewById(R.id.settingsView);
		settView.setVisibility(View.INVISIBLE);
		isSettingsOpen = false;


		// The font is loaded from assets once and shared by the four clock and label views.
		Typeface tf = Typeface.createFromAsset(getAssets(), "digital.ttf");
		((TextView) findViewById(R.id.textview)).setTypeface(tf);
		((TextView) findViewById(R.id.textView1)).setTypeface(tf);
		((TextView) findViewById(R.id.textView2)).setTypeface(tf);
		((TextView) findViewById(R.id.digitalClock1)).setTypeface(tf);



	}

	private void initDrawables() {
		/*Get all the required images and scale them for different screen sizes*/
		knobOffBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.knob_off)).getBitmap();

		knobOnBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.knob_on)).getBitmap();

		bgOffBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_off)).getBitmap();

		bgOnBitmap = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.bg_on)).getBitmap();

		Bitmap arrow = ((BitmapDrawable) getResources().getDrawable(
				R.drawable.arrow)).getBitmap();

		// One factor, screen width over bg_off width, scales every bitmap, so the knob keeps its
		// proportion to the background. Example: a 1080 px screen and a 720 px background give
		// 1.5, so a 200×100 knob becomes 300×150.
		float scalingFactor = getBitmapScalingFactor(bgOffBitmap);
		knobOnBitmap = scaleBitmap(knobOnBitmap, scalingFactor);
		knobOffBitmap = scaleBitmap(knobOffBitmap, scalingFactor);
		bgOnBitmap = scaleBitmap(bgOnBitmap, scalingFactor);
		bgOffBitmap = scaleBitmap(bgOffBitmap, scalingFactor);
		scaleBitmap(arrow, scalingFactor);
	}

	private Bitmap scaleBitmap(Bitmap bm, float scalingFactor) {
		// The int casts truncate: 101 × 1.5 = 151.5 becomes 151.
		int scaleHeight = (int) (bm.getHeight() * scalingFactor);
		int scaleWidth = (int) (bm.getWidth() * scalingFactor);

		return Bitmap.createScaledBitmap(bm, scaleWidth, scaleHeight, true);
	}

	/**
	 * Starts from getMetrics, which can be narrower than the physical panel. It then asks for the
	 * raw width by reflection: getRawWidth on API 14–16, getRealSize on 17+. Any reflection
	 * failure silently keeps the earlier value.
	 */
	private int getWidth() {
		WindowManager w = getWindowManager();
		@SuppressWarnings("deprecation")
		Display d = w.getDefaultDisplay();
		DisplayMetrics metrics = new DisplayMetrics();
		d.getMetrics(metrics);
		int widthPixels = metrics.widthPixels;

		if (Build.VERSION.SDK_INT >= 14 && Build.VERSION.SDK_INT < 17) {
			try {
				widthPixels = (Integer) Display.class.getMethod("getRawWidth")
						.invoke(d);
			} catch (Exception e) {
			}
		}
		if (Build.VERSION.SDK_INT >= 17) {
			try {
				Point realSize = new Point();
				Display.class.getMethod("getRealSize", Point.class).invoke(d,
						realSize);
				widthPixels = realSize.x;
			} catch (Exception e) {
			}
		}
		return widthPixels;
	}

	private float getBitmapScalingFactor(Bitmap bgBitmap) {
		int displayWidth = getWidth();
		return (float) displayWidth / bgBitmap.getWidth();
	}

	public class BatteryChangeBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// A missing extra reads as 0.
			int batteryLevel = intent.getIntExtra(BatteryManager.EXTRA_LEVEL,
					0);
			int maxLevel = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 0);
			// Example: level 45 of scale 100 gives 45. If the scale is 0, the float division
			// yields Infinity, which the cast turns into Integer.MAX_VALUE, or NaN for level 0,
			// which becomes 0.
			batteryPercentage = (int) ((float) batteryLevel / maxLevel * 100);

			changeBatteryDrawables();

		}
	}

	/**
	 * The bands do not overlap, so exactly one icon is set: above 75, 51–75, 26–50, and 25 or
	 * below. Before the first battery broadcast the percentage is 0, which shows the lowest icon.
	 */
	private void changeBatteryDrawables() {
		if (isFlashOn) {
			if (batteryPercentage > 75) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_100_on));
			}
			if (batteryPercentage > 50 && batteryPercentage <= 75) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_75_on));
			}
			if (batteryPercentage > 25 && batteryPercentage <= 50) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_50_on));
			}
			if (batteryPercentage <= 25) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_25_on));

			}
		} else {
			if (batteryPercentage > 75) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_100_off));
			}
			if (batteryPercentage > 50 && batteryPercentage <= 75) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_75_off));
			}
			if (batteryPercentage > 25 && batteryPercentage <= 50) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_50_off));
			}
			if (batteryPercentage <= 25) {
				battery.setImageDrawable(getResources().getDrawable(
						R.drawable.battery_25_off));

			}
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered in onPause, so orientation events arrive
		// only while the activity is in the foreground.
		compass.registerListener(this,
				compass.getDefaultSensor(Sensor.TYPE_ORIENTATION),
				SensorManager.SENSOR_DELAY_GAME);

		resumeCount++;
		// The first resume follows onCreate directly, so only later resumes restart a preview
		// stopped in onPause.
		if (resumeCount > 1) {
			if (!notAvailable && cameraView != null)
				cameraView.startPreview();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		compass.unregisterListener(this);
		if (!notAvailable && cameraView != null) {
			cameraView.stopPreview();
		}

		// Leaving with the light off ends the activity; with the light on it stays alive so the
		// service keeps lighting.
		if (!isFlashOn)
			finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		
		// The preview is stopped before the camera is released.
		if (!notAvailable && cameraView != null) {
			cameraView.stopPreview();
			cameraView.releaseCamera();
		}
		
		unregisterReceiver(mBatteryLevelReceiver);
		unregisterReceiver(receiver);
		compass.unregisterListener(this);

		// Both Handlers exist only if LED safety was ever enabled, hence the null checks.
		if (turnOffHandler != null)
			turnOffHandler.removeCallbacksAndMessages(null);

		if (turnOnHandler != null)
			turnOnHandler.removeCallbacksAndMessages(null);

		// Stopping the service ends whatever flash state it was holding.
		if (serviceIntent != null)
			stopService(serviceIntent);

		finish();

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		// values[0] is the heading in degrees, rounded to a whole degree.
		float degree = Math.round(event.values[0]);
		// The image turns by the negative heading, around its own center, from the last angle
		// stored. Example: from 0 to heading 90 it animates 0 to -90 over 210 ms. setFillAfter
		// keeps the end angle, and currentDegree saves it as the next start.
		RotateAnimation ra = new RotateAnimation(currentDegree, -degree,
				Animation.RELATIVE_TO_SELF, 0.5f,
				Animation.RELATIVE_TO_SELF, 0.5f);
		ra.setDuration(210);
		ra.setFillAfter(true);
		compassView.startAnimation(ra);
		currentDegree = -degree;
	}

	private void turnLedSafetyOn() {
		/*Start LED safety, which switches the flashlight off and on after fixed time intervals*/
		turnOffHandler = new Handler();
		turnOnHandler = new Handler();

		// One cycle: at 120 s the light goes off, 10 s later this runnable lights it and posts the
		// next turn-off for 120 s on.
		final Runnable turnOnRunnable = new Runnable() {
			public void run() {
				isFlashOn = true;
				turnOnFlash();
				if (turnOffRunnable != null) {
					turnOffHandler.postDelayed(turnOffRunnable, 120000L);
				}
			}
		};

		turnOffRunnable = new Runnable() {
			public void run() {
				// If the flash is already off, for example because the drawer was closed, nothing
				// is rescheduled; the next opening of the drawer starts the cycle again.
				if (isFlashOn) {
					isFlashOn = false;
					turnOffFlash();
					turnOnHandler.postDelayed(turnOnRunnable, 10000L);
				}
			}
		};

		new Thread(new Runnable() {

			public void run() {
				// Posting from a worker thread is allowed; the runnable still runs on the
				// Handler's main-thread queue.
				turnOffHandler.postDelayed(turnOffRunnable, 120000L);
			}
		}).start();
	}

}
