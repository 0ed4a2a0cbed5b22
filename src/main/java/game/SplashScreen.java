/*
 * Runs the pre-game screens on a 240x320 canvas: paint draws one frame per call, reads
 * GameScreen.sceneId and draws the loading bar (5), the sound prompt and intro animation (4) or
 * the logo animation (0 and 1), each driven by its own counter. The flow runs from startLoading
 * into scene 5. There tickLoad starts numbered load steps on background LoadTask threads and waits
 * on loadIdle until finishLoad resets it, then switches to scene 4. The end of the intro switches
 * to scene 1, and logo phase 1 ends by switching to scene 2. runLoad uses loadPhase to send each
 * step either to main.loadSceneResources or to GameScreen.loadDirect. Images are loaded lazily
 * into static fields and nulled once their screen is done, while enter and exit open and release
 * the loading screen's bank.
 */
package game;

import app.core.GameCanvas;
import app.core.LoadTask;
import app.core.Log;
import app.image.ImageBank;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drives the splash flow for GameScreen states 0, 1, 4 and 5 (logo, intro, loading) plus the about
 * and pause screens. Most fields are static, so they are shared by every instance.
 */
public final class SplashScreen
{
    /**
     * Receives drawPressAnyKeyPrompt calls in scenes 0 and 1 and the loadSceneResources calls made
     * by runLoad.
     */
    private static GameScreen main;
    /**
     * Starts null, is created by enter for scene 5 and is dropped by exit after scene 5.
     */
    private static ImageBank sheet = null;
    /**
     * Public so other code can see which loading mode is active; in this class only startLoading
     * and tickLoad write it.
     */
    public static int loadPhase = 0;
    /**
     * Counts logo frames for this instance; paint adds one per call unless Hud.paused, and every
     * timing window in both logo phases is read from it.
     */
    protected int frame = 0;
    private int tickCount = 0;
    private int stepCount = 0;
    /**
     * Pixel shift added to the flying logo sprites 0, 1, 3, 4 and 5 (not to 6 and 8), so the whole
     * cluster moves by changing these two values.
     */
    private int offsetX = 4;
    private int offsetY = 10;
    /**
     * Bob heights that paint steps through Hud.pingPong within 0..2 on even frames; the different
     * starting values keep the sprites bobbing out of step with each other.
     */
    private int[] bobOffsets = new int[]{0, 1, 2, 2, 1, 0};
    /**
     * Selects the logo animation: 0 flies the sprites in and settles them, 1 flies them back out
     * and then switches to scene 2; any other value draws only the background layer.
     */
    protected int phase = 0;

    // background loading state
    private static int loadIndex = 0;
    /**
     * False from startLoad until finishLoad; while it is false, tickLoad holds progress on an odd
     * value.
     */
    private static boolean loadIdle = true;
    /**
     * A new task and a new Thread are created for every load step.
     */
    private static LoadTask loadTask;
    /**
     * Loading counter that moves in steps of 5 from -1; the bar clamps it to 1..100 for drawing
     * while tickLoad keeps counting up to 124.
     */
    private static int progress = 0;
    /**
     * Three lines drawn by drawAbout, one every 23 px.
     */
    private static String[] aboutLines = new String[] { "T\u1ea3i game", "T\u1ea3i game", "support@games.example" };

    /**
     * Loaded on the first drawAbout call and kept afterwards.
     */
    private static Image aboutImage;
    /**
     * Counts paint calls in scene 4; it is reset to 0 when the prompt is answered, so the
     * animation timeline starts at 0.
     */
    private static int introTick = 0;
    /**
     * 0 shows the sound prompt and 1 plays the intro animation; any other value draws nothing but
     * still advances introTick.
     */
    private static int introPage = 0;

    // sound prompt images
    private static Image promptRight;
    /**
     * The prompt images come from loadIntroImages and are all cleared together as soon as the
     * player answers the prompt.
     */
    private static Image promptSoftLeft;
    private static Image promptSoftRight;
    private static Image promptLeft;
    private static Image promptBackground;

    // intro animation images
    private static Image introBackground;
    /**
     * The intro images are filled by loadIntroImages and nulled together once introTick passes 40,
     * just before the switch to scene 1.
     */
    private static Image introMiddle;
    private static Image introRight;
    private static Image introLeft;
    private static Image introLeftDrop;
    private static Image introRightRise;
    private static Image introSpark;
    private static Image introSpriteLow;
    private static Image introSpriteHigh;

    /**
     * Resets frame, phase and the offsets, then rebinds the static main; the static loading and
     * intro state is not reset here, so it carries over between instances.
     */
    public SplashScreen(GameScreen screen)
    {
        int[] titlePalette = new int[] {5898289, 2293861, 1835040, 4259920};
        int[] outlinePalette = new int[] {5374004, 2424927, 2293796, 4259913};
        int[] fadePalette = new int[] {360449, 360451, 372755, 340019, 340023, 340031, 602367, 1048575};
        int[] glowPalette = new int[] {3801145, 3932220, 5111869, 2752585, 2490440};
        this.frame = 0;
        this.tickCount = 0;
        this.stepCount = 0;
        this.offsetX = 4;
        this.offsetY = 10;
        this.bobOffsets = new int[] {0, 1, 2, 2, 1, 0};
        this.phase = 0;
        // main is static, so the GameScreen of the most recently constructed screen serves every
        // static method here, including runLoad.
        main = screen;
    }

    public final void enter()
    {
        switch(GameScreen.sceneId)
        {
            case 4:
                break;
            case 5:
                try
                {
                    // The bank's stream is closed right after opening; exit later clears its
                    // cache. An exception here is swallowed and progress is still reset below.
                    sheet = new ImageBank("load", 8, 5);
                    sheet.closeStream();
                }
                catch(Exception ex)
                {
                }
                ;
                // -1 is odd, so the first even tick in tickLoad only moves progress to 4 and does
                // not start a step, because loadIdle is still true.
                progress = -1;
                break;
            default:
                break;
        }
    }

    /**
     * Draws one frame for the current scene and advances that scene's counter: introTick for 4,
     * the load steps for 5 and frame for 0 and 1. Scenes 4 and 5 return from inside the switch;
     * only 0 and 1 fall out of it to the logo drawing below.
     */
    public final void paint()
    {
        switch(GameScreen.sceneId)
        {
            case 0:
                main.drawPressAnyKeyPrompt();
                break;
            case 1:
                break;
            case 4:
                try
                {
                    switch(introPage)
                    {
                        // Sound prompt: anchor 33 is bottom-centre in MIDP Graphics, so the
                        // background's bottom edge sits at mid-screen, while anchor 3 centres the
                        // two side images on their points.
                        case 0:
                            if(introBackground == null)
                            {
                                ImageBank bank = new ImageBank("g", 15, 15);
                                bank.closeStream();
                            }
                            GameCanvas.clearTo(0);
                            GameCanvas.graphics.drawImage(promptBackground, 120, 160, 33);
                            GameCanvas.graphics.drawImage(promptRight, 145, 192, 3);
                            GameCanvas.graphics.drawImage(promptLeft, 55, 192, 3);
                            // The soft-key images, the label and the key handling appear only from
                            // introTick 15, so keys pressed during the first 15 calls are ignored.
                            if(introTick >= 15)
                            {
                                // Anchors 36 and 40 pin these images to the bottom-left and
                                // bottom-right corners of the screen.
                                GameCanvas.graphics.drawImage(promptSoftLeft, 0, 320, 36);
                                GameCanvas.graphics.drawImage(promptSoftRight, 240, 320, 40);
                                GameCanvas.graphics.setColor(16777215);
                                GameCanvas.graphics.drawString("Âm thanh được bật", 120, 258, 17);
                                switch(GameCanvas.keyCode)
                                {
                                    // -7 turns sound off (volume 0). -6, -5 and 53 (the '5' key)
                                    // select volume 54, the settings slider's step 2. Both paths
                                    // drop the prompt images before moving to page 1.
                                    case -7:
                                        GameCanvas.sliderValue = 0;
                                        promptRight = null;
                                        promptSoftLeft = null;
                                        promptSoftRight = null;
                                        promptLeft = null;
                                        promptBackground = null;
                                        introTick = 0;
                                        introPage = 1;
                                        break;
                                    case -6:
                                    case -5:
                                    case 53:
                                        GameCanvas.sliderValue = 54;
                                        promptRight = null;
                                        promptSoftLeft = null;
                                        promptSoftRight = null;
                                        promptLeft = null;
                                        promptBackground = null;
                                        introTick = 0;
                                        introPage = 1;
                                        break;
                                }
                            }
                            break;
                        // Intro animation: each introTick value picks which images are drawn over
                        // the background, with anchor 3 centring everything and ±52 px marking the
                        // right and left slots around x 120.
                        case 1:
                            // Plays on the third call of this page, because introTick restarts at
                            // 0 when the prompt is answered.
                            if(introTick == 2)
                            {
                                Hud.playTrack("gj");
                            }
                            GameCanvas.graphics.drawImage(introBackground, 120, 160, 3);
                            if(Hud.inRange(0, 5, introTick))
                            {
                                GameCanvas.graphics.drawImage(introMiddle, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introRight, 120 + 52, 160, 3);
                                GameCanvas.graphics.drawImage(introLeft, 120 - 52, 160, 3);
                            }
                            if(Hud.inRange(6, 7, introTick))
                            {
                                // Ticks 6 and 7 slide the three images down 5 px per tick, +5 at
                                // tick 6 and +10 at tick 7; ticks 8 and 11 show only the
                                // background.
                                GameCanvas.graphics.drawImage(introMiddle, 120, 160 + 5 * (introTick - 5), 3);
                                GameCanvas.graphics.drawImage(introRight, 120 + 52, 160 + 5 * (introTick - 5), 3);
                                GameCanvas.graphics.drawImage(introLeft, 120 - 52, 160 + 5 * (introTick - 5), 3);
                            }
                            if(Hud.inRange(9, 10, introTick) || introTick == 12)
                            {
                                // The sprite x is 120 - 25; applying the same 25 to the ±52 slots
                                // gives the 27 and -77 used below. Tick 10 draws the high sprite
                                // 37 px up, and ticks 9 and 12 draw the low one 24 px up.
                                GameCanvas.drawRegion(introTick == 10 ? introSpriteHigh : introSpriteLow, 120 - 25, 160 + (introTick == 10 ? -37 : -24), 0, introTick == 10 ? 0 : 12, 51, 48);
                            }
                            if(introTick == 13)
                            {
                                GameCanvas.drawRegion(introSpriteHigh, 120 - 25, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);

                            }
                            if(introTick == 14)
                            {
                                GameCanvas.drawRegion(introSpriteHigh, 120 + 27, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.drawRegion(introSpriteLow, 120 - 77, 160 - 24, 0, 12, 51, 48);

                            }
                            if(introTick == 15)
                            {
                                GameCanvas.drawRegion(introSpriteHigh, 120 - 77, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.drawRegion(introSpriteLow, 120 + 27, 160 - 24, 0, 12, 51, 48);
                                GameCanvas.graphics.drawImage(introSpark, 120, 160, 3);

                            }
                            if(introTick == 16)
                            {
                                GameCanvas.drawRegion(introSpriteHigh, 120 - 25, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);

                            }
                            if(introTick == 17)
                            {
                                GameCanvas.drawRegion(introSpriteHigh, 120 + 27, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.drawRegion(introSpriteLow, 120 - 77, 160 - 24, 0, 12, 51, 48);

                            }
                            if(introTick == 18)
                            {
                                // From tick 18 to 23, introLeft sits in the centre with a small
                                // vertical bob of -8, -4, 0, 0, +4, +4.
                                GameCanvas.graphics.drawImage(introLeft, 120, 160 - 8, 3);
                                GameCanvas.drawRegion(introSpriteHigh, 120 - 77, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.drawRegion(introSpriteLow, 120 + 27, 160 - 24, 0, 12, 51, 48);

                            }
                            if(introTick == 19)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160 - 4, 3);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);
                            }
                            if(introTick == 20)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introSpark, 120 - 52, 160, 3);
                            }
                            if(introTick == 21)
                            {

                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.drawRegion(introSpriteHigh, 120 - 77, 160 - 37, 0, 0, 51, 48);
                                GameCanvas.drawRegion(introSpriteLow, 120 + 27, 160 - 24, 0, 12, 51, 48);
                            }
                            if(introTick == 22)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160 + 4, 3);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);
                            }
                            if(introTick == 23)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160 + 4, 3);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);
                            }
                            if(introTick == 24)
                            {
                                // From tick 24, introLeftDrop joins in the left slot 20 px low,
                                // settles at 160 from tick 25 and is one pixel higher on tick 26.
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160 + 20, 3);
                            }
                            if(introTick == 25)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160, 3);
                                GameCanvas.graphics.drawImage(introSpark, 120 + 52, 160, 3);
                            }
                            if(introTick == 26)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160 - 1, 3);
                                GameCanvas.drawRegion(introSpriteHigh, 120 + 27, 160 - 37, 0, 0, 51, 48);
                            }
                            if(introTick == 27)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160, 3);
                                GameCanvas.graphics.drawImage(introRightRise, 120 + 52, 160, 3);
                            }
                            if(introTick == 28)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160, 3);
                            }
                            if(Hud.inRange(29, 30, introTick))
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160, 3);
                                // Rise trace: at tick 29 the offset is 30 - 2*15 = 0 (y 160), and
                                // at tick 30 it is 30 - 3*15 = -15 (y 145); from tick 31 the image
                                // rests at 160.
                                GameCanvas.graphics.drawImage(introRightRise, 120 + 52, 160 + 30 - (introTick - 27) * 15, 3);
                            }
                            if(introTick > 30)
                            {
                                GameCanvas.graphics.drawImage(introLeft, 120, 160, 3);
                                GameCanvas.graphics.drawImage(introLeftDrop, 120 - 52, 160, 3);
                                GameCanvas.graphics.drawImage(introRightRise, 120 + 52, 160, 3);
                            }
                            // The final picture holds from tick 31 to 40; on tick 41 the images
                            // are released and the scene changes to 1, whose logo this same method
                            // draws.
                            if(introTick > 40)
                            {
                                introBackground = null;
                                introMiddle = null;
                                introRight = null;
                                introLeft = null;
                                introLeftDrop = null;
                                introRightRise = null;
                                introSpark = null;
                                introSpriteLow = null;
                                introSpriteHigh = null;
                                GameScreen.switchScene(1);
                                Hud.setSoundActive(false);
                            }
                            break;
                    }
                    // Runs after either page and for any other page value, so every call that
                    // completes moves the timeline on.
                    ++introTick;
                    return;
                }
                catch(Exception e)
                {
                    // An exception from drawing skips the increment, so the same tick is drawn
                    // again on the next call.
                    return;
                }
            case 5:

                // --- PROGRESS BAR ---
                {

                    // Anchor 33 puts the text's bottom at y 198, just above the bar at y 216.
                    GameCanvas.clearTo(0);
                    GameCanvas.graphics.setColor(0xFFFFFF);
                    GameCanvas.graphics.drawString("Đang tải...", 120, 198, 33);

                    int barX = 70;
                    int barY = 216;
                    int barW = 100;
                    int barH = 4;
                    GameCanvas.graphics.setColor(0x092329);
                    GameCanvas.graphics.fillRect(barX, barY, barW, barH); // trough

                    GameCanvas.graphics.setColor(0x044B74);
                    GameCanvas.graphics.drawRect(barX - 1, barY - 1, barW + 2, barH + 2);

                    GameCanvas.graphics.setColor(0x2EC9C2);
                    // Clamped to 1..100. The bar is 100 px wide, so the fill width equals pr:
                    // progress 54 fills 54 px, and the -1 start still shows 1 px.
                    int pr = progress ;
                    if(pr <= 0)   { pr = 1; }
                    if(pr > 100) { pr = 100; }
                    GameCanvas.graphics.fillRect(barX, barY, pr*barW/100, barH+1); //inner bar

                    GameCanvas.graphics.setColor(0x13808D);
                    // This darker 2 px strip covers rows 219..220, the bottom of the 5 px fill
                    // drawn at rows 216..220.
                    GameCanvas.graphics.fillRect(barX, barY+3, pr*barW/100, barH / 2); // shine

                }

                // Drawing comes first, so the bar shows the value from before this call's step.
                tickLoad();
                return;
            default:
                return;
        }

        // States 0 and 1: animated logo splash
        GameCanvas.clearTo(16777215);
        // States 0 and 1 reach this code through the break above. State 0 has already called
        // main.drawPressAnyKeyPrompt() before drawing.
        GameCanvas.graphics.setColor(0);
        // Background layer: anchor 20 is top-left, anchor 3 centres the image on (120, 310) and
        // anchor 24 is top-right at the right edge.
        GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(34), 0, 0, 20);
        GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(47), 120, 310, 3);
        GameCanvas.graphics.drawImage(Hud.miscSheet.getRaw(51), 240, 0, 24);
        // On odd frames the condition stops the loop at once, so the bob values change only every
        // second frame.
        for(int i = 0; i < this.bobOffsets.length && this.frame % 2 != 1; ++i)
        {
            this.bobOffsets[i] = Hud.pingPong(0, 2, this.bobOffsets[i], 1);
        }
        switch(this.phase)
        {
            case 0:
                // Frames 0-11: a white overlay fades out, starting at alpha 255 and losing 21 per
                // frame (255, 234, ... 24 on frame 11), while two copies of image 33 part from the
                // middle.
                if(Hud.inRange(0, 11, this.frame))
                {
                    if(this.frame == 10)
                    {
                        Hud.playTrack("1.1");
                    }
                    if(Hud.fadeImage == null)
                    {
                        // The 30x30 white tile is made once and tiled over the full 240x320 screen
                        // by drawTiledFade.
                        Hud.fadeImage = Image.createImage(30, 30);
                        Graphics fadeGraphics = Hud.fadeImage.getGraphics();
                        fadeGraphics.setColor(16777215);
                        fadeGraphics.fillRect(0, 0, 30, 30);
                        Hud.fadeAlpha = 255;
                    }
                    Hud.drawTiledFade(Hud.fadeImage, 0, 0, 240, 320, Hud.fadeAlpha);
                    Hud.fadeAlpha = Hud.fadeAlpha - 21;
                    if(Hud.fadeAlpha <= 0)
                    {
                        Hud.fadeAlpha = 0;
                    }
                    // frame / 2 is integer division, so the halves jump 26 px every two frames; at
                    // frame 11 each is 5*26 = 130 px from y 160, at y 30 and 290.
                    GameCanvas.graphics.drawImage(Hud.uiSheet.getRaw(33), 0, 160 - this.frame / 2 * 26, 36);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(33), 0, 160 + this.frame / 2 * 26, 1);
                }
                if(this.frame == 12)
                {
                    // Dropped on frame 12, after the last fade frame, so any later fade starts
                    // with a fresh tile at full alpha.
                    Hud.fadeImage = null;
                }
                // Each flying sprite moves in a straight line during its window, and the window
                // ends on its rest point. For example, at frame 25 sprite 0 has x offset 9*19 =
                // 171 and y 255 - 9*18 = 93, the rest position used after frame 25.
                if(Hud.inRange(16, 25, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(0), -Hud.uiSheet.getRaw(0).getWidth() / 2 + this.offsetX + (this.frame - 16) * 19,
                            255 - (this.frame - 16) * 18 + this.offsetY, 0);
                }
                if(this.frame > 25)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(0), -Hud.uiSheet.getRaw(0).getWidth() / 2 + 171 + this.offsetX, 93 + this.bobOffsets[0] + this.offsetY, 0);
                }
                // Sprite 1 mirrors sprite 0 from the right edge and reaches 240 - w/2 - 171 at
                // frame 29, since 9*19 = 171.
                if(Hud.inRange(20, 29, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(1), 240 - Hud.uiSheet.getRaw(1).getWidth() / 2 - (this.frame - 20) * 19 + this.offsetX,
                            255 - (this.frame - 20) * 18 + this.offsetY, 0);
                }
                if(this.frame > 29)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(1), 240 - Hud.uiSheet.getRaw(1).getWidth() / 2 - 171 + this.offsetX, 93 + this.bobOffsets[1] + this.offsetY, 0);
                }
                // Sprite 3 reaches (180, 180) at frame 32: 5*36 = 180 and 275 - 5*19 = 180.
                if(Hud.inRange(27, 32, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(3), -Hud.uiSheet.getRaw(3).getWidth() / 2 + (this.frame - 27) * 36 + this.offsetX,
                            275 - (this.frame - 27) * 19 + this.offsetY, 0);
                }
                if(this.frame > 32)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(3), -Hud.uiSheet.getRaw(3).getWidth() / 2 + 180 + this.offsetX, 180 + this.bobOffsets[3] + this.offsetY, 0);
                }
                // Sprite 4 reaches x offset 200 and y 155 at frame 35: 5*40 = 200 and 255 - 5*20 =
                // 155.
                if(Hud.inRange(30, 35, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(4), 240 - Hud.uiSheet.getRaw(4).getWidth() / 2 - (this.frame - 30) * 40 + this.offsetX,
                            255 - (this.frame - 30) * 20 + this.offsetY, 0);
                }
                if(this.frame > 35)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(4), 240 - Hud.uiSheet.getRaw(4).getWidth() / 2 - 200 + this.offsetX, 155 + this.bobOffsets[4] + this.offsetY, 0);
                }
                // Anchor 17 is top-centre. Sprite 5 rises 30 px per frame from y 288 and is at 78
                // on frame 41; from frame 42 it is drawn at 108.
                if(Hud.inRange(34, 41, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(5), 120 + this.offsetX, 288 - (this.frame - 34) * 30 + this.offsetY, 17, 0);
                }
                if(this.frame > 41)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(5), 120 + this.offsetX, 108 + this.bobOffsets[5] + this.offsetY, 17, 0);
                }
                // Sprite 6 ignores offsetX and offsetY. It drops from -45 to 0 over frames 32-35,
                // sinks to 20 by frame 39, rises to -4 by frame 43 and then rests at 10.
                if(Hud.inRange(32, 35, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, -45 + (this.frame - 32) * 15, 17, 0);
                }
                if(Hud.inRange(36, 39, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, (this.frame - 35) * 5, 17, 0);
                }
                if(Hud.inRange(40, 43, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, 20 - (this.frame - 39) * 6, 17, 0);
                }
                if(this.frame > 43)
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, 10, 17, 0);
                }
                // Sprite 8 appears at y 79 on frames 43-44 and at 72 from frame 45; it shows the
                // getImage(8, 5) variant on frames 47-48 and the raw image after that.
                if(Hud.inRange(43, 44, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(8), 120, 79, 17, 0);
                }
                if(Hud.inRange(47, 48, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getImage(8, (byte) 5), 120, 72, 17, 0);
                }
                if(this.frame > 48 || Hud.inRange(45, 46, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(8), 120, 72, 17, 0);
                }
                // main.drawPressAnyKeyPrompt() is called on every frame after 48 until something changes the
                // state.
                if(this.frame > 48)
                {
                    main.drawPressAnyKeyPrompt();
                }
                break;
            // Phase 1 counts frame from 1 and needs it to start low; within this class frame is
            // reset only by the constructor.
            case 1:
                // Frames 1-2 shift the rested sprites 5 px per frame, with sprite 5 moving up 10
                // px per frame, before they fly out.
                if(Hud.inRange(1, 2, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(0), -Hud.uiSheet.getRaw(0).getWidth() / 2 + 171 - this.frame * 5 + this.offsetX,
                            93 + this.frame * 5 + this.bobOffsets[0] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(1), 240 - Hud.uiSheet.getRaw(1).getWidth() / 2 - 171 + this.frame * 5 + this.offsetX,
                            93 + this.frame * 5 + this.bobOffsets[1] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(3), -Hud.uiSheet.getRaw(3).getWidth() / 2 + 180 - this.frame * 5 + this.offsetX,
                            180 - this.frame * 5 + this.bobOffsets[3] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(4), 240 - Hud.uiSheet.getRaw(4).getWidth() / 2 + this.frame * 5 - 200 + this.offsetX,
                            155 - this.frame * 5 + this.bobOffsets[4] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(5), 120 + this.offsetX, 108 - this.frame * 10 + this.bobOffsets[5] + this.offsetY, 17, 0);
                }
                // Frames 3-8 carry the sprites off at 15 px per frame from a point 10 px past
                // their rest point, e.g. sprite 0 at frame 3 is at x offset 171 - 10 + 15 = 176.
                // (frame - 2) << 3 adds a further 8 px per frame downward to sprite 3.
                if(Hud.inRange(3, 8, this.frame))
                {
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(0), -Hud.uiSheet.getRaw(0).getWidth() / 2 + 171 - 10 + (this.frame - 2) * 15 + this.offsetX,
                            103 - (this.frame - 2) * 3 + this.bobOffsets[0] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(1), 240 - Hud.uiSheet.getRaw(1).getWidth() / 2 - 171 + 10 - (this.frame - 2) * 15 + this.offsetX,
                            103 - (this.frame - 2) * 3 + this.bobOffsets[1] + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(3), -Hud.uiSheet.getRaw(3).getWidth() / 2 + 180 - 10 + (this.frame - 2) * 15 + this.offsetX,
                            170 + (this.frame - 2) * 3 + this.bobOffsets[3] + ((this.frame - 2) << 3) + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(4), 240 - Hud.uiSheet.getRaw(4).getWidth() / 2 + 10 - (this.frame - 2) * 15 - 200 + this.offsetX,
                            145 - (this.frame - 2) * 3 + this.bobOffsets[4] + (this.frame - 2) * 10 + this.offsetY, 0);
                    GameCanvas.drawSprite(Hud.uiSheet.getRaw(5), 120 + this.offsetX, 88 + (this.frame - 2) * 30 + this.bobOffsets[5] + this.offsetY, 17, 0);
                }
                // Sprites 6 and 8 stay fixed through the whole exit phase.
                GameCanvas.drawSprite(Hud.uiSheet.getRaw(6), 120, 10, 17, 0);
                GameCanvas.drawSprite(Hud.uiSheet.getRaw(8), 120, 72, 17, 0);
                if(this.frame > 8)
                {
                    // The switch happens on frame 9, and frame is still incremented below in the
                    // same call.
                    GameScreen.switchScene(2);
                }
                break;
            default:
                break;
        }
        // While Hud.paused is set, the frame count holds and every timed window freezes, but the
        // scene is still redrawn and the fade still updates.
        if(!Hud.paused)
        {
            ++this.frame;
        }
        Hud.updateFade();
    }

    /**
     * Works on the scene being left: only leaving scene 5 does anything, dropping both the bank's
     * cache and the reference before asking the VM to collect.
     */
    public final void exit()
    {
        switch(GameScreen.previousSceneId)
        {
            case 5:
                sheet.clearCache();
                sheet = null;
                System.gc();
                break;
            default:
                break;
        }
    }

    /**
     * Fills the screen black and draws the label top-centred at y 151 with a left soft-key label;
     * it reads no input itself.
     */
    public static void drawPaused()
    {
        GameCanvas.graphics.setColor(0);
        GameCanvas.graphics.fillRect(0, 0, 240, 320);
        GameCanvas.graphics.setColor(0xFFFFFF);
        GameCanvas.graphics.drawString("Tạm dừng...", 120, 151, 17);
        GameScreen.drawLeftSoftKey("Tiếp tục", 0xFFFFFF);
    }

    /**
     * loadIndex and loadIdle are set before the thread starts, so tickLoad treats the step as busy
     * from this call on. Like finishLoad and runLoad, it locks on the class.
     */
    private static synchronized void startLoad(int s)
    {
        loadIndex = s; loadIdle = false;
        loadTask = new LoadTask();
        new Thread(loadTask).start();
    }

    /**
     * Marks the current step done and clears the index and the task. It shares the class lock with
     * runLoad, so it waits while a runLoad call is still running.
     */
    public static synchronized void finishLoad()
    {
        loadIdle = true; loadIndex = -1; loadTask = null;
    }
    /**
     * False only between startLoad and finishLoad.
     */
    public static boolean isLoadIdle()
    {
        return loadIdle;
    }

    /**
     * Loads the step in loadIndex, which startLoad sets. The class lock is held for the whole
     * load, so startLoad or finishLoad calls from other threads wait until it returns.
     */
    public static final synchronized void runLoad() {
        // loadPhase is -1 while the loading screen runs (set in startLoading) and -100 once it has
        // finished, so only loading-screen steps go through main.loadSceneResources.
        if(loadPhase >= -1)
        {
            try {
                main.loadSceneResources(loadIndex);
            }
            catch(Exception e)
            {
                // A failing step is only printed. loadIdle is not touched here, so the wait in
                // tickLoad still depends on finishLoad being called.
                String errorMsg = "loading err in loadByThread!!!" + e.getMessage();
                System.out.println(errorMsg);
            }
        }
        else
        {
            GameScreen.loadDirect(loadIndex);
        }
    }

    // Starts a load step every other tick and waits while one is still running
    private static void tickLoad()
    {
        // Loads only advance on ticks where GameScreen.tick is even; odd ticks only run the
        // completion check below.
        if(GameScreen.tick % 2 == 0)
        {
            // Even progress values start a step and odd values are wait points. From -1 the
            // counter goes to 4 (start), 9 (wait), 14 (start) and so on up to 114 (start), 119
            // (wait), 124, so twelve steps run, with indexes 4, 14, ..., 114.
            try
            {
                if(progress % 2 == 0)
                {
                    startLoad(progress);
                }
                else
                {
                    if(!loadIdle)
                    {
                        return;
                    }
                }
            }
            catch(Exception e)
            {
                // A failure to start the thread is logged and progress still advances, so that
                // step gets no wait.
                Log.error("loading err:", e.getMessage());
            }
        }

        // 84 + 36 = 120. Progress passes 119 and lands on 124, which switches to the intro. loadPhase
        // -100 sends later runLoad calls to GameScreen.loadDirect instead of main.loadSceneResources.
        if(progress >= 84 + 36)
        {
            // Loading done: switch to the intro
            GameScreen.switchScene(4);
            loadPhase = -100;
        }
        if(GameScreen.tick % 2 == 0)
        {
            // Only even ticks move progress, matching the start and wait checks above.
            progress += 5;
        }

    }

    /**
     * Draws the about screen and handles its keys in the same call: -7 quits and -6 opens the web
     * page. If loading the image throws, aboutImage stays null and the load is tried again on the
     * next call.
     */
    public static void drawAbout()
    {
        if(aboutImage == null)
        {
            try
            {
                ImageBank bank = new ImageBank("g", 15, 0);
                bank.closeStream();
                aboutImage = bank.getRaw(3);

            }
            catch(Exception ex)
            {
            }
            ;

        }

        GameCanvas.graphics.drawImage(aboutImage, 120, 160, 3);

        // Lines are drawn top-centred at y 88, 111 and 134.
        int start = 88;

        GameCanvas.graphics.setColor(0xFFFFFF);
        for(int i = 0; i < aboutLines.length; ++i) {
            GameCanvas.graphics.drawString(aboutLines[i], 120, start, 17);
            start += 23;
        }
        switch (GameCanvas.keyCode) {
            case -7:
                GameCanvas.quit();
                break;
            case -6:
                GameScreen.openUrl("http://games.example");
                break;
        }

        // left and right softkey labels
        GameScreen.drawLeftSoftKey("Xác nhận", 0xFFFFFF);
        GameScreen.drawRightSoftKey("Rời khỏi", 0xFFFFFF);
    }

    /**
     * Switches to scene 5, whose paint drives tickLoad; the -1 makes runLoad send steps to
     * main.loadSceneResources until tickLoad sets -100.
     */
    public static void startLoading()
    {
        try
        {
            // loadPhase is set only after switchScene returns. If switchScene throws, loadPhase keeps its
            // old value and the error is printed.
            GameScreen.switchScene(5);
            loadPhase = -1;
        }
        catch(Exception ex)
        {
            String errorMsg = "Loading Err @ " + loadPhase;
            System.out.println(errorMsg);
            ex.printStackTrace();
        }
    }

    /**
     * Fills the prompt and intro fields from bank "g" only while introBackground is null;
     * promptLeft and introLeft come from the same index, 7. Any exception is swallowed, so fields
     * assigned before the failure keep their images and the later ones stay null.
     */
    public static void loadIntroImages() {
        if (introBackground == null) {
            try
            {
                ImageBank bank = new ImageBank("g", 15, 0x0f);
                introBackground = bank.getRaw(0);
                introMiddle = bank.getRaw(5);
                introRight = bank.getRaw(6);
                introLeft = bank.getRaw(7);
                introLeftDrop = bank.getRaw(8);
                introRightRise = bank.getRaw(9);
                introSpark = bank.getRaw(10);
                introSpriteLow = bank.getRaw(11);
                introSpriteHigh = bank.getRaw(12);

                bank.getRaw(1);
                promptRight = bank.getRaw(4);
                promptSoftLeft = bank.getRaw(13);
                promptSoftRight = bank.getRaw(14);
                promptLeft = bank.getRaw(7);
                promptBackground = bank.getRaw(1);

                // Closed only after every getRaw call has run, and skipped if any of them throws.
                bank.closeStream();
            } catch (Exception exception3) {
            }
        }
    }

}
