package game;

import engine.gfx.util.Painter;

/**
 * Side-scrolling stage screen. It drives the player, the enemy slots, an optional boss and the
 * camera. Scenes 20, 24, 27 and 28 each have their own setup.
 */
public final class BambooFlightScreen {
    private int lives;
    private Enemy boss;
    private int[] enemyData;
    private CollisionRect background;
    private CollisionRect bottomBamboo;
    private boolean paused = false;
    private boolean active2 = false;
    private boolean active3 = false;
    private boolean active4 = false;
    private boolean jumping = false;
    private int speed = 4;
    private int timer = 0;
    private boolean ended;
    private int gravity = 0;
    private int fallSpeed = 4;
    private int jumpPower = 4;
    private int phase = 0;
    private int scrollLimit = 250;
    private int anchorX = 250;
    private int cameraOffset = 30;
    private int bonusTimer = 100;
    private boolean blinking = false;
    private boolean shaking = false;
    private int section = 1;
    private int continues = 3;
    private int bossAttackTimer = 0;
    private int bossBlink = 0;
    private CollisionRect hitArea;
    private int groundY = 70;
    private int cloudX1 = 0;
    private int cloudX2 = 177;
    private int cloudX3 = 354;
    private int cloudX4 = 531;
    private int dataIndex = 0;
    private boolean[] defeated;
    private int[] enemyKind;
    private int[] enemyX;
    private int[] enemyY;
    private int[] enemyMinX;
    private int[] enemyMaxX;
    private boolean controlEnabled = true;
    private boolean bossArea = false;
    private boolean spawnPending = false;
    private boolean stageCleared;
    private boolean gameOver;
    private boolean respawning;
    private Player player;
    private static SpriteMap camera;
    private static SpriteMap overlay;
    private int frame;
    private Enemy[] enemies;
    private boolean frozen;
    private int[] delayTimes;
    private int[] enemyY2;
    private int bonusScore;

    /**
     * Draws and scrolls four clouds, each 177 px wide and spaced 177 px apart (0, 177, 354, 531),
     * over a 240 px wide view. Layer is the number of pixels they move left per call.
     */
    private void scrollClouds(int layer) {
        // A cloud is drawn only when its left or right edge lies within 0..240.
        if (Hud.inRange(0, 240, cloudX1) || Hud.inRange(0, 240, cloudX1 + 177)) {
            Painter.drawImage(Hud.sheet.getImage(18), cloudX1, 196, 0);
        }

        if (Hud.inRange(0, 240, cloudX2) || Hud.inRange(0, 240, cloudX2 + 177)) {
            Painter.drawImage(Hud.sheet.getImage(18), cloudX2, 196, 2);
        }

        if (Hud.inRange(0, 240, cloudX3) || Hud.inRange(0, 240, cloudX3 + 177)) {
            Painter.drawImage(Hud.sheet.getImage(18), cloudX3, 196, 0);
        }

        if (Hud.inRange(0, 240, cloudX4) || Hud.inRange(0, 240, cloudX4 + 177)) {
            Painter.drawImage(Hud.sheet.getImage(18), cloudX4, 196, 2);
        }

        // All clouds move before any wrap is checked. A wrapped cloud is placed 177 px after the
        // cloud ahead of it in the chain 4, 1, 2, 3. The checks run in that order, so cloud 2 can
        // attach to a cloud 1 that wrapped in this same call.
        cloudX1 -= layer;
        cloudX2 -= layer;
        cloudX3 -= layer;
        cloudX4 -= layer;
        // At -240 the cloud's right edge is already at -63, off screen.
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
     * Builds the enemy tables from enemyData, five ints per enemy. Any values beyond a multiple of
     * five are ignored. dataIndex must be 0 on entry, which is why enterStage resets it first.
     */
    private void loadEnemies() {
        defeated = new boolean[enemyData.length / 5];
        enemyKind = new int[enemyData.length / 5];
        enemyX = new int[enemyData.length / 5];
        enemyY = new int[enemyData.length / 5];
        enemyMinX = new int[enemyData.length / 5];
        enemyMaxX = new int[enemyData.length / 5];
        enemies = new Enemy[enemyData.length / 5];
        // The delay and second-Y arrays exist only for scene 24.
        if (GameScreen.sceneId == 24) {
            delayTimes = new int[enemyData.length / 5];
            enemyY2 = new int[enemyData.length / 5];
        }
        // Every load clears the defeated flags, so a reload brings back all listed enemies.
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
     * Handles the player's attack against each live enemy and the enemy's body contact with the
     * player. Enemies in state 14 or 4, or with no health, are skipped.
     */
    private void collideEnemies() {
        if (enemies == null) {
            return;
        }
        label50:
        for (int i = 0; i < enemies.length; i++) {
            if (enemies[i] != null && enemies[i].state != 14 && enemies[i].state != 4 && enemies[i].health > 0) {
                // An attack lands only on tick 4 of state 11, so each swing can hit at most once.
                if (player.state == 11 && player.tick == 4) {
                    if (player.facingRight) {
                        // Reach to the right is half the enemy's hitbox width plus 40 px.
                        if (Hud.inRange(player.posX, player.posX + enemies[i].hitBox.width / 2 + 40, enemies[i].posX)) {
                            switch (enemies[i].type) {
                                case 7:
                                case 8:
                                    // Types 7 and 8 are hit only if their Y is within 50 px above
                                    // the player's. Other types are hit if the player's Y minus 20
                                    // is within 52 px above the enemy's Y.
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
                    } else if (Hud.inRange(player.posX, player.posX - enemies[i].hitBox.width / 2 - 80, enemies[i].posX)) {
                        if (enemies[i].type != 7 && enemies[i].type != 8 || Hud.inRange(player.posY, player.posY - 50, enemies[i].posY)) {
                            defeated[i] = true;
                            enemies[i].setState(14);
                        }
                    }
                }

                // controlEnabled is recomputed for each enemy, so the value left after the loop
                // comes from the last enemy that reached this point.
                controlEnabled = true;
                switch (player.state) {
                    case 1:
                    case 2:
                        // While standing or walking with either foot edge on tile 4, control is
                        // disabled and contact with this enemy is skipped.
                        if (getTile(player.posX - player.halfWidth, player.posY + 2) == 4 || getTile(player.posX + player.halfWidth, player.posY + 2) == 4) {
                            controlEnabled = false;
                            continue label50;
                        }
                        break;
                    // In these player states, touching an enemy does not cause knockback.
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
                    // On contact the player is turned toward the enemy, then knocked back with
                    // state 12.
                    if (player.posX > enemies[i].posX) {
                        player.facingRight = false;
                    } else {
                        player.facingRight = true;
                    }

                    player.setState(12);
                }
            }
        }

    }

    /**
     * Resets the player to 10 health and to the scene's start position. Respawns also go through
     * here.
     */
    private void enterStage() {
        player.health = 10;
        switch (GameScreen.sceneId) {
            case 20:
                player.setPosition(24, 255);
                bonusScore = 1;
                enemies = null;
                // Scene 20 places six fixed enemies instead of loading enemyData.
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
                camera.originX = 0;
                return;
            case 24:
                if (bossArea) {
                    // Re-entering the boss section clears every enemy slot before the section is
                    // rebuilt.
                    section = 0;

                    for (int i = 0; i < enemies.length; i++) {
                        enemies[i] = null;
                    }

                    updateBossSection();
                    player.setPosition(100, 231);
                    player.setState(1);
                    player.facingRight = true;
                } else {
                    dataIndex = 0;
                    loadEnemies();
                    player.setPosition(20, 264);
                    player.setState(1);
                    player.selectImage();
                    player.facingRight = true;
                    Hud.viewport.moveTo(0, 0);
                    camera.originX = 0;
                }
                player.selectImage();
                return;
            case 27:
                if (bossArea) {
                    // The boss restarts with 30 health, so each of its deaths needs 30 hits.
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
                    scrollCamera();
                    Hud.viewport.moveTo(0, 0);
                    camera.originX = 0;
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
                // Scene 28 starts scrolled 268 px. The camera origin has to follow the viewport or
                // the map would draw unscrolled.
                Hud.viewport.x = -268;
                camera.originX = Hud.viewport.x;
                jumping = false;
                paused = false;
                active3 = false;
                background = null;
                active2 = false;
                active4 = false;
                bottomBamboo = null;
                groundY = 260;
                player.selectImage();
                break;
            default:
                break;
        }

    }

    /**
     * Per-frame update. Each early return below stops the rest of the frame, so these checks must
     * keep this order.
     */
    protected final void update() {
        if (frozen) {
            GameScreen.musicEnabled = false;
        } else {
            GameScreen.musicEnabled = true;
        }

        if (!GameScreen.transitioning) {
            loadStage();
            return;
        }

        if (GameScreen.progress < 60) {
            return;
        }

        // The shake offset is applied here. It is cleared near the end of the frame, so a shake
        // lasts one frame unless it is set again.
        camera.originY = Hud.viewport.y - Hud.shakeOffset;
        if (GameScreen.customScreenActive) {
            return;
        }

        if (Hud.fadeActive) {
            return;
        }

        // While a flash runs, nothing else updates. Once fadeAlpha reaches 229 with bossArea set,
        // the boss section is entered.
        if (Hud.flashActive) {
            switch (GameScreen.sceneId) {
                case 24:
                    if (Hud.fadeAlpha >= 229 && bossArea) {
                        enterBossSection();
                    }
                    break;
                case 27:
                    if (Hud.fadeAlpha >= 229 && bossArea) {
                        enterBossSection();
                        return;
                    }
                    break;
                default:
                    break;
            }
            return;
        }

        if (frozen) {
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

        // frame is reset to 0 on death. The stage is re-entered at frame 11 and play resumes at
        // frame 34.
        if (respawning) {
            if (frame == 11) {
                enterStage();
            }

            if (frame == 34) {
                respawning = false;
            }

            frame++;
            return;
        }

        // A flying type-8 enemy is queued every 200 frames. The queue is cancelled past x 3000, in
        // the boss area, or in hard mode.
        if (frame % 200 == 0 && frame > 0) {
            spawnPending = true;
        }

        if (player.posX >= 3000 || bossArea) {
            spawnPending = false;
        }

        if (GameScreen.hardMode) {
            spawnPending = false;
        }

        // The flyer appears only while the player stands or walks. Otherwise the request stays
        // pending. It always overwrites the last slot, 200 px ahead of the player and 100 px
        // above, patrolling the current camera span.
        if ((player.state == 1 || player.state == 2) && spawnPending) {
            enemies[enemies.length - 1] = new Enemy(8, player.posX + 180 + 20, player.posY - 100, 0);
            enemies[enemies.length - 1].facingRight = false;
            enemies[enemies.length - 1].setRange(Hud.cameraX, Hud.cameraEnd);
            spawnPending = false;
        }

        player.move();
        switch (GameScreen.sceneId) {
            case 24:
                if (player.health > 0) {
                    // Crossing x 3180 switches to the boss area and starts the flash. The switch
                    // itself happens in the flash branch on a later frame.
                    if (player.posX >= 3180 && !bossArea) {
                        bossArea = true;
                        Hud.startFlash();
                        return;
                    }

                    if (player.posX >= 240 && bossArea) {
                        startPhase(2);
                    }

                    updateBossSection();
                    resolveHits();
                }
                break;
            case 27:
                if (player.health > 0 && player.posX >= 3160 && !bossArea) {
                    bossArea = true;
                    Hud.startFlash();
                    return;
                }
                break;
            default:
                break;
        }

        // Falling to y 350 in state 19 costs a life. The player respawns while lives stay at 0 or
        // above; otherwise the game is over.
        if (player.state == 19 && player.posY >= 350) {
            lives--;
            if (lives >= 0) {
                respawning = true;
                frame = 0;
                return;
            }

            gameOver = true;
            frame = 0;
        }

        collideEnemies();

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null) {
                enemies[i].tick();
                switch (enemies[i].type) {
                    case 6:
                    case 9:
                        // Defeated enemies of types 6 and 9 are removed once they leave the 0..240
                        // screen, pass 20 ticks, or leave their patrol range. Other types are
                        // removed after 7 ticks.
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
                                // A type-5 enemy reacts when the player is within 80 px
                                // horizontally and 20 px vertically. It turns to face the player
                                // (direction 4 right, 1 left) and enters state 3.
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
                                    // Its strike resolves only on tick 3 of state 3. It costs 1
                                    // health and puts the player in state 23.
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
                            // A type-6 enemy only knocks the player back (state 12), with no
                            // health loss, when within 75 px horizontally and 10 px vertically.
                            if (!player.flashing && Math.abs(enemies[i].posX - player.posX) <= 75 && (enemies[i].state == 6 || enemies[i].state == 1) && Math.abs(enemies[i].posY - player.posY) < 10) {
                                switch (player.state) {
                                    case 1:
                                    case 2:
                                        enemies[i].facingRight = enemies[i].posX <= player.posX;
                                        enemies[i].setState(3);
                                        enemies[i].direction = enemies[i].facingRight ? 4 : 1;
                                        player.setState(12);
                                }
                            }
                            break;
                        case 8:
                            switch (player.state) {
                                case 6:
                                case 12:
                                case 19:
                                case 23:
                                case 24:
                                case 25:
                                    continue;
                                default:
                                    // A type-8 enemy starts chasing within 110 px. Once chasing,
                                    // it is removed when more than 240 px away.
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

        bossBlock:
        if (boss != null) {
            // hurt and bossBlink hold for one frame only and are cleared here each frame.
            ++bossAttackTimer;
            boss.hurt = false;
            bossBlink = 0;

            if (boss.health <= 0 && boss.state != 14) {
                boss.setState(14);
            }

            switch (boss.state) {
                case 1:
                case 6:
                    if (player.posY > 186) {
                        // When the player is on the boss's level and the boss is near the screen,
                        // the boss attacks (state 26) after more than 300 frames, and within 80 px
                        // it strikes (state 3). If it faces away, it turns on this frame and acts
                        // on a later one.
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
                    if (Hud.inRange(23, 28, boss.stateTimer)) {
                        controlEnabled = false;
                        // Blinks every 2 ticks during ticks 23..28. For example, ticks 23 and 26
                        // give 1, while 24 and 25 give 0.
                        bossBlink = boss.stateTimer / 2 % 2 == 1 ? 1 : 0;
                    }
                    break;
                case 14:
                    if (boss.stateTimer >= 10 && !stageCleared) {
                        stageCleared = true;
                        // Progress is stored as sceneId - 20 + 1 (scene 24 gives 5). It is only
                        // ever raised, and only while below 10.
                        if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                            GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                            GameScreen.saveCounts();
                        }

                        frame = 0;
                        boss = null;
                        // The boss is now null, so the rest of the block must be skipped.
                        break bossBlock;
                    }
                    break;
                default:
                    break;
            }

            boss.tick();
            boss.updateHitBox();
            // The hit area is cleared each frame so that a stale box from an earlier swing cannot
            // hit.
            hitArea.setBounds(0, 0, 0, 0);
            if (player.state == 11 && player.tick == 4 && player.posY > 186) {
                // The swing box is 43x27, in front of the player and just above the feet. Each
                // landed swing costs the boss 1 health.
                hitArea.setBounds(player.facingRight ? player.posX : player.posX - 43, player.posY - 27, 43, 27);
                if (CollisionRect.intersects(hitArea, boss.hitBox)) {
                    boss.hurt = true;
                    --boss.health;
                    Hud.addScore();
                }
            }

            player.updateHitbox();
            switch (boss.state) {
                case 3:
                    // A state-3 strike hits only in front of the boss: 2 health within 66 px on
                    // ticks 23..28, or 1 health between 66 and 130 px on ticks 28..33. Flashing
                    // stops a second hit from the same strike.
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
                    // A state-26 attack costs 2 health within 80 px in front of the boss during
                    // ticks 20..31.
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

        scrollCamera();
        // Keeps the view within the stage, from 0 to 2960 px of scroll.
        Hud.viewport.x = Hud.clamp(-2960, 0, Hud.viewport.x);
        Hud.shakeOffset = 0;
        player.updatePosition();
        switch (GameScreen.sceneId) {
            case 24:
            case 27:
                // In scenes 24 and 27 running out of health puts the player in state 19. The fall
                // check above then takes the life.
                if (player.health <= 0 && player.state != 19) {
                    player.setState(19);
                }
                break;
            default:
                break;
        }

        for (int i = 0; i < enemies.length; ++i) {
            if (enemies[i] != null && enemies[i] != null) {
                enemies[i].updateScreen();
            }
        }

        camera.originX = Hud.viewport.x;
        camera.originY = Hud.viewport.y;
        if (overlay != null) {
            overlay.originX = camera.originX;
            overlay.originY = camera.originY;
        }

        frame++;
    }

}
