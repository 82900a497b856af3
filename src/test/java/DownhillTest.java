/*
 * Drives the game through MicroEmulator's headless host and checks it from outside. startHost
 * boots the MIDlet once and keeps it, its Display, the key injector and an off-screen 96x65 image
 * in static fields that the tests share. Private state is read and written by reflection through
 * field, get, is and set. Menu tests go through choose, back and mainMenu, which poll the display
 * with waitFor rather than expecting a new screen at once. Race rules use freeze and step to
 * advance a SkiCanvas frame by frame, finish to force a result, and vibrations to read what
 * DeviceControl prints.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the game in MicroEmulator's headless mode on a 96x65 screen and plays it as the player
 * does: Enter (select) on the menus, Back, soft keys and digits on the race screen. The rule
 * tests step a race whose loop is stopped, calling updateGame and paint as the loop does. The
 * job tests run in order after them, Quit last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class DownhillTest {
	/**
	 * Key code passed to keys.keyPressed to fire the highlighted menu entry, as choose and
	 * test12Quit do.
	 */
	static final int SELECT = -5;
	static DownhillMIDlet midlet;
	static Display display;
	static DisplayAccess keys;
	static Displayable splash;
	static Image screen;

	@BeforeClass
	public static void startHost() throws Exception {
		// Boots a resizable 96x65 device that loads classes from the test classpath, takes its
		// properties from Downhill.jad and starts DownhillMIDlet.
		Headless.main(new String[] {"--resizableDevice", "96", "65", "--appclassloader", "system", "--propertiesjad", "Downhill.jad", "DownhillMIDlet"});
		midlet = (DownhillMIDlet) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(midlet);
		keys = MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
		// Off-screen target for step's paint calls, the same size as the device screen.
		screen = Image.createImage(96, 65);
		// The splash is kept so that test01Start can inspect it after the menu has replaced it.
		splash = waitFor(AnimationCanvas.class, null);
		waitFor(List.class, null);
	}

	static Field field(Object o, String name) throws Exception {
		// Passing a Class reaches static fields; getDeclaredField only sees fields declared on
		// that exact class, not inherited ones.
		Field f = (o instanceof Class ? (Class) o : o.getClass()).getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object o, String name) throws Exception {
		// For a static field the object argument is ignored, so get(SkiCanvas.class, "levelName")
		// works.
		return field(o, name).get(o);
	}

	static boolean is(Object o, String name) throws Exception {
		return field(o, name).getBoolean(o);
	}

	static void set(Object o, String name, Object value) throws Exception {
		field(o, name).set(o, value);
	}

	/** Waits for the host to show a screen of that class other than old. */
	static Displayable waitFor(Class type, Displayable old) throws Exception {
		// Polls for up to 200 x 50 ms, about 10 seconds.
		for (int i = 0; i < 200; i++) {
			Displayable d = display.getCurrent();
			// Skipping old lets a caller wait for a new screen of the same class, such as a
			// submenu opened from a List.
			if (d != old && type.isInstance(d))
				return d;
			Thread.sleep(50);
		}
		fail("no " + type.getName() + " on screen but " + display.getCurrent());
		// Unreachable, since fail throws; it only satisfies the compiler.
		return null;
	}

	/** Selects an entry of the menu on screen and returns the screen that it opens. */
	static Displayable choose(String item, Class opens) throws Exception {
		List list = (List) waitFor(List.class, null);
		int i = 0;
		// An item missing from the list runs past the end and throws from getString.
		while (!list.getString(i).equals(item))
			i++;
		list.setSelectedIndex(i, true);
		keys.keyPressed(SELECT);
		// Passing the menu as old makes the wait end only on a different screen, even when the
		// opened screen is also a List.
		return waitFor(opens, list);
	}

	/** Presses Back on the screen shown, whose command belongs to owner. */
	static List back(Object owner) throws Exception {
		Displayable d = display.getCurrent();
		// The Back command is taken from owner, not from the screen, so the Difficulty, Vibration
		// and Best Times lists can all be left through the menu screen's command, as test10Back
		// does.
		keys.commandAction((Command) get(owner, "backCommand"), d);
		return (List) waitFor(List.class, d);
	}

	static List mainMenu() throws Exception {
		Displayable old = display.getCurrent();
		// restart returns to the main menu from any screen; test11Persistence also relies on it to
		// reload stored values when firstStart is set.
		midlet.restart();
		return (List) waitFor(List.class, old);
	}

	/** Stops the race loop so that the test steps the race itself. */
	static SkiCanvas freeze(SkiCanvas canvas) throws Exception {
		set(canvas, "gameThread", new Thread());
		// Replacing gameThread with an unstarted thread, then waiting 100 ms, gives the running
		// loop time to end before the obstacle arrays are emptied; after this only obstacles a
		// test places can touch the skier.
		Thread.sleep(100);
		set(canvas, "trees", new int[0][]);
		set(canvas, "moguls", new int[0][]);
		set(canvas, "flags", new int[0][]);
		// gameThread is still non-null here, which finish uses as its sign that the race is
		// unfinished.
		return canvas;
	}

	static SkiCanvas frozenRace() throws Exception {
		SkiCanvas canvas = new SkiCanvas(midlet, display);
		canvas.startRace();
		return freeze(canvas);
	}

	static void step(SkiCanvas canvas) {
		canvas.updateGame();
		canvas.paint(screen.getGraphics());
	}

	/** Puts the finish line under the skier with the clock at time, and runs the finish. */
	static AnimationCanvas finish(SkiCanvas canvas, long time) throws Exception {
		set(canvas, "elapsed", new Long(time));
		set(canvas, "scrollY", new Integer(100));
		set(canvas, "finishY", new Integer(24));
		Displayable old = display.getCurrent();
		// Steps at most 30 frames and stops once the race clears gameThread, the sign that the
		// finish was handled.
		for (int i = 0; i < 30 && get(canvas, "gameThread") != null; i++)
			step(canvas);
		return (AnimationCanvas) waitFor(AnimationCanvas.class, old);
	}

	static String vibrations(SkiCanvas canvas) {
		// System.out is swapped for one frame only and restored in finally, so output from a
		// failing step cannot leak into later tests.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed));
		try {
			step(canvas);
		} finally {
			System.setOut(out);
		}
		// DeviceControl.startVibra prints a line starting "Vibra", so empty text means no
		// vibration started in that frame.
		return printed.toString();
	}

	@Test
	public void ruleScoresRecord() throws Exception {
		DownhillMIDlet.setGoldTime(111100);
		DownhillMIDlet.setSilverTime(122200);
		DownhillMIDlet.setBronzeTime(133300);
		DownhillMIDlet.setLevel(2);
		DownhillMIDlet.soundOn = false;
		DownhillMIDlet.saveScores();
		RecordStore store = RecordStore.openRecordStore("Downhill_SCORES", false);
		// Record 1 holds the gold, silver and bronze times and the level, then two further values,
		// each ending in a newline.
		assertEquals("111100\n122200\n133300\n2\n-1\n1\n", new String(store.getRecord(1)));
		store.closeRecordStore();

		DownhillMIDlet.resetScores();
		DownhillMIDlet.soundOn = true;
		// soundOn is set true first, so the false read back can only come from the store.
		DownhillMIDlet.loadScores();
		assertEquals(122200, DownhillMIDlet.getSilverTime());
		assertEquals(2, DownhillMIDlet.getLevel());
		assertFalse(DownhillMIDlet.soundOn);

		store = RecordStore.openRecordStore("Downhill_SCORES", false);
		// A record holding one value makes loadScores fall back to 120000, 180000 and 240000 ms
		// and level 0.
		store.setRecord(1, "9\n".getBytes(), 0, 2);
		store.closeRecordStore();
		DownhillMIDlet.loadScores();
		assertEquals(120000, DownhillMIDlet.getGoldTime());
		assertEquals(180000, DownhillMIDlet.getSilverTime());
		assertEquals(240000, DownhillMIDlet.getBronzeTime());
		assertEquals(0, DownhillMIDlet.getLevel());
		DownhillMIDlet.soundOn = true;
		// Saving the defaults with vibration on gives the numbered tests a known start: test03
		// races against 180000 and test06 finds vibration on.
		DownhillMIDlet.saveScores();
	}

	@Test
	public void ruleDrawTime() throws Exception {
		// 9870 ms shows as 9.8: tenths are cut off, not rounded.
		DownhillMIDlet.drawTime(screen.getGraphics(), 9870, false);
		assertEquals("9.8", get(DownhillMIDlet.class, "timeText"));
		// With the flag set, 61500 ms shows as minutes, two-digit seconds and tenths.
		DownhillMIDlet.drawTime(screen.getGraphics(), 61500, true);
		assertEquals("1'01.5", get(DownhillMIDlet.class, "timeText"));
	}

	@Test
	public void ruleRect() {
		Rect r = new Rect(0, 0, 10, 10);
		assertTrue(r.intersects(new Rect(5, 5, 20, 20)));
		// Rects that only share the edge x = 10 do not intersect.
		assertFalse(r.intersects(new Rect(10, 0, 20, 10)));
		Rect i = r.intersection(new Rect(5, 5, 20, 20));
		// The overlap of 0..10 and 5..20 is 5..10, so the four arguments act as corner
		// coordinates, not width and height.
		assertTrue(i.equalsRect(new Rect(5, 5, 10, 10)));
		assertTrue(new Rect(0, 0, 20, 20).contains(i));
		assertFalse(i.contains(new Rect(0, 0, 20, 20)));
		assertFalse(r.contains(new Rect(5, 5, 20, 20)));
	}

	@Test
	public void ruleResolveOverlaps() throws Exception {
		SkiCanvas canvas = new SkiCanvas(midlet, display);
		int[][] flags = {{10, 100}, {60, 400}};
		int[][] trees = {{10, 100}, {50, 400}, {70, 800}};
		// Only the tree at 50,400, beside the flag at 60,400, is moved off to x -1000; the other
		// two keep their x.
		canvas.resolveOverlaps(flags, trees, 0);
		assertEquals(10, trees[0][0]);
		assertEquals(-1000, trees[1][0]);
		assertEquals(70, trees[2][0]);
	}

	@Test
	public void ruleTreeStopsAndVibrates() throws Exception {
		SkiCanvas canvas = frozenRace();
		set(canvas, "trees", new int[][] {{80, 20}});
		// A tree at x 80 is clear of the skier: no vibration.
		assertEquals("", vibrations(canvas));
		set(canvas, "trees", new int[][] {{42, 20}});
		step(canvas);
		// After a frame with the tree at x 42, the following frame prints a vibration; the hit
		// also stops the scroll and leaves skierX at 29.
		assertTrue(vibrations(canvas).startsWith("Vibra"));
		assertTrue(is(canvas, "stunned"));
		assertEquals(0, field(canvas, "scrollSpeed").getInt(canvas));
		assertEquals(29, field(canvas, "skierX").getInt(canvas));

		canvas = frozenRace();
		// With soundOn false the skier is still stunned but nothing is printed, so vibration
		// follows that flag alone.
		DownhillMIDlet.soundOn = false;
		set(canvas, "trees", new int[][] {{42, 20}});
		step(canvas);
		assertEquals("", vibrations(canvas));
		assertTrue(is(canvas, "stunned"));
		DownhillMIDlet.soundOn = true;
	}

	@Test
	public void ruleMogulKnocksPose() throws Exception {
		SkiCanvas canvas = frozenRace();
		// Only the no-argument nextInt is replaced; the expected pose of 2 matches this fixed
		// draw.
		canvas.rand = new Random() {
			public int nextInt() {
				return 2;
			}
		};
		set(canvas, "moguls", new int[][] {{80, 23}});
		step(canvas);
		assertEquals(0, field(canvas, "pose").getInt(canvas));
		set(canvas, "moguls", new int[][] {{40, 23}});
		step(canvas);
		assertEquals(2, field(canvas, "pose").getInt(canvas));
	}

	@Test
	public void ruleFlagPenalty() throws Exception {
		SkiCanvas canvas = frozenRace();
		set(canvas, "flags", new int[][] {{40, 12}});
		step(canvas);
		assertEquals(0, canvas.penaltyTime);
		set(canvas, "flags", new int[][] {{0, 12}});
		step(canvas);
		// A flag at x 0 adds a 10000 ms penalty and sets the flash; one at x 40 adds nothing.
		assertEquals(10000, canvas.penaltyTime);
		assertTrue(is(canvas, "penaltyFlash"));
	}

	@Test
	public void rulePausedTimeLeftOut() throws Exception {
		SkiCanvas canvas = frozenRace();
		canvas.markPauseStart();
		Thread.sleep(200);
		canvas.keyPressed(SkiCanvas.KEY_SOFTKEY1);
		Thread.sleep(1000);
		canvas.hideNotify();
		canvas.keyPressed(SkiCanvas.KEY_SOFTKEY1);
		Thread.sleep(200);
		canvas.drawTimer(screen.getGraphics(), false);
		long elapsed = field(canvas, "elapsed").getLong(canvas);
		// Counting freeze's 100 ms, at least 1500 ms pass, so the upper bound of 1000 requires at
		// least 500 ms to be left out as paused time.
		assertTrue(elapsed + " ms", elapsed >= 400 && elapsed < 1000);
	}

	@Test
	public void test01Start() throws Exception {
		assertTrue(((AnimationCanvas) splash).hideTimer);
		List menu = (List) waitFor(List.class, null);
		assertEquals("Downhill", menu.getTitle());
		String[] items = {"New Game", "Options", "Best Times", "Instructions", "About", "Quit"};
		assertEquals(items.length, menu.size());
		for (int i = 0; i < items.length; i++)
			assertEquals(items[i], menu.getString(i));
	}

	@Test
	public void test02Race() throws Exception {
		mainMenu();
		SkiCanvas canvas = (SkiCanvas) choose("New Game", SkiCanvas.class);
		assertEquals("Beginner", get(SkiCanvas.class, "levelName"));
		assertTrue(is(canvas, "countdownActive"));
		// Waits up to 5 seconds for scrollY to leave 0 before steering, since keys pressed earlier
		// are not expected to move the skier.
		for (int i = 0; i < 100 && field(canvas, "scrollY").getInt(canvas) == 0; i++)
			Thread.sleep(50);
		int x = field(canvas, "skierX").getInt(canvas);
		keys.keyPressed(SkiCanvas.KEY_NUM6);
		Thread.sleep(300);
		// Key 6 moves the skier right, so skierX grows.
		assertTrue(field(canvas, "skierX").getInt(canvas) > x);
		assertTrue(field(canvas, "elapsed").getLong(canvas) > 0);
		// Ends the race so that its loop does not keep running into later tests.
		canvas.releaseResources();
	}

	@Test
	public void test03Result() throws Exception {
		mainMenu();
		// At level 1 a result counts against the silver time: 180000 ties it and does not win,
		// 179900 beats it and replaces it while gold stays at 120000.
		DownhillMIDlet.setLevel(1);
		SkiCanvas canvas = freeze((SkiCanvas) choose("New Game", SkiCanvas.class));
		AnimationCanvas result = finish(canvas, 180000);
		assertFalse(is(result, "won"));
		assertEquals(180000, DownhillMIDlet.getSilverTime());
		waitFor(List.class, result);

		canvas = freeze((SkiCanvas) choose("New Game", SkiCanvas.class));
		result = finish(canvas, 179900);
		assertTrue(is(result, "won"));
		assertEquals(new Long(179900), get(result, "time"));
		assertEquals(179900, DownhillMIDlet.getSilverTime());
		assertEquals(120000, DownhillMIDlet.getGoldTime());
		assertEquals("Downhill", ((List) waitFor(List.class, result)).getTitle());
	}

	@Test
	public void test04PauseResumeGiveUp() throws Exception {
		mainMenu();
		SkiCanvas canvas = (SkiCanvas) choose("New Game", SkiCanvas.class);
		keys.keyPressed(SkiCanvas.KEY_SOFTKEY2);
		Thread.sleep(200);
		assertTrue(is(canvas, "paused"));
		keys.keyPressed(SkiCanvas.KEY_SOFTKEY1);
		Thread.sleep(200);
		assertFalse(is(canvas, "paused"));
		midlet.pauseApp();
		assertTrue(is(canvas, "paused"));
		keys.keyPressed(SkiCanvas.KEY_SOFTKEY2);
		AnimationCanvas result = (AnimationCanvas) waitFor(AnimationCanvas.class, canvas);
		// Giving up while paused ends with a time of 300000 ms and no win.
		assertEquals(new Long(300000), get(result, "time"));
		assertFalse(is(result, "won"));
		waitFor(List.class, result);
	}

	@Test
	public void test05Difficulty() throws Exception {
		mainMenu();
		choose("Options", List.class);
		List levels = (List) choose("Difficulty", List.class);
		// The Difficulty list opens with the current level selected.
		assertEquals(DownhillMIDlet.getLevel(), levels.getSelectedIndex());
		AnimationCanvas done = (AnimationCanvas) choose("Advanced", AnimationCanvas.class);
		assertEquals("Done", ((java.util.Vector) get(done, "texts")).elementAt(0));
		assertEquals(2, DownhillMIDlet.getLevel());
		waitFor(List.class, done);
		choose("Options", List.class);
		assertEquals(2, ((List) choose("Difficulty", List.class)).getSelectedIndex());

		mainMenu();
		SkiCanvas canvas = (SkiCanvas) choose("New Game", SkiCanvas.class);
		assertEquals("Advanced", get(SkiCanvas.class, "levelName"));
		// At level 2 the race targets the bronze time.
		assertEquals(new Long(DownhillMIDlet.getBronzeTime()), get(canvas, "targetTime"));
		canvas.releaseResources();
	}

	@Test
	public void test06Vibration() throws Exception {
		mainMenu();
		choose("Options", List.class);
		// Index 0 is shown while soundOn is true and index 1 after choosing Vibration Off.
		assertEquals(0, ((List) choose("Vibration", List.class)).getSelectedIndex());
		AnimationCanvas done = (AnimationCanvas) choose("Vibration Off", AnimationCanvas.class);
		assertFalse(DownhillMIDlet.soundOn);
		waitFor(List.class, done);
		choose("Options", List.class);
		assertEquals(1, ((List) choose("Vibration", List.class)).getSelectedIndex());
	}

	@Test
	public void test07BestTimes() throws Exception {
		mainMenu();
		choose("Best Times", List.class);
		AnimationCanvas best = (AnimationCanvas) choose("Advanced", AnimationCanvas.class);
		// Best Times for Advanced shows the saved bronze time, 240000 ms, as a won result.
		assertEquals(new Long(240000), get(best, "time"));
		assertTrue(is(best, "won"));
		assertEquals("Downhill", ((List) waitFor(List.class, best)).getTitle());
	}

	@Test
	public void test08Instructions() throws Exception {
		mainMenu();
		InfoForm help = (InfoForm) choose("Instructions", InfoForm.class);
		assertTrue(((StringItem) help.get(0)).getText().startsWith("Guide the skier"));
		assertEquals("Downhill", back(help).getTitle());
	}

	@Test
	public void test09About() throws Exception {
		mainMenu();
		InfoForm about = (InfoForm) choose("About", InfoForm.class);
		assertEquals("Downhill (1.0.0)\n", ((StringItem) about.get(0)).getText());
		assertTrue(((StringItem) about.get(1)).getText().endsWith("For non-commercial use only. info@games.example"));
		assertEquals("Downhill", back(about).getTitle());
	}

	@Test
	public void test10Back() throws Exception {
		mainMenu();
		Object menu = get(midlet, "menuScreen");
		choose("Options", List.class);
		choose("Difficulty", List.class);
		assertEquals("Options", back(menu).getTitle());
		choose("Vibration", List.class);
		assertEquals("Options", back(menu).getTitle());
		assertEquals("Downhill", back(menu).getTitle());
		choose("Best Times", List.class);
		assertEquals("Downhill", back(menu).getTitle());
	}

	/** The level, vibration setting and best time saved by the tests above come back. */
	@Test
	public void test11Persistence() throws Exception {
		// Clears the values in memory and marks a first start, so the level 2, vibration off and
		// 179900 checked next can only come from the store.
		DownhillMIDlet.resetScores();
		DownhillMIDlet.soundOn = true;
		midlet.firstStart = true;
		mainMenu();
		assertEquals(2, DownhillMIDlet.getLevel());
		assertFalse(DownhillMIDlet.soundOn);
		assertEquals(179900, DownhillMIDlet.getSilverTime());

		// loadStoredValue returns the stored level without changing the times.
		assertEquals(2, DownhillMIDlet.loadStoredValue());
		assertEquals(179900, DownhillMIDlet.getSilverTime());
		// saveLevel rewrites the level alone; loadScores then finds level 1 with the silver time
		// and vibration setting unchanged.
		DownhillMIDlet.saveLevel(1);
		DownhillMIDlet.loadScores();
		assertEquals(1, DownhillMIDlet.getLevel());
		assertEquals(179900, DownhillMIDlet.getSilverTime());
		assertFalse(DownhillMIDlet.soundOn);
	}

	@Test
	public void test12Quit() throws Exception {
		List menu = mainMenu();
		// Index 5 is Quit, the last entry checked in test01Start.
		menu.setSelectedIndex(5, true);
		keys.keyPressed(SELECT);
		// A null MIDlet context means the host has destroyed the MIDlet.
		for (int i = 0; i < 100 && MIDletBridge.getMIDletContext(midlet) != null; i++)
			Thread.sleep(50);
		assertNull(MIDletBridge.getMIDletContext(midlet));
	}
}
