/*
 * JUnit tests that launch the XRay MIDlet in MicroEmulator's Headless host, drive it with
 * simulated key presses and check its state by reading the canvas's private fields through
 * reflection. Each test first calls start, directly or through startInEnglish. It runs
 * Headless.main on a JAD, waits for a new MainMidlet and stores that MIDlet's canvas. After that,
 * press, get and the waitFor helpers all work on the stored canvas. A static Logger appender
 * collects host messages into a shared log, which start clears. Tests scan the log for image-load
 * failures and URL requests, and timing rests on polling with timeouts.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.log.Logger;

/**
 * Runs XRay as the phone does: MicroEmulator's Headless host starts target/xray.jad,
 * the tests press its keys and read the running GameCanvas (MicroEmulator's own copy
 * of the class) by reflection.
 */
public class XRayTest {

	private static final String JAD = "target/xray.jad";
	/**
	 * Key codes handed to the display's keyPressed; press also accepts character codes such as
	 * '8'.
	 */
	private static final int SELECT = -6, BACK = -7, UP = -1, DOWN = -2;
	/**
	 * Menu order matters: tests reach an item by pressing DOWN once per index, so four DOWNs lands
	 * on Exit.
	 */
	private static final String[] ENGLISH_MAIN = { "X-Ray", "Info", "Language", "Options", "Exit" };

	/** Everything the MIDlet prints and the host logs */
	private static final List<String> log = new Vector<String>();

	static {
		// Vector is synchronized, so the list can be filled from the host's threads while a test
		// reads it; being static, it outlives each test until start clears it.
		Logger.addAppender(event -> log.add(event.getMessage()));
	}

	/**
	 * A fresh folder per test, used as user.home for the file record store and to hold the
	 * rewritten JAD.
	 */
	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Set by start; get and every helper built on it need start to have run first.
	 */
	private Object canvas;

	@Test
	public void firstStartShowsTheLanguageMenu() throws Exception {
		start(JAD);
		assertArrayEquals(new String[] { "English", "Deutsch", "Français", "Español", "Italiano" },
				(String[]) get("menuItems"));
		// No stored record yet, which is why the language menu comes first.
		assertEquals(false, get("saveExists"));
	}

	@Test
	public void chosenLanguageIsLoadedSavedAndOpensTheNextStart() throws Exception {
		String home = System.getProperty("user.home");
		// Pointing user.home at the per-test folder keeps the records written under --rms file out
		// of the real home and gone after the test.
		System.setProperty("user.home", temp.getRoot().getPath());
		try {
			String[] spanish = { "Rayos X", "Info", "Idioma", "Opciones", "Salir" };
			start(JAD, "--rms", "file");
			// Three DOWNs from index 0 reach index 3, Español.
			press(DOWN, DOWN, DOWN, SELECT);
			waitForMenu(spanish);
			assertEquals("Atrás", ((String[]) get("softKeyLabels"))[6]);

			// The second start uses the same store, so it should skip the language menu and open
			// in Spanish.
			start(JAD, "--rms", "file");
			assertArrayEquals(spanish, (String[]) get("menuItems"));
			assertEquals(true, get("saveExists"));
		} finally {
			System.setProperty("user.home", home);
		}
	}

	@Test
	public void mainMenuSelectionStopsAtBothEnds() throws Exception {
		startInEnglish();
		press(UP);
		assertEquals(0, get("menuSelection"));
		press(DOWN, DOWN, DOWN, DOWN, DOWN, DOWN);
		assertEquals(4, get("menuSelection"));
	}

	@Test
	public void handXRayRunsToItsEndAndBackLeavesAtOnce() throws Exception {
		startInEnglish();
		press(SELECT);
		waitForMenu("Hand", "Skull", "Back");
		// The hand scan returns to the main menu by itself, and only after more than ten seconds.
		long begin = System.currentTimeMillis();
		press(SELECT);
		assertEquals(get("INFO_HAND"), get("screenState"));
		waitForMenu(ENGLISH_MAIN);
		assertTrue(System.currentTimeMillis() - begin > 10000);
		assertNoImageFailure();

		// SELECT twice opens the X-Ray submenu, then Hand again; the BACK check reads menuItems
		// with no wait, so leaving must happen within press's pause.
		press(SELECT, SELECT);
		assertEquals(get("INFO_HAND"), get("screenState"));
		press(BACK);
		assertArrayEquals(ENGLISH_MAIN, (String[]) get("menuItems"));
	}

	@Test
	public void skullXRayRunsToItsEnd() throws Exception {
		startInEnglish();
		press(SELECT);
		waitForMenu("Hand", "Skull", "Back");
		press(DOWN, SELECT);
		assertEquals(get("INFO_SKULL"), get("screenState"));
		// The crop offset has to pass 85 within 40 s, showing the skull scan advances before it
		// ends.
		waitFor(() -> ((Integer) get("cropY")) > 85, 40000);
		waitForMenu(ENGLISH_MAIN);
		assertNoImageFailure();
	}

	@Test
	public void infoPagesOpenScrollAndGoBackToTheirSubmenu() throws Exception {
		startInEnglish();
		press(DOWN, SELECT);
		waitForMenu("How to use", "Tips", "Back");
		press(SELECT);
		String[] lines = textLines();
		assertEquals("How to use", lines[0]);
		// The highest scroll position: total lines minus one screen's worth.
		int last = lines.length - (Integer) get("visibleLines");
		assertTrue(last > 0);
		press(UP);
		assertEquals(0, get("scrollLine"));
		press(DOWN);
		assertEquals(1, get("scrollLine"));
		for (int i = 0; i <= last; i++) {
			press(DOWN);
		}
		assertEquals(last, get("scrollLine"));
		press(BACK);
		waitForMenu("How to use", "Tips", "Back");

		press(DOWN, SELECT);
		assertEquals("Tips", textLines()[0]);
		press(BACK);
		waitForMenu("How to use", "Tips", "Back");
		// Two DOWNs select the submenu's Back item.
		press(DOWN, DOWN, SELECT);
		waitForMenu(ENGLISH_MAIN);
	}

	@Test
	public void helpAndAboutPages() throws Exception {
		startInEnglish();
		press(DOWN, DOWN, DOWN, SELECT);
		waitForMenu("Help", "About", "Back");
		press(SELECT);
		assertEquals("Help", textLines()[0]);
		press(BACK);
		waitForMenu("Help", "About", "Back");
		press(DOWN, SELECT);
		// Wrapped lines are joined with spaces so the checks see one string; the bold site name
		// appears without its tags between spaces.
		String page = String.join(" ", textLines());
		String version = jadProperty("MIDlet-Version");
		assertTrue(page, page.startsWith("About"));
		assertTrue(page, page.contains("www. sampleportal .example"));
		assertTrue(page, page.endsWith("v" + version));
	}

	@Test
	public void moreGamesOnlyWithALinkThatIsHandedToThePhone() throws Exception {
		startInEnglish();
		assertArrayEquals(ENGLISH_MAIN, (String[]) get("menuItems"));
		// The plain JAD carries no link, so the main menu keeps its five items.
		assertNull(get("moreGamesUrl"));

		String link = "http://localhost/games";
		File jad = temp.newFile("more.jad");
		// The placeholder becomes the link, and the relative jar name becomes an absolute file URI
		// so the copy in the temp folder still finds the jar.
		String text = new String(Files.readAllBytes(new File(JAD).toPath()), StandardCharsets.UTF_8)
				.replace("GMGL", link)
				.replace("xray.jar", new File("target/xray.jar").toURI().toString());
		Files.write(jad.toPath(), text.getBytes(StandardCharsets.UTF_8));
		start(jad.getPath());
		press(DOWN, SELECT);
		waitForMenu("Röntgen", "Info", "Sprache", "Optionen", "Weitere Spiele", "Beenden");
		assertEquals(link, get("moreGamesUrl"));
		// In German the sixth item shifts Exit down: four DOWNs reach index 4, Weitere Spiele,
		// whose selection should hand the URL to the host and end the MIDlet.
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		waitFor(() -> log.contains("Message: info: MIDlet requests that the device handle the following URL: "
				+ link), 5000);
		waitForEnd();
	}

	@Test
	public void exitEndsTheMIDlet() throws Exception {
		startInEnglish();
		press(DOWN, DOWN, DOWN, DOWN, SELECT);
		waitForEnd();
	}

	@Test
	public void bitmapFontWrapsAndDrawsText() throws Exception {
		start(JAD);
		Object font = get("smallFont");
		// wrap is public, but stringWidth is declared non-public, hence setAccessible.
		Method wrap = font.getClass().getMethod("wrap", String.class, int.class);
		Method width = font.getClass().getDeclaredMethod("stringWidth", String.class);
		width.setAccessible(true);

		// The asserts show the bold tags dropped and ^^ giving an empty second line before the
		// wrapped words.
		String[] lines = (String[]) wrap.invoke(font, "<b>Title<b/>^^one two three four five six", 50);
		assertEquals("Title", lines[0]);
		assertEquals("", lines[1]);
		assertTrue(lines.length > 3);
		StringBuilder words = new StringBuilder();
		// Every line fits in 50, and rejoining them restores the exact word sequence, so wrapping
		// loses no words.
		for (int i = 2; i < lines.length; i++) {
			assertTrue(lines[i], (Integer) width.invoke(font, lines[i]) <= 50);
			words.append(' ').append(lines[i]);
		}
		assertEquals(" one two three four five six", words.toString());

		// One word wider than 50 is split with a trailing hyphen; the alphabet has no hyphen, so
		// stripping them must restore it.
		lines = (String[]) wrap.invoke(font, "abcdefghijklmnopqrstuvwxyz", 50);
		assertTrue(lines.length > 1);
		assertTrue(lines[0], lines[0].endsWith("-"));
		assertTrue((Integer) width.invoke(font, lines[0]) <= 50);
		assertEquals("abcdefghijklmnopqrstuvwxyz", String.join("", lines).replace("-", ""));

		// a character that the font lacks has no width and is not drawn
		assertArrayEquals(new String[] { "5 € a day" }, (String[]) wrap.invoke(font, "5 € a day", 200));
		assertEquals(width.invoke(font, "5  a day"), width.invoke(font, "5 € a day"));

		// native mode draws with the phone's own font
		Field nativeFont = font.getClass().getField("nativeFont");
		// The field is static (set on null), and the finally resets it so other tests keep the
		// bitmap font.
		nativeFont.set(null, true);
		try {
			// The draw call passes as long as no exception is thrown.
			Object systemFont = font.getClass().getConstructor(int.class).newInstance(12);
			font.getClass().getMethod("drawString", String.class, int.class, int.class, int.class)
					.invoke(systemFont, "X-Ray", 0, 0, 0);
		} finally {
			nativeFont.set(null, false);
		}
	}

	@Test
	public void digitKeysMoveAndSelectLikeTheArrowsAndFire() throws Exception {
		startInEnglish();
		// Digit keys come in as their char codes: '8' steps down like DOWN, '2' up, and '5' on
		// Info opens its submenu.
		press('8', '8');
		assertEquals(2, get("menuSelection"));
		press('2');
		assertEquals(1, get("menuSelection"));
		press('5');
		waitForMenu("How to use", "Tips", "Back");
	}

	@Test
	public void appConfigLoadPutsEachRecordInItsField() throws Exception {
		start(JAD);
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// One leading byte, then 27 UTF strings r1 to r27; record i should land in fields[i-1],
		// and null entries are records not checked by name.
		out.writeByte(0);
		for (int i = 1; i <= 27; i++) {
			out.writeUTF("r" + i);
		}
		// Loaded through the canvas's class loader because the running MIDlet uses its own copy of
		// AppConfig.
		Object config = canvas.getClass().getClassLoader().loadClass("AppConfig").newInstance();
		config.getClass().getMethod("load", DataInputStream.class)
				.invoke(config, new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
		String[] fields = { "xrayItem", "handItem", "skullItem", "infoItem", "howToUseItem", "tipsItem",
				"languageItem", "optionsItem", "helpTitle", "helpText", "aboutTitle", null, "aboutText",
				"howToUseTitle", "howToUseText", "tipsTitle", "tipsText", null, "scanningText", null,
				"exitLabel", "backLabel" };
		for (int i = 1; i <= fields.length; i++) {
			if (fields[i - 1] != null) {
				assertEquals("r" + i, config.getClass().getField(fields[i - 1]).get(config));
			}
		}
		// siteUrl keeps its fixed text rather than taking any r record.
		assertEquals("www. <b>sampleportal<b/> .example", config.getClass().getField("siteUrl").get(config));
	}

	/** Starts the suite in MicroEmulator's Headless host and waits for its first menu */
	private void start(String jad, String... options) throws Exception {
		// Options go first and the JAD path last.
		String[] args = new String[options.length + 1];
		System.arraycopy(options, 0, args, 0, options.length);
		args[options.length] = jad;
		// Remembering the previous MIDlet lets the wait tell a new instance from one left over by
		// an earlier test.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		log.clear();
		Headless.main(args);
		waitFor(() -> MIDletBridge.getCurrentMIDlet() != before
				&& MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"), 10000);
		MIDlet midlet = MIDletBridge.getCurrentMIDlet();
		canvas = midlet.getClass().getField("canvas").get(midlet);
		// menuItems stays null until the canvas has built its first menu.
		waitFor(() -> get("menuItems") != null, 10000);
	}

	/** First start: English from the language menu */
	private void startInEnglish() throws Exception {
		start(JAD);
		press(SELECT);
		waitForMenu(ENGLISH_MAIN);
	}

	/**
	 * Each key is pressed and released, then 300 ms lets the MIDlet react before the next key or a
	 * field read.
	 */
	private void press(int... keys) throws Exception {
		for (int key : keys) {
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
			MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
			Thread.sleep(300);
		}
	}

	private Object get(String name) throws Exception {
		// getDeclaredField finds only fields declared on the canvas's own class, not inherited
		// ones.
		Field field = canvas.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(canvas);
	}

	private String[] textLines() throws Exception {
		return (String[]) get("textLines");
	}

	private String jadProperty(String key) throws Exception {
		// Reads "key: value" lines from the JAD and returns null when the key is absent.
		for (String line : Files.readAllLines(new File(JAD).toPath())) {
			if (line.startsWith(key + ":")) {
				return line.substring(key.length() + 1).trim();
			}
		}
		return null;
	}

	private void waitForMenu(String... items) throws Exception {
		// The 60 s limit covers the long scan animations that end in a menu.
		waitFor(() -> Arrays.equals(items, (String[]) get("menuItems")), 60000);
	}

	private void waitForEnd() throws Exception {
		// The MIDlet counts as ended once the current MIDlet is no longer a MainMidlet.
		waitFor(() -> !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("MainMidlet"), 5000);
	}

	private void assertNoImageFailure() {
		for (String line : log) {
			// Fails on any logged line starting "load image"; null messages are skipped.
			assertFalse(line, line != null && line.startsWith("load image"));
		}
	}

	private static void waitFor(Callable<Boolean> condition, long timeout) throws Exception {
		long end = System.currentTimeMillis() + timeout;
		// The condition is checked before the deadline, so one that turns true late still passes;
		// exceptions from it propagate, and it is polled every 50 ms.
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			Thread.sleep(50);
		}
	}
}
