package com.beltator.abs;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start under Robolectric, its host here (README): launches the app against the server
 * set by -Dabs.server, starts the service the splash asks for, then prints what the screen shows
 * and writes it to target/screen.png. Not one of the tests: run it with -Dtest=AppStart.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h800dp")
public class AppStart {
	@Test
	public void start() throws Exception {
		MainActivity activity = AppHost.launch();
		Intent service;
		while ((service = shadowOf(activity).getNextStartedService()) != null) {
			Robolectric.buildService(NotificationService.class, service).create().startCommand(0, 1);
		}
		AppHost.idleUntil("the pictures", () -> true);
		Thread.sleep(1000);
		AppHost.idleUntil("the pictures", () -> true);

		View screen = activity.getWindow().getDecorView();
		screen.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		screen.layout(0, 0, 480, 800);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		screen.draw(new android.graphics.Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		System.out.println("Screen:\n" + AppHost.screen(activity) + "(picture: target/screen.png)");
	}
}
