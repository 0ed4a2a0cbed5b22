package app.core;

/**
 * Integer trigonometry in degrees on the screen's axes (x to the right, y down). CLDC 1.1 has
 * sin and cos but no arc tangent, so the arc tangent is worked out here.
 */
public final class MathUtil {

    /** r * cos(deg), rounded towards zero. */
    public static int cosScaled(int deg, int r) {
        return (int) (r * Math.cos(Math.toRadians(deg)));
    }

    /** r * sin(deg), rounded towards zero; positive angles point down the screen. */
    public static int sinScaled(int deg, int r) {
        return (int) (r * Math.sin(Math.toRadians(deg)));
    }

    /** The direction of (dx, dy) in whole degrees, 0 to 359: 0 is right, 90 is down. */
    public static int angleOf(int dx, int dy) {
        if (dx == 0 && dy == 0) {
            return 0;
        }
        int angle = arcTan(Math.abs(dy), Math.abs(dx));
        if (dx < 0) {
            angle = 180 - angle;
        }
        if (dy < 0) {
            angle = 360 - angle;
        }
        return angle % 360;
    }

    /** The arc tangent of a / b in whole degrees, 0 to 90, for a and b of zero or more. */
    public static int arcTan(int a, int b) {
        if (b == 0) {
            return a == 0 ? 0 : 90;
        }
        if (a > b) {
            return 90 - arcTan(b, a);
        }
        double z = (double) a / b;
        // Arc tangent on 0..1, within a few hundredths of a degree.
        double rad = z * (0.9998660 + z * z * (-0.3302995 + z * z * (0.1801410 + z * z * (-0.0851330 + z * z * 0.0208351))));
        return (int) (Math.toDegrees(rad) + 0.5);
    }
}
