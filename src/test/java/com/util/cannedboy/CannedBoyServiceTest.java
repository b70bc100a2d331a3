/*
 * Robolectric tests that drive CannedBoyService as both Unity and Android would. Each test starts
 * an activity, points UnityPlayer.currentActivity at it, and creates the one service. It then
 * summons characters through summon, which turns the static addCannedBoy call into an
 * onStartCommand and a laid-out window. Results are read from several places: window counts from
 * the shadow window manager, positions from each view's mParams, frames from its drawable, and
 * toasts and the notification from Robolectric shadows. Motion comes from another thread posting
 * to the main looper, so the animation checks poll with runUntil.
 */
package com.util.cannedboy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import com.unity3d.player.UnityPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * At xxhdpi the density is 3, so screen() reports 1080 by 1920 pixels in portrait.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class CannedBoyServiceTest {

	Activity activity;
	CannedBoyService service;

	@Before
	public void setUp() {
		// The activity must exist before the service, because the start intent is later read back
		// from this activity's shadow.
		activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		service = Robolectric.setupService(CannedBoyService.class);
	}

	/** Android's destroy, called directly, as after stopSelf. */
	@After
	public void tearDown() {
		// notificationTapSendsEveryoneHome already calls onDestroy itself, so onDestroy must
		// tolerate this second call.
		service.onDestroy();
	}

	/** Unity's call, then Android's part: the started intent goes to the service and the window is laid out. */
	ChImageView summon(int chIndex) {
		CannedBoyService.addCannedBoy(chIndex);
		// This pops the intent, so each summon consumes its own start; it gives null if
		// addCannedBoy started nothing, and the next line then throws.
		Intent started = shadowOf(activity).getNextStartedService();
		assertEquals(CannedBoyService.class.getName(), started.getComponent().getClassName());
		service.onStartCommand(started, 0, 1);
		// Running posted work lays the window out, so getWidth and getHeight are nonzero
		// afterwards.
		shadowOf(Looper.getMainLooper()).idle();
		// This assumes new views are appended; when a summon is refused, it returns the previous
		// last view.
		return service.mViewList.get(service.mViewList.size() - 1);
	}

	/** The character windows on screen, beside the activity's own. */
	static int windows(Context context) {
		// getViews also holds the activity's own window, which is why only ChImageView instances
		// are counted.
		ShadowWindowManagerImpl manager = Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE));
		int count = 0;
		for(View view : manager.getViews())
			if(view instanceof ChImageView) count++;
		return count;
	}

	DisplayMetrics screen() {
		return service.getResources().getDisplayMetrics();
	}

	void touch(ChImageView view, int action, float x, float y) {
		// Down time 0 and meta state 0; the drag checks below rely only on differences between
		// these coordinates.
		view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	Bitmap shown(ChImageView view) {
		// The cast assumes a BitmapDrawable; callers compare the result by identity with entries
		// of mBitmaps.
		return ((BitmapDrawable) view.getDrawable()).getBitmap();
	}

	@Test
	public void summonStartsForegroundServiceWithOneCharacterWindow() {
		ChImageView view = summon(1);

		assertEquals(1103, shadowOf(service).getLastForegroundNotificationId());
		Notification notification = shadowOf(service).getLastForegroundNotification();
		// This saved intent is what notificationTapSendsEveryoneHome feeds back to onStartCommand
		// to stop everything.
		assertEquals("serviceStop", shadowOf(notification.contentIntent).getSavedIntent().getAction());
		assertEquals(1, windows(service));
		Bitmap frame = shown(view);
		assertEquals(64, frame.getWidth());
		// Index 1 draws from ch2 art, matching the host example's index plus one naming.
		assertEquals(Color.rgb(40, 170, 60), frame.getPixel(32, 40));    // ch2_c_1.png
		// Integer division, so with a 1080 pixel screen and a window w wide the start x is (1080 -
		// w) / 2.
		assertEquals((screen().widthPixels - view.getWidth()) / 2, view.mParams.x);
		assertTrue(ShadowToast.showedToast("스마트폰 상단 상태표시를 내리면 소환 취소할 수 있습니다."));
	}

	@Test
	public void fourthSummonAddsNoWindow() {
		summon(0);
		summon(1);
		summon(2);
		// Index 0 a second time is the fourth character; summon still finds a start intent, but no
		// window is added.
		summon(0);
		assertEquals(3, windows(service));
		assertEquals("최대 3명까지 소환 할 수 있어요!", ShadowToast.getTextOfLatestToast());
	}

	/** Lets the main looper run beside the animation thread until done holds, ten seconds at most. */
	void runUntil(BooleanSupplier done) throws InterruptedException {
		// A thousand 10 ms sleeps give the ten seconds; idling each pass delivers what the
		// animation thread posted.
		for(int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// A timeout fails here instead of hanging the test.
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void characterFallsWalksAndBegsAlongItsEdge() throws InterruptedException {
		ChImageView view = summon(0);
		int bottom = screen().heightPixels - view.getHeight();
		runUntil(() -> view.mParams.y == bottom);

		int landedX = view.mParams.x;
		// Walking shows as x moving away from the landing spot while the frame leaves
		// mBitmaps[0][0].
		runUntil(() -> view.mParams.x != landedX && shown(view) != view.mBitmaps[0][0]);
		assertEquals(bottom, view.mParams.y);

		touch(view, MotionEvent.ACTION_DOWN, 500, 500);
		runUntil(() -> view.mLogic == view.LOGIC_NONE);    // the thread has stopped walking
		// From a touch at x 500, this moves far past the left edge, so the release snaps x to 0.
		touch(view, MotionEvent.ACTION_MOVE, -2000, 0);
		touch(view, MotionEvent.ACTION_UP, -2000, 0);
		int snappedY = view.mParams.y;
		// Begging on the left edge then moves the window vertically and cycles through its
		// left-beg frames.
		runUntil(() -> view.mParams.y != snappedY && shown(view) != view.mBitmaps[view.STATE_LEFT_BEG][0]);
		assertEquals(0, view.mParams.x);
		assertTrue(Arrays.asList(view.mBitmaps[view.STATE_LEFT_BEG]).contains(shown(view)));
	}

	@Test
	public void dragMovesAndSnapsToTheEdges() {
		ChImageView view = summon(0);
		int maxX = screen().widthPixels - view.getWidth();
		int maxY = screen().heightPixels - view.getHeight();
		int startX = view.mParams.x;

		touch(view, MotionEvent.ACTION_DOWN, 500, 500);
		assertEquals(view.STATE_TOUCH, view.mState);
		touch(view, MotionEvent.ACTION_MOVE, 400, 500);
		// Moving from 500 to 400 shifts the window by the same 100 pixels left.
		assertEquals(startX - 100, view.mParams.x);
		// The delta is 10 - startX, so the window ends at x 10, just inside the left edge, and the
		// release snaps it to 0.
		touch(view, MotionEvent.ACTION_MOVE, 500 - startX + 10, 500);
		touch(view, MotionEvent.ACTION_UP, 500 - startX + 10, 500);
		assertEquals(0, view.mParams.x);
		assertSame(view.mBitmaps[view.STATE_LEFT_BEG][0], shown(view));

		touch(view, MotionEvent.ACTION_DOWN, 10, 500);
		// Touching a character that is begging on the left shows its first left-walk frame.
		assertSame(view.mBitmaps[view.STATE_LEFT_WALK][0], shown(view));
		// A delta of 4500 each way overshoots, so both coordinates are clamped to the bottom-right
		// limits.
		touch(view, MotionEvent.ACTION_MOVE, 5000, 5000);
		assertEquals(maxX, view.mParams.x);
		assertEquals(maxY, view.mParams.y);
		touch(view, MotionEvent.ACTION_UP, 5000, 5000);
		assertEquals(maxX, view.mParams.x);
		assertSame(view.mBitmaps[view.STATE_RIGHT_BEG][0], shown(view));

		touch(view, MotionEvent.ACTION_DOWN, 1000, 1000);
		touch(view, MotionEvent.ACTION_MOVE, 500, 1000);
		touch(view, MotionEvent.ACTION_UP, 500, 1000);
		// After release 500 pixels in from the right edge, away from any edge, the state becomes
		// right-walk.
		assertEquals(view.STATE_RIGHT_WALK, view.mState);
	}

	@Test
	public void notificationTapSendsEveryoneHome() {
		ChImageView view = summon(0);
		summon(2);
		// Kept to check after teardown that the character's bitmaps are recycled.
		Bitmap frame = view.mBitmaps[0][0];

		service.onStartCommand(shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent(), 0, 3);
		assertTrue(shadowOf(service).isStoppedBySelf());
		// Robolectric's stopSelf only records the stop, so destroy is run by hand.
		service.onDestroy();
		shadowOf(Looper.getMainLooper()).idle();
		view.mUpdateHander.sendEmptyMessage(0);    // a step the thread began before its stop flag was set
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, windows(service));
		// Destroy recycles the character's bitmaps as well as removing every window.
		assertTrue(frame.isRecycled());
	}

	@Test
	public void turningThePhoneMovesTheBounds() {
		ChImageView first = summon(0);
		ChImageView second = summon(1);
		// Landscape swaps the sides to 1920 by 1080 pixels; the service only learns of it through
		// onConfigurationChanged.
		RuntimeEnvironment.setQualifiers("+land");
		service.onConfigurationChanged(service.getResources().getConfiguration());
		assertTrue(screen().widthPixels > screen().heightPixels);

		for(ChImageView view : new ChImageView[] {first, second}) {
			// Every view is checked, not just the newest, since bounds must change for all
			// windows.
			touch(view, MotionEvent.ACTION_DOWN, 0, 0);
			touch(view, MotionEvent.ACTION_MOVE, 5000, 5000);
			assertEquals(screen().widthPixels - view.getWidth(), view.mParams.x);
			assertEquals(screen().heightPixels - view.getHeight(), view.mParams.y);
			// Integer division: a landscape height of 1080 gives a fall speed of 5.
			assertEquals(screen().heightPixels / 200, view.FALL_SPEED);
		}
	}
}
