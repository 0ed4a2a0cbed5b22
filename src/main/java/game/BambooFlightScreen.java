package game;
import app.image.ImageBank;
import javax.microedition.lcdui.Image;

public final class BambooFlightScreen {
    private int mode;
    private Actor boss;
    private int[] spawnTable;
    private CollisionRect hitArea;
    private CollisionRect attackArea;
    private boolean ended = false;
    private boolean paused = false;
    private boolean jumping = false;
    private boolean falling = false;
    private boolean landed = false;
    private int speed = 4;
    private int speedX = 0;
    private boolean autoScroll;
    private int speedY = 0;
    private int fallSpeed = 4;
    private int gravity = 4;
    private int cameraOffset = 0;
    private int cloudX = 250;
    private int scrollLimit = 250;
    private int spawnDelay = 30;
    private int cloudY = 100;
    private boolean allCleared = false;
    private boolean bonusStage = false;
    private int phase = 1;
    private int attackCount = 3;
    private int subStep = 0;
    private int timer = 0;
    private CollisionRect bossArea;
    /**
     * Checkpoints B to E are spaced 177 apart: 0, 177, 354, 531. Level 28's second half overwrites
     * checkpointA with 260.
     */
    private int checkpointA = 70;
    private int checkpointB = 0;
    private int checkpointC = 177;
    private int checkpointD = 354;
    private int checkpointE = 531;
    // Spawn tables: groups of five values (type, x, y, min x, max x)
    private int[] finalSpawnTable = {9, 183, 256, 159, 392, 7, 350, 210, 130, 392, 9, 528, 191, 479, 775, 7, 727, 158, 600, 840, 9,
            830, 191, 700, 1000, 7, 900, 158, 800, 1150, 9, 1200, 191, 1100, 1350, 7, 1350, 158, 1300, 1480, 9, 750,
            191, 600, 800, 7, 850, 158, 700, 900, 9, 950, 191, 800, 1000, 9, 1050, 191, 900, 1100, 7, 800, 134, 650,
            950, 7, 950, 134, 750, 1050, 7, 1100, 134, 850, 1150, 9, 1665, 255, 1591, 1768, 7, 2000, 158, 1695, 2024, 9,
            1923, 191, 1850, 2024, 9, 2200, 120, 2111, 2312, 7, 2300, 85, 2015, 2617, 7, 2500, 85, 2015, 2617, 9, 2408,
            120, 2320, 2521, 7, 2700, 157, 2606, 2860, 9, 2680, 192, 2615, 2792, 7, 2900, 220, 2872, 3185, 9, 2984, 255,
            2880, 3177, 8, 2809, 91, GameWorld.minBound, GameWorld.maxBound};
    /**
     * These values are read from GameWorld.minBound and maxBound when the screen object is built,
     * not when a level loads, so later changes to the bounds do not reach the tables. Enemies
     * start staggered off screen, for example -50 on the left or maxBound + 50 on the right, and
     * all of them are limited to x from -10 to 490.
     */
    private int[] skySpawnTable = {5, -10, 231, -10, 490, 5, -30, 231, -30, 490, 5, -50, 231, -50, 490, 5, GameWorld.maxBound + 10, 231, -10, 490,
            5, GameWorld.maxBound + 30, 231, -10, 490, 5, GameWorld.maxBound + 50, 231, -10, 490};
    /**
     * Groups of five values: type, x, y, min x, max x. The final type 8 entry is bounded by the
     * whole world.
     */
    private int[] mainSpawnTable = {7, 260, 210, 130, 392, 7, 150, 210, 130, 392, 6, 200, 261, 130, 392, 5, 600, 189, 472, 785, 7,
            500, 134, 472, 785, 7, 640, 134, 472, 785, 7, 700, 134, 472, 785, 5, 750, 191, 600, 800, 6, 850, 191, 700,
            900, 5, 950, 191, 800, 1000, 6, 1050, 191, 900, 1100, 7, 800, 134, 650, 950, 7, 900, 134, 750, 1050, 7,
            1000, 134, 850, 1150, 5, 1200, 191, 1050, 1300, 7, 1650, 206, 1590, 2110, 7, 1700, 206, 1650, 2110, 7, 1750,
            206, 1600, 2110, 7, 1850, 206, 1600, 2110, 7, 1900, 206, 1600, 2110, 7, 1950, 206, 1600, 2110, 7, 2000, 206,
            1600, 2110, 7, 2050, 206, 1600, 2110, 7, 2070, 206, 1600, 2110, 5, 2272, 191, 2200, 2500, 6, 2572, 191,
            2300, 2600, 5, 2672, 191, 2400, 2700, 6, 2772, 191, 2500, 2800, 7, 2300, 255, 2000, 2600, 7, 2700, 255,
            2300, 2800, 8, 696, 160, GameWorld.minBound, GameWorld.maxBound};
    private int spawnIndex = 0;
    private boolean[] spawned;
    private int[] spawnTypes;
    private int[] spawnXs;
    private int[] spawnYs;
    private int[] spawnMinXs;
    private int[] spawnMaxXs;
    private boolean firstFrame = true;
    private boolean skyStage = false;
    private boolean bossIntro = false;
    private boolean introDone;
    private boolean outroDone;
    private boolean messageShown;
    private Image bambooBg;
    private Player player;
    private int characterId;
    /**
     * map and overlayMap are static, so they are shared by all screens, and building a level
     * overwrites what another screen set. Only level 24's first half assigns overlayMap, so other
     * levels keep whatever value it already had.
     */
    private static SpriteMap map;
    private static SpriteMap overlayMap;
    private int score;
    private int combo;
    private int bonus;
    private Actor[] enemies;
    private int enemyCount;
    private boolean bossActive;
    private boolean introScene;
    private int introTimer;
    private int stepCount;
    private int targetX;
    private int targetY;
    private int targetTimer;
    private int[] bulletStates;
    private int[] enemyTimers;
    private int[] enemyStates;
    private int[] particleX;
    private int[] particleY;
    private int[] particleDx;
    private int[] particleDy;
    private int[] particleLife;
    private boolean showHud;
    private boolean warning;
    private int messageX;
    private int messageY;
    private int messageTimer;
    private int messageWidth;
    private int messageColor;
    private String message;
    private boolean resumed;
    private boolean bossWarning;
    private int warningTimer;
    private int flashTimer;
    private int flashPeriod;
    private boolean flashOn;
    private boolean shakeActive;
    private boolean clearShown;
    private int shakeX;
    private int shakeY;
    private int clearTimer;
    private int resultTimer;

    public BambooFlightScreen(int characterId) {
        int[] markers = {434, 545, 883, 977, 1800, 1918, 2887, 3070};
        int[] checkpoints = {79, 294, 734, 1189, 1405, 1621, 2077, 2291, 2503, 2719};
        introDone = false;
        outroDone = false;
        messageShown = false;
        score = 0;
        combo = 0;
        bonus = 0;
        introScene = true;
        introTimer = 0;
        boolean[] flags = {false, false, false, false};
        int[] startValues = {868, -1, -1, -1, -10};
        int[] zeroValues = {0, 0, 0, 0, 0};
        showHud = true;
        warning = false;
        resumed = false;
        bossWarning = false;
        warningTimer = 0;
        flashTimer = 0;
        // Flash toggling uses a period of 30.
        flashPeriod = 30;
        flashOn = true;
        shakeActive = false;
        clearShown = false;
        shakeX = 0;
        shakeY = 0;
        clearTimer = 0;
        resultTimer = 0;
        this.characterId = characterId;
    }

    // Loads the current level step by step, advancing GameState.loadStep
    private void loadStep() {
        switch (GameState.loadStep) {
            case 0:
                // The first call only advances the counter. World initialisation waits for the
                // next call and level resources for the one after, so loading is spread over three
                // calls.
                GameState.loadStep = 2;
                return;
            case 2:
                GameWorld.init();
                GameState.loadStep = 4;
                return;
            default:
                {
                    switch (GameState.level) {
                        case 20:
                            // GameWorld.tiles is assigned before load() runs. If loading throws,
                            // the trace is printed, the field still holds that bank, and the rest
                            // of the level setup continues.
                            try {
                                (GameWorld.tiles = new ImageBank("map01", 48, 96)).load();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Inside one call, each loadStep value is overwritten by the next one.
                            // Only the value left at return, here 8, is seen by later calls.
                            GameState.loadStep = 4;
                            enemies = new Actor[15];
                            (map = new SpriteMap(6, 8, 1, 2)).scrollSpeed = -2;
                            GameState.loadStep = 5;
                            // The camera width and the scroll range both end at 1224.
                            GameWorld.camera.setBounds(0, 0, 1224, 320);
                            GameWorld.setScrollRange(0, 1224);
                            player = new Player(characterId, 24, 255);
                            player.setFacing(1);
                            player.stage = 2;
                            GameState.loadStep = 6;
                            GameWorld.paused = false;
                            mode = 2;
                            introScene = false;
                            GameState.loadStep = 7;
                            setStep(1);
                            player.stand();
                            GameState.loadStep = 8;
                            break;
                        case 21:
                            try {
                                (GameWorld.tiles = new ImageBank("map01", 48, 48)).load();
                                (GameWorld.enemySprites = new ImageBank("enemy", 280, 280)).load();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            GameState.loadStep = 4;
                            enemies = new Actor[15];
                            GameState.loadStep = 6;
                            if (GameState.secondHalf) {
                                map = new SpriteMap(6, 7, 0, 1);
                                spawnEnemies(2);
                                player.stage = 3;
                                mode = 0;
                            } else {
                                (map = new SpriteMap(6, 6, 2, 0)).scrollSpeed = -2;
                                spawnEnemies(1);
                                GameState.loadStep = 7;
                                mode = 3;
                            }
                            player.power = 10;
                            GameState.loadStep = 8;
                            break;
                        case 24:
                            try {
                                (GameWorld.tiles = new ImageBank("map35", 48, 48)).load();
                                GameState.loadStep = 4;
                                (GameWorld.enemySprites = new ImageBank("enemy", 280, 100)).load();
                                GameState.loadStep = 5;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (GameState.secondHalf) {
                                skyStage = true;
                                bonusStage = true;
                                mode = 0;
                            } else {
                                skyStage = false;
                                mode = 2;
                            }
                            introScene = false;
                            if (!skyStage) {
                                map = new SpriteMap(15, 35, 6, 0);
                                GameState.loadStep = 6;
                                overlayMap = new SpriteMap(0, 39, -1, 0);
                                GameState.loadStep = 7;
                                setStep(1);
                                if (!introScene) {
                                    player = new Player(characterId, 56, 264);
                                    player.stage = 4;
                                } else {
                                    player = new Player(1, 96, 264);
                                }
                                // The camera is 3200 wide, but scrolling stops at 3190.
                                GameWorld.camera.setBounds(0, 0, 3200, 320);
                                GameWorld.setScrollRange(0, 3190);
                                spawnTable = mainSpawnTable;
                                initSpawns();
                            } else {
                                map = new SpriteMap(15, 36, 7, 1);
                                GameState.loadStep = 6;
                                player = new Player(characterId, 86, 232);
                                player.stage = 4;
                                GameWorld.camera.setBounds(0, 0, 480, 320);
                                GameWorld.setScrollRange(10, 470);
                                enemies = new Actor[6];
                                // enemyTimers and enemyStates are parallel to enemies and must
                                // keep the same length, which is 6 in the sky stage.
                                enemyTimers = new int[enemies.length];
                                enemyStates = new int[enemies.length];
                                spawnTable = skySpawnTable;
                            }
                            GameState.loadStep = 7;
                            GameState.loadStep = 8;
                            break;
                        case 27:
                            try {
                                (GameWorld.tiles = new ImageBank("map35", 48, 48)).load();
                                GameState.loadStep = 4;
                                (GameWorld.enemySprites = new ImageBank("enemy", 280, 280)).load();
                                GameState.loadStep = 5;
                                (GameWorld.enemyData = new ImageBank("enemydata")).load();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            if (!GameState.secondHalf) {
                                map = new SpriteMap(15, 37, 8, 2);
                                GameState.loadStep = 6;
                                GameWorld.camera.setBounds(0, 0, 3200, 320);
                                GameWorld.setScrollRange(0, 3190);
                                player = new Player(characterId, 80, 192);
                                player.stage = 6;
                                enemies = new Actor[1];
                                spawnTable = finalSpawnTable;
                                initSpawns();
                                mode = 2;
                                GameState.loadStep = 7;
                            } else {
                                map = new SpriteMap(4, 38, 9, 14);
                                GameWorld.camera.setBounds(0, 0, 480, 320);
                                GameWorld.setScrollRange(0, 480);
                                boss = new Actor(18, 200, 264, 0);
                                // The boss is limited to x from 30 to 450, which keeps it inside
                                // the 480 pixel arena set above.
                                boss.setRange(30, 450);
                                boss.activate();
                                boss.init();
                                boss.hp = 10000;
                                player = new Player(characterId, 24, 264);
                                player.stage = 6;
                                player.reset();
                                enemies = new Actor[1];
                                introScene = false;
                                GameState.loadStep = 7;
                            }
                            GameState.loadStep = 8;
                            // bossArea starts as an empty rectangle in both halves of this level.
                            bossArea = new CollisionRect(0, 0, 0, 0);
                            break;
                        case 28:
                            {
                                try {
                                    (GameWorld.tiles = new ImageBank("map35", 48, 48)).load();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                GameState.loadStep = 4;
                                map = new SpriteMap(0, 40, -1, 0);
                                player = new Player(characterId, 388, 232);
                                GameState.loadStep = 5;
                                // The second half allows 100000 pixels of horizontal travel
                                // instead of 10000. Camera and scroll range use the same limit.
                                GameWorld.camera.setBounds(0, 0, GameState.secondHalf ? 100000 : 10000, 240);
                                GameWorld.setScrollRange(0, GameState.secondHalf ? 100000 : 10000);
                                GameWorld.camera.offsetY = -240;
                                // The map offset is copied from the camera and does not follow it
                                // afterwards. Any later change to camera.offsetY, such as the -268
                                // below, has to be copied again.
                                map.offsetY = GameWorld.camera.offsetY;
                                GameState.loadStep = 6;
                                autoScroll = true;
                                // The particle arrays are allocated only once per screen. A reload
                                // keeps them, and the loop below resets all 30 slots. The count 30
                                // must match the allocation size.
                                if (particleX == null) {
                                    particleX = new int[30];
                                    particleY = new int[30];
                                    particleDx = new int[30];
                                    particleDy = new int[30];
                                    particleLife = new int[30];
                                }
                                for (int index = 0; index < 30; index++) {
                                    resetParticle(index);
                                }
                                mode = 3;
                                GameState.loadStep = 7;
                                if (GameState.secondHalf) {
                                    GameWorld.camera.offsetY = -268;
                                    mode = 0;
                                    checkpointA = 260;
                                    introScene = false;
                                    resumed = true;
                                    map.offsetY = GameWorld.camera.offsetY;
                                    player.stand();
                                    player.reset();
                                }
                                // Scrolling here is driven by autoScroll, so world scrolling is
                                // switched off.
                                GameWorld.setScrollEnabled(false);
                                GameState.loadStep = 8;
                                GameWorld.trace("2.4");
                                break;
                            }
                        default:
                            break;
                    }
                    // loaded is set only when the level branch advanced loadStep to 6 or more. A
                    // level with no case leaves loadStep where it was, so every later call enters
                    // this branch again.
                    if (GameState.loadStep >= 6) {
                        GameState.loaded = true;
                    }
                    return;
                }
        }
    }

    // Switches the level into its second part without reloading resources
    private void restartSubStage() {
        switch (GameState.level) {
            case 24:
                // This rebuilds the same sky-stage setup as the second-half branch of loadStep for
                // level 24: map, camera of 480, scroll range 10 to 470, and six enemy slots with
                // matching timer and state arrays.
                map = new SpriteMap(15, 36, 7, 1);
                player.setPosition(86, 232);
                player.setFacing(1);
                GameWorld.camera.setBounds(0, 0, 480, 320);
                GameWorld.setScrollRange(10, 470);
                enemies = null;
                enemies = new Actor[6];
                enemyTimers = new int[enemies.length];
                enemyStates = new int[enemies.length];
                spawnTable = skySpawnTable;
                player.stand();
                player.reset();
                break;
            case 27:
                // Unlike the load path, the boss is not activated, initialised or given hp here.
                // Only its position range is set.
                map = new SpriteMap(4, 38, 9, 14);
                GameWorld.camera.setBounds(0, 0, 480, 320);
                GameWorld.setScrollRange(0, 480);
                boss = new Actor(18, 200, 264, 0);
                boss.setRange(30, 450);
                player.setPosition(24, 264);
                player.reset();
                // The existing enemy array is emptied slot by slot instead of being replaced, so
                // its length stays as loaded (1 for this level).
                for (int index = 0; index < enemies.length; index++) {
                    enemies[index] = null;
                }
                return;
            default:
                break;
        }
    }
}
