/*
 * Runs card play for both computer and human players, over three players indexed 0 to 2. On a
 * computer turn, chooseNpcCard checks each held card against the board and picks one, useNpcCard
 * picks a target and builds the announcement, and applyNpcCard starts the matching board effect.
 * On a human turn, beginCardSelection opens the hand, handleKey moves through a small set of steps
 * on each key (hand, player, board cell, dice face, message), and paintState draws the current
 * step. Players, board and effect player are copied from RichManCanvas at the start of each turn.
 * applyNpcCard reads npcCard and the targetIndex or GameMap.selectIndex left by the earlier calls.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All per-turn state lives in instance fields reused by whichever player is acting, while
 * cardData, selectable and the two images are static and so shared by every instance.
 */
public final class NpcCardAction {
    /**
     * Marks which of the three players the human may target; hasUsableTargets rebuilds it.
     * previousTarget and nextTarget would loop forever if every entry were false, and in this code
     * they are reached only after hasUsableTargets returned true.
     */
    private static boolean[] selectable;
    /**
     * Horizontal strip of card faces, 24 px per card and ordered by card id; paintHand clips it to
     * a single frame.
     */
    private static Image cardImage;
    /**
     * Dice sheet of six 44 x 46 faces laid out in three columns and two rows, drawn by the dice
     * step of paintState.
     */
    public static Image diceImage;
    /**
     * Card names indexed by card id 0 to 12. cardPrices and cardDescriptions use the same index,
     * so all three arrays must keep the same length and order.
     */
    public static final String[] cardNames = {
        "乌龟卡", "转向卡", "怪兽卡", "陷害卡", "飞弹卡", "冬眠卡",
        "免罪卡", "停留卡", "均富卡", "拆楼卡", "骰子卡", "送神卡", "定时炸弹"
    };
    /**
     * Prices in the same card-id order as cardNames, read by describeCard and cardPrice; the
     * largest is 6000, so short holds them all.
     */
    private static short[] cardPrices = {
        1500, 1500, 3500,
        1500, 3500, 2000,
        1500,  1000,
        6000, 4000, 2500, 1000,
        1000
    };
    /**
     * Description per card id, shown when a card is highlighted in the hand and, with the price
     * added, by describeCard.
     */
    private static String[] cardDescriptions = {
        "\u4e0b3\u56de\u5408\u6bcf\u56de\u5408\u53ea\u80fd\u8d70\u4e00\u6b65\u3002",
        "\u6539\u53d8\u89d2\u8272\u884c\u8d70\u65b9\u5411\u3002",
        "\u9009\u62e9\u4e00\u4e2a\u76ee\u6807\u697c\u76d8,\u51fa\u73b0\u602a\u517d\u5c06\u5176\u6467\u6bc1\u6210\u5e73\u5730,\u5982\u679c\u8be5\u4f4d\u7f6e\u6709\u4eba\u505c\u7559,\u8be5\u4eba\u7269\u5c06\u88ab\u9001\u8fdb\u533b\u9662\u505c\u75593\u56de\u5408\u3002",
        "\u6307\u5b9a\u5bf9\u624b\u7acb\u523b\u5165\u72f1\uff0c\u8ba9\u5bf9\u65b9\u505c\u6b62\u884c\u52a83\u56de\u5408\uff0c\u9700\u8981\u9009\u62e9\u76ee\u6807\u89d2\u8272\u3002",
        "\u7528\u98de\u5f39\u653b\u51fb\uff0c\u4e2d\u5f39\u8005\u4f4f\u96623\u56de\u5408\uff0c\u5982\u679c\u8be5\u4f4d\u7f6e\u6709\u697c\u76d8,\u697c\u76d8\u5c06\u88ab\u5b8c\u5168\u6467\u6bc1,\u65e0\u5c04\u7a0b\u8ddd\u79bb\u9650\u5236.",
        "\u505c\u6b62\u884c\u52a83\u56de\u5408\uff0c\u4e27\u5931\u6536\u8fc7\u8def\u8d39\u7684\u6743\u5229,\u540c\u65f6\u53ef\u4ee5\u7528\u4f18\u60e0\u4ef7\u683c\u5c06\u88ab\u7761\u7720\u7684\u4eba\u7269\u6240\u5c5e\u697c\u76d8\u4e70\u4e0b.",
        "\u53ef\u62b5\u6d88\u7262\u72f1\u4e4b\u707e\u4e00\u6b21,\u6d88\u707e\u540e\u5361\u724c\u6d88\u5931\u3002",
        "\u6307\u5b9a\u81ea\u5df1\u6216\u5bf9\u624b\u539f\u5730\u505c\u8d70\u4e00\u6b21\uff0c\u9700\u8981\u9009\u62e9\u76ee\u6807\u89d2\u8272\u3002",
        "\u5c06\u6240\u6709\u4eba\u7684\u73b0\u91d1\u5e73\u5206.",
        "\u9009\u62e9\u4e00\u4e2a\u697c\u76d8\u5c06\u5176\u5b8c\u5168\u6467\u6bc1,\u53ea\u80fd\u9009\u62e9\u4ee5\u5361\u7247\u4f7f\u7528\u8005\u4e3a\u4e2d\u5fc3,\u524d\u540e\u54046\u683c\u7684\u533a\u57df\u5185\u7684\u697c\u76d8.",
        "\u53ef\u4ee5\u4efb\u610f\u6311\u9009\u5c06\u8981\u6295\u63b7\u7684\u6570\u5b57\u3002",
        "\u8ba9\u9644\u8eab\u7684\u795e\u4ed9\u7acb\u5373\u79bb\u5f00\u81ea\u5df1\u3002",
        "\u539f\u5730\u653e\u7f6e\u4e00\u4e2a\u5b9a\u65f6\u70b8\u5f39. \u5f53\u67d0\u4eba\u505c\u7559\u5728\u8fd9\u4e2a\u4f4d\u7f6e\u7684\u65f6\u5019\u5c06\u70b8\u5f39\u80cc\u8d70,\u5728\u8be5\u4eba\u7269\u884c\u8fdb8\u56de\u5408\u540e\u7206\u70b8,\u4f4f\u96623\u56de\u5408.\u53ef\u4ee5\u7528\u9001\u795e\u5361\u5c06\u70b8\u5f39\u5378\u4e0b\u91cd\u65b0\u653e\u7f6e\u5728\u5730\u4e0a."
    };
    /**
     * Each method first compares verifyStamp18 or verifyStamp19 with an entry in GuardTable.stamps
     * and returns at once, with null, 0, false or nothing, when they differ.
     */
    public static int verifyStamp18 = 0xCEB9;
    public static int verifyStamp19 = 26019;
    /**
     * Step of the human card flow: 0 browsing the hand, 1 choosing a player, 2 choosing a board
     * cell, 3 choosing a dice face, 40 showing a message.
     */
    private byte state;
    /**
     * Card picked by chooseNpcCard and played by applyNpcCard, or -1 when none was picked.
     */
    private byte npcCard;
    /**
     * Index, 0 to 2, of the acting player, copied from RichManCanvas.currentPlayer.
     */
    public byte selfIndex;
    public GameMap board;
    public EffectPlayer effectPlayer;
    public Role[] players;
    /**
     * Card id confirmed last in the hand step of handleKey.
     */
    public byte lastKey;
    /**
     * Text being shown; messageLines is its wrapped form and pageIndex is the first of the two
     * lines drawn.
     */
    public String message;
    public String[] messageLines;
    public int pageIndex;
    /**
     * Cell of the acting player; for card 9 the board cursor stays within six cells on either side
     * of it.
     */
    public int targetPos;
    /**
     * Chosen player index in step 1 and in the computer flow, and the dice face index 0 to 5 in
     * step 3.
     */
    public byte targetIndex;
    public byte chosenCard;
    /**
     * Index of the highlighted card within the whole hand, not within the five cards drawn.
     */
    public byte cursor;
    /**
     * First hand slot drawn; paintHand shows at most five slots from here.
     */
    public byte firstVisible;
    /**
     * Current player's cardList: element 0 holds the count and elements 1 to count hold the card
     * ids.
     */
    private static byte[] cardData;

    /**
     * Appends a newline, a fixed label and the price to the card's description; cardId must be 0
     * to 12.
     */
    public static final String describeCard(byte cardId) {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return null;
        }
        String desc = new StringBuffer().append(cardDescriptions[cardId]).append("\n\u4ef7\u683c\uff1a").append(String.valueOf(cardPrices[cardId])).toString();
        return desc;
    }

    /**
     * Returns the price for the card id, widened from short.
     */
    public static final int cardPrice(byte cardId) {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return 0;
        }
        return cardPrices[cardId];
    }

    /**
     * Loads both sheets into static fields, so each new instance reloads them and replaces the
     * images for every instance.
     */
    public NpcCardAction() {
        cardImage = UiDrawer.loadImage("card.png");
        diceImage = UiDrawer.loadImage("dice1.png");
    }

    /**
     * Refreshes the shared references, marks each held card usable or not, then returns the card
     * to play. Card 11 comes first when the player carries the active god; otherwise one usable
     * slot is picked at random. Returns -1 when the hand is empty or no card qualifies.
     */
    public final byte chooseNpcCard() {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return 0;
        }
        // Reset here, so applyNpcCard does nothing when no card is chosen.
        npcCard = -1;
        players = RichManCanvas.players;
        board = RichManCanvas.board;
        effectPlayer = RichManCanvas.effectPlayer;
        selfIndex = RichManCanvas.currentPlayer;
        cardData = players[selfIndex].cardList;
        targetPos = players[selfIndex].cellIndex;
        // Hand size from element 0; hand slot i maps to cardData[i + 1].
        byte cardNumTemp = cardData[0];
        boolean hasGodCard = false;
        if (cardNumTemp > 0) {
            // One flag per hand slot, so a card held twice gets two flags and twice the chance in
            // the random pick.
            boolean[] enableUseCard = new boolean[cardNumTemp];
            int i = 0;
            while (i < cardNumTemp) {
                byte cardID = cardData[i + 1];
                // Cards 6 and 11 have no case, so they stay unusable here; card 11 is handled by
                // the god check further down.
                switch (cardID) {
                    case 0:
                        enableUseCard[i] = true;
                        break;
                    case 1:
                        enableUseCard[i] = true;
                        break;
                    // Usable when any other player owns at least one building, as counted by
                    // board.countBuildings.
                    case 2:
                        int j = 0;
                        while (true) {
                            if (j >= 3) {
                                break;
                            } else if (j != selfIndex && board.countBuildings((byte) j) > 0) {
                                enableUseCard[i] = true;
                                break;
                            } else {
                                j++;
                            }
                        }
                        break;
                    // Usable when any other player has motionType 0, 1 or 2.
                    case 3:
                    case 4:
                    case 5:
                        for (int j2 = 0; j2 < 3; j2++) {
                            Role onePlayer = players[j2];
                            byte motionType = onePlayer.motionType;
                            if (j2 != selfIndex && (motionType == 2 || motionType == 1 || motionType == 0)) {
                                enableUseCard[i] = true;
                            }
                        }
                        break;
                    case 7:
                        enableUseCard[i] = true;
                        break;
                    case 8:
                        int totalCash = 0;
                        byte playNum = 0;
                        for (int j3 = 0; j3 < 3; j3++) {
                            Role player = players[j3];
                            byte motionType = player.motionType;
                            if (motionType == 2 || motionType == 1 || motionType == 0) {
                                totalCash += player.cash;
                                playNum = (byte) (playNum + 1);
                            }
                        }
                        // Enabled when own cash is below the integer mean over players whose
                        // motionType is 0, 1 or 2. For example, 3000, 6000 and 9000 give a mean of
                        // 6000, so a player at 3000 qualifies.
                        if (players[selfIndex].cash < totalCash / playNum) {
                            enableUseCard[i] = true;
                            break;
                        } else {
                            break;
                        }
                    // Besides marking the card usable, this stores the cell found in
                    // GameMap.selectIndex, which applyNpcCard uses as the target. The store
                    // happens even if a different card is chosen later.
                    case 9:
                        int tempPos = board.findPullDownCell(selfIndex);
                        if (tempPos >= 0) {
                            enableUseCard[i] = true;
                            GameMap.selectIndex = tempPos;
                            break;
                        } else {
                            break;
                        }
                    // As a side effect this stores the step count from findStepsToCard in
                    // RichManCanvas.diceResult; applyNpcCard returns 3 for this card and starts no
                    // effect.
                    case 10:
                        Role self = players[selfIndex];
                        byte num = board.findStepsToCard(self.facingRight, self.cellIndex);
                        if (num != 0) {
                            RichManCanvas.diceResult = num;
                            enableUseCard[i] = true;
                            break;
                        } else {
                            break;
                        }
                    // Usable only when GameMap.bombCountdown equals 20, the same condition the
                    // human path checks.
                    case 12:
                        if (GameMap.bombCountdown == 20) {
                            enableUseCard[i] = true;
                            break;
                        } else {
                            break;
                        }
                }
                i++;
            }
            // A player carrying the god (godActive 2 and godRoleId equal to selfIndex) plays card
            // 11 first, taking the first one found in the hand.
            if (GameMap.godActive == 2 && GameMap.godRoleId == selfIndex) {
                int i2 = 0;
                while (true) {
                    if (i2 >= cardNumTemp) {
                        break;
                    }
                    byte cardIdTemp = cardData[i2 + 1];
                    if (cardIdTemp == 11) {
                        npcCard = cardIdTemp;
                        hasGodCard = true;
                        break;
                    } else {
                        i2++;
                    }
                }
            }
            if (!hasGodCard) {
                // Counts the usable slots so one can be picked by its rank among them.
                byte useCardNumTemp = 0;
                for (int i3 = 0; i3 < cardNumTemp; i3++) {
                    System.out.println(new StringBuffer().append("enableUseCard[").append(i3).append("]=").append(enableUseCard[i3]).toString());
                    if (enableUseCard[i3]) {
                        useCardNumTemp = (byte) (useCardNumTemp + 1);
                    }
                }
                if (useCardNumTemp > 0) {
                    // Walks the slots, counting only usable ones, and takes the slot whose rank
                    // equals cardPos. For example, flags {true, false, true, true} with cardPos 1
                    // pass slot 0, skip slot 1 and pick slot 2.
                    byte cardPos = (byte) UiDrawer.randomInt(useCardNumTemp);
                    byte tempNum = 0;
                    int i4 = 0;
                    while (true) {
                        if (i4 >= cardNumTemp) {
                            break;
                        } else if (enableUseCard[i4]) {
                            if (tempNum == cardPos) {
                                npcCard = cardData[i4 + 1];
                                break;
                            } else {
                                tempNum = (byte) (tempNum + 1);
                            }
                        }
                        i4++;
                    }
                }
            }
        }
        // Returns -1 when nothing was chosen.
        return npcCard;
    }

    /**
     * Starts the effect for npcCard and returns 2 when an effect started, 3 for card 10 (which
     * starts none), 4 when card 7 targets the user, and 0 for -1, 6 or any other id.
     * GameMap.centerId is set to the cell the effect concerns: the target's cell for player cards
     * and GameMap.selectIndex for cards 2 and 9.
     */
    public final byte applyNpcCard() {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return 0;
        }
        int resultFlag = 0;
        switch (npcCard) {
            case 0:
                GameMap.centerId = players[targetIndex].cellIndex;
                effectPlayer.startEffect((byte) 0, selfIndex, targetIndex);
                resultFlag = 2;
                break;
            case 1:
                GameMap.centerId = players[targetIndex].cellIndex;
                effectPlayer.startEffect((byte) 1, selfIndex, targetIndex);
                resultFlag = 2;
                break;
            case 2:
                GameMap.centerId = GameMap.selectIndex;
                effectPlayer.startEffect((byte) 2, selfIndex, (byte) GameMap.selectIndex);
                resultFlag = 2;
                break;
            case 3:
                GameMap.centerId = players[targetIndex].cellIndex;
                // Card 3 checks the target for card 6 first; if one is consumed, effect 40 plays
                // instead of effect 3.
                if (consumeImmunity(targetIndex)) {
                    effectPlayer.startEffect((byte) 40, selfIndex, targetIndex);
                } else {
                    effectPlayer.startEffect((byte) 3, selfIndex, targetIndex);
                }
                resultFlag = 2;
                break;
            case 4:
                // Card 4 centers on the user's own cell rather than the target's, and passes
                // RichManCanvas.currentPlayer, which chooseNpcCard copied into selfIndex, as the
                // source.
                GameMap.centerId = players[selfIndex].cellIndex;
                effectPlayer.startEffect((byte) 4, RichManCanvas.currentPlayer, targetIndex);
                resultFlag = 2;
                break;
            case 5:
                GameMap.centerId = players[targetIndex].cellIndex;
                effectPlayer.startEffect((byte) 5, selfIndex, targetIndex);
                resultFlag = 2;
                break;
            case 7:
                GameMap.centerId = players[targetIndex].cellIndex;
                effectPlayer.startEffect((byte) 6, selfIndex, targetIndex);
                if (selfIndex == targetIndex) {
                    resultFlag = 4;
                    break;
                }
                resultFlag = 2;
                break;
            case 8:
                // Card 8 has no target, so it passes the user as both source and target.
                effectPlayer.startEffect((byte) 7, selfIndex, selfIndex);
                resultFlag = 2;
                break;
            case 9:
                GameMap.centerId = GameMap.selectIndex;
                effectPlayer.startEffect((byte) 8, selfIndex, (byte) GameMap.selectIndex);
                resultFlag = 2;
                break;
            // No effect starts here; RichManCanvas.diceResult was already set while the card was
            // checked.
            case 10:
                resultFlag = 3;
                break;
            // Cards 11 and 12 pass GameMap.selectIndex as the target but set no centerId.
            case 11:
                effectPlayer.startEffect((byte) 9, selfIndex, (byte) GameMap.selectIndex);
                resultFlag = 2;
                break;
            case 12:
                effectPlayer.startEffect((byte) 10, selfIndex, (byte) GameMap.selectIndex);
                resultFlag = 2;
                break;
            default:
                break;
        }
        return (byte) resultFlag;
    }

    // Uses up the target's immunity card, if it holds one.
    private boolean consumeImmunity(byte p) {
        // Scans slots 1 to count and, on the first card 6, calls consumeCard and returns true, so
        // one immunity card blocks one card 3.
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return false;
        }
        byte[] targetCards = players[p].cardList;
        byte targetCardsNum = targetCards[0];
        for (int i = 1; i <= targetCardsNum; i++) {
            if (targetCards[i] == 6) {
                players[p].consumeCard((byte) 6);
                return true;
            }
        }
        return false;
    }

    /**
     * Chooses the target for a computer's card, builds the announcement from role names, the card
     * name and fixed text, then enters step 40 so paintState shows it. applyNpcCard later reads
     * the targetIndex and GameMap.selectIndex left here. Active players, those with motionType 0,
     * 1 or 2, form the target pool.
     */
    public final void useNpcCard(byte cardId) {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return;
        }
        // One flag per player index, true when motionType is 0, 1 or 2; useCardNumTemp counts the
        // true flags.
        boolean[] enableUseCard = {false, false, false};
        byte useCardNumTemp = 0;
        for (int i = 0; i < 3; i++) {
            Role onePlayer = players[i];
            byte motionType = onePlayer.motionType;
            if (motionType == 2 || motionType == 1 || motionType == 0) {
                enableUseCard[i] = true;
                useCardNumTemp = (byte) (useCardNumTemp + 1);
            }
        }
        message = Role.roleNames[selfIndex];
        Role self = players[selfIndex];
        // headCol is set to 1 here and put back to 0 only when the user targets itself.
        self.headCol = 1;
        // Cards 0 and 1 may land on any active player, the user included. A random rank tempNum is
        // counted down over active players: active flags {true, false, true} with tempNum 1 pass
        // player 0 and pick player 2.
        if (cardId == 0 || cardId == 1) {
            byte tempNum = (byte) UiDrawer.randomInt(useCardNumTemp);
            int i2 = 0;
            while (true) {
                if (i2 >= 3) {
                    break;
                } else if (!enableUseCard[i2]) {
                    i2++;
                } else if (tempNum != 0) {
                    tempNum = (byte) (tempNum - 1);
                    i2++;
                } else {
                    targetIndex = (byte) i2;
                    break;
                }
            }
            if (targetIndex == selfIndex) {
                // The message for targeting oneself uses different fixed text and leaves out a
                // target name.
                String str = new StringBuffer().append(message).append("\u5bf9\u81ea\u5df1\u4f7f\u7528").append(cardNames[cardId]).toString();
                message = str;
                self.headCol = 0;
            } else {
                message = new StringBuffer().append(new StringBuffer().append(message).append("\u5bf9").append(Role.roleNames[targetIndex]).toString()).append("\u4f7f\u7528").append(cardNames[cardId]).toString();
            }
        } else if (cardId == 3 || cardId == 4 || cardId == 5) {
            // Cards 3, 4 and 5 take the user out of the pool before choosing.
            if (enableUseCard[selfIndex]) {
                useCardNumTemp = (byte) (useCardNumTemp - 1);
                enableUseCard[selfIndex] = false;
            }
            // With both opponents active, a roll from randomInt(100) above 80 targets the richer
            // one by cash plus bank; any other roll targets the poorer one.
            if (useCardNumTemp == 2) {
                byte random = (byte) UiDrawer.randomInt(100);
                int p = 0;
                byte richer = 0;
                byte poorer = 0;
                int maxWealth = 0;
                // richer ends as the opponent with the larger cash + bank, and poorer as the
                // other one. For example, with totals 5000 and 8000, richer is the 8000 player.
                while (p < 3) {
                    // Only opponents are compared; the user's own index is skipped.
                    if (p != selfIndex) {
                        Role opponent = players[p];
                        int wealth = opponent.cash + opponent.bank;
                        if (maxWealth == 0) {
                            richer = (byte) p;
                            poorer = (byte) p;
                        }
                        if (wealth < maxWealth) {
                            poorer = (byte) p;
                        } else {
                            richer = (byte) p;
                            maxWealth = wealth;
                        }
                    }
                    p++;
                }
                if (random > 80) {
                    targetIndex = richer;
                } else {
                    targetIndex = poorer;
                }
            } else {
                // With fewer than two opponents active, the first active one is taken; if none is
                // active, targetIndex keeps its earlier value.
                int i3 = 0;
                while (true) {
                    if (i3 >= 3) {
                        break;
                    } else if (enableUseCard[i3]) {
                        targetIndex = (byte) i3;
                        break;
                    } else {
                        i3++;
                    }
                }
            }
            message = new StringBuffer().append(new StringBuffer().append(message).append("\u5bf9").append(Role.roleNames[targetIndex]).toString()).append("\u4f7f\u7528").append(cardNames[cardId]).toString();
        } else if (cardId == 2) {
            // If no opponent has a building found, GameMap.selectIndex keeps its earlier value,
            // and the message names the owner of that cell.
            int mostUses = 0;
            // Over each opponent's most used building, this keeps the one with the most uses.
            // Because the test is >=, a tie goes to the later player.
            for (byte p2 = 0; p2 < 3; p2++) {
                if (p2 != selfIndex) {
                    int tempPos = board.findMostUsedBuilding(p2);
                    if (tempPos != -1) {
                        byte uses = board.getCellUses(tempPos);
                        if (uses >= mostUses) {
                            mostUses = uses;
                            GameMap.selectIndex = tempPos;
                        }
                    }
                }
            }
            // The owner of the chosen cell is named in the message.
            byte cellOwner = board.getCellOwner(GameMap.selectIndex);
            message = new StringBuffer().append(new StringBuffer().append(new StringBuffer().append(message).append("\u4f7f\u7528").append(cardNames[cardId]).toString()).append("\u6467\u6bc1\u4e86").append(Role.roleNames[cellOwner]).toString()).append("\u7684\u5efa\u7b51").toString();
        } else if (cardId == 7) {
            // Card 7 draws from all active players, like cards 0 and 1, so the user can be picked.
            byte pick = (byte) UiDrawer.randomInt(useCardNumTemp);
            int i4 = 0;
            while (true) {
                if (i4 >= 3) {
                    break;
                } else if (!enableUseCard[i4]) {
                    i4++;
                } else if (pick != 0) {
                    pick = (byte) (pick - 1);
                    i4++;
                } else {
                    targetIndex = (byte) i4;
                    break;
                }
            }
            if (targetIndex == selfIndex) {
                self.headCol = 0;
                message = new StringBuffer().append(message).append("\u5bf9\u81ea\u5df1\u4f7f\u7528").append(cardNames[cardId]).toString();
            } else {
                message = new StringBuffer().append(new StringBuffer().append(message).append("\u5bf9").append(Role.roleNames[targetIndex]).toString()).append("\u4f7f\u7528").append(cardNames[cardId]).toString();
            }
        } else if (cardId == 8 || cardId == 9 || cardId == 10 || cardId == 11) {
            // These cards have no chosen target, so the message names only the user and the card.
            message = new StringBuffer().append(message).append("\u4f7f\u7528").append(cardNames[cardId]).toString();
        } else if (cardId == 12) {
            message = new StringBuffer().append(message).append("\u4f7f\u7528").append(cardNames[cardId]).toString();
        }
        // Wraps the message to 140 px in the small font and resets to its first page before
        // entering step 40.
        messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
        pageIndex = 0;
        state = 40;
    }

    /**
     * Draws at most five cards starting from firstVisible, 32 px apart from x = 43. The card under
     * cursor is raised by 7 px.
     */
    public static final void paintHand(Graphics g, int centerY, byte[] cards, int firstVisible, int cursor) {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return;
        }
        // cursor is an absolute hand index, so the highlighted card's name comes from cards[cursor
        // + 1].
        byte selectedCard = cards[cursor + 1];
        UiDrawer.drawPanel(g, centerY + 92);
        UiDrawer.drawDialog(g, centerY - 10, cardNames[selectedCard], 3);
        byte cardsNum = cards[0];
        int x = 43;
        for (int i = firstVisible; i < cardsNum && i < firstVisible + 5; i++) {
            byte cardId = cards[i + 1];
            int y = centerY - 29;
            if (cursor == i) {
                y = centerY - 36;
            }
            // Clipping to one 24 x 36 frame and shifting the strip left by cardId * 24 shows only
            // that card; anchor 20 is TOP | LEFT.
            g.setClip(x, y, 24, 36);
            g.drawImage(cardImage, x - (cardId * 24), y, 20);
            x += 32;
        }
        // Restores the full-screen clip before the arrows are drawn.
        g.setClip(0, 0, RichManCanvas.screenWidth, RichManCanvas.screenHeight);
        // A left arrow shows when cards lie before the window, and a right arrow when more than
        // five cards remain from firstVisible.
        if (firstVisible > 0) {
            UiDrawer.drawArrow(g, 30, centerY - 16, (byte) 0);
        }
        if (firstVisible + 5 < cardsNum) {
            UiDrawer.drawArrow(g, 200, centerY - 16, (byte) 1);
        }
    }

    /**
     * Steps targetIndex down, wrapping from 0 to 2, until it reaches a selectable player, then
     * points GameMap.selectIndex at that player's cell. With selectable {true, false, true} and
     * targetIndex 0, it moves to 2.
     */
    private void previousTarget() {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return;
        }
        targetIndex = (byte) (targetIndex - 1);
        if (targetIndex < 0) {
            targetIndex = 2;
        }
        while (!selectable[targetIndex]) {
            targetIndex = (byte) (targetIndex - 1);
            if (targetIndex < 0) {
                targetIndex = 2;
            }
        }
        GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
    }

    /**
     * The same walk upward, wrapping from 2 to 0. From 0 with {true, false, true}, it skips 1 and
     * stops at 2.
     */
    private void nextTarget() {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return;
        }
        targetIndex = (byte) (targetIndex + 1);
        if (targetIndex >= 3) {
            targetIndex = 0;
        }
        while (!selectable[targetIndex]) {
            targetIndex = (byte) (targetIndex + 1);
            if (targetIndex >= 3) {
                targetIndex = 0;
            }
        }
        GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
    }

    /**
     * Rebuilds selectable for card p. A player counts unless its motionType is 4, 5 or 7, and
     * cards 3 and 8 also drop the user. For example, motionTypes {0, 5, 1} with the user at 0 and
     * p 3 leave only player 2, so the result is true.
     */
    private boolean hasUsableTargets(byte p) {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return false;
        }
        selectable = new boolean[]{false, false, false};
        byte count = 0;
        for (int i = 0; i < 3; i++) {
            byte playerStatus = players[i].motionType;
            if (playerStatus != 5 && playerStatus != 4 && playerStatus != 7) {
                selectable[i] = true;
                count = (byte) (count + 1);
            }
        }
        if ((p == 3 || p == 8) && selectable[selfIndex]) {
            selectable[selfIndex] = false;
            count = (byte) (count - 1);
        }
        if (count == 0) {
            return false;
        }
        return true;
    }

    /**
     * Starts the human hand view: refreshes the shared references, puts the cursor and window on
     * the first card and shows that card's description. It reads cardData[1], so the hand is
     * expected to hold at least one card.
     */
    public final void beginCardSelection() {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return;
        }
        players = RichManCanvas.players;
        board = RichManCanvas.board;
        effectPlayer = RichManCanvas.effectPlayer;
        selfIndex = RichManCanvas.currentPlayer;
        cardData = players[selfIndex].cardList;
        firstVisible = 0;
        cursor = 0;
        state = 0;
        byte cardsNum = cardData[cursor + 1];
        message = cardDescriptions[cardsNum];
        pageIndex = 0;
        messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
    }

    /**
     * Handles RichManCanvas.currentKey for the human card flow. Returns 0 for nothing to do, 1
     * when the hand is closed, 2 when an effect started, 3 when a dice face is confirmed (face
     * index in targetIndex, value targetIndex + 1), and 4 when card 7 is used on the user. Keys -6
     * and -5 confirm, -7 backs out, -2 and -1 page the message, and -3 and -4 move within the
     * current step.
     */
    public final byte handleKey() {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return 0;
        }
        int keyState = RichManCanvas.currentKey;
        int useCardFlag = 0;
        // Card id under the cursor, which decides what every step does.
        byte cardsNum = cardData[cursor + 1];
        if (keyState == -6 || keyState == -5) {
            // In the hand step, confirming a card either opens a target step, plays the card at
            // once, or shows a reason in step 40.
            if (state == 0) {
                switch (cardsNum) {
                    case 0:
                        // nextTarget starts from the current targetIndex, so the first player
                        // offered is the next selectable one after it.
                        if (hasUsableTargets(cardsNum)) {
                            state = 1;
                            nextTarget();
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    case 1:
                        if (hasUsableTargets(cardsNum)) {
                            nextTarget();
                            state = 1;
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    case 2:
                        // Card 2 needs GameMap.buildingCount above 0.
                        if (GameMap.buildingCount > 0) {
                            state = 2;
                            targetIndex = 0;
                            // The cursor starts on a building, as the computer's card 2 does.
                            board.moveSelectNextTo(-1, -1);
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u53ef\u6467\u6bc1\u7684\u5efa\u7b51";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    case 3:
                        if (hasUsableTargets(cardsNum)) {
                            state = 1;
                            nextTarget();
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u9677\u5bb3\u7684\u89d2\u8272";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    case 4:
                        if (hasUsableTargets(cardsNum)) {
                            state = 1;
                            nextTarget();
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    case 5:
                        if (hasUsableTargets(cardsNum)) {
                            state = 1;
                            nextTarget();
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    // Card 6 is never played from the hand; it is used up only through
                    // consumeImmunity when card 3 hits its holder.
                    case 6:
                        state = 40;
                        message = "\u514d\u7f6a\u5361\u65e0\u6cd5\u4f7f\u7528";
                        pageIndex = 0;
                        messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                        break;
                    case 7:
                        if (hasUsableTargets(cardsNum)) {
                            state = 1;
                            nextTarget();
                            GameMap.selectIndex = RichManCanvas.players[targetIndex].cellIndex;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    // Card 8 plays at once on the user, but only when hasUsableTargets finds a
                    // player other than the user.
                    case 8:
                        if (hasUsableTargets(cardsNum)) {
                            effectPlayer.startEffect((byte) 7, selfIndex, selfIndex);
                            useCardFlag = 2;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u4f7f\u7528\u7684\u5bf9\u8c61";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    // Card 9 needs a cell from findPullDownCell; the cursor starts on that cell
                    // and later moves only within six cells of targetPos.
                    case 9:
                        targetPos = players[selfIndex].cellIndex;
                        int tempPos = board.findPullDownCell(selfIndex);
                        if (tempPos >= 0) {
                            state = 2;
                            targetPos = players[selfIndex].cellIndex;
                            GameMap.selectIndex = tempPos;
                            break;
                        } else {
                            state = 40;
                            message = "\u6ca1\u6709\u53ef\u64cd\u4f5c\u7684\u5efa\u7b51";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        }
                    // Card 10 opens the dice step on face index 1.
                    case 10:
                        state = 3;
                        targetIndex = 1;
                        break;
                    // Card 11 works only while the user carries the god, that is, godActive is 2
                    // and godRoleId equals selfIndex.
                    case 11:
                        byte tempState = GameMap.godActive;
                        byte godRole = GameMap.godRoleId;
                        if (godRole != selfIndex || tempState != 2) {
                            state = 40;
                            message = "还没有神仙附体，就别送拉！";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        } else {
                            effectPlayer.startEffect((byte) 9, selfIndex, selfIndex);
                            useCardFlag = 2;
                            break;
                        }
                    // Card 12 works only when bombCountdown is 20, as in chooseNpcCard.
                    case 12:
                        byte tempNum = GameMap.bombCountdown;
                        if (tempNum != 20) {
                            state = 40;
                            message = "搞那么多炸弹，你要炸谁啊！";
                            pageIndex = 0;
                            messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                            break;
                        } else {
                            effectPlayer.startEffect((byte) 10, selfIndex, selfIndex);
                            useCardFlag = 2;
                            break;
                        }
                }
                lastKey = cardsNum;
            } else if (state == 2) {
                // Confirming a cell starts effect 2 for card 2 or effect 8 for card 9 on
                // GameMap.selectIndex.
                if (cardsNum == 2) {
                    GameMap.centerId = GameMap.selectIndex;
                    effectPlayer.startEffect((byte) 2, selfIndex, (byte) GameMap.selectIndex);
                    useCardFlag = 2;
                } else if (cardsNum == 9) {
                    GameMap.centerId = GameMap.selectIndex;
                    effectPlayer.startEffect((byte) 8, selfIndex, (byte) GameMap.selectIndex);
                    useCardFlag = 2;
                }
            } else if (state == 3) {
                // The chosen face stays in targetIndex for the caller.
                useCardFlag = 3;
            } else if (state == 1) {
                // Confirming a player uses the same card-to-effect mapping as applyNpcCard,
                // including the card 6 check for card 3.
                if (cardsNum == 0) {
                    GameMap.centerId = players[targetIndex].cellIndex;
                    effectPlayer.startEffect((byte) 0, selfIndex, targetIndex);
                    useCardFlag = 2;
                } else if (cardsNum == 4) {
                    GameMap.centerId = players[selfIndex].cellIndex;
                    effectPlayer.startEffect((byte) 4, RichManCanvas.currentPlayer, targetIndex);
                    useCardFlag = 2;
                } else if (cardsNum == 1) {
                    GameMap.centerId = players[targetIndex].cellIndex;
                    effectPlayer.startEffect((byte) 1, selfIndex, targetIndex);
                    useCardFlag = 2;
                } else if (cardsNum == 3) {
                    GameMap.centerId = players[targetIndex].cellIndex;
                    if (consumeImmunity(targetIndex)) {
                        effectPlayer.startEffect((byte) 40, selfIndex, targetIndex);
                    } else {
                        effectPlayer.startEffect((byte) 3, selfIndex, targetIndex);
                    }
                    useCardFlag = 2;
                } else if (cardsNum == 5) {
                    GameMap.centerId = players[targetIndex].cellIndex;
                    effectPlayer.startEffect((byte) 5, selfIndex, targetIndex);
                    useCardFlag = 2;
                } else if (cardsNum == 7) {
                    GameMap.centerId = players[targetIndex].cellIndex;
                    effectPlayer.startEffect((byte) 6, selfIndex, targetIndex);
                    useCardFlag = selfIndex == targetIndex ? 4 : 2;
                }
            } else if (state == 40) {
                // Confirming a message returns to the hand.
                state = 0;
                useCardFlag = 0;
            }
        } else if (keyState == -7) {
            // Backing out of the hand returns 1 and resets the cursor; from any other step it
            // returns to the hand and clears targetIndex.
            if (state == 0) {
                useCardFlag = 1;
                cursor = 0;
            } else {
                state = 0;
                targetIndex = 0;
            }
        } else if (keyState == -2) {
            // Pages forward, capped so the last page still shows two lines. With three lines the
            // last pageIndex is 1; with one line the cap of -1 is raised to 0.
            if (messageLines != null) {
                pageIndex++;
                if (pageIndex > messageLines.length - 2) {
                    pageIndex = (byte) (messageLines.length - 2);
                }
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
        } else if (keyState == -1) {
            if (messageLines != null) {
                pageIndex--;
                if (pageIndex < 0) {
                    pageIndex = 0;
                }
            }
        } else if (keyState == -3) {
            // Moves left: the hand cursor, the previous selectable player, the previous cell, or
            // the previous dice face, wrapping from 0 to 5.
            switch (state) {
                case 0:
                    // The window scrolls back only while the cursor sits third in it, which keeps
                    // the cursor in the middle. For example, firstVisible 3 and cursor 5 become 2
                    // and 4.
                    if (cursor - firstVisible == 2) {
                        firstVisible = (byte) (firstVisible - 1);
                        if (firstVisible < 0) {
                            firstVisible = 0;
                        }
                    }
                    if (cursor > 0) {
                        cursor = (byte) (cursor - 1);
                    }
                    byte selectedCard = cardData[cursor + 1];
                    message = cardDescriptions[selectedCard];
                    pageIndex = 0;
                    messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                    break;
                case 1:
                    previousTarget();
                    break;
                case 2:
                    if (cardsNum == 9) {
                        // Card 9 keeps the cell cursor within targetPos - 6 to targetPos + 6;
                        // other cards pass -1, -1 instead.
                        board.moveSelectPrevTo(targetPos - 6, targetPos + 6);
                        break;
                    } else {
                        board.moveSelectPrevTo(-1, -1);
                        break;
                    }
                // Dice faces are indices 0 to 5 and wrap around.
                case 3:
                    targetIndex = (byte) (targetIndex - 1);
                    if (targetIndex < 0) {
                        targetIndex = 5;
                        break;
                    } else {
                        break;
                    }
            }
        } else if (keyState == -4) {
            switch (state) {
                case 0:
                    byte size = cardData[0];
                    // Moves right only while cards remain after the cursor. When the cursor sits
                    // third in the window, the window slides too, but never past size - 5: with 7
                    // cards, cursor 4 and firstVisible 2, the next move leaves firstVisible at 2
                    // and sets cursor to 5.
                    if (cursor < size - 1) {
                        if (cursor - firstVisible == 2) {
                            firstVisible = (byte) (firstVisible + 1);
                            if (firstVisible + 5 > size) {
                                firstVisible = (byte) (size - 5);
                            }
                            if (firstVisible < 0) {
                                firstVisible = 0;
                            }
                        }
                        cursor = (byte) (cursor + 1);
                        if (cursor >= size) {
                            cursor = (byte) (size - 1);
                        }
                        byte selectedCard = cardData[cursor + 1];
                        message = cardDescriptions[selectedCard];
                        pageIndex = 0;
                        messageLines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
                        break;
                    }
                    break;
                case 1:
                    nextTarget();
                    break;
                case 2:
                    if (cardsNum == 9) {
                        board.moveSelectNextTo(targetPos - 6, targetPos + 6);
                        break;
                    } else {
                        board.moveSelectNextTo(-1, -1);
                        break;
                    }
                case 3:
                    targetIndex = (byte) (targetIndex + 1);
                    if (targetIndex > 5) {
                        targetIndex = 0;
                        break;
                    } else {
                        break;
                    }
            }
        }
        return (byte) useCardFlag;
    }

    /**
     * Draws the current step. Step 0 draws the hand at centerY 65 and two description lines from
     * pageIndex near y 158, with arrows when earlier or later lines exist. Step 1 shows the board
     * with the target's name and marks, step 2 the board with the user's marks, step 3 the dice
     * picker, and step 40 the message dialog.
     */
    public final void paintState(Graphics g) {
        if (verifyStamp18 != GuardTable.stamps[18]) {
            return;
        }
        switch (state) {
            case 0:
                paintHand(g, 65, cardData, firstVisible, cursor);
                g.setFont(RichManCanvas.smallFont);
                String tempStr = messageLines[pageIndex];
                int strHeight = RichManCanvas.smallFont.getHeight();
                g.setColor(0);
                if (messageLines.length == 1) {
                    // Anchor 33 is HCENTER | BOTTOM and 17 is HCENTER | TOP, so a single line sits
                    // half a line lower, and of two lines the first ends at y 158 and the second
                    // begins half a line below it.
                    g.drawString(tempStr, RichManCanvas.screenWidth >> 1, 158 + (strHeight >> 1), 33);
                    return;
                }
                g.drawString(tempStr, RichManCanvas.screenWidth >> 1, 158, 33);
                g.drawString(messageLines[pageIndex + 1], RichManCanvas.screenWidth >> 1, 158 + (strHeight >> 1), 17);
                if (pageIndex > 0) {
                    UiDrawer.drawArrow(g, 210, 150, (byte) 2);
                }
                if (pageIndex < messageLines.length - 2) {
                    UiDrawer.drawArrow(g, 210, 164, (byte) 3);
                    return;
                }
                return;
            case 1:
                RichManCanvas.drawBoardBackground(g);
                board.paintInfo(g, Role.roleNames[targetIndex], 3);
                Role.paintRoleMarks(g, 7, targetIndex);
                return;
            case 2:
                RichManCanvas.drawBoardBackground(g);
                board.paintInfo(g, null, -7);
                Role.paintRoleMarks(g, 7, selfIndex);
                return;
            case 3:
                // Shows the face value targetIndex + 1, so indices 0 to 5 read as 1 to 6.
                UiDrawer.drawDialog(g, 58, new StringBuffer().append(String.valueOf(targetIndex + 1)).append("\u70b9").toString(), 3);
                int diceX = RichManCanvas.screenWidth >> 1;
                UiDrawer.drawArrow(g, diceX - 55, 43, (byte) 0);
                UiDrawer.drawArrow(g, diceX + 45, 43, (byte) 1);
                int diceLeft = diceX - 22;
                g.setClip(diceLeft, 33, 44, 46);
                // Picks column targetIndex % 3 and row targetIndex / 3 of the dice sheet; index 4
                // shifts the sheet left by 44 and up by 46 to show column 1, row 1. In MIDP,
                // anchor 0 counts as TOP | LEFT.
                g.drawImage(diceImage, diceLeft - ((targetIndex % 3) * 44), 33 - ((targetIndex / 3) * 46), 0);
                g.setClip(0, 0, RichManCanvas.screenWidth, RichManCanvas.screenHeight);
                return;
            case 40:
                UiDrawer.drawDialog(g, 60, null, 1);
                paintMessage(g, 60);
                return;
            default:
                return;
        }
    }

    /**
     * Draws the message with the same layout as the step 0 text, but one line height above y.
     * messageLines must be non-null with at least one line; when it has two or more, the key
     * handling keeps pageIndex + 1 a valid index.
     */
    public final void paintMessage(Graphics g, int y) {
        if (verifyStamp19 != GuardTable.stamps[19]) {
            return;
        }
        g.setFont(RichManCanvas.smallFont);
        String tempStr = messageLines[pageIndex];
        int lineHeight = RichManCanvas.smallFont.getHeight();
        int y2 = y - lineHeight;
        g.setColor(0);
        if (messageLines.length == 1) {
            g.drawString(tempStr, RichManCanvas.screenWidth >> 1, y2 + (lineHeight >> 1), 33);
            return;
        }
        g.drawString(tempStr, RichManCanvas.screenWidth >> 1, y2, 33);
        g.drawString(messageLines[pageIndex + 1], RichManCanvas.screenWidth >> 1, y2 + (lineHeight >> 1), 17);
        if (pageIndex > 0) {
            UiDrawer.drawArrow(g, 210, y2 - 8, (byte) 2);
        }
        if (pageIndex < messageLines.length - 2) {
            UiDrawer.drawArrow(g, 210, y2 + 6, (byte) 3);
        }
    }
}
