/*
 * A full-screen MIDP canvas runs a splash screen, several nested menus, scrolling text pages and
 * two panning, zooming picture sequences. run() is the only loop. Each frame it calls
 * updateState(), which dispatches on screenState to an update method, and then repaints; paint()
 * dispatches on the same state to a draw method. keyPressed() and keyReleased() only translate key
 * codes through mapKey() into small action numbers in pendingAction and lastAction, and
 * updateState() clears pendingAction to -1 after every frame. Every state change goes through
 * setState(), which frees the old state's images, loads the new ones and builds the menu entries
 * or text lines. The language index is read from and written to a record store, and it selects the
 * text resource that texts loads.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the frame loop in run() can execute on its own thread; all layout uses
 * the fixed 128 by 128 size set in initScreen().
 */
public final class GameCanvas extends Canvas implements Runnable {
	private MIDlet midlet;

	private int screenWidth;
	private int screenHeight;
	/**
	 * Holds one of the state constants below; -1 ends the loop in run().
	 */
	private int screenState = 0;
	/**
	 * State that was left on the last setState() call; a manually scrolled text page returns to it
	 * on action 2.
	 */
	private int previousState = 0;
	/** All font informations */
	private BitmapFont activeFont = null;
	private BitmapFont smallFont = new BitmapFont(12);
	/**
	 * defaultFont refers to the same BitmapFont object as smallFont, so menus, soft keys and text
	 * pages share it; largeFont is used only for the title of the zoom screens.
	 */
	private BitmapFont defaultFont = smallFont;
	private BitmapFont largeFont = new BitmapFont(16);

	// Menu State Machine
	private static final int MORE_GAMES = -99;
	/**
	 * State ids that setState(), updateState() and paint() switch on; MORE_GAMES above is only a
	 * menu target and is handled in a single frame of updateState().
	 */
	private static final int SPLASH = 1;
	private static final int MAINMENU = 2;
	private static final int MAINMENU_VERTICAL = 20;
	private static final int INFOMENU = 21;
	private static final int OPTIONSMENU = 22;
	private static final int LANGUAGEMENU = 23;
	private static final int INFOTEXT_HOWTOUSE = 200;
	private static final int INFOTEXT_TIPS = 201;
	private static final int INFOTEXT_HELP = 210;
	private static final int INFOTEXT_ABOUT = 211;
	private static final int INFO_HAND = 220;
	private static final int INFO_SKULL = 221;

	/** Target duration of one frame in milliseconds */
	private static final long PROCESSOR_DELAY_TIME = 80;

	/**
	 * Filled from the MIDlet-Version property in the constructor; the About page appends it only
	 * when it is not empty.
	 */
	public static String appVersion = "";

	/**
	 * nextInt() % 2 keeps the sign, so the shake offsets taken from this generator are -1, 0 or 1.
	 */
	private Random random = new Random();

	/* Animation */
	private int animState = 0;
	/**
	 * Frame counter of the current zoom screen; the shake offsets are re-rolled on every third
	 * frame. animState above is the step number inside the zoom animations, and -1 is the blinking
	 * title phase.
	 */
	private int animTick = 0;

	/* Zoom Image */
	private int zoomIndex = 0;
	/**
	 * The wide first picture, the close-up with its optional overlay, and the zoom frames;
	 * currentImage and overlayImage point at whichever of these is drawn.
	 */
	private Image firstImage = null;
	private Image closeUpImage = null;
	private Image closeUpOverlay = null;
	/**
	 * Top-left of the 100 pixel wide view window inside currentImage; drawZoomOverlay draws the
	 * image shifted by minus these values, so that region appears in the window.
	 */
	private int panX = 0;
	private int panY = 0;
	/**
	 * Offset into overlayImage, recomputed every frame from panX, panY and cropY so that the
	 * overlay moves together with the picture.
	 */
	private int overlayX = 0;
	private int overlayY = 0;
	private int shakeX = 0; // shake around
	private int shakeY = 0;
	/**
	 * Reset to 12 each time either zoom screen is entered, which also sizes zoomImages.
	 */
	public static int zoomCount = 12;
	private Image[] zoomImages = null;
	private Image currentImage = null;
	private Image overlayImage = null;

	/* Splash Screen */
	private Image splashImage = null;

	/* Menus */

	// Menu Model
	private int menuSelection = 0;
	/**
	 * Loaded on entering any menu only when null, so they survive moves between menus; they are
	 * released only when the vertical menu is left for a state other than MAINMENU.
	 */
	private Image cursorImage = null;
	private Image backgroundImage = null;

	// Images for vertical menu
	private Image skullIcon = null;
	/**
	 * drawMenu uses handIcon's height as the row pitch of the vertical menu, so that menu needs it
	 * to be non-null.
	 */
	private Image handIcon = null;
	/** Splash Screen life */
	private long splashStartTime = 0;

	/**
	 * Position and height of the zoom view window, set once on entering SPLASH: with the 128 pixel
	 * width, clipX = (128 - 100) >> 1 = 14, clipY = 0, viewSize = 100.
	 */
	private int clipX = 0;
	private int clipY = 0;
	private int viewSize = 0;
	/**
	 * Vertical distance between the top of the skull close-up and its overlay; the skull steps 10
	 * to 13 move it between 85 and 109.
	 */
	private int cropY = 85;

	/**
	 * Set by readSave() once a stored language byte has been read; updateSplash() then goes
	 * straight to the main menu.
	 */
	public static boolean saveExists = false;
	/**
	 * Set only when the X-Get-More-URL property is present and differs from the literal it is
	 * compared with; the main menu then gains an extra entry.
	 */
	public static String moreGamesUrl = null;

	// Texts
	public static String[] menuItems = null;
	/**
	 * One wrapped line array per entry of menuItems, built in setState() and drawn by drawMenu().
	 */
	public static String[][] menuLines = null;
	/**
	 * Target state for each entry, parallel to menuItems; -1 ends the loop. The language menu does
	 * not use it.
	 */
	public static int[] menuActions = null;
	public static AppConfig texts = new AppConfig();

	// Languages
	private int languageIndex = 0;
	/**
	 * Index i lines up with languageCodes[i] and moreGamesLabels[i]; the selected index is what
	 * writeSave() stores.
	 */
	public static String[] languageNames = { "English", "Deutsch", "Français",
			"Español", "Italiano" };
	public static final String[] languageCodes = { "en", "de", "fr", "es", "it" };
	public static final String[] moreGamesLabels = { "More Games",
			"Weitere Spiele", "Plus de Jeux", "Más Juegos", "Altri Giochi" };
	/**
	 * Start time of the current timed step in tickTimeout(); 0 means not started, and setState()
	 * clears it.
	 */
	private long stepStartTime = 0;

	// Scrolling Text Page
	private boolean scrollMode;
	/**
	 * Wrapped lines of the current text page, or of the title shown during a zoom screen's
	 * blinking phase.
	 */
	private String[] textLines = null;
	/**
	 * Index of the first visible line on a manually scrolled page, kept between 0 and
	 * textLines.length - visibleLines.
	 */
	private int scrollLine = 0;
	private int textAreaHeight = 0;
	private int visibleLines = 0;
	/**
	 * Cycles 0, 1, 2 in updateTextScroll() so that a held key repeats on every third frame.
	 */
	private int tickCounter = 0;

	// Scrolling Text Page: autoscroll
	private int scrollOffset = 0;
	/**
	 * In auto-scroll mode scrollOffset is a pixel offset that grows by scrollSpeed for every 100
	 * ms measured from scrollTime.
	 */
	private long scrollTime = 0;
	private int scrollSpeed = 0;

	/** Requested action */
	public int pendingAction;
	/** Last Key Released */
	public int releasedAction;

	/**
	 * Action of the key currently held down, cleared when the same key is released; used for key
	 * repeat on text pages.
	 */
	public int lastAction;
	/** Softkeys Display Name list */
	public static String[] softKeyLabels = null;
	/** Softkeys Index */
	private int leftSoftKey = -1;
	/**
	 * Indexes into softKeyLabels, or -1 for no label; index 6 is the back label built by
	 * loadLanguage().
	 */
	private int rightSoftKey = -1;

	/**
	 * When false, mapKey() returns the raw codes for digits, * and # instead of the direction
	 * aliases.
	 */
	public boolean useMappedKeys = true; // consider or ignore the keymap
											// specified in the J2ME specs
	private static int navCommand = 0;
	private static int spareIndex = 0;

	/*
	 * Canvas Constructor - sets up the screen and reads the application
	 * version
	 */
	public GameCanvas(MIDlet midlet) {
		this.midlet = midlet;
		// Must run before any drawing, since every layout calculation uses the dimensions it
		// fixes.
		initScreen();
		readVersion();
	}

	private void readVersion() {
		String version;
		if ((version = midlet.getAppProperty("MIDlet-Version")) != null) {
			appVersion = version;
		}
	}

	private void initScreen() {
		// Uses a fixed 128 by 128 size rather than the canvas size and passes the same values to
		// BitmapFont.
		setFullScreenMode(true);
		screenWidth = 128;
		screenHeight = 128;
		BitmapFont.setScreenSize(screenWidth, screenHeight);
	}

	/**
	 * Clears to the background colour (darker on the skull screen), resets the clip and hands the
	 * Graphics to BitmapFont before dispatching on the state. Soft keys are drawn last so that
	 * they sit on top, and states without a case draw only the background and the labels.
	 */
	public final void paint(Graphics g) {
		if (screenState != INFO_SKULL) {
			g.setColor(34, 36, 35);
		} else {
			g.setColor(12, 12, 12);
		}
		g.fillRect(0, 0, screenWidth, screenHeight);
		// Reset on every paint because drawZoomOverlay and drawTextPage narrow the clip.
		g.setClip(0, 0, screenWidth, screenHeight);
		BitmapFont.setGraphics(g);
		switch (screenState) {
		case SPLASH:
			drawSplash(g);
			break;

		case MAINMENU:
		case MAINMENU_VERTICAL:
		case INFOMENU:
		case OPTIONSMENU:
		case LANGUAGEMENU:
			drawMenu(g);
			break;
		case INFOTEXT_ABOUT:
		case INFOTEXT_HELP:
		case INFOTEXT_TIPS:
		case INFOTEXT_HOWTOUSE:
			drawTextPage(g);
			break;
		case INFO_HAND:
		case INFO_SKULL:
			drawZoomOverlay(g);
			break;
		}

		// Draw soft key labels at the bottom
		drawSoftKeys(g);
	}

	/**
	 * Draws every wrapped entry with the selected one in red. Horizontal menus mark the selection
	 * with cursorImage. The vertical menu instead draws an icon and a frame in front of its first
	 * two entries and centres each entry's lines on its row.
	 */
	private void drawMenu(Graphics g) {
		// Draw background image
		if (backgroundImage != null) {
			if (screenHeight > backgroundImage.getHeight()) {
				g.drawImage(backgroundImage, screenWidth >> 1, screenHeight,
						Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1,
						Graphics.VCENTER | Graphics.HCENTER);
			}
		}

		// Display menu
		int i, j;

		// Get menu Start position
		int menuX = 5 * 2 + 10;
		// In horizontal menus each line moves down by the line height plus 2, so consecutive
		// entries simply stack.
		int menuY = 30;
		// Vertical menu is indented to leave room for its icons
		if (screenState == MAINMENU_VERTICAL) {
			menuX = 15 * 2 + 15;
		}
		if (screenWidth > 320) {
			// The shift binds looser than the minus, so this adds (screenWidth - 320) / 2 to
			// centre a 320 pixel wide layout.
			menuX += screenWidth - 320 >> 1;
		}
		activeFont = defaultFont;
		for (i = 0; i < menuLines.length; i++) {
			int itemTop;

			int color = 0xffffff;
			if (i == menuSelection) {
				color = 0xff0000;
				if (screenState != MAINMENU_VERTICAL) {
					g.drawImage(cursorImage, menuX - 4, menuY,
						Graphics.VCENTER | Graphics.RIGHT);
				}
			}

			g.setColor(color);
			Image icon = null;

			if (screenState == MAINMENU_VERTICAL) {
				// icon in front of each vertical menu entry
				switch (i) {
				case 0:
					icon = handIcon;
					break;
				case 1:
					icon = skullIcon;
					break;
				}

				if (icon != null) {
					g.drawImage(icon, menuX - 10, menuY,
							Graphics.VCENTER | Graphics.RIGHT);
					g.drawRect(menuX - 10 - icon.getWidth(), menuY
							- icon.getHeight() / 2, icon.getWidth(), icon
							.getHeight());
				}
			}

			itemTop = menuY;
			if (screenState == MAINMENU_VERTICAL) {
				// Raises a multi-line entry by half its block height so it is centred on itemTop:
				// two lines with line height h move it up (h + 2) / 2.
				menuY -= (activeFont.lineHeight + 2) * (menuLines[i].length - 1) >> 1;
			}

			for (j = 0; j < menuLines[i].length; j++) {
				activeFont
						.drawString(menuLines[i][j], menuX, menuY, Graphics.VCENTER | Graphics.LEFT);
				menuY += activeFont.lineHeight + 2;
			}

			if (screenState == MAINMENU_VERTICAL) {
				// The next row starts handIcon's height plus 10 below this one, whatever the
				// number of lines the entry had.
				menuY = itemTop + handIcon.getHeight() + 10;
			}
		}
	}

	/**
	 * Resets the clip so the labels show even after a narrower clip; the left label goes
	 * bottom-left and the right label bottom-right, each inset by 2 pixels.
	 */
	private void drawSoftKeys(Graphics g) {
		int w = screenWidth;
		int h = screenHeight;

		// Reset current Clipping
		BitmapFont.setGraphics(g);
		g.setClip(0, 0, w, h);
		g.setColor(0xffffff);
		activeFont = defaultFont;
		if (leftSoftKey != -1) {
			activeFont.drawString(softKeyLabels[leftSoftKey], 2, h,
					Graphics.BOTTOM | Graphics.LEFT);
		}
		if (rightSoftKey != -1) {
			activeFont.drawString(softKeyLabels[rightSoftKey], w - 2, h,
					Graphics.BOTTOM | Graphics.RIGHT);
		}
	}

	// ********* SPLASH
	private void drawSplash(Graphics g) {
		g.setColor(0xffffff);
		g.fillRect(0, 0, screenWidth, screenHeight);
		if (splashImage != null) {
			g.drawImage(splashImage, screenWidth >> 1, screenHeight >> 1,
					Graphics.VCENTER | Graphics.HCENTER);
			// The 2 second splash timer starts at the first paint that actually draws the image,
			// so updateSplash() counts from that frame.
			if (splashStartTime == 0) {
				splashStartTime = System.currentTimeMillis();
			}
		}

	}

	/**
	 * During step -1 only the wrapped title is drawn. Otherwise the overlay and the current
	 * picture are drawn through the view window, and zoom frames that were just shown are
	 * released.
	 */
	private void drawZoomOverlay(Graphics g) {
		if (animState == -1) {
			// blinking title text
			if (zoomIndex % 6 < 3) {
				activeFont = largeFont;
				g.setColor(0xffffff);
				// Centres the block of lines vertically: with 2 lines, y starts at (128 - 2 *
				// (lineHeight + 4)) / 2.
				int y = (screenHeight - textLines.length
						* (activeFont.lineHeight + 4)) >> 1;
				for (int i = 0; i < textLines.length; i++) {
					activeFont.drawString(textLines[i], screenWidth >> 1, y,
							Graphics.VCENTER | Graphics.HCENTER);
					y += activeFont.lineHeight + 4;
				}
			}
			return;
		}
		g.setClip(clipX, clipY, 100,
				viewSize);
		// The overlay is drawn first and currentImage on top of it.
		if (overlayImage != null) {
			g.drawImage(overlayImage, clipX - overlayX + shakeX, clipY
					- overlayY + shakeY, Graphics.TOP | Graphics.LEFT);
		}
		if (currentImage != null) {
			g.drawImage(currentImage, clipX - panX + shakeX, clipY - panY
					+ shakeY, Graphics.TOP | Graphics.LEFT);
		}

		// release zoom frames that were already shown
		if (screenState == INFO_HAND
				&& (animState == 2 || animState == 10)) {
			// The update step has already moved zoomIndex, so zoomIndex - 1 (zooming in, step 2)
			// or zoomIndex + 1 (zooming out, step 10) is the frame just drawn. That frame and
			// currentImage are dropped straight after drawing, so at most one zoom frame is held
			// at a time. The guards skip the first frame of each direction, when no frame has been
			// loaded at that index.
			if (animState == 2) {
				if (zoomIndex != 0) {
					zoomImages[zoomIndex - 1] = null;
				}
			} else {
				if (zoomIndex != zoomCount - 1) {
					zoomImages[zoomIndex + 1] = null;
				}
			}

			currentImage = null;
			System.gc();
		}

		if (screenState == INFO_SKULL
				&& (animState == 2 || animState == 17)) {
			// Same release pattern for the skull, whose zoom-out step is 17.
			if (animState == 2) {
				if (zoomIndex != 0) {
					zoomImages[zoomIndex - 1] = null;
				}
			} else {
				if (zoomIndex != zoomCount - 1) {
					zoomImages[zoomIndex + 1] = null;
				}
			}
			currentImage = null;
			System.gc();
		}
	}

	/**
	 * Main loop: updates and repaints the current state about every 80 ms
	 * until the state becomes -1, then ends the MIDlet.
	 */
	public final void run() {
		// Entering SPLASH also sets clipX, clipY and viewSize, which the zoom screens rely on
		// later.
		setState(SPLASH);

		while (screenState != -1) {
			long timeNow = System.currentTimeMillis();

			/* Update current state */
			updateState();

			/* Redraws current display state */
			repaint();
			// serviceRepaints() blocks until paint() has run, so each update is drawn before the
			// next one and drawZoomOverlay sees the state just computed.
			serviceRepaints();

			// Sleeps for the rest of the 80 ms frame: a frame that took 30 ms sleeps 50 ms, and
			// one that took 80 ms or more still sleeps 5 ms.
			long delay = System.currentTimeMillis() - timeNow;
			try {
				if (delay >= PROCESSOR_DELAY_TIME) {
					Thread.sleep(5);
					continue;
				}
				Thread.sleep(PROCESSOR_DELAY_TIME - delay);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		}

		// Notifies MIDlet to end once the loop has stopped
		midlet.notifyDestroyed();
	}

	/** Updates the current state */
	private void updateState() {
		// Runs one frame of the current state. Handlers read pendingAction, which is cleared
		// afterwards, so a press is not seen in later frames.
		switch (screenState) {
		case MORE_GAMES:
			try {
				midlet.platformRequest(moreGamesUrl);
			} catch (ConnectionNotFoundException e) {
				e.printStackTrace();
			}
			// State -1 stops the loop in run(), which then calls notifyDestroyed().
			setState(-1);
			break;
		case SPLASH:
			updateSplash();
			break;
		case MAINMENU:
		case MAINMENU_VERTICAL:
		case INFOMENU:
		case OPTIONSMENU:
		case LANGUAGEMENU:
			handleMenuInput();
			break;
		case INFOTEXT_ABOUT:
		case INFOTEXT_HELP:
		case INFOTEXT_TIPS:
		case INFOTEXT_HOWTOUSE:
			updateTextScroll();
			break;
		case INFO_HAND:
			updateHandAnim();
			break;
		case INFO_SKULL:
			updateSkullAnim();
			break;
		default:
			break;
		}

		// Clear any traces of the action
		pendingAction = -1;

		navCommand = 0;// set back to default
	}

	private static void setNavCommand(int command, int i) {
		navCommand = command;
	}

	/**
	 * One frame of the skull sequence, a chain of steps in animState. The sequence shows the
	 * blinking title, pans over the first picture and zooms in through zoomCount frames. It then
	 * pans around a close-up whose overlay moves with cropY, zooms back out and returns to the
	 * main menu. Timed steps use tickTimeout() or waitStep(), which advance animState themselves;
	 * movement steps advance it when they reach a bound.
	 */
	private void updateSkullAnim() {

		// Action 2 leaves to the main menu at any step, and setState() frees all images of the
		// sequence.
		switch (pendingAction) {
		case 2:
			setState(MAINMENU);
			return;
		}
		if (animTick % 3 == 0) {
			this.shakeX = random.nextInt() % 2;
			this.shakeY = random.nextInt() % 2;
		}
		animTick++;
		// Compared after the switch so that a step change can reset zoomIndex.
		int oldAnim = animState;
		switch (animState) {
		case -1:
			// After more than 4 seconds (40 * 100 ms) the window is placed at the bottom of the
			// first picture.
			if (tickTimeout(40)) {
				panY = currentImage.getHeight() - viewSize;
				setNavCommand(1, 0);

			}
			break;
		case 0:
			// If the picture is at least as tall as the window, pan up 2 pixels a frame to the
			// top; otherwise move down to half of the height difference.
			if (viewSize <= currentImage.getHeight()) {
				panY -= 2;
				if (panY < 0) {
					panY = 0;
					animState++;
				}
			} else {
				panY += 2;
				if (panY > currentImage.getHeight() - viewSize >> 1) {
					panY = currentImage.getHeight() - viewSize >> 1;
					animState++;
				}
			}

			break;
		case 1:
			// While the 800 ms wait runs, frame 0 is loaded once. When the wait ends, the first
			// picture is dropped and gc runs before switching to that frame, so two large pictures
			// are not held together.
			if (waitStep()) {
				firstImage = null;
				currentImage = null;
				System.gc();
				currentImage = zoomImages[0];
				panX = 0;
				panY = 0;
			} else {
				// test and load image
				if (zoomImages[0] == null) {
					zoomImages[0] = loadImage("/skull/zoom0.png");
				}
			}
			break;
		case 2:
			// zoomIndex counts frames already shown. Once all 12 have been shown, the frame
			// references are dropped and the close-up and its overlay are loaded, with the window
			// centred horizontally at (width - 100) >> 1.
			if (zoomIndex == zoomCount) {
				animState++;
				// release first zoom image
				zoomImages[0] = null;

				// release current zoom image
				currentImage = null;
				System.gc();

				closeUpImage = loadImage("/skull/02b.png");
				closeUpOverlay = loadImage("/skull/02a.png");
				currentImage = closeUpImage;
				overlayImage = closeUpOverlay;
				// setup init position
				panY = 0;
				panX = (currentImage.getWidth() - 100) >> 1;
			} else {
				// load image according to zoomIndex
				panX = 0;
				panY = 0;

				// Skull frames are zoom0 to zoom11; each one is loaded here and released by
				// drawZoomOverlay right after it is drawn.
				zoomImages[zoomIndex] = loadImage("/skull/zoom" + zoomIndex
						+ ".png");
				currentImage = zoomImages[zoomIndex];
				zoomIndex++;
			}
			break;

		// The empty bodies are intended: waitStep() advances animState itself, so these steps only
		// idle for 800 ms.
		case 3:
			if (waitStep()) {

			}
			break;
			// move right - wait - move left
		case 4:
			// Pans right 2 pixels a frame until the window's right edge meets the picture's, at
			// panX = width - 100.
			panX = panX + 2;
			if (panX > (currentImage.getWidth() - 100)) {
				panX = currentImage.getWidth() - 100;
				animState++;
			}

			break;
		case 5:
			if (waitStep()) {
			}
			break;
		case 6:
			panX = panX - 2;
			if (panX < 0) {
				panX = 0;
				animState++;
			}
			break;
		case 7:
			// idle a moment
			if (waitStep()) {

			}
			break;

		case 8:
			panX = panX + 2;
			// Moves down 3 pixels a frame while above cropY + overlay height - viewSize, and right
			// until panX reaches (width - 100) / 2, the horizontal centre.
			if (panY < cropY + overlayImage.getHeight() - viewSize) {
				panY += 3;
			}
			if (panX << 1 > (currentImage.getWidth() - 100)) {
				panX = (currentImage.getWidth() - 100 >> 1);
				animState++;
			}
			break;

		case 9:
			// idle a moment
			if (waitStep()) {

			}
			break;
		case 10:
			// Steps 10 to 13 move cropY from 85 to 109 and back twice, in steps of 10 and then 15;
			// 85, 95, 105 and then 115 clamped to 109 takes 3 frames. Only the overlay moves
			// relative to the window.
			cropY += 10;
			if (cropY > 85 + 24) {
				cropY = 85 + 24;
				animState++;
			}
			break;
		case 11:
			cropY -= 10;
			if (cropY < 85) {
				cropY = 85;
				animState++;
			}
			break;
		case 12:
			cropY += 15;
			if (cropY > 85 + 24) {
				cropY = 85 + 24;
				animState++;
			}
			break;
		case 13:
			cropY -= 15;
			if (cropY < 85) {
				cropY = 85;
				animState++;
			}
			break;

		case 14:
			if (waitStep()) {

			}
			break;

		case 15:
			panY -= 2;
			if (panY < 0) {
				panY = 0;
				animState++;
			}
			break;

		case 16:
			// Frame 0 is loaded during the wait; when the wait ends, the zoom-out starts from the
			// last frame and the overlay is dropped.
			if (waitStep()) {
				zoomIndex = zoomCount - 1;
				overlayImage = null;
			} else {
				// test and load image
				if (zoomImages[0] == null) {
					zoomImages[0] = loadImage("/skull/zoom0.png");
				}
			}
			break;
		case 17:
			// Zooms out through frames 11 down to 1. When zoomIndex reaches 0, the first picture
			// is reloaded and centred horizontally.
			if (zoomIndex == 0) {
				animState++;
				// release first zoom image
				zoomImages[0] = null;
				// release current zoom image
				currentImage = null;
				System.gc();
				firstImage = loadImage("/skull/01.png");
				currentImage = firstImage;
				overlayImage = null;
				// setup init position
				panY = 0;
				panX = (currentImage.getWidth() - 100) >> 1;
			} else {
				// On the first zoom-out frame the close-up and overlay, still held from the pan
				// steps, are released.
				if (closeUpImage != null) {
					closeUpImage = null;
					closeUpOverlay = null;
					overlayImage = null;
					currentImage = null;
					System.gc();
					currentImage = zoomImages[0];
					panX = 0;
					panY = 0;
				}
				panX = 0;
				panY = 0;

				zoomImages[zoomIndex] = loadImage("/skull/zoom" + zoomIndex
						+ ".png");
				currentImage = zoomImages[zoomIndex];
				zoomIndex--;
			}
			break;
		case 18:
			// Stays 2 seconds on the first picture and then returns to the main menu.
			if (tickTimeout(20)) {
				setState(MAINMENU);
			}

		}

		// update overlay offset
		if (overlayImage != null) {
			// The overlay's top sits cropY pixels below the picture's top, and its left edge is
			// offset by half the width difference (the shift binds looser than the minus).
			overlayX = panX + (currentImage.getWidth() - overlayImage.getWidth()
					>> 1);
			overlayY = panY - this.cropY;
		}

		// Every step change restarts zoomIndex at 0, except entering the zoom-out step 17, which
		// starts from the last frame.
		if (oldAnim != animState)
			if (animState == 17) {
				zoomIndex = zoomCount - 1;
			} else {
				zoomIndex = 0;
			}
	}

	/**
	 * Reads the first byte of record 1 as the language index. If the store does not exist,
	 * openRecordStore with false throws; the exception is caught, and languageIndex stays 0 and
	 * saveExists false.
	 */
	private void readSave() {
		try {
			RecordStore rms = RecordStore.openRecordStore("XRAY", false);
			byte[] data = rms.getRecord(1);
			languageIndex = data[0];
			saveExists = true;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Creates the store if needed and keeps a single one-byte record, added when the store is
	 * empty and otherwise overwritten as record 1; any of the five indexes fits in a byte.
	 */
	private void writeSave() {
		try {
			RecordStore rs = RecordStore.openRecordStore("XRAY", true);
			byte[] data = new byte[1];
			data[0] = (byte) languageIndex;
			if (rs.getNumRecords() == 0) {

				rs.addRecord(data, 0, data.length);
			} else {
				rs.setRecord(1, data, 0, data.length);
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Actions 1 and 7 confirm, and 3 and 4 move the selection up and down, clamped at the first
	 * and last entry without wrap-around. In the language menu, confirming picks the language by
	 * position; elsewhere it enters the selected entry's target state.
	 */
	private void handleMenuInput() {
		switch (pendingAction) {
		case 1:
		case 7:
			if (screenState == LANGUAGEMENU) {
				languageIndex = menuSelection;
				// Must run before setState(MAINMENU), because the new menu labels are read from
				// texts; leaving LANGUAGEMENU also stores the index through writeSave().
				loadLanguage();
				setState(MAINMENU);
			} else {
				setState(menuActions[menuSelection]);
			}
			break;
		case 3:
			menuSelection--;
			if (menuSelection < 0) {
				menuSelection = 0;
			}
			break;
		case 4:
			menuSelection++;
			if (menuSelection > menuItems.length - 1) {
				menuSelection = menuItems.length - 1;
			}
			break;
		}
	}

	private void updateSplash() {
		if (splashStartTime != 0) {
			if (System.currentTimeMillis() - splashStartTime > 2000) {
				// After 2 seconds on screen the splash leads to the main menu if a saved language
				// was found, and to the language menu otherwise.
				setState(saveExists ? MAINMENU : LANGUAGEMENU);
			} else {
				// One-time loading of the save, the texts and the more-games URL. loadLanguage()
				// fills softKeyLabels, which keeps this block from running again; the sleep adds
				// 500 ms to that frame.
				if (softKeyLabels == null) {
					readSave();
					loadLanguage();
					String property;
					if ((property = midlet.getAppProperty("X-Get-More-URL")) != null) {
						if (!property.equals("GMGL")) {
							moreGamesUrl = property;
							System.out.println(moreGamesUrl);
						}
					}
					try {
						Thread.sleep(500);
					} catch (InterruptedException ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}

	private void loadLanguage() {
		// The resource is named after the language code, so index 1 opens /de.dat. Afterwards
		// softKeyLabels holds placeholders at 0 to 4, the exit label at 5 and the back label at 6.
		DataInputStream in = new DataInputStream("".getClass().getResourceAsStream("/" + languageCodes[languageIndex] + ".dat"));
		try {
			texts.load(in);
			softKeyLabels = new String[] { "-", "-", "-", "-", "-",
					texts.exitLabel, texts.backLabel };
		} catch (IOException ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Same step scheme as updateSkullAnim() for the hand pictures. It pans down to centre, zooms
	 * in (step 2), pans the close-up down-right, up and back, and zooms out (step 10). It then
	 * pans the first picture right and back before returning to the main menu.
	 */
	private void updateHandAnim() {

		switch (pendingAction) {
		case 2:
			setState(MAINMENU);
			return;
		}
		if (animTick % 3 == 0) {
			this.shakeX = random.nextInt() % 2;
			this.shakeY = random.nextInt() % 2;
		}
		animTick++;
		int oldAnim = animState;
		switch (animState) {
		case -1:
			if (tickTimeout(40)) {
				setNavCommand(1, 0);

			}
			break;
		case 0:
			panY += 2;
			// Stops once the window is centred vertically: panY * 2 exceeding height - viewSize
			// means panY has passed (height - viewSize) / 2.
			if (panY << 1 > currentImage.getHeight() - viewSize) {
				panY = currentImage.getHeight() - viewSize >> 1;
				animState++;
			}

			break;
		case 1:
			if (waitStep()) {
				firstImage = null;
				currentImage = null;
				System.gc();
				currentImage = zoomImages[0];
				panX = 0;
				panY = 0;
			} else {
				// test and load image
				if (zoomImages[0] == null) {
					zoomImages[0] = loadImage("/hand/zoom1.png");
				}
			}
			break;
		case 2:
			if (zoomIndex == zoomCount) {
				animState++;
				// release first zoom image
				zoomImages[0] = null;

				// release current zoom image
				currentImage = null;
				System.gc();

				closeUpImage = loadImage("/hand/02.png");
				currentImage = closeUpImage;
				// setup init position
				panY = (currentImage.getHeight() - viewSize) >> 1;
				panX = 0;
			} else {
				// load image according to zoomIndex
				panX = 0;
				panY = 0;
				// File numbers are one higher than the array index, so index 0 holds zoom1 and
				// index 11 holds zoom12.
				zoomImages[zoomIndex] = loadImage("/hand/zoom" + (zoomIndex + 1)
						+ ".png");
				currentImage = zoomImages[zoomIndex];
				zoomIndex++;
			}
			break;

		case 3:
			if (waitStep()) {

			}
			break;
		case 4:
			panY += 2;
			// Moves down 2 and right 3 per frame until the bottom is reached; the horizontal move
			// stops on its own at width - 100.
			if (panX < (currentImage.getWidth() - 100)) {
				panX += 3;
			}
			if (panY > (currentImage.getHeight() - viewSize)) {
				panY = currentImage.getHeight() - viewSize;
				animState++;
			}
			break;
		case 5:
			if (waitStep()) {
			}
			break;
		case 6:
			panY = panY - 3;
			if (panY < 0) {
				panY = 3;
				animState++;
			}
			break;
		case 7:
			// idle a moment
			if (waitStep()) {

			}
			break;

		case 8:
			panY += 2;
			if (panX > 0) {
				panX -= 3;
			}
			if (panY << 1 > (currentImage.getHeight() - viewSize)) {
				panY = currentImage.getHeight() - viewSize >> 1;
				animState++;
			}
			break;

		case 9:
			// idle a moment
			if (waitStep()) {
				zoomIndex = zoomCount - 1;
			} else {
				// test and load image
				if (zoomImages[0] == null) {
					zoomImages[0] = loadImage("/hand/zoom1.png");
				}
			}
			break;
		case 10:
			// The hand zoom-out covers indexes 11 down to 0 inclusive and ends when zoomIndex
			// drops below 0.
			if (zoomIndex < 0) {
				animState++;
				// release first zoom image
				zoomImages[0] = null;

				// release current zoom image
				currentImage = null;
				System.gc();
				firstImage = loadImage("/hand/01.png");
				currentImage = firstImage;
				// setup init position
				panY = (currentImage.getHeight() - viewSize) >> 1;
				panX = 0;
			} else {
				// The close-up is released on the first zoom-out frame.
				if (closeUpImage != null) {
					closeUpImage = null;
					currentImage = null;
					System.gc();
					currentImage = zoomImages[0];
				}
				panX = 0;
				panY = 0;
				zoomImages[zoomIndex] = loadImage("/hand/zoom" + (zoomIndex + 1)
						+ ".png");
				currentImage = zoomImages[zoomIndex];
				zoomIndex--;
			}
			break;
		case 11:
			if (waitStep()) {
			}
			break;
		case 12:
			panY++;
			if (panX < (currentImage.getWidth() - 100)) {
				panX += 4;
			} else {
				panX = currentImage.getWidth() - 100;
				animState++;
				// With a view height other than 100, steps 13 and 14 are skipped and the sequence
				// goes straight to step 15.
				if (viewSize != 100) {
					animState += 2;
				}
			}
			if (panY > (currentImage.getHeight() - viewSize)) {
				panY = currentImage.getHeight() - viewSize;
			}
			break;
		case 13:
			// idle a moment
			if (waitStep()) {
			}
			break;
		case 14:
			panY--;
			if (panY < 0) {
				panY = 0;
				animState++;
			}
			break;
		case 15:
			// idle a moment
			if (waitStep()) {
			}
			break;
		case 16:
			panY++;

			if (panX > 0) {
				panX -= 4;
			} else {
				panX = 0;
				animState++;
			}
			if (panY << 1 > (currentImage.getHeight() - viewSize)) {
				panY = currentImage.getHeight() - viewSize >> 1;
			}

			break;
		case 17:
			if (tickTimeout(20)) {
				setState(MAINMENU);
			}
			break;
		}
		if (oldAnim != animState)
			if (animState == 10) {
				zoomIndex = zoomCount - 1;
			} else {
				zoomIndex = 0;
			}
	}

	/**
	 * Returns true and advances the animation state once step * 100 ms have
	 * passed since the first call.
	 */
	private boolean tickTimeout(int step) {
		// The first call of a step records the start time. Every call also bumps zoomIndex, which
		// the blinking title uses as its frame count. Once more than step * 100 ms have passed,
		// the timer is cleared, animState advances and zoomIndex returns to 0, so tickTimeout(40)
		// is true on the first frame after 4000 ms.
		if (stepStartTime == 0) {
			setNavCommand(-1, 0);

			stepStartTime = System.currentTimeMillis();
		}
		zoomIndex++;
		if (System.currentTimeMillis() - stepStartTime > step * 100) {
			stepStartTime = 0;
			animState++;
			zoomIndex = 0;
			return true;
		}
		return false;
	}

	private boolean waitStep() {
		boolean finish;
		// An 800 ms idle step, built on tickTimeout(8).
		if (finish = tickTimeout(8)) {
			setNavCommand(2, 0);
		}
		return finish;
	}

	/**
	 * Leaves the current state and enters the new one
	 * 
	 * @param newState
	 *            state to enter
	 */
	private void setState(int newState) {
		// exit from current State
		switch (screenState) {
		// Exit actions free the images of the state being left; leaving the language menu also
		// saves the chosen index.
		case SPLASH:
			splashImage = null;
			break;

		case MAINMENU_VERTICAL:
			skullIcon = null;
			handIcon = null;
			// Background and cursor are kept when returning to the main menu, which reuses them.
			if (newState != MAINMENU) {
				backgroundImage = null;
				cursorImage = null;
			}
			break;
		case LANGUAGEMENU:
			writeSave();
			break;
		case INFO_SKULL:
		case INFO_HAND:
			closeUpImage = null;
			closeUpOverlay = null;
			firstImage = null;
			currentImage = null;
			overlayImage = null;
			for (int i = 0; i < zoomCount; i++) {
				zoomImages[i] = null;
			}

			break;
		}

		// Recorded before switching so that a text page can go back to the menu it came from.
		previousState = screenState;

		// Reset Core variables
		stepStartTime = 0;
		System.gc();
		// Labels are cleared on every change; only text pages and zoom screens set the back label
		// again.
		setSoftKeys(-1, -1);

		screenState = newState;

		switch (screenState) {
		case SPLASH:
			// viewSize and the window position are set only here, so the zoom screens rely on the
			// splash having run first.
			splashImage = loadImage("/imgSplash.png");
			viewSize = 100;
			clipX = screenWidth - 100 >> 1;
			clipY = 0;
			break;
		case MAINMENU:
		case MAINMENU_VERTICAL:
		case INFOMENU:
		case OPTIONSMENU:
		case LANGUAGEMENU:
			if (backgroundImage == null)
				backgroundImage = loadImage("/imgMenuBG.png");
			if (cursorImage == null) {
				cursorImage = loadImage("/skull.png");
			}
			menuSelection = 0;
			switch (screenState) {
			case MAINMENU:
				// With a more-games URL, an extra entry before exit leads to MORE_GAMES; its label
				// is taken from moreGamesLabels by languageIndex rather than from texts.
				if (moreGamesUrl == null) {
					menuItems = new String[] { texts.xrayItem,
							texts.infoItem, texts.languageItem,
							texts.optionsItem, texts.exitLabel };
					menuActions = new int[] {
							MAINMENU_VERTICAL,
							INFOMENU, LANGUAGEMENU, OPTIONSMENU,
							-1 };
				} else {
					menuItems = new String[] { texts.xrayItem,
							texts.infoItem, texts.languageItem,
							texts.optionsItem, moreGamesLabels[languageIndex],
							texts.exitLabel };
					menuActions = new int[] {
							MAINMENU_VERTICAL,
							INFOMENU, LANGUAGEMENU, OPTIONSMENU,
							MORE_GAMES, -1 };
				}

				break;
			case MAINMENU_VERTICAL:
				menuItems = new String[] { texts.handItem,
						texts.skullItem, texts.backLabel };
				menuActions = new int[] { INFO_HAND,
						INFO_SKULL, MAINMENU };
				skullIcon = loadImage("/imgSkull.png");
				handIcon = loadImage("/imgHand.png");
				break;
			case INFOMENU:
				menuItems = new String[] { texts.howToUseItem,
						texts.tipsItem, texts.backLabel };
				menuActions = new int[] { INFOTEXT_HOWTOUSE,
						INFOTEXT_TIPS, MAINMENU };
				break;
			case OPTIONSMENU:
				menuItems = new String[] { texts.helpTitle,
						texts.aboutTitle, texts.backLabel };
				menuActions = new int[] { INFOTEXT_HELP,
						INFOTEXT_ABOUT, MAINMENU };
				break;
			case LANGUAGEMENU:
				// Uses languageNames directly and leaves menuActions unchanged, because
				// handleMenuInput() handles this menu by index.
				menuItems = languageNames;
				break;
			}
			break;
		case INFOTEXT_TIPS:
		case INFOTEXT_ABOUT:
		case INFOTEXT_HELP:
		case INFOTEXT_HOWTOUSE:
			// Each page becomes one string: the title between <b> and <b/>, then ^^ and the body;
			// the About page adds the site URL and the version the same way.
			menuItems = new String[1];
			switch (screenState) {
			case INFOTEXT_HOWTOUSE:
				menuItems[0] = "<b>" + texts.howToUseTitle + "<b/>" + "^^"
						+ texts.howToUseText;
				break;
			case INFOTEXT_TIPS:
				menuItems[0] = "<b>" + texts.tipsTitle + "<b/>" + "^^"
						+ texts.tipsText;
				break;
			case INFOTEXT_HELP:
				menuItems[0] = "<b>" + texts.helpTitle + "<b/>" + "^^"
						+ texts.helpText;
				break;
			case INFOTEXT_ABOUT:
				String version = "";
				if (!"".equals(appVersion)) {
					version = "^^" + "v" + appVersion;
				}
				menuItems[0] = "<b>" + texts.aboutTitle + "<b/>" + "^^"
						+ texts.siteUrl + "^^" + texts.aboutText + version;
				break;
			}
			// Wrap text
			textLines = smallFont.wrap(menuItems[0], screenWidth - 20);
			menuItems = null;
			// On the 128 pixel screen this leaves 128 - 35 - 5 = 88 pixels for text, and
			// visibleLines is that height divided by the small font's line height.
			textAreaHeight = screenHeight - 7 * 5 - 5;
			visibleLines = textAreaHeight / smallFont.lineHeight;
			scrollLine = 0;
			// The right soft key shows softKeyLabels[6], the back label.
			setSoftKeys(-1, 6);
			break;
		case INFO_HAND:
			// Starts at step -1 (blinking title) with a fresh array of 12 frame slots; the title
			// is the scanning text wrapped with the large font.
			animState = -1;
			animTick = 0;
			zoomIndex = 0;
			firstImage = loadImage("/hand/01.png");
			zoomCount = 12;
			zoomImages = new Image[zoomCount];

			currentImage = firstImage;
			panY = 0;
			panX = 0;
			textLines = largeFont.wrap(texts.scanningText, screenWidth - 20);
			setSoftKeys(-1, 6);
			break;
		case INFO_SKULL:
			zoomCount = 12;
			zoomImages = new Image[zoomCount];
			animState = -1;
			animTick = 0;
			zoomIndex = 0;
			firstImage = loadImage("/skull/01.png");
			currentImage = firstImage;
			// The skull view starts centred horizontally, at panX = (width - 100) >> 1, and at the
			// bottom of the first picture.
			panX = (currentImage.getWidth() - 100) >> 1;
			panY = currentImage.getHeight() - viewSize;
			textLines = largeFont.wrap(texts.scanningText, screenWidth - 20);
			setSoftKeys(-1, 6);
			break;
		}

		// Each entry is wrapped once here. The vertical menu gets less width to leave room for its
		// icons: 128 - 30 - 5 = 93 against 128 - 20 - 5 = 103.
		if (menuItems != null) {// setup menu information
			activeFont = defaultFont;
			menuLines = new String[menuItems.length][];
			int i = 0;
			int offY = 20;
			if (screenState == MAINMENU_VERTICAL) {
				offY = 15 * 2;
			}
			for (i = 0; i < menuItems.length; i++) {
				menuLines[i] = activeFont.wrap(menuItems[i], screenWidth
						- offY - 5);
			}
		}
	}

	/**
	 * Draws the background, a scrollbar when needed and then the visible lines, clipped to the
	 * text area. Colour mode starts in red, and lines before scrollLine are not drawn but still
	 * each call advanceColor().
	 */
	private void drawTextPage(Graphics g) {
		// Draw background image
		if (backgroundImage != null) {
			if (screenHeight > backgroundImage.getHeight()) {
				g.drawImage(backgroundImage, screenWidth >> 1, screenHeight,
							Graphics.BOTTOM | Graphics.HCENTER);
			} else {
				g.drawImage(backgroundImage, screenWidth >> 1, screenHeight >> 1,
							Graphics.VCENTER | Graphics.HCENTER);
			}
		}
		int i;
		activeFont = smallFont;

		int x = 0;
		int w = screenWidth;
		int h = textAreaHeight + 10;

		// scrollbar when the text does not fit
		if (visibleLines < textLines.length && !scrollMode) {
			g.setColor(0xffffff);
			int sbw = 4;
			int x2 = x + w - sbw - 6;
			g.drawRect(x2, 10, sbw, h - 8 - 3);
			int areaH = h - 8 - 3 - 4;

			// The thumb height is the visible share of the track, at least 5, and its offset is
			// scrollLine's share of the range. With 30 lines, 7 visible and an 83 pixel track,
			// barH = 7 * 83 / 30 = 19 and at scrollLine 23 barY = 23 * 64 / 23 = 64. The outer
			// condition keeps the divisor positive.
			int barH = visibleLines * areaH / textLines.length;
			if (barH < 5) {
				barH = 5;
			}
			int barY = scrollLine * (areaH - barH)
					/ (textLines.length - visibleLines);
			g.drawLine(x2 + 2, 12 + barY, x2 + 2, 12 + barY + barH);
		}

		g.setColor(0xffffff);
		int y = 11;
		activeFont = smallFont;

		g.setClip(5, 11, screenWidth - 9, this.textAreaHeight);
		activeFont.startColorMode(0xff0000);
		int firstLine = 0;
		int yOffset = 0;

		// Scrolling text
		int extraLines = 0;
		int alignMode = Graphics.TOP | Graphics.LEFT;
		int startX = 8;
		// Auto-scroll splits the pixel offset into a first line and a sub-line offset, draws two
		// extra lines for partial rows and centres the text. A negative offset such as -88 gives
		// scrollLine -7 and yOffset -4, so lines start below the top and enter from beneath.
		if (scrollMode) {
			scrollLine = scrollOffset / activeFont.lineHeight;
			yOffset = scrollOffset % activeFont.lineHeight;
			extraLines = 2;
			alignMode = Graphics.TOP | Graphics.HCENTER;
			startX = screenWidth >> 1;
			if (scrollLine < 0) {
				firstLine = scrollLine;
			}
		}

		for (i = firstLine; i < textLines.length && i < scrollLine + visibleLines + extraLines; i++) {
			if (i >= 0) {
				if (i < scrollLine) {
					activeFont.advanceColor();
					continue;
				}

				activeFont.drawString(textLines[i], startX, y - yOffset, alignMode);
			}
			y += activeFont.lineHeight;
		}
		activeFont.endColorMode();

	}

	/**
	 * In auto-scroll mode action 2 returns to the main menu. The offset grows every 100 ms until
	 * all lines have passed, and then restarts at -textAreaHeight so the text scrolls in again
	 * from below.
	 */
	private void updateTextScroll() {
		if (scrollMode) {
			if (pendingAction == 2) {
				setState(MAINMENU);
			}
			// check scroll finished
			if (scrollOffset < textLines.length * smallFont.lineHeight) {
				// time offset trigger
				if (scrollTime == 0) {
					scrollTime = System.currentTimeMillis();
				} else {
					long now = System.currentTimeMillis();
					if (now - scrollTime > 100) {
						scrollOffset += scrollSpeed;
						// Keeps the 100 ms cadence: if 130 ms passed, the next interval is
						// measured from 30 ms ago.
						scrollTime = now - ((now - scrollTime) - 100);
					}
				}
			} else {
				scrollOffset = -textAreaHeight;
			}
			return;
		}
		// manual scrolling
		if (pendingAction != -1) {
			// Manual mode: a fresh press acts at once, and action 2 returns to the previous state.
			switch (pendingAction) {
			case 2:
				setState(previousState);
				break;
			case 3:
				scrollLine--;
				break;
			case 4:
				scrollLine++;
				break;
			}
		} else {
			// repeat held key every third tick
			if (tickCounter == 0) {
				// With no press this frame, a key still held (lastAction) repeats every third
				// frame, about every 240 ms.
				switch (lastAction) {
				case 2:
					setState(previousState);
					break;
				case 3:
					scrollLine--;
					break;
				case 4:
					scrollLine++;
					break;
				}
			}
		}

		// Clamps to 0 through textLines.length - visibleLines. The final check runs last because
		// the upper bound is negative for short texts.
		if (textLines.length < visibleLines) {
			scrollLine = 0;
		}
		if (scrollLine >= textLines.length - visibleLines) {
			scrollLine = textLines.length - visibleLines;
		}
		if (scrollLine < 0) {
			scrollLine = 0;
		}
		tickCounter++;
		tickCounter %= 3;
	}

	/*
	 * Loads an image resource, returns null if it cannot be loaded
	 */
	private Image loadImage(String path) {
		// Adds a leading slash so the path resolves from the resource root; a null path or any
		// load exception returns null.
		if (path != null) {
			if (!path.startsWith("/")) {
				path = "/" + path;
			}
			Image img = null;
			try {
				img = Image.createImage("".getClass().getResourceAsStream(path));
			} catch (Exception e) {
				System.out.println("load image " + path + " failure!");
				logError(e);
				return null;
			}
			return img;
		} else {
			return null;
		}
	}

	/**
	 * Softkeys stuff
	 */
	private void setSoftKeys(int left, int right) {

		leftSoftKey = left;
		rightSoftKey = right;
	}

	public final void keyPressed(int keyCode) {
		try {
			keyCode = mapKey(keyCode);
			// A key that maps to 0 is stored only when no action is pending, so it cannot
			// overwrite a real press waiting for updateState().
			if( pendingAction == -1 || keyCode != 0) {
				pendingAction = keyCode;
				lastAction = keyCode;
			}
		} catch (RuntimeException e) {
			logError(e);
		}
	}

	private void logError(Exception e) {
		e.getClass().getName();
	}

	/**
	 * Handles the release of a key and clears the held action
	 * 
	 * @param keyCode
	 *            integer returned for the key released
	 */
	
	public final void keyReleased(int keyCode) {

		try {
			keyCode = mapKey(keyCode);

			if( releasedAction == -1 || keyCode != 0) {
				releasedAction = keyCode;

				// Releasing the key that set lastAction clears it, which stops the text-page key
				// repeat.
				if (lastAction == keyCode) {
					lastAction = -1;
				}
			}
						
		} catch (RuntimeException e) {
			logError(e);
		}
	}

	private int mapKey(int keyCode) {
		// Translates key codes into the action numbers used throughout: -6 and 6 give 1, -7 and 7
		// give 2, and -8 gives 20. Any other code goes through getGameAction, where FIRE gives 7,
		// LEFT 5, RIGHT 6, UP 3 and DOWN 4.
		if (keyCode == -6 || keyCode == 6) {
			return 1;
		} else if (keyCode == -8) {
			return 20;
		} else if (keyCode == -7 || keyCode == 7) {
			return 2;
		} else {
			int gameAction = getGameAction(keyCode);
			int retKey;
			switch (gameAction) {
			case Canvas.FIRE:
				retKey = 7;
				break;
			case Canvas.LEFT:
				retKey = 5;
				break;
			case Canvas.RIGHT:
				retKey = 6;
				break;
			case Canvas.UP:
				retKey = 3;
				break;
			case Canvas.DOWN:
				retKey = 4;
				break;
			default:
				retKey = 0;
				break;
			}
			// Keys without a game action: a digit d gives 10 + d, except 2, 4, 5, 6 and 8, which
			// alias up, left, fire, right and down; * gives 8 and # gives 9. For example, '8'
			// gives 18 and then 4.
			if (retKey == 0) {
				if (keyCode >= '0' && keyCode <= '9') {
					retKey = 10 + (keyCode - '0');
					switch (retKey) {
					// Use RPG Keys
					case 12:
						retKey = 3;
						break;
					case 14:
						retKey = 5;
						break;
					case 15:
						retKey = 7;
						break;
					case 16:
						retKey = 6;
						break;
					case 18:
						retKey = 4;
						break;
					}
				} else if (keyCode == '*') {
					retKey = 8;
				} else if (keyCode == '#') {
					retKey = 9;
				}
			}

			// unmappedKey overrides both the game action and the aliases for digits, * and #, so
			// with useMappedKeys false '2' gives 12 instead of 3; other keys keep retKey.
			int unmappedKey = retKey;
			if (keyCode >= '0' && keyCode <= '9') {
				unmappedKey = 10 + (keyCode - '0');
			} else if (keyCode == '*') {
				unmappedKey = 8;
			} else if (keyCode == '#') {
				unmappedKey = 9;
			}

			return useMappedKeys? retKey : unmappedKey;
		}
	}
}
