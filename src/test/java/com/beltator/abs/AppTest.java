package com.beltator.abs;

import android.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.util.HashMap;

import absserver.StubServer;

/**
 * Base of the app's tests: one stand-in server on a free port for the whole run, with the app's
 * server setting pointed at it before MainActivity is loaded, and ways to tap what a person taps.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	static final StubServer SERVER = startServer();

	static StubServer startServer() {
		try {
			StubServer server = new StubServer(new File("stubs/server/data.json"));
			System.setProperty("abs.server", "http://localhost:" + server.start(0));
			return server;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Lets the app's worker threads (picture downloads, load-more checkers) deliver what they still send. */
	@After
	public void settle() throws Exception {
		for (int i = 0; i < 6; i++) {
			AppHost.idleUntil("the workers", () -> true);
			Thread.sleep(100);
		}
	}

	/** The shown TextView whose text contains text, or null. */
	static TextView find(View view, String text) {
		if (view.isShown() && view instanceof TextView && ((TextView) view).getText().toString().contains(text)) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = ((ViewGroup) view).getChildCount() - 1; i >= 0; i--) {
				TextView found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	static TextView find(MainActivity activity, String text) {
		TextView found = find(activity.getWindow().getDecorView(), text);
		if (found == null) {
			throw new AssertionError("not on the screen: " + text + "\n" + AppHost.screen(activity));
		}
		return found;
	}

	/** Taps the view showing text, or the nearest row or tile around it that takes taps. */
	static void tap(MainActivity activity, String text) throws Exception {
		View view = find(activity, text);
		while (!view.hasOnClickListeners()) {
			view = (View) view.getParent();
		}
		view.performClick();
		AppHost.idleUntil("the tap", () -> true);
	}

	static void longPress(MainActivity activity, String text) throws Exception {
		View view = find(activity, text);
		while (!view.isLongClickable()) {
			view = (View) view.getParent();
		}
		view.performLongClick();
		AppHost.idleUntil("the long press", () -> true);
	}

	/** How many times text stands on the screen. */
	static int shown(MainActivity activity, String text) {
		return AppHost.screen(activity).split(java.util.regex.Pattern.quote(text), -1).length - 1;
	}

	static void waitForText(final MainActivity activity, final String text) throws Exception {
		AppHost.idleUntil(text, () -> find(activity.getWindow().getDecorView(), text) != null);
	}

	static AlertDialog latestAlert() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	/** Signs in through the account tab, then waits for the sync that follows. */
	static void signIn(MainActivity activity, String email, String password) throws Exception {
		tap(activity, "Account");
		FragmentLogin login = (FragmentLogin) AppHost.top(activity);
		login.etEmail.setText(email);
		login.etPassword.setText(password);
		tap(activity, "SIGN IN");
		AppHost.idleUntil("the sign-in", () -> !(AppHost.top(activity) instanceof FragmentLogin));
		AppHost.waitForSync(activity);
	}

	static int count(MainActivity activity, String... pairs) {
		HashMap<String, String> map = new HashMap<String, String>();
		for (int i = 0; i < pairs.length; i += 2) {
			map.put(pairs[i], pairs[i + 1]);
		}
		return activity.app.conn.retrieveRecords(map).size();
	}
}
