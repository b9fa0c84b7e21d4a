/*
 * Gives every test class short static names for the harness's key codes, key presses, field reads
 * and writes and frame painting, each passing straight to GameHarness.
 */
import org.junit.Rule;
import org.junit.rules.Timeout;

/** Lets a test call the harness's keys and look-ups by their short names. */
public abstract class GameHarnessUser {
    /**
     * JUnit needs the rule field public; a test running past 120 seconds fails instead of hanging
     * in a wait.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(120);

    protected static final int OK = GameHarness.OK, CANCEL = GameHarness.CANCEL, FIRE = GameHarness.FIRE;
    protected static final int UP = GameHarness.UP, DOWN = GameHarness.DOWN, LEFT = GameHarness.LEFT, RIGHT = GameHarness.RIGHT;

    protected static void press(int... keys) {
        GameHarness.press(keys);
    }

    protected static Object get(Object target, String name) {
        return GameHarness.get(target, name);
    }

    protected static int num(Object target, String name) {
        return GameHarness.num(target, name);
    }

    protected static void set(Object target, String name, Object value) {
        GameHarness.set(target, name, value);
    }

    protected static void paintFrame() {
        GameHarness.paintFrame();
    }
}
