/*
 * Boots the reader once: the first startApp makes the BookCanvas, its offscreen buffer and
 * graphics, shows it and starts its thread, while pauseApp and later startApp calls only flip
 * paused.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public class FW extends MIDlet
{

	public static FW fw;

	// Non-zero while the MIDlet is paused; showpage waits while it is set.
	public static int paused;

	public void startApp()
	{
		paused = 0;
		// A resume after pauseApp gets here with fw already set, so no second canvas or thread is
		// made.
		if (fw == this)
			return;
		fw = this;
		BookCanvas.instance = new BookCanvas();
		BookCanvas.buffer = Image.createImage(BookCanvas.instance.getWidth(), BookCanvas.instance.getHeight());
		BookCanvas.g = BookCanvas.buffer.getGraphics();
		Display.getDisplay(this).setCurrent(BookCanvas.instance);
		new Thread(BookCanvas.instance).start();
	}

	public void pauseApp()
	{
		paused = 1;
	}

	public void destroyApp(boolean unconditional)
	{
		notifyDestroyed();
	}
}
