/*
 * Each test starts on the player's turn with 30000 cash, the computer roles asleep with one card
 * each, and a hand of card ids 0 to 12 in order, so card c is at slot c+1 and c right presses
 * reach it. The hand view is read by reflection: state 1 picks a role, 2 a building, 3 a die face,
 * and 40 shows a message; playState 8 is the open hand and 4 a running effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Each of the 13 cards played from the hand by keys, and a computer role playing one. */
public class CardsTest extends GameHarnessUser {
    private static RichManCanvas canvas;
    private static Role me;

    @BeforeClass
    public static void start() {
        canvas = GameHarness.bootToTitle();
        GameHarness.newGame(0, 0);
        me = RichManCanvas.players[0];
    }

    @Before
    public void myTurnWithAllCards() {
        // Card 0, not the immunity card 6, so cards aimed at them take effect.
        RichManCanvas.players[1].cardList = new byte[]{1, 0};
        RichManCanvas.players[2].cardList = new byte[]{1, 0};
        GameHarness.myTurnAlone();
        me.cardList = new byte[]{13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    }

    private static NpcCardAction hand() {
        return (NpcCardAction) get(canvas, "handView");
    }

    private static int handState() {
        return num(hand(), "state");
    }

    /** Opens the hand with * and moves the cursor onto the card. */
    private static void pick(int card) {
        press(42);
        assertEquals(8, GameHarness.playState());
        for (int i = 0; i < card; ++i) {
            press(RIGHT);
        }
        // The cursor counts cards from 0, and slot 0 of cardList is the count.
        assertEquals(card, me.cardList[num(hand(), "cursor") + 1]);
        paintFrame();
    }

    /** Confirms the card on a role: picks the target with right, then OK, and waits for the effect. */
    private static void aimAt(int target) {
        press(OK);
        assertEquals(1, handState());
        while (num(hand(), "targetIndex") != target) {
            press(RIGHT);
        }
        paintFrame();
        press(OK);
        played();
    }

    private static void played() {
        GameHarness.waitFor("the card's effect", () -> GameHarness.playState() == 4, 3000);
        GameHarness.waitFor("the effect's end", () -> GameHarness.playState() != 4, 10000);
    }

    @Test
    public void roleCardsActOnTheChosenTarget() {
        Role one = RichManCanvas.players[1], two = RichManCanvas.players[2];
        pick(0);
        aimAt(1);
        assertEquals(1, one.motionType);
        assertEquals(3, one.waitTicks);
        // Playing a card uses it up: 13 cards become 12.
        assertEquals(12, me.cardList[0]);

        myTurnWithAllCards();
        boolean facing = two.facingRight;
        pick(1);
        aimAt(2);
        assertEquals(!facing, two.facingRight);

        myTurnWithAllCards();
        pick(5);
        aimAt(2);
        // Card 5 puts the target to sleep, motion type 2 as in myTurnAlone.
        assertEquals(2, two.motionType);
        assertEquals(3, two.waitTicks);

        myTurnWithAllCards();
        pick(4);
        aimAt(2);
        // Motion type 4 is the hospital, which EncounterTest waits for after a blast.
        assertEquals(4, two.motionType);

        myTurnWithAllCards();
        one.cardList = new byte[]{1, 6};
        pick(3);
        aimAt(1);
        // Card 3 on a role holding the immunity card only uses that card up; with card 0 instead,
        // the role takes motion type 5.
        assertEquals(0, one.cardList[0]);
        assertFalse(one.motionType == 5);
        myTurnWithAllCards();
        pick(3);
        aimAt(1);
        assertEquals(5, one.motionType);
    }

    @Test
    public void stayCardOnOneselfRunsTheCellsEventAgain() {
        pick(7);
        press(OK);
        while (num(hand(), "targetIndex") != 0) {
            press(RIGHT);
        }
        press(OK);
        GameHarness.waitFor("the cell's event", () -> GameHarness.playState() == 9, 5000);
        // Card 7 on the player itself, target 0, starts the current cell's event again, so its
        // kind equals the cell's type.
        assertEquals(RichManCanvas.board.getCellType(me.cellIndex), num(RichManCanvas.eventScene, "eventKind"));
    }

    @Test
    public void buildingCardsDemolishTheChosenBuilding() {
        GameMap map = RichManCanvas.board;
        for (int card : new int[]{2, 9}) {
            myTurnWithAllCards();
            int plot = GameHarness.cellOfType(10, me.cellIndex);
            if (map.getCellFlag(plot) % 2 == 1) {
                plot = GameHarness.cellOfType(10, plot);
            }
            // Owner 4 is the empty plot that demolishing leaves, so the build starts from bare
            // land.
            if (map.getCellOwner(plot) != 4) {
                map.demolishCell(plot);
            }
            map.buildCell(1, 2, plot);
            // The selection starts one cell before the plot; the card must move it onto the built
            // plot and keep it there after right then left.
            GameMap.selectIndex = (plot - 1 + GameHarness.cellCount()) % GameHarness.cellCount();
            pick(card);
            press(OK);
            assertEquals(2, handState());
            assertEquals(plot, GameMap.selectIndex);
            press(RIGHT, LEFT);
            assertEquals(plot, GameMap.selectIndex);
            paintFrame();
            press(OK);
            played();
            assertEquals(4, map.getCellOwner(plot));
            assertTrue(map.getBuildLevel(plot) < 0);
        }
    }

    @Test
    public void averageCardSharesTheCashEvenly() {
        RichManCanvas.players[1].cash = 1000;
        RichManCanvas.players[2].cash = 2000;
        pick(8);
        press(OK);
        // Card 8 averages all cash: 30000, 1000 and 2000 make 33000, so each role gets 11000.
        played();
        for (Role role : RichManCanvas.players) {
            assertEquals(11000, role.cash);
        }
    }

    @Test
    public void diceCardWalksTheChosenFace() {
        int from = me.cellIndex;
        pick(10);
        press(OK);
        assertEquals(3, handState());
        // One right press picks the face that countGoSteps is given here as 3.
        press(RIGHT);
        paintFrame();
        press(OK);
        GameHarness.waitFor("the landing", () -> GameHarness.playState() == 9, 5000);
        int steps = RichManCanvas.board.countGoSteps(3, from, me.facingRight);
        assertEquals((from + (me.facingRight ? steps : -steps) + GameHarness.cellCount()) % GameHarness.cellCount(), me.cellIndex);
    }

    @Test
    public void godCardSendsOnlyTheAttachedPoorGodAway() {
        // God kind 1 attached to the player itself is refused with a message, state 40; OK and
        // CANCEL then close it.
        GameMap.godActive = 1;
        GameMap.godRoleId = 0;
        pick(11);
        press(OK);
        assertEquals(40, handState());
        paintFrame();
        press(OK, CANCEL);
        GameMap.godActive = 2;
        RichManCanvas.talkBox.lines = null;
        pick(11);
        press(OK);
        GameHarness.waitFor("the speech box", () -> GameHarness.playState() == 4 && num(RichManCanvas.effectPlayer, "step") > 1, 5000);
        paintFrame();
        assertEquals("\u5929\u7075\u7075,\u5730\u7075\u7075.", String.join("", RichManCanvas.talkBox.lines));
        GameHarness.waitFor("the effect's end", () -> GameHarness.playState() != 4, 10000);
        // Kind 2 is sent away: no god is active, and role id 3 means no role holds it, as with the
        // bomb.
        assertEquals(0, GameMap.godActive);
        assertEquals(3, GameMap.godRoleId);
    }

    @Test
    public void bombCardPlacesOneBombAtATime() {
        // Countdown 20 means no bomb is on the board, the value a blast restores in EncounterTest.
        GameMap.bombCountdown = 20;
        pick(12);
        press(OK);
        played();
        assertEquals(me.cellIndex, GameMap.bombCenter);
        assertEquals(8, GameMap.bombCountdown);
        assertEquals(3, GameMap.bombRoleId);
        myTurnWithAllCards();
        // With a bomb already counting down, a second one is refused.
        GameMap.bombCountdown = 5;
        pick(12);
        press(OK);
        assertEquals(40, handState());
        press(OK, CANCEL);
    }

    @Test
    public void aSmallHandNeverScrollsPastItsFirstCard() {
        me.cardList = new byte[]{4, 0, 1, 2, 3};
        pick(3);
        assertEquals(0, num(hand(), "firstVisible"));
        press(CANCEL);
    }

    @Test
    public void immunityCardCannotBePlayedByHand() {
        // The left soft key opens the action menu, and its first item opens the hand, a way in
        // besides *.
        press(OK, OK);
        assertEquals(8, GameHarness.playState());
        for (int i = 0; i < 6; ++i) {
            press(RIGHT);
        }
        press(OK);
        // Card 6, the immunity card, only shows a message; OK closes it.
        assertEquals(40, handState());
        press(OK);
        assertEquals(0, handState());
        press(CANCEL);
        assertEquals(1, GameHarness.playState());
        assertEquals(13, me.cardList[0]);
    }

    @Test
    public void aComputerRolePlaysACardAndOkStepsThroughIt() {
        Role computer = RichManCanvas.players[1];
        computer.motionType = 0;
        computer.waitTicks = 0;
        for (int turn = 0; turn < 10; ++turn) {
            // Two cards, 8 and 12, and room for a bomb each time, so either can be played; a turn
            // may pass without a card, hence up to ten tries.
            computer.cardList = new byte[]{2, 8, 12};
            GameMap.bombCountdown = 20;
            press(53);
            GameHarness.waitFor("the computer's turn", () -> RichManCanvas.currentPlayer == 1 || GameHarness.playState() == 9, 10000);
            while (RichManCanvas.currentPlayer != 1) {
                press(OK);
            }
            GameHarness.waitFor("the computer's choice", () -> GameHarness.playState() != 1, 10000);
            if (GameHarness.playState() == 8) {
                // The computer opened its hand and has already used one of its two cards.
                assertEquals(1, computer.cardList[0]);
                paintFrame();
                press(OK);
                assertEquals(4, GameHarness.playState());
                return;
            }
            GameHarness.myTurn();
        }
        throw new AssertionError("the computer played no card in ten turns");
    }
}
