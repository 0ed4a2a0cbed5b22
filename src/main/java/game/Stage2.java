/*
 * Drives two stage scenes frame by frame: update or updateBattle advances the state, and paintBoss
 * or paint draws it. Both update methods first call loadStage on successive frames. loadStage
 * steps GameScreen.targetProgress and builds the scene's player, enemies and lane arrays; no play
 * runs until GameScreen.transitioning is set and progress reaches 60. A death goes through
 * checkRoundEnd, which opens a banner, and then resetRound, which the update method calls partway
 * through that banner to restore the round. setPhase starts the cutscenes, subStep and dialogStep
 * advance them, and many script steps wait on Hud.messageClosed before moving on.
 */
package game;

import app.core.GameCanvas;
import app.core.MathUtil;
import app.image.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Runs two scenes chosen by GameScreen.sceneId. Scene 25 is a four-lane defence where the player
 * blocks falling lances (updateBattle, paint). Scene 29 is a boss fight (update, paintBoss).
 * While inCutscene is true a scripted cutscene runs: gameplay input and damage are skipped,
 * and phase plus subStep select the script step. timer is shared by banners, cutscene timelines
 * and the lance break animation, so every reset to 0 affects all of them.
 */
public final class Stage2 {

    /**
     * Background layers of scene 29, built only there. groundLayer is drawn under the enemies and
     * cloudLayer over them, and update shakes cloudLayer vertically by bobOffset.
     */
    private SpriteMap cloudLayer;
    private SpriteMap groundLayer;
    private Actor2 player;
    private int iconId;
    /**
     * Spare lives. checkRoundEnd lowers this on each death and ends the round once it drops below
     * 0.
     */
    private int lives;
    /**
     * Scene 25 fills five entries: indexes 0 to 3 are the lane throwers, where index k serves lane
     * k + 1, and index 4 is the cutscene character. Scene 29 fills two: index 0 shoots at the
     * player and index 1 is the boss.
     */
    private Enemy[] enemies;
    /**
     * Player lane in scene 25, kept at 1 to 4 by updateBattle's clamp. player.posX is lane * 40 +
     * 20, so lane 2 puts the player at x 100.
     */
    private int lane;
    private int timer = 0;
    /**
     * Per-lane lance flags in scene 25, indexed like the throwers. A broken lance stops falling
     * and plays its break animation in paint.
     */
    private boolean[] lanceActive;
    private boolean[] lanceBroken;
    /**
     * Entries 0 to 3 make a lane base blink after a lance reaches it, and entry 4 makes the player
     * blink after a hit. All five share one blinkTimer.
     */
    private boolean[] blinking;
    /**
     * Lance x sits 5 px left of its thrower: 55, 95, 135 and 175. loadStage does not fill lanceY,
     * so it holds Java's default 0 until a throw sets 75.
     */
    private int[] lanceX;
    /**
     * paint() draws each lance at its lanceY.
     */
    private int[] lanceY;
    private int blinkTimer = 0;
    private boolean statReady = false;
    private boolean statPending = false;
    /**
     * Shake of 0 or 2 px in scene 29. It is recomputed each fighting frame from the boss state and
     * added to player.offsetY and cloudLayer.originY.
     */
    private int bobOffset = 0;
    /**
     * Number of frames that update lets attackTimer count before the idle shooter attacks again.
     * attackTimer goes back to 0 on every attack.
     */
    private int attackDelay = 40;
    private int attackTimer = 0;
    /**
     * Once either flag is set, the update methods only advance timer, and timer animates the
     * result panel or round banner in the paint methods.
     */
    private boolean wonRound;
    private boolean lostRound;
    /**
     * Set by checkRoundEnd after a death while lives remain. The update methods then run the
     * banner sequence in place of play.
     */
    private boolean bannerShown = false;
    private int lastSeconds = 0;
    /**
     * Number of lances thrown or falling in scene 25. It drops when a lance hits the player,
     * reaches a lane base, falls past y 340 or ends its break animation in paint.
     */
    private int activeLances = 0;
    /**
     * Point at which drawEffect places the ending overlays. focusTarget sets it to (101, 205).
     */
    private int cursorX;
    private int cursorY;
    /**
     * Set to 0 or 1 from timer's parity every play frame. It moves the lane markers and shadows by
     * one pixel.
     */
    private int bobPhase = 0;
    /**
     * updateBattle wins the round once lancesThrown exceeds this value, so with 30 the 31st
     * counted throw wins.
     */
    private int maxLances = 30;
    private int lancesThrown = 0;
    /**
     * Scratch value that paint sets for each thrower from its frame. It lowers the shadow drawn
     * under that thrower.
     */
    private int drawYOffset = 0;
    private boolean inCutscene = false;
    /**
     * Phase 1 is the opening cutscene and phase 2 the ending; subStep is the step within the
     * phase. dialogStep counts scene 25's dialog lines, and paint uses it to pick the speaker
     * image.
     */
    private int phase;
    private int subStep;
    private int dialogStep;
    /**
     * Sprite id of the walkers in the ending. It is kept as a field because Hud.stepCounter
     * receives its previous value.
     */
    private int spriteId = 0;
    /**
     * Lets paint draw lane shadows and markers during the scene 25 cutscene after the character
     * has walked off.
     */
    private boolean showLaneMarks = false;
    /**
     * Arguments passed to Hud.drawItemPanel. The cutscene scripts set them at the moment they
     * switch Hud.animating on.
     */
    private int panelPowerLevel;
    private int panelSkin;

    /**
     * Only iconId is set here. The scene is built later by loadStage, so the other fields keep
     * their defaults until the first update call.
     */
    public Stage2(int level) {
        iconId = 1;
    }

    /**
     * Called once per frame by the update methods while GameScreen.transitioning is false. A
     * targetProgress of 0 moves to 2, and 2 calls Hud.loadSprites and moves to 4; each takes one
     * call. Any other value builds the whole scene for GameScreen.sceneId in a single call, so
     * loading takes three calls in all.
     */
    private void loadStage() {
        switch(GameScreen.targetProgress) {
        case 0:
            GameScreen.targetProgress = 2;
            return;
        case 2:
            Hud.loadSprites();
            GameScreen.targetProgress = 4;
            return;
        default:
            switch(GameScreen.sceneId) {
            case 25:
                Hud.viewport.setBounds(0, 0, 240, 320);
                this.enemies = new Enemy[5];
                this.lanceActive = new boolean[4];
                this.lanceBroken = new boolean[4];
                this.lanceX = new int[4];
                this.lanceY = new int[4];
                this.blinking = new boolean[5];

                // Builds the four throwers at x 60, 100, 140 and 180. These equal lane * 40 + 20
                // for lanes 1 to 4, which is why thrower index k lines up with lane k + 1. The
                // loop stops before enemies[4].
                for(int index = 0; index < this.enemies.length - 1; ++index) {
                    this.enemies[index] = new Enemy(10, 40 * (index + 1) + 20, 75, 2);
                    this.enemies[index].facingRight = false;
                    this.lanceActive[index] = false;
                    this.blinking[index] = false;
                    this.lanceX[index] = 40 * (index + 1) + 20 - 5;
                    this.lanceBroken[index] = false;
                    this.enemies[index].updateScreen();
                    this.enemies[index].updateFrame();
                }

                GameScreen.targetProgress = 4;
                // The fifth entry starts at x -50, left of the screen, and the cutscene script
                // moves it from there.
                this.enemies[4] = new Enemy(11, -50, 100, 1);
                this.enemies[4].facingRight = false;
                this.enemies[4].setRange(-50, 320);
                GameScreen.targetProgress = 5;

                // A failed image load is only printed. Loading goes on and targetProgress still
                // advances.
                try {
                    Hud.enemySheet = new ImageBank("enemy", 280, 280);
                    Hud.enemySheet.closeStream();
                } catch(Exception e) {
                    e.printStackTrace();
                }

                GameScreen.targetProgress = 6;
                this.lane = 2;
                this.player = new Actor2(1, 40 * this.lane + 20, 280);
                this.player.setState(18);
                GameScreen.targetProgress = 7;
                this.player.facingRight = false;
                this.player.selectImage();
                this.player.updatePosition();
                this.lives = 2;
                this.player.health = 10;
                GameScreen.targetProgress = 8;
                // Normal mode opens with the phase 1 cutscene. Hard mode skips it, so inCutscene
                // stays false, and it gives no spare lives, so the first death loses the round.
                if(!GameScreen.hardMode) {
                    this.setPhase(1);
                    break;
                }
                this.lives = 0;
                break;
            case 29:
                // (113, 220) is the same start point that resetRound restores after a lost life.
                this.player = new Actor2(1, 113, 220);
                this.player.setState(18);
                this.player.facingRight = true;
                Hud.setCamera(10, 230);
                GameScreen.targetProgress = 3;

                try {
                    Hud.enemySheet = new ImageBank("enemy", 280, 280);
                    Hud.enemySheet.closeStream();
                    GameScreen.targetProgress = 4;
                    Hud.mapSheet = new ImageBank("map01", 48, 20);
                    Hud.mapSheet.closeStream();
                    GameScreen.targetProgress = 5;
                } catch(Exception e) {
                    e.printStackTrace();
                }

                GameScreen.targetProgress = 4;
                this.cloudLayer = new SpriteMap(0, 43, -1, 0);
                this.groundLayer = new SpriteMap(0, 44, -1, 0);
                GameScreen.targetProgress = 5;
                this.enemies = new Enemy[2];
                this.enemies[0] = new Enemy(11, 85, 140, 1);
                this.enemies[0].setRange(0, 320);
                this.enemies[0].facingRight = false;
                this.enemies[0].setState(17);
                this.enemies[1] = new Enemy(12, 120, 212, 0);
                this.enemies[1].setRange(0, 320);
                this.enemies[1].facingRight = true;
                this.lives = 3;
                this.player.health = 10;
                GameScreen.targetProgress = 6;
                if(this.inCutscene) {
                    this.enemies[0] = null;
                    this.enemies[1] = null;
                }

                Hud.viewport.setBounds(0, 0, 240, 320);
                GameScreen.targetProgress = 7;
                // As in scene 25, hard mode goes straight to the fight with no spare lives. Normal
                // mode runs the intro, whose setPhase moves both enemies off screen for the script
                // to bring in.
                if(!GameScreen.hardMode) {
                    this.setPhase(1);
                } else {
                    this.lives = 0;
                    this.inCutscene = false;
                }

                GameScreen.targetProgress = 8;
                break;
            default:
                break;
            }

            // Both scene branches leave targetProgress at 8, so the build call also sets
            // transitioning. For any other scene id it is set only if targetProgress was already
            // at least 6.
            if(GameScreen.targetProgress >= 6) {
                GameScreen.transitioning = true;
            }
            return;
        }
    }

    /**
     * Reads one frame of input and changes the player's state, position or lane. Hud.moveKey
     * holds the held direction and GameCanvas.keyCode the key event; where both matter, the held
     * value is tested first. In scene 25, lane is changed without bounds and updateBattle clamps
     * it right after.
     */
    private void handleInput() {
        Hud.moveKey = GameCanvas.heldKey;
        if(Hud.moveKey == 268435455) {
            // no fresh key event: fall back to held direction keys
            if(GameScreen.isKeyPressed(52)) {
                Hud.moveKey = 52;
            } else if(GameScreen.isKeyPressed(50)) {
                Hud.moveKey = 50;
            } else if(GameScreen.isKeyPressed(56)) {
                Hud.moveKey = 56;
            } else if(GameScreen.isKeyPressed(54)) {
                Hud.moveKey = 54;
            }
        }

        // Scene 25 reads only GameCanvas.keyCode, not Hud.moveKey, so lane moves and blocks follow
        // key events rather than held keys.
        inputSwitch:
        switch(GameScreen.sceneId) {
        case 25:
            switch(player.state) {
                // In idle state 18, -5 or 53 starts block state 27. -4 or 54 raises the lane by
                // one, and -3 or 52 lowers it by one.
                case 18:
                    switch(GameCanvas.keyCode) {
                    case -5:
                    case 53:
                        // No block can start while blinking[4] is set, that is, while the
                        // player still blinks from a hit.
                        if(!blinking[4]) {
                            player.setState(27);
                        }
                        return;
                    case -4:
                    case 54:
                        ++lane;
                        break inputSwitch;
                    case -3:
                    case 52:
                        --lane;
                        break inputSwitch;
                    default:
                        return;
                    }
                // A block lasts until player.tick passes 4, then the player goes back to idle.
                // This case falls through to the default return.
                case 27:
                    if(player.tick > 4) {
                        player.setState(18);
                    }
                default:
                    return;
            }
        case 29:
            if(inCutscene) {
                return;
            }

            switch(player.state) {
            // In scene 29, state 18 is idle, 28 is the attack and 30 is walking. An attack starts
            // only when player.effect is null, so a new attack waits until the previous shot is
            // gone.
            case 18:
                switch(GameCanvas.keyCode) {
                case -5:
                case 53:
                    if(player.effect == null) {
                        player.setState(28);
                    }

                    return;
                case -4:
                case -3:
                case 52:
                case 54:
                    player.setState(30);
                    return;
                default:
                    return;
                }
            // After 5 ticks of the attack, a held direction is checked before any key event. Fire
            // with no shot out restarts the attack, and fire while a shot is still out breaks out
            // and stays in state 28. No event at all returns the player to idle.
            case 28:
                if(player.tick > 5) {
                    switch(Hud.moveKey) {
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            player.setState(30);
                            return;
                        default:
                            switch(GameCanvas.keyCode) {
                            case -5:
                            case 53:
                                if(player.effect == null) {
                                    player.setState(28);
                                    return;
                                }
                                break;
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                player.setState(30);
                                return;
                            default:
                                player.setState(18);
                                return;
                            }
                    }
                }
                return;
            // Walking moves 10 px per frame while a direction is held and 6 px on a single key
            // event. With neither, the player goes idle. posX is not bounded in this method.
            case 30:
                switch(Hud.moveKey) {
                case -4:
                case 54:
                    player.posX += 10;
                    return;
                case -3:
                case 52:
                    player.posX -= 10;
                    return;
                default:
                    switch(GameCanvas.keyCode) {
                    case -5:
                    case 53:
                        if(player.effect == null) {
                            player.setState(28);
                            return;
                        }
                        return;
                    case -4:
                    case 54:
                        player.posX += 6;
                        return;
                    case -3:
                    case 52:
                        player.posX -= 6;
                        return;
                    default:
                        player.setState(18);
                        return;
                    }
                }
            }
        default:
        }
    }

    /**
     * One frame of scene 29. It calls loadStage until GameScreen.transitioning is set, then waits
     * until GameScreen.progress reaches 60. During a cutscene only timer advances here; the script
     * itself runs in paintBoss.
     */
    protected final void update() {
        if(inCutscene) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }

        if(!GameScreen.transitioning) {
            loadStage();
        } else if(GameScreen.progress < 60) {
            return;
        } else {
            // During a cutscene, timer is the script clock that paintBoss reads. It keeps counting
            // here even though nothing else moves.
            if(inCutscene) {
                timer++;
            } else if(GameScreen.pauseMenuOpen) {
                return;
            } else if(bannerShown) {
                if(timer == 11) {
                    resetRound();
                }

                if(timer == 34) {
                    bannerShown = false;
                }

                timer++;
            } else if(Hud.flashActive) {
                return;
            } else if(!lostRound && !wonRound) {
                if(GameScreen.hardMode) {
                    // In hard mode the boss health is put back to 20 every frame, so a hit only
                    // lowers it to 19 and the boss is never beaten. Points come from survival time
                    // instead.
                    enemies[1].health = 20;
                    // lastSeconds holds the seconds from before the timer update. A point is
                    // therefore added only on the frame the count moves onto a multiple of 5:
                    // going from 9 to 10 scores once, and staying at 10 does not.
                    lastSeconds = Hud.elapsedSeconds;
                    Hud.updateTimer();
                    if(Hud.elapsedSeconds > 0 && Hud.elapsedSeconds % 5 == 0 && lastSeconds < Hud.elapsedSeconds) {
                        Hud.addScore();
                    }
                }

                // The shooter switches between idle state 17 and attack state 3. Its shot is aimed
                // on attack tick 6, and it goes back to idle after tick 9.
                if(enemies[0] != null) {
                    switch(enemies[0].state) {
                    case 3:
                        if(enemies[0].stateTimer > 9) {
                            enemies[0].setState(17);
                        }

                        if(enemies[0].stateTimer == 6 && enemies[0].effect != null) {
                            // aim the shot at the player
                            enemies[0].effect.angle = MathUtil.angleOf(player.posX - enemies[0].effect.posX, player.posY - enemies[0].effect.posY);
                        }

                        break;
                    case 17:
                        // The idle shooter waits 30 ticks and for its last shot to be gone. It
                        // then counts attackTimer past attackDelay: with 40, that is 41 more
                        // frames before the next attack.
                        if(enemies[0].stateTimer > 30 && enemies[0].effect == null) {
                            attackTimer++;
                            if(attackTimer > attackDelay) {
                                enemies[0].setState(3);
                                attackTimer = 0;
                            }
                        }
                        break;
                    default:
                        break;
                    }

                    // A shot costs 1 health on contact and is removed at once, so it hits only
                    // once. A shot that passes y 320 is removed too.
                    if(enemies[0].effect != null) {
                        enemies[0].effect.advance();
                        if(CollisionRect.intersects(enemies[0].effect.hitbox, player.body)) {
                            player.flashing = true;
                            player.health--;
                            enemies[0].effect = null;
                        }

                        if(enemies[0].effect != null && enemies[0].effect.posY > 320) {
                            enemies[0].effect = null;
                        }
                    }

                    enemies[0].updateFrame();
                    enemies[0].updateOffsets();
                    enemies[0].updateScreen();
                }

                if(enemies[1] != null) {
                    // whiteFlash is cleared every frame and set again only on a frame when a shot
                    // lands in state 23. The boss therefore flashes for one frame per hit.
                    enemies[1].whiteFlash = false;
                    bobOffset = 0;
                    enemies[1].tick();
                    enemies[1].updateScreen();
                    switch(enemies[1].state) {
                    case 20:
                    case 21:
                        if(enemies[1].stateTimer > 20) {
                            // Worked values: stateTimer 21 gives (15 / 2) % 2 = 1, so offset 0.
                            // Values 22 and 23 give 8 % 2 = 0, so offset 2, and 24 gives 0 again.
                            // The shake therefore toggles every two frames.
                            bobOffset = ((enemies[1].stateTimer - 6) / 2) % 2 == 0? 2 : 0;
                        }
                        break;
                    case 22:
                        if(enemies[1].frame == 226) {
                            bobOffset = 2;
                        }
                        break;
                    default:
                        break;
                    }
                }

                // Input and player animation run after the enemies have moved. bobOffset is added
                // after updatePosition so that the shake moves the player too.
                handleInput();
                player.selectImage();
                player.adjustForState();
                player.updatePosition();
                player.offsetY += bobOffset;
                player.tick++;
                if(player.effect != null) {
                    player.effect.advance();
                    // The player's shot is dropped as soon as its screenY falls below 100.
                    if(player.effect.screenY < 100) {
                        player.effect = null;
                    }
                }

                if(enemies[1] != null) {
                    switch(enemies[1].state) {
                    // Boss states 20, 21 and 22 each cost 2 health once their wind-up ticks pass:
                    // 20 hits at posX 120 or more, 21 at 120 or less, and 22 between 60 and 180.
                    // player.flashing gates all three, and in this class only resetRound clears
                    // it, so while it stays set these attacks do no further damage.
                    case 20:
                        if(!player.flashing && player.posX >= 120 && enemies[1].stateTimer > 21) {
                            player.flashing = true;
                            player.health -= 2;
                        }
                        break;
                    case 21:
                        if(!player.flashing && player.posX <= 120 && enemies[1].stateTimer > 21) {
                            player.flashing = true;
                            player.health -= 2;
                        }
                        break;
                    case 22:
                        if(!player.flashing && Hud.inRange(60, 180, player.posX) && enemies[1].stateTimer > 23) {
                            player.flashing = true;
                            player.health -= 2;
                        }
                        break;
                    case 23:
                        // State 23 is the only state in which the boss can be hurt. The shot must
                        // be at screenX 105 to 145 and 40 to 70 px above the boss posY; for posY
                        // 214 that is screenY 144 to 174. Clearing active stops one shot from
                        // hitting twice.
                        if(player.effect != null && Hud.inRange(105, 145, player.effect.screenX) && Hud.inRange(enemies[1].posY - 70, enemies[1].posY - 40, player.effect.screenY) && player.effect.active) {
                            enemies[1].whiteFlash = true;
                            enemies[1].health--;
                            player.effect.active = false;
                        }
                        break;
                    default:
                        break;
                    }

                    // resetRound sets health to 15, so 15 hits win. Both enemies are removed and
                    // the ending cutscene starts with timer 0.
                    if(enemies[1].health <= 0) {
                        enemies[0] = null;
                        enemies[1] = null;
                        setPhase(2);
                        timer = 0;
                    }
                }

                // The layer origins are reset every frame, so cloudLayer is offset only by the
                // current bobOffset.
                cloudLayer.originX = 0;
                cloudLayer.originY = bobOffset;
                groundLayer.originX = 0;
                groundLayer.originY = 0;
                timer++;
                // checkRoundEnd runs after all of the frame's damage has been applied.
                checkRoundEnd();
            } else {
                timer++;
            }
        }

    }

    /**
     * Called by the update methods when the banner timer reaches 11. In scene 25 it clears
     * lanceActive and lancesThrown, so the count toward the win starts over after every lost life.
     * In scene 29 it puts both sides back at their start and gives the boss 15 health.
     */
    private void resetRound() {
        switch(GameScreen.sceneId) {
        case 25:
            statPending = false;
            player.health = 10;
            GameScreen.elapsedMillis = 0L;
            lancesThrown = 0;

            for(int index = 0; index < lanceActive.length; ++index) {
                lanceActive[index] = false;
            }

            activeLances = 0;
            return;
        case 29:
            player.health = 10;
            player.setPosition(113, 220);
            player.setState(18);
            player.facingRight = true;
            enemies[0].setState(17);
            enemies[0].updateFrame();
            enemies[0].effect = null;
            enemies[1].health = 15;
            enemies[1].setState(1);
            enemies[1].updateFrame();
            player.effect = null;
            player.screenY = 0;
            player.flashing = false;
            break;
        default:
            break;
        }

    }

    /**
     * Draws scene 29 and runs its cutscene scripts, so script timing follows draw calls. In
     * cutscene phase 2 the ending plays. From timer 120 the visible area shrinks to a square
     * around (101, 205), 300, 260, 140, 48 and 24 px wide. It holds at 48 until 144, goes to 24,
     * and from 147 has zero size.
     */
    protected final void paintBoss() {
        // focusTarget sets the clip here, before any scene drawing, so the ground, enemies and
        // player show only inside the square. The clip stays until drawEffect or the message code
        // below resets it. From timer 147 the clip is empty, so only drawing done after a
        // full-screen setClip appears.
        if(inCutscene && phase == 2) {
            if(Hud.inRange(120, 121, timer)) {
                focusTarget(101, 205, 300);
            }

            if(Hud.inRange(122, 123, timer)) {
                focusTarget(101, 205, 260);
            }

            if(Hud.inRange(124, 125, timer)) {
                focusTarget(101, 205, 140);
            }

            if(Hud.inRange(126, 127, timer)) {
                focusTarget(101, 205, 48);
            }

            if(Hud.inRange(128, 129, timer)) {
                focusTarget(101, 205, 24);
            }

            if(Hud.inRange(130, 144, timer)) {
                focusTarget(101, 205, 48);
            }

            if(Hud.inRange(145, 146, timer)) {
                focusTarget(101, 205, 24);
            }

            if(timer > 146) {
                focusTarget(101, 205, 0);
            }
        }

        groundLayer.draw();

        if(inCutscene && phase == 1) {
            // The opening script does not advance while the pause menu is open with renderTarget
            // 1.
            if((!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1) && this.inCutscene && this.phase == 1) {
                cutscene: {
                    switch(this.subStep) {
                    // Step 1 walks the shooter in from -20 at 6 px a frame. It reaches 64, then 70
                    // after 15 moves, and the next frame snaps it to 85. Steps 1 and 2 end with a
                    // plain break, so the boss rise after this switch runs during both of them.
                    case 1:
                        if(this.enemies[0].posX < 65) {
                            this.enemies[0].posX += 6;
                            break;
                        }

                        this.enemies[0].posX = 85;
                        this.subStep++;
                        break;
                    case 2:
                        break;
                    // From step 3 on, each step waits for the open message to close before showing
                    // the next line. break cutscene skips the boss rise.
                    case 3:
                        if(Hud.messageClosed) {
                            Hud.showMessage("Bạn vẫn không có một cuộc chiến!", 10, 275);
                            this.subStep++;
                        }
                        break cutscene;
                    case 4:
                        if(Hud.messageClosed) {
                            Hud.showMessage("Ha ha ha! Để xem làm sao ngươi đánh bại ta!", 10, 275);
                            this.subStep++;
                        }
                        break cutscene;
                    case 5:
                        if(Hud.messageClosed) {
                            Hud.showMessage("Thuốc chế ngự bóng!", 10, 275);
                            this.subStep++;
                        }
                        break cutscene;
                    case 6:
                        if(Hud.messageClosed) {
                            this.subStep++;
                        }
                        break cutscene;
                    // Step 7 keeps the shooter in state 28 until its stateTimer passes 16. It then
                    // returns the shooter to idle, sets the boss to state 1 and shows the next
                    // line.
                    case 7:
                        if(this.enemies[0].state != 28) {
                            this.enemies[0].setState(28);
                        }

                        if(this.enemies[0].state == 28 && this.enemies[0].stateTimer > 16) {
                            this.enemies[0].setState(17);
                            this.enemies[1].setState(1);
                            Hud.showMessage("Chúng ta dùng đèn pin thu nhỏ đối phó hắn!", 10, 275);
                            this.subStep++;
                        }
                        break cutscene;
                    case 8:
                        if(Hud.messageClosed) {
                            this.subStep++;
                            this.player.setState(29);
                        }
                        break cutscene;
                    case 9:
                        // In step 9 the player's state 29 move starts the enemy panel animation
                        // at tick 10. After 40 ticks, control goes back to the player
                        // and timer restarts at 0 for the fight.
                        if(this.player.state == 29 && this.player.tick == 10) {
                            Hud.animating = true;
                            this.panelPowerLevel = 5;
                            this.panelSkin = 12;
                        }

                        if(this.player.state == 29 && this.player.tick > 40) {
                            this.player.setState(18);
                            Hud.animating = false;
                            this.inCutscene = false;
                            this.enemies[0].setPosition(85, 140);
                            this.timer = 0;
                        }
                        break cutscene;
                    default:
                        break cutscene;
                    }

                    // the boss rises into view
                    if(this.enemies[1].posY > 216) {
                        this.enemies[1].posY -= 6;
                    } else {
                        // From posY 340 the boss needs 21 moves to reach 214, and the next frame
                        // brings it here. The shooter has finished after 16 frames, so this branch
                        // is what moves the script from step 2 into step 3.
                        this.subStep++;
                        Hud.showMessage("Không nghĩ tới các ngươi hay là đi tới trong này.", 10, 275);
                    }
                }

                // Enemies are drawn from the last index down, so the shooter is painted over the
                // boss. They are animated here because update does not tick them during a
                // cutscene.
                for(int index = this.enemies.length - 1; index >= 0; index--) {
                    if(this.enemies[index] != null) {
                        this.enemies[index].updateFrame();
                        this.enemies[index].updateOffsets();
                        this.enemies[index].updateScreen();
                        this.enemies[index].drawSimple();
                    }
                }

                // The player is animated here during the opening, which is how player.tick reaches
                // the 10 and 40 that step 9 waits for.
                this.player.selectImage();
                this.player.updatePosition();
                this.player.tick++;
            }
        }

        // Outside cutscenes the enemies are drawn here, between the ground and cloud layers.
        // During the opening the script above draws them instead.
        for(int index = 0; index < enemies.length && !inCutscene; ++index) {
            if(enemies[index] != null) {
                enemies[index].drawSimple();
            }
        }

        cloudLayer.draw();
        // During boss state 22, cloudLayer frame 21 is drawn from stateTimer 24 on. From 23 to 31
        // a second frame, 21 + (stateTimer - 21) / 2, steps from 22 at 23 up to 26 at 31.
        if(enemies[1] != null && !inCutscene) {
            switch(enemies[1].state) {
            case 22:
                if(enemies[1].stateTimer > 23) {
                    cloudLayer.drawFlagged(21);
                }

                if(Hud.inRange(23, 31, enemies[1].stateTimer)) {
                    cloudLayer.drawFlagged(21 + (enemies[1].stateTimer - 21) / 2);
                }
                break;
            default:
                break;
            }

            enemies[1].draw(25);
        }

        if(!inCutscene && enemies[0] != null && enemies[0].effect != null) {
            enemies[0].effect.renderWithExtra();
        }

        if(!inCutscene && player.effect != null) {
            player.effect.render();
        }

        // In the ending the player is not drawn, because the ending draws its own sprites.
        if(!inCutscene || phase != 2) {
            player.draw();
        }

        if((!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1) && this.inCutscene && this.phase >= 2) {
            // ending scene
            if(this.timer > 150) {
                switch(this.subStep) {
                case 0:
                    Hud.showMessage("Tốt quá, cuối cùng cũng tìm được túi thần kỳ!", 10, 275);
                    this.subStep++;
                    break;
                case 1:
                    if(Hud.messageClosed) {
                        Hud.showMessage("Tốt quá, cảnh sát đã đuổi kịp bọn chúng.", 10, 275);
                        this.subStep++;
                    }
                    break;
                case 2:
                    if(Hud.messageClosed) {
                        Hud.showMessage("Sỉ lạp mĩ, cám ơn. Mọi người, chúng ta trở về đi!", 10, 275);
                        this.subStep++;
                    }
                    break;
                case 3:
                    if(Hud.messageClosed) {
                        GameScreen.switchScene(35);
                    }
                    break;
                default:
                    break;
                }
            }

            // spriteId follows timer: 234 before 16, then 181 up to 23, then 180 and 181
            // alternating each frame up to 51. After that Hud.stepCounter runs between 213 and
            // 218, and single ids follow after 87. From 108 on, the group sprite also changes from
            // 238 to 237.
            if(this.timer < 16) {
                this.spriteId = 234;
            }

            // These locals hold one frame's layout. The switches below choose them from timer, and
            // any value a case does not set stays 0.
            int groupSprite = 238;
            int bodyFrame = 0;
            int rightFrame = 0;
            int overlay = 0;
            int rightX = 0;
            int rightY = 0;
            int walkX = 0;
            int walkY = 0;
            int showBase = 1;
            if(Hud.inRange(16, 23, this.timer)) {
                this.spriteId = 181;
            }

            if(Hud.inRange(24, 51, this.timer)) {
                this.spriteId = (this.timer - 24) % 2 == 0? 180 : 181;
            }

            if(Hud.inRange(52, 87, this.timer)) {
                this.spriteId = Hud.stepCounter(213, 218, this.spriteId, 2, this.timer);
            }

            if(Hud.inRange(88, 89, this.timer)) {
                this.spriteId = 218;
            }

            if(Hud.inRange(90, 91, this.timer)) {
                this.spriteId = 221;
            }

            if(Hud.inRange(92, 103, this.timer)) {
                this.spriteId = 220;
            }

            if(Hud.inRange(104, 107, this.timer)) {
                this.spriteId = 221;
            }

            if(this.timer > 107) {
                this.spriteId = 219;
                groupSprite = 237;
            }

            if(this.timer > 8) {
                showBase = 0;
            }

            // Timer values come in pairs, so each pose holds for two frames. bodyFrame and overlay
            // choose the layers drawn over the base sprite up to timer 15.
            switch(this.timer) {
            case 2:
            case 3:
                bodyFrame = 21;
                break;
            case 4:
            case 5:
                bodyFrame = 21;
                overlay = 4;
                break;
            case 6:
            case 7:
                overlay = 5;
                break;
            case 8:
            case 9:
                bodyFrame = 22;
                break;
            case 10:
            case 11:
                bodyFrame = 23;
                break;
            case 12:
            case 13:
                bodyFrame = 23;
                overlay = 5;
                break;
            case 14:
            case 15:
                bodyFrame = 23;
                overlay = 4;
                break;
            case 16:
            case 17:
                walkX = 118;
                walkY = 149;
                break;
            case 18:
            case 19:
                walkX = 118;
                walkY = 149;
                overlay = 5;
                break;
            case 20:
            case 21:
                walkX = 118;
                walkY = 177;
                break;
            case 22:
            case 23:
                walkX = 118;
                walkY = 219;
                break;
            // Example: timer 30 gives walkX 118 - 48 = 70 and walkY 219, and timer 31 gives 62 and
            // 215. From 24 to 51 the walker thus moves 8 px left each frame with a 4 px hop on odd
            // frames. From 52 to 87 walkX is 240 - 3 * (timer - 52), running from 240 down to 135.
            default:
                if(this.timer <= 51) {
                    walkY = 219 - ((this.timer - 24) % 2 == 0? 0 : 4);
                    walkX = 118 - 8 * (this.timer - 24);
                }

                if(Hud.inRange(52, 87, this.timer)) {
                    walkY = 219;
                    walkX = 240 - 3 * (this.timer - 52);
                }

                if(Hud.inRange(88, 107, this.timer)) {
                    walkY = 219;
                    walkX = 114;
                }

                if(this.timer > 107) {
                    walkY = 219;
                    walkX = 126;
                }
                break;
            }

            int leftFrame;
            int leftX;
            int leftY;
            // The left and right positions place two sprites that take turns every two frames from
            // timer 2 to 25. Each explicit case matches a frame on which that sprite is actually
            // drawn below.
            switch(this.timer) {
            case 2:
            case 3:
                leftFrame = 21;
                leftX = 92;
                leftY = 120;
                break;
            case 6:
            case 7:
                leftFrame = 22;
                leftX = 95;
                leftY = 143;
                break;
            case 10:
            case 11:
                leftFrame = 23;
                leftX = 99;
                leftY = 158;
                break;
            case 14:
            case 15:
                leftFrame = 23;
                leftX = 101;
                leftY = 178;
                break;
            case 18:
            case 19:
                leftFrame = 23;
                leftX = 101;
                leftY = 195;
                break;
            case 22:
            case 23:
                leftFrame = 23;
                leftX = 101;
                leftY = 210;
                break;
            default:
                leftX = 101;
                leftY = 210;
                leftFrame = this.timer % 2 == 0? 21 : 22;
                break;
            }

            switch(this.timer) {
            case 4:
            case 5:
                rightFrame = 21;
                rightX = 92;
                rightY = 125;
                break;
            case 8:
            case 9:
                rightFrame = 22;
                rightX = 95;
                rightY = 148;
                break;
            case 12:
            case 13:
                rightFrame = 23;
                rightX = 99;
                rightY = 163;
                break;
            case 16:
            case 17:
                rightFrame = 23;
                rightX = 101;
                rightY = 183;
                break;
            case 20:
            case 21:
                rightFrame = 23;
                rightX = 101;
                rightY = 200;
                break;
            case 24:
            case 25:
                rightFrame = 23;
                rightX = 101;
                rightY = 215;
                break;
            default:
                break;
            }

            if(Hud.inRange(0, 15, this.timer)) {
                if(showBase != 0) {
                    if(overlay > 0) {
                        SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawByFlag(true, 120, 209, -1, overlay);
                    } else {
                        SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(true, 120, 209);
                    }
                }

                if(bodyFrame > 0) {
                    if(overlay > 0) {
                        SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawByFlag(true, 120, 209, bodyFrame, overlay);
                    } else {
                        SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawByFlagValue(true, 120, 209, bodyFrame);
                    }
                }
            }

            if(Hud.inRange(16, 51, this.timer)) {
                if(overlay > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawByFlag(true, walkX, walkY, -1, overlay);
                } else {
                    SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(true, walkX, walkY);
                }
            }

            // timer / 2 % 2 is 1 for timers 2, 3, 6, 7, 10, 11 and so on, which draw sprite 235 at
            // the left position. Timers 4, 5, 8, 9 and so on draw 236 at the right position.
            if(Hud.inRange(2, 25, this.timer)) {
                if(this.timer / 2 % 2 == 1) {
                    SlotTable.slots[SlotTable.acquireSlot(235)].drawByFlagValue(true, leftX, leftY, -1);
                    if(leftFrame > 0) {
                        SlotTable.slots[SlotTable.acquireSlot(235)].drawByFlagValue(true, leftX, leftY, leftFrame);
                    }
                } else {
                    SlotTable.slots[SlotTable.acquireSlot(236)].drawByFlagValue(true, rightX, rightY, -1);
                    if(rightFrame > 0) {
                        SlotTable.slots[SlotTable.acquireSlot(236)].drawByFlagValue(true, rightX, rightY, rightFrame);
                    }
                }
            }

            // After timer 25 the group sprite is drawn at (101, 221), with frames 21 and 22
            // swapping every two frames.
            if(this.timer > 25) {
                SlotTable.slots[SlotTable.acquireSlot(groupSprite)].drawByFlagValue(true, 101, 221, -1);
                SlotTable.slots[SlotTable.acquireSlot(groupSprite)].drawByFlagValue(true, 101, 221, this.timer / 2 % 2 == 1? 21 : 22);
            }

            // The second copy is mirrored about x 101 and shifted by 20. walkX 240 puts the first
            // copy at 220 and the second at 101 - 139 + 20 = -18.
            if(Hud.inRange(52, 87, this.timer)) {
                SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(true, walkX - 20, walkY);
                SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(false, 101 - (walkX - 101) + 20, walkY);
            }

            // From 88 on, the two copies stand at exact mirror positions about 101: 114 and 88
            // until timer 107, then 126 and 76.
            if(this.timer >= 88) {
                if(Hud.inRange(92, 103, this.timer)) {
                    // Anchor 33 is BOTTOM | HCENTER, so this image is centred on x 101 with its
                    // bottom at walkY + 5, which is 224.
                    GameCanvas.graphics.drawImage(Hud.enemySheet.getRaw(this.timer / 2 % 2 == 0? 194 : 195), 101, walkY + 5, 33);
                }

                SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(true, walkX, walkY);
                SlotTable.slots[SlotTable.acquireSlot(this.spriteId)].drawPlain(false, 101 - (walkX - 101), walkY);
            }
        }

        // While a message is open in the opening, subStep picks the speaker image. The text box
        // sits on a strip drawn with anchor 36, BOTTOM | LEFT, along the screen's bottom edge.
        if(!Hud.messageClosed && inCutscene) {
            switch(phase) {
            case 1:
                switch(subStep) {
                case 3:
                case 5:
                case 6:
                    GameCanvas.drawSprite(Hud.gutSheet.getRaw(17), 153, 262, 36, 0);
                    break;
                case 4:
                case 8:
                    SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                    break;
                default:
                    break;
                }

                GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                Hud.drawMessage(Hud.message, 1670146, 11, timer);
                break;
            default:
                break;
            }
        }

        Hud.drawScore();
        // The item panel is drawn every frame with the values the scripts last set. The HUD with
        // lives and health is hidden during cutscenes.
        Hud.drawItemPanel(GameCanvas.graphics, panelSkin, panelPowerLevel, 120);
        if(!inCutscene) {
            Hud.drawHud(GameCanvas.graphics, 1, lives, player.health);
        }

        // These overlays use the same timer windows as the clips at the top. Each call draws
        // inside the current square and then restores the full 240 by 320 clip.
        if(inCutscene && phase == 2) {
            if(Hud.inRange(120, 121, timer)) {
                drawEffect(Hud.uiSheet.getRaw(46), cursorX, cursorY);
            }

            if(Hud.inRange(122, 123, timer)) {
                drawEffect(Hud.uiSheet.getRaw(45), cursorX, cursorY);
            }

            if(Hud.inRange(124, 125, timer)) {
                drawEffect(Hud.uiSheet.getRaw(44), cursorX, cursorY);
            }

            if(Hud.inRange(126, 127, timer)) {
                drawEffect(Hud.uiSheet.getRaw(43), cursorX, cursorY);
            }

            if(Hud.inRange(128, 129, timer)) {
                drawEffect(Hud.uiSheet.getRaw(47), cursorX, cursorY);
            }

            if(Hud.inRange(130, 144, timer)) {
                drawEffect(Hud.uiSheet.getRaw(43), cursorX, cursorY);
            }

            if(Hud.inRange(145, 146, timer)) {
                drawEffect(Hud.uiSheet.getRaw(47), cursorX, cursorY);
            }
        }

        // This method draws the life banner and the lost banner but no win panel. The scene 29 win
        // leads to the phase 2 ending instead.
        if(bannerShown) {
            Hud.drawStageIntro(iconId, lives, timer, 100, 160);
        }

        if(lostRound) {
            Hud.drawRoundBanner(51, 144, timer);
        }

        // The ending resets the clip before drawing its messages, because from timer 147 the clip
        // is empty. subStep here picks the speaker for the line that step has shown.
        if(phase == 2 && !Hud.messageClosed) {
            GameCanvas.graphics.setClip(0, 0, 240, 320);
            switch(subStep) {
            case 1:
                SlotTable.slots[SlotTable.acquireSlot(66)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(66)].height / 2);
                break;
            case 2:
                SlotTable.slots[SlotTable.acquireSlot(80)].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(80)].height / 2);
                break;
            case 3:
                SlotTable.slots[SlotTable.acquireSlot(66)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(66)].height / 2);
                break;
            default:
                break;
            }

            GameCanvas.graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
            Hud.drawMessage(Hud.message, 1670146, 11, timer);
        }

        Hud.updateFade();
    }

    /**
     * Called once per play frame. A death costs one life; if lives are still 0 or more the banner
     * opens with timer 0, otherwise lostRound is set. Scene 25 starts with 2 lives, so the third
     * death loses, and scene 29 starts with 3. Hard mode starts with 0, so the first death loses.
     * Health is restored not here but by resetRound at banner timer 11.
     */
    private void checkRoundEnd() {
        if(player.health > 0) {
            return;
        }

        if(player.health <= 0) {
            --lives;
        }

        if(lives >= 0) {
            bannerShown = true;
            timer = 0;
            return;
        }

        lostRound = true;
        timer = 0;
    }

    /**
     * One frame of scene 25, checked in order: loading, the progress wait, then pause, Hud.ready
     * and fade. After those come the banner, the round result, and finally the cutscene script or
     * the lance fight. The earlier branches at most advance timer.
     */
    protected final void updateBattle() {
        if(inCutscene) {
            GameScreen.pauseAllowed = false;
        } else {
            GameScreen.pauseAllowed = true;
        }

        if(!GameScreen.transitioning) {
            loadStage();
        } else if(GameScreen.progress < 60) {
            return;
        } else {
            if(GameScreen.pauseMenuOpen) {
                return;
            } else if(Hud.ready) {
                return;
            } else if(Hud.fadeActive) {
                return;
            } else if(bannerShown) {
                if(timer == 11) {
                    resetRound();
                }

                if(timer == 34) {
                    bannerShown = false;
                }

                timer++;
            } else if(lostRound || wonRound) {
                timer++;
            } else {

                if(inCutscene) {
                    // The script pauses while the pause menu is open with renderTarget 1, but
                    // timer still advances below.
                    if(!GameScreen.pauseMenuOpen || GameScreen.renderTarget != 1) {
                        switch(this.phase) {
                        case 1:
                            switch(this.subStep) {
                            // Step 1 ticks the character in enemies[4] until it leaves state 2,
                            // then opens the first dialog line.
                            case 1:
                                this.enemies[4].tick();
                                this.enemies[4].updateScreen();
                                if(this.enemies[4].state != 2) {
                                    this.subStep++;
                                    Hud.showMessage("Damn, ngươi thậm chí đến đây!", 10, 275);
                                }
                                break;
                            case 2:
                                // Each frame with no message open raises dialogStep by one, up to
                                // 6, and the switch then opens the line for the new value. Values
                                // 2 to 5 have lines, so they play one after another as each is
                                // closed. When dialogStep is 6 and nothing is open, the step ends
                                // and dialogStep is set back to 5.
                                if(Hud.messageClosed && this.dialogStep < 6) {
                                    this.dialogStep++;
                                }

                                if(this.dialogStep == 6 && Hud.messageClosed) {
                                    this.subStep++;
                                    this.dialogStep--;
                                    break;
                                }

                                switch(this.dialogStep) {
                                case 2:
                                    Hud.showMessage("Chính ngươi đã lấy túi thần kỳ của ta?", 10, 275);
                                    break;
                                case 3:
                                    Hud.showMessage("Cảm ơn túi thần kỹ của ngươi, nhờ nó ta sẽ thống trị thết giới !", 10, 275);
                                    break;
                                case 4:
                                    Hud.showMessage("Bọn ta sẽ ko cho ngươi thực hiện kế hoạch xấu xa đó.", 10, 275);
                                    break;
                                case 5:
                                    Hud.showMessage("Ta thống trị ở đây, các ngươi khôngtrốn  thoát đâu, ta sẽ dùng\" Kính phòng đại\" Đem ta đích binh lính đích trường mâu vô hạn phóng đại, đầu hướng các ngươi, ha ha ha ha!", 10, 275);
                                    break;
                                default:
                                    break;
                                }
                                break;
                            case 3:
                                if(Hud.messageClosed && this.dialogStep == 6) {
                                    this.dialogStep++;
                                    switch(this.dialogStep) {
                                    case 7:
                                        Hud.showMessage("Xin lỗi, có vẻ như trong các giấy tờ của tôi ... 0 điểm", 10, 275);
                                        break;
                                    default:
                                        break;
                                    }
                                }

                                // Steps 3 and 4 wait for the line to close, then tick enemies[4]
                                // through state 16 or 18. At stateTimer 7 a line is shown, and
                                // leaving the state moves on to the next step with another line.
                                // Each line raises dialogStep, which paint uses to pick the
                                // speaker image.
                                if(Hud.messageClosed && this.enemies[4].state == 16) {
                                    this.enemies[4].tick();
                                    this.enemies[4].updateScreen();
                                    if(this.enemies[4].stateTimer == 7) {
                                        Hud.showMessage("Lớn hơn kính lúp \n!", 10, 275);
                                        this.dialogStep++;
                                    }
                                    if(this.enemies[4].state != 16) {
                                        this.subStep++;
                                        Hud.showMessage("Tôi sẽ đào lại  ...", 10, 275);
                                        this.dialogStep++;
                                    }
                                }
                                break;
                            case 4:
                                if(Hud.messageClosed && this.dialogStep == 9) {
                                    this.dialogStep++;
                                    switch(this.dialogStep) {
                                    case 10:
                                        Hud.showMessage("Đó là những người cố ý đốt ẩn chiêng quá!", 10, 275);
                                        break;
                                    default:
                                        break;
                                    }
                                }

                                if(Hud.messageClosed && this.enemies[4].state == 18) {
                                    this.enemies[4].tick();
                                    this.enemies[4].updateScreen();
                                    if(this.enemies[4].stateTimer == 7) {
                                        Hud.showMessage("Lớn hơn kính lúp \n!", 10, 275);
                                        this.dialogStep++;
                                    }
                                    if(this.enemies[4].state != 18) {
                                        Hud.showMessage("Tôi đào tôi, tôi đào đào \n!", 10, 275);
                                        this.dialogStep++;
                                        this.subStep++;
                                    }
                                }
                                break;
                            case 5:
                                // In step 5, stateTimer 7 of state 19 sets Hud.animating with
                                // panel values 13 and 5. The block below is skipped until
                                // dialogStep is 12, Hud.animFrame has passed 20 and this branch
                                // clears Hud.animating.
                                if(Hud.messageClosed && this.dialogStep == 12 && Hud.animFrame > 20) {
                                    this.dialogStep++;
                                    Hud.animating = false;
                                    switch(this.dialogStep) {
                                    case 13:
                                        Hud.showMessage("Haha, điều này là đúng, tấn công!", 10, 275);
                                        break;
                                    default:
                                        break;
                                    }
                                }

                                if(!Hud.animating && Hud.messageClosed) {
                                    if(this.enemies[4].state == 19) {
                                        this.enemies[4].tick();
                                        this.enemies[4].updateScreen();
                                        if(this.enemies[4].stateTimer == 7) {
                                            Hud.animating = true;
                                            this.panelSkin = 13;
                                            this.panelPowerLevel = 5;
                                            Hud.showMessage("Lớn hơn kính lúp \n!", 10, 275);
                                            this.dialogStep++;
                                        }
                                        // Leaving state 19 turns on the lane marks and sends the
                                        // character left at 6 px a frame. The step ends once its
                                        // screenX is below -20.
                                        if(this.enemies[4].state != 19) {
                                            this.showLaneMarks = true;
                                            this.enemies[4].setState(2);
                                            this.enemies[4].direction = 1;
                                            this.enemies[4].posX -= 6;
                                            this.enemies[4].updateScreen();
                                        }
                                    }
                                    if(this.enemies[4].state == 2) {
                                        this.enemies[4].updateFrame();
                                        this.enemies[4].updateOffsets();
                                        this.enemies[4].updateScreen();
                                        this.enemies[4].posX -= 6;
                                        if(this.enemies[4].screenX < -20) {
                                            this.subStep++;
                                            Hud.showMessage("Dùng \"đèn pin thu nhỏ\" để biến chúng nhỏ lại !", 10, 275);
                                            this.dialogStep++;
                                        }
                                    }
                                }
                                break;
                            case 6:
                                if(Hud.messageClosed) {
                                    // Step 6 runs the player's state 29 move. The player is
                                    // animated here because the fight code below is skipped in a
                                    // cutscene. Tick 10 sets the panel values and Hud.animating,
                                    // and after tick 40 the last line opens.
                                    if(this.player.state != 29) {
                                        this.player.setState(29);
                                    }

                                    this.player.selectImage();
                                    this.player.updatePosition();
                                    if(this.player.state == 29 && this.player.tick == 10) {
                                        Hud.animating = true;
                                        this.panelPowerLevel = 4;
                                        this.panelSkin = 9;
                                    }

                                    if(this.player.state == 29 && this.player.tick > 40) {
                                        Hud.animating = false;
                                        Hud.showMessage("Mọi người đồng tâm hiệp lực cùng nhau đánh bại hắn!", 10, 275);
                                        this.dialogStep++;
                                        this.subStep++;
                                    }

                                    this.player.tick++;
                                }
                                break;
                            case 7:
                                // Step 7 ends the cutscene and starts the timer. inCutscene is
                                // then false, so gameplay below runs in this same frame.
                                if(Hud.messageClosed) {
                                    GameScreen.timerRunning = true;
                                    this.inCutscene = false;
                                    this.player.setState(18);
                                    this.player.selectImage();
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        case 2:
                            switch(this.subStep) {
                            // Phase 2 repeats phase 1's first step: tick enemies[4] until it
                            // leaves state 2, then show the line.
                            case 1:
                                this.enemies[4].tick();
                                this.enemies[4].updateScreen();
                                if(this.enemies[4].state != 2) {
                                    this.subStep++;
                                    Hud.showMessage("Damn, ngươi thậm chí đến đây!", 10, 275);
                                }
                                break;
                            default:
                                break;
                            }
                            break;
                        default:
                            break;
                        }
                    }
                    timer++;
                    if(inCutscene) {
                        return;
                    }
                }

                // Hard mode scores once each time the seconds count reaches a new multiple of 5,
                // the same way as in update.
                if(GameScreen.hardMode) {
                    lastSeconds = Hud.elapsedSeconds;
                    Hud.updateTimer();
                    if(Hud.elapsedSeconds > 0 && Hud.elapsedSeconds % 5 == 0 && lastSeconds < Hud.elapsedSeconds) {
                        Hud.addScore();
                    }
                }

                bobPhase = timer % 2 == 0? 1 : 0;
                handleInput();
                // Clamping right after input keeps lane between 1 and 4. For example, pressing -4
                // in lane 4 gives 5, which is clamped back to 4, so posX stays 180.
                lane = Hud.clamp(1, 4, lane);
                player.posX = lane * 40 + 20;
                player.selectImage();
                player.adjustForState();
                player.updatePosition();
                player.tick++;

                // Only the four throwers are processed here, because enemies[4] belongs to the
                // cutscene.
                for(int index = 0; index < enemies.length - 1; ++index) {
                    if(enemies[index] != null) {
                        // at most two lances in flight; throw on random chance
                        for(int track = 0; track < 4; ++track) {
                            // A follow-up throw, made when another lane's lance is past y 170,
                            // adds to lancesThrown, the count that wins the round. A throw made
                            // while no lance is active only raises activeLances. Only the
                            // thrower's state is set here; its lance appears just below at
                            // stateTimer 4, at y 75 in its own lane.
                            if(activeLances <= 1) {
                                if(lanceActive[track] && lanceY[track] > 170 && track != index && Hud.rollOneIn(3)) {
                                    enemies[index].setState(3);
                                    ++lancesThrown;
                                    ++activeLances;
                                }

                                if(activeLances == 0 && Hud.rollOneIn(4)) {
                                    enemies[index].setState(3);
                                    ++activeLances;
                                }
                            }
                        }

                        enemies[index].tick();
                        enemies[index].updateScreen();
                        if(enemies[index].state == 3 && enemies[index].stateTimer == 4) {
                            lanceActive[index] = true;
                            lanceY[index] = 75;
                        }

                        // This loop sits inside the thrower loop, so it runs once per non-null
                        // thrower, four times a frame. An unbroken lance therefore falls 4 to 8 px
                        // per frame, and each window test below is repeated.
                        for(int track = 0; track < 4; ++track) {
                            if(this.lanceActive[track]) {
                                if(!this.lanceBroken[track]) {
                                    this.lanceY[track] += Hud.rollOneIn(2)? 1 : 2;
                                }

                                System.currentTimeMillis();
                                // Only the lance in the player's lane can be blocked or can hit
                                // the player. A block needs state 27 past its first tick with the
                                // lance at y 190 to 230. A hit costs 2 health at 231 to 275.
                                if(this.lane == track + 1) {
                                    // blocked in time
                                    if(this.player.state == 27 && this.player.tick > 1 && !this.lanceBroken[track] && Hud.inRange(190, 230, this.lanceY[track])) {
                                        // Resetting timer to 0 starts the break animation, which
                                        // paint plays and ends at timer 6.
                                        this.lanceBroken[track] = true;
                                        this.timer = 0;
                                    }

                                    // lance hits the player
                                    if(!this.lanceBroken[track] && Hud.inRange(231, 275, this.lanceY[track]) && !this.blinking[4]) {
                                        // This applies only while the player isn't already
                                        // blinking; otherwise the lance passes on to the lane
                                        // base. Setting blinking[4] starts the player's blink
                                        // and keeps the next lance from hitting.
                                        this.lanceBroken[track] = false;
                                        this.lanceActive[track] = false;
                                        this.blinking[4] = true;
                                        this.blinkTimer = 0;
                                        --this.activeLances;
                                        this.player.health -= 2;
                                    }
                                }

                                // lance reaches the base of this lane
                                if(this.lanceActive[track] && !this.blinking[track] && this.lanceY[track] > 275) {
                                    // A lance past y 275 has reached its lane base: it costs 2
                                    // health and starts that base's blink. While the base blinks,
                                    // another lance in the same lane costs nothing here and is
                                    // dropped past y 340.
                                    this.lanceActive[track] = false;
                                    this.blinking[track] = true;
                                    this.blinkTimer = 0;
                                    --this.activeLances;
                                    this.player.health -= 2;
                                }

                                // Past y 340 a lance is dropped and freed from activeLances,
                                // whatever happened to it before.
                                if(this.lanceY[track] > 340) {
                                    this.lanceActive[track] = false;
                                    --this.activeLances;
                                }
                            }
                        }
                    }
                }

                // Only the first blinking entry is handled per frame, and blinkTimer is shared by
                // all five. After a hit resets it to 0, the entry blinks for 6 frames and clears
                // on the 7th. Further blinking entries clear on the following frames, since the
                // counter is already past 5.
                for(int index = 0; index < blinking.length; ++index) {
                    if(blinking[index]) {
                        if(blinkTimer > 5) {
                            blinking[index] = false;
                        }

                        blinkTimer++;
                        break;
                    }
                }
                checkRoundEnd();

                // In normal mode the round is won once lancesThrown passes maxLances. savedCount
                // is set to sceneId - 20 + 1, which is 6 for scene 25. The check only ever raises
                // it and only while it is below 10.
                if(!GameScreen.hardMode) {
                    System.out.println("lancecount:" + lancesThrown);
                    if(lancesThrown > maxLances) {
                        wonRound = true;
                        if(GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                            GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                            GameScreen.saveCounts();
                        }

                        timer = 0;
                    }
                }

                timer++;
            }
        }
    }

    /**
     * Limits drawing to a size by size square centred on (101, 205) and stores that point for
     * drawEffect. Example: size 48 clips to (77, 181, 48, 48). Size 0 gives an empty clip, so
     * nothing draws until the clip is reset.
     */
    private void focusTarget(int centerX, int centerY, int size) {
        GameCanvas.setOriginY(0);
        cursorX = 101;
        cursorY = 205;
        GameCanvas.graphics.setClip(101 - size / 2, 205 - size / 2, size, size);
    }

    /**
     * The first draw uses anchor 40, BOTTOM | RIGHT, so the image's bottom-right corner sits on
     * (x, y). Three more copies follow through GameCanvas.drawSprite, and the method ends by
     * restoring the full 240 by 320 clip that focusTarget narrowed.
     */
    private static void drawEffect(Image image, int x, int y) {
        GameCanvas.graphics.drawImage(image, x, y, 40);
        GameCanvas.drawSprite(image, x, y, 36, 2);
        GameCanvas.drawSprite(image, x, y, 20, 3);
        GameCanvas.drawSprite(image, x, y, 24, 6);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    /**
     * Draws one marker per lane at x 48, 88, 128 and 168, which is 12 px left of each thrower, at
     * y 110 or 111 as bobPhase alternates.
     */
    private void drawLaneMarkers() {
        for(int index = 0; index < 4; ++index) {
            Image image = Hud.enemySheet.getRaw(88);
            GameCanvas.drawSprite(image, 40 * (index + 1) + 20 - 10 - 2, 110 + bobPhase, 1);
        }

    }

    /**
     * Draws one image per lane at x 50, 90, 130 and 170, which is 10 px left of each thrower, at y
     * 130 plus bobPhase.
     */
    private void drawLaneShadows() {
        for(int index = 0; index < 4; ++index) {
            Image image = Hud.miscSheet.getRaw(30);
            GameCanvas.drawSprite(image, 40 * (index + 1) + 20 - 10, 130 + bobPhase, 0);
        }

    }

    /**
     * Draws scene 25 in layers: background, throwers with shadows, lances in three clipped passes,
     * the player and lane bases with their blinking, then cutscene text, HUD, banners and the
     * pause button. It also finishes broken lances, so their removal depends on paint being
     * called.
     */
    protected final void paint(Graphics graphics) {
        // Nothing is drawn while Hud.ready is set, and updateBattle also stops in that case.
        if(Hud.ready) {
            return;
        }

        graphics.drawImage(Hud.miscSheet.getRaw(52), 0, 0, 20);

        for(int index = 0; index < enemies.length - 1; ++index) {
            if(enemies[index] != null) {
                // Thrower frames 174 and 175 lower that thrower's shadow by 5 and 10 px.
                switch(enemies[index].frame) {
                case 174:
                    drawYOffset = 5;
                    break;
                case 175:
                    drawYOffset = 10;
                    break;
                default:
                    drawYOffset = 0;
                    break;
                }

                graphics.drawImage(Hud.miscSheet.getRaw(31), enemies[index].screenX - 15, enemies[index].screenY - 5 + drawYOffset, 20);
                enemies[index].drawSimple();
            }
        }

        if(enemies[4] != null) {
            enemies[4].drawSimple();
        }

        // Lanes and lances are hidden during the cutscene, where the lane marks appear further
        // down only once showLaneMarks is set.
        if(!inCutscene) {
            drawLaneShadows();

            for(int track = 0; track < 4; ++track) {
                // upper part of the lance, drawn behind the wall
                GameCanvas.graphics.setClip(0, 0, 240, 131);
                if(this.lanceActive[track]) {
                    SlotTable.slots[SlotTable.acquireSlot(46)].drawByFlagValue(true, this.lanceX[track], this.lanceY[track], 21);
                }

                GameCanvas.graphics.setClip(0, 0, 240, 320);
                // While a lane's lanceY is between 118 and 139, an extra image is drawn over the
                // wall edge at x 40, 80, 120 or 160.
                if(Hud.inRange(118, 139, this.lanceY[track])) {
                    Image image = Hud.enemySheet.getRaw(89);
                    GameCanvas.drawSprite(image, 40 * (track + 1) + 20 - 18 - 2, 105 + this.bobPhase, 0);
                }

                // Below the wall the lower part of the lance is drawn. A broken lance shows frame
                // 22 at timer 1, frame 21 at timers 3 and 5, and nothing on the other frames. It
                // is removed at timer 6, which also frees its place in activeLances.
                GameCanvas.graphics.setClip(0, 131, 240, 320);
                if(this.lanceActive[track]) {
                    if(this.lanceBroken[track]) {
                        switch(this.timer) {
                        case 1:
                            SlotTable.slots[SlotTable.acquireSlot(46)].drawByFlagValue(true, this.lanceX[track], this.lanceY[track], 22);
                            break;
                        case 3:
                        case 5:
                            SlotTable.slots[SlotTable.acquireSlot(46)].drawByFlagValue(true, this.lanceX[track], this.lanceY[track], 21);
                            break;
                        case 6:
                            this.lanceBroken[track] = false;
                            this.lanceActive[track] = false;
                            --this.activeLances;
                            break;
                        default:
                            break;
                        }
                    } else {
                        SlotTable.slots[SlotTable.acquireSlot(46)].drawByFlagValue(true, this.lanceX[track], this.lanceY[track], 22);
                    }
                }

                GameCanvas.graphics.setClip(0, 0, 240, 320);
            }

            drawLaneMarkers();
        }

        // The player is hidden on even blinkTimer values while blinking[4] is set, and is
        // always drawn during cutscenes.
        if(!blinking[4] || blinking[4] && blinkTimer % 2 == 1 || inCutscene) {
            player.draw();
        }

        // Each lane base is hidden on even blinkTimer values while its entry blinks. The bases sit
        // at x 60, 100, 140 and 180, under their lanes.
        if(!this.blinking[0] || this.blinking[0] && this.blinkTimer % 2 == 1) {
            SlotTable.slots[SlotTable.acquireSlot(82)].drawPlain(true, 60, 320);
        }

        if(!this.blinking[1] || this.blinking[1] && this.blinkTimer % 2 == 1) {
            SlotTable.slots[SlotTable.acquireSlot(162)].drawPlain(true, 100, 320);
        }

        if(!this.blinking[2] || this.blinking[2] && this.blinkTimer % 2 == 1) {
            SlotTable.slots[SlotTable.acquireSlot(183)].drawPlain(true, 140, 320);
        }

        if(!this.blinking[3] || this.blinking[3] && this.blinkTimer % 2 == 1) {
            SlotTable.slots[SlotTable.acquireSlot(205)].drawPlain(true, 180, 320);
        }

        if(inCutscene) {
            switch(this.phase) {
            case 1:
                if(this.showLaneMarks) {
                    this.drawLaneShadows();
                    this.drawLaneMarkers();
                }

                switch(this.subStep) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7:
                    if(!Hud.messageClosed) {
                        // While a message is open, dialogStep picks the speaker image drawn beside
                        // it.
                        switch(this.dialogStep) {
                        case 1:
                            GameCanvas.drawSprite(Hud.gutSheet.getRaw(15), 153, 262, 36, 0);
                            break;
                        case 2:
                        case 4:
                        case 14:
                        case 15:
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            break;
                        case 3:
                        case 5:
                            GameCanvas.drawSprite(Hud.gutSheet.getRaw(17), 153, 262, 36, 0);
                            break;
                        case 6:
                        case 8:
                        case 9:
                        case 13:
                            GameCanvas.drawSprite(Hud.gutSheet.getRaw(15), 153, 262, 36, 0);
                            break;
                        case 7:
                            SlotTable.slots[SlotTable.acquireSlot(97)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(97)].height / 2);
                            break;
                        case 10:
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            break;
                        case 11:
                        case 12:
                            GameCanvas.drawSprite(Hud.gutSheet.getRaw(17), 153, 262, 36, 0);
                            break;
                        default:
                            break;
                        }

                        graphics.drawImage(Hud.gutSheet.getRaw(34), 0, 320, 36);
                        Hud.drawMessage(Hud.message, 1670146, 11, this.timer);
                    }

                    // The item panel is drawn for subSteps 1 to 7 with the values the script has
                    // set, at 200 rather than the 120 that paintBoss uses.
                    Hud.drawItemPanel(graphics, this.panelSkin, this.panelPowerLevel, 200);
                    break;
                default:
                    break;
                }
                break;
            default:
                break;
            }
        }

        Hud.drawScore();
        Hud.drawHud(graphics, 1, lives, player.health);
        if(bannerShown) {
            Hud.drawStageIntro(iconId, lives, timer, 100, 160);
        }

        // wonRound shows the result panel and lostRound the round banner. Both are animated by
        // timer, which updateBattle keeps advancing.
        if(wonRound) {
            Hud.drawResultPanel(53, 144, timer);
        }

        if(lostRound) {
            Hud.drawRoundBanner(51, 144, timer);
        }

        Hud.drawPauseButton();
        Hud.updateFade();
    }

    /**
     * Starts a cutscene, and always sets inCutscene so that the update methods skip gameplay.
     * In scene 25, phase 1 starts a fade with dialogStep 1. In scene 29, phase 1 puts the shooter
     * off screen to the left and the boss below the 320 px screen for the script to move them in.
     * Phase 2 starts the ending at subStep 0.
     */
    private void setPhase(int value) {
        phase = value;
        inCutscene = true;
        switch(GameScreen.sceneId) {
        case 25:
            switch(phase) {
            case 1:
                subStep = 1;
                Hud.startFade(false);
                dialogStep = 1;
                break;
            default:
                break;
            }
            return;
        case 29:
            switch(phase) {
            case 1:
                subStep = 1;
                enemies[0].posX = -20;
                enemies[1].posY = 340;
                enemies[1].setState(29);
                return;
            case 2:
                subStep = 0;
                Hud.playTrack("2.6");
                // sceneId - 20 + 1 is 10 for scene 29, so the ending raises savedCount to 10
                // unless it is already 10 or more.
                if(GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                    GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                    GameScreen.saveCounts();
                }
                return;
            default:
                return;
            }
        default:
            break;
        }
    }
}
