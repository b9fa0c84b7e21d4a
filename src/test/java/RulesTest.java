/*
 * Checks single game rules on one game shared by the class, mostly by setting static fields of
 * GameMap and EventScene and fields of the roles, then driving a landing or calling a method. The
 * tests run in name order; before each one the harness gives the turn to the player alone, and
 * endTurnOnCoins is used where a whole turn must pass.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Rules the jobs rest on: policies and turns, immunity, gods, effects, names, distances, the quiz. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameHarnessUser {
    private static Role me;

    @BeforeClass
    public static void start() {
        GameHarness.bootToTitle();
        GameHarness.newGame(0, 0);
        me = RichManCanvas.players[0];
    }

    @Before
    public void myTurn() {
        GameHarness.myTurnAlone();
    }

    /** Lands on the next coins cell and confirms it, which ends the turn. */
    private static void endTurnOnCoins() {
        GameHarness.landOn(GameHarness.cellOfType(6, me.cellIndex));
        press(OK);
        GameHarness.waitFor("the next turn", () -> GameHarness.playState() == 1, 5000);
    }

    @Test
    public void a_aNewGameHasNoPolicyAndAPolicyRunsOutWhileTurnsPassWithoutEvents() {
        // Policy 3 with one turn left and a god near role 1 are set; after one turn the policy is
        // back to 20 and role 1's card count is unchanged.
        assertEquals(20, EventScene.policy);
        Role sleeper = RichManCanvas.players[1];
        int cards = sleeper.cardList[0];
        GameMap.godActive = 3;
        GameMap.godRoleId = 3;
        GameMap.godCenter = sleeper.cellIndex;
        EventScene.policy = 3;
        EventScene.policyTurns = 1;
        set(RichManCanvas.eventScene, "policyOwner", (byte) 1);
        endTurnOnCoins();
        assertEquals(20, EventScene.policy);
        assertEquals(cards, sleeper.cardList[0]);
    }

    @Test
    public void b_immunityIsFoundOnlyInTheRolesCardsAndUsedUp() {
        Role role = RichManCanvas.players[2];
        set(RichManCanvas.eventScene, "players", RichManCanvas.players);
        // A hand of 3 and 4 gives false; a hand of 6 and 4 gives true and loses the 6, the count
        // falling from 2 to 1 and 4 moving to the front.
        role.cardList = new byte[]{2, 3, 4};
        assertFalse((Boolean) GameHarness.call(RichManCanvas.eventScene, "hasCard", (byte) 2));
        role.cardList = new byte[]{2, 6, 4};
        assertTrue((Boolean) GameHarness.call(RichManCanvas.eventScene, "hasCard", (byte) 2));
        assertEquals(1, role.cardList[0]);
        assertEquals(4, role.cardList[1]);
    }

    @Test
    public void c_theWealthGodPaysTheCoinsItAnnounces() {
        int cell = GameHarness.cellOfType(6, me.cellIndex);
        // The god is placed on the coins cell the player meets, and the cash rises from 30000 by
        // the amount the scene announces.
        GameMap.godActive = 1;
        GameMap.godRoleId = 3;
        GameMap.godCenter = cell;
        GameHarness.meetOn(cell);
        int coins = num(RichManCanvas.eventScene, "amount");
        assertEquals(30000 + coins, me.cash);
        press(OK);
    }

    @Test
    public void d_plotEffectsStandOverTheHalfOfThePlotByItsFlag() {
        GameMap map = RichManCanvas.board;
        int base = GameHarness.cellOfType(10, 0);
        int odd = base + 1;
        // The cell after a plot's base has an odd flag; for each effect, x is half a cell left of
        // the centre 120 there and half a cell right on the base, so a cellStep of 40 gives 100
        // and 140.
        assertEquals(1, map.getCellFlag(odd) % 2);
        EffectPlayer effects = RichManCanvas.effectPlayer;
        for (int effect : new int[]{2, 8, 24}) {
            GameMap.selectIndex = odd;
            me.cellIndex = (byte) odd;
            effects.startEffect((byte) effect, (byte) 0, (byte) 0);
            assertEquals(120 - (GameMap.cellStep >> 1), num(effects, "x"));
            GameMap.selectIndex = base;
            me.cellIndex = (byte) base;
            effects.startEffect((byte) effect, (byte) 0, (byte) 0);
            assertEquals(120 + (GameMap.cellStep >> 1), num(effects, "x"));
        }
    }

    @Test
    public void e_plotNamesUseTheRolesNames() {
        GameMap map = RichManCanvas.board;
        int plot = GameHarness.cellOfType(10, 0);
        for (int owner = 0; owner < 3; ++owner) {
            // Each owner 0 to 2 builds after any earlier owner is removed, and the plot's name is
            // that role's name plus the fixed suffix.
            if (map.getCellOwner(plot) != 4) {
                map.demolishCell(plot);
            }
            map.buildCell(0, owner, plot);
            assertEquals(Role.roleNames[owner] + "楼盘", map.getCellName(plot));
        }
        map.demolishCell(plot);
    }

    @Test
    public void f_stepDistanceCountsOnlyTheCellsPassed() {
        GameMap map = RichManCanvas.board;
        // From the cell before the type 31 cell, two back counts −2, and three forward across that
        // cell counts 2, because it is not counted.
        int gap = GameHarness.cellOfType(31, 0);
        int from = gap - 1;
        assertEquals(-2, map.stepDistance(from, from - 2));
        assertEquals(2, map.stepDistance(from, from + 3));
    }

    @Test
    public void g_fleeingTheQuizEndsItWithOneOutcome() {
        GameHarness.landOn(GameHarness.cellOfType(5, me.cellIndex));
        // CANCEL during the quiz jumps to state 99; a further CANCEL leaves cash untouched and OK
        // ends the event.
        press(CANCEL);
        assertEquals(99, num(RichManCanvas.eventScene, "state"));
        int cash = me.cash;
        press(CANCEL);
        assertEquals(cash, me.cash);
        press(OK);
        assertTrue(GameHarness.playState() != 9);
    }

    @Test
    public void h_aRoleSittingOutPicksUpNoBombThatNobodyPlaced() {
        // The bomb countdown holds 20 while no bomb is placed, and a role sitting out one tick
        // must not change it when the turn comes round.
        assertEquals(20, GameMap.bombCountdown);
        GameHarness.landOn(GameHarness.cellOfType(6, me.cellIndex));
        me.motionType = 4;
        me.waitTicks = 1;
        press(OK);
        GameHarness.myTurn();
        assertEquals(20, GameMap.bombCountdown);
    }
}
