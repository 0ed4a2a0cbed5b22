package app.core;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * MicroEmulator's 240x320 device without a window, as org.microemu.app.Headless sets it up, for
 * tests that need MIDP images or run the game itself.
 */
public final class Emulator {

    private static Common emulator;
    private static boolean gameStarted;

    /** Sets up the device once. */
    public static synchronized Common device() throws Exception {
        if (emulator == null) {
            System.setProperty("java.awt.headless", "true");
            Headless headless = new Headless();
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            emulator.initParams(new ArrayList(Arrays.asList(new String[] {"--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system", "game.STA"})),
                    new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        }
        return emulator;
    }
}
