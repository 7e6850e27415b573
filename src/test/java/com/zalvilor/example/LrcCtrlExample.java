/*
 * Renders a lyric file at a chosen play time into a PNG, using a CLrcCtrl placed in a Robolectric
 * Activity with native graphics. The view is measured and laid out at a fixed 480 by 800 before
 * the file is read. It is then given the song length and play position, drawn onto a black bitmap
 * and written to target/lrc-example.png, and that path is printed.
 */
package com.zalvilor.example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import com.zalvilor.tool.CLrcCtrl;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * Draws a lyric file at a play time into target/lrc-example.png, as an app's Activity would show it.
 * mvn -q test -Dtest=LrcCtrlExample -Dlrc=FILE -Dat=MS
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LrcCtrlExample {
	static final int	WIDTH = 480;
	static final int	HEIGHT = 800;
	/**
	 * Song length handed to the view, in the same unit as the -Dat play time.
	 */
	static final int	SONG_LENGTH = 240000;

	@Test
	public void drawLyrics() throws Exception {
		String lrc = System.getProperty("lrc", "src/test/java/com/zalvilor/example/sample.lrc");
		int at = Integer.parseInt(System.getProperty("at", "9000"));

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CLrcCtrl lrcCtrl = new CLrcCtrl(activity);
		activity.setContentView(lrcCtrl, new ViewGroup.LayoutParams(WIDTH, HEIGHT));
		// Measure and layout are called by hand so the view has its 480 by 800 size before
		// readlrc; the tests show that lines are wrapped against the laid-out width.
		lrcCtrl.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.EXACTLY));
		lrcCtrl.layout(0, 0, WIDTH, HEIGHT);

		lrcCtrl.readlrc(lrc);
		lrcCtrl.setSongLength(SONG_LENGTH);
		lrcCtrl.setcurLength(at);

		Bitmap bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bitmap);
		canvas.drawColor(Color.BLACK);
		lrcCtrl.draw(canvas);

		File out = new File("target/lrc-example.png");
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println(out.getAbsolutePath());
	}
}
