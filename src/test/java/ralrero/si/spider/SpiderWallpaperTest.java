/*
 * Drives SpiderWallpaper under Robolectric with native graphics, the way the system would. pick()
 * finds it through the package manager, start() builds its engine, and draw() renders one frame
 * onto a bitmap by calling the engine's two drawing steps directly. find() reads the spider back
 * as the centre of the non-background pixels, and the centre colours of the drawables tell which
 * sprite is showing. Time moves by advancing the Robolectric clock and main looper, and effects
 * are read back from the looper, preferences and vibrator shadow.
 */
package ralrero.si.spider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.WallpaperInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import java.time.Duration;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;

/** Plays the live-wallpaper picker: finds the wallpaper, starts its engine, shows it and touches it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SpiderWallpaperTest {

	/**
	 * Declared first because the colour fields below call pixel(), which needs context while the
	 * test object is being constructed.
	 */
	private final Context context = RuntimeEnvironment.getApplication();
	/**
	 * Centre colours of the walking and pausing sprites and the default background, compared
	 * against the spider's centre pixel and the screen corners.
	 */
	private final int walking = pixel(R.drawable.p01);
	private final int pausing = pixel(R.drawable.pm01);
	private final int background = pixel(R.drawable.bg01);

	@Test
	public void pickerFindsTheWallpaper() throws Exception {
		WallpaperInfo info = pick();
		assertEquals(SpiderWallpaper.class.getName(), info.getServiceName());
		assertEquals(context.getString(R.string.description),
				info.loadDescription(context.getPackageManager()));
		assertNotNull(info.loadThumbnail(context.getPackageManager()));
	}

	@Test
	public void engineDrawsTheBackgroundAndTheSpiderEvery40msWhileVisible() throws Exception {
		SpiderWallpaper.SpiderEngine engine = start();
		Bitmap frame = draw(engine);
		// Both corners must be plain background, and a non-null find() shows that something else,
		// the spider, was drawn.
		assertEquals(background, frame.getPixel(0, 0));
		assertEquals(background, frame.getPixel(frame.getWidth() - 1, frame.getHeight() - 1));
		assertNotNull(find(frame, background));

		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		engine.onVisibilityChanged(true);
		// Becoming visible queues the next frame 40 ms past the current uptime, and after idling
		// through it the next one is queued again 40 ms on, so the loop re-posts itself.
		assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 40), looper.getNextScheduledTaskTime());
		looper.idleFor(Duration.ofMillis(40));
		assertEquals(Duration.ofMillis(SystemClock.uptimeMillis() + 40), looper.getNextScheduledTaskTime());
		engine.onVisibilityChanged(false);
		// Zero means the looper holds no pending task, so hiding removed the queued frame.
		assertEquals(Duration.ZERO, looper.getNextScheduledTaskTime());
	}

	@Test
	public void spiderWalksPausesAndStaysOnTheScreen() throws Exception {
		SpiderWallpaper.SpiderEngine engine = start();
		float[] first = find(draw(engine), background);
		boolean moved = false, walked = false, paused = false;
		// 600 frames of 40 ms is 24 simulated seconds, enough to leave the start by over 50 px and
		// to show both sprites.
		for (int i = 0; i < 600; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			Bitmap frame = draw(engine);
			float[] spider = find(frame, background);
			assertNotNull("spider off the screen at frame " + i, spider);
			moved |= Math.hypot(spider[0] - first[0], spider[1] - first[1]) > 50;
			walked |= frame.getPixel((int) spider[0], (int) spider[1]) == walking;
			paused |= frame.getPixel((int) spider[0], (int) spider[1]) == pausing;
		}
		assertTrue(moved && walked && paused);
	}

	@Test
	public void spiderStaysOnTheScreenWhenItTurns() throws Exception {
		SpiderWallpaper.SpiderEngine engine = start();
		draw(engine);
		// Width and height are swapped from the display metrics to turn the screen, and the engine
		// learns the new size before being drawn at it.
		int width = context.getResources().getDisplayMetrics().heightPixels;
		int height = context.getResources().getDisplayMetrics().widthPixels;
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBX_8888, width, height);
		for (int i = 0; i < 600; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			assertNotNull("spider off the turned screen at frame " + i,
					find(draw(engine, width, height), background));
		}
	}

	@Test
	public void pressOnTheSpiderMakesItRunAndVibrates() throws Exception {
		// Stored with commit before the engine is started, so the preference is already on file
		// when the engine is created.
		context.getSharedPreferences(SpiderWallpaper.SHARED_PREFS_NAME, 0).edit()
				.putBoolean("vibratePref", true).commit();
		SpiderWallpaper.SpiderEngine engine = start();
		float[] spider = find(draw(engine), background);

		engine.onTouchEvent(press(spider[0], spider[1]));
		// The engine has not been made visible yet, so a press right on the spider must not
		// vibrate.
		assertFalse("hidden", vibrated());
		engine.onVisibilityChanged(true);
		Bitmap frame = draw(engine);
		// Takes the far edge on each axis: the first press shares the spider's row, the second its
		// column, so neither lands on it.
		float awayX = spider[0] < frame.getWidth() / 2 ? frame.getWidth() - 1 : 0;
		float awayY = spider[1] < frame.getHeight() / 2 ? frame.getHeight() - 1 : 0;
		engine.onTouchEvent(press(awayX, spider[1]));
		engine.onTouchEvent(press(spider[0], awayY));
		assertFalse("pressed beside it", vibrated());
		spider = find(frame, background);
		engine.onTouchEvent(press(spider[0], spider[1]));
		// The shadow records the duration of the last vibration, 50 ms for a hit.
		assertEquals(50, shadowOf(vibrator()).getMilliseconds());

		// It runs at speed 5 (over 2.5 px a frame, where walking makes 1.5) until its count of at
		// least 10 frames reaches 0; the frame that reaches it walks at speed 13 again.
		for (int i = 0; i < 9; i++) {
			ShadowSystemClock.advanceBy(Duration.ofMillis(40));
			frame = draw(engine);
			float[] next = find(frame, background);
			assertEquals(walking, frame.getPixel((int) next[0], (int) next[1]));
			assertTrue(Math.hypot(next[0] - spider[0], next[1] - spider[1]) > 2.5);
			spider = next;
		}
	}

	@Test
	public void settingsChangeTheRunningWallpaper() throws Exception {
		WallpaperInfo info = pick();
		SpiderWallpaper.SpiderEngine engine = start();
		engine.onVisibilityChanged(true);
		PreferenceActivity settings = (PreferenceActivity) Robolectric.buildActivity(
				Class.forName(info.getSettingsActivity()).asSubclass(Activity.class)).setup().get();
		ListPreference chosen = (ListPreference) settings.findPreference("spider_background");
		CheckBoxPreference vibrate = (CheckBoxPreference) settings.findPreference("vibratePref");

		// The value is stored in the shared preferences, and the very next frame must already
		// paint bg02 without restarting the engine.
		chosen.setValue("bg02");
		int bg02 = pixel(R.drawable.bg02);
		Bitmap frame = draw(engine);
		assertEquals(bg02, frame.getPixel(0, 0));
		float[] spider = find(frame, bg02);
		engine.onTouchEvent(press(spider[0], spider[1]));
		// vibratePref has not been set in this test, so a hit on the spider stays silent.
		assertFalse(vibrated());

		vibrate.setChecked(true);
		spider = find(draw(engine), bg02);
		engine.onTouchEvent(press(spider[0], spider[1]));
		assertEquals(50, shadowOf(vibrator()).getMilliseconds());
	}

	private WallpaperInfo pick() throws Exception {
		List<ResolveInfo> found = context.getPackageManager().queryIntentServices(
				new Intent(WallpaperService.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
		assertEquals(1, found.size());
		assertEquals(Manifest.permission.BIND_WALLPAPER, found.get(0).serviceInfo.permission);
		return new WallpaperInfo(context, found.get(0));
	}

	/** Starts the service and its engine the way the picker does. */
	private static SpiderWallpaper.SpiderEngine start() {
		SpiderWallpaper service = Robolectric.setupService(SpiderWallpaper.class);
		SpiderWallpaper.SpiderEngine engine = (SpiderWallpaper.SpiderEngine) service.onCreateEngine();
		// The engine's onCreate is called by hand with its own surface holder, as the system does
		// before any drawing.
		engine.onCreate(engine.getSurfaceHolder());
		return engine;
	}

	/** One frame of the engine on a bitmap of the screen's size. */
	private Bitmap draw(SpiderWallpaper.SpiderEngine engine) {
		return draw(engine, context.getResources().getDisplayMetrics().widthPixels,
				context.getResources().getDisplayMetrics().heightPixels);
	}

	private Bitmap draw(SpiderWallpaper.SpiderEngine engine, int width, int height) {
		Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(frame);
		// Background first, then the spider on top; no real surface is locked, so any Canvas
		// serves.
		engine.drawBackground(canvas, new Rect(0, 0, width, height));
		engine.drawSpider(canvas);
		return frame;
	}

	/** The centre of the pixels that are not the background, or null when there are none. */
	private static float[] find(Bitmap frame, int background) {
		// Index i is column i % width and row i / width, so with width 100, i = 205 is (5, 2).
		int[] pixels = new int[frame.getWidth() * frame.getHeight()];
		frame.getPixels(pixels, 0, frame.getWidth(), 0, 0, frame.getWidth(), frame.getHeight());
		// Sums are long because row indexes added over a full screen can pass int range; hits at
		// (10, 20) and (12, 20) give centre (11, 20).
		long x = 0, y = 0, n = 0;
		for (int i = 0; i < pixels.length; i++) {
			if (pixels[i] != background) {
				x += i % frame.getWidth();
				y += i / frame.getWidth();
				n++;
			}
		}
		return n == 0 ? null : new float[] { (float) x / n, (float) y / n };
	}

	/** The colour in the middle of a drawable. */
	private int pixel(int drawable) {
		Bitmap b = BitmapFactory.decodeResource(context.getResources(), drawable);
		return b.getPixel(b.getWidth() / 2, b.getHeight() / 2);
	}

	private static MotionEvent press(float x, float y) {
		return MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
	}

	private Vibrator vibrator() {
		return (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	private boolean vibrated() {
		// Zero milliseconds means no vibration has been recorded.
		return shadowOf(vibrator()).getMilliseconds() != 0;
	}
}
