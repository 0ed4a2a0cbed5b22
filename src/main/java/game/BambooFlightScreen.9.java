package game;

import engine.core.ImageFilters;
import engine.core.view.GameCanvas;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BambooFlightScreen {
    /**
     * Stage ids switched on in drawScene. Some conditions there compare stage against the raw
     * numbers 1 to 4, so renumbering must change those too.
     */
    private static final int STAGE_BAMBOO_FLIGHT = 1;
    private static final int STAGE_LONG_BREATH = 2;
    private static final int STAGE_BEENAGE_NEO = 3;
    private static final int STAGE_BEENAGE_NEO_PREP = 4;
    private static final int STAGE_BAMBOO = 5;
    private static final int STAGE_SWAMP_LEFT = 6;
    private static final int STAGE_SWAMP_RIGHT = 7;
    private int baseY;
    private Enemy boss;
    private int[] colorTable;
    private Item item;
    private boolean exitActive = false;
    private boolean cameraLocked = false;
    private boolean storyStepDone = false;
    private boolean handled = false;
    private int speed = 4;
    private int flightPhase = 0;
    private boolean paused;
    private int phase3 = 0;
    private int phase4 = 0;
    private int scrollLimit = 250;
    private int cloud1X2 = 250;
    private int cloud1Y = 30;
    private int phase2 = 1;
    private int jumpPower = 3;
    private boolean hasHint;
    private boolean gameOver;
    private Player player;
    private int cameraOffset;
    private static Scroll camera;
    private static Scroll cameraCopy;
    private int animTick;
    private int actionTimer;
    private int frame;
    private Enemy[] enemies;
    private int stage;
    private boolean bossReady;
    private boolean active;
    private int tipId;
    private boolean bonusActive;
    private int bonusTimer;
    private int comboCounter;
    private int chainCount;

    // Scrolls the camera towards the side the player is facing, faster while the player runs.
    private void scrollCameraX() {
        // -view.x is the world x of the left screen edge, so -worldLeft means the camera is at the
        // left limit. While it is there and the player is in the left half, the camera stays put.
        if (GameUtil.view.x == -GameUtil.worldLeft && player.screenX <= 119) { // 0x77
            return;
        }
        // Same for the right limit, where view.x equals 240 - worldRight.
        if (GameUtil.view.x == (240 - GameUtil.worldRight) && player.screenX >= 119) { // 0x77
            return;
        }
        if (player.facingRight) {
            // Facing right keeps the player at screen column 80, leaving more room ahead. Facing
            // left uses 160.
            if (player.screenX > 80) { // 0x50
                // States 2, 3 and 14 pan 12 px per call; all others pan 6.
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        GameUtil.view.x -= 12; // 0xc
                        break;
                    default:
                        GameUtil.view.x -= 6; // 0x6
                        break;
                }
                player.update();
                // screenX is read again after player.update(). If the pan carried the player past
                // column 80, the view is pulled back by the gap so the pan never overshoots.
                if (player.screenX <= 80) { // 0x50
                    GameUtil.view.x += -player.screenX + 80; // 0x50
                }
            } else {
                GameUtil.view.x += -player.screenX + 80; // 0x50
            }
        } else {
            if (player.screenX < 160) { // 0xa0
                switch (player.state) {
                    case 2:
                    case 3:
                    case 14:
                        GameUtil.view.x += 12; // 0xc
                        break;
                    default:
                        GameUtil.view.x += 6; // 0x6
                        break;
                }
                player.update();
                if (player.screenX >= 160) { // 0xa0
                    GameUtil.view.x += -player.screenX + 160; // 0xa0
                }
            } else {
                GameUtil.view.x += -player.screenX + 160; // 0xa0
            }
        }
        // The clamp keeps -view.x within [worldLeft, worldRight - 240]. For example, worldLeft 0
        // and worldRight 1000 keep view.x between -760 and 0.
        if (-GameUtil.view.x < GameUtil.worldLeft) {
            GameUtil.view.x = -GameUtil.worldLeft;
        }
        if (-GameUtil.view.x + 240 > GameUtil.worldRight) { // 0xf0
            GameUtil.view.x = 240 - GameUtil.worldRight; // 0xf0
        }
    }

    /**
     * Same edge checks and clamp as scrollCameraX, but this moves the player straight to column
     * 119 in one step, without a pan speed or player.update().
     */
    private void centerCamera() {
        if (GameUtil.view.x == -GameUtil.worldLeft && player.screenX <= 119) { // 0x77
            return;
        }
        if (GameUtil.view.x == (240 - GameUtil.worldRight) && player.screenX >= 119) { // 0x77
            return;
        }
        GameUtil.view.x += -player.screenX + 119; // 0x77
        if (-GameUtil.view.x < GameUtil.worldLeft) {
            GameUtil.view.x = -GameUtil.worldLeft;
        }
        if (-GameUtil.view.x + 240 > GameUtil.worldRight) { // 0xf0
            GameUtil.view.x = 240 - GameUtil.worldRight; // 0xf0
        }
    }

    // Draws an arc into the image and turns it into a translucent image that fades out column by column.
    private static Image createShadowImage(Image src, int offsetY, int color) {
        if (src == null) {
            return null;
        }
        // getGraphics needs a mutable image, and the source pixels are overwritten by the black
        // fill and the arc.
        Graphics g = src.getGraphics();
        try {
            int w = src.getWidth();
            int h = src.getHeight();
            int[] rgb = new int[w * h];
            int[] alpha = new int[w * h];
            int fade = 0;
            g.setColor(0);
            g.fillRect(0, 0, w, h);
            GameUtil.fillArc(g, 0, h, 350, 350, 20, 20, color);
            src.getRGB(rgb, 0, w, 0, 0, w, h);
            for (int i = 0; i < w; i++) {
                // fade grows by 255 / h per column with integer division. For h = 20 the step is
                // 12, so column 0 has alpha 168 and column 15 onward is clamped to 0. When h
                // exceeds 255 the step is 0 and nothing fades.
                fade += 255 / h;
                for (int j = 0; j < h; j++) {
                    // Only pixels still exactly opaque black (0xFF000000, the fill colour read
                    // back by getRGB) become fully transparent. Every arc pixel gets its column's
                    // alpha.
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
            for (int n = 0; n < rgb.length; n++) {
                if (rgb[n] != 0) {
                    // Clears the source alpha before or-ing in the computed one. A pixel equal to
                    // 0 keeps alpha 0.
                    rgb[n] = rgb[n] & 16777215;
                    rgb[n] = rgb[n] | (alpha[n] << 24);
                }
            }
            return Image.createRGBImage(rgb, w, h, true);
        } catch (Exception e) {
            String str = new StringBuffer().append("create rgb img error : ").append(e.getMessage()).toString();
            System.out.println(str);
            return null;
        }
    }

    protected final void drawScene(Graphics graphics) {
        if (player != null) {
            player.update();
        }
        GameCanvas.screen.setColor(34999);
        GameCanvas.screen.fillRect(0, 250, 240, 90);
        // The sky strip is drawn twice side by side. When scrollY is negative it moves down by two
        // thirds of the scroll, so scrollY -30 puts it at y 43. Anchor 20 is TOP|LEFT; 36 below is
        // BOTTOM|LEFT.
        GameCanvas.screen.drawImage(
            GameUtil.effectBank.image(0),
            0,
            23 - (GameUtil.scrollY >= 0 ? 0 : (GameUtil.scrollY << 1) / 3),
            20);
        GameCanvas.screen.drawImage(
            GameUtil.effectBank.image(0),
            GameUtil.effectBank.image(0).getWidth(),
            23 - (GameUtil.scrollY >= 0 ? 0 : (GameUtil.scrollY << 1) / 3),
            20);
        camera.draw();
        if (cameraCopy != null && !GameState.musicDisabled) {
            cameraCopy.update();
            // Alternates frames 21 and 22 every two frames: frames 0 and 1 give 21, frames 2 and 3
            // give 22.
            cameraCopy.setFrame(frame / 2 % 2 == 0 ? 21 : 22);
        }
        // Set after draw, so it applies to the next call.
        camera.setFrame(21);
        switch (stage) {
            default:
                break;
            case STAGE_BAMBOO_FLIGHT:
                // Goal sprite at world x 1083. bossReady switches image 5 to 6 and raises the glow
                // from 20 to 48 px above the base line.
                graphics.drawImage(GameUtil.imageBank.image(bossReady ? 6 : 5), 1083 + GameUtil.view.x, 223 - GameUtil.scrollY, 36);
                ImageFilters.filter.applyGlow(
                    GameUtil.imageBank.image(15),
                    1083 + GameUtil.view.x + 13,
                    223 - GameUtil.scrollY - (bossReady ? 48 : 20),
                    16,
                    0,
                    8,
                    10,
                    20);
                // While the prompt is active, only the first three enemies are drawn.
                int limit = active ? 3 : enemies.length;
                for (int i = 0; i < limit; i++) {
                    if (enemies[i] != null) {
                        enemies[i].drawSimple();
                        // Cones are drawn only for the first three enemies of stage 1.
                        // updateScreen runs before screenX and screenY are read.
                        if (stage == 1 && i <= 2) {
                            enemies[i].updateScreen();
                            // Light cone in front of the guard
                            Graphics lineGfx = GameCanvas.screen;
                            int baseX = enemies[i].screenX;
                            int dirX = enemies[i].facingRight ? 3 : -3;
                            int topY = enemies[i].screenY - 45 + enemies[i].offsetY - GameUtil.scrollY;
                            boolean facing = enemies[i].facingRight;
                            int lineColor = 16446981;
                            int lineLen = 80;
                            int lineSpread = 50;
                            int lineDepth = 200;
                            int y0 = topY;
                            int x0 = baseX + dirX;
                            Graphics lg = lineGfx;
                            lg.setColor(lineColor);
                            // Outline of a triangle: the apex is 3 px ahead of the guard, and the
                            // base is 200 px lower, spanning 30 to 80 px in front.
                            if (!facing) {
                                lg.drawLine(x0, y0, x0 - lineLen, y0 + lineDepth);
                                lg.drawLine(x0 - lineLen, y0 + lineDepth, x0 - lineLen + lineSpread, y0 + lineDepth);
                                lg.drawLine(x0, y0, x0 - lineLen + lineSpread, y0 + lineDepth);
                            } else {
                                lg.drawLine(x0, y0, x0 + lineLen, y0 + lineDepth);
                                lg.drawLine(x0 + lineLen, y0 + lineDepth, x0 + lineLen - lineSpread, y0 + lineDepth);
                                lg.drawLine(x0, y0, x0 + lineLen - lineSpread, y0 + lineDepth);
                            }
                        }
                    }
                }
                player.draw();
                if (active) {
                    paintPrompt(GameCanvas.screen);
                }
                break;
            case STAGE_LONG_BREATH:
            case STAGE_BEENAGE_NEO:
            case STAGE_BEENAGE_NEO_PREP:
                // The tip shows only when every condition holds. The player must stand exactly at
                // x 380 in stages 2 and 3, or at 787 in stage 4. Enemy 0 must exist and not be in
                // action state 7, no prompt may be active, variant must be 3 and health must be
                // above 0.
                if ((player.posX == 380 && (stage == 2 || stage == 3) || player.posX == 787 && stage == 4)
                        && enemies[0] != null
                        && !active
                        && player.variant == 3
                        && enemies[0].actionState != 7
                        && player.health > 0) {
                    int tipY = 185;
                    int tipX = 60;
                    GameUtil.fillArc(GameCanvas.screen, 60, 185, 360, 360, 20, 20, 496657);
                    GameUtil.drawTip(player.screenX + 10, player.screenY - 15, tipId, 170, 16777215);
                    // The dot blinks between black and white on player.tick parity.
                    GameUtil.fillArc(graphics, 199, 104, 6, 6, 0, 360, player.tick % 2 == 0 ? 0 : 16777215);
                }
                graphics.drawImage(GameUtil.imageBank.image(bossReady ? 6 : 5), 877 + GameUtil.view.x, 233 - GameUtil.scrollY, 36);
                ImageFilters.filter.applyGlow(
                    GameUtil.imageBank.image(15),
                    877 + GameUtil.view.x + 13,
                    233 - GameUtil.scrollY - (bossReady ? 48 : 20),
                    24,
                    0,
                    8,
                    10,
                    20);
                for (int i2 = 0; i2 < enemies.length; i2++) {
                    // Only enemies whose screenX passes isBetween(-100, 340) are drawn.
                    if (enemies[i2] != null && GameUtil.isBetween(-100, 340, enemies[i2].screenX)) {
                        enemies[i2].drawSimple();
                    }
                }
                player.draw();
                // In states 10 and 16 a beam runs from the player toward the upper right. It is a
                // centre line with a second colour one pixel above and below.
                if (player.state == 10 || player.state == 16) {
                    int originX = player.screenX + 10;
                    int originY = player.screenY - 15;
                    int targetX = player.screenX + player.width - 5;
                    int targetY = player.screenY - player.height - 13;
                    int endX = targetX;
                    int startY = originY;
                    int startX = originX;
                    int edgeColor = 7556617;
                    int lineColor = 16762368;
                    Graphics lg = graphics;
                    lg.setColor(lineColor);
                    lg.drawLine(startX, startY, endX, targetY);
                    lg.setColor(edgeColor);
                    lg.drawLine(startX, startY + 1, endX, targetY + 1);
                    lg.drawLine(startX, startY - 1, endX, targetY - 1);
                }
                if (active) {
                    paintPrompt(graphics);
                }
                break;
            case STAGE_BAMBOO:
                if (enemies[0] != null) {
                    enemies[0].drawSimple();
                }
                player.draw();
                if (!GameUtil.hideOverlay) {
                    if (bonusActive) {
                        graphics.drawImage(
                            GameUtil.effectBank.image(actionTimer % 2 == 0 ? 35 : 37),
                            202 + bonusTimer,
                            61 - GameUtil.scrollY,
                            20);
                    } else {
                        graphics.drawImage(GameUtil.effectBank.image(35), 202 + bonusTimer, 61 - GameUtil.scrollY + chainCount, 20);
                    }
                    GameCanvas.draw(
                        GameUtil.effectBank.image(36),
                        199 + bonusTimer,
                        68 - GameUtil.scrollY + comboCounter,
                        20,
                        (animTick % 2 == 0 ? 2 : 0));
                    // Effect 38 plays only for actionTimer 1 to 6, using frames 21, 21, 22, 22,
                    // 23, 23.
                    if (0 < actionTimer && actionTimer < 7 && !active) {
                        EffectPool.effects[EffectPool.indexOf(38)].play(false, 195, 115 - GameUtil.scrollY, (actionTimer - 1) / 2 + 21);
                    }
                    if (active) {
                        paintPrompt(graphics);
                    }
                }
                break;
            case STAGE_SWAMP_LEFT:
            case STAGE_SWAMP_RIGHT:
                // Only the left swamp stage draws the goal, always with image 6 and the raised
                // glow.
                if (stage == STAGE_SWAMP_LEFT) {
                    graphics.drawImage(GameUtil.imageBank.image(6), 145 + GameUtil.view.x, 223 - GameUtil.scrollY, 36);
                    ImageFilters.filter.applyGlow(
                        GameUtil.imageBank.image(15),
                        145 + GameUtil.view.x + 13,
                        223 - GameUtil.scrollY - 48,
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
        GameUtil.prepareFrame();
        GameUtil.finishFrame();
        GameUtil.drawHealthBar(GameCanvas.screen, cameraOffset, baseY, player.health);
        GameUtil.clearFrame();
        if (hasHint) {
            GameUtil.drawHint(53, 144, frame);
        }
        // Game over is drawn after the hint, so it lies on top.
        if (gameOver) {
            GameUtil.drawGameOver(51, 144, frame);
        }
        graphics.setColor(0);
    }

}
