/*
 * Runs VFont's static draw and has methods through reflection, as the game calls them, and checks
 * where and how the text lands. The setup builds a MicroEmulator device context once, then loads
 * VFont from target/classes into a MIDletClassLoader of its own. Every call points
 * MIDletResourceLoader at that class's loader before invoking. Rec stands in for Graphics and logs
 * colours, strings and clips, so the tests compare that log, or just its white rows, with
 * positions worked out from the same fonts.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Calls VFont as the game does, with VFont loaded the way MicroEmulator loads a MIDlet's classes,
 * so that its "/vf" lookup reads the MIDlet's own classes as on a phone.
 */
public class VFontTest
{
	/**
	 * LONG is the unaccented key, and LONG_VI is the text the wrap test expects to rebuild from
	 * the drawn rows, including its line break before "Nhấn".
	 */
	static final String LONG = "Lai xe den diem hen trong ~2 phut. Neu den muon, nhiem vu se"
		+ " that bai va ban phai choi lai tu dau. Nhan 5 de tiep tuc";
	static final String LONG_VI = "Lái xe đến điểm hẹn trong ~2 phút. Nếu đến muộn, nhiệm vụ sẽ"
		+ " thất bại và bạn phải chơi lại từ đầu.\nNhấn 5 để tiếp tục";

	/**
	 * Set once in device() and shared by every test, so VFont's static state carries over from one
	 * test to the next.
	 */
	static Class vfont;

	@BeforeClass
	public static void device() throws Exception
	{
		// The display component and resource stream are null and platformRequest refuses. Only the
		// display, font manager and input method are real objects.
		EmulatorContext context = new EmulatorContext()
		{
			DeviceDisplay display = new J2SEDeviceDisplay(this);
			FontManager fonts = new J2SEFontManager();
			InputMethod input = new J2SEInputMethod();

			public DisplayComponent getDisplayComponent()
			{
				return null;
			}

			public InputMethod getDeviceInputMethod()
			{
				return input;
			}

			public DeviceDisplay getDeviceDisplay()
			{
				return display;
			}

			public FontManager getDeviceFontManager()
			{
				return fonts;
			}

			public java.io.InputStream getResourceAsStream(String name)
			{
				return null;
			}

			public boolean platformRequest(String url)
			{
				return false;
			}
		};
		// Common.initParams sets up the default device from its XML on this context before any
		// test measures a Font.
		new Common(context).initParams(new ArrayList(), new DeviceEntry("Default device", null,
			"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		vfont = load(new File("target/classes"));
	}

	/**
	 * Loads VFont from dir through a MIDletClassLoader of its own, with its own static state.
	 */
	static Class load(File dir) throws Exception
	{
		MIDletClassLoader cl = new MIDletClassLoader(VFontTest.class.getClassLoader());
		cl.disableClassPreporcessing(org.microemu.Injected.class);
		cl.addURL(dir.toURI().toURL());
		return cl.loadClass("VFont");
	}

	static Object call(Class c, String name, Class[] types, Object[] args) throws Exception
	{
		// This is reset on every call, so the shared vfont and the bare copy in the last test each
		// read through their own loader.
		MIDletResourceLoader.classLoader = c.getClassLoader();
		Method m = c.getDeclaredMethod(name, types);
		// invoke with a null target works only because draw and has are static, and setAccessible
		// lets non-public methods be called.
		m.setAccessible(true);
		return m.invoke(null, args);
	}

	static int draw(Class c, Graphics g, String raw, int x, int y, int flags, int maxWidth,
		int firstLine, int limit) throws Exception
	{
		Class i = int.class;
		Class b = boolean.class;
		// The two trailing booleans are always false here. The result is 1 when VFont drew the
		// text and 0 when it left it to the caller.
		return ((Integer) call(c, "draw",
			new Class[] {Graphics.class, String.class, i, i, i, i, i, i, b, b},
			new Object[] {g, raw, new Integer(x), new Integer(y), new Integer(flags),
				new Integer(maxWidth), new Integer(firstLine), new Integer(limit),
				Boolean.FALSE, Boolean.FALSE})).intValue();
	}

	static int draw(Graphics g, String raw, int x, int y, int flags, int maxWidth)
		throws Exception
	{
		// With firstLine 0 and limit 0, every wrapped row is drawn, as the full run in the paging
		// test relies on.
		return draw(vfont, g, raw, x, y, flags, maxWidth, 0, 0);
	}

	static int has(String raw) throws Exception
	{
		return ((Integer) call(vfont, "has", new Class[] {String.class},
			new Object[] {raw})).intValue();
	}

	static Font font(int face)
	{
		// The tests measure with the small plain font of the given face, expecting VFont to draw
		// with the same one.
		return Font.getFont(face, Font.STYLE_PLAIN, Font.SIZE_SMALL);
	}

	/**
	 * Records what VFont draws: "#colour", "text x y" and "clip x y w h" lines.
	 */
	static class Rec extends Graphics
	{
		StringBuffer log = new StringBuffer();
		/**
		 * The clip starts at a value other than the screen, so the location test can see it put
		 * back at the end.
		 */
		int[] clip = {3, 4, 50, 60};

		/**
		 * Fonts are ignored, so the log holds only colours, strings and clips.
		 */
		public void setFont(Font f)
		{
		}

		public void setColor(int c)
		{
			// toHexString drops leading zeros, so black logs as "#0" and white as "#ffffff".
			log.append("#" + Integer.toHexString(c) + "\n");
		}

		public void drawString(String s, int x, int y, int a)
		{
			// The anchor is not logged, so the x in each line is the one VFont computed itself.
			log.append(s + " " + x + " " + y + "\n");
		}

		public void setClip(int x, int y, int w, int h)
		{
			// The new clip is stored so that the getClip methods report what VFont last set.
			clip = new int[] {x, y, w, h};
			log.append("clip " + x + " " + y + " " + w + " " + h + "\n");
		}

		public int getClipX()
		{
			return clip[0];
		}

		public int getClipY()
		{
			return clip[1];
		}

		public int getClipWidth()
		{
			return clip[2];
		}

		public int getClipHeight()
		{
			return clip[3];
		}

		String[] lines()
		{
			return log.toString().split("\n");
		}

		/**
		 * The white lines, the text as the player reads it.
		 */
		String[] white()
		{
			String[] l = lines();
			StringBuffer b = new StringBuffer();
			for (int i = 0; i < l.length; i++) {
				if (l[i].equals("#ffffff")) {
					// In an outline the white colour comes right before the centre copy, so this
					// keeps one entry per drawn row. If nothing was white, the split returns a
					// single empty string.
					b.append(l[i + 1]).append('\n');
				}
			}
			return b.toString().split("\n");
		}
	}

	static String text(String line)
	{
		// Drops the last two fields, x and y, so "Bản đồ 20 32" gives "Bản đồ".
		return line.substring(0, line.lastIndexOf(' ', line.lastIndexOf(' ') - 1));
	}

	static int y(String line)
	{
		return Integer.parseInt(line.substring(line.lastIndexOf(' ') + 1));
	}

	@Test
	public void translatedTextIsOutlinedInVietnamese() throws Exception
	{
		Rec g = new Rec();
		assertEquals(1, draw(g, "Ban do", 20, 30, 0, 0));
		// For x 20 and y 30, the text sits at (20, 32). Four black copies sit one pixel to each
		// side of it, at x 19 and 21 and at y 31 and 33.
		assertEquals("#0\nBản đồ 19 32\nBản đồ 21 32\nBản đồ 20 31\nBản đồ 20 33\n#ffffff\n"
			+ "Bản đồ 20 32\n", g.log.toString());
	}

	@Test
	public void anchorBitsAlignOnXAndLiftMenuItems() throws Exception
	{
		// With HCENTER or RIGHT set a legend word is ordinary outlined text.
		int w = font(Font.FACE_PROPORTIONAL).stringWidth("Người chơi");
		Rec g = new Rec();
		// With HCENTER, x is 160 minus half the width, and with RIGHT it is 160 minus the whole
		// width. The y is 32, just as for outlined text drawn with flags 0.
		draw(g, "Nguoi choi", 160, 30, Graphics.HCENTER, 0);
		assertEquals("Người chơi " + (160 - (w >> 1)) + " 32", g.white()[0]);
		g = new Rec();
		draw(g, "Nguoi choi", 160, 30, Graphics.RIGHT, 0);
		assertEquals("Người chơi " + (160 - w) + " 32", g.white()[0]);
		w = font(Font.FACE_PROPORTIONAL).stringWidth("Bản đồ");
		g = new Rec();
		draw(g, "Ban do", 160, 30, Graphics.HCENTER, 0);
		// "Ban do" centred lands at y 27, five pixels above the 32 it gets with flags 0.
		assertEquals("Bản đồ " + (160 - (w >> 1)) + " 27", g.white()[0]);
	}

	@Test
	public void longTextWrapsAtTheLastSpaceThatFitsAndAtLineBreaks() throws Exception
	{
		Font f = font(Font.FACE_PROPORTIONAL);
		Rec g = new Rec();
		assertEquals(1, draw(g, LONG, 10, 0, 0, 160));
		String[] l = g.white();
		StringBuffer all = new StringBuffer();
		for (int i = 0; i < l.length; i++) {
			String t = text(l[i]);
			// Row i sits at 2 + i × (font height + 1), so rows are one pixel apart.
			assertEquals(2 + i * (f.getHeight() + 1), y(l[i]));
			assertTrue(t, f.stringWidth(t) <= 160);
			all.append(t);
			if (i + 1 < l.length) {
				// The character of LONG_VI right after the text rebuilt so far is where the row
				// broke, either a space or '\n'. It is appended so the whole value can be
				// compared.
				char gap = LONG_VI.charAt(all.length());
				// The next word would not fit, unless the value breaks the line here.
				if (gap == ' ') {
					String next = text(l[i + 1]).split(" ")[0];
					assertTrue(t, f.stringWidth(t + " " + next) > 160);
				}
				all.append(gap);
			}
		}
		assertEquals(LONG_VI, all.toString());
		// The '\n' in the value puts this sentence on a row of its own.
		assertEquals("Nhấn 5 để tiếp tục", text(l[l.length - 1]));
	}

	@Test
	public void firstLineAndLimitPageThroughTheLines() throws Exception
	{
		Rec g = new Rec();
		draw(vfont, g, LONG, 10, 0, 0, 160, 0, 0);
		String[] all = g.white();
		// BOTTOM puts the bottom of the page's own lines at y.
		int up = 2 * (font(Font.FACE_PROPORTIONAL).getHeight() + 1);
		g = new Rec();
		// firstLine 1 with limit 3 draws rows 1 and 2. With BOTTOM, row 1 takes row 0's place
		// shifted by y 100, then rises by two rows.
		draw(vfont, g, LONG, 10, 100, Graphics.BOTTOM, 160, 1, 3);
		String[] page = g.white();
		assertEquals(2, page.length);
		assertEquals(text(all[1]) + " 10 " + (y(all[0]) + 100 - up), page[0]);
		assertEquals(text(all[2]) + " 10 " + (y(all[1]) + 100 - up), page[1]);
	}

	@Test
	public void untranslatedTextIsLeftToTheGame() throws Exception
	{
		Rec g = new Rec();
		assertEquals(0, draw(g, "Coast Bank", 20, 30, 0, 0));
		assertEquals("", g.log.toString());
		// A null Graphics or a null string returns 0 even for a key that has an entry.
		assertEquals(0, draw(null, "Ban do", 20, 30, 0, 0));
		assertEquals(0, draw(g, null, 20, 30, 0, 0));
	}

	@Test
	public void mapLegendIsWhiteAndShifted() throws Exception
	{
		Rec g = new Rec();
		assertEquals(1, draw(g, "Nguoi choi", 20, 30, 0, 0));
		// With flags 0, a legend word is drawn once in white with no outline, moved by (+5, +10).
		assertEquals("#ffffff\nNgười chơi 25 40\n", g.log.toString());
	}

	@Test
	public void locationLabelIsDrawnInStripsAndTheClipIsRestored() throws Exception
	{
		Font f = font(Font.FACE_SYSTEM);
		int w = f.stringWidth("Bến cảng");
		Rec g = new Rec();
		assertEquals(1, draw(g, "Harbor", 100, 50, 0, 0));
		// Each strip logs eight lines: a two-pixel clip one row lower than the last, then the
		// outline and the white copy at (x, y − 2). There are font height − 2 strips. For a height
		// of 14 that gives 12 strips, and so 98 lines with the first clip and the restored one.
		String[] l = g.lines();
		assertEquals("clip 0 0 320 240", l[0]);
		assertEquals("clip 98 48 " + (w + 5) + " 2", l[1]);
		assertEquals("#ffffff", l[7]);
		assertEquals("Bến cảng 100 48", l[8]);
		assertEquals("clip 98 49 " + (w + 5) + " 2", l[9]);
		assertEquals(2 + (f.getHeight() - 2) * 8, l.length);
		assertEquals("clip 3 4 50 60", l[l.length - 1]);
	}

	@Test
	public void hasTellsWhetherDrawWouldDraw() throws Exception
	{
		assertEquals(1, has("Ban do"));
		// "Kinh doanh" and "Xe" have entries too, while "Coast Bank" has none, matching draw's 0
		// for it.
		assertEquals(1, has("Kinh doanh"));
		assertEquals(1, has("Xe"));
		assertEquals(0, has("Coast Bank"));
	}

	@Test
	public void truncatedTextIsTheStartOfOneKey() throws Exception
	{
		Rec g = new Rec();
		assertEquals(1, draw(g, "Lai xe den diem", 10, 0, 0, 0));
		// A key's start, long enough to match one key only, draws the matching start of its value.
		assertEquals("Lái xe đến điểm 10 2", g.white()[0]);
		// Too short, the start of two keys, or a longer line that only begins with a key.
		assertEquals(0, draw(g, "Lai x", 10, 0, 0, 0));
		assertEquals(0, draw(g, "South B", 10, 0, 0, 0));
		assertEquals(0, draw(g, "Harbor is closed", 10, 0, 0, 0));
	}

	@Test
	public void withoutTheTableOnlyLegendWordsAreDrawn() throws Exception
	{
		// The directory holds only VFont.class, so its loader finds no "/vf" table. Files
		// registered with deleteOnExit are removed in the reverse order of registration, so the
		// copy goes before its directory.
		File dir = Files.createTempDirectory("novf").toFile();
		File copy = new File(dir, "VFont.class");
		dir.deleteOnExit();
		copy.deleteOnExit();
		Files.copy(new File("target/classes/VFont.class").toPath(), copy.toPath());
		Class bare = load(dir);
		Rec g = new Rec();
		assertEquals(0, draw(bare, g, "Ban do", 20, 30, 0, 0, 0, 0));
		// The legend word is still drawn, in white at the legend offset, but as the raw key
		// untranslated.
		assertEquals(1, draw(bare, g, "Nguoi choi", 20, 30, 0, 0, 0, 0));
		assertEquals("#ffffff\nNguoi choi 25 40\n", g.log.toString());
	}
}
