package com.beltator.abs;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the host's part under Robolectric: launches the app as the launcher intent does, lets the
 * splash hand over to MainActivity, and runs the main looper while the app's threads work.
 */
class AppHost {

	static void idleUntil(String what, Callable<Boolean> done) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.call()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(50);
		}
	}

	/** Returns MainActivity once the first sync has handed over to the first screen. */
	static MainActivity launch() throws Exception {
		return launch(new Intent(Intent.ACTION_MAIN));
	}

	/** Starts SplashActivity with this intent: the launcher's, or a tapped notification's. */
	static MainActivity launch(Intent intent) throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, splash(intent)).setup().get();
		waitForSync(activity);
		return activity;
	}

	/** Starts SplashActivity with this intent; returns the one it starts MainActivity with. */
	static Intent splash(Intent intent) throws Exception {
		// The device plays music.mp3 for a second
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		final ShadowActivity splash = shadowOf(Robolectric.buildActivity(SplashActivity.class, intent).setup().get());
		final Intent[] next = new Intent[1];
		idleUntil("the splash", () -> (next[0] = splash.getNextStartedActivity()) != null);
		return next[0];
	}

	static void waitForSync(final MainActivity activity) throws Exception {
		idleUntil("the sync", () -> activity.app.ENABLE_BACK && top(activity) != null && !(top(activity) instanceof FragmentSplash));
	}

	/** The screen on top of the body. */
	static FragmentMeta top(MainActivity activity) {
		return (FragmentMeta) activity.fragMgr.findFragmentById(R.id.ll_body);
	}

	/** The texts a person sees, one per line. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().length() > 0) {
			sb.append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return sb.toString();
	}

	static String screen(MainActivity activity) {
		return texts(activity.getWindow().getDecorView());
	}
}
