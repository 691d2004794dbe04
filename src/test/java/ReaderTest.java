/*
 * Drives the reader through BookCanvas statics: KeyPressed going back to 0 marks a key as taken,
 * and ckey taking and then leaving a code marks the reading loop as done with it. Each test calls
 * open first, asserts on the statics, and the @After method ends the reading thread so the next
 * test boots a new MIDlet. The statics outlive each run, so open clears the two its waits depend
 * on.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;
import org.microemu.app.Headless;

// Starts FW in MicroEmulator headless with the shipped book (page count 5, split index 4) and
// presses keys through BookCanvas.instance as the device does.
public class ReaderTest
{

	static void until(BooleanSupplier done) throws Exception
	{
		// Fails after 20 seconds, polling every 5 ms.
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean())
		{
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
		}
	}

	// How many threads are in that method of BookCanvas: run is the reading thread.
	static int in(String method)
	{
		int n = 0;
		// Every matching frame across all live threads adds one.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values())
			for (StackTraceElement e : stack)
				if (e.getClassName().equals("BookCanvas") && e.getMethodName().equals(method))
					n++;
		return n;
	}

	static int code(int action)
	{
		return BookCanvas.instance.getKeyCode(action);
	}

	// A key for a dialog or a wait: pressed once the last key was read, and read in turn.
	static void press(int code) throws Exception
	{
		until(() -> BookCanvas.KeyPressed == 0);
		BookCanvas.instance.keyPressed(code);
		BookCanvas.instance.keyReleased(code);
		// This second wait returns once the canvas has taken this key.
		until(() -> BookCanvas.KeyPressed == 0);
	}

	// A key for the reading loop: returns once the loop has acted on it.
	static void key(int code) throws Exception
	{
		press(code);
		// The first wait sees the loop take the key and the second sees it finish, so the caller
		// reads state after the action.
		until(() -> BookCanvas.ckey == code);
		until(() -> BookCanvas.ckey != code);
	}

	static void hold(int action, BooleanSupplier done) throws Exception
	{
		BookCanvas.instance.keyPressed(code(action));
		// The key stays down with no release until the condition holds, so the loop can act on it
		// more than once.
		until(done);
		BookCanvas.instance.keyReleased(code(action));
		// key('5') returns only after the loop has acted on one more key, so no held step is still
		// in flight when the caller asserts.
		key('5');
	}

	// Starts a new reading and presses keys until the first page is open.
	static void open(String rms) throws Exception
	{
		// Zeroed so the waits below see values set by this run, not by the previous test.
		BookCanvas.pageheight = 0;
		BookCanvas.maxlines = 0;
		Headless.main(new String[]{"--rms", rms, "--appclassloader", "system", "FW"});
		until(() -> BookCanvas.maxlines != 0);
		// A '5' is pressed on every poll until a page has been laid out, however many screens come
		// before it.
		until(() ->
		{
			BookCanvas.instance.keyPressed('5');
			return BookCanvas.pageheight != 0;
		});
		key('5');
	}

	// Presses keys until the reading thread has ended: the end screen takes any key.
	static void end() throws Exception
	{
		until(() ->
		{
			// '*' is sent on every poll, so any screen waiting for a key gets one.
			BookCanvas.instance.keyPressed('*');
			return in("run") == 0;
		});
	}

	// FIRE, then '#', ends reading; a key on the end screen saves and ends the MIDlet.
	static void quit() throws Exception
	{
		press(code(Canvas.FIRE));
		press('#');
		// Waits for showpage to return before keying the end screen.
		until(() -> in("showpage") == 0);
		end();
	}

	// Records 1, 2 and 3 of "Settings": theme, font and page.
	static String records() throws Exception
	{
		// Opened with false, so this fails unless the MIDlet has made the store.
		RecordStore rs = RecordStore.openRecordStore("Settings", false);
		String s = new String(rs.getRecord(1)) + new String(rs.getRecord(2)) + new String(rs.getRecord(3));
		rs.closeRecordStore();
		return s;
	}

	@After
	public void stop() throws Exception
	{
		// Sets goexit to -1 and keys the canvas until run has returned, so no reading thread
		// outlives the test.
		BookCanvas.goexit = -1;
		end();
	}

	@Test
	public void start() throws Exception
	{
		open("memory");
		assertEquals("/book", BookCanvas.book_file);
		assertEquals(5, BookCanvas.page_count);
		assertEquals(4, BookCanvas.split_index);
		assertEquals(0, BookCanvas.pageindex);
		assertTrue(BookCanvas.pageheight > BookCanvas.def_height);
		assertEquals(BookCanvas.def_height, BookCanvas.cpos);
	}

	@Test
	public void scroll() throws Exception
	{
		open("memory");
		int top = BookCanvas.def_height, end = BookCanvas.pageheight, line = BookCanvas.char_height;
		hold(Canvas.DOWN, () -> BookCanvas.cpos > top);
		assertEquals(top + line, BookCanvas.cpos);
		key('9');
		assertEquals(2 * top, BookCanvas.cpos);
		hold(Canvas.DOWN, () -> BookCanvas.cpos == end);
		key('9');
		// cpos never passes pageheight: '9' at the bottom leaves it there, and '3' at the top
		// below leaves it at def_height.
		assertEquals(end, BookCanvas.cpos);
		key('3');
		assertEquals(end - top + line, BookCanvas.cpos);
		hold(Canvas.UP, () -> BookCanvas.cpos == top);
		key('3');
		assertEquals(top, BookCanvas.cpos);
		// '7' and '1' jump straight to the bottom and the top.
		key('7');
		assertEquals(end, BookCanvas.cpos);
		key('1');
		assertEquals(top, BookCanvas.cpos);
	}

	@Test
	public void turn() throws Exception
	{
		open("memory");
		int[] height = new int[6];
		height[0] = BookCanvas.pageheight;
		for (int p = 1; p <= 5; p++)
		{
			key(code(Canvas.RIGHT));
			assertEquals(p, BookCanvas.lastpage);
			height[p] = BookCanvas.pageheight;
			// '7' puts cpos at the bottom of every page, equal to that page's height.
			key('7');
			assertEquals(height[p], BookCanvas.cpos);
		}
		// A RIGHT on page 5, the page count, does not turn.
		key(code(Canvas.RIGHT));
		assertEquals(5, BookCanvas.pageindex);
		for (int p = 4; p >= 0; p--)
		{
			key(code(Canvas.LEFT));
			assertEquals(p, BookCanvas.lastpage);
			// Turning back lays each page out to the height it had going forward.
			assertEquals(height[p], BookCanvas.pageheight);
		}
		key(code(Canvas.LEFT));
		assertEquals(0, BookCanvas.pageindex);
		// Six different heights show each turn loaded a different page.
		assertEquals(6, java.util.Arrays.stream(height).distinct().count());
		// Page 3's last word wraps onto a screen of its own, one line high, after full screens and
		// the header and footer.
		assertEquals(BookCanvas.char_height, (height[3] - 2 * 54) % (BookCanvas.maxlines * BookCanvas.char_height));
	}

	@Test
	public void font() throws Exception
	{
		open("memory");
		// Each step is theme, font and line height after one '*': fonts 3, 1, 2 are 22, 18 and 14
		// px high, and the theme flips between 1 and 2 each time the font wraps from 3 to 1.
		int[][] steps = {{1, 3, 22}, {2, 1, 18}, {2, 2, 14}, {2, 3, 22}, {1, 1, 18}};
		for (int[] step : steps)
		{
			int before = BookCanvas.pageheight;
			key('*');
			assertEquals(step[0], BookCanvas.themeindex);
			assertEquals(step[1], BookCanvas.fontindex);
			assertEquals(step[2], BookCanvas.char_height);
			// Every font change lays the page out again, so its height changes.
			assertTrue(BookCanvas.pageheight != before);
		}
	}

	@Test
	public void extra() throws Exception
	{
		open("memory");
		key(code(Canvas.RIGHT));
		int height = BookCanvas.pageheight;
		// '0' toggles between page 6 and lastpage, and the reading page keeps its height when
		// shown again.
		key('0');
		assertEquals(6, BookCanvas.pageindex);
		assertEquals(1, BookCanvas.lastpage);
		assertTrue(BookCanvas.pageheight != height);
		key('0');
		assertEquals(1, BookCanvas.pageindex);
		assertEquals(height, BookCanvas.pageheight);
		key('0');
		// On page 6, RIGHT and LEFT go back to lastpage without turning.
		key(code(Canvas.RIGHT));
		assertEquals(1, BookCanvas.pageindex);
		key('0');
		key(code(Canvas.LEFT));
		assertEquals(1, BookCanvas.pageindex);
	}

	@Test
	public void jump() throws Exception
	{
		open("memory");
		// 7 is past the page count: 5.
		press('#');
		press('7');
		press('#');
		// ckey leaves '#' once the number entry is done and the page is turned.
		until(() -> BookCanvas.ckey != '#');
		assertEquals(5, BookCanvas.lastpage);
		// 9 is clamped to 5, and 2 then starts a new number.
		press('#');
		press('9');
		press('2');
		press('#');
		until(() -> BookCanvas.ckey != '#');
		assertEquals(2, BookCanvas.lastpage);
		press('#');
		press('1');
		// '*' leaves the entry with no jump, so page 2 stays.
		press('*');
		until(() -> BookCanvas.ckey != '#');
		assertEquals(2, BookCanvas.pageindex);
		assertEquals(2, BookCanvas.lastpage);
	}

	@Test
	public void exit() throws Exception
	{
		open("memory");
		// FIRE then '*' returns to reading, unlike FIRE then '#' in quit.
		press(code(Canvas.FIRE));
		press('*');
		key(code(Canvas.RIGHT));
		key(code(Canvas.RIGHT));
		// One '*' takes the font from 2 to 3 under theme 1, as in the first step of font().
		key('*');
		key('0');
		quit();
		// Theme 1, font 3, page 2: the saved page is lastpage, not page 6 shown by '0'.
		assertEquals("132", records());
	}

	@Test
	public void resume() throws Exception
	{
		// A file store keeps "Settings" between the two runs.
		open("file");
		stop();
		// Recreated so the three values get record ids 1, 2 and 3, which records() reads.
		RecordStore.deleteRecordStore("Settings");
		RecordStore rs = RecordStore.openRecordStore("Settings", true);
		for (String value : new String[]{"2", "3", "4"})
			rs.addRecord(value.getBytes(), 0, 1);
		rs.closeRecordStore();
		open("file");
		assertEquals(2, BookCanvas.themeindex);
		assertEquals(3, BookCanvas.fontindex);
		// Font 3 is 22 px high, as in font().
		assertEquals(22, BookCanvas.char_height);
		assertEquals(4, BookCanvas.pageindex);
		// The next exit writes over the three records.
		key(code(Canvas.RIGHT));
		quit();
		// Theme and font as loaded, and page 4 turned to 5.
		assertEquals("235", records());
	}

	@Test
	public void pause() throws Exception
	{
		open("memory");
		FW.fw.pauseApp();
		Thread.sleep(300);
		// The key is sent while paused; 1.5 s later it is still unread and no page has turned.
		BookCanvas.instance.keyPressed(code(Canvas.RIGHT));
		Thread.sleep(1500);
		assertEquals(code(Canvas.RIGHT), BookCanvas.KeyPressed);
		assertEquals(0, BookCanvas.pageindex);
		// startApp returns early since fw is already this MIDlet, but clearing paused lets the
		// waiting thread read the key and turn to page 1, with still one run thread.
		FW.fw.startApp();
		until(() -> BookCanvas.lastpage == 1);
		assertEquals(1, in("run"));
	}
}
