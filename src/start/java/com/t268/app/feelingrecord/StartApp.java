/*
 * Launches the app the way a launcher would, with Robolectric as the host, and saves a picture of
 * the first screen. It builds a MAIN/LAUNCHER intent limited to the app's own package and lets the
 * package manager pick the activity from the manifest. It then creates that class through the full
 * lifecycle. The window's decor view is drawn into a bitmap and written as a PNG under target, and
 * the path is printed.
 */
package com.t268.app.feelingrecord;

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

/**
 * Starts the app as the launcher would, with Robolectric as the host: the application (App) is
 * created first, then the manifest's launcher activity; the screen is saved to
 * target/start-screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// resolveActivity returns null when the package has no launcher activity, so the next line
		// would then fail with a NullPointerException.
		ResolveInfo info = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(launch, 0);
		// Naming the component makes the intent explicit, so the activity receives an intent that
		// names itself, as a real launch would.
		launch.setClassName(info.activityInfo.packageName, info.activityInfo.name);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(info.activityInfo.name);
		// setup() runs create, start, resume and visible, so the decor view is laid out and has a
		// size before it is drawn.
		Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();

		View screen = activity.getWindow().getDecorView();
		// The NATIVE graphics mode lets draw produce real pixels, and createBitmap throws if the
		// laid-out width or height is zero.
		Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(bitmap));
		File file = new File("target/start-screen.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			// PNG is lossless, so the quality value has no effect, and the write fails if the
			// target directory does not exist.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screen of " + info.activityInfo.name + " saved to " + file.getAbsolutePath());
	}
}
