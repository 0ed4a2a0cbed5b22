package app.image;

/**
 * kind selects the decode path in ImageBank; these constructors set only 1 or 2.
 */
public final class ImageOp
{
    public int kind = -1;
    public int[] starts;
    public int[] lengths;
    public int value;
    
    public ImageOp(final int[] starts, final int[] lengths) {
        this.kind = 1;
        this.starts = starts;
        this.lengths = lengths;
    }
    
    public ImageOp(final int value) {
        this.kind = 2;
        this.value = value;
    }
}
