/*
 * An axis-aligned rectangle stored as left x, top y, width and height and used as an actor hitbox.
 * Callers move it with setPosition, resize it with setBounds, and test it with contains or
 * intersects.
 */
package game;

public final class CollisionRect {

    protected int x;
    protected int y;
    protected int w;
    protected int h;

    public CollisionRect(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    protected final void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    protected final void setBounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    /**
     * True when px falls between x and the right edge and py between y and the bottom edge, as
     * Hud.inRange judges each range.
     */
    protected final boolean contains(int px, int py) {
        if (Hud.inRange(this.x, getRight(), px)) {
            if (Hud.inRange(this.y, getBottom(), py)) {
                return true;
            }
        }
        return false;
    }

    protected final int getLeft() {
        return this.x;
    }

    protected final int getRight() {
        return this.x + this.w;
    }

    private int getBottom() {
        return this.y + this.h;
    }

    /**
     * Edges are inclusive, so rectangles that only touch still overlap: a first rectangle at x 0
     * with width 10 ends at 10, and a second one starting at x 10 counts as intersecting.
     */
    public static boolean intersects(CollisionRect first, CollisionRect second) {
        int bottom = first.getBottom();
        if (bottom >= second.y) {
            if (first.y <= second.getBottom()) {
                if (first.x <= second.getRight()) {
                    int right = first.getRight();
                    if (right >= second.x) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
