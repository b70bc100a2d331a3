/*
 * The run summons the -Dch list in order and records the index of each character that actually got
 * a window. It prints every view's position and frame size at each half second for two seconds,
 * then stops the service through its notification.
 */
package com.util.cannedboy;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * The start: plays the host's part around the plug-in on a phone-sized screen. As Unity it sets
 * UnityPlayer.currentActivity and summons each character given as -Dch; as Android it hands each
 * started intent to the one service, runs the main looper, then taps the notification.
 * mvn -B -q test -Dtest=UnityHostExample -Dch=0,1,2,0
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class UnityHostExample {

	@Test
	public void run() throws InterruptedException {
		Activity activity = Robolectric.setupActivity(Activity.class);
		UnityPlayer.currentActivity = activity;
		CannedBoyService service = Robolectric.setupService(CannedBoyService.class);
		// This is read right after setupService, so the service must already be in the foreground
		// from onCreate, or the next line throws.
		Notification notification = shadowOf(service).getLastForegroundNotification();
		System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
				+ " / " + notification.extras.getString(Notification.EXTRA_TEXT));

		List<Integer> characters = new ArrayList<Integer>();
		// Spaces around entries are trimmed; a non-numeric entry makes parseInt throw.
		for(String ch : System.getProperty("ch", "0,1,2,0").split(",")) {
			int chIndex = Integer.parseInt(ch.trim());
			System.out.println("Unity: addCannedBoy(" + chIndex + ")");
			CannedBoyService.addCannedBoy(chIndex);
			// This can be a toast from an earlier summon, or null before any toast has been shown.
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
			// Counting first means only a toast shown by onStartCommand is printed below.
			int toasts = ShadowToast.shownToastCount();
			service.onStartCommand(shadowOf(activity).getNextStartedService(), 0, characters.size() + 1);
			// characters grows only when mViewList does, so characters.get(i) names view i; with
			// 0,1,2,0 the refused fourth index is dropped.
			if(characters.size() < service.mViewList.size())
				characters.add(chIndex);
			if(ShadowToast.shownToastCount() > toasts)
				System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		}

		// Twenty 100 ms steps; output appears at 500, 1000, 1500 and 2000 ms.
		for(int step = 1; step <= 20; step++) {
			Thread.sleep(100);
			shadowOf(Looper.getMainLooper()).idle();
			if(step % 5 != 0)
				continue;
			System.out.println("after " + step * 100 + " ms:");
			for(int i = 0; i < service.mViewList.size(); i++) {
				ChImageView view = service.mViewList.get(i);
				BitmapDrawable frame = (BitmapDrawable) view.getDrawable();
				// Index plus one names the art, so index 1 prints ch2.
				System.out.println("  ch" + (characters.get(i) + 1) + " at (" + view.mParams.x + ", " + view.mParams.y
						+ "), frame " + frame.getBitmap().getWidth() + "x" + frame.getBitmap().getHeight()
						+ ", window " + view.getWidth() + "x" + view.getHeight());
			}
		}

		System.out.println("the person taps the notification");
		service.onStartCommand(shadowOf(notification.contentIntent).getSavedIntent(), 0, characters.size() + 2);
		// Robolectric only records stopSelf, so destroy is called here to remove the windows.
		if(shadowOf(service).isStoppedBySelf())
			service.onDestroy();
		System.out.println("windows left: " + CannedBoyServiceTest.windows(service));
	}
}
