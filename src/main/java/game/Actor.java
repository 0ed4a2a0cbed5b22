/*
 * Models one moving game object whose type number picks its hitbox size, its sprite record and its
 * per-step behaviour. A caller positions it with placeAt. Each advance applies the type's movement
 * and frame change, recomputes the screen position and hitbox through updatePosition, and counts
 * up step. render or renderWithExtra then draw the sprite at screenX and screenY, where frame
 * chooses which flagged layers go over the base layers. hitsSolidUp and hitsSolidDown test the
 * tile path between prevX/prevY and posX/posY against BambooFlightScreen's tile map.
 */
package game;

import app.core.GameCanvas;
import app.core.MathUtil;

public final class Actor {

    /**
     * Screen coordinates, derived from posX and posY by updatePosition; advance and the render
     * methods read them.
     */
    protected int screenX;
    protected int screenY;
    protected int posX;
    protected int posY;
    protected int type;
    private int animId;
    /**
     * Passed to drawByFlagValue as the layer flag, so it picks which flagged layers of the sprite
     * are drawn over the base ones; types 1 and 2 use 21 and 22.
     */
    private int frame;
    /**
     * Counts advance calls and is read before it is incremented, so the first advance sees 0.
     */
    private int step;
    protected boolean facingRight;
    /**
     * Null for types that have no hitbox case; updatePosition checks for that before moving it.
     */
    protected CollisionRect hitbox;
    /**
     * Start of the segment that the solid-tile walks test; the constructor sets both to 0.
     */
    protected int prevX;
    protected int prevY;
    /**
     * Direction used only by type 15, which moves 8 units per step once step exceeds 1; 0 or a
     * negative value keeps it in place.
     */
    protected int angle;
    /**
     * Second sprite that renderWithExtra draws at extraX, extraY while extraId is above 0; advance
     * clears all three on every call.
     */
    private int extraId;
    private int extraX;
    private int extraY;

    protected boolean active;

    /**
     * The hitbox is placed from posX and posY, which are still 0 here; updatePosition moves
     * it later. Types without a case, such as 6, get no hitbox, and types 11 and 14 also keep
     * animId 0.
     */
    public Actor(int type) {
        this.prevX = 0;
        this.prevY = 0;
        this.extraId = 0;
        this.extraX = 0;
        this.extraY = 0;
        this.active = true;
        this.type = type;
        this.step = 0;
        switch (this.type) {
            case 1:
            case 4:
            case 5:
            case 9:
                this.hitbox = new CollisionRect(this.posX - 10, this.posY - 20, 20, 20);
                break;
            case 2:
                this.hitbox = new CollisionRect(this.posX - 5, this.posY - 12, 10, 24);
                break;
            case 3:
            case 7:
            case 8:
            case 15:
                this.hitbox = new CollisionRect(this.posX - 7, this.posY - 20, 15, 15);
                break;
            case 10:
                this.hitbox = new CollisionRect(this.posX - 5, this.posY - 12, 10, 24);
                break;
            case 12:
                this.hitbox = new CollisionRect(this.posX - 5, this.posY - 12, 10, 24);
                break;
            case 13:
                this.hitbox = new CollisionRect(this.posX - 6, this.posY - 12, 13, 20);
                break;
        }
        switch (this.type) {
            case 1:
                this.animId = 160;
                break;
            case 2:
                this.animId = 195;
                break;
            case 3:
                this.animId = 48;
                break;
            case 4:
                this.animId = 35;
                break;
            case 5:
                this.animId = 37;
                break;
            case 6:
                this.animId = 242;
                break;
            case 7:
            case 8:
            case 15:
                this.animId = 44;
                break;
            case 9:
                this.animId = 36;
                break;
            case 10:
                this.animId = 47;
                break;
            case 12:
                this.animId = 45;
                break;
            case 13:
                this.animId = 26;
                break;
        }
        // Exceptions from parsing the sprite record are swallowed, so an actor is still created
        // when its record fails to load.
        try {
            new SpriteLayer(true, this.animId);
        } catch (Exception ex) {
        }
    }

    // walks diagonally upward from prevX/prevY to posX/posY; true when a solid tile (1-3) is hit
    protected final boolean hitsSolidUp() {
        // dist is the larger of the two axis distances, and each loop checks dist + 1 tiles. Each
        // step moves one unit on both axes and clamps each axis at its target, so the longer leg
        // continues straight once the shorter one arrives. Example: from (10,50) to (13,40), dist
        // is 10 and the tiles checked are (11,49), (12,48), (13,47), then (13,46) down to (13,40),
        // which is checked twice.
        int dist = Math.abs(this.posX - this.prevX) > Math.abs(this.posY - this.prevY) ? Math.abs(this.posX - this.prevX) : Math.abs(this.posY - this.prevY);
        if (this.posX > this.prevX) {
            int steps = 0;
            int cx = this.prevX;
            int cy = this.prevY;
            while (steps <= dist) {
                cx++;
                cy--;
                if (cx > this.posX) {
                    cx = this.posX;
                }
                // When posY is below the start, the first step snaps cy straight to posY.
                if (cy < this.posY) {
                    cy = this.posY;
                }
                // Tile values 1 to 3 count as solid; any other value lets the walk continue.
                switch (BambooFlightScreen.getTile(cx, cy)) {
                    case 1:
                    case 2:
                    case 3:
                        return true;
                    default:
                        steps++;
                }
            }
        }
        if (this.posX < this.prevX) {
            int steps = 0;
            int cx = this.prevX;
            int cy = this.prevY;
            while (steps <= dist) {
                cx--;
                cy--;
                if (cx < this.posX) {
                    cx = this.posX;
                }
                if (cy < this.posY) {
                    cy = this.posY;
                }
                switch (BambooFlightScreen.getTile(cx, cy)) {
                    case 1:
                    case 2:
                    case 3:
                        return true;
                    default:
                        steps++;
                }
            }
        }
        // When posX equals prevX, neither walk runs and the result is false.
        return false;
    }

    // same as hitsSolidUp, walking diagonally downward
    protected final boolean hitsSolidDown() {
        // Mirrors the upward walk: cy grows by one each step and is clamped at posY from above, so
        // a target below the start is followed diagonally.
        int dist = Math.abs(this.posX - this.prevX) > Math.abs(this.posY - this.prevY) ? Math.abs(this.posX - this.prevX) : Math.abs(this.posY - this.prevY);
        if (this.posX > this.prevX) {
            int steps = 0;
            int cx = this.prevX;
            int cy = this.prevY;
            while (steps <= dist) {
                cx++;
                cy++;
                if (cx > this.posX) {
                    cx = this.posX;
                }
                // When posY is above the start, the first step snaps cy straight to posY.
                if (cy > this.posY) {
                    cy = this.posY;
                }
                switch (BambooFlightScreen.getTile(cx, cy)) {
                    case 1:
                    case 2:
                    case 3:
                        return true;
                    default:
                        steps++;
                }
            }
        }
        if (this.posX < this.prevX) {
            int steps = 0;
            int cx = this.prevX;
            int cy = this.prevY;
            while (steps <= dist) {
                cx--;
                cy++;
                if (cx < this.posX) {
                    cx = this.posX;
                }
                if (cy > this.posY) {
                    cy = this.posY;
                }
                switch (BambooFlightScreen.getTile(cx, cy)) {
                    case 1:
                    case 2:
                    case 3:
                        return true;
                    default:
                        steps++;
                }
            }
        }
        return false;
    }

    /**
     * Sets position and facing only; screenX, screenY and the hitbox keep their old values until
     * updatePosition or advance runs. Types 1 and 2 reset frame to 21, types 3 and 4 reset it to
     * -1, and every other type keeps its frame.
     */
    protected final void placeAt(boolean facingRight, int posX, int posY) {
        this.facingRight = facingRight;
        this.posX = posX;
        this.posY = posY;
        switch (this.type) {
            case 1:
                this.frame = 21;
                break;
            case 2:
                this.frame = 21;
                break;
            case 3:
            case 4:
                this.frame = -1;
                break;
        }
    }

    protected final void updatePosition() {
        // Example: posY 100 with viewport y 0 and scrollOffset 30 gives screenY 70.
        this.screenX = this.posX + Hud.viewport.x;
        this.screenY = this.posY + Hud.viewport.y - Hud.scrollOffset;
        // The offsets must match those the constructor used. The default branch covers types 1, 4,
        // 5 and 9, because types without a hitbox never reach the switch.
        if (this.hitbox != null) {
            switch (this.type) {
                case 3:
                case 7:
                case 8:
                case 15:
                    this.hitbox.setPosition(this.posX - 7, this.posY - 20);
                    break;
                case 2:
                case 10:
                case 12:
                    this.hitbox.setPosition(this.posX - 5, this.posY - 12);
                    break;
                case 13:
                    this.hitbox.setPosition(this.posX - 6, this.posY - 12);
                    break;
                default:
                    this.hitbox.setPosition(this.posX - 10, this.posY - 20);
                    break;
            }
        }
    }

    protected final void advance() {
        // Cleared on each call, so the type-2 extra sprite shows only after the advance where step
        // is 2. It takes the screen position from the previous updatePosition, before this call's
        // move.
        this.extraId = 0;
        this.extraX = 0;
        this.extraY = 0;
        switch (this.type) {
            case 2:
                if (this.step == 2) {
                    this.extraId = 196;
                    this.extraX = this.screenX;
                    this.extraY = this.screenY;
                }
                break;
        }
        switch (this.type) {
            // Example for type 1 facing right: the first advance (step 0) leaves posX alone, and
            // each later one adds 24.
            case 1:
                if (this.step > 0) {
                    this.posX += this.facingRight ? 24 : -24;
                }
                break;
            case 2:
                switch (this.step) {
                    case 1:
                        this.frame = 22;
                        break;
                    default:
                        this.frame = 21;
                }
                if (this.step > 0) {
                    this.posX += this.facingRight ? 24 : -24;
                }
                break;
            case 7:
            case 8:
                // Cycles frames 21, 22, 23 and 24 for steps 0 to 3, then repeats.
                this.frame = (this.step % 4) + 21;
                break;
            case 10:
                this.posY -= 10;
                break;
            case 12:
                // Each frame lasts two steps: steps 0-1 give 21, 2-3 give 22, 4-5 give 23, and
                // step 6 starts again at 21. The actor rises 6 units per step.
                this.frame = ((this.step / 2) % 3) + 21;
                this.posY -= 6;
                break;
            case 15:
                this.frame = (this.step % 4) + 21;
                // Movement starts on the third advance (step 2) and only for a positive angle; the
                // 8-unit offset comes from MathUtil.cosScaled and sinScaled.
                if (this.angle > 0 && this.step > 1) {
                    this.posX += MathUtil.cosScaled(this.angle, 8);
                    this.posY += MathUtil.sinScaled(this.angle, 8);
                    break;
                }
                break;
        }
        // The screen position and hitbox are refreshed after the move, and step counts up last so
        // that the switches above see the value from before this call.
        updatePosition();
        this.step++;
    }

    protected final void render() {
        // Drawing is clipped to a 240 by 190 area, then the clip goes back to 240 by 320 so that
        // later drawing is not cut off.
        GameCanvas.graphics.setClip(0, 0, 240, 190);
        // Base layers (flag -1) are drawn first, then the layers whose flag equals frame are drawn
        // over them.
        SlotTable.slots[SlotTable.acquireSlot(this.animId)].drawPlain(this.facingRight, this.screenX, this.screenY);
        SlotTable.slots[SlotTable.acquireSlot(this.animId)].drawByFlagValue(this.facingRight, this.screenX, this.screenY, this.frame);
        GameCanvas.graphics.setClip(0, 0, 240, 320);
    }

    protected final void renderWithExtra() {
        // Type 12 draws no body here, only the extra sprite if there is one; unlike render, no
        // clip is set.
        switch (this.type) {
            case 12:
                break;
            default:
                SlotTable.slots[SlotTable.acquireSlot(this.animId)].drawPlain(this.facingRight, this.screenX, this.screenY);
                SlotTable.slots[SlotTable.acquireSlot(this.animId)].drawByFlagValue(this.facingRight, this.screenX, this.screenY, this.frame);
                break;
        }
        // extraId is nonzero only for type 2 after the advance with step 2, and it is drawn with
        // the actor's facing.
        if (this.extraId > 0) {
            SlotTable.slots[SlotTable.acquireSlot(this.extraId)].drawPlain(this.facingRight, this.extraX, this.extraY);
        }
    }
}
