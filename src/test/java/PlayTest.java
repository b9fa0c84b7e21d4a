/*
 * Plays through the game screens with key presses and checks them against pixels of painted frames
 * and the canvas's fields. The tests run in name order and share one game: test a starts each of
 * the three maps and leaves the last one running, and tests b to d play on it, each first taking
 * the turn back with GameHarness.myTurn.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** A game on each map, rolling and walking, the computer turns, the map view. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameHarnessUser {
    /**
     * Expected colours without the top byte, to compare with pixel().
     */
    private static final int STATUS = 0xD2BE96, POSITION = 0x6464A0, DICE = 0xF5F5F5;
    private static RichManCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = GameHarness.bootToTitle();
    }

    private static int pixel(int[] frame, int x, int y) {
        // Frames are 240 pixels wide in row order, so (5, 300) is element 300 × 240 + 5 = 72005;
        // the mask keeps the low 24 bits only.
        return frame[y * 240 + x] & 0xFFFFFF;
    }

    @Test
    public void a_eachMapLoadsWithStatusBarAndTheOtherRolesMarkers() {
        for (int map = 0; map < 3; ++map) {
            // One index serves as both arguments, and the assertions show the map and the role to
            // move both follow it.
            GameHarness.newGame(map, map);
            assertEquals(map, GameMap.mapId);
            assertEquals(1, GameHarness.playState());
            assertEquals(map, RichManCanvas.currentPlayer);
            int[] frame = GameHarness.paintFrame();
            assertEquals(STATUS, pixel(frame, 5, 300));
            int markers = 0;
            // Of the four corner points checked, exactly two must show the position colour.
            for (int y : new int[]{10, 40}) {
                for (int x : new int[]{22, 200}) {
                    markers += pixel(frame, x, y) == POSITION ? 1 : 0;
                }
            }
            assertEquals(2, markers);
            if (map < 2) {
                // Key 48 opens the system menu, and DOWN three times then OK leaves to the title
                // (game phase 2); the cursor is brought back to the first item so the next newGame
                // starts from it. The last map is never left.
                press(48, DOWN, DOWN, DOWN, OK);
                assertEquals(2, num(RichManCanvas.class, "gamePhase"));
                press(UP, UP, UP, UP, UP, UP);
                while (num(canvas, "menuCursor") != 0) {
                    press(DOWN);
                }
            }
        }
    }

    @Test
    public void b_rollShowsTheDiceWalksThatFarAndTheTurnGoesRoundTheComputers() {
        GameHarness.myTurn();
        Role me = RichManCanvas.players[RichManCanvas.dealerIndex];
        int from = me.cellIndex;
        press(53);
        // Key 53 rolls; the wait ends once play state 6 shows the dice face with its timer
        // running.
        GameHarness.waitFor("the dice face", () -> GameHarness.playState() == 6 && num(canvas, "phaseTimer") > 0, 5000);
        int steps = RichManCanvas.board.countGoSteps(RichManCanvas.diceResult, from, me.facingRight);
        // The dice are drawn 80 pixels right or 82 left of the screen centre and 20 above the
        // role, by its facing.
        assertEquals(DICE, pixel(GameHarness.paintFrame(), 120 + (me.facingRight ? 80 : -82), me.drawY - 20));
        GameHarness.waitFor("the landing", () -> GameHarness.playState() == 9, 5000);
        // The position wraps round the board: from cell 2, five steps back on a 40-cell board
        // gives (2 − 5 + 40) % 40 = 37.
        assertEquals((from + (me.facingRight ? steps : -steps) + GameHarness.cellCount()) % GameHarness.cellCount(), me.cellIndex);
        // OK answers any event still open on the player's turn until the turn passes to a
        // computer.
        GameHarness.waitFor("the turn to pass", () -> {
            if (RichManCanvas.currentPlayer == RichManCanvas.dealerIndex) {
                press(OK);
            }
            return RichManCanvas.currentPlayer != RichManCanvas.dealerIndex;
        }, 20000);
        int computer = RichManCanvas.currentPlayer;
        GameHarness.waitFor("the computer to move", () -> GameHarness.playState() != 1 || RichManCanvas.currentPlayer != computer, 10000);
        GameHarness.myTurn();
    }

    @Test
    public void c_mapViewMovesOverTheCellsAndNamesThem() {
        GameHarness.myTurn();
        // Key 35 opens the map view (play state 5) at the role's cell; RIGHT and LEFT move the
        // selection one way and back, and OK, DOWN, OK reaches the same view from the menu.
        press(35);
        assertEquals(5, GameHarness.playState());
        int cell = RichManCanvas.players[RichManCanvas.dealerIndex].cellIndex;
        assertEquals(cell, GameMap.selectIndex);
        press(RIGHT);
        assertNotEquals(cell, GameMap.selectIndex);
        assertTrue(RichManCanvas.board.getCellType(GameMap.selectIndex) < 30);
        paintFrame();
        press(LEFT);
        assertEquals(cell, GameMap.selectIndex);
        press(CANCEL);
        assertEquals(1, GameHarness.playState());
        press(OK, DOWN, OK);
        assertEquals(5, GameHarness.playState());
        press(CANCEL);
    }

    @Test
    public void d_aComputerRoleDecidesAtTheBankByItself() {
        GameHarness.myTurn();
        Role computer = RichManCanvas.players[(RichManCanvas.dealerIndex + 1) % 3];
        computer.cardList = new byte[]{0};
        // The next computer is put one cell before the first bank, wrapping to the last cell when
        // the bank is cell 0, facing right, with 40000 split as 10000 cash and 30000 bank.
        computer.cellIndex = (byte) ((GameHarness.cellOfType(0, 0) - 1 + GameHarness.cellCount()) % GameHarness.cellCount());
        computer.facingRight = true;
        computer.motionType = 1;
        computer.waitTicks = 1;
        computer.cash = 10000;
        computer.bank = 30000;
        GameHarness.landOn(GameHarness.cellOfType(1, RichManCanvas.players[RichManCanvas.dealerIndex].cellIndex));
        // OK answers the player's own events until the computer stands at the bank with the scene
        // in state 99.
        GameHarness.waitFor("the computer at the bank", () -> {
            if (RichManCanvas.currentPlayer == RichManCanvas.dealerIndex && GameHarness.playState() == 9) {
                press(OK);
            }
            return RichManCanvas.currentPlayer == computer.roleId && GameHarness.playState() == 9 && num(RichManCanvas.eventScene, "state") == 99;
        }, 20000);
        // The computer may move money either way, but only between cash and bank, so the sum stays
        // 40000.
        assertTrue(computer.cash >= 26000 && computer.cash <= 34000);
        assertEquals(40000, computer.cash + computer.bank);
        press(OK);
        assertTrue(RichManCanvas.currentPlayer != computer.roleId || GameHarness.playState() != 9);
    }
}
