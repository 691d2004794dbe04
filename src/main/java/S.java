/*
 * Static helpers for cropping images and reading resource streams byte by byte.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class S
{

	public static Image cut(Image image, int x, int y, int w, int h)
	{
		return Image.createImage(image, x, y, w, h, Sprite.TRANS_NONE);
	}

	public static Image cut(int x, int y, int w, int h)
	{
		// Crops the canvas's offscreen buffer, so it holds whatever has been drawn there so far.
		return cut(BookCanvas.buffer, x, y, w, h);
	}

	public static InputStream open(String name)
	{
		return S.class.getResourceAsStream(name);
	}

	public static void close(InputStream in) throws Exception
	{
		if (in != null)
			in.close();
	}

	public static int readbyte(InputStream in) throws Exception
	{
		// The cast sign-extends, so a byte of 200 comes back as -56.
		return (byte) in.read();
	}

	public static String readline(InputStream in) throws Exception
	{
		StringBuffer sb = new StringBuffer();
		int c;
		// Stops at '\n' or end of stream and drops '\r', so "ab\r\n" gives "ab"; each byte becomes
		// one char with no decoding.
		while ((c = in.read()) != -1 && c != '\n')
			if (c != '\r')
				sb.append((char) c);
		return sb.toString();
	}

	public static int parseInt(String s)
	{
		return Integer.parseInt(s);
	}
}
