package game;

/**
 * Fixed sizes. Actor.updatePosition turns world positions into screen positions with the
 * Hud.viewport offset, as the other actors do, not with sizeA and sizeB.
 */
public final class Margins {

    public static int sizeA = 6;
    public static int sizeB = 52;
    public static int textX = 38;
    public static int textY = 49;
    // Actor2 starts with this health; placeAt and the constructor also set 10.
    public static int defaultHealth = 10;
}
