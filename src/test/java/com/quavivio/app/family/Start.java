/*
 * Runs the app end to end as a JUnit test under Robolectric with native graphics. An AppHost
 * launches the app, follows the activities it starts, waits for registration and then for the home
 * screen's list, and feeds in a GPS fix. show() then lays out the home screen's window by hand,
 * prints its visible texts and saves a PNG.
 */
package com.quavivio.app.family;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.quavivio.app.family.activity.MainActivity;
import com.quavivio.app.family.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/**
 * The start example (mvn -B test -Pstart): starts the stand-in server, launches the app as the
 * launcher does, follows it through quick registration to the home screen, lets it load and get a
 * fix, prints what the screen shows and writes target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		AppHost host = new AppHost();
		host.launch();
		host.follow(WelcomeActivity.class);
		// Registration is done once FamilyApp.me is set; the home screen is only followed after
		// that.
		host.waitFor("registration", new Callable<Boolean>() {
			public Boolean call() {
				return FamilyApp.me != null;
			}
		});
		final Activity screen = host.follow(MainActivity.class);
		// The list counts as loaded once it holds more than one child view.
		host.waitFor("the family list", new Callable<Boolean>() {
			public Boolean call() {
				return ((ViewGroup) screen.findViewById(R.id.familyList)).getChildCount() > 1;
			}
		});
		host.gps(39.9087, 116.3975);
		show(screen);
		host.close();
	}

	/**
	 * Nothing lays out the decor view here, so it is measured and laid out at an exact 480x800
	 * before reading texts or drawing. The bitmap uses the same size, so the whole screen is
	 * drawn. The image is written to target/screen.png, which the target directory must already
	 * hold.
	 */
	private static void show(Activity screen) throws Exception {
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 480, 800);
		StringBuilder texts = new StringBuilder();
		collect(root, texts);
		System.out.println("Screen: " + screen.getClass().getSimpleName() + texts);
		Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		FileOutputStream out = new FileOutputStream("target/screen.png");
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}

	/**
	 * Walks the view tree depth first, appending each non-empty TextView on its own indented line.
	 * A view that is not VISIBLE is skipped together with all its children, so texts inside a
	 * hidden layout are never printed.
	 */
	private static void collect(View view, StringBuilder texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.append("\n  ").append(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}
}
