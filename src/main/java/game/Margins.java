package game;

/**
 * Actor.updatePosition adds sizeA to x and sizeB to y when turning world positions into screen
 * positions.
 */
public final class Margins {

    public static int sizeA = 6;
    public static int sizeB = 52;
    public static int sizeC = 38;
    public static int sizeD = 49;
    // Actor2 starts with this health; placeAt and the constructor also set 10.
    public static int defaultHealth = 10;
}
