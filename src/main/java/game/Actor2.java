/*
 * Runs one key-driven actor as a frame-by-frame state machine, where the state number picks its
 * motion, its image and its next state. Each move() call copies the keys into pressedKey/heldKey
 * and saves the old position in prevX/prevY. It then lets decideNextState pick a state, applies
 * walking, selectImage and adjustForState, and clamps to the camera in updatePosition. Next it
 * sweeps tiles from the old to the new position through BambooFlightScreen to land, stop at walls
 * or drop into pits, and finally advances tick. setState zeroes tick, so code that must keep an
 * arc's progress saves tick and writes it back after the call. Position and drawing share static
 * state with Hud (camera bounds, viewport, scrollOffset) and GameScreen (sceneId, pauseMenuOpen),
 * and draw() stacks its layers through SlotTable.
 */
package game;

import app.core.GameCanvas;
import app.core.graphics.ImageFilters;
import javax.microedition.lcdui.Graphics;

/**
 * Each instance has one kind from 1 to 5, fixed at construction. The kind picks the hitbox size,
 * the image table and some behaviour. Kind 4 never steers jumps from keys, never touches
 * Hud.scrollOffset and skips all tile collision in move().
 */
public final class Actor2 {
    /**
     * Screen coordinates derived from posX/posY by adding Hud.viewport.x. updatePosition also adds
     * viewport.y to screenY, but update() does not.
     */
    protected int screenX;
    protected int screenY;
    /**
     * World position. posX is the horizontal centre used by the edge probes at posX ± halfWidth.
     * posY is the feet line: each body rectangle ends at posY and extends upward by its height.
     */
    protected int posX;
    protected int posY;
    /**
     * Per-frame shake or bob from adjustForState, which zeroes both first. Drawing adds offsetX
     * and subtracts offsetY.
     */
    protected int offsetX;
    protected int offsetY;
    /**
     * Position at the start of the frame. move() and applyMovement save it before any motion, and
     * every collision sweep measures its distance from here.
     */
    protected int prevX;
    protected int prevY;
    /**
     * Extra sprite drawn by drawSprite, with -1 meaning none. adjustForState resets it each frame,
     * so it shows only in states that set it.
     */
    protected int spriteId;
    /**
     * Shift of the extra sprite from the body position, set only by states 26 and 27.
     */
    protected int drawOffsetX;
    protected int drawOffsetY;
    /**
     * Frame of spriteId, or -1 when the state leaves it unset. On some ticks a sprite id is set
     * while the frame stays -1.
     */
    private int frame;
    /**
     * Frames spent in the current state. setState sets it to 0, move() adds one unless the pause
     * menu is open, and update() adds one unconditionally.
     */
    protected int tick;
    /**
     * Current state number. It is changed through setState, except in placeAt, which writes it
     * directly.
     */
    protected int state;
    /**
     * SlotTable key of the body image, chosen by selectImage. A value of 0 or below makes draw()
     * skip every body layer and draw only the state 31 overlay.
     */
    protected int imageId;
    /**
     * Horizontal direction of this frame's move: 0 for none, 1 for left, 4 for right. The
     * collision sweeps switch on it.
     */
    private int direction;
    private int kind;
    protected boolean facingRight;
    protected boolean finished;
    /**
     * Projectile spawned by selectImage in states 8, 9 and 28. On the ground, decideNextState only
     * starts variant 2 or 4 attacks while it is null. move() clears it once it leaves the screen
     * band.
     */
    protected Actor effect;
    /**
     * body is the world-space hitbox and screenBody is the same rectangle in screen space. Both
     * are rebuilt by updateHitbox.
     */
    protected CollisionRect body;
    protected CollisionRect screenBody;
    /**
     * Horizontal distance from posX to each edge probe. It is 8 for kinds 1, 2 and 4 and 0 for the
     * others.
     */
    protected int halfWidth;
    /**
     * When false, move() feeds both key fields a fixed value that matches no key case, so the
     * actor gets no key-driven transitions. placeAt sets it back to true.
     */
    protected boolean active;
    /**
     * Set while the actor recovers from a hit. setState(12) is ignored while it is set, and draw()
     * blinks the actor.
     */
    protected boolean flashing;
    /**
     * pressedKey copies GameCanvas.keyCode and heldKey copies GameCanvas.heldKey at the start of
     * each move()/update(). Most transitions switch on these two copies.
     */
    private int pressedKey;
    private int heldKey;
    /**
     * Frames counted by selectImage while flashing. It is cleared with flashing after 20 frames,
     * or after 10 frames for kind 5.
     */
    protected int flashTimer;
    /**
     * Picks which attack state the attack key starts, for example 1 gives 6, 2 gives 8 and 6 gives
     * 11 for kind 1 on the ground. Variant 3 sends damage and long attacks to state 21.
     */
    protected int variant;
    protected int health;
    /**
     * True only during ticks 0 and 1 of state 23. While it is set, draw() uses drawMapped for the
     * body.
     */
    protected boolean shielded = false;
    /**
     * Number of times state 24 has passed into 25. At 2, the next state 24 ends at tick 6 and
     * returns to idle, which clears it.
     */
    private int hitCount = 0;
    private boolean airAttackUsed = false;
    /**
     * Slot 0 is the airborne state and slot 1 the tick to resume once an air attack ends.
     * tryAirAttack writes them and the attack states' exits read them.
     */
    private int[] savedState = new int[2];
    /**
     * Current frame of the state 31 overlay, stepped from 21 toward 24 by Hud.stepCounter. It is
     * drawn only while it is above 0.
     */
    private int extraFrame = 0;
    /**
     * Sets how far the state 7 panel bar fills: 18 px per level, revealed two ticks per level.
     */
    protected int powerLevel = 0;
    /**
     * Row selector for the state 7 panel images. Row (skin - 1) * 22 of the sheet is read, and 7
     * and 8 use their own layouts.
     */
    protected int skin = 0;

    /**
     * kind must be 1 to 5. body and screenBody are only created for those kinds, and updateHitbox
     * reads both. Kinds 3 and 5 keep halfWidth 0, so their edge probes sit on posX.
     */
    public Actor2(int kind, int x, int y) {
        this.health = Margins.defaultHealth;
        this.kind = kind;
        // placeAt runs before body exists. That works because it only calls selectImage, which
        // never reads body, but nothing may call updateHitbox before the switch below.
        this.placeAt(x, y, 1);
        this.flashing = false;
        // Kind 1 is 16x40, kinds 2 and 4 are 20x50 and kinds 3 and 5 are 16x30, all anchored to
        // the passed point. updateHitbox later keeps these sizes and only moves the rectangles,
        // except for kind 1, whose bounds it rewrites.
        switch (kind) {
            case 1:
                this.body = new CollisionRect(x, y, 16, 40);
                this.screenBody = new CollisionRect(x, y, 16, 40);
                break;
            case 2:
            case 4:
                this.body = new CollisionRect(x, y, 20, 50);
                this.screenBody = new CollisionRect(x, y, 20, 50);
                break;
            case 3:
            case 5:
                this.body = new CollisionRect(x, y, 16, 30);
                this.screenBody = new CollisionRect(x, y, 16, 30);
                break;
            default:
                break;
        }

        this.facingRight = true;
        // Only kinds 1, 2 and 4 get probes 8 px either side of posX. Kinds 2 and 4 place their
        // body's left edge at posX - 8, so a 20-wide body reaches posX + 12.
        switch (kind) {
            case 1:
                this.halfWidth = 8;
                break;
            case 2:
            case 4:
                this.halfWidth = 8;
                break;
            default:
                break;
        }
        // A fresh actor ends with 10 health and variant 1, so a kind 1 attack press on the ground
        // starts state 6.
        this.health = 10;
        this.variant = 1;
    }

    protected final void placeAt(int x, int y, int newState) {
        this.posX = x;
        this.posY = y;
        this.state = newState;
        this.finished = false;
        // placeAt leaves tick unchanged. In states 8 and 9, and in state 28 for kind 1,
        // selectImage spawns a projectile if tick is 3, and it advances flashTimer if flashing is
        // set.
        this.selectImage();
        this.active = true;
        // Health goes back to 10 on every placement, including reset().
        this.health = 10;
    }

    /**
     * posX is kept so that both body edges stay within [Hud.cameraX, Hud.cameraEnd]. Example:
     * cameraEnd 240 and halfWidth 8 turn posX 236 into 232. If the map is narrower than 2 *
     * halfWidth, the left clamp wins.
     */
    protected final void updatePosition() {
        if (this.posX + this.halfWidth > Hud.cameraEnd) {
            this.posX = Hud.cameraEnd - this.halfWidth;
        }

        if (this.posX - this.halfWidth < Hud.cameraX) {
            this.posX = Hud.cameraX + this.halfWidth;
        }

        // These are recomputed after clamping, so a clamped posX is what reaches the hitbox and
        // the screen.
        this.screenX = this.posX + Hud.viewport.x;
        this.screenY = this.posY + Hud.viewport.y;
        this.updateHitbox();
        // screenY includes viewport.y here. For example, posY 340 with viewport.y 10 gives 350,
        // which marks the actor finished. Falls in state 19 end this way.
        if (this.screenY >= 350) {
            this.finished = true;
        }

    }

    protected final void setState(int newState) {
        // A hit request (12) that arrives while flashing is dropped before anything changes, so
        // tick, state and health stay as they were.
        switch (newState) {
            case 12:
                if (this.flashing) {
                    return;
                }
                break;
            default:
                break;
        }
        this.state = newState;
        this.tick = 0;
        // Entering 12 starts the flash except in scene 28. In that scene hits neither flash nor
        // cost health.
        switch (this.state) {
            case 12:
                if (GameScreen.sceneId != 28) {
                    this.flashing = true;
                }
                break;
            default:
                break;
        }
        // Each entry into 12 or 17 costs one health outside scene 28. State 17 is not blocked by
        // flashing, so it can take health during a flash. decideNextState sends the actor to 19
        // once health reaches 0.
        switch (this.state) {
            case 12:
            case 17:
                if (GameScreen.sceneId != 28) {
                    --this.health;
                }
                break;
            default:
                break;
        }
    }

    protected final void setPosition(int x, int y) {
        // Only the position changes. Hitbox, screen coordinates and prevX/prevY stay stale until
        // updatePosition or updateHitbox runs.
        this.posX = x;
        this.posY = y;
    }

    protected final void adjustForState() {
        // Every per-frame drawing offset starts from zero, so states not handled below draw with
        // no shake and no extra sprite.
        this.offsetX = 0;
        this.offsetY = 0;
        this.spriteId = -1;
        this.frame = -1;
        this.drawOffsetX = 0;
        this.drawOffsetY = 0;
        adjust:
        switch (this.state) {
            // Side jump. The facing is read from GameCanvas.keyCode directly rather than from the
            // saved pressedKey.
            case 3:
                if (this.kind != 4) {
                    switch (GameCanvas.keyCode) {
                        case -4:
                        case 54:
                            this.facingRight = true;
                            break;
                        case -3:
                        case 52:
                            this.facingRight = false;
                            break;
                        default:
                            break;
                    }
                }

                // Ticks 2 to 7 move 6 px in the facing direction and rise 24, 20, 16, 12, 8 and 4
                // px, 84 px in all. Tick 8 adds 6 px more, for 42 px of horizontal travel.
                // decideNextState turns the jump into fall 14 once tick passes 8.
                switch (this.tick) {
                    case 0:
                    case 1:
                        break;
                    case 8:
                        this.posX += this.facingRight ? 6 : -6;
                        break;
                    default:
                        if (Hud.inRange(2, 7, this.tick)) {
                            this.posX += this.facingRight ? 6 : -6;
                            this.posY -= 24 - 4 * (this.tick - 2);
                        }
                        break;
                }
                break;
            case 4:
                // The actor bobs by 1 px on odd ticks for as long as the state lasts.
                this.offsetY = this.tick % 2 == 0 ? 0 : 1;
                break;
            case 8:
                // For ticks 0 to 5, sprite 161 shows frames 21, 21, 22, 22, 23 and 23 (tick / 2 +
                // 21).
                if (Hud.inRange(0, 5, this.tick)) {
                    this.spriteId = 161;
                    this.frame = this.tick / 2 + 21;
                }
                break;
            case 12:
                // Knockback pushes 5 px away from the facing on each of ticks 0 to 3, 20 px in
                // all. Ticks 0 and 1 also lift the sprite 10 px with frames 21 and 22, and tick 2
                // shows frame 23. Tick 3 pushes with frame left at -1. From tick 4 on nothing
                // moves.
                if (GameScreen.sceneId != 28) {
                    this.spriteId = 38;
                    switch (this.tick) {
                        case 0:
                        case 1:
                            this.posX += this.facingRight ? -5 : 5;
                            this.offsetY = 10;
                            this.frame = 21 + this.tick;
                            break adjust;
                        case 2:
                            this.frame = 23;
                            break;
                        case 3:
                            break;
                        default:
                            break adjust;
                    }
                    this.posX += this.facingRight ? -5 : 5;
                }
                break;
            case 13:
                // Straight jump. It has the same 84-px rise over ticks 2 to 7 as the side jump,
                // but sideways motion comes only from the keys.
                if (this.kind != 4) {
                    // In a straight jump, the held key takes precedence over the pressed key
                    // for the 6-px drift.
                    switch (this.heldKey) {
                        case -4:
                        case 54:
                            this.posX += 6;
                            this.facingRight = true;
                            break;
                        case -3:
                        case 52:
                            this.posX -= 6;
                            this.facingRight = false;
                            break;
                        default:
                            switch (this.pressedKey) {
                                case -4:
                                case 54:
                                    this.facingRight = true;
                                    this.posX += 6;
                                    break;
                                case -3:
                                case 52:
                                    this.facingRight = false;
                                    this.posX -= 6;
                                    break;
                                default:
                                    break;
                            }
                            break;
                    }
                }

                switch (this.tick) {
                    case 0:
                    case 1:
                    case 8:
                        break;
                    default:
                        if (Hud.inRange(2, 7, this.tick)) {
                            this.posY -= 24 - 4 * (this.tick - 2);
                        }
                        break;
                }
                break;
            case 14:
                // Fall after a side jump. The held key may flip the facing, and the actor then
                // drifts 6 px that way every frame.
                if (this.kind != 4) {
                    switch (this.heldKey) {
                        case -4:
                        case 54:
                            this.facingRight = true;
                            break;
                        case -3:
                        case 52:
                            this.facingRight = false;
                            break;
                        default:
                            break;
                    }
                }

                this.posX += this.facingRight ? 6 : -6;
                // The drop grows by 4 px per tick (0, 4, 8, 12, 16, 20 for ticks 0 to 5, 60 px in
                // all), then stays at 20 px per frame.
                if (Hud.inRange(0, 5, this.tick)) {
                    this.posY += 4 * this.tick;
                    break;
                }

                this.posY += 20;
                break;
            case 15:
                // Fall after a straight jump or a walk off an edge. It drifts only while a
                // direction key is held and follows the same drop curve as state 14. This state
                // has no kind 4 exclusion.
                switch (this.heldKey) {
                    case -4:
                    case 54:
                        this.facingRight = true;
                        this.posX += 6;
                        break;
                    case -3:
                    case 52:
                        this.facingRight = false;
                        this.posX -= 6;
                        break;
                    default:
                        break;
                }

                if (Hud.inRange(0, 5, this.tick)) {
                    this.posY += 4 * this.tick;
                    break;
                }

                this.posY += 20;
                break;
            case 17:
                // Same sprite and frames as the hit state 12, but with no push and no scene check.
                this.spriteId = 38;
                switch (this.tick) {
                    case 0:
                    case 1:
                        this.offsetY = 10;
                        this.frame = 21 + this.tick;
                        break;
                    case 2:
                        this.frame = 23;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                // Ticks 5 to 9 rise 10 px each, 50 px in all. From tick 10 the actor drops 10 px
                // every frame, until updatePosition marks it finished at screenY 350.
                if (Hud.inRange(5, 9, this.tick)) {
                    this.posY -= 10;
                }
                if (this.tick > 9) {
                    this.posY += 10;
                }
                break;
            case 23:
                // shielded is true only for ticks 0 and 1 and is cleared on every later tick of
                // this state.
                switch (this.tick) {
                    case 0:
                    case 1:
                        this.shielded = true;
                        break;
                    default:
                        this.shielded = false;
                        break;
                }
                break;
            case 24:
                // The body shakes 1 px left and right during ticks 0 to 5.
                if (Hud.inRange(0, 5, this.tick)) {
                    this.offsetX = this.tick % 2 == 0 ? -1 : 1;
                }
                break;
            case 26:
                // Sprite 167 sits 30 px ahead and 20 px up and moves 4 px further each tick. For
                // example, tick 5 facing right gives drawOffsetX 50. Frames cycle 21, 21, 22, 22,
                // 23, 23.
                this.spriteId = 167;
                this.drawOffsetX = (this.facingRight ? 4 * this.tick : -4 * this.tick) + (this.facingRight ? 30 : -30);
                this.drawOffsetY = 20;
                this.frame = this.tick / 2 % 3 + 21;
                break;
            case 27:
                // Kind 1 shows sprite 201 5 px ahead and 30 px up, with frames set on ticks 0, 1,
                // 3, 4 and 5 only. Kind 5 shows sprite 33 with frames 21 to 23 on ticks 1 to 3.
                switch (this.kind) {
                    case 1:
                        this.spriteId = 201;
                        this.drawOffsetX = this.facingRight ? 5 : -5;
                        this.drawOffsetY = 30;
                        switch (this.tick) {
                            case 0:
                                this.frame = 21;
                                break;
                            case 1:
                                this.frame = 22;
                                break;
                            case 3:
                            case 5:
                                this.frame = 23;
                                break;
                            case 4:
                                this.frame = 24;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 5:
                        this.spriteId = 33;
                        if (Hud.inRange(1, 3, this.tick)) {
                            this.frame = this.tick - 1 + 21;
                        }

                        this.drawOffsetX = 7;
                        this.drawOffsetY = 40;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                // Only the sprite id is set, so frame stays -1. The state 31 underlay and overlay
                // are drawn separately in draw().
                this.spriteId = 110;
                break;
            case 33:
                // Bobs opposite to state 4: 1 px on even ticks.
                this.offsetY = this.tick % 2 == 0 ? 1 : 0;
                break;
            default:
                break;
        }

        // Hud.scrollOffset is shared static state. Kind 4 never reads or writes it here, while
        // every other kind either adds to it in an airborne state or clears it.
        if (this.kind != 4) {
            switch (this.state) {
                case 3:
                case 13:
                case 14:
                case 15:
                    // While jumping or falling, scrollOffset takes a quarter of the vertical move;
                    // the division truncates toward zero. Example: a 20-px drop adds 5, and a 3-px
                    // rise adds 0. The offset is kept only while it stays at 0 or below, above
                    // where the jump began. In any other state, or once it turns positive, it
                    // resets to 0.
                    Hud.scrollOffset += (this.posY - this.prevY) / 4;
                    if (Hud.scrollOffset <= 0) {
                        return;
                    }
                    break;
                default:
                    break;
            }
            Hud.scrollOffset = 0;
        }
    }

    private void decideNextState() {
        // The next state depends on the current state and on pressedKey/heldKey. Most branches
        // return after setState, which zeroes tick. Branches that break instead reach the
        // setState(1) at the end and return to idle.
        switch (this.state) {
            case 1:
                // If neither feet-level edge probe is blocked, the tiles 10 px below both edges
                // are checked. If none is 1 or 4, the actor starts falling (15). Otherwise posY
                // goes down 8 px, and move()'s state 1 probe lifts it 8 px back once the feet are
                // inside ground. Kind 4 skips this check.
                if (this.kind != 4 && !BambooFlightScreen.isBlocked(this.posX - this.halfWidth, this.posY) && !BambooFlightScreen.isBlocked(this.posX + this.halfWidth, this.posY)) {
                    if (BambooFlightScreen.getTile(this.posX - this.halfWidth, this.posY + 10) != 1 && BambooFlightScreen.getTile(this.posX + this.halfWidth, this.posY + 10) != 1 && BambooFlightScreen.getTile(this.posX - this.halfWidth, this.posY + 10) != 4 && BambooFlightScreen.getTile(this.posX + this.halfWidth, this.posY + 10) != 4) {
                        this.setState(15);
                        return;
                    }

                    this.posY += 8;
                }

                if (this.kind == 4) {
                    // Kind 4 only knows the attack state 26 and the side jump 3 from idle. Every
                    // other key leaves it idle.
                    switch (this.pressedKey) {
                        case -5:
                        case 53:
                            this.setState(26);
                            break;
                        case -4:
                        case 50:
                        case 51:
                        case 54:
                        case 116:
                        case 121:
                            if (this.kind == 4) {
                                this.setState(3);
                                return;
                            }
                            break;
                        default:
                            break;
                    }
                    return;
                }

                switch (this.pressedKey) {
                    case -5:
                    case 53:
                        // A ground attack needs no projectile in flight. Kind 1 maps variants 1,
                        // 2, 3 and 6 to states 6, 8, 10 and 11, and kind 2 always uses 9. Any
                        // other variant of kind 1 does nothing.
                        if (this.effect == null) {
                            switch (this.kind) {
                                case 1:
                                    switch (this.variant) {
                                        case 1:
                                            this.setState(6);
                                            break;
                                        case 2:
                                            this.setState(8);
                                            break;
                                        case 3:
                                            this.setState(10);
                                            break;
                                        case 6:
                                            this.setState(11);
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 2:
                                    this.setState(9);
                                    break;
                                case 4:
                                    this.setState(26);
                                    break;
                                default:
                                    break;
                            }

                            // The held key is read after the pressed-key choice and can replace
                            // it.
                            switch (this.heldKey) {
                                case -5:
                                case 53:
                                    if (this.effect == null) {
                                        switch (this.kind) {
                                            case 1:
                                                switch (this.variant) {
                                                    case 1:
                                                        this.setState(6);
                                                        break;
                                                    default:
                                                        break;
                                                }
                                                break;
                                            default:
                                                break;
                                        }
                                    }
                                    break;
                                // When the up keys are held while the attack key is pressed, the
                                // straight jump replaces the attack chosen just above.
                                case -1:
                                case 50:
                                case 116:
                                    if (this.state != 4) {
                                        this.setState(13);
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    // Pressing a direction key starts walking. The actual 6-px steps are applied
                    // in move() from heldKey.
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        if (this.state != 4) {
                            this.setState(2);
                        }
                        break;
                    case -1:
                    case 50:
                    case 116:
                        if (this.state != 4) {
                            this.setState(13);
                        }
                        break;
                    // Side jumps set the facing before the state change, and adjustForState then
                    // moves in that direction.
                    case 49:
                    case 114:
                        if (this.state != 4) {
                            this.facingRight = false;
                            this.setState(3);
                        }
                        break;
                    case 51:
                    case 121:
                        if (this.state != 4) {
                            this.facingRight = true;
                            this.setState(3);
                        }
                        break;
                    default:
                        // With no listed key pressed, a held direction key still starts walking.
                        switch (this.heldKey) {
                            case -4:
                            case -3:
                            case 52:
                            case 54:
                                if (this.state != 4) {
                                    this.setState(2);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return;
            case 2:
                // Walking uses the same fall check as idle but applies it to every kind, kind 4
                // included.
                if (!BambooFlightScreen.isBlocked(this.posX - this.halfWidth, this.posY) && !BambooFlightScreen.isBlocked(this.posX + this.halfWidth, this.posY)) {
                    if (BambooFlightScreen.getTile(this.posX - this.halfWidth, this.posY + 10) != 1 && BambooFlightScreen.getTile(this.posX + this.halfWidth, this.posY + 10) != 1 && BambooFlightScreen.getTile(this.posX - this.halfWidth, this.posY + 10) != 4 && BambooFlightScreen.getTile(this.posX + this.halfWidth, this.posY + 10) != 4) {
                        this.setState(15);
                        return;
                    }

                    this.posY += 8;
                }

                // Walking continues only while a direction key is held. It returns without
                // setState so tick keeps running for the walk cycle, and any unlisted held key
                // returns the actor to idle. An attack with variant 3 while walking leaves the
                // state as it is.
                switch (this.heldKey) {
                    case -5:
                    case 53:
                        if (this.effect == null) {
                            switch (this.kind) {
                                case 1:
                                    switch (this.variant) {
                                        case 1:
                                            this.setState(6);
                                            return;
                                        case 2:
                                            this.setState(8);
                                            return;
                                        case 6:
                                            this.setState(11);
                                            return;
                                        default:
                                            return;
                                    }
                                case 2:
                                    this.setState(9);
                                    return;
                                default:
                                    break;
                            }
                        }
                        return;
                    case -4:
                    case -3:
                    case 52:
                    case 54:
                        return;
                    case -1:
                    case 50:
                    case 116:
                        this.setState(13);
                        return;
                    case 49:
                    case 114:
                        this.facingRight = false;
                        this.setState(3);
                        return;
                    case 51:
                    case 121:
                        this.facingRight = true;
                        this.setState(3);
                        return;
                    default:
                        this.setState(1);
                        return;
                }
            case 3:
                // Only ticks 0 to 8 of the side jump accept an air attack. If one starts, tick is
                // 0 again and the exit below does not fire.
                if (Hud.inRange(0, 8, this.tick)) {
                    this.tryAirAttack();
                }

                if (this.tick > 8) {
                    if (this.state == 13) {
                        this.setState(15);
                        return;
                    }

                    this.setState(14);
                    return;
                }
                return;
            case 4:
                // State 4 is held only while key 42 (KEY_STAR) is the held key. Otherwise it
                // drops to idle through the setState(1) at the bottom.
                if (this.heldKey != 42) {
                    break;
                }
                return;
            case 6:
                // The state lasts as long as the attack key is held. Once it is released,
                // handleInputKeys chooses the next state and re-arms the air attack.
                if (this.heldKey != 53 && this.heldKey != -5) {
                    this.handleInputKeys();
                    return;
                }
                return;
            case 8:
                // The attack lasts ticks 0 to 6. selectImage spawns the projectile at tick 3 and
                // the exit comes at tick 7.
                if (this.tick > 6) {
                    if (this.airAttackUsed) {
                        // setState clears tick, so the saved tick must be assigned after it, not
                        // before. A buffered fall resumes at the same point of its arc. A buffered
                        // jump resumes as a fall from tick 0, because tryAirAttack stores tick 0
                        // for it.
                        this.setState(this.savedState[0]);
                        this.tick = this.savedState[1];
                        return;
                    }

                    this.setState(1);
                    return;
                }
                return;
            case 9:
                // Same timing and exit as state 8. selectImage spawns the projectile at tick 3.
                if (this.tick > 6) {
                    if (this.airAttackUsed) {
                        this.setState(this.savedState[0]);
                        this.tick = this.savedState[1];
                        return;
                    }

                    this.setState(1);
                    return;
                }
                return;
            case 10:
                // The long attack runs for ticks 0 to 11. Variant 3 then holds in state 21, and
                // others return to idle.
                if (this.tick > 11) {
                    switch (this.variant) {
                        case 3:
                            this.setState(21);
                            return;
                        default:
                            this.setState(1);
                            return;
                    }
                }
                return;
            case 11:
                if (this.tick > 6) {
                    if (this.airAttackUsed) {
                        this.setState(this.savedState[0]);
                        this.tick = this.savedState[1];
                        return;
                    }

                    this.setState(1);
                    return;
                }
                return;
            case 12:
            case 17:
                // Kind 4 only waits out ticks 0 to 5 and then returns to idle at the bottom of the
                // method.
                if (this.kind == 4) {
                    if (this.tick > 5) {
                        break;
                    }
                    return;
                }

                // Health is checked before anything else, so a hit that brings health from 1 to 0
                // leads to state 19 on the next frame.
                if (this.health <= 0) {
                    this.setState(19);
                    return;
                }

                // From tick 4 the pressed key chooses the next state, with variants 2 and 4 firing
                // only if no projectile is in flight. A variant 3 actor then goes to state 21
                // whatever was chosen.
                if (this.tick > 3) {
                    switch (this.pressedKey) {
                        case -5:
                        case 53:
                            switch (this.variant) {
                                case 1:
                                    this.setState(6);
                                    break;
                                case 2:
                                    if (this.effect == null) {
                                        this.setState(8);
                                    }
                                    break;
                                case 4:
                                    if (this.effect == null) {
                                        this.setState(9);
                                    }
                                    break;
                                case 6:
                                    this.setState(11);
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case -4:
                        case -3:
                        case 52:
                        case 54:
                            this.setState(2);
                            break;
                        case -1:
                        case 50:
                        case 116:
                            this.setState(13);
                            break;
                        default:
                            this.setState(1);
                            break;
                    }

                    switch (this.variant) {
                        case 3:
                            this.setState(21);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 13:
                // Same window as the side jump. A straight jump that ends without an air attack
                // becomes fall 15 instead of 14.
                if (Hud.inRange(0, 8, this.tick)) {
                    this.tryAirAttack();
                }

                if (this.tick > 8) {
                    if (this.state == 13) {
                        this.setState(15);
                        return;
                    }

                    this.setState(14);
                    return;
                }
                return;
            case 14:
            // Falls accept an air attack on any tick. Landing and walls are handled by the tile
            // sweep in move().
            case 15:
                this.tryAirAttack();
                return;
            case 16:
                // Held for ticks 0 to 21, then state 21.
                if (this.tick > 21) {
                    this.setState(21);
                    return;
                }
                return;
            case 18:
                // Kind 5 goes straight to 27. Other kinds stay in 18.
                switch (this.kind) {
                    case 5:
                        this.setState(27);
                        break;
                    default:
                        break;
                }
                return;
            case 20:
                // No exit from here. The state changes only when a setState call from outside this
                // method replaces it.
                return;
            case 21:
                // Only variant 0 leaves this state, by going to idle.
                switch (this.variant) {
                    case 0:
                        this.setState(1);
                        break;
                    default:
                        break;
                }
                return;
            case 22:
                // Ticks 0 to 3, then state 20.
                if (this.tick > 3) {
                    this.setState(20);
                    return;
                }
                return;
            case 23:
                // From tick 6 on, the attack key starts the shielded combo state 24.
                if (this.tick >= 6) {
                    switch (this.pressedKey) {
                        case -5:
                        case 53:
                            this.setState(24);
                            break;
                        default:
                            break;
                    }
                    return;
                }
                return;
            case 24:
                // Example: the first two passes through 24 reach tick 9, raise hitCount to 1 and
                // then 2 and go to 25. The third pass ends at tick 6 to idle and resets hitCount.
                if (this.tick > 5 && this.hitCount >= 2) {
                    this.setState(1);
                    this.hitCount = 0;
                    return;
                }

                if (this.tick > 8) {
                    ++this.hitCount;
                    this.setState(25);
                    return;
                }
                return;
            case 25:
                // Waits with no time limit until the attack key is pressed.
                switch (this.pressedKey) {
                    case -5:
                    case 53:
                        this.setState(24);
                        break;
                    default:
                        break;
                }
                return;
            case 26:
                // Ticks 0 to 5, then idle through the end of the method.
                if (this.tick > 5) {
                    break;
                }
                return;
            case 27:
                switch (this.kind) {
                    // Kind 1 goes to 18 after tick 9. Kind 5 stays in 27 while state 18 keeps
                    // sending it back, so it never leaves this pair of states from here.
                    case 1:
                        if (this.tick > 9) {
                            this.setState(18);
                        }
                        break;
                    case 5:
                        return;
                    default:
                        break;
                }
                return;
            case 31:
                return;
            case 32:
                // State 32 holds while the held key is one of 50, -1, 53 or -5, and turns
                // into 33 when it is anything else. State 33 turns back once one of them is held.
                if (this.heldKey != 50 && this.heldKey != -1 && this.heldKey != 53 && this.heldKey != -5) {
                    this.setState(33);
                    return;
                }
                return;
            case 33:
                if (this.heldKey != 50 && this.heldKey != -1 && this.heldKey != 53 && this.heldKey != -5) {
                    return;
                }

                this.setState(32);
                return;
            case 34:
                // Ticks 0 to 7, then state 20.
                if (this.tick > 7) {
                    this.setState(20);
                    return;
                }
                return;
            default:
                return;
        }

        // Reached from state 4 when the held key changes, from states 12 and 17 for kind 4, and
        // from state 26.
        this.setState(1);
    }

    protected final void selectImage() {
        // frameA and frameB start at 0, so a kind with no entry in states 12, 17 or 20 gets
        // imageId 0 and its body is not drawn.
        int frameA = 0;
        int frameB = 0;
        switch (this.state) {
            case 1:
                // Kind 5 has no idle image, so it keeps whatever imageId it had.
                switch (this.kind) {
                    case 1:
                        this.imageId = 77;
                        break;
                    case 2:
                        this.imageId = 106;
                        break;
                    case 3:
                        this.imageId = 190;
                        break;
                    case 4:
                        this.imageId = 173;
                        break;
                    default:
                        break;
                }
                break;
            case 2:
                // Kind 1 walks through 75, 77, 76, 77 with tick % 4. Kind 2 steps its image
                // between 98 and 103 with Hud.stepCounter.
                switch (this.kind) {
                    case 1:
                        switch (this.tick % 4) {
                            case 0:
                                this.imageId = 75;
                                break;
                            case 1:
                            case 3:
                                this.imageId = 77;
                                break;
                            case 2:
                                this.imageId = 76;
                                break;
                            default:
                                break;
                        }
                        break;
                    case 2:
                        this.imageId = Hud.stepCounter(98, 103, this.imageId, 1, this.tick);
                        break;
                    default:
                        break;
                }
                break;
            case 3:
            case 13:
                // Ticks 0 and 1 show the crouch image. For kinds 2 and 4 the image changes at tick
                // 9, and ticks 15 and later keep the last one set.
                switch (this.kind) {
                    case 1:
                        switch (this.tick) {
                            case 0:
                            case 1:
                                this.imageId = 71;
                                break;
                            default:
                                this.imageId = 72;
                                break;
                        }
                        break;
                    case 2:
                        switch (this.tick) {
                            case 0:
                            case 1:
                                this.imageId = 94;
                                break;
                            default:
                                if (Hud.inRange(2, 8, this.tick)) {
                                    this.imageId = 95;
                                }

                                if (Hud.inRange(9, 14, this.tick)) {
                                    this.imageId = 96;
                                }
                                break;
                        }
                        break;
                    case 4:
                        switch (this.tick) {
                            case 0:
                            case 1:
                                this.imageId = 168;
                                break;
                            default:
                                if (Hud.inRange(2, 8, this.tick)) {
                                    this.imageId = 169;
                                }

                                if (Hud.inRange(9, 14, this.tick)) {
                                    this.imageId = 170;
                                }
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 4:
                switch (this.kind) {
                    case 1:
                        this.imageId = 67;
                        break;
                    case 2:
                        this.imageId = 86;
                        break;
                    default:
                        break;
                }
                break;
            case 5:
                switch (this.kind) {
                    case 1:
                        this.imageId = 68;
                        break;
                    default:
                        break;
                }
                break;
            case 6:
                switch (this.kind) {
                    case 1:
                        this.imageId = 77;
                        break;
                    default:
                        break;
                }
                break;
            case 7:
                switch (this.kind) {
                    case 1:
                        if (Hud.inRange(0, 10, this.tick)) {
                            this.imageId = 78;
                            break;
                        }
                        this.imageId = 79;
                        break;
                    default:
                        break;
                }
                break;
            case 8:
                switch (this.kind) {
                    case 1:
                        // An air attack (airAttackUsed) uses a different body image from a ground
                        // one.
                        this.imageId = this.airAttackUsed ? 73 : 51;
                        break;
                    default:
                        break;
                }

                // At tick 3 a type 1 projectile is placed 40 px ahead and 5 px up, facing with the
                // actor, and it replaces any earlier effect.
                if (this.tick == 3) {
                    this.effect = new Actor(1);
                    this.effect.placeAt(this.facingRight, this.posX + (this.facingRight ? 40 : -40), this.posY - 5);
                }
                break;
            case 9:
                // The kind 2 attack shows 104 on ticks 0 and 1 and 105 after that. At tick 3 it
                // places a type 2 projectile 20 px ahead and 35 px up.
                switch (this.tick) {
                    case 0:
                    case 1:
                        this.imageId = 104;
                        break;
                    default:
                        if (this.tick == 3) {
                            this.effect = new Actor(2);
                            this.effect.placeAt(this.facingRight, this.posX + (this.facingRight ? 20 : -20), this.posY - 35);
                        }

                        this.imageId = 105;
                        break;
                }
                break;
            case 10:
            case 16:
                this.imageId = 63;
                break;
            case 11:
                switch (this.tick) {
                    case 0:
                    case 1:
                        this.imageId = 52;
                        break;
                    default:
                        this.imageId = 53;
                        break;
                }
                break;
            case 12:
            case 17:
                switch (this.kind) {
                    case 1:
                        frameA = 61;
                        frameB = 62;
                        break;
                    case 2:
                        frameA = 83;
                        frameB = 84;
                        break;
                    default:
                        break;
                }

                // Ticks 0 and 1 use the first hit image and later ticks the second. Kind 4 then
                // gets -1 (body hidden) and kind 5 a fixed 205.
                switch (this.tick) {
                    case 0:
                    case 1:
                        this.imageId = frameA;
                        break;
                    default:
                        this.imageId = frameB;
                        break;
                }

                switch (this.kind) {
                    case 4:
                        this.imageId = -1;
                        break;
                    case 5:
                        this.imageId = 205;
                        break;
                    default:
                        break;
                }
                break;
            case 14:
            case 15:
                switch (this.kind) {
                    case 1:
                        this.imageId = 72;
                        break;
                    case 2:
                        this.imageId = 96;
                        break;
                    case 4:
                        this.imageId = 170;
                        break;
                    default:
                        break;
                }
                break;
            case 18:
                switch (this.kind) {
                    case 1:
                        this.imageId = 54;
                        break;
                    case 2:
                        this.imageId = 82;
                        break;
                    case 5:
                        this.imageId = 205;
                        break;
                    default:
                        break;
                }
                break;
            case 19:
                switch (this.kind) {
                    case 1:
                        this.imageId = 62;
                        break;
                    case 2:
                        this.imageId = 83;
                        break;
                    default:
                        break;
                }
                break;
            case 20:
                switch (this.kind) {
                    case 2:
                        frameA = 90;
                        frameB = 91;
                        break;
                    default:
                        break;
                }
                // Switches every two ticks, for example ticks 0 and 1 show 90 and ticks 2 and 3
                // show 91 for kind 2.
                this.imageId = this.tick / 2 % 2 == 0 ? frameA : frameB;
                break;
            case 21:
                this.imageId = 63;
                break;
            case 22:
                this.imageId = 89;
                break;
            case 23:
            case 25:
                switch (this.kind) {
                    case 2:
                        this.imageId = 107;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                switch (this.kind) {
                    case 2:
                        this.imageId = 109;
                        break;
                    default:
                        break;
                }
                break;
            case 26:
                switch (this.kind) {
                    case 4:
                        this.imageId = 172;
                        break;
                    default:
                        break;
                }
                break;
            case 27:
                switch (this.kind) {
                    case 1:
                        this.imageId = 55;
                        break;
                    case 5:
                        this.imageId = 204;
                        break;
                    default:
                        break;
                }
                break;
            case 28:
                switch (this.kind) {
                    case 1:
                        this.imageId = 56;
                        // The projectile is placed 10 px right and 20 px below posY whatever the
                        // facing.
                        if (this.tick == 3) {
                            this.effect = new Actor(12);
                            this.effect.placeAt(this.facingRight, this.posX + 10, this.posY + 20);
                        }
                        break;
                    default:
                        break;
                }
                break;
            case 29:
                this.imageId = 60;
                break;
            case 30:
                // Each image lasts two ticks in the order 58, 54, 59, 54.
                switch (this.tick / 2 % 4) {
                    case 0:
                        this.imageId = 58;
                        break;
                    case 1:
                    case 3:
                        this.imageId = 54;
                        break;
                    case 2:
                        this.imageId = 59;
                        break;
                    default:
                        break;
                }
                break;
            case 31:
                switch (this.kind) {
                    case 2:
                        // imageId 0 on odd ticks hides the body, which makes the actor blink.
                        if (this.tick % 2 == 0) {
                            this.imageId = 90;
                            break;
                        }
                        this.imageId = 0;
                        break;
                    case 3:
                        if (this.tick % 2 == 0) {
                            this.imageId = 189;
                            break;
                        }
                        this.imageId = 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                switch (this.kind) {
                    case 3:
                        this.imageId = 189;
                        break;
                    default:
                        break;
                }
                break;
            case 33:
                switch (this.kind) {
                    case 3:
                        this.imageId = 188;
                        break;
                    default:
                        break;
                }
                break;
            case 34:
                switch (this.kind) {
                    case 2:
                        // Image 92 shows on ticks 0, 1, 6 and 7 and image 93 on ticks 2 to 5, and
                        // on ticks after 7 if any.
                        switch (this.tick) {
                            case 0:
                            case 1:
                            case 6:
                            case 7:
                                this.imageId = 92;
                                break;
                            default:
                                this.imageId = 93;
                                break;
                        }
                        break;
                    default:
                        break;
                }
                break;
            default:
                break;
        }

        // selectImage runs once per move()/update() frame, so flashTimer counts frames. Kind 5
        // clears at 11 and other kinds at 21. draw() hides the actor on even counts, so about half
        // of the flash frames are drawn.
        if (this.flashing) {
            ++this.flashTimer;
            switch (this.kind) {
                case 5:
                    if (this.flashTimer > 10) {
                        this.flashing = false;
                        this.flashTimer = 0;
                    }
                    break;
                default:
                    break;
            }
            if (this.flashTimer > 20) {
                this.flashing = false;
                this.flashTimer = 0;
            }
        }

    }

    protected final void updateHitbox() {
        // Kind 1 resets its full 16x40 bounds each call. Other kinds only move their rectangle.
        // Kinds 3 and 5 use a fixed 8 instead of halfWidth, so their body spans posX - 8 to posX +
        // 8 while their probes sit on posX.
        switch (this.kind) {
            case 1:
                this.body.setBounds(this.posX - 8, this.posY - 40, 16, 40);
                break;
            case 2:
            case 4:
                this.body.setPosition(this.posX - this.halfWidth, this.posY - 50);
                break;
            case 3:
            case 5:
                this.body.setPosition(this.posX - 8, this.posY - 30);
                break;
            default:
                break;
        }

        // screenBody is the body moved into screen space. It is shifted by the view's x offset and
        // lifted by scrollOffset.
        this.screenBody.setPosition(this.body.x + Hud.viewport.x, this.body.y - Hud.scrollOffset);
    }

    private void tryAirAttack() {
        // Only pressedKey starts an air attack, not heldKey.
        switch (this.pressedKey) {
            case -5:
            case 53:
                // Only one air attack is allowed per airborne phase. airAttackUsed stays set until
                // handleInputKeys clears it on landing or in state 6. A jump resumes as the
                // matching fall from tick 0. A fall resumes at its own tick.
                if (!this.airAttackUsed) {
                    // remember which airborne state to resume after the attack
                    switch (this.state) {
                        case 3:
                            this.savedState[0] = 14;
                            this.savedState[1] = 0;
                            break;
                        case 13:
                            this.savedState[0] = 15;
                            this.savedState[1] = 0;
                            break;
                        case 14:
                        case 15:
                            this.savedState[0] = this.state;
                            this.savedState[1] = this.tick;
                            break;
                        default:
                            break;
                    }

                    // Only variants 2, 4 and 6 have an air attack. For any other variant the press
                    // still sets airAttackUsed, so no later press works until landing.
                    switch (this.variant) {
                        case 2:
                            this.setState(8);
                            break;
                        case 4:
                            this.setState(9);
                            break;
                        case 6:
                            this.setState(11);
                            break;
                        default:
                            break;
                    }

                    this.airAttackUsed = true;
                }
                break;
            default:
                break;
        }
    }

    private void handleInputKeys() {
        // Clearing airAttackUsed here re-arms the air attack. This method runs on every landing
        // and when state 6 ends.
        this.airAttackUsed = false;
        if (this.kind == 4) {
            // For kind 4, with no matching key the current state is kept, because no setState is
            // called.
            switch (this.pressedKey) {
                case -5:
                case 53:
                    this.setState(26);
                    return;
                case -4:
                case 54:
                    this.setState(3);
                    break;
                default:
                    break;
            }
            return;
        }

        // The pressed key picks a state first. A matching held key then overrides it.
        switch (this.pressedKey) {
            case -5:
            case 53:
                switch (this.variant) {
                    case 1:
                        this.setState(6);
                        break;
                    case 4:
                        this.setState(9);
                        break;
                    case 5:
                        this.setState(26);
                        break;
                    case 6:
                        this.setState(11);
                        break;
                    default:
                        break;
                }
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                if (this.kind != 4) {
                    this.setState(2);
                }
                break;
            case -1:
            case 50:
            case 116:
                this.setState(13);
                break;
            case 49:
            case 114:
                this.facingRight = false;
                this.setState(3);
                break;
            case 51:
            case 121:
                this.facingRight = true;
                this.setState(3);
                break;
            default:
                this.setState(1);
                break;
        }

        // Example: nothing pressed gives idle above, then a held 54 turns it into walking. An up
        // key held after a landing starts a new straight jump straight away.
        switch (this.heldKey) {
            case -4:
            case -3:
            case 52:
            case 54:
                this.setState(2);
                return;
            case -1:
            case 50:
            case 116:
                this.setState(13);
                break;
            case 49:
            case 114:
                this.facingRight = false;
                this.setState(3);
                return;
            case 51:
                this.facingRight = true;
                this.setState(3);
                return;
            default:
                break;
        }
    }

    /**
     * This is the per-frame step without any tile collision or map clamping. Its sprite offsets
     * are applied only in scene 22. tick always advances here, even while
     * GameScreen.pauseMenuOpen is set.
     */
    protected final void update() {
        this.pressedKey = GameCanvas.keyCode;
        this.heldKey = GameCanvas.heldKey;
        // This is the same value move() assigns when the actor is inactive. The held keys are then
        // polled in the order 52, 50, 56, 54, and the first one pressed becomes the held key.
        if (this.heldKey == 268435455) {
            if (GameScreen.isKeyPressed(52)) {
                this.heldKey = 52;
            } else if (GameScreen.isKeyPressed(50)) {
                this.heldKey = 50;
            } else if (GameScreen.isKeyPressed(56)) {
                this.heldKey = 56;
            } else if (GameScreen.isKeyPressed(54)) {
                this.heldKey = 54;
            }
        }

        // The order is state, then image, then offsets in scene 22 only. No camera clamp or hitbox
        // refresh follows, and screenY gets no viewport.y.
        this.decideNextState();
        this.selectImage();
        switch (GameScreen.sceneId) {
            case 22:
                this.adjustForState();
                break;
            default:
                break;
        }
        this.screenX = this.posX + Hud.viewport.x;
        this.screenY = this.posY;
        ++this.tick;
    }

    protected final void move() {
        // An inactive actor gets the fixed value in both key fields, so no key case matches and
        // only the tick-driven transitions run.
        if (this.active) {
            this.pressedKey = GameCanvas.keyCode;
            this.heldKey = GameCanvas.heldKey;
            if (this.heldKey == 268435455) {
                if (GameScreen.isKeyPressed(52)) {
                    this.heldKey = 52;
                } else if (GameScreen.isKeyPressed(50)) {
                    this.heldKey = 50;
                } else if (GameScreen.isKeyPressed(56)) {
                    this.heldKey = 56;
                } else if (GameScreen.isKeyPressed(54)) {
                    this.heldKey = 54;
                }
            }
        } else {
            this.pressedKey = 268435455;
            this.heldKey = 268435455;
        }

        // The old position is saved before any state or motion change, so the sweeps below cover
        // both the walking step and the adjustForState arc.
        this.prevX = this.posX;
        this.prevY = this.posY;
        this.decideNextState();
        // Walking moves 6 px per frame and takes its facing from the held key. A walking actor
        // with an unlisted held key has already gone to idle in decideNextState.
        if (this.state == 2) {
            switch (this.heldKey) {
                case -4:
                case 54:
                    this.facingRight = true;
                    this.posX += 6;
                    break;
                case -3:
                case 52:
                    this.facingRight = false;
                    this.posX -= 6;
                    break;
                default:
                    break;
            }
        }

        this.selectImage();
        // The projectile advances once per actor frame and is dropped once its screenX leaves -60
        // to 300. That lets ground attacks of variants 2 and 4 fire again.
        if (this.effect != null) {
            this.effect.prevX = this.effect.posX;
            this.effect.prevY = this.effect.posY;
            this.effect.advance();
            if (this.effect.screenX > 300 || this.effect.screenX < -60) {
                this.effect = null;
            }
        }

        this.adjustForState();
        // The direction is measured after adjustForState, so it includes jump and knockback pushes
        // as well as walking.
        this.direction = 0;
        if (this.posX > this.prevX) {
            this.direction = 4;
        }

        if (this.posX < this.prevX) {
            this.direction = 1;
        }

        // Clamping first keeps the probes inside the camera. The second updatePosition after the
        // sweeps applies any wall snap or lift, but a landing or pit leaves the block before it.
        this.updatePosition();
        collision:
        {
            if (this.kind != 4) {
                this.updateHitbox();
                switch (this.state) {
                    case 1:
                        // Columns from posX - halfWidth across the body width are checked 4 px
                        // above the feet. The first ground tile found lifts the actor by 8 px
                        // once, which undoes the 8-px push-down from decideNextState.
                        for (int i = 0; i < this.body.w; ++i) {
                            if (BambooFlightScreen.getTile(this.posX - this.halfWidth + i, this.posY - 4) == 1 || BambooFlightScreen.getTile(this.posX - this.halfWidth + i, this.posY - 4) == 4) {
                                this.posY -= 8;
                                break;
                            }
                        }
                        break;
                    case 2:
                    case 12:
                        switch (this.direction) {
                            case 1:
                                // The sweep goes back from the left edge at prevX for the full
                                // distance moved. Ground tiles (1, 4) lift 8 px for each column
                                // that hits them. A wall (2) puts the left edge on that cell's
                                // right side: a hit at column 92 (cell 88 to 95) gives posX = 88 +
                                // 8 + 8 = 104.
                                for (int i = 0; i <= this.prevX - this.posX; ++i) {
                                    switch (BambooFlightScreen.getTile(this.prevX - this.halfWidth - i, this.posY - 4)) {
                                        case 1:
                                        case 4:
                                            this.posY -= 8;
                                            break;
                                        case 2:
                                            this.posX = ((this.prevX - this.halfWidth - i) / 8 << 3) + 8 + this.halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            case 4:
                                // Mirror of the left sweep. A wall at column 109 (cell 104 to 111)
                                // gives posX = 104 - 8 = 96, so the right edge sits on the cell's
                                // left side.
                                for (int i = 0; i <= this.posX - this.prevX; ++i) {
                                    switch (BambooFlightScreen.getTile(this.prevX + this.halfWidth + i, this.posY - 4)) {
                                        case 1:
                                        case 4:
                                            this.posY -= 8;
                                            break;
                                        case 2:
                                            this.posX = ((this.prevX + this.halfWidth + i) / 8 << 3) - this.halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    case 3: {
                        // walk the jump path step by step and stop at walls
                        int span = Math.abs(this.posY - this.prevY) > Math.abs(this.posX - this.prevX) ? Math.abs(this.posY - this.prevY) : Math.abs(this.posX - this.prevX);
                        int stepY = 0;
                        int stepX = 0;

                        // stepY is set to the full vertical distance on every pass, so the probes
                        // walk only sideways, at height prevY - |dy|. Tiles 1, 2 and 4 all act as
                        // walls here. The loop keeps probing from prevX after a snap.
                        for (int step = 0; step <= span; ++step) {
                            ++stepX;
                            --stepY;
                            if (Math.abs(this.posY - this.prevY) > stepY) {
                                stepY = Math.abs(this.posY - this.prevY);
                            }

                            if (stepX > Math.abs(this.posX - this.prevX)) {
                                stepX = Math.abs(this.posX - this.prevX);
                            }

                            switch (this.direction) {
                                case 1:
                                    switch (BambooFlightScreen.getTile(this.prevX - stepX - this.halfWidth, this.prevY - stepY)) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            this.posX = ((this.prevX - stepX - this.halfWidth) / 8 << 3) + 8 + this.halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    switch (BambooFlightScreen.getTile(this.prevX + stepX + this.halfWidth, this.prevY - stepY)) {
                                        case 1:
                                        case 2:
                                        case 4:
                                            this.posX = ((this.prevX + stepX + this.halfWidth) / 8 << 3) - this.halfWidth;
                                            break;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        // walk the fall path step by step until landing, hitting a wall or a pit
                        int span = Math.abs(this.posY - this.prevY) > Math.abs(this.posX - this.prevX) ? Math.abs(this.posY - this.prevY) : Math.abs(this.posX - this.prevX);
                        int stepY = 0;
                        int stepX = 0;

                        // stepX and stepY each grow by 1 per pass and stop at |dx| and |dy|, so
                        // the probe follows a line that is diagonal until one distance runs out.
                        // Example: dx 6 and dy 20 give 21 passes, reaching (6, 6) on pass 5 and
                        // (6, 20) on the last.
                        for (int step = 0; step <= span; ++step) {
                            ++stepX;
                            ++stepY;
                            if (Math.abs(this.posY - this.prevY) < stepY) {
                                stepY = Math.abs(this.posY - this.prevY);
                            }

                            if (stepX > Math.abs(this.posX - this.prevX)) {
                                stepX = Math.abs(this.posX - this.prevX);
                            }

                            switch (this.direction) {
                                case 1:
                                    // The probe is clamped so it never reads left of Hud.cameraX.
                                    // stepX may shrink below its value on the previous pass.
                                    if (this.prevX - stepX - this.halfWidth < Hud.cameraX) {
                                        stepX = this.prevX - this.halfWidth - Hud.cameraX;
                                    }

                                    switch (BambooFlightScreen.getTile(this.prevX - stepX - this.halfWidth, this.prevY + stepY)) {
                                        case 1:
                                        case 4:
                                            // Landing snaps the feet to the 8-px row, for example
                                            // prevY 100 and stepY 13 give 113 / 8 << 3 = 112.
                                            // handleInputKeys then chooses the ground state and
                                            // selectImage matches it. Leaving the block skips the
                                            // second updatePosition.
                                            this.posY = (this.prevY + stepY) / 8 << 3;
                                            this.handleInputKeys();
                                            this.selectImage();
                                            break collision;
                                        case 2: {
                                            // A wall changes the fall into state 15, which has no
                                            // forced drift, and keeps the drop curve by restoring
                                            // the tick that setState cleared.
                                            int savedTick = this.tick;
                                            this.posX = ((this.prevX - stepX - this.halfWidth) / 8 << 3) + 8 + this.halfWidth;
                                            this.setState(15);
                                            this.tick = savedTick;
                                            break;
                                        }
                                        // A pit tile marks the actor finished and stops the sweep.
                                        case 3:
                                            this.finished = true;
                                            break collision;
                                        default:
                                            break;
                                    }

                                    // The opposite edge is checked for landing only, at the same
                                    // height.
                                    switch (BambooFlightScreen.getTile(this.prevX - stepX + this.halfWidth, this.prevY + stepY)) {
                                        case 1:
                                        case 4:
                                            this.posY = (this.prevY + stepY) / 8 << 3;
                                            this.handleInputKeys();
                                            this.selectImage();
                                            break collision;
                                        default:
                                            break;
                                    }
                                    break;
                                case 4:
                                    // The probe is clamped so it never reads right of Hud.cameraEnd.
                                    if (this.prevX + stepX + this.halfWidth > Hud.cameraEnd) {
                                        // If posX was clamped at the right camera edge, this can
                                        // make stepX smaller than it was on the previous pass.
                                        stepX = Hud.cameraEnd - this.prevX - this.halfWidth;
                                    }

                                    switch (BambooFlightScreen.getTile(this.prevX + stepX - this.halfWidth, this.prevY + stepY)) {
                                        case 1:
                                        case 4:
                                            this.posY = (this.prevY + stepY) / 8 << 3;
                                            this.handleInputKeys();
                                            this.selectImage();
                                            break collision;
                                        default:
                                            break;
                                    }

                                    switch (BambooFlightScreen.getTile(this.prevX + stepX + this.halfWidth, this.prevY + stepY)) {
                                        case 1:
                                        case 4:
                                            this.posY = (this.prevY + stepY) / 8 << 3;
                                            this.handleInputKeys();
                                            this.selectImage();
                                            break collision;
                                        case 2: {
                                            int savedTick = this.tick;
                                            this.posX = ((this.prevX + stepX + this.halfWidth) / 8 << 3) - this.halfWidth;
                                            this.setState(15);
                                            this.tick = savedTick;
                                            break;
                                        }
                                        case 3:
                                            this.finished = true;
                                            this.health = 0;
                                            break collision;
                                        default:
                                            break;
                                    }
                                    break;
                                default:
                                    break;
                            }
                        }

                        // A purely vertical fall scans every pixel row from prevY to posY at the
                        // left edge and then the right edge. The first ground row lands the actor
                        // and a pit finishes it. A right-edge landing sets a state from heldKey,
                        // and handleInputKeys then picks the final one.
                        if (Math.abs(this.posX - this.prevX) == 0) {
                            for (int offset = 0; offset <= this.posY - this.prevY; ++offset) {
                                switch (BambooFlightScreen.getTile(this.posX - this.halfWidth, this.prevY + offset)) {
                                    case 1:
                                    case 4:
                                        this.posY = (this.prevY + offset) / 8 << 3;
                                        this.handleInputKeys();
                                        this.selectImage();
                                        break collision;
                                    case 3:
                                        this.finished = true;
                                        break collision;
                                    default:
                                        switch (BambooFlightScreen.getTile(this.posX + this.halfWidth, this.prevY + offset)) {
                                            case 1:
                                            case 4:
                                                this.posY = (this.prevY + offset) / 8 << 3;
                                                switch (this.heldKey) {
                                                    case -4:
                                                    case -3:
                                                    case 52:
                                                    case 54:
                                                        this.setState(2);
                                                        break;
                                                    default:
                                                        this.setState(1);
                                                        break;
                                                }

                                                this.handleInputKeys();
                                                this.selectImage();
                                                break collision;
                                            case 3:
                                                this.finished = true;
                                                break collision;
                                            default:
                                                continue;
                                        }
                                }
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }

                this.updatePosition();
            }
        }

        // Unlike update(), tick stays frozen while the pause menu is open, so timed states and
        // arcs do not progress.
        if (!GameScreen.pauseMenuOpen) {
            ++this.tick;
        }

    }

    private void drawOverlay() {
        int overlayFrame = 0;
        int slotId = 0;
        // Only state 31 has an overlay. overlayFrame shows 28, 28, 29, 29, 30, 30 for ticks 0 to 5
        // and then alternates 29 and 30 every two ticks. It is drawn 20 px above screenY without
        // offsetY.
        switch (this.state) {
            case 31:
                slotId = 110;
                this.extraFrame = Hud.stepCounter(21, 24, this.extraFrame, 1, this.tick);
                if (Hud.inRange(0, 5, this.tick)) {
                    overlayFrame = this.tick / 2 % 3 + 28;
                    break;
                }
                overlayFrame = (this.tick / 2 % 2 == 1 ? 0 : 1) + 29;
                break;
            default:
                break;
        }
        if (slotId <= 0) {
            return;
        }
        if (this.extraFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(110)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - 20 - Hud.scrollOffset, this.extraFrame);
        }
        if (overlayFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(110)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - 20 - Hud.scrollOffset, overlayFrame);
        }
    }

    protected final void draw() {
        // while flashing, skip every other frame except in states 6 and 19
        if (this.flashing) {
            // States 6 and 19 are drawn on every frame even while flashing.
            switch (this.state) {
                case 6:
                case 19:
                    break;
                default:
                    if (this.flashTimer % 2 == 0) {
                        return;
                    }
                    break;
            }
        }

        int underlayFrame = 0;
        int underlaySlot = 0;
        // The state 31 underlay is drawn before the body, so it sits behind it. It shows frames 25
        // to 27 for ticks 0 to 5, then alternates 26 and 27 every two ticks.
        switch (this.state) {
            case 31:
                underlaySlot = 110;
                if (Hud.inRange(0, 5, this.tick)) {
                    underlayFrame = this.tick / 2 % 3 + 25;
                    break;
                }
                underlayFrame = (this.tick / 2 % 2 == 1 ? 0 : 1) + 26;
                break;
            default:
                break;
        }
        if (underlaySlot > 0 && underlayFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(110)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - 20 - Hud.scrollOffset, underlayFrame);
        }

        // With no body image only the overlay is drawn, so the extra sprite, the flares and the
        // projectile are all skipped on those frames.
        if (this.imageId <= 0) {
            this.drawOverlay();
            return;
        }

        // In scene 22 the extra sprite is drawn before the body, behind it. In other scenes it is
        // drawn after the body, in front.
        switch (GameScreen.sceneId) {
            case 22:
                this.drawSprite(this.spriteId, this.frame);
                break;
            default:
                break;
        }

        int effectFrame = 0;
        // This layer uses frames of the body image's slot and is drawn under the body. State 34
        // uses frame 21 on every tick.
        switch (this.state) {
            case 4:
                effectFrame = this.tick % 2 == 0 ? 21 : 22;
                break;
            case 6:
                effectFrame = this.tick % 2 == 0 ? 21 : 22;
                break;
            case 11:
                switch (this.tick) {
                    case 2:
                    case 3:
                        effectFrame = 21;
                        break;
                    case 4:
                    case 5:
                        effectFrame = 22;
                        break;
                    default:
                        break;
                }
                break;
            case 24:
                if (Hud.inRange(0, 5, this.tick)) {
                    effectFrame = this.tick / 2 % 2 + 21;
                }
                break;
            case 29:
                effectFrame = Hud.inRange(0, 10, this.tick) ? 21 : 22;
                break;
            case 34:
                switch (this.tick) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        effectFrame = 21;
                        break;
                    default:
                        effectFrame = 21;
                        break;
                }
                break;
            default:
                break;
        }

        // Kind 5 replaces any state's choice with a frame cycling 21, 22, 23 by tick.
        switch (this.kind) {
            case 5:
                effectFrame = this.tick % 3 + 21;
                break;
            default:
                break;
        }

        if (effectFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset, effectFrame);
        }

        // Body layer: state 6 uses drawBase with 46, a shielded actor uses drawMapped, and all
        // other cases use drawPlain. All are raised by offsetY and scrollOffset.
        if (this.state == 6) {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawBase(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset, 46);
        } else if (this.shielded) {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawMapped(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset, -1);
        } else {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawPlain(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset);
        }

        switch (GameScreen.sceneId) {
            case 22:
                break;
            default:
                this.drawSprite(this.spriteId, this.frame);
                break;
        }

        this.drawOverlay();

        int flareFrame = 0;
        int sparkFrame = 0;
        // Flare and spark frames are drawn over the body and overlay. Idle kind 2 flares on every
        // tenth tick, and state 32 adds a spark cycling 23 to 26.
        switch (this.state) {
            case 1:
                switch (this.kind) {
                    case 2:
                        flareFrame = this.tick % 10 == 0 ? 21 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case 32:
                flareFrame = this.tick % 2 == 1 ? 21 : 22;
                sparkFrame = this.tick % 4 + 23;
                break;
            case 33:
                flareFrame = this.tick % 2 == 1 ? 21 : 22;
                break;
            default:
                break;
        }

        if (flareFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset, flareFrame);
        }

        if (sparkFrame > 0) {
            SlotTable.slots[SlotTable.acquireSlot(this.imageId)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX, this.screenY - this.offsetY - Hud.scrollOffset, sparkFrame);
        }

        // The projectile is drawn after the actor's own layers, so it appears in front of them.
        if (this.effect != null) {
            this.effect.renderWithExtra();
        }

        Graphics graphics = GameCanvas.graphics;
        int skinId = this.skin;
        switch (this.state) {
            case 7:
                // After tick 10 a panel is drawn, mostly at fixed screen positions. The bar grows
                // 18 px every two ticks from tick 12 up to powerLevel * 18, and from tick 20 it is
                // drawn at full length. Example: powerLevel 3 shows 18, 36 and 54 px at ticks 12,
                // 14 and 16.
                if (this.tick > 10) {
                    Hud.drawFrame(Hud.miscSheet.getRaw(12), this.screenX + (this.facingRight ? -8 : -16), this.screenY - 30, 24, 24, skinId, 20);
                    SlotTable.slots[SlotTable.acquireSlot(200)].drawByFlagValue(true, 120, 100, this.tick / 2 % 3 + 21);
                    SlotTable.slots[SlotTable.acquireSlot(200)].drawPlain(true, 120, 100);
                    if (skinId == 8) {
                        ImageFilters.drawRegion(Hud.miscSheet.getRaw(7), 120, 130, 197, 81, 81, 55, 33);
                    } else {
                        Hud.drawFrame(Hud.miscSheet.getRaw(7), 120 + (skinId == 7 ? -14 : 0), 130, skinId == 7 ? 65 : 70, 70, skinId, 33);
                    }

                    if (Hud.inRange(12, 12 + (this.powerLevel << 1) - 1, this.tick)) {
                        Hud.drawClippedImage(graphics, Hud.miscSheet.getRaw(11), 120, 130, 0, (skinId - 1) * 22, 18 * ((this.tick - 10) / 2), 22, 33);
                    }

                    if (this.tick > 19) {
                        Hud.drawClippedImage(graphics, Hud.miscSheet.getRaw(11), 120, 130, 0, (skinId - 1) * 22, this.powerLevel * 18, 22, 33);
                    }
                }
                break;
            default:
                break;
        }
    }

    private void drawSprite(int id, int frame) {
        // An id below 1 skips drawing, so the -1 that adjustForState sets by default shows
        // nothing.
        if (id < 1) {
            return;
        }
        SlotTable.slots[SlotTable.acquireSlot(id)].drawByFlagValue(this.facingRight, this.screenX + this.offsetX + this.drawOffsetX, this.screenY - this.offsetY - this.drawOffsetY - Hud.scrollOffset, frame);
    }

    /**
     * 1 turns the actor to the right, as every stage start does; any other value turns it left.
     */
    protected final void setFacing(int facing) {
        this.facingRight = facing == 1;
    }

    // Puts the actor in the idle state 1.
    protected final void stand() {
        this.setState(1);
    }

    /**
     * Restarts the actor where it stands, in its current state: full health, not finished, active
     * and with that state's image.
     */
    protected final void reset() {
        // Because placeAt leaves tick alone, the state's animation carries on from the current
        // tick rather than starting over.
        this.placeAt(this.posX, this.posY, this.state);
    }

    /**
     * Moves the actor along the arc of its current state, then refreshes its screen position and
     * hitbox. The position from before the move is kept in prevX/prevY, so a caller can probe the
     * same distance ahead on the next frame.
     */
    protected final void applyMovement() {
        this.prevX = this.posX;
        this.prevY = this.posY;
        // No collision runs and tick is not advanced, so calling this twice in one frame applies
        // the same tick's displacement twice.
        this.adjustForState();
        this.updatePosition();
    }
}
