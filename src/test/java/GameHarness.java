import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

/**
 * Boots the game's MIDlet in MicroEmulator headless (one boot a test JVM) and presses its keys.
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

    /** From the title menu's first item: new game as role, on map, then waits for play. */
    public static void newGame(int role, int map) {
        press(OK);
        for (int i = 0; i < role; ++i) {
            press(RIGHT);
        }
        press(OK);
        for (int i = 0; i < map; ++i) {
            press(RIGHT);
        }
        press(OK);
        waitFor("the board", () -> num(RichManCanvas.class, "gamePhase") == 4 && canvas().loadProgress == 100, 10000);
        sleep(1200);
    }

    public static int playState() {
        return num(canvas(), "playState");
    }

    /**
     * Steps through the computer roles' turns, pressing OK on their messages as a player does,
     * until the chosen role may act on the play screen.
     */
    public static void myTurn() {
        long end = System.currentTimeMillis() + 60000;
        while (!(RichManCanvas.currentPlayer == RichManCanvas.dealerIndex && playState() == 1 && num(canvas(), "phaseTimer") == 0)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the turn did not come back; playState " + playState());
            }
            int state = playState();
            if (RichManCanvas.currentPlayer != RichManCanvas.dealerIndex && (state == 8 || state == 9 || state == 10)) {
                press(OK);
            } else if (state == 9 || state == 10) {
                press(OK);
            } else if (state == 3 || state == 5 || state == 7 || state == 8) {
                press(CANCEL);
            } else {
                sleep(50);
            }
        }
    }

    /**
     * Puts the computer roles to sleep for a long while, so that the chosen role's turns follow
     * each other, waits for its turn and gives it 30000 in cash.
     */
    public static Role myTurnAlone() {
        Role me = RichManCanvas.players[RichManCanvas.dealerIndex];
        for (Role role : RichManCanvas.players) {
            if (role != me) {
                role.motionType = 2;
                role.waitTicks = 100;
            }
        }
        myTurn();
        me.cash = 30000;
        return me;
    }

    public static int cellCount() {
        return GameMap.cellVid.length;
    }

    /** The first cell of the type, after the given cell. */
    public static int cellOfType(int type, int after) {
        for (int i = 1; i <= cellCount(); ++i) {
            int cell = (after + i) % cellCount();
            if (RichManCanvas.board.getCellType(cell) == type) {
                return cell;
            }
        }
        throw new AssertionError("no cell of type " + type);
    }

    /** Walks onto the cell as meetOn does, with any god or bomb waiting there moved off, so the cell's own event runs. */
    public static void landOn(int cell) {
        if (GameMap.godCenter == cell) {
            GameMap.godCenter = (cell + 1) % cellCount();
        }
        if (GameMap.bombCenter == cell) {
            GameMap.bombCenter = (cell + 1) % cellCount();
        }
        meetOn(cell);
        if (RichManCanvas.eventScene.pendingKind != 0) {
            throw new AssertionError("an encounter at cell " + cell + ": role at " + RichManCanvas.players[RichManCanvas.currentPlayer].cellIndex
                + ", god " + GameMap.godActive + " of " + GameMap.godRoleId + " at " + GameMap.godCenter
                + ", bomb " + GameMap.bombCountdown + " of " + GameMap.bombRoleId + " at " + GameMap.bombCenter);
        }
    }

    /**
     * Puts the current role on the cell before the given one, facing it, as a tortoise (one step
     * a roll), and rolls with 5: the role walks onto the cell and its event, or an encounter waiting
     * there, starts.
     */
    public static void meetOn(int cell) {
        Role role = RichManCanvas.players[RichManCanvas.currentPlayer];
        int before = (cell - 1 + cellCount()) % cellCount();
        while (RichManCanvas.board.getCellType(before) >= 30) {
            before = (before - 1 + cellCount()) % cellCount();
        }
        role.cellIndex = (byte) before;
        role.facingRight = true;
        role.motionType = 1;
        GameMap.centerId = before;
        press(53);
        waitFor("the landing", () -> playState() == 9, 5000);
        sleep(2 * RichManCanvas.frameDelay);
    }

    public static RichManCanvas canvas() {
        Object current = Main.instance == null ? null : Display.getDisplay(Main.instance).getCurrent();
        return current instanceof RichManCanvas ? (RichManCanvas) current : null;
    }

    /**
     * Calls the canvas's key callbacks as the emulator's keypad does and holds the key until the
     * game thread has taken it and finished with it. The game clears the key at the end of each
     * frame's logic, so a press that lands inside that logic is lost, as on a phone; such a press
     * is made again.
     */
    public static void press(int key) {
        RichManCanvas canvas = canvas();
        for (int attempt = 0; attempt < 5; ++attempt) {
            waitWhile(() -> RichManCanvas.currentKey != 0, 300);
            canvas.keyPressed(key);
            if (waitWhile(() -> RichManCanvas.currentKey != key, 300)) {
                break;
            }
        }
        waitWhile(() -> num(RichManCanvas.class, "lastKey") != 0, 1000);
        canvas.keyReleased(key);
        sleep(RichManCanvas.frameDelay);
    }

    /** Waits while the condition holds, at most millis; true if it stopped holding. */
    private static boolean waitWhile(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            sleep(5);
        }
        return true;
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
