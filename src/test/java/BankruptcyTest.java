/*
 * Runs in name order on one booted game, each test going on from where the last left off: a uses
 * the digit codes, b makes the now penniless player lose at the hospital and go back to the title,
 * and c starts again, bankrupts both computer roles the same way and checks the winner's total in
 * the rankings.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The digit codes, going bankrupt, losing, and winning into the rankings. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BankruptcyTest extends GameHarnessUser {
    private static RichManCanvas canvas;

    @BeforeClass
    public static void start() {
        canvas = GameHarness.bootToTitle();
    }

    /** Types 1111 and two digits in the map view, where digits do nothing else. */
    private static void code(int first, int second) {
        // 35 is '#', which opens the map view, and 48 plus a digit is that digit's key code;
        // CANCEL leaves the map again.
        press(35, 49, 49, 49, 49, 48 + first, 48 + second, CANCEL);
    }

    /** At its next turn the role walks onto the hospital as a tortoise with no cards, so it gains nothing. */
    private static void toHospital(Role role) {
        role.cardList = new byte[]{0};
        // The cell just before the hospital, wrapping past 0: a hospital at cell 0 on a 40-cell
        // map puts the role at 39.
        role.cellIndex = (byte) ((GameHarness.cellOfType(1, 0) - 1 + GameHarness.cellCount()) % GameHarness.cellCount());
        role.facingRight = true;
        role.motionType = 1;
        role.waitTicks = 1;
    }

    @Test
    public void a_digitCodesGiveACardOrZeroCashAndSavings() {
        GameHarness.newGame(0, 0);
        GameHarness.myTurn();
        Role me = RichManCanvas.players[0];
        code(1, 2);
        assertEquals(14, me.cardList[0]);
        // Code 1,2 added card 12 as the 14th, so the count in slot 0 is 14 and slot 14 holds it.
        assertEquals(12, me.cardList[14]);
        code(3, 1);
        assertEquals(0, RichManCanvas.players[1].cash);
        assertEquals(30000, RichManCanvas.players[1].bank);
        code(4, 2);
        assertEquals(0, RichManCanvas.players[2].bank);
        code(5, 0);
        assertEquals(0, me.cash);
        assertEquals(0, me.bank);
        assertEquals(1, GameHarness.playState());
    }

    @Test
    public void b_thePlayerGoingBankruptLoses() {
        Role me = RichManCanvas.players[0];
        // With cash and savings both zero after code 5,0, landing on the hospital brings the
        // bankruptcy prompt, state 10.
        GameHarness.landOn(GameHarness.cellOfType(1, me.cellIndex));
        press(OK);
        GameHarness.waitFor("the bankruptcy prompt", () -> GameHarness.playState() == 10 && RichManCanvas.talkBox.lines != null, 5000);
        paintFrame();
        press(OK);
        assertEquals(12, GameHarness.playState());
        // Motion type 7 marks a role that is out.
        assertEquals(7, me.motionType);
        paintFrame();
        GameHarness.sleep(600);
        press(OK);
        assertEquals(2, num(RichManCanvas.class, "gamePhase"));
    }

    @Test
    public void c_theLastRoleLeftWinsAndEntersTheRankings() {
        GameHarness.newGame(0, 0);
        GameHarness.myTurn();
        for (int loser = 1; loser <= 2; ++loser) {
            Role role = RichManCanvas.players[loser];
            code(5, loser);
            toHospital(role);
            // The player also ends its turn on a hospital, so play passes to the computer roles.
            GameHarness.landOn(GameHarness.cellOfType(1, RichManCanvas.players[0].cellIndex));
            int out = loser;
            GameHarness.waitFor("the computer's bankruptcy", () -> {
                // Other messages during the computer turns, state 9, are answered as a player
                // would.
                if (GameHarness.playState() == 9) {
                    press(OK);
                }
                return GameHarness.playState() == 10 && RichManCanvas.currentPlayer == out;
            }, 20000);
            press(OK);
            assertEquals(7, role.motionType);
            if (loser == 1) {
                GameHarness.myTurn();
            }
        }
        assertEquals(11, GameHarness.playState());
        paintFrame();
        Role me = RichManCanvas.players[0];
        int total = me.cash + me.bank;
        GameHarness.sleep(600);
        press(OK);
        assertEquals(2, num(RichManCanvas.class, "gamePhase"));
        int[] ranks = canvas.loadRank();
        assertEquals(0, ranks[0]);
        assertEquals(total, ranks[4]);
    }
}
