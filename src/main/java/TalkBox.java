/*
 * Picks a short speech line for a role and situation and draws it, wrapped, in a dialog box.
 * chooseMessage maps role 0, 1 or 2 to one of three tables, uses a random number to choose among
 * alternatives in some situations, takes fixed text for situations 30 and 41 to 44, and stores the
 * wrapped lines. draw frames the box with the current player's name, and drawText shows up to two
 * lines from lineIndex. lines starts null, so chooseMessage must have returned true before any
 * drawing.
 */
import javax.microedition.lcdui.Graphics;

public final class TalkBox
{
	/**
	 * Each table is picked by roleId 0, 1 or 2 in chooseMessage. A chosen messageIndex must stay
	 * within the length of its table.
	 */
	private static final String[] messagesFirst = new String[]
	{ "好的开始是成功的一半", "又轮到我啦，加油！", "人家不要啦！", "不要欺负人家拉，我哭给你看！", "小意思！", "这点挫折难不倒我的啦！",
			"人家真能干！", "你们都不是对手!", "哈哈～～ 承让了！", "我是不是在做梦呀！", "苦海无边,回头是岸.掉个头!", "没事拆人家房子干吗！",
			"我要回家告诉我妈妈！", "嘻嘻，积少成多！", "好公民要缴税喔！", "吃颗蛋吧！", "人家不是故意的！", "今后只能靠卖艺为生了。" };
	private static final String[] messagesSecond = new String[]
	{ "风水轮流转！", "你们都要小心了！", "别跟铁公鸡要钱！", "难不倒我！", "出来混总是要还的！", "大吉大利！", "好现象！", "万税万税万万税！",
			"要钱要命要老婆？", "我不想成为忍者龟！", "看你干的好事！！", "没见过高科技忍者么？", "背后偷袭是我的专长！", "没钱是万万不能的！",
			"不可能！", "富贵如浮云！" };
	private static final String[] messagesThird = new String[]
	{ "我是石油大王！", "胖子走路比较慢嘛", "人生不如意，十有八九！", "比减肥更让我痛苦！", "我的随从呢？", "我的付出终于得到了回报！",
			"阿拉真主，我赞美你！", "聚沙成塔！", "我可是正当的赚钱哦！！", "我要特别看护！", "送你一个爱的礼物！", "尝尝真主的的愤怒吧！",
			"小心你身后的蛇！", "抓错人了！", "你就不能手下留情吗?", "真舍不得！", "Oh，no！" };
	/**
	 * Wrapped output of chooseMessage. lineIndex marks the first of the at most two lines drawText
	 * shows.
	 */
	public String[] lines;
	private byte lineIndex;

	/**
	 * 选择文本
	 */
	public final boolean chooseMessage(int roleId, int situation)
	{
		// message stays null and messageIndex -1 unless a case matches, and these two decide the
		// false return below.
		String message = null;
		int messageIndex;
		messageIndex = -1;
		// Reduced modulo 2, 3 or 4 only where several lines share one situation. Fixed cases ignore
		// it.
		int num = UiDrawer.randomInt(10);
		boolean hasSpecialText = false;
		switch (roleId)
		{
		case 0:
			switch (situation)
			{
			case 0:
				if ((num %= 2) == 0)
				{
					messageIndex = 0;
				}
				else
				{
					messageIndex = 1;
				}
				break;
			case 1:
				if ((num %= 4) == 0)
				{
					messageIndex = 2;
				}
				else if (num == 1)
				{
					messageIndex = 3;
				}
				else if (num == 2)
				{
					messageIndex = 4;
				}
				else if (num == 3)
				{
					messageIndex = 5;
				}
				break;
			case 2:
				if ((num %= 4) == 0)
				{
					messageIndex = 6;
				}
				else if (num == 1)
				{
					messageIndex = 7;
				}
				else if (num == 2)
				{
					messageIndex = 8;
				}
				else if (num == 3)
				{
					messageIndex = 9;
				}
				break;
			case 3:
				messageIndex = 10;
				break;
			case 4:
				messageIndex = 11;
				break;
			case 5:
				messageIndex = 12;
				break;
			case 6:
				messageIndex = 13;
				break;
			case 7:
				messageIndex = 14;
				break;
			case 8:
				messageIndex = 15;
				break;
			case 10:
				messageIndex = 17;
				break;
			// Fixed text replaces a table entry here, so hasSpecialText marks the case as chosen
			// while messageIndex stays -1.
			case 30:
				hasSpecialText = true;
				message = "天灵灵,地灵灵.";
				break;
			case 41:
				hasSpecialText = true;
				message = "可恶，千万不要炸我啊";
				break;
			case 42:
				hasSpecialText = true;
				message = "财神爷到来拉";
				break;
			case 43:
				hasSpecialText = true;
				message = "该死的穷神！";
				break;
			case 44:
				hasSpecialText = true;
				message = "终于有了福神阿！";
				break;
			default:
				break;
			}
			// Only an index set above leads to a table lookup, and special text is left as it is.
			if (messageIndex != -1)
			{
				message = messagesFirst[messageIndex];
			}
			break;
		case 1:
			switch (situation)
			{
			case 0:
				if ((num %= 2) == 0)
				{
					messageIndex = 0;
				}
				else
				{
					messageIndex = 1;
				}
				break;
			case 1:
				if ((num %= 3) == 0)
				{
					messageIndex = 2;
				}
				else if (num == 1)
				{
					messageIndex = 3;
				}
				else if (num == 2)
				{
					messageIndex = 4;
				}
				break;
			case 2:
				if ((num %= 2) == 0)
				{
					messageIndex = 5;
				}
				else if (num == 1)
				{
					messageIndex = 6;
				}
				break;
			case 5:
				// Role 1's fixed cases map to entries out of order, so the index, not the
				// situation number, decides the line.
				messageIndex = 14;
				break;
			case 6:
				messageIndex = 8;
				break;
			case 7:
				messageIndex = 7;
				break;
			case 8:
				messageIndex = 11;
				break;
			case 10:
				messageIndex = 15;
				break;
			case 11:
				messageIndex = 9;
				break;
			case 12:
				messageIndex = 10;
				break;
			case 18:
				messageIndex = 13;
				break;
			case 21:
				messageIndex = 12;
				break;
			case 30:
				hasSpecialText = true;
				message = "别想偷袭我!";
				break;
			case 41:
				hasSpecialText = true;
				message = "谁安的炸弹，想炸我吗？";
				break;
			case 42:
				hasSpecialText = true;
				message = "财神爷到来拉";
				break;
			case 43:
				hasSpecialText = true;
				message = "该死的穷神！";
				break;
			case 44:
				hasSpecialText = true;
				message = "终于有了福神阿！";
				break;
			default:
				break;
			}
			if (messageIndex != -1)
			{
				message = messagesSecond[messageIndex];
			}
			break;
		case 2:
			switch (situation)
			{
			case 0:
				if ((num %= 2) == 0)
				{
					messageIndex = 0;
				}
				else
				{
					messageIndex = 1;
				}
				break;
			case 1:
				if ((num %= 3) == 0)
				{
					messageIndex = 2;
				}
				else if (num == 1)
				{
					messageIndex = 3;
				}
				else if (num == 2)
				{
					messageIndex = 4;
				}
				break;
			case 2:
				if ((num %= 4) == 0)
				{
					messageIndex = 5;
				}
				else if (num == 1)
				{
					messageIndex = 6;
				}
				else if (num == 2)
				{
					messageIndex = 7;
				}
				else if (num == 3)
				{
					messageIndex = 8;
				}
				break;
			case 3:
				messageIndex = 12;
				break;
			case 4:
				messageIndex = 14;
				break;
			case 5:
				messageIndex = 9;
				break;
			case 8:
				messageIndex = 11;
				break;
			case 10:
				messageIndex = 16;
				break;
			case 13:
				messageIndex = 13;
				break;
			case 18:
				messageIndex = 15;
				break;
			case 30:
				hasSpecialText = true;
				message = "我是受阿拉真主庇佑的!";
				break;
			case 41:
				hasSpecialText = true;
				message = "小心，不要爆炸阿！";
				break;
			case 42:
				hasSpecialText = true;
				message = "财神爷到来拉";
				break;
			case 43:
				hasSpecialText = true;
				message = "该死的穷神！";
				break;
			case 44:
				hasSpecialText = true;
				message = "终于有了福神阿！";
				break;
			default:
				break;
			}
			if (messageIndex != -1)
			{
				message = messagesThird[messageIndex];
			}
			break;
		default:
			break;
		}
		// An unknown role or situation returns false and keeps the lines and lineIndex of the
		// previous call.
		if (messageIndex == -1 && hasSpecialText == false)
		{
			return false;
		}
		// Wraps to 140 pixels in the small font that drawText also uses, and starts the display at
		// the first line.
		this.lines = UiDrawer.wrapText(message, 140, RichManCanvas.smallFont);
		this.lineIndex = 0;
		return true;
	}

	public final void draw(Graphics g)
	{
		int nameYLocation = 0;
		UiDrawer.drawDialog(g, 92, Role.roleNames[RichManCanvas.currentPlayer], 1);
		g.drawImage(RichManCanvas.dialogPoint, 90, 138, 0);
		// nameYLocation is 0, so text is laid out around y 92, the value also passed to
		// drawDialog.
		drawText(g, nameYLocation + 92);
	}

	public final void drawText(Graphics g, int y)
	{
		g.setFont(RichManCanvas.smallFont);
		g.setColor(0);
		String line = this.lines[this.lineIndex];
		int fontHeight = RichManCanvas.smallFont.getHeight();
		// A single line is bottom-anchored half a font height below the shifted y, so it is
		// centred on it. With a 12-pixel font and y 92, y becomes 80 and the line spans 74 to 86.
		y -= fontHeight;
		if (this.lines.length == 1)
		{
			g.drawString(line, RichManCanvas.screenWidth >> 1, y + (fontHeight >> 1),
					Graphics.HCENTER | Graphics.BOTTOM);
		}
		else
		{
			// Two lines straddle the shifted y: with y 80 and height 12 they span 68 to 80 and 86
			// to 98. lines must hold an entry at lineIndex + 1.
			g.drawString(line, RichManCanvas.screenWidth >> 1, y, Graphics.HCENTER
					| Graphics.BOTTOM);
			g.drawString(this.lines[this.lineIndex + 1], RichManCanvas.screenWidth >> 1, y
					+ (fontHeight >> 1), Graphics.HCENTER | Graphics.TOP);
			// Style 2 shows when earlier lines exist, and style 3 when lines remain after the
			// pair. With 4 lines at lineIndex 1, both show.
			if (this.lineIndex > 0)
			{
				UiDrawer.drawArrow(g, 210, y - 8, (byte) 2);
			}
			if (this.lineIndex < this.lines.length - 2)
			{
				UiDrawer.drawArrow(g, 210, y + 6, (byte) 3);
			}
		}
	}
}
