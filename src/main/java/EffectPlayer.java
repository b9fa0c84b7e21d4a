/*
 * Plays one board-game effect at a time. startEffect stores the effect id, the acting slot and the
 * target index, picks one of the shared AnimPlayer clips into the static current field and places
 * it near the screen centre above GameMap.rowY. update returns true when the effect is done, and
 * render draws it while it runs. update runs a small state machine for each effect, keyed on step,
 * and at a chosen frame or at the last frame it applies the game change through
 * handleEffectResult, which edits Role fields and GameMap statics.
 */
import javax.microedition.lcdui.Graphics;

public final class EffectPlayer {
	
	private boolean active;
	
	/**
	 * The clip being played. It is static, so every EffectPlayer shares it and it holds whichever
	 * AnimPlayer the last startEffect chose. Effect 5 never assigns it.
	 */
	public static AnimPlayer  current;
	
	private byte   effectId;
	private byte   targetIndex;
	private byte   slot;
	private int    x;
	private int    y;
	/**
	 * Phase counter for multi-stage effects. startEffect sets it to 1 only for effects 4, 5, 6, 9,
	 * 10, 30 and 40; the other effects leave it unchanged.
	 */
	private byte   step;
	public Role[]  players;
	public GameMap board;
	
	public EffectPlayer () {

		averageAnim = new AnimPlayer(1, "average.bin");

		cardEffect2Anim = new AnimPlayer(1, "cardEffect2.bin");

		cardEffectAnim = new AnimPlayer(1, "cardEffect.bin");

		new AnimPlayer(1, "god.bin");

		builderAnim = new AnimPlayer(1, "builder.bin");

		monsterAnim = new AnimPlayer(1, "monster.bin");

		gainAnim = new AnimPlayer(1, "gain.bin");

		current = null;
	}
	
	public void startEffect(byte effectId_, byte targetIndex_, byte slot_) {
		// Board, players and talk box are re-read from RichManCanvas on every start, so each
		// effect uses what the canvas holds at that moment.
		board = RichManCanvas.board;
		players = RichManCanvas.players;
		talkBox = RichManCanvas.talkBox;
		targetIndex = targetIndex_;
		slot = slot_;
		effectId = effectId_;
		// Default anchor is the horizontal screen centre, 24 pixels above the board row. Some
		// cases shift it.
		y = GameMap.rowY - 24;
		x = RichManCanvas.screenWidth >> 1;
		int dir_ = 0;
		switch (effectId) {
		case 0:
			current = cardEffectAnim;
			current.start(0, 0);
			break;

		case 1:
			current = cardEffect2Anim;
			// The acting role's facing picks clip 2 or clip 3, and this effect sits 16 pixels
			// higher than the default.
			if (players[slot].facingRight == true)
			 	current.start (2, 0);
			else
				current.start (3, 0);
			y = GameMap.rowY - 24 - 16;
			break;

		case 2:
			current = monsterAnim;
			
			current.resetFrame();
			// The parity of the selected cell's flag picks the side. An even flag moves the clip
			// half a cell right and an odd flag half a cell left, so with a cellStep of 32, x
			// moves by 16.
			dir_ = board.getCellFlag(GameMap.selectIndex) % 2;
			if (dir_ == 0)
				x += GameMap.cellStep >> 1;
			else
				x -= GameMap.cellStep >> 1;

			break;

		case 3:
			current = cardEffectAnim;
			current.start(2, 0);
			

			break;

		case 4:
			current = cardEffectAnim;
			current.start(4, 0);
			step = 1;

			break;

		case 5:
			// Effect 5 has no clip: it puts the acting role into motion 2 with 3 wait ticks, and
			// render and update never touch current for it.
			step = 1;
			Role r = players[slot];
			r.motionType = 2;
			r.waitTicks = 3;
			r.selectMotion();
			break;

		case 6:
			current = cardEffect2Anim;
			current.start(0, 0);
			step = 1;

			break;

		case 7:
			current = averageAnim;
			current.start(0, 0);

			break;

		case 8:
			current = builderAnim;
			current.start(0, 0);
			dir_ = board.getCellFlag(GameMap.selectIndex) % 2;
			if (dir_ == 0)
				x += GameMap.cellStep >> 1;
			else
				x -= GameMap.cellStep >> 1;

			break;

		case 9:
			current = cardEffectAnim;
			current.start(0, 0);
			step = 1;

			break;

		case 10:
			current = cardEffectAnim;
			current.start(0, 0);
			step = 1;
			break;
			
		case 20:
			current = cardEffectAnim;
			current.start(3, 0);

			break;

		case 21:
			current = cardEffectAnim;
			current.start(2, 0);
			break;

		case 22:
			current = gainAnim;
			current.start(0, 0);

			break;

		case 23:
			current = gainAnim;
			current.start(1, 0);
			break;

		case 24:
			current = builderAnim;
			current.start(0, 0);
			
			// Effect 24 takes the side from the target role's cell rather than from
			// GameMap.selectIndex.
			Role role = players[targetIndex];
			byte cellFlag = board.getCellFlag(role.cellIndex);
			dir_ = cellFlag % 2;
			if (dir_ == 0)
			x += GameMap.cellStep >> 1;
			else
			x -= GameMap.cellStep >> 1;
			break;
			
		case 30:
			current = cardEffectAnim;
			current.start(1, 0);
			step = 1;
			break;

		case 40:
			current = cardEffect2Anim;
			current.start(1, 0);
			step = 1;

			break;

		case 41:
			current = cardEffectAnim;
			current.start(0, 0);
			current.resetFrame();

			break;

		case 42:
			current = cardEffectAnim;
			current.start(0, 0);
			current.resetFrame();

			break;
		}
	}
	
	public void render(Graphics g) {
		
		// Effects 4 and 30 repaint the role only while `active` is set, which is from the start of
		// clip 3 until its frame 8. The role is drawn before the animation, so the animation
		// covers it.
		if ((effectId == 4 && step == 3) || (effectId == 30 && step == 2)) {

			if (active) {

				RichManCanvas.players[ slot ].paintRoleCenter(g);
			}
		}

		// Once step passes 1, the talk box replaces the clip for these effects.
		if ((effectId == 9 || effectId == 40) && step > 1) {
				
			talkBox.draw(g);
		} else if (effectId == 10 && step > 1) {
			// nothing is drawn after the animation has finished
		} else if (effectId == 5) {
			// the role's own motion is the effect
		} else {

			current.draw(g, x, y);
		}
	}
	
	public boolean update() {
		
 		// Effect 4 chains clips 4, 5 and 3 on `step` 1, 2 and 3. The role gets motion 3 when clip
 		// 3 starts and motion 4 when it ends.
 		if (effectId == 4) {

			if (current.isLastFrame()) {

				if (step == 1) {

					current.start (5, 0);
					// The map centres on the acting role's cell as clip 5 starts.
					GameMap.centerId = RichManCanvas.players[slot].cellIndex;
					step = 2;
					
				} else

				if (step == 2) {

					step = 3;
					active = true;
					current.start (3, 0);
					setRoleState((byte)3,(byte)3);
				} else
				if (step == 3) {
	
					setRoleState((byte)4,(byte)3);
					return true;
				}

			} else {

				current.update ();
			}

			if (step == 3 && current.frame == 8)
				active = false;

		} else

		if (effectId == 2) {

			// Effect 2 applies its result on every update while the clip is on frame 4. Effects 8
			// and 24 also require frameTicks to be 1, which limits the call to one tick of that
			// frame.
			if (current.frame == 4) {
				
				handleEffectResult();

			} else if (current.isLastFrame()) {
				
				return true;
			}

			current.update();

		} else

		if (effectId == 3) {

			if (current.frame == 5) {
				
				handleEffectResult();

			} else if (current.isLastFrame()) {
				
				return true;
			}

			current.update();
		} else

		if (effectId == 5) {
			
			// Each tick clears the role's motion and counts step up from 1. The ninth update
			// brings it to 10 and ends the effect.
			players[slot].clearRoleMotion();
			step++;

			if (step >= 10)
				return true;

		} else

		if (effectId == 40) {

			// When the clip ends, message 30 is chosen for the acting slot. Thirteen more updates
			// then take step from 2 to 15 while render shows the talk box.
			if (step == 1) {

				if (current.isLastFrame()) {
					
					talkBox.chooseMessage(slot, (byte)30);
					step = 2;
				}

				current.update();
			} else {
				step++;

				if (step == 15)
					return true;
			}

		} else if (effectId == 6) {
				
			// Step runs from 1 to 20, which is 19 updates. On the last one the map centres on the
			// target's cell and no further frame is advanced.
			step++;
			if (step == 20) {
				
				GameMap.centerId = players[targetIndex].cellIndex;
				return true;
			}
			current.update();
		} else

		if (effectId == 8) {

			if (current.frame == 5 && current.frameTicks == 1) {

				handleEffectResult();

			} else if (current.isLastFrame()) {

				return true;
			}

			current.update();

		} else if (effectId == 9) {
			
			if (step == 1) {
				
				if (current.isLastFrame()) {
					
					// Effect 9 shows its message for the target, not the acting slot.
					GameMap.godActive = 0;
					GameMap.godRoleId = 3;
					talkBox.chooseMessage(targetIndex, (byte)30);
					step = 2;
				}

				current.update();
			} else {
				step++;
				
				if (step == 15) {
				
					return true;
				}
			}

		} else if (effectId == 10) {

			if (step == 1) {

				if (current.isLastFrame()) {

					// The bomb is placed at the target's cell with a countdown of 8.
					GameMap.bombCenter = players[targetIndex].cellIndex;
					GameMap.bombCountdown = 8;
					GameMap.bombRoleId = 3;
					step = 2;
				}

				current.update();

			} else {
				step++;
				if (step == 15)
					return true;
			}
		} else if (effectId == 20) {

			if (current.frame == 5) {
				
				handleEffectResult();
				
			} else if (current.isLastFrame()) {
				
				return true;
			}

			current.update();
		} else

		if (effectId == 21) {
			
			if (current.frame == 5) {
				
				handleEffectResult();

			} else if (current.isLastFrame()) {

				return true;
			}

			current.update();
		} else

		if (effectId == 24) {

			if (current.frame == 5 && current.frameTicks == 1) {
				
				handleEffectResult();

			} else if (current.isLastFrame()) {

				return true;
			}

			current.update();

		} else

		if (effectId == 30) {
			
			if (step == 1) {

				if (current.isLastFrame()) {
					
					active = true;
					current.start (3, 0);
					setRoleState ((byte)3,(byte)3);
					step = 2;
				}

			} else if (step == 2) {
				
				// `active` is cleared at frame 8 so the role stops being painted before the clip
				// ends.
				if (current.frame == 8) {
					
					active = false;

				} else if (current.isLastFrame()) {

					setRoleState((byte)4,(byte)3);
					return true;
				}
			}

			current.update();
		} else if (current.isLastFrame()) {

			handleEffectResult();
			return true;
			
		} else {

			current.update();
		}
		return false;

	}
	
	/**
	 * Applies the game change for effectId using the slot and targetIndex saved by startEffect.
	 * Ids with no case do nothing.
	 */
	private void handleEffectResult() {

		switch (effectId) {
		case 41:
			// Effect 41 hands the bomb to the target with a countdown of 8, and effect 42 gives
			// the god effect to the target for 4 turns.
			GameMap.bombRoleId = targetIndex;
			GameMap.bombCountdown = 8;
			break;

		case 42:
			GameMap.godRoleId = targetIndex;
			GameMap.refreshGodEffect();
			GameMap.godTurns = 4;
			break;

		case 24 :

			// Passes both indices and the target's current cell to buildCell.
			board.buildCell(slot, targetIndex, players[targetIndex].cellIndex);
		break;
		case 2 :

			board.demolishCell (GameMap.selectIndex);
			// Only players 0 to 2 are checked. Roles standing on the demolished cell in motion 0 or
			// 1 are switched to motion 4.
			for (int i = 0; i < 3; i++) {
				Role ex = players[i];
				if (ex.cellIndex == GameMap.selectIndex &&
					(ex.motionType == 0 || ex.motionType == 1)) {
					ex.motionType = 4;
					ex.waitTicks = 3;
				}
			}
			break;
		case 8:

			board.demolishCell (GameMap.selectIndex);
			break;
		case 1:
			// The facing is flipped before selectMotion so that the new motion matches it.
			players[slot].facingRight = !players[slot].facingRight;
			players[slot].selectMotion();
			break;

		case 3 :
			Role role = players[slot];
			role.motionType = 5;
			role.waitTicks = 3;
			break;

		case 20 :
			players[slot].motionType = 4;
			break;

		case 21 :
			players[slot].motionType = 5;
			break;

		case 0:
			setRoleState((byte)1, (byte)3);

			break;

		case 7:
			// share the total evenly among players in motion states 0..2
			boolean[] use = new boolean[3];
			int total = 0;
			int count = 0;
			// Only players 0 to 2 are scanned. Cash of roles in any other motion type is neither
			// counted nor changed.
			for (int i = 0; i < 3; i++) {
				Role p = players[i];
				byte motionType = p.motionType;
				if (motionType == 0 || motionType == 1 || motionType == 2) {
					use[i] = true;
					total += p.cash;
					count++;
				}
			}

			for (int i = 0; i < 3; i++) {
				Role p = players[i];
				if (use[i] == true) {
					// The division is integer, so with 100, 50 and 25 each role gets 58 and the
					// remainder is lost. When no role qualifies, `count` stays 0, but nothing is
					// divided because every `use` entry is false.
					p.cash = total / count;
				}
			}
			break;
		}
	}

	public void setRoleState(byte motionType, byte waitTicks) {
		
		// Always acts on the role in slot, never on the target.
		Role role = players[slot];

		role.motionType = motionType;
		role.waitTicks = waitTicks;

		boolean flag = false;

		// Only motion types 1 and 3 reselect the role's motion. Other types just set the fields.
		if (motionType == 3 || motionType == 1)
			flag = true;

		if (flag) {
		
			role.selectMotion();

		}
	}
	
	/**
	 * Clips loaded once by the constructor and shared through static fields. startEffect copies
	 * one of them into current.
	 */
	public static AnimPlayer averageAnim;
	public static AnimPlayer cardEffect2Anim;
	public static AnimPlayer cardEffectAnim;
	public static AnimPlayer builderAnim;
	public static AnimPlayer monsterAnim;
	public static AnimPlayer gainAnim;
	private TalkBox talkBox;
	
}
