/*
 * Runs one stage for three scenes chosen by GameScreen.sceneId: 22 is a free-moving shooter with
 * enemy waves, spike chains, a bullet dropper and a swaying boss, while 23 and 26 are four-lane
 * scrollers with falling bombs and track blocks that start dashes. updateShooter holds the
 * scene-22 play, updateRamp scene 23 and update scene 26. Each first calls initStage until it sets
 * GameScreen.transitioning, then stops early for loading, the pause menu, cutscenes and the
 * respawn pause. render draws the same state and advances the cutscene scripts. State is shared
 * through statics on GameScreen and Hud, above all Hud.viewport and Hud.playArea.
 */
package game;

import app.core.GameCanvas;
import app.core.MathUtil;
import app.core.graphics.ImageFilters;
import app.image.ImageBank;
import javax.microedition.lcdui.Graphics;

public final class Stage {
	/**
	 * Top-left positions of the two clouds drawn in scene 22. Outside cutscenes render moves them
	 * down 3 and 2 pixels a frame. Once a cloud's y passes 370, render gives it a new random x and
	 * a y above the screen.
	 */
	private int cloudX = 100;
	private int cloud2X = 200;
	private int cloudY = 30;
	private int cloud2Y = 100;

	/**
	 * Counts map layers that scrolled off the bottom in updateShooter, minus those brought back by
	 * a reverse dash. Setup and resetStage set it back to 0.
	 */
	private int scrollCount;
	/**
	 * Spare lives after the current one. checkLives takes one when health reaches 0 and can end
	 * the run only once this drops below 0. A start of 2 therefore allows three deaths, and the
	 * hard-mode start of 0 allows one.
	 */
	private int lives;
	/**
	 * Random roll taken at each bomb drop. In scene 23, drawEffects uses it to pick the bomb's
	 * slot sprite, 19 + bombLane - 1.
	 */
	private int bombLane;

	/**
	 * Scene-22 enemy shots, one left and one right per enemy slot, indexed like enemies. A y of
	 * 350 or more marks a shot as idle, and updateShooter moves live ones down 8 pixels a frame.
	 */
	private CollisionRect[] leftShots;
	private CollisionRect[] rightShots;

	/**
	 * Player shots. A y of -30 or less marks a free slot, and firing always takes the first free
	 * one.
	 */
	private CollisionRect[] playerShots;
	/**
	 * Set when a shot struck something during this frame's sweep in updateShooter, which then
	 * parks the shot at -30. Cleared when the slot is fired again.
	 */
	private boolean[] shotHit;
	/**
	 * Each shot's y from before this frame's move, used as the start point of the sweep in
	 * updateShooter.
	 */
	private int[] shotPrevY;

	/**
	 * Two copies of the stage map stacked vertically. While one scrolls off, the other is placed
	 * against its edge, so together they keep the screen covered. originY is the screen y of each
	 * map's top.
	 */
	private SpriteMap layerA;
	private SpriteMap layerB;
	/**
	 * Overlay map drawn by drawLayerSprite at the origin of layer A or B. It is created by
	 * scene-23 setup, by scene-26 hard-mode setup and by the scene-26 cutscene.
	 */
	private SpriteMap layerC;

	/**
	 * Scene-26 rectangles kept at the layers' origins and sizes. render draws a layer's animated
	 * overlay only while its rectangle overlaps Hud.playArea.
	 */
	private CollisionRect layerABounds;
	private CollisionRect layerBBounds;

	/**
	 * Which stacked layer is in use. A layer is dropped once it leaves the screen, and picked up
	 * again, stacked against the other, when a gap would open.
	 */
	private boolean layerAVisible;
	private boolean layerBVisible;
	/**
	 * Shared frame clock. Timed steps read it: the respawn pause at 11 and 34, cutscene waits and
	 * animation phases. Many phase changes set it back to 0, and during play it wraps to 0 after
	 * 1000.
	 */
	private int frameCounter;
	private Actor2 player;
	/**
	 * The player's depth in pixels inside the layer under it, passed to blockAt as the row
	 * coordinate.
	 */
	private int blockOffset;
	/**
	 * Lane 1 to 4 in the lane scenes. The player's x is lane * 40 + 20, so the lanes sit at x 60,
	 * 100, 140 and 180.
	 */
	private int playerLane;
	/**
	 * Actor kind given by the caller. It builds the scene-23 player and is passed to Hud.drawHud
	 * and Hud.drawStageIntro.
	 */
	private int playerKind;

	/**
	 * Enemy slots, where null marks an empty one. Scene 22 keeps two for its waves, and scene 26
	 * gets five from initEnemies.
	 */
	private Enemy[] enemies;
	/**
	 * Twenty-slot enemy array; scene-22 setup puts a type-13 enemy in slot 0.
	 */
	private Enemy[] spawnedEnemies;
	/**
	 * Frames each scene-22 enemy has spent in its slot. Past 100, a hovering enemy turns to leave
	 * sideways.
	 */
	private int[] enemyTimers;
	/**
	 * Pixels per frame the map or view advances while not dashing: 4 in scene 22, 6 in scene 23, 5
	 * in scene 26.
	 */
	private int scrollSpeed;

	/**
	 * Pellets dropped by dying type-13 enemies in scene 22, three slots.
	 */
	private int[] pelletX;
	private int[] pelletY;
	/**
	 * State of each pellet slot. 0 is free and 1 is a pellet that falls, draws and can be
	 * collected. 2 is one already collected: it keeps moving but is neither drawn nor collectable,
	 * and it keeps its slot until resetStage clears it.
	 */
	private int[] pelletAlive;
	/**
	 * 0 while the pellet falls at 4 pixels a frame, 1 while it rises in a bounce.
	 */
	private int[] pelletState;
	private CollisionRect[] pelletBounds;
	/**
	 * Rise in pixels for the next bounce frame, counting down from 10.
	 */
	private int[] pelletBounce;
	/**
	 * Transform code for each pellet's sprite, stepped by render on every frame the pellet is
	 * drawn.
	 */
	private int[] pelletTransform;

	/**
	 * Bullets fired by the dropper, four to a wave.
	 */
	private int[] dropX;
	private int[] dropY;
	private boolean[] dropActive;
	/**
	 * Fixed headings for the spread mode: 45, 75, 105 and 135, set as 45 + i * 30 in setup.
	 */
	private int[] dropAngles;

	/**
	 * True while the dropper is on screen. It descends, then fires waves until a player shot
	 * destroys it or the stage resets.
	 */
	private boolean dropping;
	/**
	 * Dropper position. y starts at 0 and rises by 8 a frame until it passes 100.
	 */
	private int dropStartX;
	private int dropStartY;
	/**
	 * Frames counted while neither the dropper nor its bullets are out; once past dropInterval a
	 * new dropper appears.
	 */
	private int dropperWait;
	/**
	 * Live dropper bullets, recounted from zero each frame.
	 */
	private int activeDrops;
	private int dropSpeed;
	/**
	 * Wave shape for the current dropper. 1 fans the four bullets along dropAngles; 2 sends them
	 * in a line along one heading aimed at the player.
	 */
	private int dropMode;
	/**
	 * Shared heading of a mode-2 wave, aimed once when the wave starts.
	 */
	private int dropAngle;
	/**
	 * 18 by 13 hit box kept around the dropper's position and tested against player shots.
	 */
	private CollisionRect dropBounds;
	/**
	 * Frames to wait between spike chains and between droppers. It starts at 40 and is recomputed
	 * from the stage timer each frame.
	 */
	private int dropInterval;

	/**
	 * A chain of five spikes led by index 0. spikeHomingX, spikeHomingY and spikeHomingAngle
	 * hold each spike's position and heading once it homes on the player.
	 */
	private int[] spikeX;
	private int[] spikeY;
	private int[] spikeHomingX;
	private int[] spikeHomingY;
	/**
	 * 18 by 13 hit boxes, one per spike. They are moved to the chain position when shots are
	 * tested and to the homing position while homing.
	 */
	private CollisionRect[] spikeBounds;
	/**
	 * True while a spike is part of the chain and inside the play area. A shot or contact with the
	 * player clears it.
	 */
	private boolean[] spikeActive;
	/**
	 * True while a spike flies on its frozen homing heading. It ends on leaving Hud.playArea or on
	 * hitting the player.
	 */
	private boolean[] spikeHoming;

	/**
	 * Heading of the chain leader: 30 to 60 when it enters from the left, 120 to 150 from the
	 * right.
	 */
	private int spikeAngle;
	/**
	 * Frames with no spike on screen, compared with dropInterval to launch the next chain.
	 */
	private int idleCounter;
	/**
	 * Spikes on screen this frame, chain and homing together, recounted each frame.
	 */
	private int activeSpikes;
	private int[] spikeHomingAngle;

	/**
	 * While true, the update methods skip play and render runs the scripted scene. It also refuses
	 * the pause menu.
	 */
	private boolean inCutscene;
	/**
	 * Whether render draws the player during a scene-23 cutscene.
	 */
	private boolean playerShown;
	private int cutsceneId;
	/**
	 * Current step of the cutscene script. render advances it, mostly when Hud.messageClosed turns
	 * true or a frame count is reached.
	 */
	private int cutsceneStep;
	/**
	 * Slot ids of the characters in the scene-22 opening. Index 0 is drawn apart from the rest in
	 * the steps that animate it.
	 */
	private int[] cutsceneSlots;
	/**
	 * Scene-23 set-piece enemy, type 21. It is made when the opening's dialogue reaches it and
	 * again when the ending starts.
	 */
	private Enemy bossEvent;
	/**
	 * Extra vertical shift for scene-22 player shots. It is -4 while the player moves up, which
	 * makes shots travel 12 pixels that frame instead of 8, and 0 otherwise.
	 */
	private int cameraDelta;
	/**
	 * Scene-22 enemy outside the wave slots: first the cutscene's demonstration enemy, later the
	 * boss.
	 */
	private Enemy specialEnemy;
	/**
	 * Boss position along its half circle, from 0 to 180, starting at 90.
	 */
	private int swayAngle;
	/**
	 * Boss bullets, three on the left and three on the right. A y of 350 or more marks one as
	 * idle.
	 */
	private CollisionRect[] bossLeftBars;
	private CollisionRect[] bossRightBars;
	/**
	 * Direction of the boss sway: true raises swayAngle by 3 a frame, false lowers it by 3.
	 */
	private boolean swayForward;
	/**
	 * Starts at 120 in scene 23 and grows by 15 on each layer-B track block reading.
	 */
	private int trackBonus;
	/**
	 * Set when scene 26's climb reaches its end, when scene 23's ending starts, or after 120
	 * seconds of scene 22. It changes which hazards and enemies run.
	 */
	private boolean bossActive;
	private boolean stageClear;
	/**
	 * Boss y when its descent ended, used as the vertical reach of its sway.
	 */
	private int lastBossY;
	/**
	 * Falling bomb of the lane scenes. A y of 350 parks it, and any y past 340 frees bombReady.
	 */
	private CollisionRect bomb;
	/**
	 * Frames since the last bomb drop, used to space drops.
	 */
	private int bombTimer;
	/**
	 * True when no bomb is in flight and a new one may be dropped.
	 */
	private boolean bombReady;
	/**
	 * Direction of the type-20 enemy's sweep: true moves it right by 6 a frame.
	 */
	private boolean sweepRight;
	/**
	 * Extra pixels per frame added to the bomb's fall. updateRamp sets it to 0, -12, 6 or -3
	 * depending on the player's state and dash phase.
	 */
	private int bombAccel;
	/**
	 * Lane the laser was aimed at, compared with playerLane when the beam lands.
	 */
	private int laserLane;
	/**
	 * Debris left where a shot met the bomb in scene 26, in ten slots. A y of -30 marks a free
	 * slot.
	 */
	private int[] debrisX;
	private int[] debrisY;
	/**
	 * Burst animation counter for each debris piece. 0 to 3 play the burst; 4 or more draws the
	 * settled piece.
	 */
	private int[] debrisFrames;

	private int debrisIndex;
	/**
	 * Laser heading, length and start point. The type-20 enemy sets them, and render draws them
	 * through drawLaser.
	 */
	private int laserAngle;
	private int laserLength;
	private int laserX;
	private int laserY;

	/**
	 * Cleared at the start of each boss update and set again only while the laser fires, so the
	 * beam shows just on active frames.
	 */
	private boolean laserOn;

	/**
	 * Ticks that auto-fire state 27 runs before restarting. It is 16 by default and 10 in scene
	 * 26, and collected pellets lower it down to 4.
	 */
	private int shotDelay;
	/**
	 * Hard-mode distance meter. update divides it by 50 and updateRamp by 100 to fill Hud.scores.
	 */
	private int scoreMeter;

	/**
	 * True from touching a track block until the dash ends. In scene 23, state 33 also keeps it
	 * true while the player rides.
	 */
	private boolean dashing;
	/**
	 * Track points as x, y pairs. Even entries are x values whose division by 40 gives the lane,
	 * and odd entries are y offsets from a layer's top. For example, 137 / 40 gives lane 3 for the
	 * point at y 379.
	 */
	private int[] trackPoints;
	private int dashSpeed;
	/**
	 * Dash phase. 0 waits 10 frames; 1 runs the scroll in reverse at dashSpeed; 2 starts when a
	 * track point is reached and ends the dash 10 frames later.
	 */
	private int dashState;
	/**
	 * Frames spent in the current dash phase.
	 */
	private int dashTimer;

	/**
	 * Damage cooldown for harmful blocks. A hit sets 1, and the end-of-frame bookkeeping turns 1
	 * into 2, then 2 back into 0 on the next frame. A block can therefore hurt at most every other
	 * frame.
	 */
	private int hitCooldown;
	/**
	 * True during the respawn pause after a lost life; the update methods only count frames then.
	 */
	private boolean respawning;

	private boolean gameOver;

	/**
	 * Sets the defaults that do not depend on the scene. The arrays and objects each scene needs
	 * are made later by initStage.
	 */
	public Stage(int playerKind) {
		this.layerAVisible = true;
		this.layerBVisible = false;
		this.frameCounter = 0;
		this.blockOffset = 0;
		this.pelletBounce = new int[]{10, 10, 10};
		this.pelletTransform = new int[]{0, 0, 0};
		this.dropSpeed = 10;
		this.dropInterval = 40;
		this.spikeX = new int[5];
		this.spikeY = new int[5];
		this.spikeHomingX = new int[5];
		this.spikeHomingY = new int[5];
		this.spikeActive = new boolean[]{false, false, false, false, false};
		this.spikeHoming = new boolean[]{false, false, false, false, false};
		this.idleCounter = 0;
		this.activeSpikes = 0;
		this.spikeHomingAngle = new int[5];
		this.inCutscene = false;
		this.playerShown = true;
		this.cameraDelta = 0;
		this.swayAngle = 90;
		this.swayForward = false;
		this.trackBonus = 0;
		this.bossActive = false;
		this.stageClear = false;
		this.bombTimer = 0;
		this.bombReady = true;
		this.sweepRight = false;
		this.debrisIndex = 0;
		this.laserOn = false;
		this.shotDelay = 16;
		this.scoreMeter = 0;
		this.dashing = false;
		// Six track points whose y offsets grow from 60 to 2421 along the map.
		this.trackPoints = new int[]{180, 60, 137, 379, 100, 859, 140, 1458, 102, 1938, 100, 2421};
		this.dashSpeed = 12;
		this.hitCooldown = 0;
		this.respawning = false;
		this.gameOver = false;
		this.playerKind = playerKind;
	}

	/**
	 * Loads the stage in steps, one per call, tracked in GameScreen.targetProgress. The first call
	 * moves it from 0 to 2, and the next loads the HUD sprites and moves it to 4. The third builds
	 * everything for the current scene, raising targetProgress to 8 on the way. Once
	 * targetProgress is at least 6, transitioning is set, and the update methods stop calling this
	 * method.
	 */
	private void initStage() {
		switch(GameScreen.targetProgress) {
		case 0:
			GameScreen.targetProgress = 2;
			return;
		case 2:
			Hud.loadSprites();
			GameScreen.targetProgress = 4;
			return;
		// Any other progress value runs the full setup for the scene. Scenes other than 22, 23 and
		// 26 change nothing here, so transitioning stays false and this runs again next frame.
		default:
			switch(GameScreen.sceneId) {
				case 22: {
					this.scrollSpeed = 4;

					try {
						Hud.mapSheet = new ImageBank("map01", 48, 20);
						Hud.mapSheet.closeStream();
						GameScreen.targetProgress = 4;
						Hud.enemySheet = new ImageBank("enemy", 280, 280);
						Hud.enemySheet.closeStream();
						GameScreen.targetProgress = 5;
					}
					catch(Exception e) {
					}

					this.layerA = new SpriteMap(1, 42, -1, 0);
					this.layerB = new SpriteMap(1, 42, -1, 0);

					// Scene 22 uses actor kind 5 placed at x 120, y 300, whatever playerKind is.
					this.player = new Actor2(5, 120, 300);

					this.player.setState(18);
					this.player.health = 10;
					// Hard mode gives no spare lives, so the first lost life ends the run.
					if(GameScreen.hardMode) {
						this.lives = 0;
					}
					else {
						this.lives = 2;
					}

					// The play area extends 31 pixels past each side of the 240-wide screen.
					// Spikes spawned as far out as x -30 or 270 therefore still count as inside.
					Hud.playArea = new CollisionRect(-31, 0, 302, 320);

					GameScreen.targetProgress = 6;

					// Twelve player shot slots, and two enemy slots, each with its own left and
					// right shot.
					this.playerShots = new CollisionRect[12];
					this.shotPrevY = new int[12];
					this.shotHit = new boolean[12];
					this.enemies = new Enemy[2];

					this.leftShots = new CollisionRect[2];
					this.rightShots = new CollisionRect[2];
					this.enemyTimers = new int[2];
					this.spawnedEnemies = new Enemy[20];

					this.spawnedEnemies[0] = new Enemy(13, 0, 0, 0);
					GameScreen.targetProgress = 7;

					Hud.viewport.setBounds(0, 0, 240, 320);

					// Every shot starts parked at y -30, the free marker, with a 13 by 20 box.
					for(int i = 0; i < this.playerShots.length; i++) {
						this.playerShots[i] = new CollisionRect(0, 0, 13, 20);
						this.playerShots[i].setPosition(0, -30);
					}

					for(int i = 0; i < 2; i++) {
						this.leftShots[i] = new CollisionRect(0, 0, 13, 20);
						this.rightShots[i] = new CollisionRect(0, 0, 13, 20);
						// Enemy shots park at y 350, the idle marker below the screen.
						this.leftShots[i].y = 350;
						this.rightShots[i].y = 350;
					}

					this.dropping = false;
					this.dropStartX = 0;
					this.dropStartY = -30;
					this.dropAngles = new int[4];
					this.dropActive = new boolean[4];
					this.dropY = new int[4];
					this.dropX = new int[4];
					// Spread-mode headings: 45, 75, 105 and 135.
					for(int i = 0; i < this.dropAngles.length; i++) {
						this.dropAngles[i] = 45 + i * 30;
						this.dropY[i] = -30;
						this.dropActive[i] = false;
					}

					this.pelletX = new int[3];
					this.pelletY = new int[3];
					this.pelletAlive = new int[3];
					this.pelletState = new int[3];
					this.pelletBounds = new CollisionRect[3];
					this.bossLeftBars = new CollisionRect[3];
					this.bossRightBars = new CollisionRect[3];
					for(int i = 0; i < this.bossLeftBars.length; i++) {
						this.bossLeftBars[i] = new CollisionRect(0, 350, 13, 20);
						this.bossRightBars[i] = new CollisionRect(0, 350, 13, 20);
					}

					this.dropBounds = new CollisionRect(0, -30, 18, 13);
					this.spikeBounds = new CollisionRect[5];
					for(int i = 0; i < this.spikeBounds.length; i++) {
						this.spikeBounds[i] = new CollisionRect(0, -30, 18, 13);
					}

					// The opening cutscene plays only outside hard mode; hard mode starts straight
					// in play.
					if(!GameScreen.hardMode) {
						this.startCutscene(1);
					}

					this.gameOver = false;
					this.stageClear = false;
					GameScreen.targetProgress = 8;
					break;
				}
				// Scene 23 in normal mode uses a map 5760 pixels tall, whose view y moves from
				// -5440 toward 0. Hard mode uses an endless pair of layers instead.
				case 23: {
					this.scrollSpeed = 6;

					try {
						Hud.mapSheet = new ImageBank("map24", 69, 69);
						Hud.mapSheet.closeStream();
						Hud.enemySheet = new ImageBank("enemy", 280, 280);
						Hud.enemySheet.closeStream();
					}
					catch(Exception e) {
					}

					GameScreen.targetProgress = 4;
					this.bossActive = false;
					if(!GameScreen.hardMode) {
						Hud.viewport.setBounds(0, -5440, 240, 5760);
						this.layerA = new SpriteMap(1, 46, 11, 0);
						this.layerB = new SpriteMap(1, 46, 11, 0);
						this.layerC = new SpriteMap(0, 47, -1, 0);
						// Layer A starts 2560 above the screen top, with layer B directly above
						// it.
						this.layerA.originY = -2560;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
						this.scrollCount = 0;
						this.lives = 2;
					}
					else {
						this.layerA = new SpriteMap(1, 46, 11, 0);
						this.layerB = new SpriteMap(1, 46, 11, 0);
						this.layerC = new SpriteMap(0, 47, -1, 0);
						// Hard mode places layer A so its bottom meets the screen bottom at 320,
						// and shows B above it.
						this.layerA.originY = 320 - this.layerA.height;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
						this.lives = 0;
						this.bombReady = true;
						this.layerBVisible = true;
					}

					GameScreen.targetProgress = 5;
					// 40 by 40 bomb, parked at y 350 until the first drop.
					this.bomb = new CollisionRect(0, 350, 40, 40);
					// Unlike the other scenes, scene 23 builds the player from playerKind. It
					// starts in state 33, the riding state that updateRamp keeps dashing at
					// dashSpeed 3.
					this.player = new Actor2(this.playerKind, 100, 300);
					this.player.setState(33);

					GameScreen.targetProgress = 6;
					this.dashing = true;

					GameScreen.targetProgress = 7;
					// Lane 2 places the player at x 100.
					this.playerLane = 2;
					this.trackBonus = 120;
					if(!GameScreen.hardMode) {
						this.startCutscene(1);
					}

					GameScreen.targetProgress = 8;
					Hud.startFade(false);
					break;
				}
				// Scene 26 uses a 3520-pixel map scrolled from y -3200 to 0 that ends at a boss
				// row. Hard mode uses an endless layer pair instead.
				case 26: {
					this.scrollSpeed = 5;

					try {
						Hud.mapSheet = new ImageBank("map24", 69, 69);
						Hud.mapSheet.closeStream();
						Hud.enemySheet = new ImageBank("enemy", 280, 280);
						Hud.enemySheet.closeStream();
					}
					catch(Exception e) {
					}

					GameScreen.targetProgress = 4;
					this.bossActive = false;
					Hud.viewport.setBounds(0, -3200, 240, 3520);
					if(!GameScreen.hardMode) {
						// Start at the bottom of the map: -3520 + 320 = -3200. Layer A is kept 640
						// below the view's y, here at -2560, with layer B stacked above.
						Hud.viewport.y = -Hud.viewport.h + 320;
						this.layerB = new SpriteMap(3, 17, -1, 1);
						this.layerA = new SpriteMap(3, 16, 5, 0);
						this.layerA.originY = Hud.viewport.y + 640;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
						this.scrollCount = 0;
						// The boss row is created up front. render draws it during the climb, and
						// updateBoss acts on it only once bossActive is set.
						this.initEnemies();
						this.lives = 2;
					}
					else {
						this.layerA = new SpriteMap(3, 16, 5, 0);
						this.layerB = new SpriteMap(3, 16, 5, 0);
						this.layerA.originY = 320 - this.layerA.height;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
						this.layerC = new SpriteMap(0, 18, -1, 0);
						this.lives = 0;
						this.bombReady = true;
						this.layerBVisible = true;
					}

					// Only updateShooter's state-27 auto-fire reads shotDelay.
					this.shotDelay = 10;
					GameScreen.targetProgress = 5;
					// Collision rectangles that mirror the layers; update moves them with the
					// layers each frame.
					this.layerABounds = new CollisionRect(this.layerA.originX, this.layerA.originY, this.layerA.width, this.layerA.height);
					this.layerBBounds = new CollisionRect(this.layerB.originX, this.layerB.originY, this.layerB.width, this.layerB.height);
					this.bomb = new CollisionRect(0, 350, 20, 20);
					// Scene 26 always uses actor kind 2, in lane 2 at x 100.
					this.player = new Actor2(2, 100, 300);
					this.playerLane = 2;
					this.player.setState(20);

					GameScreen.targetProgress = 6;
					// Five shot slots of 14 by 25, all free at y -30.
					this.playerShots = new CollisionRect[5];
					this.shotHit = new boolean[5];
					for(int i = 0; i < this.playerShots.length; i++) {
						this.playerShots[i] = new CollisionRect(0, 0, 14, 25);
						this.playerShots[i].setPosition(0, -30);
						this.shotHit[i] = false;
					}

					// Ten debris slots, each idle at y -30 with its burst already finished at
					// frame 4.
					this.debrisX = new int[10];
					this.debrisY = new int[10];
					this.debrisFrames = new int[10];
					for(int i = 0; i < this.debrisFrames.length; i++) {
						this.debrisFrames[i] = 4;
						this.debrisY[i] = -30;
					}

					this.cameraDelta = 0;
					GameScreen.targetProgress = 7;
					if(!GameScreen.hardMode) {
						this.startCutscene(1);
					}

					GameScreen.targetProgress = 8;
					break;
				}
				default:
					break;
			}

			// Setting transitioning once setup has passed step 6 hands control to the play logic
			// on the next frame.
			if(GameScreen.targetProgress >= 6) {
				GameScreen.transitioning = true;
			}
			return;
		}
	}

	/**
	 * Returns the map's tile value under a pixel point. The map is split into 8-pixel cells, and
	 * tileValues is read row by row with auxRows as the row stride. For x 100 and y 45 the cell is
	 * column 12, row 5, so a stride of 30 gives index 5 * 30 + 12 = 162. An index outside
	 * tileValues prints the coordinates before the read. Callers treat 3 as deadly, 5 as harmful
	 * and 6 as a track start.
	 */
	private static int blockAt(SpriteMap map, int x, int y) {
		int column = x / 8;
		int row = y / 8;

		if(row * map.auxRows + column >= map.tileValues.length || row * map.auxRows + column < 0) {
			System.out.println(new StringBuffer().append("x:").append(x).append(" y:").append(y).toString());
		}

		return map.tileValues[row * map.auxRows + column];
	}

	/**
	 * Moves each live shot up 8 pixels, or 20 while the player dashes forward (state 31, phase 1).
	 * The extra 12 matches dashSpeed, at which the map then runs backwards.
	 */
	private void movePlayerShots() {
		for (int i = 0; i < this.playerShots.length; i++) {
			if (this.playerShots[i].y > -30) {
				if (player.state == 31 && dashState == 1) {
					this.playerShots[i].y = this.playerShots[i].y - 8 - 12;
				} else {
					this.playerShots[i].y = this.playerShots[i].y - 8;
				}
			}
		}
	}

	/**
	 * Draws and moves the scene-26 shots and debris, then draws the bomb in scene 23 or 26. Debris
	 * moves here, not in the update methods. It slides down with the scroll while the map moves,
	 * climbs 12 pixels a frame during a forward dash, and frees its slot past y 330.
	 */
	private void drawEffects() {
		if(GameScreen.sceneId == 26) {
			for(int i = 0; i < this.playerShots.length; i++) {
				if(this.playerShots[i].y > -30) {
					switch(GameScreen.sceneId) {
						case 26:
							GameCanvas.graphics.drawImage(Hud.actorSheet.getRaw(83), this.playerShots[i].x, this.playerShots[i].y, 20);
							break;
						default:
							break;
					}
				}
			}

			for(int i = 0; i < this.debrisFrames.length; i++) {
				if(this.debrisY[i] > -30) {
					// While dashing outside phase 1 the map holds still, so the debris stays put
					// too.
					if(this.player.state != 31) {
						if(!GameScreen.hardMode) {
							if(!this.bossActive) {
								if(!this.gameOver && !this.stageClear && !this.respawning) {
									this.debrisY[i] += this.scrollSpeed;
								}
							}
							else if(Hud.viewport.y < 0) {
								// During the boss the view still scrolls until its y reaches 0,
								// and debris follows only until then.
								this.debrisY[i] += this.scrollSpeed;
							}
						}
						else if(!this.bossActive && !this.gameOver && !this.stageClear && !this.respawning) {
							this.debrisY[i] += this.scrollSpeed;
						}
					}
					else if(this.dashState == 1) {
						this.debrisY[i] -= 12;
					}

					// A settled piece draws its base frame, with the extra argument 4 when
					// GameCanvas.randomInt(1, 8) returns 1, and then flag 22 on top.
					if(this.debrisFrames[i] >= 4) {
						if(GameCanvas.randomInt(1, 8) == 1) {
							SlotTable.slots[SlotTable.acquireSlot(3)].drawByFlag(true, this.debrisX[i], this.debrisY[i], -1, 4);
						}
						else {
							SlotTable.slots[SlotTable.acquireSlot(3)].drawByFlagValue(true, this.debrisX[i], this.debrisY[i], -1);
						}

						SlotTable.slots[SlotTable.acquireSlot(3)].drawByFlagValue(true, this.debrisX[i], this.debrisY[i], 22);
					}
					else {
						// Burst frames 0 to 3 draw flags 21, 21, 22 and 22 (21 + frames / 2)
						// before the piece settles.
						SlotTable.slots[SlotTable.acquireSlot(3)].drawByFlagValue(true, this.debrisX[i], this.debrisY[i], -1);
						SlotTable.slots[SlotTable.acquireSlot(3)].drawByFlagValue(true, this.debrisX[i], this.debrisY[i], 21 + this.debrisFrames[i] / 2);
						++this.debrisFrames[i];
					}

					if(this.debrisY[i] > 330) {
						this.debrisY[i] = -30;
					}
				}
			}
		}

		// The bomb draws only while Hud.inRange(0, 320, bomb.y) holds.
		if(this.bomb != null && Hud.inRange(0, 320, this.bomb.y)) {
			switch(GameScreen.sceneId) {
				case 23: {
					switch(this.bombLane) {
						case 1:
						case 2:
						case 3: {
							// Scene-23 bombs use slot 19 + bombLane - 1 and cycle flags 21 to 24
							// with frameCounter % 4. They are drawn at the center of the 40-pixel
							// box, 20 in from its corner, and the return ends the method.
							SlotTable.slots[SlotTable.acquireSlot(19 + this.bombLane - 1)].drawByFlagValue(true, this.bomb.x + 20, this.bomb.y + 20, 21 + this.frameCounter % 4);
							return;
						}
						case 4: {
							// Lane 4 draws a base frame under a three-frame cycle of flags 21 to
							// 23.
							SlotTable.slots[SlotTable.acquireSlot(19 + this.bombLane - 1)].drawByFlagValue(true, this.bomb.x + 20, this.bomb.y + 20, -1);
							SlotTable.slots[SlotTable.acquireSlot(19 + this.bombLane - 1)].drawByFlagValue(true, this.bomb.x + 20, this.bomb.y + 20, 21 + this.frameCounter % 3);
							break;
						}
						default:
							break;
					}
					break;
				}
				case 26: {
					// Anchor 20 is the MIDP TOP | LEFT, so the scene-26 bomb image sits on the box
					// corner.
					GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(270), this.bomb.x, this.bomb.y, 20);
					return;
				}
				default:
					break;
			}
		}
	}

	/**
	 * Starts a cutscene by setting inCutscene. This pauses play in the update methods and lets render
	 * drive the scene.
	 */
	private void startCutscene(int cutsceneId) {
		this.cutsceneId = cutsceneId;
		this.inCutscene = true;

		// Scene 26 needs nothing here; render builds its cutscene at step 0.
		switch(GameScreen.sceneId) {
			case 22: {
				switch(this.cutsceneId) {
					case 1: {
						this.cutsceneStep = 0;
						Hud.startFade(false);
						// Slot ids for the six characters. render draws slots 1 to 5 in a row and
						// animates slot 0 on its own.
						this.cutsceneSlots = new int[6];
						this.cutsceneSlots[0] = 60;
						this.cutsceneSlots[5] = 57;
						this.cutsceneSlots[2] = 82;
						this.cutsceneSlots[3] = 162;
						this.cutsceneSlots[4] = 183;
						this.cutsceneSlots[1] = 205;
						return;
					}
					default:
						return;
				}
			}
			case 23: {
				switch(this.cutsceneId) {
					case 1: {
						this.cutsceneStep = 0;
						Hud.startFade(false);
						// The opening hides the player, and cutscene 2 shows it again for the
						// ending.
						this.playerShown = false;
						return;
					}
					case 2: {
						this.playerShown = true;
						break;
					}
					default:
						break;
				}
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Builds the scene-26 boss row. It has four type-19 bomb throwers at y 108 near the lane
	 * centers (x 61, 100, 141 and 181) and one type-20 laser enemy at x 120, y 70. Each call
	 * replaces the whole array, so every enemy starts fresh.
	 */
	private void initEnemies() {
		this.enemies = new Enemy[5];
		this.enemies[0] = new Enemy(19, 61, 108, 0);
		this.enemies[1] = new Enemy(19, 100, 108, 0);
		this.enemies[2] = new Enemy(19, 141, 108, 0);
		this.enemies[3] = new Enemy(19, 181, 108, 0);
		this.enemies[4] = new Enemy(20, 120, 70, 0);
	}

	/**
	 * Runs the scene-26 bomb and boss logic, called from update. With bossActive it moves the bomb
	 * a type-19 enemy threw, steps each boss enemy's attack and watches for the laser enemy's
	 * death. Otherwise it drops bombs from the top at random lanes. A bomb touching
	 * player.screenBody is parked at 350 and costs one health, with an effect 40 pixels above the
	 * player.
	 */
	private void updateBoss() {
		if(this.bossActive) {
			if(this.enemies == null) {
				System.out.println("enemy null");
				return;
			}

			// The bomb falls 8 + bombAccel pixels a frame. While the view still scrolls (y below
			// 0) it also gains scrollSpeed, moving with the map.
			if(Hud.inRange(0, 350, this.bomb.y) && !this.gameOver && !this.stageClear && !this.respawning) {
				if(Hud.viewport.y >= 0) {
					this.bomb.y += 8 + this.bombAccel;
				}
				else {
					this.bomb.y += 8 + this.bombAccel + this.scrollSpeed;
				}

				if(CollisionRect.intersects(this.player.screenBody, this.bomb)) {
					this.bomb.y = 350;
					--this.player.health;
					Hud.spawnEffect(this.player.screenX, this.player.screenY - 40);
				}
			}

			// A bomb past 340 has left the screen, so another may drop.
			if(this.bomb.y > 340) {
				this.bombReady = true;
			}

			// Cleared each frame; the laser branch below sets it again only while the laser fires.
			this.laserOn = false;
			for(int i = 0; i < this.enemies.length; i++) {
				if(this.enemies[i] != null) {
					// The screen position is refreshed before the checks, and again after tick
					// moves the enemy.
					this.enemies[i].updateScreen();
					// health counts the hits an enemy can take. When it reaches 0 the enemy
					// enters state 14, once.
					if(this.enemies[i].health <= 0 && this.enemies[i].state != 14) {
						this.enemies[i].setState(14);
					}

					switch(this.enemies[i].type) {
						case 19: {
							switch(this.enemies[i].state) {
								case 1: {
									// Drops only when the view has reached y 0, no bomb is in
									// flight, more than 20 frames have passed since the last drop,
									// and Hud.rollOneIn(4) holds.
									if(Hud.viewport.y >= 0 && this.bombReady && Hud.rollOneIn(4) && this.bombTimer > 20) {
										this.bombReady = false;
										this.enemies[i].setState(3);
										// The bomb starts 20 pixels below the thrower and 10 left
										// of it, shifted by the view's x.
										this.bomb.y = this.enemies[i].posY + 20;
										this.bomb.x = this.enemies[i].posX - 10 + Hud.viewport.x;
										this.bombTimer = 0;
									}
									break;
								}
								case 14: {
									if(this.enemies[i].stateTimer > 6) {
									}
									break;
								}
								default:
									break;
							}
							break;
						}
						case 20: {
							switch(this.enemies[i].state) {
								case 1: {
									// Sweeps 6 pixels a frame between x 53 and 191, turning at
									// each end. Heading left from x 120, it reaches 53 after 12
									// frames.
									if(this.sweepRight) {
										this.enemies[i].posX += 6;
									}
									else {
										this.enemies[i].posX -= 6;
									}

									if(this.enemies[i].posX >= 191) {
										this.sweepRight = false;
										this.enemies[i].posX = 191;
									}

									if(this.enemies[i].posX <= 53) {
										this.enemies[i].posX = 53;
										this.sweepRight = true;
									}

									// After more than 30 frames of sweeping it stops to fire
									// (state 3).
									if(this.enemies[i].stateTimer > 30) {
										this.enemies[i].setState(3);
									}
									break;
								}
								case 3: {
									// the laser aims at the player's lane and only hurts if the player is still there when it fires
									if(Hud.viewport.y >= 0) {
										if(this.enemies[i].stateTimer == 1) {
											// On the first frame of the attack, the aim from the
											// enemy to the player is taken and frozen. The beam
											// starts 5 left of the enemy and 25 above it.
											this.laserAngle = MathUtil.angleOf(-this.enemies[i].posX + this.player.posX, -this.enemies[i].posY + this.player.posY);
											this.laserX = this.enemies[i].posX - 5 + Hud.viewport.x;
											this.laserY = this.enemies[i].posY - 25;
											this.laserLane = this.playerLane;
										}

										if(this.enemies[i].stateTimer > 8) {
											this.laserOn = true;
											// The beam grows 80 pixels a frame after frame 8: 80
											// at frame 9, 160 at 10 and 240 at 11.
											this.laserLength = (this.enemies[i].stateTimer - 8) * 80;
										}

										// The single damage check happens at frame 11.
										if(this.enemies[i].stateTimer == 11 && this.laserLane == this.playerLane) {
											--this.player.health;
											this.player.flashing = true;
										}
									}
									break;
								}
								case 14: {
									if(this.enemies[i].stateTimer > 6) {
										// The laser enemy dead for more than 6 frames clears the
										// stage.
										this.stageClear = true;
										this.frameCounter = 0;
										// savedCount records progress as sceneId - 20 + 1, so
										// clearing scene 26 stores 7. It only ever rises, and not
										// once it has reached 10.
										if(GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
											GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
											GameScreen.saveCounts();
										}
									}
									break;
								}
								default:
									break;
							}
							break;
						}
						default:
							break;
					}

					if(this.enemies[i] != null) {
						this.enemies[i].tick();
						this.enemies[i].updateScreen();
					}
				}
			}

			// Counts frames for the more-than-20 spacing between throws.
			++this.bombTimer;
			return;
		}

		// Outside the boss the bomb falls 8 + bombAccel + scrollSpeed, and a forward dash
		// subtracts dashSpeed. In scene 26 (scroll 5, accel 0) that is 13 a frame, or 1 while
		// dashing.
		if(Hud.inRange(-20, 350, this.bomb.y) && !this.gameOver && !this.stageClear && !this.respawning) {
			if(this.dashState == 1) {
				this.bomb.y += 8 + this.bombAccel + this.scrollSpeed - this.dashSpeed;
			}
			else {
				this.bomb.y += 8 + this.bombAccel + this.scrollSpeed;
			}

			if(CollisionRect.intersects(this.player.screenBody, this.bomb)) {
				this.bomb.y = 350;
				--this.player.health;
				Hud.spawnEffect(this.player.screenX, this.player.screenY - 40);
			}
		}

		if(this.bomb.y > 340) {
			this.bombReady = true;
		}

		// Scene 26 waits more than 50 frames between drops. For a roll r, x = r * 40 + 10 puts the
		// 20-wide bomb's left edge 10 left of the lane center r * 40 + 20.
		if(GameScreen.sceneId == 26 && this.bombReady && this.bombTimer > 50) {
			this.bombTimer = 0;
			this.bombReady = false;
			this.bombLane = GameCanvas.randomInt(1, 4);
			this.bomb.y = -19;
			this.bomb.x = GameCanvas.randomInt(1, 4) * 40 + 20 - 10 + Hud.viewport.x;
		}

		// Scene 23 drops again as soon as the previous bomb is gone, with the same placement.
		if(GameScreen.sceneId == 23 && this.bombReady) {
			this.bombTimer = 0;
			this.bombReady = false;
			this.bombLane = GameCanvas.randomInt(1, 4);
			this.bomb.y = -19;
			this.bomb.x = GameCanvas.randomInt(1, 4) * 40 + 20 - 10 + Hud.viewport.x;
		}

		++this.bombTimer;
	}

	/**
	 * Draws the enemy slots and the special enemy. Scene 26 refreshes screen positions first,
	 * since its view scrolls under the enemies.
	 */
	private void drawEnemies() {
		if(this.enemies == null) {
			return;
		}

		for(int i = 0; i < this.enemies.length; i++) {
			if(this.enemies[i] != null) {
				if(GameScreen.sceneId == 26) {
					this.enemies[i].updateScreen();
				}

				this.enemies[i].drawSimple();
			}
		}

		if(this.specialEnemy != null) {
			this.specialEnemy.drawSimple();
		}
	}

	/**
	 * Draws a beam four pixels wide as four one-pixel lines from x to x + 3, all with the same
	 * angle and length. The two outer lines share one color and the two inner lines each have
	 * their own. Each line ends at cosScaled and sinScaled of (angle, length) from its start, and
	 * nothing is drawn unless active.
	 */
	private static void drawLaser(Graphics g, int x, int y, int length, int angle, boolean active) {
		if(!active) {
			return;
		}

		g.setColor(16736256);
		g.drawLine(x, y, x + MathUtil.cosScaled(angle, length), y + MathUtil.sinScaled(angle, length));
		g.setColor(16777215);
		g.drawLine(x + 1, y, x + 1 + MathUtil.cosScaled(angle, length), y + MathUtil.sinScaled(angle, length));
		g.setColor(16771849);
		g.drawLine(x + 2, y, x + 2 + MathUtil.cosScaled(angle, length), y + MathUtil.sinScaled(angle, length));
		g.setColor(16736256);
		g.drawLine(x + 3, y, x + 3 + MathUtil.cosScaled(angle, length), y + MathUtil.sinScaled(angle, length));
	}

	/**
	 * Handles a spent health bar. With a life left it refills health to 10 and starts the respawn
	 * pause at frameCounter 0. Without one it sets gameOver, except in scene 26 outside hard mode,
	 * where it returns without setting it. Starting with 2 lives, the third loss brings lives to
	 * -1.
	 */
	private void checkLives() {
		if(this.player.health > 0) {
			return;
		}

		if(this.player.health <= 0) {
			--this.lives;
		}

		if(this.lives >= 0) {
			this.player.health = 10;
			this.respawning = true;
			this.frameCounter = 0;
			return;
		}

		switch(GameScreen.sceneId) {
			case 26:
				if(GameScreen.hardMode) {
					break;
				}
				return;
			default:
				break;
		}

		this.gameOver = true;
		this.frameCounter = 0;
	}

	/**
	 * Knocks the player into state 34 when a debris piece lies less than 20 pixels above the
	 * player's screen y and within 12 pixels sideways. It is skipped during the boss, and the
	 * first match wins. Debris parked at -30 never matches a player on screen.
	 */
	private void checkDebrisCollision() {
		if(this.bossActive) {
			return;
		}

		if(this.player == null) {
			return;
		}

		for(int i = 0; i < this.debrisY.length; i++) {
			if(this.player.screenY - this.debrisY[i] < 20 && this.player.state != 34 && this.player.screenY > this.debrisY[i] && Math.abs(this.debrisX[i] - this.player.screenX) < 12) {
				this.player.setState(34);
				return;
			}
		}
	}

	/**
	 * Per-frame logic of the scene-26 lane stage, in this order. Shots are tested against boss
	 * enemies and the bomb, then updateBoss moves the bomb and input sets the lane and firing. The
	 * player and shots move next, then come debris and block contacts, the scroll, the boss
	 * trigger, checkLives and the hard-mode meter. Each early return below leaves the rest of the
	 * frame undone.
	 */
	protected final void update() {
		// The pause menu is refused while a cutscene runs.
		if(this.inCutscene) {
			GameScreen.pauseAllowed = false;
		}
		else {
			GameScreen.pauseAllowed = true;
		}

		// Until setup finishes, each frame only advances initStage.
		if(!GameScreen.transitioning) {
			this.initStage();
			return;
		}

		// The layers follow the view's x even before play starts.
		this.layerA.originX = Hud.viewport.x;
		this.layerB.originX = Hud.viewport.x;
		// Nothing else advances until GameScreen.progress reaches 60.
		if(GameScreen.progress < 60) {
			return;
		}

		if(GameScreen.pauseMenuOpen) {
			return;
		}

		// During a cutscene only frameCounter moves; render reads it to time the script.
		if(this.inCutscene) {
			++this.frameCounter;
			return;
		}

		if(!this.gameOver && !this.stageClear) {
			// Respawn pause: the stage resets at frame 11 and play resumes at frame 34.
			if(this.respawning) {
				if(this.frameCounter == 11) {
					this.resetStage();
				}

				if(this.frameCounter == 34) {
					this.respawning = false;
				}

				++this.frameCounter;
				return;
			}

			for(int i = 0; i < this.playerShots.length; i++) {
				if(this.playerShots[i].y > -30) {
					// Shots can hit enemies only in the boss phase, and a dead enemy in state 14
					// is never hit.
					if(this.enemies != null && this.bossActive) {
						for(int n = 0; n < this.enemies.length; n++) {
							if(this.enemies[n] != null) {
								this.enemies[n].updateScreen();
								if(this.enemies[n].state == 14) {
									if(n == 0) {
										System.out.println(new StringBuffer().append(n).append("  T ").append(this.enemies[n].stateTimer).toString());
									}

									if(this.enemies[n].type == 20 && this.enemies[n].stateTimer > 10) {
										this.gameOver = true;
									}
								}
								else if(CollisionRect.intersects(this.enemies[n].hitBox, this.playerShots[i])) {
									// One hit per shot: the enemy loses one health, the shot is
									// parked and the search stops.
									--this.enemies[n].health;
									Hud.spawnEffect(this.enemies[n].screenX, this.enemies[n].screenY);
									this.playerShots[i].y = -30;
									break;
								}
							}
						}
					}

					if(Hud.inRange(0, 340, this.bomb.y)) {
						// rewind one frame of movement, then step shot and bomb pixel by pixel so fast objects cannot pass through each other
						this.playerShots[i].y += 8;
						this.bomb.y -= 8;
						// Example: a shot at y 100 and a bomb at y 90 are set to 108 and 82. The
						// eight steps then bring them back to 100 and 90, testing each pair of
						// positions in between.
						for(int step = 0; step < 8; step++) {
							--this.playerShots[i].y;
							++this.bomb.y;
							if(CollisionRect.intersects(this.playerShots[i], this.bomb)) {
								// A shot that meets the bomb leaves debris in the next debrisX
								// slot, which drawEffects moves and checkDebrisCollision tests.
								// debrisIndex wraps to 0 before it reaches the last slot.
								this.debrisX[this.debrisIndex++] = this.bomb.x + 10;
								this.debrisY[this.debrisIndex - 1] = this.bomb.y + 10;
								this.debrisFrames[this.debrisIndex - 1] = 0;
								this.bomb.y = 350;
								this.playerShots[i].y = -30;
								this.bombReady = true;
								if(this.debrisIndex >= this.debrisX.length - 1) {
									this.debrisIndex = 0;
								}
								break;
							}
						}
					}
				}
			}

			// Runs after the shot tests, which may already have parked the bomb at 350 and freed
			// bombReady.
			this.updateBoss();
			// One key per frame from GameCanvas.keyCode. 53 (the '5' key) or -5 fires through
			// state 22; 54 ('6') or -4 moves one lane right, and 52 ('4') or -3 one lane left.
			// Lane changes are refused during a dash (state 31).
			switch(GameCanvas.keyCode) {
				case -5:
				case 53:
					if(this.player.state != 22) {
						this.player.setState(22);
					}
					break;
				case -4:
				case 54:
					if(this.player.state != 31) {
						++this.playerLane;
					}
					break;
				case -3:
				case 52:
					if(this.player.state != 31) {
						--this.playerLane;
					}
					break;
				default:
					break;
			}

			// Clamp to lanes 1 to 4, then place the player: lane 3 gives posX 140, and screenX
			// adds the view's x.
			this.playerLane = Hud.clamp(1, 4, this.playerLane);
			this.player.posX = this.playerLane * 40 + 20;
			this.player.screenX = Hud.viewport.x + this.player.posX;
			switch(this.player.state) {
				case 22: {
					// A shot is spawned only on tick 1 of state 22, into the first free slot, 50
					// pixels above the player. With every slot busy the press fires nothing.
					if(this.player.tick == 1) {
						for(int i = 0; i < this.playerShots.length; i++) {
							if(this.playerShots[i].y <= -30) {
								this.playerShots[i].y = this.player.posY - 50;
								this.playerShots[i].x = this.player.screenX;
								this.shotHit[i] = false;
								break;
							}
						}
					}
					break;
				}
				default:
					break;
			}

			this.player.update();
			this.player.updateHitbox();
			// Shots move after firing, so a new shot also moves on its first frame.
			this.movePlayerShots();
			this.checkDebrisCollision();
			// Block contacts run only before the boss. checkBlockCollisions also does the cooldown
			// bookkeeping, so hitCooldown stays frozen during the boss.
			if(!this.bossActive) {
				this.checkBlockCollisions();
			}

			// Hard mode has no map end: layers A and B leapfrog, each re-stacked against the other
			// when a gap would open.
			if(GameScreen.hardMode) {
				if(this.dashing) {
					switch(this.dashState) {
						// Phase 0 waits 10 frames, then the map starts running backwards.
						case 0: {
							if(this.dashTimer >= 10) {
								this.dashState = 1;
							}
							break;
						}
						case 1: {
							// While dashing the map runs upward, so the layer whose bottom comes
							// onto the screen gets the other one stacked below it.
							if(this.layerAVisible && this.layerA.originY + this.layerA.height <= 320) {
								this.layerBVisible = true;
								this.layerB.originY = this.layerA.originY + this.layerA.height;
							}

							if(this.layerBVisible && this.layerB.originY + this.layerB.height <= 320) {
								this.layerAVisible = true;
								this.layerA.originY = this.layerB.originY + this.layerB.height;
							}
							break;
						}
						case 2: {
							// Landing: after 10 frames the dash ends and the player returns to
							// state 20. The layer holding the player drops 30 pixels, together
							// with its visible partner.
							if(this.dashTimer >= 10) {
								this.dashState = 0;
								this.player.setState(20);
								this.dashing = false;
								if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
									this.layerA.originY += 30;
									if(this.layerBVisible) {
										this.layerB.originY += 30;
									}
								}

								if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY)) {
									this.layerB.originY += 30;
									if(this.layerAVisible) {
										this.layerA.originY += 30;
									}
								}
							}
							break;
						}
						default:
							break;
					}

					++this.dashTimer;
				}
				else {
					this.dashTimer = 0;
				}

				// The normal scroll moves visible layers down by scrollSpeed. Once one layer's top
				// reaches y 0 with its partner hidden, the partner is stacked directly above; a
				// layer whose top passes 320 is hidden. With scroll 5, a layer at -3 reaches 2 and
				// its partner is placed at 2 - height.
				if(!this.dashing) {
					if(this.layerAVisible) {
						this.layerA.originY += this.scrollSpeed;
					}

					if(this.layerBVisible) {
						this.layerB.originY += this.scrollSpeed;
					}

					if(this.layerAVisible && this.layerA.originY >= 0 && !this.layerBVisible) {
						this.layerBVisible = true;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
					}

					if(this.layerBVisible && this.layerB.originY >= 0 && !this.layerAVisible) {
						this.layerAVisible = true;
						this.layerA.originY = this.layerB.originY - this.layerA.height;
					}

					if(this.layerA.originY > 320 && this.layerAVisible) {
						this.layerAVisible = false;
					}

					if(this.layerB.originY > 320 && this.layerBVisible) {
						this.layerBVisible = false;
					}
				}
				else if(this.dashState == 1) {
					// A forward dash mirrors this. Layers move up by dashSpeed, a partner is
					// stacked below once a layer's bottom reaches 320, and a layer wholly above
					// the screen is hidden.
					if(this.layerAVisible) {
						this.layerA.originY -= this.dashSpeed;
					}

					if(this.layerBVisible) {
						this.layerB.originY -= this.dashSpeed;
					}

					if(this.layerAVisible && this.layerA.originY + this.layerA.height <= 320 && !this.layerBVisible) {
						this.layerBVisible = true;
						this.layerB.originY = this.layerA.originY + this.layerA.height;
					}

					if(this.layerBVisible && this.layerB.originY + this.layerB.height <= 320 && !this.layerAVisible) {
						this.layerAVisible = true;
						this.layerA.originY = this.layerB.originY + this.layerB.height;
					}

					if(this.layerA.originY < -this.layerA.height) {
						this.layerAVisible = false;
					}

					if(this.layerB.originY < -this.layerB.height) {
						this.layerBVisible = false;
					}
				}

				// The layer holding the player pins its partner above it while its own top is
				// within 0 to 320, and below it otherwise, so the two never drift apart.
				if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY) && this.layerBVisible) {
					this.layerB.originY = Hud.inRange(0, 320, this.layerA.originY) ? this.layerA.originY - this.layerB.height : this.layerA.originY + this.layerA.height;
				}

				if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY) && this.layerAVisible) {
					this.layerA.originY = Hud.inRange(0, 320, this.layerB.originY) ? this.layerB.originY - this.layerA.height : this.layerB.originY + this.layerB.height;
				}
			}
			else {
				// Normal mode scrolls the view instead, and derives the layers from it.
				if(this.dashing) {
					switch(this.dashState) {
						case 0: {
							if(this.dashTimer >= 10) {
								this.dashState = 1;
								// Phase 0 ends by pulling the view 20 pixels back, and landing
								// pushes it 30 forward.
								Hud.viewport.y -= 20;
							}
							break;
						}
						case 2: {
							if(this.dashTimer >= 10) {
								this.dashState = 0;
								this.player.setState(20);
								this.dashing = false;
								Hud.viewport.y += 30;
							}
							break;
						}
						default:
							break;
					}

					++this.dashTimer;
				}
				else {
					this.dashTimer = 0;
				}

				// The view's y climbs by scrollSpeed toward 0, or falls by dashSpeed during a
				// forward dash.
				if(!this.dashing) {
					Hud.viewport.y += this.scrollSpeed;
				}
				else if(this.dashState == 1) {
					Hud.viewport.y -= this.dashSpeed;
				}

				// y 0 is the map's end, where the view stops.
				if(Hud.viewport.y >= 0) {
					Hud.viewport.y = 0;
				}

				// The map's start, -h + 320 (-3200 in scene 26), also bounds a dash; reaching it
				// ends the dash.
				if(Hud.viewport.y < -Hud.viewport.h + 320) {
					if(this.dashing) {
						this.dashing = false;
						this.dashState = 0;
						this.player.setState(20);
					}

					Hud.viewport.y = -Hud.viewport.h + 320;
				}

				// Layer A sits 640 below the view's y with B directly above it, and the bounds
				// rectangles follow them.
				this.layerA.originY = Hud.viewport.y + 640;
				this.layerB.originY = this.layerA.originY - this.layerB.height;
				this.layerABounds.setPosition(this.layerA.originX, this.layerA.originY);
				this.layerBBounds.setPosition(this.layerB.originX, this.layerB.originY);
			}

			// The boss phase starts once layer A's top reaches 320, that is when the view's y
			// reaches -320. From -3200 at 5 a frame with no dashes, that takes 576 frames.
			if(this.layerA.originY >= 320 && !this.bossActive && !GameScreen.hardMode) {
				this.bossActive = true;
			}

			++this.frameCounter;
			// Only values up to 1000 are used, so the counter wraps there.
			if(this.frameCounter > 1000) {
				this.frameCounter = 0;
			}

			this.checkLives();
			// Hard-mode meter: +6 a frame in states 12, 20, 22 and 34, +12 in state 32 and -12
			// while dashing forward, floored at 0. The score slot is sceneId - 21, so scene 26
			// writes slot 5. 300 frames at +6 give 1800, shown as 1800 / 50 = 36.
			if(GameScreen.hardMode && this.player != null) {
				switch(this.player.state) {
					case 12:
					case 20:
					case 22:
					case 34:
						this.scoreMeter += 6;
						break;
					case 31:
						if(this.dashState == 1) {
							this.scoreMeter -= 12;
						}
						break;
					case 32:
						this.scoreMeter += 12;
						break;
					default:
						break;
				}

				if(this.scoreMeter < 0) {
					this.scoreMeter = 0;
				}

				Hud.scores[GameScreen.sceneId - 21] = this.scoreMeter / 50;
			}
			return;
		}

		// After game over or a clear only frameCounter moves; render uses it to animate the result
		// banners.
		++this.frameCounter;
	}

	/**
	 * Per-frame logic of the scene-23 lane stage. It differs from update in several ways. The bomb
	 * keeps falling during cutscenes, is dropped again at once, and is tested over the 12 pixels
	 * it just fell. Player states 31, 32 and 33 drive the dash, block and track tests are done
	 * inline, and a scripted ending starts when the view nears y 0.
	 */
	protected final void updateRamp() {
		if(this.inCutscene) {
			GameScreen.pauseAllowed = false;
		}
		else {
			GameScreen.pauseAllowed = true;
		}

		if(!GameScreen.transitioning) {
			this.initStage();
			return;
		}

		this.layerA.originX = Hud.viewport.x;
		this.layerB.originX = Hud.viewport.x;
		if(GameScreen.progress < 60) {
			return;
		}

		if(GameScreen.pauseMenuOpen) {
			return;
		}

		if(!this.gameOver && !this.stageClear) {
			if(this.inCutscene) {
				// The bomb keeps falling through cutscenes, though no new one is dropped.
				if(Hud.inRange(-20, 350, this.bomb.y)) {
					this.bomb.y += 8 + this.bombAccel;
				}

				++this.frameCounter;
				return;
			}

			if(this.respawning) {
				if(this.frameCounter == 11) {
					this.resetStage();
				}

				if(this.frameCounter == 34) {
					this.respawning = false;
				}

				++this.frameCounter;
				return;
			}

			// Lane keys only; this stage has no fire key.
			switch(GameCanvas.keyCode) {
				case -4:
				case 54:
					if(this.player.state != 31) {
						++this.playerLane;
					}
					break;
				case -3:
				case 52:
					if(this.player.state != 31) {
						--this.playerLane;
					}
					break;
				default:
					break;
			}

			this.playerLane = Hud.clamp(1, 4, this.playerLane);
			this.player.posX = this.playerLane * 40 + 20;
			this.player.screenX = this.player.posX + Hud.viewport.x;
			// The player state sets the dash. 31 runs the three dash phases. 32 stops dashing,
			// with bombAccel 6, so bombs fall 12 + 6 = 18 a frame. 33 rides forward at dashSpeed 3
			// with bombAccel -3, so bombs fall 9 a frame.
			switch(this.player.state) {
				case 31: {
					if(this.dashing) {
						switch(this.dashState) {
							// Phase 0 waits 10 frames, then pulls both layers up 20 and sets the
							// speed to 12.
							case 0: {
								if(this.dashTimer >= 10) {
									this.dashState = 1;
									this.layerA.originY -= 20;
									this.layerB.originY -= 20;
									this.dashSpeed = 12;
								}

								this.bombAccel = 0;
								break;
							}
							case 1: {
								// During the fast dash, bombAccel -12 cancels the 12 in the bomb's
								// fall, so a bomb hangs where it is on screen.
								this.bombAccel = -12;
								this.dashSpeed = 12;
								break;
							}
							case 2: {
								// After 10 frames of landing, the player returns to state 32 and
								// the layers drop back 20.
								if(this.dashTimer >= 10) {
									this.dashState = 0;
									this.player.setState(32);
									this.dashing = false;
									this.layerA.originY += 20;
									this.layerB.originY += 20;
								}

								this.bombAccel = 0;
								break;
							}
							default:
								break;
						}

						++this.dashTimer;
						break;
					}

					this.dashTimer = 0;
					break;
				}
				case 32: {
					this.dashing = false;
					this.bombAccel = 6;
					break;
				}
				case 33: {
					this.dashing = true;
					this.dashSpeed = 3;
					this.bombAccel = -3;
					this.dashState = 1;
					break;
				}
				default:
					break;
			}

			// During the ending set piece the player is only moved and given its image, without
			// the state logic of update.
			if(!this.bossActive) {
				this.player.update();
			}
			else {
				this.player.move();
				this.player.selectImage();
			}

			this.player.updateHitbox();
			// The bomb falls 12 + bombAccel a frame here.
			if(Hud.inRange(-20, 350, this.bomb.y)) {
				this.bomb.y += 12 + this.bombAccel;
			}

			// A bomb below 340 or above -20 frees the next drop.
			if(this.bomb.y > 340 || this.bomb.y < -20) {
				this.bombReady = true;
			}

			// A new bomb starts at y -19 with its left edge at x r * 40 for a roll r, shifted by
			// the view's x.
			if(this.bombReady) {
				this.bombReady = false;
				this.bombLane = GameCanvas.randomInt(1, 4);
				this.bomb.y = -19;
				this.bomb.x = GameCanvas.randomInt(1, 4) * 40 + Hud.viewport.x;
			}

			// Tests the bomb at its current y and at each of the 11 positions above, the span a
			// 12-pixel fall crosses, so a fast bomb cannot skip over the player's body. A miss
			// restores y; a hit parks the bomb at 350 and costs one health.
			if(Hud.inRange(0, 350, this.bomb.y) && this.player.body != null) {
				this.player.updateHitbox();
				for(int i = 0; i < 12; i++) {
					int savedY = this.bomb.y;
					this.bomb.y -= i;
					if(CollisionRect.intersects(this.player.body, this.bomb)) {
						this.bomb.y = 350;
						--this.player.health;
						this.player.flashing = true;
					}
					else {
						this.bomb.y = savedY;
					}
				}
			}

			switch(GameScreen.sceneId) {
				case 23: {
					// The ending starts once the view's y passes -20 in normal mode. Cutscene 2
					// begins, the player goes to lane 2 in state 32, and bossEvent is made at that
					// lane's x, 100.
					if(!GameScreen.hardMode && Hud.viewport.y > -20 && !this.bossActive) {
						this.startCutscene(2);
						this.frameCounter = 0;
						this.bossActive = true;
						this.player.setState(32);
						this.playerLane = 2;
						this.bossEvent = new Enemy(21, this.playerLane * 40 + 20, Hud.viewport.h - 640 + 100, 0);
						this.bossEvent.setState(3);
					}

					// These lines still run on the trigger frame. From then on, the inCutscene
					// check returns early and render plays cutscene 2.
					if(this.bossEvent != null) {
						this.bossEvent.tick();
						this.bossEvent.updateScreen();
					}

					if(this.bossActive) {
						// The player rises 6 pixels a frame. On reaching bossEvent it is set 10
						// below it and put in state 33, the enemy goes to state 27, and an effect
						// plays.
						this.player.screenY -= 6;
						if(this.player.screenY <= this.bossEvent.screenY) {
							this.player.screenY = this.bossEvent.screenY + 10;
							this.player.setState(33);
							Hud.spawnEffect(this.bossEvent.screenX, this.bossEvent.screenY);
							this.bossEvent.setState(27);
						}
					}

					break;
				}
				default:
					break;
			}

			switch(GameScreen.sceneId) {
				case 23: {
					// While dashing forward in state 31, look for a track point within 19 pixels
					// of posY in the layer under the player. Finding one starts landing (phase 2)
					// and snaps the map and lane to that point.
					if(this.dashing) {
						if(this.dashState == 1) {
							if(this.player.state == 31) {
								if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
									for(int i = 0; i < this.trackPoints.length; i++) {
										if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerA.originY - this.player.posY) <= 19) {
											this.dashState = 2;
											// Snaps the layer so the matched track point sits 13
											// pixels above posY: its y becomes trackPoints[i] + originY
											// = posY - 13. Only odd indices are tested; the even
											// entry before each gives the lane.
											this.layerA.originY = this.player.posY - this.trackPoints[i] - 13;
											this.layerB.originY = this.layerA.originY - this.layerB.height;
											Hud.viewport.y = this.layerA.originY - this.layerB.height;
											// For example, the point at y 1458 has x 140, and 140
											// / 40 gives lane 3, placing the player at x 140.
											this.playerLane = this.trackPoints[i - 1] / 40;
											this.player.setState(31);
											this.player.posX = this.playerLane * 40 + 20;
											this.dashTimer = 0;
											break;
										}
									}
								}

								if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY)) {
									for(int i = 0; i < this.trackPoints.length; i++) {
										if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerB.originY - this.player.posY) <= 19) {
											this.dashState = 2;
											// The same snap for layer B; here layer A is stacked
											// below B, and the view takes B's origin.
											this.layerB.originY = this.player.posY - this.trackPoints[i] - 13;
											this.layerA.originY = this.layerB.originY + this.layerA.height;
											Hud.viewport.y = this.layerB.originY;
											this.playerLane = this.trackPoints[i - 1] / 40;
											this.player.setState(31);
											this.player.posX = this.playerLane * 40 + 20;
											this.dashTimer = 0;
											break;
										}
									}
								}
							}

							// In riding state 33 the block under the player acts. 3 sets health to
							// 0, 5 costs one health when hitCooldown allows, and 6 starts a dash
							// in state 31, phase 0.
							if(this.player.state == 33) {
								if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
									// blockOffset is the player's depth into layer A, and only
									// depths inside the layer are looked up.
									this.blockOffset = this.player.screenY - this.layerA.originY;
									if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
										// Prints the block value every frame it is read.
										System.out.println(new StringBuffer().append("blockValue:").append(blockAt(this.layerA, this.player.posX, this.blockOffset)).toString());
										switch(blockAt(this.layerA, this.player.posX, this.blockOffset)) {
											case 3:
												this.player.health = 0;
												break;
											case 5:
												if(this.hitCooldown == 0) {
													--this.player.health;
													this.hitCooldown = 1;
												}
												break;
											case 6:
												if(this.player.state != 31) {
													this.player.setState(31);
													this.dashState = 0;
													// A track block snaps the map to the first listed
													// point within 50 pixels, so each dash starts from a
													// fixed place. Normal mode moves the view with the
													// layers; hard mode moves only layer A.
													for(int i = 0; i < this.trackPoints.length; i++) {
														if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerA.originY - this.player.posY) < 50) {
															if(!GameScreen.hardMode) {
																this.layerA.originY = this.player.posY - this.trackPoints[i] - 13;
																this.layerB.originY = this.layerA.originY - this.layerB.height;
																Hud.viewport.y = this.layerA.originY - this.layerB.height;
															}
															else {
																this.layerA.originY = -this.trackPoints[i] + this.player.screenY - 13;
															}

															this.dashTimer = 0;
															break;
														}
													}

													this.dashing = true;
												}
												break;
											default:
												break;
										}
									}
								}

								if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY)) {
									this.blockOffset = this.player.screenY - this.layerB.originY;
									if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
										switch(blockAt(this.layerB, this.player.posX, this.blockOffset)) {
											case 3:
												this.player.health = 0;
												break;
											case 5:
												if(this.hitCooldown == 0) {
													--this.player.health;
													this.hitCooldown = 1;
												}
												break;
											case 6:
												if(this.player.state != 31) {
													this.player.setState(31);
													for(int i = 0; i < this.trackPoints.length; i++) {
														if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerB.originY - this.player.posY) < 50) {
															if(!GameScreen.hardMode) {
																this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 13;
																this.layerA.originY = this.layerB.originY + this.layerB.height;
																Hud.viewport.y = this.layerB.originY;
															}
															else {
																this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 13;
															}

															this.dashTimer = 0;
															break;
														}
													}

													this.dashing = true;
												}

												// Counted each time block 6 is read in layer B,
												// dashing or not.
												this.trackBonus += 15;
												break;
											default:
												break;
										}
									}
								}
							}
						}
						break;
					}

					// When not dashing, the same block effects are read from the layer under the
					// player. In hard mode this branch snaps layer A so the point sits 8 pixels
					// above the player's screen y, not 13.
					if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
						this.blockOffset = this.player.screenY - this.layerA.originY;
						if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
							switch(blockAt(this.layerA, this.player.posX, this.blockOffset)) {
								case 3:
									this.player.health = 0;
									break;
								case 5:
									if(this.hitCooldown == 0) {
										--this.player.health;
										this.hitCooldown = 1;
									}
									break;
								case 6:
									if(this.player.state != 31) {
										this.player.setState(31);
										this.dashState = 0;
										for(int i = 0; i < this.trackPoints.length; i++) {
											if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerA.originY - this.player.posY) < 50) {
												if(!GameScreen.hardMode) {
													this.layerA.originY = this.player.posY - this.trackPoints[i] - 13;
													this.layerB.originY = this.layerA.originY - this.layerB.height;
													Hud.viewport.y = this.layerA.originY - this.layerB.height;
												}
												else {
													this.layerA.originY = -this.trackPoints[i] + this.player.screenY - 8;
												}

												this.dashTimer = 0;
												break;
											}
										}

										this.dashing = true;
									}
									break;
								default:
									break;
							}
						}
					}

					// During the boss, blockOffset is forced to 0, which fails the range test, so
					// layer B has no effect then.
					if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY)) {
						if(!this.bossActive) {
							this.blockOffset = this.player.screenY - this.layerB.originY;
						}
						else {
							this.blockOffset = 0;
						}

						if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
							this.dashState = 0;
							switch(blockAt(this.layerB, this.player.posX, this.blockOffset)) {
								case 3:
									this.player.health = 0;
									break;
								case 5:
									if(this.hitCooldown == 0) {
										--this.player.health;
										this.hitCooldown = 1;
									}
									break;
								case 6:
									if(this.player.state != 31) {
										this.player.setState(31);
										for(int i = 0; i < this.trackPoints.length; i++) {
											if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerB.originY - this.player.posY) < 50) {
												if(!GameScreen.hardMode) {
													this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 13;
													this.layerA.originY = this.layerB.originY + this.layerB.height;
													Hud.viewport.y = this.layerB.originY;
												}
												else {
													this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 13;
												}

												this.dashTimer = 0;
												break;
											}
										}

										this.dashing = true;
									}

									this.trackBonus += 15;
									break;
								default:
									break;
							}
						}
					}

					break;
				}
				default:
					break;
			}

			if(this.hitCooldown > 1) {
				this.hitCooldown = 0;
			}

			if(this.hitCooldown == 1) {
				++this.hitCooldown;
			}

			// Hard-mode leapfrog as in update, except that phase 0 pulls the visible layers up 20,
			// and landing lifts them 30 and returns the player to riding state 33.
			if(GameScreen.hardMode) {
				if(this.dashing) {
					switch(this.dashState) {
						case 0: {
							if(this.dashTimer >= 10) {
								this.dashState = 1;
								if(this.layerAVisible) {
									this.layerA.originY -= 20;
								}

								if(this.layerBVisible) {
									this.layerB.originY -= 20;
								}
							}
							break;
						}
						case 1: {
							if(this.layerAVisible && this.layerA.originY + this.layerA.height <= 320) {
								this.layerBVisible = true;
								this.layerB.originY = this.layerA.originY + this.layerA.height;
							}

							if(this.layerBVisible && this.layerB.originY + this.layerB.height <= 320) {
								this.layerAVisible = true;
								this.layerA.originY = this.layerB.originY + this.layerB.height;
							}
							break;
						}
						case 2: {
							if(this.dashTimer >= 10) {
								this.dashState = 0;
								this.player.setState(33);
								this.dashing = false;
								if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
									this.layerA.originY -= 30;
									if(this.layerBVisible) {
										this.layerB.originY -= 30;
									}
								}

								if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY)) {
									this.layerB.originY -= 30;
									if(this.layerAVisible) {
										this.layerA.originY -= 30;
									}
								}
							}
							break;
						}
						default:
							break;
					}

					// The dash timer counts only in state 31.
					if(this.player.state == 31) {
						++this.dashTimer;
					}
				}
				else {
					this.dashTimer = 0;
				}

				if(!this.dashing) {
					if(this.layerAVisible) {
						this.layerA.originY += this.scrollSpeed;
					}

					if(this.layerBVisible) {
						this.layerB.originY += this.scrollSpeed;
					}

					if(this.layerAVisible && this.layerA.originY >= 0 && !this.layerBVisible) {
						this.layerBVisible = true;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
					}

					if(this.layerBVisible && this.layerB.originY >= 0 && !this.layerAVisible) {
						this.layerAVisible = true;
						this.layerA.originY = this.layerB.originY - this.layerA.height;
					}

					if(this.layerA.originY > 320 && this.layerAVisible) {
						this.layerAVisible = false;
					}

					if(this.layerB.originY > 320 && this.layerBVisible) {
						this.layerBVisible = false;
					}
				}
				else if(this.dashState == 1) {
					if(this.layerAVisible) {
						this.layerA.originY -= this.dashSpeed;
					}

					if(this.layerBVisible) {
						this.layerB.originY -= this.dashSpeed;
					}

					if(this.layerAVisible && this.layerA.originY + this.layerA.height <= 320 && !this.layerBVisible) {
						this.layerBVisible = true;
						this.layerB.originY = this.layerA.originY + this.layerA.height;
					}

					if(this.layerBVisible && this.layerB.originY + this.layerB.height <= 320 && !this.layerAVisible) {
						this.layerAVisible = true;
						this.layerA.originY = this.layerB.originY + this.layerB.height;
					}

					if(this.layerA.originY < -this.layerA.height) {
						this.layerAVisible = false;
					}

					if(this.layerB.originY < -this.layerB.height) {
						this.layerBVisible = false;
					}
				}

				if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY) && this.layerBVisible) {
					this.layerB.originY = Hud.inRange(0, 320, this.layerA.originY) ? this.layerA.originY - this.layerB.height : this.layerA.originY + this.layerA.height;
				}

				if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY) && this.layerAVisible) {
					this.layerA.originY = Hud.inRange(0, 320, this.layerB.originY) ? this.layerB.originY - this.layerA.height : this.layerB.originY + this.layerB.height;
				}
			}
			else {
				// Normal mode: phase 0 pulls the view back 20 and landing moves it 30 further
				// back. dashTimer is counted in the state-31 branch above.
				if(this.dashing) {
					switch(this.dashState) {
						case 0: {
							if(this.dashTimer >= 10) {
								this.dashState = 1;
								Hud.viewport.y -= 20;
							}
							break;
						}
						case 2: {
							if(this.dashTimer >= 10) {
								this.dashState = 0;
								this.player.setState(33);
								this.dashing = false;
								Hud.viewport.y -= 30;
							}
							break;
						}
						default:
							break;
					}
				}
				else {
					this.dashTimer = 0;
				}

				if(!this.dashing) {
					Hud.viewport.y += this.scrollSpeed;
				}
				else if(this.dashState == 1) {
					Hud.viewport.y -= this.dashSpeed;
				}

				// The view stops at y 0, but in normal mode the ending trigger above fires first,
				// once y passes -20.
				if(Hud.viewport.y > 0) {
					Hud.viewport.y = 0;
				}

				// Below -5440, the map's start (320 - 5760), the view is clamped there, and a dash
				// in state 31 ends in riding state 33.
				if(Hud.viewport.y < -5440) {
					Hud.viewport.y = 320 - Hud.viewport.h;
					if(this.player.state == 31) {
						this.player.setState(33);
						this.player.move();
					}
				}

				// Layer A's top sits one layer height below the view's y, with B directly above.
				this.layerA.originY = Hud.viewport.y + this.layerA.height;
				this.layerB.originY = this.layerA.originY - this.layerB.height;
			}

			++this.frameCounter;
			if(this.frameCounter > 1000) {
				this.frameCounter = 0;
			}

			this.checkLives();
			if(GameScreen.hardMode && this.player != null) {
				switch(this.player.state) {
					case 12:
					case 20:
					case 22:
					case 34:
						this.scoreMeter += 6;
						break;
					case 31:
						if(this.dashState == 1) {
							this.scoreMeter -= 12;
						}
						break;
					case 32:
						this.scoreMeter += 12;
						break;
					default:
						break;
				}

				if(this.scoreMeter < 0) {
					this.scoreMeter = 0;
				}

				// The same meter as update, shown at half the rate by dividing by 100; scene 23
				// writes slot 2.
				Hud.scores[GameScreen.sceneId - 21] = this.scoreMeter / 100;
			}
			return;
		}

		++this.frameCounter;
	}

	/**
	 * Per-frame logic of the scene-22 shooter. It runs the boss trigger, free movement, the spike
	 * chain, the dropper, enemy waves and the boss, then pellets, collisions, auto-fire, the
	 * scroll and the boss's death. Player shots are swept over the pixels they moved, so a fast
	 * shot cannot pass through an enemy between frames.
	 */
	protected final void updateShooter() {
		if(this.inCutscene) {
			GameScreen.pauseAllowed = false;
		}
		else {
			GameScreen.pauseAllowed = true;
		}

		if(!GameScreen.transitioning) {
			this.initStage();
			return;
		}

		if(GameScreen.progress < 60) {
			return;
		}

		if(GameScreen.pauseMenuOpen) {
			return;
		}

		// Unlike the other update methods, this one does not count frameCounter during a cutscene;
		// render's scene-22 script counts it instead.
		if(this.inCutscene) {
			return;
		}

		if(!this.gameOver && !this.stageClear) {
			if(this.respawning) {
				if(this.frameCounter == 11) {
					this.resetStage();
				}

				if(this.frameCounter == 34) {
					this.respawning = false;
				}

				++this.frameCounter;
				return;
			}

			if(!GameScreen.hardMode) {
				// the boss appears only once the field is clear of enemies, spikes and droppers
				bossSpawn:
				switch(GameScreen.sceneId) {
					case 22:
						// The boss phase starts after 120 seconds of play.
						if(Hud.elapsedSeconds >= 120 && !this.bossActive) {
							this.bossActive = true;
						}

						// Once the boss phase is on and no boss exists yet, any enemy in a slot,
						// the dropper or a chain spike delays its arrival.
						if(this.bossActive && this.specialEnemy == null) {
							for(int i = 0; i < this.enemies.length; i++) {
								if(this.enemies[i] != null) {
									break bossSpawn;
								}
							}

							if(!this.dropping) {
								for(int i = 0; i < this.spikeActive.length; i++) {
									if(this.spikeActive[i]) {
										break bossSpawn;
									}
								}

								// The boss enters at x 120, 80 above the screen, in descent state
								// 12. At 6 a frame it first reaches y 80 at 82 after 27 frames,
								// and lastBossY takes that value.
								this.specialEnemy = new Enemy(17, 120, -80, 0);
								this.specialEnemy.setState(12);
							}
						}
						break;
					default:
						break;
				}
			}

			switch(GameScreen.sceneId) {
				case 22: {
					// Reset each frame; moving up sets it to -4.
					this.cameraDelta = 0;
					// When heldKey reads 268435455, the held key is found by polling keys 4, 2, 8
					// and 6 in that order.
					if((Hud.moveKey = GameCanvas.heldKey) == 268435455) {
						if(GameScreen.isKeyPressed(52)) {
							Hud.moveKey = 52;
						}
						else if(GameScreen.isKeyPressed(50)) {
							Hud.moveKey = 50;
						}
						else if(GameScreen.isKeyPressed(56)) {
							Hud.moveKey = 56;
						}
						else if(GameScreen.isKeyPressed(54)) {
							Hud.moveKey = 54;
						}
					}

					// Right and left move 6 pixels and down moves 12. Up moves only 4, while the
					// shots get the -4 shift; code 116 also moves up.
					switch(Hud.moveKey) {
						case -4:
						case 54:
							this.player.posX += 6;
							break;
						case -3:
						case 52:
							this.player.posX -= 6;
							break;
						case -2:
						case 56:
							this.player.posY += 12;
							break;
						case -1:
						case 50:
						case 116:
							this.cameraDelta = -4;
							this.player.posY -= 4;
							break;
						default:
							break;
					}

					// The player stays within x 0 to 240 and y 0 to 320.
					this.player.posX = Hud.clamp(0, 240, this.player.posX);
					this.player.posY = Hud.clamp(0, 320, this.player.posY);
					// Keep every shot's pre-move y for the sweep further down.
					for(int i = 0; i < this.playerShots.length; i++) {
						this.shotPrevY[i] = this.playerShots[i].y;
					}

					if(!this.respawning) {
						this.activeSpikes = 0;
						// The chain leader moves 6 along spikeAngle. Each follower i sits i *
						// cosScaled(spikeAngle, 18) behind it in x and i * 20 above it, so the
						// chain is rebuilt from the leader every frame.
						this.spikeX[0] += MathUtil.cosScaled(this.spikeAngle, 6);
						this.spikeY[0] += MathUtil.sinScaled(this.spikeAngle, 6);
						for(int i = 1; i < this.spikeY.length; i++) {
							this.spikeX[i] = this.spikeX[0] - i * MathUtil.cosScaled(this.spikeAngle, 18);
							this.spikeY[i] = this.spikeY[0] - i * 20;
						}

						// When the middle spike crosses the center band x 114 to 126, every active
						// spike starts homing. Each is aimed once at a point 30 pixels above the
						// player.
						if(Hud.inRange(114, 126, this.spikeX[2]) && this.spikeActive[2] && !this.spikeHoming[2]) {
							for(int i = 0; i < this.spikeY.length; i++) {
								if(this.spikeActive[i]) {
									this.spikeHoming[i] = true;
									this.spikeHomingX[i] = this.spikeX[i];
									this.spikeHomingY[i] = this.spikeY[i];
									this.spikeHomingAngle[i] = MathUtil.angleOf(this.player.posX - this.spikeHomingX[i], this.player.posY - this.spikeY[i] - 30);
								}
							}
						}

						// Homing spikes fly straight at 9 pixels a frame along their frozen
						// heading.
						for(int i = 0; i < this.spikeY.length; i++) {
							if(this.spikeHoming[i]) {
								this.spikeHomingX[i] += MathUtil.cosScaled(this.spikeHomingAngle[i], 9);
								this.spikeHomingY[i] += MathUtil.sinScaled(this.spikeHomingAngle[i], 9);
								this.spikeBounds[i].setPosition(this.spikeHomingX[i] - 9, this.spikeHomingY[i] - 6);
							}
						}

						// While the leader is inside Hud.playArea the whole chain counts as 5.
						// Once it leaves, each follower counts on its own until it leaves too.
						if(!Hud.playArea.contains(this.spikeX[0], this.spikeY[0])) {
							this.spikeActive[0] = false;
						}

						if(this.spikeActive[0]) {
							this.activeSpikes = 5;
						}
						else {
							for(int i = 0; i < this.spikeY.length; i++) {
								if(this.spikeActive[i]) {
									if(!Hud.playArea.contains(this.spikeX[i], this.spikeY[i])) {
										this.spikeActive[i] = false;
									}
									else {
										++this.activeSpikes;
									}
								}
							}
						}

						// Homing spikes add to the count while inside Hud.playArea and stop homing
						// when they leave it.
						for(int i = 0; i < this.spikeY.length; i++) {
							if(this.spikeHoming[i]) {
								if(Hud.playArea.contains(this.spikeHomingX[i], this.spikeHomingY[i])) {
									this.spikeHoming[i] = true;
									++this.activeSpikes;
								}
								else {
									this.spikeHoming[i] = false;
								}
							}
						}

						// With no spikes out, a new chain waits more than dropInterval frames. In
						// the boss phase it is also held back until the boss exists and has
						// finished its descent (state 12).
						if(this.activeSpikes < 1) {
							++this.idleCounter;
							if(this.idleCounter > this.dropInterval && (!this.bossActive || this.specialEnemy != null && this.specialEnemy.state != 12)) {
								// Half the chains come from the left, at x -30 to 30 with headings
								// 30 to 60; the rest come from the right, at x 210 to 270 with
								// headings 120 to 150.
								if(Hud.rollOneIn(2)) {
									this.spikeAngle = GameCanvas.randomInt(30, 60);
									this.spikeX[0] = GameCanvas.randomInt(-30, 30);
									this.spikeY[0] = 0;
								}
								else {
									this.spikeAngle = GameCanvas.randomInt(120, 150);
									this.spikeX[0] = GameCanvas.randomInt(210, 270);
									this.spikeY[0] = 0;
								}

								this.spikeActive[0] = true;
								this.spikeHoming[0] = false;
								for(int i = 1; i < this.spikeY.length; i++) {
									this.spikeX[i] = this.spikeX[0] - i * MathUtil.cosScaled(this.spikeAngle, 18);
									this.spikeY[i] = this.spikeY[0] - i * 20;
									this.spikeActive[i] = true;
									this.spikeHoming[i] = false;
								}

								this.idleCounter = 0;
							}
						}
					}

					if(!this.respawning) {
						this.activeDrops = 0;
						switch(this.dropMode) {
							// Mode 1 moves each bullet along its own fixed heading at dropSpeed
							// 10, forming a fan.
							case 1: {
								for(int i = 0; i < this.dropActive.length; i++) {
									if(this.dropActive[i]) {
										this.dropX[i] += MathUtil.cosScaled(this.dropAngles[i], this.dropSpeed);
										this.dropY[i] += MathUtil.sinScaled(this.dropAngles[i], this.dropSpeed);
										if(!Hud.playArea.contains(this.dropX[i], this.dropY[i])) {
											this.dropActive[i] = false;
										}
										else {
											++this.activeDrops;
										}
									}
								}
								break;
							}
							// Mode 2 moves every bullet along the shared heading.
							case 2: {
								for(int i = 0; i < this.dropActive.length; i++) {
									if(this.dropActive[i]) {
										this.dropX[i] += MathUtil.cosScaled(this.dropAngle, this.dropSpeed);
										this.dropY[i] += MathUtil.sinScaled(this.dropAngle, this.dropSpeed);
										if(!Hud.playArea.contains(this.dropX[i], this.dropY[i])) {
											this.dropActive[i] = false;
										}
										else {
											++this.activeDrops;
										}
									}
								}
								break;
							}
							default:
								break;
						}

						if(this.dropping) {
							// The dropper descends 8 a frame until y passes 100 (from 0 it reaches
							// 104 after 13 frames). After that it fires a new wave whenever the
							// last one has gone.
							if(this.dropStartY <= 100) {
								this.dropStartY += 8;
							}
							else if(this.activeDrops < 1) {
								// Mode 1 starts all four bullets at the dropper. Mode 2 aims once
								// at a point 30 above the player and spaces the bullets 15 apart
								// along that line.
								switch(this.dropMode) {
									case 1: {
										for(int i = 0; i < this.dropActive.length; i++) {
											this.dropActive[i] = true;
											this.dropX[i] = this.dropStartX;
											this.dropY[i] = this.dropStartY;
										}
										break;
									}
									case 2: {
										for(int i = 0; i < this.dropActive.length; i++) {
											this.dropActive[i] = true;
											this.dropAngle = MathUtil.angleOf(this.player.posX - this.dropStartX, this.player.posY - this.dropStartY - 30);
											this.dropX[i] = this.dropStartX + MathUtil.cosScaled(this.dropAngle, 15) * i;
											this.dropY[i] = this.dropStartY + MathUtil.sinScaled(this.dropAngle, 15) * i;
										}
										break;
									}
									default:
										break;
								}
							}

							this.dropBounds.setPosition(this.dropStartX - 9, this.dropStartY - 6);
						}
						else if(this.activeDrops < 1) {
							// With no dropper and no bullets out, a dropper appears after more
							// than dropInterval frames, held back like the spike chains during the
							// boss. It appears at a random x from 30 to 210 with a random mode.
							++this.dropperWait;
							if(this.dropperWait > this.dropInterval) {
								if(!this.bossActive || this.specialEnemy != null && this.specialEnemy.state != 12) {
									this.dropMode = Hud.rollOneIn(2) ? 1 : 2;
									this.dropping = true;
									this.dropStartX = GameCanvas.randomInt(30, 210);
									this.dropStartY = 0;
									for(int i = 0; i < this.dropActive.length; i++) {
										this.dropActive[i] = false;
									}

									this.dropBounds.setPosition(this.dropStartX - 9, this.dropStartY - 6);
									this.dropperWait = 0;
									this.dropBounds.setPosition(this.dropStartX - 9, this.dropStartY - 6);
								}
							}
							else {
								this.dropBounds.setPosition(this.dropStartX - 9, this.dropStartY - 6);
							}
						}
						else {
							this.dropBounds.setPosition(this.dropStartX - 9, this.dropStartY - 6);
						}
					}

					// Gets shorter as seconds pass, through integer division. 0 to 29 seconds give
					// 40 frames, 30 to 59 give 30, 90 to 119 give 10 and 120 give 0; past 120
					// seconds the value goes negative.
					this.dropInterval = 40 - Hud.elapsedSeconds / 30 * 10;
					Hud.updateTimer();
					break;
				}
				default:
					break;
			}

			switch(GameScreen.sceneId) {
				case 22: {
					// Player shots travel 8 up, or 12 while the player moves up (cameraDelta -4).
					for(int i = 0; i < this.playerShots.length; i++) {
						if(this.playerShots[i].y > -30) {
							this.playerShots[i].y = this.playerShots[i].y - 8 + this.cameraDelta;
						}
					}

					// Enemy shots and boss bars fall 8 a frame until they reach the parked y of
					// 350.
					for(int i = 0; i < this.leftShots.length; i++) {
						if(this.leftShots[i].y < 350) {
							this.leftShots[i].y += 8;
						}
					}

					for(int i = 0; i < this.rightShots.length; i++) {
						if(this.rightShots[i].y < 350) {
							this.rightShots[i].y += 8;
						}
					}

					for(int i = 0; i < this.bossLeftBars.length; i++) {
						if(this.bossLeftBars[i].y < 350) {
							this.bossLeftBars[i].y += 8;
						}

						if(this.bossRightBars[i].y < 350) {
							this.bossRightBars[i].y += 8;
						}
					}

					if(!this.respawning && GameScreen.sceneId == 22) {
						if(this.specialEnemy != null) {
							switch(this.specialEnemy.state) {
								case 2: {
									// the boss swings along a half circle while it waits to fire again
									this.swayAngle += this.swayForward ? 3 : -3;
									// swayAngle bounces between 0 and 180 at 3 a frame. The boss's
									// x is 120 plus a cosine term of reach 100, and its y is 30
									// plus a sine term of reach lastBossY - 30.
									if(this.swayAngle >= 180) {
										this.swayAngle = 180;
										this.swayForward = false;
									}

									if(this.swayAngle <= 0) {
										this.swayAngle = 0;
										this.swayForward = true;
									}

									this.specialEnemy.posX = MathUtil.cosScaled(this.swayAngle, 100) + 120;
									this.specialEnemy.posY = MathUtil.sinScaled(this.swayAngle, this.lastBossY - 30) + 30;
									// Fires again once the last bar pair, index 2, has fallen to
									// 340 or beyond; the loop stops at the first pair still in
									// flight.
									for(int i = this.bossLeftBars.length - 1; i >= 0 && this.bossLeftBars[i].y >= 340 && this.bossRightBars[i].y >= 340; i--) {
										this.specialEnemy.setState(3);
									}
									break;
								}
								case 3: {
									// One bar every 3 frames: left bars 15 left of the boss at
									// frames 1, 7 and 13, right bars 3 right of it at frames 4, 10
									// and 16. After frame 19 the boss returns to swaying.
									if(this.specialEnemy.stateTimer == 1) {
										this.bossLeftBars[0].x = this.specialEnemy.posX - 15;
										this.bossLeftBars[0].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer == 4) {
										this.bossRightBars[0].x = this.specialEnemy.posX + 3;
										this.bossRightBars[0].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer == 7) {
										this.bossLeftBars[1].x = this.specialEnemy.posX - 15;
										this.bossLeftBars[1].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer == 10) {
										this.bossRightBars[1].x = this.specialEnemy.posX + 3;
										this.bossRightBars[1].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer == 13) {
										this.bossLeftBars[2].x = this.specialEnemy.posX - 15;
										this.bossLeftBars[2].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer == 16) {
										this.bossRightBars[2].x = this.specialEnemy.posX + 3;
										this.bossRightBars[2].y = this.specialEnemy.posY;
									}

									if(this.specialEnemy.stateTimer > 19) {
										this.specialEnemy.setState(2);
									}
									break;
								}
								// State 4, the hit reaction, lasts 10 frames before swaying
								// resumes.
								case 4: {
									if(this.specialEnemy.stateTimer >= 10) {
										this.specialEnemy.setState(2);
									}
									break;
								}
								case 12: {
									this.specialEnemy.posY += 6;
									if(this.specialEnemy.posY >= 80) {
										this.lastBossY = this.specialEnemy.posY;
										this.specialEnemy.setState(2);
									}
									break;
								}
								default:
									break;
							}

							this.specialEnemy.updateFrame();
							this.specialEnemy.updateOffsets();
							this.specialEnemy.updateScreen();
							this.specialEnemy.updateHitBox();
						}

						// For each enemy slot, an empty one may spawn a new enemy, then the
						// occupant's state runs.
						for(int i = 0; i < this.enemies.length; i++) {
							if(this.enemies[i] == null) {
								// During the boss no new enemies come, and while the boss still
								// descends the loop stops altogether.
								if(this.bossActive) {
									if(this.specialEnemy != null && this.specialEnemy.state == 12) {
										break;
									}
								}
								else {
									// Outside the boss, an empty slot spawns only when
									// GameCanvas.randomInt(1, 4) returns 4.
									if(GameCanvas.randomInt(1, 4) != 4) {
										continue;
									}

									// Type 13 can appear only from 10 seconds on; before that, every
									// spawn is type 14.
									if(Hud.elapsedSeconds >= 10) {
										this.enemies[i] = new Enemy(Hud.rollOneIn(5) ? 13 : 14, 100, -50, 0);
									}
									else {
										this.enemies[i] = new Enemy(14, 100, -50, 0);
									}

									this.enemyTimers[i] = 0;
									// The new enemy's x is drawn on the far side of any other
									// enemy, keeping 30 pixels away. Another enemy at x 150 gives
									// a range of 30 to 120; another at x 90 gives 120 to 210.
									for(int other = 0; other < this.enemies.length; other++) {
										if(this.enemies[other] != null && other != i) {
											if(this.enemies[other].posX > 120) {
												this.enemies[i].posX = GameCanvas.randomInt(30, this.enemies[other].posX - 30);
											}
											else {
												this.enemies[i].posX = GameCanvas.randomInt(this.enemies[other].posX + 30, 210);
											}
										}
									}

									// State 12 descends 6 a frame to y 80, then hovers in state 2.
									this.enemies[i].setState(12);
								}

								if(this.enemies[i] == null) {
									continue;
								}
							}

							switch(this.enemies[i].state) {
								case 2: {
									switch(this.enemies[i].type) {
										case 13: {
											// After more than 100 frames in the slot the enemy
											// leaves at 6 a frame. It moves right in state 25 if
											// its x is over 120, and left in state 24 otherwise.
											if(this.enemyTimers[i] > 100) {
												this.enemies[i].setState(this.enemies[i].posX > 120 ? 25 : 24);
												break;
											}

											// Type 13 follows the player's x at 3 pixels a frame.
											if(this.enemies[i].posX < this.player.posX) {
												this.enemies[i].posX += 3;
											}
											else {
												this.enemies[i].posX -= 3;
											}

											// It fires again only once both of its shots are
											// parked.
											if(this.leftShots[i].y >= 350 && this.rightShots[i].y >= 350) {
												this.enemies[i].setState(3);
											}
											break;
										}
										case 14: {
											if(this.enemyTimers[i] > 100) {
												this.enemies[i].setState(this.enemies[i].posX > 120 ? 25 : 24);
												break;
											}

											if(this.leftShots[i].y >= 350 && this.rightShots[i].y >= 350) {
												this.enemies[i].setState(3);
											}
											break;
										}
										case 17: {
											if(this.enemyTimers[i] > 100) {
												this.enemies[i].setState(this.enemies[i].posX > 120 ? 25 : 24);
												break;
											}

											if(this.leftShots[i].y >= 350 && this.rightShots[i].y >= 350) {
												this.enemies[i].setState(3);
											}
											break;
										}
										default:
											break;
									}
									break;
								}
								case 3: {
									switch(this.enemies[i].type) {
										case 13: {
											// Type 13 launches both shots together at frame 1, 12
											// pixels apart, and hovers again after frame 12. Type
											// 14 does the same but hovers again after frame 6.
											if(this.enemies[i].stateTimer > 12) {
												this.enemies[i].setState(2);
											}

											if(this.enemies[i].stateTimer == 1) {
												this.leftShots[i].x = this.enemies[i].posX - 12;
												this.rightShots[i].x = this.enemies[i].posX;
												this.leftShots[i].y = this.enemies[i].posY;
												this.rightShots[i].y = this.enemies[i].posY;
											}
											break;
										}
										case 14: {
											if(this.enemies[i].stateTimer > 6) {
												this.enemies[i].setState(2);
											}

											if(this.enemies[i].stateTimer == 1) {
												this.leftShots[i].x = this.enemies[i].posX - 12;
												this.rightShots[i].x = this.enemies[i].posX;
												this.leftShots[i].y = this.enemies[i].posY;
												this.rightShots[i].y = this.enemies[i].posY;
											}
											break;
										}
										// Type 17 staggers its two shots: left at frame 1, right
										// at frame 7.
										case 17: {
											if(this.enemies[i].stateTimer > 12) {
												this.enemies[i].setState(2);
											}

											if(this.enemies[i].stateTimer == 1) {
												this.leftShots[i].x = this.enemies[i].posX - 15;
												this.leftShots[i].y = this.enemies[i].posY;
											}

											if(this.enemies[i].stateTimer == 7) {
												this.rightShots[i].x = this.enemies[i].posX + 3;
												this.rightShots[i].y = this.enemies[i].posY;
											}
											break;
										}
										default:
											break;
									}
									break;
								}
								case 4: {
									// After 10 frames in the hit state, the enemy dies if its
									// health is spent; type 13 then drops a pellet into the
									// first free slot. Otherwise it resumes.
									if(this.enemies[i].stateTimer >= 10) {
										if(this.enemies[i].health <= 0) {
											if(this.enemies[i].type == 13) {
												int pelletStartX = this.enemies[i].posX - 22;
												int pelletStartY = this.enemies[i].posY - 14;
												for(int k = 0; k < this.pelletAlive.length; k++) {
													if(this.pelletAlive[k] <= 0) {
														this.pelletX[k] = pelletStartX;
														this.pelletY[k] = pelletStartY;
														this.pelletAlive[k] = 1;
														// The pellet starts 22 left of and 14 above the
														// enemy with a 14 by 14 box; with all three slots
														// busy none drops.
														this.pelletBounds[k] = new CollisionRect(this.pelletX[k], this.pelletY[k], 14, 14);
														break;
													}
												}
											}

											// Clearing the slot also ends this enemy's update for
											// the frame.
											this.enemies[i] = null;
											Hud.addScore();
											break;
										}

										this.enemies[i].setState(2);
									}
									break;
								}
								case 12: {
									this.enemies[i].posY += 6;
									if(this.enemies[i].posY >= 80) {
										this.enemies[i].setState(2);
									}
									break;
								}
								case 24: {
									this.enemies[i].posX -= 6;
									break;
								}
								case 25: {
									this.enemies[i].posX += 6;
									break;
								}
								default:
									break;
							}

							// An enemy that moves past x -30 or 270 is removed, and its slot's
							// timer is reset.
							if(this.enemies[i] != null) {
								this.enemies[i].updateFrame();
								this.enemies[i].updateOffsets();
								this.enemies[i].updateScreen();
								this.enemies[i].updateHitBox();
								++this.enemyTimers[i];
								if(!Hud.inRange(-30, 270, this.enemies[i].posX)) {
									this.enemies[i] = null;
									this.enemyTimers[i] = 0;
								}
							}
						}
					}

					// dropped pellets fall, bounce on the floor and shorten the fire delay when collected
					for(int i = 0; i < this.pelletAlive.length; i++) {
						if(this.pelletAlive[i] > 0) {
							if(this.pelletState[i] == 0) {
								this.pelletY[i] += 4;
							}

							// A bounce rises by pelletBounce, from 10 down to 1: 55 pixels over 10
							// frames. The pellet then falls again at 4 per frame.
							if(this.pelletState[i] == 1) {
								this.pelletY[i] -= this.pelletBounce[i];
								--this.pelletBounce[i];
								if(this.pelletBounce[i] <= 0) {
									this.pelletState[i] = 0;
									this.pelletBounce[i] = 10;
								}
							}

							// Reaching y 306 starts a bounce.
							if(this.pelletY[i] >= 306) {
								this.pelletState[i] = 1;
							}

							this.pelletBounds[i].setPosition(this.pelletX[i], this.pelletY[i]);
							// Collection sets pelletAlive to 2, which ends drawing and pickup for
							// that slot.
							if(CollisionRect.intersects(this.player.body, this.pelletBounds[i]) && this.pelletAlive[i] == 1) {
								this.pelletAlive[i] = 2;
								this.shotDelay -= 4;
								if(this.shotDelay < 4) {
									this.shotDelay = 4;
								}
							}
						}
					}
					break;
				}
				default:
					break;
			}

			// Player state logic runs after enemies and hazards have moved and before the
			// collision tests.
			this.player.update();
			this.player.updateHitbox();
			switch(GameScreen.sceneId) {
				case 22: {
					// An enemy shot that touches the player is parked, costs one health and sets
					// flashing.
					for(int i = 0; i < this.leftShots.length; i++) {
						if(this.leftShots[i].y < 350 && CollisionRect.intersects(this.player.body, this.leftShots[i])) {
							Hud.spawnEffect(this.leftShots[i].x + 10, this.leftShots[i].y + 35);
							this.leftShots[i].y = 350;
							this.player.flashing = true;
							--this.player.health;
						}
					}

					for(int i = 0; i < this.rightShots.length; i++) {
						if(this.rightShots[i].y < 350 && CollisionRect.intersects(this.player.body, this.rightShots[i])) {
							Hud.spawnEffect(this.rightShots[i].x + 10, this.rightShots[i].y + 25);
							this.rightShots[i].y = 350;
							this.player.flashing = true;
							--this.player.health;
						}
					}

					for(int i = 0; i < this.playerShots.length; i++) {
						if(this.playerShots[i].y > -30) {
							int startY = this.shotPrevY[i];
							// sweep the shot over the 8 (12 while moving up) pixels it moved this frame
							for(int step = 0; step <= 8 - this.cameraDelta; step++) {
								// Each step places the shot at startY - step, moving from its old
								// y toward the new one. A shot that was at 200 with cameraDelta 0
								// is tried at 200, 199 and so on down to 192.
								this.playerShots[i].y = startY - step;
								for(int n = 0; n < this.enemies.length; n++) {
									// Enemies already in hit state 4 are passed over, so one shot
									// cannot hit the same enemy on several steps.
									if(this.enemies[n] != null && this.enemies[n].state != 4 && CollisionRect.intersects(this.playerShots[i], this.enemies[n].hitBox)) {
										this.shotHit[i] = true;
										Hud.spawnEffect(this.enemies[n].screenX, this.enemies[n].screenY);
										this.enemies[n].setState(4);
										--this.enemies[n].health;
										break;
									}
								}

								for(int n = 0; n < this.spikeActive.length; n++) {
									if(this.spikeActive[n]) {
										// Chain spike boxes are moved to the chain position here,
										// since homing spikes reuse the same boxes.
										this.spikeBounds[n].setPosition(this.spikeX[n] - 9, this.spikeY[n] - 6);
										if(CollisionRect.intersects(this.playerShots[i], this.spikeBounds[n])) {
											this.shotHit[i] = true;
											Hud.spawnEffect(this.spikeX[n], this.spikeY[n]);
											this.spikeActive[n] = false;
											Hud.addScore();
											break;
										}
									}
								}

								// A hit on the dropper removes it; bullets already in flight keep
								// going.
								if(CollisionRect.intersects(this.playerShots[i], this.dropBounds) && this.dropping) {
									this.shotHit[i] = true;
									Hud.spawnEffect(this.dropStartX, this.dropStartY);
									this.dropping = false;
									Hud.addScore();
								}

								// The boss has no hit state, so its health drops once for each
								// shot that reaches it.
								if(this.specialEnemy != null && CollisionRect.intersects(this.playerShots[i], this.specialEnemy.hitBox)) {
									this.shotHit[i] = true;
									Hud.spawnEffect(this.specialEnemy.screenX, this.specialEnemy.screenY);
									--this.specialEnemy.health;
								}

								if(this.shotHit[i]) {
									this.playerShots[i].y = -30;
									break;
								}
							}
						}
					}

					// Hazard damage applies only while the player is not flashing, and each hit
					// sets flashing. The groups are tested in turn, and later groups are skipped
					// after a hit.
					if(!this.player.flashing) {
						for(int i = 0; i < this.spikeActive.length; i++) {
							if(this.spikeHoming[i] && this.player.body.contains(this.spikeHomingX[i], this.spikeHomingY[i])) {
								this.player.flashing = true;
								--this.player.health;
								this.spikeHoming[i] = false;
								break;
							}
						}

						if(!this.player.flashing) {
							for(int i = 0; i < this.spikeActive.length; i++) {
								if(this.spikeActive[i] && CollisionRect.intersects(this.player.body, this.spikeBounds[i])) {
									Hud.spawnEffect(this.spikeX[i], this.spikeY[i]);
									this.spikeActive[i] = false;
									this.player.flashing = true;
									--this.player.health;
									break;
								}
							}

							if(!this.player.flashing) {
								for(int i = 0; i < this.dropX.length; i++) {
									if(this.dropActive[i] && this.player.body.contains(this.dropX[i], this.dropY[i])) {
										this.dropActive[i] = false;
										this.player.flashing = true;
										--this.player.health;
									}
								}
							}
						}
					}

					// Boss bars are tested while the player is not flashing, and the first bar
					// that touches ends the loop.
					for(int i = 0; i < this.bossLeftBars.length && !this.player.flashing; i++) {
						if(CollisionRect.intersects(this.player.body, this.bossLeftBars[i])) {
							--this.player.health;
							this.player.flashing = true;
							Hud.spawnEffect(this.bossLeftBars[i].x, this.bossLeftBars[i].y);
							break;
						}

						if(CollisionRect.intersects(this.player.body, this.bossRightBars[i])) {
							Hud.spawnEffect(this.bossRightBars[i].x, this.bossRightBars[i].y);
							this.player.flashing = true;
							--this.player.health;
							break;
						}
					}
					break;
				}
				default:
					break;
			}

			switch(this.player.state) {
				case 27: {
					if(this.player.tick == 1) {
						// Auto-fire: on tick 1 of state 27, a shot spawns in the first free slot,
						// 50 above posY at the player's x.
						for(int i = 0; i < this.playerShots.length; i++) {
							if(this.playerShots[i].y <= -30) {
								this.playerShots[i].y = this.player.posY - 50;
								this.playerShots[i].x = this.player.posX;
								this.shotHit[i] = false;
								break;
							}
						}
					}

					// State 27 restarts after shotDelay ticks, and a shot spawns only on tick 1.
					// Each collected pellet lowers shotDelay (16, 12, 8, floor 4), which shortens
					// the gap between shots.
					if(this.player.tick > this.shotDelay) {
						this.player.setState(27);
					}
					break;
				}
				default:
					break;
			}

			// Scroll while not dashing, except in the scene-26 boss phase. Layers move down by
			// scrollSpeed, and a partner is stacked above once a layer's top reaches 0. Each layer
			// passing 320 is hidden and counted in scrollCount.
			if(!this.dashing) {
				if(GameScreen.sceneId != 26 || !this.bossActive) {
					if(this.layerAVisible) {
						this.layerA.originY += this.scrollSpeed;
					}

					if(this.layerBVisible) {
						this.layerB.originY += this.scrollSpeed;
					}

					if(this.layerAVisible && this.layerA.originY >= 0 && !this.layerBVisible) {
						this.layerBVisible = true;
						this.layerB.originY = this.layerA.originY - this.layerB.height;
					}

					if(this.layerBVisible && this.layerB.originY >= 0 && !this.layerAVisible) {
						this.layerAVisible = true;
						this.layerA.originY = this.layerB.originY - this.layerA.height;
					}

					if(this.layerA.originY > 320 && this.layerAVisible) {
						++this.scrollCount;
						this.layerAVisible = false;
					}

					if(this.layerB.originY > 320 && this.layerBVisible) {
						++this.scrollCount;
						this.layerBVisible = false;
					}
				}
			}
			else if(this.dashState == 1) {
				// The dash scroll runs the other way, and each layer brought back lowers
				// scrollCount.
				if(this.layerAVisible) {
					this.layerA.originY -= this.dashSpeed;
				}

				if(this.layerBVisible) {
					this.layerB.originY -= this.dashSpeed;
				}

				if(this.layerAVisible && this.layerA.originY + this.layerA.height <= 320 && !this.layerBVisible) {
					--this.scrollCount;
					this.layerBVisible = true;
					this.layerB.originY = 320 - this.dashSpeed;
				}

				if(this.layerBVisible && this.layerB.originY + this.layerB.height <= 320 && !this.layerAVisible) {
					--this.scrollCount;
					this.layerAVisible = true;
					this.layerA.originY = 320;
				}

				if(this.layerA.originY > 320) {
					this.layerAVisible = false;
				}

				if(this.layerB.originY > 320) {
					this.layerBVisible = false;
				}
			}

			// The boss dies at 0 health: it enters state 14 first, and after 7 frames it is
			// removed and the stage is cleared. For scene 22, savedCount becomes 3 if that raises
			// it.
			if(GameScreen.sceneId == 22 && this.specialEnemy != null && this.specialEnemy.health <= 0) {
				if(this.specialEnemy.state != 14) {
					this.specialEnemy.setState(14);
				}
				else if(this.specialEnemy.stateTimer > 7) {
					this.specialEnemy = null;
					this.stageClear = true;
					this.frameCounter = 0;
					if(GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
						GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
						GameScreen.saveCounts();
					}
				}
			}

			// In scene 22 this only steps hitCooldown; the block tests belong to scene 26.
			this.checkBlockCollisions();
			++this.frameCounter;
			if(this.frameCounter > 1000) {
				this.frameCounter = 0;
			}

			this.checkLives();
			return;
		}

		++this.frameCounter;
	}

	/**
	 * Scene-26 block and track tests for update. While dashing it only looks for a landing track
	 * point within 19 pixels. Otherwise it reads the tile under the player through blockAt: 3 sets
	 * health to 0, 5 costs one health when hitCooldown allows, and 6 starts a dash snapped to a
	 * track point. Layer B is tested only in hard mode, and the closing cooldown bookkeeping runs
	 * for every scene.
	 */
	private void checkBlockCollisions() {
		switch(GameScreen.sceneId) {
			case 26: {
				// Nothing happens while the player is knocked down in state 34.
				if(this.player.state != 34) {
					if(this.dashing) {
						if(this.dashState == 1) {
							if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
								for(int i = 0; i < this.trackPoints.length; i++) {
									if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerA.originY - this.player.posY) <= 19) {
										this.dashState = 2;
										this.layerA.originY = this.player.posY - this.trackPoints[i] - 13;
										if(this.layerBVisible) {
											this.layerB.originY = this.layerA.originY - this.layerB.height;
										}

										// The view is set 640 above layer A's top, the inverse of
										// update's originY = viewport.y + 640.
										Hud.viewport.y = this.layerA.originY - 640;
										this.playerLane = this.trackPoints[i - 1] / 40;
										this.player.setState(31);
										this.player.posX = this.playerLane * 40 + 20;
										this.dashTimer = 0;
										break;
									}
								}
							}

							if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY) && (GameScreen.sceneId != 26 || GameScreen.hardMode)) {
								for(int i = 0; i < this.trackPoints.length; i++) {
									if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerB.originY - this.player.posY) <= 19) {
										this.dashState = 2;
										this.layerB.originY = this.player.posY - this.trackPoints[i] - 13;
										if(this.layerBVisible) {
											this.layerA.originY = this.layerB.originY - this.layerA.height;
										}

										this.playerLane = this.trackPoints[i - 1] / 40;
										this.player.setState(31);
										this.player.posX = this.playerLane * 40 + 20;
										this.dashTimer = 0;
										break;
									}
								}
							}
						}
						break;
					}

					if(Hud.inRange(this.layerA.originY, this.layerA.originY + this.layerA.height, this.player.screenY)) {
						this.blockOffset = this.player.screenY - this.layerA.originY;
						if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
							switch(blockAt(this.layerA, this.player.posX, this.blockOffset)) {
								case 3:
									this.player.health = 0;
									break;
								case 5:
									if(this.hitCooldown == 0) {
										--this.player.health;
										this.hitCooldown = 1;
									}
									break;
								case 6:
									if(this.player.state != 31) {
										this.player.setState(31);
										for(int i = 0; i < this.trackPoints.length; i++) {
											if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerA.originY - this.player.posY) < 50) {
												if(!GameScreen.hardMode) {
													// A track block places the first point found within
													// 50 pixels 8 above the player's screen y; normal
													// mode moves the view to match.
													this.layerA.originY = -this.trackPoints[i] + this.player.screenY - 8;
													Hud.viewport.y = this.layerA.originY - 640;
												}
												else {
													this.layerA.originY = -this.trackPoints[i] + this.player.screenY - 8;
												}
												break;
											}
										}

										this.dashing = true;
									}
									break;
								default:
									break;
							}
						}
					}

					if(Hud.inRange(this.layerB.originY, this.layerB.originY + this.layerB.height, this.player.screenY) && (GameScreen.sceneId != 26 || GameScreen.hardMode)) {
						if(!this.bossActive) {
							this.blockOffset = this.player.screenY - this.layerB.originY;
						}
						else {
							this.blockOffset = 0;
						}

						if(0 < this.blockOffset && this.blockOffset < this.layerA.height) {
							switch(blockAt(this.layerB, this.player.posX, this.blockOffset)) {
								case 3:
									this.player.health = 0;
									break;
								case 5:
									if(this.hitCooldown == 0) {
										--this.player.health;
										this.hitCooldown = 1;
									}
									break;
								case 6:
									if(this.player.state != 31) {
										this.player.setState(31);
										for(int i = 0; i < this.trackPoints.length; i++) {
											if(i % 2 != 0 && Math.abs(this.trackPoints[i] + this.layerB.originY - this.player.posY) < 50) {
												if(!GameScreen.hardMode) {
													this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 8;
													Hud.viewport.y = this.layerA.originY - 640;
												}
												else {
													this.layerB.originY = -this.trackPoints[i] + this.player.screenY - 8;
												}
												break;
											}
										}

										this.dashing = true;
									}

									this.trackBonus += 15;
									break;
								default:
									break;
							}
						}
					}
				}
				break;
			}
			default:
				break;
		}

		if(this.hitCooldown > 1) {
			this.hitCooldown = 0;
		}

		if(this.hitCooldown == 1) {
			++this.hitCooldown;
		}
	}

	/**
	 * Runs at frame 11 of the respawn pause. Scene 22 also zeroes elapsedSeconds and removes the
	 * boss, though Hud.updateTimer recomputes elapsedSeconds from its unchanged start. Scenes 23
	 * and 26 rewind the view to the map bottom.
	 */
	private void resetStage() {
		// Stops any running effect first.
		Hud.effectActive = false;
		switch(GameScreen.sceneId) {
			case 22: {
				// The player goes back to x 120, y 310, in state 18 with full health.
				this.player.setPosition(120, 310);
				this.player.setState(18);
				this.player.health = 10;
				for(int i = 0; i < this.playerShots.length; i++) {
					this.playerShots[i].setPosition(0, -30);
				}

				// Enemies, enemy shots, spikes, drops, pellets and boss bars are all cleared or
				// parked.
				for(int i = 0; i < this.enemies.length; i++) {
					this.enemies[i] = null;
					this.enemyTimers[i] = 0;
				}

				for(int i = 0; i < this.leftShots.length; i++) {
					this.leftShots[i].y = 350;
					this.rightShots[i].y = 350;
				}

				for(int i = 0; i < this.spikeActive.length; i++) {
					this.spikeActive[i] = false;
					this.spikeHoming[i] = false;
				}

				for(int i = 0; i < this.dropY.length; i++) {
					this.dropY[i] = 350;
				}

				for(int i = 0; i < this.pelletAlive.length; i++) {
					this.pelletAlive[i] = 0;
					this.pelletY[i] = 0;
					this.pelletState[i] = 0;
					this.pelletBounce[i] = 10;
				}

				for(int i = 0; i < this.bossLeftBars.length; i++) {
					this.bossLeftBars[i].y = 350;
					this.bossRightBars[i].y = 350;
				}

				// The boss phase is undone: sway back at 90, no special enemy or dropper, and the
				// default wave interval and fire delay.
				this.swayAngle = 90;
				this.specialEnemy = null;
				this.dropping = false;
				this.dropInterval = 40;
				Hud.elapsedSeconds = 0;
				this.shotDelay = 16;
				this.bossActive = false;
				this.player.flashing = false;
				this.player.flashTimer = 0;
				break;
			}
			case 23: {
				this.playerLane = 2;
				this.player.posX = this.playerLane * 40 + 20;
				this.player.setState(32);
				this.player.health = 10;
				Hud.viewport.y = -Hud.viewport.h + 320;
				// Layer A's bottom meets the screen bottom, and B sits just below the screen at
				// 320.
				this.layerA.originY = -this.layerA.height + 320;
				this.layerB.originY = 320;
				this.scrollCount = 0;
				Hud.viewport.y = -Hud.viewport.h + 320;
				return;
			}
			case 26: {
				this.playerLane = 2;
				this.player.posX = this.playerLane * 40 + 20;
				this.player.setState(20);
				this.player.health = 10;

				for(int i = 0; i < this.debrisY.length; i++) {
					this.debrisY[i] = -30;
				}

				this.bomb.y = 350;
				// A death in the boss phase returns to the climb with a fresh boss row.
				if(this.bossActive) {
					this.bossActive = false;
					this.laserOn = false;
					this.initEnemies();
				}

				for(int i = 0; i < this.playerShots.length; i++) {
					this.playerShots[i].y = -30;
				}

				this.bomb.y = 350;
				Hud.viewport.y = -Hud.viewport.h + 320;
				this.scrollCount = 0;
				// The layers and their bounds follow the rewound view as in setup.
				this.layerA.originY = Hud.viewport.y + 640;
				this.layerB.originY = this.layerA.originY - this.layerB.height;
				this.layerABounds.setPosition(this.layerA.originX, this.layerA.originY);
				this.layerBBounds.setPosition(this.layerB.originX, this.layerB.originY);
				return;
			}
			default:
				break;
		}
	}

	/**
	 * Draws the overlay map layerC at the origin of layer A or B. With showOverlay it draws the
	 * base layer plus three animated flag groups, all paced by frameCounter / 2: 30 and 31
	 * alternate, 23 to 26 cycle, and 27 to 29 cycle. At frameCounter 10 that gives 31, 24 and 29.
	 * Without showOverlay only flags 21 and 22 alternate, every 4 frames.
	 */
	private void drawLayerSprite(boolean showOverlay, int x, int y) {
		switch(GameScreen.sceneId) {
			case 23: {
				if(this.layerC == null || GameScreen.sceneId == 26 && this.inCutscene) {
					return;
				}

				this.layerC.originX = x;
				this.layerC.originY = y;
				this.layerC.updateVisibility();
				if(showOverlay) {
					this.layerC.draw();
					this.layerC.drawFlagged(this.frameCounter / 2 % 2 == 0 ? 30 : 31);
					this.layerC.drawFlagged(this.frameCounter / 2 % 4 + 23);
					this.layerC.drawFlagged(this.frameCounter / 2 % 3 + 27);
				}
				else {
					this.layerC.drawFlagged(this.frameCounter / 4 % 2 == 0 ? 21 : 22);
				}
				return;
			}
			case 26: {
				if(this.layerC == null) {
					return;
				}

				this.layerC.originX = x;
				this.layerC.originY = y;
				this.layerC.updateVisibility();
				if(showOverlay) {
					this.layerC.draw();
					this.layerC.drawFlagged(this.frameCounter / 2 % 2 == 0 ? 30 : 31);
					this.layerC.drawFlagged(this.frameCounter / 2 % 4 + 23);
					this.layerC.drawFlagged(this.frameCounter / 2 % 3 + 27);
				}
				else {
					this.layerC.drawFlagged(this.frameCounter / 4 % 2 == 0 ? 21 : 22);
				}
				return;
			}
			default:
				return;
		}
	}

	/**
	 * Draws the frame back to front: layers and overlays, then the scene's shots, hazards and
	 * enemies, the player, the cutscene script and the HUD. The cutscene scripts also change state
	 * here: they advance cutsceneStep, start messages, create enemies and end the cutscene.
	 */
	protected final void render(Graphics screen) {
		// playArea is the bounds rectangle that spikes and bullets are tested against. It is
		// created here if setup has not made it.
		if(Hud.playArea == null) {
			Hud.playArea = new CollisionRect(0, 0, 240, 320);
		}

		// Layer A draws only while in use; layer B draws every frame.
		if(this.layerAVisible) {
			this.layerA.draw();
			this.drawLayerSprite(true, this.layerA.originX, this.layerA.originY);
		}

		this.layerB.draw();
		switch(GameScreen.sceneId) {
			case 22: {
				GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(37), this.cloudX, this.cloudY, 20);
				GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(36), this.cloud2X, this.cloud2Y, 20);
				// Clouds freeze during cutscenes.
				if(!this.inCutscene) {
					this.cloudY += 3;
					this.cloud2Y += 2;
				}

				// Past y 370, a cloud gets a new negative y and a random x from
				// GameCanvas.randomInt.
				if(this.cloudY > 370) {
					this.cloudY = GameCanvas.randomInt(-20, -50);
					this.cloudX = GameCanvas.randomInt(0, 240);
				}

				if(this.cloud2Y > 370) {
					this.cloud2X = GameCanvas.randomInt(0, 240);
					this.cloud2Y = GameCanvas.randomInt(-30, -60);
				}
				break;
			}
			case 23: {
				this.drawLayerSprite(true, this.layerB.originX, this.layerB.originY);
				break;
			}
			case 26: {
				if(GameScreen.hardMode) {
					this.drawLayerSprite(true, this.layerB.originX, this.layerB.originY);
				}
				break;
			}
			default:
				break;
		}

		switch(GameScreen.sceneId) {
			case 22: {
				// The early steps of the opening draw flag 21 of layer A.
				if(this.inCutscene && this.cutsceneStep <= 3) {
					this.layerA.drawFlagged(21);
				}

				for(int i = 0; i < this.playerShots.length; i++) {
					if(this.playerShots[i].y > -30) {
						switch(GameScreen.sceneId) {
							case 22:
								// Anchor 20 is the MIDP TOP | LEFT, so shot images sit on their
								// box corner. Enemy shots and boss bars reuse the same image
								// through drawSprite.
								GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(142), this.playerShots[i].x, this.playerShots[i].y, 20);
								break;
							default:
								break;
						}
					}
				}

				for(int i = 0; i < this.leftShots.length; i++) {
					if(this.leftShots[i].y < 350) {
						GameCanvas.drawSprite(Hud.enemySheet.getRaw(142), this.leftShots[i].x, this.leftShots[i].y, 20, 1);
					}
				}

				for(int i = 0; i < this.rightShots.length; i++) {
					if(this.rightShots[i].y < 350) {
						GameCanvas.drawSprite(Hud.enemySheet.getRaw(142), this.rightShots[i].x, this.rightShots[i].y, 20, 1);
					}
				}

				for(int i = 0; i < this.bossLeftBars.length; i++) {
					if(this.bossLeftBars[i].y < 350) {
						GameCanvas.drawSprite(Hud.enemySheet.getRaw(142), this.bossLeftBars[i].x, this.bossLeftBars[i].y, 20, 1);
					}

					if(this.bossRightBars[i].y < 350) {
						GameCanvas.drawSprite(Hud.enemySheet.getRaw(142), this.bossRightBars[i].x, this.bossRightBars[i].y, 20, 1);
					}
				}

				this.drawEnemies();
				for(int i = 0; i < this.spikeY.length; i++) {
					if(this.spikeActive[i]) {
						// Anchor 3 is HCENTER | VCENTER, so spikes, bullets and the dropper are
						// drawn centered on their points.
						GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(211), this.spikeX[i], this.spikeY[i], 3);
					}
				}

				for(int i = 0; i < this.spikeY.length; i++) {
					if(this.spikeHoming[i]) {
						// Homing spikes and drop bullets pick image 213 or 214 at random each
						// frame.
						GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(Hud.rollOneIn(2) ? 213 : 214), this.spikeHomingX[i], this.spikeHomingY[i], 3);
					}
				}

				if(this.dropping) {
					GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(212), this.dropStartX, this.dropStartY, 3);
				}

				switch(this.dropMode) {
					case 1:
						for(int i = 0; i < this.dropActive.length; i++) {
							if(this.dropActive[i]) {
								GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(Hud.rollOneIn(2) ? 213 : 214), this.dropX[i], this.dropY[i], 3);
							}
						}
						break;
					case 2:
						for(int i = 0; i < this.dropActive.length; i++) {
							if(this.dropActive[i]) {
								GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(Hud.rollOneIn(2) ? 213 : 214), this.dropX[i], this.dropY[i], 3);
							}
						}
						break;
					default:
						break;
				}

				for(int i = 0; i < this.pelletAlive.length; i++) {
					if(this.pelletAlive[i] == 1) {
						// cycle through the sprite transforms so the pellet appears to spin
						switch(this.pelletTransform[i]) {
							case 0:
								this.pelletTransform[i] = 5;
								break;
							case 3:
								this.pelletTransform[i] = 6;
								break;
							case 5:
								this.pelletTransform[i] = 3;
								break;
							case 6:
								this.pelletTransform[i] = 0;
								break;
							default:
								break;
						}

						// Transforms 0, 5, 3 and 6 match the MIDP Sprite codes for no turn and for
						// turns of 90, 180 and 270 degrees. The cycle above therefore turns the
						// pellet a quarter turn per drawn frame.
						ImageFilters.drawRegionTransformed(Hud.miscSheet.getRaw(12), this.pelletX[i], this.pelletY[i], 48, 0, 24, 24, this.pelletTransform[i]);
					}
				}
				break;
			}
			case 23: {
				this.drawEffects();
				break;
			}
			case 26: {
				this.drawEnemies();
				this.drawEffects();
				break;
			}
			default:
				break;
		}

		switch(GameScreen.sceneId) {
			case 22: {
				this.player.draw();
				break;
			}
			case 23: {
				if(!this.inCutscene) {
					// Scene 23 hides the player while it dashes forward in state 31. Before the
					// ending (cutsceneId below 2), its screen x is rebuilt from the lane.
					if(!this.dashing || this.dashState != 1 || this.player.state != 31) {
						if(this.cutsceneId < 2) {
							this.player.screenX = this.playerLane * 40 + 20 + Hud.viewport.x;
						}

						this.player.draw();
					}
				}
				else if(this.playerShown) {
					this.player.draw();
				}

				// The non-overlay animation is drawn for both layers after the player, so it
				// covers the player.
				this.drawLayerSprite(false, this.layerA.originX, this.layerA.originY);
				this.drawLayerSprite(false, this.layerB.originX, this.layerB.originY);
				break;
			}
			case 26: {
				// Two beams 6 pixels apart. drawLaser skips them unless updateBoss set laserOn
				// this frame.
				drawLaser(GameCanvas.graphics, this.laserX, this.laserY, this.laserLength, this.laserAngle, this.laserOn);
				drawLaser(GameCanvas.graphics, this.laserX + 6, this.laserY, this.laserLength, this.laserAngle, this.laserOn);
				// Scene 26 hides the player during cutscenes and forward dashes.
				if(!this.inCutscene && (!this.dashing || this.dashState != 1)) {
					this.player.screenX = this.playerLane * 40 + 20 + Hud.viewport.x;
					this.player.draw();
				}

				// Scene 26 draws a layer's animated overlay only while its bounds overlap the play
				// area.
				if(CollisionRect.intersects(this.layerABounds, Hud.playArea)) {
					this.drawLayerSprite(false, this.layerA.originX, this.layerA.originY);
				}

				if(CollisionRect.intersects(this.layerBBounds, Hud.playArea) && GameScreen.sceneId != 26) {
					this.drawLayerSprite(false, this.layerB.originX, this.layerB.originY);
				}
				break;
			}
			default:
				break;
		}

		for(int i = 0; i < this.trackPoints.length; i++) {
			screen.setColor(0);
		}

		switch(GameScreen.sceneId) {
			case 22: {
				// The scene-22 opening runs unless the pause menu is open with renderTarget 1.
				// Each branch draws the cast and moves to the next step on its own condition.
				if(this.inCutscene && (!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1)) {
					switch(this.cutsceneStep) {
						case 0:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								// Slots 1 to 5 spread out from x 120. Odd i go left by (i + 1) / 2
								// * 40 and even i go right by i / 2 * 40, while slot 5 stays
								// centered, giving 80, 160, 40, 200 and 120.
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 40 : -(i + 1) / 2 * 40), 260, -1);
							}

							++this.cutsceneStep;
							Hud.showMessage("C\u00f3 v\u1ef1c th\u1eb3m \u1edf ph\u00ed tr\u01b0\u1edbc, l\u00e0m sao \u0111\u00e2y.", 10, 275);
							break;
						case 1:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								// The same layout at 30-pixel spacing: 90, 150, 60, 180 and 120.
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
							}

							// Moves on when the player closes the message.
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
							}
							break;
						case 2:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								if(i != 5) {
									SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
								}

								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[0])].drawByFlagValue(true, 120, 260, this.frameCounter > 6 ? 22 : 21);
							}

							// Slot 0 switches to flag 22 after frame 6, and the item panel
							// animates from then until frame 36.
							if(this.frameCounter > 6) {
								Hud.animating = true;
							}

							Hud.drawItemPanel(GameCanvas.graphics, 7, 5, 200);
							if(this.frameCounter > 36) {
								Hud.animating = false;
								++this.cutsceneStep;
								Hud.showMessage("Ch\u00fang ta d\u00f9ng c\u00e2n \u0111\u1ea9 v\u00e2n \u0111\u1ec3 bay.", 10, 275);
							}
							break;
						case 3:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i == 5 ? 0 : i % 2 == 0 ? i / 2 * 30 : -(i + 1) / 2 * 30), 260, -1);
							}

							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
							}
							break;
						case 4:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								// Take-off: slots alternate between x 135 (odd) and 105 (even) and
								// rise 4 pixels a frame from 320 - i * 20. At frame 20, slot 1 is
								// at 320 - 80 - 20 = 220, where step 5 keeps it.
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 320 - (this.frameCounter << 2) - i * 20, 21 + this.frameCounter / 2 % 2);
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 320 - (this.frameCounter << 2) - i * 20, -1);
							}

							if(this.frameCounter >= 20) {
								++this.cutsceneStep;
								// A demonstration enemy, type 14, enters at x 180, y -30.
								this.specialEnemy = new Enemy(14, 180, -30, 0);
								this.specialEnemy.setState(12);
								this.frameCounter = 0;
							}
							break;
						case 5:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + this.frameCounter / 2 % 2);
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
							}

							// It descends 8 a frame until y is 60 or more (66 after 12 frames),
							// then fires once.
							if(this.specialEnemy.posY < 60) {
								this.specialEnemy.posY += 8;
							}
							else if(this.specialEnemy.state != 3) {
								this.specialEnemy.setState(3);
							}

							if(this.specialEnemy.state == 3) {
								if(this.specialEnemy.stateTimer == 1) {
									this.leftShots[0].x = this.specialEnemy.posX - 12;
									this.rightShots[0].x = this.specialEnemy.posX;
									this.leftShots[0].y = this.specialEnemy.posY;
									this.rightShots[0].y = this.specialEnemy.posY;
								}

								// Shots are moved here because updateShooter returns early during
								// cutscenes.
								if(this.specialEnemy.stateTimer > 1) {
									this.leftShots[0].y += 8;
									this.rightShots[0].y += 8;
								}
							}

							// After 7 frames of firing, the shots are parked and the next message
							// starts.
							if(this.specialEnemy.state == 3 && this.specialEnemy.stateTimer > 7) {
								this.leftShots[0].y = 350;
								this.rightShots[0].y = 350;
								++this.cutsceneStep;
								Hud.showMessage("D\u00f9ng s\u00fang ko kh\u00ed \u0111\u1ec3 ph\u1ea3n \u0111\u00f2n !", 10, 275);
								this.frameCounter = 0;
							}

							this.specialEnemy.updateFrame();
							this.specialEnemy.updateOffsets();
							this.specialEnemy.updateScreen();
							break;
						case 6:
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + this.frameCounter / 2 % 2);
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
							}

							this.specialEnemy.updateFrame();
							this.specialEnemy.updateOffsets();
							this.specialEnemy.updateScreen();
							if(!Hud.messageClosed) {
								// While the message is open, portrait slot 74 is drawn at x 40,
								// centered on y 262. It sits over gut image 34, anchored BOTTOM |
								// LEFT (36) at the screen's bottom-left corner.
								SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
								GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							}

							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							break;
						case 7:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + this.frameCounter / 2 % 2);
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								if(i != 5) {
									SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
								}

								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[0])].drawByFlagValue(true, 135, 140, this.frameCounter > 6 ? 22 : 21);
							}

							if(this.frameCounter > 6) {
								Hud.animating = true;
							}

							Hud.drawItemPanel(GameCanvas.graphics, 3, 3, 200);
							if(this.frameCounter > 36) {
								Hud.animating = false;
								++this.cutsceneStep;
								Hud.showMessage("Xem ta \u0111\u00e2y, ta l\u00e0 vua tr\u00f2 ch\u01a1i l\u00e1i m\u00e1y bay.", 10, 275);
							}
							break;
						case 8:
							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, 21 + this.frameCounter / 2 % 2);
							}

							for(int i = 1; i < this.cutsceneSlots.length; i++) {
								SlotTable.slots[SlotTable.acquireSlot(this.cutsceneSlots[i])].drawByFlagValue(true, 120 + (i % 2 == 1 ? 15 : -15), 240 - i * 20, -1);
							}

							// Closing the last message removes the demonstration enemy and ends
							// the cutscene; GameScreen.cutsceneEnded reports this.
							if(Hud.messageClosed) {
								this.specialEnemy = null;
								this.inCutscene = false;
								GameScreen.cutsceneEnded = true;
							}

							if(!Hud.messageClosed) {
								SlotTable.slots[SlotTable.acquireSlot(206)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(206)].height / 2);
								GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							}

							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							break;
						default:
							break;
					}

					// For the steps that Hud.inRange(0, 3, cutsceneStep) accepts, the open message
					// is drawn here. Step 1 uses portrait 209 on the right; the other steps use 74
					// on the left.
					if(Hud.inRange(0, 3, this.cutsceneStep) && !Hud.messageClosed) {
						SlotTable.slots[SlotTable.acquireSlot(this.cutsceneStep == 1 ? 209 : 74)].drawPlain(this.cutsceneStep == 1, this.cutsceneStep == 1 ? 200 : 40, 262 - SlotTable.slots[SlotTable.acquireSlot(this.cutsceneStep == 1 ? 209 : 74)].height / 2);
						GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
						Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
					}

					// Counted here, since updateShooter returns before counting during cutscenes.
					++this.frameCounter;
				}
				break;
			}
			case 23: {
				// Scene-23 scripts, timed by the frameCounter that updateRamp advances during
				// cutscenes.
				if(this.inCutscene && (!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1)) {
					// Cutscene 1 is the opening; cutscene 2 is the ending, started by
					// updateRamp.
					switch(this.cutsceneId) {
						case 1:
							// The cast is drawn 80 and 50 pixels above viewport.h + viewport.y,
							// offset by the view's x.
							SlotTable.slots[SlotTable.acquireSlot(54)].drawPlain(true, 120, Hud.viewport.h + Hud.viewport.y - 80);
							SlotTable.slots[SlotTable.acquireSlot(82)].drawPlain(true, 100 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
							SlotTable.slots[SlotTable.acquireSlot(183)].drawPlain(true, 70 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
							SlotTable.slots[SlotTable.acquireSlot(205)].drawPlain(true, 140 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
							SlotTable.slots[SlotTable.acquireSlot(162)].drawPlain(true, 160 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
							switch(this.cutsceneStep) {
								case 0:
									Hud.showMessage("Gi\u00f3 l\u1edbn nh\u01b0 v\u1eady, ch\u1eafc c\u00f3 chuy\u1ec7n r\u1ed3i.", 10, 275);
									++this.cutsceneStep;
									break;
								case 1:
									SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
									GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
									Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
									if(Hud.messageClosed) {
										++this.cutsceneStep;
										this.frameCounter = 0;
										// Closing the first message makes the set-piece enemy
										// bossEvent at x 120 and puts it in state 3.
										this.bossEvent = new Enemy(21, 120, Hud.viewport.h - 640 + 100, 0);
										this.bossEvent.setState(3);
									}
									break;
								case 2:
									// shake the screen while the wind machine appears
									if(Hud.inRange(0, 15, this.frameCounter)) {
										// The view and layer A move down 20 a frame in the first
										// window and back up 20 a frame in the second.
										this.layerA.originY += 20;
										Hud.viewport.y += 20;
									}

									if(Hud.inRange(46, 60, this.frameCounter)) {
										this.layerA.originY -= 20;
										Hud.viewport.y -= 20;
									}

									if(this.bossEvent != null) {
										this.bossEvent.tick();
										this.bossEvent.updateScreen();
										this.bossEvent.drawSimple();
										this.bossEvent.visible = false;
									}

									// After 60 frames the dialogue continues.
									if(this.frameCounter >= 60) {
										++this.cutsceneStep;
										Hud.showMessage("H\u00f3a ra c\u00f3 ng\u01b0\u1eddi s\u1eed d\u1ee5ng c\u01b0\u1eddng l\u1ef1c phong phi\u1ebfn.", 10, 275);
									}
									break;
								case 3:
									SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
									GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
									Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
									if(Hud.messageClosed) {
										++this.cutsceneStep;
										Hud.showMessage("Ta \u0111\u00e1nh ko bao gi\u1edd thua ai, h\u00e3y \u0111\u1ec3 ta \u0111\u00e1nh h\u1eafn.", 10, 275);
									}
									break;
								case 4:
									SlotTable.slots[SlotTable.acquireSlot(191)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(191)].height / 2);
									GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
									Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
									if(Hud.messageClosed) {
										++this.cutsceneStep;
										Hud.showMessage("V\u00e2ng, \u0110\u00e2y l\u00e0 \u1ed1ng kh\u1ed1i SL !", 10, 275);
									}
									break;
								case 5:
									SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
									GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
									Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
									if(Hud.messageClosed) {
										this.frameCounter = 0;
										++this.cutsceneStep;
									}
									break;
								case 6:
									// Step 6 animates the item panel and, after 25 frames, starts
									// the next message.
									if(this.frameCounter > 25) {
										Hud.showMessage("Ch\u1ec9 c\u1ea7n \u0111\u1ed9i n\u00f3n n\u00e0y, th\u00ec ta s\u1ebd c\u00f3 s\u1ee9c m\u1ea1nh v\u00f4 \u0111\u1ecbch.", 10, 275);
										++this.cutsceneStep;
										Hud.animating = false;
									}

									Hud.animating = true;
									Hud.drawItemPanel(GameCanvas.graphics, 10, 3, 200);
									break;
								case 7:
									SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
									GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
									Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
									if(Hud.messageClosed) {
										++this.cutsceneStep;
										this.inCutscene = false;
										GameScreen.cutsceneEnded = true;
									}
									break;
								default:
									break;
							}
							break;
						case 2:
							// The ending runs in phases by frame. The player is held in state 32
							// while slot 16 falls (frames up to 10), then rises from y 300 by 10 a
							// frame (frames 11 to 32). An effect fires at frame 32, and after
							// frame 40 the stage is cleared.
							if(this.player.state != 32) {
								this.player.setState(32);
							}

							if(Hud.inRange(0, 10, this.frameCounter)) {
								SlotTable.slots[SlotTable.acquireSlot(16)].drawPlain(true, this.player.screenX, this.frameCounter * 10 - 20);
							}

							SlotTable.slots[SlotTable.acquireSlot(245)].drawByFlagValue(true, this.player.screenX, 80, -1);
							if(Hud.inRange(11, 32, this.frameCounter)) {
								// At frame 32 this gives 300 - 21 * 10 = 90.
								this.player.screenY = 300 - (this.frameCounter - 11) * 10;
								SlotTable.slots[SlotTable.acquireSlot(16)].drawPlain(true, this.player.screenX, 80);
							}

							if(this.frameCounter == 32) {
								Hud.spawnEffect(120, 80);
							}

							if(this.frameCounter > 32) {
								this.player.screenY = 100;
								SlotTable.slots[SlotTable.acquireSlot(18)].drawByFlagValue(true, this.player.screenX, 200 - (this.frameCounter - 20) * 10, (this.frameCounter - 20) % 4 + 21);
							}

							if(this.frameCounter > 40) {
								this.inCutscene = false;
								GameScreen.cutsceneEnded = true;
								this.stageClear = true;
								this.frameCounter = 0;
								// Clearing scene 23 stores savedCount 4 if that raises it and it
								// is below 10.
								if(GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
									GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
									GameScreen.saveCounts();
								}
							}

							// The player is moved, animated and drawn here, because updateRamp
							// returns early during the cutscene.
							this.player.move();
							this.player.selectImage();
							++this.player.tick;
							this.player.draw();
							break;
						default:
							break;
					}
				}
				break;
			}
			case 26: {
				// Scene-26 opening, timed by the frameCounter that update advances during
				// cutscenes.
				if(this.inCutscene && (!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1)) {
					SlotTable.slots[SlotTable.acquireSlot(54)].drawPlain(true, 120, Hud.viewport.h + Hud.viewport.y - 80);
					SlotTable.slots[SlotTable.acquireSlot(82)].drawPlain(true, 100 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
					SlotTable.slots[SlotTable.acquireSlot(183)].drawPlain(true, 70 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
					SlotTable.slots[SlotTable.acquireSlot(205)].drawPlain(true, 140 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
					SlotTable.slots[SlotTable.acquireSlot(162)].drawPlain(true, 160 + Hud.viewport.x, Hud.viewport.h + Hud.viewport.y - 50);
					switch(this.cutsceneStep) {
						case 0:
							++this.cutsceneStep;
							// Step 0 swaps in a short map and a 640-pixel view for the cutscene.
							this.layerA = new SpriteMap(3, 17, -1, 1);
							this.layerA.originY = -this.layerA.height + 320;
							this.layerC = new SpriteMap(0, 19, -1, 0);
							Hud.viewport.setBounds(0, -320, 240, 640);
							Hud.showMessage("Nh\u00ecn k\u00eca!", 10, 275);
							this.frameCounter = 0;
							break;
						case 1:
							SlotTable.slots[SlotTable.acquireSlot(163)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(163)].height / 2);
							GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
								// Closing the first message creates the boss row, so it shows
								// during the shake.
								this.initEnemies();
							}
							break;
						case 2:
							if(Hud.inRange(0, 15, this.frameCounter)) {
								this.layerA.originY += 20;
								Hud.viewport.y += 20;
							}

							if(Hud.inRange(46, 60, this.frameCounter)) {
								this.layerA.originY -= 20;
								Hud.viewport.y -= 20;
							}

							// Enemies only animate here.
							for(int i = 0; i < this.enemies.length; i++) {
								if(this.enemies[i] != null) {
									this.enemies[i].updateFrame();
									this.enemies[i].updateScreen();
									this.enemies[i].updateOffsets();
								}
							}

							if(this.frameCounter >= 60) {
								++this.cutsceneStep;
								Hud.showMessage("Ng\u01b0\u1eddi m\u1eb7c \u0111\u1ed3 h\u00ecnh c\u00fa, h\u1eafn \u0111i\u1ec1u khi\u1ec3n ph\u00e1o \u0111\u00e0i \u0111\u00e1nh ch\u00fang ta, m\u1ecdi ng\u01b0\u1eddi c\u1ea9n th\u1eadn coi ch\u1eebng bom c\u1ee7a ch\u00fang.", 10, 275);
							}
							break;
						case 3:
							SlotTable.slots[SlotTable.acquireSlot(97)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(97)].height / 2);
							GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								Hud.showMessage("\u0110\u00e2y l\u00e0 m\u00e3 tr\u00fac! C\u00f3 th\u1ec3 d\u00f9ng c\u00e1i n\u00e0y \u0111\u1ec3 ch\u1ea1y.", 10, 275);
								this.frameCounter = 0;
							}
							break;
						case 4:
							SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
							GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
								Hud.animating = true;
							}
							break;
						case 5:
							if(this.frameCounter > 25) {
								Hud.showMessage("S\u00fang \u0111\u1ea1n d\u00ednh!V\u1ecf c\u00f3 th\u1ec3 \u0111\u01b0\u1ee3c d\u00e1n t\u1ea1i ch\u1ed7.", 10, 275);
								++this.cutsceneStep;
								Hud.animating = false;
								Hud.animFrame = 0;
							}

							Hud.animating = true;
							Hud.drawItemPanel(GameCanvas.graphics, 4, 2, 200);
							break;
						case 6:
							SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
							GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							if(Hud.messageClosed) {
								++this.cutsceneStep;
								this.frameCounter = 0;
								Hud.animating = true;
							}
							break;
						case 7:
							if(this.frameCounter > 25) {
								Hud.showMessage("H\u00e3y \u0111\u1ec3 t\u1edb \u0111i.", 10, 275);
								++this.cutsceneStep;
								Hud.animating = false;
							}

							Hud.animating = true;
							Hud.drawItemPanel(GameCanvas.graphics, 5, 5, 200);
							break;
						case 8:
							SlotTable.slots[SlotTable.acquireSlot(97)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(97)].height / 2);
							GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
							Hud.drawMessage(Hud.message, 1670146, 11, this.frameCounter);
							if(Hud.messageClosed) {
								// The last step puts the view and layers where initStage's normal
								// setup places them. It also adds overlay map 18 and a fresh boss
								// row.
								Hud.viewport.setBounds(0, -3200, 240, 3520);
								Hud.viewport.y = -Hud.viewport.h + 320;
								this.layerB = new SpriteMap(3, 17, -1, 1);
								this.layerC = new SpriteMap(0, 18, -1, 0);
								this.layerA = new SpriteMap(3, 16, 5, 0);
								this.layerA.originY = Hud.viewport.y + 640;
								this.layerB.originY = this.layerA.originY - this.layerB.height;
								this.scrollCount = 0;
								this.initEnemies();
								this.inCutscene = false;
								GameScreen.cutsceneEnded = true;
							}
							break;
						default:
							break;
					}
				}
				break;
			}
			default:
				break;
		}

		// The HUD is drawn on top of everything: pause button, score, lives and health. Then come
		// the respawn intro, the clear panel or the game-over banner, each animated by
		// frameCounter.
		Hud.drawPauseButton();
		Hud.drawScore();
		Hud.drawHud(GameCanvas.graphics, this.playerKind, this.lives, this.player.health);
		if(this.respawning) {
			Hud.drawStageIntro(this.playerKind, this.lives, this.frameCounter, 100, 160);
		}

		if(this.stageClear) {
			Hud.drawResultPanel(53, 144, this.frameCounter);
		}

		if(this.gameOver) {
			Hud.drawRoundBanner(51, 144, this.frameCounter);
		}

		// The fade is drawn last, over the whole frame.
		Hud.updateFade();
	}
}
