import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Boots the game's MIDlet in MicroEmulator headless (one boot a test JVM) and presses keys the
 * way the emulator's keypad does.
 */
public final class GameHarness {
    public static final int OK = -6, CANCEL = -7, FIRE = -5, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4;

    private GameHarness() {
    }

    public static synchronized RichManCanvas boot() {
        if (Main.instance == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[]{"--appclassloader", "system", "--device", "org/microemu/device/large/device.xml", "Main"});
            waitFor("the canvas", () -> canvas() != null, 10000);
        }
        return canvas();
    }

    /** Boots and waits for the music prompt that follows the splash pictures. */
    public static RichManCanvas bootToPrompt() {
        RichManCanvas canvas = boot();
        waitFor("the music prompt", () -> num(canvas, "splashStage") == 1, 15000);
        return canvas;
    }

    /** Boots, answers the music prompt with OK and waits for the title menu. */
    public static RichManCanvas bootToTitle() {
        RichManCanvas canvas = bootToPrompt();
        press(OK);
        waitFor("the title", () -> num(RichManCanvas.class, "gamePhase") == 2, 5000);
        return canvas;
    }

    public static RichManCanvas canvas() {
        Object current = Main.instance == null ? null : Display.getDisplay(Main.instance).getCurrent();
        return current instanceof RichManCanvas ? (RichManCanvas) current : null;
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(Main.instance).getDisplayAccess();
    }

    /** Holds the key for three frames, so the game thread sees it once, then lets it go. */
    public static void press(int key) {
        DisplayAccess display = display();
        display.keyPressed(key);
        sleep(3 * RichManCanvas.frameDelay);
        display.keyReleased(key);
        sleep(RichManCanvas.frameDelay);
    }

    public static void press(int... keys) {
        for (int key : keys) {
            press(key);
        }
    }

    public static void waitFor(String what, java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /** Reads a field, private ones too; target is an instance or, for a static field, its class. */
    public static Object get(Object target, String name) {
        try {
            Field field = field(target, name);
            return field.get(target instanceof Class ? null : target);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    public static int num(Object target, String name) {
        return ((Number) get(target, name)).intValue();
    }

    public static void set(Object target, String name, Object value) {
        try {
            field(target, name).set(target instanceof Class ? null : target, value);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(Object target, String name) throws NoSuchFieldException {
        Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public static Object call(Object target, String name, Object... args) {
        try {
            Class<?> type = target instanceof Class ? (Class<?>) target : target.getClass();
            for (Method method : type.getDeclaredMethods()) {
                if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                    method.setAccessible(true);
                    return method.invoke(target instanceof Class ? null : target, args);
                }
            }
            throw new NoSuchMethodException(name);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Paints one frame off screen, as the display would, and returns its pixels. */
    public static int[] paintFrame() {
        Image image = Image.createImage(240, 320);
        canvas().paint(image.getGraphics());
        int[] pixels = new int[240 * 320];
        image.getRGB(pixels, 0, 240, 0, 0, 240, 320);
        return pixels;
    }
}
