/*
 * Exercises CLrcCtrl under Robolectric with native graphics and real fonts. Each test writes lyric
 * text to a temporary file in a given charset and reads it through a view laid out at 480 by 800.
 * It then sets the song length and play time and draws into a Recorder, which keeps each text call
 * with its position, colour, size and measured width. A line counts as highlighted when its drawn
 * colour equals the view's lightPaint colour. Drag tests attach a shadowed MediaPlayer lasting
 * 60000 ms, send touch events at x 240, and idle the main looper so that work posted on release
 * runs before the asserts.
 */
package com.zalvilor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.MotionEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * CLrcCtrl as an app uses it: a file read, a play time set, the view drawn and dragged. Real fonts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CLrcCtrlTest {
	/**
	 * Five lines one second apart starting at 1000; with a song length of 10000 and a time of
	 * 3500, Three (index 2) is the playing line.
	 */
	static final String	LINES = "[00:01.00]One\r\n[00:02.00]Two\r\n[00:03.00]Three\r\n[00:04.00]Four\r\n[00:05.00]Five\r\n";
	static final String	LONG = "A line much too long to fit in four hundred and eighty pixels at this size";
	/**
	 * The only text the view draws when no lyric could be read, whether the file is missing or has
	 * a bad offset tag.
	 */
	static final String	NOT_FOUND = "找不到歌词文件!";

	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * One drawText call; as a record it compares all six fields, so whole drawings can be checked
	 * with assertEquals.
	 */
	record Drawn(String text, float x, float y, int color, float size, float width) {}

	/** A canvas that keeps what the view draws. */
	static class Recorder extends Canvas {
		/**
		 * Only drawText is overridden, so nothing else the view draws is recorded.
		 */
		final List<Drawn> drawn = new ArrayList<>();

		@Override
		public void drawText(String text, float x, float y, Paint paint) {
			// Colour, size and width are read at the moment of the call, because the same paint
			// object may be changed before the next call.
			drawn.add(new Drawn(text, x, y, paint.getColor(), paint.getTextSize(), paint.measureText(text)));
		}
	}

	/**
	 * Encodes the text in the named charset, so the view must decode it with its own coding;
	 * returns the temporary file's path.
	 */
	String file(String lrc, String charset) throws Exception {
		File f = tmp.newFile();
		Files.write(f.toPath(), lrc.getBytes(charset));
		return f.getPath();
	}

	/**
	 * Lays out before reading so lines wrap at 480. Files are written in GBK, which the view reads
	 * without any setCoding call, as readsAFileInItsCharset shows.
	 */
	CLrcCtrl view(String lrc) throws Exception {
		CLrcCtrl ctrl = new CLrcCtrl(RuntimeEnvironment.getApplication());
		ctrl.layout(0, 0, 480, 800);
		ctrl.readlrc(file(lrc, "GBK"));
		return ctrl;
	}

	static List<Drawn> draw(CLrcCtrl ctrl) {
		Recorder canvas = new Recorder();
		ctrl.draw(canvas);
		return canvas.drawn;
	}

	/**
	 * Colour alone marks the current line, so if both colours were set equal every line would
	 * count as highlighted.
	 */
	static List<String> highlighted(CLrcCtrl ctrl) {
		List<String> texts = new ArrayList<>();
		for (Drawn d : draw(ctrl))
			if (d.color() == ctrl.lightPaint.getColor())
				texts.add(d.text());
		return texts;
	}

	@Test
	public void readsAFileInItsCharset() throws Exception {
		CLrcCtrl ctrl = view("[ti:歌]\r\n[00:01.00]第一句\r\n[00:03.00]第二句\r\n");
		assertEquals("歌", ctrl.curLrc.title);
		assertEquals("第一句/第二句/", ctrl.curLrc.GetShowText("/"));

		// After setCoding, the next file is decoded as UTF-8, and its lines replace the earlier
		// ones.
		ctrl.setCoding("UTF-8");
		ctrl.readlrc(file("[00:01.00]第三句\r\n", "UTF-8"));
		assertEquals("第三句/", ctrl.curLrc.GetShowText("/"));
	}

	@Test
	public void karaokeLineStaysInTheView() throws Exception {
		CLrcCtrl ctrl = view("[00:01.00]One\r\n[00:05.00]<00:05.00>Ka <00:05.50>ra <00:06.00>oke\r\n");
		assertEquals("One/Ka ra oke/", ctrl.curLrc.GetShowText("/"));
	}

	@Test
	public void missingOrBrokenFileShowsNotFound() throws Exception {
		CLrcCtrl ctrl = view(LINES);
		// Reading a missing path after a good file leaves no lines at all, rather than keeping the
		// old ones.
		ctrl.readlrc(new File(tmp.getRoot(), "none.lrc").getPath());
		List<Drawn> drawn = draw(ctrl);
		assertEquals(1, drawn.size());
		assertEquals(NOT_FOUND, drawn.get(0).text());
		assertEquals(0, ctrl.curLrc.sentences.size());

		// A non-numeric offset tag makes the whole file count as unreadable, not just the tag.
		CLrcCtrl broken = view("[offset:soon]\r\n[00:01.00]One\r\n");
		assertEquals(NOT_FOUND, draw(broken).get(0).text());
	}

	@Test
	public void drawsThePlayingLineInTheMiddle() throws Exception {
		CLrcCtrl ctrl = view(LINES);
		ctrl.setSongLength(10000);
		ctrl.setcurLength(3500);
		List<Drawn> drawn = draw(ctrl);
		// Line pitch is the font height plus VOFFSET_100 percent of it, in integer arithmetic. At
		// 3500, Three is halfway through its 3000 to 4000 span, so the middle of the five lines
		// sits at the view centre, 400. The top is then 2.5 pitches above 400, and line i's
		// baseline lies at top plus (i + 1) pitches, minus half the font height.
		int lineHeight = ctrl.fheight + CLrcCtrl.VOFFSET_100 * ctrl.fheight / 100;
		float top = 400 - 2.5f * lineHeight;
		for (int i = 0; i < drawn.size(); i++) {
			Drawn d = drawn.get(i);
			// Each line is centred on x 240, half of the 480 width.
			assertEquals(240f, d.x() + d.width() / 2, 0.01);
			assertEquals(top + (i + 1) * lineHeight - ctrl.fheight / 2, d.y(), 0.01);
		}
		assertEquals(List.of("One", "Two", "Three", "Four", "Five"), drawn.stream().map(Drawn::text).toList());
		assertEquals(List.of("Three"), highlighted(ctrl));
		assertEquals(30f, drawn.get(2).size(), 0);
		assertEquals(20f, drawn.get(1).size(), 0);
	}

	@Test
	public void offsetShiftsThePlayTime() throws Exception {
		// With [offset:1000], a time of 3500 highlights Two (2000 to 3000) instead of Three, as
		// though the time were 2500.
		CLrcCtrl ctrl = view("[offset:1000]\r\n" + LINES);
		ctrl.setSongLength(10000);
		ctrl.setcurLength(3500);
		assertEquals(List.of("Two"), highlighted(ctrl));
	}

	@Test
	public void highlightsEveryPieceOfAWrappedLine() throws Exception {
		// The long line runs from 2000 to 9000 and wraps into several pieces; at 8500 all of them
		// are highlighted, and joined they give back the whole text.
		CLrcCtrl ctrl = view("[00:01.00]One\r\n[00:02.00]" + LONG + "\r\n[00:09.00]Nine\r\n");
		ctrl.setSongLength(10000);
		ctrl.setcurLength(8500);
		List<String> pieces = highlighted(ctrl);
		assertTrue(pieces.size() > 1);
		assertEquals(LONG, String.join("", pieces));

		// the pieces of a wrapped last line share the time up to the song's end
		CLrcCtrl last = view("[00:01.00]One\r\n[00:02.00]" + LONG + "\r\n");
		last.setSongLength(10000);
		List<CLrcSentence> s = last.curLrc.sentences;
		assertTrue(s.size() > 2);
		assertTrue(s.get(s.size() - 1).fromTime < 10000);
	}

	@Test
	public void styleSetsColoursAndSizeAndRewraps() throws Exception {
		// The second line fits at the default size but not at 50, so SetTextSize must rewrap it,
		// and more than two pieces get drawn.
		CLrcCtrl ctrl = view("[00:01.00]One\r\n[00:02.00]A line that fits at twenty pixels\r\n");
		ctrl.setSongLength(10000);
		ctrl.setcurLength(1500);
		assertEquals(2, ctrl.curLrc.sentences.size());
		ctrl.setTextColor(0, 0, 255);
		ctrl.setCurrentLineColor(255, 0, 0);
		ctrl.SetTextSize(50);
		List<Drawn> drawn = draw(ctrl);
		assertTrue(drawn.size() > 2);
		// The playing line One is drawn red at 55 after SetTextSize(50), while the other lines are
		// blue at 50.
		assertEquals(new Drawn("One", drawn.get(0).x(), drawn.get(0).y(), Color.rgb(255, 0, 0), 55f, drawn.get(0).width()), drawn.get(0));
		assertEquals(Color.rgb(0, 0, 255), drawn.get(1).color());
		assertEquals(50f, drawn.get(1).size(), 0);
	}

	@Test
	public void resizeRewraps() throws Exception {
		CLrcCtrl ctrl = view("[00:02.00]" + LONG + "\r\n");
		int at480 = ctrl.curLrc.sentences.size();
		// A new layout width rewraps at once without reading the file again: half the width gives
		// more pieces, and at 1200 the line fits whole.
		ctrl.layout(0, 0, 240, 800);
		assertTrue(ctrl.curLrc.sentences.size() > at480);
		ctrl.layout(0, 0, 1200, 800);
		assertEquals(1, ctrl.curLrc.sentences.size());
	}

	@Test
	public void layoutConstructorsDrawAsInCode() throws Exception {
		String path = file(LINES, "GBK");
		// The code, attribute-set and style constructors, given empty attributes, must give
		// identical drawings.
		List<CLrcCtrl> views = List.of(new CLrcCtrl(RuntimeEnvironment.getApplication()),
				new CLrcCtrl(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build()),
				new CLrcCtrl(RuntimeEnvironment.getApplication(), Robolectric.buildAttributeSet().build(), 0));
		List<List<Drawn>> drawings = new ArrayList<>();
		for (CLrcCtrl ctrl : views) {
			ctrl.layout(0, 0, 480, 800);
			ctrl.readlrc(path);
			ctrl.setSongLength(10000);
			ctrl.setcurLength(2500);
			drawings.add(draw(ctrl));
		}
		assertEquals(5, drawings.get(0).size());
		assertEquals(drawings.get(0), drawings.get(1));
		assertEquals(drawings.get(0), drawings.get(2));
	}

	// drag

	static final String	DRAG_LINES = "[00:10.00]Ten\r\n[00:20.00]Twenty\r\n[00:30.00]Thirty\r\n[00:40.00]Forty\r\n";

	/**
	 * Registers a 60000 ms media entry with the shadow so that prepare succeeds and getDuration
	 * returns it. The view gets the player, takes its song length from the player, and starts at
	 * 10000, where the line Ten begins.
	 */
	MediaPlayer player(CLrcCtrl ctrl) throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("song.mp3"), new ShadowMediaPlayer.MediaInfo(60000, 0));
		MediaPlayer player = new MediaPlayer();
		player.setDataSource("song.mp3");
		player.prepare();
		ctrl.setMediaPlayer(player);
		ctrl.setSongLength(player.getDuration());
		ctrl.setcurLength(10000);
		return player;
	}

	static void touch(CLrcCtrl ctrl, int action, int y) {
		// Event times are zero and x stays at 240; only y differs between events.
		MotionEvent e = MotionEvent.obtain(0, 0, action, 240, y, 0);
		ctrl.dispatchTouchEvent(e);
		e.recycle();
	}

	static void drag(CLrcCtrl ctrl, int fromY, int toY) {
		touch(ctrl, MotionEvent.ACTION_DOWN, fromY);
		touch(ctrl, MotionEvent.ACTION_MOVE, toY);
		touch(ctrl, MotionEvent.ACTION_UP, toY);
		// Runs the work the view posted on release, including the seek, before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void dragSeeksToTheLineInTheMiddle() throws Exception {
		CLrcCtrl ctrl = view(DRAG_LINES);
		MediaPlayer player = player(ctrl);
		// Moving up one pitch while held still leaves Ten highlighted; ending two pitches up puts
		// Thirty in the middle, and the release seeks to its start, 30000.
		int lineHeight = ctrl.fheight + CLrcCtrl.VOFFSET_100 * ctrl.fheight / 100;

		touch(ctrl, MotionEvent.ACTION_DOWN, 400);
		touch(ctrl, MotionEvent.ACTION_MOVE, 400 - lineHeight);
		assertEquals(List.of("Ten"), highlighted(ctrl));
		touch(ctrl, MotionEvent.ACTION_MOVE, 400 - 2 * lineHeight);
		touch(ctrl, MotionEvent.ACTION_UP, 400 - 2 * lineHeight);
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(30000, player.getCurrentPosition());
		assertEquals(List.of("Thirty"), highlighted(ctrl));
	}

	@Test
	public void dragStaysWithinTheSong() throws Exception {
		CLrcCtrl ctrl = view(DRAG_LINES);
		MediaPlayer player = player(ctrl);

		// A 600 pixel drag up goes past the last line, and the seek is held to the 60000 duration;
		// a drag down past the first line is held to 0.
		drag(ctrl, 700, 100);
		assertEquals(60000, player.getCurrentPosition());
		drag(ctrl, 100, 700);
		assertEquals(0, player.getCurrentPosition());

		// a tap without a move seeks nothing, and player times are ignored while held
		ctrl.setcurLength(20000);
		player.seekTo(20000);
		touch(ctrl, MotionEvent.ACTION_DOWN, 400);
		ctrl.setcurLength(50000);
		touch(ctrl, MotionEvent.ACTION_UP, 100);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(20000, player.getCurrentPosition());
		assertEquals(List.of("Twenty"), highlighted(ctrl));
	}
}
