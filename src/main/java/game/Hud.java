/*
 * Draws the heads-up layer and screen transitions on GameCanvas.graphics, and holds the static
 * state behind them: sprite sheets, camera bounds, a fade or flash overlay, a message box, short
 * hit effects and per-scene scores. loadSprites must run before any draw method that reads the
 * sheets it loads. Several routines advance their own counter once per call: updateFade,
 * updateFlash, drawEffects, drawEffect, drawMessage and drawItemPanel. The banner, result and
 * intro screens instead take the tick from the caller. During a hard-mode scene, points collect in
 * scores, and saveBestScore copies a better result into GameScreen.slotValues.
 */
package game;

import app.core.GameCanvas;
import app.core.MathUtil;
import app.core.SoundLoader;
import app.core.TextBlock;
import app.core.graphics.ImageFilters;
import app.image.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Hud {
	/**
	 * loadSprites fills the sheets it loads only while they are null, so they are built once and
	 * then reused. It does not create uiSheet, mapSheet or enemyDataSheet, so those must be set
	 * before the methods that read them run.
	 */
	public static ImageBank enemyDataSheet, uiSheet, attrSheet, dataSheet, simpleSheet, mapSheet, gutSheet, actorSheet, miscSheet,
			enemySheet;
	public static CollisionRect playArea, viewport;
	private static int viewportWidth;
	public static int cameraX, cameraEnd;
	public static Image fadeImage;
	public static boolean fadeActive, flashActive;
	private static boolean fadeIn;
	/**
	 * fadeAlpha is shared by the flash and the fade, so running both at once makes them overwrite
	 * each other's level.
	 */
	public static int fadeAlpha, scrollOffset;
	public static boolean ready;
	// While set, the splash screen holds its frame counter.
	public static boolean paused;
	static boolean effectActive;
	/**
	 * effectTick drives the single effect shown by drawEffect, and effectX and effectY hold its
	 * position.
	 */
	private static int effectTick = 0, effectX = 0, effectY = 0;
	private static long startMillis, nowMillis;
	public static boolean timerStarted = false;
	public static int elapsedSeconds = 0;
	public static boolean messageClosed = true, messagePaused = false;
	/**
	 * msgY is the top of the scrolling text and msgPauseY is where the current scroll step began;
	 * clipX and clipY fix the visible window.
	 */
	private static int msgLeft, msgY, msgPauseY, clipX, clipY;
	public static String message;
	public static boolean blockDrawn;
	/**
	 * The scroll thumb in drawTextBlock is drawn at this base y plus its step offset.
	 */
	private static int arrowBaseY = Margins.textY;
	public static int scrollIndex = 0;
	private static int levelTick = 0;
	/**
	 * There is one entry per scene from 21 to 29, read at index sceneId - 21.
	 */
	public static int[] scores = new int[9];
	public static int moveKey, animFrame;
	public static boolean animating = false;
	private static int fadeState = 0;
	/**
	 * There are ten parallel effect slots; a true flag marks a slot as in use, and effectSlotFrame
	 * counts its animation.
	 */
	private static boolean[] effectSlots = { false, false, false, false, false, false, false, false, false, false };
	private static int[] effectSlotX = new int[effectSlots.length], effectSlotY = new int[effectSlots.length],
			effectSlotFrame = new int[effectSlots.length];
	public static boolean hintShown = false;
	private static int tickCount = 0;
	/**
	 * pingPongUp is the direction flag for pingPong, shared by every caller.
	 */
	private static boolean pingPongUp = true;

	public static void loadSprites() {
		try {
			if (enemySheet == null)
				(enemySheet = new ImageBank("enemy", 280, 560)).closeStream();
			if (gutSheet == null)
				(gutSheet = new ImageBank("gutimg", 36, 72)).closeStream();
			if (miscSheet == null)
				(miscSheet = new ImageBank("misc", 53, 106)).closeStream();
			// targetProgress moves to 1, 2 and 3 as each group of sheets finishes, which lets a
			// loading screen show progress between groups.
			GameScreen.targetProgress = 1;
			if (actorSheet == null)
				(actorSheet = new ImageBank("actor", 101, 202)).closeStream();
			if (simpleSheet == null)
				(simpleSheet = new ImageBank("simple")).closeStream();
			GameScreen.targetProgress = 2;
			if (dataSheet == null)
				(dataSheet = new ImageBank("data", 48, 0)).closeStream();
			if (attrSheet == null)
				attrSheet = new ImageBank("attr", 12, 0);
			GameScreen.targetProgress = 3;
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		// The viewport is 1848 by 320 at the origin; cameraX takes its left edge and cameraEnd
		// lies 1260 px to the right of it.
		cameraEnd = (cameraX = (viewport = new CollisionRect(0, 0, 1848, 320)).getLeft()) + (viewportWidth = 1260);
		ready = false;
	}

	/**
	 * The first call records the start time; each later call turns the time since then into whole
	 * seconds. Clearing timerStarted starts the count again.
	 */
	public static void updateTimer() {
		if (!timerStarted) {
			startMillis = System.currentTimeMillis();
			timerStarted = true;
		}
		nowMillis = System.currentTimeMillis();
		elapsedSeconds = (int) ((nowMillis - startMillis) / 1000L);
	}

	public static void showMessage(String text, int x, int y) {
		// A new message is ignored while one is still set; drawMessage sets message to null on
		// close, and that lets the next one in.
		if (message != "" && message != null) {
			return;
		}
		message = text;
		messageClosed = false;
		messagePaused = false;
		// The text always starts at (10, 275) inside a 240 by 36 window, two 18-px lines, whatever
		// x and y are passed.
		msgLeft = 10;
		msgY = 275;
		clipX = 10;
		clipY = 275;
	}

	public static void drawMessage(final String text, final int color, final int lineLength, final int tickValue) {
		if (messageClosed) {
			return;
		}
		Hud.drawMessageBox();
		// The text is split into lines of 11 characters, rounded up. For 30 characters that gives
		// 3 lines and 54 px, so the bottom sits at 275 + 54 = 329.
		final int messageLines = text.length() / 11 + ((text.length() % 11 == 0) ? 0 : 1);
		final int totalTextHeight = messageLines * 18;
		final int totalBoxHeight = Hud.msgY + totalTextHeight;
		GameCanvas.graphics.setClip(Hud.clipX, Hud.clipY, 240, 36);
		Hud.drawWrappedLines(text, 11, text.length() / 11 + ((text.length() % 11 == 0) ? 0 : 1), 0, Hud.msgLeft,
				Hud.msgY, color);
		switch (GameCanvas.keyCode) {
		case -5:
		case '5':
			// more text below the visible box: scroll it up, otherwise close the message
			if (totalBoxHeight > Hud.clipY + 36) {
				if (!Hud.messagePaused) {
					Hud.messagePaused = true;
					Hud.msgPauseY = Hud.msgY;
				}
			} else {
				Hud.messageClosed = true;
				Hud.message = null;
			}
			break;
		}
		// The scroll runs 6 px per call and stops once 18 px, one line, have passed, which takes
		// three calls.
		if (Hud.messagePaused) {
			Hud.msgY -= 6;
			if (Hud.msgPauseY - Hud.msgY >= 18) {
				Hud.messagePaused = false;
			}
		}
		// The clip is reset to the full 240 by 320 screen before the arrow is drawn, because the
		// arrow sits outside the text window.
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		// The arrow switches between two 18-px frames every 2 ticks: ticks 0–1 use srcX 0, and
		// ticks 2–3 use srcX 18.
		if (tickValue / 2 % 2 == 0) {
			ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 0, 0, 18, 14, 20);
			return;
		}
		ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 18, 0, 18, 14, 20);
	}

	/**
	 * A 30 by 30 black tile is prepared, and the flash restarts from alpha 0 even if one is
	 * already running.
	 */
	public static void startFlash() {
		if (fadeImage == null)
			fadeImage = Image.createImage(30, 30);
		Graphics graphics;
		(graphics = fadeImage.getGraphics()).setColor(0);
		graphics.fillRect(0, 0, 30, 30);
		fadeAlpha = 0;
		fadeState = 0;
		flashActive = true;
	}

	public static void startFade(boolean darken) {
		// A fade already running is not restarted, so a second request is dropped until it ends.
		if (fadeActive)
			return;
		if (fadeImage == null)
			fadeImage = Image.createImage(30, 30);
		Graphics graphics;
		(graphics = fadeImage.getGraphics()).setColor(0);
		graphics.fillRect(0, 0, 30, 30);
		fadeActive = true;
		fadeIn = darken;
		// darken raises alpha from 0 toward 255 to cover the screen; otherwise alpha falls from
		// 255 to uncover it.
		if (darken) {
			fadeAlpha = 0;
			return;
		}
		fadeAlpha = 255;
	}

	public static void drawMessageBox() {
		// The box is a 220 by 38 fill at (10, 272), framed by corner and edge sprites from
		// gutSheet.
		GameCanvas.graphics.setColor(12386284);
		GameCanvas.graphics.fillRect(10, 272, 220, 38);
		GameCanvas.drawSprite(gutSheet.getRaw(34), 0, 320, 36, 1);
		GameCanvas.drawSprite(gutSheet.getRaw(35), 0, 290, 36, 4);
		GameCanvas.drawSprite(gutSheet.getRaw(34), 0, 282, 36, 0);
		GameCanvas.drawSprite(gutSheet.getRaw(34), 240, 282, 40, 5);
		GameCanvas.drawSprite(gutSheet.getRaw(35), 250, 290, 40, 7);
		GameCanvas.drawSprite(gutSheet.getRaw(34), 240, 320, 40, 3);
		// The top border takes ten 20-px pieces along y 262, then one 24-px closing piece at x
		// 220; the bottom border runs the same way from the right.
		for (byte border = 0; border < 11; border++)
			if (border < 10) {
				GameCanvas.drawSprite(gutSheet.getRaw(35), (border + 1) * 20, 262, 20, 0);
			} else {
				GameCanvas.drawSprite(gutSheet.getRaw(35), 220, 262, 24, 0);
			}
		for (byte border = 0; border < 11; border++)
			if (border < 10) {
				GameCanvas.drawSprite(gutSheet.getRaw(35), 240 - (border + 1) * 20, 320, 40, 1);
			} else {
				GameCanvas.drawSprite(gutSheet.getRaw(35), 20, 320, 36, 1);
			}
	}

	public static void drawTextBlock(final TextBlock textBlock, final int x, final int y, final int width,
			final int height, final int param5, final int color) {
		blockDrawn = true;
		GameCanvas.graphics.setColor(color);
		// The visible area is 174 px tall. Up to 9 lines of 18 px fit and are drawn plainly; 10 or
		// more lines get a scrollbar.
		if (textBlock.lineCount * 18 - 174 <= 0) {
			for (int i = 0; i < textBlock.lineCount; i++) {
				GameCanvas.graphics.drawString(textBlock.getLine(i), x, y + i * 18, 20);
			}
		} else {
			// The scrollbar track is drawn in three pieces from uiSheet image 11: one at the top,
			// one 75 px down, and a flipped piece aligned to the bottom of the 174-px area.
			for (byte i = 2; i >= 0; i--) {
				if (i == 2) {
					ImageFilters.drawFlipped(Hud.uiSheet.getRaw(11), x + 169,
							y + 174 - Hud.uiSheet.getRaw(11).getHeight(), 1);
				} else {
					ImageFilters.drawFlipped(Hud.uiSheet.getRaw(11), x + 169, y + i * 75, 0);
				}
			}
			// For 12 lines: 216 - 174 = 42, and 42 / 18 = 2, so there are 3 steps. thumbStep is
			// 134 / 3 = 44, and thumbFraction is 1340 / 3 - 440 = 6 tenths.
			int scrollSteps = 1 + (textBlock.lineCount * 18 - 174) / 18;
			int thumbStep = 134 / scrollSteps;
			// remainder of the thumb step in tenths of a pixel
			int thumbFraction = 134 * 10 / scrollSteps - thumbStep * 10;
			switch (GameCanvas.keyCode) {
			case -1:
			case '2':
				Hud.scrollIndex--;
				break;
			case -2:
			case '8':
				Hud.scrollIndex++;
				break;
			}
			// scrollIndex is kept between 0 and scrollSteps. At index 3 in the 12-line example,
			// the thumb sits 3 * 44 + 3 * 6 / 10 = 133 px below arrowBaseY, and the text moves up
			// 54 px.
			Hud.scrollIndex = clamp(0, scrollSteps, Hud.scrollIndex);
			GameCanvas.graphics.drawImage(
					Hud.uiSheet.getRaw(10), x + 169 - 5, Hud.arrowBaseY
							+ ((thumbStep > 0) ? (Hud.scrollIndex * thumbStep) : 0) + Hud.scrollIndex * thumbFraction / 10,
					20);
			// The clip keeps the scrolled lines inside the 169 by 174 text area, left of the bar;
			// it is reset to the full screen afterwards.
			GameCanvas.graphics.setClip(x, y, 169, 174);
			for (int line = 0; line < textBlock.lineCount; line++) {
				GameCanvas.graphics.drawString(textBlock.getLine(line), x, y - Hud.scrollIndex * 18 + line * 18,
						20);
			}
			GameCanvas.graphics.setClip(0, 0, 240, 320);
		}
	}

	public static void drawWrappedText(final String text, final int charsPerLine, final int start, final int charCount,
			final int x, final int y, final int rgb) {
		final int lineCharLimit = 11;
		// The colour is kept within 0 to 0xFFFFFF, so a value out of range turns into black or
		// white instead of gaining alpha bits.
		final int color = clamp(0, 16777215, rgb);
		GameCanvas.graphics.setColor(color);
		// Only the first charCount characters are drawn, in 11-character lines at x 10 and 18 px
		// apart; if text is shorter than charCount, substring throws.
		final String usedText = text.substring(0, charCount);
		final int lineCount = (charCount % lineCharLimit == 0) ? (charCount / lineCharLimit)
				: (charCount / lineCharLimit + 1);
		for (int i = 0; i < lineCount; i++) {
			if (usedText.substring(0 + i * lineCharLimit).length() >= lineCharLimit) {
				GameCanvas.graphics.drawString(
						usedText.substring(0 + i * lineCharLimit, 0 + i * lineCharLimit + lineCharLimit), 10,
						y + 18 * i, 20);
			} else {
				GameCanvas.graphics.drawString(usedText.substring(0 + i * lineCharLimit), 10, y + 18 * i, 20);
			}
		}
	}

	public static void drawNumber(final int n, final int x, final int y) {
		// A negative number prints a message and draws nothing.
		if (n < 0) {
			System.out.println("Lỗi!");
			return;
		}
		// The digit count comes from repeated division by 10, and the do-while makes 0 count as
		// one digit.
		int rest = n;
		int digits = 0;
		do {
			rest /= 10;
			digits++;
		} while (rest > 0);
		GameCanvas.graphics.setColor(0);
		// Digits go from least to most significant, each 11 px further left. For 305, the 5 is at
		// x + 33, the 0 at x + 22 and the 3 at x + 11.
		for (byte i = 0; i < digits; i++) {
			int shifted;
			if (i > 0) {
				// divide by 10 to the power of i
				int divisor = 10;
				for (int power = 1; power < i; power++) {
					divisor *= 10;
				}
				shifted = n / divisor;
			} else {
				shifted = n;
			}
			int digit = shifted % 10;
			byte digitWidth = 11;
			if (miscSheet != null) {
				// Sheet cells count from 1, so digit d uses cell d + 2; digit 0 is cell 2.
				drawFrame(miscSheet.getRaw(42), x + digits * digitWidth - i * digitWidth, y, digitWidth, 15, digit + 2, 20);
			} else {
				System.out.println("Tải hình ảnh thất bại");
			}
		}
	}

	public static void drawScore() {
		// Scores are shown only in hard mode, and sceneId must be 21 to 29 to index scores.
		if (!GameScreen.hardMode)
			return;
		drawOutlinedText(new StringBuffer().append("Điểm:").append(scores[GameScreen.sceneId - 21]).toString(), 16777215,
				12877056, 120, 54, 33);
	}

	public static void playSceneMusic() {
		switch (GameScreen.sceneId) {
		case 1:
		case 2:
		case 30:
			playTrack("1.1");
			break;
		case 32:
			playTrack("1.2");
			break;
		case 20:
		case 21:
			playTrack("2.1");
			break;
		case 24:
		case 27:
			playTrack("2.2");
			break;
		case 23:
		case 26:
			playTrack("2.3");
			break;
		case 22:
		case 28:
			playTrack("2.4");
			break;
		case 25:
		case 29:
			playTrack("2.5");
			break;
		}
		// levelTick goes up on every call, including scenes that start no track.
		levelTick++;
	}

	public static void drawWrappedLines(final String text, final int charsPerLine, final int lineCount, final int start,
			final int x, final int y, final int color) {
		final int lineLength = 11;
		GameCanvas.graphics.setColor(color);
		// lineCount lines are drawn; more than ceil(length / 11) makes substring throw.
		for (int i = 0; i < lineCount; i++) {
			if (text.substring(0 + i * lineLength).length() >= lineLength) {
				GameCanvas.graphics.drawString(
						text.substring(0 + i * lineLength, 0 + i * lineLength + lineLength), x,
						y + i * 18, 20);
			} else {
				GameCanvas.graphics.drawString(text.substring(0 + i * lineLength), x, y + i * 18, 20);
			}
		}
	}

	public static void resetScores() {
		for (int i = 0; i < scores.length; ++i) {
			scores[i] = 0;
		}
	}

	public static void addScore() {
		if (!GameScreen.hardMode) {
			return;
		}
		// Unlike saveBestScore, there is no scene range check here: the caller must be in scenes
		// 21 to 29.
		scores[GameScreen.sceneId - 21]++;
	}

	public static void saveBestScore() {
		if (!GameScreen.hardMode) {
			return;
		}
		if (!inRange(21, 29, GameScreen.sceneId)) {
			return;
		}
		// The saved slot is written only when this run beats the stored value; an equal score
		// saves nothing.
		if (scores[GameScreen.sceneId - 21] > GameScreen.slotValues[GameScreen.sceneId - 21]) {
			GameScreen.slotValues[GameScreen.sceneId - 21] = scores[GameScreen.sceneId - 21];
			GameScreen.saveSlot();
		}
	}

	public static void releaseSprites() {
		// These four sheets drop their caches but keep their references, so the null checks in
		// loadSprites will not rebuild them.
		if (uiSheet != null) {
			uiSheet.clearCache();
		}
		if (miscSheet != null) {
			miscSheet.clearCache();
		}
		if (enemySheet != null) {
			enemySheet.clearCache();
		}
		if (mapSheet != null) {
			mapSheet.clearCache();
		}
	}

	public static void drawItemPanel(final Graphics graphics, int skin, int powerLevel, int y) {
		// When animation stops, the frame counter is reset, so the next run starts at frame 0.
		if (!animating) {
			animFrame = 0;
			return;
		}
		SlotTable.slots[SlotTable.acquireSlot(200)].drawByFlagValue(true, 120, y - 30, animFrame / 2 % 3 + 21);
		SlotTable.slots[SlotTable.acquireSlot(200)].drawPlain(true, 120, y - 30);
		// Skins 8 and 7 use fixed regions of the sheet; other skins use 70 by 70 cells by index.
		if (skin == 8) {
			ImageFilters.drawRegion(miscSheet.getRaw(7), 120, y, 197, 81, 81, 55, 33);
		} else if (skin == 7) {
			ImageFilters.drawRegion(miscSheet.getRaw(7), 120, y, 140, 70, 60, 55, 33);
		} else {
			drawFrame(miscSheet.getRaw(7), 120, y, (skin == 7) ? 60 : 70, 70, skin, 33);
		}
		// From frame 12, a second bar grows 18 px every two frames. With powerLevel 3, frames
		// 12–13 show 18 px, 14–15 show 36 px and 16–17 show 54 px.
		if (inRange(12, 12 + (powerLevel << 1) - 1, animFrame)) {
			drawClippedImage(graphics, miscSheet.getRaw(11), 120, y, 0, (skin - 1) * 22,
					(animFrame - 10) / 2 * 18 + ((skin == 10) ? 5 : 0), 22, 33);
		}
		// After frame 9 the clip widens 18 px per frame, centred on x 120, and stops at powerLevel*18
		// (plus 5 when skin is 10). With powerLevel = 3, frames 10 and 11 show 18 and 36 px, and from
		// frame 12 on it shows 54 px.
		if (animFrame > 9) {
			if (animFrame < powerLevel + 9) {
				drawClippedImage(graphics, miscSheet.getRaw(11), 120, y, 0, (skin - 1) * 22,
						(animFrame - 9) * 18, 22, 33);
			} else {
				drawClippedImage(graphics, miscSheet.getRaw(11), 120, y, 0, (skin - 1) * 22,
						powerLevel * 18 + ((skin == 10) ? 5 : 0), 22, 33);
			}
		}
		animFrame++;
	}

	public static void updateFlash() {
		if (!flashActive) {
			fadeState = 0;
			return;
		}
		// On the call where alpha reaches 255, the drop step also runs, so alpha is already 230
		// when that frame is drawn.
		if (fadeState == 0) {
			fadeAlpha += 25;
			if (fadeAlpha >= 255) {
				fadeState = 1;
				fadeAlpha = 255;
			}
		}
		if (fadeState == 1) {
			fadeAlpha -= 25;
			if (fadeAlpha <= 0) {
				fadeState = 1;
				fadeAlpha = 0;
				flashActive = false;
			}
		}
		if (flashActive) {
			drawTiledFade(fadeImage, 0, 0, 240, 320, fadeAlpha);
		} else {
			// The tile is dropped at the end, so the next startFlash creates a fresh one.
			fadeImage = null;
			return;
		}
	}

	public static void drawTiledFade(Image image, int x, int y, int width, int height, int alpha) {
		int tileWidth = 30;
		int tileHeight = 30;
		int tilesX = 9;
		int tilesY = 11;
		// The tile is replaced by a copy at the current alpha, and that copy is what the next call
		// starts from.
		fadeImage = withAlpha(image, alpha);
		GameCanvas.graphics.setClip(0, 0, 240, 320);
		// Nine by eleven tiles of 30 px cover 270 by 330, which spans the whole 240 by 320 screen.
		for (int i = 0; i < tilesX; i++) {
			for (int j = 0; j < tilesY; j++) {
				GameCanvas.graphics.drawImage(fadeImage, 0 + i * tileWidth, 0 + j * tileHeight, 20);
			}
		}
		GameCanvas.graphics.setClip(0, 0, 240, 320);
	}

	public static void updateFade() {
		if (!fadeActive)
			return;
		// Each call moves alpha 25 toward the limit. The call that reaches the limit ends the fade
		// without drawing and releases the tile.
		if (fadeIn) {
			fadeAlpha += 25;
			if (fadeAlpha >= 255) {
				fadeAlpha = 255;
				fadeActive = false;
			}
		} else {
			fadeAlpha -= 25;
			if (fadeAlpha <= 0) {
				fadeAlpha = 0;
				fadeActive = false;
			}
		}
		if (fadeActive) {
			drawTiledFade(fadeImage, 0, 0, 240, 320, fadeAlpha);
		} else {
			fadeImage = null;
		}
	}

	public static void setCamera(int x, int endX) {
		cameraX = x;
		cameraEnd = endX;
	}

	public static void spawnEffect(int x, int y) {
		// The first free slot of ten is used; when all ten are busy, the effect is dropped.
		for (byte i = 0; i < effectSlots.length; i++) {
			if (!effectSlots[i]) {
				effectSlots[i] = true;
				effectSlotX[i] = x;
				effectSlotY[i] = y;
				break;
			}
		}
	}

	public static void drawEffects() {
		for (byte i = 0; i < effectSlots.length; i++) {
			if (effectSlots[i]) {
				// Screen x adds viewport.x, and scrollOffset is subtracted twice.
				SlotTable.slots[SlotTable.acquireSlot(31)].drawByFlagValue(true, effectSlotX[i] + viewport.x,
						effectSlotY[i] - scrollOffset - scrollOffset, effectSlotFrame[i] / 2 + 21);
				effectSlotFrame[i]++;
				if (effectSlotFrame[i] > 6) {
					effectSlots[i] = false;
					effectSlotFrame[i] = 0;
				}
			}
		}
	}

	/**
	 * Only one such effect exists. A new call moves it but keeps effectTick, so a running
	 * animation goes on from its current frame.
	 */
	public static void startEffect(boolean param, int x, int y) {
		effectActive = true;
		effectX = x;
		effectY = y;
	}

	public static void drawEffect() {
		if (!effectActive)
			return;
		SlotTable.slots[SlotTable.acquireSlot(38)].drawByFlagValue(true, effectX + viewport.x, effectY - scrollOffset - scrollOffset,
				effectTick / 2 + 21);
		effectTick++;
		if (effectTick > 6) {
			effectActive = false;
			effectTick = 0;
		}
	}

	public static boolean isSpecialStage(final int stageIndex) {
		switch (stageIndex) {
		case 1:
		case 2:
		case 4:
			return true;
		default:
			return false;
		}
	}

	public static void drawRoundBanner(final int x, final int y, final int tick) {
		// hintShown is shared with drawResultPanel, so the sound plays once until a caller clears
		// the flag again.
		if (!hintShown) {
			hintShown = true;
			playClip("1.4");
		}
		// Up to tick 20, four 37-px pieces slide left 9 px per tick and reach x 60, bobbing 5 px
		// in turn. After that they rest at x 51.
		if (tick <= 20) {
			ImageFilters.drawRegion(miscSheet.getRaw(40), 240 - tick * 9 + 0, 144 + ((tick % 2 == 0) ? 0 : -5), 0, 0, 37,
					33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 240 - tick * 9 + 37, 144 + ((tick % 2 == 0) ? -5 : 0), 37, 0, 37,
					33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 240 - tick * 9 + 74, 144 + ((tick % 2 == 0) ? 0 : -5), 74, 0, 37,
					33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 240 - tick * 9 + 111, 144 + ((tick % 2 == 0) ? -5 : 0), 111, 0, 37,
					33, 20);
		} else {
			ImageFilters.drawRegion(miscSheet.getRaw(40), 51, 144, 0, 0, 37, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 51 + 37, 144, 37, 0, 37, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 51 + 74, 144, 74, 0, 37, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(40), 51 + 111, 144, 111, 0, 37, 33, 20);
		}
		// From ticks 40 to 51, the two shutter halves close 26 px every two ticks, reaching 130 px
		// from each edge by tick 50.
		if (inRange(40, 51, tick)) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, (tick - 40) / 2 * 26, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 320 - (tick - 40) / 2 * 26, 1);
		}
		// Once closed, the shutters stay drawn at mid-screen and the scene switch is requested on
		// every call past tick 51.
		if (tick > 51) {
			GameScreen.switchScene(2);
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, 160, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 160, 1);
		}
	}

	public static void drawResultPanel(final int x, final int y, final int tick) {
		int pieceWidth = 30;
		tickCount++;
		if (!hintShown) {
			hintShown = true;
			playClip("1.5");
		}
		if (tick <= 10) {
			// Until tick 10, the pieces (30 px each, 12 px for the last) slide left 18 px per tick
			// with a 40-px pitch, arriving at x 60 on tick 10.
			ImageFilters.drawRegion(miscSheet.getRaw(41), 240 - tick * 18 + 0, 144, 0, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 240 - tick * 18 + (pieceWidth + 10), 144, pieceWidth, 0, pieceWidth, 33,
					20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 240 - tick * 18 + 80, 144, pieceWidth * 2, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 240 - tick * 18 + 120, 144, pieceWidth * 3, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 240 - tick * 18 + 160, 144, pieceWidth * 4, 0, 12, 33, 20);
		}
		// Ticks 11 to 13 shrink the pitch by 3 px per tick, to 37, 34 and 31. Ticks 14 to 16 grow
		// it back to 34, 37 and 40, giving a squeeze-and-settle bounce.
		if (inRange(11, 13, tick)) {
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53, 144, 0, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (30 + 10 - (tick - 10) * 3), 144, pieceWidth,
					0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (30 + 10 - (tick - 10) * 3) * 2, 144,
					pieceWidth * 2, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (30 + 10 - (tick - 10) * 3) * 3, 144,
					pieceWidth * 3, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (30 + 10 - (tick - 10) * 3) * 4, 144,
					pieceWidth * 4, 0, 12, 33, 20);
		}
		if (inRange(14, 16, tick)) {
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53, 144, 0, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 1 + (tick - 13) * 3), 144,
					pieceWidth, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 1 + (tick - 13) * 3) * 2, 144,
					pieceWidth * 2, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 1 + (tick - 13) * 3) * 3, 144,
					pieceWidth * 3, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 1 + (tick - 13) * 3) * 4, 144,
					pieceWidth * 4, 0, 12, 33, 20);
		}
		if (tick > 16) {
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53, 144, 0, 0, pieceWidth, 33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 10), 144, pieceWidth, 0, pieceWidth, 33,
					20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 10) * 2, 144, pieceWidth * 2, 0, pieceWidth,
					33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 10) * 3, 144, pieceWidth * 3, 0, pieceWidth,
					33, 20);
			ImageFilters.drawRegion(miscSheet.getRaw(41), 53 + (pieceWidth + 10) * 4, 144, pieceWidth * 4, 0, 12,
					33, 20);
		}
		if (inRange(40, 51, tick)) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, (tick - 40) / 2 * 26, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 320 - (tick - 40) / 2 * 26, 1);
		}
		if (tick > 51) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, 160, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 160, 1);
			// Scenes 20 to 29 move on to the next scene number, so 29 leads to 30; any other scene
			// returns to scene 2.
			if (inRange(20, 29, GameScreen.sceneId)) {
				GameScreen.switchScene(GameScreen.sceneId + 1);
			} else {
				GameScreen.switchScene(2);
			}
		}
	}

	public static void drawStageIntro(final int iconId, final int lives, final int tick, final int x,
			final int y) {
		// The shutters close over ticks 0 to 11, stay shut with the icon and lives count from 12
		// to 22, and reopen from 23 to 34.
		if (inRange(0, 11, tick)) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, tick / 2 * 26, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 320 - tick / 2 * 26, 1);
		}
		if (inRange(23, 34, tick)) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, 160 - (tick - 23) / 2 * 26, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 160 + (tick - 23) / 2 * 26, 1);
		}
		if (inRange(12, 22, tick)) {
			GameCanvas.graphics.drawImage(uiSheet.getRaw(33), 0, 160, 36);
			GameCanvas.drawSprite(uiSheet.getRaw(33), 0, 160, 1);
			// Icon columns do not follow iconId order: 1, 2, 3, 4 and 5 use columns 0, 4, 2, 1 and
			// 3.
			switch (iconId) {
			case 1:
				ImageFilters.drawRegion(miscSheet.getRaw(13), 76, 150, 0, 0, 24, 24, 20);
				break;
			case 2:
				ImageFilters.drawRegion(miscSheet.getRaw(13), 76, 150, 24 * 4, 0, 24, 24, 20);
				break;
			case 3:
				ImageFilters.drawRegion(miscSheet.getRaw(13), 76, 150, 24 * 2, 0, 24, 24, 20);
				break;
			case 4:
				ImageFilters.drawRegion(miscSheet.getRaw(13), 76, 150, 24 * 1, 0, 24, 24, 20);
				break;
			case 5:
				ImageFilters.drawRegion(miscSheet.getRaw(13), 76, 150, 24 * 3, 0, 24, 24, 20);
				break;
			}
			ImageFilters.drawRegion(miscSheet.getRaw(15), 100, 160, 0, 0, 8, 10, 20);
			// The lives value picks an 8-px cell at 8 * (lives + 1), after cell 0 is drawn to its
			// left.
			ImageFilters.drawRegion(miscSheet.getRaw(15), 108, 160, 8 * (lives + 1), 0, 8, 10, 20);
		}
	}

	public static void drawHud(final Graphics graphics, final int iconId, final int lives, final int health) {
		graphics.drawImage(miscSheet.getRaw(17), 0, 0, 20);
		switch (iconId) {
		case 1:
			ImageFilters.drawRegion(miscSheet.getRaw(13), 8, 7, 0, 0, 24, 24, 20);
			break;
		case 2:
			ImageFilters.drawRegion(miscSheet.getRaw(13), 8, 7, 24 * 4, 0, 24, 24, 20);
			break;
		case 3:
			ImageFilters.drawRegion(miscSheet.getRaw(13), 8, 7, 24 * 2, 0, 24, 24, 20);
			break;
		case 4:
			ImageFilters.drawRegion(miscSheet.getRaw(13), 8, 7, 24 * 1, 0, 24, 24, 20);
			break;
		case 5:
			ImageFilters.drawRegion(miscSheet.getRaw(13), 8, 7, 24 * 3, 0, 24, 24, 20);
			break;
		}
		ImageFilters.drawRegion(miscSheet.getRaw(15), 40, 22, 0, 0, 8, 10, 20);
		// Negative lives are shown as 0.
		ImageFilters.drawRegion(miscSheet.getRaw(15), 48, 22, 8 * (((lives > 0) ? lives : 0) + 1), 0, 8, 10, 20);
		// Five empty slots are drawn first, then health/2 full cells, plus one half cell for an
		// odd value. health = 7 shows three full, one half and one empty.
		for (byte i = 0; i < 5; i++) {
			ImageFilters.drawRegion(miscSheet.getRaw(14), 44 + i * 11, 7, 22, 0, 11, 10, 20);
		}
		for (byte j = 0; j < health / 2; j++) {
			ImageFilters.drawRegion(miscSheet.getRaw(14), 44 + j * 11, 7, 0, 0, 11, 10, 20);
		}
		if (health % 2 == 1) {
			ImageFilters.drawRegion(miscSheet.getRaw(14), 44 + health / 2 * 11, 7, 11, 0, 11, 10, 20);
		}
	}

	/**
	 * This always draws a 3-px square outline about 38 px wide in the current colour, whatever
	 * width, height and thickness are passed.
	 */
	public static void drawBorderBox(final Graphics graphics, final int x, final int y, final int width, final int height, final int thickness) {
		graphics.fillRect(x, y, 35, 3);
		graphics.fillRect(x, y + 35, 38, 3);
		graphics.fillRect(x, y, 3, 35);
		graphics.fillRect(x + 35, y, 3, 35);
	}

	public static void drawVerticalBar(final Graphics graphics, final int x, final int y, final int length, final int thickness) {
		// This is a fixed 3 by 108 strip in the current colour.
		graphics.fillRect(x, y, 3, 108);
	}

	public static void drawHorizontalBar(final Graphics graphics, final int x, final int y, final int length, final int thickness) {
		// This is a fixed 143 by 3 strip in the current colour.
		graphics.fillRect(x, y, 143, 3);
	}

	public static void drawClippedImage(final Graphics graphics, final Image image, final int x, final int y, final int srcX, int srcY, final int width, final int rowHeight,
			final int anchor) {
		final int height = 22;
		if (srcY < 0) {
			srcY = 0;
		}
		// The window is width px wide and 22 px tall, centred on x 120 and ending at y. Shifting
		// the image up by srcY shows the 22-px row that starts at srcY.
		graphics.setClip(120 - width / 2, y - height, width, height);
		graphics.drawImage(image, 120 - width / 2, y - srcY - height, 20);
		graphics.setClip(0, 0, 240, 320);
	}

	// draws cell number frameIndex (counted from 1) of a sheet with cells of frameWidth x frameHeight
	public static void drawFrame(Image image, int x, int y, int frameWidth, int frameHeight, int frameIndex, int anchor) {
		// Example: a 110-px image with 11-px cells has 10 columns. Index 7 maps to srcX 66 in row
		// 0, and index 10 wraps to the last column, srcX 99, still in row 0.
		final int columns = image.getWidth() / frameWidth;
		final int frameColumn = frameIndex % columns;
		final int frameRow = frameIndex / columns;
		ImageFilters.drawRegion(image, x, y, (frameColumn - 1
				+ ((frameColumn == 0) ? columns : 0)) * frameWidth, (frameRow + ((frameColumn == 0) ? -1 : 0)) * frameHeight, frameWidth,
				frameHeight, anchor);
	}

	public static Image toOpaqueMask(Image image) {
		try {
			final int w = image.getWidth();
			final int h = image.getHeight();
			final int[] pixels = new int[w * h];
			image.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				// The shift keeps the sign, so any non-zero alpha counts. Such pixels become
				// opaque white, and all others become fully transparent.
				if (pixels[i] >> 24 != 0) {
					pixels[i] = -1;
				} else {
					pixels[i] = 0;
				}
			}
			return Image.createRGBImage(pixels, w, h, true);
		} catch (Exception ex) {
			final String msg = new StringBuffer().append("create rgb img error : ").append(ex.getMessage()).toString();
			System.out.println(msg);
			return null;
		}
	}

	public static void drawPauseButton() {
		GameCanvas.graphics.drawImage(uiSheet.getRaw(42), 5, 320 - 5, 36);
	}

	private static Image withAlpha(final Image image, int alpha) {
		if (image == null) {
			return null;
		}
		if (alpha < 0) {
			alpha = 0;
		}
		if (alpha > 255) {
			alpha = 255;
		}
		try {
			final int w = image.getWidth();
			final int h = image.getHeight();
			final int[] pixels = new int[w * h];
			image.getRGB(pixels, 0, w, 0, 0, w, h);
			for (int i = 0; i < pixels.length; i++) {
				// Colour bits are kept and only the alpha byte changes: with alpha 128, opaque
				// black 0xFF000000 becomes 0x80000000. Pixels that are exactly 0 stay transparent.
				if (pixels[i] != 0) {
					pixels[i] &= 16777215;
					pixels[i] |= alpha << 24;
				} else {
					pixels[i] = 0;
				}
			}
			return Image.createRGBImage(pixels, w, h, true);
		} catch (Exception ex) {
			final String msg = new StringBuffer().append("create rgb img error : ").append(ex.getMessage()).toString();
			System.out.println(msg);
			return null;
		}
	}

	public static void drawAimLine(int startX, int startY, int angle, int length, int color) {
		int endX = 0;
		int endY = 0;
		// The end point is 170 px from the start along the angle, using MathUtil's scaled cosine
		// and sine. The sine is subtracted because screen y grows downward.
		endX = startX + MathUtil.cosScaled(angle, 170);
		endY = startY - MathUtil.sinScaled(angle, 170);
		GameCanvas.graphics.setColor(color);
		GameCanvas.graphics.drawLine(startX, startY, endX, endY);
	}

	public static void drawArc(final Graphics graphics, final int x, final int y, final int width, final int height, final int startAngle, final int arcAngle,
			final int color) {
		graphics.setColor(color);
		// The arc's bounding box is centred on (x, y), not anchored at its corner.
		graphics.fillArc(x - width / 2, y - height / 2, width, height, startAngle, arcAngle);
	}

	public static boolean inRange(int start, int end, final int value) {
		// The bounds are swapped without a temporary, so the order does not matter; wrapping int
		// arithmetic restores both values even if the sum overflows. Both ends are inclusive.
		if (start > end) {
			start = start + end;
			end = start - end;
			start = start - end;
		}
		if (value >= start && value <= end) {
			return true;
		}
		return false;
	}

	public static final void drawOutlinedText(final String text, final int fillColor, final int strokeColor, final int x, final int y, final int direction) {
		final int size = 2;
		GameCanvas.graphics.setColor(strokeColor);
		GameCanvas.graphics.drawString(text, x - size / 2, y, direction);
		GameCanvas.graphics.drawString(text, x + size / 2, y, direction);
		GameCanvas.graphics.drawString(text, x, y - size / 2, direction);
		GameCanvas.graphics.drawString(text, x, y + size / 2, direction);
		GameCanvas.graphics.setColor(fillColor);
		GameCanvas.graphics.drawString(text, x, y, direction);
	}

	public static int clamp(int start, int end, final int value) {
		int result = value;
		// The bounds are swapped the same way as in inRange, so clamp(10, 0, v) behaves like
		// clamp(0, 10, v).
		if (start > end) {
			start = start + end;
			end = start - end;
			start = start - end;
		}
		if (result < start) {
			result = start;
		} else if (result > end) {
			result = end;
		}
		return result;
	}

	// true with a chance of one in value
	public static boolean rollOneIn(final int value) {
		// Values of 1 or less always return true without drawing a random number.
		if (value <= 1) {
			return true;
		}
		if (GameCanvas.randomInt(1, value) == value) {
			return true;
		}
		return false;
	}

	public static void playClip(final String name) {
		try {
			// Load or playback errors are printed and not passed on, so a missing clip leaves the
			// game running silently.
			GameCanvas.playClip(new SoundLoader(name), false);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	public static void playTrack(final String name) {
		try {
			GameCanvas.playTrack(new SoundLoader(name));
			return;
		} catch (Exception exception) {
			// A failing track is reported on the console and the call returns normally.
			final String message = new StringBuffer().append(exception).append("sound").toString();
			System.out.println(message);
		}
	}

	public static int wrapDirection(final int start, final int end, int direction) {
		// Directions run from 0 to 3. Stepping past 3 wraps to 0, and stepping below 0 wraps to 3.
		if (direction > 3) {
			return 0;
		}
		if (direction < 0) {
			return 3;
		}
		return direction;
	}

	public static int stepCounter(final int min, final int max, int current, final int interval, final int tick) {
		// The counter advances on ticks that are multiples of interval, or on every call when
		// interval is 0 or less, and wraps to min after max. For example, min 0, max 3, current 3,
		// interval 2 and tick 4 gives 0. A value outside the range resets to min.
		if (current >= min && current <= max) {
			if (interval <= 0 || tick % interval == 0) {
				current++;
			}
			if (current > max) {
				current = min;
			}
			return current;
		}
		current = min;
		return current;
	}

	// bounces current between 0 and 2, one step per call
	public static int pingPong(final int min, final int max, int current, final int speed) {
		// Because the flag is static, callers share one direction. The ends repeat on the turn,
		// giving 1, 2, 2, 1, 0, 0, 1 from a start of 0.
		if (pingPongUp) {
			current++;
			if (current > 2) {
				pingPongUp = false;
				current = 2;
			}
		} else {
			current--;
			if (current < 0) {
				pingPongUp = true;
				current = 0;
			}
		}
		return current;
	}

	// stops the music that playTrack started
	public static void stopMusic() {
		GameCanvas.stopSound();
	}

	// false stops the music; true leaves it to the next playTrack
	public static void setSoundActive(final boolean active) {
		if (!active) {
			stopMusic();
		}
	}

	public static boolean isSolid(final int tile) {
		// Tile attributes 1 and 4 are floors and 2 is a wall, and all three stop movement. 3 is a
		// pit and -1 an empty cell.
		switch (tile) {
		case 1:
		case 2:
		case 4:
			return true;
		default:
			return false;
		}
	}
}
