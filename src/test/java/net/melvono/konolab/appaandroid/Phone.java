/*
 * Runs each launcher activity of the app package against the site folder stubs/site, lets its
 * feeds load, saves a PNG of its window under target and prints the visible texts of that window.
 * The PNG is named after the activity class. The site must be set before Host.setUp, and the
 * single test method is run by hand as a start, not as a check.
 */
package net.melvono.konolab.appaandroid;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The start (not a test): mvn -q test -Dtest=Phone. Shows each launcher screen on the start content. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Phone {

	@Test
	public void start() throws Exception {
		// This has to come before Host.setUp: setUp starts an empty temporary site only when no
		// server runs yet, and the served folder stays fixed for the rest of the run.
		Host.site(new File("stubs/site"));
		Host.setUp();
		Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager()
				.queryIntentActivities(launcher, 0)) {
			Intent intent = new Intent(launcher).setClassName(info.activityInfo.packageName, info.activityInfo.name)
					.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Activity activity = Robolectric.buildActivity(Class.forName(info.activityInfo.name).asSubclass(Activity.class), intent)
					.setup().get();
			// The condition never holds, so waitFor runs all 500 rounds of looper idle and 20 ms
			// sleep, about ten seconds, giving the feed threads time to finish before the shot.
			Host.waitFor(() -> false);
			View screen = activity.getWindow().getDecorView();
			Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(shot));
			File file = new File("target/" + activity.getClass().getSimpleName() + ".png");
			try (FileOutputStream out = new FileOutputStream(file)) {
				shot.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("== " + info.activityInfo.name + " (" + file + ")\n" + Host.texts(screen));
		}
	}
}
