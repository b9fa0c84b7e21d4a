/*
 * Runs one game through the system menu and a save, then continues it from the title and checks
 * the restored state. Each key sequence starts where the one before left the menu, so the steps
 * work only in this order.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The in-game system menu: resume, text pages, volume, and save to Continue from the title. */
public class SaveTest extends GameHarnessUser {
    @Test
    public void systemMenuResumesShowsPagesSetsVolumeAndSavesForContinue() {
        RichManCanvas canvas = GameHarness.bootToTitle();
        GameHarness.newGame(1, 2);
        GameHarness.myTurn();
        // Key 48 opens the system menu (play state 7), and OK resumes play.
        press(48);
        assertEquals(7, GameHarness.playState());
        paintFrame();
        press(OK);
        assertEquals(1, GameHarness.playState());

        // OK, DOWN, DOWN, OK opens the same menu; DOWN, OK shows text pages, OK turns a page, and
        // CANCEL, DOWN, OK adjusts volume, one LEFT giving 50.
        press(OK, DOWN, DOWN, OK);
        assertEquals(7, GameHarness.playState());
        press(DOWN, OK);
        String first = ((String[]) get(canvas, "dialogLines"))[0];
        press(OK);
        assertFalse(first.equals(((String[]) get(canvas, "dialogLines"))[0]));
        press(CANCEL, DOWN, OK);
        assertTrue((Boolean) get(canvas, "menuActive"));
        press(LEFT);
        assertEquals(50, MusicPlayer.volume);
        press(OK);
        assertFalse((Boolean) get(canvas, "menuActive"));

        GameMap map = RichManCanvas.board;
        int plot = GameHarness.cellOfType(10, 0);
        map.buildCell(3, 2, plot);
        Role role = RichManCanvas.players[2];
        // Distinct values are written so the load can be told from a fresh game; the hand is
        // copied so the expected value cannot change with the live array.
        role.cash = 12345;
        role.bank = 54321;
        role.consumeCard((byte) 4);
        byte[] cards = role.cardList.clone();
        byte cell = role.cellIndex;
        // Saving returns to the title, whose menu now offers item 1, not offered before a save.
        press(DOWN, OK);
        assertEquals(2, num(RichManCanvas.class, "gamePhase"));
        assertArrayEquals(new byte[]{0, 1, 2, 3, 4, 5}, (byte[]) get(canvas, "menuItems"));

        press(DOWN, OK);
        GameHarness.waitFor("the saved game", () -> num(RichManCanvas.class, "gamePhase") == 4 && canvas.loadProgress == 100, 10000);
        // The role is read again from players after the load instead of reusing the old reference.
        role = RichManCanvas.players[2];
        assertEquals(2, GameMap.mapId);
        assertEquals(1, RichManCanvas.dealerIndex);
        assertEquals(12345, role.cash);
        assertEquals(54321, role.bank);
        assertEquals(cell, role.cellIndex);
        assertArrayEquals(cards, role.cardList);
        assertEquals(3, RichManCanvas.board.getBuildLevel(plot));
        assertEquals(2, RichManCanvas.board.getCellOwner(plot));
        GameHarness.sleep(1200);
        paintFrame();
    }
}
