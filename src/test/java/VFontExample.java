import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

/**
 * Plays the game's part: draws a few of the game's strings through VFont, and draws a string
 * itself when VFont returns 0.
 */
public class VFontExample extends MIDlet
{
	protected void startApp()
	{
		Canvas c = new Canvas()
		{
			protected void paint(Graphics g)
			{
				g.setColor(0x203040);
				g.fillRect(0, 0, getWidth(), getHeight());
				text(g, "Nguoi choi", 4, 4, Graphics.TOP | Graphics.LEFT);
				text(g, "Xe", 120, 8, Graphics.TOP | Graphics.LEFT);
				text(g, "Tiep tuc", 160, 40, Graphics.TOP | Graphics.HCENTER);
				text(g, "Business District", 160, 70, Graphics.TOP | Graphics.HCENTER);
				text(g, "Lai xe den diem hen trong ~2 phut. Neu den muon, nhiem vu se that bai"
					+ " va ban phai choi lai tu dau. Nhan 5 de tiep tuc", 4, 100,
					Graphics.TOP | Graphics.LEFT);
				// No entry in /vf: the game draws it itself.
				text(g, "Coast Bank", 160, 200, Graphics.TOP | Graphics.HCENTER);
			}

			void text(Graphics g, String s, int x, int y, int anchor)
			{
				g.setColor(0xffff00);
				// VFont returns 0 when it drew nothing; only then does the game draw the string
				// itself, in this yellow.
				if (VFont.draw(g, s, x, y, anchor, getWidth(), 0, 0, false, false) == 0) {
					g.drawString(s, x, y, anchor);
				}
			}
		};
		// Full-screen mode gives the canvas the whole screen, so getWidth() is the width VFont
		// wraps the long line to.
		c.setFullScreenMode(true);
		Display.getDisplay(this).setCurrent(c);
	}

	protected void pauseApp()
	{
	}

	protected void destroyApp(boolean unconditional)
	{
	}
}
