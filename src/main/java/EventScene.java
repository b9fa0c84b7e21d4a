/*
 * Runs the dialog and decision flow for the board event a player triggers, from setup to the
 * result code the caller acts on. startEvent copies the shared players, board, effect player and
 * player indices from RichManCanvas statics and applies any pending bomb or god encounter. When
 * there is no encounter, it maps the event kind to a starting state with a wrapped message in
 * lines. handleKey then advances that state machine on each key, letting advanceState make the
 * choices when the current player is not the dealer, and paint draws the dialog for the current
 * state. The static policy and policyTurns are shared by all instances and restrict building and
 * upgrading until onPolicyTick counts them down.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * Each event begins with startEvent, which must run before paint or handleKey because both read
 * players, board, effectPlayer and lines, which startEvent or the steps it calls set.
 */
public final class EventScene {
    /**
     * K0 through K7 are compared with GuardTable.guards entries 0 through 7 at the top of most
     * methods; on a mismatch the method returns at once with 0, false or null and changes nothing.
     */
    public static int K0 = 29366;
    public static int K1 = 33018;
    public static int K2 = 38861;
    public static int K3 = 25478;
    public static int K4 = 42034;
    public static int K5 = 45412;
    public static int K6 = 41321;
    public static int K7 = 55387;
    /**
     * Current step of the event state machine; paint, handleKey and advanceState all switch on it.
     * 99 is the shared closing message, which returns 1 on confirm, and 44 is the quiz result
     * step.
     */
    public byte state;
    /**
     * Reused per state: the bank option toggle in states 0 and 1, the target role index in 6, 7
     * and 12, the quiz choice in 8, a card index in 4, 14 and 15, a build type in 16 and 17, and a
     * result tier in 2 and 3.
     */
    private byte selection;
    /**
     * Index of the first of the two wrapped lines on screen; the -2 key keeps it within
     * 0..lines.length-2, and it is reset to 0 whenever lines is replaced.
     */
    private int scrollOffset;
    /**
     * First card slot of the five-slot window in the card shop (state 14), kept within 0..8 so the
     * window never runs past card 12.
     */
    public int lineStart;
    /**
     * Event type passed to startEvent, 0 to 10, which picks the branch in applyEventStep; state 6
     * reads it to tell kind 4 from kind 8, and computeBuyable drops the current player only for
     * kind 8.
     */
    private byte eventKind;
    /**
     * Random roll whose meaning depends on the state: result tier, describeEvent index,
     * eventMessage verdict, quiz reward index, question file number, or the pick among enabled
     * builds.
     */
    private int outcome;
    /**
     * Card id rolled when describeEvent outcome 12 comes up, named in the message and granted
     * later by handleKey state 7.
     */
    private byte drawnCard;
    /**
     * Money figure of the current step: the bank transfer in states 0 and 1, the windfall in state
     * 9, the toll payToll charges, or the signed cash change in states 7, 8 and 44.
     */
    private int amount;
    public String message;
    private String[] choices;
    private String question;
    /**
     * Index of the correct choice read with the question; only the human path in handleKey state 8
     * compares against it.
     */
    private byte answerIndex;
    /**
     * Message wrapped to width 140 (120 for build info); paintText shows two entries from
     * scrollOffset and expects at least one entry.
     */
    private String[] lines;
    /**
     * Y position of the dialog last drawn, set by paint before it calls paintText.
     */
    public int top;
    /**
     * Countdown for a pending encounter; applyRandomEvent sets it to 10, and handleKey forces a
     * confirm once it reaches 0 for a player who is not the dealer.
     */
    public byte timer;
    /**
     * Active market policy, 0 to 10 from pickPolicy, or 20 when none applies; 20 matches no case
     * in updateEnabled or in the checks of states 17 and 21, so nothing is filtered. Being static,
     * every instance sees the same value.
     */
    public static byte policy;
    /**
     * Remaining ticks of the policy, set to 5 by pickPolicy and counted down by onPolicyTick only
     * for policyOwner.
     */
    public static byte policyTurns;
    /**
     * Player index that drew the current policy; onPolicyTick counts down only on calls with this
     * index.
     */
    private byte policyOwner;
    private static String[] policyNames;
    public Role[] players;
    public GameMap board;
    public EffectPlayer effectPlayer;
    /**
     * Flags for the three roles, rebuilt by computeBuyable and walked by nextPlayable,
     * prevPlayable and the computer's target choices.
     */
    public boolean[] playable;
    /**
     * Flags parallel to GameMap.buildCost, one per build type, rebuilt by updateEnabled from the
     * player's cash and the active policy.
     */
    public boolean[] buyable;
    /**
     * Encounter found by applyRandomEvent: 0 none, 1 from the bomb check, 2 to 4 from the god
     * check as 1 + GameMap.godActive. While it is above 0, paint and handleKey deal only with that
     * encounter.
     */
    public byte pendingKind;
    /**
     * Player the event applies to, copied from RichManCanvas.currentPlayer by startEvent.
     */
    private byte playerIndex;
    /**
     * Copy of RichManCanvas.dealerIndex; when it differs from playerIndex, paint hides the choice
     * dialogs and handleKey lets advanceState make the choices.
     */
    private byte turnPlayer;
    /**
     * Reward and penalty texts indexed by the quiz outcome; states 8 and 44 use the same index to
     * pick the effect they apply.
     */
    private String[] quizOptions;
    /**
     * Setting the static policy to 20 here clears any running policy for every instance whenever a
     * new scene is created.
     */
    public EventScene() {
        this.pendingKind = 0;
        this.timer = -1;
        policy = 20;
        this.quizOptions = new String[]{"\u83b7\u5f97\u91d1\u94b1500", "\u83b7\u5f97\u91d1\u94b11000",
                                        "\u83b7\u5f97\u91d1\u94b11500", "\u83b7\u5f97\u91d1\u94b12000",
                                        "\u83b7\u5f97\u5361\u7247\u4e00\u5f20\uff1b",
                                        "\u635f\u5931\u91d1\u94b1 500", "\u635f\u5931\u91d1\u94b1 1000",
                                        "\u635f\u5931\u91d1\u94b1 1500", "\u635f\u5931\u91d1\u94b1 2000",
                                        "\u5931\u53bb\u5361\u7247\u4e00\u5f20", "\u9001\u8fdb\u533b\u9662\uff0c\u505c\u75593\u5929\uff1b",
                                        "\u9001\u8fdb\u76d1\u72f1\uff0c\u505c\u75593\u5929\uff1b"};
    }

    /**
     * Starts the event of kind roleIndex for the current player. The shared references are read
     * again on each call, so changes to the RichManCanvas fields apply from the next event on.
     * applyEventStep runs only when applyRandomEvent finds no encounter, so an encounter replaces
     * the landing event for that call.
     */
    public final void startEvent(int roleIndex) {
        int k0 = GuardTable.guards[0];
        if (K0 != k0)
            return;

        effectPlayer = RichManCanvas.effectPlayer;
        board = RichManCanvas.board;
        players = RichManCanvas.players;
        playerIndex = RichManCanvas.currentPlayer;
        turnPlayer = RichManCanvas.dealerIndex;
        eventKind = (byte)roleIndex;
        if (!applyRandomEvent()) {
            applyEventStep();
        }
    }

    /**
     * Checks whether the current player stands on a cell where an encounter fires and, if so,
     * applies its money or card effect at once and wraps its message. Returns true when
     * pendingKind was set, which makes startEvent skip the normal landing step.
     */
    private boolean applyRandomEvent() {
        int k7 = GuardTable.guards[7];
        if (K7 != k7)
            return false;

        String msg = null;
        byte cellIdx = players[playerIndex].cellIndex;
        // pendingKind and timer are reset on every call so an earlier encounter does not carry
        // over; the timer gives a player who is not the dealer 10 handleKey calls before the
        // automatic confirm.
        pendingKind = 0;
        timer = 10;
        // The god check needs godRoleId 3 and the player on godCenter; godActive 1 to 3 becomes
        // pendingKind 2 to 4.
        if (GameMap.godActive != 0
            && GameMap.godRoleId == 3
            && cellIdx == GameMap.godCenter) {
            pendingKind = (byte)(1 + GameMap.godActive);
        }

        // The bomb check runs second, so when both checks match, pendingKind ends as 1, unless
        // godRoleId equals this player's index, in which case the god result stays.
        if (GameMap.bombRoleId == 3
            && GameMap.bombCountdown != 20
            && cellIdx == GameMap.bombCenter) {
            if (GameMap.godRoleId != playerIndex) {
                pendingKind = 1;
            }
        }

        switch (pendingKind) {
            case 0:
            default:
                break;
            case 1:
                msg = "\u8e29\u5230\u4e86\u70b8\u5f39\uff01";
                players[playerIndex].headCol = 2;
                break;
            case 2:
                // Example: a randomInt(11) result of 4 gives 1500 + 400 = 1900, added to cash
                // straight away; the message only reports the figure.
                amount = 1500 + UiDrawer.randomInt(11) * 100;
                players[playerIndex].cash += amount;
                msg = new StringBuffer().append("\u9047\u5230\u8d22\u795e\u7237\uff0c\u83b7\u5f97\u91d1\u5e01")
                    .append(String.valueOf(amount))
                    .toString();
                players[playerIndex].headCol = 1;
                break;
            case 3:
                // cardList[0] holds how many cards the role has, so the loss and its extra text
                // are skipped when the hand is empty.
                byte cardCount = players[playerIndex].cardList[0];
                msg = "\u7a77\u795e\u9644\u8eab\uff0c\u4e0d\u662f\u597d\u4e8b\u60c5";
                if (cardCount > 0) {
                    msg = new StringBuffer().append(msg).append("\u4e22\u5931\u5361\u7247\u4e00\u5f20")
                        .toString();
                    players[playerIndex].consumeCard((byte)0);
                }

                players[playerIndex].headCol = 3;
                break;
            case 4:
                msg = "\u798f\u795e\u9644\u8eab\uff0c\u5f97\u5230\u5361\u7247\u4e00\u5f20";
                // The card id comes from randomInt(13), matching the 13 card ids 0 to 12 used in
                // the card shop.
                byte card = (byte)UiDrawer.randomInt(13);
                players[playerIndex].addCard(card);
                players[playerIndex].headCol = 1;
                break;
        }

        // With no encounter msg stays null, and lines is left for applyEventStep to set.
        if (msg != null) {
            lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
            scrollOffset = 0;
        }

        if (pendingKind == 0)
            return false;
        return true;
    }

    /**
     * Maps eventKind to the first state of its flow and wraps the opening message; some kinds also
     * roll their result here so the dialog can name it before the player confirms. Always returns
     * false, and startEvent does not use the value.
     */
    private boolean applyEventStep() {
        int k6 = GuardTable.guards[6];
        if (K6 != k6)
            return false;

        // Kinds outside 0..10 leave state at 0 and do not replace lines.
        state = 0;
        String msg = null;
        switch (eventKind) {
            // Kind 0 opens the bank step: left and right toggle selection between its two options,
            // and confirm moves to amount entry in state 1.
            case 0:
                state = 0;
                selection = 0;
                msg = "\u6b22\u8fce\u60a8\u7684\u5149\u4e34!\u8bf7\u7528\u952e\u76d8\u8f93\u5165\u4ea4\u6613\u91d1\u989d.";
                break;
            case 1:
                state = 2;
                // An outcome of 7 or more means a two-turn stay (selection 0); lower values only
                // show a message (selection 1). godActive 2 on this player forces 8, which means the
                // stay.
                outcome = UiDrawer.randomInt(10);
                if (GameMap.godRoleId == playerIndex
                    && GameMap.godActive == 2) {
                    outcome = 8;
                }

                // Example: a roll of 7 gives selection 0, which the confirm in state 2 turns into
                // effect 20 with waitTicks 2; a roll of 6 gives selection 1, and confirm only ends
                // the event.
                if (outcome >= 7) {
                    msg = "\u9662\u5185\u611f\u67d3\uff0c\u4f4f\u96622\u5929";
                    selection = 0;
                    players[playerIndex].headCol = 3;
                } else {
                    msg = "\u533b\u9662\u91cd\u5730\uff0c\u6ce8\u610f\u536b\u751f";
                    selection = 1;
                }
                break;
            case 2:
                state = 3;
                // An outcome below 3 gives selection 0, a one-turn hold. 3..5 gives 1, a two-turn
                // hold unless card 6 is used up. Higher values give 2, a message only.
                outcome = UiDrawer.randomInt(10);
                // With godActive 2 the roll narrows to randomInt(6), so the message-only branch
                // for 6 and above cannot come up.
                if (GameMap.godRoleId == playerIndex
                    && GameMap.godActive == 2) {
                    outcome = UiDrawer.randomInt(6);
                }

                if (outcome < 3) {
                    selection = 0;
                    msg = "\u88ab\u72f1\u5899\u5185\u98de\u51fa\u7684\u77f3\u5934\u7838\u4e2d\uff0c\u4f4f\u96621\u5929";
                    players[playerIndex].headCol = 2;
                } else if (outcome < 6) {
                    selection = 1;
                    msg = "\u9b3c\u9b3c\u795f\u795f\uff0c\u88ab\u62d8\u75592\u5929";
                    players[playerIndex].headCol = 3;
                } else {
                    msg = "\u72f1\u8b66\uff1a\u6ca1\u4e8b\u4e0d\u8981\u5728\u8fd9\u8fb9\u8f6c\u60a0\uff01";
                    selection = 2;
                }
                break;

            case 3:
                state = 4;
                players[playerIndex].headCol = 1;
                // The card is only named here; the confirm in handleKey state 4 adds it to the
                // hand.
                selection = (byte)UiDrawer.randomInt(13);
                msg = new StringBuffer().append(Role.roleNames[playerIndex]).append("\u5f97\u5230\u4e00\u5f20")
                    .append(NpcCardAction.cardNames[selection])
                    .append("!").toString();

                // State 99 skips state 4, so the card named in the first message is not added, and
                // a different message replaces it.
                if (GameMap.godRoleId == playerIndex
                    && GameMap.godActive == 2) {
                    msg = "\u597d\u8fd0\u90fd\u88ab\u6405\u4e86\u963f";
                    players[playerIndex].headCol = 2;
                    state = 99;
                }
                break;
            case 4:
                // computeBuyable fills playable for the target choice made in states 5 and 6.
                computeBuyable();
                state = 5;
                // The outcome is drawn now and used as the describeEvent index once the target is
                // picked in state 6.
                outcome = UiDrawer.randomInt(18);
                msg = "\u6b22\u8fce\u6765\u5230\u5360\u535c\u5c0f\u5c4b. \u8bf7\u95ee\u60a8\u8981\u4e3a\u8c01\u5360\u535c\uff1f";
                break;
            case 5:
                state = 8;
                // loadQuestion sets question, choices and answerIndex from a resource file; state
                // 8 then shows one choice at a time.
                loadQuestion();
                selection = 0;
                msg = question;
                break;
            case 6:
                state = 9;
                outcome = UiDrawer.randomInt(13);
                // Example: outcome 12 gives 50 * 12 + 200 = 800, added on confirm in state 9 and
                // capped at 99999.
                amount = 50 * outcome;
                amount += 200;
                msg = new StringBuffer().append(Role.roleNames[playerIndex])
                    .append("\u5f97\u5230").append(String.valueOf(amount))
                    .append("\u91d1\u5e01\uff01")
                    .toString();
                players[playerIndex].headCol = 1;
                break;
            case 7:
                state = 10;
                // pickPolicy sets the static policy at once, so its building rules apply from
                // here, before the player confirms state 10.
                msg = pickPolicy();
                break;
            case 8:
                // For eventKind 8 computeBuyable leaves out the current player, so true means at
                // least one other role can be accused.
                if (computeBuyable()) {
                    state = 11;
                    msg = "\u6cd5\u5f8b\u9762\u524d\u4eba\u4eba\u5e73\u7b49. \u60a8\u8981\u63a7\u544a\u8c01\uff1f";
                } else {
                    state = 99;
                    msg = "\u5509\uff01\u6ca1\u6709\u63a7\u544a\u5bf9\u8c61\uff0c\u6682\u65f6\u5c31\u4e0d\u63a7\u544a\u4ed6\u4eba\u4e86\uff01";
                }
                break;
            case 9:
                state = 13;
                msg = "\u6b22\u8fce\u5149\u4e34\u795e\u79d8\u5361\u7247\u5546\u5e97.\u8bf7\u6311\u9009\u60a8\u9700\u8981\u8d2d\u4e70\u7684\u5361\u7247\u3002";
                break;
            case 10:
                // Kind 10 is the landing on a property: the owner of the cell decides between a
                // new build, an upgrade offer and a purchase offer.
                Role role = players[playerIndex];
                byte pos = role.cellIndex;
                byte own = board.getCellOwner(pos);
                // getCellOwner returning 4, which is outside the role indices 0..2, is treated as
                // free land: updateEnabled filters build types by cash and policy, and state 16 is
                // entered only if one remains.
                if (own == 4) {
                    updateEnabled(role.cash);
                    if (anyEnabled()) {
                        state = 16;
                        msg = "\u5efa\u9020\u697c\u76d8?";
                    } else {
                        state = 99;
                        msg = "\u73b0\u91d1\u4e0d\u8db3\uff0c\u4e0d\u80fd\u5efa\u9020";
                    }
                } else if (playerIndex == own) {
                    // The upgrade costs getNetRent of the cell and is offered only when cash is
                    // strictly greater, so cash equal to the price leads to state 99.
                    int price = board.getNetRent(role.cellIndex);
                    if (price < role.cash) {
                        msg = new StringBuffer().append("\u6b22\u8fce\u8463\u4e8b\u957f\u5927\u9a7e\u5149\u4e34.\u60a8\u53ef\u4ee5\u6295\u8d44")
                            .append(String.valueOf(price))
                            .append("\u8fdb\u884c\u672c\u697c\u76d8\u7684\u5347\u7ea7.\u662f\u5426\u5347\u7ea7?")
                            .toString();
                        state = 21;
                    } else {
                        state = 99;
                        msg = "\u73b0\u91d1\u4e0d\u8db3,\u65e0\u6cd5\u5347\u7ea7";
                    }
                } else {
                    // A cell owned by another role can be bought for getGrossRent; with cash at or
                    // below that price, the toll is charged right here and the message reports
                    // getTollPrice.
                    int price = board.getGrossRent(role.cellIndex);
                    if (price < role.cash) {
                        byte owner = board.getCellOwner(role.cellIndex);
                        state = 19;
                        msg = new StringBuffer().append("\u8be5\u697c\u76d8\u4e3a").append(Role.roleNames[owner])
                            .append("\u6240\u6709,").append(Role.roleNames[playerIndex])
                            .append("\u9700\u8981\u82b1\u8d39")
                            .append(String.valueOf(price))
                            .append("\u624d\u80fd\u5c06\u5176\u4e70\u4e0b,\u5426\u5219\u5c06\u652f\u4ed8\u8fc7\u8def\u8d39.\u662f\u5426\u8d2d\u4e70?")
                            .toString();
                    } else {
                        byte owner = board.getCellOwner(role.cellIndex);
                        state = 99;
                        // amount has to be set before payToll, because payToll charges this field.
                        amount = board.getTollPrice(role.cellIndex);
                        msg = new StringBuffer().append("\u73b0\u91d1\u4e0d\u8db3,\u65e0\u6cd5\u8d2d\u4e70. \u5411")
                            .append(Role.roleNames[owner]).append("\u652f\u4ed8\u8fc7\u8def\u8d39")
                            .append(amount).append("\u5143").toString();
                        payToll(role, owner);
                    }
                }
                break;
            default:
                break;
        }

        // Each branch that built a message replaces lines and resets scrolling, so paint starts
        // from the first line.
        if (msg != null) {
            lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
            scrollOffset = 0;
        }

        return false;
    }

    /**
     * Pays the toll amount from payer to the owner role, on landing short of the purchase price and
     * on declining the purchase.
     */
    private void payToll(Role payer, byte owner) {
        // Cash short of the toll is taken from the bank, floored at 0.
        // Example: cash 300, toll 1000, bank 500 leaves cash 0 and bank 0. The
        // owner still receives the full toll, capped at 99999.
        if (payer.cash < amount) {
            payer.bank -= amount - payer.cash;
            if (payer.bank < 0) {
                payer.bank = 0;
            }
            payer.cash = 0;
        } else {
            payer.cash -= amount;
        }

        // Callers reach this only for a cell whose owner is neither 4 nor the payer, so the
        // receiver is always another role.
        Role receiver = players[owner];
        int old = receiver.cash;
        int newv = old + amount;
        if (newv >= 99999) {
            newv = 99999;
        }

        receiver.cash = newv;
    }

    /**
     * Draws the current step; apart from top and message, which it sets before drawing, it changes
     * no state. States without a case draw nothing.
     */
    public final void paint(Graphics g) {
        int k7 = GuardTable.guards[7];
        if (K7 != k7)
            return;

        // A pending encounter takes over the whole scene until handleKey confirms it with result
        // 3.
        if (pendingKind > 0) {
            top = 100;
            UiDrawer.drawDialog(g, top, null, 1);
            paintText(g, top);
        } else {
            byte st = state;
            switch (st) {
                case 0:
                    int cx0 = RichManCanvas.screenWidth >> 1;
                    // Choice dialogs (states 0, 8, 13, 16, 19 and 21) are drawn only when the
                    // current player is the dealer; otherwise advanceState decides, and nothing is
                    // drawn for them.
                    if (playerIndex == turnPlayer) {
                        top = 100;
                        // selection picks the caption of the two bank options; the arrows 55 left
                        // and 45 right of centre show that left and right toggle it.
                        if (selection == 0) {
                            message = "\u5b58\u94b1";
                        } else if (selection == 1) {
                            message = "\u53d6\u94b1";
                        }

                        UiDrawer.drawDialog(g, top, message, 3);
                        UiDrawer.drawArrow(g, cx0 - 55, top + 20, (byte)0);
                        UiDrawer.drawArrow(g, cx0 + 45, top + 20, (byte)1);
                        paintText(g, top);
                    }
                    break;
                case 1:
                    UiDrawer.drawSelectionPanel(g);
                    // amount is the figure being typed or stepped in state 1, drawn at a fixed
                    // spot on the selection panel.
                    UiDrawer.drawNumber(148, 67, amount, g);
                    break;
                case 2:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 3:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 4:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 5:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 3);
                    paintText(g, top);
                    break;
                case 6:
                    // State 6 is the target picker: the board shows info for the role at selection
                    // and its marks, and the arrows stand for prevPlayable and nextPlayable.
                    int cx8 = RichManCanvas.screenWidth >> 1;
                    RichManCanvas.drawBoardBackground(g);
                    RichManCanvas.board.paintInfo(g, Role.roleNames[selection], 3);
                    Role.paintRoleMarks(g, 7, selection);
                    UiDrawer.drawArrow(g, cx8 - 55, 188, (byte)0);
                    UiDrawer.drawArrow(g, cx8 + 45, 188, (byte)1);
                    break;
                case 7:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 8:
                    int cx4 = RichManCanvas.screenWidth >> 1;
                    if (playerIndex == turnPlayer) {
                        top = 115;
                        // choices has the three entries from loadQuestion, and the left and right
                        // clamps keep selection within 0..2, so the index stays in range.
                        message = choices[selection];
                        UiDrawer.drawDialog(g, top, message, 3);
                        UiDrawer.drawArrow(g, cx4 - 65, top + 23, (byte)0);
                        UiDrawer.drawArrow(g, cx4 + 55, top + 23, (byte)1);
                        paintText(g, top);
                    }
                    break;
                case 9:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 10:
                    top = 100;
                    UiDrawer.drawDialog(g, top, "\u65b0\u95fb\u65f6\u523b", 1);
                    paintText(g, top);
                    break;
                case 11:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 12:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 13:
                    if (playerIndex == turnPlayer) {
                        top = 100;
                        UiDrawer.drawDialog(g, top, null, 3);
                        paintText(g, top);
                    }
                    break;
                case 14:
                    // Laid out like Role.cardList as hasCard reads it: element 0 is the count, 13,
                    // followed by card ids 0 to 12, so paintHand can draw the whole catalog.
                    byte[] allCards = new byte[]{13, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
                    // The card text is drawn here rather than through paintText, at a fixed top of
                    // 156 and without its one-line upward shift.
                    top = 156;
                    NpcCardAction.paintHand(g, 65, allCards, lineStart, selection);
                    g.setFont(RichManCanvas.smallFont);
                    String firstLine = lines[scrollOffset];
                    int lineHeight = RichManCanvas.smallFont.getHeight();
                    g.setColor(0);
                    // Anchors 33 and 17 are HCENTER|BOTTOM and HCENTER|TOP of the MIDP Graphics
                    // class: one line sits centred half a line below top, and two lines straddle
                    // top with the second starting half a line below it.
                    if (lines.length == 1) {
                        g.drawString(firstLine, RichManCanvas.screenWidth >> 1, top + (lineHeight >> 1), 33);
                    } else {
                        g.drawString(firstLine, RichManCanvas.screenWidth >> 1, top, 33);
                        g.drawString(lines[scrollOffset + 1], RichManCanvas.screenWidth >> 1, top + (lineHeight >> 1), 17);
                        if (scrollOffset > 0) {
                            UiDrawer.drawArrow(g, 210, top - 8, (byte)2);
                        }

                        // The down arrow shows while lines remain past the two on screen; for
                        // example five lines with offset 2 hide it, since 2 equals 5 - 2.
                        if (scrollOffset < lines.length - 2) {
                            UiDrawer.drawArrow(g, 210, top + 6, (byte)3);
                        }
                    }
                    break;
                case 15:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 16:
                    if (playerIndex == turnPlayer) {
                        top = 100;
                        UiDrawer.drawDialog(g, top, null, 3);
                        paintText(g, top);
                    }
                    break;
                case 17:
                    int cx6 = RichManCanvas.screenWidth >> 1;
                    // State 17 is the build picker: the dialog title is the city name for the
                    // build type at selection, and drawLoftAt draws that build at y 170.
                    top = 145;
                    UiDrawer.drawDialog(g, top, GameMap.cityNames[selection], 3);
                    board.drawLoftAt(selection, 170, g);
                    UiDrawer.drawArrow(g, cx6 - 55, top + 23, (byte)0);
                    UiDrawer.drawArrow(g, cx6 + 45, top + 23, (byte)1);
                    g.setFont(RichManCanvas.smallFont);
                    String infoLine = lines[scrollOffset];
                    int infoLineHeight = RichManCanvas.smallFont.getHeight();
                    top -= infoLineHeight;
                    g.setColor(0);
                    if (lines.length == 1) {
                        // Anchors 36 and 20 are LEFT|BOTTOM and LEFT|TOP, so build info is
                        // left-aligned at x 40, which is why handleKey wraps it to the narrower
                        // width of 120.
                        g.drawString(infoLine, 40, top + (infoLineHeight >> 1), 36);
                    } else {
                        g.drawString(infoLine, 40, top, 36);
                        g.drawString(lines[scrollOffset + 1], 40, top + (infoLineHeight >> 1), 20);
                        if (scrollOffset > 0) {
                            UiDrawer.drawArrow(g, 22, top - 8, (byte)2);
                        }

                        if (scrollOffset < lines.length - 2) {
                            UiDrawer.drawArrow(g, 22, top + 6, (byte)3);
                        }
                    }
                    break;
                case 18:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 19:
                    if (playerIndex == turnPlayer) {
                        top = 100;
                        UiDrawer.drawDialog(g, top, null, 3);
                        paintText(g, top);
                    }
                    break;
                case 20:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 21:
                    if (playerIndex == turnPlayer) {
                        top = 100;
                        UiDrawer.drawDialog(g, top, null, 3);
                        paintText(g, top);
                    }
                    break;
                case 22:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                case 23:
                case 24:
                case 25:
                case 26:
                case 27:
                case 28:
                case 29:
                case 30:
                case 31:
                case 32:
                case 33:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41:
                case 42:
                case 43:
                default:
                    break;
                case 44:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
                    break;
                // State 99 is the shared closing message; confirming it returns 1.
                case 99:
                    top = 100;
                    UiDrawer.drawDialog(g, top, null, 1);
                    paintText(g, top);
            }
        }

    }

    // A result of 10 lets handleKey process the key as usual.
    private byte advanceState() {
        // Makes the current step's decision when the current player is not the dealer. Decision
        // states act at once and return 0, 1 or 2 as handleKey would, while states that only show
        // a message return 10.
        int k6 = GuardTable.guards[6];
        if (K6 != k6)
            return 0;

        byte flag = 0;
        switch (state) {
            case 0: {
                // The computer's bank step moves money toward a random cash target instead of
                // asking for an amount, then shows the result in state 99.
                Role r = players[playerIndex];
                int cash = r.cash;
                int bank = r.bank;
                int transfer = 0;
                String msg = null;
                // The computer targets cash of 26000 plus a randomInt(9) result times 1000.
                // Cash within 25000..35000 is left as it is.
                int targetCash = 26000 + UiDrawer.randomInt(9) * 1000;
                if (cash >= 25000 && cash <= 35000) {
                    msg = "\u73b0\u91d1\u5e94\u8be5\u591f\u7528\uff0c\u6682\u65f6\u5c31\u4e0d\u53d6\u4e86";
                } else if (cash < 25000) {
                    // Example: cash 10000, targetCash 30000 and bank 5000 call for 20000, limited to
                    // the 5000 in the bank.
                    transfer = targetCash - cash;
                    if (bank < transfer) {
                        transfer = bank;
                    }

                    // transfer is 0 here only when the bank is empty; for example cash 4000 and
                    // bank 0 give this message and change nothing.
                    if (transfer == 0) {
                        msg = "\u6211\u592a\u7a77\u4e86\uff0c\u94f6\u884c\u5b58\u6b3e\u90fd\u82b1\u5149\u5566\uff01";
                    } else {
                        msg = new StringBuffer().append(" \u53d6\u70b9\u94b1\u51fa\u6765\u82b1\u82b1\u5427\uff1a")
                            .append(Role.roleNames[playerIndex])
                            .append("\u53d6\u4e86")
                            .append(String.valueOf(transfer))
                            .toString();
                    }

                    cash += transfer;
                    bank -= transfer;
                } else if (cash > 35000) {
                    // Example: cash 50000, targetCash 30000 and bank 90000 call for 20000, but that
                    // would push the bank past 99999, so 9999 is deposited.
                    transfer = cash - targetCash;
                    if (99999 <= transfer + bank) {
                        transfer = 99999 - bank;
                    }

                    if (transfer == 0) {
                        msg = "\u770b\u6765\u6211\u7684\u5b58\u6b3e\u5f88\u68d2\u554a\uff0c\u6682\u65f6\u5c31\u4e0d\u5b58\u4e86";
                    } else {
                        msg = new StringBuffer().append("\u5e26\u591a\u4e86\u73b0\u91d1\u4e0d\u5b89\u5168\uff0c\u8fd8\u662f\u5b58\u8d77\u6765\u5427\uff01")
                            .append(Role.roleNames[playerIndex])
                            .append("\u5b58\u4e86")
                            .append(String.valueOf(transfer))
                            .toString();
                    }

                    cash -= transfer;
                    bank += transfer;
                }

                // Both figures are written back in every branch; in the 25000..35000 case they are
                // unchanged.
                r.cash = cash;
                r.bank = bank;
                state = 99;
                scrollOffset = 0;
                lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
                break;
            }
            case 2:
                flag = 10;
                break;
            case 3:
                flag = 10;
                break;
            case 4:
                flag = 10;
                break;
            case 5: {
                // The start is random and the walk goes forward, so the first playable role at or
                // after the start is chosen; the loop ends only when it reaches a true entry.
                selection = (byte)UiDrawer.randomInt(3);
                computeBuyable();
                while (!playable[selection]) {
                    ++selection;
                    if (selection >= 3) {
                        selection = 0;
                    }
                }

                // selectIndex moves the board highlight to the chosen role's cell, as prevPlayable
                // and nextPlayable do for a human.
                GameMap.selectIndex = RichManCanvas.players[selection].cellIndex;
                state = 7;
                // A new roll replaces the one from applyEventStep, and the text is built now
                // because the target is known.
                outcome = UiDrawer.randomInt(18);
                String text = describeEvent((byte)outcome);
                if (outcome == 12) {
                    drawnCard = (byte)UiDrawer.randomInt(13);
                    text = new StringBuffer().append(text).append(NpcCardAction.cardNames[drawnCard]).toString();
                }

                scrollOffset = 0;
                lines = UiDrawer.wrapText(text, 140, RichManCanvas.smallFont);
                break;
            }
            case 7:
                flag = 10;
                break;
            case 8: {
                state = 44;
                // randomInt(2) decides right or wrong directly, without consulting answerIndex or
                // the choices.
                selection = (byte)UiDrawer.randomInt(2);
                // A correct answer maps outcome into 0..4 and a wrong one into 5..10. Example: a draw
                // of 17 gives 2 (+1500) when correct and 10 (a three-turn hold) when wrong.
                outcome = UiDrawer.randomInt(30);
                String prefix;
                if (selection == 0) {
                    outcome %= 5;
                    prefix = "\u56de\u7b54\u6b63\u786e\uff1a";
                } else {
                    outcome %= 6;
                    outcome += 5;
                    prefix = "\u56de\u7b54\u9519\u8bef\uff1a";
                }

                lines = UiDrawer.wrapText(new StringBuffer().append(prefix).append(quizOptions[outcome]).toString(), 140, RichManCanvas.smallFont);
                scrollOffset = 0;
                // Outcome 9 takes a card; with an empty hand there is nothing to take, so flag 1
                // ends the event without going through state 44.
                if (outcome == 9 && players[playerIndex].cardList[0] <= 0) {
                    flag = 1;
                }
                break;
            }
            case 9:
                flag = 10;
                break;
            case 10:
                flag = 10;
                break;
            case 11: {
                // selection starts at the accuser and stays there only if no other role is
                // playable, since computeBuyable already dropped the accuser for kind 8.
                selection = playerIndex;
                computeBuyable();
                int richest = 0;
                for (byte i = 0; i < 3; ++i) {
                    Role other = players[i];
                    // The <= lets a later role win ties and lets a role with 0 cash qualify.
                    // Example: cash 5000, 8000 and 8000 with role 0 accusing picks role 2.
                    if (playable[i] && richest <= other.cash) {
                        selection = i;
                        richest = other.cash;
                    }
                }

                if (selection == playerIndex) {
                    state = 99;
                    String none = "\u597d\u50cf\u6ca1\u6709\u53ef\u4ee5\u63a7\u544a\u7684\u5bf9\u8c61\u963f";
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(none, 140, RichManCanvas.smallFont);
                    break;
                }

                GameMap.selectIndex = RichManCanvas.players[selection].cellIndex;
                // Outcomes 0 and 1 punish the target and 2 and 3 the accuser, as eventMessage and
                // handleKey state 12 read them; godActive 2 on the accuser forces 2 or 3.
                outcome = UiDrawer.randomInt(4);
                state = 12;
                if (GameMap.godRoleId == playerIndex
                    && GameMap.godActive == 2) {
                    outcome = UiDrawer.randomInt(2) + 2;
                }

                String verdict = eventMessage(outcome, selection);
                scrollOffset = 0;
                lines = UiDrawer.wrapText(verdict, 140, RichManCanvas.smallFont);
                break;
            }
            case 12:
                flag = 10;
                break;
            case 13: {
                selection = (byte)UiDrawer.randomInt(13);
                // Buying needs cash strictly above the price; the card itself is added later by
                // the confirm in state 15.
                int price = NpcCardAction.cardPrice(selection);
                Role buyer = players[playerIndex];
                if (buyer.cash > price) {
                    state = 15;
                    String msg = new StringBuffer().append("\u82b1\u4e86").append(String.valueOf(price))
                        .append("\u5143\uff0c\u4e70\u4e86\u5f20")
                        .append(NpcCardAction.cardNames[selection])
                        .toString();
                    scrollOffset = 0;
                    buyer.cash -= price;
                    lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
                } else {
                    state = 99;
                    String msg = "\u7559\u70b9\u94b1\u5427\uff0c\u6682\u65f6\u5c31\u4e0d\u4e70\u4e86";
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
                }
                break;
            }
            case 15:
                flag = 10;
                break;
            case 16: {
                int enabledCount = 0;
                for (int i = 0; i < buyable.length; ++i) {
                    if (buyable[i]) {
                        ++enabledCount;
                    }
                }

                // Picks the outcome-th enabled build entry. Example: buyable {F,T,F,T} gives a count
                // of 2, and outcome 1 selects index 3. At least one entry must be enabled; state 16
                // is only entered after anyEnabled returned true.
                outcome = UiDrawer.randomInt(enabledCount);
                int seen = 0;
                for (byte i = 0; i < buyable.length; ++i) {
                    if (buyable[i]) {
                        if (seen == outcome) {
                            selection = i;
                            break;
                        }
                        ++seen;
                    }
                }

                // Effect 24 gets the chosen build index as its argument, and flag 2 reports that
                // an effect was started.
                effectPlayer.startEffect((byte)24, playerIndex, selection);
                flag = 2;
                break;
            }
            case 19: {
                state = 20;
                Role buyer = players[playerIndex];
                // The price is read again here; if cash is no longer above it, state 99 ends the
                // step with a message.
                int price = board.getGrossRent(buyer.cellIndex);
                String msg;
                if (price < buyer.cash) {
                    byte owner = board.getCellOwner(buyer.cellIndex);
                    msg = new StringBuffer().append("\u8be5\u697c\u76d8\u4e3a").append(Role.roleNames[owner])
                        .append("\u6240\u6709,").append(Role.roleNames[playerIndex])
                        .append("\u82b1\u8d39")
                        .append(String.valueOf(price))
                        .append("\u5c06\u5176\u4e70\u4e0b")
                        .toString();
                    board.buyCell(players[playerIndex].cellIndex, playerIndex);
                } else {
                    state = 99;
                    msg = "\u73b0\u91d1\u4e0d\u8db3,\u65e0\u6cd5\u8d2d\u4e70. ";
                }

                scrollOffset = 0;
                lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
                break;
            }
            case 20:
                flag = 10;
                break;
            case 21: {
                Role role = players[playerIndex];
                // buildCost is indexed by the cell's current build level, so policy 1 blocks the
                // upgrade once that level costs more than 2000.
                byte landIndex = board.getBuildLevel(role.cellIndex);
                int price = GameMap.buildCost[landIndex];
                String msg;
                if (policy == 1 && price > 2000) {
                    msg = "\u7ecf\u6d4e\u840e\u7f29\uff0c\u4e0d\u80fd\u5347\u7ea7\u8be5\u697c\u76d8\uff01";
                } else {
                    board.transferCell(role.cellIndex, playerIndex);
                    msg = new StringBuffer().append(Role.roleNames[playerIndex])
                        .append("\u5347\u7ea7\u697c\u76d8\u6210\u529f\uff01").toString();
                }

                state = 22;
                scrollOffset = 0;
                lines = UiDrawer.wrapText(msg, 140, RichManCanvas.smallFont);
                break;
            }
            case 22:
                flag = 10;
                break;
            case 44:
                flag = 10;
                break;
            case 99:
                flag = 10;
                break;
            default:
                break;
        }

        return flag;
    }

    /**
     * Moves selection forward, wrapping to 0, to the next true entry of buyable. Example: buyable
     * {T,F,F,T} with selection 0 goes to 3. count ends the loop after a full pass when no entry is
     * true.
     */
    private void nextEnabled() {
        int k1 = GuardTable.guards[1];
        if (K1 != k1)
            return;

        int pos = selection;
        int count = 0;
        int total = GameMap.buildCost.length;
        ++pos;
        if (pos >= total) {
            pos = 0;
        }

        selection = (byte)pos;
        boolean[] arr = buyable;
        boolean flag = arr[pos];

        while (!flag) {
            ++count;
            int p = selection;
            ++p;
            if (p >= total) {
                p = 0;
            }

            selection = (byte)p;
            arr = buyable;
            flag = arr[p];
            if (count > total) {
                break;
            }
        }

    }

    /**
     * Moves selection backward, wrapping to the last index, to the previous true entry of buyable.
     * Example: buyable {T,F,F,T} with selection 3 goes to 0, and from 0 it goes to 3; count stops
     * the loop after a full pass as in nextEnabled.
     */
    private void prevEnabled() {
        int k6 = GuardTable.guards[6];
        if (K6 != k6)
            return;

        int pos = selection;
        int count = 0;
        int total = GameMap.buildCost.length;
        --pos;
        if (pos < 0) {
            pos = total - 1;
        }

        selection = (byte)pos;
        boolean[] arr = buyable;
        boolean flag = arr[pos];

        while (!flag) {
            ++count;
            int p = selection;
            --p;
            if (p < 0) {
                p = total - 1;
            }

            selection = (byte)p;
            arr = buyable;
            flag = arr[p];
            if (count > total) {
                break;
            }
        }

    }

    /**
     * Returns whether updateEnabled left any build type allowed; buyable must already have been
     * built.
     */
    private boolean anyEnabled() {
        final int k7 = GuardTable.guards[7];
        if (K7 != k7)
            return false;

        boolean found = false;
        for (int i = 0; i < buyable.length; ++i) {
            if (buyable[i]) {
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Rebuilds buyable for every build type: a type is allowed when its cost is at or below limit
     * and it passes the active policy's rule. handleKey state 17 applies the same policy rules
     * again on confirm.
     */
    private void updateEnabled(int limit) {
        int k6 = GuardTable.guards[6];
        if (K6 != k6)
            return;

        int n = GameMap.buildCost.length;
        buyable = new boolean[n];

        int price, value;
        for (int i = 0; i < n; ++i) {
            price = GameMap.buildCost[i];
            value = GameMap.buildValue[i];
            buyable[i] = true;
            if (price > limit) {
                buyable[i] = false;
            }

            // Policies 0 and 4 allow costs up to 1000, 2 only 2000 and up, 3 only 1000 and up, 5
            // build values of 10 and up, 6 values up to 10; any other policy adds no rule.
            // Example: limit 1500, costs 500, 1000 and 2000 under policy 3 give false, true,
            // false.
            switch (policy) {
            case 0:
                if (price > 1000) {
                    buyable[i] = false;
                }
            case 1:
            default:
                break;
            case 2:
                if (price < 2000) {
                    buyable[i] = false;
                }
                break;
            case 3:
                if (price < 1000) {
                    buyable[i] = false;
                }
                break;

            case 4:
                if (price > 1000) {
                    buyable[i] = false;
                }
                break;
            case 5:
                if (value < 10) {
                    buyable[i] = false;
                }
                break;
            case 6:
                if (value > 10) {
                    buyable[i] = false;
                }
                break;
            }
        }

    }

    /**
     * Returns 0 when nothing finished, 1 when a state reached its end with no effect started, 2
     * when an effect was started on effectPlayer, and 3 when a pending encounter was confirmed. Keys
     * -5 and -6 confirm; -7 mostly returns 1; -1 and -2 scroll and adjust amounts; -3 and -4 move
     * a selection.
     */
    public final byte handleKey(int key) {
        final int k2 = GuardTable.guards[2];
        if (K2 != k2)
            return 0;

        byte result = 0;
        if (pendingKind > 0) {
            // A player who is not the dealer does not answer the encounter, so each call counts
            // timer down from 10 and turns the key into a confirm at 0.
            if (playerIndex != RichManCanvas.dealerIndex) {
                timer--;
                if (timer <= 0) {
                    key = -6;
                }
            }

            if (key == -6 || key == -5) {
                // Effect 41 follows the bomb encounter and 42 any god encounter; pendingKind keeps
                // its value until the next applyRandomEvent.
                if (pendingKind == 1) {
                    effectPlayer.startEffect((byte)41, playerIndex, playerIndex);
                } else {
                    effectPlayer.startEffect((byte)42, playerIndex, playerIndex);
                }

                result = 3;
            }
            return result;
        }

        // When the current player is not the dealer, advanceState acts first; only its 10 lets the
        // key through, so message steps still wait for a confirm key.
        if (turnPlayer != playerIndex
            && (result = advanceState()) != 10) {
            return result;
        }

        if (key != -6 && key != -5) {
            // Key -7 backs out: most choice states return 1 to end the event, state 1 goes back to
            // the bank options, and states 8 and 19 apply a forfeit before the closing message.
            if (key == -7) {
                switch (state) {
                case 0:
                    result = 1;
                    break;
                case 1:
                    state = 0;
                    break;
                case 2:
                case 3:
                case 4:
                case 7:
                case 9:
                case 10:
                case 12:
                case 15:
                case 18:
                case 20:
                case 22:
                case 44:
                default:
                    break;
                case 5:
                    result = 1;
                    break;
                case 6:
                    result = 1;
                    break;
                case 8:
                    state = 99;
                    message = "\u4e34\u9635\u9003\u8131";
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    scrollOffset = 0;
                    // Giving up the quiz rolls outcome 0 to 10 with the state 44 meanings and
                    // applies it at once, with no effect played; outcome 10 also sets motionType
                    // 4, which computeBuyable treats as not playable.
                    outcome = UiDrawer.randomInt(11);
                    Role role = players[playerIndex];
                    int old = role.cash;
                    int oldBank = role.bank;
                    amount = 0;
                    // Example: cash 800 and outcome 6 give amount -1000, so newCash is -200 and is
                    // floored to 0; the bank is left as it was.
                    if (outcome >= 0 && outcome < 4) {
                        amount = 500 + 500 * outcome;
                    } else if (outcome == 4) {
                        byte card = (byte)UiDrawer.randomInt(13);
                        role.addCard(card);
                    } else if (outcome >= 5 && outcome < 9) {
                        amount = -500 + -500 * (outcome - 5);
                    } else if (outcome == 9) {
                        role.consumeCard((byte)0);
                    } else if (outcome == 10) {
                        role.motionType = 4;
                        role.waitTicks = 3;
                    }

                    int newCash = old + amount;
                    if (newCash < 0) {
                        newCash = 0;
                        oldBank += 0;
                    } else if (newCash > 99999) {
                        newCash = 99999;
                    }

                    if (oldBank < 0) {
                        oldBank = 0;
                    }

                    role.cash = newCash;
                    role.bank = oldBank;
                    break;
                case 11:
                    result = 1;
                    break;
                case 13:
                    result = 1;
                    break;
                case 14:
                    result = 1;
                    break;
                case 16:
                    result = 1;
                    break;
                case 17:
                    result = 1;
                    break;
                case 19:
                    state = 99;
                    Role payer = players[playerIndex];
                    amount = board.getTollPrice(payer.cellIndex);
                    message = new StringBuffer().append(Role.roleNames[playerIndex])
                        .append("\u652f\u4ed8\u8fc7\u8def\u8d39").append(String.valueOf(amount))
                        .toString();
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    // Declining the purchase pays the toll.
                    payToll(payer, board.getCellOwner(payer.cellIndex));
                    break;
                case 21:
                    result = 1;
                }
            } else if (key == -2) {
                // Scrolls down one line, capped so two lines stay on screen; for a single line the
                // cap is -1, which the next check lifts to 0.
                if (lines != null) {
                    ++scrollOffset;
                    if (scrollOffset > lines.length - 2) {
                        scrollOffset = (byte)(lines.length - 2);
                    }

                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

                // In state 1 the down key lowers the amount by 1000, floored at 0.
                if (state == 1) {
                    amount -= 1000;
                    if (amount < 0) {
                        amount = 0;
                    }
                }
            } else if (key == -1) {
                if (lines != null) {
                    --scrollOffset;
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    }
                }

                // Up raises amount by 1000 and clamps it as digit entry does. Example: a deposit
                // with cash 2500 and bank 99000 turns 1000 into 999, the room left under 99999.
                if (state == 1) {
                    amount += 1000;
                    int have = players[RichManCanvas.currentPlayer].cash;
                    int bank = players[RichManCanvas.currentPlayer].bank;
                    if (selection == 0) {
                        if (bank + amount > 99999) {
                            amount = 99999 - bank;
                        }

                        if (amount > have) {
                            amount = have;
                        }
                    } else if (selection == 1) {
                        if (have + amount > 99999) {
                            amount = 99999 - have;
                        }

                        if (amount > bank) {
                            amount = bank;
                        }
                    }
                }
            } else if (key == -3) {
                // Left key: state 0 wraps between the two bank options, state 8 stops at the first
                // choice, and states 6, 14 and 17 step back through roles, cards and build types.
                switch (state) {
                case 0:
                    --selection;
                    if (selection < 0) {
                        selection = 1;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 18:
                case 20:
                case 21:
                case 22:
                case 44:
                default:
                    break;
                case 6:
                    prevPlayable();
                    break;
                case 8:
                    --selection;
                    if (selection < 0) {
                        selection = 0;
                    }
                    break;
                case 14:
                    // The card window spans five slots from lineStart; when the selection sits in
                    // slot 2 the window moves with it. Example: lineStart 3 and selection 5 become
                    // 2 and 4.
                    if (selection - lineStart == 2) {
                        --lineStart;
                        if (lineStart < 0) {
                            lineStart = 0;
                        }
                    }

                    if (selection > 0) {
                        --selection;
                    }

                    // Each card move describes the newly selected card and resets scrolling.
                    scrollOffset = 0;
                    message = NpcCardAction.describeCard(selection);
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    break;
                case 17:
                    prevEnabled();
                    message = board.getBuildInfo(selection);
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                }
            } else if (key == -4) {
                // Right key mirrors the left key: state 0 wraps, state 8 stops at the last choice,
                // and states 6, 14 and 17 step forward.
                switch (state) {
                case 0:
                    ++selection;
                    if (selection > 1) {
                        selection = 0;
                    }
                    break;
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 7:
                case 9:
                case 10:
                case 11:
                case 12:
                case 13:
                case 15:
                case 16:
                case 18:
                case 20:
                case 21:
                case 22:
                case 44:
                default:
                    break;
                case 6:
                    nextPlayable();
                    break;
                case 8:
                    ++selection;
                    if (selection >= choices.length) {
                        selection = (byte)(choices.length - 1);
                    }
                    break;
                case 14:
                    // lineStart is capped at 8 so the window 8..12 ends on the last card. Example:
                    // lineStart 8 and selection 10 become lineStart 8 and selection 11.
                    if (selection - lineStart == 2) {
                        ++lineStart;
                        if (lineStart + 5 > 13) {
                            lineStart = 8;
                        }
                    }

                    ++selection;
                    if (selection >= 13) {
                        selection = 12;
                    }

                    scrollOffset = 0;
                    message = NpcCardAction.describeCard(selection);
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    break;
                case 17:
                    nextEnabled();
                    message = board.getBuildInfo(selection);
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    break;
                }
            } else {
                switch (state) {
                case 1:
                    // Key codes 48..57 are the characters '0'..'9', so typing 1 then 2 gives 12,
                    // and -8 drops the last digit. The clamp after every key keeps amount at or
                    // below 99999 * 10 + 9, so it cannot overflow.
                    if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                        int digit = key - Canvas.KEY_NUM0;
                        amount *= 10;
                        amount += digit;
                    } else if (key == -8) {
                        amount /= 10;
                    }

                    // Deposits are limited by cash and by the room under 99999 in the bank;
                    // withdrawals by the bank balance and by the room under 99999 in cash.
                    int old = players[RichManCanvas.currentPlayer].cash;
                    int oldBank = players[RichManCanvas.currentPlayer].bank;
                    if (selection == 0) {
                        if (oldBank + amount > 99999) {
                            amount = 99999 - oldBank;
                        }

                        if (amount > old) {
                            amount = old;
                        }
                    } else if (selection == 1) {
                        if (old + amount > 99999) {
                            amount = 99999 - old;
                        }

                        if (amount > oldBank) {
                            amount = oldBank;
                        }
                    }
                }
            }
        } else {
            // The state is printed to standard output on every confirm, and the result is printed
            // after it.
            System.out.println((new StringBuffer()).append("eventState =").append(state).toString());
            switch (state) {
            // Confirm in state 0 opens amount entry for the chosen option with amount 0.
            case 0:
                state = 1;
                amount = 0;
                break;
            case 1: {
                // amount was already clamped against cash and bank by the keys pressed in state 1,
                // and it stays 0 if none was pressed.
                Role role = players[playerIndex];
                int old = role.cash;
                int oldBank = role.bank;
                message = Role.roleNames[playerIndex];
                if (selection == 0) {
                    oldBank += amount;
                    old -= amount;
                    message = new StringBuffer().append(message).append("\u5b58\u5165").toString();
                } else if (selection == 1) {
                    oldBank -= amount;
                    old += amount;
                    message = new StringBuffer().append(message).append("\u53d6\u51fa").toString();
                }

                message = new StringBuffer().append(message).append(String.valueOf(amount))
                    .append("\u5143").toString();
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                players[playerIndex].cash = old;
                players[playerIndex].bank = oldBank;
                state = 99;
                break;
            }
            case 2:
                result = 1;
                // selection 0 is the stay rolled in applyEventStep: effect 20 plays and waitTicks
                // 2 holds the player; otherwise the event just ends with 1.
                if (selection == 0) {
                    effectPlayer.startEffect((byte)20, playerIndex, playerIndex);
                    players[playerIndex].waitTicks = 2;
                    result = 2;
                }
                break;
            case 3:
                result = 1;
                // Tier 0 holds one turn; tier 1 holds two turns unless hasCard finds and uses card
                // 6, which plays effect 40 instead; tier 2 ends with result 1.
                if (selection == 0) {
                    effectPlayer.startEffect((byte)20, playerIndex, playerIndex);
                    players[playerIndex].waitTicks = 1;
                    result = 2;
                } else if (selection == 1) {
                    if (hasCard(playerIndex)) {
                        result = 2;
                        effectPlayer.startEffect((byte)40, playerIndex, playerIndex);
                    } else {
                        result = 2;
                        effectPlayer.startEffect((byte)21, playerIndex, playerIndex);
                        players[playerIndex].waitTicks = 2;
                    }
                }
                break;
            case 4:
                // Adds the card named in applyEventStep, then plays effect 22.
                players[playerIndex].addCard(selection);
                result = 2;
                effectPlayer.startEffect((byte)22, playerIndex, playerIndex);
                break;
            case 5:
                // The human target picker starts from 0 and steps back with prevPlayable, so it
                // lands on the highest playable role index first, and on 0 only when roles 1 and 2
                // are blocked.
                state = 6;
                selection = 0;
                prevPlayable();
                GameMap.selectIndex = RichManCanvas.players[selection].cellIndex;
                break;
            case 6:
                // Only eventKinds 4 and 8 reach state 6. Kind 4 continues with describeEvent
                // outcome for the chosen role, and kind 8 with an eventMessage verdict.
                if (eventKind == 4) {
                    state = 7;
                    message = describeEvent((byte)outcome);
                    if (outcome == 12) {
                        drawnCard = (byte)UiDrawer.randomInt(13);
                        message = new StringBuffer().append(message).append(NpcCardAction.cardNames[drawnCard]).toString();
                    }

                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                } else if (eventKind == 8) {
                    outcome = UiDrawer.randomInt(4);
                    state = 12;
                    if (GameMap.godRoleId == playerIndex
                        && GameMap.godActive == 2) {
                        outcome = UiDrawer.randomInt(2) + 2;
                    }

                    message = eventMessage(outcome, selection);
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                }
                break;
            case 7: {
                Role role = players[selection];
                int old = role.cash;
                int oldBank = role.bank;
                amount = 0;
                result = 1;
                // The outcome picks the describeEvent case, applied to the chosen role (selection),
                // not the current player. Outcomes 3 and 9 always hold the role. Outcomes 13 and
                // 17 hold it unless it holds card 6.
                switch (outcome) {
                case 0:
                    amount = 1200;
                    break;
                case 1:
                    amount = -1200;
                    break;
                case 2:
                    amount = 1000;
                    break;
                case 3:
                    effectPlayer.startEffect((byte)20, selection, selection);
                    role.waitTicks = 2;
                    result = 2;
                    break;
                case 4:
                    amount = 500;
                    break;
                case 5:
                    role.consumeCard((byte)0);
                    break;
                case 6:
                    amount = 1500;
                    break;
                case 7:
                    amount = -1500;
                    break;
                case 8:
                    amount = 1000;
                    break;
                case 9:
                    effectPlayer.startEffect((byte)20, selection, selection);
                    role.waitTicks = 3;
                    result = 2;
                    break;
                case 10:
                    board.addLevelForOwner(selection);
                    break;
                case 11:
                    board.removeLevelForOwner(selection);
                    break;
                case 12:
                    role.addCard(drawnCard);
                    result = 2;
                    effectPlayer.startEffect((byte)22, selection, selection);
                    break;
                case 13:
                    if (hasCard(selection)) {
                        result = 2;
                        effectPlayer.startEffect((byte)40, selection, selection);
                        break;
                    }
                    effectPlayer.startEffect((byte)21, selection, selection);
                    role.waitTicks = 2;
                    result = 2;
                    break;
                case 14:
                    amount = 2000;
                    break;
                case 15:
                    amount = -1500;
                    break;
                case 16:
                    amount = 1500;
                    break;
                case 17:
                    if (hasCard(selection)) {
                        result = 2;
                        effectPlayer.startEffect((byte)40, selection, selection);
                        break;
                    }
                    effectPlayer.startEffect((byte)21, selection, selection);
                    role.waitTicks = 3;
                    result = 2;
                    break;
                default:
                    break;
                }

                // Cash changes are floored at 0 and capped at 99999; the bank is not drawn on
                // here, only floored.
                old += amount;
                if (old < 0) {
                    old = 0;
                    oldBank += 0;
                } else if (old > 99999) {
                    old = 99999;
                }

                if (oldBank < 0) {
                    oldBank = 0;
                }

                role.cash = old;
                role.bank = oldBank;
                // centerId moves to the affected role's cell; a gain plays effect 23 with result
                // 2, while a loss keeps result 1 unless a hold or card effect already set 2.
                GameMap.centerId = role.cellIndex;
                if (amount > 0) {
                    result = 2;
                    effectPlayer.startEffect((byte)23, selection, selection);
                }
                break;
            }
            case 8: {
                state = 44;
                outcome = UiDrawer.randomInt(30);
                String prefix;
                // A human answer is correct when the chosen option equals answerIndex from the
                // question file. The outcome then maps into 0..4 or 5..10 exactly as in advanceState
                // state 8.
                if (selection == answerIndex) {
                    outcome %= 5;
                    prefix = "\u56de\u7b54\u6b63\u786e\uff1a";
                } else {
                    outcome %= 6;
                    outcome += 5;
                    prefix = "\u56de\u7b54\u9519\u8bef\uff1a";
                }

                message = new StringBuffer().append(prefix).append(quizOptions[outcome]).toString();
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                scrollOffset = 0;
                if (outcome == 9 && players[playerIndex].cardList[0] <= 0) {
                    result = 1;
                }
                break;
            }
            case 9: {
                int old = players[playerIndex].cash;
                // amount was rolled in applyEventStep and is added only now, capped at 99999.
                old += amount;
                if (old > 99999) {
                    old = 99999;
                }

                players[playerIndex].cash = old;
                result = 2;
                effectPlayer.startEffect((byte)23, playerIndex, playerIndex);
                break;
            }
            case 10:
                result = 1;
                // Policy 7 holds the player three turns, and policies 8 and 9 lower or raise the
                // build levels of the cells of all three roles; the other policies only end the
                // step.
                if (policy == 7) {
                    effectPlayer.startEffect((byte)21, playerIndex, playerIndex);
                    players[playerIndex].waitTicks = 3;
                    result = 2;
                } else if (policy == 8) {
                    board.removeLevelForOwner(0);
                    board.removeLevelForOwner(1);
                    board.removeLevelForOwner(2);
                } else if (policy == 9) {
                    board.addLevelForOwner((byte)0);
                    board.addLevelForOwner((byte)1);
                    board.addLevelForOwner((byte)2);
                }
                break;
            case 11:
                // The accusation target is chosen as in state 5, and the confirm in state 6 then
                // sees eventKind 8 and rolls the verdict.
                state = 6;
                selection = 0;
                prevPlayable();
                GameMap.selectIndex = RichManCanvas.players[selection].cellIndex;
                break;
            case 12:
                result = 1;
                // Outcomes 0 and 1 punish the target at selection and 2 and 3 the accuser,
                // matching eventMessage; a hold is replaced by effect 40 when hasCard finds card
                // 6.
                if (outcome == 0) {
                    if (hasCard(selection)) {
                        result = 2;
                        effectPlayer.startEffect((byte)40, selection, selection);
                    } else {
                        result = 2;
                        effectPlayer.startEffect((byte)21, selection, selection);
                        players[selection].waitTicks = 3;
                    }

                    GameMap.centerId = players[selection].cellIndex;
                } else if (outcome == 1) {
                    int old = players[selection].cash;
                    int oldBank = players[selection].bank;
                    // The fine of 2000 takes what cash can pay and the rest from the bank, floored
                    // at 0. Example: cash 500 and bank 3000 leave cash 0 and bank 1500.
                    old -= 2000;
                    if (old < 0) {
                        oldBank += old;
                        old = 0;
                    }

                    if (oldBank < 0) {
                        oldBank = 0;
                    }

                    players[selection].cash = old;
                    players[selection].bank = oldBank;
                } else if (outcome == 2) {
                    if (hasCard(playerIndex)) {
                        result = 2;
                        effectPlayer.startEffect((byte)40, playerIndex, playerIndex);
                    } else {
                        result = 2;
                        effectPlayer.startEffect((byte)21, playerIndex, playerIndex);
                        players[playerIndex].waitTicks = 3;
                    }

                    GameMap.centerId = players[playerIndex].cellIndex;
                } else if (outcome == 3) {
                    int old = players[playerIndex].cash;
                    int oldBank = players[playerIndex].bank;
                    old -= 2000;
                    if (old < 0) {
                        oldBank += old;
                        old = 0;
                    }

                    if (oldBank < 0) {
                        oldBank = 0;
                    }

                    players[playerIndex].cash = old;
                    players[playerIndex].bank = oldBank;
                }
                break;
            case 13:
                // Opening the shop starts the list at card 0 with the window at the top.
                state = 14;
                selection = 0;
                lineStart = 0;
                message = NpcCardAction.describeCard(selection);
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                break;
            case 14: {
                int price = NpcCardAction.cardPrice(selection);
                Role r3 = players[playerIndex];
                // With cash at or below the price nothing changes and the result stays 0, so the
                // player stays in the list.
                if (r3.cash > price) {
                    state = 15;
                    message = new StringBuffer().append("\u82b1\u4e86").append(String.valueOf(price))
                        .append("\u5143\uff0c\u4e70\u4e86\u5f20")
                        .append(NpcCardAction.cardNames[selection])
                        .toString();
                    scrollOffset = 0;
                    r3.cash -= price;
                    lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                }
                break;
            }
            case 15:
                players[playerIndex].addCard(selection);
                result = 2;
                effectPlayer.startEffect((byte)22, playerIndex, playerIndex);
                break;
            case 16:
                // Starting at 0 and calling nextEnabled checks index 1 first and index 0 last, so
                // the first enabled build type after index 0 is shown.
                state = 17;
                selection = 0;
                nextEnabled();
                message = board.getBuildInfo(selection);
                // Width 120 fits the narrower left-aligned text that paint draws for state 17.
                lines = UiDrawer.wrapText(message, 120, RichManCanvas.smallFont);
                scrollOffset = 0;
                break;
            case 17: {
                // The policy rules of updateEnabled are checked again on confirm; a refused type
                // shows a message in state 18, and confirming that returns to the list.
                int price = GameMap.buildCost[selection];
                int value = GameMap.buildValue[selection];
                boolean canBuild = true;
                if (policy == 0) {
                    if (price > 1000) {
                        canBuild = false;
                    }
                } else if (policy == 2) {
                    if (price < 2000) {
                        canBuild = false;
                    }
                } else if (policy == 3) {
                    if (price < 1000) {
                        canBuild = false;
                    }
                } else if (policy == 4) {
                    if (price > 1000) {
                        canBuild = false;
                    }
                } else if (policy == 5) {
                    if (value < 10) {
                        canBuild = false;
                    }
                } else if (policy == 6 && value > 10) {
                    canBuild = false;
                }

                if (canBuild) {
                    // Effect 24 gets the build index as its argument, as in advanceState state 16.
                    effectPlayer.startEffect((byte)24, playerIndex, selection);
                    result = 2;
                } else {
                    String denied = "\u5f53\u524d\u653f\u7b56\u4e0d\u5141\u8bb8\u5efa\u9020\uff01";
                    state = 18;
                    scrollOffset = 0;
                    lines = UiDrawer.wrapText(denied, 140, RichManCanvas.smallFont);
                }
                break;
            }
            case 18:
                state = 17;
                message = board.getBuildInfo(selection);
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 120, RichManCanvas.smallFont);
                break;
            case 19:
                state = 20;
                // Cash is not checked again here; applyEventStep entered state 19 only when the
                // gross rent was below cash.
                board.buyCell(players[playerIndex].cellIndex, playerIndex);
                message = "\u8d2d\u4e70\u6210\u529f\uff01";
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                break;
            case 20:
                result = 1;
                break;
            case 21: {
                Role role = players[playerIndex];
                byte landIndex = board.getBuildLevel(role.cellIndex);
                int price = GameMap.buildCost[landIndex];
                if (policy == 1
                    && price > 2000) {
                    message = "\u7ecf\u6d4e\u840e\u7f29\uff0c\u4e0d\u80fd\u5347\u7ea7\u8be5\u697c\u76d8\uff01";
                } else {
                    // The upgrade calls board.transferCell with the cell and the player, the same
                    // call advanceState makes for state 21.
                    board.transferCell(role.cellIndex, playerIndex);
                    message = new StringBuffer().append(Role.roleNames[playerIndex]).append("\u697c\u76d8\u5347\u7ea7\u6210\u529f\uff01").toString();
                }

                state = 22;
                scrollOffset = 0;
                lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                break;
            }
            case 22:
                result = 1;
                break;
            case 44: {
                Role role = players[playerIndex];
                int old = role.cash;
                int oldBank = role.bank;
                amount = 0;
                result = 1;
                // Outcomes 0..3 add 500 + 500 * outcome (500..2000). Outcome 4 adds a random card.
                // Outcomes 5..8 subtract 500 + 500 * (outcome - 5); for example outcome 7 gives -1500.
                // Outcome 9 removes a card, and outcome 10 holds the player three turns.
                if (outcome >= 0 && outcome < 4) {
                    amount = 500 + 500 * outcome;
                } else if (outcome == 4) {
                    byte card = (byte)UiDrawer.randomInt(13);
                    role.addCard(card);
                    result = 2;
                    effectPlayer.startEffect((byte)22, playerIndex, playerIndex);
                } else if (outcome >= 5 && outcome < 9) {
                    amount = -500 + -500 * (outcome - 5);
                } else if (outcome == 9) {
                    role.consumeCard((byte)0);
                } else if (outcome == 10) {
                    result = 2;
                    effectPlayer.startEffect((byte)20, playerIndex, playerIndex);
                    role.waitTicks = 3;
                }

                // Cash is floored at 0 and capped at 99999; losses here are not taken from the
                // bank.
                old += amount;
                if (old < 0) {
                    old = 0;
                    oldBank += 0;
                } else if (old > 99999) {
                    old = 99999;
                }

                if (oldBank < 0) {
                    oldBank = 0;
                }

                role.cash = old;
                role.bank = oldBank;
                // A gain plays effect 23 and returns 2; the card and hold outcomes have already
                // set 2.
                if (amount > 0) {
                    result = 2;
                    effectPlayer.startEffect((byte)23, playerIndex, playerIndex);
                }
                break;
            }
            case 99:
                result = 1;
                break;
            default:
                break;
            }

            System.out.println((new StringBuffer()).append("in the flag =").append(result).toString());
        }

        System.out.println((new StringBuffer()).append("after handKeyPress flag = ").append(result).toString());
        return result;
    }

    /**
     * Draws up to two wrapped lines centred on the screen, starting at scrollOffset, with arrows
     * when more text lies above or below. It needs lines with at least one entry, and with two or
     * more lines scrollOffset must be at most lines.length - 2.
     */
    public final void paintText(Graphics g, int y) {
        int k5 = GuardTable.guards[5];
        if (K5 != k5)
            return;

        g.setFont(RichManCanvas.smallFont);
        String firstLine = lines[scrollOffset];
        int lineHeight = RichManCanvas.smallFont.getHeight();
        // Shifting y up by one line places the text inside the dialog whose top paint passed in.
        // Example: top 100 and a 14-pixel font draw a single line with its bottom at 93.
        y -= lineHeight;
        g.setColor(0);
        if (lines.length == 1) {
            g.drawString(firstLine, RichManCanvas.screenWidth >> 1, y + (lineHeight >> 1), 33);
        } else {
            g.drawString(firstLine, RichManCanvas.screenWidth >> 1, y, 33);
            g.drawString(lines[scrollOffset + 1], RichManCanvas.screenWidth >> 1, y + (lineHeight >> 1), 17);
            if (scrollOffset > 0) {
                UiDrawer.drawArrow(g, 210, y - 8, (byte)2);
            }

            if (scrollOffset < lines.length - 2) {
                UiDrawer.drawArrow(g, 210, y + 6, (byte)3);
            }
        }

    }

    /**
     * Picks one of the question resources /question/1 to /question/40 and reads its record into
     * question, choices and answerIndex. outcome holds the file number only until the quiz is
     * answered, when it is rolled again.
     */
    private void loadQuestion() {
        int k5 = GuardTable.guards[5];
        if (K5 != k5)
            return;

        outcome = UiDrawer.randomInt(40) + 1;
        DataInputStream dataIS = new DataInputStream(this.getClass().getResourceAsStream((new StringBuffer()).append("/question/").append(String.valueOf(outcome)).toString()));

        try {
            // Tag 100 is followed by two bytes to skip; tag 1 starts the question record.
            while (true) {
                int tag = readNumber(dataIS, 1);
                if (tag == 100) {
                    dataIS.skip(2L);
                    continue;
                }

                if (tag == 1) {
                    this.question = dataIS.readUTF();
                    this.choices = new String[3];
                    this.choices[0] = dataIS.readUTF();
                    this.choices[1] = dataIS.readUTF();
                    this.choices[2] = dataIS.readUTF();
                    // answerIndex is compared with the choice index 0..2 in handleKey state 8.
                    this.answerIndex = dataIS.readByte();
                    return;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // The stream is closed in finally, which also runs after the return once the record is
            // read.
            try {
                dataIS.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

        }

    }

    // Reads count bytes, least significant byte first.
    public static final int readNumber(DataInputStream dataIS, int count) {
        // Example: the bytes 0x34 then 0x12 with count 2 give 0x1234, which is 4660. Returns -1 if
        // reading throws; this class calls it only with count 1, which gives 0 to 255.
        final int k5 = GuardTable.guards[5];
        if (K5 != k5)
            return 0;

        byte[] b = new byte[count];
        int i = 0;

        try {
            dataIS.read(b, 0, count);
            int value = b[0] & 255;
            ++i;

            for (; i < count; ++i) {
                value += b[i] << i * 8;
            }

            return value;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    /**
     * Counts down the active policy when called with its owner's index, and at 0 sets policy to
     * 20, which no build rule matches. Example: after pickPolicy sets 5 turns, the fifth such call
     * clears the policy.
     */
    public final void onPolicyTick(byte roleIdx) {
        int k3 = GuardTable.guards[3];
        if (K3 != k3)
            return;

        if (roleIdx == policyOwner) {
            if (policyTurns > 0) {
                policyTurns--;
            }
            if (policyTurns <= 0) {
                policy = 20;
            }
        }

    }

    /**
     * Rolls a policy from 0 to 10, records the current player as its owner with 5 turns, and
     * returns its announcement from policyNames, which has one entry for each possible roll.
     */
    public final String pickPolicy() {
        int k3 = GuardTable.guards[3];
        if (K3 != k3)
            return null;

        policyOwner = playerIndex;
        int val = UiDrawer.randomInt(11);
        policy = (byte)val;
        policyTurns = 5;
        return policyNames[policy];
    }

    /**
     * Builds the verdict text of an accusation: flags 0 and 1 name the target idx, flags 2 and 3
     * name the accuser playerIndex, and any other flag gives null.
     */
    public final String eventMessage(int flag, int idx) {
        int k7 = GuardTable.guards[7];
        if (K7 != k7)
            return null;

        String msg = null;
        if (flag == 0) {
            msg = new StringBuffer().append("\u8d77\u8bc9\u6210\u529f\uff0c")
                .append(Role.roleNames[idx])
                .append("\u5165\u72f13\u5929").toString();
        } else if (flag == 1) {
            msg = new StringBuffer().append("\u8d77\u8bc9\u6210\u529f\uff0c")
                .append(Role.roleNames[idx])
                .append("\u88ab\u5904\u7f5a\u91d12000").toString();
        } else if (flag == 2) {
            msg = new StringBuffer().append("\u8d77\u8bc9\u5931\u8d25\uff0c")
                .append(Role.roleNames[playerIndex])
                .append("\u56e0\u8bec\u544a\u7f6a\u5165\u72f13\u5929\u3002")
                .toString();
        } else if (flag == 3) {
            msg = new StringBuffer().append("\u8d77\u8bc9\u5931\u8d25\uff0c")
                .append(Role.roleNames[playerIndex])
                .append("\u56e0\u8bec\u544a\u7f6a\u800c\u88ab\u8feb\u652f\u4ed8\u4fdd\u91ca\u91d12000")
                .toString();
        }

        return msg;
    }

    /**
     * Looks for card id 6 in the role's hand, stored as a count in element 0 followed by that many
     * ids. Finding it also consumes one card 6, so a true result always uses the card up; callers
     * then play effect 40 instead of a hold.
     */
    private boolean hasCard(byte roleIdx) {
        int k0 = GuardTable.guards[0];
        if (K0 != k0)
            return false;

        Role r = players[roleIdx];
        byte[] cards = r.cardList;
        byte count = cards[0];

        for (int i = 1; i <= count; ++i) {
            byte v = cards[i];
            if (v == 6) {
                r.consumeCard((byte)6);
                return true;
            }
        }

        return false;
    }

    /**
     * Marks each of the three roles playable unless its motionType is 4, 5 or 7, drops the current
     * player for eventKind 8, and returns whether any role is left. It fills playable, not
     * buyable.
     */
    private boolean computeBuyable() {
        int k3 = GuardTable.guards[3];
        if (K3 != k3)
            return false;

        // A fresh array on each call, so flags from an earlier event do not carry over.
        playable = new boolean[]{false, false, false};
        byte cnt = 0;

        for (int i = 0; i < 3; ++i) {
            byte v = players[i].motionType;
            if (v != 5
                && v != 4
                && v != 7) {
                playable[i] = true;
                ++cnt;
            }
        }

        if (eventKind == 8) {
            if (playable[playerIndex]) {
                playable[playerIndex] = false;
                --cnt;
            }
        }

        if (cnt == 0) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Moves selection forward, wrapping after role 2, to the next playable role and highlights
     * that role's cell. The loop ends only on a true entry, so playable must have at least one.
     */
    private void nextPlayable() {
        int k3 = GuardTable.guards[3];
        if (K3 != k3)
            return;

        int v = selection;
        ++v;
        if (v >= 3) {
            v = 0;
        }

        selection = (byte)v;
        boolean[] arr = playable;
        boolean flag = arr[v];

        while (!flag) {
            ++v;
            if (v >= 3) {
                v = 0;
            }

            selection = (byte)v;
            arr = playable;
            flag = arr[v];
        }

        GameMap.selectIndex = RichManCanvas.players[v].cellIndex;
    }

    /**
     * Moves selection backward, wrapping from role 0 to role 2, to the previous playable role and
     * highlights its cell. Like nextPlayable, it needs at least one true entry in playable to
     * finish.
     */
    public final void prevPlayable() {
        int k0 = GuardTable.guards[0];
        if (K0 != k0)
            return;

        int v = selection;
        --v;
        if (v < 0) {
            v = 2;
        }

        selection = (byte)v;
        boolean[] arr = playable;
        boolean flag = arr[v];

        while (!flag) {
            --v;
            if (v < 0) {
                v = 2;
            }

            selection = (byte)v;
            arr = playable;
            flag = arr[v];
        }

        GameMap.selectIndex = RichManCanvas.players[v].cellIndex;
    }

    /**
     * Returns the news text for kind 0 to 17 about the role at selection; handleKey state 7
     * applies the effects under the same case numbers. For 12 the caller appends the drawn card's
     * name, and any other kind gives null.
     */
    private String describeEvent(byte kind) {
        int k3 = GuardTable.guards[3];
        if (K3 != k3)
            return null;

        String msg = null;
        switch (kind) {
            case 0:
                msg = new StringBuffer().append("\u80a1\u7968\u5927\u7ea2\uff0c").append(Role.roleNames[selection]).append("\u83b7\u52291200.").toString();
                break;
            case 1:
                msg = new StringBuffer().append("\u80a1\u7968\u5927\u8dcc\uff0c").append(Role.roleNames[selection]).append("\u635f\u59311200.").toString();
                break;
            case 2:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u5403\u897f\u9910\u5403\u51fa\u87d1\u8782\uff0c\u83b7\u8d54\u6b3e1000.").toString();
                break;
            case 3:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u98df\u7269\u4e2d\u6bd2,\u4f4f\u96622\u5929.").toString();
                break;
            case 4:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u5728\u5730\u4e0a\u62e3\u5230\u94b1\u5305\uff0c\u83b7\u5f97500").toString();
                break;
            case 5:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u8def\u9047\u62a2\u532a\uff0c\u4e22\u5931\u4e00\u5f20\u5361\u7247").toString();
                break;
            case 6:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u56e0\u751f\u610f\u5174\u9686,\u8d62\u52291500").toString();
                break;
            case 7:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u751f\u610f\u9047\u6b3a\u8bc8\uff0c\u5931\u53bb1500").toString();
                break;
            case 8:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u4e25\u683c\u9075\u5b88\u4ea4\u901a\u89c4\u5219\u800c\u83b7\u5609\u5956,\u83b7\u5f971000").toString();
                break;
            case 9:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u8fc7\u9a6c\u8def\u4e0d\u770b\u7ea2\u706f\u88ab\u8f66\u649e\uff0c\u4f4f\u96623\u5929").toString();
                break;
            case 10:
                msg = new StringBuffer().append("\u697c\u5e02\u5347\u6e29,").append(Role.roleNames[selection]).append("\u6240\u6301\u6240\u6709\u697c\u76d8\u4ef7\u683c\u6500\u5347\u4e00\u7ea7.").toString();
                break;
            case 11:
                msg = new StringBuffer().append("\u653f\u5e9c\u5e72\u9884,").append(Role.roleNames[selection]).append("\u6240\u6301\u6240\u6709\u697c\u76d8\u4ef7\u683c\u964d\u4f4e\u4e00\u7ea7").toString();
                break;
            case 12:
                msg = new StringBuffer().append("\u5929\u4e0a\u98d8\u4e0b\u4e00\u5f20\u5361\u7247.").append(Role.roleNames[selection]).append("\u83b7\u5f97").toString();
                break;
            case 13:
                msg = new StringBuffer().append("\u4e71\u8e29\u516c\u5171\u8349\u576a\uff0c").append(Role.roleNames[selection]).append("\u8e72\u73ed\u623f2\u5929").toString();
                break;
            case 14:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u7684\u7231\u72ac\u8d62\u5f97\u5ba0\u7269\u6bd4\u8d5b\u7b2c\u4e00\u540d,\u83b7\u5f972000").toString();
                break;
            case 15:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u56e0\u8650\u5f85\u5c0f\u52a8\u7269\u88ab\u7f5a1500").toString();
                break;
            case 16:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u5e2e\u52a9\u653f\u5e9c\u62b5\u5fa1\u9ed1\u5ba2\u5165\u4fb5,\u5956\u52b11500").toString();
                break;
            case 17:
                msg = new StringBuffer().append(Role.roleNames[selection]).append("\u975e\u6cd5\u5165\u4fb5\u4ed6\u4eba\u7535\u8111\u76d7\u53d6\u5546\u4e1a\u673a\u5bc6,\u88ab\u6355\u5165\u72f13\u5929").toString();
        }

        return msg;
    }

    static {
        // Announcement text for each policy value 0 to 10, indexed by pickPolicy.
        policyNames = new String[]{"\u4e8b\u4ef6\uff1a\u6c11\u4f17\u5bf9\u623f\u4ef7\u7684\u5927\u5e45\u4e0a\u6da8\u8868\u793a\u4e0d\u6ee1\uff0c\u653f\u5e9c\u5c06\u51fa\u53f0\u653f\u7b56\u8fdb\u884c\u8c03\u63a7.\n\u7ed3\u679c\uff1a\u4e0d\u51c6\u5efa\u9020\u521d\u59cb\u5efa\u9020\u91d1\u989d\u9ad8\u4e8e1000\u7684\u697c\u76d8, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u697c\u5e02\u9047\u51b7\uff0c\u8c6a\u534e\u4f4f\u623f\u6210\u4ea4\u91cf\u840e\u7f29.\n\u7ed3\u679c\uff1a\u521d\u59cb\u5efa\u9020\u91d1\u989d\u9ad8\u4e8e2000\u7684\u697c\u76d8\u65e0\u6cd5\u7ee7\u7eed\u5347\u7ea7, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u4eba\u6c11\u751f\u6d3b\u6c34\u5e73\u63d0\u9ad8\uff0c\u8c6a\u534e\u4f4f\u623f\u4f9b\u4e0d\u5e94\u6c42.\n\u7ed3\u679c\uff1a\u53ea\u80fd\u76d6\u521d\u59cb\u5efa\u9020\u91d1\u989d\u9ad8\u4e8e2000\u7684\u697c\u76d8,\u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u8bb8\u591a\u5ec9\u4ef7\u623f\u5de5\u7a0b\u5077\u5de5\u51cf\u6599\uff0c\u88ab\u6709\u5173\u90e8\u95e8\u53eb\u505c.\n\u7ed3\u679c\uff1a\u4e0d\u51c6\u5efa\u9020\u521d\u59cb\u5efa\u9020\u91d1\u989d\u4f4e\u4e8e1000\u7684\u697c\u76d8, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u653f\u5e9c\u51fa\u9762\uff0c\u5927\u529b\u5174\u5efa\u4e00\u6279\u5ec9\u4ef7\u623f.\n\u7ed3\u679c\uff1a\u53ea\u80fd\u5efa\u9020\u521d\u59cb\u5efa\u9020\u91d1\u989d\u4f4e\u4e8e1000\u7684\u697c\u76d8, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u697c\u5e02\u6210\u719f\uff0c\u6d88\u8d39\u8005\u7406\u6027\u770b\u5f85.\n\u7ed3\u679c\uff1a\u4e0d\u80fd\u5efa\u9020\u7ffb\u500d\u589e\u503c\u7684\u697c\u76d8, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u623f\u4ea7\u5f00\u53d1\u5546\u7ade\u4e89\u6fc0\u70c8\uff0c\u98ce\u9669\u6295\u8d44\u65e5\u8d8b\u731b\u70c8.\n\u7ed3\u679c\uff1a\u53ea\u80fd\u5efa\u9020\u7ffb\u500d\u589e\u503c\u7684\u697c\u76d8, \u6548\u679c\u6301\u7eed5\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u6d89\u5acc\u975e\u6cd5\u7092\u4f5c\u697c\u76d8\uff0c\u4e8e\u4eca\u65e5\u88ab\u8b66\u5bdf\u62d8\u6355\u8fdb\u884c\u8c03\u67e5.\n\u7ed3\u679c\uff1a\u8fdb\u76d1\u72f1\u505c\u75593\u56de\u5408.", "\u4e8b\u4ef6\uff1a\u91d1\u878d\u98ce\u66b4\u6765\u88ad\uff0c\u697c\u5e02\u906d\u53d7\u6253\u51fb.\n\u7ed3\u679c\uff1a\u6240\u6709\u5df2\u5efa\u9020\u697c\u76d8\u4ef7\u683c\u7b49\u7ea7\u964d1\u7ea7.", "\u4e8b\u4ef6\uff1a\u7269\u4ef7\u4e0a\u6da8\uff0c\u5404\u623f\u4ea7\u5f00\u53d1\u5546\u7d27\u8ddf\u6b65\u4f10.\n\u7ed3\u679c\uff1a\u6240\u6709\u5df2\u5efa\u9020\u697c\u76d8\u4ef7\u683c\u7b49\u7ea7\u4e0a\u53471\u7ea7.", "\u4e8b\u4ef6\uff1a\u793e\u4f1a\u7ecf\u6d4e\u840e\u9761,\u4e0d\u52a8\u4ea7\u906d\u9047\u8d2c\u503c.\n\u7ed3\u679c\uff1a\u6240\u6709\u8fc7\u8def\u8d39\u6bd4\u7387\u4e00\u5f8b\u964d\u4e3a20%."};
    }
}
