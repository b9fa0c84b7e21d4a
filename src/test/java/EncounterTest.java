/*
 * Sets GameMap's bomb and god fields by hand, then walks the player onto their cell with meetOn:
 * the encounter, shown by pendingKind, comes first, and after OK the cell's own event follows.
 * Role id 3 stands for no role holding them.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The time bomb and the three gods that wait on the board for a role to land on them. */
public class EncounterTest extends GameHarnessUser {
    private static Role me;

    @BeforeClass
    public static void start() {
        GameHarness.bootToTitle();
        GameHarness.newGame(0, 1);
        me = RichManCanvas.players[0];
    }

    @Before
    public void myTurn() {
        GameHarness.myTurnAlone();
    }

    private static void confirmEncounter(int kind) {
        assertEquals(kind, num(RichManCanvas.eventScene, "pendingKind"));
        paintFrame();
        press(OK);
        GameHarness.waitFor("the cell's own event", () -> GameHarness.playState() == 9, 5000);
    }

    @Test
    public void timeBombOnTheBoardIsPickedUpAndGoesOffWhenItsCountdownEnds() {
        int cell = GameHarness.cellOfType(6, me.cellIndex);
        GameMap.bombCenter = cell;
        GameMap.bombCountdown = 1;
        GameMap.bombRoleId = 3;
        // Landing beyond the bomb leaves it lying on the board, and its countdown stays at 1 over
        // the turn.
        GameHarness.landOn(GameHarness.cellOfType(6, cell));
        press(OK);
        GameHarness.myTurn();
        assertEquals(1, GameMap.bombCountdown);
        GameMap.bombCountdown = 8;
        GameMap.bombRoleId = 3;
        GameMap.godActive = 0;
        GameMap.godRoleId = 3;
        GameHarness.meetOn(cell);
        confirmEncounter(1);
        // Meeting the bomb hands it to the player, role 0, with its countdown kept.
        assertEquals(0, GameMap.bombRoleId);
        assertEquals(8, GameMap.bombCountdown);
        paintFrame();

        // At countdown 1 the end of the turn sets it off: it goes back to no role at 20, and the
        // player goes to hospital.
        GameMap.bombCountdown = 1;
        press(OK);
        GameHarness.waitFor("the blast", () -> GameMap.bombRoleId == 3 && GameMap.bombCountdown == 20, 5000);
        GameHarness.waitFor("the hospital", () -> me.motionType == 4, 5000);
    }

    @Test
    public void eachGodOnTheBoardAttachesToTheRoleAndGivesOrTakes() {
        for (int kind = 1; kind <= 3; ++kind) {
            myTurn();
            int cell = GameHarness.cellOfType(6, me.cellIndex);
            GameMap.godActive = (byte) kind;
            GameMap.godRoleId = 3;
            GameMap.godCenter = cell;
            int cards = me.cardList[0];
            GameHarness.meetOn(cell);
            // God kinds 1 to 3 show as encounters 2 to 4.
            confirmEncounter(1 + kind);
            assertEquals(0, GameMap.godRoleId);
            assertEquals(4, GameMap.godTurns);
            // God 2 takes a card, god 3 gives one, and god 1 leaves the count as it was.
            assertEquals(cards + (kind == 2 ? -1 : kind == 3 ? 1 : 0), me.cardList[0]);
            press(OK);
        }
    }
}
