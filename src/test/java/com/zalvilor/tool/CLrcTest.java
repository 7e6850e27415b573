/*
 * Tests CLrc's parsing, lookups, scroll position, copying and wrapping on plain strings, without a
 * view. Each test builds a CLrc from LRC text and then reads its sentences, each CLrcSentence's
 * times and words, or the results of the finders and GetPlayedSentenceNumber for a given song
 * length and time. Wrapping sets maxWidth and calls cutText with a default Paint, whose widths are
 * counted in characters.
 */
package com.zalvilor.tool;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;

import android.graphics.Paint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Parsing, finding, scrolling, copying and wrapping of CLrc. Robolectric's legacy Paint measures
 * text as its number of characters.
 */
@RunWith(RobolectricTestRunner.class)
public class CLrcTest {
	/**
	 * The lines are out of time order, one carries two time tags and one has a double space, so
	 * sorting, duplication and space collapsing are all checked.
	 */
	static final String	LRC = "[ti:Title]\r\n[ar:Artist]\r\n[al:Album]\r\n[by:Editor]\r\n[ve:1.0]\r\n[offset:500]\r\n"
			+ "[00:03.00]Third\r\n[00:01.00][00:05.00]Twice\r\n[00:02.50]Second  line\r\n";

	static String times(CLrc lrc) {
		String s = "";
		for (CLrcSentence sen : lrc.sentences)
			s += sen.fromTime + "-" + sen.toTime + " ";
		return s.trim();
	}

	static String tags(CLrc lrc) {
		return lrc.title + "|" + lrc.artist + "|" + lrc.album + "|" + lrc.by + "|" + lrc.version + "|" + lrc.offset;
	}

	@Test
	public void parsesTagsAndSortedLines() {
		CLrc lrc = new CLrc(LRC);
		assertEquals("Title|Artist|Album|Editor|1.0|500", tags(lrc));
		assertEquals("Twice/Second line/Third/Twice/", lrc.GetShowText("/"));
		// Sentence times leave out the offset tag; each line ends where the next one starts, for
		// example Twice at 1000 to 2500.
		assertEquals("1000-2500 2500-3000 3000-5000 5000-5940999", times(lrc));
		// A null separator joins the lines with CRLF.
		assertEquals("Twice\r\nSecond line\r\nThird\r\nTwice\r\n", lrc.GetShowText(null));
	}

	@Test
	public void emptyOrNullTextGivesNoLines() {
		assertEquals("", new CLrc("").GetShowText("/"));
		assertEquals(0, new CLrc(null).sentences.size());
		assertEquals(-1, new CLrc(null).FindCurrentSentence(0));
		assertEquals(0, new CLrc(null).GetPlayedSentenceNumber(1000, 500), 0);
	}

	@Test
	public void findsTheLineForATime() {
		CLrc lrc = new CLrc(LRC);
		int[] at = {999, 1000, 2999, 3000, 6000, 5940999};
		int[] expected = {-1, 0, 1, 2, 3, -1};
		for (int i = 0; i < at.length; i++) {
			assertEquals("current at " + at[i], expected[i], lrc.FindCurrentSentence(at[i]));
			assertEquals("playing at " + at[i], expected[i], lrc.FindPlayingSentence(at[i]));
		}
	}

	@Test
	public void scrollPositionHeadMiddleAndTail() {
		CLrc lrc = new CLrc(LRC);
		assertEquals(-0.5f, lrc.GetPlayedSentenceNumber(10000, 500), 1e-4);
		assertEquals(0.5f, lrc.GetPlayedSentenceNumber(10000, 1750), 1e-4);
		assertEquals(2.5f, lrc.GetPlayedSentenceNumber(10000, 4000), 1e-4);
		// the last line runs to the song's end
		assertEquals(3.5f, lrc.GetPlayedSentenceNumber(10000, 7500), 1e-4);
		// the last line ends at the song length: after it, size() plus the part of the rest played
		assertEquals(4f, lrc.GetPlayedSentenceNumber(10000, 10000), 1e-4);
		// Here the song is 1000000 longer than the last line's end, and the time is halfway into
		// that remainder, so the result is 4 plus 0.5.
		assertEquals(4.5f, lrc.GetPlayedSentenceNumber(6940999, 6440999), 1e-4);
		// A song length of 0 gives 0, whatever the time.
		assertEquals(0f, lrc.GetPlayedSentenceNumber(0, 1750), 0);
	}

	@Test
	public void karaokeWordsHaveTheirOwnTimes() {
		CLrc lrc = new CLrc("[00:05.00]<00:05.00>Ka <00:05.50>ra <00:06.00>oke\r\n[00:08.00]Next\r\n");
		CLrcSentence sen = lrc.sentences.get(0);
		assertEquals("Ka ra oke", sen.GetText());
		String words = "";
		for (CLrcWord w : sen.words)
			words += w.word + "@" + w.fromTime + "-" + w.toTime + " ";
		// Each word ends where the next one starts, and the last word runs on to the next line at
		// 8000.
		assertEquals("Ka @5000-5500 ra @5500-6000 oke@6000-8000 ", words);
		int[] at = {4999, 5000, 5700, 7999, 8000};
		int[] expected = {-1, 0, 1, 2, -1};
		for (int i = 0; i < at.length; i++) {
			assertEquals("current at " + at[i], expected[i], sen.FindCurrentWord(at[i]));
			assertEquals("playing at " + at[i], expected[i], sen.FindPlayingWord(at[i]));
		}
	}

	@Test
	public void copyHoldsTagsAndLinesOfItsOwn() {
		CLrc lrc = new CLrc(LRC);
		CLrc copy = lrc.Copy();
		assertEquals("Title|Artist|Album|Editor|1.0|500|" + LRC, tags(copy) + "|" + copy.text);
		assertEquals(lrc.GetShowText("/"), copy.GetShowText("/"));
		assertEquals(times(lrc), times(copy));
		// The copy's words are separate objects, not shared with the source.
		assertNotSame(lrc.sentences.get(0).words.get(0), copy.sentences.get(0).words.get(0));
	}

	@Test
	public void wrapsLongLinesIntoPiecesOfEqualTime() {
		CLrc lrc = new CLrc("[00:01.00]abcdefghijklmnopqrstuvwxy\r\n[00:04.00]short\r\n");
		Paint paint = new Paint();
		// With widths counted in characters, a width of 11 cuts the 25 characters into three
		// pieces, each taking an equal third of the 1000 to 4000 span.
		lrc.maxWidth = 11;
		lrc.cutText(paint);
		assertEquals("abcdefghi/jklmnopqr/stuvwxy/short/", lrc.GetShowText("/"));
		assertEquals("1000-2000 2000-3000 3000-4000 4000-5940999", times(lrc));
		int mark = lrc.sentences.get(0).cutmark;
		// Pieces of one source line share a non-zero cutmark, while an unwrapped line keeps 0.
		assertEquals(mark, lrc.sentences.get(2).cutmark);
		assertEquals(true, mark != 0);
		assertEquals(0, lrc.sentences.get(3).cutmark);
		assertEquals(1, lrc.FindPlayingSentence(2500));

		// 10 or less wraps nothing, and the lines come back whole
		lrc.maxWidth = 10;
		// cutText starts again from the lines as read, so a second call undoes the earlier wrap.
		lrc.cutText(paint);
		assertEquals("abcdefghijklmnopqrstuvwxy/short/", lrc.GetShowText("/"));
		assertEquals("1000-4000 4000-5940999", times(lrc));

		// 131 characters make 13 pieces of 11, so the text runs out before the last piece
		String line = new String(new char[131]).replace('\0', 'a');
		lrc = new CLrc("[00:01.00]" + line + "\r\n");
		lrc.maxWidth = 10.1f;
		lrc.cutText(paint);
		assertEquals(13, lrc.sentences.size());
		assertEquals(line, lrc.GetShowText(""));
	}
}
