/*
 * Describes one recolouring step: kind 1 maps fromColors to toColors, and kind 2 carries a single
 * value.
 */
package app.image;

public final class ImageOp
{
    public int kind = -1;
    public int[] fromColors;
    public int[] toColors;
    public int value;
    
    public ImageOp(final int[] fromColors, final int[] toColors) {
        this.kind = 1;
        this.fromColors = fromColors;
        this.toColors = toColors;
    }
    
    public ImageOp(final int value) {
        this.kind = 2;
        this.value = value;
    }
}
