/*
 * Runs a MIDP game canvas whose own thread, started by the constructor, ticks about every 60 ms:
 * updateState advances the screenState machine, and repaintScreen then paints the result
 * synchronously through paint. screenState leads from one-time setup through a sound prompt, a
 * brand splash and a title screen into the menu system and play, with GameLogic, GameModel and
 * DemoManager doing the per-state work. Key and pointer callbacks only set bit flags, which the
 * tick reads and consumes through testKeyFlag, so input is acted on in the game thread. Menus are
 * ChoiceList objects built from the loaded string table; setMenu lays them out and builds their
 * touch regions, and handleMenuAction dispatches on labels compared by identity with table
 * entries. Settings and three save slots share one record store, and LicenseScreen's state is kept
 * in a second store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Extends FontRegistry, which holds the shared screen size, key codes, idle threshold, the
 * numbered commands of handleCommand and the superclass paint that runs after each frame. Nearly
 * all state here is static and is reached through instance, which the constructor sets.
 */
public class GameScreen extends FontRegistry implements Runnable, CommandListener {
	/**
	 * Appended to the text of the about page built in handleMenuAction.
	 */
	public static String versionTag = "$Name: TRANSG1_20081212-1359_J $";
	private boolean pendingHold;
	/**
	 * Set by updateState when the gap between two consecutive ticks exceeds the idle threshold,
	 * which happens when the loop has been stalled; run passes it to handleIdleTimeout on its next
	 * pass.
	 */
	public static boolean timedOut;
	/**
	 * run loops while this is true; stopRunning clears it, after which run issues command 1 and
	 * destroys the MIDlet.
	 */
	public static boolean running;
	/**
	 * While true, run neither updates nor repaints but keeps looping and sleeping.
	 */
	public static boolean paused;
	/**
	 * Time of the previous tick, refreshed on every updateState while idle detection is on, and
	 * reset by startLevel so the time spent loading a level does not read as idleness.
	 */
	public static long lastTickMillis;
	/**
	 * Value sent with command 5 when the wait-for-key screen (state 4) ends; -1 means there is
	 * nothing to resend.
	 */
	public static int currentMusic = -1;
	/**
	 * Both sound flags are written by saveSlotRecord(0) and read back by loadSlotRecord(0) as part
	 * of the settings record.
	 */
	public static boolean vibrateEnabled = true;
	public static boolean musicEnabled = true;
	public static Display display;
	public static GameMIDletTRANSG1 midlet;
	public static GameScreen instance;
	public static Random random = new Random();
	/**
	 * Advanced once per updateState; drawMenuBody uses it to blink one main menu label.
	 */
	public static int frameCounter;
	/**
	 * Millisecond time, cut to int, of the last brand image load; loadBrandImage moves to the next
	 * image 2000 ms after it.
	 */
	private int lastBrandMillis;
	/**
	 * Slices of one resource split into 12; drawSoftKeys draws indices 0, 1, 2 and 6, and menus
	 * draw index 3 above and index 2 below the list, so index 3 also sizes the arrow touch regions
	 * and the menu box height.
	 */
	public static Sprite[] softKeySprites;
	/**
	 * Pixel shifts added to the soft key x positions, read from application properties.
	 */
	public static int leftKeyOffset = 0;
	public static int rightKeyOffset = 0;
	/**
	 * Drives both updateState and paint: 0 setup, 2 title, 3 a one-frame loading screen, 4 wait
	 * for any key, 5 brand splash, 10 menus, 30 DemoManager's own screen, 40 the step after
	 * quitting a level, 100 play; -1 until run starts.
	 */
	public static int screenState = -1;
	/**
	 * Saved by hideNotify and restored by showNotify; also where state 4 returns when a key is
	 * pressed.
	 */
	public static int savedScreenState;
	/**
	 * Added to the height reported to sizeChanged.
	 */
	public static int canvasVariance = 0;
	/**
	 * When set, hideNotify and showNotify do nothing.
	 */
	public static boolean ignoreNotify = false;
	/**
	 * Enables checkCheatCode during play.
	 */
	public static boolean cheatsEnabled = false;
	/**
	 * False when the no-vibration property reads true; then buildSoundMenu adds no vibration entry
	 * and turning music on leaves vibrateEnabled untouched.
	 */
	public static boolean vibrationAllowed = true;
	/**
	 * When set, repaintScreen paints into offscreenImage and the canvas paint only copies it;
	 * offscreenReady is false while the buffer is being drawn or has just been recreated.
	 */
	public static boolean useOffscreen = false;
	public static Image offscreenImage;
	public static boolean offscreenReady;
	/**
	 * 0 when no WAP menu label property is set, 2 when the WAP type property is push, 1 otherwise;
	 * buildMenus sets it.
	 */
	public static int wapMenuType;
	public static String wapMenuLabel;
	public static String wapUrl;
	/**
	 * Lets the very first paint draw only a placeholder and return.
	 */
	private static boolean showLoadingText = true;
	/**
	 * True while a demo intro page is shown over a freshly loaded level; state 10 then waits for
	 * select or back before play starts.
	 */
	private static boolean introShown = false;
	/**
	 * Cleared the first time the demo intro is confirmed, when recordPlayCount is raised and
	 * saved; startLevel shows the intro only while it is set in demo mode.
	 */
	private static boolean firstRun = true;
	/**
	 * Number in the next brand image file name; loadBrandImage raises it after each attempt.
	 */
	public static int brandIndex;
	private static Sprite brandImage;
	/**
	 * Set when demo play time runs out; state 40 turns it into DemoManager action 3.
	 */
	public static boolean timeExpired = false;
	private static Sprite introBackground;
	private static Sprite introImage;
	private static Sprite scrollImage;
	private static Sprite titleText;
	private static Sprite scrollRightImage;
	private static Sprite scrollLeftImage;
	private static Sprite titleIcon;
	private static Sprite blinkSprite;
	/**
	 * Flipped on every title paint, so the blink sprite shows on alternate frames.
	 */
	private static boolean blinkState;
	/**
	 * Scroll position of the menu background strip in 16.16 fixed point; it only ever decreases or
	 * resets to 0, so it is never positive.
	 */
	private static int backgroundOffset = 0;
	/**
	 * Pixel width of the title prompt text, used to size its panel.
	 */
	private static int promptWidth = 0;
	private static int promptBlinkTimer;
	/**
	 * Sprite id for the title art; loadLanguage may switch it by language file prefix.
	 */
	private static int titleTextSpriteId = 65543;
	/**
	 * Swaps which physical soft key selects and which goes back, and on which side their hints are
	 * drawn.
	 */
	public static boolean softKeyReverse;
	private static int refreshAccumulator;
	private static long lastRefreshMillis = -1L;
	/**
	 * Font height of the current menu; rows are spaced itemHeight + 2 apart.
	 */
	private static int itemHeight;
	public static ChoiceList currentMenu;
	/**
	 * Pixel width of the chosen widest enabled label or of the title, whichever is larger;
	 * panelWidth adds the margins.
	 */
	private static int menuTextWidth;
	/**
	 * Menu for which the game scene under an overlay menu was last rendered; setting it to null
	 * forces a new render.
	 */
	public static ChoiceList lastDrawnMenu = GameScreen.currentMenu;
	public static ChoiceList mainMenu;
	public static ChoiceList soundMenu;
	public static ChoiceList exitMenu;
	public static ChoiceList soundPromptMenu;
	public static ChoiceList optionsMenu;
	public static ChoiceList wapMenu;
	public static ChoiceList itemsMenu;
	public static ChoiceList wapPushMenu;
	public static ChoiceList resetDataMenu;
	/**
	 * Two extra in-game menus; buildMenus sets the array to null, and every use checks for null
	 * first.
	 */
	public static ChoiceList[] extraMenus;
	public static ChoiceList gameModeMenu;
	public static ChoiceList stateMenu;
	public static ChoiceList playersMenu;
	public static ChoiceList confirmMenu;
	public static ChoiceList saveSlotMenu;
	public static ChoiceList confirmYesNoMenu;
	public static ChoiceList helpTopicsMenu;
	public static ChoiceList howToPlayMenu;
	public static ChoiceList controlsMenu;
	public static ChoiceList unitsMenu;
	public static ChoiceList terrainMenu;
	public static ChoiceList overwriteSlotMenu;
	public static ChoiceList mapMenu;
	public static ChoiceList optionMenu;
	public static ChoiceList restartLevelMenu;
	public static ChoiceList quitMenu;
	public static ChoiceList gameOverMenu;
	/**
	 * Rows that fit the menu window: at most 5 for text pages (kind 2) and 3 for lists.
	 */
	private static int visibleItemCount;
	/**
	 * Pixel height of those rows: visibleItemCount rows of font height + 2, minus the trailing
	 * 2-pixel gap.
	 */
	private static int menuHeight;
	/**
	 * Window bounds, end exclusive, counted among enabled items for lists or as line indices for
	 * text pages.
	 */
	public static int firstVisibleItem;
	public static int endVisibleItem;
	/**
	 * The same window translated to raw label indices, end exclusive; drawMenuBody iterates it and
	 * pointerPressed uses it to map a tapped row.
	 */
	public static int firstDrawnItem;
	public static int endDrawnItem;
	/**
	 * Index 0 is the arrow drawn at the left end of the full-screen selector bar.
	 */
	public static Sprite[] arrowSprites = new Sprite[2];
	/**
	 * Panel corners: 1 and 2 are made from 0 and 3 with transform 2; drawPanel places 0 at the
	 * top-left, 1 at the top-right, 3 at the bottom-left and 2 at the bottom-right.
	 */
	public static Sprite[] cornerSprites = new Sprite[4];
	/**
	 * Kept in the settings record together with recordPlayCount, which startLevel compares with
	 * DemoManager.playLimit.
	 */
	private static int launchCount;
	public static int recordPlayCount;
	/**
	 * Three save slots stored as records 2 to 4; slot i uses record i + 2 because record 1 holds
	 * the settings.
	 */
	private static GameProgress[] saveSlots = new GameProgress[3];
	/**
	 * Slot chosen in saveSlotMenu; currentSlot and saveCurrentSlot use it.
	 */
	public static int currentSlotIndex = 0;
	/**
	 * String table loaded by loadStringTable; menus hold these same objects, so labels are
	 * compared against entries with ==.
	 */
	public static String[] strings;
	/**
	 * heldKeys keeps flags until any key is released; pressedKeys keeps them until a test consumes
	 * them.
	 */
	private static int heldKeys;
	public static int pressedKeys;
	/**
	 * Menu box scale in 16.16 fixed point, 65536 being full size.
	 */
	public static int animationWidth;
	public static boolean animating = false;
	public static boolean menuKeyEnabled;
	public static Region touchedItem;
	private static int animationStep;
	/**
	 * Touch regions that pointerPressed hit-tests in order; regions flagged active are the soft
	 * keys, which survive clearTouchAreas.
	 */
	public static Vector touchAreas;
	/**
	 * Non-soft-key regions saved by snapshotTouchAreas for restoreTouchAreas.
	 */
	public static Region[] savedTouchAreas;
	/**
	 * Each row is a sequence of key flags as produced by keyPressed; the first entries differ, so
	 * a first key picks at most one row.
	 */
	public static final int[][] cheatCodes = { { 512, 8, 512, 1024, 4, 8, 8, 4096 }, { 2, 8, 2, 4, 4, 4096 },
			{ 1, 8, 8, 2, 1024, 4096 }, { 1024, 2, 1, 2, 1024, 4096 } };
	/**
	 * Row of cheatCodes being matched, or -1 while none is; cheatIndex is the next position
	 * expected.
	 */
	public static int cheatStage = -1;
	public static int cheatIndex;
	/**
	 * Flag of the most recent press, set back to -1 once checkCheatCode has looked at it.
	 */
	public static int lastKeyPressed;
	/**
	 * Switches keyPressed to mapKeyCodeAlternate so digit keys can type a phone number.
	 */
	public static boolean textEntryMode = false;
	private static int returnAction;

	/**
	 * Records the canvas size, publishes this canvas through the static fields, makes it current
	 * and starts the game thread; the thread is started last so run finds midlet, instance and
	 * display already set.
	 */
	public GameScreen(GameMIDletTRANSG1 gameMidlet) {
		FontRegistry.screenWidth = getWidth();
		FontRegistry.screenHeight = getHeight();
		GameScreen.midlet = gameMidlet;
		GameScreen.instance = this;
		GameScreen.display = Display.getDisplay(gameMidlet);
		GameScreen.display.setCurrent(this);
		new Thread(this).start();
	}

	/**
	 * Game loop: each pass handles a pending idle timeout, then updates and repaints unless
	 * paused, then sleeps so a pass takes at least 60 ms. An exception ends only the current pass.
	 */
	public final void run() {
		GameScreen.running = true;
		GameScreen.screenState = 0;
		while (GameScreen.running) {
			final long startMillis = System.currentTimeMillis();
			try {
				if (GameScreen.timedOut) {
					handleIdleTimeout();
				}
				if (!GameScreen.paused) {
					updateState();
					repaintScreen();
				}
				final long elapsed;
				// Example: if update and paint take 25 ms, the thread sleeps 35 ms; a pass slower
				// than 60 ms does not sleep at all, and the frame logic still advances by a fixed
				// 60 ms.
				if ((elapsed = System.currentTimeMillis() - startMillis) < 60L) {
					Thread.sleep(60L - elapsed);
				}
			} catch (Exception ex) {
			}
		}
		// Reached only after stopRunning; command 1 is issued and the MIDlet is destroyed from
		// this thread.
		FontRegistry.handleCommand(1);
		GameScreen.midlet.destroyApp(true);
		GameScreen.midlet.notifyDestroyed();
	}

	/**
	 * Advances one 60 ms frame: idle detection, the menu grow animation, then the work for the
	 * current screenState, and finally the frame counter. Any exception skips the rest of the
	 * frame, counter included.
	 */
	private void updateState() {
		try {
			// Idle detection is on only when a positive threshold is configured. States 3 and 4
			// never count as idle, and timedOut stays latched until handleIdleTimeout clears it.
			if (FontRegistry.idleThreshold > 0) {
				final long nowMillis = System.currentTimeMillis();
				if (!GameScreen.timedOut && GameScreen.screenState != 3 && GameScreen.screenState != 4) {
					GameScreen.timedOut = (nowMillis - GameScreen.lastTickMillis > FontRegistry.idleThreshold);
				}
				GameScreen.lastTickMillis = nowMillis;
			}
			if (this.pendingHold) {
				this.pendingHold = (FontRegistry.handleCommand(4) == 0);
			}
			// While the menu box grows, handleFire ignores input; stepAnimation clears keys when
			// it completes, so presses made during the growth are dropped.
			if (GameScreen.animating) {
				stepAnimation(60);
			}
			switch (GameScreen.screenState) {
			// Runs once: initGame ends by opening the sound prompt menu, and setMenu moves
			// screenState to 10.
			case 0: {
				initGame();
				break;
			}
			case 2: {
				updateTitleScreen(60);
				break;
			}
			case 4: {
				// Forces the overlay menu to render the game scene again the next time state 10 is
				// painted.
				GameScreen.lastDrawnMenu = null;
				if (consumeAnyKey()) {
					GameScreen.screenState = GameScreen.savedScreenState;
					// On leaving the interrupt screen, command 5 is resent with currentMusic,
					// but only in play state or the items menu while WAP and music are on.
					if (WapLauncher.enabled && GameScreen.currentMusic != -1 && GameScreen.musicEnabled && (GameScreen.screenState == 100 || GameScreen.currentMenu == GameScreen.itemsMenu)) {
						FontRegistry.handleCommand(5, GameScreen.currentMusic);
					}
				}
				break;
			}
			// Brand splash: loadBrandImage shows the next image every 2 seconds and moves on to
			// the title screen when images run out.
			case 5: {
				loadBrandImage(false);
				break;
			}
			case 10: {
				// The two demo screens are recognised by the identity of the menu title,
				// strings[67] and strings[68].
				final boolean entryPrompt = DemoManager.isDemoEnabled() && GameScreen.currentMenu.items != null && GameScreen.currentMenu.items[0] == GameScreen.strings[67];
				final boolean offerPrompt = DemoManager.isDemoEnabled() && GameScreen.currentMenu.items != null && GameScreen.currentMenu.items[0] == GameScreen.strings[68];
				// Full-screen menus scroll their background instead of updating the level; behind
				// other menus the level keeps running unless a demo intro or demo screen is up.
				if (isFullScreenMenu()) {
					updateBackground(60);
				} else if (GameLogic.ready && !GameScreen.introShown && !entryPrompt && !offerPrompt) {
					GameLogic.handleKey(60);
				}
				// Ordinary menu input runs whenever GameLogic is not in state 6 and no demo intro
				// or demo screen is showing; in state 6 without those screens, no menu input is
				// read here.
				if (GameLogic.state != 6 && !GameScreen.introShown && !entryPrompt && !offerPrompt) {
					handleFire();
				} else if (GameScreen.introShown) {
					// Intro page: up and down scroll it, select or fire starts play, back returns
					// to the main menu.
					if (moveSelection((byte) 0)) {
						computeVisibleItems();
						updateMenuSelection();
					}
					if (testKeyFlag(16) || testKeyFlag(64)) {
						GameScreen.introShown = false;
						GameScreen.screenState = 100;
						// The first confirmed intro counts a play and saves the settings record,
						// where recordPlayCount is kept.
						if (GameScreen.firstRun) {
							++GameScreen.recordPlayCount;
							GameScreen.firstRun = false;
							saveSlotRecord(0);
						}
						refreshScreen();
					} else if (testKeyFlag(128)) {
						setMenu(GameScreen.mainMenu);
						GameScreen.introShown = false;
					}
				} else if (offerPrompt || entryPrompt) {
					// Digits are read before moveSelection, so keys 2 and 8, which map to the up
					// and down flags, become digits and are consumed by testKeyFlag before
					// moveSelection can see them.
					if (DemoManager.action == 8 && parseNumberInput()) {
						DemoManager.setAction(8);
					}
					if (moveSelection((byte) 0)) {
						computeVisibleItems();
						updateMenuSelection();
					}
					if (testKeyFlag(16) || testKeyFlag(64)) {
						if (GameMIDletTRANSG1.mrcEnabled) {
							boolean callSucceeded;
							// The demo flow is a small state machine. Actions 3, 4 and 5 remember
							// where they came from (returnAction) before moving to 7. Action 7 picks
							// push or number entry, and 8 submits exactly 10 digits, giving 10 on
							// success, 11 on failure and 9 on a wrong length.
							if (DemoManager.action == 3 || DemoManager.action == 5 || DemoManager.action == 4) {
								GameScreen.returnAction = DemoManager.action;
								DemoManager.setAction(7);
							} else if (DemoManager.action == 7) {
								// mrcCarrier records whether the selected label is the subscribe
								// text, compared by identity.
								if (GameScreen.currentMenu.labels[GameScreen.currentMenu.selected] == DemoManager.apSubscribeText) {
									DemoManager.mrcCarrier = true;
								} else {
									DemoManager.mrcCarrier = false;
								}
								final String wapType;
								// With the push WAP type the URL is built with an empty number and
								// opened at once; other types go to number entry.
								if ((wapType = getAppProperty2("Glu-Wap-Type")) != null && wapType.equals("push")) {
									DemoManager.demoUrl = DemoManager.buildUrl("");
									try {
										WapLauncher.launch(DemoManager.demoUrl);
										stopRunning();
									} catch (Exception ex2) {
									}
								} else {
									GameScreen.textEntryMode = true;
									DemoManager.setAction(8);
								}
							} else if (DemoManager.action == 8) {
								GameScreen.textEntryMode = false;
								if (DemoManager.phoneNumber.length() == 10) {
									if (callSucceeded = DemoManager.callUrl(DemoManager.buildUrl(DemoManager.phoneNumber))) {
										DemoManager.setAction(10);
									} else {
										DemoManager.setAction(11);
									}
								} else {
									DemoManager.setAction(9);
								}
							} else if (DemoManager.action == 10 || DemoManager.action == 11) {
								// Actions 10 and 11 show the result; confirming there ends the
								// application.
								stopRunning();
							}
						} else {
							// Without the MIDlet class's mrcEnabled flag, confirming on either
							// demo screen opens demoUrl and stops the game; if launching throws,
							// the game keeps running.
							try {
								WapLauncher.launch(DemoManager.demoUrl);
								stopRunning();
							} catch (Exception ex3) {
							}
						}
					} else if (testKeyFlag(128)) {
						// Back ends the application from actions 6 and 3, returns to the main menu
						// from 4 and 5, and steps back one stage in the number entry flow.
						if (DemoManager.action == 6 || DemoManager.action == 3) {
							stopRunning();
						} else if (DemoManager.action == 4 || DemoManager.action == 5) {
							setMenu(GameScreen.mainMenu);
						} else if (DemoManager.action == 7) {
							// Back from step 7 returns to the action saved in returnAction when step
							// 7 was entered.
							DemoManager.setAction(GameScreen.returnAction);
						} else if (DemoManager.action == 8) {
							GameScreen.textEntryMode = false;
							DemoManager.setAction(7);
						} else if (DemoManager.action == 9) {
							// Back from the wrong-length message (action 9) reopens number entry
							// with the digits kept.
							GameScreen.textEntryMode = true;
							DemoManager.setAction(8);
						}
					}
				}
				break;
			}
			case 30: {
				DemoManager.update();
				break;
			}
			case 40: {
				// State 40 lasts one frame: it starts DemoManager action 3 when demo time ran out,
				// otherwise returns to state 10, where quitMenu has already opened the main menu.
				if (DemoManager.isDemoEnabled() && GameScreen.timeExpired) {
					DemoManager.setAction(3);
					GameScreen.timeExpired = false;
					break;
				}
				GameScreen.screenState = 10;
				break;
			}
			case 100: {
				if (DemoManager.isDemoEnabled() && DemoManager.timeLimited) {
					// Demo time is charged 60 ms per frame only outside the listed GameLogic
					// states and GameModel phases and sub-phases.
					if (GameLogic.state != 4 && GameLogic.state != 6 && GameModel.phase != 7 && GameScreen.screenState != 40 && GameModel.subPhase != 2 && GameModel.subPhase != 1 && GameModel.subPhase != 4 && GameModel.subPhase != 5 && GameModel.subPhase != 3) {
						DemoManager.timeLimit -= 60;
					}
					// When the time is up, play pauses as on an idle, and state 40 shows the upsell.
					if (DemoManager.timeLimit < 0) {
						GameScreen.timeExpired = true;
						clearKeys();
						GameLogic.onIdle();
						break;
					}
				}
				// checkCheatCode reads lastKeyPressed rather than the pressed flags, so the game
				// still receives each key, except the last key of a completed sequence, which it
				// clears.
				if (GameScreen.cheatsEnabled) {
					checkCheatCode();
				}
				GameLogic.handleKey(60);
				break;
			}
			}
			++GameScreen.frameCounter;
		} catch (Exception e) {
		}
	}

	/**
	 * Draws the frame for screenState. Three early exits come first and skip the superclass paint:
	 * the double-buffer copy, the very first placeholder frame, and the loading frame while a
	 * level is built.
	 */
	public final void paint(final Graphics graphics) {
		final Graphics canvasGraphics = graphics;
		if (GameScreen.useOffscreen && GameScreen.offscreenReady) {
			clearScreen(canvasGraphics, 0);
			// When offscreenReady is set, repaintScreen has already drawn the whole frame into the
			// buffer, so only the copy remains; anchor 20 is Graphics.TOP | LEFT, placing it at
			// the origin.
			canvasGraphics.drawImage(GameScreen.offscreenImage, 0, 0, 20);
			return;
		}
		if (GameScreen.showLoadingText) {
			clearScreen(canvasGraphics, 0);
			final String text = "...";
			BitmapFontCache.drawString(1, canvasGraphics, text, (FontRegistry.screenWidth >> 1) - (BitmapFontCache.stringWidth2(1, text) >> 1), FontRegistry.screenHeight >> 1, 20);
			GameScreen.showLoadingText = false;
			return;
		}
		if (Sprite.levelLoading) {
			clearScreen(canvasGraphics, 0);
			// strings can still be null before the language loads, so a placeholder is drawn then.
			final String text2 = (GameScreen.strings == null) ? "..." : GameScreen.strings[94];
			BitmapFontCache.drawString(1, canvasGraphics, text2, (FontRegistry.screenWidth >> 1) - (BitmapFontCache.stringWidth2(1, text2) >> 1), FontRegistry.screenHeight >> 1, 20);
			return;
		}
		try {
			switch (GameScreen.screenState) {
			case 2: {
				drawTitleScreen(canvasGraphics);
				break;
			}
			// State 3 is set only for the length of refreshScreen, so it shows the loading text
			// for one synchronous repaint; state 40 shows the same for its single frame.
			case 3:
			case 40: {
				clearScreen(canvasGraphics, 0);
				final String text2 = (GameScreen.strings == null) ? "..." : GameScreen.strings[94];
				BitmapFontCache.drawString(1, canvasGraphics, text2, (FontRegistry.screenWidth >> 1) - (BitmapFontCache.stringWidth2(1, text2) >> 1), FontRegistry.screenHeight >> 1, 20);
				break;
			}
			case 4: {
				clearScreen(canvasGraphics, 0);
				// strings[400] is the same prompt the title screen blinks.
				BitmapFontCache.drawString(1, canvasGraphics, GameScreen.strings[400], FontRegistry.screenWidth >> 1, FontRegistry.screenHeight - BitmapFontCache.heights[1] >> 1, 17);
				break;
			}
			case 5: {
				drawBrand(canvasGraphics);
				break;
			}
			case 10: {
				final boolean overlayMenu = isOverlayMenu();
				final boolean fullScreenMenu = isFullScreenMenu();
				if (overlayMenu) {
					// The game scene behind an overlay menu is rendered only when the menu
					// changes; after that only the menu is drawn over it each frame.
					if (GameScreen.lastDrawnMenu != GameScreen.currentMenu) {
						GameScreen.lastDrawnMenu = GameScreen.currentMenu;
						GameLogic.render(canvasGraphics);
					}
					if (GameLogic.state != 6) {
						// clear is always false here, because overlayMenu is true in this branch.
						drawMenu(canvasGraphics, !overlayMenu && !fullScreenMenu);
					}
				} else if (fullScreenMenu) {
					drawScrollScreen(canvasGraphics);
					// These full-screen menus show their title under the scroll strip at y 192;
					// the players menu always shows strings[39], whatever its items hold.
					if (GameScreen.currentMenu == GameScreen.exitMenu || GameScreen.currentMenu == GameScreen.saveSlotMenu || GameScreen.currentMenu == GameScreen.optionMenu || GameScreen.currentMenu == GameScreen.playersMenu || GameScreen.currentMenu == GameScreen.overwriteSlotMenu) {
						String s = GameScreen.currentMenu.items[0];
						if (GameScreen.currentMenu == GameScreen.playersMenu) {
							s = GameScreen.strings[39];
						}
						BitmapFontCache.drawString(0, canvasGraphics, s, FontRegistry.screenWidth >> 1, 192, 33);
					}
					// Rows without a box, aligned to the top and without a title, drawn over the
					// scroll strip.
					drawMenuBody(canvasGraphics, !overlayMenu && !fullScreenMenu, false, true, false);
				} else {
					drawMenu(canvasGraphics, !overlayMenu && !fullScreenMenu);
					// Text pages drawn here also get the logo and title art at the top.
					if (isScrollMenu()) {
						GameScreen.titleIcon.drawFrame(canvasGraphics, FontRegistry.screenWidth >> 1, 12, 17);
						GameScreen.titleText.draw(canvasGraphics, 60, 66);
					}
				}
				// In GameLogic state 6 the overlay menu is not drawn, and only the select-side
				// hint (mode 2) appears.
				if (GameLogic.state == 6) {
					drawSoftKeys(canvasGraphics, 2);
				}
				break;
			}
			case 30: {
				if (DemoManager.isDemoEnabled()) {
					DemoManager.paint(canvasGraphics);
				}
				break;
			}
			case 100: {
				GameLogic.render(canvasGraphics);
				break;
			}
			}
		} catch (Exception e) {
		}
		// The superclass paint runs last on every normal path, over whatever the state drew.
		super.paint(canvasGraphics);
	}

	/**
	 * Keeps the logical size in step with the canvas, adding canvasVariance to the height. A new
	 * double buffer is made and marked not ready so paint does not copy an undrawn image.
	 */
	public final void sizeChanged(final int width, final int height) {
		FontRegistry.screenWidth = width;
		FontRegistry.screenHeight = height + GameScreen.canvasVariance;
		if (GameScreen.useOffscreen) {
			GameScreen.offscreenImage = Image.createImage(FontRegistry.screenWidth, FontRegistry.screenHeight);
			GameScreen.offscreenImage.getGraphics();
			GameScreen.offscreenReady = false;
		}
	}

	/**
	 * Reads optional application properties through getAppProperty2; an absent property keeps its
	 * default, numbers go through Integer.parseInt, and flags are true only for the text true in
	 * any letter case.
	 */
	private static void readAppProperties() {
		final String s;
		if ((s = getAppProperty2("Glu-Canvas-Variance")) != null) {
			GameScreen.canvasVariance = Integer.parseInt(s);
		}
		final String s2;
		if ((s2 = getAppProperty2("Glu-Idle-Threshold")) != null) {
			FontRegistry.idleThreshold = Integer.parseInt(s2);
		}
		final String s3;
		if ((s3 = getAppProperty2("Glu-Ignore-Notify")) != null) {
			GameScreen.ignoreNotify = s3.toLowerCase().equals("true");
		}
		final String s4;
		if ((s4 = getAppProperty2("Glu-Cheats-Enable")) != null) {
			GameScreen.cheatsEnabled = s4.toLowerCase().equals("true");
		}
		final String s5;
		if ((s5 = getAppProperty2("Glu-Left-Key-Code")) != null) {
			FontRegistry.leftKeyCode = Integer.parseInt(s5);
		}
		final String s6;
		if ((s6 = getAppProperty2("Glu-Right-Key-Code")) != null) {
			FontRegistry.rightKeyCode = Integer.parseInt(s6);
		}
		final String s7;
		if ((s7 = getAppProperty2("Glu-Back-Key-Code")) != null) {
			FontRegistry.backKeyCode = Integer.parseInt(s7);
		}
		final String s8;
		if ((s8 = getAppProperty2("Glu-Right-Key-Offset")) != null) {
			GameScreen.rightKeyOffset = Integer.parseInt(s8);
		}
		final String s9;
		if ((s9 = getAppProperty2("Glu-Left-Key-Offset")) != null) {
			GameScreen.leftKeyOffset = Integer.parseInt(s9);
		}
		final String s10;
		if ((s10 = getAppProperty2("Glu-No-Vibration")) != null) {
			// The "No-Vibration" property also sets the default for vibrateEnabled.
			GameScreen.vibrationAllowed = !s10.toLowerCase().equals("true");
			GameScreen.vibrateEnabled = GameScreen.vibrationAllowed;
		}
		final String s11;
		if ((s11 = getAppProperty2("Glu-Use-Double-Buffer")) != null) {
			GameScreen.useOffscreen = s11.toLowerCase().equals("true");
		}
		// The buffer is created here because useOffscreen is known only after the property above;
		// it uses the size recorded by the constructor, without canvasVariance until sizeChanged
		// runs.
		if (GameScreen.useOffscreen) {
			GameScreen.offscreenImage = Image.createImage(FontRegistry.screenWidth, FontRegistry.screenHeight);
			GameScreen.offscreenImage.getGraphics();
			GameScreen.offscreenReady = false;
		}
		final String s12;
		if ((s12 = getAppProperty2("Glu-Softkey-Reverse")) != null) {
			GameScreen.softKeyReverse = s12.toLowerCase().equals("true");
		}
	}

	/**
	 * Saves the state for showNotify and pauses the MIDlet when the canvas is hidden, unless the
	 * ignore-notify property turned this off.
	 */
	public final void hideNotify() {
		if (!GameScreen.ignoreNotify) {
			GameScreen.savedScreenState = GameScreen.screenState;
			GameScreen.midlet.pauseApp();
		}
	}

	/**
	 * Restores the state hideNotify saved; if it runs before any hideNotify, savedScreenState is
	 * still 0, which is the setup state.
	 */
	public final void showNotify() {
		if (!GameScreen.ignoreNotify) {
			GameScreen.midlet.pauseApp();
			GameScreen.midlet.startApp();
			GameScreen.screenState = GameScreen.savedScreenState;
		}
	}

	/**
	 * Order matters. Properties and metrics first, then sprites, then the language (which builds
	 * the menus), then the sound prompt menu, and last the save slots, which fill menus built in
	 * buildMenus.
	 */
	private void initGame() {
		readAppProperties();
		BitmapFontCache.initMetrics();
		// The soft key sheet is cut into 12 sprites whose indices drawSoftKeys, layoutMenu and
		// drawMenuBody use.
		GameScreen.softKeySprites = new Sprite(PakResources.loadResourceById(65555)).split(12);
		// A failure here leaves the remaining corner and arrow sprites of this block null.
		try {
			GameScreen.cornerSprites[0] = new Sprite(65536);
			GameScreen.cornerSprites[3] = new Sprite(65537);
			GameScreen.cornerSprites[1] = new Sprite(GameScreen.cornerSprites[0], 2);
			GameScreen.cornerSprites[2] = new Sprite(GameScreen.cornerSprites[3], 2);
			GameScreen.arrowSprites[0] = new Sprite(65541);
			GameScreen.arrowSprites[1] = new Sprite(65542);
		} catch (Exception ex) {
		}
		PixelBuffer.init(FontRegistry.screenWidth, 1, -12517238);
		LevelScene3D.initRenderer();
		FontRegistry.handleCommand(0);
		DemoManager.setAction(1);
		++GameScreen.launchCount;
		// With this file name none of loadLanguage's prefixes match, so the default title art id
		// is kept.
		loadLanguage("lang.dat");
		openSoundPromptMenu();
		initSaveSlots();
	}

	/**
	 * Loads scripts, fills the three slots from records 2 to 4, makes sure records 1 to 4 exist,
	 * then reads the settings record and builds the level and map menus whose labels come from the
	 * scripts.
	 */
	private static void initSaveSlots() {
		GameLogic.loadScripts();
		// allEmpty drops to 0 as soon as one slot has enabled false, and stateMenu's first entry
		// is enabled only in that case.
		int allEmpty = 1;
		for (int i = 0; i < GameScreen.saveSlots.length; ++i) {
			GameScreen.saveSlots[i] = new GameProgress();
			// loadSlotRecord reads a record only if the store has it, so on a first run these
			// slots keep GameProgress defaults.
			loadSlotRecord(i + 1);
			if (allEmpty != 0 && !GameScreen.saveSlots[i].enabled) {
				allEmpty = 0;
			}
		}
		// Missing records are created from the current values in index order, so a fresh store
		// gets ids 1 to 4 in the layout loadSlotRecord reads.
		openRecordStores();
		// The settings record is read last, once it is sure to exist; it overwrites launchCount,
		// recordPlayCount and both sound flags.
		loadSlotRecord(0);
		GameScreen.stateMenu.enabled[0] = (allEmpty == 0);
		final int levelTotal;
		// Level entries cover whichever of the two script key counts is larger; setMenu later
		// enables and relabels those that exist for the chosen mode. Example: counts of 8 for the
		// first mode and 5 for the second give 8 entries, of which the second mode enables at most
		// 5.
		final String[] levelLabels = new String[levelTotal = Math.max(GameLogic.getKeyCountA(), GameLogic.getKeyCountB())];
		for (int j = 0; j < levelTotal; ++j) {
			levelLabels[j] = new StringBuffer().append(GameScreen.strings[42]).append(j + 1).toString();
		}
		GameScreen.gameModeMenu = new ChoiceList(new String[] { GameScreen.strings[29] }, levelLabels, 1);
		final byte labelCount;
		final String[] labels = new String[labelCount = GameLogic.getKeyCountC()];
		for (int k = 0; k < labelCount; ++k) {
			labels[k] = GameLogic.scripts[2][k];
		}
		GameScreen.mapMenu = new ChoiceList(new String[] { GameScreen.strings[44] }, labels, 1);
	}

	/**
	 * levelLoading makes paint show only the loading text while sprites are released and the level
	 * is built, and it is cleared at the end.
	 */
	private static void startLevel(final int stage, final int level, final boolean flagA, final boolean flagB, final boolean flagC) {
		Sprite.levelLoading = true;
		// releaseTitleSprites also runs the garbage collector before the level is built.
		releaseTitleSprites();
		clearTouchAreas();
		// This synchronous repaint shows the loading text, since paint checks levelLoading before
		// the state.
		refreshScreen();
		FontRegistry.handleCommand(1);
		GameLogic.init(stage, level, flagA, flagB, flagC);
		GameScreen.introShown = false;
		// In demo mode before the first confirmed play, the loaded level opens behind either the
		// play-limit screen (action 5) or the intro (action 2) instead of starting play.
		if (DemoManager.isDemoEnabled() && GameScreen.firstRun) {
			if (DemoManager.playLimit > 0 && GameScreen.recordPlayCount >= DemoManager.playLimit) {
				DemoManager.setAction(5);
			} else {
				DemoManager.setAction(2);
				GameScreen.introShown = true;
			}
		} else {
			GameScreen.screenState = 100;
			// Resetting the tick time keeps the load duration from counting as idleness on the
			// first play frame.
			GameScreen.lastTickMillis = System.currentTimeMillis();
		}
		Sprite.levelLoading = false;
	}

	/**
	 * Starts the brand splash at image 0, loaded at once, with the soft key regions as the only
	 * touch regions.
	 */
	private void startBrandSplash() {
		GameScreen.brandIndex = 0;
		GameScreen.clearKeys();
		clearTouchAreas();
		addSoftKeyAreas();
		GameScreen.screenState = 5;
		this.loadBrandImage(true);
	}

	private static void clearBrandState() {
		GameScreen.clearKeys();
		clearTouchAreas();
		GameScreen.brandImage = null;
	}

	/**
	 * Called every frame in state 5 and once, forced, on entry. The select key skips ahead;
	 * otherwise every 2000 ms the next brandN.png is loaded, and a missing or failing file ends
	 * the splash and starts the title. Example: with brand0 and brand1 present, the title appears
	 * about 4 seconds after entry, when brand2 is not found.
	 */
	private void loadBrandImage(final boolean forced) {
		int fallback = 0;
		if (!forced && testKeyFlag(64)) {
			fallback = 1;
		} else if ((int) System.currentTimeMillis() - this.lastBrandMillis > 2000 || forced) {
			try {
				GameScreen.brandImage = null;
				final byte[] brandBytes;
				if ((brandBytes = PakResources.loadFile(new StringBuffer().append("brand").append(GameScreen.brandIndex).append(".png").toString())) != null) {
					GameScreen.brandImage = new Sprite(brandBytes);
				}
				if (GameScreen.brandImage == null) {
					fallback = 1;
				}
				++GameScreen.brandIndex;
				this.lastBrandMillis = (int) System.currentTimeMillis();
			} catch (Exception ex) {
				fallback = 1;
			}
		}
		if (fallback != 0) {
			clearBrandState();
			startGame();
		}
	}

	/**
	 * Centres the current brand image on black and draws the hint for mode 8.
	 */
	private static void drawBrand(final Graphics graphics) {
		clearScreen(graphics, 0);
		if (GameScreen.brandImage != null) {
			GameScreen.brandImage.draw(graphics, FontRegistry.screenWidth - GameScreen.brandImage.width >> 1, FontRegistry.screenHeight - GameScreen.brandImage.height >> 1);
		}
		drawSoftKeys(graphics, 8);
	}

	/**
	 * Fills both the logical screen, which may include canvasVariance, and the canvas's own size,
	 * so neither leaves stale pixels.
	 */
	public static void clearScreen(final Graphics graphics, final int color) {
		graphics.setColor(color);
		graphics.fillRect(0, 0, FontRegistry.screenWidth, FontRegistry.screenHeight);
		graphics.fillRect(0, 0, GameScreen.instance.getWidth(), GameScreen.instance.getHeight());
	}

	/**
	 * Opens the sound prompt with its second entry preselected; setMenu moves screenState to 10.
	 */
	private static void openSoundPromptMenu() {
		GameScreen.soundPromptMenu.selected = 1;
		setMenu(GameScreen.soundPromptMenu);
	}

	/**
	 * Enters the title screen: sends command 5 with 0 when music is on, loads the title art, picks
	 * one of three title images with randomInt(3), and adds a full-screen touch region carrying
	 * code 53, which mapKeyCode turns into the fire flag.
	 */
	private static void startGame() {
		if (GameScreen.musicEnabled) {
			FontRegistry.handleCommand(5, 0);
		}
		GameScreen.clearKeys();
		GameScreen.screenState = 2;
		GameScreen.introBackground = new Sprite(65557);
		GameScreen.promptWidth = BitmapFontCache.stringWidth2(0, GameScreen.strings[400]);
		GameScreen.promptBlinkTimer = 0;
		GameScreen.introImage = new Sprite(ResourceTable.titleImages[randomInt(3)]);
		GameScreen.titleIcon = new Sprite(65540);
		GameScreen.titleText = new Sprite(GameScreen.titleTextSpriteId);
		GameScreen.blinkSprite = new Sprite(65539);
		addFullScreenArea();
	}

	/**
	 * Loads what menu screens draw: logo and title art only if they were released, plus the scroll
	 * strip and its two end pieces, and restarts the scroll.
	 */
	public static void loadMenuSprites() {
		if (GameScreen.titleIcon == null) {
			GameScreen.titleIcon = new Sprite(65540);
		}
		if (GameScreen.titleText == null) {
			GameScreen.titleText = new Sprite(GameScreen.titleTextSpriteId);
		}
		GameScreen.scrollImage = new Sprite(65553);
		GameScreen.scrollLeftImage = new Sprite(65547);
		GameScreen.scrollRightImage = new Sprite(new Sprite(65551), 2);
		GameScreen.backgroundOffset = 0;
	}

	/**
	 * Any key ends the title: title images are released, menu art loaded and the main menu opened.
	 */
	private static void updateTitleScreen(final int elapsed) {
		if (GameScreen.consumeAnyKey()) {
			releaseSprites();
			loadMenuSprites();
			setMenu(GameScreen.mainMenu);
			return;
		}
		// promptBlinkTimer cycles on each 60 ms frame. Past 1050 it drops by 1400, so it runs from
		// -350 up to 1050. The prompt is drawn only while it is below 700, which makes it blink.
		if ((GameScreen.promptBlinkTimer += elapsed) > 1050) {
			GameScreen.promptBlinkTimer -= 1400;
		}
	}

	/**
	 * Moves the strip left by elapsed × 250 in 16.16 units: for 60 ms that is 15000, about 0.23
	 * pixel per frame. Once it has moved a whole image width it jumps back to 0, which
	 * drawScrollScreen hides by drawing a second copy.
	 */
	private static void updateBackground(final int elapsed) {
		if (GameScreen.scrollImage == null) {
			return;
		}
		final short imageWidth = GameScreen.scrollImage.width;
		final int step = fixedPointMultiply(elapsed << 16, 250);
		if ((GameScreen.backgroundOffset -= step) < -(imageWidth << 16)) {
			GameScreen.backgroundOffset = 0;
		}
	}

	/**
	 * Title frame: background image, bottom art, blinking sprite, logo and title art, the prompt
	 * panel and soft key hints.
	 */
	private static void drawTitleScreen(final Graphics graphics) {
		clearScreen(graphics, 0);
		GameScreen.introImage.draw(graphics, 0, 0);
		GameScreen.introBackground.drawFrame(graphics, 0, FontRegistry.screenHeight, 36);
		if (GameScreen.blinkState) {
			GameScreen.blinkSprite.draw(graphics, 70, 127);
		}
		GameScreen.blinkState = !GameScreen.blinkState;
		GameScreen.titleIcon.draw(graphics, 12, 11);
		GameScreen.titleText.draw(graphics, 60, 65);
		// Prompt panel: text width plus 38, capped at the screen width; height is font height plus
		// 14, and its bottom sits 15 pixels above the screen bottom. Example: screen height 320
		// and font height 12 give a panel from y 279 to 305, with the text centred at y 290.
		final int titleMin = Math.min(FontRegistry.screenWidth, GameScreen.promptWidth + 8 + 30);
		final int rowHeight = BitmapFontCache.heights[0] + 6 + 8;
		final int boxX = FontRegistry.screenWidth - titleMin >> 1;
		final int boxY = FontRegistry.screenHeight - 15;
		final int boxBottom = boxY - rowHeight;
		final int textY = boxBottom + (rowHeight >> 1) - 2;
		// boxBottom is the panel's top edge, passed to drawPanel as its y.
		drawPanel(graphics, boxX, boxBottom, titleMin, rowHeight, null, 0);
		if (GameScreen.promptBlinkTimer < 700) {
			BitmapFontCache.drawString(0, graphics, GameScreen.strings[400], FontRegistry.screenWidth >> 1, textY, 3);
		}
		drawSoftKeys(graphics, 0);
	}

	/**
	 * Black background, then the strip at y 91, with a second copy whenever the first ends before
	 * the right edge, lines along its top and bottom, end pieces at both lower corners, and the
	 * logo.
	 */
	private static void drawScrollScreen(final Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, FontRegistry.screenWidth, FontRegistry.screenHeight);
		if (GameScreen.scrollImage == null) {
			return;
		}
		final int scrollX = GameScreen.backgroundOffset >> 16;
		final short imageWidth = GameScreen.scrollImage.width;
		final short imageHeight = GameScreen.scrollImage.height;
		GameScreen.scrollImage.drawFrame(graphics, scrollX, 91, 20);
		if (scrollX + imageWidth < FontRegistry.screenWidth) {
			GameScreen.scrollImage.drawFrame(graphics, scrollX + imageWidth, 91, 20);
		}
		final int lineY = 91 + imageHeight;
		graphics.setColor(5064269);
		graphics.fillRect(0, 91, FontRegistry.screenWidth, 1);
		graphics.fillRect(0, lineY, FontRegistry.screenWidth, 1);
		if (GameScreen.scrollLeftImage != null && GameScreen.scrollRightImage != null) {
			GameScreen.scrollLeftImage.drawFrame(graphics, 0, lineY, 36);
			GameScreen.scrollRightImage.drawFrame(graphics, FontRegistry.screenWidth, lineY, 40);
		}
		GameScreen.titleIcon.drawFrame(graphics, FontRegistry.screenWidth >> 1, 12, 17);
		GameScreen.titleText.draw(graphics, 60, 66);
	}

	/**
	 * Drops the title screen's images and asks for garbage collection, then clears non-soft-key
	 * touch regions and all keys.
	 */
	private static void releaseSprites() {
		GameScreen.introBackground = null;
		GameScreen.introImage = null;
		System.gc();
		clearTouchAreas();
		GameScreen.clearKeys();
	}

	private static void releaseTitleSprites() {
		GameScreen.titleIcon = null;
		GameScreen.titleText = null;
		GameScreen.scrollImage = null;
		GameScreen.scrollRightImage = null;
		GameScreen.scrollLeftImage = null;
		System.gc();
	}

	/**
	 * Loads a string table and fonts, then rebuilds every menu from it; menus must be rebuilt
	 * whenever strings change, because labels are compared to table entries by identity.
	 */
	private void loadLanguage(String fileName) {
		if (fileName.startsWith("fr")) {
			GameScreen.titleTextSpriteId = 65545;
		} else if (fileName.startsWith("es")) {
			GameScreen.titleTextSpriteId = 65544;
		} else if (fileName.startsWith("it")) {
			GameScreen.titleTextSpriteId = 65546;
		}
		// Paints one loading frame before the slower loading starts.
		refreshScreen();
		if (!fileName.endsWith(".dat")) {
			fileName = new StringBuffer().append(fileName).append(".dat").toString();
		}
		loadStringTable(new StringBuffer().append("/").append(fileName).toString());
		try {
			FontRegistry.handleCommand(1, "1");
		} catch (Exception ex) {
		}
		// Fonts are loaded only when FontRegistry reports fontsLoaded.
		if (FontRegistry.fontsLoaded) {
			BitmapFontCache.loadFont(0);
			BitmapFontCache.loadFont(1);
			BitmapFontCache.loadFont(2);
			BitmapFontCache.loadFont(4);
			BitmapFontCache.loadFont(5);
			BitmapFontCache.loadFont(3);
		}
		buildMenus();
	}

	/**
	 * Draws soft key hints from mode bits: bit 1 on the key that sends the back flag 128, or bit 4
	 * or 16 there when bit 1 is clear; bit 2 on the key that sends the select flag 64, or bit 8
	 * there when bit 2 is clear. softKeyReverse swaps sides just as mapKeyCode swaps flags.
	 * Example: mode 3 draws sprite 1 on the right and sprite 0 on the left.
	 */
	public static void drawSoftKeys(final Graphics graphics, int mode) {
		if (GameScreen.screenState == 3) {
			return;
		}
		// During play, hints appear only while GameModel's loop is active, in GameLogic state 4 or
		// in model phase 8.
		if (GameScreen.screenState == 100) {
			if (!GameModel.loopActive && GameLogic.state != 4 && GameModel.phase != 8) {
				return;
			}
		}
		final int leftX = softKeyLeftX();
		final int rightX = softKeyRightX();
		// Demo screens override the mode: 1 on the wrong-length message, 2 on the result screens,
		// 3 otherwise.
		if (DemoManager.isDemoEnabled() && GameScreen.screenState == 10 && GameScreen.currentMenu.items != null && (GameScreen.currentMenu.items[0] == GameScreen.strings[67] || GameScreen.currentMenu.items[0] == GameScreen.strings[97] || GameScreen.currentMenu.items[0] == GameScreen.strings[68])) {
			if (DemoManager.action == 9) {
				mode = 1;
			} else if (DemoManager.action != 10 && DemoManager.action != 11) {
				mode = 3;
			} else {
				mode = 2;
			}
		}
		final int keyY = softKeyY();
		if ((mode & 0x1) != 0x0) {
			GameScreen.softKeySprites[1].draw(graphics, GameScreen.softKeyReverse ? leftX : rightX, keyY);
		} else if ((mode & 0x4) != 0x0) {
			GameScreen.softKeySprites[2].draw(graphics, GameScreen.softKeyReverse ? leftX : rightX, keyY);
		} else if ((mode & 0x10) != 0x0) {
			GameScreen.softKeySprites[6].draw(graphics, GameScreen.softKeyReverse ? leftX : rightX, keyY);
		}
		if ((mode & 0x2) != 0x0) {
			GameScreen.softKeySprites[0].draw(graphics, GameScreen.softKeyReverse ? rightX : leftX, keyY);
			return;
		}
		if ((mode & 0x8) != 0x0) {
			GameScreen.softKeySprites[6].draw(graphics, GameScreen.softKeyReverse ? rightX : leftX, keyY);
		}
	}

	private static int softKeyLeftX() {
		return 1 + GameScreen.leftKeyOffset;
	}

	/**
	 * Right edge minus the sprite width and a 1-pixel margin, plus the configured offset.
	 */
	private static int softKeyRightX() {
		return FontRegistry.screenWidth - GameScreen.softKeySprites[0].width - 1 - 0 + GameScreen.rightKeyOffset;
	}

	private static int softKeyY() {
		// For overlay menus the keys sit just above the in-game panel (panelY minus key height
		// minus 7), except in some GameLogic states and model phases or when the current list
		// starts with one of five known labels; otherwise they sit on the bottom edge.
		final int inMenuFlag = GameLogic.state == 6 && GameLogic.currentList != null && GameLogic.currentList.labels != null && (GameScreen.strings[96].startsWith(GameLogic.currentList.labels[0]) || GameScreen.strings[195].startsWith(GameLogic.currentList.labels[0]) || GameScreen.strings[196].startsWith(GameLogic.currentList.labels[0]) || GameScreen.strings[194].startsWith(GameLogic.currentList.labels[0]) || GameScreen.strings[67].startsWith(GameLogic.currentList.labels[0])) ? 1 : 0;
		if (isOverlayMenu() && GameLogic.state != 1 && GameLogic.state != 4 && GameModel.phase != 7 && GameModel.phase != 8 && inMenuFlag == 0)
		{
			return GameModel.panelY - GameScreen.softKeySprites[0].height - 7;
		}
		return FontRegistry.screenHeight - GameScreen.softKeySprites[0].height;
	}

	/**
	 * Paints one frame as state 3, the loading text, synchronously, then restores the state;
	 * startLevel and loadLanguage call it before slow work.
	 */
	public static void refreshScreen() {
		final int savedState = GameScreen.screenState;
		GameScreen.screenState = 3;
		repaintScreen();
		GameScreen.screenState = savedState;
	}

	/**
	 * Example: called every 40 ms, it refreshes on the 1st, 4th, 7th call and so on.
	 */
	public static void tickRefresh() {
		final long nowMillis = System.currentTimeMillis();
		// Throttles refreshes to about one per 100 ms. The first call always refreshes. The
		// accumulator sums the time between calls and starts again at each refresh.
		if (GameScreen.lastRefreshMillis == -1L || (GameScreen.refreshAccumulator = (int) (GameScreen.refreshAccumulator + (nowMillis - GameScreen.lastRefreshMillis))) >= 100) {
			refreshScreen();
			GameScreen.refreshAccumulator = 0;
		}
		GameScreen.lastRefreshMillis = nowMillis;
	}

	/**
	 * Builds all menus from the current string table and application properties; initSaveSlots
	 * adds gameModeMenu and mapMenu afterwards.
	 */
	private void buildMenus() {
		final String[] yesNoLabels = { GameScreen.strings[84], GameScreen.strings[85] };
		final String wapType = getAppProperty2("Glu-Wap-Type");
		GameScreen.wapMenuLabel = getAppProperty2("Glu-Wap-Menu");
		if (GameScreen.wapMenuLabel == null) {
			GameScreen.wapMenuType = 0;
		} else if (wapType != null) {
			GameScreen.wapMenuType = (wapType.equals("push") ? 2 : 1);
		} else {
			GameScreen.wapMenuType = 1;
		}
		// Type 1 gets a text page; type 2 gets a confirm page whose next page shows the URL.
		// mainMenu is built further down, so these pages receive the value mainMenu held before
		// this call.
		if (GameScreen.wapMenuType == 1) {
			final String wapText = getAppProperty2("Glu-Wap-Text");
			GameScreen.wapMenu = createMenu(GameScreen.wapMenuLabel, wapText, GameScreen.mainMenu, null);
		} else if (GameScreen.wapMenuType == 2) {
			GameScreen.wapUrl = getAppProperty2("Glu-Wap-URL");
			final String wapConfirm = getAppProperty2("Glu-Wap-Confirm");
			GameScreen.wapPushMenu = createMenu(GameScreen.wapMenuLabel, GameScreen.wapUrl, GameScreen.mainMenu, null);
			GameScreen.wapMenu = createMenu(GameScreen.wapMenuLabel, wapConfirm, GameScreen.mainMenu, GameScreen.wapPushMenu);
		}
		// Without a configured WAP menu, wapMenu becomes the demo page titled strings[68] with
		// text strings[100], leading on to the main menu.
		if (GameScreen.wapMenu == null) {
			final String fallback = GameScreen.strings[100];
			GameScreen.wapMenu = createMenu(GameScreen.strings[68], fallback, null, GameScreen.mainMenu);
		}
		// Main menu order: strings 4 to 8, a demo continue label at the front, the WAP label after
		// the first of the original entries, and the reset entry two places after that when not in
		// demo. Example, not demo with a WAP label: 4, WAP, 5, 399, 6, 7, 8.
		final Vector itemVector = new Vector();
		int insertAt = 1;
		for (int i = 4; i <= 8; ++i) {
			itemVector.addElement(GameScreen.strings[i]);
		}
		final String continueLabel;
		if (DemoManager.isDemoEnabled() && (continueLabel = (String) DemoManager.getItem(0)) != null) {
			itemVector.insertElementAt(continueLabel, 0);
			++insertAt;
		}
		if (GameScreen.wapMenuType != 0) {
			itemVector.insertElementAt(GameScreen.wapMenuLabel, insertAt);
		}
		if (!DemoManager.isDemoEnabled()) {
			itemVector.insertElementAt(GameScreen.strings[399], insertAt + 2);
		}
		final String[] mainLabels = new String[itemVector.size()];
		for (int j = 0; j < mainLabels.length; ++j) {
			mainLabels[j] = (String) itemVector.elementAt(j);
		}
		GameScreen.mainMenu = new ChoiceList(new String[] { GameScreen.strings[3] }, mainLabels, 0);
		final String[] optionLabels = { GameScreen.strings[5], GameScreen.strings[6], GameScreen.strings[10], GameScreen.strings[3] };
		GameScreen.optionsMenu = new ChoiceList(new String[] { GameScreen.strings[9] }, optionLabels, 0);
		GameScreen.exitMenu = new ChoiceList(new String[] { GameScreen.strings[26] }, yesNoLabels, 1);
		GameScreen.soundPromptMenu = new ChoiceList(new String[] { GameScreen.strings[83] }, yesNoLabels, 0);
		final int textWidth = FontRegistry.screenWidth - 24;
		final String[] quitPrompt = wrapText(GameScreen.strings[25], textWidth, 0);
		final String[] restartPrompt = wrapText(GameScreen.strings[12], textWidth, 0);
		GameScreen.quitMenu = new ChoiceList(quitPrompt, yesNoLabels, 1);
		GameScreen.restartLevelMenu = new ChoiceList(restartPrompt, yesNoLabels, 1);
		final String[] restartLabels = { GameScreen.strings[10], GameScreen.strings[3] };
		GameScreen.gameOverMenu = new ChoiceList(new String[] { GameScreen.strings[96] }, restartLabels, 0);
		final String[] itemLabels = { GameScreen.strings[16], GameScreen.strings[15], GameScreen.strings[14], GameScreen.strings[17], GameScreen.strings[18], GameScreen.strings[20], GameScreen.strings[21], GameScreen.strings[19], GameScreen.strings[13], GameScreen.strings[22], GameScreen.strings[24], GameScreen.strings[23] };
		GameScreen.itemsMenu = new ChoiceList(null, itemLabels, 0);
		final String[] stateLabels = { GameScreen.strings[28], GameScreen.strings[27], GameScreen.strings[29], GameScreen.strings[30], GameScreen.strings[31] };
		GameScreen.stateMenu = new ChoiceList(new String[] { GameScreen.strings[4] }, stateLabels, 1);
		// stateMenu's first entry is set by initSaveSlots; entries 2 to 4 start disabled here.
		for (int k = 2; k < 5; ++k) {
			GameScreen.stateMenu.setEnabled(k, false);
		}
		final String[] confirmLabels = { GameScreen.strings[29], GameScreen.strings[30], GameScreen.strings[31] };
		GameScreen.confirmYesNoMenu = new ChoiceList(new String[] { GameScreen.strings[4] }, confirmLabels, 1);
		final String[] playerLabels = { GameScreen.strings[40], GameScreen.strings[41] };
		GameScreen.playersMenu = new ChoiceList(new String[] { GameScreen.strings[39] }, playerLabels, 1);
		final String[] onOffLabels = { GameScreen.strings[62], GameScreen.strings[63] };
		GameScreen.optionMenu = new ChoiceList(new String[] { GameScreen.strings[45] }, onOffLabels, 1);
		GameScreen.extraMenus = null;
		// All three slot labels start as strings[34]; setMenu relabels them from the slots each
		// time saveSlotMenu opens.
		final String[] saveLabels = { GameScreen.strings[34], GameScreen.strings[34], GameScreen.strings[34] };
		GameScreen.saveSlotMenu = new ChoiceList(new String[] { GameScreen.strings[27] }, saveLabels, 1);
		GameScreen.overwriteSlotMenu = new ChoiceList(new String[] { GameScreen.strings[38] }, yesNoLabels, 1);
		final String[] keysLabels = { GameScreen.strings[46], GameScreen.strings[48], GameScreen.strings[50], GameScreen.strings[52] };
		GameScreen.helpTopicsMenu = new ChoiceList(new String[] { GameScreen.strings[6] }, keysLabels, 1);
		// Help pages wrap to three quarters of the screen width in font 1.
		final int helpWidth = FontRegistry.screenWidth * 3 >> 2;
		final String[] helpLabelsA = wrapText(GameScreen.strings[47], helpWidth, 1);
		GameScreen.howToPlayMenu = new ChoiceList(new String[] { GameScreen.strings[46] }, helpLabelsA, 2);
		final String helpRaw = formatText(49, new String[] { new StringBuffer().append(FontRegistry.directionKeyNames[0]).append(", ").append(FontRegistry.directionKeyNames[1]).append(", ").append(FontRegistry.directionKeyNames[2]).append(", ").append(FontRegistry.directionKeyNames[3]).toString(), new StringBuffer().append("5/").append(GameScreen.strings[60]).toString(), "#", "*", new StringBuffer().append("5/").append(GameScreen.strings[60]).append(" ").append(GameScreen.strings[59]).toString() });
		final String specMarker = new String("Display tech specs: #\n");
		final int markerIndex = helpRaw.indexOf(specMarker);
		wrapText(new StringBuffer().append(helpRaw.substring(0, markerIndex)).append(helpRaw.substring(markerIndex + specMarker.length())).toString(), helpWidth, 1);
		// Controls help formats string 403 twice, first with fixed key names and then with strings
		// 56 and 57 in the first two places; the page is header 54, the first block, a blank line,
		// header 55 and the second block, so the array holds three lines more than the two blocks.
		final String[] keyHelpLines = { "UP, DOWN, LEFT, RIGHT ", "OK ", new StringBuffer().append("OK ").append(GameScreen.strings[59]).toString() };
		final String[] keyHelpWrapA = wrapText(formatText(403, keyHelpLines), helpWidth, 1);
		keyHelpLines[0] = GameScreen.strings[56];
		keyHelpLines[1] = GameScreen.strings[57];
		final String[] keyHelpWrapB = wrapText(formatText(403, keyHelpLines), helpWidth, 1);
		final String[] helpAll;
		helpAll = new String[keyHelpWrapA.length + keyHelpWrapB.length + 3];
		helpAll[0] = GameScreen.strings[54];
		int helpIndex = 1;
		for (int line = 0; line < keyHelpWrapA.length; ++line) {
			helpAll[helpIndex++] = keyHelpWrapA[line];
		}
		helpAll[helpIndex++] = "";
		helpAll[helpIndex++] = GameScreen.strings[55];
		for (int line2 = 0; line2 < keyHelpWrapB.length; ++line2) {
			helpAll[helpIndex++] = keyHelpWrapB[line2];
		}
		GameScreen.controlsMenu = new ChoiceList(new String[] { GameScreen.strings[48] }, helpAll, 2);
		final String[] recordLabels = wrapText(GameScreen.strings[51], helpWidth, 1);
		GameScreen.unitsMenu = new ChoiceList(new String[] { GameScreen.strings[50] }, recordLabels, 2);
		final String[] infoLabels = wrapText(GameScreen.strings[53], helpWidth, 1);
		GameScreen.terrainMenu = new ChoiceList(new String[] { GameScreen.strings[52] }, infoLabels, 2);
		// The reset prompt's title is the reset label followed by a question mark.
		GameScreen.resetDataMenu = new ChoiceList(new String[] { new StringBuffer().append(GameScreen.strings[399]).append("?").toString() }, yesNoLabels, 1);
		buildSoundMenu();
	}

	/**
	 * Sound menu labels show the current state: music entry 75 or 76, plus vibration entry 77 or
	 * 78 only when vibration is allowed; handleMenuAction swaps these labels in place.
	 */
	private static void buildSoundMenu() {
		Vector soundItems;
		(soundItems = new Vector()).addElement(GameScreen.strings[GameScreen.musicEnabled ? 75 : 76]);
		if (GameScreen.vibrationAllowed) {
			soundItems.addElement(GameScreen.strings[GameScreen.vibrateEnabled ? 77 : 78]);
		}
		final String[] soundLabels = new String[soundItems.size()];
		for (int i = 0; i < soundLabels.length; ++i) {
			soundLabels[i] = (String) soundItems.elementAt(i);
		}
		GameScreen.soundMenu = new ChoiceList(new String[] { GameScreen.strings[5] }, soundLabels, 1);
	}

	public static void setMenu(final ChoiceList menu) {
		setMenu(menu, true);
	}

	/**
	 * Makes menu current and lays it out: refreshes dynamic labels, computes row height, text
	 * width, visible rows and the window, and with resetLayout rebuilds touch regions, stops the
	 * grow animation and enters state 10. A null menu is ignored.
	 */
	public static void setMenu(final ChoiceList menu, final boolean resetLayout) {
		final ChoiceList previousMenu = GameScreen.currentMenu;
		if (menu == null) {
			return;
		}
		// previous is linked only on first opening and never for kind 0 menus, so back returns to
		// where a menu was first opened from unless a caller overwrites the link.
		if (menu.kind != 0 && menu.previous == null) {
			menu.previous = GameScreen.currentMenu;
		}
		// Slot labels: a slot with enabled set shows strings[34]; others show their own slot name,
		// strings 35, 36 or 37.
		if (menu == GameScreen.saveSlotMenu) {
			for (int i = 0; i < GameScreen.saveSlots.length; ++i) {
				if (GameScreen.saveSlots[i].enabled) {
					GameScreen.saveSlotMenu.labels[i] = GameScreen.strings[34];
				} else {
					final String slotLabel;
					if (i == 0) {
						slotLabel = GameScreen.strings[35];
					} else if (i == 1) {
						slotLabel = GameScreen.strings[36];
					} else {
						slotLabel = GameScreen.strings[37];
					}
					GameScreen.saveSlotMenu.labels[i] = slotLabel;
				}
			}
		} else if (menu == GameScreen.gameModeMenu) {
			// The title picks the mode: strings[30] selects the second script row and lastStage.
			// Entries are enabled up to the script count, and only when arriving from
			// confirmYesNoMenu also limited to the slot's progress. Example: 6 levels and
			// lastLevel 2 from confirmYesNoMenu enable entries 0 to 2. Disabled entries keep their
			// old labels.
			final int isSecond;
			final int stageIndex = (isSecond = ((GameScreen.gameModeMenu.items[0] == GameScreen.strings[30]) ? 1 : 0)) != 0 ? 1 : 0;
			final int levelLimit = (isSecond != 0) ? currentSlot().lastStage : currentSlot().lastLevel;
			final String[] stageLabels = GameLogic.scripts[stageIndex];
			final byte available = (isSecond != 0) ? GameLogic.getKeyCountB() : GameLogic.getKeyCountA();
			for (int j = 0; j < GameScreen.gameModeMenu.labels.length; ++j) {
				GameScreen.gameModeMenu.enabled[j] = (j < available && (previousMenu != GameScreen.confirmYesNoMenu || j <= levelLimit));
				if (GameScreen.gameModeMenu.enabled[j]) {
					GameScreen.gameModeMenu.labels[j] = stageLabels[j];
				}
			}
		}
		GameScreen.currentMenu = menu;
		// Text pages use font 1, lists font 0.
		int fontIndex = 0;
		if (isScrollMenu()) {
			fontIndex = 1;
		}
		GameScreen.itemHeight = BitmapFontCache.heights[fontIndex];
		// The widest label is chosen by character count and only then measured in pixels; disabled
		// labels are skipped.
		int enabledCount = 0;
		int widest = 0;
		String widestText = "";
		for (int k = 0; k < GameScreen.currentMenu.size(); ++k) {
			if (GameScreen.currentMenu.enabled[k]) {
				++enabledCount;
				final int textLength;
				if ((textLength = GameScreen.currentMenu.labels[k].length()) > widest) {
					widest = textLength;
					widestText = GameScreen.currentMenu.labels[k];
				}
			}
		}
		if (isScrollMenu()) {
			GameScreen.menuTextWidth = BitmapFontCache.stringWidth2(fontIndex, widestText);
			int titleWidthCandidate;
			if (GameScreen.currentMenu.items != null && (titleWidthCandidate = BitmapFontCache.stringWidth2(0, GameScreen.currentMenu.items[0])) > GameScreen.menuTextWidth) {
				GameScreen.menuTextWidth = titleWidthCandidate;
			}
		} else {
			GameScreen.menuTextWidth = BitmapFontCache.stringWidth2(fontIndex, widestText);
			int titleWidthCandidate;
			if (GameScreen.currentMenu.items != null && (titleWidthCandidate = BitmapFontCache.stringWidth2(0, GameScreen.currentMenu.items[0])) > GameScreen.menuTextWidth) {
				GameScreen.menuTextWidth = titleWidthCandidate;
			}
		}
		// Example: a list with 4 enabled items and font height 12 shows 3 rows, 3 × 14 − 2 = 40
		// pixels tall.
		if (menu.kind == 2) {
			GameScreen.visibleItemCount = Math.min(enabledCount, 5);
			GameScreen.menuHeight = GameScreen.visibleItemCount * (BitmapFontCache.heights[fontIndex] + 2) - 2;
		} else {
			GameScreen.visibleItemCount = Math.min(enabledCount, 3);
			GameScreen.menuHeight = GameScreen.visibleItemCount * (GameScreen.itemHeight + 2) - 2;
		}
		// Without resetLayout, touch regions, animation and state stay as they are; only the
		// window is recomputed.
		if (resetLayout) {
			layoutMenu();
		}
		computeVisibleItems();
		updateMenuSelection();
		if (resetLayout) {
			resetAnimation();
			GameScreen.screenState = 10;
		}
		// Menu sprites are reloaded when the main menu is entered from a menu that did not already
		// show them.
		if (menu == GameScreen.mainMenu && !isFullScreenMenuType(previousMenu)) {
			loadMenuSprites();
		}
		// Clearing keys here keeps the press that opened the menu from also acting on it.
		clearKeys();
	}

	/**
	 * Rebuilds touch regions for the current menu: soft keys, one region per visible list row
	 * carrying its position in the window, and up and down arrow regions carrying codes 50 and 56,
	 * which mapKeyCode turns into the up and down flags.
	 */
	private static void layoutMenu() {
		clearTouchAreas();
		addSoftKeyAreas();
		final int panelW = panelWidth();
		final int halfW = panelW >> 1;
		final int rowH = rowHeight(0);
		final int panelH = boxHeight();
		// boxY here is the top of the first row, not of the panel: rows are centred on screen, or
		// centred inside the top-aligned panel for full-screen menus.
		int boxY = FontRegistry.screenHeight - GameScreen.menuHeight >> 1;
		if (isFullScreenMenu()) {
			boxY = clampTop(panelH) + (panelH - GameScreen.menuHeight >> 1);
		} else if (isScrollMenu() && !GameModel.loopActive) {
			boxY += 20;
		}
		// Text pages get no row regions; only the arrows scroll them.
		if (GameScreen.currentMenu.kind != 2) {
			for (int slot = 0; slot < GameScreen.visibleItemCount; ++slot) {
				final Region area = new Region((byte) 1);
				final int areaY = boxY + slot * (GameScreen.itemHeight + 2);
				area.x = (FontRegistry.screenWidth >> 1) - halfW;
				area.y = areaY;
				area.width = panelW;
				area.height = rowH;
				area.values = new int[] { slot };
				GameScreen.touchAreas.addElement(area);
			}
		}
		// Arrow regions take sprite 3's size and sit just above the first row and just below the
		// last visible row.
		final short arrowWidth = GameScreen.softKeySprites[3].width;
		final short arrowHeight = GameScreen.softKeySprites[3].height;
		final int upY = boxY - arrowHeight;
		final int downY = boxY + GameScreen.visibleItemCount * (GameScreen.itemHeight + 2);
		final Region upArea;
		(upArea = Region.fromValue(50)).x = FontRegistry.screenWidth - arrowWidth >> 1;
		upArea.y = upY;
		upArea.width = arrowWidth;
		upArea.height = arrowHeight;
		GameScreen.touchAreas.addElement(upArea);
		final Region downArea;
		(downArea = Region.fromValue(56)).x = FontRegistry.screenWidth - arrowWidth >> 1;
		downArea.y = downY;
		downArea.width = arrowWidth;
		downArea.height = arrowHeight;
		GameScreen.touchAreas.addElement(downArea);
	}

	/**
	 * Header height for a title: one font 0 line per title line, or one line when there is none,
	 * plus 7 pixels. Example: two lines at height 12 give 31.
	 */
	private static int textRowHeight(final String[] lines, final int fontIndex) {
		int rows = 1;
		if (lines != null) {
			rows = lines.length;
		}
		return rows * BitmapFontCache.heights[fontIndex] + 7;
	}

	/**
	 * Fills the box in one of two palettes and draws a 1-pixel grid every 8 pixels over it;
	 * horizontal lines start at the top edge.
	 */
	public static void drawStripedBox(final Graphics graphics, final int drawX, final int drawY, final int width, final int height, final int palette, final boolean outlined) {
		final int x2 = drawX + width;
		final int y2 = drawY + height;
		if (palette == 0) {
			graphics.setColor(4659760);
		} else {
			graphics.setColor(3158086);
		}
		graphics.fillRect(drawX, drawY, width, height);
		if (palette == 0) {
			graphics.setColor(6171969);
		} else {
			graphics.setColor(4079188);
		}
		for (int row = drawY; row < y2; row += 8) {
			graphics.fillRect(drawX, row, width, 1);
		}
		int column = drawX;
		if (outlined) {
			// Snap the first vertical line to the 8-pixel grid.
			column = drawX + 7;
			// Example: drawX 13 gives (13 + 7) >> 3 << 3 = 16.
			column >>= 3;
			column <<= 3;
		}
		while (column < x2) {
			graphics.fillRect(column, drawY, 1, height);
			column += 8;
		}
	}

	/**
	 * Draws a bevelled panel with corner sprites. With title lines the header is added above
	 * drawY: height grows and drawY moves up by the header height, so the passed drawY stays the
	 * top of the body, where a bevel separates header from body. palette -1 skips the striped
	 * fill.
	 */
	public static void drawPanel(final Graphics graphics, final int drawX, int drawY, final int width, int height, final String[] lines, final int palette) {
		int textTop = 0;
		final int headerHeight = textRowHeight(lines, 0);
		if (lines != null) {
			textTop = drawY;
			height += headerHeight;
			drawY -= headerHeight;
		}
		if (palette != -1) {
			drawStripedBox(graphics, drawX + 4, drawY + 4, width - 8, height - 8, palette, true);
		}
		if (lines != null) {
			graphics.setColor((palette == 0) ? -514492 : -11664478);
			graphics.fillRect(drawX + 4, drawY + 4, width - 8, headerHeight - 1);
		}
		// Edges run between the corners, inset 7 pixels at each end: side 0 top, 1 bottom, 2 left,
		// 3 right.
		drawBevel(graphics, drawX + 7, drawY + 1, width - 14, 0, palette);
		drawBevel(graphics, drawX + 7, drawY + height - 2, width - 14, 1, palette);
		drawBevel(graphics, drawX + 1, drawY + 7, height - 14, 2, palette);
		drawBevel(graphics, drawX + width - 2, drawY + 7, height - 14, 3, palette);
		GameScreen.cornerSprites[0].draw(graphics, drawX, drawY);
		GameScreen.cornerSprites[1].drawFrame(graphics, drawX + width, drawY, 24);
		GameScreen.cornerSprites[3].drawFrame(graphics, drawX, drawY + height, 36);
		GameScreen.cornerSprites[2].drawFrame(graphics, drawX + width, drawY + height, 40);
		if (lines != null) {
			drawBevel(graphics, drawX + 4, textTop, width - 8, 0, palette);
			final int textY = drawY + 4;
			final int lineHeight = BitmapFontCache.heights[0];
			for (int line = 0; line < lines.length; ++line) {
				BitmapFontCache.drawString(0, graphics, lines[line], drawX + (width >> 1), textY + line * lineHeight, 17);
			}
		}
	}

	/**
	 * Draws the panel scaled about its centre by scale in 16.16, never under 24 pixels a side; the
	 * title appears only at full scale. Example: width 120 at scale 32768 gives a 60-pixel panel
	 * centred where the full one would be.
	 */
	private static void drawPanelScaled(final Graphics graphics, final int x, final int y, final int width, final int height, final String[] lines, final int palette, final int scale) {
		final int centerX = x + (width >> 1);
		final int centerY = y + (height >> 1);
		final int scaledWidth = Math.max(24, fixedPointMultiply(width << 16, scale) >> 16);
		final int scaledHeight = Math.max(24, fixedPointMultiply(height << 16, scale) >> 16);
		drawPanel(graphics, centerX - (scaledWidth >> 1), centerY - (scaledHeight >> 1), scaledWidth, scaledHeight, (scale == 65536) ? lines : null, palette);
	}

	/**
	 * Draws a three-line bevel along one edge: side 0 downward from drawY, side 1 a dark line at
	 * drawY then three lines upward, side 2 rightward from drawX and side 3 leftward from drawX.
	 * palette 1 selects the second colour set.
	 */
	public static void drawBevel(final Graphics graphics, final int drawX, final int drawY, final int length, final int side, final int palette) {
		final int highlight;
		final int shadow;
		final int mid;
		if (palette == 1) {
			highlight = 11373780;
			shadow = 3684408;
			mid = 7097556;
		} else {
			highlight = 16750230;
			shadow = 4473924;
			mid = 11548474;
		}
		switch (side) {
		case 0: {
			graphics.setColor(highlight);
			graphics.fillRect(drawX, drawY, length, 1);
			graphics.setColor(shadow);
			graphics.fillRect(drawX, drawY + 1, length, 1);
			graphics.setColor(mid);
			graphics.fillRect(drawX, drawY + 2, length, 1);
			break;
		}
		case 1: {
			graphics.setColor(2236962);
			graphics.fillRect(drawX, drawY, length, 1);
			graphics.setColor(mid);
			graphics.fillRect(drawX, drawY - 1, length, 1);
			graphics.setColor(shadow);
			graphics.fillRect(drawX, drawY - 2, length, 1);
			graphics.setColor(highlight);
			graphics.fillRect(drawX, drawY - 3, length, 1);
			break;
		}
		case 2: {
			graphics.setColor(highlight);
			graphics.fillRect(drawX, drawY, 1, length);
			graphics.setColor(shadow);
			graphics.fillRect(drawX + 1, drawY, 1, length);
			graphics.setColor(mid);
			graphics.fillRect(drawX + 2, drawY, 1, length);
			break;
		}
		case 3: {
			graphics.setColor(mid);
			graphics.fillRect(drawX, drawY, 1, length);
			graphics.setColor(shadow);
			graphics.fillRect(drawX - 1, drawY, 1, length);
			graphics.setColor(highlight);
			graphics.fillRect(drawX - 2, drawY, 1, length);
			break;
		}
		}
	}

	/**
	 * Boxed menu with its title, centred vertically.
	 */
	public static void drawMenu(final Graphics graphics, final boolean clear) {
		drawMenuBody(graphics, clear, true, false, true);
	}

	/**
	 * Selector and row width: text width plus 14, at least 49.
	 */
	private static int panelWidth() {
		return Math.max(49, GameScreen.menuTextWidth + 14);
	}

	/**
	 * Top for a panel of the given height: at most 192, and higher when the panel would otherwise
	 * run off the bottom.
	 */
	private static int clampTop(final int height) {
		return Math.min(192, FontRegistry.screenHeight - height);
	}

	/**
	 * Draws menu rows with the selector, scroll arrows and soft key hints; drawBox adds the panel
	 * and title, alignTop moves the panel to clampTop, and while the grow animation runs only the
	 * scaled panel is drawn.
	 */
	private static void drawMenuBody(final Graphics graphics, final boolean clear, final boolean drawBox, final boolean alignTop, final boolean withTitle) {
		if (clear) {
			clearScreen(graphics, 0);
		}
		final int panelW = panelWidth();
		final short arrowWidth = GameScreen.softKeySprites[3].width;
		final short arrowHeight = GameScreen.softKeySprites[3].height;
		final int panelH = boxHeight();
		final int outerW = boxWidth();
		final int boxX = (FontRegistry.screenWidth >> 1) - (outerW >> 1);
		int boxY = (FontRegistry.screenHeight >> 1) - (panelH >> 1);
		if (alignTop) {
			boxY = clampTop(panelH);
		} else if (isScrollMenu() && !isOverlayMenu()) {
			boxY += 20;
		}
		String[] menuLines = null;
		if (withTitle) {
			menuLines = GameScreen.currentMenu.items;
		}
		int palette = 0;
		// The second palette is used for overlay menus when GameModel's entries for the current
		// unit read 0 and 1.
		if (isOverlayMenu() && GameModel.unitCounts[GameModel.unitIndex] == 0 && GameModel.unitFlags[GameModel.unitIndex] == 1) {
			palette = 1;
		}
		if (GameScreen.animating && drawBox) {
			drawPanelScaled(graphics, boxX, boxY, outerW, panelH, menuLines, palette, GameScreen.animationWidth);
			return;
		}
		if (drawBox) {
			drawPanel(graphics, boxX, boxY, outerW, panelH, menuLines, palette);
		}
		// Rows are centred vertically in the panel. Example: panel height 70 and menuHeight 40 put
		// the first row 15 pixels below the panel top.
		final int firstRowY = boxY + (panelH - GameScreen.menuHeight >> 1);
		int fontIndex = 0;
		if (isScrollMenu()) {
			fontIndex = 1;
		}
		int rowY = firstRowY;
		for (int row = GameScreen.firstDrawnItem; row < GameScreen.endDrawnItem; ++row) {
			if (GameScreen.currentMenu.enabled[row]) {
				boolean drawLabel = true;
				// On the main menu the strings[98] label is hidden for 5 of every 10 frames, so it
				// blinks in steps of about 300 ms.
				if (GameScreen.currentMenu == GameScreen.mainMenu && GameScreen.currentMenu.labels[row].equals(GameScreen.strings[98]) && GameScreen.frameCounter % 10 < 5) {
					drawLabel = false;
				}
				// Text pages have no selector; their selected value is the top visible line.
				if (GameScreen.currentMenu.kind != 2 && row == GameScreen.currentMenu.selected) {
					drawSelector(graphics, fontIndex, FontRegistry.screenWidth >> 1, rowY, panelW, !drawBox, palette);
				}
				if (drawLabel) {
					BitmapFontCache.drawString(fontIndex, graphics, GameScreen.currentMenu.labels[row], FontRegistry.screenWidth >> 1, rowY, 17);
				}
				rowY += GameScreen.itemHeight + 2;
			}
		}
		final int itemCount = (GameScreen.currentMenu.kind != 2) ? GameScreen.currentMenu.countEnabled() : (GameScreen.currentMenu.labels.length - 5);
		final int arrowY = firstRowY - arrowHeight;
		// Lists always show both arrows; text pages show the up arrow only when lines are scrolled
		// off the top and the down arrow only when lines remain below.
		if (GameScreen.currentMenu.kind != 2 || GameScreen.firstDrawnItem > GameScreen.currentMenu.findEnabled(0)) {
			GameScreen.softKeySprites[3].draw(graphics, FontRegistry.screenWidth - arrowWidth >> 1, arrowY);
		}
		if (GameScreen.currentMenu.kind != 2 || (GameScreen.currentMenu.kind != 2 && GameScreen.endDrawnItem <= itemCount) || (GameScreen.currentMenu.kind == 2 && GameScreen.endDrawnItem < GameScreen.currentMenu.labels.length)) {
			GameScreen.softKeySprites[2].draw(graphics, FontRegistry.screenWidth - arrowWidth >> 1, rowY);
		}
		// In the slot menu bit 2 is dropped only in load mode on a slot labelled strings[34],
		// which handleMenuAction does not act on. Elsewhere bit 1 shows when there is somewhere to
		// go back to, and bit 2 for lists or for pages with a next page.
		int keyMode = 0;
		if (GameScreen.currentMenu == GameScreen.saveSlotMenu) {
			keyMode = 1;
			if (GameScreen.currentMenu.items[0] == GameScreen.strings[27] || GameScreen.currentMenu.labels[GameScreen.currentMenu.selected] != GameScreen.strings[34]) {
				keyMode = 3;
			}
		} else {
			if (GameScreen.currentMenu.previous != null || GameScreen.currentMenu == GameScreen.mainMenu || GameScreen.currentMenu == GameScreen.optionsMenu || GameScreen.currentMenu == GameScreen.itemsMenu || (GameScreen.extraMenus != null && (GameScreen.currentMenu == GameScreen.extraMenus[0] || GameScreen.currentMenu == GameScreen.extraMenus[1]))) {
				keyMode = 1;
			}
			if (GameScreen.currentMenu.next != null || GameScreen.currentMenu.kind != 2) {
				keyMode |= 2;
			}
		}
		drawSoftKeys(graphics, keyMode);
	}

	private static int boxWidth() {
		return Math.min(FontRegistry.screenWidth, panelWidth() + 14);
	}

	/**
	 * Panel height: rows plus 13 pixels plus room for an arrow above and below.
	 */
	private static int boxHeight() {
		final short bottomHeight = GameScreen.softKeySprites[3].height;
		return GameScreen.menuHeight + 13 + (bottomHeight << 1);
	}

	private static int rowHeight(final int fontIndex) {
		return BitmapFontCache.heights[fontIndex] + 2;
	}

	/**
	 * Fills the highlight bar for a row, centred on centerX; in full-screen menus withArrow is
	 * true, adding the arrow sprite at its left end and a triangle of the same height off its
	 * right end.
	 */
	private static void drawSelector(final Graphics graphics, final int fontIndex, final int centerX, final int rowY, int width, final boolean withArrow, final int fillKind) {
		final int height = rowHeight(fontIndex);
		// In full-screen menus the bar is narrowed to leave room for the arrow sprite and the
		// triangle.
		if (isFullScreenMenu() && width > FontRegistry.screenWidth - 14 - GameScreen.arrowSprites[0].width - height) {
			width = FontRegistry.screenWidth - 14 - GameScreen.arrowSprites[0].width - height;
		} else if (!isFullScreenMenu() && width > FontRegistry.screenWidth - 14) {
			width = FontRegistry.screenWidth - 14;
		}
		final int top = rowY;
		final int left;
		final int right = (left = centerX - (width >> 1)) + width;
		final int arrowY = top + (height >> 1);
		final int arrowX = left + 5;
		graphics.setColor((fillKind == 0) ? 15276138 : 6311096);
		graphics.fillRect(left, top, width, height);
		if (withArrow) {
			GameScreen.arrowSprites[0].drawFrame(graphics, arrowX, arrowY, 10);
			graphics.fillTriangle(right, top, right + height, top, right, top + height);
		}
	}

	/**
	 * Menu input for one frame: movement first, then select (16 or 64), then back (128).
	 * testKeyFlag clears every pressed flag on a match, so at most one of these acts per frame.
	 * Nothing is read while the box is growing.
	 */
	public final void handleFire() {
		if (GameScreen.animating) {
			return;
		}
		int changed = 0;
		if (moveSelection((byte) 0)) {
			changed = 1;
		} else if (testKeyFlag(16) || testKeyFlag(64)) {
			// The push WAP page opens its URL and ends the MIDlet instead of following its next
			// page.
			if (GameScreen.currentMenu == GameScreen.wapMenu && GameScreen.wapMenuType == 2) {
				launchWap(GameScreen.wapUrl);
			} else if (GameScreen.currentMenu.next != null) {
				// The next page starts at its first enabled item.
				GameScreen.currentMenu.next.selected = GameScreen.currentMenu.findEnabled(0);
				setMenu(GameScreen.currentMenu.next);
			} else {
				handleMenuAction(GameScreen.currentMenu, GameScreen.currentMenu.selected);
			}
		} else if (testKeyFlag(128)) {
			// Back: with a previous link, this menu's selection resets to its first enabled entry
			// and the previous menu opens; otherwise options and items return to play, and the
			// main menu opens the exit prompt with its second entry selected.
			if (GameScreen.currentMenu.previous != null) {
				GameScreen.currentMenu.selected = GameScreen.currentMenu.findEnabled(0);
				setMenu(GameScreen.currentMenu.previous);
			} else if (GameScreen.currentMenu == GameScreen.optionsMenu) {
				GameScreen.screenState = 100;
				GameLogic.refreshLabels();
			} else if (GameScreen.currentMenu == GameScreen.mainMenu) {
				GameScreen.exitMenu.selected = 1;
				setMenu(GameScreen.exitMenu);
			} else if (GameScreen.currentMenu == GameScreen.itemsMenu) {
				GameScreen.screenState = 100;
				GameLogic.startItems();
			}
		}
		if (changed != 0) {
			computeVisibleItems();
			updateMenuSelection();
		}
	}

	/**
	 * For the in-game items menu, marks on the board what the selected entry covers through
	 * GameModel, setting one of the three range flags, and rebuilds the range mesh; other menus
	 * are left alone.
	 */
	private static void updateMenuSelection() {
		if (GameScreen.currentMenu == GameScreen.itemsMenu) {
			GameModel.showMoveRange = false;
			GameModel.showAttackRange = false;
			GameModel.showSpecialRange = false;
			if (GameScreen.currentMenu.labels[GameScreen.currentMenu.selected].equals(GameScreen.strings[16])) {
				final GameCell cell = GameModel.selectedCell;
				if (GameModel.cellRules[cell.row][cell.col][3] > 0) {
					GameModel.applyCell(cell);
				} else {
					GameModel.clearCell(cell);
				}
				GameModel.showMoveRange = true;
			} else if (GameScreen.currentMenu.labels[GameScreen.currentMenu.selected].equals(GameScreen.strings[15])) {
				GameModel.markCell(GameModel.selectedCell);
				GameModel.showAttackRange = true;
			} else if (GameScreen.currentMenu.labels[GameScreen.currentMenu.selected].equals(GameScreen.strings[18])) {
				GameModel.toggleCell(GameModel.selectedCell);
				GameModel.showSpecialRange = true;
			}
			LevelScene3D.updateRangeMesh();
		}
	}

	/**
	 * Moves the selection for one key press: direction 0 reads up and down, 1 reads left and
	 * right. Lists wrap and skip disabled entries; text pages stop at the ends, with the last
	 * reachable top line at size − 5 so a full page stays visible. Example: 12 lines allow tops 0
	 * to 7. Returns whether the selection changed.
	 */
	public static boolean moveSelection(final byte direction) {
		final int previousSelected = GameScreen.currentMenu.selected;
		boolean moved = false;
		if ((direction == 0 && testKeyFlag(1)) || (direction == 1 && testKeyFlag(4))) {
			do {
				if (--GameScreen.currentMenu.selected < 0) {
					if (GameScreen.currentMenu.kind == 2) {
						GameScreen.currentMenu.selected = 0;
					} else {
						GameScreen.currentMenu.selected = GameScreen.currentMenu.size() - 1;
					}
				}
			} while (!GameScreen.currentMenu.enabled[GameScreen.currentMenu.selected]);
			if (GameScreen.currentMenu.selected != previousSelected) {
				moved = true;
			}
		}
		// An up press was already consumed above by testKeyFlag, so only one direction acts per
		// call.
		if ((direction == 0 && testKeyFlag(2)) || (direction == 1 && testKeyFlag(8))) {
			int count = GameScreen.currentMenu.size();
			if (GameScreen.currentMenu.kind == 2) {
				count -= 4;
			}
			if (count > 0) {
				do {
					if (++GameScreen.currentMenu.selected >= count) {
						if (GameScreen.currentMenu.kind == 2) {
							GameScreen.currentMenu.selected = count - 1;
						} else {
							GameScreen.currentMenu.selected = 0;
						}
					}
				} while (!GameScreen.currentMenu.enabled[GameScreen.currentMenu.selected]);
				if (GameScreen.currentMenu.selected != previousSelected) {
					moved = true;
				}
			}
		}
		return moved;
	}

	/**
	 * Sets the window: for text pages the five lines from selected; for lists visibleItemCount
	 * enabled items centred on the selection and pulled back from the end.
	 */
	public static void computeVisibleItems() {
		if (GameScreen.currentMenu.kind == 2) {
			GameScreen.firstVisibleItem = GameScreen.currentMenu.selected;
			GameScreen.endVisibleItem = Math.min(GameScreen.firstVisibleItem + 5, GameScreen.currentMenu.size());
		} else {
			int selectedRow = 0;
			int enabledRow = 0;
			for (int slot = 0; slot < GameScreen.currentMenu.size(); ++slot) {
				if (GameScreen.currentMenu.enabled[slot]) {
					if (slot == GameScreen.currentMenu.selected) {
						selectedRow = enabledRow;
					}
					++enabledRow;
				}
			}
			// Example: 5 enabled items, 3 visible, selection on the fourth (row 3) gives first 2
			// and end 5, which already ends at the last item.
			GameScreen.firstVisibleItem = Math.max(0, selectedRow - (GameScreen.visibleItemCount >> 1));
			GameScreen.endVisibleItem = GameScreen.firstVisibleItem + GameScreen.visibleItemCount;
			int enabledTotal = 0;
			for (int slot = 0; slot < GameScreen.currentMenu.size(); ++slot) {
				if (GameScreen.currentMenu.enabled[slot]) {
					++enabledTotal;
				}
			}
			if (GameScreen.endVisibleItem >= enabledTotal) {
				GameScreen.endVisibleItem = enabledTotal;
				GameScreen.firstVisibleItem = Math.max(0, GameScreen.endVisibleItem - GameScreen.visibleItemCount);
			}
		}
		GameScreen.firstDrawnItem = 0;
		GameScreen.endDrawnItem = GameScreen.endVisibleItem;
		int enabledIndex = 0;
		// Translates the enabled-item window to raw label indices: firstDrawnItem is the raw index
		// of the first windowed item and endDrawnItem one past the last.
		for (int slot = 0; slot < GameScreen.currentMenu.size(); ++slot) {
			if (GameScreen.currentMenu.enabled[slot]) {
				if (enabledIndex == GameScreen.firstVisibleItem) {
					GameScreen.firstDrawnItem = slot;
				}
				if (enabledIndex == GameScreen.endVisibleItem - 1) {
					GameScreen.endDrawnItem = slot + 1;
				}
				++enabledIndex;
			}
		}
	}

	/**
	 * Acts on the chosen entry, matching labels to string-table entries with ==, so labels must be
	 * the very objects from strings. After the per-menu branch, three checks apply to any menu:
	 * the WAP label opens wapMenu, the reset label opens the reset prompt with its second entry
	 * selected, and the reset prompt's own answers.
	 */
	private void handleMenuAction(final ChoiceList menu, final int index) {
		final String label = menu.labels[index];
		if (menu == GameScreen.mainMenu) {
			// Play: in demo mode a level starts directly; when stateMenu's first entry is off the
			// slot menu opens in new game mode; otherwise the state menu opens.
			if (label == GameScreen.strings[4]) {
				if (DemoManager.isDemoEnabled()) {
					confirmSlotAction();
					GameScreen.timeExpired = false;
				} else if (!GameScreen.stateMenu.enabled[0]) {
					GameScreen.saveSlotMenu.items = new String[] { GameScreen.strings[27] };
					GameScreen.saveSlotMenu.previous = GameScreen.mainMenu;
					setMenu(GameScreen.saveSlotMenu);
				} else {
					GameScreen.stateMenu.selected = GameScreen.stateMenu.findEnabled(0);
					setMenu(GameScreen.stateMenu);
				}
			} else if (label == GameScreen.strings[5]) {
				GameScreen.soundMenu.previous = null;
				setMenu(GameScreen.soundMenu);
			} else if (label == GameScreen.strings[7]) {
				String version;
				if ((version = getAppProperty2("MIDlet-Version")) == null) {
					version = "?";
				}
				final String demoSuffix = DemoManager.isDemoEnabled() ? GameScreen.strings[65] : "";
				// The about page is built on the spot from the version property, the demo suffix
				// and versionTag, with this menu as its previous page.
				setMenu(createMenu(GameScreen.strings[81], new StringBuffer().append(formatText(82, new String[] { GameScreen.strings[1], new StringBuffer().append(version).append(" ").append(demoSuffix).toString() })).append(GameScreen.versionTag).toString(), menu, null));
			} else if (label == GameScreen.strings[8]) {
				GameScreen.exitMenu.selected = 1;
				setMenu(GameScreen.exitMenu);
			} else if (label == GameScreen.strings[6]) {
				GameScreen.helpTopicsMenu.previous = GameScreen.mainMenu;
				setMenu(GameScreen.helpTopicsMenu);
			}
			// The demo continue entry sits in the main menu too and switches DemoManager to action
			// 4.
			if (DemoManager.isDemoEnabled() && label == (String) DemoManager.getItem(0)) {
				DemoManager.setAction(4);
			}
		} else if (menu == GameScreen.stateMenu) {
			if (label == GameScreen.strings[27]) {
				GameScreen.saveSlotMenu.items = new String[] { GameScreen.strings[27] };
				GameScreen.saveSlotMenu.previous = GameScreen.stateMenu;
				setMenu(GameScreen.saveSlotMenu);
			} else if (label == GameScreen.strings[28]) {
				GameScreen.saveSlotMenu.items = new String[] { GameScreen.strings[28] };
				GameScreen.saveSlotMenu.previous = GameScreen.stateMenu;
				setMenu(GameScreen.saveSlotMenu);
			} else if (label == GameScreen.strings[29]) {
				// setMenu runs with stateMenu still current, so the level list is not capped by
				// slot progress; previous and selection are set after it, and the window is
				// recomputed for selection 0.
				GameScreen.gameModeMenu.items = new String[] { GameScreen.strings[29] };
				setMenu(GameScreen.gameModeMenu);
				GameScreen.gameModeMenu.previous = GameScreen.stateMenu;
				GameScreen.gameModeMenu.selected = 0;
				computeVisibleItems();
			} else if (label == GameScreen.strings[30]) {
				GameScreen.gameModeMenu.items = new String[] { GameScreen.strings[30] };
				setMenu(GameScreen.gameModeMenu);
				GameScreen.gameModeMenu.previous = GameScreen.stateMenu;
				GameScreen.gameModeMenu.selected = 0;
				computeVisibleItems();
			} else if (label == GameScreen.strings[31]) {
				setMenu(GameScreen.mapMenu);
			}
		} else if (menu == GameScreen.saveSlotMenu) {
			// New game mode (title strings[27]) starts at once on a slot labelled strings[34] and
			// asks before overwriting any other; load mode reads that slot's record and opens the
			// mode choice, ignoring slots labelled strings[34].
			GameScreen.currentSlotIndex = menu.selected;
			if (menu.items[0] == GameScreen.strings[27]) {
				if (menu.labels[menu.selected] == GameScreen.strings[34]) {
					confirmSlotAction();
				} else {
					setMenu(GameScreen.overwriteSlotMenu);
				}
			} else if (GameScreen.saveSlotMenu.labels[menu.selected] != GameScreen.strings[34]) {
				loadSlotRecord(GameScreen.currentSlotIndex + 1);
				setMenu(GameScreen.confirmYesNoMenu);
				GameScreen.confirmYesNoMenu.previous = GameScreen.stateMenu;
			}
		} else if (menu == GameScreen.overwriteSlotMenu) {
			if (label == GameScreen.strings[84]) {
				confirmSlotAction();
			} else {
				setMenu(menu.previous);
			}
		} else if (menu == GameScreen.confirmYesNoMenu) {
			if (label == GameScreen.strings[64]) {
				if (currentSlot().visited) {
					startLevel(GameScreen.saveSlots[GameScreen.currentSlotIndex].lastStage, 1, false, false, false);
				} else {
					startLevel(GameScreen.saveSlots[GameScreen.currentSlotIndex].lastLevel, 0, false, false, false);
				}
			} else if (label == GameScreen.strings[29]) {
				GameScreen.gameModeMenu.items = new String[] { GameScreen.strings[29] };
				setMenu(GameScreen.gameModeMenu);
				GameScreen.gameModeMenu.previous = GameScreen.confirmYesNoMenu;
				GameScreen.gameModeMenu.selected = 0;
				computeVisibleItems();
			} else if (label == GameScreen.strings[30]) {
				// The second mode and the map open only when the slot records visited or completed
				// respectively; otherwise an explanation page opens.
				if (currentSlot().visited) {
					GameScreen.gameModeMenu.items = new String[] { GameScreen.strings[30] };
					setMenu(GameScreen.gameModeMenu);
					GameScreen.gameModeMenu.previous = GameScreen.confirmYesNoMenu;
					GameScreen.gameModeMenu.selected = 0;
					computeVisibleItems();
				} else {
					setMenu(createMenu(GameScreen.strings[30], GameScreen.strings[32], menu, null));
				}
			} else if (label == GameScreen.strings[31]) {
				if (currentSlot().completed) {
					setMenu(GameScreen.mapMenu);
				} else {
					setMenu(createMenu(GameScreen.strings[31], GameScreen.strings[33], menu, null));
				}
			}
		} else if (menu == GameScreen.gameModeMenu) {
			// The title records which mode the list was opened for: strings[30] starts with mode
			// 1, otherwise mode 0.
			if (menu.items[0] == GameScreen.strings[30]) {
				startLevel(GameScreen.gameModeMenu.selected, 1, false, false, false);
			} else {
				startLevel(GameScreen.gameModeMenu.selected, 0, false, false, false);
			}
		} else if (menu == GameScreen.mapMenu) {
			// Map route: choosing a map opens optionMenu, then playersMenu, whose title is set to
			// strings[31] so the players step starts mode 2 with the map index.
			GameScreen.playersMenu.items = new String[] { GameScreen.strings[31] };
			setMenu(GameScreen.optionMenu);
		} else if (menu == GameScreen.optionMenu) {
			setMenu(GameScreen.playersMenu);
		} else if (menu == GameScreen.playersMenu) {
			final boolean flagOne = label == GameScreen.strings[41];
			final boolean flagTwo = GameScreen.optionMenu.selected == 1;
			final int modeA;
			// The mode comes from the players menu title (30 gives 1, otherwise 2), and the level
			// index from the matching menu's selection.
			startLevel(((modeA = ((menu.items[0] == GameScreen.strings[30]) ? 1 : 2)) == 2) ? GameScreen.mapMenu.selected : GameScreen.gameModeMenu.selected, modeA, flagTwo, flagOne, false);
		} else if (menu == GameScreen.optionsMenu) {
			if (label == GameScreen.strings[5]) {
				GameScreen.soundMenu.previous = null;
				setMenu(GameScreen.soundMenu);
			} else if (label == GameScreen.strings[6]) {
				GameScreen.helpTopicsMenu.previous = GameScreen.optionsMenu;
				setMenu(GameScreen.helpTopicsMenu);
			} else if (label == GameScreen.strings[10]) {
				GameScreen.restartLevelMenu.selected = 1;
				setMenu(GameScreen.restartLevelMenu);
			} else if (label == GameScreen.strings[3]) {
				GameScreen.quitMenu.selected = 1;
				setMenu(GameScreen.quitMenu);
			}
		} else if (menu == GameScreen.itemsMenu) {
			// Only an entry GameLogic reports as enabled closes the menu and resumes play.
			if (GameLogic.isEnabled(menu, index)) {
				GameScreen.screenState = 100;
				GameLogic.refreshLabels();
			}
		} else if (GameScreen.extraMenus != null && (menu == GameScreen.extraMenus[0] || menu == GameScreen.extraMenus[1])) {
			GameScreen.screenState = 100;
			GameLogic.selectItem(menu, index);
		} else if (menu == GameScreen.helpTopicsMenu) {
			if (label == GameScreen.strings[46]) {
				setMenu(GameScreen.howToPlayMenu);
			} else if (label == GameScreen.strings[48]) {
				setMenu(GameScreen.controlsMenu);
			} else if (label == GameScreen.strings[50]) {
				setMenu(GameScreen.unitsMenu);
			} else if (label == GameScreen.strings[52]) {
				setMenu(GameScreen.terrainMenu);
			}
		} else if (menu == GameScreen.soundMenu) {
			// Sound toggles swap labels in place: turning music on turns vibration off when
			// vibration is allowed, turning vibration on turns music off, and every change is
			// saved to the settings record. Music restarts through command 5, with 0 from the main
			// menu and 4 otherwise.
			if (label == GameScreen.strings[75]) {
				FontRegistry.handleCommand(1);
				GameScreen.musicEnabled = false;
				menu.setSelectedLabel(GameScreen.strings[76]);
			} else if (label == GameScreen.strings[76]) {
				if (GameScreen.vibrationAllowed) {
					GameScreen.vibrateEnabled = false;
					menu.setLabel(GameScreen.strings[78], 1);
				}
				GameScreen.musicEnabled = true;
				menu.setSelectedLabel(GameScreen.strings[75]);
				if (menu.previous == GameScreen.mainMenu) {
					FontRegistry.handleCommand(5, 0);
				} else {
					FontRegistry.handleCommand(5, 4);
				}
			} else if (label == GameScreen.strings[77]) {
				GameScreen.vibrateEnabled = false;
				menu.setSelectedLabel(GameScreen.strings[78]);
			} else if (label == GameScreen.strings[78]) {
				FontRegistry.handleCommand(1);
				GameScreen.musicEnabled = false;
				menu.setLabel(GameScreen.strings[76], 0);
				GameScreen.vibrateEnabled = true;
				menu.setSelectedLabel(GameScreen.strings[77]);
				FontRegistry.vibrate(250);
			}
			saveSlotRecord(0);
		} else if (menu == GameScreen.quitMenu) {
			if (label == GameScreen.strings[84]) {
				// Quitting resets GameLogic.stepCount, issues command 1 and passes through state
				// 40, which may start a demo action before the main menu shows.
				GameLogic.stepCount = 0;
				setMenu(GameScreen.mainMenu);
				FontRegistry.handleCommand(1);
				GameScreen.screenState = 40;
			} else if (label == GameScreen.strings[85]) {
				setMenu(menu.previous);
			}
		} else if (menu == GameScreen.restartLevelMenu) {
			if (label == GameScreen.strings[84]) {
				GameLogic.stepCount = 0;
				GameLogic.resetGame();
				GameScreen.screenState = 100;
			} else if (label == GameScreen.strings[85]) {
				setMenu(menu.previous);
			}
		} else if (menu == GameScreen.gameOverMenu) {
			// Retry unloads the 3D level before resetting; restartLevelMenu resets without
			// unloading.
			if (label == GameScreen.strings[10]) {
				GameLogic.stepCount = 0;
				LevelScene3D.unload();
				GameLogic.resetGame();
				GameScreen.screenState = 100;
			} else {
				setMenu(GameScreen.mainMenu);
			}
		} else if (menu == GameScreen.exitMenu) {
			if (label == GameScreen.strings[84]) {
				// With the MIDlet class's mrcEnabled flag set, confirming exit stops the loop even
				// in demo mode, where action 6 is also set.
				if (GameMIDletTRANSG1.mrcEnabled) {
					stopRunning();
				}
				if (DemoManager.isDemoEnabled()) {
					DemoManager.setAction(6);
				} else {
					stopRunning();
				}
			} else if (label == GameScreen.strings[85]) {
				setMenu(menu.previous);
			}
		} else if (menu == GameScreen.soundPromptMenu) {
			// First answer to the sound prompt: yes turns music on and vibration off, no turns
			// music off; both save the settings and start the brand splash.
			if (label == GameScreen.strings[84]) {
				GameScreen.musicEnabled = true;
				GameScreen.vibrateEnabled = false;
				buildSoundMenu();
				saveSlotRecord(0);
				startBrandSplash();
			} else if (label == GameScreen.strings[85]) {
				GameScreen.musicEnabled = false;
				buildSoundMenu();
				saveSlotRecord(0);
				startBrandSplash();
			}
		}
		// These checks follow every branch, so the WAP label and reset label work from any menu
		// that contains them.
		if (label == GameScreen.wapMenuLabel) {
			setMenu(GameScreen.wapMenu);
		}
		if (label == GameScreen.strings[399]) {
			setMenu(GameScreen.resetDataMenu);
			GameScreen.resetDataMenu.selected = 1;
		}
		if (menu == GameScreen.resetDataMenu) {
			if (label == GameScreen.strings[84]) {
				// Reset clears all three slots, marks each enabled and saves records 2 to 4, then
				// turns off stateMenu's first entry so Play opens the slot menu in new game mode.
				for (int slot = 1; slot <= 3; ++slot) {
					final GameProgress progress;
					(progress = GameScreen.saveSlots[slot - 1]).reset();
					progress.enabled = true;
					saveSlotRecord(slot);
				}
				GameScreen.stateMenu.enabled[0] = false;
				setMenu(GameScreen.mainMenu);
				return;
			}
			if (label == GameScreen.strings[85]) {
				setMenu(GameScreen.mainMenu);
			}
		}
	}

	/**
	 * Opens the URL and ends the MIDlet; a null URL or a failing launch leaves the game running.
	 */
	private static void launchWap(final String url) {
		if (url != null) {
			try {
				WapLauncher.launch(url);
				GameMIDletTRANSG1.instance.notifyDestroyed();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Starts a new game: in demo mode directly; otherwise the chosen slot is relabelled with its
	 * name, reset and saved, and stateMenu's first entry enabled, before level 0 starts with the
	 * last flag set.
	 */
	private static void confirmSlotAction() {
		if (DemoManager.isDemoEnabled()) {
			startLevel(0, 0, false, false, true);
			return;
		}
		String slotLabel;
		if (GameScreen.currentSlotIndex == 0) {
			slotLabel = GameScreen.strings[35];
		} else if (GameScreen.currentSlotIndex == 1) {
			slotLabel = GameScreen.strings[36];
		} else {
			slotLabel = GameScreen.strings[37];
		}
		GameScreen.saveSlotMenu.labels[GameScreen.currentSlotIndex] = slotLabel;
		GameScreen.saveSlots[GameScreen.currentSlotIndex].reset();
		GameScreen.stateMenu.enabled[0] = true;
		saveSlotRecord(GameScreen.currentSlotIndex + 1);
		startLevel(0, 0, false, false, true);
	}

	/**
	 * Builds a text page (kind 2) whose body is text wrapped in font 1 to the screen width minus
	 * 14, at most 166 pixels, linked to the given previous and next pages.
	 */
	public static ChoiceList createMenu(final String title, final String text, final ChoiceList previous, final ChoiceList next) {
		int width;
		if ((width = FontRegistry.screenWidth - 14) > 166) {
			width = 166;
		}
		final ChoiceList menu;
		(menu = new ChoiceList(new String[] { title }, wrapText(text, width, 1), 2)).previous = previous;
		menu.next = next;
		return menu;
	}

	/**
	 * Commands are not used; input comes from keys and the pointer.
	 */
	public final void commandAction(final Command command, final Displayable displayable) {
	}

	public static GameProgress currentSlot() {
		return GameScreen.saveSlots[GameScreen.currentSlotIndex];
	}

	/**
	 * Slot i is stored as record i + 2.
	 */
	public static void saveCurrentSlot() {
		saveSlotRecord(GameScreen.currentSlotIndex + 1);
	}

	/**
	 * Makes sure records for the settings and the three slots exist: each index missing from the
	 * store is written from current values in order, so addRecord assigns ids 1 to 4 as
	 * loadSlotRecord expects. An error on one index is ignored and the next is tried.
	 */
	private static void openRecordStores() {
		final String storeName = "TFAWAKENING";
		for (int i = 0; i < 4; ++i) {
			try {
				final RecordStore store = RecordStore.openRecordStore(storeName, true);
				if (store.getNumRecords() < i + 1) {
					store.closeRecordStore();
					saveSlotRecord(i);
				} else {
					store.closeRecordStore();
				}
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Reads record slot + 1 when the store has it: index 0 holds launchCount, recordPlayCount and
	 * the two sound flags, and indices 1 to 3 are handed to the matching GameProgress. A missing
	 * record or any error leaves the values as they were.
	 */
	private static void loadSlotRecord(final int slot) {
		final String storeName = "TFAWAKENING";
		int recordSlot = slot;
		try {
			final RecordStore store;
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > slot) {
				final byte[] record = store.getRecord(slot + 1);
				final ByteArrayInputStream stream = new ByteArrayInputStream(record);
				final DataInputStream stream2 = new DataInputStream(stream);
				if (recordSlot == 0) {
					GameScreen.launchCount = stream2.readInt();
					GameScreen.recordPlayCount = stream2.readInt();
					GameScreen.musicEnabled = stream2.readBoolean();
					GameScreen.vibrateEnabled = stream2.readBoolean();
				} else {
					GameScreen.saveSlots[recordSlot - 1].load(stream2);
				}
				stream2.close();
				stream.close();
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes index slot as record slot + 1 in the layout loadSlotRecord reads. A record is
	 * appended only when the store holds no more than slot records, which gives the right id only
	 * if lower indices were written first; otherwise the record is overwritten. Returns false on
	 * any error.
	 */
	private static boolean saveSlotRecord(final int slot) {
		final String storeName = "TFAWAKENING";
		int recordSlot = slot;
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final DataOutputStream stream2 = new DataOutputStream(stream);
			if (recordSlot == 0) {
				stream2.writeInt(GameScreen.launchCount);
				stream2.writeInt(GameScreen.recordPlayCount);
				stream2.writeBoolean(GameScreen.musicEnabled);
				stream2.writeBoolean(GameScreen.vibrateEnabled);
			} else {
				GameScreen.saveSlots[recordSlot - 1].save(stream2);
			}
			final byte[] bytes = stream.toByteArray();
			stream2.close();
			stream.close();
			if (store.getNumRecords() <= slot) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(slot + 1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			// Closes the store on failure, as saveMusicSettings does.
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			return false;
		}
	}

	/**
	 * Reads a count followed by that many strings with DataInputStream.readUTF. A missing resource
	 * leaves strings as it was; a failure part way leaves the remaining entries null.
	 */
	private static void loadStringTable(final String resourcePath) {
		DataInputStream stream = null;
		try {
			final InputStream resourceStream = GameScreen.instance.getClass().getResourceAsStream(resourcePath);
			GameScreen.strings = new String[(stream = new DataInputStream(resourceStream)).readInt()];
			for (int index = 0; index < GameScreen.strings.length; ++index) {
				GameScreen.strings[index] = stream.readUTF();
			}
		} catch (Exception ex) {
		} finally {
			try {
				stream.close();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * Out-of-range indices yield a visible placeholder naming the index instead of throwing.
	 */
	private static String getText(final int index) {
		if (index < GameScreen.strings.length) {
			return GameScreen.strings[index];
		}
		return new StringBuffer().append("No text: ").append(index).toString();
	}

	/**
	 * Replaces each %U in turn with the next argument. Example: "Use %U to %U" with "5" and "fire"
	 * gives "Use 5 to fire".
	 */
	private static String formatText(final int index, final String[] args) {
		String text = new String(getText(index));
		if (args.length == 1) {
			text = replaceToken(text, "%U", args[0]);
		} else {
			for (int argIndex = 0; argIndex < args.length; ++argIndex) {
				text = replaceToken(text, "%U", args[argIndex]);
			}
		}
		return text;
	}

	public static String replaceToken(final String text, final String token, final String replacement) {
		final int tokenIndex;
		final String result;
		if ((tokenIndex = text.indexOf(token)) != -1) {
			result = new StringBuffer().append(text.substring(0, tokenIndex)).append(replacement).append(text.substring(tokenIndex + token.length())).toString();
		} else {
			result = text;
		}
		return result;
	}

	/**
	 * Breaks text into lines no wider than maxWidth in the given font. Each line grows break by
	 * break via nextWordBreak until it would be too wide, then falls back to the previous break,
	 * or, when even the first word is too wide, cuts that word at its longest fitting prefix. A
	 * newline ends a line and is skipped; lines are trimmed.
	 */
	public static String[] wrapText(final String text, final int maxWidth, final int fontIndex) {
		final Vector lines = new Vector();
		int lineStart = 0;
		final int length = text.length();
		String lineText = null;
		int lineEnd;
		do {
			lineEnd = lineStart;
			int newlineAt = text.indexOf(10, lineEnd);
			do {
				final int lastBreak = lineEnd;
				final String previousLine = lineText;
				lineEnd = nextWordBreak(text, lineEnd);
				if (newlineAt > -1 && newlineAt < lineEnd) {
					lineEnd = newlineAt;
				}
				lineText = text.substring(lineStart, lineEnd).trim();
				if (BitmapFontCache.stringWidth2(fontIndex, lineText) > maxWidth) {
					// Example: if only "Supercal" of a long first word fits, the line ends after
					// those 8 characters and the next line starts with the rest.
					if (lastBreak == lineStart) {
						// If not even a one-character prefix fits, the over-wide line is kept
						// whole.
						for (int cut = lineText.length() - 1; cut > 0; --cut) {
							final String shorter = lineText.substring(0, cut);
							if (BitmapFontCache.stringWidth2(fontIndex, shorter) <= maxWidth) {
								lineEnd = lastBreak + cut;
								lineText = shorter;
								break;
							}
						}
					} else {
						// Returns to the last break that fit; previousLine already holds that
						// shorter line's trimmed text.
						lineEnd = lastBreak;
						lineText = previousLine;
					}
					break;
				}
				if (lineEnd == newlineAt) {
					++lineEnd;
					break;
				}
			} while (lineEnd < length);
			lines.addElement(lineText);
			lineStart = lineEnd;
		} while (lineEnd < length);
		final String[] result = new String[lines.size()];
		lines.copyInto(result);
		return result;
	}

	/**
	 * Returns where the next break may fall: right after a wide character at the start, just past
	 * the next space, at the end of the text when no space remains, or before the first wide
	 * character met on the way.
	 */
	private static int nextWordBreak(final String text, int i) {
		if (isWideChar(text.charAt(i))) {
			return i + 1;
		}
		int spaceAt;
		while ((spaceAt = text.indexOf(32, i)) == 0) {
			++i;
		}
		int end = spaceAt;
		if (end == -1) {
			end = text.length();
		} else {
			++end;
		}
		for (int j = i + 1; j < end; ++j) {
			if (isWideChar(text.charAt(j))) {
				return j;
			}
		}
		return end;
	}

	// CJK and full-width characters can break a line anywhere.
	private static boolean isWideChar(final int ch) {
		if ((ch >= 11904 && ch < 44032) || (ch >= 63744 && ch < 64256) || (ch >= 65280 && ch < 65504)) {
			return true;
		}
		return false;
	}

	/**
	 * Trims the property value; an absent property gives null.
	 */
	public static String getAppProperty2(final String key) {
		final String appProperty;
		if ((appProperty = GameScreen.midlet.getAppProperty(key)) != null) {
			return appProperty.trim();
		}
		return null;
	}

	/**
	 * Gives 0 to bound − 1 because % keeps the sign of the dividend and abs folds negatives back.
	 * Example: nextInt −7 with bound 3 gives −1, then 1.
	 */
	public static int randomInt(final int bound) {
		return Math.abs(GameScreen.random.nextInt() % bound);
	}

	/**
	 * Reads held keys without consuming them.
	 */
	public static boolean isKeyFlagSet(final int flag) {
		if ((GameScreen.heldKeys & flag) != 0x0) {
			return true;
		}
		return false;
	}

	/**
	 * Consumes: on a match all pressed flags are cleared, not just this one, so later tests in the
	 * same frame see nothing.
	 */
	public static boolean testKeyFlag(final int flag) {
		if ((GameScreen.pressedKeys & flag) != 0x0) {
			GameScreen.pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static boolean consumeAnyKey() {
		if (GameScreen.pressedKeys != 0) {
			GameScreen.pressedKeys = 0;
			return true;
		}
		return false;
	}

	public static void clearKeys() {
		GameScreen.pressedKeys = 0;
		GameScreen.heldKeys = 0;
	}

	/**
	 * Only the latest press is kept: earlier held and pending flags are cleared first. The back
	 * key matches either sign of its configured code. An exception while mapping leaves no flag
	 * set.
	 */
	public final synchronized void keyPressed(final int keyCode) {
		clearKeys();
		try {
			int flag;
			if (keyCode == FontRegistry.backKeyCode || keyCode == -FontRegistry.backKeyCode) {
				flag = 128;
			} else if (GameScreen.textEntryMode) {
				flag = mapKeyCodeAlternate(keyCode);
			} else {
				flag = mapKeyCode(keyCode);
			}
			GameScreen.heldKeys |= flag;
			GameScreen.pressedKeys |= flag;
			GameScreen.lastKeyPressed = flag;
		} catch (Exception ex) {
		}
	}

	/**
	 * Maps key codes to flags: 53 gives fire (16), the soft keys 64 and 128 (swapped by
	 * softKeyReverse), digits 2, 8, 4 and 6 the direction flags 1, 2, 4 and 8, other digits, * and
	 * # their own bits, anything else its MIDP game action, and 32768 when nothing matches.
	 */
	private int mapKeyCode(final int keyCode) {
		if (keyCode == 53) {
			return 16;
		}
		if (keyCode == FontRegistry.leftKeyCode || keyCode == -FontRegistry.leftKeyCode) {
			if (GameScreen.softKeyReverse) {
				return 128;
			}
			return 64;
		} else if (keyCode == FontRegistry.rightKeyCode || keyCode == -FontRegistry.rightKeyCode) {
			if (GameScreen.softKeyReverse) {
				return 64;
			}
			return 128;
		} else if (keyCode == 50) {
			return 1;
		} else if (keyCode == 56) {
			return 2;
		} else if (keyCode == 52) {
			return 4;
		} else if (keyCode == 54) {
			return 8;
		} else if (keyCode == 49) {
			return 256;
		} else if (keyCode == 51) {
			return 512;
		} else if (keyCode == 55) {
			return 1024;
		} else if (keyCode == 57) {
			return 2048;
		} else if (keyCode == 42) {
			return 4096;
		} else if (keyCode == 35) {
			return 8192;
		} else if (keyCode == 48) {
			return 16384;
		}
		else
			switch (getGameAction(keyCode)) {
			// getGameAction may throw IllegalArgumentException for a code the device does not
			// know; keyPressed catches it.
			case 1: {
				return 1;
			}
			case 6: {
				return 2;
			}
			case 2: {
				return 4;
			}
			case 5: {
				return 8;
			}
			case 8: {
				return 16;
			}
			default: {
				return 32768;
			}
		}
	}

	public final synchronized void keyReleased(final int keyCode) {
		// Releasing a key clears the held flags; a press the game has not handled yet stays pending.
		GameScreen.heldKeys = 0;
	}

	/**
	 * With double buffering, paints the frame into offscreenImage first, with offscreenReady false
	 * so paint draws everything, then marks it ready so the canvas paint only copies it.
	 * serviceRepaints makes the canvas paint finish before this returns.
	 */
	private static void repaintScreen() {
		if (GameScreen.useOffscreen) {
			GameScreen.offscreenReady = false;
			GameScreen.instance.paint(GameScreen.offscreenImage.getGraphics());
			GameScreen.offscreenReady = true;
		}
		GameScreen.instance.repaint();
		GameScreen.instance.serviceRepaints();
	}

	/**
	 * Clears the flag; then, except in states 11 and 0, on the sound prompt and on the demo page
	 * titled strings[68], drops pending keys, and during play lets GameLogic react to the idle.
	 */
	private static void handleIdleTimeout() {
		GameScreen.timedOut = false;
		if (GameScreen.screenState != 11 && GameScreen.screenState != 0 && (GameScreen.currentMenu.items == null || GameScreen.currentMenu.items[0] != GameScreen.strings[83]) && (!DemoManager.isDemoEnabled() || GameScreen.currentMenu.items == null || GameScreen.currentMenu.items[0] != GameScreen.strings[68])) {
			clearKeys();
			if (GameScreen.screenState == 100) {
				GameLogic.onIdle();
			}
		}
	}

	// Swaps the PNG palette (PLTE) chunk of an image for the given chunk bytes.
	public static byte[] replaceChunk(final byte[] original, final byte[] replacement) {
		// If the type bytes are not found, the chunk is taken to start at this fixed offset.
		int chunkStart = 37;
		for (int index = 0; index < original.length - 4; ++index) {
			if (original[index] == 80 && original[index + 1] == 76 && original[index + 2] == 84 && original[index + 3] == 69) {
				chunkStart = index;
				break;
			}
		}
		// A PNG chunk is a 4-byte big-endian length, 4 type bytes, the data and a 4-byte CRC, so
		// it starts 4 bytes before its type and spans length + 12 bytes; replacement must be a
		// whole chunk in that layout. Example: data length 48 removes 60 bytes and puts
		// replacement in their place.
		final int lengthOffset = chunkStart - 4;
		final int oldLength = ((original[lengthOffset] & 0xFF) << 24 | (original[lengthOffset + 1] & 0xFF) << 16 | (original[lengthOffset + 2] & 0xFF) << 8 | (original[lengthOffset + 3] & 0xFF)) & ~0x0;
		final int totalSize = oldLength + 12;
		final byte[] result = new byte[original.length - totalSize + replacement.length];
		System.arraycopy(original, 0, result, 0, lengthOffset);
		System.arraycopy(replacement, 0, result, lengthOffset, replacement.length);
		System.arraycopy(original, lengthOffset + totalSize, result, lengthOffset + replacement.length, original.length - (lengthOffset + totalSize));
		return result;
	}

	private static void stopRunning() {
		GameScreen.running = false;
	}

	// Multiplies two 16.16 fixed-point values.
	public static int fixedPointMultiply(final int fixedValue, final int rawValue) {
		return (int) ((long) fixedValue * rawValue >> 16);
	}

	// Opens the current menu with its 200 ms grow animation.
	public static void activateMenu() {
		GameScreen.animationWidth = 0;
		// Step per millisecond in 16.16: 65536 / 200 = 327, so each 60 ms frame adds 19620 and the
		// box reaches full size on the fourth frame, where it is clamped to 65536.
		GameScreen.animationStep = 65536 / 200;
		GameScreen.animating = true;
	}

	/**
	 * Shows the box at full size with no animation; setMenu calls this whenever it resets the
	 * layout, so activateMenu must come after setMenu for the growth to show.
	 */
	public static void resetAnimation() {
		GameScreen.animationWidth = 65536;
		GameScreen.animating = false;
	}

	/**
	 * Advances the growth by elapsed milliseconds; on completion it clamps, stops and clears keys,
	 * so presses made during the growth are dropped.
	 */
	private static void stepAnimation(final int elapsed) {
		GameScreen.animationWidth += fixedPointMultiply(GameScreen.animationStep, elapsed << 16);
		if (GameScreen.animationWidth >= 65536) {
			GameScreen.animationWidth = 65536;
			GameScreen.animating = false;
			clearKeys();
		}
	}

	private static boolean isFullScreenMenu() {
		return isFullScreenMenuType(GameScreen.currentMenu);
	}

	/**
	 * Menus drawn over the scroll strip rather than as a panel: the main menu and the menus for
	 * starting a game, the exit prompt, and sound settings or help when opened from the main menu.
	 */
	private static boolean isFullScreenMenuType(final ChoiceList menu) {
		if (menu == GameScreen.mainMenu || menu == GameScreen.stateMenu || menu == GameScreen.gameModeMenu || menu == GameScreen.confirmYesNoMenu || menu == GameScreen.playersMenu || menu == GameScreen.mapMenu || menu == GameScreen.optionMenu || menu == GameScreen.overwriteSlotMenu || (menu.previous == GameScreen.mainMenu && (menu == GameScreen.soundMenu || menu == GameScreen.helpTopicsMenu)) || menu == GameScreen.saveSlotMenu || menu == GameScreen.exitMenu) {
			return true;
		}
		return false;
	}

	/**
	 * True in play and for menus opened during play: options, items, help pages unless help was
	 * opened from the main menu, sound settings opened from options, the quit and restart prompts,
	 * and the extra menus. These draw over the game scene.
	 */
	private static boolean isOverlayMenu() {
		if (GameScreen.screenState == 100 || (GameScreen.screenState == 10 && (GameScreen.currentMenu == GameScreen.optionsMenu || GameScreen.currentMenu == GameScreen.itemsMenu || ((GameScreen.currentMenu == GameScreen.helpTopicsMenu || GameScreen.currentMenu == GameScreen.howToPlayMenu || GameScreen.currentMenu == GameScreen.controlsMenu || GameScreen.currentMenu == GameScreen.unitsMenu || GameScreen.currentMenu == GameScreen.terrainMenu) && GameScreen.helpTopicsMenu.previous != GameScreen.mainMenu) || (GameScreen.currentMenu == GameScreen.soundMenu && GameScreen.currentMenu.previous == GameScreen.optionsMenu) || GameScreen.currentMenu == GameScreen.quitMenu || GameScreen.currentMenu == GameScreen.restartLevelMenu || (GameScreen.extraMenus != null && (GameScreen.currentMenu == GameScreen.extraMenus[0] || GameScreen.currentMenu == GameScreen.extraMenus[1])))))
		{
			return true;
		}
		return false;
	}

	/**
	 * Kind 2 marks text pages, which scroll line by line and use font 1.
	 */
	private static boolean isScrollMenu() {
		if (GameScreen.currentMenu.kind == 2) {
			return true;
		}
		return false;
	}

	/**
	 * Hit-tests touchAreas in order and acts on the first region that contains the tap; on the
	 * wait-for-key screen any tap is a fire press.
	 */
	public final void pointerPressed(final int x, final int y) {
		if (GameScreen.screenState == 4) {
			keyPressed(53);
			return;
		}
		final int areaCount = (GameScreen.touchAreas == null) ? 0 : GameScreen.touchAreas.size();
		for (int index = 0; index < areaCount; ++index) {
			Region area = (Region) GameScreen.touchAreas.elementAt(index);
			// On the demo intro and the demo page titled strings[97], soft key regions are widened
			// to the wider of two labels, and one not at the left edge is moved against the right
			// edge.
			final boolean textMode = GameScreen.introShown || (DemoManager.isDemoEnabled() && GameScreen.currentMenu.items != null && GameScreen.currentMenu.items[0] == GameScreen.strings[97]);
			if (textMode && area.active) {
				final Region adjusted = new Region(area);
				final int labelWidthA = BitmapFontCache.stringWidth2(0, GameScreen.strings[70]);
				int labelWidthB;
				if (GameScreen.introShown) {
					labelWidthB = BitmapFontCache.stringWidth2(0, GameScreen.strings[69]);
				} else {
					labelWidthB = BitmapFontCache.stringWidth2(0, GameScreen.strings[72]);
				}
				final int maxWidth = Math.max(labelWidthB, labelWidthA);
				adjusted.width = maxWidth;
				if (adjusted.x > 1) {
					adjusted.x = FontRegistry.screenWidth - maxWidth;
				}
				area = adjusted;
			}
			if (area.contains(x, y)) {
				// A tap on a list row first selects it; only a tap on the row already selected
				// sends fire (53).
				if (area.kind == 1) {
					final int rowValue = area.values[0];
					final int newSelected;
					if ((newSelected = GameScreen.currentMenu.findEnabledFrom(rowValue, GameScreen.firstDrawnItem)) != GameScreen.currentMenu.selected) {
						GameScreen.currentMenu.selected = newSelected;
						updateMenuSelection();
						return;
					}
					keyPressed(53);
					return;
				} else if (area.kind == 0) {
					keyPressed(area.values[0]);
					return;
				} else if (area.kind == 2) {
					// Board taps pass the tile packed with the first argument in the high 16 bits
					// and the second in the low 16 bits; −1 means no tile. Example: 0x00030005
					// gives 3 and 5.
					final int tile;
					if ((tile = LevelScene3D.screenToTile(x, y)) != -1) {
						GameModel.selectTile((tile & 0xFFFF0000) >> 16, tile & 0xFFFF);
					}
					return;
				}
			}
		}
	}

	public final void pointerReleased(final int x, final int y) {
	}

	public final void pointerDragged(final int x, final int y) {
	}

	/**
	 * Removes every region except soft-key regions (active), creating the list on first use.
	 */
	public static void clearTouchAreas() {
		if (GameScreen.touchAreas == null) {
			GameScreen.touchAreas = new Vector();
			return;
		}
		if (GameScreen.touchAreas.size() == 0) {
			return;
		}
		int index = 0;
		while (index < GameScreen.touchAreas.size()) {
			final Region area;
			if (!(area = (Region) GameScreen.touchAreas.elementAt(index)).active) {
				GameScreen.touchAreas.removeElementAt(index);
			} else {
				++index;
			}
		}
	}

	/**
	 * Appends and re-sorts, so soft keys stay in front and a full-screen region stays last.
	 */
	public static void addTouchArea(final Region area) {
		if (area == null) {
			return;
		}
		GameScreen.touchAreas.addElement(area);
		sortTouchAreas();
	}

	/**
	 * Full-screen region carrying code 53; sorting keeps it last, so any smaller region hit first
	 * wins.
	 */
	public static void addFullScreenArea() {
		final Region area;
		(area = Region.fromValue(53)).x = 0;
		area.y = 0;
		area.width = FontRegistry.screenWidth;
		area.height = FontRegistry.screenHeight;
		addTouchArea(area);
		sortTouchAreas();
	}

	/**
	 * Replaces the soft-key regions with new ones at the current soft key positions, carrying
	 * FontRegistry's left and right soft key ids.
	 */
	public static void addSoftKeyAreas() {
		int index = 0;
		while (index < GameScreen.touchAreas.size()) {
			final Region area;
			if ((area = (Region) GameScreen.touchAreas.elementAt(index)).active) {
				GameScreen.touchAreas.removeElement(area);
			} else {
				++index;
			}
		}
		final int softY = softKeyY();
		final int leftX = softKeyLeftX();
		final int rightX = softKeyRightX();
		final short spriteWidth = GameScreen.softKeySprites[0].width;
		final short spriteHeight = GameScreen.softKeySprites[0].height;
		final Region leftArea;
		(leftArea = Region.fromValue(FontRegistry.leftSoftKeyId())).x = leftX;
		leftArea.y = softY;
		leftArea.width = spriteWidth;
		leftArea.height = spriteHeight;
		leftArea.active = true;
		addTouchArea(leftArea);
		final Region rightArea;
		(rightArea = Region.fromValue(FontRegistry.rightSoftKeyId())).x = rightX;
		rightArea.y = softY;
		rightArea.width = spriteWidth;
		rightArea.height = spriteHeight;
		rightArea.active = true;
		addTouchArea(rightArea);
		sortTouchAreas();
	}

	// Full-screen areas go last and soft-key areas first, so they are hit-tested in that order.
	private static void sortTouchAreas() {
		int index = 0;
		while (index < GameScreen.touchAreas.size()) {
			final Region area;
			if ((area = (Region) GameScreen.touchAreas.elementAt(index)).x == 0 && area.y == 0 && area.width == FontRegistry.screenWidth && area.height == FontRegistry.screenHeight && index < GameScreen.touchAreas.size() - 1) {
				GameScreen.touchAreas.removeElement(area);
				GameScreen.touchAreas.addElement(area);
			} else {
				if (area.active) {
					GameScreen.touchAreas.removeElement(area);
					GameScreen.touchAreas.insertElementAt(area, 0);
				}
				++index;
			}
		}
	}

	/**
	 * Saves the non-soft-key regions so restoreTouchAreas can bring them back after other regions
	 * replace them.
	 */
	public static void snapshotTouchAreas() {
		int count = GameScreen.touchAreas.size();
		for (int index = 0; index < GameScreen.touchAreas.size(); ++index) {
			final Region area;
			if ((area = (Region) GameScreen.touchAreas.elementAt(index)).active) {
				--count;
			}
		}
		GameScreen.savedTouchAreas = new Region[count];
		int savedIndex = 0;
		for (int index = 0; index < GameScreen.touchAreas.size(); ++index) {
			final Region area;
			if (!(area = (Region) GameScreen.touchAreas.elementAt(index)).active) {
				GameScreen.savedTouchAreas[savedIndex++] = area;
			}
		}
	}

	public static void restoreTouchAreas() {
		clearTouchAreas();
		for (int index = 0; index < GameScreen.savedTouchAreas.length; ++index) {
			final Region area;
			if (!(area = GameScreen.savedTouchAreas[index]).active) {
				GameScreen.touchAreas.addElement(area);
			}
		}
	}

	/**
	 * Moves the soft-key regions to the current softKeyY, which depends on whether an overlay menu
	 * is showing.
	 */
	public static void updateTouchAreaPositions() {
		for (int index = 0; index < GameScreen.touchAreas.size(); ++index) {
			final Region area;
			if ((area = (Region) GameScreen.touchAreas.elementAt(index)).active) {
				area.y = softKeyY();
			}
		}
	}

	/**
	 * Matches presses against cheatCodes during play: a key that starts a row begins matching,
	 * each correct next key advances, a wrong key abandons the attempt without starting a new one,
	 * and the last key runs that row's GameLogic action. Example: row 1 needs flags 2, 8, 2, 4, 4,
	 * 4096 in that order.
	 */
	private static void checkCheatCode() {
		if (GameScreen.screenState == 100 && GameScreen.lastKeyPressed != -1) {
			if (GameScreen.cheatStage == -1) {
				for (int index = 0; index < GameScreen.cheatCodes.length; ++index) {
					if (GameScreen.lastKeyPressed == GameScreen.cheatCodes[index][0]) {
						GameScreen.cheatStage = index;
						GameScreen.cheatIndex = 1;
						break;
					}
				}
			} else if (GameScreen.lastKeyPressed == GameScreen.cheatCodes[GameScreen.cheatStage][GameScreen.cheatIndex]) {
				++GameScreen.cheatIndex;
				if (GameScreen.cheatIndex >= GameScreen.cheatCodes[GameScreen.cheatStage].length) {
					GameScreen.cheatIndex = 0;
					clearKeys();
					if (GameScreen.cheatStage == 0) {
						GameLogic.cheatUnlockLevels();
					} else if (GameScreen.cheatStage == 1) {
						GameLogic.cheatUnlockStages();
					} else if (GameScreen.cheatStage == 2) {
						GameLogic.setMaxCounter();
					} else if (GameScreen.cheatStage == 3) {
						GameLogic.cheatMaxProgress();
					}
					GameScreen.cheatStage = -1;
				}
			} else {
				GameScreen.cheatStage = -1;
				GameScreen.cheatIndex = 0;
			}
			GameScreen.lastKeyPressed = -1;
		}
	}

	/**
	 * Number entry mapping: 0 and 5 get their own flags 65536 and 131072, so 5 is no longer fire,
	 * while 2, 4, 6 and 8 keep the direction flags that parseNumberInput reads as those digits.
	 */
	private int mapKeyCodeAlternate(final int keyCode) {
		switch (keyCode) {
		case 49: {
			return 256;
		}
		case 51: {
			return 512;
		}
		case 55: {
			return 1024;
		}
		case 57: {
			return 2048;
		}
		case 42: {
			return 4096;
		}
		case 35: {
			return 8192;
		}
		case 48: {
			return 65536;
		}
		case 53: {
			return 131072;
		}
		case 50: {
			return 1;
		}
		case 56: {
			return 2;
		}
		case 52: {
			return 4;
		}
		case 54: {
			return 8;
		}
		default: {
			return mapKeyCode(keyCode);
		}
		}
	}

	/**
	 * Reads at most one digit key per frame into DemoManager.phoneNumber, up to 10 digits; *
	 * deletes the last digit. Returns whether the number changed. Example: "12345" and key 7 (flag
	 * 1024) give "123457".
	 */
	private static boolean parseNumberInput() {
		String digit = "";
		boolean changed = false;
		if (testKeyFlag(65536)) {
			digit = "0";
		} else if (testKeyFlag(256)) {
			digit = "1";
		} else if (testKeyFlag(1)) {
			digit = "2";
		} else if (testKeyFlag(512)) {
			digit = "3";
		} else if (testKeyFlag(4)) {
			digit = "4";
		} else if (testKeyFlag(131072)) {
			digit = "5";
		} else if (testKeyFlag(8)) {
			digit = "6";
		} else if (testKeyFlag(1024)) {
			digit = "7";
		} else if (testKeyFlag(2)) {
			digit = "8";
		} else if (testKeyFlag(2048)) {
			digit = "9";
		} else if (testKeyFlag(4096) && DemoManager.phoneNumber.length() > 0) {
			DemoManager.phoneNumber = DemoManager.phoneNumber.substring(0, DemoManager.phoneNumber.length() - 1);
			changed = true;
		}
		if (!digit.equals("") && DemoManager.phoneNumber.length() < 10) {
			DemoManager.phoneNumber = new StringBuffer().append(DemoManager.phoneNumber).append(digit).toString();
			changed = true;
		}
		return changed;
	}

	/**
	 * Reads LicenseScreen's failed flag and run count from record 1 of a separate store; with no
	 * record it sets failed false, offline true and the run count 0.
	 */
	public static void loadMusicSettings() {
		final String storeName = "RMS_MRC";
		try {
			final RecordStore store;
			if ((store = RecordStore.openRecordStore(storeName, true)).getNumRecords() > 0) {
				final byte[] record = store.getRecord(1);
				final ByteArrayInputStream stream = new ByteArrayInputStream(record);
				final DataInputStream stream2 = new DataInputStream(stream);
				LicenseScreen.offline = false;
				LicenseScreen.failed = (stream2.readInt() != 0);
				LicenseScreen.runCount = stream2.readInt();
				stream2.close();
				stream.close();
			} else {
				LicenseScreen.failed = false;
				LicenseScreen.offline = true;
				LicenseScreen.runCount = 0;
			}
			store.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	/**
	 * Writes the same two ints, adding record 1 on the first save and overwriting it afterwards;
	 * returns false on any error.
	 */
	public static boolean saveMusicSettings() {
		final String storeName = "RMS_MRC";
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore(storeName, true);
			final ByteArrayOutputStream stream = new ByteArrayOutputStream();
			final DataOutputStream stream2;
			(stream2 = new DataOutputStream(stream)).writeInt(LicenseScreen.failed ? 1 : 0);
			stream2.writeInt(LicenseScreen.runCount);
			final byte[] bytes = stream.toByteArray();
			stream.close();
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
			return true;
		} catch (Exception ex) {
			try {
				store.closeRecordStore();
			} catch (Exception ex2) {
			}
			return false;
		}
	}
}
