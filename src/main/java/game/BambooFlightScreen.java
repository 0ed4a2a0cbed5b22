/*
 * Runs several side-view levels, chosen by GameScreen.sceneId, on one screen object. loadStep
 * builds a level one step per call, raising GameScreen.targetProgress until transitioning is set,
 * and frame work then waits until GameScreen.progress reaches 60. Four update and draw pairs each
 * read the state that one group of levels builds: update and render handle the copter flight
 * chased by a tornado, update2 and render2 the spawn-table levels 24 and 27, updateLogic and
 * renderFrame level 20 with its hint chain, and updateGame and drawScene the staged level 21. All
 * of them share the player, the enemy slots, frame and the dialogue handshake between showMessage
 * and drawMessage.
 */
package game;

import app.core.GameCanvas;
import app.core.MathUtil;
import app.core.graphics.ImageFilters;
import app.image.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Side-scrolling stage screen. It drives the player, the enemy slots, an optional boss and the
 * camera. Scenes 20, 24, 27 and 28 each have their own setup.
 * Holds the state of the bamboo flight stages: stage setup, effect movement, projectile hits and
 * phase scripting.
 * Story cutscenes played during the flight stages (levels 21 and 28).
 * Frame logic for a level of several stages, each with its own triggers by player x position,
 * enemy slots and respawn checkpoint.
 */
public final class BambooFlightScreen {
    //stage
    private static final int STAGE_CAVE_ENTRANCE = 1;
    /**
     * Stage numbers for level 21, set by loadStage and switched on in updateGame;
     * STAGE_CAVE_ENTRANCE above is 1. Stages 2 and 3 share their update code and differ only in
     * the enemy placed in slot 0. Stage 4 adds the lava-stage enemies, and 5 is the single-screen
     * boss room. Stages 6 and 7 only move the player and enemies, then load another stage once the
     * player passes a fixed x.
     */
    private static final int STAGE_UNDERGROUND = 2;
    private static final int STAGE_WATER_DEN = 3;
    private static final int STAGE_UNDERGROUND_LAVA = 4;
    private static final int STAGE_BOSS = 5;
    private static final int STAGE_STORE = 6;
    private static final int STAGE_CITY = 7;

    /**
     * Player states used by name. STATE_GETHIT (12) is what contact and enemy shots set.
     * updateGame treats 12, 6 and 19 as states in which the player cannot be hit again. STATE_CHAN
     * is set when a shot other than type 7 touches the body in stages 2 to 4. STATE_STANDING and
     * STATE_CHAN, together with state 21, are the states in which the aim keeps sweeping.
     */
    private static final int STATE_STANDING = 1;
    private static final int STATE_GETHIT = 12;
    private static final int STATE_CHAN = 17;

    /**
     * Sprite id given to player.spriteId while the player is in state 10 at the aiming spot of
     * stages 2 to 4.
     */
    private static final int BAMBOO_QUANHMINH = 177;
    /**
     * Frame value written into the boss slot's frame during the hurt shake and the defeat fall in
     * stage 5.
     */
    private static final int NV_GRAY_TREE_BARK = 149;

    /**
     * Stage ids switched on in drawScene.
     */
    private static final int STAGE_BAMBOO_FLIGHT = 1;
    /**
     * These values 1 to 7 match the stage constants above one for one, so each drawScene case
     * draws the stage that updateGame runs under the other name. For example STAGE_BAMBOO is 5,
     * the same number as STAGE_BOSS.
     */
    private static final int STAGE_LONG_BREATH = 2;
    private static final int STAGE_BEENAGE_NEO = 3;
    private static final int STAGE_BEENAGE_NEO_PREP = 4;
    private static final int STAGE_BAMBOO = 5;
    private static final int STAGE_SWAMP_LEFT = 6;
    private static final int STAGE_SWAMP_RIGHT = 7;

    /**
     * Retries left. Every death subtracts one first, and the game ends only when the result drops
     * below 0, so 0 means the current try is the last. Several hard-mode branches of loadStep set
     * it to 0.
     */
    private int lives;
    /**
     * A single enemy kept outside the slot array. Level 24's opening script uses it as the foe
     * that walks in, and level 27 uses it as the boss that update2 drives and render2 draws.
     * update2 sets it to null once the boss's death state has run for 10 frames.
     */
    private Enemy boss;
    /**
     * Spawn table in use, read five values per enemy by loadEnemies starting at dataIndex.
     */
    private int[] enemyData;
    /**
     * Collision rectangles of the two bamboo copters in the flight level, created in player state
     * 26. Their x is a world position, because render adds viewport.x when drawing; their y is
     * drawn as it is.
     */
    private CollisionRect upperCopter;
    private CollisionRect lowerCopter;
    /**
     * A riding flag means the player stands on that copter and follows it down. A falling flag
     * means the player left it in state 3, and the copter drops until it is released at tick 8.
     */
    private boolean ridingUpper = false;
    private boolean ridingLower = false;
    private boolean upperFalling = false;
    private boolean lowerFalling = false;
    /**
     * Set the first time the player enters state 3, and cleared only by enterStage for level 28.
     * While it is true the copters, the player and the tornado scroll right, the streaks and
     * clouds animate, and hard mode scores flying time.
     */
    private boolean flying = false;
    /**
     * Pixels per frame that the player and both copters move right while flying.
     */
    private int speed = 4;
    /**
     * Timer value from before the latest Hud.updateTimer call, kept so each 5-second step scores
     * only once.
     */
    private int lastSeconds = 0;
    /**
     * Passed as the orientation flag when the crew is drawn in the flight level's opening scene.
     * It is cleared when the third dialogue line of phase 1 is reached.
     */
    private boolean crewUpright;
    /**
     * x of the lead figure in the final flight scene; the other four figures are drawn 30 to 100
     * px behind it.
     */
    private int anchorX = 0;
    /**
     * Added to anchorX on each frame of the last flight-scene step.
     */
    private int cloudSpeed = 4;
    /**
     * How far a ridden copter sinks each frame: 5 while the player is above y 100, otherwise 4.
     */
    private int gravity = 4;
    /**
     * Frames of the tornado push-back after it touches the player; 0 means no push-back is
     * running.
     */
    private int knockbackStep = 0;
    /**
     * Screen positions of the two cloud images that scrollClouds moves during flight.
     */
    private int cloud1X = 250;
    private int cloud2X = 250;
    private int cloud1Y = 30;
    private int cloud2Y = 100;
    /**
     * Rounds of spawn-table enemies in level 24. A round ends when every slot is empty, and
     * roundCount rounds end the stage. roundsStarted keeps the check off until the phase 2
     * dialogue ends, or turns it on from the start in hard mode.
     */
    private boolean allCleared = false;
    private boolean roundsStarted = false;
    private int round = 1;
    private int roundCount = 3;
    /**
     * Frames since the level 27 boss last began its charge (state 26); the next charge needs more
     * than 300.
     */
    private int bossAttackTimer = 0;
    /**
     * Vertical offset of 0 or 1 that render2 adds to the map, the boss and the player during the
     * boss's heavy strike.
     */
    private int strikeShake = 0;
    /**
     * The player's sword box against the level 27 boss. update2 rebuilds it every frame and leaves
     * it empty when the player is not striking.
     */
    private CollisionRect hitArea;
    /**
     * The tornado's world x in level 28. Its second half overwrites tornadoX with 260.
     */
    private int tornadoX = 70;
    /**
     * Positions of the four ground-cloud images that drawClouds wraps around; they start 177 px
     * apart.
     */
    private int cloudX1 = 0;
    private int cloudX2 = 177;
    private int cloudX3 = 354;
    private int cloudX4 = 531;
    // Spawn tables: groups of five values (type, x, y, min x, max x)
    private int[] finalSpawnTable = {9, 183, 256, 159, 392, 7, 350, 210, 130, 392, 9, 528, 191, 479, 775, 7, 727, 158, 600, 840, 9,
            830, 191, 700, 1000, 7, 900, 158, 800, 1150, 9, 1200, 191, 1100, 1350, 7, 1350, 158, 1300, 1480, 9, 750,
            191, 600, 800, 7, 850, 158, 700, 900, 9, 950, 191, 800, 1000, 9, 1050, 191, 900, 1100, 7, 800, 134, 650,
            950, 7, 950, 134, 750, 1050, 7, 1100, 134, 850, 1150, 9, 1665, 255, 1591, 1768, 7, 2000, 158, 1695, 2024, 9,
            1923, 191, 1850, 2024, 9, 2200, 120, 2111, 2312, 7, 2300, 85, 2015, 2617, 7, 2500, 85, 2015, 2617, 9, 2408,
            120, 2320, 2521, 7, 2700, 157, 2606, 2860, 9, 2680, 192, 2615, 2792, 7, 2900, 220, 2872, 3185, 9, 2984, 255,
            2880, 3177, 8, 2809, 91, Hud.cameraX, Hud.cameraEnd};
    /**
     * These values are read from Hud.cameraX and cameraEnd when the screen object is built,
     * not when a level loads, so later changes to the bounds do not reach the tables. Enemies
     * start staggered off screen, for example -50 on the left or cameraEnd + 50 on the right, and
     * all of them are limited to x from -10 to 490.
     */
    private int[] skySpawnTable = {5, -10, 231, -10, 490, 5, -30, 231, -30, 490, 5, -50, 231, -50, 490, 5, Hud.cameraEnd + 10, 231, -10, 490,
            5, Hud.cameraEnd + 30, 231, -10, 490, 5, Hud.cameraEnd + 50, 231, -10, 490};
    /**
     * Table for the scrolling part of level 24, in the same five-value format. Like
     * finalSpawnTable, it ends with a kind 8 group that uses the camera bounds. loadEnemies never
     * builds the last group, and update2 places its own kind 8 flyer in that free slot.
     */
    private int[] mainSpawnTable = {7, 260, 210, 130, 392, 7, 150, 210, 130, 392, 6, 200, 261, 130, 392, 5, 600, 189, 472, 785, 7,
            500, 134, 472, 785, 7, 640, 134, 472, 785, 7, 700, 134, 472, 785, 5, 750, 191, 600, 800, 6, 850, 191, 700,
            900, 5, 950, 191, 800, 1000, 6, 1050, 191, 900, 1100, 7, 800, 134, 650, 950, 7, 900, 134, 750, 1050, 7,
            1000, 134, 850, 1150, 5, 1200, 191, 1050, 1300, 7, 1650, 206, 1590, 2110, 7, 1700, 206, 1650, 2110, 7, 1750,
            206, 1600, 2110, 7, 1850, 206, 1600, 2110, 7, 1900, 206, 1600, 2110, 7, 1950, 206, 1600, 2110, 7, 2000, 206,
            1600, 2110, 7, 2050, 206, 1600, 2110, 7, 2070, 206, 1600, 2110, 5, 2272, 191, 2200, 2500, 6, 2572, 191,
            2300, 2600, 5, 2672, 191, 2400, 2700, 6, 2772, 191, 2500, 2800, 7, 2300, 255, 2000, 2600, 7, 2700, 255,
            2300, 2800, 8, 696, 160, Hud.cameraX, Hud.cameraEnd};
    /**
     * Read position in enemyData. loadEnemies advances it by five per group and never resets it,
     * so callers set it to 0 before each reload; otherwise the next read would start past the end
     * of the table.
     */
    private int dataIndex = 0;
    /**
     * One entry per table group. defeated marks a slot killed by a melee hit in collideEnemies.
     * loadEnemies clears every flag before it builds enemies, so a reload rebuilds all groups. The
     * other five arrays hold copies of the table values.
     */
    private boolean[] defeated;
    private int[] enemyKind;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyMinX;
    private int[] enemyMaxX;
    /**
     * Decides whether render2 draws the player after everything else; false draws it beneath the
     * enemies and the dialogue. collideEnemies, the boss strike and the cutscene scripts all write
     * it.
     */
    private boolean playerOnTop = true;
    /**
     * In level 24 this is true once the sky arena is reached, or from the start in hard mode. In
     * level 27 it is true once the boss room is reached. It stops the timed flyer and changes how
     * enterStage respawns.
     */
    private boolean bossArea = false;
    /**
     * Set every 200 frames by update2 and cleared when the flyer is placed in the last slot, or
     * when spawning is not allowed.
     */
    private boolean spawnPending = false;
    /**
     * stageCleared and gameOver freeze play: the update methods then only count frame, which
     * animates the result panel or the banner. dying runs the respawn sequence, which lasts until
     * frame 34.
     */
    private boolean stageCleared;
    private boolean gameOver;
    private boolean dying;
    // -------- World --------
    private Image backdrop;
    // -------- Player --------
    private Actor2 player;
    /**
     * Character chosen for the run; it is passed to every Actor2 built for the player and to the
     * HUD.
     */
    private int characterId;
    /**
     * Static so that getTile and isBlocked can read the tile grid without an instance. Each level
     * build replaces it.
     */
    private static SpriteMap map;
    /**
     * A second map layer drawn over the main one in some levels and animated between flags 21 and
     * 22. It is also static, so a layer from an earlier stage stays until another one is built.
     */
    private static SpriteMap overlayMap;
    /**
     * Frame counter for the walking images in stages 2 to 4 and for the boss sprite flip in stage
     * 5.
     */
    private int animTick;
    /**
     * Timer shared by the boss hurt shake, the upper-hit shake and the defeat fall in stage 5, and
     * by the delay in level 21's phase 5 scene.
     */
    private int actionTimer;
    /**
     * General frame counter. Scripts reset it to time pans and delays, the dying sequence acts at
     * 11 and 34, and the result, banner and intro overlays use it as their animation time.
     */
    private int frame;
    private Enemy[] enemies;
    /**
     * Current stage of level 21 (see the constants above). It is written only by loadStage and by
     * the stage++ step in updateGame.
     */
    private int stage;
    /**
     * Whether the player has passed the current stage's checkpoint. Respawns in stages 1 and 4
     * read it, and drawScene shows the reached marker.
     */
    private boolean checkpointReached;
    /**
     * True while a scripted scene runs. Pause is disabled, the gameplay update is skipped or
     * reduced, and the script moves the player itself.
     */
    private boolean cutsceneActive;
    /**
     * Frames since the current scene phase or step began. updateCutscene increments it once per
     * call, and some steps reset it to time camera pans.
     */
    private int animFrame;
    /**
     * Scene phase. startPhase only moves it forward, except that level 21 also allows repeats once
     * it is 5 or more. subStep is the step within the phase, and the scene ends once subStep
     * passes lastStep.
     */
    private int phase;
    /**
     * Counts closed dialogue lines in scripts that step through a list of lines; it also indexes
     * portraits when the prompts are drawn.
     */
    private int cursor;
    private int lastStep;
    private int subStep;
    /**
     * Slot ids of the speaker images for the current phase, set by startPhase and, in some phases,
     * rewritten step by step.
     */
    private int[] portraits;
    /**
     * Scratch arrays for resolveHits, one entry per enemy slot. Their length has to match the slot
     * array whenever resolveHits runs, because it indexes both with the same values.
     */
    private int[] shotDistances;
    private int[] shotOrder;
    /**
     * Thirty speed streaks for the flight, kept as five parallel arrays and refilled by
     * resetStreak.
     */
    private int[] streakX;
    private int[] streakY;
    private int[] streakWidth;
    private int[] streakHeight;
    private int[] streakColors;
    /**
     * Dialogue handshake. showMessage clears advance when it takes a new line, and drawMessage
     * sets it when a key closes the box, so true means no line is open and a script may move on.
     */
    private boolean advance;
    /**
     * Set while the text slides up by one 18 px line. textX and textY are the text origin, boxX
     * and boxY the clip box, and scrollStartY the y where the current slide began.
     */
    private boolean scrolling;
    private int textX;
    private int textY;
    private int scrollStartY;
    private int boxX;
    private int boxY;
    /**
     * The open dialogue line, or null when none is open; showMessage accepts a new line only while
     * this is null or empty.
     */
    private String message;
    /**
     * resumed records that the flight hint has been dismissed; hintShown is true while the hint is
     * on screen.
     */
    private boolean resumed;
    private boolean hintShown;
    /**
     * Step of the level 20 control hint chain, started at 1 after the opening script. renderFrame
     * draws arrows at steps 1, 2 and 4, and updateLogic moves the chain on.
     */
    private int hintStep;
    /**
     * Lower-body hits on the stage 5 boss; three of them start the phase 5 dialogue.
     */
    private int hitCount;
    /**
     * The angle for MathUtil.cosScaled and sinScaled; aimRising below is its sweep direction.
     */
    private int aimAngle;
    private boolean aimRising;
    /**
     * Drawing state of the stage 5 boss. bossShaking and bossShakeX give a short sideways shake
     * after an upper hit, bossHurt runs the hurt animation, and the two offsets move its images
     * down or back up.
     */
    private boolean bossShaking;
    private boolean bossHurt;
    private int bossShakeX;
    private int hurtOffsetY;
    private int defeatOffsetY;
    /**
     * Upper-zone hits since the boss last lost a point; three of them cost the boss one point.
     */
    private int upperHits;

    /**
     * Only resets per-run flags; the level itself is built later by loadStep. cutsceneActive
     * starts true, so a level whose load does not clear it begins in a scripted scene. advance
     * starts true because no dialogue line is open yet.
     */
    public BambooFlightScreen(int characterId) {
        stageCleared = false;
        gameOver = false;
        dying = false;
        animTick = 0;
        actionTimer = 0;
        frame = 0;
        cutsceneActive = true;
        animFrame = 0;
        advance = true;
        scrolling = false;
        resumed = false;
        hintShown = false;
        hintStep = 0;
        hitCount = 0;
        // The aim sweep starts midway, at 30.
        aimAngle = 30;
        aimRising = true;
        bossShaking = false;
        bossHurt = false;
        bossShakeX = 0;
        hurtOffsetY = 0;
        defeatOffsetY = 0;
        upperHits = 0;
        this.characterId = characterId;
    }

    // Loads the current level step by step, advancing GameScreen.targetProgress
    private void loadStep() {
        // Each call performs one loading step: 0 moves to 2, 2 loads the shared sprites and moves
        // to 4, and any later value builds the level for GameScreen.sceneId. A level therefore
        // needs at least three calls before transitioning can be set.
        switch (GameScreen.targetProgress) {
            case 0:
                GameScreen.targetProgress = 2;
                return;
            case 2:
                Hud.loadSprites();
                GameScreen.targetProgress = 4;
                return;
            default:
                {
                    switch (GameScreen.sceneId) {
                        case 20:
                            // Hud.mapSheet is assigned before closeStream() runs. If loading throws,
                            // the trace is printed, the field still holds that bank, and the rest
                            // of the level setup continues.
                            try {
                                (Hud.mapSheet = new ImageBank("map01", 48, 96)).closeStream();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Inside one call, each targetProgress value is overwritten by the next one.
                            // Only the value left at return, here 8, is seen by later calls.
                            GameScreen.targetProgress = 4;
                            // Fifteen slots at first. The opening script swaps them for two script
                            // enemies and then for the six stage enemies.
                            enemies = new Enemy[15];
                            (map = new SpriteMap(6, 8, 1, 2)).scrollSpeed = -2;
                            GameScreen.targetProgress = 5;
                            // The view bounds are 1224 px wide, and the camera range is set to the
                            // same span.
                            Hud.viewport.setBounds(0, 0, 1224, 320);
                            Hud.setCamera(0, 1224);
                            // Starts at x 24 facing right. When the opening script runs,
                            // startPhase(1) below moves the player to x 100.
                            player = new Actor2(characterId, 24, 255);
                            player.setFacing(1);
                            player.variant = 2;
                            GameScreen.targetProgress = 6;
                            Hud.paused = false;
                            // Two retries: the third death ends the game.
                            lives = 2;
                            // Cleared here so that startPhase decides. Outside hard mode it raises
                            // the flag again for phase 1; in hard mode it returns at once and play
                            // starts immediately.
                            cutsceneActive = false;
                            GameScreen.targetProgress = 7;
                            startPhase(1);
                            player.stand();
                            GameScreen.targetProgress = 8;
                            break;
                        case 21:
                            try {
                                (Hud.mapSheet = new ImageBank("map01", 48, 48)).closeStream();
                                (Hud.enemySheet = new ImageBank("enemy", 280, 280)).closeStream();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GameScreen.targetProgress = 4;
                            // loadStage uses slots up to 13 in the lava stage, so at least 14
                            // slots are needed.
                            enemies = new Enemy[15];
                            GameScreen.targetProgress = 6;
                            // Hard mode starts directly in stage 2 with no retries. loadStage
                            // builds the player because none exists yet, and variant is set
                            // afterwards because loadStage sets it to 0.
                            if (GameScreen.hardMode) {
                                map = new SpriteMap(6, 7, 0, 1);
                                loadStage(STAGE_UNDERGROUND);
                                player.variant = 3;
                                lives = 0;
                            } else {
                                (map = new SpriteMap(6, 6, 2, 0)).scrollSpeed = -2;
                                loadStage(STAGE_CAVE_ENTRANCE);
                                GameScreen.targetProgress = 7;
                                // Three retries in the normal game.
                                lives = 3;
                            }
                            player.health = 10;
                            GameScreen.targetProgress = 8;
                            break;
                        case 24:
                            try {
                                (Hud.mapSheet = new ImageBank("map35", 48, 48)).closeStream();
                                GameScreen.targetProgress = 4;
                                (Hud.enemySheet = new ImageBank("enemy", 280, 100)).closeStream();
                                GameScreen.targetProgress = 5;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Hard mode skips the scrolling part and the opening script. It begins
                            // in the sky arena with rounds already counting and no retries.
                            if (GameScreen.hardMode) {
                                bossArea = true;
                                roundsStarted = true;
                                lives = 0;
                            } else {
                                bossArea = false;
                                lives = 2;
                            }
                            cutsceneActive = false;
                            // The scrolling part uses the main table, a 3200 px world and a second
                            // map layer; the arena uses a single 480 px screen and the sky table.
                            if (!bossArea) {
                                map = new SpriteMap(15, 35, 6, 0);
                                GameScreen.targetProgress = 6;
                                overlayMap = new SpriteMap(0, 39, -1, 0);
                                GameScreen.targetProgress = 7;
                                startPhase(1);
                                if (!cutsceneActive) {
                                    player = new Actor2(characterId, 56, 264);
                                    player.variant = 4;
                                } else {
                                    player = new Actor2(1, 96, 264);
                                }
                                Hud.viewport.setBounds(0, 0, 3200, 320);
                                Hud.setCamera(0, 3190);
                                enemyData = mainSpawnTable;
                                // dataIndex is still 0 on a fresh screen object, so the table is
                                // read from its first group.
                                loadEnemies();
                            } else {
                                map = new SpriteMap(15, 36, 7, 1);
                                GameScreen.targetProgress = 6;
                                player = new Actor2(characterId, 86, 232);
                                player.variant = 4;
                                Hud.viewport.setBounds(0, 0, 480, 320);
                                Hud.setCamera(10, 470);
                                // In hard mode this branch runs with roundsStarted already set.
                                // The first checkRoundClear therefore finds every slot empty and
                                // loads a wave, and since round never rises in hard mode, the
                                // waves keep coming.
                                enemies = new Enemy[6];
                                // shotDistances and shotOrder are parallel to enemies and must
                                // keep the same length, which is 6 in the sky stage.
                                shotDistances = new int[enemies.length];
                                shotOrder = new int[enemies.length];
                                enemyData = skySpawnTable;
                            }
                            GameScreen.targetProgress = 7;
                            GameScreen.targetProgress = 8;
                            break;
                        case 27:
                            try {
                                (Hud.mapSheet = new ImageBank("map35", 48, 48)).closeStream();
                                GameScreen.targetProgress = 4;
                                (Hud.enemySheet = new ImageBank("enemy", 280, 280)).closeStream();
                                GameScreen.targetProgress = 5;
                                (Hud.enemyDataSheet = new ImageBank("enemydata")).closeStream();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // The normal game starts on the scrolling part with the final table;
                            // hard mode starts in the boss room.
                            if (!GameScreen.hardMode) {
                                map = new SpriteMap(15, 37, 8, 2);
                                GameScreen.targetProgress = 6;
                                Hud.viewport.setBounds(0, 0, 3200, 320);
                                Hud.setCamera(0, 3190);
                                player = new Actor2(characterId, 80, 192);
                                player.variant = 6;
                                // A one-slot placeholder; loadEnemies replaces it with one slot
                                // per table group.
                                enemies = new Enemy[1];
                                enemyData = finalSpawnTable;
                                loadEnemies();
                                // lives is set only in this branch; the hard-mode branch leaves it
                                // at its current value, which is 0 on a fresh screen object.
                                lives = 2;
                                GameScreen.targetProgress = 7;
                            } else {
                                map = new SpriteMap(4, 38, 9, 14);
                                Hud.viewport.setBounds(0, 0, 480, 320);
                                Hud.setCamera(0, 480);
                                boss = new Enemy(18, 200, 264, 0);
                                boss.setRange(30, 450);
                                boss.activate();
                                boss.init();
                                // Very high health for the hard-mode boss. enterStage sets 30 only
                                // when bossArea is true, and this branch does not set bossArea.
                                boss.health = 10000;
                                player = new Actor2(characterId, 24, 264);
                                player.variant = 6;
                                player.reset();
                                enemies = new Enemy[1];
                                cutsceneActive = false;
                                GameScreen.targetProgress = 7;
                            }
                            GameScreen.targetProgress = 8;
                            // hitArea starts as an empty rectangle in both halves of this level.
                            hitArea = new CollisionRect(0, 0, 0, 0);
                            break;
                        case 28:
                            {
                                try {
                                    (Hud.mapSheet = new ImageBank("map35", 48, 48)).closeStream();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GameScreen.targetProgress = 4;
                                // A map built without a tile grid (auxId -1), so getTile reports
                                // every cell as -1.
                                map = new SpriteMap(0, 40, -1, 0);
                                // The player starts at x 388, to the right of the tornado's
                                // initial x of 70.
                                player = new Actor2(characterId, 388, 232);
                                GameScreen.targetProgress = 5;
                                // A very wide world, 10000 px normally and 100000 in hard mode.
                                // update checks for the end of the flight only outside hard mode.
                                Hud.viewport.setBounds(0, 0, GameScreen.hardMode ? 100000 : 10000, 240);
                                Hud.setCamera(0, GameScreen.hardMode ? 100000 : 10000);
                                Hud.viewport.y = -240;
                                // The map offset is copied from the camera and does not follow it
                                // afterwards. Any later change to Hud.viewport.y, such as the -268
                                // below, has to be copied again.
                                map.originY = Hud.viewport.y;
                                GameScreen.targetProgress = 6;
                                crewUpright = true;
                                // The streak arrays are allocated once and kept across reloads;
                                // every entry is given new random values on each load.
                                if (streakX == null) {
                                    streakX = new int[30];
                                    streakY = new int[30];
                                    streakWidth = new int[30];
                                    streakHeight = new int[30];
                                    streakColors = new int[30];
                                }
                                for (int index = 0; index < 30; index++) {
                                    resetStreak(index);
                                }
                                lives = 3;
                                GameScreen.targetProgress = 7;
                                // Hard mode skips the opening scene and the hint, starts the
                                // tornado at 260 with the view lowered to -268, and gives no
                                // retries.
                                if (GameScreen.hardMode) {
                                    Hud.viewport.y = -268;
                                    lives = 0;
                                    tornadoX = 260;
                                    cutsceneActive = false;
                                    resumed = true;
                                    map.originY = Hud.viewport.y;
                                    player.stand();
                                    player.reset();
                                }
                                // The scene fades in from black once it is loaded; update holds
                                // the opening cutscene until the fade has ended.
                                Hud.startFade(false);
                                GameScreen.targetProgress = 8;
                                // Starts the level's music.
                                Hud.playTrack("2.4");
                                break;
                            }
                        default:
                            break;
                    }
                    // transitioning is set only when the level branch advanced targetProgress to 6 or more. A
                    // level with no case leaves targetProgress where it was, so every later call enters
                    // this branch again.
                    if (GameScreen.targetProgress >= 6) {
                        GameScreen.transitioning = true;
                    }
                    return;
                }
        }
    }

    // Switches the level into its second part without reloading resources
    private void restartSubStage() {
        // Only levels 24 and 27 have a second part. Level 24 moves the player into the six-slot
        // sky arena with the sky table. Level 27 builds the boss room with a new boss and empties
        // the slots, keeping the array length. update2 calls this on every flash frame at alpha
        // 229 or more while bossArea is set, and each call rebuilds the same state.
        switch (GameScreen.sceneId) {
            case 24:
                map = new SpriteMap(15, 36, 7, 1);
                player.setPosition(86, 232);
                player.setFacing(1);
                Hud.viewport.setBounds(0, 0, 480, 320);
                Hud.setCamera(10, 470);
                enemies = null;
                enemies = new Enemy[6];
                shotDistances = new int[enemies.length];
                shotOrder = new int[enemies.length];
                // The arena slots start empty; checkRoundClear in update2 fills them from this
                // table.
                enemyData = skySpawnTable;
                player.stand();
                player.reset();
                break;
            case 27:
                map = new SpriteMap(4, 38, 9, 14);
                Hud.viewport.setBounds(0, 0, 480, 320);
                Hud.setCamera(0, 480);
                boss = new Enemy(18, 200, 264, 0);
                boss.setRange(30, 450);
                player.setPosition(24, 264);
                player.reset();
                for (int index = 0; index < enemies.length; index++) {
                    enemies[index] = null;
                }
                return;
            default:
                break;
        }
    }

    /**
     * Per-frame logic of the copter flight. The steps run in order: load until the transition
     * starts, sync the map to the camera, then dying, fade, cutscene, hint and finally play. Each
     * gate returns early, so the later steps wait.
     */
    protected final void update() {
       boolean landed;
       if (this.cutsceneActive) {
          GameScreen.pauseAllowed = false;
       } else {
          GameScreen.pauseAllowed = true;
       }

       if (!GameScreen.transitioning) {
          this.loadStep();
       } else if (GameScreen.progress >= 60) {
          map.originX = Hud.viewport.x;
          map.originY = Hud.viewport.y - Hud.scrollOffset;
          // A player near the top of the screen makes ridden copters sink faster.
          if (this.player != null) {
             if (this.player.posY < 100) {
                this.gravity = 5;
             } else {
                this.gravity = 4;
             }
          }

          if (!this.gameOver && !this.stageCleared) {
             // At frame 11 the level is rebuilt for the next try, and at frame 34 control returns.
             if (this.dying) {
                if (this.frame == 11) {
                   this.enterStage();
                }

                if (this.frame == 34) {
                   this.dying = false;
                }

                ++this.frame;
             } else if (!Hud.ready) {
                if (GameScreen.pauseMenuOpen) {
                   return;
                }

                // While the opening fade runs, the first dialogue line is queued. startPhase(1)
                // acts only on the first call, because later calls see phase 1 already set.
                // Gameplay waits until the fade ends.
                if (Hud.fadeActive) {
                   if (!GameScreen.hardMode) {
                      this.startPhase(1);
                      if (this.phase == 1) {
                         this.showMessage("Chúng ta phải dùng chong chóng tre bay qua.", 10, 275);
                      }
                   }

                   return;
                }

                // updateCutscene may finish the cutscene. Gameplay resumes only if it did so without
                // starting a transition.
                if (this.cutsceneActive) {
                   this.updateCutscene();
                   if (this.cutsceneActive) {
                      return;
                   }

                   if (Hud.ready) {
                      return;
                   }
                }

                // Gameplay stays frozen while the hint is up. render clears hintShown and sets
                // resumed on the key press, so the hint appears only once.
                if (this.hintShown) {
                   return;
                }

                // Set on the first play frame after frame has passed 0. The band drawn here is
                // painted over by render every frame together with the hint text.
                if (!this.resumed && this.frame > 0 && !this.hintShown) {
                   GameCanvas.graphics.fillRect(0, 120, 240, 80);
                   this.hintShown = true;
                }

                // lastSeconds keeps the seconds from before updateTimer. A point is scored only when the
                // flying time actually rose to a positive multiple of 5, for example 9 to 10.
                if (GameScreen.hardMode && this.flying) {
                   this.lastSeconds = Hud.elapsedSeconds;
                   Hud.updateTimer();
                   if (Hud.elapsedSeconds > 0 && Hud.elapsedSeconds % 5 == 0 && this.lastSeconds < Hud.elapsedSeconds) {
                      Hud.addScore();
                   }
                }

                // In the normal game, passing a point 120 px before viewport.w ends the flight:
                // the phase 2 closing scene starts and both copters are dropped.
                if (!GameScreen.hardMode && this.player.posX > Hud.viewport.w - 120) {
                   this.startPhase(2);
                   this.upperCopter = null;
                   this.lowerCopter = null;
                } else {
                   this.player.update();
                   switch (this.player.state) {
                      // In state 3 flight begins if it had not already, and any copter being
                      // ridden is switched to falling.
                      case 3:
                         if (!this.flying) {
                            this.flying = true;
                         }

                         if (this.player.tick >= 0) {
                            if (this.ridingUpper) {
                               this.ridingUpper = false;
                               this.upperFalling = true;
                            }

                            if (this.ridingLower) {
                               this.ridingLower = false;
                               this.lowerFalling = true;
                            }
                         }

                         if (Hud.inRange(0, 7, this.player.tick)) {
                            if (this.upperFalling) {
                               // On ticks 0 to 7 the falling copter's y grows by 4 * tick * tick,
                               // because the product binds before the shift. At tick 3 that is 36
                               // px and at tick 7 it is 196 px, which takes it off the 240 px
                               // view.
                               this.upperCopter.y += this.player.tick * this.player.tick << 2;
                            }

                            if (this.lowerFalling) {
                               this.lowerCopter.y += this.player.tick * this.player.tick << 2;
                            }
                         }

                         // At tick 8 one falling copter is released, the upper one first. Because
                         // of the else, a lower copter falling at the same time is kept.
                         if (this.player.tick == 8) {
                            if (this.upperFalling) {
                               this.ridingUpper = false;
                               this.upperFalling = false;
                               this.upperCopter = null;
                            } else if (this.lowerFalling) {
                               this.ridingLower = false;
                               this.lowerFalling = false;
                               this.lowerCopter = null;
                            }
                         }
                         break;
                      case 14:
                         // step toward the jump target, landing on a bamboo copter if one is reached from above
                         landed = false;
                         int step = 0;
                         int stepX = 0;
                         int stepY = 0;
                         // maxSteps is the larger of the horizontal and vertical distances moved
                         // this frame, so the sweep tests one pixel step at a time. stepX and
                         // stepY each grow by one per pass until they reach their own distance.
                         // For a move of 6 across and 10 down, the body is tested at offsets from
                         // (1,1) up to (6,10).
                         int maxSteps = Math.abs(this.player.posY - this.player.prevY) > Math.abs(this.player.posX - this.player.prevX) ? Math.abs(this.player.posY - this.player.prevY) : Math.abs(this.player.posX - this.player.prevX);

                         while(true) {
                            if (step <= maxSteps) {
                               ++stepX;
                               ++stepY;
                               if (Math.abs(this.player.posY - this.player.prevY) < stepY) {
                                  stepY = Math.abs(this.player.posY - this.player.prevY);
                               }

                               if (stepX > Math.abs(this.player.posX - this.player.prevX)) {
                                  stepX = Math.abs(this.player.posX - this.player.prevX);
                               }

                               this.player.body.setPosition(this.player.posX + stepX, this.player.posY + stepY);
                               // The lower copter is checked first. A player whose feet are at
                               // most 5 px below the copter's top lands and is placed 3 px into
                               // it. A deeper overlap counts as striking its side and sets state
                               // 15 instead. In both cases the sweep stops.
                               if (this.lowerCopter != null && CollisionRect.intersects(this.player.body, this.lowerCopter)) {
                                  if (this.player.posY - this.lowerCopter.y <= 5) {
                                     this.player.posX += stepX;
                                     this.player.posY = this.lowerCopter.y + 3;
                                     landed = true;
                                     this.ridingLower = true;
                                  } else {
                                     this.player.setState(15);
                                  }
                                  break;
                               }

                               if (this.upperCopter != null && CollisionRect.intersects(this.player.body, this.upperCopter)) {
                                  if (this.player.posY - this.upperCopter.y <= 5) {
                                     this.player.posX += stepX;
                                     this.player.posY = this.upperCopter.y + 3;
                                     landed = true;
                                     this.ridingUpper = true;
                                  } else {
                                     this.player.setState(15);
                                  }
                                  break;
                               }

                               ++step;
                               continue;
                            }

                            landed = false;
                            break;
                         }

                         // Landing sets state 1, standing, and the riding flag then carries the
                         // player with the copter.
                         if (landed) {
                            this.player.setState(1);
                         }
                         break;
                      case 26:
                         // At tick 6 of state 26 a copter appears 34 px right of the player (x
                         // plus 50, minus half its 32 px width). Before flight it replaces the
                         // upper copter; in flight it fills the upper slot, then the lower one,
                         // and is not created when both exist. Near the top (y below 40) it is
                         // placed at the player's y instead of 39 px above.
                         if (this.player.tick == 6) {
                            if (!this.flying) {
                               this.upperCopter = new CollisionRect(this.player.posX + 50 - 32 / 2, this.player.posY - 39, 32, 38);
                            } else if (this.upperCopter == null) {
                               this.upperCopter = new CollisionRect(this.player.posX + 50 - 32 / 2, this.player.posY < 40 ? this.player.posY : this.player.posY - 39, 32, 38);
                            } else if (this.lowerCopter == null) {
                               this.lowerCopter = new CollisionRect(this.player.posX + 50 - 32 / 2, this.player.posY < 40 ? this.player.posY : this.player.posY - 39, 32, 38);
                            }
                         }
                   }

                   // While riding, the copter sinks by gravity and the player is kept 3 px into
                   // its top.
                   if (this.ridingUpper && this.upperCopter != null) {
                      this.upperCopter.y += this.gravity;
                      this.player.posY = this.upperCopter.y + 3;
                   }

                   if (this.ridingLower) {
                      this.lowerCopter.y += this.gravity;
                      this.player.posY = this.lowerCopter.y + 3;
                   }

                   if (this.flying) {
                      if (this.upperCopter != null) {
                         this.upperCopter.x += this.speed;
                      }

                      if (this.lowerCopter != null) {
                         this.lowerCopter.x += this.speed;
                      }

                      this.player.posX += this.speed;
                      // The tornado moves 2 or 3 px per frame faster than the player, chosen by
                      // Hud.rollOneIn(2).
                      this.tornadoX += this.speed + (Hud.rollOneIn(2) ? 3 : 2);
                      // The gap is capped at 140 px. For player x 1000 and tornado x 850 the gap
                      // is 150, so the tornado jumps to 860.
                      if (this.player.posX - this.tornadoX > 140) {
                         this.tornadoX = this.player.posX - 160 + 20;
                      }
                   }

                   // the pursuer caught up: hurt the player and push the pursuer back for a few frames
                   this.player.flashing = false;
                   // Inside 59 px the player loses one health point per frame, and the push-back
                   // restarts at step 1.
                   if (this.player.posX - this.tornadoX < 59) {
                      this.player.health--;
                      this.player.flashing = true;
                      this.knockbackStep = 1;
                   }

                   if (this.knockbackStep > 0) {
                      // The push-back moves the tornado left by 15, 13, 11, 9 and 7 px on steps 1
                      // to 5, because (step - 1) << 1 is subtracted from 15. That is 55 px in all
                      // before the counter resets.
                      this.tornadoX -= 15 - (this.knockbackStep - 1 << 1);
                      ++this.knockbackStep;
                   }

                   if (this.knockbackStep > 5) {
                      this.knockbackStep = 0;
                   }

                   // The camera is centred before movement is applied, and map.originX is set
                   // afterwards so render uses the updated view.
                   this.centerCamera();
                   this.player.applyMovement();
                   map.originX = Hud.viewport.x;
                   ++this.frame;
                   // Falling below y 360 empties health so that handleFall counts the death.
                   if (this.player.posY >= 360) {
                      this.player.health = 0;
                   }

                   this.handleFall();
                }
             }
          } else {
             ++this.frame;
          }
       }
    }

    /**
     * Does nothing while health remains. Otherwise it spends one life. With 0 or more
     * lives left the dying sequence restarts at frame 0. For example, lives 1 becomes 0 and the
     * player keeps dying-and-returning, while lives 0 becomes -1 and the game is over.
     */
    private void handleFall() {
       if (this.player.health > 0) {
          return;
       }

       if (this.player.health <= 0) {
          --this.lives;
       }

       if (this.lives >= 0) {
          this.dying = true;
          this.frame = 0;
          return;
       }

       this.gameOver = true;
       this.frame = 0;
    }

    /**
     * Draws the two flight clouds at screen positions and moves them left by 3 and 2 px per call.
     * A cloud past x -60 reappears at a random x from 250 to 270 and a random y from 10 to 100,
     * just off the right edge of the 240 px view.
     */
    private void scrollClouds(int intensity) {
       GameCanvas.graphics.drawImage(Hud.mapSheet.getRaw(2), this.cloud1X, this.cloud1Y, 20);
       GameCanvas.graphics.drawImage(Hud.mapSheet.getRaw(3), this.cloud2X, this.cloud2Y, 20);
       this.cloud1X -= 3;
       this.cloud2X -= 2;
       if (this.cloud1X < -60) {
          this.cloud1X = GameCanvas.randomInt(250, 270);
          this.cloud1Y = GameCanvas.randomInt(10, 100);
       }

       if (this.cloud2X < -60) {
          this.cloud2X = GameCanvas.randomInt(250, 270);
          this.cloud2Y = GameCanvas.randomInt(10, 100);
       }
    }

    /**
     * Acts only after roundsStarted. A round is clear when every enemy slot is null. The two branches
     * exclude each other: either the stage is cleared or the next round is loaded.
     */
    private void checkRoundClear() {
       if (this.roundsStarted) {
          this.allCleared = true;

          // Any remaining slot clears allCleared. Dying enemies are removed by setting their slot
          // to null, which is what ends a round.
          for(int index = 0; index < this.enemies.length; ++index) {
             if (this.enemies[index] != null) {
                this.allCleared = false;
             }
          }

          if (this.allCleared && this.round >= this.roundCount) {
             this.stageCleared = true;
             this.frame = 0;
             // Unlocks sceneId - 19, for example level 25 unlocks 6. Progress is only raised
             // and saved, and only while below 10.
             if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                GameScreen.saveCounts();
             }
          }

          if (this.allCleared && this.round < this.roundCount) {
             // Each new round reads the same table again from its first group.
             this.dataIndex = 0;
             this.loadEnemies();
             // Replay mode does not advance round, so it reloads rounds without ever reaching the
             // clear.
             if (!GameScreen.hardMode) {
                ++this.round;
             }
          }

       }
    }

    protected final void render() {
       // Nothing is drawn once Hud.ready is set.
       if (!Hud.ready) {
          // The ground clouds scroll by 12 px per frame in flight and stand still before it.
          if (this.flying) {
             this.drawClouds(12);
          } else {
             this.drawClouds(0);
          }

          if (this.flying) {
             this.scrollClouds(3);
          }

          // The tornado is drawn from four slot sprites at tornadoX plus viewport.x. It bobs 2 px
          // on alternate pairs of frames, and its flag values cycle from 21 upward with frame.
          SlotTable.slots[SlotTable.acquireSlot(199)].drawPlain(true, this.tornadoX + Hud.viewport.x, 35);
          SlotTable.slots[SlotTable.acquireSlot(199)].drawByFlagValue(true, this.tornadoX + Hud.viewport.x, 35 - (this.frame / 2 % 2 == 0 ? 2 : 0), this.frame / 2 % 4 + 21);
          SlotTable.slots[SlotTable.acquireSlot(202)].drawByFlagValue(true, this.tornadoX + Hud.viewport.x + 5, 203, this.frame % 4 + 21);
          SlotTable.slots[SlotTable.acquireSlot(50)].drawByFlagValue(true, this.tornadoX + Hud.viewport.x, 63, this.frame / 2 % 2 + 21);
          map.draw();
          // Copters are drawn with actor image 54; their world x is converted to screen x, and
          // their y is used as it is.
          if (this.upperCopter != null) {
             GameCanvas.graphics.drawImage(Hud.actorSheet.getRaw(54), this.upperCopter.x + Hud.viewport.x, this.upperCopter.y, 20);
          }

          if (this.lowerCopter != null) {
             GameCanvas.graphics.drawImage(Hud.actorSheet.getRaw(54), this.lowerCopter.x + Hud.viewport.x, this.lowerCopter.y, 20);
          }

          // The player is hidden during scripts, which draw it themselves when needed, and after
          // the stage is cleared.
          if (!this.cutsceneActive && !this.stageCleared) {
             this.player.draw();
             if (this.player.state == 26 && Hud.inRange(0, 2, this.player.tick)) {
                // swing streaks in front of the player
                int lineX = this.player.screenX + 10;
                int lineY = this.player.screenY - 42;
                // Two swing lines in white (0xFFFFFF), each drawn twice 1 px apart so they are 2
                // px thick.
                GameCanvas.graphics.setColor(16777215);

                for(int i = 0; i < 2; ++i) {
                   GameCanvas.graphics.drawLine(lineX, lineY - i, lineX + 20, lineY - i - 10);
                   GameCanvas.graphics.drawLine(lineX, lineY + i + 10, lineX + 20, lineY + i + 10 + 10);
                }
             }
          }

          if (this.flying) {
             Graphics graphics = GameCanvas.graphics;

             // Speed streaks move 50 px left per rendered frame and respawn once fully past the
             // left edge. The colour, y, width and height arrays are indexed in step with streakX.
             for(int index = 0; index < this.streakX.length; ++index) {
                graphics.setColor(this.streakColors[index]);
                graphics.fillRect(this.streakX[index], this.streakY[index], this.streakWidth[index], this.streakHeight[index]);
                this.streakX[index] -= 50;
                if (this.streakX[index] + this.streakWidth[index] < 0) {
                   this.resetStreak(index);
                }
             }
          }

          if (this.cutsceneActive) {
             Graphics graphics = GameCanvas.graphics;
             if (this.cutsceneActive) {
                // Phase 1 draws the crew at fixed world positions. During the fade one more figure
                // is shown at x 380; after it, the portrait, the message bar and the text follow
                // subStep.
                switch (this.phase) {
                   case 1:
                      SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(this.crewUpright, 310 + Hud.viewport.x, 233);
                      SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(this.crewUpright, 360 + Hud.viewport.x, 233);
                      SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(this.crewUpright, 330 + Hud.viewport.x, 233);
                      SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(this.crewUpright, 340 + Hud.viewport.x, 233);
                      if (Hud.fadeActive) {
                         SlotTable.slots[SlotTable.acquireSlot(77)].drawPlain(this.crewUpright, 380 + Hud.viewport.x, 233);
                      } else {
                         switch (this.subStep) {
                            case 1:
                            case 3:
                               if (!this.advance) {
                                  SlotTable.slots[SlotTable.acquireSlot(77)].drawPlain(this.crewUpright, 380 + Hud.viewport.x, 233);
                                  if (this.cursor < this.portraits.length) {
                                     // Portraits alternate sides by cursor: even lines are drawn
                                     // unmirrored at x 40, odd lines mirrored at x 200, both
                                     // centred on y 262 by subtracting half the image height. The
                                     // message bar image is anchored with 36, which is
                                     // BOTTOM|LEFT.
                                     SlotTable.slots[SlotTable.acquireSlot(this.portraits[this.cursor])].drawPlain(this.cursor % 2 != 0, this.cursor % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(this.portraits[this.cursor])].height / 2);
                                     graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                     switch (this.cursor) {
                                        case 0:
                                        case 1:
                                        case 2:
                                        case 3:
                                        case 4:
                                        case 5:
                                        case 6:
                                        case 7:
                                           this.drawMessage(this.message, 1670146, 11);
                                           break;
                                        default:
                                           break;
                                     }
                                  }
                               }
                               break;
                            case 2:
                               SlotTable.slots[SlotTable.acquireSlot(77)].drawPlain(this.crewUpright, 380 + Hud.viewport.x, 233);
                               break;
                            case 4:
                               this.player.draw();
                               break;
                            case 5:
                               this.player.draw();
                               if (!this.advance) {
                                  // At step 5 only odd cursors up to 4 are mirrored to the right
                                  // side; later lines stay on the left.
                                  SlotTable.slots[SlotTable.acquireSlot(this.portraits[this.cursor])].drawPlain(this.cursor % 2 != 0 && this.cursor <= 4, this.cursor % 2 != 0 && this.cursor <= 4 ? 200 : 40, 262 - SlotTable.slots[SlotTable.acquireSlot(this.portraits[this.cursor])].height / 2);
                                  graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                  this.drawMessage(this.message, 1670146, 11);
                               }
                               break;
                            case 6:
                               this.player.draw();
                               break;
                            default:
                               break;
                         }
                      }
                      break;
                   // Phase 2 draws its figures at screen positions that do not depend on the
                   // camera.
                   case 2:
                      switch (this.subStep) {
                         case 1:
                            GameCanvas.graphics.drawImage(Hud.actorSheet.getRaw(54), 180, 177, 20);
                            SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 200, 180);
                            break;
                         case 2:
                            GameCanvas.graphics.drawImage(Hud.actorSheet.getRaw(54), 180, 177, 20);
                            SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 200, 180);
                            SlotTable.slots[SlotTable.acquireSlot(this.portraits[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(this.portraits[0])].height / 2);
                            graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                            this.drawMessage(this.message, 1670146, 11);
                            // At full fade a black fill covers the whole 240 × 320 screen, so
                            // nothing shows through before the next step.
                            if (Hud.fadeAlpha >= 250) {
                               GameCanvas.graphics.setColor(0);
                               GameCanvas.graphics.fillRect(0, 0, 240, 320);
                            }
                            break;
                         case 3:
                            // Each figure is drawn twice, once with flag value 21 or 22 and once
                            // plain, and it bobs by 1 px as animFrame alternates.
                            SlotTable.slots[SlotTable.acquireSlot(164)].drawByFlagValue(true, 140, 175 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 2 == 0 ? 21 : 22);
                            SlotTable.slots[SlotTable.acquireSlot(164)].drawPlain(true, 140, 175 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(86)].drawByFlagValue(true, 120, 200 + (this.animFrame % 2 == 0 ? 1 : 0), this.animFrame % 2 == 0 ? 21 : 22);
                            SlotTable.slots[SlotTable.acquireSlot(86)].drawPlain(true, 120, 200 + (this.animFrame % 2 == 0 ? 1 : 0));
                            SlotTable.slots[SlotTable.acquireSlot(207)].drawByFlagValue(true, 95, 165 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 2 == 0 ? 21 : 22);
                            SlotTable.slots[SlotTable.acquireSlot(207)].drawPlain(true, 95, 165 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(184)].drawByFlagValue(true, 70, 195 + (this.animFrame % 2 == 0 ? 1 : 0), this.animFrame % 2 == 0 ? 21 : 22);
                            SlotTable.slots[SlotTable.acquireSlot(184)].drawPlain(true, 70, 195 + (this.animFrame % 2 == 0 ? 1 : 0));
                            // During the transformation (state 7) the player's sprite is drawn
                            // once more with this frame's flag value.
                            if (this.player.state == 7) {
                               SlotTable.slots[SlotTable.acquireSlot(this.player.spriteId)].drawByFlagValue(this.player.facingRight, this.player.screenX + this.player.drawOffsetX, this.player.screenY - this.player.drawOffsetY - Hud.scrollOffset, this.animFrame % 2 == 0 ? 21 : 22);
                            }

                            this.player.draw();
                            if (!this.advance) {
                               SlotTable.slots[SlotTable.acquireSlot(this.portraits[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(this.portraits[0])].height / 2);
                               graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                               this.drawMessage(this.message, 1670146, 11);
                            }

                            if (Hud.fadeAlpha >= 250) {
                               GameCanvas.graphics.setColor(0);
                               GameCanvas.graphics.fillRect(0, 0, 240, 320);
                            }
                            break;
                         case 4:
                            // Five figures follow anchorX, which the script moves right; their
                            // flag values cycle from 21 to 23.
                            SlotTable.slots[SlotTable.acquireSlot(165)].drawByFlagValue(true, this.anchorX - 30, 175 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            SlotTable.slots[SlotTable.acquireSlot(165)].drawPlain(true, this.anchorX - 30, 175 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(87)].drawByFlagValue(true, this.anchorX - 50, 200 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            SlotTable.slots[SlotTable.acquireSlot(87)].drawPlain(true, this.anchorX - 50, 200 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(208)].drawByFlagValue(true, this.anchorX - 75, 165 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            SlotTable.slots[SlotTable.acquireSlot(208)].drawPlain(true, this.anchorX - 75, 165 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(185)].drawByFlagValue(true, this.anchorX - 100, 195 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            SlotTable.slots[SlotTable.acquireSlot(185)].drawPlain(true, this.anchorX - 100, 195 + (this.animFrame % 2 == 0 ? 0 : 1));
                            SlotTable.slots[SlotTable.acquireSlot(68)].drawByFlagValue(true, this.anchorX, 190 + (this.animFrame % 2 == 0 ? 0 : 1), this.animFrame % 3 + 21);
                            SlotTable.slots[SlotTable.acquireSlot(68)].drawPlain(true, this.anchorX, 190 + (this.animFrame % 2 == 0 ? 0 : 1));
                            // The black fill covers animFrame 0 and 1; the script starts the
                            // fade-in when animFrame is 1.
                            if (this.animFrame <= 1) {
                               graphics.setColor(0);
                               graphics.fillRect(0, 0, 240, 320);
                            }
                      }
                }
             }
          }

          // The hint band is drawn again every frame until it is dismissed. Anchor 33 is
          // BOTTOM|HCENTER, so each line is centred on x 120 with its bottom at the given y.
          if (this.hintShown) {
             Graphics graphics = GameCanvas.graphics;
             graphics.setColor(0);
             graphics.fillRect(0, 130, 240, 60);
             graphics.setColor(16777215);
             String line = "Nhấn phím 5 để sử dụng đạo cụ";
             graphics.drawString(line, 120, 160, 33);
             line = "Nhấn phím 6/3 để nhảy tới trước";
             graphics.drawString(line, 120, 178, 33);
             // Either accepted key dismisses the hint, and update resumes play on the next frame.
             if (GameCanvas.keyCode == -5 || GameCanvas.keyCode == 53) {
                this.resumed = true;
                this.hintShown = false;
             }
          }

          Hud.drawScore();
          // The HUD is hidden during cutscenes. stageCleared here marks stage clear.
          if (!this.cutsceneActive) {
             Hud.drawHud(GameCanvas.graphics, this.characterId, this.lives, this.player.health);
          }

          // The result panel, the game-over banner and the respawn intro all take frame as their
          // animation time.
          if (this.stageCleared) {
             Hud.drawResultPanel(53, 144, this.frame);
          }

          if (this.gameOver) {
             Hud.drawRoundBanner(51, 144, this.frame);
          }

          if (this.dying) {
             Hud.drawStageIntro(this.characterId, this.lives, this.frame, 100, 160);
          }

          Hud.updateFade();
       }
    }

    /**
     * Draws and scrolls four clouds, each 177 px wide and spaced 177 px apart (0, 177, 354, 531),
     * over a 240 px wide view. shift is the number of pixels they move left per call.
     */
    private void drawClouds(int shift) {
        // A cloud is drawn only when its left or right edge lies within the 0 to 240 view. A 177
        // px cloud cannot cover the whole view, so checking both edges finds every visible cloud.
        if (Hud.inRange(0, 240, cloudX1) || Hud.inRange(0, 240, cloudX1 + 177)) {
            GameCanvas.drawSprite(Hud.miscSheet.getRaw(18), cloudX1, 196, 0);
        }

        if (Hud.inRange(0, 240, cloudX2) || Hud.inRange(0, 240, cloudX2 + 177)) {
            GameCanvas.drawSprite(Hud.miscSheet.getRaw(18), cloudX2, 196, 2);
        }

        if (Hud.inRange(0, 240, cloudX3) || Hud.inRange(0, 240, cloudX3 + 177)) {
            GameCanvas.drawSprite(Hud.miscSheet.getRaw(18), cloudX3, 196, 0);
        }

        if (Hud.inRange(0, 240, cloudX4) || Hud.inRange(0, 240, cloudX4 + 177)) {
            GameCanvas.drawSprite(Hud.miscSheet.getRaw(18), cloudX4, 196, 2);
        }

        cloudX1 -= shift;
        cloudX2 -= shift;
        cloudX3 -= shift;
        cloudX4 -= shift;
        // A cloud at or past -240 is moved 177 px right of the one behind it in the cycle. With
        // shift 12, cloudX1 reaches -240 after 20 calls while cloudX4 is at 291, so cloudX1
        // becomes 468 and the chain keeps its 177 px spacing.
        if (cloudX1 <= -240) {
            cloudX1 = cloudX4 + 177;
        }

        if (cloudX2 <= -240) {
            cloudX2 = cloudX1 + 177;
        }

        if (cloudX3 <= -240) {
            cloudX3 = cloudX2 + 177;
        }

        if (cloudX4 <= -240) {
            cloudX4 = cloudX3 + 177;
        }
    }

    /**
     * Builds the slot array and the per-group arrays from enemyData. The previous enemies array is
     * replaced, and its new length is the number of groups.
     */
    private void loadEnemies() {
        defeated = new boolean[enemyData.length / 5];
        enemyKind = new int[enemyData.length / 5];
        enemyX = new int[enemyData.length / 5];
        enemyY = new int[enemyData.length / 5];
        enemyMinX = new int[enemyData.length / 5];
        enemyMaxX = new int[enemyData.length / 5];
        enemies = new Enemy[enemyData.length / 5];
        // The shot distance and order arrays exist only for scene 24.
        if (GameScreen.sceneId == 24) {
            shotDistances = new int[enemyData.length / 5];
            shotOrder = new int[enemyData.length / 5];
        }
        // Clearing the flags first means every table group is built again, including groups killed
        // in the last round.
        for (int i = 0; i < defeated.length; i++) {
            defeated[i] = false;
        }

        // five values per enemy: kind, x, y, range start, range end
        for (int i = 0; i < defeated.length; i++) {
            enemyKind[i] = enemyData[dataIndex++];
            enemyX[i] = enemyData[dataIndex++];
            enemyY[i] = enemyData[dataIndex++];
            enemyMinX[i] = enemyData[dataIndex++];
            enemyMaxX[i] = enemyData[dataIndex++];
        }
        // the last slot is left free for the spawned flyer
        for (int i = 0; i < enemies.length - 1; i++) {
            if (!defeated[i]) {
                enemies[i] = new Enemy(enemyKind[i], enemyX[i], enemyY[i], 0);
                enemies[i].setRange(enemyMinX[i], enemyMaxX[i]);
            }
        }
    }

    /**
     * Applies the player's melee strike to the enemies and enemy contact to the player, one slot
     * at a time. Enemies already dying (state 14), in state 4, or without health are skipped.
     */
    private void collideEnemies() {
        if (enemies == null) {
            return;
        }
        label50:
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state != 14 && enemies[i].state != 4 && enemies[i].health > 0) {
                // The strike lands only on tick 4 of attack state 11. To the right it reaches half
                // the enemy's hitbox width plus 40 px; to the left, half the width plus 80 px.
                if (player.state == 11 && player.tick == 4) {
                    if (player.facingRight) {
                        if (Hud.inRange(player.posX, player.posX + enemies[i].hitBox.w / 2 + 40, enemies[i].posX)) {
                            // Kinds 7 and 8 are matched against a 50 px band at the player's
                            // height. Other kinds count when a point 20 px above the player's feet
                            // lies within 52 px above the enemy's feet. A hit marks the group as
                            // defeated and starts death state 14.
                            switch (enemies[i].type) {
                                case 7:
                                case 8:
                                    if (Hud.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
                                        defeated[i] = true;
                                        enemies[i].setState(14);
                                    }
                                    break;
                                default:
                                    if (Hud.inRange(enemies[i].posY - 52, enemies[i].posY, player.posY - 20)) {
                                        defeated[i] = true;
                                        enemies[i].setState(14);
                                    }
                            }
                        }
                    } else if (Hud.inRange(player.posX, player.posX - enemies[i].hitBox.w / 2 - 80, enemies[i].posX)) {
                        if (enemies[i].type != 7 && enemies[i].type != 8 || Hud.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
                            defeated[i] = true;
                            enemies[i].setState(14);
                        }
                    }
                }

                // playerOnTop is recomputed for each enemy, so the value left after the loop
                // comes from the last enemy that reached this point.
                playerOnTop = true;
                switch (player.state) {
                    case 1:
                    case 2:
                        // While standing or walking with either foot edge on tile 4, playerOnTop is
                        // cleared and contact with this enemy is skipped.
                        if (getTile(player.posX - player.halfWidth, player.posY + 2) == 4 || getTile(player.posX + player.halfWidth, player.posY + 2) == 4) {
                            playerOnTop = false;
                            continue label50;
                        }
                        break;
                    // These states, STATE_GETHIT among them, ignore contact, so a hit cannot
                    // repeat while its reaction plays.
                    case 6:
                    case 12:
                    case 19:
                    case 23:
                    case 24:
                    case 25:
                        continue;
                    default:
                        break;
                }

                if (CollisionRect.intersects(player.body, enemies[i].hitBox) && enemies[i].state != 14 && enemies[i].state != 4) {
                    // The player turns to face the enemy before the hit state starts.
                    if (player.posX > enemies[i].posX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }

                    player.setState(STATE_GETHIT);
                }
            }
        }

    }

    /**
     * Rebuilds the current level for the next try; the dying sequence calls it at frame 11. Health
     * is refilled first, then each level restores its positions and enemies.
     */
    private void enterStage() {
        player.health = 10;
        switch (GameScreen.sceneId) {
            // Level 20 gets the same six stage enemies and hint step 1 that the end of its opening
            // script sets up.
            case 20:
                player.setPosition(24, 255);
                hintStep = 1;
                enemies = null;
                enemies = new Enemy[6];
                enemies[0] = new Enemy(4, 424, 216, 0);
                enemies[0].setRange(424, 426);
                enemies[1] = new Enemy(4, 520, 255, 0);
                enemies[1].setRange(465, 631);
                enemies[2] = new Enemy(4, 650, 255, 0);
                enemies[2].setRange(565, 780);
                enemies[3] = new Enemy(4, 780, 255, 0);
                enemies[3].setRange(665, 880);
                enemies[4] = new Enemy(4, 900, 255, 0);
                enemies[4].setRange(700, 1000);
                enemies[5] = new Enemy(4, 1126, 216, 0);
                enemies[5].setRange(1051, 1200);

                player.setState(1);
                player.selectImage();
                player.flashTimer = 0;
                player.flashing = false;
                map.originX = 0;
                return;
            case 24:
                // In the arena the round counter restarts at 0 and the slots are emptied. Once
                // rounds have started, checkRoundClear reloads the first wave and counts it as
                // round 1; in hard mode round stays at 0.
                if (bossArea) {
                    round = 0;

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = null;
                    }

                    checkRoundClear();
                    player.setPosition(100, 231);
                    player.setState(1);
                    player.facingRight = true;
                } else {
                    // On the scrolling part the whole table is read again from its start, and the
                    // view returns to the left edge.
                    dataIndex = 0;
                    loadEnemies();
                    player.setPosition(20, 264);
                    player.setState(1);
                    player.selectImage();
                    player.facingRight = true;
                    Hud.viewport.setPosition(0, 0);
                    map.originX = 0;
                }
                player.selectImage();
                return;
            case 27:
                if (bossArea) {
                    // For each retry in the boss room the boss is put back at its start point with
                    // 30 health.
                    boss.health = 30;
                    boss.setPosition(200, 263);
                    player.setState(1);
                    player.setPosition(24, 263);
                    player.facingRight = true;
                } else {
                    dataIndex = 0;
                    loadEnemies();
                    player.setPosition(70, 192);
                    player.setState(1);
                    player.selectImage();
                    player.facingRight = true;
                    player.updatePosition();
                    scrollCameraX();
                    Hud.viewport.setPosition(0, 0);
                    map.originX = 0;
                }

                prepareStage();
                player.flashTimer = 0;
                player.flashing = false;
                player.facingRight = true;
                player.selectImage();
                return;
            case 28:
                player.setPosition(388, 232);
                player.setState(1);
                player.selectImage();
                player.updatePosition();
                // viewport.x of -268 puts the view's left edge at world x 268, so the player at
                // 388 appears at screen x 120. The copters and both ride states are cleared, so
                // the retry starts on the ground before flight.
                Hud.viewport.x = -268;
                map.originX = Hud.viewport.x;
                flying = false;
                ridingUpper = false;
                upperFalling = false;
                upperCopter = null;
                ridingLower = false;
                lowerFalling = false;
                lowerCopter = null;
                tornadoX = 260;
                player.selectImage();
                break;
            default:
                break;
        }

    }

    /**
     * Frame logic of levels 24 and 27. While the flash runs, only restartSubStage may act. While a
     * script runs, only the player's image and frame advance, because render2 runs the script.
     */
    protected final void update2() {
        if (cutsceneActive) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }

        if (!GameScreen.transitioning) {
            loadStep();
            return;
        }

        if (GameScreen.progress < 60) {
            return;
        }

        map.originY = Hud.viewport.y - Hud.scrollOffset;
        if (GameScreen.pauseMenuOpen) {
            return;
        }

        if (Hud.fadeActive) {
            return;
        }

        if (Hud.flashActive) {
            switch (GameScreen.sceneId) {
                case 24:
                    if (Hud.fadeAlpha >= 229 && bossArea) {
                        restartSubStage();
                    }
                    break;
                case 27:
                    if (Hud.fadeAlpha >= 229 && bossArea) {
                        restartSubStage();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (cutsceneActive) {
            // During a script only the player's image and screen position are refreshed here.
            if (player != null) {
                player.selectImage();
                player.updatePosition();
            }

            frame++;
            return;
        }

        if (gameOver || stageCleared) {
            frame++;
            return;
        }

        if (dying) {
            if (frame == 11) {
                enterStage();
            }

            if (frame == 34) {
                dying = false;
            }

            frame++;
            return;
        }

        // A flyer is queued every 200 frames, but not past x 3000, not in the arena or the boss
        // room, and not in hard mode.
        if (frame % 200 == 0 && frame > 0) {
            spawnPending = true;
        }

        if (player.posX >= 3000 || bossArea) {
            spawnPending = false;
        }

        if (GameScreen.hardMode) {
            spawnPending = false;
        }

        // The flyer appears only while the player stands or walks. It is kind 8, placed 200 px
        // ahead and 100 px up, facing left and kept within the camera range. It takes the last
        // slot, which loadEnemies leaves free.
        if ((player.state == 1 || player.state == 2) && spawnPending) {
            enemies[enemies.length - 1] = new Enemy(8, player.posX + 180 + 20, player.posY - 100, 0);
            enemies[enemies.length - 1].facingRight = false;
            enemies[enemies.length - 1].setRange(Hud.cameraX, Hud.cameraEnd);
            spawnPending = false;
        }

        // Movement happens after spawning and before the level triggers below read player.posX.
        player.move();
        switch (GameScreen.sceneId) {
            case 24:
                if (player.health > 0) {
                    // Reaching x 3180 switches level 24 to its arena. The flash started here makes
                    // the following frames call restartSubStage.
                    if (player.posX >= 3180 && !bossArea) {
                        bossArea = true;
                        Hud.startFlash();
                        return;
                    }

                    // In the arena, walking to x 240 starts the phase 2 ambush script. startPhase
                    // ignores later calls, and it ignores every call in hard mode.
                    if (player.posX >= 240 && bossArea) {
                        startPhase(2);
                    }

                    checkRoundClear();
                    resolveHits();
                }
                break;
            case 27:
                // Level 27 switches to its boss room at x 3160 in the same way.
                if (player.health > 0 && player.posX >= 3160 && !bossArea) {
                    bossArea = true;
                    Hud.startFlash();
                    return;
                }
                break;
            default:
                break;
        }

        // State 19 is the death fall. Passing y 350 costs a retry, with the same rule that
        // handleFall uses.
        if (player.state == 19 && player.posY >= 350) {
            lives--;
            if (lives >= 0) {
                dying = true;
                frame = 0;
                return;
            }

            gameOver = true;
            frame = 0;
        }

        // Strike and contact checks run before the enemies tick, so they use the positions from
        // the previous tick.
        collideEnemies();

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].tick();
                // Kinds 6 and 9 in death state 14 are removed once they are off screen, outside
                // their range or more than 20 frames into the state. Other kinds are removed after
                // 7 frames.
                switch (enemies[i].type) {
                    case 6:
                    case 9:
                        if (enemies[i].state == 14 && (enemies[i].screenX > 240 || enemies[i].screenX < 0 || enemies[i].stateTimer > 20 || !Hud.inRange(enemies[i].minX, enemies[i].maxX, enemies[i].posX))) {
                            enemies[i] = null;
                        }
                        break;
                    default:
                        if (enemies[i].state == 14 && enemies[i].stateTimer > 7) {
                            enemies[i] = null;
                        }
                }

                if (enemies[i] != null) {
                    switch (enemies[i].type) {
                        case 5:
                            if (!player.flashing) {
                                // Kind 5 notices a standing or walking player within 80 px across
                                // and 20 px up or down. It turns to face the player (direction 4
                                // for right, 1 for left) and attacks. On tick 3 of the attack, a
                                // player still within 80 px in state 1, 2 or 9 takes state 23 and
                                // loses one health.
                                if (Math.abs(enemies[i].posX - player.posX) < 80 && (enemies[i].state == 6 || enemies[i].state == 1) && Math.abs(enemies[i].posY - player.posY) < 20) {
                                    switch (player.state) {
                                        case 1:
                                        case 2:
                                            enemies[i].facingRight = enemies[i].posX <= player.posX;
                                            enemies[i].direction = enemies[i].facingRight ? 4 : 1;
                                            enemies[i].setState(3);
                                    }
                                }

                                if (enemies[i].state == 3) {
                                    switch (enemies[i].stateTimer) {
                                        case 3:
                                            switch (player.state) {
                                                case 1:
                                                case 2:
                                                case 9:
                                                    if (Math.abs(enemies[i].posX - player.posX) < 80) {
                                                        player.setState(23);
                                                        player.health--;
                                                    }
                                                    continue;
                                                default:
                                                    continue;
                                            }
                                        default:
                                            continue;
                                    }
                                }
                            }
                            break;
                        case 6:
                            // Kind 6 reacts within 75 px across and 10 px vertically, and it hurts
                            // the player at once when its attack starts.
                            if (!player.flashing && Math.abs(enemies[i].posX - player.posX) <= 75 && (enemies[i].state == 6 || enemies[i].state == 1) && Math.abs(enemies[i].posY - player.posY) < 10) {
                                switch (player.state) {
                                    case 1:
                                    case 2:
                                        enemies[i].facingRight = enemies[i].posX <= player.posX;
                                        enemies[i].setState(3);
                                        enemies[i].direction = enemies[i].facingRight ? 4 : 1;
                                        player.setState(STATE_GETHIT);
                                }
                            }
                            break;
                        case 8:
                            // Kind 8, the flyer, waits while the player is in a hit or death
                            // state. Otherwise it dives (state 2) within 110 px, and it is removed
                            // once it is more than 240 px away during the dive.
                            switch (player.state) {
                                case 6:
                                case 12:
                                case 19:
                                case 23:
                                case 24:
                                case 25:
                                    continue;
                                default:
                                    if (enemies[i].state != 14) {
                                        if (enemies[i].state != 2) {
                                            if (Math.abs(enemies[i].posX - player.posX) <= 110) {
                                                enemies[i].setState(2);
                                            }
                                        } else if (Math.abs(enemies[i].posX - player.posX) > 240) {
                                            enemies[i] = null;
                                        }
                                    }
                            }
                        default:
                    }
                }
            }
        }

        // Runs only while a boss exists, which is level 27's boss room. The label lets the defeat
        // case leave the whole block.
        bossBlock:
        if (boss != null) {
            // flipped and strikeShake hold for one frame only and are cleared here each frame.
            ++bossAttackTimer;
            boss.whiteFlash = false;
            strikeShake = 0;

            // Zero health starts the death state once; the stage is cleared after 10 frames of it.
            if (boss.health <= 0 && boss.state != 14) {
                boss.setState(14);
            }

            switch (boss.state) {
                case 1:
                case 6:
                    // The boss only acts while the player is on the ground level, with y greater
                    // than 186.
                    if (player.posY > 186) {
                        // After 300 frames, and while on screen, the boss charges (state 26) if it
                        // already faces the player. Otherwise it only turns on this frame and
                        // charges on a later one. For boss x 300, player x 200 and the boss facing
                        // left, it charges and the timer restarts.
                        if (Hud.inRange(-40, 280, boss.screenX) && bossAttackTimer > 300) {
                            if (boss.posX > player.posX) {
                                if (!boss.facingRight) {
                                    boss.setState(26);
                                    bossAttackTimer = 0;
                                    break;
                                }

                                boss.facingRight = false;
                                boss.direction = 1;
                                break;
                            }

                            if (boss.facingRight) {
                                boss.setState(26);
                                bossAttackTimer = 0;
                                break;
                            }

                            boss.facingRight = true;
                            boss.direction = 4;
                            break;
                        }

                        // Within 80 px it starts the close strike (state 3) in the same way,
                        // turning first if needed.
                        if (Hud.inRange(-40, 280, boss.screenX) && Math.abs(player.posX - boss.posX) < 80) {
                            if (boss.posX > player.posX) {
                                if (!boss.facingRight) {
                                    boss.setState(3);
                                    break;
                                }

                                boss.facingRight = false;
                                boss.direction = 1;
                                break;
                            }

                            if (boss.facingRight) {
                                boss.setState(3);
                                break;
                            }

                            boss.facingRight = true;
                            boss.direction = 4;
                        }
                    }
                    break;
                case 3:
                    // During strike ticks 23 to 28 the player is drawn under the scene, and the
                    // view shakes on the ticks where stateTimer / 2 is odd, which are 23, 26 and
                    // 27.
                    if (Hud.inRange(23, 28, boss.stateTimer)) {
                        playerOnTop = false;
                        strikeShake = boss.stateTimer / 2 % 2 == 1 ? 1 : 0;
                    }
                    break;
                case 14:
                    // break bossBlock is needed because boss has just been set to null, and the
                    // code after the switch would read it.
                    if (boss.stateTimer >= 10 && !stageCleared) {
                        stageCleared = true;
                        if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                            GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                            GameScreen.saveCounts();
                        }

                        frame = 0;
                        boss = null;
                        break bossBlock;
                    }
                    break;
                default:
                    break;
            }

            // The boss ticks after its state is chosen, so a newly set state runs its first frame
            // now. updateHitBox then refreshes the box that the sword test uses.
            boss.tick();
            boss.updateHitBox();
            hitArea.setBounds(0, 0, 0, 0);
            // The sword counts on tick 4 of state 11 while on the ground: a 43 × 27 box in front
            // of the player's feet. On every such frame that it overlaps the boss, the boss
            // flashes, loses one health and the score rises.
            if (player.state == 11 && player.tick == 4 && player.posY > 186) {
                hitArea.setBounds(player.facingRight ? player.posX : player.posX - 43, player.posY - 27, 43, 27);
                if (CollisionRect.intersects(hitArea, boss.hitBox)) {
                    boss.whiteFlash = true;
                    --boss.health;
                    Hud.addScore();
                }
            }

            player.updateHitbox();
            switch (boss.state) {
                case 3:
                    // The close strike hurts in two bands on the side the boss faces. Within 66 px
                    // during ticks 23 to 28 it costs 2 health; from 66 to 130 px during ticks 28
                    // to 33 it costs 1. flashing, set by a hit, is checked before each band.
                    if (player.posY >= 186 && !player.flashing) {
                        if (Hud.inRange(23, 28, boss.stateTimer)) {
                            if (boss.facingRight) {
                                if (player.posX > boss.posX && Math.abs(player.posX - boss.posX) <= 66) {
                                    player.flashing = true;
                                    player.health -= 2;
                                }
                            } else if (player.posX < boss.posX && Math.abs(player.posX - boss.posX) <= 66) {
                                player.flashing = true;
                                player.health -= 2;
                            }
                        }

                        if (!player.flashing && Hud.inRange(28, 33, boss.stateTimer)) {
                            if (boss.facingRight) {
                                if (player.posX > boss.posX && Math.abs(player.posX - boss.posX) > 66 && Math.abs(player.posX - boss.posX) <= 130) {
                                    player.flashing = true;
                                    player.health--;
                                }
                            } else if (player.posX < boss.posX && Math.abs(player.posX - boss.posX) > 66 && Math.abs(player.posX - boss.posX) <= 130) {
                                player.flashing = true;
                                player.health--;
                            }
                        }
                    }
                    break;
                case 26:
                    // The charge hurts within 80 px on the side the boss faces during ticks 20 to
                    // 31, costing 2 health.
                    if (player.posY >= 186 && !player.flashing && Hud.inRange(20, 31, boss.stateTimer)) {
                        if (boss.facingRight) {
                            if (player.posX > boss.posX && Math.abs(player.posX - boss.posX) <= 80) {
                                player.flashing = true;
                                player.health -= 2;
                            }
                        } else if (player.posX < boss.posX && Math.abs(player.posX - boss.posX) <= 80) {
                            player.flashing = true;
                            player.health -= 2;
                        }
                    }
                    break;
                default:
                    break;
            }

            if (boss.health <= 0 && boss.state == 14 && boss.stateTimer > 10) {
                boss = null;
                stageCleared = true;
                frame = 0;
            }
        }

        scrollCameraX();
        // The view's left edge is kept between world x 0 and 2960, which is 3200 minus 240.
        Hud.viewport.x = Hud.clamp(-2960, 0, Hud.viewport.x);
        Hud.scrollOffset = 0;
        player.updatePosition();
        switch (GameScreen.sceneId) {
            case 24:
            case 27:
                // In both levels an empty health bar starts the death fall, state 19, which the y
                // 350 check above then counts.
                if (player.health <= 0 && player.state != 19) {
                    player.setState(19);
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].updateScreen();
            }
        }

        // The overlay layer follows the main map's origin.
        map.originX = Hud.viewport.x;
        map.originY = Hud.viewport.y;
        if (overlayMap != null) {
            overlayMap.originX = map.originX;
            overlayMap.originY = map.originY;
        }

        frame++;
    }

    /**
     * Clears what one attempt at scene 27 leaves behind before play resumes: the boss attack wait,
     * the one-frame strike shake and a queued flyer.
     */
    private void prepareStage() {
        bossAttackTimer = 0;
        strikeShake = 0;
        spawnPending = false;
    }

    // Draws the current scene and runs its scripted dialogue steps.
    protected final void render2()
{
        // Backgrounds come first. Level 24 draws image 18 at x 0 and 177 near the top; level 27
        // draws it along the bottom and scrolls the ground clouds by 3 px per frame.
        switch(GameScreen.sceneId)
        {
            case 24:
                GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(18), 0, 20, 20);
                GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(18), 177, 20, 20);
                break;
            case 27:
                // The side images move down only while scrollOffset is negative. The y value is 255 - (2
                // * scrollOffset) / 3, so scrollOffset = -30 gives 255 + 20 = 275. When scrollOffset is zero or
                // positive, y stays at 255.
                GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(18), 0, 255 - (Hud.scrollOffset < 0 ? (Hud.scrollOffset << 1) / 3 : 0), 36);
                GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(18), 177, 255 - (Hud.scrollOffset < 0 ? (Hud.scrollOffset << 1) / 3 : 0), 36);
                drawClouds(3);
                break;
                default: break;
        }
        // The same strikeShake offset is added to the map origin here and to the boss and
        // player screen positions below, so all three shift together. It is added on every call,
        // not assigned.
        map.originY += strikeShake;
        map.draw();
        switch(GameScreen.sceneId)
        {
            case 24:
                // Flag 21 pass of the main map, drawn after its plain pass.
                map.drawFlagged(21);
                if(overlayMap != null && !bossArea)
                {
                    overlayMap.draw();
                    // The copy layer switches between flag 21 and flag 22 on alternate frames. It
                    // is skipped in bossArea or when there is no overlay map.
                    overlayMap.drawFlagged(frame % 2 == 0 ? 21 : 22);
                }
                break;
        }
        // Whether the player is drawn here or at the end depends on playerOnTop. When playerOnTop is false the
        // player is drawn before the enemies and the dialogue, so portraits and text boxes cover
        // it. When playerOnTop is true it is drawn after the scene script, on top of them. The script
        // changes playerOnTop partway through a frame.
        if(!playerOnTop)
            player.draw();
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; i++)
            {
                // Only enemies whose screen x lies between 0 and 240 are drawn.
                if(enemies[i] != null && Hud.inRange(0, 240, enemies[i].screenX))
                    enemies[i].drawSimple();
            }

        }
        switch(GameScreen.sceneId)
        {
            // The boss is drawn only in level 27, with the strike shake added after its screen
            // position is computed.
            case 27:
                if(boss != null)
                {
                    boss.updateScreen();
                    boss.screenY += strikeShake;
                    boss.drawSimple();
                }

            default:
                break;
        }
        player.screenY += strikeShake;
        // Each dialogue step waits for the advance flag; once advanced, the rest of the scene script is skipped for this frame.
        if(cutsceneActive && (!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1))
            scene:
            switch(GameScreen.sceneId)

            {

                case 24:

                {

                    // Scene 24 forces playerOnTop to false each frame, so the player is drawn under the
                    // scene. Phase 2 switches it back on.
                    playerOnTop = false;

                    switch(phase)
                    {
                        // Phase 1: the crew waits on the left while a single foe walks in and the
                        // dialogue runs. The foe is ticked only during step 1.
                        case 1:
                            // Draw scene
                            SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 80 + Hud.viewport.x, 264);
                            SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true, 60 + Hud.viewport.x, 264);
                            SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 40 + Hud.viewport.x, 264);
                            SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + Hud.viewport.x, 264);


                            // The foe is drawn with the previous frame's state, before this
                            // frame's step updates it.
                            if (boss != null)
                            {
                                boss.drawSimple();
                            }
                            if (subStep == 0)
                            {
                                // Step 0 creates the foe once, at x 250 facing left, limited to x
                                // 0 to 260.
                                boss = new Enemy(5, 250, 264, 0);
                                boss.facingRight = false;
                                boss.setRange(0, 260);
                                subStep++;
                            }
                            else if  (subStep == 1)
                            {
                                // At x 210 or less it enters state 3, and 10 frames into that
                                // state the first line opens.
                                if (boss.posX <= 210 && boss.state != 3)
                                {
                                    boss.setState(3);
                                }
                                if (boss.state == 3 && boss.stateTimer >= 10)
                                {
                                    showMessage("Coi chừng bị hóa đá! Kẻ thù dùng\" Đầu của Medusa\".", 10, 275);
                                    subStep++;
                                }
                                boss.tick();
                                boss.updateScreen();
                            }
                            else if (subStep == 2)
                            {
                                // Each dialogue step waits for advance, which means the previous
                                // line was closed and message is null, so showMessage accepts the
                                // next line. Until then the speaker's portrait, the bar and the
                                // text are drawn: odd steps put the portrait mirrored at x 200,
                                // even steps at x 40.
                                if (advance)
                                {
                                    showMessage("Đầu của Medusa?", 10, 275);
                                    subStep++;
                                    // Breaking out of the labelled switch also skips the player
                                    // image and position update below for this frame. In phase 2
                                    // it also skips the map.originX sync.
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 3)
                            {
                                if (advance)
                                {
                                    showMessage("Không sai, mắt của nó mở ra là ta sẽ bị hóa thành đá !", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(209)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 4)
                            {
                                if (advance)
                                {
                                    showMessage("Thật khủng khiếp!", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(97)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 5)
                            {
                                if (advance)
                                {
                                    showMessage("chúng ta dùng\"Cung bách phát\" để đánh!", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(163)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 6)
                            {
                                if (advance)
                                {
                                    showMessage("Đưa \"Cung bách phát\" cho tớ, hãy để tới đi!", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 7)
                            {
                                // Step 7 plays the transformation (state 7, power level 4, skin
                                // 11) for 40 ticks; the script increments tick itself.
                                if (player.state != 7)
                                {
                                    player.powerLevel = 4;
                                    player.skin = 11;
                                    player.setState(7);
                                }
                                if (player.state == 7 && player.tick > 40)
                                {
                                    player.setState(1);
                                    subStep++;
                                }
                                player.tick++;
                            }
                            else if (subStep == 8)
                            {
                                if (advance)
                                {
                                    showMessage("Ừ, chúng ta phaa3i giữ khoảng cách với chúng.", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(97)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }

                            else if (subStep == 9)
                            {
                                // Final step. This ends the scene, replaces the player with a
                                // fresh Actor2 of characterId and drops the boss. It does not break
                                // out, so the portrait and text are still drawn this frame, and
                                // the new player gets its image and position update below.
                                if (advance)
                                {
                                    GameScreen.cutsceneEnded = true;
                                    cutsceneActive = false;
                                    player = new Actor2(characterId, 56, 264);
                                    player.variant = 4;
                                    boss = null;
                                }
                                SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                drawMessage(message, 1670146, 11);
                            }

                            if (player != null)
                            {
                                player.selectImage();
                                player.updatePosition();
                            }
                            break;

                        case 2:
                            // Phase 2 draws the player above the scene.
                            playerOnTop = true;

                            SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 280 + Hud.viewport.x, 231);
                            SlotTable.slots[SlotTable.acquireSlot(77)].drawPlain(true, 260 + Hud.viewport.x, 231);
                            SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 240 + Hud.viewport.x, 231);
                            SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 220 + Hud.viewport.x, 231);

                            // Trigger các bước thoại
                            if (subStep == 0)
                            {
                                // A camera pan timed by frame, which startPhase(2) reset to 0. The
                                // view moves right, back left, then right again, with viewport.x
                                // kept between -240 and 0.
                                if (Hud.inRange(0, 10, frame)) Hud.viewport.x -= 12;
                                if (Hud.inRange(20, 38, frame)) Hud.viewport.x += 12;
                                if (Hud.inRange(50, 59, frame)) Hud.viewport.x -= 12;
                                Hud.viewport.x = Hud.clamp(-240, 0, Hud.viewport.x);
                                // Six kind 5 enemies close in. Slots 0 to 2 come from the left at
                                // x 0, 20 and 40 facing right; slots 3 to 5 come from the right at
                                // x 420, 400 and 380 facing left. Enemies that already exist are
                                // kept running every frame. The arena's six slots must exist.
                                for (int i = 0; i < 6; i++)
                                {
                                    if (enemies[i]  != null)
                                    {
                                        // Nếu đã tồn tại, cập nhật trạng thái chạy
                                        enemies[i].setState(1);
                                        enemies[i].tick();
                                        enemies[i].updateScreen();
                                    }
                                    else
                                    {// Tạo enemy mới
                                        if (i < 3)
                                        {
                                            enemies[i] = new Enemy(5, 0 + i * 20, 231, 0);
                                            enemies[i].facingRight = true;
                                            enemies[i].setState(1);
                                            enemies[i].setRange(0 + -i * 15, 480);
                                        }
                                        else
                                        {
                                            enemies[i] = new Enemy(5, 480 - i * 20, 231, 0);
                                            enemies[i].facingRight = false;
                                            enemies[i].setState(1);
                                            enemies[i].setRange(0, 480);
                                        }
                                    }
                                }
                                // After 60 frames the first ambush line opens, and the dialogue
                                // steps take over.
                                if (frame > 60)
                                {
                                    showMessage("Không xong, chúng ta bị mai phục.", 10, 275);
                                    subStep++;
                                }
                            }
                            else if (subStep == 1)
                            {
                                if (advance)
                                {
                                    showMessage("Làm sao bây giờ...chúng ta bị bao vây...", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 2)
                            {
                                if (advance)
                                {
                                    showMessage("Không còn cách nào khác, phải giết hết bọn chúng, chạy.", 10, 275);
                                    subStep++;
                                    break scene;
                                }
                                else
                                {
                                    SlotTable.slots[SlotTable.acquireSlot(203)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(203)].height /2);
                                    GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                    drawMessage(message, 1670146, 11);
                                }
                            }
                            else if (subStep == 3)
                            {
                                if (advance)
                                {
                                    // Ends phase 2 and raises roundsStarted, which this method does
                                    // not read.
                                    GameScreen.cutsceneEnded = true;
                                    cutsceneActive = false;
                                    roundsStarted = true;
                                    break scene;
                                }
                                SlotTable.slots[SlotTable.acquireSlot(88)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(88)].height /2);
                                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                drawMessage(message, 1670146, 11);
                            }

                            // Copies the panned Hud.viewport.x into the map so its
                            // layers follow the pan. This only runs on frames where the script
                            // reaches this point without breaking out.
                            map.originX = Hud.viewport.x;
                            break;
                    }
                    break;
                }

                case 27:
                    // Level 27's script keeps the player under the scene and draws the crew and
                    // one more figure at fixed world positions.
                    playerOnTop = false;
                    // Vẽ nền
                    SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true,60 + Hud.viewport.x, 192);
                    SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true,40 + Hud.viewport.x, 192);
                    SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + Hud.viewport.x, 192);
                    SlotTable.slots[SlotTable.acquireSlot(212)].drawPlain(true, 230 - 17 + Hud.viewport.x, 30 + 228);
                    SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 40 - 20 + Hud.viewport.x, 192);

                    switch (subStep)
                    {
                        case 0:
                            // Step 0 offers the first line every frame, of which only the first
                            // call takes effect, and moves on after 10 frames.
                            showMessage("Nhiều hình như di chuyển", 10, 275);
                            if (frame > 10) {
                                subStep++;
                            }
                            break;

                        case 1:
                            if (advance)
                            {
                                showMessage("Chỉ cần dùng tới \"giấy vẽ robot\" cắt ra hình dạng của 1 vật, nó sẽ di chuyển.", 10, 275);
                                subStep++;
                                break scene;
                            }
                            else
                            {
                                SlotTable.slots[SlotTable.acquireSlot(81)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(81)].height /2);
                                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                drawMessage(message, 1670146, 11);
                            }
                            break;

                        case 2:
                            if (advance)
                            {
                                showMessage("Sau đó, chúng ta làm gì ?", 10, 275);
                                subStep++;
                                break scene;
                            }
                            else
                            {
                                SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                drawMessage(message, 1670146, 11);
                            }
                            break;



                        case 3:
                            if (advance)
                            {
                                showMessage("Ta cầm con dao tiến lên.", 10, 275);
                                subStep++;
                                break scene;
                            }
                            else
                            {
                                SlotTable.slots[SlotTable.acquireSlot(81)].drawPlain(subStep % 2 != 0, (subStep%2 == 0) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(81)].height /2);
                                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                                drawMessage(message, 1670146, 11);
                            }
                            break;

                        case 4:
                            // Step 4 plays the transformation with power level 3 and skin 8 for 40
                            // ticks.
                            if (player.state != 7)
                            {
                                player.powerLevel = 3;
                                player.skin = 8;
                                player.setState(7);
                            }
                            if (player.state == 7 && player.tick > 40)
                            {
                                player.setState(1);
                                subStep++;

                            }
                            player.tick++;
                            break;

                        case 5:
                            // The last line ends the script and starts a fade.
                            if (advance)
                            {
                                GameScreen.cutsceneEnded = true;
                                cutsceneActive = false;

                                Hud.startFade(true);
                            }
                            // The parity test is inverted here, so at step 5 the portrait is drawn
                            // unmirrored at x 40.
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 1, (subStep%2 == 1) ? 40 : 200, 262 -SlotTable.slots[SlotTable.acquireSlot(74)].height /2);
                            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                            drawMessage(message, 1670146, 11);
                            break;
                    }

                    if (player != null)
                    {
                        player.selectImage();
                        player.updatePosition();
                    }
                    break;
            }

        if(playerOnTop) player.draw();
        Hud.drawScore();
        // Unlike render, this method draws the HUD even while a script runs.
        Hud.drawHud(GameCanvas.graphics, characterId, lives, player.health);
        Hud.updateFade();
        Hud.updateFlash();
        Hud.drawEffects();
        if(dying)
            Hud.drawStageIntro(characterId, lives, frame, 100, 160);
        if(stageCleared)
            Hud.drawResultPanel(53, 144, frame);
        if(gameOver)
            Hud.drawRoundBanner(51, 144, frame);
    }

   /**
    * Builds one stage of level 21. It resets frame and the scroll, empties every slot, then places
    * the player, the enemies, the maps and the camera for the given stage number. The slot layouts
    * assume the 15-slot array from loadStep.
    */
   private void loadStage(int stage) {
      this.frame = 0;
      Hud.scrollOffset = 0;
      this.stage = stage;
      int index = 0;

      // Every slot is emptied up front, so each stage fills only the slots it uses.
      while(index < this.enemies.length) {
         this.enemies[index] = null;
         ++index;
      }

      // Both key fields are overwritten with 268435455, which matches none of the key codes the
      // stage code tests. A key pressed before the switch is therefore not acted on in the new
      // stage.
      GameCanvas.keyCode = 268435455;
      GameCanvas.heldKey = 268435455;

    setup:
      switch(this.stage) {
      case 1:
         // The opening script starts only while cutsceneActive is still set. The rebuild that ends
         // the script runs after the flag is cleared, so it skips this.
         if(this.cutsceneActive) {
            this.startPhase(1);
            this.cursor = 0;
         }

         overlayMap = new SpriteMap(0, 10, -1, 0);
         Hud.setCamera(0, 1260);
         // Stage 1 always builds a new player at x 100, then lifts it to y 10.
         this.player = new Actor2(this.characterId, 100, 256);
         // Slots 0 to 2 hold flyers (last argument 1), whose light cones drawScene draws. Slots 3
         // and 4 patrol the ground, and updateGame applies contact damage only to slots 3 to 5.
         this.enemies[0] = new Enemy(1, 300, 100, 1);
         this.enemies[0].setRange(180, 580);
         this.enemies[1] = new Enemy(2, 560, 100, 1);
         this.enemies[1].setRange(400, 900);
         this.enemies[2] = new Enemy(3, 800, 100, 1);
         this.enemies[2].setRange(700, 1200);
         this.enemies[3] = new Enemy(1, 176, 258, 0);
         this.enemies[3].setRange(12, 370);
         this.enemies[4] = new Enemy(2, 572, 227, 0);
         this.enemies[4].setRange(570, 757);

         for(index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index] != null) {
               this.enemies[index].updateScreen();
            }
         }

         this.player.posY = 10;
         this.checkpointReached = false;
         break;
      case 2:
         this.cutsceneActive = false;
         this.checkpointReached = false;
         this.backdrop = null;
         map = null;
         // Stages 2 to 4 build the same map. The player is moved if it exists, or built at x 330
         // if not.
         map = new SpriteMap(6, 7, 0, 1);
         if(this.player == null) {
            this.player = new Actor2(this.characterId, 330, 200);
         } else {
            this.player.setPosition(330, 200);
         }

         // The player walks in (state 2) with control off, and slot 0 gets a kind 1 enemy standing
         // still at x 550 facing left. updateGame walks the player toward x 380, where the aiming
         // game takes place.
         this.player.setState(2);
         Hud.setCamera(330, 737);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.enemies[0] = new Enemy(1, 550, 120, 1);
               this.enemies[0].moving = false;
               this.enemies[0].facingRight = false;
               this.frame = 0;
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 0;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 3:
         this.cutsceneActive = false;
         this.backdrop = null;
         // This stage gets a translucent 180 × 130 backdrop made by createShadowImage. updateGame
         // drops it once the slot 0 enemy is caught or gone.
         this.backdrop = Image.createImage(180, 130);
         this.backdrop = createShadowImage(this.backdrop, 350, 391714);
         if(this.player == null) {
            this.player = new Actor2(this.characterId, 330, 200);
         } else {
            this.player.setPosition(330, 200);
         }

         map = null;
         map = new SpriteMap(6, 7, 0, 1);
         Hud.setCamera(330, 737);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               // Same layout as stage 2, with a kind 2 enemy in slot 0 and player variant 3
               // instead of 0.
               this.enemies[0] = new Enemy(2, 550, 120, 1);
               this.enemies[0].moving = false;
               this.enemies[0].facingRight = false;
               this.player.setState(2);
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 3;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 4:
         // The lava stage adds an overlay layer, sets the camera range from 737 to 2496, and puts
         // a kind 3 enemy in slot 0 and nine patrolling enemies in slots 1 to 9.
         overlayMap = new SpriteMap(0, 9, -1, 0);
         this.cutsceneActive = false;
         this.backdrop = null;
         this.backdrop = Image.createImage(180, 130);
         this.backdrop = createShadowImage(this.backdrop, 350, 391714);
         map = null;
         map = new SpriteMap(6, 7, 0, 1);
         if(this.player == null) {
            this.player = new Actor2(this.characterId, 740, 200);
         } else {
            this.player.setPosition(740, 200);
         }

         Hud.setCamera(737, 2496);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.enemies[0] = new Enemy(3, 957, 120, 1);
               this.enemies[0].moving = false;
               this.enemies[0].facingRight = false;
               this.enemies[1] = new Enemy(2, 1104, 249, 0);
               this.enemies[1].setRange(1008, 1104);
               this.enemies[2] = new Enemy(1, 1273, 224, 0);
               this.enemies[2].setRange(1136, 1273);
               this.enemies[3] = new Enemy(3, 1350, 199, 0);
               this.enemies[3].setRange(1297, 1401);
               this.enemies[4] = new Enemy(3, 1520, 240, 0);
               this.enemies[4].setRange(1431, 1569);
               this.enemies[5] = new Enemy(2, 1561, 240, 0);
               this.enemies[5].setRange(1561, 1704);
               this.enemies[6] = new Enemy(1, 1800, 232, 0);
               this.enemies[6].setRange(1808, 1984);
               this.enemies[7] = new Enemy(3, 2010, 184, 0);
               this.enemies[7].setRange(2009, 2192);
               this.enemies[8] = new Enemy(1, 2250, 233, 0);
               this.enemies[8].setRange(2225, 2377);
               this.enemies[9] = new Enemy(3, 2250, 233, 0);
               this.enemies[9].setRange(2360, 2479);
               this.player.setState(2);
               this.player.active = false;
               this.player.facingRight = true;
               this.player.variant = 3;
               this.animTick = 0;
               break setup;
            }

            this.enemies[index] = null;
            ++index;
         }
      case 5:
    	  // The boss stage first clears every shake flag and offset, so a reload starts from a
    	  // still image.
    	  this.bossShaking = false;
    	  this.bossHurt = false;
    	  this.bossShakeX = 0;
    	  this.hurtOffsetY = 0;
    	  this.defeatOffsetY = 0;
    	  
          this.cutsceneActive = false;
          this.backdrop = null;
          map = null;
          // A single-screen room (camera 0 to 240) with the player at x 10 and the boss in slot 0
          // with 3 health.
          map = new SpriteMap(0, 11, 3, 0);
          overlayMap = new SpriteMap(0, 12, -1, 0);
          if(this.player == null) {
             this.player = new Actor2(this.characterId, 10, 260);
          } else {
             this.player.setPosition(10, 260);
          }

          this.player.setState(1);
          this.player.variant = 2;
          Hud.setCamera(0, 240);
          index = 0;

          while(true) {
             if(index >= this.enemies.length) {
                this.enemies[0] = new Enemy(3, 210, 170, 1);
                this.enemies[0].moving = false;
                this.enemies[0].facingRight = false;
                this.enemies[0].health = 3;
                break setup;
             }

             this.enemies[index] = null;
             ++index;
          }
      case 6:
         // Stage 6 always builds a new Actor2 instead of moving an existing one, and places no
         // enemies.
         this.player = new Actor2(this.characterId, 144, 222);
         this.player.facingRight = true;
         this.player.posY = 10;
         Hud.setCamera(0, 300);
         break;
      case 7:
         this.cutsceneActive = false;
         this.checkpointReached = true;
         map = null;
         map = new SpriteMap(6, 7, 0, 1);
         // Stage 7 also always builds a new Actor2, and it sets checkpointReached while leaving every
         // enemy slot empty.
         this.player = new Actor2(this.characterId, 740, 199);
         Hud.setCamera(800, 2496);
         index = 0;

         while(true) {
            if(index >= this.enemies.length) {
               this.player.setState(1);
               this.player.facingRight = true;
               this.player.variant = 2;
               this.animTick = 0;
               break;
            }

            this.enemies[index] = null;
            ++index;
         }
      }

      // The hit-sorting arrays are resized after every stage so that resolveHits can index them by
      // slot.
      this.shotDistances = new int[this.enemies.length];
      this.shotOrder = new int[this.enemies.length];
   }

   /**
    * getTile and isBlocked read the static map. Stages 1 and 6 leave it as the last stage
    * that built one set it.
    */
   public static int getTile(int x, int y) {
      int column = 0;
      int row = 0;
   
      // A map built without a grid (auxId -1, as scene 28's) has no cells, so every lookup reads
      // as an empty cell, -1.
      if(map.tileValues == null) {
         return -1;
      }

      // Cells are 8 × 8 px and stored row by row, with auxRows entries per row. x 100, y 40 gives
      // column 12 and row 5, so the index is 5 * auxRows + 12. An index outside the array is
      // printed together with its x and y.
      if(((row = y / 8) * map.auxRows + (column = x / 8)) >= map.tileValues.length || row * map.auxRows + column < 0) {
         System.out.println(new StringBuffer().append("x:").append(x).append(" y:").append(y).toString());
      }
   
      return map.tileValues[row * map.auxRows + column];
   }

   /**
    * Same cell lookup as getTile, answered through Hud.isSolid; for a map without a grid it asks
    * about -1.
    */
   public static boolean isBlocked(int x, int y) {
      int column = x / 8;
      int row = y / 8;
      if(map.tileValues == null) {
         return Hud.isSolid(-1);
      }
      return Hud.isSolid(map.tileValues[row * map.auxRows + column]);
   }

   /**
    * Moves every enemy projectile by one step. targetX and targetY are the point that homing types
    * steer toward; the motion depends on effect.type and, for some types, on the stage.
    */
   private void moveEnemyShots(int targetX, int targetY, int mode) {
      int index = 0;

      while(index < this.enemies.length) {
         if(this.enemies[index] != null && this.enemies[index].effect != null) {
            // distance holds the angle that MathUtil.arcTan gives for the vertical and horizontal
            // gaps; types 3 and 5 use it as a heading.
            int distance = MathUtil.arcTan(Math.abs(this.enemies[index].effect.posY - targetY), Math.abs(this.enemies[index].effect.posX - targetX));
            // effect.type selects the motion type. Before each move, startX and startY take the old
            // targetX and targetY.
            switch(this.enemies[index].effect.type) {
            // Type 1 flies straight in its facing direction, 10 px per step in stage 5 and 20 px
            // elsewhere.
            case 1:
               if(this.stage == 5) {
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?10:-10;
               } else {
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?20:-20;
               }
               break;
            case 3:
               // Type 3 homes in. Within about 3 px of the target x it snaps to that x and closes
               // 10 px vertically. Level with the target, it closes 10 px horizontally. Otherwise
               // it moves 10 px along the heading, but only when the heading lies strictly between
               // 0 and 90.
               if(Hud.inRange(targetX - 3, targetX + 3, this.enemies[index].effect.posX)) {
                  this.enemies[index].effect.posX = targetX;
                  this.enemies[index].effect.posY += this.enemies[index].effect.posY - targetY > 0?-10:10;
               } else if(this.enemies[index].effect.posY == targetY) {
                  this.enemies[index].effect.posX += this.enemies[index].effect.posX - targetX > 0?-10:10;
               } else if(distance > 0 && distance < 90) {
                  this.enemies[index].effect.posX += this.enemies[index].effect.posX - targetX > 0?-MathUtil.cosScaled(distance, 10):MathUtil.cosScaled(distance, 10);
                  this.enemies[index].effect.posY += this.enemies[index].effect.posY - targetY > 0?-MathUtil.sinScaled(distance, 10):MathUtil.sinScaled(distance, 10);
               }
               break;
            case 4:
            case 9:
               // Types 4 and 9 fall forward along fixed angles that depend on the stage; in stages
               // without a case they do not move here.
               switch(this.stage) {
               default:
                  break;
               // In stage 1 they move along angle 20 at 20 px per step.
               case 1:
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(20, 20):-MathUtil.cosScaled(20, 20);
                  this.enemies[index].effect.posY += MathUtil.sinScaled(20, 20);
                  // In stage 1 this type is removed once hitsSolidDown reports true, leaving a
                  // hit effect 10 pixels below.
                  if(this.enemies[index].effect.hitsSolidDown()) {
                     Hud.startEffect(true, this.enemies[index].effect.posX, this.enemies[index].effect.posY + 10);
                     this.enemies[index].effect = null;
                  }
                  break;
               case 2:
               case 3:
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(20, 20):-MathUtil.cosScaled(60, 20);
                  this.enemies[index].effect.posY += MathUtil.sinScaled(60, 20);
                  break;
               case 4:
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(20, 20):-MathUtil.cosScaled(65, 20);
                  this.enemies[index].effect.posY += MathUtil.sinScaled(60, 20);
                  break;
               case 5:
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(55, 10):-MathUtil.cosScaled(55, 10);
                  this.enemies[index].effect.posY += MathUtil.sinScaled(55, 10);
               }
               break;
            case 5:
               // Type 5 rises. In stage 5 it follows a fixed angle of 55 at 10 px per step;
               // elsewhere it follows the heading toward the target at 20 px.
               if(this.stage == 5) {
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(55, 10):-MathUtil.cosScaled(55, 10);
                  this.enemies[index].effect.posY -= MathUtil.sinScaled(55, 10);
               } else {
                  this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
                  this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
                  this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?MathUtil.cosScaled(distance, 20):-MathUtil.cosScaled(distance, 20);
                  this.enemies[index].effect.posY -= MathUtil.sinScaled(distance, 20);
               }
               break;
            case 7:
               this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
               this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
               this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?3:-3;
               // Type 7 drifts 3 sideways and drops 7 each update until hitsSolidDown reports
               // true, then it is removed.
               this.enemies[index].effect.posY += 7;
               this.enemies[index].effect.updatePosition();
               if(this.enemies[index].effect.hitsSolidDown()) {
                  this.enemies[index].effect = null;
               }
               break;
            case 8:
               this.enemies[index].effect.prevX = this.enemies[index].effect.posX;
               this.enemies[index].effect.prevY = this.enemies[index].effect.posY;
               // Type 8 only drifts 3 px sideways per step and is not removed here.
               this.enemies[index].effect.posX += this.enemies[index].effect.facingRight?3:-3;
               this.enemies[index].effect.updatePosition();
               break;
            default:
               break;
            }

            if(this.enemies[index].effect != null) {
               this.enemies[index].effect.updatePosition();
            }
         }

         ++index;
      }
   }

   /**
    * Moves the scene to the given phase, sets up its steps and marks the scene as running. It does
    * nothing in hard mode.
    */
   private void startPhase(int phase) {
      if(GameScreen.hardMode) {
    	  return;
      }
      switch(GameScreen.sceneId) {
      case 21:
         // In scene 21 a phase may be restarted, or moved back, once the current phase is 5 or
         // more. Below 5, and in every other state, only a higher phase is accepted.
         if(this.phase < 5 && this.phase >= phase) {
            return;
         }
         break;
      default:
         if(this.phase >= phase) {
            return;
         }
         break;
      }

      this.cutsceneActive = true;
      this.phase = phase;
      this.animFrame = 0;
      // Scene 20 has no break and runs into default, which only breaks.
      switch(GameScreen.sceneId) {
      case 20:
         switch(this.phase) {
         case 1:
            this.subStep = 0;
            this.player.setPosition(100, 255);
            this.player.updatePosition();
            break;
         case 2:
            this.subStep = 0;
            this.player.setPosition(24, 255);
            this.player.updatePosition();
         }
      default:
         break;
      case 21:
         switch(this.phase) {
         case 1:
            // Scene 21 phase 1 has five speakers in dialogue order and ends after step 6.
            this.portraits = new int[5];
            this.portraits[0] = 163;
            this.portraits[1] = 209;
            this.portraits[2] = 191;
            this.portraits[3] = 81;
            this.portraits[4] = 74;
            this.lastStep = 6;
            this.subStep = 1;
            break;
         case 2:
            this.portraits = new int[1];
            this.portraits[0] = 74;
            this.cursor = 0;
            this.lastStep = 3;
            this.subStep = 1;
            break;
         // Phases 3 to 5 use a single portrait entry that the script fills step by step. Phase 3
         // starts at step 0, and its setup code moves it to step 1.
         case 3:
            this.portraits = new int[1];
            this.lastStep = 7;
            this.subStep = 0;
            break;
         case 4:
            this.portraits = new int[1];
            this.lastStep = 4;
            this.subStep = 1;
            break;
         case 5:
            this.portraits = new int[1];
            this.lastStep = 2;
            this.subStep = 1;
         }
         break;
      case 24:
         switch(this.phase) {
         case 1:
            this.subStep = 0;
            break;
         case 2:
            // Level 24's phase 2 restarts frame for its timed camera pan and places the player at
            // x 240 in the arena.
            this.frame = 0;
            this.subStep = 0;
            this.player.setPosition(240, 231);
            this.player.setState(1);
         }
         break;
      case 27:
         this.subStep = 0;
         break;
      case 28:
         switch(this.phase) {
         case 1:
            // Eight speakers for the lines of the flight scene's phase 1.
            this.portraits = new int[8];
            this.portraits[0] = 74;
            this.portraits[1] = 97;
            this.portraits[2] = 163;
            this.portraits[3] = 81;
            this.portraits[4] = 74;
            this.portraits[5] = 187;
            this.portraits[6] = 74;
            this.portraits[7] = 171;
            this.lastStep = 6;
            this.subStep = 1;
            break;
         case 2:
            this.portraits = new int[1];
            this.portraits[0] = 74;
            this.lastStep = 4;
            this.subStep = 1;
         }
      }

      // Only scene 21 runs updateCutscene right after its phase is set up.
      switch(GameScreen.sceneId) {
      case 21:
         this.updateCutscene();
      default:
      }
   }

   /**
    * Checks the player's projectile against the enemies, and against the tiles it swept over, and
    * stops at the first thing it hits.
    */
   private void resolveHits() {
      if(this.player.effect == null) {
         return;
      } else {
         int index;
         int other;

         // shotDistances and shotOrder run in step with enemies. Each slot gets the horizontal distance
         // from the projectile and its own index, or -1 in both when empty. That way the -1
         // distance sorts to the end and the -1 index is skipped below.
         for(index = 0; index < this.enemies.length; ++index) {
            if(this.enemies[index] == null) {
               this.shotDistances[index] = -1;
               this.shotOrder[index] = -1;
            } else if(this.player.effect != null) {
               this.shotDistances[index] = Math.abs(this.player.effect.posX - this.enemies[index].posX);
               this.shotOrder[index] = index;
            }
         }

         // order the enemy indices by their distance to the player's projectile (swap without a temporary)
         for(index = 0; index < this.shotDistances.length; ++index) {
            for(other = 0; other < this.shotDistances.length; ++other) {
               if(this.shotDistances[index] > this.shotDistances[other]) {
                  this.shotDistances[index] += this.shotDistances[other];
                  this.shotDistances[other] = this.shotDistances[index] - this.shotDistances[other];
                  this.shotDistances[index] = this.shotDistances[index] - this.shotDistances[other];
                  this.shotOrder[index] += this.shotOrder[other];
                  this.shotOrder[other] = this.shotOrder[index] - this.shotOrder[other];
                  this.shotOrder[index] = this.shotOrder[index] - this.shotOrder[other];
               }
            }
         }

         index = 0;

         while(true) {
            while(index < this.shotOrder.length) {
               // Empty entries, empty slots and dying enemies are skipped.
               if(this.shotOrder[index] < 0 || this.enemies[this.shotOrder[index]] == null || this.enemies[this.shotOrder[index]].state == 14) {
                  ++index;
                  continue;
               }

               int shift;
               // Only variant 0 enemies are tested; other variants fall through without a test.
               switch(this.enemies[this.shotOrder[index]].variant) {
               case 0:
                  if(this.player.effect == null) {
                     return;
                  }
   
                  this.enemies[this.shotOrder[index]].updateScreen();
                  other = 0;
                  shift = 0;
   
                  // The projectile's hitbox is moved over 24 positions, starting from its previous
                  // x and stepping in the player's facing direction, 20 px up. Facing right it
                  // starts 30 px behind prevX; facing left it starts 10 px behind.
                  while(shift < 24) {
                     this.player.effect.hitbox.setPosition(this.player.effect.prevX + (this.player.facingRight?shift:-shift) - 10 + (this.player.facingRight?-20:20), this.player.effect.prevY - 20);
                     if(CollisionRect.intersects(this.player.effect.hitbox, this.enemies[this.shotOrder[index]].hitBox)) {
                        // A hit turns the enemy toward the player. With more than 1 health the
                        // enemy takes state 4; otherwise it enters death state 14, which scores in
                        // hard mode. The projectile ends in a hit effect.
                        this.enemies[this.shotOrder[index]].facingRight = this.enemies[this.shotOrder[index]].posX <= this.player.posX;
                        this.enemies[this.shotOrder[index]].direction = this.enemies[this.shotOrder[index]].facingRight?4:1;
                        if(this.enemies[this.shotOrder[index]].health > 1) {
                           this.enemies[this.shotOrder[index]].setState(4);
                        } else {
                           this.enemies[this.shotOrder[index]].setState(14);
                           if(GameScreen.hardMode) {
                        	   Hud.addScore();
                           }
                        }
   
                        Hud.startEffect(true, this.enemies[this.shotOrder[index]].posX, this.player.effect.posY + 10);
                        this.player.effect = null;
                        return;
                     }
   
                     other = 0;
   
                     // scan the tiles the projectile swept over this step
                     while(other <= this.player.effect.hitbox.w) {
                        if(this.player.effect.prevX < this.player.effect.posX) {
                           switch(getTile(this.player.effect.prevX + other, this.player.effect.prevY)) {
                           case 1:
                           case 2:
                           case 3:
                              Hud.startEffect(true, this.player.effect.prevX + other, this.player.effect.posY + 10);
                              this.player.effect = null;
                              return;
                           }
                        } else {
                           switch(getTile(this.player.effect.prevX - other, this.player.effect.prevY)) {
                           case 1:
                           case 2:
                           case 3:
                              Hud.startEffect(true, this.player.effect.prevX - other, this.player.effect.posY + 10);
                              this.player.effect = null;
                              return;
                           }
                        }
   
                        ++other;
                     }
   
                     ++shift;
                  }
               case 1:
               case 2:
               }
   
               ++index;
            }
   
            // On tick 4 of state 8, the 25 px beyond the front edge of the body, 10 px above the
            // feet, are checked for tile 2, and each such tile gets a hit effect.
            if(this.player.state == 8 && this.player.tick == 4) {
               this.player.updateHitbox();
               other = 0;
               if(this.player.facingRight) {
                  other = 0;
   
                  while(other < 25) {
                     switch(getTile(this.player.body.getRight() + other, this.player.posY - 10)) {
                     case 2:
                    	 System.out.println("02");
                        Hud.startEffect(true, this.player.body.getRight() + other, this.player.posY + 10);
                        this.player.effect = null;
                     default:
                        ++other;
                     }
                  }
               } else {
                  other = 0;
   
                  while(other < 25) {
                     switch(getTile(this.player.body.getLeft() - other, this.player.posY - 10)) {
                     case 2:
                        Hud.startEffect(true, this.player.body.getLeft() - other, this.player.posY + 10);
                        this.player.effect = null;
                     default:
                        ++other;
                     }
                  }
               }
            }
   
            return;
         }
      }
   }

   private void resetStreak(int slot) {
      // slot must be valid for all five arrays. Streak x is drawn from 240 to 720, y from 5 to 315
      // and width from 20 to 120, with height 1 or 2. Draws below 6 pick colour 3844050, the rest
      // 16777215.
      this.streakX[slot] = GameCanvas.randomInt(240, 720);
      this.streakY[slot] = GameCanvas.randomInt(5, 315);
      this.streakWidth[slot] = GameCanvas.randomInt(20, 120);
      this.streakHeight[slot] = GameCanvas.randomInt(1, 2);
      this.streakColors[slot] = GameCanvas.randomInt(1, 10) < 6?3844050:16777215;
   }

    /**
     * Queues a dialogue line only when none is open, so scripts can call it every frame and only
     * the first call counts. The text and the box always start at x 10, y 275; every caller passes
     * those same values.
     */
    private void showMessage(String text, int x, int y) {
        // a message is still being shown
        if (this.message != "" && this.message != null) {
            return;
        }
        this.message = text;
        // advance set to false holds the script at this line until drawMessage closes it.
        advance = false;
        scrolling = false;
        textX = 10;
        textY = 275;
        boxX = 10;
        boxY = 275;
    }

    /**
     * Draws the open line in the message box and handles the confirm key: it scrolls when more
     * text lies below, and closes the line otherwise. Nothing is drawn once advance is set.
     */
    private void drawMessage(String text, int color, int y) {
        if (advance) {
            return;
        }
        Hud.drawMessageBox();
        // 11 characters per line, 18 pixels per line
        int textBottom = (text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1)) * 18 + textY;
        // Text is clipped to the 240 × 36 box, which holds two 18 px lines.
        GameCanvas.graphics.setClip(boxX, boxY, 240, 36);
        Hud.drawWrappedLines(text, 11, text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1), 0, textX, textY, color);
        switch (GameCanvas.keyCode) {
            case -5:
            case 53:
                // more text below the box: scroll, else close the message
                if (textBottom > boxY + 36) {
                    if (!scrolling) {
                        scrolling = true;
                        scrollStartY = textY;
                    }
                    break;
                }
                // Closing sets advance and clears message, which lets the next showMessage take a
                // line.
                advance = true;
                message = null;
                break;
            default:
                break;
        }
        // A scroll moves 6 px per frame and stops after 18 px, so one line takes three frames.
        if (scrolling) {
            textY -= 6;
            if (scrollStartY - textY >= 18) {
                scrolling = false;
            }
        }
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        // blinking "next" arrow
        if (frame / 2 % 2 == 0) {
            ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 0, 0, 18, 14, 20);
            return;
        }
        // Each arrow state lasts two frames: the first 18 × 14 region of image 29 on even pairs of
        // frames, the region 18 px to the right on odd pairs.
        ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 18, 0, 18, 14, 20);
    }

    /**
     * Advances the current cutscene by one frame. sceneId and phase pick the scene, subStep is the
     * stage within it, and a scene ends once subStep passes lastStep. Nothing runs while paused,
     * including the timer increments at the end.
     */
    private void updateCutscene() {
        if (GameScreen.pauseMenuOpen) {
            return;
        }
        switch (GameScreen.sceneId) {
            case 21:
                switch (phase) {
                    case 1:
                        if (player != null) {
                            player.draw();
                        }
                        switch (subStep) {
                            case 1:
                                // Step 1 pans the view right during animFrame 10 to 40 and back
                                // during 51 to 81 while the three flyers move. After 81, flight is
                                // enabled, the first line opens and the flyers are removed.
                                if (Hud.inRange(10, 40, animFrame)) {
                                    Hud.viewport.x -= 20;
                                }
                                if (Hud.inRange(51, 81, animFrame)) {
                                    Hud.viewport.x += 20;
                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].tick();
                                        enemies[index].drawSimple();
                                    }
                                }
                                if (animFrame > 81) {
                                    GameScreen.flightEnabled = true;
                                    subStep++;
                                    showMessage("Nh\u00ecn k\u00eca! Sao h\u1ecd bay tr\u00ean tr\u1eddi \u0111\u01b0\u1ee3c, nh\u00ecn gi\u1ed1ng nh\u01b0 chong ch\u00f3ng tre.",
                                            10, 275);
                                    for (int index = 0; index < 3; index++) {
                                        enemies[index] = null;
                                    }
                                }
                                if (player != null) {
                                    player.update();
                                }
                                break;
                            case 2:
                                // advance stays true from the close until the next
                                // showMessage. So cursor advances once per closed line, and
                                // the new line's showMessage clears the flag in the same frame.
                                if (advance) {
                                    cursor++;
                                }
                                switch (cursor) {
                                    case 0:
                                        showMessage("Nh\u00ecn k\u00eca! Sao h\u1ecd bay tr\u00ean tr\u1eddi \u0111\u01b0\u1ee3c, nh\u00ecn gi\u1ed1ng nh\u01b0 chong ch\u00f3ng tre.",
                                                10, 275);
                                        break;
                                    case 1:
                                        showMessage("B\u1eaft l\u1ea5y b\u1ecdn ch\u00fang s\u1ebd t\u00ecm \u0111\u01b0\u1ee3c t\u00fai th\u1ea7n k\u1ef3.",
                                                10, 275);
                                        break;
                                    case 2:
                                        showMessage("D\u00f9ng chong ch\u00f3ng tre bay \u0111\u1ebfn b\u1eaft ch\u00fang !", 10,
                                                275);
                                        break;
                                    default:
                                        break;
                                }
                                // After the third line closes, no message is shown at cursor
                                // 3 and the scene moves on.
                                if (cursor == 3) {
                                    subStep++;
                                }
                                break;
                            case 3:
                                // Step 3 builds a kind 1 enemy at x 326 once. When the player
                                // enters its bounds during its patrol state 2, it attacks, and its
                                // shot falls forward until it hits the ground.
                                if (enemies[0] == null) {
                                    enemies[0] = new Enemy(1, 326, 100, 1);
                                    enemies[0].triggered = false;
                                    enemies[0].setRange(10, 330);
                                }
                                if (enemies[0] != null) {
                                    enemies[0].computeBounds(player.posY);
                                    if ((Hud.inRange(enemies[0].leftBound, enemies[0].rightBound, player.posX + 40) || Hud.inRange(enemies[0].leftBound, enemies[0].rightBound, player.posX - player.body.w))
                                            && enemies[0].state == 2) {
                                        enemies[0].setState(3);
                                    }
                                    if (enemies[0].effect != null) {
                                        enemies[0].effect.prevX = enemies[0].effect.posX;
                                        enemies[0].effect.prevY = enemies[0].effect.posY;
                                        enemies[0].effect.posX += enemies[0].effect.facingRight ? MathUtil.cosScaled(20, 20) : -MathUtil.cosScaled(20, 20);
                                        enemies[0].effect.posY += MathUtil.sinScaled(20, 20);
                                        enemies[0].effect.updatePosition();
                                        if (enemies[0].effect.hitsSolidDown()) {
                                            Hud.startEffect(true, enemies[0].effect.posX, enemies[0].effect.posY + 10);
                                            enemies[0].effect = null;
                                            subStep++;
                                            // This warning counts as dialog 3. When it closes,
                                            // step 4 raises cursor to 4 and shows the next
                                            // line, and the close of that line ends the step.
                                            showMessage("C\u1ea9n th\u1eadn! L\u00e0 s\u00fang b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang!",
                                                    10, 275);
                                        }
                                    }
                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].tick();
                                        enemies[index].drawSimple();
                                    }
                                }
                                break;
                            case 4:
                                if (advance) {
                                    cursor++;
                                }
                                switch (cursor) {
                                    case 4:
                                        showMessage("Bay l\u00ean tr\u00ean s\u1ebd r\u1ea5t nguy hi\u1ec3m, ta s\u1ebd t\u00e0ng h\u00ecnh r\u1ed3i theo d\u00f5i b\u1ecdn ch\u00fang \u0111\u1ec3 t\u00ecm c\u00e1ch b\u1eaft ch\u00fang.",
                                                10, 275);
                                        break;
                                    default:
                                        break;
                                }
                                if (cursor > 4) {
                                    subStep++;
                                }
                                break;
                            case 5:
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index] = null;
                                    }
                                }
                                // Step 5 empties every slot and plays the transformation (power
                                // level 4, skin 1) for 40 ticks, then restarts frame.
                                if (player.state != 7) {
                                    player.powerLevel = 4;
                                    player.skin = 1;
                                    player.setState(7);
                                }
                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    frame = 0;
                                    subStep++;
                                }
                                player.tick++;
                                break;
                            case 6:
                                // Step 6 waits for a confirm key while paintPrompt shows the
                                // control text.
                                if (GameCanvas.keyCode != 53 && GameCanvas.keyCode != -5) {
                                    break;
                                }
                                subStep++;
                                break;
                            default:
                                break;
                        }
                        if (player != null) {
                            player.update();
                            player.draw();
                        }
                        // After step 6 the scene ends and stage 1 is built again. cutsceneActive
                        // is already false, so loadStage does not start the script once more.
                        if (subStep > lastStep) {
                            cutsceneActive = false;
                            GameScreen.cutsceneEnded = true;
                            reloadStage(1);
                        }
                        break;
                    case 2:
                        // Phase 2: the player walks right 6 px per frame to x 380, the line shown
                        // there is read, then a transformation with skin 2 ends in the aiming
                        // stance, state 21.
                        if (enemies[0] != null) {
                            enemies[0].updateIdle();
                            enemies[0].drawSimple();
                        }
                        switch (subStep) {
                            case 1:
                                if (player.posX < 380) {
                                    if (player.state != 2) {
                                        player.setState(2);
                                    }
                                    player.posX += 6;
                                    if (player.posX >= 380) {
                                        player.posX = 380;
                                        player.setState(1);
                                        showMessage("Gi\u1edd l\u00e0 th\u1eddi \u0111i\u1ec3m th\u00edch h\u1ee3p \u0111\u1ec3 b\u1eaft ch\u00fang!",
                                                10, 275);
                                        subStep++;
                                    }
                                }
                                break;
                            case 2:
                                if (advance) {
                                    subStep++;
                                }
                                break;
                            case 3:
                                if (player.state != 7) {
                                    player.powerLevel = 4;
                                    player.skin = 2;
                                    player.setState(7);
                                    player.variant = 3;
                                }
                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(21);
                                    subStep++;
                                }
                                break;
                            default:
                                break;
                        }
                        if (subStep > lastStep) {
                            cutsceneActive = false;
                            GameScreen.cutsceneEnded = true;
                        }
                        player.update();
                        player.tick++;
                        player.draw();
                        renderEffects();
                        break;
                    case 3:
                        // Setup runs once, and triggered marks it done. It locks the player,
                        // starts at step 1 and shows the first line, so advance is already
                        // false when checked below and step stays 1 this frame.
                        if (!enemies[0].triggered) {
                            enemies[0].triggered = true;
                            player.active = false;
                            subStep = 1;
                            showMessage("H\u1eeb, nhanh l\u00ean, c\u00f2n m\u1ea5y c\u00e1i b\u1ea3o b\u1ed1i!", 10, 275);
                            player.variant = 0;
                        }
                        // The player is held standing while the lines are read; each close moves
                        // the script to the next step and its line.
                        player.setState(1);
                        if (advance) {
                            subStep++;
                        }
                        switch (subStep) {
                            case 2:
                                showMessage("Th\u1ee7 l\u0129nh c\u1ee7a b\u1ecdn ta c\u00f3 1 c\u00e1i t\u00fai, trong \u0111\u00f3 c\u00f3 v\u00f4 s\u1ed1 b\u1eedu b\u1ed1i. Ng\u00e0i mu\u1ed1n d\u00f9ng n\u00f3 \u0111\u1ec3 th\u1ed1ng tr\u1ecb th\u1ebf gi\u1edbi.",
                                        10, 275);
                                break;
                            case 3:
                                showMessage("\u0110\u00e2y l\u00e0 t\u00fai th\u1ea7n k\u1ef3 c\u1ee7a t\u1edb, c\u1eadu l\u00e0 ai?",
                                        10, 275);
                                break;
                            case 4:
                                showMessage("B\u1ecdn ta l\u00e0 nh\u1eefng t\u00ean tr\u1ed9m di s\u1ea3n v\u0103n h\u00f3, b\u1ecdn ta tr\u00e1nh c\u1ea3nh s\u00e1t b\u1eb1ng c\u00e1ch \u0111i v\u00e0o kh\u00f4ng gian v\u00e0 th\u01a1i gian.",
                                        10, 275);
                                break;
                            case 5:
                                showMessage("Th\u1ee7 l\u0129nh c\u00e1c ng\u01b0\u01a1i \u1edf \u0111\u00e2u?", 10, 275);
                                break;
                            case 6:
                                showMessage("H\u1eafn \u0111ang \u1edf s\u00e2u trong r\u1eebng.", 10, 275);
                                break;
                            case 7:
                                showMessage("Ch\u00fang ta ph\u1ea3i ng\u0103n h\u1eafng v\u00e0 l\u1ea5y l\u1ea1i t\u00fai b\u00e1ch b\u1ea3o!",
                                        10, 275);
                                break;
                            default:
                                break;
                        }
                        // alternate the speaker box position between the two speakers
                        switch (subStep) {
                            case 1:
                                portraits[0] = 191;
                                break;
                            case 2:
                            case 4:
                            case 6:
                                portraits[0] = 74;
                                break;
                            default:
                                break;
                        }
                        if (subStep > lastStep) {
                            cutsceneActive = false;
                            enemies[0] = null;
                            GameScreen.cutsceneEnded = true;
                        }
                        player.update();
                        break;
                    case 4:
                        switch (subStep) {
                            // Phase 4 waits for a line, pans the view right and back (animFrame 0
                            // to 30 and 41 to 71), shows one more line, then transforms the player
                            // with power level 3 and skin 3.
                            case 1:
                                player.setState(1);
                                portraits[0] = 191;
                                if (advance) {
                                    subStep++;
                                    animFrame = 0;
                                }
                                break;
                            case 2:
                                if (Hud.inRange(0, 30, animFrame)) {
                                    Hud.viewport.x -= 20;
                                }
                                if (Hud.inRange(41, 71, animFrame)) {
                                    Hud.viewport.x += 20;
                                }
                                if (animFrame > 71) {
                                    subStep++;
                                    portraits[0] = 74;
                                    showMessage("Ph\u00eda tr\u01b0\u1edbc c\u00f3 nhi\u1ec1u k\u1ebb \u0111\u1ecbch, d\u00f9ng s\u00fang kh\u00ed \u0111\u1ec3 \u01111nh ch\u00fang.",
                                            10, 275);
                                }
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].tick();
                                    }
                                }
                                break;
                            case 3:
                                if (advance) {
                                    subStep++;
                                    animFrame = 0;
                                }
                                break;
                            case 4:
                                if (player.state != 7) {
                                    player.powerLevel = 3;
                                    player.skin = 3;
                                    player.setState(7);
                                }
                                if (player.state == 7 && player.tick > 40) {
                                    player.setState(1);
                                    subStep++;
                                    player.variant = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        if (subStep > lastStep) {
                            cutsceneActive = false;
                            GameScreen.cutsceneEnded = true;
                        }
                        player.update();
                        player.draw();
                        player.tick++;
                        break;
                    case 5:
                        // Phase 5 starts the boss hurt drawing when its line closes, and ends two
                        // steps later, clearing it again.
                        switch (subStep) {
                            case 1:
                                portraits[0] = 74;
                                if (advance) {
                                    subStep++;
                                    bossHurt = true;
                                    actionTimer = 0;
                                }
                                break;
                            case 2:
                                // actionTimer starts at 0 and is checked before the increment, so
                                // step 3 is reached on the tenth frame of step 2.
                                if (actionTimer > 8) {
                                    subStep++;
                                }
                                actionTimer++;
                                break;
                            default:
                                break;
                        }
                        if (subStep > lastStep) {
                            cutsceneActive = false;
                            bossHurt = false;
                            actionTimer = 0;
                            GameScreen.cutsceneEnded = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (phase) {
                    // Scene 28 phase 1: cursor counts closed lines. The first line was queued by
                    // update during the fade.
                    case 1:
                        switch (subStep) {
                            case 1:
                                if (advance) {
                                    cursor++;
                                }
                                switch (cursor) {
                                    case 1:
                                        showMessage("Sao t\u1ef1 nhi\u00ean c\u00f3 gi\u00f3 v\u1eady ta?", 10, 275);
                                        break;
                                    case 2:
                                        showMessage("Coi ch\u1eebng ph\u00ed sau !", 10, 275);
                                        break;
                                    case 3:
                                        // When the third line is reached the crew turns, being
                                        // drawn with the flag cleared, and the camera step begins.
                                        crewUpright = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (cursor == 3) {
                                    animFrame = 0;
                                    subStep++;
                                }
                                break;
                            case 2:
                                // From animFrame 10 to 30 the view moves 10 px per frame toward
                                // the tornado. From 31 to 45 it moves back while tornadoX gains 10
                                // px, so the tornado keeps its screen position and follows the
                                // view.
                                if (Hud.inRange(10, 30, animFrame)) {
                                    Hud.viewport.x += 10;
                                }
                                if (Hud.inRange(31, 45, animFrame)) {
                                    tornadoX += 10;
                                    Hud.viewport.x -= 10;
                                }
                                if (animFrame > 45) {
                                    subStep++;
                                    showMessage("Oh\n\n Shit!! C\u00f3 l\u1ed1c xo\u00e1y \u0111ang \u0111\u1ebfn \u0111\u00e2y!\n\n",
                                            10, 275);
                                }
                                break;
                            case 3:
                                if (advance) {
                                    cursor++;
                                }
                                switch (cursor) {
                                    case 4:
                                        showMessage("K\u1ebb \u0111\u1ecbch d\u00f9ng \"M\u00e1y t\u1ea1o b\u00e3o\"\u0111\u1ec3 t\u1ea1o l\u1ed1c xo\u00e1y.",
                                                10, 275);
                                        break;
                                    case 5:
                                        showMessage("L\u00e0m sao b\u00e2y gi\u1edd? Chong ch\u00f3ng tre bay ch\u1eadm qu\u00e1, c\u00f3 l\u1ebd ch\u00fang ta s\u1ebd r\u01a1i xu\u1ed1ng v\u1ef1c th\u1eb3m m\u1ea5t.",
                                                10, 275);
                                        break;
                                    case 6:
                                        showMessage("V\u1edbi \"thu\u1ed1c \u0111\u00f4ng \u00e2m thanh\", ta c\u00f3 th\u1ec3 d\u1ee5ng gi\u00f3 \u0111\u1ec3 \u0111\u01b0a ta bay qua.",
                                                10, 275);
                                        break;
                                    default:
                                        break;
                                }
                                if (cursor > 6) {
                                    player = new Actor2(1, 380, 233);
                                    player.active = false;
                                    player.setState(7);
                                    player.powerLevel = 5;
                                    player.skin = 6;
                                    animFrame = 0;
                                    subStep++;
                                }
                                break;
                            case 4:
                                // When the transformation ends the last line opens; state 1 is
                                // forced after 40 ticks.
                                if (player.state != 7) {
                                    subStep++;
                                    showMessage("H\u00e3y \u0111\u1ec3 t\u1edb.", 10, 275);
                                }
                                if (player.tick > 40) {
                                    player.setState(1);
                                }
                                player.update();
                                player.move();
                                player.draw();
                                player.tick++;
                                break;
                            case 5:
                                if (advance) {
                                    subStep++;
                                }
                                // The flight begins with a new player of characterId at the start
                                // position, the tornado at 260 and frame at 0.
                                if (subStep > 5) {
                                    player = new Actor2(characterId, 388, 232);
                                    cutsceneActive = false;
                                    GameScreen.cutsceneEnded = true;
                                    tornadoX = 260;
                                    frame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (subStep) {
                            case 1:
                                player.posX = 200;
                                // The tornado's screen position, tornadoX + camera.x, is 130 - 10
                                // * animFrame. At animFrame 17 that is -40, which does not yet
                                // pass; at 18 it is -50.
                                tornadoX = 130 - animFrame * 10 - Hud.viewport.x;
                                if (tornadoX + Hud.viewport.x < -40) {
                                    subStep++;
                                    showMessage("R\u1ed1t cu\u00f4c tho\u00e1t \u0111\u01b0\u1ee3c c\u01a1n l\u1ed1c xo\u00e1y, d\u00f9ng chong ch\u00f3ng tre bay \u0111i th\u00f4i.",
                                            10, 275);
                                    Hud.fadeAlpha = 0;
                                }
                                break;
                            case 2:
                                // After the line closes, the fade-out is started on each frame
                                // until it reaches 250, and then the closing scene begins.
                                if (advance) {
                                    if (Hud.fadeAlpha >= 250) {
                                        subStep++;
                                        animFrame = 0;
                                        player = new Actor2(1, 170, 190);
                                        player.setState(4);
                                        player.posX = 170;
                                        player.posY = 190;
                                        player.update();
                                        player.move();
                                        // Returning here skips the animFrame increment at the end,
                                        // so step 3 starts with animFrame still 0 and its
                                        // animFrame == 0 check fires to fade back in. It also
                                        // skips the background offset update for this one frame.
                                        return;
                                    }
                                    Hud.startFade(true);
                                }
                                break;
                            case 3:
                                if (animFrame == 0) {
                                    Hud.startFade(false);
                                }
                                if (animFrame == 30) {
                                    GameScreen.cutsceneEnded = true;
                                    stageCleared = true;
                                    // unlock the next level and save progress
                                    if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                                        GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                                        GameScreen.saveCounts();
                                    }
                                    Hud.startFade(true);
                                    frame = 0;
                                }
                                // The next action starts once animFrame has passed 30 and no
                                // message is pending.
                                if (animFrame > 30 && advance && player.state != 7) {
                                    player.powerLevel = 5;
                                    player.skin = 7;
                                    player.setState(7);
                                }
                                if (player.tick == 30 && player.state == 7) {
                                    showMessage("M\u1ecdi ng\u01b0\u1eddi ng\u1ed3i l\u00ean c\u00e2n \u0111\u1ea5u v\u00e2n.",
                                            10, 275);
                                }
                                if (player.tick > 30 && player.state == 7 && advance) {
                                    if (Hud.fadeAlpha >= 255) {
                                        frame = 0;
                                        subStep++;
                                        animFrame = 0;
                                    } else {
                                        Hud.startFade(true);
                                    }
                                }
                                if (player != null) {
                                    player.update();
                                    player.move();
                                    player.tick++;
                                }
                                break;
                            case 4:
                                // animFrame is 1 here, not 0. Step 3 sets it to 0, and the
                                // increment at the end of the same call raises it to 1 before step
                                // 4 first runs.
                                if (animFrame == 1) {
                                    Hud.startFade(false);
                                    anchorX = 170;
                                    break;
                                }
                                // anchorX starts at 170 and gains 4 per frame with the default
                                // cloudSpeed. It first exceeds 370 after 51 frames (170 + 4 * 51 =
                                // 374).
                                anchorX += cloudSpeed;
                                if (anchorX > 370) {
                                    GameScreen.cutsceneEnded = true;
                                    stageCleared = true;
                                    // unlock the next level and save progress
                                    if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                                        GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                                        GameScreen.saveCounts();
                                    }
                                    Hud.startFade(true);
                                    frame = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // The map follows the camera moves made by the scene 28 steps.
                map.originX = Hud.viewport.x;
                break;
            default:
                break;
        }
        animFrame++;
        frame++;
    }

    /**
     * Hands play back after a cutscene by building the given stage afresh, with its player and
     * enemy slots, as the cutscene may have emptied or moved them.
     */
    private void reloadStage(int stage) {
        loadStage(stage);
    }

    /**
     * Draws the hit effects started through Hud, over the cutscene's player and enemies.
     */
    private void renderEffects() {
        Hud.drawEffects();
        Hud.drawEffect();
    }

    /**
     * Frame logic of level 20. The opening script runs in renderFrame, so while it runs this
     * method only keeps the map on the camera and counts frames.
     */
    protected final void updateLogic() {
        // The pause stays off for the whole tutorial and comes back once it ends.
        if (cutsceneActive) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }

        // Nothing below runs until the transition has progressed to 60. Before a transition
        // starts, every tick calls loadStep.
        if (!GameScreen.transitioning) {
            loadStep();
        } else if (GameScreen.progress >= 60) {
            if (GameScreen.pauseMenuOpen) {
                return;
            }
            if (cutsceneActive) {
                map.originX = Hud.viewport.x;
                map.originY = Hud.viewport.y - Hud.scrollOffset;
                if (!GameScreen.pauseMenuOpen) {
                    frame++;
                }
            } else {
                if (!gameOver && !stageCleared) {
                    if (dying) {
                        if (frame == 11) {
                            enterStage();
                        }
                        if (frame == 34) {
                            dying = false;
                        }
                        frame++;
                        return;
                    }
                    // The hint chain is checked from the highest step down, so hintStep advances
                    // at most one step per tick even when several conditions hold together. The
                    // chain is started at 1 when the tutorial ends.
                    if ((GameCanvas.keyCode == 103 || GameCanvas.keyCode == 53 || GameCanvas.keyCode == -5 || GameCanvas.keyCode == 121) && hintStep == 4) {
                        hintStep++;
                    }
                    if (player.posX >= 273 && hintStep == 3) {
                        hintStep++;
                    }
                    if ((GameCanvas.keyCode == 51 || GameCanvas.keyCode == 121) && hintStep == 2) {
                        hintStep++;
                    }
                    switch (GameCanvas.keyCode) {
                        case 51:
                        case 54:
                        case -4:
                        case -3:
                            if (hintStep == 1) {
                                hintStep++;
                            }
                            break;
                    }
                    // Reaching 20 px before the end of the camera range clears the stage and saves
                    // progress.
                    if (player.posX >= Hud.cameraEnd - 20) {
                        stageCleared = true;
                        if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                            GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                            GameScreen.saveCounts();
                        }
                        frame = 0;
                        return;
                    }
                    // Contact and strikes use the positions from the last frame. Movement follows,
                    // then the projectile test and the camera.
                    this.collideEnemies();
                    player.move();
                    player.updatePosition();
                    resolveHits();
                    centerCamera();
                    map.originX = Hud.viewport.x;
                    map.originY = Hud.viewport.y - Hud.scrollOffset;
                    // Runs again after the map origin has been updated for this tick.
                    player.updatePosition();
                    for (int idx = 0; idx < enemies.length; idx += 1) {
                        if (enemies[idx] != null) {
                            enemies[idx].tick();
                            enemies[idx].updateScreen();
                        }
                    }
                    if (player.posY > 360) {
                        handleFall();
                    }
                    frame++;
                    return;
                }
                frame++;
            }
        }
    }

    protected final void renderFrame() {
        // A flat colour band fills the 90 px from y 250 downward, under the map.
        GameCanvas.graphics.setColor(34999);
        GameCanvas.graphics.fillRect(0, 250, 240, 90);
        // A negative shake lifts the backdrop by two thirds of the shake, giving a parallax
        // effect. Example: scrollOffset -9 gives (-18)/3 = -6, so y is 29. A positive shake leaves
        // it at 23.
        GameCanvas.graphics.drawImage(Hud.mapSheet.getRaw(0), 0,
                23 - (Hud.scrollOffset < 0 ? (Hud.scrollOffset << 1) / 3 : 0),
                Graphics.TOP | Graphics.LEFT);
        GameCanvas.graphics.drawImage(Hud.mapSheet.getRaw(0),
                Hud.mapSheet.getRaw(0).getWidth(),
                23 - (Hud.scrollOffset < 0 ? (Hud.scrollOffset << 1) / 3 : 0),
                Graphics.TOP | Graphics.LEFT);
        map.draw();
        map.drawFlagged(21);
        // Outside the script, enemies are drawn here; during it, the script loop below animates
        // and draws them.
        if (!cutsceneActive) {
            for (int idx = 0; idx < enemies.length; idx += 1) {
                if (enemies[idx] != null) {
                    enemies[idx].drawSimple();
                }
            }
        }
        // The player is drawn below the script overlay.
        player.draw();
        // Tutorial overlay; leaving it early skips the player update at its end
        tutorial:
        if (cutsceneActive && (!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1)) {
            for (int idx = 0; idx < enemies.length; idx += 1) {
                if (enemies[idx] != null) {
                    enemies[idx].updateFrame();
                    enemies[idx].updateOffsets();
                    enemies[idx].updateScreen();
                    enemies[idx].drawSimple();
                }
            }
            // Phase 2 shows one control line with a marker at the player's position and ends the
            // script when the line closes.
            if (phase >= 2) {
                switch (subStep) {
                    case 0:
                        showMessage("Nh\u1ea5n ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 di chuy\u1ec3n, ph\u00edm OK \u0111\u1ec3 d\u00f9ng \u0111\u1ea1o c\u1ee5.", 10, 275);
                        subStep += 1;
                        break;
                    case 1:
                        GameCanvas.graphics.drawImage(
                                Hud.miscSheet.getRaw(-5), player.screenX, player.screenY,
                                Graphics.HCENTER | Graphics.BOTTOM);
                        if (advance) {
                            subStep += 1;
                            cutsceneActive = false;
                        }
                        GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320,
                                Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                }
            } else {
                SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 80 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true, 60 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 40 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + Hud.viewport.x, 256);

                switch (subStep) {
                    // Phase 1 runs the opening lines in order. Steps that queue a new line break
                    // out, so the player update below waits a frame.
                    case 0:
                        showMessage("\u0110\u00e2y l\u00e0 Babylon th\u1eddi c\u1ed5 \u0111\u1ea1i.", 10, 275);
                        subStep += 1;
                        break;
                    case 1:
                        if (advance) {
                            showMessage("M\u1ed9t khu r\u1eebng th\u1eadt l\u1edbn.", 10, 275);
                            subStep += 1;
                            break tutorial;
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawMessage(message, 1670146, 11);
                        }
                        break;
                    case 2:
                        if (advance) {
                            // Two kind 4 enemies replace the slots, entering at x 240 and 260
                            // facing left; frame restarts to time their walk.
                            enemies = new Enemy[2];
                            enemies[0] = new Enemy(4, 240, 217, 0);
                            enemies[0].facingRight = false;
                            enemies[1] = new Enemy(4, 260, 217, 0);
                            enemies[1].facingRight = false;
                            frame = 0;
                            subStep += 1;
                            break tutorial;
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(206)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(206)].height / 2);
                            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawMessage(message, 1670146, 11);
                        }
                        break;
                    case 3:
                        // They walk 3 px on two of every four state frames and drop to y 255 once
                        // they reach x 220 or less. After 20 frames they stop and the next line
                        // opens.
                        for (int idx = 0; idx < enemies.length; idx += 1) {
                            if (enemies[idx].state != 6) {
                                enemies[idx].setState(6);
                            }
                            enemies[idx].posX -= enemies[idx].stateTimer / 2 % 2 == 1 ? 3 : 0;
                            if (enemies[idx].posX <= 220) {
                                enemies[idx].posY = 255;
                            }
                        }
                        if (frame > 20) {
                            enemies[0].setState(1);
                            enemies[1].setState(1);
                            showMessage("Nhi\u1ec1u con kh\u1ec9 \u0111ang ch\u1ea1y t\u1edbi t\u1ea5n c\u00f4ng ch\u00fang ta k\u00eca!", 10, 275);
                            subStep += 1;
                        }
                        break;
                    case 4:
                        // The player starts the transformation with power level 3 and skin 3; step
                        // 5 waits 50 ticks of it.
                        if (advance) {
                            player.setState(7);
                            player.powerLevel = 3;
                            player.skin = 3;
                            subStep += 1;
                            break tutorial;
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(163)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(163)].height / 2);
                            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawMessage(message, 1670146, 11);
                        }
                        break;
                    case 5:
                        if (player.tick > 50) {
                            showMessage("Khi c\u1ea5n thi\u1ebft, h\u00e3y d\u00f9ng s\u00fang kh\u00ed \u0111\u1ec3 b\u1ea3o v\u1ec7 b\u1ea3n th\u00e2n.", 10, 275);
                            player.setState(1);
                            subStep += 1;
                        }
                        break;
                    case 6:
                        if (advance) {
                            // The flash starts once and frame restarts, so the stage enemies
                            // arrive nine frames into the flash; updateLogic keeps counting frame
                            // during the script.
                            if (!Hud.flashActive) {
                                Hud.startFlash();
                                frame = 0;
                            }
                            if (frame >= 9) {
                                // The tutorial ends here, and the stage enemies replace the two
                                // tutorial ones. shotDistances and shotOrder must match the new enemy
                                // count.
                                cutsceneActive = false;
                                GameScreen.cutsceneEnded = true;
                                enemies[0] = null;
                                enemies[1] = null;
                                player.setPosition(24, 255);
                                hintStep = 1;
                                enemies = null;
                                enemies = new Enemy[6];
                                enemies[0] = new Enemy(4, 424, 216, 0);
                                enemies[0].setRange(424, 426);
                                enemies[1] = new Enemy(4, 520, 255, 0);
                                enemies[1].setRange(465, 631);
                                enemies[2] = new Enemy(4, 650, 255, 0);
                                enemies[2].setRange(565, 780);
                                enemies[3] = new Enemy(4, 780, 255, 0);
                                enemies[3].setRange(665, 880);
                                enemies[4] = new Enemy(4, 900, 255, 0);
                                enemies[4].setRange(700, 1000);
                                enemies[5] = new Enemy(4, 1126, 216, 0);
                                enemies[5].setRange(1051, 1200);
                                shotDistances = new int[enemies.length];
                                shotOrder = new int[enemies.length];
                            }
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawMessage(message, 1670146, 11);
                        }
                        break;
                }
                // Unless a step broke out early, the script updates the player's image and
                // position and counts its tick, which timed states such as the transformation
                // depend on.
                player.adjustForState();
                player.selectImage();
                player.updatePosition();
                player.tick++;
            }
        }
        Hud.drawEffect();
        if (hintStep == 1) {
            // Hint arrows swap between images 48 and 49 every 2 frames. Each hintStep value
            // marks one hint in the chain counted in updateLogic. Value 3 has no arrow.
            Hud.drawFrame(Hud.uiSheet.getRaw(frame / 2 % 2 == 0 ? 48 : 49), 64 + Hud.viewport.x, 215 - Hud.scrollOffset, 43, 43, 3, 3);
            Hud.drawFrame(Hud.uiSheet.getRaw(frame / 2 % 2 == 0 ? 48 : 49), 64 + Hud.viewport.x + 38, 215 - Hud.scrollOffset, 43, 43, 4, 3);
            Hud.drawFrame(Hud.miscSheet.getRaw(42), 64 + Hud.viewport.x, 215 - Hud.scrollOffset, 11, 15, 8, 3);
        }
        if (hintStep == 2) {
            Hud.drawFrame(Hud.uiSheet.getRaw(frame / 2 % 2 == 0 ? 48 : 49), 201 + Hud.viewport.x, 192 - Hud.scrollOffset, 43, 43, 3, 3);
            Hud.drawFrame(Hud.uiSheet.getRaw(frame / 2 % 2 == 0 ? 48 : 49), 201 + Hud.viewport.x + 38, 162 - Hud.scrollOffset, 43, 43, 2, 3);
            Hud.drawFrame(Hud.miscSheet.getRaw(42), 201 + Hud.viewport.x, 192 - Hud.scrollOffset, 11, 15, 5, 3);
        }

        if (hintStep == 4) {
            Hud.drawFrame(Hud.uiSheet.getRaw(frame / 2 % 2 == 0 ? 48 : 49), 363 + Hud.viewport.x, 191 - Hud.scrollOffset, 43, 43, 3, 3);
            Hud.drawFrame(Hud.miscSheet.getRaw(42), 363 + Hud.viewport.x, 191 - Hud.scrollOffset, 11, 15, 7, 3);
        }
        Hud.drawHud(GameCanvas.graphics, characterId, lives, player.health);
        if (stageCleared) {
            Hud.drawResultPanel(53, 144, frame);
        }
        if (gameOver) {
            Hud.drawRoundBanner(51, 144, frame);
        }
        if (dying) {
            Hud.drawStageIntro(characterId, lives, frame, 100, 160);
        }
        Hud.updateFlash();
    }

    /**
     * Draws the dialogue overlays of level 21's scripts for drawScene: the portraits, the message
     * bar and the text, chosen by phase and subStep.
     */
    private void paintPrompt(Graphics graphics) {
        if (!cutsceneActive) {
            return;
        }
        switch (phase) {
            case 1:
                SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 80 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true, 60 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 40 + Hud.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + Hud.viewport.x, 256);
                switch (subStep) {
                    case 2:
                    case 4:
                        // cursor indexes portraits, so prompts past its end are not drawn.
                        if (cursor >= portraits.length) {
                            break;
                        }
                        SlotTable.slots[SlotTable.acquireSlot(portraits[cursor])].drawPlain(cursor % 2 != 0 && cursor <= 4, cursor % 2 != 0 && cursor <= 4 ? 200 : 40, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[cursor])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        switch (cursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                drawMessage(message, 1670146, 11);
                                break;
                        }
                        break;
                    // Step 6 shows two centred control lines on a black band until a key moves the
                    // script on.
                    case 6:
                        GameCanvas.graphics.setColor(0X0);
                        GameCanvas.graphics.fillRect(0, 120, 240, 80);
                        GameCanvas.graphics.setColor(0XFFFFFF);
                        graphics.drawString("Gi\u1EEF ph\u00EDm 5 \u0111\u1EC3 d\u00F9ng \u00E1o t\u00E0ng h\u00ECnh", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString("N\u00E9 \u0111\u00F2n c\u1EE7a \u0111\u1ECBch", 120, 178, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                }
                break;
            case 2:
                switch (subStep) {
                    case 2:
                        if (cursor >= portraits.length) {
                            break;
                        }
                        SlotTable.slots[SlotTable.acquireSlot(portraits[cursor])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[cursor])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        if (frame / 2 % 2 == 0) {
                            ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 0, 0, 18, 14, Graphics.LEFT | Graphics.TOP);
                        } else {
                            ImageFilters.drawRegion(Hud.miscSheet.getRaw(29), 215, 295, 18, 0, 18, 14, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                }
                break;
            case 3:
                switch (subStep) {
                    case 1:
                        // Phases 3 to 5 read portraits[0] without a length check, so portraits must be
                        // non-empty there.
                        SlotTable.slots[SlotTable.acquireSlot(portraits[0])].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[0])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                    case 2:
                    case 4:
                    case 6:
                        // Even steps show a fixed speaker image at the bottom left instead of
                        // portraits[0].
                        GameCanvas.drawSprite(Hud.gutSheet.getRaw(14), 0, 262, Graphics.LEFT | Graphics.BOTTOM, 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        SlotTable.slots[SlotTable.acquireSlot(portraits[0])].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[0])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                }
                break;
            case 4:
                switch (subStep) {
                    case 1:
                        SlotTable.slots[SlotTable.acquireSlot(portraits[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[0])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                    case 2:
                        break;
                    case 3:
                        SlotTable.slots[SlotTable.acquireSlot(portraits[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[0])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                }
                break;
            case 5:
                switch (subStep) {
                    case 1:
                        SlotTable.slots[SlotTable.acquireSlot(portraits[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(portraits[0])].height / 2);
                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawMessage(message, 1670146, 11);
                        break;
                }
                break;
        }
    }

    /**
     * Frame logic of the staged level 21. The stage switch runs the current stage; then the
     * camera, the map origin, deaths and screen positions are updated.
     */
    protected final void updateGame() {
        // The pause is off whenever a dialogue is active.
        if (cutsceneActive) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true; // Bật lại nhạc khi không có dialogue
        }
        if (!GameScreen.transitioning) {

            loadStep();
            return;
        }

        // The map origin is set before the early returns, so paused and loading frames still
        // draw at the current viewport. The shake offset is taken off Y.
        map.originX = Hud.viewport.x;
        map.originY = Hud.viewport.y - Hud.scrollOffset;


        if (GameScreen.progress < 60) {
            return;
        }

        if (GameScreen.pauseMenuOpen) {
            return;
        }

        if (gameOver || stageCleared) {
            frame++;
            return;
        }

        if (Hud.ready) {
            return;
        }

        // On frame 1 a running fade holds the stage for that frame.
        if (frame == 1)
            if (Hud.fadeActive)
                return;


        switch (stage) {
            case STAGE_CAVE_ENTRANCE:
            {
                // If updateCutscene closes the dialogue, stage logic still runs in this same frame.
                if (cutsceneActive) {
                    updateCutscene();
                    if (cutsceneActive) {
                        break;
                    }
                }
                // From x 867 onward, slot 5 turns to face the player.
                if (player.posX >= 867 && enemies[5] != null) {
                    if (player.posX > enemies[5].posX) {
                        enemies[5].facingRight = true;
                    } else {
                        enemies[5].facingRight = false;
                    }
                }
                // Reaching x 1250 ends stage 1: stage 2 is built and its phase 2 script starts.
                if (player.posX >= 1250) {
                    loadStage(STAGE_UNDERGROUND);
                    startPhase(2);
                }
                if (player.posX > 1083) {
                    checkpointReached = true;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].tick();
                        // Contact hurts only from slots 3 to 5, and not while the player is
                        // already hurt, in state 6 or dying. The enemy returns to state 1
                        // afterwards.
                        if (Hud.inRange(3, 5, i) && CollisionRect.intersects(player.body, enemies[i].hitBox) && player.state != STATE_GETHIT && player.state != 6 && player.state != 19) {
                            if (player.posX > enemies[i].posX) {
                                player.facingRight = false;
                            } else {
                                player.facingRight = true;
                            }
                            player.setState(STATE_GETHIT);
                            enemies[i].setState(1);

                        }
                    }
                }

                player.move();
                // Enemy shots aim at a point 10 px above the player's feet.
                moveEnemyShots(player.posX, player.posY - 10, 10);
                search:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        // The first shot inside the player's body decides the outcome. Type 3
                        // always hurts and is removed. Types 7 and 9 hurt and are removed unless
                        // the player is in state 6, and type 7 also turns a kind 4 shooter toward
                        // the player. Other types end the scan with no effect. Shots outside the 0
                        // to 320 screen height are removed.
                        if (player.body.contains(enemies[i].effect.posX, enemies[i].effect.posY) && player.state != 19) {
                            switch (enemies[i].effect.type) {

                                case 9: {
                                    break;
                                }

                                case 3: {
                                    player.setState(STATE_GETHIT);
                                    enemies[i].effect = null;
                                    break search;
                                }
                                case 7: {
                                    if (enemies[i].type == 4) {
                                        if (enemies[i].posX < player.posX) {
                                            enemies[i].facingRight = true;
                                        }
                                    }
                                    break;
                                }
                                default:
                                    break search;
                            }
                            if (player.state != 6) {
                                player.setState(STATE_GETHIT);
                                enemies[i].effect = null;
                            }
                            break;
                        } else {
                            if (!Hud.inRange(0, 320, enemies[i].effect.screenY)) {
                                enemies[i].effect = null;
                            }
                        }
                    }
                }

                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        // A patrolling enemy (state 2) whose bounds contain either side of the
                        // player attacks: kind 3 with state 15, kinds 1 and 2 with state 3. It
                        // does not attack while the player is hurt, in state 6 or flashing.
                        switch (enemies[i].state) {
                            case 2:
                                enemies[i].computeBounds(player.posY);
                                if ((Hud.inRange(enemies[i].leftBound, enemies[i].rightBound, player.posX + player.halfWidth) || Hud.inRange(enemies[i].leftBound, enemies[i].rightBound, player.posX - player.halfWidth)) && player.state != 6 && player.state != STATE_GETHIT && !player.flashing) {

                                    switch (enemies[i].type) {
                                        case 3: {
                                            enemies[i].setState(15);
                                            break;
                                        }
                                        case 2:
                                        case 1:
                                            enemies[i].setState(3);
                                            break;
                                    }

                                }
                                break;
                        }
                    }
                }

            }
            break;
            case STAGE_UNDERGROUND:
            case STAGE_WATER_DEN:
            case STAGE_UNDERGROUND_LAVA: {

                if (cutsceneActive) {
                    updateCutscene();
                    if (cutsceneActive) {
                        break;
                    }
                }
                // Leaving at x 727: right after a cutscene ended, the stage is chosen by
                // Hud.rollOneIn(2). Otherwise stage is incremented first, so loadStage gets the next
                // stage.
                switch (stage) {
                    case STAGE_UNDERGROUND:
                    case STAGE_WATER_DEN: {
                        if (player.posX >= 727) {
                            if (GameScreen.cutsceneEnded) {
                                loadStage(Hud.rollOneIn(2) ? STAGE_UNDERGROUND : STAGE_WATER_DEN);
                                player.variant = 3;
                            } else {
                                stage++;
                                loadStage(stage);
                            }
                        }
                    }
                    break;
                    case STAGE_UNDERGROUND_LAVA: {
                        // The lava stage leads to the boss at x 2480, and its checkpoint is at x
                        // 870.
                        if (player.posX >= 2480) {
                            loadStage(STAGE_BOSS);
                        }
                        if (player.posX >= 870) {
                            checkpointReached = true;
                        }
                    }
                    break;
                }

                if (enemies[0] != null) {
                    enemies[0].update();
                    // A kind 3 enemy in slot 0 that runs right in state 2 moves 6 px per frame and
                    // resets the player's variant. It is removed once it is more than 300 px ahead
                    // of the player.
                    switch (enemies[0].type) {
                        case 3: {
                            switch (enemies[0].state) {
                                case 2: {
                                    if (enemies[0].facingRight) {
                                        player.variant = 0;
                                        enemies[0].posX += 6;
                                    }
                                    if (enemies[0].posX > player.posX + 300) {
                                        enemies[0] = null;
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }
                }
                if (stage == STAGE_UNDERGROUND_LAVA) {
                    // Lava-stage shooters are added as the player passes x 1120, 1477, 1870 and
                    // 2160, in slots 10, 11, 13 and 12, and they keep facing the player.
                    if (player.posX >= 1120 && enemies[10] == null) {
                        enemies[10] = new Enemy(4, 1196, 73, 3);
                        enemies[10].setRange(340, 360);
                    }

                    if (player.posX >= 867 && enemies[10] != null) {
                        if (player.posX > enemies[10].posX) {
                            enemies[10].facingRight = true;
                        } else {
                            enemies[10].facingRight = false;
                        }
                    }

                    if (player.posX >= 1477 && enemies[11] == null) {
                        enemies[11] = new Enemy(4, 1607, 89, 3);
                        enemies[11].setRange(1550, 1600);
                    }

                    if (enemies[11] != null) {
                        if (player.posX > enemies[11].posX) {
                            enemies[11].facingRight = true;
                        } else {
                            enemies[11].facingRight = false;
                        }
                    }

                    if (player.posX >= 1870 && enemies[13] == null) {
                        enemies[13] = new Enemy(4, 1997, 70, 3);
                        enemies[13].setRange(1950, 2000);
                    }

                    if (enemies[13] != null) {
                        if (player.posX > enemies[13].posX) {
                            enemies[13].facingRight = true;
                        } else {
                            enemies[13].facingRight = false;
                        }
                    }

                    if (player.posX >= 2160 && enemies[12] == null) {
                        enemies[12] = new Enemy(4, 2285, 82, 3);
                        enemies[12].setRange(1950, 2000);
                    }

                    if (enemies[12] != null) {
                        if (player.posX > enemies[12].posX) {
                            enemies[12].facingRight = true;
                        } else {
                            enemies[12].facingRight = false;
                        }
                    }

                    // From slot 1 on: a kind 4 with variant 4 attacks within 100 px when it has no
                    // shot out, a variant 0 enemy hurts by contact, and any enemy below the screen
                    // bottom is removed.
                    for (int i = 1; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            switch (enemies[i].type) {
                                case 4: {
                                    switch (enemies[i].variant) {
                                        case 4: {
                                            if (Math.abs(player.posX - enemies[i].posX) < 100 && enemies[i].state != 3 && enemies[i].effect == null) {
                                                enemies[i].setState(3);
                                            }
                                            if (enemies[i].posX < player.posX) {
                                                enemies[i].facingRight = true;
                                            }
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            enemies[i].tick();
                            switch (enemies[i].variant) {
                                case 0: {
                                    if (enemies[i].state != 14 && enemies[i].state != 4) {
                                        if (CollisionRect.intersects(player.body, enemies[i].hitBox) && player.state != STATE_GETHIT && player.state != 6 && player.state != 19) {
                                            if (player.posX > enemies[i].posX) {
                                                player.facingRight = false;
                                            } else {
                                                player.facingRight = true;
                                            }
                                            player.setState(STATE_GETHIT);
                                            enemies[i].setState(1);

                                        }
                                    }

                                    break;
                                }
                            }
                            if (enemies[i].screenY > 320) {
                                enemies[i] = null;
                            }
                        }
                    }
                }

                player.move();

                resolveHits();


                switch (stage) {
                    case STAGE_UNDERGROUND:
                    case STAGE_WATER_DEN: {
                        // Auto-walk to the aiming spot: 6 px per frame with images 77, 75, 77, 76
                        // cycling by animTick, stopping in state 21 at x 380. In the lava stage
                        // the walk goes to x 787 and runs only before phase 4.
                        if (enemies[0] != null && enemies[0].state == 2 && player.posX < 380) {
                            player.posX += 6;
                            switch (animTick % 4) {
                                case 0: {
                                    player.imageId = 77;
                                    break;
                                }
                                case 1: {
                                    player.imageId = 75;
                                    break;
                                }
                                case 2: {
                                    player.imageId = 77;
                                    break;
                                }
                                case 3: {
                                    player.imageId = 76;
                                    break;
                                }
                            }

                            animTick++;
                            if (player.posX >= 380) {
                                player.posX = 380;
                                player.setState(21);
                                animTick = 0;
                            }
                        }
                    }
                    break;
                    case STAGE_UNDERGROUND_LAVA: {
                        if (stage == STAGE_UNDERGROUND_LAVA && player.posX < 787 && phase < 4) {
                            player.posX += 6;
                            switch (animTick % 4) {
                                case 0: {
                                    player.imageId = 77;
                                    break;
                                }
                                case 1: {
                                    player.imageId = 75;
                                    break;
                                }
                                case 2: {
                                    player.imageId = 77;
                                    break;
                                }
                                case 3: {
                                    player.imageId = 76;
                                    break;
                                }
                            }

                            animTick++;
                            if (player.posX >= 787) {
                                player.posX = 787;
                                player.setState(21);
                                animTick = 0;
                            }
                        }
                    }
                    break;
                }


                // At the aiming spot, the confirm key starts the throw (state 10) when the player
                // is in state 21 and the slot 0 enemy is patrolling with no shot out.
                if (player.posX == 380 && (stage == STAGE_UNDERGROUND || stage == STAGE_WATER_DEN) || (player.posX == 787 && stage == STAGE_UNDERGROUND_LAVA)) {
                    switch (GameCanvas.keyCode) {
                        case 53:
                        case -5: {
                            if (enemies[0] != null) {
                                if (player.state == 21 && enemies[0].effect == null) {
                                    if (enemies[0].state == 2) {
                                        player.setState(10);
                                    }
                                }
                            }
                            break;
                        }
                    }

                    // aimAngle sweeps between 20 and 40 in steps of 2, and aimRising is the
                    // sweep direction. One full sweep, 20 to 40 and
                    // back, takes 20 frames.
                    switch (player.state) {
                        case STATE_STANDING:
                        case STATE_CHAN:
                        case 21: {
                            if (aimRising) {
                                aimAngle += 2;
                            } else {
                                aimAngle -= 2;
                            }
                            if (aimAngle >= 40) {
                                aimAngle = 40;
                                aimRising = false;
                            }
                            if (aimAngle <= 20) {
                                aimAngle = 20;
                                aimRising = true;
                            }
                            break;
                        }
                        case 10: {
                            player.spriteId = BAMBOO_QUANHMINH;
                            if (Hud.inRange(0, 5, player.tick)) {
                                // The throw reaches out with the factor 1 + tick (1 to 6) on ticks
                                // 0 to 5 and comes back with 12 - tick on ticks 6 to 11, along
                                // aimAngle. It starts 30 px ahead when facing right, and 13 is
                                // added to the y offset for angles above 30, otherwise 8.
                                player.drawOffsetX = ((player.facingRight ? 1 : -1) * (1 + player.tick)) * MathUtil.cosScaled(aimAngle, 30) + (player.facingRight ? 30 : 0);
                                player.drawOffsetY = (1 + player.tick) * MathUtil.sinScaled(aimAngle, 30) + (aimAngle > 30 ? 13 : 8);
                            }
                            if (Hud.inRange(6, 11, player.tick)) {
                                // The catch happens only if tick 6 comes while aimAngle is in
                                // 29..31. The sweep visits only even values starting at 20, so 30
                                // is the only value that matches.
                                if (player.tick == 6 && Hud.inRange(29, 31, aimAngle)) {
                                    player.setState(16);
                                    enemies[0].setState(5);
                                } else {
                                    if (player.tick == 8) {
                                        // On a miss, the enemy reacts on tick 8 with state 10 on
                                        // the lava stage and state 3 on the other stages.
                                        if (stage == STAGE_UNDERGROUND_LAVA) {
                                            enemies[0].setState(10);
                                        } else {
                                            enemies[0].setState(3);
                                        }
                                    }
                                }
                                player.drawOffsetX = ((player.facingRight ? 1 : -1) * (12 - player.tick)) * MathUtil.cosScaled(aimAngle, 30) + (player.facingRight ? 30 : 0);
                                player.drawOffsetY = (12 - player.tick) * MathUtil.sinScaled(aimAngle, 30) + (aimAngle > 30 ? 13 : 8);
                            }

                            break;
                        }
                        case 16: {
                            // Caught kinds 1 and 2 are pulled in on ticks 11 to 21, moving toward
                            // the player along the aim by cosScaled(aimAngle, 15) across and
                            // sinScaled(aimAngle, 15) down per tick. Kind 3 is only held. An
                            // offsetX of 8 on even ticks makes the caught enemy jerk.
                            switch (enemies[0].type) {
                                case 1:
                                case 2: {
                                    if (Hud.inRange(11, 21, player.tick)) {
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * (22 - player.tick)) * MathUtil.cosScaled(aimAngle, 15) + (player.facingRight ? 30 : 0);
                                        player.drawOffsetY = (22 - player.tick) * MathUtil.sinScaled(aimAngle, 15) + 8;
                                        enemies[0].posX -= MathUtil.cosScaled(aimAngle, 15);
                                        enemies[0].posY += MathUtil.sinScaled(aimAngle, 15);
                                    }

                                    if (Hud.inRange(0, 10, player.tick)) {
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * 4) * MathUtil.cosScaled(aimAngle, 50);
                                        player.drawOffsetY = 4 * MathUtil.sinScaled(aimAngle, 50) - 5;
                                    }
                                    switch (player.tick) {
                                        case 6: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 8: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 10: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                    }
                                    break;
                                }
                                case 3: {
                                    if (Hud.inRange(0, 21, player.tick)) {
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * 4) * MathUtil.cosScaled(aimAngle, 50);
                                        player.drawOffsetY = 4 * MathUtil.sinScaled(aimAngle, 50) - 5;
                                    }
                                    switch (player.tick) {
                                        case 6: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 8: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 10: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 12: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 14: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 16: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                        case 18: {
                                            enemies[0].offsetX = 8;
                                            break;
                                        }
                                    }
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    // A caught enemy (state 7) is placed at 350, 199; in stage 2 this also starts
                    // the phase 3 script.
                    if (enemies[0] != null) {
                        if (enemies[0].state == 7) {
                            if (stage == STAGE_UNDERGROUND) {
                                startPhase(3);
                            }
                            enemies[0].setPosition(350, 199);
                        }
                    }
                }
                moveEnemyShots(player.posX, player.posY - 10, 10);

                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        // Type 7 shots hurt through hitbox overlap, while other shots that touch
                        // the body only put the player in STATE_CHAN. Type 4 shots vanish when
                        // they reach the ground.
                        switch (enemies[i].effect.type) {
                            case 7: {
                                if (CollisionRect.intersects(enemies[i].effect.hitbox, player.body)) {
                                    player.setState(STATE_GETHIT);
                                    enemies[i].effect = null;
                                }
                                break;
                            }
                            default: {
                                if (player.body.contains(enemies[i].effect.posX, enemies[i].effect.posY)) {
                                    player.setState(STATE_CHAN);
                                    enemies[i].effect = null;
                                }
                                break;
                            }
                        }
                        if (enemies[i].effect != null) {
                            switch (enemies[i].effect.type) {
                                case 4: {
                                    if (enemies[i].effect.hitsSolidDown()) {
                                        enemies[i].effect = null;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (enemies[0] != null) {
                    // Once the kind 1 or 2 in slot 0 is caught, control returns, the backdrop is
                    // dropped and the camera's left limit moves to 120 px behind the player. A
                    // kind 3 that gets 290 px ahead escapes and starts phase 4.
                    switch (enemies[0].type) {
                        case 1:
                        case 2: {
                            if (enemies[0].state == 7) {
                                player.active = true;
                                backdrop = null;
                                player.variant = 0;
                                if (player.screenX >= 120) {
                                    Hud.setCamera(player.posX - 120, Hud.cameraEnd);
                                }
                            }
                            break;
                        }
                        case 3: {
                            if (enemies[0].posX > player.posX + 290) {
                                showMessage("Hắn đã cắt dây trói rồi chạy mất rồi! Chúng ta mau đuổi theo!", 10, 275);
                                startPhase(4);
                                player.active = true;
                                enemies[0] = null;
                            }
                            break;
                        }
                    }
                    if (enemies[0] != null) {
                        if (!Hud.inRange(Hud.cameraX, Hud.cameraEnd, enemies[0].posX)) {
                            enemies[0] = null;
                        }
                    }
                }
                if (enemies[0] == null) {
                    backdrop = null;
                    player.active = true;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].updateScreen();
                    }
                }
            }
            break;
            case STAGE_BOSS: {
                if (Hud.ready) {
                    break;
                }
                if (cutsceneActive) {
                    updateCutscene();
                    break;
                }
                // The boss animates only while health is positive. At zero the defeat sequence
                // below takes over its movement.
                if (enemies[0] != null) {
                    if (enemies[0].health > 0)
                        enemies[0].update();
                    else
                        enemies[0].extraFrame = 0;
                }
                player.move();
                // The boss picks an attack only after 30 frames in its state, with no projectile
                // in flight and no hurt animation running. It aims up or down when the player is
                // more than 30 away vertically.
                if (enemies[0].stateTimer > 30 && !bossHurt && enemies[0].effect == null) {
                    // The attack is chosen by height: state 9 when the boss is more than 30 px
                    // below the player, 10 when it is more than 30 px above, and otherwise 3.
                    if (enemies[0].posY > player.posY + 30) {
                        enemies[0].setState(9);
                    } else if (enemies[0].posY < player.posY - 30) {
                        enemies[0].setState(10);
                    } else {
                        enemies[0].setState(3);
                    }
                }

                // Boss shots move like the other enemy shots and then get one more position
                // update.
                moveEnemyShots(player.posX, player.posY - 10, 10);
                if (enemies[0] != null && enemies[0].effect != null) {
                    enemies[0].effect.updatePosition();
                }
                if (enemies[0] != null && enemies[0].effect != null && CollisionRect.intersects(player.body, enemies[0].effect.hitbox)) {
                    player.setState(STATE_GETHIT);
                    enemies[0].effect = null;
                }
                // Boss shots are removed when they leave the screen. Type 1 goes past the left
                // edge; type 4 leaves the screen height or reaches the ground; type 5 leaves the
                // 240 × 310 area or hits a ceiling.
                if (enemies[0].effect != null) {
                    switch (enemies[0].effect.type) {
                        case 1: {
                            if (enemies[0].effect.screenX < 0) {
                                enemies[0].effect = null;
                            }
                            break;
                        }
                        case 4: {
                            if (!Hud.inRange(0, 320, enemies[0].effect.screenY)) {
                                enemies[0].effect = null;
                            } else {
                                if (enemies[0].effect.hitsSolidDown()) {
                                    Hud.startEffect(true, enemies[0].effect.posX, enemies[0].effect.posY + 10);
                                    enemies[0].effect = null;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (!Hud.inRange(0, 310, enemies[0].effect.screenY) || !Hud.inRange(0, 240, enemies[0].effect.screenX)) {
                                enemies[0].effect = null;
                            } else {
                                if (enemies[0].effect.hitsSolidUp()) {
                                    enemies[0].effect = null;
                                }
                            }
                            break;
                        }
                    }
                }
                // Three lower hits show a line and start the phase 5 scene.
                if (hitCount >= 3) {
                    hitCount = 0;
                    showMessage("Súng ko khí ko gây thương tích được, còn cách nào khác ko?", 10, 275);
                    startPhase(5);
                }
                if (player.effect != null && !bossHurt) {
                    // The player's shot hits the upper zone at x 170 or more with y from 70 to
                    // 120, measured 10 px below the shot, or the lower zone at x 180 or more with
                    // y from 135 to 205. Upper hits shake the boss; lower hits stun it (state 11)
                    // without damage.
                    if (player.effect.posX >= 170 && Hud.inRange(70, 120, player.effect.posY + 10)) {
                        upperHits++;
                        bossShaking = true;
                        actionTimer = 0;
                        player.effect = null;
                    }
                    if (player.effect != null && player.effect.posX >= 180 && Hud.inRange(135, 205, player.effect.posY + 10)) {
                        hitCount++;
                        enemies[0].setState(11);
                        Hud.startEffect(true, player.effect.posX, player.effect.posY + 10);
                        player.effect = null;
                    }
                }
                if (enemies[0] != null) {

                    // Three hits in the upper zone cost the boss one cooldown point. Example: with
                    // cooldown 2, six upper hits start the defeat sequence. Reaching 0 cancels the
                    // hurt animation so the defeat sequence owns actionTimer.
                    if (upperHits >= 3) {
                        enemies[0].health--;
                        bossHurt = true;
                        upperHits = 0;
                        if (enemies[0].health <= 0) {
                            bossHurt = false;
                            actionTimer = 0;
                            player.variant = 0;
                        }
                    }
                    if (enemies[0].health <= 0) {
                        // Defeat: the boss image moves down 8 px per frame on actionTimer 0 to 5,
                        // bursts at 5, moves back on 6 to 12, then drops 15 px per frame together
                        // with posY. Passing y 350 clears the stage, saves, and sets Hud.ready,
                        // which stops the stage logic.
                        enemies[0].frame = NV_GRAY_TREE_BARK;
                        if (Hud.inRange(0, 5, actionTimer)) {
                            defeatOffsetY += 8;
                        }
                        if (actionTimer == 5) {
                            Hud.startEffect(true, enemies[0].posX, enemies[0].posY - 40);
                        }
                        if (Hud.inRange(6, 12, actionTimer)) {
                            defeatOffsetY -= 8;
                        }
                        if (actionTimer > 13) {
                            defeatOffsetY += 15;

                            enemies[0].posY += 15;
                        }
                        if (enemies[0].posY > 350) {
                            stageCleared = true;
                            if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                                GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                                GameScreen.saveCounts();
                            }
                            Hud.ready = true;
                            frame = 0;
                        }
                        actionTimer++;
                    }
                }

                if (bossHurt) {
                    // Hurt animation by actionTimer: from 0 to 15 the body image moves down 4 px
                    // per frame, from 16 to 25 it shakes 4 px sideways, from 25 to 40 it moves
                    // back up, and after 40 the animation ends.
                    if (Hud.inRange(0, 15, actionTimer)) {
                        hurtOffsetY += 4;
                    }
                    if (Hud.inRange(16, 25, actionTimer)) { // rung ngắn
                        enemies[0].frame = NV_GRAY_TREE_BARK;
                        enemies[0].posX += (actionTimer % 2 == 0) ? -4 : 4;
                    }
                    if (Hud.inRange(25, 40, actionTimer)) { // cuối (hồi)
                        hurtOffsetY -= 4;
                    }
                    if (actionTimer > 40) {
                        bossHurt = false;
                    }
                }
                // bossShakeX alternates between -1 and 1 on alternating frames while the flag is
                // set. After actionTimer passes 8 it goes back to 0.
                if (bossShaking) {
                    bossShakeX = (actionTimer % 2 == 0) ? -1 : 1;
                    if (actionTimer > 8) {
                        bossShaking = false;
                        bossShakeX = 0;
                    }
                }
                // The shared timer advances while either animation runs.
                if (bossHurt || bossShaking) {
                    actionTimer++;
                }
                animTick++;
                if (enemies[0] != null) {
                    enemies[0].updateScreen();
                }
            }
            break;
            case STAGE_STORE:
                // Leaving the store at x 290 builds stage 2 with the player walking in, and marks
                // the store as visited.
                if (player.posX >= 290) {
                    loadStage(STAGE_UNDERGROUND);
                    player.state = 2;
                    cutsceneActive = false;
                    player.variant = 3;
                    GameScreen.storeVisited = true;
                }
                player.move();
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].tick();
                        enemies[i].updateScreen();
                    }
                }
                break;
            case STAGE_CITY:
                player.move();
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].tick();
                        enemies[i].updateScreen();
                    }
                }
                // Stage 7 leads to the boss at x 1680.
                if (player.posX >= 1680) {
                    loadStage(STAGE_BOSS);
                }
                break;
        }

        // Scripts move the camera themselves, so centring waits until they end.
        if (!cutsceneActive) {
            centerCamera();
        }

        // The origin is set again after movement and camera centering, so this frame draws with
        // the updated viewport. overlayMap mirrors it.
        map.originX = Hud.viewport.x;
        map.originY = Hud.viewport.y - Hud.scrollOffset;
        if (overlayMap != null) {
            overlayMap.originX = map.originX;
            overlayMap.originY = map.originY;
        }

        // lives is decremented before the test, so it counts remaining retries. Example: with
        // lives 1, the first death respawns (0 >= 0) and the second sets gameOver.
        if (player.finished) {
            lives--;
            if (lives >= 0) {
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        enemies[i].effect = null;
                    }
                }
                // Respawn: stage 1 uses its checkpoint or its start, and stages 2 and 3 restart at
                // the store. The lava stage reloads at its checkpoint (875, 232) or falls back to
                // the store. A death in the boss room returns to the lava checkpoint.
                switch (stage) {
                    case STAGE_CAVE_ENTRANCE: {
                        // Past x 1083 the player respawns at the checkpoint
                        // instead of at the start.
                        if (checkpointReached) {
                            player.placeAt(1083, 223, characterId);
                        }
                        else {
                            player.placeAt(100, 256, characterId);
                            for (int i = 0; i < enemies.length; i++) {
                                if (enemies[i] != null && enemies[i].effect != null) {
                                    enemies[i].effect = null;
                                }
                            }
                        }
                    }
                    break;
                    case STAGE_WATER_DEN:
                    case STAGE_UNDERGROUND: {
                                loadStage(STAGE_STORE);
                    }
                    break;
                    case STAGE_UNDERGROUND_LAVA: {
                        if (checkpointReached) {

                            loadStage(STAGE_UNDERGROUND_LAVA);
                            enemies[0] = null;
                            player.placeAt(875, 232, characterId);
                            player.variant = 2;
                            Hud.setCamera(800, 2496);
                        }
                        else {
                            loadStage(STAGE_STORE);
                        }
                    }
                    break;
                    case STAGE_BOSS: {
                        loadStage(STAGE_UNDERGROUND_LAVA);
                        Hud.setCamera(800, 2496);
                        enemies[0] = null;
                        player.placeAt(875, 232, characterId);
                        player.variant = 2;
                    }
                    break;
                }
            } else {
                gameOver = true;
                frame = 0;
            }
        }
        // Screen positions are refreshed last, after any respawn has moved the player.
        player.updatePosition();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].updateScreen();
            }
        }
        frame++;
        // Here frame wraps to 0 after 1000, unlike in the other update methods.
        if (frame > 1000) {
            frame = 0;
        }
    }

    // Scrolls the camera towards the side the player is facing, faster while the player runs.
    private void scrollCameraX() {
        // -viewport.x is the world x of the left screen edge, so -cameraX means the camera is at the
        // left limit. While it is there and the player is in the left half, the camera stays put.
        if (Hud.viewport.x == -Hud.cameraX && player.screenX <= 119) {
            return;
        }
        // Same for the right limit, where viewport.x equals 240 - cameraEnd.
        if (Hud.viewport.x == (240 - Hud.cameraEnd) && player.screenX >= 119) {
            return;
        }
        // Facing right, the camera scrolls until the player is at screen x 80, which leaves room
        // ahead. In states 2, 3 and 14 it scrolls 12 px, in others 6, and an overshoot snaps the
        // player back to 80. Facing left mirrors this at x 160.
        if (player.facingRight) {
            if (player.screenX > 80) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        Hud.viewport.x -= 12;
                        break;
                    default:
                        Hud.viewport.x -= 6;
                        break;
                }
                player.update();
                if (player.screenX <= 80) {
                    Hud.viewport.x += -player.screenX + 80;
                }
            } else {
                Hud.viewport.x += -player.screenX + 80;
            }
        } else {
            if (player.screenX < 160) {
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        Hud.viewport.x += 12;
                        break;
                    default:
                        Hud.viewport.x += 6;
                        break;
                }
                player.update();
                if (player.screenX >= 160) {
                    Hud.viewport.x += -player.screenX + 160;
                }
            } else {
                Hud.viewport.x += -player.screenX + 160;
            }
        }
        // The clamp keeps -viewport.x within [cameraX, cameraEnd - 240]. For example, cameraX 0
        // and cameraEnd 1000 keep viewport.x between -760 and 0.
        if (-Hud.viewport.x < Hud.cameraX) {
            Hud.viewport.x = -Hud.cameraX;
        }
        if (-Hud.viewport.x + 240 > Hud.cameraEnd) {
            Hud.viewport.x = 240 - Hud.cameraEnd;
        }
    }

    /**
     * Keeps the player at screen x 119, with the same limits and early returns as scrollCameraX
     * but without its lead. A screen x of 150 changes viewport.x by -31, which scrolls the view
     * right.
     */
    private void centerCamera() {
        if (Hud.viewport.x == -Hud.cameraX && player.screenX <= 119) {
            return;
        }
        if (Hud.viewport.x == (240 - Hud.cameraEnd) && player.screenX >= 119) {
            return;
        }
        Hud.viewport.x += -player.screenX + 119;
        if (-Hud.viewport.x < Hud.cameraX) {
            Hud.viewport.x = -Hud.cameraX;
        }
        if (-Hud.viewport.x + 240 > Hud.cameraEnd) {
            Hud.viewport.x = 240 - Hud.cameraEnd;
        }
    }

    // Draws an arc into the image and turns it into a translucent image that fades out column by column.
    private static Image createShadowImage(Image src, int offsetY, int color) {
        if (src == null) {
            return null;
        }
        Graphics g = src.getGraphics();
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            int[] alpha = new int[w * h];
            int fade = 0;
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            Hud.drawArc(g, 0, h, 350, 350, 20, 20, color);
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            // Alpha falls by 255 / h per column. For the 180 × 130 backdrops that is 1, so column
            // i gets 179 - i, reaching 0 at the last column. Opaque black pixels get 0.
            for (int i = 0; i < w; i++) {
                fade += 255 / h;
                for (int j = 0; j < h; j++) {
                    if (rgb[i + (j * w)] == -16777216) {
                        alpha[i + (j * w)] = 0;
                    } else {
                        alpha[i + (j * w)] = 180 - fade;
                        if (alpha[i + (j * w)] < 0) {
                            alpha[i + (j * w)] = 0;
                        }
                        if (alpha[i + (j * w)] > 255) {
                            alpha[i + (j * w)] = 255;
                        }
                    }
                }
            }
            // Opaque black is not 0, so it also passes this test and takes alpha 0, which leaves
            // only the arc visible.
            for (int n = 0; n < rgb.length; n++) {
                if (rgb[n] != 0) {
                    rgb[n] = rgb[n] & 16777215;
                    rgb[n] = rgb[n] | (alpha[n] << 24);
                }
            }
            // createRGBImage with processAlpha true keeps these per-pixel alpha values.
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Exception e) {
            String str = new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
            System.out.println(str);
            return null;
        }
    }

    /**
     * Draws level 21: the backgrounds, the map layers, the current stage's markers, the enemies
     * and player, the script overlays and the HUD.
     */
    protected final void drawScene(Graphics graphics) {
        if (player != null) {
            player.updatePosition();
        }
        GameCanvas.graphics.setColor(34999);
        GameCanvas.graphics.fillRect(0, 250, 240, 90);
        // The sky strip is drawn twice side by side. When scrollOffset is negative it moves down by two
        // thirds of the scroll, so scrollOffset -30 puts it at y 43. Anchor 20 is TOP|LEFT; 36 below is
        // BOTTOM|LEFT.
        GameCanvas.graphics.drawImage(
            Hud.mapSheet.getRaw(0),
            0,
            23 - (Hud.scrollOffset >= 0 ? 0 : (Hud.scrollOffset << 1) / 3),
            20);
        GameCanvas.graphics.drawImage(
            Hud.mapSheet.getRaw(0),
            Hud.mapSheet.getRaw(0).getWidth(),
            23 - (Hud.scrollOffset >= 0 ? 0 : (Hud.scrollOffset << 1) / 3),
            20);
        map.draw();
        // The overlay switches between flags 21 and 22 every two frames and is hidden while the
        // pause menu is open.
        if (overlayMap != null && !GameScreen.pauseMenuOpen) {
            overlayMap.draw();
            overlayMap.drawFlagged(frame / 2 % 2 == 0 ? 21 : 22);
        }
        // Drawn after draw, whose visibility pass it reuses.
        map.drawFlagged(21);
        switch (stage) {
            default:
                break;
            case STAGE_BAMBOO_FLIGHT:
                // Goal sprite at world x 1083. checkpointReached switches image 5 to 6 and raises the glow
                // from 20 to 48 px above the base line.
                graphics.drawImage(Hud.miscSheet.getRaw(checkpointReached ? 6 : 5), 1083 + Hud.viewport.x, 223 - Hud.scrollOffset, 36);
                ImageFilters.drawRegion(
                    Hud.miscSheet.getRaw(15),
                    1083 + Hud.viewport.x + 13,
                    223 - Hud.scrollOffset - (checkpointReached ? 48 : 20),
                    16,
                    0,
                    8,
                    10,
                    20);
                // During the script only the three flyers in slots 0 to 2 are drawn.
                int limit = cutsceneActive ? 3 : enemies.length;
                for (int i = 0; i < limit; i++) {
                    if (enemies[i] != null) {
                        enemies[i].drawSimple();
                        if (stage == STAGE_BAMBOO_FLIGHT && i <= 2) {
                            enemies[i].updateScreen();
                            // Light cone in front of the guard
                            Graphics lineGfx = GameCanvas.graphics;
                            // The cone is an outlined triangle starting 45 px above the guard on
                            // its facing side. Its base lies 200 px lower and runs from 30 to 80
                            // px ahead.
                            int baseX = enemies[i].screenX;
                            int dirX = enemies[i].facingRight ? 3 : -3;
                            int topY = enemies[i].screenY - 45 + enemies[i].offsetY - Hud.scrollOffset;
                            boolean facing = enemies[i].facingRight;
                            int lineColor = 16446981;
                            int lineLen = 80;
                            int lineSpread = 50;
                            int lineDepth = 200;
                            int x0 = baseX + dirX;
                            lineGfx.setColor(lineColor);
                            if (!facing) {
                                lineGfx.drawLine(x0, topY, x0 - lineLen, topY + lineDepth);
                                lineGfx.drawLine(x0 - lineLen, topY + lineDepth, x0 - lineLen + lineSpread, topY + lineDepth);
                                lineGfx.drawLine(x0, topY, x0 - lineLen + lineSpread, topY + lineDepth);
                            } else {
                                lineGfx.drawLine(x0, topY, x0 + lineLen, topY + lineDepth);
                                lineGfx.drawLine(x0 + lineLen, topY + lineDepth, x0 + lineLen - lineSpread, topY + lineDepth);
                                lineGfx.drawLine(x0, topY, x0 + lineLen - lineSpread, topY + lineDepth);
                            }
                        }
                    }
                }
                player.draw();
                if (cutsceneActive) {
                    paintPrompt(GameCanvas.graphics);
                }
                break;
            case STAGE_LONG_BREATH:
            case STAGE_BEENAGE_NEO:
            case STAGE_BEENAGE_NEO_PREP:
                // The aiming guide shows only at the aiming spot, outside scripts, with variant 3,
                // a living player and an enemy not yet caught. It consists of an arc, the aim line
                // along aimAngle, 170 long, from 10 px right of and 15 px above the player's
                // screen point, and a marker at 199, 104 blinking between black and white with
                // tick.
                if ((player.posX == 380 && (stage == STAGE_LONG_BREATH || stage == STAGE_BEENAGE_NEO) || player.posX == 787 && stage == STAGE_BEENAGE_NEO_PREP)
                        && enemies[0] != null
                        && !cutsceneActive
                        && player.variant == 3
                        && enemies[0].state != 7
                        && player.health > 0) {
                    Hud.drawArc(GameCanvas.graphics, 60, 185, 360, 360, 20, 20, 496657);
                    Hud.drawAimLine(player.screenX + 10, player.screenY - 15, aimAngle, 170, 16777215);
                    Hud.drawArc(graphics, 199, 104, 6, 6, 0, 360, player.tick % 2 == 0 ? 0 : 16777215);
                }
                // Checkpoint marker at world x 877, which switches to the reached image once the
                // checkpoint is passed.
                graphics.drawImage(Hud.miscSheet.getRaw(checkpointReached ? 6 : 5), 877 + Hud.viewport.x, 233 - Hud.scrollOffset, 36);
                ImageFilters.drawRegion(
                    Hud.miscSheet.getRaw(15),
                    877 + Hud.viewport.x + 13,
                    233 - Hud.scrollOffset - (checkpointReached ? 48 : 20),
                    24,
                    0,
                    8,
                    10,
                    20);
                for (int i2 = 0; i2 < enemies.length; i2++) {
                    // Only enemies whose screenX passes inRange(-100, 340) are drawn.
                    if (enemies[i2] != null && Hud.inRange(-100, 340, enemies[i2].screenX)) {
                        enemies[i2].drawSimple();
                    }
                }
                player.draw();
                if (player.state == 10 || player.state == 16) {
                    int originX = player.screenX + 10;
                    int originY = player.screenY - 15;
                    int targetX = player.screenX + player.body.w - 5;
                    int targetY = player.screenY - player.body.h - 13;
                    int edgeColor = 7556617;
                    int lineColor = 16762368;
                    graphics.setColor(lineColor);
                    graphics.drawLine(originX, originY, targetX, targetY);
                    graphics.setColor(edgeColor);
                    graphics.drawLine(originX, originY + 1, targetX, targetY + 1);
                    graphics.drawLine(originX, originY - 1, targetX, targetY - 1);
                }
                if (cutsceneActive) {
                    paintPrompt(graphics);
                }
                break;
            case STAGE_BAMBOO:
                if (enemies[0] != null) {
                    enemies[0].drawSimple();
                }
                player.draw();
                if (!Hud.ready) {
                    // The boss is drawn at fixed screen positions. While hurt, the body alternates
                    // between images 35 and 37; otherwise image 35 is shifted down by
                    // defeatOffsetY. Both include the sideways shake.
                    if (bossHurt) {
                        graphics.drawImage(
                            Hud.mapSheet.getRaw(actionTimer % 2 == 0 ? 35 : 37),
                            202 + bossShakeX,
                            61 - Hud.scrollOffset,
                            20);
                    } else {
                        graphics.drawImage(Hud.mapSheet.getRaw(35), 202 + bossShakeX, 61 - Hud.scrollOffset + defeatOffsetY, 20);
                    }
                    GameCanvas.drawSprite(
                        Hud.mapSheet.getRaw(36),
                        199 + bossShakeX,
                        68 - Hud.scrollOffset + hurtOffsetY,
                        20,
                        (animTick % 2 == 0 ? 2 : 0));
                    // A burst effect plays on actionTimer 1 to 6 outside scripts, with flag value
                    // (actionTimer - 1) / 2 + 21, giving 21, 21, 22, 22, 23, 23.
                    if (0 < actionTimer && actionTimer < 7 && !cutsceneActive) {
                        SlotTable.slots[SlotTable.acquireSlot(38)].drawByFlagValue(false, 195, 115 - Hud.scrollOffset, (actionTimer - 1) / 2 + 21);
                    }
                    if (cutsceneActive) {
                        paintPrompt(graphics);
                    }
                }
                break;
            case STAGE_SWAMP_LEFT:
            case STAGE_SWAMP_RIGHT:
                if (stage == STAGE_SWAMP_LEFT) {
                    // Stage 6 shows the reached checkpoint image at world x 145.
                    graphics.drawImage(Hud.miscSheet.getRaw(6), 145 + Hud.viewport.x, 223 - Hud.scrollOffset, 36);
                    ImageFilters.drawRegion(
                        Hud.miscSheet.getRaw(15),
                        145 + Hud.viewport.x + 13,
                        223 - Hud.scrollOffset - 48,
                        16,
                        0,
                        8,
                        10,
                        20);
                }
                for (int i3 = 0; i3 < enemies.length; i3++) {
                    if (enemies[i3] != null) {
                        enemies[i3].drawSimple();
                    }
                }
                player.draw();
                break;
        }
        Hud.drawScore();
        Hud.drawEffect();
        Hud.drawHud(GameCanvas.graphics, characterId, lives, player.health);
        Hud.updateFade();
        if (stageCleared) {
            Hud.drawResultPanel(53, 144, frame);
        }
        if (gameOver) {
            Hud.drawRoundBanner(51, 144, frame);
        }
        // Leaves the colour set to black for whatever draws next.
        graphics.setColor(0);
    }
}
