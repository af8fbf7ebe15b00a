/*
 * Runs a full-screen game as a state machine driven by a background thread that requests and waits
 * for a repaint about every 50 ms. paint() dispatches on the state byte to draw menus, help, the
 * level intro, the play HUD, the end-of-level bonus tally, the ending scroll and game over, and it
 * moves between states on frame counters. Key handlers switch states or pass movement and fire to
 * the current BoardView, while game objects call back addScore, takeDamage, fireShot, pushValue,
 * popValue, applyItem and loseLife. Strings and images come from resource files listed by an index
 * file read in the constructor, and three options persist in a record store. During play the HUD
 * is redrawn piecewise: mutators set dirty flags and drawChanged repaints and clears them.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Extends FullCanvas so drawing covers the whole display, soft-key areas included.
 */
public class MainCanvas extends FullCanvas implements Runnable {

	/**
	 * Holds the most recently built Sound; playSound replaces it for each known effect and replays
	 * it.
	 */
	Sound sound = null;

	private boolean pauseMode = false;

	/**
	 * When true, drawMenu paints the full background on its next call and then clears the flag;
	 * resetMenu, pauseGame and endGame set it.
	 */
	private boolean fullRedraw = true;

	private int score;

	private int lives;

	private int spareCounter = 0;

	private int spareValue;

	/**
	 * Frame counter for the current state, zeroed by setState; standby counts to 40, game over to
	 * 60, the bonus tally runs through thresholds up to 403, and drawMenu uses it as a first-frame
	 * flag.
	 */
	private int stateTimer = 0;

	private boolean unusedFlag = false;

	/**
	 * Loop condition of run(); clearing it ends the loop after the current frame, and run() then
	 * nulls gameThread.
	 */
	private boolean running = false;

	private boolean newGameFlag = false;

	private String savedText = "";

	/**
	 * Count of records from the last loadTexts call with load true, used as the line count for
	 * help paging and the ending scroll; -1 until first set.
	 */
	private int textPageCount = -1;

	private int screenWidth;

	private int screenHeight;

	private int spareIndex = 0;

	private int spareLimit = 20;

	private byte defaultLevel = 1;

	private byte currentLevel = 1;

	/**
	 * Last regular level number; advanceStage treats any higher level other than 999 as the end of
	 * the game.
	 */
	private final byte stageLimit = 11;

	private final byte startLives = 3;

	private Image bgImage;

	private Image overlayImage;

	protected Thread gameThread;

	protected boolean stageActive = false;

	protected boolean sceneReady = false;

	/**
	 * Frames the level intro stays up; after the first start it is set to 1, so later intros show
	 * for a single frame before the level begins.
	 */
	private int startupTimer = 30;

	protected MIDlet midlet;

	protected int menuIndex = 0;

	protected int lastMenuIndex = 0;

	private LevelLoader levelManager;

	private BoardView currentStage;

	private byte stageOffsetX = 18;

	private byte stageOffsetY = 18;

	private String[] mainMenuItems = new String[5];

	private String[] soundOptions = new String[3];

	private String[] toggleOptions = new String[2];

	private String[] pauseMenuItems = new String[2];

	private String[] altMenuItems = null;

	/**
	 * Points at either mainMenuItems or pauseMenuItems; equals on arrays compares references, so
	 * this identity decides which menu actions handleMenuKey runs.
	 */
	protected String[] currentMenu = mainMenuItems;

	/**
	 * Level passed to startLevel when the intro ends: maxLevel for continue, defaultLevel for a
	 * new game.
	 */
	private byte selectedLevel = -1;

	private int unusedIndex = 0;

	private final int reserved = 0;

	private int helpScroll = 0;

	private final int reservedB = 0;

	private final int unusedLimit = 50;

	private final byte unusedMax = (byte) 120;

	private final byte unusedHeight = (byte) 60;

	private final byte unusedStep = (byte) 10;

	private final byte unusedSpacing = (byte) 10;

	private final byte unusedDelay = (byte) 10;

	private final int slotWidth = 162;

	private final byte unusedOffset = (byte) 55;

	private final byte hiddenY = (byte) -30;

	private final byte hiddenX = (byte) -30;

	/**
	 * Values of state; paint, keyPressed and hideNotify dispatch on them.
	 */
	public static final byte STATE_STANDBY = 1;

	public static final byte STATE_PLAYING = 2;

	public static final byte STATE_TRANSITION = 3;

	public static final byte STATE_MENU = 4;

	public static final byte STATE_BONUS_START = 5;

	public static final byte STATE_BONUS = 6;

	public static final byte STATE_STARTUP = 11;

	public static final byte STATE_RESET = 12;

	public static final byte STATE_RETRY = 13;

	public static final byte STATE_ENDING = 14;

	public static final byte STATE_ABOUT = 15;

	public static final byte STATE_HELP = 16;

	public static final byte STATE_RESTART = 17;

	public static final byte STATE_GAME_OVER = 18;

	public static final byte STATE_PAUSED = 19;

	public static final byte STATE_HIGH_SCORE = 20;

	public static final byte STATE_CONFIRM_QUIT = 21;

	protected byte state = STATE_STANDBY;

	/**
	 * Effect ids accepted by playSound.
	 */
	public static final byte SOUND_TICK = 0;

	public static final byte SOUND_BEEP = 1;

	public static final byte SOUND_CLICK = 2;

	public static final byte SOUND_SHOT = 3;

	public static final byte SOUND_ALERT = 4;

	public static final byte SOUND_BONUS = 5;

	public static final byte SOUND_DROP = 6;

	public static final byte SOUND_FAIL = 7;

	/**
	 * Player health, reset to 100 per stage; applyItem caps gains at 100, and drawChanged scales
	 * it onto the health bar.
	 */
	private int health = 100;

	private int bonusTotal = 0;

	private int speedTicks = 0;

	private int comboCount = 0;

	private int multiplier = 0;

	private int pendingScore = 0;

	private boolean gameOverSeen = false;

	private int spareTimer = 0;

	private int retryCount = 0;

	/**
	 * Shots fired this stage, counted by fireShot and reset by setupStage; the bonus tally divides
	 * by it to get the hit percentage.
	 */
	private int actionCount = 0;

	/**
	 * Height in pixels of the black bars the bonus fade grows from the top and bottom edges.
	 */
	private int fadeRows = 0;

	/**
	 * Set by any key during the bonus state; the tally waits at frame t7+2 until it is set.
	 */
	private boolean skipRequested = false;

	private Image cachedImage;

	private boolean spareReady = false;

	private boolean endPending = false;

	int countLimit = 15;

	int timeLimit = 15;

	/**
	 * Characters typed on the help screen, matched against the debug code; cleared after more than
	 * 10 characters or when leaving help.
	 */
	private String cheatBuffer = "";

	/**
	 * When true, damage and life loss are ignored, GAME_B jumps straight to the bonus, and the HUD
	 * shows a marker.
	 */
	private boolean debugMode = false;

	private int scoreAdjust;

	private int maxLevel = 1;

	private Image iconImage;

	private int unusedCounterV = 0;

	/**
	 * Health at stage start; with healthDelta it lets the bonus count all damage taken even if
	 * items healed it back.
	 */
	private int startHealth = 0;

	/**
	 * Sum of health gained from items this stage, e.g. start 100, take 30, heal 20 gives health 90
	 * and delta 20, so loss = 10 + 20 = 30.
	 */
	private int healthDelta = 0;

	private Font font;

	/**
	 * Gates drawChanged as a whole; the flags below each mark one HUD region for it to repaint.
	 */
	private boolean needsRedraw = true;

	private boolean healthDirty = true;

	private boolean powerDirty = true;

	private boolean footerDirty = true;

	private boolean livesDirty = true;

	private boolean topBarDirty = true;

	private boolean scoreDirty = true;

	private boolean itemsDirty = true;

	private boolean levelDirty = true;

	/**
	 * One-shot request to blank the alarm lamp once heat has cooled.
	 */
	private boolean flashOff = false;

	/**
	 * Weapon heat from 0 to 100: fireShot adds 3 per shot level, paint removes 3 every sixth
	 * frame, and above 80 the alarm lamp blinks.
	 */
	private int heat = 0;

	/**
	 * Number of values on valueStack, 0 to 2; it also serves as the shot level and sets how many
	 * item icons the HUD draws.
	 */
	private byte itemCount = 0;

	private boolean alarm = false;

	private boolean blinkOn = true;

	private byte frameCounter = 0;

	/**
	 * Counts frames up to 20; from then on each frame with itemCount 0 and ammo below 99 adds one
	 * ammo and restarts the count.
	 */
	private byte regenTimer = 0;

	/**
	 * Ammo counter, shown as two digits; reset to 99 for each stage.
	 */
	private int ammo = 99;

	/**
	 * Saves the ammo from before each pushValue so popValue can restore it; pushValue fills only
	 * indices 0 and 1.
	 */
	private int[] valueStack;

	private int highScore = 1500;

	/**
	 * 1 plays effects, 0 silences them; persisted as the first options record.
	 */
	private int soundEnabled = 1;

	private boolean menuDirty = false;

	private int bonusRaw = 0;

	private int bonusPercent = 0;

	/**
	 * Text index of the top row in the ending scroll; negative indices draw nothing, so starting
	 * at -10 lets several blank rows scroll by first.
	 */
	private int scrollIndex = -10;

	/**
	 * Pixel offset 0 to 11 within the current 12-pixel line of the ending scroll.
	 */
	private int scrollFrame = 0;

	/**
	 * 1 selects YES (reset progress) on the confirm screen, 0 selects NO.
	 */
	private int confirmChoice = 0;

	private long frameEnd = 0;

	private long frameStart = 0;

	private String indexFile;

	private Hashtable textTable;

	private String headerId;

	/**
	 * Byte sizes of the image resources, filled in order by loadIndex and read by loadImage.
	 */
	private int[] imageSizes;

	/**
	 * Maps a text set name to its resource path, filled by loadIndex.
	 */
	private Hashtable textFiles;

	int loadedRecordCount = 0;

	public MainCanvas(MIDlet midlet) {

		try {

			textTable = new Hashtable();

			textFiles = new Hashtable();

			imageSizes = new int[4];

			this.midlet = midlet;

			valueStack = new int[3];

			// Must run before any loadTexts or loadImage call, since it fills textFiles and
			// imageSizes.
			loadIndex("export.dat");

			loadTexts("TEXT_Perm", true);

			screenWidth = this.getWidth();

			screenHeight = this.getHeight();

			score = 0;

			lives = startLives;

			// loadRecords leaves entries null when the store does not exist yet, so on first run
			// the field defaults stay.
			String[] options = loadRecords("options9", 3);

			if (options[0] != null) soundEnabled = Integer.parseInt(options[0]);

			if (options[1] != null) maxLevel = Integer.parseInt(options[1]);

			if (options[2] != null) highScore = Integer.parseInt(options[2]);

			// Built after the options load because the sound item's label depends on soundEnabled.
			setMenuItems(true);

			pauseMenuItems[0] = getText("P1");

			pauseMenuItems[1] = getText("P2");

			levelManager = new LevelLoader(this);

			startThread();

			font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

			// Switches the display backlight on at full level.
			DeviceControl.setLights(0, 100);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public void takeDamage(int damage) {

		// The sound plays even in debug mode; only the health change is skipped.
		playSound(SOUND_FAIL);

		if (!debugMode) {

			health -= damage;

			healthDirty = true;

			needsRedraw = true;
		}
	}

	public LevelLoader getLevelManager() {
		return levelManager;
	}

	/**
	 * Marks every HUD region for repaint, needed whenever a full-screen state has drawn over the
	 * HUD.
	 */
	private void resetDirtyFlags() {

		needsRedraw = true;

		healthDirty = true;

		powerDirty = true;

		footerDirty = true;

		livesDirty = true;

		topBarDirty = true;

		scoreDirty = true;

		itemsDirty = true;

		levelDirty = true;
	}

	private void startLevel(int level) {

		score = 0;

		lives = startLives;

		// Set before advanceStage, which may replace it with STATE_HIGH_SCORE when the level is
		// past the last one.
		state = STATE_PLAYING;

		stageActive = false;

		// Loads currentStage, which setupStage then uses, so the order matters.
		advanceStage(level);

		setupStage(currentStage, level);

		startThread();

		currentLevel = (byte) level;
	}

	/**
	 * Resets the per-stage counters and the board so a retry or next level starts fresh; the
	 * background image is loaded only once per board.
	 */
	private void setupStage(BoardView stage, int level) {

		resetDirtyFlags();

		actionCount = 0;

		health = 100;

		heat = 0;

		ammo = 99;

		itemCount = 0;

		startHealth = health;

		healthDelta = 0;

		if (stage.getBackground() == null) {

			stage.setBackground(loadImage(1));
		}

		stage.clearKeys();

		stage.restart();
	}

	private void advanceStage(int level) {

		running = false;

		// Three cases: past the last level with lives left starts the ending scroll; a playable
		// level, or 999, frees the menu background and loads the board; otherwise lives and level
		// are reset.
		if (level > stageLimit && level != 999 && lives > 0) {

			loadTexts("TEXT_END", true);

			textPageCount = getLoadedRecordCount();

			state = STATE_HIGH_SCORE;

			stateTimer = 0;

			fadeRows = 0;

		} else if ((level <= stageLimit && lives > 0) || level == 999) {

			bgImage = null;

			System.gc();

			loadStage(level);

		} else {

			setLives(startLives);

			currentLevel = defaultLevel;
		}

		startThread();
	}

	/**
	 * With load true it loads the menu strings and builds the labels; with false it removes those
	 * keys from textTable and nulls the arrays to free memory during play.
	 */
	private void setMenuItems(boolean load) {

		if (load) {

			loadTexts("TEXT_Menu", true);

			mainMenuItems[0] = getText("MM1");

			mainMenuItems[1] = getText("MM2");

			mainMenuItems[2] = getText("MM3");

			// The sound item label is the MM3 text plus the current ON or OFF text.
			if (soundEnabled == 0) mainMenuItems[2] += getText("OFF");

			else mainMenuItems[2] += getText("ON");

			mainMenuItems[3] = getText("MM4");

			mainMenuItems[4] = getText("MM5");

			soundOptions[0] = getText("QUIET");

			soundOptions[1] = getText("LOUD");

			soundOptions[2] = getText("OFF");

			toggleOptions[0] = getText("ON");

			toggleOptions[1] = getText("OFF");

		} else {

			loadTexts("TEXT_Menu", false);

			for (int index = 0; index < mainMenuItems.length; index++)
				mainMenuItems[index] = null;

			for (int index = 0; index < soundOptions.length; index++)
				soundOptions[index] = null;

			for (int index = 0; index < toggleOptions.length; index++)
				toggleOptions[index] = null;
		}
	}

	/**
	 * Plays only when soundEnabled is 1; each known effect builds a new Sound from its byte array
	 * with format 1 and plays it once at gain 100.
	 */
	public void playSound(int effect) {

		if (soundEnabled == 1) {

			if (effect == SOUND_TICK) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 0, -19, -115, 81, 57, -102, -102, -56, -64, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_BEEP) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 1, -18, -115, 73, -72, 23, -127, -72, 23, -127, 120, 27,
						-127, -72, 27, -127, -72, 27, -127, -72, 27, 96, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_CLICK) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 0, -19, -115, 73, -72, 32, -46, 72, 92, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_SHOT) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 0, -20, -113, 65, 43, 23, -95, 11, -57, -128, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_ALERT) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 7, -114, -110, 65, 87, -112, 105, 11, -107, 121, 6, 16,
						-95, 88, 16, 97, 11, -107, -127, 9, 21, -79, 8, -107, -87, 7, -107, -103, 8, 21, -103, 11, 21,
						-103, 10, -107, -95, 9, -107, -95, 10, -107, -95, 9, -107, -95, 10, 21, -95, 10, 21, -95, 10, 21,
						-95, 10, 21, -79, 90, 16, -95, 90, 16, -71, 91, 21, -127, 91, 21, -95, 10, 21, -79, 90, 16, -95,
						91, 21, -95, 10, 21, -95, 11, -107, -79, 88, 21, -79, 89, 0, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_BONUS) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 5, 13, -114, 81, 56, 36, -44, 9, -63, 68, -32, -109, 80,
						39, 5, 22, -126, 77, 64, -100, 20, 86, 9, 53, 2, 112, 81, 56, 36, -44, 9, -63, 68, -32, -109,
						80, 39, 5, 19, -127, 56, 19, -127, 56, 19, -127, 56, 19, 96, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_DROP) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 4, -83, -114, 81, 56, -92, -44, 73, -59, 68, -30, -109,
						81, 39, 21, 17, -118, 77, 68, -100, 84, 70, 41, 53, 18, 113, 55, 19, 81, 39, 19, 113, 53, 18,
						113, 55, 19, 81, 39, 21, 17, -118, 77, -60, -44, 73, -108, 0 };

				sound = new Sound(tune, 1);

			} else if (effect == SOUND_FAIL) {

				byte[] tune = new byte[] { 2, 74, 58, -128, 64, 1, 12, -113, 65, 43, 18, -95, 42, 16, -68, 120, 0 };

				sound = new Sound(tune, 1);
			}

			if (sound != null) {

				sound.setGain(100);

				sound.play(1);
			}
		}
	}

	/**
	 * Releases the old board before loading the next so both are not held in memory at once;
	 * exceptions are printed and leave currentStage as it is.
	 */
	private void loadStage(int level) {

		try {

			// Menu strings are unloaded while a level is loaded and rebuilt when returning to the
			// menu.
			setMenuItems(false);

			if (currentStage != null) {

				currentStage.getPlayerCell().getOwner();
			}

			if (currentStage != null) {

				currentStage.release();

				currentStage = null;
			}

			System.gc();

			levelManager.loadLevel(level);

			// currentStage is null here, so buildMap creates a new board.
			currentStage = levelManager.buildMap(currentStage, level, screenWidth, screenHeight);

			currentStage.setViewport(64, -15, 40, 38, 0, 8);

			currentStage.setVerticalMargins(stageOffsetX, stageOffsetY);

			startThread();

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Draws a help page: four lines keyed "H" plus index, starting at helpScroll and 11 pixels
	 * apart from y 60; e.g. helpScroll 2 shows H2 to H5.
	 */
	private void paintScoreList(Graphics graphics) {

		graphics.setClip(0, 0, screenWidth, screenHeight);

		drawHud(graphics);

		graphics.setColor(0xFFFFFF);

		for (int row = 0; row < 4; row++) {

			if (row + helpScroll < textPageCount) {

				drawText(getText(("H" + (row + helpScroll)).toString()), screenWidth / 2, row * 11 + 60, 17, graphics);
			}
		}

		graphics.drawLine(5, 104, screenWidth - 10, 104);

		drawText(getText("HARR"), screenWidth / 2, 106, 17, graphics);
	}

	/**
	 * On a full redraw the first call paints the whole HUD (or black when paused) and sets
	 * stateTimer to 1; later calls only repaint the menu area. Items are drawn 11 pixels apart
	 * from y 60, the selected one highlighted and wrapped in "> <".
	 */
	private void drawMenu(Graphics graphics) {

		if (fullRedraw) {

			if (stateTimer > 0) {

				drawMenuBackground(graphics);

			} else {

				graphics.setClip(0, 0, screenWidth, screenHeight);

				stateTimer = 1;

				if (state == STATE_PAUSED) {

					graphics.setColor(0);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

				} else {

					drawHud(graphics);
				}
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			fullRedraw = false;

		} else if (menuDirty) {

			graphics.setColor(0);

			if (pauseMode) {

				// The band starts at y 59 and spans one 11-pixel row per item plus one, e.g. 56
				// pixels for the five main items.
				graphics.setClip(0, 59, screenWidth, (currentMenu.length * 11) + 1);

			} else {

				graphics.setClip(0, 59, screenWidth, (currentMenu.length * 11) + 1);

				if (bgImage == null) bgImage = loadImage(0);

				graphics.drawImage(bgImage, 0, 10, (Graphics.TOP | Graphics.LEFT));
			}

			menuDirty = false;
		}

		int y = 10;

		for (int index = 0; index < currentMenu.length; index++) {

			if (currentMenu.equals(pauseMenuItems)) {

				graphics.setColor(0xFFFFFF);

				graphics.setClip(0, 0, screenWidth, screenHeight);

				drawText(getText("PAU"), screenWidth / 2, screenHeight - 30, 17, graphics);
			}

			if (index == menuIndex) {

				graphics.setColor(0xDEDE5B);

				graphics.setFont(font);

				graphics.drawString(new StringBuffer("> ").append(currentMenu[index]).append(" <").toString(),
						screenWidth / 2, 50 + y, 17);

			} else {

				drawText(currentMenu[index], screenWidth / 2, 50 + y, 17, graphics);
			}

			y += 11;
		}

		lastMenuIndex = menuIndex;
	}

	/**
	 * A full-screen clip is narrowed to the menu area so the HUD repaint there does not redraw the
	 * whole screen.
	 */
	private void drawMenuBackground(Graphics graphics) {

		if (graphics.getClipWidth() == screenWidth && graphics.getClipHeight() == screenHeight) {

			graphics.setClip(0, 50, 120, 60);
		}

		drawHud(graphics);
	}

	public void addScore(int amount) {

		score += amount;

		needsRedraw = true;

		scoreDirty = true;
	}

	public boolean isAlarm() {

		return alarm;
	}

	/**
	 * Any state other than playing, or having no thread, draws a full-screen page for that state;
	 * while playing, only changed HUD regions and the board are drawn and heat and ammo are
	 * ticked.
	 */
	public void paint(Graphics graphics) {

		try {

			if (gameThread == null || state != STATE_PLAYING) {

				// Restarts the loop and falls back to standby with a fresh timer.
				if (state == STATE_RESTART) {

					startThread();

					state = STATE_STANDBY;

					stateTimer = 0;

				} else if (state == STATE_HIGH_SCORE) {

					graphics.setColor(0);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					graphics.setFont(font);

					graphics.setColor(0xFFFFFF);

					graphics.drawLine(0, 40, screenWidth, 40);

					graphics.drawLine(0, 100, screenWidth, 100);

					graphics.setClip(0, 40, screenWidth, 60);

					int y = 0;

					for (int row = 0; row < 6; row++) {

						if (scrollIndex + row <= textPageCount - 1) {

							int rowY = (scrollFrame * -1) + y;

							String text = getText(("H" + (scrollIndex + row)).toString());

							if (scrollIndex + row >= 0 && !text.equals("")) {

								graphics.drawString(text, screenWidth / 2, rowY + 40, 17);
							}

							y += 12;

						} else {

							break;
						}
					}

					scrollFrame++;

					if (scrollFrame == 12) {

						scrollFrame = 0;

						scrollIndex++;
					}

					// Ends once the index passes the last line by two, e.g. 20 lines end when
					// scrollIndex reaches 22, then unloads the texts and goes to game over.
					if (scrollIndex > textPageCount + 1) {

						loadTexts("TEXT_END", false);

						endGame();

						scrollIndex = -10;

						scrollFrame = 0;

						return;
					}

				} else if (state == STATE_STANDBY) {

					drawHud(graphics);

					stateTimer++;

					if (stateTimer > 40) {

						stateTimer = 0;

						bgImage = null;

						setState(STATE_RESET);

						drawText(getText("STANDBY"), screenWidth / 2, 50, 17, graphics);
					}

				} else if (state == STATE_CONFIRM_QUIT) {

					drawHud(graphics);

					drawText(getText("D1"), this.getWidth() / 2, 70, 17, graphics);

					drawText(getText("D2"), this.getWidth() / 2, 80, 17, graphics);

					drawText(getText("YES"), 30, 100, 20, graphics);

					drawText(getText("NO"), this.getWidth() - 30, 100, 24, graphics);

					// Overdraws the selected answer in the highlight color on top of the white
					// one.
					graphics.setColor(0xDEDE5B);

					if (confirmChoice == 1) {

						graphics.drawString(getText("YES"), 30, 100, 20);

					} else {

						graphics.drawString(getText("NO"), this.getWidth() - 30, 100, 24);
					}

				} else if (state == STATE_GAME_OVER) {

					graphics.setColor(0);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					graphics.setFont(font);

					graphics.setColor(0xFFFFFF);

					drawText(getText("GO"), screenWidth / 2, 40, 17, graphics);

					drawText(getText("FS"), screenWidth / 2, 60, 17, graphics);

					drawText(String.valueOf(score), screenWidth / 2, 72, 17, graphics);

					if (score > highScore) drawText(getText("NHS"), screenWidth / 2, 92, 17, graphics);

					stateTimer++;

					if (stateTimer > 60) {

						if (score > highScore) highScore = score;

						saveOptions();

						stateTimer = 0;

						if (currentStage != null) {

							currentStage.release();

							currentStage = null;
						}

						levelManager.clearLevels();

						setMenuItems(true);

						state = STATE_MENU;
					}

				} else if (state == STATE_HELP) {

					paintScoreList(graphics);

				} else if (state == STATE_RESET) {

					System.gc();

					setState(STATE_MENU);

					this.repaint();

				} else if (state == STATE_MENU) {

					startThread();

					drawMenu(graphics);

				} else if (state == STATE_PAUSED) {

					graphics.setColor(0);

					graphics.fillRect(0, 0, screenWidth, screenHeight);

					currentStage.paintParticles(graphics, 53, screenWidth, 48);

					drawMenu(graphics);

				} else if (state == STATE_BONUS) {

					int remainder = 0;

					// Percentage = (100000 / shots) * hits / 1000, e.g. 40 shots and 30 hits give
					// 2500 * 30 / 1000 = 75.
					if (stateTimer == 0 && actionCount > 0) {

						remainder = 100000 % actionCount;

						bonusRaw = currentStage.getHitCount();

						bonusPercent = ((100000 / actionCount) * bonusRaw) / 1000;
					}

					// Corrects a truncation loss, e.g. 3 of 3 hits: 33333 * 3 / 1000 = 99 with
					// remainder 1, shown as 100.
					if (remainder == 1 && bonusPercent == 99) bonusPercent = 100;

					int t1 = 30;

					int t2 = 80;

					int t3 = 130;

					int t4 = 180;

					int t5 = 220;

					int t6 = 260;

					int t7 = 400;

					// The board is freed on frame 1 and the bonus screen strings are loaded.
					if (stateTimer == 1) {

						if (currentStage != null) {

							currentStage.release();

							currentStage = null;
						}

						loadTexts("TEXT_BL", true);
					}

					if (stateTimer >= 0 && stateTimer < t7) {

						graphics.setClip(0, 0, this.getWidth(), this.getHeight());

						graphics.setColor(0);

						if (stateTimer > 0 && stateTimer < t1) {

							if (currentStage != null) {

								currentStage.setPlayerActive(false);

								currentStage.paint(graphics, 0);

								currentStage.setPlayerActive(true);
							}

							graphics.setColor(0);

							graphics.setClip(0, 0, this.getWidth(), this.getHeight());

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							graphics.fillRect(0, this.getHeight() - fadeRows, this.getWidth(), fadeRows);

							fadeRows++;

						} else if (stateTimer == t1) {

							drawText(getText("SCO"), screenWidth / 2, 104, 17, graphics);

							drawText(getText("LDD"), screenWidth / 2, 116, 17, graphics);

							// With no shots fired there is no percentage, so the tally jumps to
							// the health tier phase.
							if (actionCount == 0) {

								stateTimer = t5;

								return;
							}

						} else if (stateTimer > t1 && stateTimer < t2) {

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							drawText(getText("SFF"), screenWidth / 2, 6, 17, graphics);

							drawText(String.valueOf(actionCount), screenWidth / 2, 18, 17, graphics);

						} else if (stateTimer >= t2 && stateTimer < t3) {

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							drawText(getText("SHH"), screenWidth / 2, 6, 17, graphics);

							drawText(String.valueOf(bonusRaw), screenWidth / 2, 18, 17, graphics);

						} else if (stateTimer >= t3 && stateTimer < t4) {

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							drawText(getText("HR"), screenWidth / 2, 6, 17, graphics);

							drawText(new StringBuffer("").append(bonusPercent).append(" %").toString(), screenWidth / 2,
									18, 17, graphics);

						} else if (stateTimer >= t4 && stateTimer < t5) {

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							drawText(getText("BON"), screenWidth / 2, 6, 17, graphics);

							drawText((new StringBuffer("").append(bonusPercent).append(" x ").append(10).append(" = ")
									.append(bonusPercent * 10)).toString(), screenWidth / 2, 18, 17, graphics);

							// Added once, on the last frame of the phase, e.g. 75 percent adds
							// 750.
							if (stateTimer == t5 - 1) score += bonusPercent * 10;

						} else if (stateTimer >= t5 && stateTimer < t6) {

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							int tier = 0;

							// Loss counts all damage this stage: 0 gives 500 points, up to 20
							// gives 200, up to 40 gives 100, more gives none, and each award is
							// added on the phase's first frame.
							int loss = (startHealth - health) + healthDelta;

							if (loss == 0) tier = 3;

							else if (loss <= 20) tier = 2;

							else if (loss <= 40) tier = 1;

							if (tier >= 1) {

								if (tier == 1) {

									drawText(getText("G1"), screenWidth / 2, 6, 17, graphics);

									drawText((new StringBuffer().append(100).append(" ").append(getText("BON")).append(
											" ").append(getText("POI"))).toString(), screenWidth / 2, 18, 17, graphics);

									if (stateTimer == t5) score += 100;

								} else if (tier == 2) {

									drawText(getText("G2"), screenWidth / 2, 6, 17, graphics);

									drawText((new StringBuffer().append(200).append(" ").append(getText("BON")).append(
											" ").append(getText("POI"))).toString(), screenWidth / 2, 18, 17, graphics);

									if (stateTimer == t5) score += 200;

								} else if (tier == 3) {

									drawText(getText("G3"), screenWidth / 2, 6, 17, graphics);

									drawText((new StringBuffer().append(500).append(" ").append(getText("BON")).append(
											" ").append(getText("POI"))).toString(), screenWidth / 2, 18, 17, graphics);

									if (stateTimer == t5) score += 500;
								}

							} else {

								// No tier skips to the end of the phase, which then jumps to t7.
								stateTimer = t6 - 1;
							}

							if (stateTimer == t6 - 1) {

								// Returns without incrementing so the next frame lands exactly on
								// t7.
								stateTimer = t7;

								return;
							}
						}

						stateTimer++;

					} else {

						if (stateTimer == t7) {

							// advanceStage may switch to the ending scroll when this passes the
							// last level; otherwise it loads the next board.
							currentLevel++;

							advanceStage(currentLevel);

							// Unlocks the reached level for continue and persists it, but only for
							// regular levels.
							if (currentLevel > maxLevel && currentLevel <= stageLimit) {

								maxLevel = currentLevel;

								saveOptions();
							}

							stateTimer++;

							return;

						} else if (stateTimer == t7 + 1) {

							// The banner is drawn once, then frame t7+2 holds it until a key sets
							// skipRequested.
							stateTimer++;

							graphics.setColor(0);

							graphics.fillRect(0, 0, this.getWidth(), fadeRows);

							graphics.fillRect(0, this.getHeight() - fadeRows, this.getWidth(), fadeRows);

							drawText(getText("BL1"), screenWidth / 2, 6, 17, graphics);

							drawText((new StringBuffer().append(getText("BL2")).append(" ").append(currentLevel))
									.toString(), screenWidth / 2, 18, 17, graphics);

							drawText(getText("HIT"), screenWidth / 2, 116, 17, graphics);

						} else if (stateTimer == t7 + 2) {

							if (skipRequested) {

								skipRequested = false;

								fadeRows = 0;

								stateTimer++;
							}

						} else if (stateTimer == t7 + 3) {

							// Begins play on the board just loaded, with a fresh HUD and per-stage
							// counters.
							stateTimer = 0;

							newGameFlag = false;

							state = STATE_PLAYING;

							resetDirtyFlags();

							loadTexts("TEXT_BL", false);

							setupStage(currentStage, currentLevel);

							return;
						}
					}

				} else if (state == STATE_STARTUP) {

					startThread();

					graphics.setClip(0, 0, screenWidth, screenHeight);

					drawHud(graphics);

					// Shows the intro while the countdown lasts, then starts the chosen level.
					if (startupTimer > 0) {

						startupTimer--;

						drawText(getText("STARTUP"), screenWidth / 2, 70, 17, graphics);

						drawText((new StringBuffer().append(getText("LDD")).append(" ").append(getText("LEVEL"))
								.append(" ").append(selectedLevel)).toString(), screenWidth / 2, 90, 17, graphics);

					} else {

						startupTimer = 1;

						startLevel(selectedLevel);
					}
				}

			} else if (state == STATE_PLAYING) {

				// The HUD is redrawn only when something changed or the alarm lamp must blink.
				if (needsRedraw || alarm) {

					drawChanged(graphics);
				}

				if (currentStage != null) {

					currentStage.paint(graphics, 0);
				}

				// Every sixth frame heat cools by 3 while positive.
				if (frameCounter >= 5) {

					frameCounter = 0;

					if (heat > 0) {

						needsRedraw = true;

						powerDirty = true;

						heat -= 3;

						// The alarm turns on above 80 in fireShot and off here once heat is back
						// to 80 or below, and flashOff then blanks the lamp.
						if (heat <= 80 && alarm) {

							alarm = false;

							flashOff = true;
						}
					}

				} else {

					frameCounter++;
				}

				if (regenTimer >= 20) {

					// Regeneration waits while any value is stacked; regenTimer stays at 20 until
					// it can add ammo.
					if (itemCount == 0 && ammo < 99) {

						regenTimer = 0;

						ammo++;

						needsRedraw = true;

						itemsDirty = true;
					}

				} else {

					regenTimer++;
				}
			}

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	/**
	 * Writes the three options in the order the constructor reads them back: sound, max level,
	 * high score.
	 */
	private void saveOptions() {

		String[] values = new String[3];

		values[0] = String.valueOf(soundEnabled);

		values[1] = String.valueOf(maxLevel);

		values[2] = String.valueOf(highScore);

		saveRecords("options9", values);
	}

	/**
	 * Each pass asks for a repaint, waits with serviceRepaints until paint has run, then sleeps
	 * about 50 ms.
	 */
	public void run() {

		while (running) {

			frameStart = System.currentTimeMillis();

			this.repaint();

			this.serviceRepaints();

			Thread.yield();

			throttle(50);

			frameEnd = System.currentTimeMillis();
		}

		gameThread = null;
	}

	/**
	 * Sleeps until delay ms after the previous frame ended, e.g. frameEnd 1000 and frameStart 1002
	 * sleep 48 ms; on the first frame frameEnd is 0 and it does not sleep.
	 */
	public void throttle(long delay) {

		if (frameStart < frameEnd + delay) {

			try {

				Thread.sleep((frameEnd + delay) - frameStart);

			} catch (Exception ex) {
			}
		}
	}

	public void loseLife() {

		// lives is decremented by the pre-decrement itself; debug mode keeps it unchanged.
		if (lives > 0 && !debugMode) setLives(--lives);

		currentStage.releaseLevel();

		// With lives left the same level restarts, otherwise the game-over screen follows.
		if (lives > 0) {

			state = STATE_PLAYING;

			setupStage(currentStage, currentLevel);
		} else endGame();

		resetDirtyFlags();

		startThread();
	}

	public void exit() {

		cleanup();
	}

	/**
	 * Frees the board, strings and images, then asks the owning MIDlet to shut down; the cast
	 * requires the MIDlet to be an Alphaman.
	 */
	public void cleanup() {

		if (currentStage != null) currentStage.release();

		currentStage = null;

		savedText = null;

		for (int index = 0; index < soundOptions.length; index++)
			soundOptions[index] = null;

		for (int index = 0; index < toggleOptions.length; index++)
			toggleOptions[index] = null;

		for (int index = 0; index < pauseMenuItems.length; index++)
			pauseMenuItems[index] = null;

		for (int index = 0; index < mainMenuItems.length; index++)
			mainMenuItems[index] = null;

		bgImage = null;

		levelManager.release();

		cachedImage = null;

		System.gc();

		((Alphaman) midlet).shutdown();
	}

	public void beginBonus() {

		state = STATE_BONUS;

		playSound(SOUND_BONUS);

		stateTimer = 0;

		System.gc();
	}

	/**
	 * Effect type 0 adds score, 1 heals up to 100, 2 grants a life; other types only play the
	 * sound and mark the HUD.
	 */
	public void applyItem(Actor item) {

		int effectType = item.getLevel().getEffectType();

		int effectValue = item.getLevel().getEffectValue();

		playSound(SOUND_TICK);

		if (effectType == 0) {

			score += effectValue;

			scoreDirty = true;

		} else if (effectType == 1) {

			int oldHealth = health;

			// Only the health actually gained counts, e.g. 90 plus 25 caps at 100 and adds 10 to
			// healthDelta.
			if (health + effectValue > 100) health = 100;

			else health += effectValue;

			healthDelta += health - oldHealth;

			healthDirty = true;

		} else if (effectType == 2) {

			lives++;

			livesDirty = true;
		}

		needsRedraw = true;
	}

	/**
	 * Below two levels it saves the current ammo and sets ammo to the amount capped at 99, e.g.
	 * ammo 40 and amount 150 store 40 and give 99; at two levels the amount is added without a
	 * cap.
	 */
	public void pushValue(int amount) {

		playSound(SOUND_TICK);

		if (itemCount < 2) {

			valueStack[itemCount] = ammo;

			itemCount++;

			if (amount < 100) ammo = amount;

			else ammo = 99;

		} else {

			ammo += amount;
		}

		needsRedraw = true;

		itemsDirty = true;

		levelDirty = true;
	}

	public int getShotLevel() {

		return itemCount;
	}

	public int getAmmo() {

		return ammo;
	}

	/**
	 * Restores the ammo saved by the matching pushValue; with nothing stacked it only marks the
	 * HUD.
	 */
	public void popValue() {

		if (itemCount > 0) {

			itemCount--;

			ammo = valueStack[itemCount];
		}

		needsRedraw = true;

		itemsDirty = true;

		levelDirty = true;
	}

	public void fireShot() {

		playSound(SOUND_SHOT);

		ammo--;

		actionCount++;

		// Heat rises only if it stays within 100, e.g. at level 1 it adds 6, so 96 stays 96.
		if (heat + (itemCount + 1) * 3 <= 100) {

			heat += (itemCount + 1) * 3;

			needsRedraw = true;

			powerDirty = true;
		}

		if (heat > 80) alarm = true;

		needsRedraw = true;

		levelDirty = true;
	}

	public int getLives() {

		return lives;
	}

	public int getHealth() {

		return health;
	}

	/**
	 * Switches to game over with a fresh timer and forces a full menu redraw for the return to the
	 * menu.
	 */
	private void endGame() {

		running = false;

		stateTimer = 0;

		state = STATE_GAME_OVER;

		if (currentStage != null) endPending = true;

		System.gc();

		fullRedraw = true;

		startThread();
	}

	public void setState(int newState) {

		stateTimer = 0;

		state = (byte) newState;
	}

	public int getState() {

		return state;
	}

	public void startThread() {

		// run() sets gameThread to null when its loop ends, so a later call here creates a fresh
		// thread. A thread that is still alive goes on with its loop once running is set again.
		if (gameThread == null) {

			setRunning(true);

			gameThread = new Thread(this);

			gameThread.start();

		} else if (!running) {

			setRunning(true);

			if (!gameThread.isAlive()) gameThread.start();
		}
	}

	public void setRunning(boolean running) {

		this.running = running;
	}

	protected void keyPressed(int keyCode) {

		int gameAction = getGameAction(keyCode);

		if (state == STATE_PLAYING) {

			handleGameKey(gameAction, keyCode);

		} else if (state == STATE_CONFIRM_QUIT) {

			// Left or right flips between YES and NO.
			if (gameAction == Canvas.LEFT || gameAction == Canvas.RIGHT) {

				if (confirmChoice == 0) confirmChoice = 1;

				else confirmChoice = 0;

			} else if (gameAction == Canvas.FIRE || keyCode == -6) {

				// YES resets unlocked progress to level 1; either answer then starts a new game.
				if (confirmChoice == 1) {

					maxLevel = 1;

					saveOptions();
				}

				selectedLevel = defaultLevel;

				state = STATE_STARTUP;
			}

		} else if (state == STATE_MENU || state == STATE_PAUSED) {

			handleMenuKey(gameAction, keyCode);

		} else if (state == STATE_BONUS) {

			skipRequested = true;

		} else if (state == STATE_HELP) {

			// Each key code is appended as a character and compared with the debug code.
			cheatBuffer += String.valueOf((char) keyCode);

			// typing this code on the help screen toggles debug mode
			if (cheatBuffer.toUpperCase().equals("*7474#")) {

				cheatBuffer = "";

				resetMenu();

				stateTimer = 0;

				loadTexts("TEXT_HELP", false);

				state = STATE_MENU;

				debugMode = !debugMode;

				return;

			} else if (cheatBuffer.length() > 10) cheatBuffer = "";

			handleHelpKey(gameAction, keyCode);

		} else {

			return;
		}
	}

	protected void keyReleased(int keyCode) {

		int key = getGameAction(keyCode);

		if (state == STATE_PLAYING) {

			// Releasing a movement key, or the diagonal keys 1 and 3, stops the board's movement.
			if (key == Canvas.UP || key == Canvas.DOWN || key == Canvas.LEFT || key == Canvas.RIGHT || keyCode == 49
					|| keyCode == 51) {

				if (currentStage != null) {

					currentStage.halt();
				}
			}
		}
	}

	/**
	 * Called when the canvas is hidden: play is paused, and in standby the application exits.
	 */
	protected void hideNotify() {

		if (state == STATE_PLAYING) {

			pauseGame();

		} else if (state == STATE_STANDBY) {

			quitGame();
		}
	}

	protected void showNotify() {
	}

	private void quitGame() {

		running = false;

		gameThread = null;

		((Alphaman) midlet).destroyApp(false);
	}

	/**
	 * Up and down (or number keys 2 and 8) wrap around the menu; fire or select runs the item.
	 * Every key marks the menu band for repaint.
	 */
	private void handleMenuKey(int gameAction, int keyCode) {

		if (gameAction == Canvas.UP || keyCode == 50) {

			if (menuIndex > 0) menuIndex--;

			else menuIndex = currentMenu.length - 1;

		} else if (gameAction == Canvas.DOWN || keyCode == 56) {

			if (menuIndex < currentMenu.length - 1) menuIndex++;

			else menuIndex = 0;

		} else if ((gameAction == Canvas.FIRE || keyCode == 53 || keyCode == -6)) {

			stateTimer = 0;

			if (currentMenu.equals(mainMenuItems)) {

				// Main menu: 0 continues at the highest unlocked level, 1 starts a new game
				// (asking first if progress exists), 2 toggles sound, 3 opens help, 4 quits.
				if (menuIndex == 0) {

					selectedLevel = (byte) maxLevel;

					state = STATE_STARTUP;

				} else if (menuIndex == 1) {

					if (maxLevel > 1) state = STATE_CONFIRM_QUIT;

					else {

						selectedLevel = defaultLevel;

						state = STATE_STARTUP;
					}

				} else if (menuIndex == 2) {

					mainMenuItems[2] = getText("MM3");

					if (soundEnabled == 0) {

						soundEnabled = 1;

						mainMenuItems[2] += getText("ON");

					} else {

						soundEnabled = 0;

						mainMenuItems[2] += getText("OFF");
					}

					saveOptions();

				} else if (menuIndex == 3) {

					loadTexts("TEXT_HELP", true);

					textPageCount = getLoadedRecordCount();

					state = STATE_HELP;

				} else if (menuIndex == 4) {

					quitGame();
				}

			} else if (currentMenu.equals(pauseMenuItems)) {

				pauseMode = false;

				// Pause menu: 0 resumes play with a full HUD redraw, 1 abandons the game and
				// returns to the main menu.
				if (menuIndex == 0) {

					currentMenu = mainMenuItems;

					state = STATE_PLAYING;

					resetDirtyFlags();

					currentStage.clearKeys();

					startThread();

				} else if (menuIndex == 1) {

					currentStage.release();

					currentStage = null;

					levelManager.clearLevels();

					setMenuItems(true);

					resetMenu();

					score = 0;

					currentLevel = defaultLevel;

					setLives(startLives);

					stateTimer = 0;

					state = STATE_MENU;
				}
			}
		}

		menuDirty = true;
	}

	private void resetMenu() {

		menuIndex = 0;

		helpScroll = 0;

		fullRedraw = true;

		currentMenu = mainMenuItems;
	}

	public void pauseGame() {

		fullRedraw = true;

		pauseMode = true;

		menuIndex = 0;

		currentMenu = pauseMenuItems;

		currentStage.clearKeys();

		currentStage.clearParticles();

		state = STATE_PAUSED;
	}

	private void handleGameKey(int gameAction, int keyCode) {

		// Number keys: 2, 4, 6 and 8 move, 1 and 3 move up plus left or right, and 5, * and #
		// fire.
		if (keyCode == -7 || keyCode == -6) pauseGame();

		else if (gameAction == Canvas.UP || keyCode == 50) {

			currentStage.pressUp();

		} else if (gameAction == Canvas.DOWN || keyCode == 56) {

			currentStage.pressDown();

		} else if (gameAction == Canvas.LEFT || keyCode == 52) {

			currentStage.pressLeft(true);

		} else if (keyCode == 49) {

			currentStage.pressUp();

			currentStage.pressLeft(true);

		} else if (keyCode == 51) {

			currentStage.pressUp();

			currentStage.pressRight(true);

		} else if (gameAction == Canvas.RIGHT || keyCode == 54) {

			currentStage.pressRight(true);

		} else if (gameAction == Canvas.FIRE || keyCode == 53 || keyCode == 35 || keyCode == 42) {

			currentStage.pressFire();

		} else if (gameAction == Canvas.GAME_D) {

			currentStage.pressFire();

		} else if (gameAction == Canvas.GAME_B) {

			// Jumping to the bonus is only allowed in debug mode.
			if (debugMode) beginBonus();
		}

		this.repaint();
	}

	private void handleHelpKey(int gameAction, int keyCode) {

		if (gameAction == Canvas.UP || keyCode == 50) {

			if (helpScroll > 0) helpScroll--;

		} else if (gameAction == Canvas.DOWN || keyCode == 56) {

			// Stops when the last four lines are shown, e.g. 10 lines allow helpScroll up to 6,
			// which shows H6 to H9.
			if (helpScroll + 4 < textPageCount) helpScroll++;

		} else if ((gameAction == Canvas.FIRE || keyCode == 53 || keyCode == -6 || keyCode == -7)) {

			cheatBuffer = "";

			resetMenu();

			stateTimer = 0;

			loadTexts("TEXT_HELP", false);

			state = STATE_MENU;
		}

		this.repaint();
	}

	public void setLives(int lives) {

		this.lives = lives;
	}

	/**
	 * Record ids start at 1: an existing store has records 1 to n overwritten, and a new store
	 * gets them added in order so they take ids 1 to n. Failures are ignored.
	 */
	private void saveRecords(String name, String[] values) {

		try {

			RecordStore store = RecordStore.openRecordStore(name, true);

			if (store.getNumRecords() > 0) {

				for (int index = 1; index <= values.length; index++) {

					store.setRecord(index, values[index - 1].getBytes(), 0, values[index - 1].getBytes().length);
				}

			} else {

				for (int index = 1; index <= values.length; index++) {

					store.addRecord(values[index - 1].getBytes(), 0, values[index - 1].getBytes().length);
				}
			}

			store.closeRecordStore();

		} catch (Exception ex) {
		}
	}

	/**
	 * Reads records 1 to count as strings; if the store is missing or a read fails, the remaining
	 * entries stay null.
	 */
	public String[] loadRecords(String name, int count) {

		String[] values = new String[count];

		try {

			RecordStore store = RecordStore.openRecordStore(name, false);

			for (int index = 0; index < count; index++) {

				values[index] = new String(store.getRecord(index + 1));
			}

			store.closeRecordStore();

		} catch (Exception ex) {
		}

		return values;
	}

	/**
	 * Every call resets the font and sets the color to white; anchor 17 is HCENTER|TOP, 20 is
	 * LEFT|TOP and 24 is RIGHT|TOP.
	 */
	public void drawText(String text, int x, int y, int anchor, Graphics graphics) {

		graphics.setFont(font);

		graphics.setColor(0xFFFFFF);

		graphics.drawString(text, x, y, anchor);
	}

	/**
	 * Clears the screen and draws the background and overlay images (loaded on first use), the
	 * high score at top right, a version label ending in the first two characters of the index
	 * header, and a marker in debug mode.
	 */
	private void drawHud(Graphics graphics) {

		graphics.setColor(0);

		graphics.fillRect(0, 0, screenWidth, screenHeight);

		if (bgImage == null) bgImage = loadImage(0);

		if (overlayImage == null) overlayImage = loadImage(2);

		graphics.drawImage(bgImage, 0, 10, (Graphics.TOP | Graphics.LEFT));

		graphics.drawImage(overlayImage, 2, 120, (Graphics.TOP | Graphics.LEFT));

		String header = getHeader().substring(0, 2);

		graphics.setColor(0x6E7B88);

		graphics.setFont(font);

		graphics.drawString(getText("HSC"), screenWidth - 3, 3, (Graphics.RIGHT | Graphics.TOP));

		graphics.drawString(String.valueOf(highScore), screenWidth - 3, 13,
				(Graphics.RIGHT | Graphics.TOP));

		graphics.setColor(0x6E7B88);

		graphics.drawString("v1.03".concat(String.valueOf(header)), screenWidth - 3, screenHeight - 10,
				(Graphics.RIGHT | Graphics.TOP));

		if (debugMode) {

			drawText("[c]", 3, 3, (Graphics.LEFT | Graphics.TOP), graphics);
		}
	}

	/**
	 * Left-pads with zeros to width, e.g. padNumber(5, 42) gives "00042"; longer values are
	 * returned as they are.
	 */
	private String padNumber(int width, int value) {

		String digits = String.valueOf(value);

		for (int length = digits.length(); length < width; length++)
			digits = "0".concat(String.valueOf(digits));

		return digits;
	}

	private void drawChanged(Graphics graphics) {

		needsRedraw = false;

		if (topBarDirty) {

			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(0);

			graphics.fillRect(0, 0, screenWidth, 18);

			graphics.setColor(0xFFFFFF);

			graphics.drawLine(0, 17, screenWidth, 17);

			topBarDirty = false;
		}

		if (scoreDirty) {

			graphics.setClip(0, 0, 40, 17);

			graphics.setColor(0);

			graphics.fillRect(0, 0, 40, 17);

			graphics.setFont(font);

			graphics.setColor(0xFFFFFF);

			graphics.drawString(padNumber(5, score), 5, 5, (Graphics.LEFT | Graphics.TOP));

			scoreDirty = false;
		}

		if (itemsDirty) {

			Actor item = currentStage.getPlayerCell().getOwner();

			graphics.setClip(0, 0, screenWidth, screenHeight);

			graphics.setColor(0);

			graphics.fillRect(40, 3, 33, 12);

			// One icon per shot level, 11 pixels apart, inside a 33-pixel box.
			for (int slot = 0; slot < itemCount + 1; slot++) {

				item.render(40 + (slot * 11), 3, graphics, screenWidth, screenHeight, 1);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			itemsDirty = false;
		}

		if (levelDirty) {

			graphics.setColor(0);

			graphics.fillRect(77, 5, 14, 10);

			graphics.setColor(0xC2B708);

			graphics.setFont(font);

			graphics.drawString(padNumber(2, ammo), 77, 5, (Graphics.LEFT | Graphics.TOP));

			levelDirty = false;
		}

		if (footerDirty) {

			graphics.setColor(0);

			graphics.fillRect(0, 110, screenWidth, 18);

			graphics.setColor(0xFFFFFF);

			graphics.drawLine(0, 111, screenWidth, 111);

			graphics.drawImage(loadImage(3), 2, 113, (Graphics.TOP | Graphics.LEFT));

			footerDirty = false;
		}

		if (healthDirty) {

			int barWidth = 78;

			graphics.setClip(35, 115, barWidth, 5);

			graphics.setColor(0x333333);

			graphics.fillRect(35, 115, barWidth, 5);

			// Scales 0 to 100 onto the 78-pixel bar: unit = 100000 / 78 = 1282, so health 100
			// fills 78 pixels and health 50 fills 39.
			int unit = 100000 / barWidth;

			int fill = (health * 1000) / unit;

			if (health > 70) graphics.setColor(0x00AE10);

			else if (health > 40) graphics.setColor(0xCB8E17);

			else graphics.setColor(0xC00808);

			graphics.fillRect(35, 115, fill, 5);

			healthDirty = false;
		}

		if (powerDirty) {

			int barWidth = 78;

			graphics.setClip(35, 122, barWidth, 3);

			graphics.setColor(0x333333);

			graphics.fillRect(35, 122, barWidth, 3);

			int unit = 100000 / barWidth;

			// Uses the same scale as health, with the colors reversed so high heat shows red.
			int fill = (heat * 1000) / unit;

			graphics.setClip(35, 122, fill, 3);

			if (heat > 80) graphics.setColor(0xC00808);

			else if (heat > 40) graphics.setColor(0xCB8E17);

			else graphics.setColor(0x00AE10);

			graphics.fillRect(35, 122, fill, 3);

			powerDirty = false;
		}

		if (livesDirty) {

			graphics.setClip(92, 0, 40, 17);

			graphics.setColor(0);

			graphics.fillRect(92, 0, 40, 17);

			Actor item = currentStage.getPlayerCell();

			graphics.setClip(92, 5, 35, 10);

			// Draws one icon per life, 11 pixels apart, then blanks any of the three slots above
			// the life count.
			for (int slot = 0; slot < lives; slot++) {

				item.render(92 + (slot * 11), 14, graphics, 0, Kind.KIND_1, screenWidth, screenHeight, 0);
			}

			for (int missing = lives; missing < 3; missing++) {

				graphics.setColor(0);

				graphics.fillRect(93 + (missing * 11), 5, 12, 14);
			}

			graphics.setClip(0, 0, screenWidth, screenHeight);

			livesDirty = false;
		}

		// The lamp flips color on each HUD redraw, and paint forces a redraw every frame while the
		// alarm is on.
		if (alarm) {

			graphics.setClip(115, 122, 5, 3);

			if (blinkOn) graphics.setColor(255, 0, 0);

			else graphics.setColor(0);

			blinkOn = !blinkOn;

			graphics.fillRect(115, 122, 5, 3);
		}

		if (flashOff) {

			flashOff = false;

			graphics.setColor(0);

			graphics.setClip(115, 122, 5, 3);

			graphics.fillRect(115, 122, 5, 3);
		}
	}

	public void releaseRecords() {

		Enumeration enumeration = textTable.elements();

		while (enumeration.hasMoreElements()) {

			enumeration.nextElement();
		}

		textTable.clear();

		textTable = null;

		indexFile = null;

		headerId = null;
	}

	/**
	 * Index format: a UTF header id, an entry count, then typed entries. Type 1 maps a UTF key to
	 * a resource path built from this file name, and type 2 gives image entries whose text after
	 * the first underscore is the byte size. Reaching end of stream ends the read quietly.
	 */
	public void loadIndex(String name) {

		try {

			indexFile = name;

			InputStream resourceAsStream = new Object().getClass().getResourceAsStream("/".concat(String.valueOf(name)));

			DataInputStream stream = new DataInputStream(resourceAsStream);

			headerId = stream.readUTF();

			int count = stream.readInt();

			int slot = 0;

			for (int k = 0; k < count; k++) {

				int type = stream.readInt();

				// type 1 names a text file, type 2 lists the byte sizes of the images
				if (type == 1) {

					String key = stream.readUTF();

					stream.readInt();

					textFiles.put(key, "/" + name + "_" + key + ".dat");

				} else if (type == 2) {

					int entries = stream.readInt();

					for (int j = 0; j < entries; j++) {

						stream.readUTF();

						String data = stream.readUTF();

						int sep = data.indexOf("_");

						Integer.parseInt(data.substring(5, sep));

						int index = Integer.parseInt(data.substring(sep + 1, data.length()));

						imageSizes[slot] = index;

						slot++;
					}
				}
			}

			stream.close();

		} catch (EOFException ex) {

		} catch (Exception ex) {

			ex.printStackTrace();
		}
	}

	public String getHeader() {

		return headerId;
	}

	/**
	 * Reads exactly imageSizes[index] bytes from the "/ext<index>.dat" resource and decodes them;
	 * on any failure it prints the trace and returns null.
	 */
	public Image loadImage(int index) {

		Image image = null;

		try {

			InputStream resourceAsStream = new Object().getClass().getResourceAsStream(String.valueOf(new StringBuffer(
					"/ext").append(index).append(".dat").toString()));

			DataInputStream stream = new DataInputStream(resourceAsStream);

			byte[] data = new byte[imageSizes[index]];

			stream.readFully(data);

			image = Image.createImage(data, 0, data.length);

			stream.close();

		} catch (Exception ex) {

			ex.printStackTrace();
		}

		return image;
	}

	/**
	 * A text file is a series of UTF key and value pairs up to end of stream. Load true adds them
	 * and counts the records, false removes the same keys. An unknown name does nothing and leaves
	 * the count at 0.
	 */
	public void loadTexts(String name, boolean load) {

		String path = (String) textFiles.get(name);

		loadedRecordCount = 0;

		if (path != null) {

			InputStream resourceAsStream = new Object().getClass().getResourceAsStream(path);

			DataInputStream stream = new DataInputStream(resourceAsStream);

			try {

				while (true) {

					String key = stream.readUTF();

					String text = stream.readUTF();

					if (load) {

						loadedRecordCount++;

						textTable.put(key, text);

					} else {

						textTable.remove(key);
					}
				}

			} catch (IOException ex) {
			}

			try {

				stream.close();

			} catch (IOException ex) {
			}
		}
	}

	public int getLoadedRecordCount() {

		return loadedRecordCount;
	}

	/**
	 * A missing key yields an empty string, so callers can draw or concatenate the result without
	 * null checks.
	 */
	public String getText(String key) {

		String text = (String) textTable.get(key);

		if (text == null) {

			return "";

		} else {

			return text;
		}
	}
}
