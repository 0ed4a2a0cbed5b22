package game;

import lib.engine.canvas.GameCanvas;
import lib.engine.gfx.ImageFilters;
import javax.microedition.lcdui.Graphics;

public final class BambooFlightScreen {
    private int baseY;
    private Enemy enemy;
    private int[] layout;
    private Actor firstActor;
    private Actor secondActor;
    private boolean finished = false;
    private boolean waiting = false;
    private boolean locked = false;
    private boolean visible = false;
    private int lives = 4;
    private int score = 0;
    private boolean toggled;
    private int combo = 0;
    private int maxLives = 4;
    private int counter = 0;
    private int groundLevel = 250;
    private int floorLevel = 250;
    private int speed = 3;
    private int offsetX = 0;
    private int offsetY = 0;
    private Actor thirdActor;
    private boolean hasHint;
    private boolean gameOver;
    private boolean dying;
    private Player player;
    private int startX;
    private static Camera camera;
    private int frame;
    private Enemy[] enemies;
    private boolean active;
    private int phase;
    private int cursor;
    private int subStep;
    private int[] bulletX;
    private int[] delayTimes;
    private int[] enemyY2;
    private boolean advance;
    private String message;
    private int bonusScore;

    /**
     * Runs one logic tick. The tutorial's own steps advance in renderFrame, so while it is active
     * this method only keeps the camera in step and counts frames.
     */
    protected final void updateLogic() {
        // Music stays off for the whole tutorial and comes back on once it ends.
        if (active) {
            GameScreen.musicEnabled = false;
        } else {
            GameScreen.musicEnabled = true;
        }

        // Nothing below runs until the transition has progressed to 60. Before a transition
        // starts, every tick calls loadStage.
        if (!GameScreen.transitioning) {
            loadStage();
        } else if (GameScreen.progress >= 60) {
            // A custom screen on top freezes the stage, including the frame counter.
            if (GameScreen.customScreenActive) {
                return;
            }
            // The tutorial timers in renderFrame (the frame > 20 wait and the frame >= 9 flash
            // wait) rely on frame rising here every tick.
            if (active) {
                camera.originX = World.viewport.x;
                camera.originY = World.viewport.y - World.shakeOffset;
                if (!GameScreen.customScreenActive) {
                    frame++;
                }
            } else {
                if (!gameOver && !hasHint) {
                    // Death sequence: the stage restarts at frame 11 and control returns at frame
                    // 34. Each tick returns early, so the player and enemies stay frozen
                    // meanwhile.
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
                    // The hint chain is checked from the highest step down, so bonusScore advances
                    // at most one step per tick even when several conditions hold together. The
                    // chain is started at 1 when the tutorial ends.
                    if ((GameCanvas.sceneId == 103 || GameCanvas.sceneId == 53 || GameCanvas.sceneId == -5 || GameCanvas.sceneId == 121) && bonusScore == 4) {
                        bonusScore++;
                    }
                    if (player.posX >= 273 && bonusScore == 3) {
                        bonusScore++;
                    }
                    if ((GameCanvas.sceneId == 51 || GameCanvas.sceneId == 121) && bonusScore == 2) {
                        bonusScore++;
                    }
                    switch (GameCanvas.sceneId) {
                        case 51:
                        case 54:
                        case -4:
                        case -3:
                            if (bonusScore == 1) {
                                bonusScore++;
                            }
                            break;
                    }
                    // Reaching 20 px short of the camera end clears the stage. Play stops and
                    // frame restarts from 0 to drive the result panel.
                    if (player.posX >= World.cameraEnd - 20) {
                        hasHint = true;
                        // Progress is only raised, never lowered, and is not written once it
                        // reaches 10. Example: sceneId 22 stores 3 if the saved count is below 3.
                        if (GameScreen.savedCount < 10 && GameScreen.savedCount < GameScreen.sceneId - 20 + 1) {
                            GameScreen.savedCount = GameScreen.sceneId - 20 + 1;
                            GameScreen.saveCounts();
                        }
                        frame = 0;
                        return;
                    }
                    // Enemy collisions are resolved before the player moves. The camera is centred
                    // only after movement and hits, so the view follows this tick's final
                    // position.
                    this.collideEnemies();
                    player.move();
                    player.updatePosition();
                    resolveHits();
                    centerCamera();
                    camera.originX = World.viewport.x;
                    camera.originY = World.viewport.y - World.shakeOffset;
                    // Runs again after the camera origin has been updated for this tick.
                    player.updatePosition();
                    // Entries may be null, so each slot is checked before use.
                    for (int idx = 0; idx < enemies.length; idx += 1) {
                        if (enemies[idx] != null) {
                            enemies[idx].tick();
                            enemies[idx].updateScreen();
                        }
                    }
                    // Dropping below y 360 counts as a fall.
                    if (player.posY > 360) {
                        handleFall();
                    }
                    frame++;
                    return;
                }
                // Keeps counting during game over and after clearing, since the banner and result
                // panel animate from frame.
                frame++;
            }
        }
    }

    /**
     * Draws the ground band and the doubled backdrop, then the world, enemies, player and
     * tutorial, then hint arrows, the HUD and end-of-round overlays.
     */
    protected final void renderFrame() {
        GameCanvas.canvasGraphics.setColor(34999);
        GameCanvas.canvasGraphics.fillRect(0, 250, 240, 90);
        // A negative shake lifts the backdrop by two thirds of the shake, giving a parallax
        // effect. Example: shakeOffset -9 gives (-18)/3 = -6, so y is 29. A positive shake leaves
        // it at 23.
        GameCanvas.canvasGraphics.drawImage(World.textSheet.getImage(0), 0,
                23 - (World.shakeOffset < 0 ? (World.shakeOffset << 1) / 3 : 0),
                Graphics.TOP | Graphics.LEFT);
        // A second copy sits right of the first to cover the screen width.
        GameCanvas.canvasGraphics.drawImage(World.textSheet.getImage(0),
                World.textSheet.getImage(0).getWidth(),
                23 - (World.shakeOffset < 0 ? (World.shakeOffset << 1) / 3 : 0),
                Graphics.TOP | Graphics.LEFT);
        camera.draw();
        camera.drawFlagged(21);
        // Outside the tutorial, enemies are only drawn here because updateLogic has already ticked
        // them. Inside it, the loop below both updates and draws them.
        if (!active) {
            for (int idx = 0; idx < enemies.length; idx += 1) {
                if (enemies[idx] != null) {
                    enemies[idx].drawSimple();
                }
            }
        }
        player.draw();
        // Tutorial overlay; leaving it early skips the player update at its end
        tutorial:
        if (active && (!GameScreen.customScreenActive || GameScreen.renderTarget != 1)) {
            for (int idx = 0; idx < enemies.length; idx += 1) {
                if (enemies[idx] != null) {
                    enemies[idx].updateFrame();
                    enemies[idx].updateOffsets();
                    enemies[idx].updateScreen();
                    enemies[idx].drawSimple();
                }
            }
            // Phase 2 and above only gets a two-step control hint. Advancing it ends the tutorial
            // at once.
            if (phase >= 2) {
                switch (subStep) {
                    case 0:
                        showText("Nh\u1ea5n ph\u00edm m\u0169i t\u00ean \u0111\u1ec3 di chuy\u1ec3n, ph\u00edm OK \u0111\u1ec3 d\u00f9ng \u0111\u1ea1o c\u1ee5.", 10, 275);
                        subStep += 1;
                        break;
                    case 1:
                        GameCanvas.canvasGraphics.drawImage(
                                World.miscSheet.getImage(-5), player.screenX, player.screenY,
                                Graphics.HCENTER | Graphics.BOTTOM);
                        if (advance) {
                            subStep += 1;
                            active = false;
                        }
                        GameCanvas.canvasGraphics.drawImage(World.gutSheet.getImage(34), 0, 320,
                                Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                }
            } else {
                SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 80 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true, 60 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 40 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + World.viewport.x, 256);

                switch (subStep) {
                    case 0:
                        showText("\u0110\u00e2y l\u00e0 Babylon th\u1eddi c\u1ed5 \u0111\u1ea1i.", 10, 275);
                        subStep += 1;
                        break;
                    case 1:
                        if (advance) {
                            showText("M\u1ed9t khu r\u1eebng th\u1eadt l\u1edbn.", 10, 275);
                            subStep += 1;
                            break tutorial;
                        } else {
                            // Slot sprites are centred vertically on y 262. Example: height 60
                            // puts the top at 232.
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            GameCanvas.canvasGraphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawText(message, 1670146, 11);
                        }
                        break;
                    case 2:
                        if (advance) {
                            // Two enemies spawn at x 240 and 260, just off the right edge of the
                            // 240-wide screen. frame is reset so that step 3 can time their entry.
                            enemies = new Enemy[2];
                            enemies[0] = new Enemy(4, 240, 217, 0);
                            enemies[0].facingRight = false;
                            enemies[1] = new Enemy(4, 260, 217, 0);
                            enemies[1].facingRight = false;
                            frame = 0;
                            subStep += 1;
                            break tutorial;
                        } else {
                            // subStep is always 2 in this case, so the portrait is drawn unflipped
                            // at x 40. The same holds for subStep 4 and 6 below.
                            SlotTable.slots[SlotTable.acquireSlot(206)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(206)].height / 2);
                            GameCanvas.canvasGraphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawText(message, 1670146, 11);
                        }
                        break;
                    case 3:
                        for (int idx = 0; idx < enemies.length; idx += 1) {
                            if (enemies[idx].state != 6) {
                                enemies[idx].setState(6);
                            }
                            // Enemies step 3 px left only on alternate pairs of state ticks, and
                            // drop to y 255 once they reach x 220. After 20 frames they switch to
                            // state 1 and the next line of text is shown.
                            enemies[idx].posX -= enemies[idx].stateTimer / 2 % 2 == 1 ? 3 : 0;
                            if (enemies[idx].posX <= 220) {
                                enemies[idx].posY = 255;
                            }
                        }
                        if (frame > 20) {
                            enemies[0].setState(1);
                            enemies[1].setState(1);
                            showText("Nhi\u1ec1u con kh\u1ec9 \u0111ang ch\u1ea1y t\u1edbi t\u1ea5n c\u00f4ng ch\u00fang ta k\u00eca!", 10, 275);
                            subStep += 1;
                        }
                        break;
                    case 4:
                        if (advance) {
                            player.setState(7);
                            player.powerLevel = 3;
                            player.skin = 3;
                            subStep += 1;
                            break tutorial;
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(163)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(163)].height / 2);
                            GameCanvas.canvasGraphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawText(message, 1670146, 11);
                        }
                        break;
                    case 5:
                        // This step waits on player.tick, which only rises at the end of this
                        // block. Frames that leave the block early do not count.
                        if (player.tick > 50) {
                            showText("Khi c\u1ea5n thi\u1ebft, h\u00e3y d\u00f9ng s\u00fang kh\u00ed \u0111\u1ec3 b\u1ea3o v\u1ec7 b\u1ea3n th\u00e2n.", 10, 275);
                            player.setState(1);
                            subStep += 1;
                        }
                        break;
                    case 6:
                        if (advance) {
                            // The flash and the frame reset happen once. Later ticks skip both
                            // while the flash is still running and wait for frame to reach 9.
                            if (!World.flashActive) {
                                World.startFlash();
                                frame = 0;
                            }
                            if (frame >= 9) {
                                // The tutorial ends here, and the stage enemies replace the two
                                // tutorial ones. delayTimes and enemyY2 must match the new enemy
                                // count.
                                active = false;
                                GameScreen.musicLoaded = true;
                                enemies[0] = null;
                                enemies[1] = null;
                                player.setPosition(24, 255);
                                bonusScore = 1;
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
                                delayTimes = new int[enemies.length];
                                enemyY2 = new int[enemies.length];
                            }
                        } else {
                            SlotTable.slots[SlotTable.acquireSlot(74)].drawPlain(subStep % 2 != 0, subStep % 2 == 0 ? 40 : 200, 262 - SlotTable.slots[SlotTable.acquireSlot(74)].height / 2);
                            GameCanvas.canvasGraphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                            drawText(message, 1670146, 11);
                        }
                        break;
                }
                player.updateOffsets();
                player.updateFrame();
                player.updatePosition();
                player.tick++;
            }
        }
        World.drawEffect();
        if (bonusScore == 1) {
            // Hint arrows swap between images 48 and 49 every 2 frames. Each bonusScore value
            // marks one hint in the chain counted in updateLogic. Value 3 has no arrow.
            World.drawFrame(World.uiSheet.getImage(frame / 2 % 2 == 0 ? 48 : 49), 64 + World.viewport.x, 215 - World.shakeOffset, 43, 43, 3, 3);
            World.drawFrame(World.uiSheet.getImage(frame / 2 % 2 == 0 ? 48 : 49), 64 + World.viewport.x + 38, 215 - World.shakeOffset, 43, 43, 4, 3);
            World.drawFrame(World.miscSheet.getImage(42), 64 + World.viewport.x, 215 - World.shakeOffset, 11, 15, 8, 3);
        }
        if (bonusScore == 2) {
            World.drawFrame(World.uiSheet.getImage(frame / 2 % 2 == 0 ? 48 : 49), 201 + World.viewport.x, 192 - World.shakeOffset, 43, 43, 3, 3);
            World.drawFrame(World.uiSheet.getImage(frame / 2 % 2 == 0 ? 48 : 49), 201 + World.viewport.x + 38, 162 - World.shakeOffset, 43, 43, 2, 3);
            World.drawFrame(World.miscSheet.getImage(42), 201 + World.viewport.x, 192 - World.shakeOffset, 11, 15, 5, 3);
        }

        if (bonusScore == 4) {
            World.drawFrame(World.uiSheet.getImage(frame / 2 % 2 == 0 ? 48 : 49), 363 + World.viewport.x, 191 - World.shakeOffset, 43, 43, 3, 3);
            World.drawFrame(World.miscSheet.getImage(42), 363 + World.viewport.x, 191 - World.shakeOffset, 11, 15, 7, 3);
        }
        World.drawHud(GameCanvas.canvasGraphics, startX, baseY, player.health);
        if (hasHint) {
            World.drawResultPanel(53, 144, frame);
        }
        if (gameOver) {
            World.drawRoundBanner(51, 144, frame);
        }
        if (dying) {
            World.drawStageIntro(startX, baseY, frame, 100, 160);
        }
        World.updateFlash();
    }

    /**
     * Draws the dialogue prompt for the current phase and subStep, and only while the tutorial is
     * active.
     */
    private void paintPrompt(Graphics graphics) {
        if (!active) {
            return;
        }
        switch (phase) {
            case 1:
                SlotTable.slots[SlotTable.acquireSlot(173)].drawPlain(true, 80 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(106)].drawPlain(true, 60 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(192)].drawPlain(true, 40 + World.viewport.x, 256);
                SlotTable.slots[SlotTable.acquireSlot(210)].drawPlain(true, 50 + World.viewport.x, 256);
                switch (subStep) {
                    case 2:
                    case 4:
                        // cursor indexes bulletX, so prompts past its end are not drawn.
                        if (cursor >= bulletX.length) {
                            break;
                        }
                        // Only cursor 1 and 3 put the portrait flipped on the right at x 200.
                        // Every other cursor uses the left side at x 40.
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[cursor])].drawPlain(cursor % 2 != 0 && cursor <= 4, cursor % 2 != 0 && cursor <= 4 ? 200 : 40, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[cursor])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        switch (cursor) {
                            case 0:
                            case 1:
                            case 2:
                            case 3:
                            case 4:
                                drawText(message, 1670146, 11);
                                break;
                        }
                        break;
                    case 6:
                        GameCanvas.canvasGraphics.setColor(0X0);
                        GameCanvas.canvasGraphics.fillRect(0, 120, 240, 80);
                        GameCanvas.canvasGraphics.setColor(0XFFFFFF);
                        graphics.drawString("Gi\u1EEF ph\u00EDm 5 \u0111\u1EC3 d\u00F9ng \u00E1o t\u00E0ng h\u00ECnh", 120, 160, Graphics.BOTTOM | Graphics.HCENTER);
                        graphics.drawString("N\u00E9 \u0111\u00F2n c\u1EE7a \u0111\u1ECBch", 120, 178, Graphics.BOTTOM | Graphics.HCENTER);
                        break;
                }
                break;
            case 2:
                switch (subStep) {
                    case 2:
                        if (cursor >= bulletX.length) {
                            break;
                        }
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[cursor])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[cursor])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        // The button icon blinks by showing either the left or right 18x14 frame
                        // of the strip, swapping every 2 frames.
                        if (frame / 2 % 2 == 0) {
                            ImageFilters.drawRegion(World.miscSheet.getImage(29), 215, 295, 0, 0, 18, 14, Graphics.LEFT | Graphics.TOP);
                        } else {
                            ImageFilters.drawRegion(World.miscSheet.getImage(29), 215, 295, 18, 0, 18, 14, Graphics.LEFT | Graphics.TOP);
                        }
                        break;
                }
                break;
            case 3:
                switch (subStep) {
                    case 1:
                        // Phases 3 to 5 read bulletX[0] without a length check, so bulletX must be
                        // non-empty there.
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                    case 2:
                    case 4:
                    case 6:
                        // On even steps the left-side picture comes from the gut sheet with
                        // transform 2 instead of a slot portrait.
                        GameCanvas.drawImageWithTransform(World.gutSheet.getImage(14), 0, 262, Graphics.LEFT | Graphics.BOTTOM, 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                    case 3:
                    case 5:
                    case 7:
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].drawPlain(true, 200, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                }
                break;
            case 4:
                switch (subStep) {
                    case 1:
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                    // This step draws no prompt.
                    case 2:
                        break;
                    case 3:
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                }
                break;
            case 5:
                switch (subStep) {
                    case 1:
                        SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].drawPlain(false, 40, 262 - SlotTable.slots[SlotTable.acquireSlot(bulletX[0])].height / 2);
                        graphics.drawImage(World.gutSheet.getImage(34), 0, 320, Graphics.LEFT | Graphics.BOTTOM);
                        drawText(message, 1670146, 11);
                        break;
                }
                break;
        }
    }
}
