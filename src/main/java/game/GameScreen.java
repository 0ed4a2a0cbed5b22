/*
 * Runs every screen of the game from one call per frame. renderFrame switches on the static
 * sceneId: the main menu, help, slider settings, item gallery, info, story, map, ending, test
 * screens and the stages 20–29. Each screen steps its own animation off the shared static frame
 * counter and reads GameCanvas.keyCode or pointer codes. A scene change takes two steps:
 * switchScene resets shared HUD state and records a pending id, and applySceneChange later swaps
 * that id in, frees what the old scene held and builds the new stage object. Progress and per-slot
 * values persist through GameCanvas.saveInt and loadInt under 114 and 146.
 */
package game;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import app.core.GameCanvas;
import app.core.MathUtil;
import app.core.TextBlock;
import app.core.graphics.ImageFilters;
import app.image.ImageBank;
import app.image.ImageOp;

/**
 * Most state is static, so the canvas and the stage classes can read sceneId, progress,
 * pauseMenuOpen and the save values without a reference. Animation state for each screen is held
 * in instance fields.
 */
public final class GameScreen {

	/**
	 * Gets exit and enter around each applied scene change, and paint at the end of every
	 * renderFrame.
	 */
	private SplashScreen splash;
	/**
	 * Current scene, and -1 until the first change is applied. Values handled here: 2 is the menu,
	 * 3 help, 6–12 test screens, 20–29 stages, and 30–35 the slider, story, map, gallery, info and
	 * ending screens.
	 */
	static int sceneId;
	/**
	 * Scene asked for by switchScene and not yet applied; -1 means nothing is pending.
	 */
	private static int pendingSceneId = -1;
	/**
	 * Scene that applySceneChange has just left. It is read once, to free scene 10's reserved
	 * blocks.
	 */
	static int previousSceneId = -1;
	/**
	 * Cycles 0–7 in drawPressAnyKeyPrompt, and is zeroed on each scene change that runs setup.
	 */
	public static int blinkCounter;
	private Renderer renderer;
	private ImageBank resourceArchive;
	/**
	 * Count of slots reached, loaded from and saved under 114. In normal mode the map can select
	 * slots up to this value, and menu items 2 and 3 need it to be at least 10.
	 */
	public static int savedCount;
	/**
	 * One value per stage slot 21–29, at index sceneId - 21. Saved under 146 and shown on the map
	 * in hard mode.
	 */
	public static int[] slotValues = new int[9];
	private boolean suspended = false;
	/**
	 * While true, pauseGame adds the time since timerStart to elapsedMillis. While false,
	 * pauseGame zeroes elapsedMillis.
	 */
	public static boolean timerRunning = false;
	public static long elapsedMillis;
	private static long timerStart;
	/**
	 * When false, applySceneChange swaps the scene id and skips teardown and setup. switchScene
	 * sets it back to true each time.
	 */
	private static boolean runSceneSetup = true;

	/**
	 * Help page shown, 0–2, wrapping at both ends.
	 */
	private int menuIndex = 0;

	/**
	 * Slider position 0–3, taken from GameCanvas.sliderValue at the start of each drawSliderMenu.
	 */
	private int volumeStep = 1;

	/**
	 * Shared by the slider's bounce and the map's header slide; each screen clears it when its
	 * animation ends.
	 */
	private boolean moving = false;

	/**
	 * True while info, help or the slider plays its closing wipe.
	 */
	private boolean fadingOut = false;

	/**
	 * Parallel arrays, one entry per particle. initParticles allocates all of them at length 30
	 * the first time it runs.
	 */
	private int[] particleX;
	private int[] particleY;
	private int[] particleLength;
	private int[] particleType;
	private int[] particleColor;
	/**
	 * Holds one entry until initParticles replaces it with an array of 30 together with the
	 * others.
	 */
	private int[] particleAngle = new int[1];
	/**
	 * Top-left pixel of the gallery cursor. It moves in 35-pixel steps and is clamped to x 50–155
	 * and y 80–150, a 4 × 3 grid.
	 */
	private int cursorX = 50;
	private int cursorY = 80;
	/**
	 * Gallery cell under the cursor, 1–12, recomputed at the top of every scene 33 frame.
	 */
	private int cellIndex;
	/**
	 * One value per gallery cell, read at cellIndex - 1 and passed to Hud.drawItemPanel.
	 */
	private int[] powerLevels = {4, 4, 3, 2, 5, 5, 5, 3, 4, 3, 4, 5};
	private boolean tipOpen = false;
	/**
	 * Text typed out for each gallery cell, in the same cell order as powerLevels.
	 */
	private String[] tips = {"Chỉ cần mặc chiếc áo choàng này, nó sẽ trở nên trong suốt.", "Miễn là bạn cung cấp cho vấn đề này gốc bộ lệnh theo sợi dây, bạn có thể đặt bất cứ điều gì, thiết lập trở lại từ bất cứ nơi nào.", "Đây là một loại vũ khí sử dụng áp suất không khí, có thể được đeo trên tay để dùng.", "Đây là thế kỷ XXI, sự xuất hiện của một sinh vật mới chạy rất nhanh.", "Đây là một kẻ thù ngay lập tức sẽ có thể thanh súng.", "Miễn là các thuốc tiêu hóa, hét một tiếng, âm thanh sẽ được củng cố, và trong không khí, sự tự do của thầy được đào tạo.", "Đây là một loại[ cân đấu vân]  có thể lấy[ cân đấu vân] dùng làm mồi.", "Cắt bằng dao và điều này thực sự có thể cắt giảm, nhưng miễn là keo có thể được sử dụng ngay lập tức kết nối với các phụ trợ.", "Chỉ cần dùng chiếc đèn pin này thì mọi thứ sẽ bị thu nhỏ.", "Chỉ cần đội nón này, không ai sẽ trở thành cũng như mạnh mẽ như SL.", "Đây là một súng cao su nhắm mục tiêu.", "Ánh sáng từ cây đèn này sẽ biến vật hay động vật bị thu nhỏ lại."};
	/**
	 * Story dialogue position. The opening line sets it to 1, each closed message moves it on by
	 * one, and at 25 the dialogue is over.
	 */
	private int dialogStep = 0;
	/**
	 * Speaker sprite for each dialogue step 1–24, read at dialogStep - 1.
	 */
	private int[] speakerSpriteIds = {69, 97, 69, 85, 69, 97, 69, 97, 80, 69, 80, 66, 80, 66, 97, 97, 97, 171, 97, 191, 81, 74, 171, 74};
	/**
	 * Story sub-phases: particlePhase is the closing particle burst, textTyping the typed
	 * paragraph, and textDone starts the wipe out of the particle phase.
	 */
	private boolean particlePhase = false;
	private boolean textTyping = false;
	private boolean textDone = false;
	/**
	 * Paragraph revealed one character per frame after the dialogue.
	 */
	private String storyText = "Sau đó, Nobita và nhóm bạn cùng bắt đầu 1 chuyến phiêu lưu đến Babylon thơi cổ đại...";
	/**
	 * Set when the ending screen starts its fade-out, so the fade starts only once.
	 */
	private boolean endingShown = false;
	/**
	 * Map marker positions for slots 0–9, read at selectedSlot.
	 */
	private int[] slotX = {31, 11, 38, 57, 107, 170, 203, 217, 177, 166};
	private int[] slotY = {253, 200, 199, 151, 91, 61, 120, 166, 225, 291};
	/**
	 * Map slot, 0–9. In hard mode it stays within 1–9.
	 */
	private int selectedSlot = 0;
	/**
	 * Two clouds drifting left across the map. Each one respawns at a random x of 250–270 and y of
	 * 10–100.
	 */
	private int cloud1X = 250;
	private int cloud2X = 250;
	private int cloud1Y = 30;
	private int cloud2Y = 100;
	/**
	 * State of the two main-menu confirm dialogs. optionYes is the highlighted choice; the first
	 * dialog leads to the second, and the second can wipe the save.
	 */
	private static boolean optionYes = true;
	private static boolean confirmDialogOpen = false;
	private static boolean confirmDialogSecond = false;
	/**
	 * Notice shown when a locked menu item is chosen. It lasts 21 frames, and its first two frames
	 * are clipped to a small strip.
	 */
	private int flashFrames = 0;
	private boolean flashing = false;
	/**
	 * Three map bubbles, each following its own orbit by angle in degrees. The first two count up
	 * and the third counts down.
	 */
	private int[] bubbleX = new int[3];
	private int[] bubbleY = new int[3];
	private int[] bubbleAngle = new int[3];
	/**
	 * Header slide on the map: steps 0–3 slide it in, steps 4–7 shake it, and then it settles at x
	 * 120.
	 */
	private int shakeStep = 0;
	/**
	 * True while the map plays its closing wipe before entering the chosen stage.
	 */
	private boolean confirming = false;
	private int menuOffsetX = 120;
	private int menuOffsetY = 200;
	private static int textBaseX = 120;
	private static int textBaseY = Margins.textY + 200;
	/**
	 * Snapshot of the stage taken on the first frame of the pause menu, 240 × 320 and created
	 * lazily. Later frames draw it instead of running the stage.
	 */
	private Image offscreenImage;
	private Graphics savedGraphics;
	/**
	 * 0 means the next frame with the pause menu open draws the scene into offscreenImage; 1 means
	 * it just draws the snapshot. It is set to 1 after the capture and reset to 0 when the overlay
	 * closes.
	 */
	public static int renderTarget = 0;
	/**
	 * Stage objects built by applySceneChange or onSceneEvent(11). Which one is live depends on
	 * sceneId.
	 */
	private static BambooFlightScreen flightScreen;
	private static Stage stage;
	private static Stage2 stage2;
	/**
	 * Cleared on each stage entry so that renderFrame starts the stage music once.
	 */
	private boolean introDone = false;
	/**
	 * When false, the pause button is not drawn and the pause key is ignored.
	 */
	public static boolean pauseAllowed = true;
	/**
	 * MIDP Font.getFont(face, style, size): system face, plain style, and sizes 8 (small), 0
	 * (medium) and 16 (large).
	 */
	private static Font smallFont = Font.getFont(0, 0, 8);
	private static Font mediumFont = Font.getFont(0, 0, 0);
	private static Font largeFont = Font.getFont(0, 0, 16);

	/**
	 * Height of the white band on the status test screen, changed with keys 2 and 8.
	 */
	private int bandHeight = 0;

	/**
	 * Font chosen on the status test screen, 0–2, used by setFontForSize.
	 */
	private int fontSizeIndex = 0;
	private int visitCount = 0;
	/**
	 * Help pages and info text read from the "raw" bank in loadSceneResources: help pages 1–3 from
	 * entries 1, 2 and 3, and the info text from entry 0.
	 */
	private TextBlock helpPage2;
	private TextBlock infoText;
	private TextBlock helpPage1;
	private TextBlock helpPage3;
	/**
	 * Entries of helpPage2 and the number of rows of 16 they fill, rounded up.
	 */
	private int tileRows;
	private int tileCount;

	/**
	 * Main menu row, 1–7, clamped after each input frame.
	 */
	private int menuItem = 1;

	/**
	 * switchScene clears this flag; no code in this class reads it.
	 */
	public static boolean transitioning = false;

	/**
	 * Loading bar: progress moves toward ten times targetProgress in steps of 2, capped at 60.
	 * switchScene zeroes both values.
	 */
	public static int targetProgress = 0;

	public static int progress = 0;
	/**
	 * Set by key -7 in the quit dialog. Nothing in this class clears it, so afterwards the dialog
	 * only draws SplashScreen.drawAbout.
	 */
	private static boolean subDialogOpened = false;
	private int unusedCounter = 0;
	/**
	 * Small icon loaded on first use from entry 2 of the "g" bank, used by drawMenuRows.
	 */
	private static Image iconImage;
	private static boolean quitDialog = false;
	/**
	 * Set by menu item 2. The map then runs over slots 1–9 and shows each slot's stored value.
	 */
	public static boolean hardMode;
	/**
	 * Single frame counter shared by every scene, panel and the pause menu. Each screen sets it to
	 * 0, 10 or 11 as it enters a phase, and its wipe timing depends on those values.
	 */
	private static int frame = 0;

	/**
	 * True while the main menu slides out; when the wipe finishes it acts on menuItem.
	 */
	private boolean menuClosing = false;

	/**
	 * Makes the main menu play an opening wipe before its slide-in. Set by screens that return to
	 * scene 2.
	 */
	private boolean returnedToMenu = false;

	/**
	 * Set by other code. The next releaseImages call then empties the three Hud sheet caches.
	 */
	public static boolean cutsceneEnded = false;

	/**
	 * Set when the pause overlay resumes. renderFrame then clears the uiSheet cache once.
	 */
	public static boolean resourcesNeedReload = false;

	/**
	 * Pause menu row, clamped to 1–4 after each input frame.
	 */
	private int menuSelection = 1;

	/**
	 * resuming plays the pause menu's slide-out back to the stage; pauseItemChosen plays the
	 * slide-out and wipe before acting on menuSelection.
	 */
	private boolean resuming = false;

	private boolean pauseItemChosen = false;

	/**
	 * Public so other code can check for the overlay. While true, the stage scene is not run and
	 * only the snapshot is drawn.
	 */
	public static boolean pauseMenuOpen = false;

	/**
	 * Help and slider panels opened from the pause menu over a stage. drawHelp and drawSliderMenu
	 * return early over a stage while their flag is false.
	 */
	private static boolean helpOpen = false;

	private static boolean settingsOpen = false;

	/**
	 * Extra y added to the highlighted menu row during the bounce animation; updateMenuBounce sets
	 * it.
	 */
	private int menuYOffset = 0;

	private int animStep = 0;

	private boolean menuMoving = false;

	private boolean movingUp;
	/**
	 * Byte arrays held while in memory test scene 10; cleared when that scene is left.
	 */
	private Vector cachedBlocks = new Vector();
	/**
	 * Seven ImageOp instances: four built from pairs of int arrays that share the same first
	 * array, and three built from a single int.
	 */
	public static ImageOp[] palettes = new ImageOp[]{new ImageOp(new int[]{10812, 4892}, new int[]{4194424, 1900854}), new ImageOp(new int[]{10812, 4892}, new int[]{7209472, 2098176}), new ImageOp(new int[]{10812, 4892}, new int[]{5719296, 2233344}), new ImageOp(new int[]{10812, 4892}, new int[]{10812, 4892}), new ImageOp(16777215), new ImageOp(16436746), new ImageOp(16771849)};

	/**
	 * Sets sceneId to -1 so renderFrame's scene switch matches nothing until applySceneChange
	 * runs, then creates the SplashScreen bound to this screen. Sheets and text come later, from
	 * loadSceneResources.
	 */
	public GameScreen(GameCanvas canvas) {
		String[] introTexts = {"", "1 giấc mơ cùng hắn đích đồng bọn nhóm vi tìm kiếm di thất đích trăm bảo đại, đi tới trong truyền thuyết đích Cuba so với luân thời kì, gặp sử dụng đã dùng trăm bảo đại đạo đủ đích thần bí tổ chức. Là ai lợi dụng di thất trăm bảo đại trung đích đạo đủ? Sau lưng rốt cuộc có thế nào đích kinh thiên âm mưu?", ""};
		int[] legacySlotX = {43, 14, 48, 84, 150, 260, 283, 237, 196, 232};
		int[] legacySlotY = {190, 149, 156, 113, 73, 88, 131, 141, 193, 199};
		String[] mainMenuLabels = {"Bắt đầu", "Tiếp tục", "Bộ sưu tập", "Cài đặt", "Trợ giúp", "Thông tin", "Thoát"};
		String[] debugNames = {"Kiểm tra", "Kiểm tra bộ nhớ", "Kiểm tra phím", "Gián đoạn thử nghiệm", "Kiểm tra tin nhắn", "Kiểm tra âm thanh"};
		sceneId = -1;
		splash = new SplashScreen(this);
	}

	/**
	 * Loads what a group of scenes needs, chosen by sceneCode / 10: 0–9 loads the renderer and the
	 * help and info text, 10–19 loads nothing, and 20–29 loads the menu sheet, intro images and
	 * saved values. I/O errors pass to the caller.
	 */
	public final void loadSceneResources(int sceneCode) throws IOException {
		switch (sceneCode / 10) {
			case 0:
				GameCanvas.resetInput();
				renderer = new Renderer(this);
				resourceArchive = new ImageBank("raw", 4, 0);
				helpPage2 = new TextBlock(resourceArchive.openAt(2));
				infoText = new TextBlock(resourceArchive.openAt(0));
				helpPage1 = new TextBlock(resourceArchive.openAt(1));
				helpPage3 = new TextBlock(resourceArchive.openAt(3));
				// Worked example: 35 entries gives 35 / 16 = 2 rows, and the remainder of 3 adds a
				// third.
				tileCount = helpPage2.size;
				tileRows = helpPage2.size / 16;
				if (tileCount % 16 != 0) {
					tileRows++;
				}
				// Closed only after all four TextBlocks have read their entries from the open
				// bank.
				resourceArchive.closeStream();
				return;
			case 1:
				return;
			case 2:
				// The menu sheet is built only once; later calls keep the cached sheet and go
				// straight to the intro images and saved values.
				if (Hud.uiSheet == null) {
					Hud.uiSheet = new ImageBank("mainmenu", 54, 108);
					Hud.uiSheet.closeStream();
					Hud.loadSprites();
				}
				SplashScreen.loadIntroImages();
				// Reads the slot count from 114, index 0, and then each slot value from 146 at
				// indices 0–8.
				savedCount = GameCanvas.loadInt(114, 0);
				for (int i = 0; i < slotValues.length; i++) {
					slotValues[i] = GameCanvas.loadInt(146, i);
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Writes savedCount under 114 and flushes. Slot values are written separately by saveSlot.
	 */
	public static void saveCounts() {
		GameCanvas.saveInt(savedCount, 114, 0);
		GameCanvas.flush();
	}

	/**
	 * Only scenes 21–29 have a slot. Example: scene 23 writes slotValues[2] to 146, index 2. Scene
	 * 20 and non-stage scenes write nothing.
	 */
	public static void saveSlot() {
		if (Hud.inRange(21, 29, sceneId)) {
			GameCanvas.saveInt(slotValues[sceneId - 20 - 1], 146, sceneId - 20 - 1);
			GameCanvas.flush();
		}
	}

	/**
	 * Restarts scene music through Hud and folds the running time into elapsedMillis. Example:
	 * with timerStart 1000 and the clock at 4000, elapsedMillis grows by 3000. With the timer
	 * stopped it is reset to 0.
	 */
	public final void pauseGame() {
		Hud.playSceneMusic();
		suspended = true;
		elapsedMillis += timerRunning ? System.currentTimeMillis() - timerStart : -elapsedMillis;
	}

	/**
	 * Clears pending keys so the key that resumed the game is not replayed, then restarts timing
	 * from now if the timer is running.
	 */
	public static void resumeTimer() {
		GameCanvas.clearKeys();
		GameCanvas.keyMask = 0;
		if (timerRunning) {
			timerStart = System.currentTimeMillis();
		} else {
			timerStart = 0L;
		}
	}

	/**
	 * The previous id must be recorded before the swap, because the release step below switches on
	 * it. splash.enter runs last, after the new stage object exists.
	 */
	public final void applySceneChange() {
		if (pendingSceneId < 0) {
			return;
		}
		previousSceneId = sceneId;
		sceneId = pendingSceneId;
		pendingSceneId = -1;
		// A change requested while setup is switched off only moves the ids along and re-arms the
		// flag for the next change.
		if (!runSceneSetup) {
			runSceneSetup = true;
			return;
		}
		// From here on, the old scene is torn down before the new one is built, and SplashScreen
		// gets exit first and enter last.
		blinkCounter = 0;

		splash.exit();
		switch (previousSceneId) {
			case 10:
				this.cachedBlocks.removeAllElements();
				System.gc();
				break;
			default:
				break;
		}
		// The new scene is tested, not the old one, so stage sprites are freed on the way into any
		// stage 20–29.
		if (Hud.inRange(20, 29, sceneId)) {
			Hud.releaseSprites();
		}
		System.out.println("hide");
		// Elapsed time and HUD scores start from zero on every scene change that runs setup.
		elapsedMillis = 0L;
		Hud.resetScores();
		switch (sceneId) {
			case 3:
				frame = 0;
				break;
			case 10:
				// Reserve memory blocks until the heap reaches the test size
				long minMemory = 1843200L;
				for (long totalMemory = Runtime.getRuntime().totalMemory(); totalMemory < minMemory; totalMemory = Runtime.getRuntime().totalMemory()) {
					this.cachedBlocks.addElement(new byte[10240]);
				}
				break;
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				// Keys are cleared and introDone reset so the new stage does not take the key that
				// chose it, and so its music starts once loading reaches 60.
				GameCanvas.clearKeys();
				introDone = false;
				switch (sceneId) {
					case 20:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(1);
						break;
					case 21:
						flightScreen = new BambooFlightScreen(1);
						break;
					case 22:
						Hud.startFade(false);
						stage = new Stage(5);
						break;
					case 23:
						stage = new Stage(3);
						break;
					case 24:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(2);
						break;
					case 25:
					case 29:
						Hud.startFade(false);
						stage2 = new Stage2(1);
						break;
					case 26:
						stage = new Stage(2);
						break;
					case 27:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(1);
						break;
					case 28:
						flightScreen = new BambooFlightScreen(4);
						break;
					default:
						break;
				}
				break;
			case 30:
				frame = 0;
				break;
			case 32:
				Hud.playTrack("1.2");
				break;
			case 34:
				frame = 0;
				break;
			case 35:
				initParticles();
				frame = 0;
				break;
			default:
				break;
		}
		splash.enter();
	}

	/**
	 * Info scene 34. A wipe opens over frames 0–11, key -7 starts a closing wipe over frames
	 * 11–22, and the menu is shown once frame passes 22.
	 */
	private void drawInfo() {
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(36), 0, 0, 20);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(9), 120, 46, 33);
		Hud.drawTextBlock(infoText, Margins.textX, Margins.textY, 169, 174, 0, 14517255);
		// Closing branch: the halves move in from the edges, (frame - 11) / 2 × 26 pixels. At
		// frame 22 that is 5 × 26 = 130, and after that they are drawn meeting at y 160.
		if (fadingOut) {
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
			if (Hud.inRange(11, 22, frame)) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 11) / 2 * 26, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 11) / 2 * 26, 1);
			}
			if (frame > 22) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
				// returnedToMenu makes the menu play its opening wipe, and frame is zeroed for it.
				switchScene(2);
				returnedToMenu = true;
				fadingOut = false;
				Hud.scrollIndex = 0;
				frame = 0;
				return;
			}
			frame++;
			return;
		}
		// Keys are ignored until the opening wipe has passed frame 11.
		if (frame > 11) {
			switch (GameCanvas.keyCode) {
				case -7:
					fadingOut = true;
					// Starting at 10 means the increment below gives 11, the first frame of the
					// closing range, while the opening wipe is skipped because fadingOut is
					// already set.
					frame = 10;
					break;
				default:
					break;
			}
		}
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
		// Opening wipe: each half starts at y 160 and moves out 26 pixels every two frames. Frame
		// 10 places them at 30 and 290.
		if (Hud.inRange(0, 11, frame) && !fadingOut) {
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
		}
		frame++;
	}

	/**
	 * Serves both as scene 3 and as a pop-up over a stage. Over a stage it draws only while
	 * helpOpen, and on close it clears helpOpen instead of changing scene.
	 */
	private void drawHelp() {
		if (Hud.inRange(20, 29, sceneId) && !helpOpen) {
			return;
		}
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(36), 0, 0, 20);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(35), 128, 34, 3);
		// Side arrows cycle through three poses, one every two frames; the third pose uses a wider
		// 22-pixel source region.
		switch (frame / 2 % 3) {
			case 0:
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 61, 22, 22, 0, 16, 23, 2);
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 179, 22, 22, 0, 16, 23, 0);
				break;

			case 1:
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 60, 22, 22, 0, 16, 23, 2);
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 180, 22, 22, 0, 16, 23, 0);
				break;

			case 2:
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 53, 22, 0, 0, 22, 23, 2);
				ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(15), 181, 22, 0, 0, 22, 23, 0);
				break;

			default:
				break;
		}
		// Pages change with 4/6 or keys -3/-4, and every change resets Hud.scrollIndex so the new
		// page starts at its top.
		if (frame > 11 && !fadingOut) {
			switch (GameCanvas.keyCode) {
				case -7:
					fadingOut = true;
					frame = 10;
					Hud.scrollIndex = 0;
					break;

				case -4:
				case 54:
					menuIndex++;
					Hud.scrollIndex = 0;
					break;

				case -3:
				case 52:
					menuIndex--;
					Hud.scrollIndex = 0;
					break;

				default:
					break;
			}
			// Wraps around: going left from page 0 shows page 2, and going right from page 2 shows
			// page 0.
			if (menuIndex < 0) {
				menuIndex = 2;
			}
			if (menuIndex > 2) {
				menuIndex = 0;
			}
		}
		// The page title is row menuIndex of a strip of 20-pixel rows.
		ImageFilters.drawRegion(Hud.uiSheet.getRaw(19), 128, 32, 0, 20 * menuIndex, 70, 20, 3);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
		if (menuIndex == 2) {
			Hud.drawTextBlock(helpPage3, Margins.textX, Margins.textY, 169, 174, 0, 14517255);
		}
		if (menuIndex == 1) {
			Hud.drawTextBlock(helpPage2, Margins.textX, Margins.textY, 169, 174, 0, 14517255);
		}
		if (menuIndex == 0) {
			Hud.drawTextBlock(helpPage1, Margins.textX, Margins.textY, 169, 174, 0, 14517255);
		}
		if (Hud.inRange(0, 11, frame) && !fadingOut) {
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
		}
		// Same closing wipe as drawInfo. Over a stage it only clears helpOpen, and the pause
		// overlay below it shows again.
		if (fadingOut) {
			ImageFilters.drawRegion(Hud.uiSheet.getRaw(19), 128, 32, 0, 20 * menuIndex, 70, 20, 3);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
			if (Hud.inRange(11, 22, frame)) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 11) / 2 * 26, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 11) / 2 * 26, 1);
			}
			if (frame > 22) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
				if (Hud.inRange(20, 29, sceneId)) {
					helpOpen = false;
				} else {
					switchScene(2);
					returnedToMenu = true;
				}
				fadingOut = false;
				frame = 0;
				return;
			}
			frame++;
			return;
		}
		frame++;
	}

	/**
	 * Volume settings, as scene 30 or as a panel over a stage. Three pads stand for steps 1–3; the
	 * chosen one bounces and each press changes GameCanvas.sliderValue.
	 */
	private void drawSliderMenu() {
		// Maps slider 0–80 to a step. Example: 26 × 3 / 80 = 0, 27 gives 1, 54 gives 2 and 80
		// gives 3.
		volumeStep = GameCanvas.sliderValue * 3 / 80;
		if (Hud.inRange(20, 29, sceneId) && !settingsOpen) {
			return;
		}
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(36), 0, 0, 20);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(9), 120, 46, 33);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(32), 120, 160, 3);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(24), 120, 103, 40);
		Hud.drawFrame(Hud.uiSheet.getRaw(17), 80, 160, 30, 30, 7, 3);
		Hud.drawFrame(Hud.uiSheet.getRaw(17), 120, 160, 30, 30, 8, 3);
		Hud.drawFrame(Hud.uiSheet.getRaw(17), 160, 160, 30, 30, 9, 3);
		// The lit pad is frame 3 + step, placed at x 80, 120 or 160 for steps 1, 2 or 3. Step 0
		// lights nothing.
		if (volumeStep > 0) {
			Hud.drawFrame(Hud.uiSheet.getRaw(17), 120 + (volumeStep > 2 ? 40 : volumeStep < 2 ? -40 : 0), 160, 30, 30, 3 + volumeStep, 3);
		}
		for (int slot = 0; slot < 4; slot++) {
			if (slot != 0) {
				// Only the pad for the chosen step bounces: 3 pixels up on even frames, 1 pixel up
				// on frame 12, and level on odd frames.
				if (moving && slot == volumeStep) {
					Image image = Hud.uiSheet.getRaw(17);
					int imageX = 120 + (volumeStep > 2 ? 40 : volumeStep < 2 ? -40 : 0);
					int imageY = 160 - volumeStep * 5;
					int bounce;
					if (moving) {
						if (frame == 12) {
							bounce = -1;
						} else {
							bounce = frame % 2 != 0 ? 0 : -3;
						}
					} else {
						bounce = 0;
					}
					Hud.drawFrame(image, imageX, imageY + bounce, 30, 30, slot, 3);
				} else {
					Hud.drawFrame(Hud.uiSheet.getRaw(17), 120 + (slot > 2 ? 40 : slot < 2 ? -40 : 0), 160 - slot * 5, 30, 30, slot, 3);
				}
			}
		}
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
		if (moving) {
			if (frame == 12) {
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(16), 190, 160, 36, 1);
			} else {
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(16), 190, 160, 0);
			}
			// The bounce lasts from frame 11, where a key press sets it, to frame 21.
			if (frame > 21) {
				moving = false;
			}
		} else {
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(16), 190, 160, 0);
		}
		if (fadingOut) {
			if (Hud.inRange(11, 22, frame)) {
				// Here the halves are measured from frame 10 rather than 11, so they close one
				// frame earlier than in drawInfo.
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 10) / 2 * 26, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 10) / 2 * 26, 1);
			}
			if (frame > 22) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
				GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
				if (Hud.inRange(20, 29, sceneId)) {
					settingsOpen = false;
				} else {
					switchScene(2);
					returnedToMenu = true;
				}
				fadingOut = false;
				frame = 0;
			}
			frame++;
			return;
		}
		// Input is read only after the opening wipe, so a press in frames 0–11 is lost.
		if (Hud.inRange(0, 11, frame)) {
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
		} else {
			switch (GameCanvas.keyCode) {
				case -7:
					fadingOut = true;
					frame = 10;
					break;

				case -4:
				case 54:
					moving = true;
					volumeStep++;
					volumeStep = Hud.clamp(0, 3, volumeStep);
					// Converts the step back to a slider value: steps 0–3 give 0, 27, 54 and 80,
					// which map back to the same steps at the top of the next call.
					GameCanvas.sliderValue = 80 - 80 * (3 - volumeStep) / 3;
					// At value 0 pending keys are cleared.
					if (GameCanvas.sliderValue == 0) {
						GameCanvas.clearKeys();
					}
					Hud.playSceneMusic();
					// Starting at 11 keeps the opening wipe from replaying, and it starts the
					// bounce timing.
					frame = 11;
					break;

				case -3:
				case 52:
					moving = true;
					volumeStep--;
					volumeStep = Hud.clamp(0, 3, volumeStep);
					GameCanvas.sliderValue = 80 - 80 * (3 - volumeStep) / 3;
					if (GameCanvas.sliderValue == 0) {
						GameCanvas.clearKeys();
					}
					Hud.playSceneMusic();
					frame = 11;
					break;

				default:
					break;
			}
		}
		frame++;
	}

	/**
	 * Respawns one particle at a random angle of 0–359 and places it through MathUtil.cosScaled
	 * and sinScaled at scale 160 around (120, 160). Its length is random in 20–120 and its type
	 * 1–2, and its colour is picked between two values.
	 */
	private void resetParticle(int i) {
		particleAngle[i] = GameCanvas.randomInt(0, 359);
		particleX[i] = MathUtil.cosScaled(particleAngle[i], 160) + 120;
		particleY[i] = MathUtil.sinScaled(particleAngle[i], 160) + 160;
		particleLength[i] = GameCanvas.randomInt(20, 120);
		particleType[i] = GameCanvas.randomInt(1, 2);
		particleColor[i] = GameCanvas.randomInt(1, 10) < 6 ? 16248382 : 16777215;
	}

	/**
	 * Reuses the arrays once they exist, so calling it again only re-rolls all 30 particles.
	 */
	private void initParticles() {
		if (particleX == null) {
			particleAngle = new int[30];
			particleX = new int[30];
			particleY = new int[30];
			particleLength = new int[30];
			particleType = new int[30];
			particleColor = new int[30];
		}
		for (int i = 0; i < 30; i++) {
			resetParticle(i);
		}
	}

	/**
	 * Draws each particle as two lines one pixel apart, then moves it back along its angle by the
	 * step cosScaled and sinScaled give at scale 50. The graphics argument only sets the colour;
	 * the lines go to GameCanvas.graphics.
	 */
	private void drawParticles(Graphics graphics) {
		for (int i = 0; i < particleX.length; i++) {
			graphics.setColor(particleColor[i]);
			GameCanvas.graphics.drawLine(particleX[i], particleY[i], MathUtil.cosScaled(particleAngle[i], particleLength[i]) + particleX[i], MathUtil.sinScaled(particleAngle[i], particleLength[i]) + particleY[i]);
			GameCanvas.graphics.drawLine(particleX[i], particleY[i] - 1, MathUtil.cosScaled(particleAngle[i], particleLength[i]) + particleX[i], MathUtil.sinScaled(particleAngle[i], particleLength[i]) + particleY[i] - 1);
			particleX[i] -= MathUtil.cosScaled(particleAngle[i], 50);
			particleY[i] -= MathUtil.sinScaled(particleAngle[i], 50);
			// A particle is respawned once it has crossed the screen centre
			switch (particleAngle[i] / 90) {
				case 0:
					if (particleY[i] <= 160 || particleX[i] <= 120) {
						resetParticle(i);
					}
					continue;

				case 1:
					if (particleY[i] <= 160 || particleX[i] >= 120) {
						resetParticle(i);
					}
					continue;

				case 2:
					if (particleY[i] >= 160 || particleX[i] >= 120) {
						resetParticle(i);
					}
					continue;

				case 3:
					if (particleY[i] >= 160 || particleX[i] <= 120) {
						resetParticle(i);
					}
					break;

				default:
					break;
			}
		}
	}

	/**
	 * Draws the map header bubble centred at x with y fixed at 20. Frame index + 1 of the 91 × 17
	 * strip names slot index.
	 */
	private static void drawHeader(int index, int x, int y) {
		GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(35), x, 20, 3);
		Hud.drawFrame(Hud.miscSheet.getRaw(38), x - 45, 12, 91, 17, index + 1, 0);
	}

	/**
	 * Zeroes the progress and every stored slot value, then persists them with the count.
	 * saveSlot writes only when the current scene is 21–29.
	 */
	private void resetSave() {
		// After a reset, savedCount is 0, so the menu's item 1 path leads to the story scene 31.
		savedCount = 0;
		for (int i = 0; i < slotValues.length; i++) {
			slotValues[i] = 0;
			GameCanvas.saveInt(0, 146, i);
		}
		saveCounts();
		saveSlot();
	}

	/**
	 * Resets the shared HUD, music, loading and timer state at once, but only queues the scene.
	 * The swap happens on the next applySceneChange, so the current frame still draws the old
	 * scene.
	 */
	public static void switchScene(int nextScene) {
		Hud.saveBestScore();
		Hud.stopMusic();
		Hud.animating = false;
		Hud.scrollOffset = 0;
		Hud.timerStarted = false;
		transitioning = false;
		Hud.elapsedSeconds = 0;
		switch (nextScene) {
			case 2:
				// Menu music is restarted only when the menu is reached from a stage or from
				// scenes 32 or 35.
				if (Hud.inRange(20, 29, sceneId) || sceneId == 35 || sceneId == 32) {
					Hud.playTrack("1.1");
				}
				break;
			default:
				break;
		}
		targetProgress = 0;
		progress = 0;
		Hud.hintShown = false;
		runSceneSetup = true;
		pendingSceneId = nextScene;
	}

	/**
	 * Anchor 20 is TOP | LEFT, so the left label starts at x 6. In drawRightSoftKey, anchor 24
	 * (TOP | RIGHT) ends the label at x 234.
	 */
	public static void drawLeftSoftKey(String s, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(s, 6, 301, 20);
	}

	public static void drawRightSoftKey(String s, int color) {
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawString(s, 234, 301, 24);
	}

	/**
	 * Passes the URL to the MIDlet's platformRequest and ignores any exception, then repaints the
	 * canvas.
	 */
	public static void openUrl(String url) {
		try {
			STA.instance.platformRequest(url);
		} catch (Exception exception) {
		}
		GameCanvas.repaintAll();
	}

	/**
	 * Draws one frame and steps the current scene. The steps run in a set order: capture the pause
	 * snapshot if needed, run the scene, restore the screen graphics, draw the pause overlay over
	 * a stage, apply the deferred flags, read the pause key, and finish with splash.paint and
	 * releaseImages.
	 */
	public final void renderFrame(Graphics graphics) {
		// Every frame starts with the small font, so a font set on the shared graphics lasts only
		// until the next frame.
		GameCanvas.graphics.setFont(smallFont);
		// The stage music starts once per entry, when loading first reaches 60. introDone is
		// cleared again in applySceneChange.
		if (Hud.inRange(20, 29, sceneId) && !introDone && progress >= 60) {
			Hud.playSceneMusic();
			introDone = true;
		}
		// Cleared here so the check after the scene switch can tell whether anything set
		// Hud.blockDrawn this frame.
		Hud.blockDrawn = false;
		// On the first paused frame, everything the scene draws is sent into the offscreen image
		// by swapping GameCanvas.graphics and the local graphics.
		if (pauseMenuOpen && renderTarget == 0) {
			if (offscreenImage == null) {
				offscreenImage = Image.createImage(240, 320);
			}
			savedGraphics = GameCanvas.graphics;
			Graphics graphics1 = offscreenImage.getGraphics();
			GameCanvas.graphics = graphics1;
			graphics1.setFont(smallFont);
			graphics = GameCanvas.graphics;
		}
		// Once captured, the frozen image is drawn and the scene is not run, so the stage's update
		// is skipped while the overlay is open.
		if (pauseMenuOpen && renderTarget == 1) {
			GameCanvas.graphics.drawImage(offscreenImage, 0, 0, 20);
		} else {
			switch (sceneId) {
				case 2: {
					// The quit dialog replaces the whole menu scene while it is open.
					if (quitDialog) {
						drawQuitDialog();
						break;
					}
					GameCanvas.clearTo(16777215);
					GameCanvas.graphics.setColor(0);
					GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(34), 0, 0, 20);
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(51), 240, 0, 24);
					GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, 10, 17, 0);
					GameCanvas.drawSprite(Hud.uiSheet.getRaw(8), 120, 72, 17, 0);
					// After a return from another screen the opening wipe plays over frames 0–11.
					// Then frame goes back to 0 and the slide-in runs.
					if (returnedToMenu) {
						if (Hud.inRange(0, 11, frame)) {
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
							GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
						}
						if (++frame > 11) {
							frame = 0;
							returnedToMenu = false;
						}
						break;
					}
					// Slide-out: the slide-in frames play in reverse, the closing wipe runs over
					// frames 11–22, and after frame 22 menuItem is acted on.
					if (menuClosing) {
						// Frames 2 and 3 have no break, so both the raised layout and the settled
						// layout are drawn.
						switch (frame) {
							case 2:
							case 3:
								drawMenuFrame(70, 94);
								drawMenuRows(85, 150);
								drawRowFigure(39, 128, frame, true);
								drawRowFigure(175, 128, frame, false);
							case 0:
							case 1:
								drawMenuFrame(70, 88);
								drawMenuRows(85, 155);
								drawRowFigure(39, 145, frame, true);
								drawRowFigure(175, 145, frame, false);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155, 20);
								ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 159, 0, 0, 68, 19, 20);
								break;

							case 4:
							case 5:
								drawMenuFrame(70, -5);
								drawMenuRows(85, 221);
								drawRowFigure(39, 106, frame, true);
								drawRowFigure(175, 106, frame, false);
								break;

							case 6:
							case 7:
								drawMenuFrame(70, -95);
								drawMenuRows(85, 263);
								drawRowFigure(40, 86, frame, true);
								drawRowFigure(174, 86, frame, false);
								break;

							case 8:
							case 9:
								drawMenuFrame(70, -145);
								drawMenuRows(85, 312);
								drawRowFigure(20, 73, frame, true);
								drawRowFigure(194, 73, frame, false);
								break;

							case 10:
							case 11:
								drawMenuFrame(70, -185);
								drawRowFigure(0, 59, frame, true);
								drawRowFigure(214, 59, frame, false);
								break;

							default:
								break;
						}
						if (Hud.inRange(11, 22, frame)) {
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 10) / 2 * 26, 36);
							GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 10) / 2 * 26, 1);
						}
						if (frame > 22) {
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
							GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
							// Item 1 opens the story when no slot has been reached and otherwise
							// the map at the furthest slot. Item 2 opens the map in hard mode, 3
							// the gallery, 4 the slider, 5 a URL, 6 help and 7 info.
							switch (menuItem) {
								case 1:
									hardMode = false;
									frame = 0;
									if (savedCount < 1) {
										switchScene(31);
										particlePhase = false;
										textTyping = false;
										textDone = false;
										Hud.messageClosed = true;
										Hud.messagePaused = false;
										dialogStep = 0;
										Hud.message = null;
										break;
									}
									switchScene(32);
									selectedSlot = savedCount;
									// Example: savedCount 12 starts the map at slot 9, the highest
									// marker.
									selectedSlot = Hud.clamp(0, 9, selectedSlot);
									break;

								case 2:
									hardMode = true;
									switchScene(32);
									selectedSlot = 1;
									break;

								case 3:
									switchScene(33);
									break;

								case 4:
									switchScene(30);
									break;

								case 5:
									openUrl("http://portal.example/game");
									break;

								case 6:
									switchScene(3);
									break;

								case 7:
									switchScene(34);
									break;

								default:
									break;
							}
							menuClosing = false;
						}
						frame++;
						break;
					}
					// Slide-in: the frame rises from y -185 to 88 over frames 0–9, frame 10
					// flashes white, and frames 11–16 bounce it into its settled position.
					switch (frame) {
						case 0:
						case 1:
							drawMenuFrame(70, -185);
							drawRowFigure(0, 59, frame, true);
							drawRowFigure(214, 59, frame, false);
							break;

						case 2:
						case 3:
							drawMenuFrame(70, -145);
							drawMenuRows(85, 312);
							drawRowFigure(20, 73, frame, true);
							drawRowFigure(194, 73, frame, false);
							break;

						case 4:
						case 5:
							drawMenuFrame(70, -95);
							drawMenuRows(85, 263);
							drawRowFigure(40, 86, frame, true);
							drawRowFigure(174, 86, frame, false);
							break;

						case 6:
						case 7:
							drawMenuFrame(70, -5);
							drawMenuRows(85, 221);
							drawRowFigure(39, 106, frame, true);
							drawRowFigure(175, 106, frame, false);
							break;

						case 8:
						case 9:
							drawMenuFrame(70, 64);
							drawMenuRows(85, 172);
							drawRowFigure(39, 106, frame, true);
							drawRowFigure(175, 106, frame, false);
							break;

						case 10:
							GameCanvas.clearTo(16777215);
							break;

						case 11:
						case 12:
							drawMenuFrame(70, 94);
							drawMenuRows(85, 150);
							drawRowFigure(39, 128, frame, true);
							drawRowFigure(175, 128, frame, false);
							break;

						case 13:
						case 14:
							drawMenuFrame(70, 88);
							drawMenuRows(85, 155);
							drawRowFigure(39, 139, frame, true);
							drawRowFigure(175, 139, frame, false);
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 145, 20);
							ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 149, 0, 0, 68, 19, 20);
							break;

						case 15:
						case 16:
							drawMenuFrame(70, 88);
							drawMenuRows(85, 155);
							drawRowFigure(39, 145, frame, true);
							drawRowFigure(175, 145, frame, false);
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155, 20);
							ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 159, 0, 0, 68, 19, 20);
							break;

						default:
							break;
					}
					// From frame 17 on, the menu is interactive. The highlight row sits at y 145 +
					// 19 × (menuItem - 1) plus the bounce offset.
					if (frame > 16) {
						drawMenuFrame(70, 88);
						drawMenuRows(85, 155);
						drawRowFigure(39, 145 + (menuItem - 1) * 19 + menuYOffset, frame, true);
						drawRowFigure(175, 145 + (menuItem - 1) * 19 + menuYOffset, frame, false);
						GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155 + (menuItem - 1) * 19 + menuYOffset, 20);
						// Chooses the label row. Item 5 uses row 10, items 6 and 7 use rows 5 and
						// 6, and the rest use their own number. Example: item 6 reads source y (5
						// - 1) × 19 = 76.
						ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 159 + (menuItem - 1) * 19 + menuYOffset, 0, ((menuItem == 5 ? 10 : Hud.inRange(6, 7, menuItem) ? menuItem - 1 : menuItem) - 1) * 19, 68, 19, 20);
						// Menu keys are read only when no notice or dialog is up.
						if (!flashing && !confirmDialogOpen && !confirmDialogSecond) {
							Hud.drawOutlinedText("Xác nhận", 16776010, 11419930, 5, 315, 36);
							Hud.drawOutlinedText("Rời khỏi", 16776010, 11419930, 235, 315, 40);
							switch (GameCanvas.keyCode) {
								case -7:
									// Key -7 opens the quit dialog, which renderFrame draws from
									// the next frame.
									quitDialog = true;
									break;

								case -6:
								case -5:
								case 53:
									switch (menuItem) {
										case 1:
											if (savedCount > 0) {
												confirmDialogOpen = true;
												// 268435455 is the value drawPressAnyKeyPrompt
												// treats as no key. Writing it here keeps the press
												// from being read again.
												GameCanvas.keyCode = 268435455;
												break;
											}
											menuClosing = true;
											frame = 0;
											break;

										case 2:
										case 3:
											// Items 2 and 3 stay locked until savedCount reaches
											// 10; a locked choice shows the flash notice.
											if (savedCount < 10) {
												flashing = true;
												break;
											}
											menuClosing = true;
											frame = 0;
											flashing = false;
											break;

										case 4:
										case 5:
										case 6:
										case 7:
											menuClosing = true;
											frame = 0;
											break;

										default:
											break;
									}
									break;

								case -2:
								case 56:
									// Keys 8/-2 move down one row and 2/-1/116 move up, each
									// starting a six-step bounce. The clamp below stops the row at
									// 1 and 7.
									menuItem++;
									menuMoving = true;
									animStep = 0;
									movingUp = true;
									break;

								case -1:
								case 50:
								case 116:
									menuItem--;
									menuMoving = true;
									animStep = 0;
									movingUp = false;
									break;

								default:
									// Pointer codes pick row code - 999. A tap on another row only
									// moves the highlight, and a tap on the highlighted row acts
									// like the confirm key.
									if (Hud.inRange(1000, 1006, GameCanvas.keyCode)) {
										if (menuItem != GameCanvas.keyCode - 1000 + 1) {
											movingUp = menuItem <= GameCanvas.keyCode - 1000 + 1;
											animStep = 0;
											menuMoving = true;
											menuItem = GameCanvas.keyCode - 1000 + 1;
											break;
										}
										switch (menuItem) {
											case 1:
												if (savedCount > 0) {
													confirmDialogOpen = true;
													GameCanvas.keyCode = 268435455;
													break;
												}
												menuClosing = true;
												frame = 0;
												break;

											case 2:
											case 3:
												if (savedCount < 10) {
													flashing = true;
													break;
												}
												menuClosing = true;
												frame = 0;
												flashing = false;
												break;

											case 4:
											case 5:
											case 6:
											case 7:
												menuClosing = true;
												frame = 0;
												break;

											default:
												break;
										}
									}
									break;
							}
						} else {
							// Second dialog. Confirming while optionYes is false wipes the save
							// and closes the menu; confirming while it is true only closes the
							// dialog.
							if (confirmDialogSecond) {
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(50), 120, 160, 3);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(53), 120, 160, 33);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(51), 120, 160, 17);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(30), 65, 200, 17);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(30), 175, 200, 17);
								Hud.drawFrame(Hud.uiSheet.getRaw(21), 175, 200, 20, 21, optionYes ? 4 : 2, 17);
								Hud.drawFrame(Hud.uiSheet.getRaw(21), 65, 200, 20, 21, optionYes ? 1 : 3, 17);
								switch (GameCanvas.keyCode) {
									case -5:
									case 53:
										// Pointer code 2000 stands for the false choice and 2001
										// for the true one. A first tap moves the highlight there,
										// and a second tap acts.
										if (!optionYes) {
											resetSave();
											menuClosing = true;
											frame = 0;
										}
										confirmDialogSecond = false;
										break;

									case -4:
									case -3:
									case 52:
									case 54:
										optionYes = !optionYes;
										break;

									case 2000:
										if (optionYes) {
											optionYes = false;
											break;
										}
										resetSave();
										menuClosing = true;
										frame = 0;
										confirmDialogSecond = false;
										break;

									case 2001:
										if (!optionYes) {
											optionYes = true;
											break;
										}
										confirmDialogSecond = false;
										break;

									default:
										break;
								}
							}
							// First dialog: confirming while optionYes is true opens the second
							// dialog, and confirming while it is false continues with the current
							// save. The second dialog is handled above, so it takes its own keys
							// from the next frame.
							if (confirmDialogOpen) {
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(50), 120, 160, 3);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(52), 120, 160, 3);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(30), 65, 200, 17);
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(30), 175, 200, 17);
								Hud.drawFrame(Hud.uiSheet.getRaw(21), 175, 200, 20, 21, optionYes ? 4 : 2, 17);
								Hud.drawFrame(Hud.uiSheet.getRaw(21), 65, 200, 20, 21, optionYes ? 1 : 3, 17);
								switch (GameCanvas.keyCode) {
									case -5:
									case 53:
										if (optionYes) {
											confirmDialogSecond = true;
											confirmDialogOpen = false;
											break;
										}
										menuClosing = true;
										frame = 0;
										confirmDialogOpen = false;
										break;

									case -4:
									case -3:
									case 52:
									case 54:
										optionYes = !optionYes;
										break;

									case 2000:
										if (optionYes) {
											optionYes = false;
											break;
										}
										menuClosing = true;
										frame = 0;
										confirmDialogOpen = false;
										break;

									case 2001:
										if (optionYes) {
											confirmDialogSecond = true;
											confirmDialogOpen = false;
											break;
										}
										optionYes = true;
										break;

									default:
										break;
								}
							}
						}
						// Clamped after every input frame, so going up from row 1 stays at 1 and
						// going down from row 7 stays at 7.
						menuItem = Hud.clamp(1, 7, menuItem);
						updateMenuBounce();
					}
					// The notice is clipped to a 62 × 18 strip on its first two frames, then drawn
					// whole, and it clears after its 21st frame.
					if (flashing) {
						if (flashFrames < 2) {
							GameCanvas.graphics.setClip(89, 151, 62, 18);
						}
						GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(35), 120, 160, 3);
						GameCanvas.graphics.setColor(0);
						GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(46), 120, 160, 3);
						GameCanvas.graphics.setClip(0, 0, 240, 320);
						flashFrames++;
						if (flashFrames > 20) {
							flashing = false;
							flashFrames = 0;
						}
					}
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(47), 120, 310, 3);
					frame++;
					break;
				}

				case 3:
					drawHelp();
					break;

				// Renderer test: keys 1, 2 and 3 cycle renderer.offsetY through 0–5, frame through
				// 0–1 and offsetX through 0–7, and the scene is redrawn from scratch.
				case 6: {
					switch (GameCanvas.keyCode) {
						case 49:
							renderer.offsetY++;
							if (renderer.offsetY > 5) {
								renderer.offsetY = 0;
							}
							break;

						case 50:
							renderer.frame++;
							if (renderer.frame > 1) {
								renderer.frame = 0;
							}
							break;

						case 51:
							renderer.offsetX++;
							if (renderer.offsetX > 7) {
								renderer.offsetX = 0;
							}
							break;

						default:
							break;
					}
					Renderer.reset();
					Renderer.render(graphics);
					break;
				}

				case 7:
					drawPauseMenu();
					break;

				case 9:
					drawStatusScreen(graphics);
					break;

				case 10:
					drawMemoryScreen(graphics);
					break;

				// Key test: shows the last held key and the last pressed key code.
				case 11: {
					graphics.setColor(16777215);
					graphics.drawString((new StringBuffer()).append("Ấn xuống:").append(GameCanvas.heldKey).toString(), 120, 20, 20);
					graphics.drawString((new StringBuffer()).append("Phím:").append(GameCanvas.keyCode).toString(), 120, 38, 20);
					break;
				}

				case 12:
					drawMessageScreen(graphics);
					break;

				// The stage scenes 20–29 follow one pattern. The stage object updates every frame,
				// even during loading, and draws only after SplashScreen reports an idle load and
				// the loading bar reaches 60.
				case 20:
					flightScreen.updateLogic();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(12057075);
						flightScreen.renderFrame();
						break;
					}
					drawLoadingBar();
					break;

				case 21:
					flightScreen.updateGame();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(12057075);
						graphics.setColor(12057075);
						flightScreen.drawScene(graphics);
						break;
					}
					drawLoadingBar();
					break;

				case 22:
					stage.updateShooter();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(0);
						stage.render(graphics);
						break;
					}
					drawLoadingBar();
					break;

				case 23:
					stage.updateRamp();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(0);
						stage.render(graphics);
						break;
					}
					drawLoadingBar();
					break;

				case 24:
					flightScreen.update2();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(0);
						flightScreen.render2();
						break;
					}
					drawLoadingBar();
					break;

				case 25:
					stage2.updateBattle();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(12057075);
						stage2.paint(GameCanvas.graphics);
						break;
					}
					drawLoadingBar();
					break;

				case 26:
					stage.update();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(6702117);
						stage.render(graphics);
						break;
					}
					drawLoadingBar();
					break;

				// Scene 27 clears the screen before the load check, so its sky colour also shows
				// behind the loading bar.
				case 27:
					flightScreen.update2();
					GameCanvas.clearTo(2736895);
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						flightScreen.render2();
						break;
					}
					drawLoadingBar();
					break;

				case 28:
					flightScreen.update();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(2736895);
						flightScreen.render();
						break;
					}
					drawLoadingBar();
					break;

				case 29:
					stage2.update();
					if (SplashScreen.isLoadIdle() && progress >= 60) {
						GameCanvas.clearTo(12057075);
						stage2.paintBoss();
						break;
					}
					drawLoadingBar();
					break;

				case 30:
					drawSliderMenu();
					break;

				// Story scene, in three phases: the dialogue with speakers, then the paragraph
				// typed one character per frame, then a particle burst that wipes out to the map.
				case 31: {
					GameCanvas.clearTo(0);
					// Particle phase: after frame 50, frame jumps to 11 for the closing wipe, and
					// past frame 22 the map opens at the furthest slot reached, capped at 9.
					if (particlePhase) {
						drawParticles(GameCanvas.graphics);
						GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(32), 120, 160, 3);
						if (frame > 50 && !textDone) {
							textDone = true;
							frame = 11;
						}
						if (textDone) {
							if (Hud.inRange(11, 22, frame)) {
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 10) / 2 * 26, 36);
								GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 10) / 2 * 26, 1);
							}
							if (frame > 22) {
								GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
								GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
								switchScene(32);
								selectedSlot = savedCount;
								selectedSlot = Hud.clamp(0, savedCount, selectedSlot);
								selectedSlot = Hud.clamp(0, 9, selectedSlot);
								frame = 0;
							}
						}
						Hud.updateFade();
						frame++;
						break;
					}
					// Typing starts after frame 9. Example: for a paragraph of length L, all of it
					// shows from frame L + 9, the fade starts at frame L + 10 and the particle
					// phase at frame L + 19.
					if (textTyping && frame > 9) {
						GameCanvas.clearTo(0);
						if (frame - 9 <= storyText.length()) {
							Hud.drawWrappedText(storyText, 11, 0, frame - 9, 10, 60, 16777215);
						} else {
							Hud.drawWrappedText(storyText, 11, 0, storyText.length(), 10, 60, 16777215);
						}
						if (frame == storyText.length() + 10) {
							Hud.startFade(true);
						}
						if (frame == storyText.length() + 10 + 9) {
							initParticles();
							frame = 0;
							particlePhase = true;
							Hud.startFade(false);
						}
						Hud.updateFade();
						frame++;
						break;
					}
					// Dialogue phase: each time the message box is closed, the next line is queued
					// and dialogStep moves on. Case 24 ends the dialogue and starts the paragraph.
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(33), 0, 0, 20);
					if (Hud.messageClosed) {
						switch (dialogStep) {
							case 1:
								Hud.showMessage("1 giấc mơ, những gì đã xảy ra?", 10, 275);
								dialogStep++;
								break;

							case 2:
								Hud.showMessage("Ô ô, người ta khứ tương lai giao tống\" Trăm bảo đại\" Tiến hành lệ hành kiểm tra, trở về thì đang chuẩn bị đem\" Trăm bảo đại\" Đái thượng, đột nhiên theo thời gian cơ lí thoát ra một con lão thử!", 10, 275);
								dialogStep++;
								break;

							case 3:
								Hud.showMessage("Haha, cậu sợ chuột nhất, và sau đó như thế nào ?", 10, 275);
								dialogStep++;
								break;

							case 4:
								Hud.showMessage("Tớ làm rơi túi thần kỳ vào không gian và thơi gian chưa biết...", 10, 275);
								dialogStep++;
								break;

							case 5:
								Hud.showMessage("Ko quan trong, chỉ cần nó mất bạn bè.", 10, 275);
								dialogStep++;
								break;

							case 6:
								Hud.showMessage("Không phải như vậy, nếu dùng nó, sẽ làm thay đổi lịch sử và tương lai, chúng ta sẽ chết.", 10, 275);
								dialogStep++;
								break;

							case 7:
								Hud.showMessage("Thì ra là vậy.", 10, 275);
								dialogStep++;
								break;

							case 8:
								Hud.showMessage("Ca ca, anh tìm hiểu sự tình, ta điều tra rõ ràng.", 10, 275);
								dialogStep++;
								break;

							case 9:
								Hud.showMessage("Làm thế nào?", 10, 275);
								dialogStep++;
								break;

							case 10:
								Hud.showMessage("Vào 3500 năm TCN những người Babylon cổ đại có túi bách bảo, túi bách bảo bị rơi ở Babylon cổ đại.", 10, 275);
								dialogStep++;
								break;

							case 11:
								Hud.showMessage("Tuyệt.", 10, 275);
								dialogStep++;
								break;

							case 12:
								Hud.showMessage("Tớ mang \"túi thần kỳ\" về để kiểm tra. Vâng, tớ muốn quay trở lại để giúp cảnh sát báo án, đi trước, oh \n", 10, 275);
								dialogStep++;
								break;

							case 13:
								Hud.showMessage("Cám ơn, duo US.", 10, 275);
								dialogStep++;
								break;

							case 14:
								Hud.showMessage("Sách giáo khoa nói, Babylon là một trong bốn nền văn minh cổ đại, họ có vườn treo nổi tiếng Chúng ta phải tìm nó nhanh lên.", 10, 275);
								dialogStep++;
								break;

							case 15:
								Hud.showMessage("Chờ một chút, tớ sẽ mở cửa.", 10, 275);
								dialogStep++;
								break;

							case 16:
								Hud.showMessage("Là các ngươi.", 10, 275);
								dialogStep++;
								break;

							case 17:
								Hud.showMessage("Nobita, ra ngoài chơi.", 10, 275);
								dialogStep++;
								break;

							case 18:
								Hud.showMessage("Không được, do ko cẩn thận nên đã am61t túi thần kỳ, chúng ta sẽ tìm thấy.", 10, 275);
								dialogStep++;
								break;

							case 19:
								Hud.showMessage("Có thể đi qua không gian khác? Không dám gọi cho tôi! !", 10, 275);
								dialogStep++;
								break;

							case 20:
								Hud.showMessage("Ah, mà ... chúng ta đi cùng nhau ...", 10, 275);
								dialogStep++;
								break;

							case 21:
								Hud.showMessage("……", 10, 275);
								dialogStep++;
								break;

							case 22:
								Hud.showMessage("Ta sẽ giúp ngươi tìm túi thần kỳ.", 10, 275);
								dialogStep++;
								break;

							case 23:
								Hud.showMessage("Được, chúng ta đi thôi.", 10, 275);
								dialogStep++;
								break;

							case 24:
								Hud.startFade(true);
								textTyping = true;
								frame = 0;
								dialogStep++;
								break;

							default:
								break;
						}
					}
					if (!Hud.messageClosed && dialogStep < 25) {
						// Speakers are placed by parity: odd steps at x 200 and even steps at x
						// 40. speakerSpriteIds is read at dialogStep - 1, which covers steps 1–24.
						// Steps 1, 3, 5, 7 and 10 alternate sprites 69 and 70 every frame.
						switch (dialogStep) {
							case 1:
							case 3:
							case 5:
							case 7:
							case 10:
								SlotTable.slots[SlotTable.acquireSlot(frame % 2 == 0 ? 69 : 70)].drawPlain(dialogStep % 2 != 0, dialogStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(speakerSpriteIds[dialogStep - 1])].height / 2);
								break;

							default:
								SlotTable.slots[SlotTable.acquireSlot(speakerSpriteIds[dialogStep - 1])].drawPlain(dialogStep % 2 != 0, dialogStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(speakerSpriteIds[dialogStep - 1])].height / 2);
								break;
						}
						// The speaker and its frame image are drawn only while a message is open
						// and the dialogue has not ended.
						GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
					}
					Hud.drawMessage(Hud.message, 638235, 11, frame);
					// The opening wipe runs on frames 0–11 unless a HUD fade is under way. At
					// frame 11 the first line appears and dialogStep becomes 1.
					if (Hud.inRange(0, 11, frame) && !Hud.fadeActive) {
						GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
						GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
						if (frame == 11) {
							Hud.showMessage("Không xong rồi, không xong rồi!", 10, 275);
							dialogStep++;
						}
					}
					// Key -7 after the opening wipe skips the dialogue and the paragraph and goes
					// straight to the particle phase.
					if (frame > 11 && GameCanvas.keyCode == -7) {
						initParticles();
						frame = 0;
						particlePhase = true;
						Hud.startFade(false);
						Hud.messageClosed = true;
						Hud.message = null;
					}
					// The skip hint blinks, shown for four frames out of every eight.
					if ((frame / 4) % 2 == 1) {
						Hud.drawOutlinedText("Nhấn phìm mềm phải để bỏ qua", 12182521, 24238, 120, 160, 33);
					}
					Hud.updateFade();
					frame++;
					break;
				}

				// Map scene. A marker stands over the selected slot, a header names it, and
				// confirming wipes out into stage 20 + selectedSlot.
				case 32: {
					GameCanvas.clearTo(897279);
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(34), 0, 320, 36);
					// Each bubble alternates between two frames every two frames, but only within
					// part of its orbit. Elsewhere it keeps its base frame.
					drawSprite(Hud.miscSheet.getRaw(39), bubbleX[0], bubbleY[0], 18, 9, Hud.inRange(100, 225, bubbleAngle[0]) && bubbleAngle[0] / 4 % 2 == 0 ? 6 : 5, 20);
					drawSprite(Hud.miscSheet.getRaw(39), bubbleX[1], bubbleY[1], 18, 9, Hud.inRange(0, 90, bubbleAngle[1]) && bubbleAngle[1] / 4 % 2 == 0 ? 2 : 1, 20);
					drawSprite(Hud.miscSheet.getRaw(39), bubbleX[2], bubbleY[2], 18, 9, Hud.inRange(0, 90, bubbleAngle[2]) && bubbleAngle[2] / 4 % 2 == 0 ? 4 : 3, 20);
					bubbleAngle[0] += 2;
					bubbleAngle[1] += 2;
					bubbleAngle[2] -= 2;
					// Angles wrap to 0 at 360 for the rising two and to 359 at 0 for the falling
					// one.
					if (bubbleAngle[1] >= 360) {
						bubbleAngle[1] = 0;
					}
					if (bubbleAngle[0] >= 360) {
						bubbleAngle[0] = 0;
					}
					if (bubbleAngle[2] <= 0) {
						bubbleAngle[2] = 359;
					}
					// Each bubble orbits its own centre with its own radii: (100, 150) with 100 ×
					// 50, (50, 50) with 50 × 10, and (161, 42) with 70 × 20.
					bubbleX[0] = 100 + MathUtil.cosScaled(bubbleAngle[0], 100);
					bubbleY[0] = 150 + MathUtil.sinScaled(bubbleAngle[0], 50);
					bubbleX[1] = 50 + MathUtil.cosScaled(bubbleAngle[1], 50);
					bubbleY[1] = 50 + MathUtil.sinScaled(bubbleAngle[1], 10);
					bubbleX[2] = 161 + MathUtil.cosScaled(bubbleAngle[2], 70);
					bubbleY[2] = 42 + MathUtil.sinScaled(bubbleAngle[2], 20);
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(37), cloud1X, cloud1Y, 20);
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(36), cloud2X, cloud2Y, 20);
					cloud1X -= 3;
					cloud2X -= 2;
					if (cloud1X < -80) {
						cloud1X = GameCanvas.randomInt(250, 270);
						cloud1Y = GameCanvas.randomInt(10, 100);
					}
					if (cloud2X < -50) {
						cloud2X = GameCanvas.randomInt(250, 270);
						cloud2Y = GameCanvas.randomInt(10, 100);
					}
					int markerX = slotX[selectedSlot];
					int markerY = slotY[selectedSlot];
					// The marker cycles frames 21–24, one every two frames.
					SlotTable.slots[SlotTable.acquireSlot(241)].drawByFlagValue(true, markerX, markerY - 23, frame / 2 % 4 + 21);
					// Header animation. Steps 0–3 slide it to x -60 + 42 × step, which gives -60,
					// -18, 24 and 66. Steps 4–7 jitter ±3 around 120, and then it settles.
					if (moving) {
						if (Hud.inRange(0, 3, shakeStep)) {
							drawHeader(selectedSlot, -60 + shakeStep * 126 / 3, 20);
						}
						if (Hud.inRange(4, 7, shakeStep)) {
							drawHeader(selectedSlot, 120 + ((shakeStep - 4) % 2 == 0 ? -3 : 3), 20);
						}
						shakeStep++;
						if (shakeStep > 7) {
							drawHeader(selectedSlot, 120, 20);
							shakeStep = 0;
							moving = false;
						}
					} else {
						drawHeader(selectedSlot, 120, 20);
						// Hard mode shows the stored value of slot selectedSlot, at index
						// selectedSlot - 1, which is 0–8 because hard mode keeps the slot in 1–9.
						if (hardMode) {
							int slotIndex = selectedSlot - 1;
							GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(48), 50, 60, 20);
							Hud.drawNumber(slotValues[slotIndex], 120, 60);
						}
					}
					// Closing wipe. Past frame 22 it enters stage 20 + selectedSlot.
					if (confirming) {
						if (Hud.inRange(11, 22, frame)) {
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 10) / 2 * 26, 36);
							GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 10) / 2 * 26, 1);
						}
						if (frame > 22) {
							GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
							GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
							switch (selectedSlot) {
								case 0:
								case 1:
								case 2:
								case 3:
								case 4:
								case 5:
								case 6:
								case 7:
								case 8:
								case 9:
									switchScene(20 + selectedSlot);
									break;
								default:
									break;
							}
							confirming = false;
							frame = 0;
						}
						frame++;
						break;
					}
					if (Hud.inRange(0, 11, frame)) {
						GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
						GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
					} else {
						switch (GameCanvas.keyCode) {
							case -5:
							case 53:
								confirming = true;
								// Starting at 10 skips the opening wipe; the increment below moves
								// it into the closing range.
								frame = 10;
								break;

							case -4:
							case 54:
								moving = true;
								shakeStep = 0;
								selectedSlot++;
								break;

							case -3:
							case 52:
								selectedSlot--;
								moving = true;
								shakeStep = 0;
								break;

							default:
								break;
						}
						GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
						if (GameCanvas.keyCode == -7) {
							switchScene(2);
						}
						// Normal mode wraps over 0–9 and then clamps to savedCount. Example: with
						// savedCount 3, moving right from 3 gives 4, clamped to 3, and moving left
						// from 0 wraps to 9, also clamped to 3.
						if (hardMode) {
							if (selectedSlot > 9) {
								selectedSlot = 1;
							}
							if (selectedSlot < 1) {
								selectedSlot = 9;
							}
						} else {
							if (selectedSlot > 9) {
								selectedSlot = 0;
							}
							if (selectedSlot < 0) {
								selectedSlot = 9;
							}
							selectedSlot = Hud.clamp(0, savedCount, selectedSlot);
						}
					}
					frame++;
					break;
				}

				// Item gallery. A 4 × 3 grid of item icons with a cursor; confirming opens the
				// selected item's text and panel, and -7 closes it again.
				case 33: {
					GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(36), 0, 0, 20);
					GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(9), 120, 46, 33);
					// Cell = column + 1 + 4 × row, with 35-pixel cells from (50, 80). Example:
					// cursor (120, 115) gives 2 + 1 + 4 = cell 7.
					cellIndex = (cursorX - 50) / 35 + 1 + ((cursorY - 80) / 35 << 2);
					GameCanvas.graphics.setColor(0);
					// Draws four horizontal rules and five vertical rules, 35 pixels apart,
					// outlining the grid.
					for (int line = 0; line < 5; line++) {
						if (line < 4) {
							Hud.drawHorizontalBar(GameCanvas.graphics, 50, 80 + line * 35, 143, 3);
						}
						Hud.drawVerticalBar(GameCanvas.graphics, 50 + line * 35, 80, 108, 3);
					}
					for (int cell = 0; cell < 12; cell++) {
						Hud.drawFrame(Hud.miscSheet.getRaw(12), 67 + cell % 4 * 35, 97 + cell / 4 * 35, 24, 24, cell + 1, 3);
					}
					if (!tipOpen) {
						switch (GameCanvas.keyCode) {
							case -7:
								switchScene(2);
								break;

							case -5:
							case 53:
								if (cellIndex < 13) {
									tipOpen = true;
									Hud.timerStarted = true;
									frame = 0;
								}
								break;

							case -4:
							case 54:
								cursorX += 35;
								break;

							case -3:
							case 52:
								cursorX -= 35;
								break;

							case -2:
							case 56:
								cursorY += 35;
								break;

							case -1:
							case 50:
								cursorY -= 35;
								break;

							default:
								break;
						}
					}
					// Clamped after the key is read, so a move past an edge leaves the cursor on
					// that edge.
					cursorX = Hud.clamp(50, 155, cursorX);
					cursorY = Hud.clamp(80, 150, cursorY);
					GameCanvas.graphics.setColor(16385285);
					Hud.drawBorderBox(GameCanvas.graphics, cursorX, cursorY, 35, 35, 3);
					if (tipOpen) {
						if (GameCanvas.keyCode == -7) {
							tipOpen = false;
							Hud.timerStarted = false;
							// Frame 12 is past the opening wipe, so closing a tip does not replay
							// it.
							frame = 12;
						}
						GameCanvas.clearTo(0);
						// tips and powerLevels are indexed by cell - 1 and hold 12 entries, one per
						// cell.
						if (frame <= tips[cellIndex - 1].length()) {
							Hud.drawWrappedText(tips[cellIndex - 1], 11, 0, frame, 10, 120, 16777215);
						} else {
							Hud.drawWrappedText(tips[cellIndex - 1], 11, 0, tips[cellIndex - 1].length(), 10, 120, 16777215);
						}
						Hud.drawItemPanel(GameCanvas.graphics, cellIndex, powerLevels[cellIndex - 1], 100);
					}
					if (!tipOpen && Hud.inRange(0, 11, frame)) {
						GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - (frame / 2) * 26, 36);
						GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + (frame / 2) * 26, 1);
					}
					GameCanvas.drawSprite(Hud.uiSheet.getRaw(20), 235, 315, 40, 0);
					frame++;
					break;
				}

				case 34:
					drawInfo();
					// Held direction keys move menuOffsetX and menuOffsetY by one pixel per frame.
					switch (GameCanvas.heldKey) {
						case -4:
							menuOffsetX++;
							break;

						case -3:
							menuOffsetX--;
							break;

						case -2:
							menuOffsetY++;
							break;

						case -1:
							menuOffsetY--;
							break;

						default:
							break;
					}
					break;

				// Ending: particles run for 31 frames, then a fade-out starts, and 9 frames later
				// the game returns to the menu.
				case 35: {
					GameCanvas.clearTo(0);
					drawParticles(GameCanvas.graphics);
					GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(32), 120, 160, 3);
					if (frame > 30 && !endingShown) {
						endingShown = true;
						Hud.startFade(true);
						frame = 0;
					}
					if (endingShown && frame > 8) {
						switchScene(2);
						frame = 0;
						endingShown = false;
					}
					Hud.updateFade();
					frame++;
					break;
				}

				default:
					break;
			}
		}
		// Restores the screen graphics after the capture frame, and later frames draw the
		// snapshot.
		if (pauseMenuOpen && renderTarget == 0) {
			renderTarget = 1;
			GameCanvas.graphics = savedGraphics;
		}
		switch (sceneId) {
			case 20:
			case 21:
			case 22:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
				// drawPauseMenu is called every stage frame once loading is idle; it returns early
				// unless the overlay is open.
				if (SplashScreen.isLoadIdle()) {
					if (!helpOpen && !settingsOpen && !pauseMenuOpen && progress >= 60 && pauseAllowed) {
						Hud.drawPauseButton();
					}
					drawPauseMenu();
				}
				break;

			default:
				break;
		}
		// Resets the HUD scroll when no block was drawn this frame, so a block shown later starts
		// at its top.
		if (!Hud.blockDrawn) {
			Hud.scrollIndex = 0;
		}
		// Runs once after the overlay resumes.
		if (resourcesNeedReload) {
			resourcesNeedReload = false;
			Hud.uiSheet.clearCache();
		}
		// Once a stage is fully loaded and no panel or overlay is up, this key opens the overlay
		// menu, and only while pauseAllowed.
		if (Hud.inRange(20, 29, sceneId) && !helpOpen && !settingsOpen && !pauseMenuOpen && progress >= 60) {
			switch (GameCanvas.keyCode) {
				case -6:
					if (pauseAllowed) {
						pauseMenuOpen = true;
					}
					break;

				default:
					break;
			}
		}
		// SplashScreen paints last so it can cover the scene, then any pending cache release runs.
		splash.paint();
		releaseImages();
	}

	/**
	 * Status test screen. It shows the three font heights and a white band whose height keys 2/116
	 * and 8 change; keys 4 and 6 pick the font, and 0 returns to the menu.
	 */
	private void drawStatusScreen(Graphics graphics) {
		GameCanvas.clearTo(0);
		graphics.fillRect(0, 0, 240, 320);
		graphics.setColor(16777215);
		graphics.setColor(16777215);
		graphics.fillRect(0, 0, 240, bandHeight);
		graphics.setColor(16711680);
		graphics.drawString((new StringBuffer()).append("Cỡ chữ:").append(smallFont.getHeight()).append("|").append(mediumFont.getHeight()).append("|").append(largeFont.getHeight()).toString(), 120, 0, 17);
		graphics.setColor(16777215);
		graphics.drawString((new StringBuffer()).append("Độ cao:").append(bandHeight).toString(), 120, 30, 17);
		switch (GameCanvas.keyCode) {
			case 48:
				switchScene(2);
				break;

			case 50:
			case 116:
				if (bandHeight > 0) {
					bandHeight--;
				}
				break;

			case 52:
				if (fontSizeIndex > 0) {
					fontSizeIndex--;
					setFontForSize();
				}
				break;

			case 54:
				if (fontSizeIndex < 2) {
					fontSizeIndex++;
					setFontForSize();
				}
				break;

			case 56:
				bandHeight++;
				break;

			default:
				break;
		}
	}

	/**
	 * Applies to GameCanvas.graphics only until renderFrame sets the small font again at the start
	 * of the next frame.
	 */
	private void setFontForSize() {
		switch (fontSizeIndex) {
			case 0:
				GameCanvas.graphics.setFont(smallFont);
				break;

			case 1:
				GameCanvas.graphics.setFont(mediumFont);
				break;

			case 2:
				GameCanvas.graphics.setFont(largeFont);
				break;

			default:
				break;
		}
	}

	/**
	 * Memory test screen. It shows total memory and memory in use (total minus free); key 0
	 * returns to the menu.
	 */
	private void drawMemoryScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, 240, 60);
		graphics.setColor(16777215);
		graphics.drawString((new StringBuffer()).append("Tổng bộ nhớ:").append(Runtime.getRuntime().totalMemory()).toString(), 120, 0, 17);
		graphics.drawString((new StringBuffer()).append("Bị bắt:").append(Runtime.getRuntime().totalMemory() - Runtime.getRuntime().freeMemory()).toString(), 120, 30, 17);
		switch (GameCanvas.keyCode) {
			case 48:
				switchScene(2);
				break;

			default:
				break;
		}
	}

	/**
	 * Message test screen. The counter grows by one every frame the screen is drawn.
	 */
	private void drawMessageScreen(Graphics graphics) {
		GameCanvas.clearTo(0);
		graphics.setColor(16777215);
		graphics.drawString("Xin vui lòng gửi tin nhắn!", 120, 0, 17);
		graphics.drawString((new StringBuffer()).append("Lượt truy cập:").append(visitCount).toString(), 120, 30, 17);
		visitCount++;
		switch (GameCanvas.keyCode) {
			case 48:
				switchScene(2);
				break;

			default:
				break;
		}
	}

	/**
	 * Any key other than 268435455 restarts the splash at phase 1 and frame 0.
	 */
	protected final void drawPressAnyKeyPrompt() {
		if (GameCanvas.keyCode != 268435455) {
			splash.frame = 0;
			splash.phase = 1;
		}
		// Draws the text four times in black, offset one pixel in each direction, then once in
		// white on top.
		if (blinkCounter < 4) {
			GameCanvas.graphics.setColor(0);
			GameCanvas.graphics.drawString("Nhấn phím bất kỳ", 119, 270, 17);
			GameCanvas.graphics.drawString("Nhấn phím bất kỳ", 121, 270, 17);
			GameCanvas.graphics.drawString("Nhấn phím bất kỳ", 120, 271, 17);
			GameCanvas.graphics.drawString("Nhấn phím bất kỳ", 120, 269, 17);
			GameCanvas.graphics.setColor(16777215);
			GameCanvas.graphics.drawString("Nhấn phím bất kỳ", 120, 270, 17);
		}
		// Counts 0–7 and wraps, so the prompt shows for 4 frames and hides for 4.
		blinkCounter = ++blinkCounter & 7;
		GameCanvas.graphics.setColor(0);
	}

	/**
	 * Draws one of the two figures beside the highlighted row. The body pose changes every two
	 * frames and the overlay every frame; the right figure passes 2 to the region and sprite calls
	 * and puts its overlay 26 pixels to the right.
	 */
	private void drawRowFigure(int x, int y, int animFrame, boolean leftSide) {
		if (leftSide) {
			if ((animFrame / 2) % 2 == 0) {
				ImageFilters.drawRegion(Hud.uiSheet.getRaw(14), x, y, 0, 0, 26, 39, 20);
			} else {
				ImageFilters.drawRegion(Hud.uiSheet.getRaw(14), x, y, 26, 0, 26, 39, 20);
			}
			if (animFrame % 2 == 0) {
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(13), x, y, 24);
				return;
			}
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(12), x, y, 24);
			return;
		}
		if ((animFrame / 2) % 2 == 0) {
			ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(14), x, y, 0, 0, 26, 39, 2);
		} else {
			ImageFilters.drawRegionTransformed(Hud.uiSheet.getRaw(14), x, y, 26, 0, 26, 39, 2);
		}
		if (animFrame % 2 == 0) {
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(13), x + 26, y, 2);
			return;
		}
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(12), x + 26, y, 2);
	}

	/**
	 * Draws the menu frame with its left edge at x 70, whatever x is passed: a top piece, two
	 * pairs of side pieces 68 pixels apart, and bottom corners 204 pixels below y.
	 */
	private void drawMenuFrame(int x, int y) {
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(27), 70, y, 20);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 77, y + 71, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 156, y + 71, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 77, y + 71 + 68, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 156, y + 71 + 68, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(29), 70, y + 71 + 133, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(29), 171, y + 71 + 133, 24, 2);
	}

	/**
	 * Pause menu rows, starting at x 85 whatever x is passed: four backgrounds 21 pixels apart,
	 * with labels from cells 8, 9, 4 and 5 of the 57 × 19 sheet.
	 */
	private void drawPauseRows(int x, int y) {
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(40), 85, y, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 21, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 42, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(40), 85, y + 63, 20, 1);
		drawSprite(Hud.uiSheet.getRaw(26), 92, y + 5, 57, 19, 8, 20);
		drawSprite(Hud.uiSheet.getRaw(26), 92, y + 5 + 20, 57, 19, 9, 20);
		drawSprite(Hud.uiSheet.getRaw(26), 92, y + 3 + 40, 57, 19, 4, 20);
		drawSprite(Hud.uiSheet.getRaw(26), 92, y + 3 + 60, 57, 19, 5, 20);
	}

	// Draws one cell of a sprite sheet; frame indices start at 1 and run row by row
	private static void drawSprite(Image image, int x, int y, int frameWidth, int frameHeight, int frameIndex, int anchor) {
		// Worked example: for a sheet 114 wide with frames 57 wide, columns is 2. Frame 5 gives
		// column 0 and row 2, source (0, 38). Frame 4 gives column 1 and row 1, source (57, 19).
		// Every cell is drawn top-left.
		int columns = image.getWidth() / frameWidth;
		ImageFilters.drawRegion(image, x, y, (frameIndex % columns - 1 + (frameIndex % columns == 0 ? columns : 0)) * frameWidth, (frameIndex / columns + (frameIndex % columns == 0 ? -1 : 0)) * frameHeight, frameWidth, frameHeight, 20);
	}

	/**
	 * Shorter version of drawMenuFrame for four rows: the second pair of side pieces is 12 pixels
	 * below the first, and the bottom sits 148 below y instead of 204.
	 */
	private void drawPauseFrame(int x, int y) {
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(27), 70, y, 20);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 77, y + 71, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 156, y + 71, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 77, y + 71 + 33 - 21, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(28), 156, y + 71 + 33 - 21, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(29), 70, y + 71 + 133 - 35 - 21, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(29), 171, y + 71 + 133 - 35 - 21, 24, 2);
	}

	/**
	 * Draws the loading screen and moves progress forward by 2 while progress / 10 is below
	 * targetProgress. Example: target 3 stops at 30, and 60 needs a target of at least 6.
	 */
	private static void drawLoadingBar() {
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
		if (progress / 10 < targetProgress) {
			progress += 2;
		}
		progress = Hud.clamp(0, 60, progress);
		// A window centred at x 120, 10 + 2 × progress wide, shows the filled bar. At 60 it spans
		// x 55–185.
		GameCanvas.graphics.setClip(115 - progress, 192, 10 + (progress << 1), 15);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(37), 120, 192, 17);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(7), 120, 191, 17);
		// The two markers spread apart with progress but stop 55 pixels from the centre.
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(38), 120 + (progress > 55 ? 55 : progress), 205, 17, 1);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(38), 120 - (progress > 55 ? 55 : progress), 185, 17, 2);
		// Random width each frame, so the caption flickers between two lengths.
		GameCanvas.graphics.setClip(83, 227, Hud.rollOneIn(2) ? 68 : 55, 13);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(22), 120, 227, 17);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		// The runner crosses at x = 4 × progress, 0–240, with a random one-pixel hop.
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(2), progress << 2, 105 + (Hud.rollOneIn(2) ? 1 : 0), 17);
	}

	/**
	 * Draws the seven menu rows 20 pixels apart from y, always at x 85. The first four labels come
	 * through a 71 × 76 clip, and three more cells are drawn below them.
	 */
	private void drawMenuRows(int x, int y) {
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(40), 85, y, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 20, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 40, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 60, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 80, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(39), 85, y + 100, 20, 0);
		GameCanvas.drawSprite(Hud.uiSheet.getRaw(40), 85, y + 120, 20, 1);
		GameCanvas.graphics.setClip(92, y + 2, 71, 76);
		GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(26), 92, y + 2, 20);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		Hud.drawFrame(Hud.uiSheet.getRaw(26), 92, y + 2 + 95, 57, 19, 5, 20);
		Hud.drawFrame(Hud.uiSheet.getRaw(26), 92, y + 2 + 114, 57, 19, 6, 20);
		Hud.drawFrame(Hud.uiSheet.getRaw(26), 92, y + 2 + 76, 57, 19, 10, 20);
		// Loaded on first use. If the load fails the icon stays null and the load is tried again
		// on the next call.
		if (iconImage == null) {
			try {
				ImageBank imagebank = new ImageBank("g", 15, 0);
				imagebank.closeStream();
				iconImage = imagebank.getRaw(2);
			} catch (Exception exception) {
			}
		}
		// The icon on the fifth row alternates between frames 1 and 2 every frame.
		Hud.drawFrame(iconImage, 159, y + 2 + 76, 22, 10, frame % 2 == 1 ? 1 : 2, 20);
	}

	/**
	 * Quit confirmation over the menu or a stage. Key -6 closes it and key -7 switches to
	 * SplashScreen.drawAbout.
	 */
	private static void drawQuitDialog() {
		if (subDialogOpened) {
			SplashScreen.drawAbout();
			return;
		}
		switch (GameCanvas.keyCode) {
			case -7:
				subDialogOpened = true;
				break;

			case -6:
				quitDialog = false;
				break;

			default:
				break;
		}
		GameCanvas.clearTo(0);
		Hud.drawOutlinedText("Xác nhận rời khỏi", 16776010, 11419930, 120, 160, 33);
		Hud.drawOutlinedText("Không", 16776010, 11419930, 5, 315, 36);
		Hud.drawOutlinedText("Có", 16776010, 11419930, 235, 315, 40);
	}

	/**
	 * True when the bit for the key, taken from keyToIndex, is set in GameCanvas.keyMask.
	 */
	public static boolean isKeyPressed(int key) {
		if ((GameCanvas.keyMask >> keyToIndex(key) & 1) > 0) {
			return true;
		}
		return false;
	}

	/**
	 * Maps key codes to mask bits: 0–9 for digits, 10 for '*', 11 for '#', and 12–18 for the
	 * negative key codes. Example: -4 maps to bit 16, and any other code shares bit 19.
	 */
	public static int keyToIndex(int key) {
		if (key >= 48 && key <= 57) {
			return key - 48;
		}
		switch (key) {
			case -7:
				return 13;

			case -6:
				return 12;

			case -5:
				return 14;

			case -4:
				return 16;

			case -3:
				return 15;

			case -2:
				return 18;

			case -1:
				return 17;

			case 35:
				return 11;

			case 42:
				return 10;

			default:
				return 19;
		}
	}

	/**
	 * Runs only once per cutsceneEnded being set, and clears it before emptying the three sheet
	 * caches.
	 */
	private static void releaseImages() {
		if (!cutsceneEnded) {
			return;
		}
		cutsceneEnded = false;
		Hud.miscSheet.clearCache();
		Hud.gutSheet.clearCache();
		Hud.uiSheet.clearCache();
	}

	/**
	 * The overlay menu over a stage, drawn only while pauseMenuOpen. An open quit dialog
	 * takes priority, then the two panels, then this menu.
	 */
	private void drawPauseMenu() {
		if (Hud.inRange(20, 29, sceneId) && !pauseMenuOpen) {
			return;
		}
		if (quitDialog) {
			drawQuitDialog();
			return;
		}
		if (helpOpen) {
			drawHelp();
			return;
		}
		if (settingsOpen) {
			drawSliderMenu();
			return;
		}
		// Pause menu slide-in over frames 0–16, with the same steps as the main menu's but using
		// the shorter frame and four rows. Input is read from frame 17 on.
		if (!resuming && !pauseItemChosen) {
			switch (frame) {
				case 0:
				case 1:
					drawPauseFrame(70, -185);
					drawRowFigure(0, 59, frame, true);
					drawRowFigure(214, 59, frame, false);
					break;

				case 2:
				case 3:
					drawPauseFrame(70, -145);
					drawPauseRows(85, 312);
					drawRowFigure(20, 73, frame, true);
					drawRowFigure(194, 73, frame, false);
					break;

				case 4:
				case 5:
					drawPauseFrame(70, -95);
					drawPauseRows(85, 263);
					drawRowFigure(40, 86, frame, true);
					drawRowFigure(174, 86, frame, false);
					break;

				case 6:
				case 7:
					drawPauseFrame(70, -5);
					drawPauseRows(85, 221);
					drawRowFigure(39, 106, frame, true);
					drawRowFigure(175, 106, frame, false);
					break;

				case 8:
				case 9:
					drawPauseFrame(70, 64);
					drawPauseRows(85, 172);
					drawRowFigure(39, 106, frame, true);
					drawRowFigure(175, 106, frame, false);
					break;

				case 10:
					GameCanvas.clearTo(16777215);
					break;

				case 11:
				case 12:
					drawPauseFrame(70, 94);
					drawPauseRows(85, 150);
					drawRowFigure(39, 128, frame, true);
					drawRowFigure(175, 128, frame, false);
					break;

				case 13:
				case 14:
					drawPauseFrame(70, 88);
					drawPauseRows(85, 155);
					drawRowFigure(39, 139, frame, true);
					drawRowFigure(175, 139, frame, false);
					GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 145, 20);
					// Source y 133 is the eighth 19-pixel row, the label used for the first pause
					// row.
					ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 149, 0, 133, 68, 19, 20);
					break;

				case 15:
				case 16:
					drawPauseFrame(70, 88);
					drawPauseRows(85, 155);
					drawRowFigure(39, 145, frame, true);
					drawRowFigure(175, 145, frame, false);
					GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155, 20);
					drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 8, 20);
					break;

				default:
					break;
			}
			if (frame > 16) {
				switch (GameCanvas.keyCode) {
					case -5:
					case 53:
						// Row 1 resumes the stage. Rows 2–4 play the slide-out and wipe and then
						// act on the row.
						switch (menuSelection) {
							case 1:
								resuming = true;
								frame = 0;
								break;

							case 2:
							case 3:
							case 4:
								pauseItemChosen = true;
								frame = 0;
								break;

							case 5:
								quitDialog = true;
								break;

							default:
								break;
						}
						break;

					case -2:
					case 56:
						menuSelection++;
						menuMoving = true;
						animStep = 0;
						movingUp = true;
						break;

					case -1:
					case 50:
					case 116:
						menuSelection--;
						menuMoving = true;
						animStep = 0;
						movingUp = false;
						break;

					default:
						// Pointer codes work as on the main menu: a first tap moves the highlight
						// and a second tap on the same row acts.
						if (Hud.inRange(1000, 1004, GameCanvas.keyCode)) {
							if (menuSelection != GameCanvas.keyCode - 1000 + 1) {
								movingUp = menuSelection <= GameCanvas.keyCode - 1000 + 1;
								animStep = 0;
								menuMoving = true;
								menuSelection = GameCanvas.keyCode - 1000 + 1;
								break;
							}
							switch (menuSelection) {
								case 1:
									resuming = true;
									frame = 0;
									break;

								case 2:
								case 3:
								case 4:
									pauseItemChosen = true;
									frame = 0;
									break;

								case 5:
									quitDialog = true;
									break;

								default:
									break;
							}
						}
						break;
				}
				// Clamped to 1–4, so menuSelection never reaches 5 here.
				menuSelection = Hud.clamp(1, 4, menuSelection);
				updateMenuBounce();
				drawPauseFrame(70, 88);
				drawPauseRows(85, 155);
				drawRowFigure(39, 145 + (menuSelection - 1) * 19 + menuYOffset, frame, true);
				drawRowFigure(175, 145 + (menuSelection - 1) * 19 + menuYOffset, frame, false);
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155 + (menuSelection - 1) * 19 + menuYOffset, 20);
				// Each row draws its own label cell: 8, 9, 4 or 5.
				switch (menuSelection) {
					case 1:
						drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 8, 20);
						break;

					case 2:
						drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 9, 20);
						break;

					case 3:
						drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 4, 20);
						break;

					case 4:
						drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 5, 20);
						break;

					case 5:
						drawSprite(Hud.uiSheet.getRaw(25), 87, 159 + (menuSelection - 1) * 19 + menuYOffset, 68, 19, 7, 20);
						break;

					default:
						break;
				}
			}
			frame++;
			return;
		}
		// Slide-out, the slide-in steps in reverse. Frames 2 and 3 fall through, so both layouts
		// are drawn.
		switch (frame) {
			case 2:
			case 3:
				drawPauseFrame(70, 94);
				drawPauseRows(85, 150);
				drawRowFigure(39, 128, frame, true);
				drawRowFigure(175, 128, frame, false);
			case 0:
			case 1:
				drawPauseFrame(70, 88);
				drawPauseRows(85, 155);
				drawRowFigure(39, 145, frame, true);
				drawRowFigure(175, 145, frame, false);
				GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(31), 83, 155, 20);
				ImageFilters.drawRegion(Hud.uiSheet.getRaw(25), 87, 159, 0, 133, 68, 19, 20);
				break;

			case 4:
			case 5:
				drawPauseFrame(70, -5);
				drawPauseRows(85, 221);
				drawRowFigure(39, 106, frame, true);
				drawRowFigure(175, 106, frame, false);
				break;

			case 6:
			case 7:
				drawPauseFrame(70, -95);
				drawPauseRows(85, 263);
				drawRowFigure(40, 86, frame, true);
				drawRowFigure(174, 86, frame, false);
				break;

			case 8:
			case 9:
				drawPauseFrame(70, -145);
				drawPauseRows(85, 312);
				drawRowFigure(20, 73, frame, true);
				drawRowFigure(194, 73, frame, false);
				break;

			case 10:
			case 11:
				drawPauseFrame(70, -185);
				drawRowFigure(0, 59, frame, true);
				drawRowFigure(214, 59, frame, false);
				break;

			default:
				break;
		}
		// Resuming ends after frame 10. The overlay closes, the snapshot is dropped so the stage
		// runs again next frame, and the menu sheet cache is marked for a reload.
		if (frame > 10 && resuming) {
			resuming = false;
			pauseMenuOpen = false;
			renderTarget = 0;
			resourcesNeedReload = true;
			offscreenImage = null;
			frame = 0;
			return;
		}
		// For a chosen row, the closing wipe then runs over frames 11–22.
		if (Hud.inRange(11, 22, frame)) {
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, (frame - 10) / 2 * 26, 36);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 320 - (frame - 10) / 2 * 26, 1);
		}
		if (frame > 22) {
			GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160, 36);
			GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160, 1);
			// After the panels close: item 2 goes back to the main menu and drops the overlay,
			// item 3 opens the slider panel, and item 4 opens the help panel.
			switch (menuSelection) {
				case 2:
					switchScene(2);
					returnedToMenu = true;
					pauseMenuOpen = false;
					renderTarget = 0;
					offscreenImage = null;
					menuSelection = 0;
					frame = 0;
					Hud.messageClosed = true;
					Hud.message = null;
					break;

				case 3:
					settingsOpen = true;
					frame = 0;
					break;

				case 4:
					helpOpen = true;
					frame = 0;
					break;

				default:
					break;
			}
			pauseItemChosen = false;
		}
		frame++;
	}

	/**
	 * Steps the highlight bounce once per call. Moving down the list gives offsets -5, -9, 1, -1,
	 * 1, -1 over steps 0–5; moving up gives the same with signs flipped. Step 6 resets the offset
	 * to 0 and stops.
	 */
	private void updateMenuBounce() {
		if (!menuMoving) {
			return;
		}
		if (movingUp) {
			switch (animStep) {
				case 0:
					menuYOffset = -5;
					break;

				case 1:
					menuYOffset = -9;
					break;

				case 2:
				case 4:
					menuYOffset = 1;
					break;

				case 3:
				case 5:
					menuYOffset = -1;
					break;

				default:
					break;
			}
		} else {
			switch (animStep) {
				case 0:
					menuYOffset = 5;
					break;

				case 1:
					menuYOffset = 9;
					break;

				case 2:
				case 4:
					menuYOffset = -1;
					break;

				case 3:
				case 5:
					menuYOffset = 1;
					break;

				default:
					break;
			}
		}
		if (animStep > 5) {
			menuMoving = false;
			menuYOffset = 0;
		}
		animStep++;
	}

	/**
	 * Event 11 rebuilds the current stage object exactly as applySceneChange does, but keeps
	 * introDone and pending keys. Events 1, 2 and any others do nothing.
	 */
	public static void onSceneEvent(int event) {
		switch (event) {
			case 1:
				return;
			case 2:
				return;
			case 11:
				switch (sceneId) {
					case 20:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(1);
						return;
					case 21:
						flightScreen = new BambooFlightScreen(1);
						return;
					case 22:
						Hud.startFade(false);
						stage = new Stage(5);
						return;
					case 23:
						stage = new Stage(3);
						return;
					case 24:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(2);
						return;
					case 25:
					case 29:
						Hud.startFade(false);
						stage2 = new Stage2(1);
						return;
					case 26:
						stage = new Stage(2);
						return;
					case 27:
						Hud.startFade(false);
						flightScreen = new BambooFlightScreen(1);
						return;
					case 28:
						flightScreen = new BambooFlightScreen(4);
						return;
					default:
						return;
				}
			default:
				break;
		}
	}

	/**
	 * Frame counter, advanced once per frame by the canvas loop. SplashScreen.tickLoad starts or
	 * checks a load step only on even values.
	 */
	public static int tick;

	/**
	 * Load step run by SplashScreen.runLoad once the loading screen has finished. The menu texts
	 * read by the first steps stay loaded, so this only redoes the static part of the stage branch
	 * of loadSceneResources: the sheets and intro images are loaded if still missing, and the
	 * stored counts are read back. runLoad does not catch here, so a failing step is printed and
	 * dropped.
	 */
	public static void loadDirect(int sceneCode) {
		try {
			switch (sceneCode / 10) {
				case 2:
					if (Hud.uiSheet == null) {
						Hud.uiSheet = new ImageBank("mainmenu", 54, 108);
						Hud.uiSheet.closeStream();
						Hud.loadSprites();
					}
					SplashScreen.loadIntroImages();
					savedCount = GameCanvas.loadInt(114, 0);
					for (int i = 0; i < slotValues.length; i++) {
						slotValues[i] = GameCanvas.loadInt(146, i);
					}
					break;
				default:
					break;
			}
		} catch (Exception exception) {
			System.out.println((new StringBuffer()).append("load step ").append(sceneCode).append(": ").append(exception).toString());
		}
	}

	// Set once the scene 21 story has shown the flying enemies.
	public static boolean flightEnabled = false;
	// Set when the player leaves the scene 21 store.
	public static boolean storeVisited = false;

	/** Values of pointerMenu. */
	public static final int MENU_NONE = 0;
	public static final int MENU_MAIN = 1;
	public static final int MENU_DIALOG = 2;
	public static final int MENU_PAUSE = 3;

	/**
	 * Which menu now takes the pointer codes: the main menu rows (1000-1006) once it has slid in,
	 * one of its confirm dialogs (2000/2001), or the pause menu rows over a stage (1000-1004).
	 * Read by GameCanvas.pointerPressed on the event thread.
	 */
	public final int pointerMenu() {
		if (sceneId == 2 && !quitDialog && !returnedToMenu && !menuClosing && frame > 16) {
			if (confirmDialogOpen || confirmDialogSecond) {
				return MENU_DIALOG;
			}
			if (!flashing) {
				return MENU_MAIN;
			}
		}
		if (Hud.inRange(20, 29, sceneId) && pauseMenuOpen && !quitDialog && !helpOpen && !settingsOpen && !resuming && !pauseItemChosen && frame > 16) {
			return MENU_PAUSE;
		}
		return MENU_NONE;
	}
}
