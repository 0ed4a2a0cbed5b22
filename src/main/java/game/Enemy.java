/*
 * Runs one enemy through a per-tick state machine and draws it from sprite slots. Each update
 * calls think() to pick the next state from state, type, variant and stateTimer. It then calls
 * updateFrame() to choose the body sprite, spawn any effect and advance stateTimer, updateScreen()
 * to turn the world position into a screen position and hit box, and updateOffsets() to set
 * overlays, draw offsets and position nudges. tick() runs the same steps with horizontal walking
 * between minX and maxX added, but without updateScreen(). draw() and drawSimple() only read the
 * fields those steps leave behind, so they show the result of the last update.
 */
package game;

/**
 * Every per-tick routine is keyed on the int codes in type, state and variant, and the same
 * numbers are shared by think(), setState(), updateFrame(), updateOffsets() and tick(). Adding a
 * state or type means adding a case to each switch that should react to it; a code with no case
 * simply falls through and keeps whatever the fields held before.
 */
public final class Enemy {
    
    /**
     * World position. Hit boxes are laid out from it with fixed per-type offsets, e.g. type 8
     * passes (posX - 11, posY - 19, 22, 19), and tick() and updateOffsets() move it directly.
     */
    protected int posX;
    protected int posY;
    protected int type;
    /**
     * posX/posY plus Hud.viewport, recomputed only when updateScreen() runs. think() reads screenX
     * for type 11 before this update's updateScreen(), so it sees the value from the previous
     * update.
     */
    protected int screenX;
    protected int screenY;
    /**
     * Sprite id handed to SlotTable.acquireSlot by the draw methods; at 0 or below the body and
     * its overlays are skipped, but extra sprites and the effect still draw. When no case in
     * updateFrame() matches the current state and type, the previous value stays.
     */
    protected int frame;
    /**
     * Current state code, changed only through setState() or the constructor.
     */
    protected int state;
    /**
     * Reset to 0 by setState() and incremented once at the end of updateFrame(). think() and
     * tick() therefore see the count after the last increment, updateFrame() sees it before its
     * own increment, and updateOffsets() sees it after.
     */
    protected int stateTimer;
    protected int variant;
    // Walking direction: 1 = left, 4 = right
    protected int direction;
    /**
     * Draw-only shifts, reset to 0 at the start of every updateOffsets(); unlike posX/posY they
     * never build up from one tick to the next.
     */
    protected int offsetY;
    protected int offsetX;
    /**
     * Part indices drawn on top of the body frame, 0 meaning none. updateOffsets() clears all four
     * before the current state's case sets any of them.
     */
    private int overlayA;
    private int overlayB;
    private int overlayC;
    private int overlayD;
    /**
     * The body is drawn with !facingRight, while the extra sprites in drawEffects() get
     * facingRight itself.
     */
    protected boolean facingRight;
    // Whether tick() moves the enemy horizontally
    protected boolean moving;
    /**
     * Actor spawned by updateFrame() at a fixed stateTimer in some attack states. Each spawn
     * replaces the previous reference, and the draw methods render it after the enemy whenever it
     * is non-null.
     */
    protected Actor effect;
    /**
     * First extra sprite: slot id, offset from the screen position and part index. The second
     * sprite below is drawn only when this one is, since drawEffects() returns early when
     * extraFrame is 0.
     */
    protected int extraFrame;
    private int extraDx;
    private int extraDy;
    private int extraFrameIdx;
    private int secondFrame;
    private int secondDx;
    private int secondDy;
    private int secondFrameIdx;
    /**
     * Written only by computeBounds(); nothing in this class reads them.
     */
    protected int leftBound;
    protected int rightBound;
    /**
     * Horizontal walk limits set by setRange(). tick() turns the enemy around at each edge and
     * clamps posX into the range.
     */
    protected int minX;
    protected int maxX;
    /**
     * Created once in the constructor and then moved in place by updateHitBox(); the reference is
     * never replaced.
     */
    protected CollisionRect hitBox;
    /**
     * Set in the constructor and lowered by one on each setState(4) or setState(14). Nothing in
     * this class reads it.
     */
    protected int health;
    /**
     * Selects the drawByFlag path in the draw methods; updateOffsets does not clear it.
     */
    protected boolean whiteFlash;
    /**
     * A one-time setup mark for the scene that owns the enemy; nothing in this class reads it.
     */
    protected boolean triggered;
    /**
     * Cleared to hide the enemy: draw() and drawSimple() then draw nothing, not even the extra
     * sprites or the effect. activate() sets it again.
     */
    protected boolean visible = true;
    
    /**
     * Sets initial facing from type, state and direction from variant, then hit box and health from
     * type. Variants 3 and 4 leave direction at 0 until tick() derives it. Types 12 and 18 keep the
     * empty 0x0 box. Types 13, 14 and 20 keep health 0; the types that break out of the last
     * switch, and any type not listed there, get health 1.
     */
    public Enemy(int type, int posX, int posY, int variant) {
        this.type = type;
        this.posX = posX;
        this.posY = posY;
        this.variant = variant;
        // Walking is on from the start. setState() recomputes it later, so it only matters until
        // the first state change.
        moving = true;
        // The box exists before the type switch, so the types that return early without a
        // setBounds call still have a box to move.
        hitBox = new CollisionRect(0, 0, 0, 0);
        switch (this.type) {
            case 13:
            case 14:
                this.facingRight = true;
                break;
            case 17:
                this.facingRight = false;
                break;
            case 18:
                this.facingRight = false;
                break;
            case 8:
                this.facingRight = false;
                break;
            default:
                // Types without a fixed facing take it from Hud.rollOneIn(2), negated.
                this.facingRight = !Hud.rollOneIn(2);
                break;
        }
        // Variant 1 starts walking (state 2), variant 3 starts in state 12, which think() turns
        // into an attack after stateTimer passes 20. Every other variant starts standing.
        switch (this.variant) {
            case 1:
                this.state = 2;
                this.direction = this.facingRight ? 4 : 1;
                break;
            case 3:
                this.state = 12;
                break;
            case 4:
                this.state = 1;
                break;
            default:
                this.direction = this.facingRight ? 4 : 1;
                this.state = 1;
                break;
        }
        // Reads the parameter, which equals this.type here. Cases that return keep the health set
        // in their branch, or 0; those that break reach the health = 1 line below.
        switch (type) {
            case 12:
                health = 15;
                return;
            case 18:
                health = 10;
                return;
            case 8:
                // The box is placed from posX/posY at construction; updateHitBox() keeps the size
                // and moves it later.
                hitBox.setBounds(this.posX - 11, this.posY - 19, 22, 19);
                break;
            case 7:
                hitBox.setBounds(this.posX - 12, this.posY - 13, 24, 13);
                break;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                hitBox.setBounds(this.posX - 10, this.posY - 40, 20, 40);
                break;
            case 4:
                hitBox.setBounds(this.posX - 5, this.posY - 28, 10, 28);
                break;
            case 5:
                // Type 5's box is 47 tall but starts only 30 above posY, so it reaches 17 below
                // posY.
                hitBox.setBounds(this.posX - 10, this.posY - 30, 20, 47);
                health = 2;
                return;
            case 13:
            case 14:
                hitBox.setBounds(this.posX - 16, this.posY - 28, 33, 28);
                return;
            case 17:
                hitBox.setBounds(this.posX - 16, this.posY - 28, 33, 28);
                health = 30;
                return;
            case 19:
                hitBox.setBounds(this.posX - 18, this.posY - 28, 37, 28);
                health = 3;
                return;
            case 20:
                health = 15;
                hitBox.setBounds(this.posX - 16, this.posY - 28, 33, 28);
                return;
        }
        health = 1;
    }
    
    /**
     * Moves only the world position. The screen position and hit box catch up at the next
     * updateScreen().
     */
    protected final void setPosition(int x, int y) {
        posX = x;
        posY = y;
    }
    
    /**
     * Until this is called both limits are 0. A walking enemy is then pinned at posX 0: any step
     * past 0 is clamped back by the edge checks in tick().
     */
    protected final void setRange(int min, int max) {
        minX = min;
        maxX = max;
    }
    
    /**
     * Places two x marks ahead of the enemy, scaled by the vertical gap between posY and target.
     * For posY 100 and target 40 the gap is 60, giving leftBound = posX + 20 and rightBound = posX
     * + 6 when facing right, and posX - 20 and posX - 6 otherwise. Integer division truncates, so
     * a gap under 10 leaves rightBound equal to posX.
     */
    protected final void computeBounds(int target) {
        if (facingRight) {
            leftBound = posX + Math.abs(posY - target) / 3;
            rightBound = posX + Math.abs(posY - target) / 10;
        } else {
            leftBound = posX - Math.abs(posY - target) / 3;
            rightBound = posX - Math.abs(posY - target) / 10;
        }
    }
    
    /**
     * Chooses state transitions from the current state, type, variant and stateTimer. Beyond
     * setState() it only flips facing once and reports a fall. States with no rule for a type are
     * never left from here: 5 for types other than 1-3, STAND for types 10, 19 and 20, and 7 and 28.
     */
    private void think() {
        // Local names for the shared state codes; all other codes stay bare numbers and must match
        // those used in updateFrame(), updateOffsets() and tick().
        final int STAND = 1;
        final int WALK = 2;
        final int ATTACK = 3;
        final int HURT = 4;
        final int DAMAGED = 5;
        final int RECOVER = 6;
        switch (state) {
            case STAND:
                switch (type) {
                    // Type 4 goes to state 13 in variant 4 and to RECOVER otherwise, both after
                    // the same 20-tick wait.
                    case 4:
                        if (variant == 4) {
                            // A test of stateTimer > 20 first holds on the 21st update after
                            // setState(), because updateFrame() increments once per update. The
                            // state therefore shows frames for stateTimer 0 through 20.
                            if (stateTimer > 20) setState(13);
                        } else if (stateTimer > 20) {
                            setState(RECOVER);
                        }
                        break;
                    case 10:
                    case 19:
                    case 20:
                        break;
                    case 12:
                        if (stateTimer > 20) {
                            // Picks one of states 20-23 by chained Hud.rollOneIn() rolls; a
                            // later roll happens only when the earlier ones fail.
                            setState(Hud.rollOneIn(3) ? 23 : Hud.rollOneIn(3) ? 21 : Hud.rollOneIn(2) ? 20 : 22);
                        }
                        break;
                    case 18:
                        // Type 18 stands five ticks longer than the default before moving to
                        // RECOVER.
                        if (stateTimer > 25) setState(RECOVER);
                        break;
                    default:
                        if (stateTimer > 20) setState(RECOVER);
                        break;
                }
                break;
            case WALK:
                switch (type) {
                    case 11:
                        // Only type 11 leaves WALK from here. It switches to state 16 once its
                        // screen x reaches 110, whatever its facing.
                        if (screenX >= 110) setState(16);
                        break;
                }
                break;
            // Both the variant switch and the type switch below run on the same call. When the
            // first calls setState(), stateTimer is back at 0, so the second switch's timer tests
            // fail for that call and cannot stack another change.
            case ATTACK:
                switch (variant) {
                    case 3:
                        // Variant 3 restarts the attack after 20 ticks, but only while no effect
                        // is held; a non-null effect keeps it in ATTACK.
                        if (stateTimer > 20 && effect == null) setState(ATTACK);
                        break;
                    case 4:
                        if (stateTimer > 20) setState(STAND);
                        break;
                    default:
                        switch (type) {
                            case 18:
                            case 21:
                                break;
                            case 5:
                            case 6:
                            case 10:
                            case 19:
                                if (stateTimer > 30) setState(STAND);
                                break;
                            default:
                                if (stateTimer > 30) setState(WALK);
                                break;
                        }
                        break;
                }
                // Per-type overrides applied after the variant rules. Type 18 returns to STAND
                // after 33 ticks, type 20 after 12, and type 21 restarts ATTACK every 11 ticks.
                // The returns skip nothing, since this is the last step of the method.
                switch (type) {
                    case 18:
                        if (stateTimer > 33) setState(STAND);
                        break;
                    case 20:
                        if (stateTimer > 12) {
                            setState(STAND);
                            return;
                        }
                        break;
                    case 21:
                        if (stateTimer > 10) {
                            setState(ATTACK);
                            return;
                        }
                        break;
                }
                break;
            case HURT:
                // HURT is short: stateTimer > 4 sends every type back to STAND after five frames.
                if (stateTimer > 4) setState(STAND);
                break;
            case DAMAGED:
                // Types other than 1, 2 and 3 stay in DAMAGED, as noted above.
                if (stateTimer > 21) {
                    switch (type) {
                        case 1:
                        case 2:
                            setState(7);
                            // Score is added once per fall of type 1 or 2, on entry to state 7;
                            // type 3 instead moves to state 8 with no score here.
                            Hud.addScore();
                            break;
                        case 3:
                            setState(8);
                            break;
                    }
                }
                break;
            case RECOVER:
                switch (type) {
                    case 18:
                        if (stateTimer > 30) setState(STAND);
                        break;
                }
                break;
            case 8:
                // facingRight is set after setState(WALK), so the walk that follows heads right
                // whatever the previous facing.
                if (stateTimer > 5) {
                    setState(WALK);
                    facingRight = true;
                }
                break;
            case 9:
            case 10:
            case 15:
                if (stateTimer > 30) setState(WALK);
                break;
            case 11:
                if (stateTimer > 3) setState(WALK);
                break;
            case 12:
                // State 12 is the start state of variant 3; it leads into ATTACK after 20 ticks.
                if (stateTimer > 20) setState(ATTACK);
                break;
            case 13:
                if (stateTimer > 16) setState(STAND);
                break;
            case 16:
                // Type 11's sequence runs 16 to 18 to 19 to 17, lasting 20, 20 and 21 frames.
                // State 17 has no case in this switch, so the enemy stays there, and tick() does
                // not walk it in state 17.
                if (stateTimer > 19) setState(18);
                break;
            case 18:
                if (stateTimer > 19) setState(19);
                break;
            case 19:
                if (stateTimer > 20) setState(17);
                break;
            case 20:
            case 21:
                // States 20 to 23 are the ones type 12 picks from STAND. They last 31, 31, 32 and
                // 35 frames before the enemy stands again.
                if (stateTimer > 30) setState(STAND);
                break;
            case 22:
                if (stateTimer > 31) setState(STAND);
                break;
            case 23:
                if (stateTimer > 34) setState(STAND);
                break;
            case 26:
                // Only type 18 leaves state 26 from here, after 30 ticks.
                switch (type) {
                    case 18:
                        if (stateTimer > 30) setState(STAND);
                        break;
                }
                break;
            case 28:
                break;
        }
    }
    
    /**
     * Every call restarts the animation at stateTimer 0, even when passed the current state.
     * moving is recomputed here: true in every state except 3 and 5.
     */
    protected final void setState(int state) {
        final int ATTACK = 3;
        final int HURT = 4;
        final int DAMAGED = 5;
        this.state = state;
        stateTimer = 0;
        // moving is only a flag for tick(); states 3 and 5 can still move the enemy through
        // updateOffsets().
        switch (this.state) {
            case ATTACK:
            case DAMAGED:
                moving = false;
                break;
            default:
                moving = true;
                break;
        }
        // Each entry into 4 or 14 costs one point of health, including a re-entry from the same
        // state.
        switch (this.state) {
            case HURT:
            case 14:
                health--;
                break;
        }
    }

    /**
     * Converts world to screen by adding Hud.viewport, then re-places the hit box so collision
     * follows the latest position.
     */
    protected final void updateScreen() {
        screenX = posX + Hud.viewport.x;
        screenY = posY + Hud.viewport.y;
        updateHitBox();
    }
    
    /**
     * Picks the body sprite for the current state and type. It runs before stateTimer is
     * incremented, so the first call after setState() sees 0. Some branches also create effect at
     * one exact stateTimer, so skipping updateFrame() for that tick skips the spawn.
     */
    protected final void updateFrame() {
        final int STAND = 1;
        final int WALK = 2;
        final int ATTACK = 3;
        final int HURT = 4;
        final int DAMAGED = 5;
        final int RECOVER = 6;
        final int FALL = 7;
        // Sprite triple for the three-step attack pattern: BODY at stateTimer 0, ATTACK1 from 1 to
        // 3 and ATTACK2 from 4. They start at 0, so a type with no entry gets frame 0 (body not
        // drawn) unless a later case overrides it.
        int BODY = 0;
        int ATTACK1 = 0;
        int ATTACK2 = 0;
        // Base frames for types 13, 14, 19 and 20, set before the state switch, which can override
        // them. Types 13 and 14 in HURT blink by dropping to frame 0 on odd stateTimer values.
        switch (type) {
            case 13:
                frame = 27;
                switch (state) {
                    case HURT:
                        if (stateTimer % 2 == 1) frame = 0;
                        break;
                }
                break;
            case 14:
                frame = 28;
                switch (state) {
                    case HURT:
                        if (stateTimer % 2 == 1) frame = 0;
                        break;
                }
                break;
            case 19:
                frame = 4;
                break;
            case 20:
                frame = 1;
                break;
        }
        // break frames leaves the whole state switch early but still reaches stateTimer++ at the
        // end.
        frames:
        switch (state) {
            case STAND:
                switch (type) {
                    case 8:
                        frame = 43;
                        break;
                    case 10:
                        frame = 176;
                        break;
                    case 12:
                        frame = 239;
                        break;
                    case 1:
                        frame = 123;
                        break;
                    case 2:
                        frame = 136;
                        break;
                    case 3:
                        frame = 159;
                        break;
                    case 6:
                        frame = 41;
                        break;
                    case 7:
                        frame = 194;
                        break;
                    case 9:
                        frame = 212;
                        break;
                    case 4:
                        frame = 181;
                        break;
                    case 5:
                        frame = 198;
                        break;
                    case 18:
                        frame = 6;
                        break;
                }
                break;
            case WALK:
            case 17:
                switch (type) {
                    case 8:
                        frame = 43;
                        break;
                    case 11:
                        frame = 137;
                        break;
                    case 13:
                        frame = 27;
                        break;
                    case 14:
                        frame = 28;
                        break;
                    case 1:
                        frame = 116;
                        break;
                    case 2:
                        frame = 129;
                        break;
                    case 3:
                        frame = 152;
                        break;
                    case 17:
                        frame = 23;
                        break;
                }
                break;
            case ATTACK:
                switch (type) {
                    case 4:
                        // Type 4: frame 178 at stateTimer 0 and 1. At 2 it spawns Actor 7 (variant
                        // 3) or Actor 8 (variant 4) 15 px ahead and 10 px up, then shows 179 until
                        // stateTimer 10 and 181 after.
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                frame = 178;
                                break frames;
                            case 2:
                                switch (variant) {
                                    case 3:
                                        effect = new Actor(7);
                                        effect.placeAt(facingRight, posX + (facingRight ? 15 : -15), posY - 10);
                                        break;
                                    case 4:
                                        effect = new Actor(8);
                                        effect.placeAt(facingRight, posX + (facingRight ? 15 : -15), posY - 10);
                                        break;
                                }
                                break;
                        }
                        if (stateTimer < 10) {
                            frame = 179;
                        } else {
                            frame = 181;
                        }
                        break;
                    default:
                        switch (type) {
                            case 3:
                                BODY = 145;
                                ATTACK1 = 145;
                                ATTACK2 = 152;
                                break;
                            case 1:
                                BODY = 111;
                                ATTACK1 = 112;
                                ATTACK2 = 116;
                                break;
                            case 2:
                                BODY = 124;
                                ATTACK1 = 125;
                                ATTACK2 = 129;
                                break;
                            case 10:
                                BODY = 174;
                                ATTACK1 = 175;
                                ATTACK2 = 176;
                                break;
                        }
                        // Three-step pattern, e.g. type 1: 111 at stateTimer 0, 112 at 1 to 3, 116
                        // from 4. Types 1 and 2 spawn Actor 3 and type 3 spawns Actor 1 at
                        // stateTimer 2, 10 px ahead and 10 px up.
                        switch (stateTimer) {
                            case 0:
                                frame = BODY;
                                break;
                            default:
                                switch (type) {
                                    case 3:
                                        if (stateTimer == 2) {
                                            effect = new Actor(1);
                                            effect.placeAt(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                        }
                                        break;
                                    case 1:
                                    case 2:
                                        if (stateTimer == 2) {
                                            effect = new Actor(3);
                                            effect.placeAt(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                        }
                                        break;
                                }
                                frame = ATTACK1;
                                if (stateTimer > 3) frame = ATTACK2;
                                break;
                        }
                        // Runs after the pattern above and replaces its frame for these types.
                        // Type 17 uses ((stateTimer - 1) / 3) % 2: stateTimer 1 to 3 give 25, 4 to
                        // 6 give 24, 7 to 9 give 25 again, and from 16 it holds 23.
                        switch (type) {
                            case 17:
                                if (stateTimer < 16) {
                                    frame = ((stateTimer - 1) / 3) % 2 == 0 ? 25 : 24;
                                } else {
                                    frame = 23;
                                }
                                break;
                            case 19:
                                frame = 4;
                                break;
                            case 20:
                                frame = 1;
                                break;
                            case 21:
                                if (stateTimer > 5) {
                                    frame = 17;
                                } else {
                                    frame = 16;
                                }
                                break;
                            case 13:
                                frame = 27;
                                break;
                            case 14:
                                frame = 28;
                                break;
                            case 10:
                                // Type 10 uses its own timing instead of the 0/1-3/4 split: BODY
                                // below 4, ATTACK1 inside Hud.inRange(4, 16), ATTACK2 above 16.
                                if (stateTimer < 4) frame = BODY;
                                if (Hud.inRange(4, 16, stateTimer)) frame = ATTACK1;
                                if (stateTimer > 16) frame = ATTACK2;
                                break;
                            case 5:
                                frame = 197;
                                break;
                            case 18:
                                if (Hud.inRange(0, 20, stateTimer)) {
                                    frame = 9;
                                } else {
                                    frame = 10;
                                }
                                break;
                            case 11:
                                // Type 11 shows 144 for stateTimer 0 to 2 and 141 after. At
                                // stateTimer 5 it spawns Actor 15 15 px left and 15 px up, always
                                // placed with facing true.
                                if (stateTimer < 3) {
                                    frame = 144;
                                } else {
                                    frame = 141;
                                }
                                if (stateTimer == 5) {
                                    effect = new Actor(15);
                                    effect.placeAt(true, posX - 15, posY - 15);
                                }
                                break;
                            case 6:
                                if (stateTimer < 2) {
                                    frame = 39;
                                } else {
                                    frame = 41;
                                }
                                break;
                        }
                        break;
                }
                break;
            // Hit reaction frames per type; types without a case keep their previous frame while
            // hurt.
            case HURT:
                switch (type) {
                    case 8:
                        frame = 42;
                        break;
                    case 17:
                        frame = 23;
                        break;
                    case 1:
                        frame = 113;
                        break;
                    case 2:
                        frame = 126;
                        break;
                    case 3:
                        frame = 148;
                        break;
                    case 6:
                        frame = 40;
                        break;
                    case 7:
                        frame = 193;
                        break;
                    case 9:
                        frame = 211;
                        break;
                    case 5:
                        frame = 198;
                        break;
                }
                break;
            case DAMAGED:
                switch (type) {
                    case 1:
                        frame = 114;
                        break;
                    case 2:
                        frame = 127;
                        break;
                    case 3:
                        frame = 150;
                        break;
                }
                break;
            case RECOVER:
                switch (type) {
                    case 1:
                        // The current frame is passed in along with stateTimer, so the result can
                        // depend on which frame the enemy showed before entering RECOVER.
                        frame = Hud.stepCounter(117, 122, frame, 2, stateTimer);
                        break;
                    case 2:
                        frame = Hud.stepCounter(130, 135, frame, 2, stateTimer);
                        break;
                    case 3:
                        frame = Hud.stepCounter(153, 158, frame, 2, stateTimer);
                        break;
                    case 4:
                        // Alternates every two ticks: stateTimer 0 and 1 give 181, 2 and 3 give
                        // 180, 4 and 5 give 181 again.
                        frame = (stateTimer / 2) % 2 == 0 ? 181 : 180;
                        break;
                    case 5:
                        frame = 198;
                        break;
                    case 6:
                        frame = 41;
                        break;
                    case 7:
                        frame = 194;
                        break;
                    case 8:
                        frame = 43;
                        break;
                    case 9:
                        frame = 212;
                        break;
                    case 18:
                        frame = Hud.stepCounter(12, 15, frame, 3, stateTimer);
                        break;
                }
                break;
            case FALL:
                switch (type) {
                    case 1:
                        frame = 115;
                        break;
                    case 2:
                        frame = 128;
                        break;
                    case 3:
                        frame = 128;
                        break;
                }
                break;
            case 8:
                switch (type) {
                    case 3:
                        frame = 146;
                        break;
                }
                break;
            // States 9, 10 and 15 repeat the three-step attack for type 3 with different sprites
            // and effects (Actor 5, 4 and 9). Any other type has BODY, ATTACK1 and ATTACK2 at 0
            // here, so its frame becomes 0.
            case 9:
                switch (type) {
                    case 3:
                        BODY = 147;
                        ATTACK1 = 147;
                        ATTACK2 = 152;
                        break;
                }
                switch (stateTimer) {
                    case 0:
                        frame = BODY;
                        break;
                    default:
                        switch (type) {
                            case 3:
                                if (stateTimer == 2) {
                                    effect = new Actor(5);
                                    effect.placeAt(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                        }
                        frame = ATTACK1;
                        if (stateTimer > 3) frame = ATTACK2;
                        break;
                }
                break;
            case 10:
                switch (type) {
                    case 3:
                        BODY = 146;
                        ATTACK1 = 146;
                        ATTACK2 = 152;
                        break;
                }
                switch (stateTimer) {
                    case 0:
                        frame = BODY;
                        break;
                    default:
                        switch (type) {
                            case 3:
                                if (stateTimer == 2) {
                                    effect = new Actor(4);
                                    effect.placeAt(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                        }
                        frame = ATTACK1;
                        if (stateTimer > 3) frame = ATTACK2;
                        break;
                }
                break;
            case 11:
                frame = 149;
                break;
            case 12:
            case 24:
            case 25:
                switch (type) {
                    case 13:
                        frame = 27;
                        break;
                    case 14:
                        frame = 28;
                        break;
                    case 17:
                        frame = 23;
                        break;
                    default:
                        // Types without a case show 181 at stateTimer 8 and 9; otherwise any frame
                        // above 9 becomes 180 and smaller frames are kept.
                        switch (stateTimer) {
                            case 8:
                            case 9:
                                frame = 181;
                                break;
                            default:
                                if (frame > 9) frame = 180;
                                break;
                        }
                        break;
                }
                break;
            case 13:
                frame = ((stateTimer / 2) % 2 == 0 ? 181 : 180);
                break;
            case 14:
                switch (type) {
                    case 8:
                        frame = 42;
                        break;
                    case 1:
                        frame = 113;
                        break;
                    case 2:
                        frame = 126;
                        break;
                    case 3:
                        frame = 148;
                        break;
                    case 6:
                        frame = 40;
                        break;
                    case 7:
                        frame = 193;
                        break;
                    case 9:
                        frame = 211;
                        break;
                    case 17:
                        // Types 17 and 18 blink in state 14 by showing frame 0 on even stateTimer
                        // values.
                        frame = stateTimer % 2 == 0 ? 0 : 23;
                        break;
                    case 18:
                        frame = stateTimer % 2 == 0 ? 0 : 6;
                        break;
                    case 19:
                        frame = 5;
                        break;
                    case 20:
                        frame = 2;
                        break;
                    case 5:
                        frame = 198;
                        break;
                }
                break;
            case 15:
                switch (type) {
                    case 3:
                        BODY = 146;
                        ATTACK1 = 146;
                        ATTACK2 = 152;
                        break;
                }
                switch (stateTimer) {
                    case 0:
                        frame = BODY;
                        break;
                    default:
                        switch (type) {
                            case 3:
                                if (stateTimer == 2) {
                                    effect = new Actor(9);
                                    effect.placeAt(facingRight, posX + (facingRight ? 10 : -10), posY - 10);
                                }
                                break;
                        }
                        frame = ATTACK1;
                        if (stateTimer > 3) frame = ATTACK2;
                        break;
                }
                break;
            case 16:
                switch (type) {
                    case 11:
                        // Type 11 in state 16: 138 and 139 alternate over stateTimer 0 to 5, then
                        // 140 for 6 to 13 and 141 for 14 to 21. Beyond 21 no case matches and the
                        // frame stays at 141.
                        switch (stateTimer) {
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                frame = 140;
                                break;
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                frame = 138;
                                break;
                            case 2:
                            case 3:
                                frame = 139;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                frame = 141;
                                break;
                        }
                        break;
                }
                break;
            // States 18 and 19 do not check type, so any type that reaches them gets these frames.
            // Outside the listed timer values and ranges the frame is left unchanged.
            case 19:
            case 18:
                switch (stateTimer) {
                    case 0:
                    case 1:
                    case 4:
                    case 5:
                        frame = 138;
                        break;
                    case 2:
                    case 3:
                        frame = 139;
                        break;
                    default:
                        if (Hud.inRange(6, 13, stateTimer)) frame = 140;
                        if (Hud.inRange(14, 21, stateTimer)) frame = 141;
                        break;
                }
                break;
            case 20:
                switch (stateTimer) {
                    case 21:
                    case 22:
                        frame = 229;
                        break;
                    default:
                        if (Hud.inRange(0, 20, stateTimer)) {
                            frame = 228;
                        } else {
                            frame = 230;
                        }
                        break;
                }
                break;
            case 21:
                switch (stateTimer) {
                    case 21:
                    case 22:
                        frame = 223;
                        break;
                    default:
                        if (Hud.inRange(0, 20, stateTimer)) {
                            frame = 222;
                        } else {
                            frame = 224;
                        }
                        break;
                }
                break;
            case 22:
                if (Hud.inRange(0, 20, stateTimer)) {
                    frame = 225;
                } else {
                    // After the first range the frame swaps every two ticks; e.g. stateTimer 24
                    // gives (24 - 6) / 2 = 9, odd, so 227, and 22 gives 8, so 226.
                    frame = ((stateTimer - 6) / 2) % 2 == 0 ? 226 : 227;
                }
                break;
            case 23:
                switch (stateTimer) {
                    case 0:
                    case 1:
                    case 2:
                        frame = 231;
                        break;
                    default:
                        // After three ticks of 231 the frame swaps every three ticks: stateTimer 3
                        // to 5 give 233, 6 to 8 give 232.
                        frame = (stateTimer / 3) % 2 == 0 ? 232 : 233;
                        break;
                }
                break;
            case 26:
                switch (type) {
                    case 18:
                        if (Hud.inRange(20, 31, stateTimer)) {
                            frame = 8;
                        } else {
                            frame = 7;
                        }
                        break;
                }
                break;
            case 27:
                switch (type) {
                    case 18:
                        frame = 18;
                        break;
                }
                break;
            case 28:
                switch (type) {
                    case 11:
                        switch (stateTimer) {
                            case 0:
                            case 1:
                            case 4:
                            case 5:
                                frame = 138;
                                break;
                            case 2:
                            case 3:
                                frame = 139;
                                break;
                            case 6:
                            case 7:
                            case 8:
                            case 9:
                            case 10:
                            case 11:
                            case 12:
                            case 13:
                                frame = 142;
                                break;
                            case 14:
                            case 15:
                            case 16:
                            case 17:
                            case 18:
                            case 19:
                            case 20:
                            case 21:
                                frame = 143;
                                break;
                        }
                        break;
                }
                break;
            case 29:
                frame = 240;
                break;
        }
        // Runs on every path, including the labeled break, so every call advances stateTimer
        // exactly once.
        stateTimer++;
    }
    
    /**
     * Rebuilds the per-tick drawing extras from state, type and the already incremented
     * stateTimer, so the first call after setState() sees 1. The reset block runs first so nothing
     * from a previous state carries over. posX/posY changes and facingRight flips made below are
     * not reset and build up from call to call.
     */
    protected final void updateOffsets() {
        final int WALK = 2;
        final int ATTACK = 3;
        final int HURT = 4;
        final int DAMAGED = 5;
        final int RECOVER = 6;
        overlayA = 0;
        overlayB = 0;
        overlayC = 0;
        overlayD = 0;
        extraFrame = 0;
        secondFrame = 0;
        secondDx = 0;
        secondDy = 0;
        secondFrameIdx = 0;
        extraDx = 0;
        extraDy = 0;
        extraFrameIdx = 0;
        offsetX = 0;
        offsetY = 0;
        switch (state) {
            case WALK:
            case 17:
                switch (type) {
                    case 8:
                        // Type 8 moves 10 px left each tick regardless of facing. Its posY rises
                        // and falls with stateTimer: +16 at stateTimer 1, +8 at 6, then -2 at 11
                        // and -20 at 20.
                        posX -= 10;
                        if (Hud.inRange(0, 9, stateTimer)) posY += 20 - ((stateTimer + 1) << 1);
                        if (Hud.inRange(11, 20, stateTimer)) posY -= ((stateTimer - 10) << 1);
                        break;
                    case 13:
                    case 14:
                        // Types 13 and 14 use the inverted phase of the default below: overlay 21
                        // and no lift on even ticks, 22 and offsetY -1 on odd ones.
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        offsetY = stateTimer % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer % 2 == 1 ? 21 : 22;
                        break;
                }
                break;
            // States 3, 10 and 15 share these overlays, so type 3's follow-up attacks animate like
            // its first one.
            case ATTACK:
            case 10:
            case 15:
                switch (type) {
                    case 5:
                        // Type 5 builds its attack in layers: overlayD 21 from stateTimer 1, with
                        // overlayB stepping 22, 24, 25, 26, 25 over stateTimer 3 to 7 and overlayC
                        // 23 at 3 and 5. stateTimer 2 and 8 onward add nothing.
                        switch (stateTimer) {
                            case 1:
                                overlayD = 21;
                                break;
                            case 3:
                                overlayD = 21;
                                overlayB = 22;
                                overlayC = 23;
                                break;
                            case 4:
                                overlayD = 21;
                                overlayB = 24;
                                break;
                            case 5:
                                overlayD = 21;
                                overlayC = 23;
                                overlayB = 25;
                                break;
                            case 6:
                                overlayD = 21;
                                overlayB = 26;
                                break;
                            case 7:
                                overlayD = 21;
                                overlayB = 25;
                                break;
                        }
                        break;
                    case 6:
                        switch (stateTimer) {
                            case 1:
                                // Type 6 jumps 40 px ahead once, on the first updateOffsets()
                                // after entering the state.
                                posX += facingRight ? 40 : -40;
                                break;
                        }
                        break;
                    case 10:
                        break;
                    case 11:
                        offsetY = stateTimer % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer % 2 == 1 ? 21 : 22;
                        break;
                    case 13:
                    case 14:
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        // Two copies of sprite 33 are placed 6 px either side of the body, 5 px
                        // up, and step together through parts 21 to 23 over stateTimer 0 to 5.
                        extraFrame = 33;
                        extraDx = -6;
                        extraDy = -5;
                        secondFrame = 33;
                        secondDx = 6;
                        secondDy = -5;
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                extraFrameIdx = 21;
                                secondFrameIdx = 21;
                                break;
                            case 2:
                            case 3:
                                extraFrameIdx = 22;
                                secondFrameIdx = 22;
                                break;
                            case 4:
                            case 5:
                                extraFrameIdx = 23;
                                secondFrameIdx = 23;
                                break;
                        }
                        break;
                    case 17:
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        extraFrame = 33;
                        extraDx = -12;
                        extraDy = -5;
                        secondFrame = 33;
                        secondDx = 12;
                        secondDy = -5;
                        // Type 17 alternates its two side sprites every three ticks: stateTimer 1
                        // to 3 give the first sprite parts 21, 22, 23; 4 to 6 give the second the
                        // same parts. Whichever sprite is off that tick keeps index 0.
                        if (((stateTimer - 1) / 3) % 2 == 0) {
                            extraFrameIdx = 21 + ((stateTimer - 1) % 3);
                        }
                        if (((stateTimer - 1) / 3) % 2 == 1) {
                            secondFrameIdx = 21 + ((stateTimer - 1) % 3);
                        }
                        break;
                    case 18:
                        // Type 18's extra sprite 11 sits 70 px ahead. Its index runs 21 +
                        // stateTimer - 26, so 21 at stateTimer 26 up to 28 at 33.
                        extraFrame = 11;
                        extraDx = facingRight ? 70 : -70;
                        if (Hud.inRange(0, 20, stateTimer)) overlayA = (stateTimer % 2 == 0 ? 21 : 22);
                        switch (stateTimer) {
                            case 23:
                            case 24:
                                overlayA = 21;
                                break;
                            case 25:
                            case 26:
                                overlayA = 22;
                                break;
                            case 27:
                            case 28:
                                overlayA = 23;
                                break;
                        }
                        if (Hud.inRange(26, 33, stateTimer)) {
                            extraFrameIdx = 21 + stateTimer - 26;
                        }
                        break;
                    case 19:
                        if (Hud.inRange(0, 3, stateTimer)) overlayB = (((stateTimer / 2) % 2) == 0 ? 21 : 22);
                        break;
                    case 20:
                        // After the flashing range type 20 shows overlayB 23 instead.
                        if (Hud.inRange(0, 8, stateTimer)) {
                            // whiteFlash toggles each tick while stateTimer is in range; afterwards
                            // it keeps its last value, since updateOffsets does not reset it.
                            whiteFlash = stateTimer % 2 != 0;
                        } else {
                            overlayB = 23;
                        }
                        break;
                    case 21:
                        if (stateTimer > 5) {
                            overlayB = (stateTimer > 7 ? 22 : 21);
                        }
                        break;
                    default:
                        // Type 4 gets none of these extras, and its offsets stay 0 in this state
                        // group.
                        if (this.type != 4) {
                            offsetY = stateTimer % 2 == 1 ? 1 : 0;
                            overlayA = stateTimer % 2 == 1 ? 21 : 22;
                            extraFrame = 161;
                            extraDx = 0;
                            switch (stateTimer) {
                                case 1:
                                    extraFrameIdx = 21;
                                    break;
                                case 2:
                                    extraFrameIdx = 22;
                                    break;
                                case 3:
                                    extraFrameIdx = 23;
                                    break;
                            }
                        }
                        break;
                }
                break;
            case HURT:
                switch (type) {
                    case 5:
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                // Type 5 is pushed 2 px away from where it faces for four ticks,
                                // lifted 2 px on the first two.
                                posX += this.facingRight ? -2 : 2;
                                offsetY -= 2;
                                break;
                            case 2:
                            case 3:
                                posX += this.facingRight ? -2 : 2;
                                break;
                        }
                        break;
                    case 9:
                    case 6:
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                overlayA = 21;
                                break;
                            case 2:
                            case 3:
                                overlayA = 22;
                                break;
                            case 6:
                                facingRight = !facingRight;
                                break;
                            case 4:
                            case 5:
                            case 7:
                            case 8:
                                overlayA = 23;
                                break;
                            default:
                                posX += this.facingRight ? 6 : -6;
                        }
                        break;
                    case 7:
                    case 8:
                        // Types 7 and 8 sink 5 px per tick while hurt, e.g. offsetY 15 at
                        // stateTimer 3, with overlayA stepping every two ticks.
                        offsetY = stateTimer * 5;
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                overlayA = 21;
                                break;
                            case 2:
                            case 3:
                                overlayA = 22;
                                break;
                            case 4:
                            case 5:
                                overlayA = 23;
                                break;
                            case 6:
                            case 7:
                                overlayA = 24;
                                break;
                        }
                        break;
                    case 13:
                    case 14:
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        break;
                }
                break;
            case DAMAGED:
                // overlayB grows every two ticks: stateTimer 0 and 1 give 23, 2 and 3 give 24, 4
                // and 5 give 25, and 25 stays after that.
                overlayA = stateTimer % 2 == 1 ? 21 : 22;
                if (Hud.inRange(0, 5, stateTimer)) {
                    overlayB = (stateTimer / 2) + 23;
                } else {
                    overlayB = 25;
                }
                break;
            case RECOVER:
            case 13:
                switch (type) {
                    case 6:
                    case 9:
                        // offsetY is 0 after the reset, so this is a plain alternation of 4 or -4
                        // per tick, not a running sum.
                        offsetY += stateTimer % 2 == 0 ? 4 : -4;
                        break;
                    case 5:
                        offsetY += stateTimer % 2 == 0 ? 1 : -1;
                        break;
                    case 7:
                    case 8:
                        // Types 7 and 8 bob on a 9-tick cycle: 5 px down for the first ticks of
                        // each cycle and 5 px up for the later ones, moving posY itself.
                        if (Hud.inRange(0, 3, stateTimer % 9)) posY += 5;
                        if (Hud.inRange(5, 8, stateTimer % 9)) posY -= 5;
                        break;
                    case 18:
                        // Keys on the frame updateFrame() just chose, so type 18 steps 6 px
                        // forward only on ticks that show 13 or 15 and where (stateTimer / 3) % 3
                        // is 2, e.g. stateTimer 6 to 8.
                        switch (frame) {
                            case 13:
                            case 15:
                                if ((stateTimer / 3) % 3 == 2) {
                                    posX += facingRight ? 6 : -6;
                                }
                                break;
                        }
                        break;
                    case 4:
                        // Type 4 hops 10 px up on stateTimer 4, 5, 12, 13 and so on, when
                        // (stateTimer / 2) % 4 is 2.
                        switch ((stateTimer / 2) % 4) {
                            case 2:
                                offsetY = -10;
                                break;
                        }
                        break;
                }
                break;
            case 8:
                // Sprite 151 runs parts 21 to 23 over stateTimer 0 to 5, then keeps index 0.
                extraFrame = 151;
                switch (stateTimer) {
                    case 0:
                    case 1:
                        extraFrameIdx = 21;
                        break;
                    case 2:
                    case 3:
                        extraFrameIdx = 22;
                        break;
                    case 4:
                    case 5:
                        extraFrameIdx = 23;
                        break;
                }
                break;
            case 9:
                offsetY = stateTimer % 2 == 1 ? 1 : 0;
                overlayA = stateTimer % 2 == 1 ? 21 : 22;
                extraFrame = 161;
                switch (stateTimer) {
                    case 1:
                        extraFrameIdx = 21;
                        break;
                    case 2:
                        extraFrameIdx = 22;
                        break;
                    case 3:
                        extraFrameIdx = 23;
                        break;
                }
                break;
            case 11:
                overlayA = stateTimer % 2 == 1 ? 21 : 22;
                break;
            case 12:
                switch (type) {
                    case 13:
                    case 14:
                    case 17:
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        break;
                    default:
                        extraFrame = 182;
                        extraDy = 10;
                        // Default types show sprite 182 10 px low: parts 21 and 22 alternate while
                        // stateTimer is in the first range, then parts 23 to 26 change every two
                        // ticks (8 and 9 give 23, 14 and 15 give 26).
                        if (Hud.inRange(0, 7, stateTimer)) {
                            extraFrameIdx = stateTimer % 2 == 0 ? 21 : 22;
                        }
                        if (Hud.inRange(8, 15, stateTimer)) {
                            extraFrameIdx = ((stateTimer - 8) / 2) % 4 + 23;
                        }
                        break;
                }
                break;
            case 14:
                switch (type) {
                    case 18:
                        break;
                    case 8:
                    case 7:
                        offsetY = stateTimer * 5;
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                overlayA = 21;
                                break;
                            case 2:
                            case 3:
                                overlayA = 22;
                                break;
                            case 4:
                            case 5:
                                overlayA = 23;
                                break;
                            case 6:
                            case 7:
                                overlayA = 24;
                                break;
                        }
                        break;
                    case 6:
                    case 9:
                        switch (stateTimer) {
                            case 0:
                            case 1:
                                overlayA = 21;
                                break;
                            case 2:
                            case 3:
                                overlayA = 22;
                                break;
                            case 4:
                            case 5:
                                overlayA = 23;
                                break;
                            case 6:
                                facingRight = !facingRight;
                                break;
                            // In state 14, types 6 and 9 flip facing at stateTimer 6. On every
                            // tick not listed they move 6 px along the new facing and shake 4 px
                            // up or down.
                            default:
                                posX += this.facingRight ? 6 : -6;
                                posY += stateTimer % 2 == 0 ? -4 : 4;
                        }
                        break;
                    case 19:
                    case 20:
                        switch (stateTimer) {
                            case 0:
                            case 1:
                            case 2:
                                overlayB = 21;
                                break;
                            case 3:
                            case 4:
                            case 5:
                                overlayB = 22;
                                break;
                            default:
                                overlayB = 23;
                        }
                        break;
                    default:
                        // Other types are pushed 2 px back and lifted 5 px for the first ticks,
                        // then drop 10 px each tick. Since think() has no rule for state 14, the
                        // drop goes on until something else changes the state.
                        if (Hud.inRange(0, 3, stateTimer)) {
                            posX += this.facingRight ? -2 : 2;
                            posY -= 5;
                        } else {
                            posY += 10;
                        }
                        break;
                }
                break;
            case 16:
                switch (type) {
                    case 11:
                        // Uses stateTimer / 2, so type 11's bob and overlay change every two ticks
                        // here, not every tick as in states 18 and 19.
                        offsetY = stateTimer / 2 % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer / 2 % 2 == 1 ? 21 : 22;
                        switch (stateTimer) {
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                overlayB = 23;
                                overlayC = 26;
                                break;
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                overlayB = 23;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                overlayB = 23;
                                break;
                        }
                        break;
                }
                break;
            case 19:
                switch (type) {
                    case 11:
                        offsetY = stateTimer % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer % 2 == 1 ? 21 : 22;
                        switch (stateTimer) {
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                overlayB = 25;
                                overlayC = 27;
                                break;
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                overlayB = 25;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                overlayB = 25;
                                break;
                        }
                        break;
                }
                break;
            case 18:
                switch (type) {
                    case 11:
                        offsetY = stateTimer % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer % 2 == 1 ? 21 : 22;
                        switch (stateTimer) {
                            case 8:
                            case 9:
                            case 12:
                            case 13:
                                overlayB = 24;
                                overlayC = 26;
                                break;
                            case 6:
                            case 7:
                            case 10:
                            case 11:
                                overlayB = 24;
                                break;
                            case 14:
                            case 15:
                            case 18:
                            case 19:
                                overlayB = 24;
                                break;
                        }
                        break;
                }
                break;
            case 20:
                if (stateTimer > 20) {
                    // Slides the drawing 5 px per tick past stateTimer 20: offsetX 10 at
                    // stateTimer 21, 30 at 25. overlayB steps 21 to 24 every two ticks from 21 to
                    // 28.
                    offsetX = 5 * (stateTimer - 19);
                }
                if (Hud.inRange(21, 28, stateTimer)) {
                    overlayB = 21 + (stateTimer - 21) / 2;
                }
                break;
            case 21:
                if (stateTimer > 20) {
                    offsetX = -5 * (stateTimer - 19);
                }
                if (Hud.inRange(21, 28, stateTimer)) {
                    overlayB = 21 + (stateTimer - 21) / 2;
                }
                break;
            case 24:
            case 25:
                switch (type) {
                    case 13:
                    case 14:
                        overlayA = stateTimer % 2 == 0 ? 21 : 22;
                        offsetY = stateTimer % 2 == 1 ? -1 : 0;
                        break;
                }
                break;
            case 26:
                if (Hud.inRange(20, 31, stateTimer)) {
                    overlayA = stateTimer % 2 == 0 ? 21 : 22;
                    // A 34 px lunge per tick while stateTimer is in this range; tick() clamps posX
                    // into minX..maxX in state 26 before this runs, so each lunge is limited on
                    // the following tick.
                    posX += this.facingRight ? 34 : -34;
                }
                break;
            case 27:
                // Cycles overlayA through 21, 22, 23, 24 with stateTimer.
                overlayA = stateTimer % 4 + 21;
                break;
            case 28:
                switch (type) {
                    case 11:
                        offsetY = stateTimer / 2 % 2 == 1 ? 1 : 0;
                        overlayA = stateTimer / 2 % 2 == 1 ? 21 : 22;
                        switch (stateTimer) {
                            case 12:
                            case 13:
                                overlayB = 23;
                                break;
                            case 14:
                            case 15:
                                overlayB = 24;
                                break;
                        }
                        break;
                }
                break;
            default:
                break;
        }
        // Runs after the state switch and replaces any overlayA it set for type 20, switching
        // every two ticks.
        switch (type) {
            case 20:
                overlayA = stateTimer / 2 % 2 == 0 ? 21 : 22;
                break;
        }
    }
    
    /**
     * Keeps the box size and moves its origin, except type 19, which rebuilds it, and type 18,
     * whose size follows frame. Types 13, 14, 17 and 20 are placed from screenX/screenY, the rest
     * from posX/posY, with the same offsets the constructor used. Types with no case, such as 10,
     * 11 and 12, leave the box where it is.
     */
    protected final void updateHitBox() {
        switch (type) {
            case 13:
            case 14:
            case 17:
            case 20:
                hitBox.setPosition(screenX - 16, screenY - 28);
                return;
            case 19:
                hitBox.setBounds(screenX - 18, screenY - 28, 37, 28);
                return;
            case 7:
                hitBox.setPosition(posX - 12, posY - 13);
                return;
            case 8:
                hitBox.setPosition(posX - 11, posY - 19);
                return;
            case 4:
                hitBox.setPosition(posX - 5, posY - 28);
                return;
            case 1:
            case 2:
            case 3:
            case 6:
            case 9:
                hitBox.setPosition(posX - 10, posY - 40);
                return;
            case 5:
                hitBox.setPosition(posX - 10, posY - 30);
                return;
            case 18:
                // Type 18's reach grows with its attack frames: 7 and 8 give a 70-wide box
                // starting at posX and extending on the side it faces, 10 an 80-wide one. Other
                // frames keep the last box.
                switch (frame) {
                    case 6:
                    case 9:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                        hitBox.setBounds(posX - 15, posY - 70, 30, 70);
                        return;
                    case 7:
                    case 8:
                        hitBox.setBounds(posX + (facingRight ? 0 : -70), posY - 70, 70, 70);
                        return;
                    case 10:
                        hitBox.setBounds(posX + (facingRight ? 0 : -70), posY - 65, 80, 65);
                        return;
                }
                return;
        }
    }
    
    /**
     * think() runs before updateFrame() so a new state's first frame is chosen at stateTimer 0.
     * updateScreen() runs before updateOffsets(), so posX changes made there reach screenX and the
     * hit box only on the next update.
     */
    protected final void update() {
        think();
        updateFrame();
        updateScreen();
        updateOffsets();
    }
    
    /**
     * Same as update() but without think(), so the enemy keeps its state and only animates in
     * place: stateTimer still advances and updateOffsets() may still shift it.
     */
    protected final void updateIdle() {
        updateFrame();
        updateScreen();
        updateOffsets();
    }
    
    /**
     * Puts a held enemy back into play: tick() walks it again and the draw methods show it.
     */
    protected final void activate() {
        moving = true;
        visible = true;
    }
    
    /**
     * Like update() but walks the enemy and never calls updateScreen(). Within this class screenX
     * and the hit box are refreshed only by update(), updateIdle(), init() and drawEffects().
     */
    protected final void tick() {
        final int STAND = 1;
        final int WALK = 2;
        final int ATTACK = 3;
        final int RECOVER = 6;
        think();
        updateFrame();
        // setState() clears moving for states 3 and 5, so an attacking or damaged enemy is not
        // walked here. Its offsets still run, and those can themselves move posX/posY.
        if (!moving) {
            updateOffsets();
            return;
        }
        // Standing, attacking, state 14 and state 17 never walk here.
        switch (state) {
            case STAND:
            case ATTACK:
            case 14:
            case 17:
                break;
            case 26:
                posX = Hud.clamp(minX, maxX, posX);
                break;
            default:
                switch (variant) {
                    // Variant 3 never walks, and its direction is not updated here.
                    case 3:
                        break;
                    default:
                        // direction is re-derived from facingRight on every moving tick, so the values
                        // set in the constructor and at the bounce points below only hold between
                        // ticks.
                        if (facingRight) {
                            direction = 4;
                        } else {
                            direction = 1;
                        }
                        switch (direction) {
                            case 1:
                                switch (state) {
                                    case WALK:
                                        posX -= 3;
                                        break;
                                    case RECOVER:
                                        if (type == 4) {
                                            // Type 4 recovers in hops of 6 px instead of sliding.
                                            // The two tests hold at stateTimer 4 and 6, then 12
                                            // and 14, and so on; stateTimer here is the value
                                            // after updateFrame()'s increment.
                                            if (stateTimer / 2 % 4 == 2 && (stateTimer - 1) / 2 % 4 == 1) posX -= 6;
                                            if (stateTimer / 2 % 4 == 3 && (stateTimer - 1) / 2 % 4 == 2) posX -= 6;
                                        } else posX -= 2;
                                        break;
                                }
                                // Bounce: reaching the left limit turns the enemy right and clamps
                                // posX. The right edge below does the mirror image.
                                if (posX < minX) {
                                    facingRight = true;
                                    posX = minX;
                                    direction = 4;
                                }
                                break;
                            case 4:
                                switch (state) {
                                    case WALK:
                                        posX += 3;
                                        break;
                                    case RECOVER:
                                        if (type == 4) {
                                            if (stateTimer / 2 % 4 == 2 && (stateTimer - 1) / 2 % 4 == 1) posX += 6;
                                            if (stateTimer / 2 % 4 == 3 && (stateTimer - 1) / 2 % 4 == 2) posX += 6;
                                        } else posX += 2;
                                        break;
                                }
                                if (posX > maxX) {
                                    facingRight = false;
                                    posX = maxX;
                                    direction = 1;
                                }
                                break;
                        }
                        // Also runs after a left step, so a posX left above maxX, for instance by
                        // an updateOffsets() push, is clamped and facing toggled.
                        if (posX > maxX) {
                            posX = maxX;
                            facingRight = !facingRight;
                        }
                        break;
                }
                break;
        }
        // Offsets run after the walk, so a nudge made here is added on top of this tick's step.
        updateOffsets();
    }
    
    /**
     * Draws up to two extra sprites at the screen position plus their own offsets. They share
     * offsetY but ignore offsetX. updateScreen() runs first, which also re-places the hit box, so
     * drawing refreshes collision as a side effect.
     */
    private void drawEffects() {
        if (extraFrame <= 0) {
            return;
        }
        updateScreen();
        SlotTable.slots[SlotTable.acquireSlot(extraFrame)].drawByFlagValue(facingRight, screenX + extraDx, screenY + offsetY + extraDy - Hud.scrollOffset, extraFrameIdx);
        if (secondFrame <= 0) {
            return;
        }
        SlotTable.slots[SlotTable.acquireSlot(secondFrame)].drawByFlagValue(facingRight, screenX + secondDx, screenY + offsetY + secondDy - Hud.scrollOffset, secondFrameIdx);
    }
            
    /**
     * Draws body part 25, then the overlays in order A, D, B, C, skipping any that is 0. In
     * whiteFlash mode every part goes through drawByFlag with mode 4, plus an extra part -1 after
     * overlayA. The extra sprites and the effect are drawn even when frame is 0.
     */
    protected final void draw(int plt) {
        if (!visible) {
            return;
        }
        if (frame > 0) {
            if (!whiteFlash) {
                // Part 25 is the body layer; each overlay is another part of the same frame slot,
                // drawn at the same point.
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, 25);
                if (overlayA > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayA);
                }
                if (overlayD > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayD);
                }
                if (overlayB > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayB);
                }
                if (overlayC > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayC);
                }
            } else {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, 25, 4);
                if (overlayA > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayA, 4);
                }
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, -1, 4);
                if (overlayD > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayD, 4);
                }
                if (overlayB > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayB, 4);
                }
                if (overlayC > 0) {
                    SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayC, 4);
                }
            }
        }
        drawEffects();
        if (effect != null) {
            // The effect goes last so it appears over the enemy and its extras.
            effect.renderWithExtra();
        }
    }
    
    /**
     * Unlike draw(), overlayA goes before the full body sprite, and whiteFlash mode changes only the
     * body call.
     */
    protected final void drawSimple() {
        if (!visible) {
            return;
        }
        // Same layering as draw(), but the body goes through drawPlain, and in whiteFlash mode a
        // single drawByFlag call with part -1 and mode 4 replaces it.
        if (frame > 0) {
            if (overlayA > 0) {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayA);
            }
            if (!whiteFlash) {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawPlain(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset);
            } else {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlag(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, -1, 4);
            }
            if (overlayD > 0) {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayD);
            }
            if (overlayB > 0) {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayB);
            }
            if (overlayC > 0) {
                SlotTable.slots[SlotTable.acquireSlot(frame)].drawByFlagValue(!facingRight, screenX + offsetX, screenY + offsetY - Hud.scrollOffset, overlayC);
            }
        }
        drawEffects();
        if (effect != null) {
            effect.renderWithExtra();
        }
    }

    /**
     * Starts the enemy standing (state 1) with its screen position and hit box already placed, so
     * its first frame draws and collides where it stands.
     */
    protected final void init() {
        // setState(1) also resets stateTimer, sets moving and replaces the constructor's start
        // state, so variants 1 and 3 begin standing after init().
        setState(1);
        updateScreen();
    }
}
