package game;
import javax.microedition.lcdui.Image;

import framework.core.util.GameCanvas;
import framework.core.util.MathUtil;

/**
 * Frame logic for a level of several stages, each with its own triggers by player x position,
 * enemy slots and respawn checkpoint.
 */
public final class BambooFlightScreen {

    //stage
    private static final int STAGE_CAVE_ENTRANCE = 1;
    private static final int STAGE_UNDERGROUND = 2;
    private static final int STAGE_WATER_DEN = 3;
    private static final int STAGE_UNDERGROUND_LAVA = 4;
    private static final int STAGE_BOSS = 5;
    private static final int STAGE_STORE = 6;
    private static final int STAGE_CITY = 7;

    private static final int STATE_STANDRING = 1;
    private static final int STATE_GETHIT = 12;
    private static final int STATE_CHAN = 17;

    private static final int BAMBOO_QUANHMINH = 177;
    private static final int NV_GRAY_TREE_BARK = 149;

    /**
     * Counts the retries left after a death. Below 0, the game is over.
     */
    private int baseY;
    private int[] blueTone;
    private CollisionRect sceneBonus;
    private CollisionRect billBonus;
    private boolean storeAvailable = false;
    private boolean firstPlayerUsed = false;
    private boolean cityAvailable = false;
    private int currentPanel = 0;
    private boolean loaded;
    private int nextPanel = 0;
    private int columnCount = 4;
    private int rowCount = 4;
    private int scrollLimit = 0;
    private int regionWidth = 250;
    private int regionHeight = 250;
    private int marginSize = 30;
    private int percentScale = 100;
    private boolean allCleared = false;
    private int phase2 = 1;
    private boolean ended;
    private boolean gameOver;
    // -------- World --------
    private Image background;
    // -------- Player --------
    private Actor2 player;
    private int startX;
    /**
     * Static, so every instance shares the same camera.
     */
    private static SpriteMap camera;
    private static SpriteMap cameraCopy;
    private int shootAnim;
    private int actionTimer;
    private int frame;
    private Enemy[] enemies;
    private int stage;
    private boolean bossReady;
    private boolean active;
    private int phase;
    private int hitCount;
    /**
     * Used as the aim value for MathUtil.cosScaled and sinScaled, together with the direction flag
     * below.
     */
    private int musicIndex;
    private boolean musicEnabled;
    private boolean bonusUnlocked;
    private boolean bonusActive;
    private int bonusTimer;
    private int comboCounter;
    private int chainCount;
    private int comboCount;

    /**
     * Per-frame update. The early returns are ordered loading, fade and overlay checks, end
     * states, then per-stage logic, then respawn handling.
     */
    protected final void updateGame() {
        // Game music is muted whenever a dialogue is active.
        if (active) {
            GameScreen.musicEnabled = false; // Tắt nhạc khi có dialogue
        } else {
            GameScreen.musicEnabled = true; // Bật lại nhạc khi không có dialogue
        }
        // Until the transition flag is set, only resource loading runs each frame.
        if (!GameScreen.transition) {

            loadResources();
            return;
        }

        // The camera origin is set before the early returns, so paused and loading frames still
        // draw at the current viewport. The shake offset is taken off Y.
        camera.originX = Hud.viewport.x;
        camera.originY = Hud.viewport.y - Hud.shakeOffset;


        if (GameScreen.progress < 60) {
            return;
        }

        if (GameScreen.customScreenActive) {
            return;
        }

        // After game over or the stage end, frame keeps counting, for use as a timer, and nothing
        // else updates.
        if (gameOver || ended) {
            frame++;
            return;
        }

        if (Hud.ready) {
            return;
        }

        // Frame 1 waits for the fade. Because frame wraps to 0 above 1000, this wait can come up
        // again later.
        if (frame == 1)
            if (Hud.fadeActive)
                return;


        switch (stage) {
            case STAGE_CAVE_ENTRANCE:
            {
                // If updateStep closes the dialogue, stage logic still runs in this same frame.
                if (active) {
                    updateStep();
                    if (active) {
                        break;
                    }
                }
                if (player.posX >= 867 && enemies[5] != null) {
                    if (player.posX > enemies[5].posX) {
                        enemies[5].facingRight = true;
                    } else {
                        enemies[5].facingRight = false;
                    }
                }
                // loadStage does not leave this case. The rest of the cave-entrance code still
                // runs this frame.
                if (player.posX >= 1250) {
                    loadStage(STAGE_UNDERGROUND);
                    startPhase(2);
                }
                if (player.posX > 1083) {
                    bossReady = true;
                }
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        enemies[i].tick();
                        // Contact damage comes only from slots 3..5. It is skipped while the
                        // player is already in the hit state or in state 6 or 19, so a hit is not
                        // restarted.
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
                moveEnemiesToward(player.posX, player.posY - 10, 10);
                // The label lets a hit stop the scan, so at most one projectile hurts the player
                // per frame. The plain break at the end of the hit branch also leaves the loop,
                // because it sits outside the switch.
                search:
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        if (player.body.overlaps(enemies[i].effect.targetX, enemies[i].effect.targetY) && player.state != 19) {
                            switch (enemies[i].effect.type) {

                                // Type 9 only leaves the switch and then falls through to the
                                // shared hit code below. Unlike type 3, that code spares the
                                // player in state 6.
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
                                // Any other effect type stops the scan without damage, and its
                                // effect stays in flight.
                                default:
                                    break search;
                            }
                            if (player.state != 6) {
                                player.setState(STATE_GETHIT);
                                enemies[i].effect = null;
                            }
                            break;
                        } else {
                            // A projectile that missed is discarded once its screen Y leaves
                            // 0..320.
                            if (!Hud.inRange(0, 320, enemies[i].effect.screenY)) {
                                enemies[i].effect = null;
                            }
                        }
                    }
                }

                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null) {
                        switch (enemies[i].state) {
                            case 2:
                                enemies[i].computeBounds(player.posY);
                                // A state-2 enemy attacks when either edge of the player falls
                                // inside its bounds. Those bounds are computed from the player's
                                // current Y.
                                if ((Hud.inRange(enemies[i].leftBound, enemies[i].rightBound, player.posX + player.halfWidth) || Hud.inRange(enemies[i].leftBound, enemies[i].rightBound, player.posX - player.halfWidth)) && player.state != 6 && player.state != STATE_GETHIT && !player.invulnerable) {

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

                if (active) {
                    updateStep();
                    if (active) {
                        break;
                    }
                }
                // Leaving at x 727: with music loaded, the stage is chosen by Hud.isPowerOfTwo(2).
                // Otherwise stage is incremented first, so loadStage gets the next stage.
                switch (stage) {
                    case STAGE_UNDERGROUND:
                    case STAGE_WATER_DEN: {
                        if (player.posX >= 727) {
                            if (GameScreen.musicLoaded) {
                                loadStage(Hud.isPowerOfTwo(2) ? 2 : 3);
                                player.variant = 3;
                            } else {
                                stage++;
                                loadStage(stage);
                            }
                        }
                    }
                    break;
                    case STAGE_UNDERGROUND_LAVA: {
                        if (player.posX >= 2480) {
                            loadStage(STAGE_BOSS);
                        }
                        if (player.posX >= 870) {
                            bossReady = true;
                        }
                    }
                    break;
                }

                // Slot 0 holds the stage's key enemy and is updated apart from the others. In
                // state 2, facing right, type 3 runs off at 6 per frame and is dropped 300 past
                // the player.
                if (enemies[0] != null) {
                    enemies[0].update();
                    switch (enemies[0].type) {
                        case 3: {
                            switch (enemies[0].state) {
                                case 2: {
                                    if (enemies[0].facingRight == true) {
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
                    // Each spawn fires only while its slot is empty. A slot cleared while the
                    // player is still past the trigger is filled again on the next frame.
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

                    // The loop starts at 1 because slot 0 is handled on its own above.
                    for (int i = 1; i < enemies.length; i++) {
                        if (enemies[i] != null) {
                            switch (enemies[i].type) {
                                case 4: {
                                    switch (enemies[i].variant) {
                                        case 4: {
                                            // A shooter fires only within 100 of the player and
                                            // only when it has no projectile in flight.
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
                            // Enemies that have fallen below screen Y 320 are removed.
                            if (enemies[i].screenY > 320) {
                                enemies[i] = null;
                            }
                        }
                    }
                }

                player.move();

                resolveHits();


                // While the key enemy is in state 2, the player walks right 6 per frame. The walk
                // cycles images 77, 75, 77, 76 until reaching x 380.
                switch (stage) {
                    case STAGE_UNDERGROUND:
                    case STAGE_WATER_DEN: {
                        if (enemies[0] != null && enemies[0].state == 2 && player.posX < 380) {
                            player.posX += 6;
                            switch (shootAnim % 4) {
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

                            shootAnim++;
                            // The clamp makes posX land on exactly 380. The equality test further
                            // down depends on that. Example: starting at 350, five steps of 6
                            // reach 380.
                            if (player.posX >= 380) {
                                player.posX = 380;
                                player.setState(21);
                                shootAnim = 0;
                            }
                        }
                    }
                    break;
                    case STAGE_UNDERGROUND_LAVA: {
                        if (stage == STAGE_UNDERGROUND_LAVA && player.posX < 787 && phase < 4) {
                            player.posX += 6;
                            switch (shootAnim % 4) {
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

                            shootAnim++;
                            // The same clamp to exactly 787, which the equality test below needs
                            // for the lava stage.
                            if (player.posX >= 787) {
                                player.posX = 787;
                                player.setState(21);
                                shootAnim = 0;
                            }
                        }
                    }
                    break;
                }


                // Operator precedence groups this as (at 380 on stage 2 or 3) or (at 787 on stage
                // 4). The test needs the exact value, which only the clamps in the auto-walk above
                // guarantee.
                if (player.posX == 380 && (stage == STAGE_UNDERGROUND || stage == STAGE_WATER_DEN) || (player.posX == 787 && stage == STAGE_UNDERGROUND_LAVA)) {
                    // Key code 53 is the numeric 5 key in MIDP (Canvas.KEY_NUM5). Pressing it or
                    // -5 fires only from state 21, with no projectile out and the key enemy in
                    // state 2.
                    switch (GameCanvas.lastKey) {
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

                    // musicIndex is the aim value here. It sweeps between 20 and 40 in steps of 2,
                    // and musicEnabled is only the sweep direction. One full sweep, 20 to 40 and
                    // back, takes 20 frames.
                    switch (player.state) {
                        case STATE_STANDRING:
                        case STATE_CHAN:
                        case 21: {
                            if (musicEnabled) {
                                musicIndex += 2;
                            } else {
                                musicIndex -= 2;
                            }
                            if (musicIndex >= 40) {
                                musicIndex = 40;
                                musicEnabled = false;
                            }
                            if (musicIndex <= 20) {
                                musicIndex = 20;
                                musicEnabled = true;
                            }
                            break;
                        }
                        case 10: {
                            player.spriteId = BAMBOO_QUANHMINH;
                            if (Hud.inRange(0, 5, player.tick)) {
                                // Ticks 0..5 stretch the offset by (1 + tick) and ticks 6..11
                                // shrink it by (12 - tick), so the peak length 6 is used on ticks
                                // 5 and 6. Facing right shifts x by 30. y gets 13 above the
                                // midpoint 30 and 8 otherwise.
                                player.drawOffsetX = ((player.facingRight ? 1 : -1) * (1 + player.tick)) * MathUtil.cosScaled(musicIndex, 30) + (player.facingRight ? 30 : 0);
                                player.drawOffsetY = (1 + player.tick) * MathUtil.sinScaled(musicIndex, 30) + (musicIndex > 30 ? 13 : 8);
                            }
                            if (Hud.inRange(6, 11, player.tick)) {
                                // The catch happens only if tick 6 comes while musicIndex is in
                                // 29..31. The sweep visits only even values starting at 20, so 30
                                // is the only value that matches.
                                if (player.tick == 6 && Hud.inRange(29, 31, musicIndex)) {
                                    player.setState(16);
                                    enemies[0].setState(5);
                                } else {
                                    if (player.tick == 8) {
                                        // The literal 4 is STAGE_UNDERGROUND_LAVA. On a miss, the
                                        // enemy reacts on tick 8 with state 10 there and state 3
                                        // on the other stages.
                                        if (stage == 4) {
                                            enemies[0].setState(10);
                                        } else {
                                            enemies[0].setState(3);
                                        }
                                    }
                                }
                                player.drawOffsetX = ((player.facingRight ? 1 : -1) * (12 - player.tick)) * MathUtil.cosScaled(musicIndex, 30) + (player.facingRight ? 30 : 0);
                                player.drawOffsetY = (12 - player.tick) * MathUtil.sinScaled(musicIndex, 30) + (musicIndex > 30 ? 13 : 8);
                            }

                            break;
                        }
                        // In state 16, ticks 11..21 move the key enemy along the aim direction
                        // with a step scaled to 15. The offset length (22 - tick) shrinks toward 1
                        // over the same ticks.
                        case 16: {
                            switch (enemies[0].type) {
                                case 1:
                                case 2: {
                                    if (Hud.inRange(11, 21, player.tick)) {
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * (22 - player.tick)) * MathUtil.cosScaled(musicIndex, 15) + (player.facingRight ? 30 : 0);
                                        player.drawOffsetY = (22 - player.tick) * MathUtil.sinScaled(musicIndex, 15) + 8;
                                        enemies[0].posX -= MathUtil.cosScaled(musicIndex, 15);
                                        enemies[0].posY += MathUtil.sinScaled(musicIndex, 15);
                                    }

                                    if (Hud.inRange(0, 10, player.tick)) {
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * 4) * MathUtil.cosScaled(musicIndex, 50);
                                        player.drawOffsetY = 4 * MathUtil.sinScaled(musicIndex, 50) - 5;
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
                                        player.drawOffsetX = ((player.facingRight ? 1 : -1) * 4) * MathUtil.cosScaled(musicIndex, 50);
                                        player.drawOffsetY = 4 * MathUtil.sinScaled(musicIndex, 50) - 5;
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

                    // When the key enemy reaches state 7, the underground stage moves to phase 3.
                    // The enemy is placed at 350,199 on every stage.
                    if (enemies[0] != null) {
                        if (enemies[0].state == 7) {
                            if (stage == STAGE_UNDERGROUND) {
                                startPhase(3);
                            }
                            enemies[0].setPosition(350, 199);
                        }
                    }
                }
                moveEnemiesToward(player.posX, player.posY - 10, 10);

                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        // Type 7 projectiles hit by hitbox and put the player in the hit state.
                        // Others hit by point and put the player in STATE_CHAN.
                        switch (enemies[i].effect.type) {
                            case 7: {
                                if (CollisionRect.intersects(enemies[i].effect.hitbox, player.body)) {
                                    player.setState(STATE_GETHIT);
                                    enemies[i].effect = null;
                                }
                                break;
                            }
                            default: {
                                if (player.body.overlaps(enemies[i].effect.targetX, enemies[i].effect.targetY)) {
                                    player.setState(STATE_CHAN);
                                    enemies[i].effect = null;
                                }
                                break;
                            }
                        }
                        // A type 4 projectile that reached its target is dropped even if it
                        // missed.
                        if (enemies[i].effect != null) {
                            switch (enemies[i].effect.type) {
                                case 4: {
                                    if (enemies[i].effect.hasPathToTargetDown()) {
                                        enemies[i].effect = null;
                                    }
                                    break;
                                }
                            }
                        }
                    }
                }
                if (enemies[0] != null) {
                    switch (enemies[0].type) {
                        case 1:
                        case 2: {
                            // A freed key enemy hands control back to the player. The camera then
                            // follows, keeping the player 120 px from the left.
                            if (enemies[0].state == 7) {
                                player.active = true;
                                background = null;
                                player.variant = 0;
                                if (player.screenX >= 120) {
                                    Hud.setCamera(player.posX - 120, Hud.cameraEnd);
                                }
                            }
                            break;
                        }
                        case 3: {
                            // A type 3 key enemy that gets 290 past the player escapes. That shows
                            // the text and starts phase 4.
                            if (enemies[0].posX > player.posX + 290) {
                                showText("Hắn đã cắt dây trói rồi chạy mất rồi! Chúng ta mau đuổi theo!", 10, 275);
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
                // With no key enemy left, the player always regains control.
                if (enemies[0] == null) {
                    background = null;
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
                // Unlike the other stages, the boss stage never resumes play in the frame a
                // dialogue closes.
                if (active) {
                    updateStep();
                    break;
                }
                // The boss animates only while cooldown is positive. At zero the defeat sequence
                // below takes over its movement.
                if (enemies[0] != null) {
                    if (enemies[0].cooldown > 0)
                        enemies[0].update();
                    else
                        enemies[0].extraFrame = 0;
                }
                player.move();
                // The boss picks an attack only after 30 frames in its state, with no projectile
                // in flight and no bonus animation running. It aims up or down when the player is
                // more than 30 away vertically.
                if (enemies[0].stateTimer > 30 && !bonusActive && enemies[0].effect == null) {
                    if (enemies[0].posY > player.posY + 30) {
                        enemies[0].setState(9);
                    } else if (enemies[0].posY < player.posY - 30) {
                        enemies[0].setState(10);
                    } else {
                        enemies[0].setState(3);
                    }
                }

                moveEnemiesToward(player.posX, player.posY - 10, 10);
                if (enemies[0] != null && enemies[0].effect != null) {
                    enemies[0].effect.updatePosition();
                }
                if (enemies[0] != null && enemies[0].effect != null && CollisionRect.intersects(player.body, enemies[0].effect.hitbox)) {
                    player.setState(STATE_GETHIT);
                    enemies[0].effect = null;
                }
                // Each boss projectile type has its own exit. Type 1 leaves on the left edge. Type
                // 4 leaves outside Y 0..320, or on reaching its target, where it starts a Hud
                // effect 10 below the target. Type 5 leaves outside Y 0..310 or X 0..240, or on
                // reaching its target.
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
                                if (enemies[0].effect.hasPathToTargetDown()) {
                                    Hud.startEffect(true, enemies[0].effect.targetX, enemies[0].effect.targetY + 10);
                                    enemies[0].effect = null;
                                }
                            }
                            break;
                        }
                        case 5: {
                            if (!Hud.inRange(0, 310, enemies[0].effect.screenY) || !Hud.inRange(0, 240, enemies[0].effect.screenX)) {
                                enemies[0].effect = null;
                            } else {
                                if (enemies[0].effect.hasPathToTarget()) {
                                    enemies[0].effect = null;
                                }
                            }
                            break;
                        }
                    }
                }
                if (hitCount >= 3) {
                    hitCount = 0;
                    showText("Súng ko khí ko gây thương tích được, còn cách nào khác ko?", 10, 275);
                    startPhase(5);
                }
                // An upper-zone hit consumes player.effect. That is why the lower-zone check below
                // tests it for null again.
                if (player.effect != null && !bonusActive) {
                    if (player.effect.targetX >= 170 && Hud.inRange(70, 120, player.effect.targetY + 10)) {
                        comboCount++;
                        bonusUnlocked = true;
                        actionTimer = 0;
                        player.effect = null;
                    }
                    // Lower-zone hits only make the boss react. Every third one shows a hint and
                    // moves to phase 5.
                    if (player.effect != null && player.effect.targetX >= 180 && Hud.inRange(135, 205, player.effect.targetY + 10)) {
                        hitCount++;
                        enemies[0].setState(11);
                        Hud.startEffect(true, player.effect.targetX, player.effect.targetY + 10);
                        player.effect = null;
                    }
                }
                if (enemies[0] != null) {

                    // Three hits in the upper zone cost the boss one cooldown point. Example: with
                    // cooldown 2, six upper hits start the defeat sequence. Reaching 0 cancels the
                    // bonus animation so the defeat sequence owns actionTimer.
                    if (comboCount >= 3) {
                        enemies[0].cooldown--;
                        bonusActive = true;
                        comboCount = 0;
                        if (enemies[0].cooldown <= 0) {
                            bonusActive = false;
                            actionTimer = 0;
                            player.variant = 0;
                        }
                    }
                    // The defeat sequence rises, falls back, then drops the boss 15 per frame.
                    // Once posY passes 350 the stage ends, and it fires the Hud effect once at
                    // actionTimer 5.
                    if (enemies[0].cooldown <= 0) {
                        enemies[0].frame = NV_GRAY_TREE_BARK;
                        if (Hud.inRange(0, 5, actionTimer)) {
                            chainCount += 8;
                        }
                        if (actionTimer == 5) {
                            Hud.startEffect(true, enemies[0].posX, enemies[0].posY - 40);
                        }
                        if (Hud.inRange(6, 12, actionTimer)) {
                            chainCount -= 8;
                        }
                        if (actionTimer > 13) {
                            chainCount += 15;

                            enemies[0].posY += 15;
                        }
                        if (enemies[0].posY > 350) {
                            ended = true;
                            // Progress is raised to sceneId - 19 and saved only when that is
                            // higher than the stored count and the stored count is below 10.
                            // Example: with sceneId 22 the count becomes 3.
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

                if (bonusActive) {
                    if (Hud.inRange(0, 15, actionTimer)) {
                        comboCounter += 4;
                    }
                    if (Hud.inRange(16, 25, actionTimer)) { // rung ngắn
                        enemies[0].frame = NV_GRAY_TREE_BARK;
                        enemies[0].posX += (actionTimer % 2 == 0) ? -4 : 4;
                    }
                    if (Hud.inRange(25, 40, actionTimer)) { // cuối (hồi)
                        comboCounter -= 4;
                    }
                    if (actionTimer > 40) {
                        bonusActive = false;
                    }
                }
                // bonusTimer alternates between -1 and 1 on alternating frames while the flag is
                // set. After actionTimer passes 8 it goes back to 0.
                if (bonusUnlocked) {
                    bonusTimer = (actionTimer % 2 == 0) ? -1 : 1;
                    if (actionTimer > 8) {
                        bonusUnlocked = false;
                        bonusTimer = 0;
                    }
                }
                if (bonusActive || bonusUnlocked) {
                    actionTimer++;
                }
                shootAnim++;
                if (enemies[0] != null) {
                    enemies[0].updateScreen();
                }
            }
            break;
            // Walking past x 290 in the store returns to the underground stage. player.state is
            // set directly here, without setState.
            case STAGE_STORE:
                if (player.posX >= 290) {
                    loadStage(STAGE_UNDERGROUND);
                    player.state = 2;
                    active = false;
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
                if (player.posX >= 1680) {
                    loadStage(STAGE_BOSS);
                }
                break;
        }

        // The camera is centered only while no dialogue is active.
        if (!active) {
            centerCamera();
        }

        // The origin is set again after movement and camera centering, so this frame draws with
        // the updated viewport. cameraCopy mirrors it.
        camera.originX = Hud.viewport.x;
        camera.originY = Hud.viewport.y - Hud.shakeOffset;
        if (cameraCopy != null) {
            cameraCopy.originX = camera.originX;
            cameraCopy.originY = camera.originY;
        }

        // baseY is decremented before the test, so it counts remaining retries. Example: with
        // baseY 1, the first death respawns (0 >= 0) and the second sets gameOver.
        if (player.finished) {
            baseY--;
            if (baseY >= 0) {
                // Every enemy projectile is cleared before the respawn, so nothing hits the player
                // on the first frame back.
                for (int i = 0; i < enemies.length; i++) {
                    if (enemies[i] != null && enemies[i].effect != null) {
                        enemies[i].effect = null;
                    }
                }
                switch (stage) {
                    case STAGE_CAVE_ENTRANCE: {
                        // bossReady acts as a checkpoint. Past x 1083 the player respawns there
                        // instead of at the start.
                        if (bossReady) {
                            player.placeAt(1083, 223, startX);
                        }
                        else {
                            player.placeAt(100, 256, startX);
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
                        // Past x 870 the lava stage reloads and puts the player at 875 with the
                        // camera range 800..2496. Before that point, death sends the player to the
                        // store stage.
                        if (bossReady) {

                            loadStage(STAGE_UNDERGROUND_LAVA);
                            enemies[0] = null;
                            player.placeAt(875, 232, startX);
                            player.variant = 2;
                            Hud.setCamera(800, 2496);
                        }
                        else {
                            loadStage(STAGE_STORE);
                        }
                    }
                    break;
                    // Dying to the boss returns to the lava checkpoint and does not restart the
                    // boss stage.
                    case STAGE_BOSS: {
                        loadStage(STAGE_UNDERGROUND_LAVA);
                        Hud.setCamera(800, 2496);
                        enemies[0] = null;
                        player.placeAt(875, 232, startX);
                        player.variant = 2;
                    }
                    break;
                }
            } else {
                gameOver = true;
                frame = 0;
            }
        }
        player.updatePosition();
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null) {
                enemies[i].updateScreen();
            }
        }
        frame++;
        // frame wraps to stay in 0..1000.
        if (frame > 1000) {
            frame = 0;
        }
    }

}
