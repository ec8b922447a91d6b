/*
 * Runs a live wallpaper whose engine paints a stretched background and one animated spider roughly
 * every 40 ms while the wallpaper is visible. Preferences choose the background drawable and
 * whether touches vibrate, and every preference change reloads all bitmaps through readSpider.
 * Each frame, drawFrame locks the surface, draws the background, then drawSpider, whose
 * setMatrixSpider advances the shared state: the pause and walk counters, the heading turned by
 * setSpiderOrientation toward a target chosen by setNewPoint, and the position. drawFrame then
 * reposts itself through mDrawSpider. A touch on the spider starts a faster run.
 */
package ralrero.si.spider;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.service.wallpaper.WallpaperService;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.WindowManager;

public class SpiderWallpaper extends WallpaperService {

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public Engine onCreateEngine() {
		return new SpiderEngine();
	}

	class SpiderEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

		private final Handler mHandler = new Handler();

		private final Paint mPaint = new Paint();
		private float mTouchX = -1;
		private float mTouchY = -1;
		/**
		 * Time of the last movement step; the distance moved each frame is proportional to the
		 * time elapsed since this value.
		 */
		private long mStartTime;

		private int numSpiderPic = 0, numSpiderStillPic = 0;
		private float spiderWidth = 0, spiderStillWidth = 0,
				spiderStillHeight = 0, spiderHeight = 0;

		private int spiderPic = 0, countFrames = 0;
		/**
		 * spiderSpeed divides the distance moved, so a smaller value is faster: 13 is the normal
		 * walk and 5 is the run after a touch.
		 */
		private float spiderX = 0, spiderY = 0, spiderRot = 0, spiderSpeed = 13,
				spiderTouchSpeed = 0;
		private boolean spiderTouched = false;

		/**
		 * Current target point that the heading turns toward.
		 */
		private float newSpiderX = 0, newSpiderY = 0;
		/**
		 * Frame counters: a positive spiderStopFrames means the spider is pausing, and
		 * spiderWalkFrames limits how long it walks before a pause may start.
		 */
		private int spiderStopFrames = 0, spiderWalkFrames = 0;

		private boolean vibrateEffect = false, mVisible;
		private int width = 0, height = 0;
		private float density = 0;

		private Bitmap background = null;
		private Bitmap[] spider = null, spiderStill = null;

		private SharedPreferences mPrefs;

		SpiderEngine() {
			// Create a Paint to draw the spiders
			final Paint paint = mPaint;
			paint.setColor(0xffff0000);
			paint.setAntiAlias(true);
			paint.setStrokeCap(Paint.Cap.ROUND);

			mStartTime = SystemClock.elapsedRealtime();

			// The display size is used for the first load because the surface size is not known
			// yet; onSurfaceChanged replaces it later.
			Display display = ((WindowManager) getSystemService(WINDOW_SERVICE))
					.getDefaultDisplay();

			// Get the screen dimensions...
			width = display.getWidth();
			height = display.getHeight();

			// Get screen density
			density = getResources().getDisplayMetrics().density;

			mPrefs = SpiderWallpaper.this.getSharedPreferences(SHARED_PREFS_NAME, 0);
			mPrefs.registerOnSharedPreferenceChangeListener(this);
			// Calling the listener once with a null key loads the bitmaps before the first frame,
			// because drawing reads them without null checks.
			onSharedPreferenceChanged(mPrefs, null);
		}

		@Override
		public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
			// The stored value is a drawable resource name that readSpider looks up by name; the
			// spider set is always the one under the "spider_1" prefix.
			String background = prefs.getString("spider_background", "bg01");
			vibrateEffect = prefs.getBoolean("vibratePref", false);

			readSpider(background, "spider_1");
		}

		/**
		 * Resolves drawables and string arrays by name at runtime: typePrefix plus "_pics" lists
		 * the walking frames, and plus "_picsstill" lists the standing frames. The sprite sizes
		 * come from element 0, so each array needs at least one entry.
		 */
		private void readSpider(String bg, String typePrefix) {
			// Load background
			background = Bitmap
					.createScaledBitmap(
							BitmapFactory
									.decodeResource(
											getResources(),
											getResources().getIdentifier(bg,
													"drawable",
													getPackageName())), width,
							height, true);
			// Read spiders
			int pid = getResources().getIdentifier(typePrefix + "_pics",
					"array", getPackageName());
			String[] p = getResources().getStringArray(pid);
			numSpiderPic = p.length;
			spider = new Bitmap[numSpiderPic];
			int i = 0;
			for (i = 0; i < numSpiderPic; i++) {
				spider[i] = BitmapFactory
						.decodeResource(
								getResources(),
								getResources().getIdentifier(p[i], "drawable",
										getPackageName()));
			}
			spiderWidth = spider[0].getWidth();
			spiderHeight = spider[0].getHeight();
			// Read still spiders
			pid = getResources().getIdentifier(typePrefix + "_picsstill",
					"array", getPackageName());
			p = getResources().getStringArray(pid);
			numSpiderStillPic = p.length;
			spiderStill = new Bitmap[numSpiderStillPic];
			for (i = 0; i < numSpiderStillPic; i++) {
				spiderStill[i] = BitmapFactory.decodeResource(
						getResources(),
						getResources().getIdentifier(p[i], "drawable",
								getPackageName()));
			}
			spiderStillWidth = spiderStill[0].getWidth();
			spiderStillHeight = spiderStill[0].getHeight();

		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {
			super.onCreate(surfaceHolder);

			// By default we don't get touch events, so enable them.
			setTouchEventsEnabled(true);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			// Unregistering stops preference changes from reloading bitmaps for an engine that is
			// gone, and removing the callback stops the frame loop.
			mPrefs.unregisterOnSharedPreferenceChangeListener(this);
			mHandler.removeCallbacks(mDrawSpider);
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			mVisible = visible;
			if (visible) {
				// Resetting the clock prevents the first step after being hidden from covering the
				// whole hidden time, which would throw the spider far off course.
				mStartTime = SystemClock.elapsedRealtime();
				drawFrame();
			} else {
				mHandler.removeCallbacks(mDrawSpider);
			}
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			super.onSurfaceChanged(holder, format, width, height);
			// The spider and its target keep their place relative to the new size.
			spiderX = spiderX * width / this.width;
			spiderY = spiderY * height / this.height;
			newSpiderX = newSpiderX * width / this.width;
			newSpiderY = newSpiderY * height / this.height;
			this.width = width;
			this.height = height;
			drawFrame();
		}

		@Override
		public void onSurfaceCreated(SurfaceHolder holder) {
			super.onSurfaceCreated(holder);
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing mVisible makes drawFrame stop reposting itself.
			mVisible = false;
			mHandler.removeCallbacks(mDrawSpider);
		}

		@Override
		public void onOffsetsChanged(float xOffset, float yOffset,
				float xStep, float yStep, int xPixels, int yPixels) {
			// Scroll offsets do not shift anything; they only trigger a redraw.
			drawFrame();
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
			// Only a press counts as a touch; any other action clears the stored touch point.
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				mTouchX = event.getX();
				mTouchY = event.getY();
				// Make the spider run if touched on or close to it
				if ((Math.abs(mTouchX - spiderX) < ((spiderWidth / 2) + 10))
						&& (Math.abs(mTouchY - spiderY) < ((spiderHeight / 2) + 10))) {
					spiderTouched = true;
					// The run lasts 10 to 29 frames, and clearing spiderStopFrames ends any pause
					// at once. Dividing by 5 instead of 13 makes the spider 2.6 times faster.
					spiderWalkFrames = (int) (Math.random() * 20) + 10;
					spiderStopFrames = 0;
					spiderSpeed = 5;
					if (vibrateEffect && mVisible) {
						Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
						v.vibrate(50);
					}
				}
			} else {
				mTouchX = -1;
				mTouchY = -1;
			}
			super.onTouchEvent(event);
		}

		/*
		 * Draw one frame of the animation. This method gets called repeatedly
		 * by posting a delayed Runnable. It draws the background and the
		 * spider.
		 */
		void drawFrame() {
			final SurfaceHolder holder = getSurfaceHolder();

			final Rect frame = holder.getSurfaceFrame();
			Canvas c = null;
			try {
				c = holder.lockCanvas();
				if (c != null) {
					drawBackground(c, frame);
					drawSpider(c);
				}
			} finally {
				if (c != null)
					holder.unlockCanvasAndPost(c);
			}
			// Removing first keeps at most one frame pending, even when drawFrame is also called
			// from visibility, surface or offset events.
			mHandler.removeCallbacks(mDrawSpider);
			if (mVisible) {
				mHandler.postDelayed(mDrawSpider, 40); // delay between frames in ms
			}
		}

		private final Runnable mDrawSpider = new Runnable() {
			@Override
			public void run() {
				drawFrame();
			}
		};

		// This is the method that sets the spider matrix
		private Matrix setMatrixSpider() {
			Matrix m = new Matrix();
			float tmpX, tmpY;
			tmpX = spiderX;
			tmpY = spiderY;
			long now = SystemClock.elapsedRealtime();

			// All zeros means the spider has not been placed yet. It is put three quarters of the
			// way across and down, heading 315 degrees (up and left), and gets a first target.
			if ((spiderX == 0) && (spiderY == 0) && (spiderRot == 0)) {
				spiderX = width - (width / 4.0f);
				spiderY = height - (height / 4.0f);
				spiderRot = 315;
				setNewPoint();
			} else if (spiderStopFrames > 0) {
				spiderStopFrames--;
				// When the counter reaches 1, the next walk length is picked as 5 to 24 or 20 to
				// 49 frames, and half the time a new target is picked. The spider still stands for
				// one more frame while the counter drops to 0.
				if (spiderStopFrames == 1) {
					if (Math.random() > 0.5) {
						spiderWalkFrames = (int) (Math.random() * 20) + 5;
					} else {
						spiderWalkFrames = (int) (Math.random() * 30) + 20;
					}
					if (Math.random() > 0.5) {
						setNewPoint();
					}
				}
			} else if ((Math.random() > 0.60) && (spiderWalkFrames <= 0)
					&& !spiderTouched) {
				// There is a 40% chance per frame, once the walk frames are used up and the spider
				// is not running, of a pause lasting 25 to 69 frames. spiderPic resets so the
				// pause starts at the first still image.
				spiderStopFrames = (int) (Math.random() * 45) + 25;
				spiderPic = 0;
			} else {
				spiderWalkFrames--;
				// Only a run started by a touch ends exactly at zero and restores the normal
				// speed. An ordinary walk can go negative and keep going until a pause is drawn.
				if ((spiderWalkFrames == 0) && spiderTouched) {
					spiderTouched = false;
					spiderSpeed = 13;
				}

				// Closer than 30 dp on both axes counts as reaching the target, so a new target is
				// picked before turning.
				if ((Math.abs(spiderX - newSpiderX) < (30 * density))
						&& (Math.abs(spiderY - newSpiderY) < (30 * density))) {
					setNewPoint();
				}

				setSpiderOrientation();

				// Split by the quadrant of the heading to get the signs of
				// the movement along x and y
				if (spiderRot < 90) {
					tmpX = spiderX
							+ (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.sin(Math.toRadians(spiderRot))) * height) / spiderSpeed));
					tmpY = spiderY
							- (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.cos(Math.toRadians(spiderRot))) * height) / spiderSpeed));
				} else if (spiderRot < 180) {
					tmpX = spiderX
							+ (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.sin(Math.toRadians(spiderRot))) * height) / spiderSpeed));
					tmpY = spiderY
							+ (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.cos(Math.toRadians(spiderRot))) * height) / spiderSpeed));
				} else if (spiderRot < 270) {
					tmpX = spiderX
							- (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.sin(Math.toRadians(spiderRot))) * height) / spiderSpeed));
					tmpY = spiderY
							+ (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.cos(Math.toRadians(spiderRot))) * height) / spiderSpeed));
				} else {
					tmpX = spiderX
							- (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.sin(Math.toRadians(spiderRot))) * height) / spiderSpeed));
					tmpY = spiderY
							- (float) (((((now - mStartTime) / 1000f) * Math
									.abs(Math.cos(Math.toRadians(spiderRot))) * height) / spiderSpeed));
				}

				// Make sure that the spider stays in the visible area and
				// turn her around if necessary
				if (tmpX < -spiderWidth / 2) {
					tmpX = (3 * spiderWidth) / 4;
					spiderRot = (spiderRot + 180) % 360;
				}
				if (tmpX > width + (spiderWidth / 2)) {
					tmpX = width - ((3 * spiderWidth) / 4);
					spiderRot = (spiderRot + 180) % 360;
				}
				if (tmpY < 0) {
					tmpY = ((3 * spiderHeight) / 4) + 50;
					spiderRot = (spiderRot + 180) % 360;
				}
				if (tmpY > height + (spiderHeight / 2)) {
					tmpY = height - ((3 * spiderHeight) / 4) - 50;
					spiderRot = (spiderRot + 180) % 360;
				}
				spiderX = tmpX;
				spiderY = tmpY;
			}
			// The clock is updated in every state, so the next step measures only the time since
			// this frame and a pause is never added to it.
			mStartTime = now;
			// Rotates about a pivot at half the width and three fifths of the height of the
			// walking frame, then translates so that pivot lands on spiderX, spiderY.
			m.postRotate(spiderRot, (spider[spiderPic].getWidth() / 2),
					(3 * spider[spiderPic].getHeight()) / 5);
			m.postTranslate(spiderX - (spider[spiderPic].getWidth() / 2),
					spiderY - (3 * spider[spiderPic].getHeight()) / 5);
			return m;
		}

		private void setSpiderOrientation() {
			float tmpOrientation = 0;

			// Computes the compass bearing to the target the same way as the movement code. Spider
			// (100,100) and target (200,200) give dx = dy = 100, so the bearing is 180 - 45 = 135,
			// down and to the right. With dy = 0 the ratio is infinite and atan gives 90.
			float dx = Math.abs(spiderX - newSpiderX);
			float dy = Math.abs(spiderY - newSpiderY);

			// spyder is turning towards the target (newSpiderX, newSpiderY),
			// using trigonometric properties and the current rotation
			// (spiderRot)
			if (newSpiderY > spiderY) {
				if (newSpiderX > spiderX) {
					tmpOrientation = (float) (180 - Math.toDegrees(Math
							.atan(dx / dy)));
				} else {
					tmpOrientation = (float) (180 + Math.toDegrees(Math
							.atan(dx / dy)));
				}
			} else {
				if (newSpiderX > spiderX) {
					tmpOrientation = (float) Math.toDegrees(Math.atan(dx / dy));
				} else {
					tmpOrientation = (float) (360 - Math.toDegrees(Math
							.atan(dx / dy)));
				}
			}
			// Normalising the difference to -180..180 makes the spider take the shorter turn.
			// Bearing 10 with heading 350 gives -340, which becomes +20, a clockwise turn.
			tmpOrientation = tmpOrientation - spiderRot;
			// Bring the difference into the range -180..180
			if (Math.abs(tmpOrientation) > 180) {
				if (tmpOrientation > 0) {
					tmpOrientation = Math.abs(tmpOrientation) - 360;
				} else {
					tmpOrientation = 360 - Math.abs(tmpOrientation);
				}
			}

			// Turn by a random step towards the target
			if (tmpOrientation > 4) {
				// Turns 2 to 4 degrees per frame, and only when off by more than 4 degrees, so the
				// heading settles without jitter.
				spiderRot += (2 + (Math.random() * 2));
			} else if (tmpOrientation < -4) {
				spiderRot -= (2 + (Math.random() * 2));
				if (spiderRot < 0) {
					spiderRot += 360;
				}
			}
			// Wraps clockwise overflow past 360; the negative case is handled above.
			spiderRot = spiderRot % 360;
		}

		// Sets the new target of movement
		private void setNewPoint() {
			// Picks the target depending on which quarter (top/bottom,
			// left/right) of the screen the spider is currently in
			if (spiderY > (height / 2)) {
				if (spiderX > (width / 2)) {
					if (Math.random() > 0.5) {
						newSpiderX = (float) ((Math.random() * ((width / 10) - (spiderWidth / 2))) + (spiderWidth / 2.0));
						newSpiderY = (float) ((Math
								.random()
								* (height - spiderHeight - (height / 10) - 20)) + (spiderHeight / 2.0) + 20.0);
					} else {
						newSpiderX = (float) (Math.random() * (width - spiderWidth))
								+ (spiderWidth / 2);
						newSpiderY = (float) ((Math
								.random()
								* ((height / 10) - 20)) + (spiderHeight / 2.0) + 20);
					}
				} else {
					if (Math.random() > 0.5) {
						newSpiderX = (float) (Math.random() * (width - spiderWidth))
								+ (spiderWidth / 2.0f);
						newSpiderY = (float) ((Math
								.random()
								* ((height / 10) - 20)) + (spiderHeight / 2.0) + 20);
					} else {
						newSpiderX = (float) (Math.random() * (width / 10))
								+ (width - (spiderWidth / 2.0f) - (width / 10));
						newSpiderY = (float) ((Math
								.random()
								* (height - spiderHeight - (height / 10) - 20)) + (spiderHeight / 2.0) + 20);
					}
				}
			} else {
				if (spiderX > (width / 2)) {
					if (Math.random() > 0.5) {
						newSpiderX = (float) ((Math.random() * (width - spiderWidth)) + (spiderWidth / 2.0));
						newSpiderY = (float) ((Math.random() * 50) + ((height - (spiderHeight / 2.0f)) - 50 - (height / 10)));
					} else {
						newSpiderX = (float) ((Math
								.random()
								* ((width / 10) - (spiderWidth / 2.0)) + (spiderWidth / 2.0)));
						newSpiderY = (float) ((Math
								.random()
								* (height - spiderHeight - (height / 10) - 20)) + (spiderHeight / 2.0) + 20);
					}
				} else {
					if (Math.random() > 0.5) {
						newSpiderX = (float) (Math.random() * (width / 10))
								+ (width - (spiderWidth / 2.0f) - (width / 10));
						newSpiderY = (float) ((Math
								.random()
								* (height - spiderHeight - (height / 10) - 20)) + (spiderHeight / 2.0) + 20);
					} else {
						newSpiderX = (float) (Math.random() * (width - spiderWidth))
								+ (spiderWidth / 2.0f);
						newSpiderY = (float) ((Math.random() * 50) + ((height - (spiderHeight / 2.0f)) - 50) - (height / 10));
					}
				}
			}

			// Pick again if the target is too close to the spider
			if ((Math.abs(newSpiderX - spiderX) < 50)
					|| (Math.abs(newSpiderY - spiderY) < 50)) {
				setNewPoint();
			}
		}

		// Draws the spider and sets appropriate value for next draw
		void drawSpider(Canvas c) {
			c.save();

			// The matrix is built before the frame set is chosen, so spiderStopFrames already
			// reflects the state for this frame.
			Matrix m = setMatrixSpider();
			if (spiderStopFrames == 0) {
				c.drawBitmap(spider[spiderPic], m, mPaint);
				// countFrames starts at 0, so the first frame advances the image and after that
				// every third frame does. Walking cycles through all frames; standing advances
				// only 30% of the time, checked every 8 frames.
				if (countFrames % 3 == 0) {
					spiderPic++;
					countFrames = 0;
				}
				countFrames++;
				spiderPic = spiderPic % numSpiderPic;
			} else {
				c.drawBitmap(spiderStill[spiderPic], m, mPaint);
				if (countFrames % 8 == 0) {
					if (Math.random() > 0.70) {
						spiderPic++;
					}
					countFrames = 0;
				}
				countFrames++;
				spiderPic = spiderPic % numSpiderStillPic;
			}
			c.restore();
		}

		// Draws the background
		void drawBackground(Canvas c, Rect frame) {
			// A null source rectangle stretches the whole bitmap over the surface frame.
			c.drawBitmap(background, null, frame, mPaint);
		}

	}

	/**
	 * The preferences file that the engine reads and listens to.
	 */
	public static final String SHARED_PREFS_NAME = "spider_settings";
}
