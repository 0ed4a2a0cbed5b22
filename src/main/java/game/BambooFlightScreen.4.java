package game;

import app.ui.display.GameCanvas;

public final class BambooFlightScreen
{
    private int baseY;
    private Enemy boss;
    private SpriteSheet backgroundSheet;
    private SpriteSheet foregroundSheet;
    private boolean dialogueTriggered = false;
    private boolean dialogueAdvance = false;
    private boolean battleStarted = false;
    private int lifeCount = 4;
    private int score = 0;
    private boolean bossDefeated;
    private int comboCount = 0;
    private int moveSpeed = 4;
    private int timeLimit = 250;
    private boolean bossIntro = false;
    private int stageLevel = 1;
    private int continueCount = 3;
    private int attackCount = 0;
    private SpriteSheet hudSheet;
    private boolean alive = true;
    private boolean altMode = false;
    private boolean dying;
    private boolean gameOver;
    private boolean hasHint;
    private Actor2 player;
    private int startX;
    private static Camera camera;
    private static Camera cameraCopy;
    private int frame;
    private Enemy[] enemies;
    private boolean active;
    private int phase;
    private int dialogueStep;
    private boolean advance;
    private String message;

    // Draws the current scene and runs its scripted dialogue steps.
    protected final void render2()
{
        switch(GameState.sceneId)
        {
            case 24:
                GameCanvas.graphics.drawImage(GameUtil.imageBank.c(18), 0, 20, 20);
                GameCanvas.graphics.drawImage(GameUtil.imageBank.c(18), 177, 20, 20);
                break;
            case 27:
                // The side images move down only while slideY is negative. The y value is 255 - (2
                // * slideY) / 3, so slideY = -30 gives 255 + 20 = 275. When slideY is zero or
                // positive, y stays at 255.
                GameCanvas.graphics.drawImage(GameUtil.imageBank.c(18), 0, 255 - (GameUtil.slideY < 0 ? (GameUtil.slideY << 1) / 3 : 0), 36);
                GameCanvas.graphics.drawImage(GameUtil.imageBank.c(18), 177, 255 - (GameUtil.slideY < 0 ? (GameUtil.slideY << 1) / 3 : 0), 36);
                drawClouds(3);
                break;
                default: break;
        }
        // The same attackCount offset is added to the camera origin here and to the boss and
        // player screen positions below, so all three shift together. It is added on every call,
        // not assigned.
        camera.originY += attackCount;
        camera.draw();
        switch(GameState.sceneId)
        {
            case 24:
                camera.drawFlagged(21);
                if(cameraCopy != null && !altMode)
                {
                    cameraCopy.draw();
                    // The copy layer switches between flag 21 and flag 22 on alternate frames. It
                    // is skipped in altMode or when there is no copy camera.
                    cameraCopy.drawFlagged(frame % 2 == 0 ? 21 : 22);
                }
                break;
        }
        // Whether the player is drawn here or at the end depends on alive. When alive is false the
        // player is drawn before the enemies and the dialogue, so portraits and text boxes cover
        // it. When alive is true it is drawn after the scene script, on top of them. The script
        // changes alive partway through a frame.
        if(!alive)
            player.draw();
        if(enemies != null)
        {
            for(int i = 0; i < enemies.length; i++)
            {
                // Only enemies whose screenX passes inRange(0, 240) are drawn. Null slots are
                // skipped.
                if(enemies[i] != null && GameUtil.inRange(0, 240, enemies[i].screenX))
                    enemies[i].drawSimple();
            }

        }
        switch(GameState.sceneId)
        {
            case 27:
                if(boss != null)
                {
                    boss.updateScreen();
                    boss.screenY += attackCount;
                    boss.drawSimple();
                }

            default:
                break;
        }
        // The player must be set before this method runs. Its position is shifted here and its
        // health is read for the HUD below.
        player.screenY += attackCount;
        // Each dialogue step waits for the advance flag; once advanced, the rest of the scene script is skipped for this frame.
        if(active && (!GameState.paused || GameState.mode != 1))
            scene:
            switch(GameState.sceneId)

            {

                case 24:

                {

                    // Scene 24 forces alive to false each frame, so the player is drawn under the
                    // scene. Phase 2 switches it back on.
                    alive = false;

                    switch(phase)
                    {
                        case 1:
                            // Draw scene
                            EffectPool.effects[EffectPool.indexOf(173)].draw(true, 80 + GameUtil.camera.x, 264);
                            EffectPool.effects[EffectPool.indexOf(106)].draw(true, 60 + GameUtil.camera.x, 264);
                            EffectPool.effects[EffectPool.indexOf(192)].draw(true, 40 + GameUtil.camera.x, 264);
                            EffectPool.effects[EffectPool.indexOf(210)].draw(true, 50 + GameUtil.camera.x, 264);


                            if (boss != null)
                            {
                                boss.drawSimple();
                            }
                            // Step 0 spawns the boss at x = 250, facing left and confined to
                            // 0..260. It then moves straight to the approach step on the next
                            // frame.
                            if (dialogueStep == 0)
                            {
                                boss = new Enemy(5, 250, 264, 0);
                                boss.facingRight = false;
                                boss.setRange(0, 260);
                                dialogueStep++;
                            }
                            else if  (dialogueStep == 1)
                            {
                                // The boss walks left until it reaches x <= 210, then switches to
                                // state 3. The dialogue starts once it has held state 3 for at
                                // least 10 ticks. The boss is only ticked during this step. In
                                // later steps it is still drawn above but no longer advances.
                                if (boss.posX <= 210 && boss.state != 3)
                                {
                                    boss.setState(3);
                                }
                                if (boss.state == 3 && boss.stateTimer >= 10)
                                {
                                    showText("Coi chừng bị hóa đá! Kẻ thù dùng\" Đầu của Medusa\".", 10, 275);
                                    dialogueStep++;
                                }
                                boss.tick();
                                boss.updateScreen();
                            }
                            else if (dialogueStep == 2)
                            {
                                if (advance)
                                {
                                    showText("Đầu của Medusa?", 10, 275);
                                    dialogueStep++;
                                    // Breaking out of the labelled switch also skips the player
                                    // image and position update below for this frame. In phase 2
                                    // it also skips the camera.originX sync.
                                    break scene;
                                }
                                else
                                {
                                    // Speakers alternate sides by step parity. On an even step the
                                    // portrait is drawn at x = 40 with a false first argument, and
                                    // on an odd step at x = 200 with true. The y value centres the
                                    // image on 262, so a 40-pixel-tall portrait is drawn from y =
                                    // 242.
                                    EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 3)
                            {
                                if (advance)
                                {
                                    showText("Không sai, mắt của nó mở ra là ta sẽ bị hóa thành đá !", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(209)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 4)
                            {
                                if (advance)
                                {
                                    showText("Thật khủng khiếp!", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(97)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 5)
                            {
                                if (advance)
                                {
                                    showText("chúng ta dùng\"Cung bách phát\" để đánh!", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(163)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 6)
                            {
                                if (advance)
                                {
                                    showText("Đưa \"Cung bách phát\" cho tớ, hãy để tới đi!", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 7)
                            {
                                // Transformation step. Power level and skin are set once, when
                                // entering state 7, and state 7 is held until player.tick exceeds
                                // 40. The tick is advanced by hand below, once per frame of this
                                // step. The player is then returned to state 1 and the dialogue
                                // resumes.
                                if (player.state != 7)
                                {
                                    player.powerLevel = 4;
                                    player.skin = 11;
                                    player.setState(7);
                                }
                                if (player.state == 7 && player.tick > 40)
                                {
                                    player.setState(1);
                                    dialogueStep++;
                                }
                                player.tick++;
                            }
                            else if (dialogueStep == 8)
                            {
                                if (advance)
                                {
                                    showText("Ừ, chúng ta phaa3i giữ khoảng cách với chúng.", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(97)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }

                            else if (dialogueStep == 9)
                            {
                                // Final step. This ends the scene, replaces the player with a
                                // fresh Actor2 at startX and drops the boss. It does not break
                                // out, so the portrait and text are still drawn this frame, and
                                // the new player gets its image and position update below.
                                if (advance)
                                {
                                    GameState.sceneDone = true;
                                    active = false;
                                    player = new Actor2(startX, 56, 264);
                                    player.variant = 4;
                                    boss = null;
                                }
                                EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                drawText(message, 1670146, 11);
                            }

                            if (player != null)
                            {
                                player.selectImage();
                                player.updatePosition();
                            }
                            break;

                        case 2:
                            alive = true;

                            EffectPool.effects[EffectPool.indexOf(173)].draw(true, 280 + GameUtil.camera.x, 231);
                            EffectPool.effects[EffectPool.indexOf(77)].draw(true, 260 + GameUtil.camera.x, 231);
                            EffectPool.effects[EffectPool.indexOf(192)].draw(true, 240 + GameUtil.camera.x, 231);
                            EffectPool.effects[EffectPool.indexOf(210)].draw(true, 220 + GameUtil.camera.x, 231);

                            // Trigger các bước thoại
                            if (dialogueStep == 0)
                            {
                                // The camera pans in three frame windows, moving 12 pixels per
                                // frame: left, then right, then left again. The clamp keeps the
                                // result within -240..0 whatever the window lengths add up to.
                                if (GameUtil.inRange(0, 10, frame)) GameUtil.camera.x -= 12;
                                if (GameUtil.inRange(20, 38, frame)) GameUtil.camera.x += 12;
                                if (GameUtil.inRange(50, 59, frame)) GameUtil.camera.x -= 12;
                                GameUtil.camera.x = GameUtil.clamp(-240, 0, GameUtil.camera.x);
                                // This step indexes slots 0 to 5 directly, so enemies must already
                                // be a non-null array of at least six entries. Empty slots are
                                // filled on the first pass, and from then on the slots are only
                                // run and ticked.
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
                                            // The left group starts at x = 0, 20 and 40 facing
                                            // right. Its range starts at 0, -15 and -30, so each
                                            // one can move further left than the one before.
                                            enemies[i] = new Enemy(5, 0 + i * 20, 231, 0);
                                            enemies[i].facingRight = true;
                                            enemies[i].setState(1);
                                            enemies[i].setRange(0 + -i * 15, 480);
                                        }
                                        else
                                        {
                                            // The right group starts at x = 420, 400 and 380 (480
                                            // - i * 20 for i = 3..5) facing left, with range
                                            // 0..480.
                                            enemies[i] = new Enemy(5, 480 - i * 20, 231, 0);
                                            enemies[i].facingRight = false;
                                            enemies[i].setState(1);
                                            enemies[i].setRange(0, 480);
                                        }
                                    }
                                }
                                // The ambush line starts after frame 60, once the pan windows are
                                // over. The enemies are only ticked during step 0, so they stop
                                // moving when the dialogue begins.
                                if (frame > 60)
                                {
                                    showText("Không xong, chúng ta bị mai phục.", 10, 275);
                                    dialogueStep++;
                                }
                            }
                            else if (dialogueStep == 1)
                            {
                                if (advance)
                                {
                                    showText("Làm sao bây giờ...chúng ta bị bao vây...", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 2)
                            {
                                if (advance)
                                {
                                    showText("Không còn cách nào khác, phải giết hết bọn chúng, chạy.", 10, 275);
                                    dialogueStep++;
                                    break scene;
                                }
                                else
                                {
                                    EffectPool.effects[EffectPool.indexOf(203)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(203)].height /2);
                                    GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                    drawText(message, 1670146, 11);
                                }
                            }
                            else if (dialogueStep == 3)
                            {
                                if (advance)
                                {
                                    // Ends phase 2 and raises bossIntro, which this method does
                                    // not read.
                                    GameState.sceneDone = true;
                                    active = false;
                                    bossIntro = true;
                                    break scene;
                                }
                                EffectPool.effects[EffectPool.indexOf(88)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(88)].height /2);
                                GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                drawText(message, 1670146, 11);
                            }

                            // Copies the panned GameUtil.camera.x into the local camera so its
                            // layers follow the pan. This only runs on frames where the script
                            // reaches this point without breaking out.
                            camera.originX = GameUtil.camera.x;
                            break;
                    }
                    break;
                }

                case 27:
                    alive = false;
                    // Vẽ nền
                    EffectPool.effects[EffectPool.indexOf(106)].draw(true,60 + GameUtil.camera.x, 192);
                    EffectPool.effects[EffectPool.indexOf(192)].draw(true,40 + GameUtil.camera.x, 192);
                    EffectPool.effects[EffectPool.indexOf(210)].draw(true, 50 + GameUtil.camera.x, 192);
                    EffectPool.effects[EffectPool.indexOf(212)].draw(true, 230 - 17 + GameUtil.camera.x, 30 + 228);
                    EffectPool.effects[EffectPool.indexOf(173)].draw(true, 40 - 20 + GameUtil.camera.x, 192);

                    switch (dialogueStep)
                    {
                        case 0:
                            // Step 0 re-shows this line every frame. It advances on its own once
                            // frame passes 10, with no advance input needed.
                            showText("Nhiều hình như di chuyển", 10, 275);
                            if (frame > 10) {
                                dialogueStep++;
                            }
                            break;

                        case 1:
                            if (advance)
                            {
                                showText("Chỉ cần dùng tới \"giấy vẽ robot\" cắt ra hình dạng của 1 vật, nó sẽ di chuyển.", 10, 275);
                                dialogueStep++;
                                break scene;
                            }
                            else
                            {
                                EffectPool.effects[EffectPool.indexOf(81)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(81)].height /2);
                                GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                drawText(message, 1670146, 11);
                            }
                            break;

                        case 2:
                            if (advance)
                            {
                                showText("Sau đó, chúng ta làm gì ?", 10, 275);
                                dialogueStep++;
                                break scene;
                            }
                            else
                            {
                                EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                                GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                drawText(message, 1670146, 11);
                            }
                            break;



                        case 3:
                            if (advance)
                            {
                                showText("Ta cầm con dao tiến lên.", 10, 275);
                                dialogueStep++;
                                break scene;
                            }
                            else
                            {
                                EffectPool.effects[EffectPool.indexOf(81)].draw(dialogueStep % 2 != 0, (dialogueStep%2 == 0) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(81)].height /2);
                                GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                                drawText(message, 1670146, 11);
                            }
                            break;

                        case 4:
                            if (player.state != 7)
                            {
                                player.powerLevel = 3;
                                player.skin = 8;
                                player.setState(7);
                            }
                            if (player.state == 7 && player.tick > 40)
                            {
                                player.setState(1);
                                dialogueStep++;

                            }
                            player.tick++;
                            break;

                        case 5:
                            if (advance)
                            {
                                // Ends the scene and starts a fade. The portrait and text box are
                                // still drawn this frame.
                                GameState.sceneDone = true;
                                active = false;

                                GameUtil.startFade(true);
                            }
                            // The parity test is the reverse of the other steps. Step 5 is odd, so
                            // this portrait goes to x = 40 with a false first argument.
                            EffectPool.effects[EffectPool.indexOf(74)].draw(dialogueStep % 2 != 1, (dialogueStep%2 == 1) ? 40 : 200, 262 -EffectPool.effects[EffectPool.indexOf(74)].height /2);
                            GameCanvas.graphics.drawImage(GameUtil.spriteMap.c(34), 0, 320, 36);
                            drawText(message, 1670146, 11);
                            break;
                    }

                    if (player != null)
                    {
                        player.selectImage();
                        player.updatePosition();
                    }
                    break;
            }

        if(alive) player.draw();
        GameUtil.drawScore();
        GameUtil.drawHud(GameCanvas.graphics, startX, baseY, player.health);
        GameUtil.updateFade();
        GameUtil.updateFlash();
        GameUtil.drawEffects();
        // The stage intro, result panel and message box are drawn last so they appear over the HUD
        // and the effects.
        if(hasHint)
            GameUtil.drawStageIntro(startX, baseY, frame, 100, 160);
        if(dying)
            GameUtil.drawResultPanel(53, 144, frame);
        if(gameOver)
            GameUtil.drawMessageBox(51, 144, frame);
    }
}
