/*
 * Native graphics mode makes the draw call produce real pixels. The score server is stopped in
 * finally, so its port is released even if the launch or the drawing fails.
 */
package com.PriteNo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;

import scoreserver.ScoreServer;

/**
 * The README's start command: starts the score server stand-in, launches the app the way the
 * launcher does and leaves a screenshot of what it shows in target/splash.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		ScoreServer server = new ScoreServer(ScoreServer.DEFAULT_PORT);
		try {
			Context app = RuntimeEnvironment.getApplication();
			Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
			SplashScreen splash = Robolectric.buildActivity(SplashScreen.class, launch).setup().get();

			View root = splash.getWindow().getDecorView();
			// The bitmap is sized to the decor view, which setup has already laid out.
			Bitmap screenshot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(screenshot));
			// The target directory must already exist, because FileOutputStream does not create
			// missing directories.
			try (FileOutputStream out = new FileOutputStream("target/splash.png")) {
				// PNG is lossless, so the quality value of 100 is ignored.
				screenshot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			// The short class name keeps its leading dot, as in ".SplashScreen".
			System.out.println("Started " + launch.getComponent().getShortClassName() + "; screenshot in target/splash.png");
		} finally {
			server.stop();
		}
	}
}
