package game;

import engine.lib.gfx.Drawing;
import engine.lib.system.GameCanvas;
import engine.lib.system.MotionUtil;

/**
 * Story cutscenes played during the flight stages (levels 21 and 28).
 */
public final class BambooFlightScreen {
    private boolean initialized = false;
    private boolean loaded = false;
    private boolean calm;
    private int cloudX = 0;
    private int cloudSpeed = 4;
    private int verticalSpeed = 4;
    private int scrollLimit = 250;
    private int tornadoX = 70;
    private boolean stageCleared;
    private Player player;
    private int playerType;
    private static Background background;
    private int effectTimer;
    private int blinkTimer;
    private Enemy[] enemies;
    private boolean cutsceneActive;
    /**
     * Incremented once per unpaused call. Steps reset it to 0 to time their own windows.
     */
    private int stepTimer;
    private int sceneIndex;
    /**
     * Counts closed dialog lines and is not reset between steps, so its case values continue from
     * the previous step.
     */
    private int dialogIndex;
    private int lastStep;
    private int step;
    private int[] speakerPos;
    private boolean messageDone;
    private boolean scrolling;
    private int textX;
    private int textY;
    private int scrollStartY;
    private int boxX;
    private int boxY;
    /**
     * A null or empty value means no message is pending; only then does showMessage accept a new
     * one.
     */
    private String message;
    private boolean effectActive;

    /**
     * Only one message is held at a time. While one is pending, repeated calls are ignored, which
     * lets the dialog steps call this every frame with the current line. drawMessage sets message
     * to null on close, so the next call installs the next line. Text position and scroll state
     * are reset so each new message starts at the top of the box.
     */
    private void showMessage(String text, int x, int y) {
        // a message is still being shown
        if (this.message != "" && this.message != null) {
            return;
        }
        this.message = text;
        messageDone = false;
        scrolling = false;
        textX = 10;
        textY = 275;
        boxX = 10;
        boxY = 275;
    }

    /**
     * Draws the pending message clipped to a 240x36 box, which holds two 18-pixel lines. Keys -5
     * and 53 either scroll one line or, once the last line fits, close the message. After closing
     * it draws nothing until showMessage is called again.
     */
    private void drawMessage(String text, int color, int y) {
        if (messageDone) {
            return;
        }
        Game.prepareText();
        // 11 characters per line, 18 pixels per line
        int textBottom = (text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1)) * 18 + textY;
        GameCanvas.graphics.setClip(boxX, boxY, 240, 36);
        Game.drawText(text, 11, text.length() / 11 + (text.length() % 11 == 0 ? 0 : 1), 0, textX, textY, color);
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
                messageDone = true;
                message = null;
                break;
            default:
                break;
        }
        if (scrolling) {
            // A scroll moves 6 pixels per frame and stops after 18, so one line takes three
            // frames. In the example above, one scroll brings the bottom to 311, and the next
            // press closes.
            textY -= 6;
            if (scrollStartY - textY >= 18) {
                scrolling = false;
            }
        }
        // Restores the full 240x320 clip so the arrow and everything drawn afterwards are not cut
        // to the text box.
        GameCanvas.graphics.setClip(0, 0, 240, 320);
        // blinking "next" arrow
        if (blinkTimer / 2 % 2 == 0) {
            Drawing.drawRegion(Game.images.get(29), 215, 295, 0, 0, 18, 14, 20);
            return;
        }
        Drawing.drawRegion(Game.images.get(29), 215, 295, 18, 0, 18, 14, 20);
    }

    /**
     * Advances the current cutscene by one frame. level and sceneIndex pick the scene, step is the
     * stage within it, and a scene ends once step passes lastStep. Nothing runs while paused,
     * including the timer increments at the end.
     */
    private void updateCutscene() {
        if (GameState.paused) {
            return;
        }
        switch (GameState.level) {
            case 21:
                switch (sceneIndex) {
                    case 1:
                        if (player != null) {
                            player.draw();
                        }
                        switch (step) {
                            case 1:
                                // Pans left and then right over windows of equal span at the same
                                // 20 pixels per frame, so the camera finishes where it started.
                                if (Game.inRange(10, 40, stepTimer)) {
                                    Game.camera.x -= 20;
                                }
                                if (Game.inRange(51, 81, stepTimer)) {
                                    Game.camera.x += 20;
                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                        enemies[index].draw();
                                    }
                                }
                                if (stepTimer > 81) {
                                    GameState.flightEnabled = true;
                                    step++;
                                    // This line is also dialog 0 of step 2. Because showMessage
                                    // ignores calls while a message is pending, showing it again
                                    // there has no effect.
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
                                // messageDone stays true from the close until the next
                                // showMessage. So dialogIndex advances once per closed line, and
                                // the new line's showMessage clears the flag in the same frame.
                                if (messageDone) {
                                    dialogIndex++;
                                }
                                switch (dialogIndex) {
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
                                // After the third line closes, no message is shown at dialogIndex
                                // 3 and the scene moves on.
                                if (dialogIndex == 3) {
                                    step++;
                                }
                                break;
                            case 3:
                                // The enemy is created only while slot 0 is empty. The step moves
                                // on once its bullet is spent.
                                if (enemies[0] == null) {
                                    enemies[0] = new Enemy(1, 326, 100, 1);
                                    enemies[0].triggered = false;
                                    enemies[0].setPatrol(10, 330);
                                }
                                if (enemies[0] != null) {
                                    enemies[0].aimAt(player.y);
                                    // The enemy fires only from state 2, when either player edge
                                    // (x + 40 or x - width) lies between its left and right.
                                    if ((Game.inRange(enemies[0].left, enemies[0].right, player.x + 40) || Game.inRange(enemies[0].left, enemies[0].right, player.x - player.width))
                                            && enemies[0].state == 2) {
                                        enemies[0].setState(3);
                                    }
                                    if (enemies[0].bullet != null) {
                                        // The previous position is saved before the bullet is
                                        // moved.
                                        enemies[0].bullet.prevX = enemies[0].bullet.x;
                                        enemies[0].bullet.prevY = enemies[0].bullet.y;
                                        enemies[0].bullet.x += enemies[0].bullet.facingRight ? MotionUtil.stepX(20, 20) : -MotionUtil.stepX(20, 20);
                                        enemies[0].bullet.y += MotionUtil.stepY(20, 20);
                                        enemies[0].bullet.update();
                                        if (enemies[0].bullet.isDone()) {
                                            Game.spawnExplosion(true, enemies[0].bullet.x, enemies[0].bullet.y + 10);
                                            enemies[0].bullet = null;
                                            step++;
                                            // This warning counts as dialog 3. When it closes,
                                            // step 4 raises dialogIndex to 4 and shows the next
                                            // line, and the close of that line ends the step.
                                            showMessage("C\u1ea9n th\u1eadn! L\u00e0 s\u00fang b\u00e1ch ph\u00e1t b\u00e1ch tr\u00fang!",
                                                    10, 275);
                                        }
                                    }
                                }
                                for (int index = 0; index < 3; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                        enemies[index].draw();
                                    }
                                }
                                break;
                            case 4:
                                if (messageDone) {
                                    dialogIndex++;
                                }
                                switch (dialogIndex) {
                                    case 4:
                                        showMessage("Bay l\u00ean tr\u00ean s\u1ebd r\u1ea5t nguy hi\u1ec3m, ta s\u1ebd t\u00e0ng h\u00ecnh r\u1ed3i theo d\u00f5i b\u1ecdn ch\u00fang \u0111\u1ec3 t\u00ecm c\u00e1ch b\u1eaft ch\u00fang.",
                                                10, 275);
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogIndex > 4) {
                                    step++;
                                }
                                break;
                            case 5:
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index] = null;
                                    }
                                }
                                if (player.state != 7) {
                                    player.actionType = 4;
                                    player.actionId = 1;
                                    player.setState(7);
                                }
                                // The player holds the action for just over 40 ticks of stateTimer
                                // before returning to state 1.
                                if (player.state == 7 && player.stateTimer > 40) {
                                    player.setState(1);
                                    blinkTimer = 0;
                                    step++;
                                }
                                player.stateTimer++;
                                break;
                            case 6:
                                if (GameCanvas.keyCode != 53 && GameCanvas.keyCode != -5) {
                                    break;
                                }
                                step++;
                                break;
                            default:
                                break;
                        }
                        if (player != null) {
                            player.update();
                            player.draw();
                        }
                        if (step > lastStep) {
                            cutsceneActive = false;
                            GameState.cutsceneDone = true;
                            setMode(1);
                        }
                        break;
                    case 2:
                        if (enemies[0] != null) {
                            enemies[0].updateIdle();
                            enemies[0].draw();
                        }
                        switch (step) {
                            case 1:
                                if (player.x < 380) {
                                    if (player.state != 2) {
                                        player.setState(2);
                                    }
                                    player.x += 6;
                                    // Clamped to 380 so the player stops exactly there even though
                                    // it moves 6 pixels per frame.
                                    if (player.x >= 380) {
                                        player.x = 380;
                                        player.setState(1);
                                        showMessage("Gi\u1edd l\u00e0 th\u1eddi \u0111i\u1ec3m th\u00edch h\u1ee3p \u0111\u1ec3 b\u1eaft ch\u00fang!",
                                                10, 275);
                                        step++;
                                    }
                                }
                                break;
                            case 2:
                                if (messageDone) {
                                    step++;
                                }
                                break;
                            case 3:
                                if (player.state != 7) {
                                    player.actionType = 4;
                                    player.actionId = 2;
                                    player.setState(7);
                                    player.gadget = 3;
                                }
                                if (player.state == 7 && player.stateTimer > 40) {
                                    player.setState(21);
                                    step++;
                                }
                                break;
                            default:
                                break;
                        }
                        if (step > lastStep) {
                            cutsceneActive = false;
                            GameState.cutsceneDone = true;
                        }
                        player.update();
                        player.stateTimer++;
                        player.draw();
                        renderEffects();
                        break;
                    case 3:
                        // Setup runs once, and triggered marks it done. It locks the player,
                        // starts at step 1 and shows the first line, so messageDone is already
                        // false when checked below and step stays 1 this frame.
                        if (!enemies[0].triggered) {
                            enemies[0].triggered = true;
                            player.controllable = false;
                            step = 1;
                            showMessage("H\u1eeb, nhanh l\u00ean, c\u00f2n m\u1ea5y c\u00e1i b\u1ea3o b\u1ed1i!", 10, 275);
                            player.gadget = 0;
                        }
                        // Holds the player idle every frame during the dialog.
                        player.setState(1);
                        // Each closed line advances step by one, and the switch below shows the
                        // line for the new step. Steps 2 through 7 hold one line each.
                        if (messageDone) {
                            step++;
                        }
                        switch (step) {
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
                        switch (step) {
                            // Only step 1 sets 191, and steps 2, 4 and 6 set 74. Steps 3, 5 and 7
                            // keep the value last set.
                            case 1:
                                speakerPos[0] = 191;
                                break;
                            case 2:
                            case 4:
                            case 6:
                                speakerPos[0] = 74;
                                break;
                            default:
                                break;
                        }
                        if (step > lastStep) {
                            cutsceneActive = false;
                            enemies[0] = null;
                            GameState.cutsceneDone = true;
                        }
                        player.update();
                        break;
                    case 4:
                        switch (step) {
                            case 1:
                                player.setState(1);
                                speakerPos[0] = 191;
                                if (messageDone) {
                                    step++;
                                    // Reset so that step 2's pan windows count from the close of
                                    // the message.
                                    stepTimer = 0;
                                }
                                break;
                            case 2:
                                // The spans 0–30 and 41–71 match in length and speed, so the
                                // camera returns to its start.
                                if (Game.inRange(0, 30, stepTimer)) {
                                    Game.camera.x -= 20;
                                }
                                if (Game.inRange(41, 71, stepTimer)) {
                                    Game.camera.x += 20;
                                }
                                if (stepTimer > 71) {
                                    step++;
                                    speakerPos[0] = 74;
                                    showMessage("Ph\u00eda tr\u01b0\u1edbc c\u00f3 nhi\u1ec1u k\u1ebb \u0111\u1ecbch, d\u00f9ng s\u00fang kh\u00ed \u0111\u1ec3 \u01111nh ch\u00fang.",
                                            10, 275);
                                }
                                // Enemies are updated but not drawn during this pan.
                                for (int index = 0; index < enemies.length; index++) {
                                    if (enemies[index] != null) {
                                        enemies[index].update();
                                    }
                                }
                                break;
                            case 3:
                                if (messageDone) {
                                    step++;
                                    stepTimer = 0;
                                }
                                break;
                            case 4:
                                if (player.state != 7) {
                                    player.actionType = 3;
                                    player.actionId = 3;
                                    player.setState(7);
                                }
                                if (player.state == 7 && player.stateTimer > 40) {
                                    player.setState(1);
                                    step++;
                                    player.gadget = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        if (step > lastStep) {
                            cutsceneActive = false;
                            GameState.cutsceneDone = true;
                        }
                        player.update();
                        player.draw();
                        player.stateTimer++;
                        break;
                    case 5:
                        switch (step) {
                            case 1:
                                speakerPos[0] = 74;
                                if (messageDone) {
                                    step++;
                                    effectActive = true;
                                    effectTimer = 0;
                                }
                                break;
                            case 2:
                                // effectTimer starts at 0 and is checked before the increment, so
                                // step 3 is reached on the tenth frame of step 2.
                                if (effectTimer > 8) {
                                    step++;
                                }
                                effectTimer++;
                                break;
                            default:
                                break;
                        }
                        if (step > lastStep) {
                            cutsceneActive = false;
                            effectActive = false;
                            effectTimer = 0;
                            GameState.cutsceneDone = true;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (sceneIndex) {
                    case 1:
                        switch (step) {
                            case 1:
                                if (messageDone) {
                                    dialogIndex++;
                                }
                                switch (dialogIndex) {
                                    case 1:
                                        showMessage("Sao t\u1ef1 nhi\u00ean c\u00f3 gi\u00f3 v\u1eady ta?", 10, 275);
                                        break;
                                    case 2:
                                        showMessage("Coi ch\u1eebng ph\u00ed sau !", 10, 275);
                                        break;
                                    case 3:
                                        calm = false;
                                        break;
                                    default:
                                        break;
                                }
                                if (dialogIndex == 3) {
                                    stepTimer = 0;
                                    step++;
                                }
                                break;
                            case 2:
                                // These two windows differ in length (10–30 and 31–45), so the
                                // camera does not end where it started. During the second window,
                                // the tornado moves right 10 while the camera moves left 10.
                                if (Game.inRange(10, 30, stepTimer)) {
                                    Game.camera.x += 10;
                                }
                                if (Game.inRange(31, 45, stepTimer)) {
                                    tornadoX += 10;
                                    Game.camera.x -= 10;
                                }
                                if (stepTimer > 45) {
                                    step++;
                                    showMessage("Oh\n\n Shit!! C\u00f3 l\u1ed1c xo\u00e1y \u0111ang \u0111\u1ebfn \u0111\u00e2y!\n\n",
                                            10, 275);
                                }
                                break;
                            case 3:
                                if (messageDone) {
                                    dialogIndex++;
                                }
                                switch (dialogIndex) {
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
                                // When the last line closes, the player is replaced by a type 1
                                // player at 380, 233, locked in action 5/6.
                                if (dialogIndex > 6) {
                                    player = new Player(1, 380, 233);
                                    player.controllable = false;
                                    player.setState(7);
                                    player.actionType = 5;
                                    player.actionId = 6;
                                    stepTimer = 0;
                                    step++;
                                }
                                break;
                            case 4:
                                // This check runs before the player is set back to state 1 below,
                                // so the step advances on the frame after the action ends.
                                if (player.state != 7) {
                                    step++;
                                    showMessage("H\u00e3y \u0111\u1ec3 t\u1edb.", 10, 275);
                                }
                                if (player.stateTimer > 40) {
                                    player.setState(1);
                                }
                                player.update();
                                player.move();
                                player.draw();
                                player.stateTimer++;
                                break;
                            case 5:
                                if (messageDone) {
                                    step++;
                                }
                                if (step > 5) {
                                    // Once the last line closes, a player of the saved type is
                                    // restored and the tornado is moved to 260.
                                    player = new Player(playerType, 388, 232);
                                    cutsceneActive = false;
                                    GameState.cutsceneDone = true;
                                    tornadoX = 260;
                                    blinkTimer = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        switch (step) {
                            case 1:
                                player.anchorX = 200;
                                // The tornado's screen position, tornadoX + camera.x, is 130 - 10
                                // * stepTimer. At stepTimer 17 that is -40, which does not yet
                                // pass; at 18 it is -50.
                                tornadoX = 130 - stepTimer * 10 - Game.camera.x;
                                if (tornadoX + Game.camera.x < -40) {
                                    step++;
                                    showMessage("R\u1ed1t cu\u00f4c tho\u00e1t \u0111\u01b0\u1ee3c c\u01a1n l\u1ed1c xo\u00e1y, d\u00f9ng chong ch\u00f3ng tre bay \u0111i th\u00f4i.",
                                            10, 275);
                                    // Resets the fade so step 2 fades out from 0 after the message
                                    // closes.
                                    Game.fadeAlpha = 0;
                                }
                                break;
                            case 2:
                                if (messageDone) {
                                    // Fades out one call per frame after the message closes. Once
                                    // fadeAlpha reaches 250, the flying player is set up at 170,
                                    // 190.
                                    if (Game.fadeAlpha >= 250) {
                                        step++;
                                        stepTimer = 0;
                                        player = new Player(1, 170, 190);
                                        player.setState(4);
                                        player.anchorX = 170;
                                        player.anchorY = 190;
                                        player.update();
                                        player.move();
                                        // Returning here skips the stepTimer increment at the end,
                                        // so step 3 starts with stepTimer still 0 and its
                                        // stepTimer == 0 check fires to fade back in. It also
                                        // skips the background offset update for this one frame.
                                        return;
                                    }
                                    Game.fade(true);
                                }
                                break;
                            case 3:
                                if (stepTimer == 0) {
                                    Game.fade(false);
                                }
                                if (stepTimer == 30) {
                                    GameState.cutsceneDone = true;
                                    stageCleared = true;
                                    // unlock the next level and save progress
                                    if (GameState.unlockedLevel < 10 && GameState.unlockedLevel < GameState.level - 20 + 1) {
                                        GameState.unlockedLevel = GameState.level - 20 + 1;
                                        GameState.save();
                                    }
                                    Game.fade(true);
                                    blinkTimer = 0;
                                }
                                // The next action starts once stepTimer has passed 30 and no
                                // message is pending.
                                if (stepTimer > 30 && messageDone && player.state != 7) {
                                    player.actionType = 5;
                                    player.actionId = 7;
                                    player.setState(7);
                                }
                                // stateTimer counts up while in state 7, so this line is shown
                                // once, at tick 30 of the action.
                                if (player.stateTimer == 30 && player.state == 7) {
                                    showMessage("M\u1ecdi ng\u01b0\u1eddi ng\u1ed3i l\u00ean c\u00e2n \u0111\u1ea5u v\u00e2n.",
                                            10, 275);
                                }
                                if (player.stateTimer > 30 && player.state == 7 && messageDone) {
                                    // Fades out each frame until 255, then moves to the cloud
                                    // ride.
                                    if (Game.fadeAlpha >= 255) {
                                        blinkTimer = 0;
                                        step++;
                                        stepTimer = 0;
                                    } else {
                                        Game.fade(true);
                                    }
                                }
                                if (player != null) {
                                    player.update();
                                    player.move();
                                    player.stateTimer++;
                                }
                                break;
                            case 4:
                                // stepTimer is 1 here, not 0. Step 3 sets it to 0, and the
                                // increment at the end of the same call raises it to 1 before step
                                // 4 first runs.
                                if (stepTimer == 1) {
                                    Game.fade(false);
                                    cloudX = 170;
                                    break;
                                }
                                // cloudX starts at 170 and gains 4 per frame with the default
                                // cloudSpeed. It first exceeds 370 after 51 frames (170 + 4 * 51 =
                                // 374).
                                cloudX += cloudSpeed;
                                if (cloudX > 370) {
                                    GameState.cutsceneDone = true;
                                    stageCleared = true;
                                    // unlock the next level and save progress
                                    if (GameState.unlockedLevel < 10 && GameState.unlockedLevel < GameState.level - 20 + 1) {
                                        GameState.unlockedLevel = GameState.level - 20 + 1;
                                        GameState.save();
                                    }
                                    Game.fade(true);
                                    blinkTimer = 0;
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // Keeps the level 28 background aligned with the camera after this frame's pans.
                background.offsetX = Game.camera.x;
                break;
            default:
                break;
        }
        stepTimer++;
        blinkTimer++;
    }
}
