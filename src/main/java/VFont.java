/*
 * Translates strings through a key/value table read once from the "/vf" resource, then draws the
 * result with word wrap, anchoring and an outline. translate loads the table lazily on first use
 * and looks up an exact key, falling back to a unique-prefix match. draw picks a font and layout
 * style from the raw string and its anchor flags, cleans escapes from the translation, then wraps
 * and draws it line by line. has applies the same test without drawing. The keys, vals and loaded
 * fields are shared by every call.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

final class VFont
{
	/**
	 * Two uppercase letters after a '~' select entry x*26+y of this string, so "~AB" picks index
	 * 1; any index past its end decodes to nothing.
	 */
	private static final String MAP =
		"\u00a9\u00c0\u00c2\u00d4\u00dd\u00e0\u00e1\u00e2\u00e3\u00e8\u00e9\u00ea\u00ec\u00ed\u00f2\u00f3\u00f4\u00f9\u00fa\u00fd\u0103\u0110\u0111\u0129\u0169\u01a1\u01b0\u1ea1\u1ea3\u1ea5\u1ea7\u1ea9\u1eab\u1ead\u1eaf\u1eb1\u1eb3\u1eb7\u1eb9\u1ebb\u1ebd\u1ebf\u1ec1\u1ec3\u1ec5\u1ec7\u1ec9\u1ecb\u1ecd\u1ecf\u1ed1\u1ed3\u1ed5\u1ed7\u1ed9\u1edb\u1edd\u1ede\u1edf\u1ee3\u1ee5\u1ee7\u1ee9\u1eea\u1eeb\u1eed\u1eef\u1ef1\u1ef9";
	private static final int WHITE = 0xffffff;
	private static final int BLACK = 0x000000;
	private static final int ANCHOR = Graphics.TOP | Graphics.LEFT;

	/**
	 * keys and vals are parallel arrays filled by load, sized to the declared count; slots past
	 * the last entry that parsed stay null, so every lookup skips nulls.
	 */
	private static String[] keys;
	private static String[] vals;
	/**
	 * Set before the resource is read, so a missing or broken resource is never read again.
	 */
	private static boolean loaded;

	/**
	 * Returns null only if both lookups throw; draw then draws nothing and returns 0.
	 */
	private static Font font()
	{
		try {
			return Font.getFont(Font.FACE_PROPORTIONAL,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Throwable t) {
			try {
				return Font.getDefaultFont();
			} catch (Throwable ignored) {
				return null;
			}
		}
	}

	private static Font legendFont()
	{
		try {
			return Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Throwable ignored) {
			try {
				return Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
			} catch (Throwable ignored2) {
				return font();
			}
		}
	}

	private static Font locationFont()
	{
		try {
			return Font.getFont(Font.FACE_SYSTEM,
					Font.STYLE_PLAIN, Font.SIZE_SMALL);
		} catch (Throwable ignored) {
			try {
				return Font.getFont(Font.FACE_MONOSPACE,
						Font.STYLE_PLAIN, Font.SIZE_SMALL);
			} catch (Throwable ignored2) {
				try {
					return Font.getFont(Font.FACE_PROPORTIONAL,
							Font.STYLE_PLAIN, Font.SIZE_SMALL);
				} catch (Throwable ignored3) {
					return font();
				}
			}
		}
	}

	/**
	 * Big-endian unsigned 16-bit read, for example bytes 0x01 0x02 give 258; the range is 0 to
	 * 65535.
	 */
	private static int u2(byte[] b, int p)
	{
		return ((b[p] & 255) << 8) | (b[p + 1] & 255);
	}

	/**
	 * Maps each byte to one char from 0 to 255; there is no multi-byte decoding.
	 */
	private static String ascii(byte[] b, int p, int n)
	{
		StringBuffer s = new StringBuffer(n);
		for (int i = 0; i < n; i++) {
			s.append((char) (b[p + i] & 255));
		}
		return s.toString();
	}

	/**
	 * '\0' means no match; both letters must be in the range 'A' to 'Z'.
	 */
	private static char decode(char a, char b)
	{
		int x = a - 'A';
		int y = b - 'A';
		if (x < 0 || x >= 26 || y < 0 || y >= 26) {
			return '\0';
		}
		int i = x * 26 + y;
		return i >= 0 && i < MAP.length() ? MAP.charAt(i) : '\0';
	}

	/**
	 * "~~" becomes one '~' and a valid "~XY" becomes its table character. Otherwise the '~' is
	 * copied and scanning goes on from the next char, so "a~~b" gives "a~b" and a trailing "~A" is
	 * kept as is.
	 */
	private static String decodeMarkers(String s)
	{
		StringBuffer out = new StringBuffer(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '~') {
				if (i + 1 < n && s.charAt(i + 1) == '~') {
					out.append('~');
					i++;
					continue;
				}
				if (i + 2 < n) {
					char w = decode(s.charAt(i + 1), s.charAt(i + 2));
					if (w != '\0') {
						out.append(w);
						i += 2;
						continue;
					}
				}
			}
			out.append(c);
		}
		return out.toString();
	}

	/**
	 * Resource layout: a u2 entry count, then per entry a u2 key length, a u2 value length, the
	 * key bytes and the value bytes.
	 */
	private static void load()
	{
		if (loaded) {
			return;
		}
		loaded = true;

		InputStream in = null;
		try {
			in = "a".getClass().getResourceAsStream("/vf");
			if (in == null) {
				return;
			}
			// Reads the whole stream, growing data by one copy per chunk, until read returns zero
			// or less.
			byte[] buf = new byte[2048];
			byte[] data = new byte[0];
			int n = 0;
			for (;;) {
				int r = in.read(buf);
				if (r <= 0) {
					break;
				}
				byte[] nd = new byte[n + r];
				System.arraycopy(data, 0, nd, 0, n);
				System.arraycopy(buf, 0, nd, n, r);
				data = nd;
				n += r;
			}
			try {
				in.close();
			} catch (Throwable ignored) {
			}
			// With under two bytes there is no count, so keys stays null and translate returns its
			// input unchanged.
			if (n < 2) {
				return;
			}

			int p = 0;
			int count = u2(data, p);
			p += 2;
			String[] k = new String[count];
			String[] v = new String[count];
			int ok = 0;
			for (int i = 0; i < count; i++) {
				// A truncated header or body ends parsing; entries already read are kept.
				if (p + 4 > n) {
					break;
				}
				int kl = u2(data, p);
				int vl = u2(data, p + 2);
				p += 4;
				if (p + kl + vl > n) {
					break;
				}
				k[ok] = ascii(data, p, kl);
				p += kl;
				v[ok] = decodeMarkers(ascii(data, p, vl));
				p += vl;
				ok++;
			}
			keys = k;
			vals = v;
		} catch (Throwable t) {
			keys = null;
			vals = null;
		}
	}

	/**
	 * True when s begins with p; null on either side gives false.
	 */
	private static boolean starts(String s, String p)
	{
		if (s == null || p == null || s.length() < p.length()) {
			return false;
		}
		for (int i = 0, n = p.length(); i < n; i++) {
			if (s.charAt(i) != p.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Exact key match first; otherwise a raw string of 6+ chars that is the start of exactly one
	 * key gets that value cut to the raw length, e.g. a 10-char raw yields the first 10 chars of
	 * the value.
	 */
	private static String translate(String s)
	{
		if (s == null) {
			return null;
		}
		// The table is loaded on the first translation, not before.
		load();
		if (keys == null) {
			return s;
		}
		int n = keys.length;
		for (int i = 0; i < n; i++) {
			if (keys[i] != null && keys[i].equals(s)) {
				return vals[i];
			}
		}

		// Truncated text: accept a key only if raw is the start of that key alone
		if (s.length() < 6) {
			return s;
		}
		// Counting stops at two matches, because a second match already rules out the prefix case.
		int hit = -1;
		int count = 0;
		for (int i = 0; i < n; i++) {
			if (keys[i] != null && starts(keys[i], s)) {
				hit = i;
				if (++count > 1) {
					break;
				}
			}
		}
		if (count == 1 && hit >= 0 && vals[hit] != null) {
			String full = vals[hit];
			int fn = s.length();
			// A value shorter than the raw text is returned whole.
			if (fn > full.length()) {
				fn = full.length();
			}
			return full.substring(0, fn);
		}
		return s;
	}

	/**
	 * Char-by-char equality; two nulls count as equal, and one null does not.
	 */
	private static boolean same(String a, String b)
	{
		if (a == b) {
			return true;
		}
		if (a == null || b == null || a.length() != b.length()) {
			return false;
		}
		for (int i = 0; i < a.length(); i++) {
			if (a.charAt(i) != b.charAt(i)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * HCENTER and RIGHT must both be clear, so legend words only match left-anchored text.
	 */
	private static boolean mapLegend(String s, int flags)
	{
		return (flags & (Graphics.HCENTER | Graphics.RIGHT)) == 0 && s != null && (
			same(s, "Nguoi choi")
			|| same(s, "Nhiem vu")
			|| same(s, "Kinh doanh")
			|| same(s, "Muc tieu")
			|| same(s, "Diem moc"));
	}

	/**
	 * Strings forced here are drawn even when the table leaves them unchanged; "Xe" matches
	 * whatever the flags.
	 */
	private static boolean forceOverlay(String s, int flags)
	{
		return mapLegend(s, flags) || same(s, "Xe");
	}

	/**
	 * Matches only centred or right-anchored text, the opposite of mapLegend, so "Muc tieu" is a
	 * legend word when left-anchored and a menu item otherwise.
	 */
	private static boolean gameplayMenuItem(String s, int flags)
	{
		if (s == null
				|| (flags & (Graphics.HCENTER | Graphics.RIGHT)) == 0) {
			return false;
		}
		return same(s, "Tiep tuc")
			|| same(s, "Ban do")
			|| same(s, "Tuy chon")
			|| same(s, "Muc tieu")
			|| same(s, "Tro giup")
			|| same(s, "Menu chinh")
			|| same(s, "Thoat");
	}

	/**
	 * A match selects locationFont and the strip-drawn outline in draw.
	 */
	private static boolean locationLabel(String s)
	{
		if (s == null) {
			return false;
		}
		return same(s, "Third Avenue")
			|| same(s, "West Ventury")
			|| same(s, "The Snake Pit")
			|| same(s, "Alvareda Street")
			|| same(s, "Ocean Road")
			|| same(s, "Pacific County")
			|| same(s, "San Feliz Ave.")
			|| same(s, "South Bay")
			|| same(s, "Business District")
			|| same(s, "6 Street")
			|| same(s, "Palm Central")
			|| same(s, "Temple Road")
			|| same(s, "Harbor")
			|| same(s, "South Bridge")
			|| same(s, "Industrial Park")
			|| same(s, "West Block")
			|| same(s, "Coast Bank")
			|| same(s, "Yakuza Harbor")
			|| same(s, "Lil' Havana")
			|| same(s, "Burger Planet")
			|| same(s, "Desert Dinner")
			|| same(s, "Alley Cats")
			|| same(s, "Ocean Vibes")
			|| same(s, "Big Shores")
			|| same(s, "Ebony Lounge")
			|| same(s, "Empire Beats");
	}

	/**
	 * Backslash escapes: "\n" becomes a newline, "\t" a space, a backslash plus a digit is
	 * dropped, and a backslash plus any other char keeps that char. Control chars other than
	 * newline are removed, and a lone trailing backslash is kept.
	 */
	private static String cleanTranslated(String src, String s)
	{
		if (s == null) {
			return null;
		}
		StringBuffer b = new StringBuffer(s.length());
		int n = s.length();
		for (int i = 0; i < n; i++) {
			char c = s.charAt(i);
			if (c == '\\' && i + 1 < n) {
				char d = s.charAt(i + 1);
				if (d == 'n') {
					b.append('\n');
					i++;
					continue;
				}
				if (d == 't') {
					b.append(' ');
					i++;
					continue;
				}
				if (d >= '0' && d <= '9') {
					i++;
					continue;
				}
				b.append(d);
				i++;
				continue;
			}
			if (c >= ' ' || c == '\n') {
				b.append(c);
			}
		}
		return b.toString();
	}

	/**
	 * Returns the exclusive end of the line starting at start. It stops at a newline, or where the
	 * text would exceed the width, breaking at the last space after start. A lone char wider than
	 * the line still advances one position so callers always make progress. A width of 0 or over
	 * 316 becomes 316.
	 */
	private static int lineEnd(Font f, String s, int start, int maxWidth)
	{
		int n = s.length();
		int end = start;
		int space = -1;
		int width = maxWidth <= 0 || maxWidth > 316 ? 316 : maxWidth;
		while (end < n) {
			char c = s.charAt(end);
			if (c == '\n') {
				break;
			}
			if (c == ' ') {
				space = end;
			}
			int w = 0;
			try {
				w = f.stringWidth(s.substring(start, end + 1));
			} catch (Throwable ignored) {
				// Falls back to 6 pixels per char when measuring throws.
				w = (end + 1 - start) * 6;
			}
			if (w > width) {
				if (space > start) {
					return space;
				}
				return end > start ? end : end + 1;
			}
			end++;
		}
		return end;
	}

	/**
	 * Repeats draw's line-walking steps to count lines from first up to limit, at most 40. It must
	 * stay in step with draw's loop, or BOTTOM and VCENTER placement drifts. It returns at least
	 * 1.
	 */
	private static int countVisibleLines(Font f, String s, int maxWidth,
		int first, int limit)
	{
		int n = s.length();
		int start = 0;
		int line = 0;
		int visible = 0;
		while (start < n && line < limit && line < 40) {
			while (start < n && s.charAt(start) == ' ') {
				start++;
			}
			int end = lineEnd(f, s, start, maxWidth);
			if (line >= first) {
				visible++;
			}
			line++;
			start = end;
			if (start < n && s.charAt(start) == '\n') {
				start++;
			}
			while (start < n && s.charAt(start) == ' ') {
				start++;
			}
		}
		if (visible <= 0) {
			visible = 1;
		}
		return visible;
	}

	/**
	 * Returns the same instance when there are no trailing spaces, so measured widths exclude
	 * trailing blanks.
	 */
	private static String rstrip(String s)
	{
		int n = s.length();
		while (n > 0 && s.charAt(n - 1) == ' ') {
			n--;
		}
		return n == s.length() ? s : s.substring(0, n);
	}

	/**
	 * Returns 1 when the translation differs from raw, or when raw is forced with flags 0, which
	 * covers the legend words and "Xe". It returns 0 for null or any exception.
	 */
	static int has(String raw)
	{
		try {
			if (raw == null) {
				return 0;
			}
			String s = translate(raw);
			return (s != null && !same(s, raw))
				|| forceOverlay(raw, 0) ? 1 : 0;
		} catch (Throwable t) {
			return 0;
		}
	}

	/**
	 * Returns 0 only when it draws nothing (null arguments, no font, or an unchanged and unforced
	 * string), and 1 otherwise, including after a failure mid-draw.
	 */
	static int draw(Graphics g, String raw, int x, int y, int flags,
		int maxWidth, int firstLine, int limit, boolean noClip,
		boolean ignored)
	{
		try {
			if (g == null || raw == null) {
				return 0;
			}
			String s = translate(raw);
			if (s == null || (same(s, raw) && !forceOverlay(raw, flags))) {
				return 0;
			}
			boolean legend = mapLegend(raw, flags);
			boolean location = locationLabel(raw);
			Font f = legend ? legendFont()
				: location ? locationFont() : font();
			if (f == null) {
				return 0;
			}
			try {
				g.setFont(f);
			} catch (Throwable ignored2) {
			}
			// Escapes are cleaned only after the style is chosen; legend, location and menu tests
			// all use raw.
			s = cleanTranslated(raw, s);
			int n = s.length();
			int start = 0;
			int line = 0;
			int lineHeight = 12;
			try {
				lineHeight = f.getHeight();
			} catch (Throwable ignored2) {
			}
			// A height outside 1 to 30 is replaced by 12.
			if (lineHeight <= 0 || lineHeight > 30) {
				lineHeight = 12;
			}
			int gap = legend ? 8 : 1;
			int lineStep = lineHeight + gap;
			int available = maxWidth <= 0 || maxWidth > 316 ? 316 : maxWidth;

			int maxLines;
			if (limit > firstLine) {
				maxLines = limit > 40 ? 40 : limit;
			} else {
				maxLines = 40;
			}

			// A negative firstLine counts as 0.
			int first = firstLine < 0 ? 0 : firstLine;
			int lineTotal = countVisibleLines(f, s, available, first, maxLines);
			int top = y;
			// BOTTOM anchors the block bottom at y, VCENTER its middle.
			if ((flags & Graphics.BOTTOM) != 0) {
				// For 3 lines of height 12 with gap 1, the step is 13, so BOTTOM gives top y-39
				// and VCENTER gives y-19.
				top = y - lineTotal * lineStep;
			} else if ((flags & Graphics.VCENTER) != 0) {
				top = y - (lineTotal * lineStep >> 1);
			}
			while (start < n && line < maxLines && line < 40) {
				while (start < n && s.charAt(start) == ' ') {
					start++;
				}
				int end = lineEnd(f, s, start, available);
				if (end < start) {
					end = start;
				}
				String part = rstrip(s.substring(start, end));
				// Lines before first, and empty lines, still advance the position and the line
				// count but draw nothing.
				if (line >= first && part.length() > 0) {
					int w = 0;
					try {
						w = f.stringWidth(part);
					} catch (Throwable ignored2) {
						w = part.length() * 6;
					}
					int left = x;
					// RIGHT right-aligns at x, HCENTER centres.
					if ((flags & Graphics.RIGHT) != 0) {
						left = x - w;
					} else if ((flags & Graphics.HCENTER) != 0) {
						left = x - (w >> 1);
					}
					if (legend) {
						left += 5;
					}
					// Keeps the line within x 1 to 318. For w=100 and left=250, left becomes 219.
					if (!noClip) {
						if (left < 1) {
							left = 1;
						}
						if (left + w >= 319) {
							left = 319 - w;
						}
					}
					// Legend text drops 10 pixels and other text 2; menu items then rise 5 and
					// location labels 4.
					int lineY = top + (line - first) * lineStep
						+ (legend ? 10 : 2);
					if (gameplayMenuItem(raw, flags)) {
						lineY -= 5;
					}
					if (location) {
						lineY -= 4;
					}
					try {
						if (legend) {
							g.setColor(WHITE);
							g.drawString(part, left, lineY, ANCHOR);
						} else if (location) {
							// Saves the clip, or assumes 320x240 if reading it throws, and
							// restores it after the strips.
							int clipX = 0, clipY = 0;
							int clipW = 320, clipH = 240;
							try {
								clipX = g.getClipX();
								clipY = g.getClipY();
								clipW = g.getClipWidth();
								clipH = g.getClipHeight();
							} catch (Throwable ignored2) {
							}
							try {
								g.setClip(0, 0, 320, 240);
							} catch (Throwable ignored2) {
							}
							// total is lineHeight-2 when that is at least 6, then lineHeight-1
							// when at least 4, else lineHeight; a height of 12 gives 10.
							int total = lineHeight - 2;
							if (total < 6) {
								total = lineHeight - 1;
							}
							if (total < 4) {
								total = lineHeight;
							}
							// Outlined text drawn in 2-pixel-high clipped strips
							for (int step = 0; step < total; step++) {
								// The strip at screen row lineY+step shows glyph row
								// step*lineHeight/total, which squeezes the glyph height into
								// total rows. With height 12 and total 10, step 5 shows glyph row
								// 6.
								int drawY = lineY + step - step * lineHeight / total;
								try {
									g.setClip(left - 2, lineY + step, w + 5, 2);
								} catch (Throwable ignored2) {
								}
								g.setColor(BLACK);
								g.drawString(part, left - 1, drawY, ANCHOR);
								g.drawString(part, left + 1, drawY, ANCHOR);
								g.drawString(part, left, drawY - 1, ANCHOR);
								g.drawString(part, left, drawY + 1, ANCHOR);
								g.setColor(WHITE);
								g.drawString(part, left, drawY, ANCHOR);
							}
							try {
								g.setClip(clipX, clipY, clipW, clipH);
							} catch (Throwable ignored2) {
							}
						} else {
							// A one-pixel black outline in the four directions, then white text on
							// top.
							g.setColor(BLACK);
							g.drawString(part, left - 1, lineY, ANCHOR);
							g.drawString(part, left + 1, lineY, ANCHOR);
							g.drawString(part, left, lineY - 1, ANCHOR);
							g.drawString(part, left, lineY + 1, ANCHOR);
							g.setColor(WHITE);
							g.drawString(part, left, lineY, ANCHOR);
						}
					} catch (Throwable ignored2) {
					}
				}
				line++;
				start = end;
				if (start < n && s.charAt(start) == '\n') {
					start++;
				}
				while (start < n && s.charAt(start) == ' ') {
					start++;
				}
			}
			return 1;
		} catch (Throwable t) {
			return 1;
		}
	}
}
