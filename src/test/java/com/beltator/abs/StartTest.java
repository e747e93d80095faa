package com.beltator.abs;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {
	@Test
	public void startShowsTheMessageStreamTilesFromTheSync() throws Exception {
		MainActivity activity = AppHost.launch();
		String screen = AppHost.screen(activity);
		assertTrue(screen, screen.contains("NEWS") && screen.contains("HEALTHY RECIPES") && screen.contains("PROMOS"));
		assertFalse("the terms stream has no tile", screen.toUpperCase().contains("TERMS AND"));

		// A picture the server lacks leaves no file, so the next start fetches it again
		FragmentAbsWorld shop = (FragmentAbsWorld) AppHost.top(activity);
		Thread download = new Thread(shop, "missing.png;" + shop.IV_ID_PREFIX);
		download.start();
		download.join();
		assertFalse(new File(MainActivity.STORAGE_PATH, "missing.png").exists());
	}

	@Test
	public void leavingDuringTheFirstSyncHandsOverOnReturn() throws Exception {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, AppHost.splash(new Intent(Intent.ACTION_MAIN))).setup();
		FragmentSplash sync = (FragmentSplash) AppHost.top(main.get());
		main.pause().stop().saveInstanceState(new Bundle());
		AppHost.idleUntil("the sync", () -> !sync.threadChecker.isAlive());
		AppHost.idleUntil("the hand-over message", () -> true);

		main.restart().resume();
		AppHost.waitForSync(main.get());
		find(main.get(), "NEWS");
	}

	@Test
	public void aStaleSignInIsSignedOutByTheSync() throws Exception {
		RuntimeEnvironment.getApplication().getSharedPreferences("MyPrefs", Context.MODE_PRIVATE).edit()
				.putString(MainActivity.EMAIL_KEY, "anita@example.com").putString(MainActivity.TOKEN_KEY, "expired").commit();
		MainActivity activity = AppHost.launch();
		assertEquals("", activity.getEmail());
		assertEquals("", activity.getToken());
	}

	@Test
	public void pushForANewItemOpensItsStreamWhenTapped() throws Exception {
		ServiceController<NotificationService> controller = Robolectric.buildService(NotificationService.class).create().startCommand(0, 1);
		NotificationService service = controller.get();
		// The poller would poll after NOTIF_SLEEP_TIME; here the poll runs now, then the poller stops.
		service.processNotifications();
		// With the store closed, a poll stores and posts nothing, and the poller lives on
		service.app.conn.close();
		service.processNotifications();
		service.app.conn.open();
		controller.destroy();
		service.checkNotifThread.interrupt();
		service.checkNotifThread.join();
		AppHost.idleUntil("the notification", () -> true);

		NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification notification = shadowOf(manager).getNotification(NotificationService.NOTIFICATION_ID);
		assertEquals("Oats bowl", notification.extras.getString(Notification.EXTRA_TITLE));
		Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();

		MainActivity activity = AppHost.launch(tapped);
		FragmentAbsWorldList list = (FragmentAbsWorldList) activity.fragMgr.findFragmentByTag(MainActivity.ACTIVITY_ABS_WORLD_LIST);
		assertEquals(2, list.idStream);
		find(activity, "Oats bowl");
	}

	@Test
	public void tileOpensAgainAfterBack() throws Exception {
		MainActivity activity = AppHost.launch();
		tap(activity, "PROMOS");
		assertTrue(AppHost.top(activity) instanceof FragmentAbsWorldList);
		// Back, as the platform does it (Robolectric's Activity shadow only finishes)
		activity.fragMgr.popBackStackImmediate();
		tap(activity, "PROMOS");
		assertTrue(AppHost.top(activity) instanceof FragmentAbsWorldList);
	}
}
