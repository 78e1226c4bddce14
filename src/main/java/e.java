/**
 * Holds fifteen mutable static flags and counters with their starting values; code outside this
 * class may read or change them, and nothing here does.
 */
final class e
{
	static boolean enabled = true;
	static int limit = 4;
	static int offset = 0;
	static boolean active = true;
	static boolean visible = true;
	static boolean paused = false;
	static boolean running = true;
	static int mode = 1;
	static boolean scaled = true;
	static boolean smooth = true;
	static boolean debug = false;
	static boolean locked = false;
	static boolean hidden = false;
	static boolean dirty = false;
	static boolean selected = true;
}
