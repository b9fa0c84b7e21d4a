/*
 * Checks the title screen by key presses from a single boot shared by all tests. Before each test
 * the screen must be the title (screen state 1) with no submenu open, and the cursor is pushed up
 * to item 0, so every test starts from the same place in any order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The splash, the music prompt and every item of the title menu, by keys. */
public class TitleScreenTest extends GameHarnessUser {
    private static RichManCanvas canvas;
    /**
     * Read once right after boot, before any test changes the volume.
     */
    private static int volumeAfterPrompt;

    @BeforeClass
    public static void start() {
        canvas = GameHarness.bootToTitle();
        volumeAfterPrompt = MusicPlayer.volume;
    }

    @Before
    public void atTitleTop() {
        assertEquals(1, num(canvas, "screenState"));
        assertFalse((Boolean) get(canvas, "menuActive"));
        while (num(canvas, "menuCursor") != 0) {
            press(UP);
        }
    }

    @Test
    public void okAtThePromptTurnsMusicOnAtSixty() {
        assertEquals(60, volumeAfterPrompt);
    }

    @Test
    public void menuMovesBothWaysAndOffersNoContinueWithoutASave() {
        // Item 1 is absent without a save; with five items the cursor wraps, so UP twice from 1
        // lands on 4 and DOWN from 4 on 0.
        assertArrayEquals(new byte[]{0, 2, 3, 4, 5}, (byte[]) get(canvas, "menuItems"));
        press(DOWN);
        assertEquals(1, num(canvas, "menuCursor"));
        int[] frame = GameHarness.paintFrame();
        // Two points in separate rows must differ once the cursor has moved.
        assertNotEquals(frame[154 * 240 + 120], frame[171 * 240 + 120]);
        press(UP, UP);
        assertEquals(4, num(canvas, "menuCursor"));
        press(DOWN);
        assertEquals(0, num(canvas, "menuCursor"));
    }

    @Test
    public void rankingsShowEmptySlotsAndOkDeletesAnEntry() {
        press(DOWN, OK);
        assertArrayEquals(new int[]{-1, -1, -1, -1, -1, -1, -1, -1}, (int[]) get(canvas, "rankings"));
        paintFrame();
        press(CANCEL);
        // Eight values are saved and the table reopened; OK deletes the first entry and shifts the
        // rest up in both halves, so {2, 0, −1, −1, 9000, 5000, −1, −1} becomes {0, −1, −1, −1,
        // 5000, −1, −1, −1}.
        canvas.saveRank(new int[]{2, 0, -1, -1, 9000, 5000, -1, -1});
        press(OK);
        paintFrame();
        press(OK);
        assertArrayEquals(new int[]{0, -1, -1, -1, 5000, -1, -1, -1}, canvas.loadRank());
        press(CANCEL);
    }

    @Test
    public void textPagesTurnOverAndCancelCloses() {
        press(DOWN, DOWN, OK);
        String first = ((String[]) get(canvas, "dialogLines"))[0];
        press(OK);
        String second = ((String[]) get(canvas, "dialogLines"))[0];
        assertFalse(first.equals(second));
        paintFrame();
        // After two turns the first page is showing again.
        press(OK);
        assertEquals(first, ((String[]) get(canvas, "dialogLines"))[0]);
        press(CANCEL);
        assertFalse((Boolean) get(canvas, "menuActive"));
    }

    @Test
    public void volumeStepsOneBarEachWayWithinZeroToHundred() {
        press(DOWN, DOWN, DOWN, OK);
        assertTrue((Boolean) get(canvas, "menuActive"));
        press(RIGHT);
        assertEquals(74, MusicPlayer.volume);
        // Six LEFT presses from 74 stop at 0, the lower bound.
        press(LEFT, LEFT, LEFT, LEFT, LEFT, LEFT);
        assertEquals(0, MusicPlayer.volume);
        paintFrame();
        press(OK);
        assertFalse((Boolean) get(canvas, "menuActive"));
    }

    @Test
    public void newGameChoosesARoleThenAMapAndCancelStepsBack() {
        press(OK);
        assertEquals(2, num(canvas, "screenState"));
        press(CANCEL);
        assertEquals(1, num(canvas, "screenState"));
        press(OK, RIGHT, RIGHT);
        paintFrame();
        press(OK);
        assertEquals(3, num(canvas, "screenState"));
        // Two RIGHT presses pick role 2, and CANCEL from the map choice returns to the role choice
        // with the cursor still on 2.
        assertEquals(2, RichManCanvas.dealerIndex);
        press(LEFT);
        assertEquals(2, num(canvas, "menuCursor"));
        paintFrame();
        press(CANCEL);
        assertEquals(2, num(canvas, "screenState"));
        assertEquals(2, num(canvas, "menuCursor"));
        press(CANCEL);
        assertEquals(1, num(canvas, "screenState"));
    }
}
