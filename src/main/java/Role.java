/*
 * Holds one board player's animations, card hand, cash and bank, and picks the animation to start
 * or draw from motionType, roleId and facingRight. A move starts with moveToGrid, then stepMotion
 * is called each tick until it returns false; while it runs, the board scrolls half a cell per
 * step and the role stays at screen center, and at the end cellIndex snaps to GameMap.centerId.
 * advanceState counts down waitTicks before moving states 1, 2, 4 and 5 back to walking and
 * restarting the animation. paintRoleMarks reads the shared RichManCanvas.players array to draw
 * map marks for a bitmask of players.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Role {
	public AnimPlayer sleepMotion = null;
	
	public AnimPlayer tortoiseMotion = null;
	
	//角色移动图
	public AnimPlayer roleMotion = null;
	/**
	 * Started with the role id as its sequence number and drawn by paintRoleMarks at the role's
	 * map cell.
	 */
	private AnimPlayer roleMark;
	
	//角色头像
	public static Image roleHead;
	
	public static final String roleNames[] = {
        "\u5b59\u5c0f\u7f8e","\u5fcd\u592a\u90ce","\u6c99\u9686\u5df4\u65af"
    };
	
	public AnimPlayer sleepAnim;
	/**
	 * Element 0 holds the card count and elements 1..count the card ids; it must be assigned
	 * before addCard or consumeCard, which both read element 0.
	 */
	public byte cardList[];
	/**
	 * 角色运动状态
	 */
	public byte motionType;
	/**
	 * 人物运动过程中,运动保持的帧数
	 */
	public byte waitTicks;
	public int cash;
	public int bank;
	//角色id
	public byte roleId;
	/**
	 * Column of the roleHead sheet shown by paintCardHead; advanceState sets it back to 0.
	 */
	public byte headCol;
	/**
	 * Board cell of the role; it indexes GameMap.cellHid and cellVid and sets the drawing offset
	 * in paint.
	 */
	public byte cellIndex;
	
	/**
	 * Recomputed on every paint and paintRoleCenter call.
	 */
	public int drawX;
	
	
	/**
	 * 是否向右,否则向左
	 */
	public boolean facingRight = true;
	/**
	 * Not assigned in this class; paint, paintRoleCenter and paintAt only read it.
	 */
	public int drawY;
	/**
	 * True while stepMotion is advancing a move, so paint pins the role at screen center while the
	 * map scrolls under it.
	 */
	public boolean isEntering;
	
	
	/**
	 * 创建角色，创建不同的角色形象
	 * @param role
	 */
	public Role(byte role) {
		byte anim_id[] = {
            7, 8, 7
        };
		
		if(roleMark == null) {
            roleMark = new AnimPlayer(1, "RoleMark.bin");
        }
		
		// The role id selects which mark sequence this role shows.
		roleMark.start(role, 0);
		roleId = role;
		sleepAnim = new AnimPlayer(1, "sleep.bin");
		sleepAnim.start(1, 0);
		
		// roleHead is static, so the image loads once and every role shares it.
		if(roleHead == null)
			roleHead = UiDrawer.loadImage("RoleHead.png");
		// Must run before any motion method, since those dereference roleMotion, sleepMotion and
		// tortoiseMotion.
		initMotions();
	}
	
	public final void playRoleMotion() {
		// Uses sequences 6 to 11, one pair per role.
		byte roleMotionType = getAttackFrame(roleId, facingRight);
		roleMotion.start(roleMotionType, 1);
	}
	
	/** 
     * 根据角色ID和方向获取动画编号
     * 
     * @param roleId 角色ID（0-2）
     * @param facingRight 是否面向右方
     * @return 动画帧号
     */
    private static byte getAttackFrame(byte roleId, boolean facingRight) {
        // Role id 0..2 maps to a right/left pair; for example role 1 facing left gives 9. Any
        // other id gives 0.
        int frame = 0;
        switch (roleId) {
            case 0:
                frame = facingRight ? 6 : 7;
                break;
            case 1:
                frame = facingRight ? 8 : 9;
                break;
            case 2:
                frame = facingRight ? 10 : 11;
                break;
        }
        return (byte) frame;
    }
	
	public final void moveToGrid(int gridNum, boolean magic) {
    	// With magic set, the step count is replaced by the count the board computes from
    	// cellIndex and direction.
    	if(magic)
    		gridNum = RichManCanvas.board.countGoSteps(gridNum, cellIndex, facingRight);
    	switch(motionType) {
    	case 0:
    		// Walking advances roleMotion one frame, then restarts it with gridNum as the second
    		// start argument.
    		byte roleMotionType = getStandFrame(roleId, facingRight);
			roleMotion.update();
			roleMotion.start(roleMotionType, gridNum);
			break;
    	case 1:
    		int tortoiseMotionType = 0;
			// Tortoise sequences are roleId*2, plus 1 when facing left; for example role 2 facing
			// left gives 5. Motion types other than 0 and 1 start nothing.
			if(roleId == 0)
				tortoiseMotionType = facingRight? 0 : 1;
			else if(roleId == 1)
				tortoiseMotionType = facingRight? 2 : 3;
			else
				tortoiseMotionType = facingRight ? 4 : 5;
    		tortoiseMotion.start(tortoiseMotionType, gridNum);
    	}
    }
    
    /**
     * 根据角色ID和方向获取动画编号
     * 
     * @param roleId 角色ID（0-2）
     * @param facingRight 是否面向右方
     * @return 动画帧号
     */
    private static byte getStandFrame(byte roleId, boolean facingRight) {
        // Same pattern as the tortoise sequences: role 0 facing right gives 0, role 2 facing left
        // gives 5; unknown ids give 0.
        int frame = 0;
        switch (roleId) {
            case 0:
                frame = facingRight ? 0 : 1;
                break;
            case 1:
                frame = facingRight ? 2 : 3;
                break;
            case 2:
                frame = facingRight ? 4 : 5;
                break;
        }
        return (byte) frame;
    }
	
	public final void consumeCard(byte cardID) {
		System.out.println((new StringBuffer()).append("in the consumACard byte CardID =").append(cardID).toString());
		byte cardRecord[] = cardList;
		byte nums = cardRecord[0];
		System.out.println((new StringBuffer()).append("nums =").append(nums).toString());
		if(nums == 0) {
			// An empty hand has no card to lose.
			return;
		}
		// The new array is one element shorter. For example {3,5,7,9} consuming 7: nums is 3, the
		// search finds index 2, card 5 is copied before it and card 9 after it, giving {2,5,9}.
		cardList = new byte[nums];
		cardList[0] = (byte)(nums - 1);
		int index = 1;
		byte cardNum = 1;
		do {
			if(cardNum > nums) {
				break;
			}
			if(cardRecord[cardNum] == cardID) {
				index = cardNum;
				break;
			}
			cardNum++;
		} while(true);
		// Copies the cards in front of the removed slot.
		if(index > 1) {
			System.arraycopy(cardRecord, 1, cardList, 1, index - 1);
		}
		// Shifts the cards behind the removed slot down by one.
		if(index < nums) {
			System.arraycopy(cardRecord, index + 1, cardList, index, nums - index);
		}
		// Prints the new hand and then the old one.
		System.out.println("");
		int i = 0;
		
		do {
			if(i >= cardList.length) {
				break;
			}
			System.out.print((new StringBuffer()).append(",").append(cardList[i]).toString());
			i++;
		} while(true);
		System.out.println("");
		i = 0;
		do {
			if(i >= cardRecord.length) {
				break;
			}
			System.out.print((new StringBuffer()).append(",").append(cardRecord[i]).toString());
			i++;
		} while(true);
		System.out.println("after consum a card");
	}
	
	public final void addCard(byte cardID) {
		byte cardRecord[] = cardList;
		// Appends at the end: {2,5,9} plus 7 becomes {3,5,9,7}.
		int nums = cardRecord[0] + 1;
		cardList = new byte[nums + 1];
		cardList[0] = (byte)nums;
		cardList[nums] = cardID;
		System.arraycopy(cardRecord, 1, cardList, 1, nums - 1);
		int i = 0;
		do {
			if(i >= cardList.length) {
				break;
			}
			System.out.print((new StringBuffer()).append(",").append(cardList[i]).toString());
			i++;
		} while(true);
		for(i = 0; i < cardRecord.length; i++) {
			System.out.print((new StringBuffer()).append(",").append(cardRecord[i]).toString());
		}
	}
	
	/**
	 * 处理角色的状态
	 */
	public final void advanceState() {
		// Each call while waitTicks is positive only counts down; with waitTicks 3 the fourth call
		// does the work.
		if(waitTicks > 0) {
			waitTicks--;
			return;
		}
        // States 4 and 5 move the role to the hospital or prison cell before it returns to
        // walking.
        if(motionType == 4) {
            cellIndex = (byte)GameMap.hospitalIndex;
        } else if(motionType == 5) {
            cellIndex = (byte)GameMap.prisonIndex;
        }
        // States 3 and -1 are kept; the others fall back to walking with head column 0, and
        // selectMotion restarts the matching animation.
        if(motionType == 1 || motionType == 4 || motionType == 5 || motionType == 2) {
            motionType = 0;
            headCol = 0;
        }
        selectMotion();
    }
	
	private void initMotions() {
		roleMotion = new AnimPlayer(1, "RoleMotion.bin");
		// A separate sleep.bin player from sleepAnim, used by selectMotion and paint.
		sleepMotion = new AnimPlayer(1, "sleep.bin");
		tortoiseMotion = new AnimPlayer(1, "tortoise.bin");
	}
	
	public final void stopRoleMotion() {
		roleMotion.resetFrame();
	}
	
	public final void clearRoleMotion() {
		roleMotion.update();
	}
	
	/**
	 * 步进动画
	 */
	public final boolean stepMotion() {
		// Set on every call and cleared only when the active animation completes, which also
		// resets that animation and returns false.
		isEntering = true;
		switch (motionType) {
		case 0:
			if (roleMotion.isComplete()) {
				isEntering = false;
				cellIndex = (byte) GameMap.centerId;
				roleMotion.resetFrame();
				return false;
			}
			// On the last frame update runs twice in this step.
			if(roleMotion.isLastFrame())
				roleMotion.update();
			roleMotion.update();
			break;
		case 1:
			if(tortoiseMotion.isComplete()) {
				isEntering = false;
				cellIndex = (byte)GameMap.centerId;
				tortoiseMotion.resetFrame();
				return false;
			}
			if(tortoiseMotion.isLastFrame())
				tortoiseMotion.update();
			tortoiseMotion.update();
            break;
		}
		
		// Scrolls half a cell per step, against the facing direction; with cellStep 32 that is 16
		// pixels. Motion types other than 0 and 1 still scroll and return true.
		if (facingRight) 
			RichManCanvas.board.scrollMap(-(GameMap.cellStep >> 1));
		else
			RichManCanvas.board.scrollMap(GameMap.cellStep >> 1);
		return true;
	}
	
	public final boolean tryFinishMotion() {
		// Returns true while it advances roleMotion one frame, false once it is complete.
		if(roleMotion.isComplete())
			return false;
		roleMotion.update();
		return true;
	}
	
	public final void selectMotion() {
		// i stays 0, so every sequence starts with 0 as its second argument.
		int i = 0;
		
		// In each role block, walking, tortoise and sleep use roleId*2 plus 1 when facing left,
		// and state 3 uses 12 plus that; role ids outside 0..2 start nothing.
		if (roleId == 0) { // 孙小美
			switch (motionType) {
			case -1:
				 break;
			case 0:
				if (facingRight)
					roleMotion.start(0, i);
			    else
			    	roleMotion.start(1, i);
				break;
			case 1:
				if (facingRight) 
					tortoiseMotion.start(0, i);
				else
					tortoiseMotion.start(1, i);
				break;
			case 2:
				if (facingRight) 
                    sleepMotion.start(0, 0);
                else 
                	sleepMotion.start(1, 0);
				break;
			case 3:
				if (facingRight)
					roleMotion.start(12, i);
				else
					roleMotion.start(13, i);
			}
		}
		if (roleId == 1) { // 忍太郎
			switch (motionType) {
			case -1:
				 break;
			case 0:
				if (facingRight)
					roleMotion.start(2, i);
			    else
			    	roleMotion.start(3, i);
				break;
			case 1:
				if (facingRight) 
					tortoiseMotion.start(2, i);
				else
					tortoiseMotion.start(3, i);
				break;
			case 2:
				if (facingRight) 
                    sleepMotion.start(2, 0);
                else 
                	sleepMotion.start(3, 0);
				break;
			case 3:
				if (facingRight)
					roleMotion.start(14, i);
				else
					roleMotion.start(15, i);
			}
		}
		if (roleId == 2) { // 沙隆巴斯
			switch (motionType) {
			case -1:
				 break;
			case 0:
				if (facingRight)
					roleMotion.start(4, i);
			    else
			    	roleMotion.start(5, i);
				break;
			case 1:
				if (facingRight) 
					tortoiseMotion.start(4, i);
				else
					tortoiseMotion.start(5, i);
				break;
			case 2:
				if (facingRight) 
                    sleepMotion.start(4, 0);
                else 
                	sleepMotion.start(5, 0);
				break;
			case 3:
				if (facingRight)
					roleMotion.start(16, i);
				else
					roleMotion.start(17, i);
			}
		}
    }
	
	
	public final void paint(Graphics g) {
		// Off-center example: screenWidth 240, centerId 10, cellIndex 8, cellStep 32, offsetX 5
		// gives 120 - 64 + 5 = 61.
		if(isEntering) 
			drawX = RichManCanvas.screenWidth >> 1;
		else 
			drawX = (RichManCanvas.screenWidth >> 1) - (GameMap.centerId - cellIndex) * GameMap.cellStep + GameMap.offsetX;
		
		switch (motionType) {
		case 0:
			roleMotion.setPosition(drawX, drawY);
			roleMotion.draw(g);
			break;
		case 1:
			tortoiseMotion.setPosition(drawX, drawY);
			tortoiseMotion.draw(g);
			break;
		case 2:
			sleepMotion.setPosition(drawX, drawY);
			sleepMotion.draw(g);
			// Sleep is the only state whose frame advances from paint.
			sleepMotion.update();
			break;		
		default:
			break;
		}
	}
	
	public final void paintRoleCenter(Graphics g) {
		// Ignores isEntering and motionType and always draws roleMotion.
		drawX = (RichManCanvas.screenWidth >> 1) - (GameMap.centerId - cellIndex) * GameMap.cellStep + GameMap.offsetX;
		roleMotion.setPosition(drawX, drawY);
		roleMotion.draw(g);
	}
	
	public final void paintAt(Graphics g, int x, int y) {
		// Only walking and tortoise states are drawn; others draw nothing.
		switch (motionType) {
		case 0:
			roleMotion.setPosition(x, y);
			roleMotion.draw(g);
			break;
		case 1:
			tortoiseMotion.setPosition(x, y);
			tortoiseMotion.draw(g);
			break;			
		}
	}
	
	public final void paintCardHead(Graphics g) {
    	System.out.println((new StringBuffer()).append("roleID =").append(roleId).toString());
    	int x = 0;
    	int y = RichManCanvas.screenHeight - 67;
    	int cardHeadWidth = 48;
    	int cardHeadHeight = 44;
    	// Clips a 48x44 window at x 181, 67 pixels above the screen bottom.
    	g.setClip(x + 181, y, cardHeadWidth, cardHeadHeight);
    	
         
        // Shifts the sheet so column headCol and row roleId fall in the window; headCol 1 and
        // roleId 2 place it at x 133, y minus 88. Anchor 20 is TOP|LEFT.
        g.drawImage(roleHead, x + 181 - headCol * cardHeadWidth, y - roleId * cardHeadHeight, 20);
        
        // Restores a full-screen clip for later drawing.
        g.setClip(0, 0, RichManCanvas.screenWidth, RichManCanvas.screenHeight);
    }
	
	// Paints the role marks on the map; the acting role's mark is drawn last and animated
	public static final void paintRoleMarks(Graphics g, int roleMask,
			byte roleID) 
	{
		Role players[] = RichManCanvas.players;
		boolean showActor = false;
		for(int i = 0; i < 3; i++){			
			// Bit i of roleMask selects player i. For example, 0b101 draws the marks of players
			// 0 and 2.
			if((roleMask & 1 << i) == 0)
				continue;
			Role role = players[i];
			// Only walking, tortoise and sleep states get a mark.
			if(role.motionType != 0 && role.motionType != 1 && role.motionType != 2)
				continue;
			if(roleID != i)
			{
				int cellH = GameMap.cellHid[role.cellIndex];
				int cellV = GameMap.cellVid[role.cellIndex];
				// Isometric placement: with nameX 0, cellH 3 and cellV 1, markX is 22 + 11 = 33
				// and markY is 32 + 24 - 12 = 44.
				int markX = GameMap.nameX + (cellH - cellV) * 11;
				int markY = 32 + (cellH + cellV) * 6;
				markY -= 12;
				markX += 11;
				role.roleMark.setPosition(markX, markY);
				role.roleMark.draw(g);				
			} else {
				showActor = true;
			}
		}

		// The acting role's mark is drawn after the others so it lies on top, and only that mark
		// advances a frame.
		if(showActor) {
			Role player = players[roleID];
			int cellH = GameMap.cellHid[player.cellIndex];
			int cellV = GameMap.cellVid[player.cellIndex];
			int markX = GameMap.nameX + (cellH - cellV) * 11;
			int markY = 32 + (cellH + cellV) * 6;
			markY -= 12;
			markX += 11;
			player.roleMark.update();
			player.roleMark.setPosition(markX, markY);
			player.roleMark.draw(g);
		}
	}
	
}
