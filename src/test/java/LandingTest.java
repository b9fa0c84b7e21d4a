/*
 * Drives the player onto each kind of cell and checks what the event scene does: the bank,
 * hospital and prison, cards, coins, the fortune hut, the quiz, TV news, court, the card shop and
 * plots. One game is started for the whole class and the player's role is kept in me. Before each
 * test the computer roles are set aside and the bank is reset, and the cash assertions assume the
 * player's cash is 30000 at that point. Each test lands with landOnType or landOn, reads the
 * scene's private state, selection, amount and outcome through the harness, and answers by
 * pressing keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The event of each cell type, as the player meets it by walking onto the cell. */
public class LandingTest extends GameHarnessUser {
    /**
     * Role of player 0, fetched once after the game starts; tests change its cash, bank and cards
     * directly.
     */
    private static Role me;

    @BeforeClass
    public static void start() {
        GameHarness.bootToTitle();
        GameHarness.newGame(0, 0);
        me = RichManCanvas.players[0];
    }

    /** The computer roles sleep through these tests, so the player's turns follow each other. */
    @Before
    public void myTurnWithCash() {
        GameHarness.myTurnAlone();
        me.bank = 30000;
    }

    private static EventScene scene() {
        return RichManCanvas.eventScene;
    }

    private static int state() {
        return num(scene(), "state");
    }

    private static int selection() {
        return num(scene(), "selection");
    }

    /**
     * The harness picks a cell of the given type starting from the player's current cell; one
     * frame is painted so the scene's drawing code runs as well.
     */
    private static void landOnType(int type) {
        GameHarness.landOn(GameHarness.cellOfType(type, me.cellIndex));
        paintFrame();
    }

    /**
     * Waits in two steps, first for play state 4 to begin within 3 seconds, then for it to end
     * within 10, so the assertions run after the effect is over.
     */
    private static void effectPlayed() {
        GameHarness.waitFor("the effect", () -> GameHarness.playState() == 4, 3000);
        GameHarness.waitFor("the effect's end", () -> GameHarness.playState() != 4, 10000);
    }

    /** The base cell of a plot with no owner, cleared by the game's own demolition if it was owned. */
    private static int emptyPlot() {
        int plot = GameHarness.cellOfType(10, me.cellIndex);
        // A cell whose flag is odd is not used as the base; a second search starts from it.
        if (RichManCanvas.board.getCellFlag(plot) % 2 == 1) {
            plot = GameHarness.cellOfType(10, plot);
        }
        // Any owner value but 4 counts as owned, so the plot is demolished and a landing then
        // offers building.
        if (RichManCanvas.board.getCellOwner(plot) != 4) {
            RichManCanvas.board.demolishCell(plot);
        }
        return plot;
    }

    /** Waits for the effect to put the role in hospital (4) or prison (5). */
    private static void held(Role role, int motionType) {
        GameHarness.waitFor("the hold", () -> role.motionType == motionType, 3000);
    }

    private static int cards(Role role) {
        // Element 0 of cardList is the number of cards held, so the newest card sits at
        // cardList[count], as cardCellGivesTheDrawnCard checks.
        return role.cardList[0];
    }

    @Test
    public void bankDepositsTypedAmountCutToTheCash() {
        landOnType(0);
        assertEquals(0, state());
        // RIGHT reaches selection 1, then LEFT goes back to 0 before OK opens state 1, where an
        // amount is typed.
        press(RIGHT);
        assertEquals(1, selection());
        press(LEFT, OK);
        assertEquals(1, state());
        // The digit keys type an amount, and the scene holds it at 30000, equal to the player's
        // cash.
        press(52, 53, 48, 48, 48);
        assertEquals(30000, num(scene(), "amount"));
        press(-8, DOWN, DOWN, UP);
        assertEquals(2000, num(scene(), "amount"));
        // OK moves the 2000 from cash to bank: 30000 − 2000 = 28000 cash and 30000 + 2000 = 32000
        // bank; the next OK ends the event and play state returns to 1.
        press(OK);
        assertEquals(28000, me.cash);
        assertEquals(32000, me.bank);
        press(OK);
        assertEquals(1, GameHarness.playState());
    }

    @Test
    public void hospitalAndPrisonHoldTheRoleOrOnlyTalk() {
        landOnType(1);
        // Selection 0 at the hospital leads to a stay (motion type 4); any other choice only
        // talks.
        boolean stay = selection() == 0;
        press(OK);
        if (stay) {
            held(me, 4);
        }

        GameHarness.myTurn();
        me.cardList = new byte[]{1, 0};
        landOnType(2);
        int held = selection();
        press(OK);
        // At the prison, selection 0 holds the role in hospital and 1 in prison; 2 and above hold
        // nobody.
        if (held < 2) {
            held(me, held == 0 ? 4 : 5);
        }
    }

    @Test
    public void cardCellGivesTheDrawnCard() {
        landOnType(3);
        int before = cards(me);
        // The scene's selection is the card drawn; after the effect the count is one higher and
        // that card is last in the hand.
        int card = selection();
        press(OK);
        effectPlayed();
        assertEquals(before + 1, cards(me));
        assertEquals(card, me.cardList[cards(me)]);
    }

    @Test
    public void coinsPayTheAnnouncedAmount() {
        landOnType(6);
        // The amount is read before OK because the effect adds exactly that to the 30000 cash.
        int amount = num(scene(), "amount");
        press(OK);
        effectPlayed();
        assertEquals(30000 + amount, me.cash);
    }

    @Test
    public void fortuneHutAppliesItsOutcomeToTheChosenRole() {
        landOnType(4);
        // State 5 leads on OK to the role picker (state 6) and then to the result (state 7).
        assertEquals(5, state());
        press(OK);
        assertEquals(6, state());
        press(RIGHT);
        int chosen = selection();
        Role target = RichManCanvas.players[chosen];
        // The chosen role's cash is set to 20000 so the table below can be checked: outcome 1, for
        // example, leaves 20000 − 1200 = 18800.
        target.cash = 20000;
        int outcome = num(scene(), "outcome");
        press(OK);
        assertEquals(7, state());
        int cardsBefore = cards(target);
        press(OK);
        // money[outcome] is the cash change each outcome makes; outcome 5 also takes a card, 12
        // gives one, and 3 and 9 make the role wait.
        int[] money = {1200, -1200, 1000, 0, 500, 0, 1500, -1500, 1000, 0, 0, 0, 0, 0, 2000, -1500, 1500, 0};
        assertEquals(20000 + money[outcome], target.cash);
        if (outcome == 5) {
            assertEquals(cardsBefore - 1, cards(target));
        } else if (outcome == 12) {
            assertEquals(cardsBefore + 1, cards(target));
        } else if (outcome == 3 || outcome == 9) {
            assertTrue(target.waitTicks > 0);
        }
        GameHarness.myTurnAlone();
        landOnType(4);
        press(OK, RIGHT);
        Role emptyHanded = RichManCanvas.players[selection()];
        // Outcome 5 is forced on a role holding no cards, whose count must stay 0 rather than fall
        // below it.
        emptyHanded.cardList = new byte[]{0};
        GameHarness.set(scene(), "outcome", 5);
        press(OK, OK);
        assertEquals(0, cards(emptyHanded));
    }

    @Test
    public void quizRightAndWrongAnswersDrawFromTheirOwnOutcomes() {
        // Runs once answering right (right = 1) and once wrong; (answer + 1) % 3 is a different
        // one of the three answers.
        for (int right = 1; right >= 0; --right) {
            GameHarness.myTurn();
            me.cash = 30000;
            landOnType(5);
            assertEquals(8, state());
            int answer = num(scene(), "answerIndex");
            int choice = right == 1 ? answer : (answer + 1) % 3;
            // Three LEFT presses are relied on to reach the first answer before moving right
            // choice times.
            press(LEFT, LEFT, LEFT);
            for (int i = 0; i < choice; ++i) {
                press(RIGHT);
            }
            press(OK);
            assertEquals(44, state());
            int outcome = num(scene(), "outcome");
            // Right answers draw outcomes up to 4 and wrong ones from 5; outcomes 0 to 3 pay 500
            // more per step and 5 to 8 take 500 more per step, so outcome 2 gives 31500 and
            // outcome 7 leaves 28500.
            assertTrue(right == 1 ? outcome <= 4 : outcome >= 5);
            press(OK);
            if (outcome < 4) {
                assertEquals(30000 + 500 + 500 * outcome, me.cash);
            } else if (outcome >= 5 && outcome < 9) {
                assertEquals(30000 - 500 - 500 * (outcome - 5), me.cash);
            }
        }
    }

    @Test
    public void tvNewsDrawsAPolicyThatRulesBuilding() {
        landOnType(7);
        // The drawn policy is read straight after landing; a new game holds 20, and only 0 to 10
        // may be drawn here.
        int policy = EventScene.policy;
        assertTrue(policy >= 0 && policy <= 10);
        press(OK);
        GameHarness.myTurn();
        me.cash = 30000;
        GameHarness.landOn(emptyPlot());
        // Levels are checked only when the landing opens state 16, the build offer; any other
        // state is just cancelled.
        if (state() == 16) {
            boolean[] buyable = (boolean[]) get(scene(), "buyable");
            for (int i = 0; i < buyable.length; ++i) {
                int price = GameMap.buildCost[i];
                // Each rule narrows the buyable levels: policies 0 and 4 allow costs up to 1000, 2
                // from 2000, 3 from 1000, 5 values of at least 10 and 6 values up to 10, while any
                // other policy leaves every level open.
                boolean allowed = !(policy == 0 || policy == 4) || price <= 1000;
                allowed &= policy != 2 || price >= 2000;
                allowed &= policy != 3 || price >= 1000;
                allowed &= policy != 5 || GameMap.buildValue[i] >= 10;
                allowed &= policy != 6 || GameMap.buildValue[i] <= 10;
                assertEquals("policy " + policy + " level " + i, allowed, buyable[i]);
            }
        }
        press(CANCEL);
    }

    @Test
    public void courtSuesAChosenRoleAndAVerdictApplies() {
        landOnType(8);
        // State 11 leads on OK to the same role picker (state 6) as the fortune hut, and the
        // picker does not offer the player's own role.
        assertEquals(11, state());
        press(OK);
        assertEquals(6, state());
        int target = selection();
        assertNotEquals(RichManCanvas.dealerIndex, target);
        // Both sides start from the same known cash and hand, so a fine shows as an exact drop.
        RichManCanvas.players[target].cash = 30000;
        RichManCanvas.players[target].cardList = new byte[]{1, 0};
        me.cardList = new byte[]{1, 0};
        press(OK);
        assertEquals(12, state());
        int verdict = num(scene(), "outcome");
        press(OK);
        // Verdict 1 fines the target and 3 fines the player, 2000 each (30000 to 28000); 0 sends
        // the target to prison and any other verdict the player.
        Role fined = verdict == 1 ? RichManCanvas.players[target] : me;
        if (verdict == 1 || verdict == 3) {
            assertEquals(28000, fined.cash);
        } else {
            held(verdict == 0 ? RichManCanvas.players[target] : me, 5);
        }
    }

    @Test
    public void cardShopSellsTheChosenCardOnlyForEnoughCash() {
        landOnType(9);
        press(OK);
        assertEquals(14, state());
        // Two RIGHT presses reach card 2, which costs 3500: with 3000 cash OK is refused and the
        // state stays 14, with 30000 it sells, leaving 26500, and state 15 follows.
        press(RIGHT, RIGHT);
        paintFrame();
        me.cash = 3000;
        int before = cards(me);
        press(OK);
        assertEquals(14, state());
        assertEquals(3000, me.cash);
        me.cash = 30000;
        press(OK);
        assertEquals(15, state());
        assertEquals(26500, me.cash);
        press(OK);
        effectPlayed();
        assertEquals(before + 1, cards(me));
        assertEquals(2, me.cardList[cards(me)]);
    }

    @Test
    public void plotsAreBuiltUpgradedBoughtOrTolled() {
        int plot = emptyPlot();
        GameMap map = RichManCanvas.board;
        // Policy 20, as in a new game, is none of the limiting policies, so the selected level can
        // be built; the build costs GameMap.buildCost[level] and gives the plot to role 0.
        EventScene.policy = 20;
        GameHarness.landOn(plot);
        assertEquals(16, state());
        press(OK);
        assertEquals(17, state());
        paintFrame();
        int level = selection();
        press(OK);
        effectPlayed();
        assertEquals(level, map.getBuildLevel(plot));
        assertEquals(0, map.getCellOwner(plot));
        assertEquals(30000 - GameMap.buildCost[level], me.cash);

        GameHarness.myTurn();
        me.cash = 30000;
        // Landing on one's own plot offers an upgrade (states 21 and 22) priced at getNetRent,
        // read before landing, and counts one use.
        int upgrade = map.getNetRent(plot);
        GameHarness.landOn(plot);
        assertEquals(21, state());
        press(OK);
        assertEquals(22, state());
        assertEquals(30000 - upgrade, me.cash);
        assertEquals(1, map.getCellUses(plot));
        press(OK);

        Role owner = RichManCanvas.players[1];
        GameHarness.myTurn();
        map.demolishCell(plot);
        // The plot is rebuilt at level 0 for role 1; CANCEL pays the toll, read before landing,
        // from the player to that owner.
        map.buildCell(0, 1, plot);
        owner.cash = 10000;
        me.cash = 30000;
        int toll = map.getTollPrice(plot);
        GameHarness.landOn(plot);
        assertEquals(19, state());
        press(CANCEL);
        assertEquals(30000 - toll, me.cash);
        assertEquals(10000 + toll, owner.cash);
        press(OK);

        GameHarness.myTurn();
        GameHarness.landOn(plot);
        assertEquals(19, state());
        // With only about three quarters of the toll on hand, cash and bank both drop to 0 while
        // the owner still gains the full toll, reaching 10000 + 2 × toll.
        me.cash = toll / 2;
        me.bank = toll / 4;
        press(CANCEL);
        assertEquals(0, me.cash);
        assertEquals(0, me.bank);
        assertEquals(10000 + 2 * toll, owner.cash);
        me.cash = 30000;
        press(OK);

        GameHarness.myTurn();
        me.cash = 30000;
        // OK at another role's plot buys it for getGrossRent (state 20) and the owner becomes role
        // 0.
        int price = map.getGrossRent(plot);
        GameHarness.landOn(plot);
        press(OK);
        assertEquals(20, state());
        assertEquals(0, map.getCellOwner(plot));
        assertEquals(30000 - price, me.cash);
        press(OK);
    }
}
