/*
 * A full-screen book reader draws everything into the shared static image buffer through g, and
 * paint only copies that buffer to the display. runGame reads the book settings and the saved
 * theme, font and page, then builds the theme images and the glyph table while drawing a progress
 * bar. It then runs showpage's key loop, and finally saves the state. Key callbacks write the
 * volatile key fields, which the loops read and clear while holding the canvas lock. initpage lays
 * a page out as a stack of strip images in screen[], and paintscreen draws the window of that
 * stack that ends at cpos.
 */
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.rms.RecordStore;

/**
 * Each piece of state is static, so instance, g and buffer must already be set before runGame
 * starts, because its first drawing and size reads go through them.
 */
public class BookCanvas extends GameCanvas implements Runnable
{

	public static Random	random;

	public static Image	buffer;

	public static BookCanvas instance;

	public static Graphics g;

	/**
	 * Holds the last pressed key until a loop reads it and sets it to 0, so each press acts once
	 * and only the latest one between two reads is seen.
	 */
	public static volatile int KeyPressed;

	/**
	 * Stays non-zero while a key is held and is set to 0 on release, so showpage can scroll
	 * repeatedly during a hold.
	 */
	public static volatile int KeypadPressed;

	public static int[] loopVars;

	public static int[] iwidth;

	public static InputStream btext;

	public static int[] aword;

	public static Image bottomimg;

	public static Image backimg;

	public static String book_file;

	public static Image fimage;

	/**
	 * One glyph image per byte value, indexed like iwidth, which holds each glyph's pixel width.
	 */
	public static Image[] cimage;

	public static int char_height;

	public static int cc;

	/**
	 * The bottom edge of the visible window, measured in page pixels; showpage keeps it between
	 * def_height and pageheight.
	 */
	public static int cpos;

	public static int ckey;

	public static int def_width;

	public static int def_height;

	public static int cx;

	public static int cwidth;

	public static int cy;

	public static int dif;

	public static int i;

	public static int fontindex;

	public static int goexit;

	public static int ih;

	public static Image logoimg;

	public static int j;

	public static int k;

	public static int lastpage;

	public static String line;

	public static int logoleft;

	public static int logotop;

	public static InputStream res;

	public static int n;

	public static int maxlines;

	public static int pageheight;

	public static int p1;

	public static int page_count;

	public static int pkey;

	public static int pageindex;

	/**
	 * screen[0] is the header bar, screen[1] up to the last text strip hold the page text, and the
	 * next slot holds bottomimg.
	 */
	public static Image[] screen;

	public static RecordStore rs;

	public static int wordlength;

	public static int wordimglength;

	public static int themeindex;

	public static int tgreen;

	public static int tblue;

	/**
	 * Number of pages per book file: page p lives in file number p / split_index + 1.
	 */
	public static int split_index;

	public static int screendone;

	public static int tred;

	public static int x;

	public static int y;

	public BookCanvas()
	{
		// Passing false keeps keyPressed and keyReleased callbacks coming, and the loops depend on
		// them.
		super(false);
		setFullScreenMode(true);
	}

	public void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void run()
	{
		try
		{
			runGame();
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Any exception thrown while the reader runs ends up here after its stack trace is
			// printed.
			FW.fw.destroyApp(true);
		}
	}

	/**
	 * Synchronized on the same lock as the readers' read-and-clear blocks, so a press cannot be
	 * lost between a read and its reset.
	 */
	public synchronized void keyPressed(int keyCode)
	{
		KeyPressed = keyCode;
		KeypadPressed = keyCode;
	}

	public void keyReleased(int keyCode)
	{
		KeypadPressed = 0;
	}

	public static void loading(int percent) throws Exception
	{
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, def_width, def_height);
		g.drawImage(logoimg, logoleft, logotop, Graphics.TOP | Graphics.LEFT);
		// The bar's length is percent / 2 pixels, so 100 draws 50 pixels inside the 52-pixel
		// frame; at 100 the logo is drawn again on top.
		g.fillRect(logoleft + 100, logotop, 40, 30);
		g.setColor(70, 70, 70);
		g.drawRect(logoleft + 84, logotop + 4, 52, 2);
		g.drawLine(logoleft + 85, logotop + 5, logoleft + 85 + percent / 2, logotop + 5);
		if (percent == 100)
			g.drawImage(logoimg, logoleft, logotop, Graphics.TOP | Graphics.LEFT);
		instance.repaint();
		instance.serviceRepaints();
	}

	public static void pleasewait() throws Exception
	{
		g.setColor(tred, tgreen, tblue);
		g.fillRoundRect((def_width - 140) / 2, (def_height - 40) / 2, 140, 40, 2, 2);
		g.drawImage(Image.createImage("/wait.png"), (def_width - 140) / 2, (def_height - 40) / 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.drawRoundRect((def_width - 140) / 2, (def_height - 40) / 2, 140, 40, 2, 2);
		instance.repaint();
		instance.serviceRepaints();
	}

	public static void inittheme() throws Exception
	{
		if (themeindex == 1)
		{
			tred = 255;
			tgreen = 255;
			tblue = 255;
		}
		else
		{
			tred = 215;
			tgreen = 162;
			tblue = 94;
		}
		// The theme image holds three rows: the header at y 0 (54 high), the page sides at y 54
		// (52 high) and the footer at y 106. Each bar is built from a 56-pixel left cap, 24-pixel
		// middle tiles repeated until they pass the width, and a 56-pixel right cap drawn last
		// over the end.
		fimage = Image.createImage("/theme" + themeindex + ".png");
		g.setColor(tred, tgreen, tblue);
		g.fillRect(0, 0, def_width, 54);
		Image image = S.cut(fimage, 0, 0, 56, 54);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		n = 0;
		do
		{
			image = S.cut(fimage, 56, 0, 24, 54);
			g.drawImage(image, 56 + 24 * n, 0, Graphics.TOP | Graphics.LEFT);
			n++;
		}
		while (56 + 24 * n <= def_width);
		image = S.cut(fimage, 80, 0, 56, 54);
		g.drawImage(image, def_width - 56, 0, Graphics.TOP | Graphics.LEFT);
		screen[0] = S.cut(0, 0, def_width, 54);
		g.setColor(tred, tgreen, tblue);
		g.fillRect(0, 0, def_width, 52);
		image = S.cut(fimage, 0, 54, 24, 52);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		image = S.cut(fimage, 112, 54, 24, 52);
		g.drawImage(image, def_width - 24, 0, Graphics.TOP | Graphics.LEFT);
		backimg = S.cut(0, 0, def_width, 52);
		n = 0;
		// The side strip is stacked down to one tile past the screen height, so that the
		// full-screen backimg taken next has no gap.
		while (def_height / 52 >= n)
		{
			g.drawImage(backimg, 0, n * 52, Graphics.TOP | Graphics.LEFT);
			n++;
		}
		backimg = S.cut(0, 0, def_width, def_height);
		g.setColor(tred, tgreen, tblue);
		g.fillRect(0, 0, def_width, 54);
		image = S.cut(fimage, 0, 106, 56, 54);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		n = 0;
		do
		{
			image = S.cut(fimage, 56, 106, 24, 54);
			g.drawImage(image, 56 + 24 * n, 0, Graphics.TOP | Graphics.LEFT);
			n++;
		}
		while (56 + 24 * n <= def_width);
		image = S.cut(fimage, 80, 106, 56, 54);
		g.drawImage(image, def_width - 56, 0, Graphics.TOP | Graphics.LEFT);
		bottomimg = S.cut(0, 0, def_width, 54);
	}

	public static void initfont(int progress) throws Exception
	{
		fimage = Image.createImage("/theme" + themeindex + "_font" + fontindex + ".png");
		char_height = fimage.getHeight();
		res = S.open("/font" + fontindex + ".bin");
		i = 1;
		do
		{
			// Each glyph record is three bytes: the x offset in the font strip is the first byte
			// times 100 plus the second, and the third byte is the width. For example, bytes 3,
			// 45, 12 cut 12 pixels at x 345.
			cx = S.readbyte(res) * 100;
			cx += S.readbyte(res);
			iwidth[i] = S.readbyte(res);
			cimage[i] = S.cut(fimage, cx, 0, iwidth[i], char_height);
			if (progress != 0 && (i % 30 == 0))
				loading(33 + i / 3);
			i++;
		}
		while (i <= 201);
		S.close(res);
		// Codes 0, 254 and 255 get a 1-pixel slice, so terminators and newlines add only 1 pixel
		// to a word's width.
		iwidth[0] = 1;
		cimage[0] = S.cut(fimage, 0, 0, 1, char_height);
		iwidth[254] = 1;
		cimage[254] = cimage[0];
		iwidth[255] = 1;
		cimage[255] = cimage[0];
		maxlines = def_height / char_height;
		if (progress != 0)
			loading(100);
	}

	public static void paintscreen() throws Exception
	{
		// Finds the strip that contains the window's top, at cpos - def_height, and draws its
		// lower part at y 0, then stacks the strips that follow. For example, with def_height 320,
		// cpos 400 and strips of height 54 and 300: the top is at 80, so 274 rows of strip 1,
		// starting from its row 26, go at y 0, and the next strip goes at y 274.
		j = 0;
		k = 0;
		do
		{
			j++;
			ih = screen[j - 1].getHeight();
			k += ih;
		}
		while (k <= cpos - def_height);
		dif = k - (cpos - def_height);
		Image image = S.cut(screen[j - 1], 0, ih - dif, def_width, dif);
		g.drawImage(image, 0, 0, Graphics.TOP | Graphics.LEFT);
		while (k < cpos)
		{
			j++;
			g.drawImage(screen[j - 1], 0, dif, Graphics.TOP | Graphics.LEFT);
			ih = screen[j - 1].getHeight();
			k += ih;
			dif += ih;
		}
		instance.repaint();
		instance.serviceRepaints();
	}

	public static void initpage(int newpage, int showwait) throws Exception
	{
		// The file is reopened when going back or to the same page, to the extra page page_count +
		// 1, or into another file. In that case newpage % split_index page ends are skipped, so
		// page 23 with split_index 10 opens file 3 and skips 3 zero bytes. Otherwise the stream
		// already sits at page lastpage + 1, so newpage - lastpage - 1 pages are skipped.
		if (newpage < lastpage + 1 || newpage == page_count + 1 || newpage / split_index != lastpage / split_index)
		{
			S.close(btext);
			btext = S.open(book_file + (newpage / split_index + 1) + ".bin");
			k = newpage % split_index + 1;
		}
		else
			k = newpage - lastpage;
		if (showwait != 0)
			pleasewait();
		// skip forward to the requested page; pages are separated by 0 bytes
		while (k > 1)
		{
			cc = S.readbyte(btext);
			if (cc == 0)
				k--;
		}
		// The first text strip goes into screen[1]. The byte read here is dropped before the first
		// word.
		k = 2;
		cc = S.readbyte(btext);
		y = 0;
		x = def_width - 24;
		// j counts the lines used on the current strip, starting at 1; the outer loop subtracts
		// maxlines, both here and after a strip is stored mid-word.
		j = 1 + maxlines;
		g.drawImage(backimg, 0, 0, Graphics.TOP | Graphics.LEFT);
		while (true)
		{
			j -= maxlines;
			do
			{
				wordlength = 0;
				wordimglength = 0;
				do
				{
					// Text runs right to left: x starts 24 pixels from the right edge and each
					// glyph's width is subtracted before it is drawn. A word ends at 255, which
					// also breaks the line, at 181, which is measured but not drawn, or at 0,
					// which ends the page.
					wordlength++;
					cc = S.readbyte(btext);
					if (cc < 0)
						cc += 256;
					aword[wordlength - 1] = cc;
					wordimglength += iwidth[cc];
				}
				while (cc != 255 && cc != 181 && cc != 0);//word
				if (x - 24 < wordimglength)//to next line
				{
					x = def_width - 24;
					y += char_height;
					j++;
				}
				screendone = 0;
				if (j > maxlines)//screen full, store it and start a new one
				{
					screen[k - 1] = S.cut(0, 0, def_width, maxlines * char_height);
					k++;
					g.drawImage(backimg, 0, 0, Graphics.TOP | Graphics.LEFT);
					y = 0;
					screendone = -1;

				}
				if (cc == 0)//center
					x = def_width / 2 + wordimglength / 2;
				n = 1;
				while (wordlength >= n)//paint
				{
					x -= iwidth[aword[n - 1]];
					if (aword[n - 1] != 181)
						g.drawImage(cimage[aword[n - 1]], x, y, Graphics.TOP | Graphics.LEFT);
					n++;
				}
				if (aword[wordlength - 1] == 255)//new line
				{
					x = def_width - 24;
					y += char_height;
					j++;
				}
			}
			while (cc != 0 && j <= maxlines);
			// The strip is stored here when the page ends, or when a trailing newline overflows a
			// strip that was not already stored while its word was placed (screendone still 0).
			if (cc == 0 || (j > maxlines && screendone == 0))
			{
				if (cc != 0)//big image
				{
					screen[k - 1] = S.cut(0, 0, def_width, maxlines * char_height);
					k++;
					g.drawImage(backimg, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				else if (j > maxlines)//small image
				{
					screen[k - 1] = S.cut(0, 0, def_width, (j - maxlines) * char_height);

				}
				else
				{
					n = j;
					// A short single-strip page is padded so it fills the screen minus header and
					// footer. For example, with def_height 320 and char_height 20, lines grow
					// while n * 20 < 212, giving 11 lines, 220 pixels.
					if (k == 2)
						while (n * char_height < def_height - 2 * 54)
							n++;
					screen[k - 1] = S.cut(0, 0, def_width, n * char_height);

				}
				y = 0;
			}
			if (cc == 0)
				break;//finished
		}
		// The total height is the full strips (k - 2 of them, each maxlines lines), plus the last
		// strip, plus the 54-pixel header and footer.
		pageheight = k - 2;
		pageheight *= maxlines;
		pageheight *= char_height;
		pageheight += screen[k - 1].getHeight();
		pageheight += 2 * 54;
		screen[k] = bottomimg;
		cpos = def_height;
		// The extra page page_count + 1 never becomes lastpage, so LEFT, RIGHT and 0 can return to
		// the page read before it.
		if (newpage < page_count + 1)
			lastpage = newpage;
	}

	public static void gotopage() throws Exception
	{
		int p = 0;
		Image tmpimg = S.cut(0, 0, def_width, def_height);//save the current screen
		g.setColor(tred, tgreen, tblue);
		g.fillRoundRect((def_width - 160) / 2, (def_height - 100) / 2, 160, 100, 2, 2);
		g.drawImage(Image.createImage("/goto_page.png"), (def_width - 160) / 2, (def_height - 100) / 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.drawRoundRect((def_width - 160) / 2, (def_height - 100) / 2, 160, 100, 2, 2);
		instance.repaint();
		instance.serviceRepaints();
		boolean canexit = false;
		int key;
		do
		{
			synchronized (instance)
			{
				key = KeyPressed;
				KeyPressed = 0;
			}
			// After an over-large entry was clamped, the next key other than '#' starts a fresh
			// number. For example, with page_count 120, typing 1, 2, 5 shows 120, and then typing
			// 3 shows 3.
			if (key != 0 && key != Canvas.KEY_POUND && canexit)
			{
				p = 0;
				canexit = false;
			}
			if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9)
				p = p * 10 + key - Canvas.KEY_NUM0;
			if (p > page_count)
			{
				p = page_count;
				canexit = true;
			}
			int sw = g.getFont().stringWidth(p + "");
			int sh = g.getFont().getHeight();
			g.setColor(tred, tgreen, tblue);
			g.fillRect((def_width - 100) / 2, (def_height - 24) / 2 + 5, 100, 24);
			g.setColor(0x00000);
			g.drawString(p + "", (def_width - sw) / 2, (def_height - sh) / 2 + 5, Graphics.TOP | Graphics.LEFT);
			instance.repaint();
			instance.serviceRepaints();
			Thread.sleep(100);
		}
		while (key != Canvas.KEY_POUND && key != Canvas.KEY_STAR);
		// '#' jumps to the entered page; '*' restores the saved screen.
		if (key == Canvas.KEY_POUND)
		{
			pageindex = p;
			initpage(pageindex, -1);
		}
		else
		{
			g.drawImage(tmpimg, 0, 0, Graphics.TOP | Graphics.LEFT);
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	public static void exitquery() throws Exception
	{
		Image tmpimg = S.cut(0, 0, def_width, def_height);//save the current screen
		g.setColor(tred, tgreen, tblue);
		g.fillRoundRect((def_width - 160) / 2, (def_height - 75) / 2, 160, 75, 2, 2);
		g.drawImage(Image.createImage("/exit_query.png"), (def_width - 160) / 2, (def_height - 75) / 2, Graphics.TOP | Graphics.LEFT);
		g.setColor(0x000000);
		g.drawRoundRect((def_width - 160) / 2, (def_height - 75) / 2, 160, 75, 2, 2);
		instance.repaint();
		instance.serviceRepaints();
		int key;
		do
		{
			synchronized (instance)
			{
				key = KeyPressed;
				KeyPressed = 0;
			}
			Thread.sleep(100);
		}
		while (key != Canvas.KEY_POUND && key != Canvas.KEY_STAR);
		if (key == Canvas.KEY_POUND)
		{
			// A non-zero goexit ends showpage's loop.
			goexit = -1;
		}
		else
		{
			g.drawImage(tmpimg, 0, 0, Graphics.TOP | Graphics.LEFT);
			instance.repaint();
			instance.serviceRepaints();
		}
	}

	public static void showpage() throws Exception
	{
		initpage(pageindex, 0);
		paintscreen();
		do
		{
			while (FW.paused != 0)
				Thread.sleep(1000);
			// UP and DOWN read the held key, so scrolling repeats every 100 ms; the other keys use
			// the consumed press and act once.
			pkey = KeypadPressed;
			synchronized (instance)
			{
				ckey = KeyPressed;
				KeyPressed = 0;
			}
			if (pkey != 0 && instance.getGameAction(pkey) == Canvas.UP)
				cpos -= char_height;
			if (pkey != 0 && instance.getGameAction(pkey) == Canvas.DOWN)
				cpos += char_height;
			if (ckey != 0 && instance.getGameAction(ckey) == Canvas.RIGHT)
			{
				if (pageindex == page_count + 1)
					pageindex = lastpage;
				else if (pageindex < page_count)
					pageindex++;
				initpage(pageindex, 0);
				paintscreen();
			}
			if (ckey != 0 && instance.getGameAction(ckey) == Canvas.LEFT)
			{
				if (pageindex == page_count + 1)
					pageindex = lastpage;
				else if (pageindex > 0)
					pageindex--;
				initpage(pageindex, 0);
				paintscreen();
			}
			if (ckey == Canvas.KEY_NUM7)
				cpos = pageheight;
			if (ckey == Canvas.KEY_NUM1)
				cpos = def_height;
			// 9 and 3 move by one screen less one line, so one line stays in view.
			if (ckey == Canvas.KEY_NUM9)
				cpos += def_height - char_height;
			if (ckey == Canvas.KEY_NUM3)
				cpos += -def_height + char_height;
			if (cpos < def_height)
				cpos = def_height;
			if (cpos > pageheight)
				cpos = pageheight;
			if (ckey == Canvas.KEY_STAR)
			{
				// '*' steps the font from 1 to 3 and then the theme from 1 to 2, so theme 1 with
				// font 3 becomes theme 2 with font 1, and theme 2 with font 3 wraps to theme 1
				// with font 1. Theme images, glyphs and the page layout are then rebuilt in that
				// order, since each depends on the one before it.
				if (fontindex == 3)
				{
					themeindex++;
					fontindex = 1;
				}
				else
					fontindex++;
				if (themeindex > 2)
					themeindex = 1;
				pleasewait();
				inittheme();
				initfont(0);
				initpage(pageindex, 0);
			}
			if (ckey == Canvas.KEY_NUM0)
			{
				// 0 toggles between the current page and the extra page page_count + 1.
				if (pageindex == page_count + 1)
					pageindex = lastpage;
				else
					pageindex = page_count + 1;
				initpage(pageindex, -1);
			}
			if (ckey == Canvas.KEY_POUND)
				gotopage();
			paintscreen();
			Thread.sleep(100);
			if (ckey != 0 && instance.getGameAction(ckey) == Canvas.FIRE)
				exitquery();
		}
		while (goexit == 0);
	}

	public static void runGame() throws Exception
	{
		random = new Random();
		loopVars = new int[25];
		KeyPressed = 0;
		KeypadPressed = 0;
		iwidth = new int[256];
		res = null;
		btext = null;
		aword = new int[20];
		fimage = Image.createImage(1, 1);
		cimage = new Image[256];
		loopVars[0] = 0;
		do
		{
			// Every glyph and strip slot starts as a 1x1 image, so no slot is null before the
			// fonts and the page are loaded.
			cimage[loopVars[0]] = Image.createImage(1, 1);
			loopVars[0]++;
		}
		while (loopVars[0] <= 255);
		screen = new Image[16];
		loopVars[0] = 0;
		do
		{
			screen[loopVars[0]] = Image.createImage(1, 1);
			loopVars[0]++;
		}
		while (loopVars[0] <= 15);
		logoimg = Image.createImage(1, 1);
		bottomimg = Image.createImage(1, 1);
		backimg = Image.createImage(1, 1);
		i = 0;
		j = 0;
		k = 0;
		n = 0;
		cpos = 0;
		pageheight = 0;
		wordlength = 0;
		wordimglength = 0;
		maxlines = 0;
		def_width = 0;
		def_height = 0;
		char_height = 0;
		x = 0;
		y = 0;
		cc = 0;
		pkey = 0;
		ckey = 0;
		lastpage = 0;
		pageindex = 0;
		themeindex = 0;
		fontindex = 0;
		p1 = 0;
		cx = 0;
		cy = 0;
		cwidth = 0;
		tred = 0;
		tgreen = 0;
		tblue = 0;
		ih = 0;
		dif = 0;
		page_count = 0;
		split_index = 0;
		logoleft = 0;
		logotop = 0;
		screendone = 0;
		goexit = 0;
		line = new String();
		book_file = new String();
		def_width = buffer.getWidth();
		def_height = buffer.getHeight();
		logoleft = (def_width - 140) / 2;
		logotop = (def_height - 112 - 84) / 2;
		logoimg = Image.createImage("/logo.png");
		loading(0);
		// The settings file gives three lines: the book file base name, the page count and the
		// pages per file.
		res = S.open("/setting.pbs");
		book_file = S.readline(res);
		page_count = S.parseInt(S.readline(res));
		split_index = S.parseInt(S.readline(res));
		S.close(res);
		themeindex = 1;
		// Screens wider than 200 pixels start with font 1, and others with font 2.
		if (def_width > 200)
			fontindex = 1;
		else
			fontindex = 2;
		pageindex = 0;
		rs = RS.open("Settings");
		// Saved values are used only when exactly three records exist, in the order theme, font,
		// page.
		if (RS.count(rs) == 3)
		{
			themeindex = S.parseInt(RS.get(rs, 1));
			fontindex = S.parseInt(RS.get(rs, 2));
			pageindex = S.parseInt(RS.get(rs, 3));
		}
		RS.close(rs);
		lastpage = pageindex;
		loading(10);
		inittheme();
		loading(30);
		initfont(-1);
		int key;
		do
		{
			synchronized (instance)
			{
				key = KeyPressed;
				KeyPressed = 0;
			}
		}
		while (key == 0);
		showpage();
		S.close(btext);
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, def_width, def_height);
		g.drawImage(Image.createImage("/end_logo.png"), (def_width - 128) / 2, (def_height - 100) / 2, Graphics.TOP | Graphics.LEFT);
		instance.repaint();
		instance.serviceRepaints();
		do
		{
			synchronized (instance)
			{
				key = KeyPressed;
				KeyPressed = 0;
			}
		}
		while (key == 0);
		// The extra page is not saved; the last real page is stored instead.
		if (pageindex > page_count)
			pageindex = lastpage;
		rs = RS.open("Settings");
		// The three values are passed with indices 1 to 3, matching how they are read at startup;
		// when the count is not 3, three new entries are added instead.
		if (RS.count(rs) == 3)
		{
			RS.set(rs, themeindex + "", 1);
			RS.set(rs, fontindex + "", 2);
			RS.set(rs, pageindex + "", 3);
		}
		else
		{
			RS.add(rs, themeindex + "");
			RS.add(rs, fontindex + "");
			RS.add(rs, pageindex + "");
		}
		RS.close(rs);
		FW.fw.destroyApp(true);
	}
}
