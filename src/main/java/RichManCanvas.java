/*
 * Runs a board game on one full-screen MIDP canvas. A single thread repeatedly calls updateLogic
 * to handle the key that keyPressed stored, then updateRender to advance timed or blocking work,
 * then repaints, and paint draws whatever gamePhase selects. gamePhase goes from 1 (logos and the
 * music question) to 2 (title menu, role choice and city choice, picked by screenState), then 3 (a
 * blocking load) and 4 (play), where playState picks the sub-state for both key handling and
 * drawing. The board, the three roles, the turn index and the dice value are held in public static
 * fields. Progress is kept in the "RichManIV" record store (game in record 1, map id in record 2)
 * and in the "rank" store (eight ints).
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotFoundException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * The canvas is its own Runnable: startThread hands this object to the one game thread, whose run
 * method paces the frames.
 */
public final class RichManCanvas extends Canvas implements Runnable {
   private Image okImage;
   private Image cancelImage;
   private Image splashImage;
   private Image word1Image;
   private Image underlayImage;
   private Image cityImage;
   private Image versionImage;
   private Image positionImage;
   private Image diceImage;
   private Image statusImage;
   private Image word2Image;
   /**
    * Tile of half the screen width and half of (height - 50), built in loadBoardImages;
    * drawBoardBackground lays four copies of it in a 2×2 grid.
    */
   public static Image boardImage;
   /**
    * 0 while the logo images are shown, 1 once runSplash has finished and the music question is
    * up; handleStartKey ignores keys until it is 1.
    */
   private byte splashStage = 0;
   /**
    * Title sub-screen: 1 main menu, 2 role choice, 3 city choice; read by drawGameScreen and
    * handleScreenKey.
    */
   private byte screenState;
   /**
    * Play sub-state while gamePhase is 4: 1 waiting for a turn action, 2 walking, 3 option list, 4
    * effect playing, 5 map view, 6 die shown, 7 system menu, 8 cards, 9 cell event, 10 bankruptcy
    * prompt, 11 win screen (win.png), 12 loss screen (lose.png).
    */
   private byte playState;
   public static GameMap board;
   /**
    * Index 0–2 into players of the role whose turn it is; advanceTurn moves it on with
    * wrap-around.
    */
   public static byte currentPlayer;
   /**
    * Steps the current role will move: randomInt(6) + 1 from a roll, 1 for a role in motionType 1,
    * or targetIndex + 1 from a card.
    */
   public static byte diceResult;
   /**
    * What playState 4 does once its effect and the 20-frame pause end: 1 passes the turn, 2
    * continues the same role's turn, 3 and 4 start the event of the current cell.
    */
   private static byte pendingAction;
   /**
    * Card-screen helper, created in loadGame and dropped by resetGame; both the key-driven role
    * and the computer roles use it for their cards.
    */
   private NpcCardAction handView;
   public static EffectPlayer effectPlayer;
   public static EventScene eventScene;
   /**
    * Frame counter shared by several playStates (turn-message delay, effect pause, die display,
    * end-screen timeout); each state that uses it sets it to 0 or 1 when entering.
    */
   private byte phaseTimer = 0;
   public static TalkBox talkBox;
   public static Image dialogPoint;
   /**
    * Cursor used by every list: title menu position, role index at role choice, city index at city
    * choice, option or system-menu position in play, and the map cell index in playState 5.
    */
   private byte menuCursor = 0;
   /**
    * True while the chosen entry's page (rankings, text pages, volume) is open instead of the
    * list; keys then act on that page.
    */
   private boolean menuActive;
   public static UiDrawer utils = new UiDrawer();
   /**
    * Height of the growing bars in drawTextPage and drawDeleteConfirm; each draw adds 1 up to a
    * cap of 20, and the text appears only at 20.
    */
   private byte slideHeight = 0;
   /**
    * The current text page, already wrapped to 156 pixels in smallFont; set when a text page opens
    * or turns.
    */
   private String[] dialogLines;
   /**
    * The three roles, indexes 0–2, shared by every screen; many loops here hard-code the count 3.
    */
   public static Role[] players;
   /**
    * Ids shown by the current list, each id being a row of an image strip. Title ids: 0 role
    * choice, 1 load save, 2 rankings, 3 text pages, 4 volume, 5 exit. In play, the option list
    * uses {0,1,2} and the system menu uses {1,3,4,5}.
    */
   private byte[] menuItems;
   /**
    * Role picked on the role-choice screen, which is the role driven by keys; updatePlayState
    * hands every other role to computerTurn. It is saved with the game, and insertRank ranks its
    * total.
    */
   public static byte dealerIndex;
   /**
    * Set by showNotify and hideNotify; run only updates and repaints frames while it is true.
    */
   public static boolean visible;
   /**
    * Cleared together with visible by the exit entry; run then leaves its outer loop and calls
    * exitApp.
    */
   public static boolean threadActive;
   public Thread gameThread = null;
   /**
    * Code of the last pressed key. keyPressed sets it; keyReleased and the handlers reset it to 0
    * so that one press is not handled again on later frames.
    */
   private static int lastKey = 0;
   /**
    * Copy of lastKey taken at the start of each key handler for this frame.
    */
   public static int currentKey = 0;
   public static int screenWidth;
   public static int screenHeight;
   /**
    * Top-level state 1–4; set by the constructor, handleStartKey, the title and play handlers, and
    * loadGame.
    */
   private static byte gamePhase;
   public MusicPlayer musicPlayer;
   /**
    * Set by the load-save entry before gamePhase 3 and cleared by the city choice; loadGame
    * restores the save when it is true.
    */
   public boolean loadedFromSave = false;
   /**
    * Holds roleMotion.frame of the role in the highlighted ranking row between draws of
    * drawDeleteConfirm.
    */
   private int lastCoins;
   /**
    * Each save or load method opens this store and sets the field back to null after closing it.
    */
   public RecordStore recordStore;
   /**
    * Eight ints as stored in the "rank" record: indexes 0–3 hold the role ids of ranks 1–4 (-1
    * marks an empty row), and indexes 4–7 hold the matching cash-plus-bank totals.
    */
   public int[] rankings;
   /**
    * Highlighted ranking row 0–3 while the rankings page is open; removeRank deletes this row.
    */
   private byte menuIndex;
   /**
    * Percentage 0–100 drawn as the loading bar; loadGame raises it step by step.
    */
   public int loadProgress;
   /**
    * Play updates and play drawing are skipped only when both this flag and frameDrawn are true;
    * frameDrawn is set after each play frame and cleared by every key press.
    */
   public boolean splashDone = false;
   public boolean frameDrawn = false;
   /**
    * Digits typed so far of the key sequence parsed in keyPressed; 0 means no sequence is in
    * progress.
    */
   public int secretCode;
   /**
    * Target frame length in milliseconds for run; a frame that finishes early sleeps for the rest.
    */
   public static long frameDelay = 50L;
   public static final Font smallFont;
   // Tamper checks: each method only does its work while its key matches the guard table.
   public static int integrityKey8 = 55828;
   public static int integrityKey9 = 51498;
   public static int integrityKey10 = 20630;
   public static int integrityKey11 = 42069;
   public static int integrityKey12 = 9672;
   public static int integrityKey13 = 25478;

   public RichManCanvas() {
      // Full-screen mode is set before width and height are read, so both describe the whole
      // display.
      this.setFullScreenMode(true);
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();
      // okImage and cancelImage are loaded here because the music question in drawSplash draws
      // them before any other image set is loaded.
      this.initPlayers();
      this.musicPlayer = new MusicPlayer();
      // Music stays silent until the music question is answered.
      MusicPlayer.volume = 0;
      gamePhase = 1;
   }

   /**
    * Loads the soft-key images and the word1 strip, which has 12 rows: rows 0–5 are the plain menu
    * entries and rows 6–11 their highlighted forms.
    */
   private void loadMenuImages() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         this.okImage = UiDrawer.loadImage("ok.png");
         this.cancelImage = UiDrawer.loadImage("cancel.png");
         this.word1Image = UiDrawer.loadImage("word1.png");
      }
   }

   /**
    * Loads the title background images. The logo is loaded only when splashImage is empty, so a
    * logo already held is kept.
    */
   private void loadLogoImages() {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         if (this.splashImage == null) {
            this.splashImage = UiDrawer.loadImage("gamelogo.png");
         }

         this.underlayImage = UiDrawer.loadImage("underlay.png");
         this.versionImage = UiDrawer.loadImage("version.png");
         this.cityImage = UiDrawer.loadImage("city.png");
      }
   }

   /**
    * Loads the play-screen images and builds boardImage by filling an image with colour 0 and
    * passing it through UiDrawer.adjustColor. On a 240×320 screen the tile is 120×135, so
    * drawBoardBackground's four copies cover 240×270.
    */
   private void loadBoardImages() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         this.positionImage = UiDrawer.loadImage("position.png");
         dialogPoint = UiDrawer.loadImage("dialog_point.png");
         this.word2Image = UiDrawer.loadImage("word2.png");
         this.statusImage = UiDrawer.loadImage("status.png");
         // screenHeight - 50 >> 1 means (screenHeight - 50) / 2, because a shift binds more
         // loosely than a minus.
         boardImage = Image.createImage(screenWidth >> 1, screenHeight - 50 >> 1);
         Graphics graphics = boardImage.getGraphics();
         graphics.setColor(0);
         graphics.fillRect(0, 0, boardImage.getWidth(), boardImage.getHeight());
         boardImage = UiDrawer.adjustColor(-2013265920, boardImage);
         this.diceImage = UiDrawer.loadImage("dice1.png");
      }
   }

   /**
    * Drops everything created for play and releases the board's resources while board is still
    * set. It then replaces the three roles with new ones, so the next game starts from fresh role
    * state.
    */
   private void resetGame() {
      if (integrityKey8 != GuardTable.checks[8]) {
         ;
      } else {
         this.word2Image = null;
         this.statusImage = null;
         this.positionImage = null;
         boardImage = null;
         this.diceImage = null;
         board.releaseResources();
         board = null;
         dialogPoint = null;
         effectPlayer = null;
         this.handView = null;
         eventScene = null;
         talkBox = null;
         AnimPlayer.releaseAll();
         players = new Role[3];
         players[0] = new Role((byte)0);
         players[1] = new Role((byte)1);
         players[2] = new Role((byte)2);
      }
   }

   /**
    * Returns to the title menu: starts track 0, loads the title images, and builds the menu ids,
    * including id 1 only when the save store has a record. Example: with no save the list is {0,
    * 2, 3, 4, 5}, so cursor position 1 selects the rankings.
    */
   private void startNewGame() {
      if (integrityKey8 != GuardTable.checks[8]) {
         ;
      } else {
         this.musicPlayer.playTrack((byte)0);
         this.musicPlayer.startPlayback();
         this.loadLogoImages();
         this.menuCursor = 0;
         this.screenState = 1;
         this.menuItems = null;
         if (this.hasSaveRecord()) {
            this.menuItems = new byte[]{0, 1, 2, 3, 4, 5};
         } else {
            this.menuItems = new byte[]{0, 2, 3, 4, 5};
         }

         this.menuActive = false;
         this.resetPlayers();
      }
   }

   /**
    * Opens the "RichManIV" store, creating it if absent, and reports whether it holds at least one
    * record; any store error gives false.
    */
   private boolean hasSaveRecord() {
      if (integrityKey9 != GuardTable.checks[9]) {
         return false;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("RichManIV", true);
            boolean saved = this.recordStore.getNumRecords() > 0;
            this.recordStore.closeRecordStore();
            this.recordStore = null;
            return saved;
         } catch (RecordStoreFullException e) {
            e.printStackTrace();
         } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

         return false;
      }
   }

   /**
    * Frees the title images before loadGame loads the play images.
    */
   private void releaseSplashImages() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         this.underlayImage = null;
         this.cityImage = null;
         this.splashImage = null;
      }
   }

   private void initPlayers() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         // The menu images come first, so the title and the music question can draw them as soon
         // as the thread starts.
         this.loadMenuImages();
         players = new Role[3];
         players[0] = new Role((byte)0);
         players[1] = new Role((byte)1);
         players[2] = new Role((byte)2);
      }
   }

   /**
    * Puts every role back in motionType 0, calls moveToGrid(-1, false) and stops its animation;
    * startNewGame calls it each time the title menu is shown.
    */
   public final void resetPlayers() {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         for(int index = 0; index < 3; ++index) {
            players[index].motionType = 0;
            players[index].moveToGrid(-1, false);
            players[index].stopRoleMotion();
         }

      }
   }

   /**
    * Draws a text page. Fifteen bars, alternating two colours and 21 pixels apart, grow from the
    * middle of their slots by one pixel per draw. Once they reach 20, the prompt, the soft-key
    * images and the wrapped lines appear.
    */
   private void drawTextPage(Graphics graphics) {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         ++this.slideHeight;
         if (this.slideHeight > 20) {
            this.slideHeight = 20;
         }

         // Bars grow around the middle of a 20-pixel slot: with slideHeight 10 the first bar
         // starts at y 7, and at 20 it starts at y 2.
         int rowY = 2 + (20 - this.slideHeight) / 2;

         for(int row = 0; row < 7; ++row) {
            graphics.setColor(16768135);
            graphics.fillRect(5, rowY, 230, this.slideHeight);
            graphics.setColor(16777215);
            graphics.fillRect(5, rowY + 21, 230, this.slideHeight);
            // Each pass draws two bars, so rows advance by 42; after seven passes the last bar
            // starts at y 296 when fully grown.
            rowY += 42;
         }

         graphics.setColor(16768135);
         graphics.fillRect(5, rowY, 230, this.slideHeight);
         if (this.slideHeight == 20) {
            graphics.setFont(smallFont);
            // (20 - font height) >> 1 centres the text in a 20-pixel bar; the shift applies to the
            // whole difference.
            int textTop = (20 - smallFont.getHeight() >> 1) + 2;
            graphics.setColor(136, 117, 72);
            // Anchor 20 is TOP|LEFT and anchor 24 is TOP|RIGHT, so the cancel image ends at x 235,
            // the right edge of the bars.
            graphics.drawString("确认：翻下一页", 35, textTop + 294, 20);
            graphics.drawImage(this.okImage, 5, textTop + 294, 20);
            graphics.drawImage(this.cancelImage, 235, textTop + 294, 24);
            // Centres the page in fourteen 21-pixel rows: 4 lines give (14 - 4) >> 1 = 5 rows of
            // offset, which is 105 pixels.
            int lineY = textTop + (14 - this.dialogLines.length >> 1) * 21;

            for(int line = 0; line < this.dialogLines.length; ++line) {
               String text = this.dialogLines[line];
               // Each line is centred horizontally; anchor 0 is taken as top-left.
               graphics.drawString(text, screenWidth - smallFont.stringWidth(text) >> 1, lineY, 0);
               lineY += 21;
            }
         }

      }
   }

   /**
    * Returns false without changing turn when a role that is not out (motionType 7) has cash and
    * bank both at or below 0. In that case playState becomes 10, the bankruptcy prompt.
    * Otherwise it moves to the next role and returns true.
    */
   private boolean advanceTurn() {
      if (integrityKey10 != GuardTable.checks[10]) {
         return false;
      } else {
         // The bomb holder is read once, before the turn moves, so resetting GameMap.bombRoleId
         // inside the loop does not change the checks that follow.
         byte bombRole = GameMap.bombRoleId;
         Role role = players[currentPlayer];
         if (role.motionType != 7) {
            int money = role.cash;
            int savings = role.bank;
            if (money <= 0 && savings <= 0) {
               playState = 10;
               return false;
            }
         }

         // Steps round the three roles until one in motionType 0 or 1 can act. Each step runs the
         // policy tick and the god update, and every role skipped has advanceState called once.
         while(true) {
            ++currentPlayer;
            currentPlayer %= 3;
            eventScene.onPolicyTick(currentPlayer);
            byte motion = players[currentPlayer].motionType;
            board.updateGodState();
            if (motion == 0 || motion == 1) {
               break;
            }

            // A skipped bomb holder in motionType 2 still ticks its countdown. If it goes off, the
            // turn stops on that role with effect 30 in playState 4, and pendingAction 1 moves on
            // afterwards. A holder in any other state loses the bomb, and the countdown is set to
            // 8.
            if (bombRole == currentPlayer) {
               if (motion == 2) {
                  if (board.tickBombCountdown()) {
                     GameMap.bombCountdown = 20;
                     // A bombRoleId of 3 matches no role, since role indexes run from 0 to 2.
                     GameMap.bombRoleId = 3;
                     playState = 4;
                     this.phaseTimer = 0;
                     pendingAction = 1;
                     effectPlayer.startEffect((byte)30, currentPlayer, currentPlayer);
                     return true;
                  }
               } else {
                  GameMap.bombCountdown = 8;
                  GameMap.bombRoleId = 3;
               }
            }

            players[currentPlayer].advanceState();
         }

         // Centres the map on the chosen role and picks its turn message before its own
         // advanceState runs.
         GameMap.centerId = players[currentPlayer].cellIndex;
         talkBox.chooseMessage(currentPlayer, 0);
         players[currentPlayer].advanceState();
         // Only the holder's own turns count down its bomb; a bomb on the board waits.
         if (bombRole == currentPlayer && board.tickBombCountdown()) {
            GameMap.bombCountdown = 20;
            GameMap.bombRoleId = 3;
            playState = 4;
            this.phaseTimer = 0;
            pendingAction = 1;
            effectPlayer.startEffect((byte)30, currentPlayer, currentPlayer);
         }

         return true;
      }
   }

   /**
    * Title-menu keys. -6 and -5 confirm, -7 goes back, -1 or 2 moves up, -2 or 6 moves down, -3 or
    * 4 lowers the volume and -4 or 8 raises it. The volume keys work whatever entry is selected,
    * and the key is cleared at the end so it is handled only once.
    */
   private void handleKey(int keyCode) {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         byte selected = this.menuItems[this.menuCursor];
         if (keyCode != -6 && keyCode != -5) {
            // Back closes only the rankings and text pages; the volume page closes by confirming
            // again.
            if (keyCode == -7) {
               if (this.menuActive) {
                  if (selected == 3) {
                     this.menuActive = false;
                  } else if (selected == 2) {
                     this.menuActive = false;
                  }
               }
            } else if (keyCode == -1 || keyCode == KEY_NUM2) {
               // Inside the rankings page, up and down move the highlighted row with wrap over
               // 0–3. In the list they move the cursor, wrapping at both ends. Other open pages
               // ignore them.
               if (this.menuActive) {
                  if (selected == 2) {
                     --this.menuIndex;
                     if (this.menuIndex < 0) {
                        this.menuIndex = 3;
                     }
                  }
               } else {
                  --this.menuCursor;
                  if (this.menuCursor < 0) {
                     this.menuCursor = (byte)(this.menuItems.length - 1);
                  }
               }
            } else if (keyCode == -2 || keyCode == KEY_NUM6) {
               if (this.menuActive) {
                  if (selected == 2) {
                     ++this.menuIndex;
                     if (this.menuIndex > 3) {
                        this.menuIndex = 0;
                     }
                  }
               } else {
                  ++this.menuCursor;
                  if (this.menuCursor >= this.menuItems.length) {
                     this.menuCursor = 0;
                  }
               }
            } else if (keyCode != -3 && keyCode != KEY_NUM4) {
               if (keyCode == -4 || keyCode == KEY_NUM8) {
                  // Volume moves in steps of 14 within 0–100: seven presses from 0 reach 98, and
                  // the eighth clamps at 100.
                  MusicPlayer.volume += 14;
                  if (MusicPlayer.volume > 100) {
                     MusicPlayer.volume = 100;
                  }

                  this.musicPlayer.startPlayback();
               }
            } else {
               MusicPlayer.volume -= 14;
               if (MusicPlayer.volume < 0) {
                  MusicPlayer.volume = 0;
               }

               this.musicPlayer.startPlayback();
            }
         } else {
            // Confirm acts on the id under the cursor rather than its position, so the same code
            // serves menus with and without the load-save entry.
            switch(selected) {
            case 0:
               this.screenState = 2;
               this.menuCursor = 0;
               break;
            case 1:
               this.loadedFromSave = true;
               gamePhase = 3;
               break;
            // The first confirm opens the rankings page with fresh data from the store; a second
            // confirm deletes the highlighted row.
            case 2:
               if (this.menuActive) {
                  this.removeRank();
               } else {
                  this.menuActive = true;
                  this.rankings = this.loadRank();
               }
               break;
            // Text pages: the first confirm opens the current text, and each later confirm moves
            // utils to its next text; both are wrapped to 156 pixels.
            case 3:
               if (this.menuActive) {
                  utils.nextText();
                  this.dialogLines = UiDrawer.wrapText(utils.getCurrentText(), 156, smallFont);
               } else {
                  this.menuActive = true;
                  this.dialogLines = UiDrawer.wrapText(utils.getCurrentText(), 156, smallFont);
               }
               break;
            case 4:
               this.menuActive = !this.menuActive;
               break;
            // Clearing both flags ends the loop in run, which then calls exitApp.
            case 5:
               visible = false;
               threadActive = false;
            }
         }

         this.setLastKey(0);
      }
   }

   /**
    * Gives each role a full hand and its starting money for a new game. The hand keeps its count
    * at index 0, which is the layout saveGame and loadGameState read and write.
    */
   private void initPlayerCards() {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         for(int index = 0; index < 3; ++index) {
            Role role = players[index];
            byte[] cards;
            (cards = new byte[14])[0] = 13;

            for(byte card = 0; card < 13; ++card) {
               cards[card + 1] = card;
            }

            // Each role starts with all 13 cards, ids 0–12, behind the count at index 0, and 30000
            // in both cash and bank.
            role.cardList = cards;
            role.cash = 30000;
            role.bank = 30000;
         }

      }
   }

   /**
    * Tiles boardImage 2×2 from the top-left corner, so the four copies cover twice its width and
    * height.
    */
   public static final void drawBoardBackground(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         graphics.drawImage(boardImage, 0, 0, 0);
         graphics.drawImage(boardImage, 0, boardImage.getHeight(), 0);
         graphics.drawImage(boardImage, boardImage.getWidth(), 0, 0);
         graphics.drawImage(boardImage, boardImage.getWidth(), boardImage.getHeight(), 0);
      }
   }

   /**
    * Draws the rankings page with a delete prompt. It uses the same growing bars as drawTextPage,
    * centred horizontally, then four ranking rows 63 pixels apart. Each row shows its rank, the
    * role name, the total, and the role's figure below.
    */
   private void drawDeleteConfirm(Graphics graphics) {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         ++this.slideHeight;
         if (this.slideHeight > 20) {
            this.slideHeight = 20;
         }

         int rowY = 2 + (20 - this.slideHeight) / 2;
         // On a 240-pixel screen the 230-wide bars start at x 5.
         int left = screenWidth - 230 >> 1;

         for(int row = 0; row < 7; ++row) {
            graphics.setColor(16768135);
            graphics.fillRect(left, rowY, 230, this.slideHeight);
            graphics.setColor(16777215);
            graphics.fillRect(left, rowY + 21, 230, this.slideHeight);
            rowY += 42;
         }

         graphics.setColor(16768135);
         graphics.fillRect(left, rowY, 230, this.slideHeight);
         if (this.slideHeight == 20) {
            graphics.setFont(smallFont);
            int textTop = (20 - smallFont.getHeight() >> 1) + 2;
            graphics.setColor(136, 117, 72);
            graphics.drawString("确认：删除记录", 35, textTop + 294, 20);
            graphics.drawImage(this.okImage, 5, textTop + 294, 20);
            graphics.drawImage(this.cancelImage, 235, textTop + 294, 24);
            int entryY = textTop + 21;
            graphics.setFont(smallFont);
            graphics.setColor(136, 117, 72);

            for(int rank = 0; rank < 4; ++rank) {
               byte roleId;
               // Role ids 0–2 are real entries; -1 or any other value prints a placeholder row
               // with no total.
               switch(roleId = (byte)this.rankings[rank]) {
               case 0:
               case 1:
               case 2:
                  graphics.drawString((rank + 1) + " " + Role.roleNames[roleId] + " " + String.valueOf(this.rankings[rank + 4]) + "金币", 56, entryY, 20);
                  // The highlighted row's role animates. Its frame is restored from lastCoins,
                  // passed through clearRoleMotion and saved back, so its place is kept between
                  // draws even when another row draws the same Role after stopRoleMotion.
                  if (this.menuIndex == rank) {
                     players[roleId].roleMotion.frame = this.lastCoins;
                     players[roleId].clearRoleMotion();
                     this.lastCoins = players[roleId].roleMotion.frame;
                     players[roleId].paintAt(graphics, 26, entryY + 22);
                  } else {
                     players[roleId].stopRoleMotion();
                     players[roleId].paintAt(graphics, 26, entryY + 22);
                  }
                  break;
               default:
                  graphics.drawString((rank + 1) + " *** **" + "金币", 36, entryY, 20);
               }

               entryY += 63;
            }
         }

      }
   }

   /**
    * Draws the in-play option list from the word2 strip, which has six rows: rows 0–2 plain and
    * rows 3–5 highlighted. A clip cuts out one row per entry. Example: id 1 under the cursor is
    * drawn with the image raised by 4 row heights, so row 4 shows in the clip.
    */
   private void drawOptionList(Graphics graphics) {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         UiDrawer.drawFrame(graphics, 3);
         int itemY = 80;
         int itemWidth = this.word2Image.getWidth();
         int itemHeight = this.word2Image.getHeight() / 6;
         int itemX = screenWidth - itemWidth >> 1;

         for(int item = 0; item < this.menuItems.length; ++item) {
            graphics.setClip(itemX, itemY, itemWidth, itemHeight);
            if (this.menuCursor == item) {
               graphics.drawImage(this.word2Image, itemX, itemY - itemHeight * (this.menuItems[item] + 3), 20);
            } else {
               graphics.drawImage(this.word2Image, itemX, itemY - itemHeight * this.menuItems[item], 20);
            }

            itemY += itemHeight;
         }

         // The clip is reset so that later drawing is not cut to the last entry.
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Shows the rolled face just above the current role, taken from the dice sheet of 44×46 frames
    * in three columns and two rows. Face 5 is column (5-1)%3 = 1 and row (5-1)/3 = 1, so the sheet
    * is drawn 44 pixels left of and 46 pixels above the clip.
    */
   private void drawDiceRoll(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         int diceX = screenWidth >> 1;
         int diceY = players[currentPlayer].drawY;
         // The frame starts 60 pixels right of centre for a role facing right; otherwise it ends
         // 60 pixels left of centre, since 104 = 60 + 44.
         if (players[currentPlayer].facingRight) {
            diceX += 60;
         } else {
            diceX -= 104;
         }

         diceY -= 46;
         graphics.setClip(diceX, diceY, 44, 46);
         int frameY = diceY - (diceResult - 1) / 3 * 46;
         int frameX = diceX - (diceResult - 1) % 3 * 44;
         graphics.drawImage(this.diceImage, frameX, frameY, 20);
         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Draws the music on/off label and seven outlined bars of rising height, filling volume / 14 of
    * them from the left. Bar b sits 15b pixels right of x 67 and is 5(2b + 1) high, with every bar
    * ending at y 155. Volume 30 fills bars 0 and 1.
    */
   private void drawVolumeBars(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         graphics.setClip(0, 0, screenWidth, screenHeight);
         int centerX = screenWidth >> 1;
         if (MusicPlayer.volume > 0) {
            graphics.setColor(0, 0, 0);
            // Anchor 17 is TOP|HCENTER, which centres the label on centerX.
            graphics.drawString("音乐：开", centerX, 170, 17);
         } else if (MusicPlayer.volume <= 0) {
            graphics.setColor(0, 0, 0);
            graphics.drawString("音乐：关", centerX, 170, 17);
         }

         for(int bar = MusicPlayer.volume / 14 - 1; bar >= 0; --bar) {
            graphics.setColor(bar * 15, bar * 15, bar * 30 + 20);
            graphics.fillRect(67 + bar * 15, 155 - 5 * (bar * 2 + 1), 10, 5 * (bar * 2 + 1));
         }

         for(int bar = 6; bar >= 0; --bar) {
            graphics.setColor(bar * 15, bar * 15, bar * 30 + 20);
            graphics.drawRect(67 + bar * 15, 155 - 5 * (bar * 2 + 1), 10, 5 * (bar * 2 + 1));
         }

      }
   }

   /**
    * Draws the in-play system menu as one word1 row per id, with the highlighted row 6 rows
    * further down the strip. When an entry is open it draws the volume page for id 4 or the text
    * page for id 3 instead.
    */
   private void drawStartMenu(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         if (this.menuActive) {
            byte selected;
            if ((selected = this.menuItems[this.menuCursor]) == 4) {
               UiDrawer.drawFrame(graphics, 1);
               this.drawVolumeBars(graphics);
            } else if (selected == 3) {
               this.drawTextPage(graphics);
            }
         } else {
            UiDrawer.drawFrame(graphics, 3);
            int itemY = 70;
            int itemWidth = this.word1Image.getWidth();
            int itemHeight = this.word1Image.getHeight() / 12;
            int itemX = screenWidth - itemWidth >> 1;

            for(int item = 0; item < this.menuItems.length; ++item) {
               graphics.setClip(itemX, itemY, itemWidth, itemHeight);
               if (this.menuCursor == item) {
                  graphics.drawImage(this.word1Image, itemX, itemY - itemHeight * (this.menuItems[item] + 6), 20);
               } else {
                  graphics.drawImage(this.word1Image, itemX, itemY - itemHeight * this.menuItems[item], 20);
               }

               // Entries are spaced 3 pixels more than one strip row.
               itemY += itemHeight + 3;
            }
         }

         graphics.setClip(0, 0, screenWidth, screenHeight);
      }
   }

   /**
    * Draws the status panel centred on the bottom edge (anchor 33 is HCENTER|BOTTOM), then the
    * current role's cash, bank and card head. Negative cash or bank is written back to the role as
    * 0, so drawing changes game state; advanceTurn's bankruptcy test looks for values at or below
    * 0.
    */
   private void drawPlayerInfo(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         graphics.drawImage(this.statusImage, screenWidth >> 1, screenHeight, 33);
         int money = players[currentPlayer].cash;
         int savings = players[currentPlayer].bank;
         if (money < 0) {
            money = 0;
         }

         if (savings < 0) {
            savings = 0;
         }

         players[currentPlayer].cash = money;
         players[currentPlayer].bank = savings;
         UiDrawer.drawNumber(107, screenHeight - 68, money, graphics);
         UiDrawer.drawNumber(154, screenHeight - 39, savings, graphics);
         players[currentPlayer].paintCardHead(graphics);
      }
   }

   /**
    * Starts a computer role's turn. If randomInt(100) is above 80 the role moves without a card;
    * otherwise handView may pick a card, and -1 means none, so the role moves. A role in
    * motionType 0 rolls randomInt(6) + 1 and shows the die (playState 6). motionType 1 moves
    * exactly one step straight into walking (playState 2). Any other motionType changes nothing
    * here.
    */
   private void computerTurn() {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         int chance = UiDrawer.randomInt(100);
         (new StringBuffer()).append("useCardPossible =").append(chance).toString();
         if (chance > 80) {
            if (players[currentPlayer].motionType == 0) {
               diceResult = (byte)(UiDrawer.randomInt(6) + 1);
               playState = 6;
               players[currentPlayer].playRoleMotion();
            } else if (players[currentPlayer].motionType == 1) {
               diceResult = 1;
               players[currentPlayer].moveToGrid(diceResult, true);
               playState = 2;
            }
         } else {
            byte cardId = this.handView.chooseNpcCard();
            System.out.println((new StringBuffer()).append("cardID =").append(cardId).toString());
            if (cardId == -1) {
               if (players[currentPlayer].motionType == 0) {
                  diceResult = (byte)(UiDrawer.randomInt(6) + 1);
                  playState = 6;
                  players[currentPlayer].playRoleMotion();
               } else if (players[currentPlayer].motionType == 1) {
                  diceResult = 1;
                  players[currentPlayer].moveToGrid(diceResult, true);
                  playState = 2;
               }
            } else {
               playState = 8;
               this.handView.beginCardSelection();
               players[currentPlayer].consumeCard(cardId);
               this.handView.useNpcCard(cardId);
               this.phaseTimer = 0;
            }
         }

      }
   }

   /**
    * Advances the timed parts of play once per frame; the key-driven states 3, 5, 7 and 8 do
    * nothing here.
    */
   private void updatePlayState() {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         byte cellType;
         byte motion;
         switch(playState) {
         // In state 1, a non-zero phaseTimer means the turn message is shown. The timer counts to
         // 20 frames, a computer role then takes its turn, and the timer goes back to 0, which
         // also lets handlePlayKey accept keys again.
         case 1:
            if (this.phaseTimer > 0) {
               ++this.phaseTimer;
            }

            if (this.phaseTimer == 20) {
               if (dealerIndex != currentPlayer) {
                  this.computerTurn();
               }

               this.phaseTimer = 0;
            }
            break;
         case 2:
            // When stepMotion reports that the walk is over, the landing cell's event starts in
            // playState 9.
            if (!players[currentPlayer].stepMotion()) {
               playState = 9;
               cellType = board.getCellType(players[currentPlayer].cellIndex);
               eventScene.startEvent(cellType);
            }
            break;
         case 3:
         case 5:
         case 7:
         case 8:
         default:
            break;
         case 4:
            // While the timer is 0 the effect runs until update reports it finished. Every role's
            // headCol is then cleared and a 20-frame pause starts, and the pending action runs at
            // frame 20.
            if (this.phaseTimer == 0) {
               if (effectPlayer.update()) {
                  this.phaseTimer = 1;

                  for(int index = 0; index < 3; ++index) {
                     players[index].headCol = 0;
                  }
               }
            } else if (++this.phaseTimer == 20) {
               if (pendingAction == 1) {
                  playState = 1;
                  if (this.advanceTurn()) {
                     if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                        this.phaseTimer = 1;
                     }
                  } else {
                     talkBox.chooseMessage(currentPlayer, 10);
                  }
               } else if (pendingAction == 2) {
                  this.phaseTimer = 0;
                  GameMap.centerId = players[currentPlayer].cellIndex;
                  if (currentPlayer != dealerIndex) {
                     if ((motion = players[currentPlayer].motionType) == 0) {
                        diceResult = (byte)(UiDrawer.randomInt(6) + 1);
                        playState = 6;
                        players[currentPlayer].playRoleMotion();
                     } else if (motion == 1) {
                        diceResult = 1;
                        players[currentPlayer].moveToGrid(diceResult, true);
                        playState = 2;
                     } else if (this.advanceTurn()) {
                        if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                           this.phaseTimer = 1;
                        }
                     } else {
                        talkBox.chooseMessage(currentPlayer, 10);
                     }
                  } else {
                     playState = 1;
                     if ((motion = players[currentPlayer].motionType) != 0 && motion != 1) {
                        if (this.advanceTurn()) {
                           if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                              this.phaseTimer = 1;
                           }
                        } else {
                           talkBox.chooseMessage(currentPlayer, 10);
                        }
                     }
                  }
               } else if (pendingAction == 3) {
                  playState = 9;
                  cellType = board.getCellType(players[currentPlayer].cellIndex);
                  eventScene.startEvent(cellType);
               } else if (pendingAction == 4) {
                  playState = 9;
                  cellType = board.getCellType(players[currentPlayer].cellIndex);
                  eventScene.startEvent(cellType);
               }
            }
            break;
         // Die display: waits until tryFinishMotion returns false, then starts the move and shows
         // the die. After about 10 more frames the walk begins, which is 500 ms at the 50 ms frame
         // target; a -5 key press in handlePlayKey cuts this short.
         case 6:
            if (this.phaseTimer == 0) {
               if (!players[currentPlayer].tryFinishMotion()) {
                  this.phaseTimer = 1;
                  players[currentPlayer].moveToGrid(diceResult, true);
               }
            } else {
               ++this.phaseTimer;
            }

            if (this.phaseTimer > 10) {
               playState = 2;
               this.phaseTimer = 0;
            }
         }

         (new StringBuffer()).append("after the play_process PlayState =").append(playState).toString();
      }
   }

   /**
    * Blocks the game thread to show two logos for 2 s each, then starts the title music and images
    * and waits 1 s more. Setting splashStage to 1 switches drawSplash to the music question. The
    * frame loop is stalled meanwhile, so no key is handled until it returns.
    */
   private void runSplash() {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         if (this.splashStage == 0) {
            try {
               this.splashImage = UiDrawer.loadImage("internet.png");
               this.repaint();
               Thread.sleep(2000L);
               this.splashImage = null;
               this.splashImage = UiDrawer.loadImage("softstar.png");
               this.repaint();
               Thread.sleep(2000L);
               this.splashImage = null;
               this.startNewGame();
               this.repaint();
               Thread.sleep(1000L);
               this.splashStage = 1;
            } catch (InterruptedException e) {
               e.printStackTrace();
            }
         }

      }
   }

   /**
    * Loads a game in one blocking call from updateRender. It raises loadProgress and sleeps
    * briefly after each repaint so the bar can be painted between steps. GameMap.mapId is set
    * before the board is built, either by the city choice or by loadLastPlayer. The load ends in
    * gamePhase 4 and playState 1, with the key-driven role to move.
    */
   private void loadGame() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         this.loadProgress = 3;
         this.repaint();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.releaseSplashImages();
         this.loadProgress = 10;
         this.repaint();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         this.loadBoardImages();
         this.loadProgress = 25;
         this.repaint();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         effectPlayer = new EffectPlayer();
         this.handView = new NpcCardAction();
         eventScene = new EventScene();
         talkBox = new TalkBox();
         this.loadProgress = 40;
         this.repaint();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }

         // A saved game reads the map id before constructing the board, then fills the roles and
         // the board from record 1; board.loadState needs the board to exist already.
         if (this.loadedFromSave) {
            this.loadLastPlayer();
            board = new GameMap(true);
            this.loadProgress = 80;
            this.repaint();

            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            this.loadGameState();

            for(int index = 0; index < 3; ++index) {
               players[index].selectMotion();
            }

            board.markBuiltCells();
         } else {
            board = new GameMap(false);
            this.loadProgress = 90;
            this.repaint();

            try {
               Thread.sleep(50L);
            } catch (InterruptedException e) {
               e.printStackTrace();
            }

            // A new game spreads the roles out: each advances GameMap.selectIndex by
            // randomInt(10), moves one more cell with moveSelectNext, and stands on that cell.
            for(int index = 0; index < players.length; ++index) {
               GameMap.selectIndex += UiDrawer.randomInt(10);
               board.moveSelectNext();
               players[index].drawY = GameMap.rowY - 20;
               players[index].cellIndex = (byte)GameMap.selectIndex;
               players[index].stopRoleMotion();
            }

            this.initPlayerCards();
         }

         // The key-driven role moves first in both new and loaded games.
         currentPlayer = dealerIndex;
         GameMap.centerId = players[currentPlayer].cellIndex;
         this.loadProgress = 98;
         this.repaint();

         try {
            Thread.sleep(20L);
         } catch (InterruptedException e) {
         }

         // Switches from title track 0 to track 1 for play and drops any key pressed during
         // loading.
         this.musicPlayer.playTrack((byte)1);
         this.musicPlayer.startPlayback();
         this.setLastKey(0);
         gamePhase = 4;
         playState = 1;
         this.phaseTimer = 0;
         this.loadProgress = 100;
         this.repaint();

         try {
            Thread.sleep(1000L);
         } catch (InterruptedException e) {
         }

      }
   }

   /**
    * Inserts the key-driven role's cash-plus-bank total before the first row whose total is not
    * greater, or whose total is 0 or less, dropping row 4. Example: totals {90000, 50000, -1, -1}
    * and a new 60000 give {90000, 60000, 50000, -1}. A tie goes above the equal entry, and a total
    * below four positive totals is not stored.
    */
   private void insertRank() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         this.rankings = this.loadRank();
         Role player = players[dealerIndex];
         int total = player.cash + player.bank;
         byte slot = 0;

         while(slot < 4) {
            if (this.rankings[slot + 4] > total && this.rankings[slot + 4] > 0) {
               ++slot;
               continue;
            }

            for(byte shifted = 3; shifted > slot; --shifted) {
               this.rankings[shifted] = this.rankings[shifted - 1];
               this.rankings[shifted + 4] = this.rankings[shifted + 3];
            }

            this.rankings[slot] = dealerIndex;
            this.rankings[slot + 4] = total;
            break;
         }

         this.saveRank(this.rankings);
      }
   }

   /**
    * Deletes row menuIndex by moving the rows below it up one place; row 3 then gets role id -1
    * and is drawn as an empty row. Example: deleting row 1 of ids {2, 0, 1, -1} gives {2, 1, -1,
    * -1}, with the totals moving alongside.
    */
   private void removeRank() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         for(byte slot = this.menuIndex; slot < 3; ++slot) {
            this.rankings[slot] = this.rankings[slot + 1];
            this.rankings[slot + 4] = this.rankings[slot + 5];
         }

         this.rankings[3] = -1;
         this.saveRank(this.rankings);
      }
   }

   /**
    * Writes the ints in order as a single record of the "rank" store, adding record 1 the first
    * time and replacing it afterwards. Errors are printed, and the store is closed in finally.
    */
   public final void saveRank(int[] ranks) {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("rank", true);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);

            for(int index = 0; index < ranks.length; ++index) {
               out.writeInt(ranks[index]);
            }

            byte[] data = bytes.toByteArray();
            if (this.recordStore.getNumRecords() < 1) {
               this.recordStore.addRecord(data, 0, data.length);
            } else {
               this.recordStore.setRecord(1, data, 0, data.length);
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

      }
   }

   /**
    * Reads eight ints from record 1 of "rank". Every entry not read stays -1, so an empty store
    * gives four empty rows. The result has eight entries whatever the store holds.
    */
   public final int[] loadRank() {
      if (integrityKey11 != GuardTable.checks[11]) {
         return null;
      } else {
         System.out.println("in the loadRank");
         int[] ranks = new int[]{-1, -1, -1, -1, -1, -1, -1, -1};

         try {
            this.recordStore = RecordStore.openRecordStore("rank", true);
            byte[] record = this.recordStore.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            for(byte index = 0; index < 8; ++index) {
               ranks[index] = in.readInt();
            }
         } catch (Exception e) {
            e.printStackTrace();
         } finally {
            try {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            } catch (Exception e) {
               e.printStackTrace();
            }

         }

         System.out.println("after the loadRank");
         return ranks;
      }
   }

   /**
    * Serialises the roles and the board into memory first, then writes the bytes to record 1 and
    * the map id to record 2 of "RichManIV", adding each record when it is missing. The map id has
    * its own record so that loadLastPlayer can read it before the board is built.
    */
   public final void saveGame() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         ByteArrayOutputStream bytes = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(bytes);

         // Save record 1 layout: dealerIndex, then for each of the 3 roles: cellIndex, cash,
         // bank, motionType, facingRight, headCol, waitTicks, card count and the cards, then the
         // map's own state. loadGameState must read in exactly this order.
         try {
            out.writeByte(dealerIndex);

            for(int index = 0; index < 3; ++index) {
               Role role = players[index];
               out.writeByte(role.cellIndex);
               out.writeInt(role.cash);
               out.writeInt(role.bank);
               out.writeByte(role.motionType);
               out.writeBoolean(role.facingRight);
               out.writeByte(role.headCol);
               out.writeByte(role.waitTicks);
               byte[] cards;
               // cardList[0] is the count, and only that many ids after it are written.
               byte cardCount = (cards = role.cardList)[0];
               out.writeByte(cardCount);

               for(int card = 0; card < cardCount; ++card) {
                  out.writeByte(cards[card + 1]);
               }
            }

            board.saveState(out);
            byte[] data = bytes.toByteArray();

            try {
               this.recordStore = RecordStore.openRecordStore("RichManIV", true);
               if (this.recordStore.getNumRecords() < 1) {
                  this.recordStore.addRecord(data, 0, data.length);
               } else {
                  this.recordStore.setRecord(1, data, 0, data.length);
               }

               // Record 2 must come after record 1, so it is added only once a first record
               // exists.
               if (this.recordStore.getNumRecords() < 2) {
                  this.recordStore.addRecord(new byte[]{GameMap.mapId}, 0, 1);
               } else {
                  this.recordStore.setRecord(2, new byte[]{GameMap.mapId}, 0, 1);
               }
            } catch (RecordStoreFullException e) {
               e.printStackTrace();
            } catch (RecordStoreNotFoundException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            } finally {
               try {
                  this.recordStore.closeRecordStore();
               } catch (RecordStoreNotOpenException e) {
                  e.printStackTrace();
               } catch (RecordStoreException e) {
                  e.printStackTrace();
               }

               this.recordStore = null;
            }
         } catch (IOException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Reads the map id byte from record 2 without creating the store; on any store error
    * GameMap.mapId keeps its current value.
    */
   public final void loadLastPlayer() {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("RichManIV", false);
            byte[] record = this.recordStore.getRecord(2);
            GameMap.mapId = record[0];
         } catch (RecordStoreFullException e) {
            e.printStackTrace();
         } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         } finally {
            try {
               this.recordStore.closeRecordStore();
               this.recordStore = null;
            } catch (RecordStoreNotOpenException e) {
               e.printStackTrace();
            } catch (RecordStoreException e) {
               e.printStackTrace();
            }

         }

      }
   }

   /**
    * Reads record 1 back in the order saveGame wrote it. Each hand is rebuilt with its count at
    * index 0, each role's drawY is placed from GameMap.rowY, and the board then reads its own
    * part. A read error stops part way and leaves the remaining fields as they were.
    */
   public final void loadGameState() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         try {
            this.recordStore = RecordStore.openRecordStore("RichManIV", false);
            byte[] record = this.recordStore.getRecord(1);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));

            try {
               dealerIndex = in.readByte();

               for(int index = 0; index < 3; ++index) {
                  Role role;
                  (role = players[index]).cellIndex = in.readByte();
                  role.cash = in.readInt();
                  role.bank = in.readInt();
                  role.motionType = in.readByte();
                  role.facingRight = in.readBoolean();
                  role.headCol = in.readByte();
                  role.waitTicks = in.readByte();
                  byte cardCount = in.readByte();
                  (new StringBuffer()).append("cardNums =").append(cardCount).toString();
                  byte[] cards;
                  (cards = new byte[cardCount + 1])[0] = cardCount;

                  for(int card = 0; card < cardCount; ++card) {
                     cards[card + 1] = in.readByte();
                  }

                  role.cardList = cards;
                  role.drawY = GameMap.rowY - 20;
               }

               board.loadState(in);
            } catch (IOException e) {
               e.printStackTrace();
            }

            this.recordStore.closeRecordStore();
            this.recordStore = null;
         } catch (RecordStoreFullException e) {
            e.printStackTrace();
         } catch (RecordStoreNotFoundException e) {
            e.printStackTrace();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }

      }
   }

   /**
    * Stage 0 centres the current logo (anchor 3 is HCENTER|VCENTER) on a filled background. Stage
    * 1 asks about music, with the ok image at the bottom-left (anchor 36) and cancel at the
    * bottom-right (anchor 40), matching the -6 and -7 keys that handleStartKey reads.
    */
   private void drawSplash(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         if (this.splashStage == 0) {
            graphics.setColor(16777215);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (this.splashImage != null) {
               graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            }
         } else {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            graphics.setColor(16777215);
            String question = "是否打开音乐";
            graphics.setFont(smallFont);
            int textY = screenHeight >> 1;
            graphics.drawString(question, screenWidth - smallFont.stringWidth(question) >> 1, textY, 20);
            graphics.drawImage(this.okImage, 0, screenHeight, 36);
            graphics.drawImage(this.cancelImage, screenWidth, screenHeight, 40);
         }

      }
   }

   /**
    * Draws the title screens over the logo and version image: the main menu or an open page for
    * screenState 1, the three roles with the highlighted one's name for 2, and the city picture
    * with its region name for 3.
    */
   private void drawGameScreen(Graphics graphics) {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         if (this.splashImage != null) {
            graphics.drawImage(this.splashImage, screenWidth >> 1, screenHeight >> 1, 3);
            graphics.drawImage(this.versionImage, screenWidth >> 1, screenHeight, 33);
         }

         switch(this.screenState) {
         case 1:
            if (this.menuActive) {
               byte selected;
               if ((selected = this.menuItems[this.menuCursor]) == 3) {
                  this.drawTextPage(graphics);
               } else if (selected == 2) {
                  this.drawDeleteConfirm(graphics);
               } else if (selected == 4) {
                  UiDrawer.drawFrame(graphics, 1);
                  this.drawVolumeBars(graphics);
               }
               break;
            } else {
               // Each entry draws its underlay first and then one word1 row through a clip; rows
               // are 1 pixel apart, and the clip is reset after each entry.
               int itemY = 146;
               int itemWidth = this.word1Image.getWidth();
               int itemHeight = this.word1Image.getHeight() / 12;
               int itemX = screenWidth - itemWidth >> 1;

               for(int item = 0; item < this.menuItems.length; ++item) {
                  graphics.drawImage(this.underlayImage, screenWidth >> 1, itemY + itemHeight + 2, 33);
                  graphics.setClip(itemX, itemY, itemWidth, itemHeight);
                  if (this.menuCursor == item) {
                     graphics.drawImage(this.word1Image, itemX, itemY - itemHeight * (this.menuItems[item] + 6), 20);
                  } else {
                     graphics.drawImage(this.word1Image, itemX, itemY - itemHeight * this.menuItems[item], 20);
                  }

                  itemY += itemHeight + 1;
                  graphics.setClip(0, 0, screenWidth, screenHeight);
               }

               return;
            }
         case 2:
            UiDrawer.drawDialog(graphics, 193, Role.roleNames[this.menuCursor], 3);
            int centerX = screenWidth >> 1;
            UiDrawer.drawArrow(graphics, centerX - 55, 213, (byte)0);
            UiDrawer.drawArrow(graphics, centerX + 45, 213, (byte)1);
            // Only the role under the cursor is animated; handleScreenKey stops the previous role
            // when the cursor moves.
            players[this.menuCursor].clearRoleMotion();
            players[0].paintAt(graphics, 51, 203);
            players[1].paintAt(graphics, screenWidth >> 1, 203);
            players[2].paintAt(graphics, screenWidth - 51, 203);
            break;
         case 3:
            // The city image is a strip of 62×71 frames; the cursor picks a frame by shifting the
            // image 62 pixels left per step.
            int cityX = (screenWidth >> 1) - 31;
            graphics.setClip(cityX, 180, 62, 71);
            graphics.drawImage(this.cityImage, cityX - 62 * this.menuCursor, 180, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            UiDrawer.drawCaptionBox(graphics, 270, GameMap.regionNames[this.menuCursor], 3);
         }

      }
   }

   /**
    * Draws the loading bar: a 5-pixel outline at y 140 and a fill of screenWidth × loadProgress /
    * 100 pixels. On a 240-pixel screen at 40 percent the fill is 96 pixels; multiplying before
    * dividing keeps small percentages from truncating to 0.
    */
   private void drawLoading(Graphics graphics) {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         graphics.setColor(0);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         graphics.setColor(65280);
         graphics.drawRect(0, 140, screenWidth, 5);
         graphics.setColor(16711680);
         graphics.fillRect(0, 141, screenWidth * this.loadProgress / 100, 3);
         graphics.setColor(16777215);
         graphics.drawString("读取中...", screenWidth >> 1, 138, 33);
      }
   }

   /**
    * Draws one play frame: the map, markers for the other active roles, all roles with the current
    * one last so it lies on top, the overlay for the current playState, and the status panel.
    */
   private void drawPlayScreen(Graphics graphics) {
      if (integrityKey8 != GuardTable.checks[8]) {
         ;
      } else {
         (new StringBuffer()).append("in the render playState PlayState =").append(playState).toString();
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, screenWidth, screenHeight);
         board.paintMap(graphics);
         int leftCount = 0;
         int rightCount = 0;

         // Markers for the other players: behind on the left, ahead on the right.
         for(int index = 0; index < 3; ++index) {
            Role other;
            byte motion;
            if (index != currentPlayer && ((motion = (other = players[index]).motionType) == 0 || motion == 2 || motion == 1)) {
               int distance;
               // A stepDistance below 0 puts the role in the left column, with its distance made
               // positive; 0 or more puts it on the right. Each column stacks 30 pixels per
               // marker.
               if ((distance = board.stepDistance(players[currentPlayer].cellIndex, other.cellIndex)) < 0) {
                  int steps = distance * -1;
                  int iconY = 3 + leftCount * 30;
                  // The role's head is taken from column index of the 27-pixel positionImage
                  // strip. A 16×14 piece at x 81 of the same image marks the side: its lower row
                  // on the left, its upper row on the right.
                  graphics.setClip(20, iconY, 27, 27);
                  graphics.drawImage(this.positionImage, 20 - index * 27, iconY, 0);
                  graphics.setClip(2, iconY, 16, 14);
                  graphics.drawImage(this.positionImage, -79, iconY - 14, 0);
                  UiDrawer.drawNumber(11, iconY + 14, steps, graphics);
                  ++leftCount;
               } else {
                  int iconX = screenWidth - 47;
                  int iconY = 3 + rightCount * 30;
                  graphics.setClip(iconX, iconY, 27, 27);
                  graphics.drawImage(this.positionImage, iconX - index * 27, iconY, 0);
                  graphics.setClip(iconX + 27, iconY, 16, 14);
                  graphics.drawImage(this.positionImage, iconX - 81 + 27, iconY, 0);
                  UiDrawer.drawNumber(iconX + 36, iconY + 14, distance, graphics);
                  ++rightCount;
               }
            }
         }

         for(int index = 0; index < players.length; ++index) {
            if (index != currentPlayer) {
               players[index].paint(graphics);
            }
         }

         players[currentPlayer].paint(graphics);
         switch(playState) {
         case 1:
            if (this.phaseTimer > 0) {
               talkBox.draw(graphics);
            }
            break;
         case 2:
         default:
            break;
         case 3:
            this.drawOptionList(graphics);
            break;
         case 4:
            if (this.phaseTimer == 0) {
               effectPlayer.render(graphics);
            }
            break;
         case 5:
            drawBoardBackground(graphics);
            board.paintInfo(graphics, null, 2);
            Role.paintRoleMarks(graphics, 7, currentPlayer);
            break;
         case 6:
            if (this.phaseTimer > 0) {
               this.drawDiceRoll(graphics);
            }
            break;
         case 7:
            this.drawPlayerInfo(graphics);
            this.drawStartMenu(graphics);
            // The system menu draws the status panel itself and returns, so the menu is painted
            // over the panel rather than under it.
            return;
         case 8:
            this.handView.paintState(graphics);
            break;
         case 9:
            eventScene.paint(graphics);
            break;
         case 10:
            talkBox.draw(graphics);
            break;
         case 11:
         case 12:
            if (this.splashImage != null) {
               graphics.drawImage(this.splashImage, screenWidth >> 1, 30, 17);
            }
         }

         this.drawPlayerInfo(graphics);
         (new StringBuffer()).append("after the render playState PlayState =").append(playState).toString();
      }
   }

   /**
    * Music question: -6 turns music on at volume 60, -7 leaves it at 0, and either one opens the
    * title (gamePhase 2). Other keys return before lastKey is cleared, so they stay until
    * keyReleased.
    */
   private void handleStartKey() {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         currentKey = this.getLastKey();
         if (this.splashStage == 1) {
            switch(currentKey) {
            case -7:
               break;
            case -6:
               MusicPlayer.volume = 60;
               this.musicPlayer.startPlayback();
               break;
            default:
               return;
            }

            gamePhase = 2;
            this.setLastKey(0);
         }
      }
   }

   private void handleScreenKey() {
      if (integrityKey8 != GuardTable.checks[8]) {
         ;
      } else {
         currentKey = this.getLastKey();
         switch(this.screenState) {
         case 1:
            this.handleKey(currentKey);
            break;
         // Role choice: confirm fixes dealerIndex and opens the city choice, and back returns to
         // the menu. -3/4 and -4/8 step through roles 0–2 with wrap, stopping the animation of the
         // role being left.
         case 2:
            if (currentKey == -6 || currentKey == -5) {
               this.screenState = 3;
               dealerIndex = this.menuCursor;
               this.menuCursor = 0;
            } else if (currentKey == -7) {
               this.screenState = 1;
               this.menuCursor = 0;
            } else if (currentKey != -3 && currentKey != KEY_NUM4) {
               if (currentKey == -4 || currentKey == KEY_NUM8) {
                  players[this.menuCursor].stopRoleMotion();
                  ++this.menuCursor;
                  if (this.menuCursor > 2) {
                     this.menuCursor = 0;
                  }
               }
            } else {
               players[this.menuCursor].stopRoleMotion();
               --this.menuCursor;
               if (this.menuCursor < 0) {
                  this.menuCursor = 2;
               }
            }

            this.setLastKey(0);
            break;
         // City choice: confirm stores the city as GameMap.mapId and starts loading a new game;
         // back reopens the role choice on the chosen role.
         case 3:
            if (currentKey == -6 || currentKey == -5) {
               GameMap.mapId = this.menuCursor;
               this.loadedFromSave = false;
               gamePhase = 3;
            } else if (currentKey == -7) {
               this.screenState = 2;
               this.menuCursor = dealerIndex;
            } else if (currentKey != -3 && currentKey != KEY_NUM4) {
               if (currentKey == -4 || currentKey == KEY_NUM8) {
                  ++this.menuCursor;
                  if (this.menuCursor > 2) {
                     this.menuCursor = 0;
                  }
               }
            } else {
               --this.menuCursor;
               if (this.menuCursor < 0) {
                  this.menuCursor = 2;
               }
            }

            this.setLastKey(0);
         }

      }
   }

   /**
    * Handles the frame's key according to playState and clears lastKey at the end, whatever the
    * state did.
    */
   private void handlePlayKey() {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         currentKey = this.getLastKey();
         byte result;
         switch(playState) {
         case 1:
            // Keys are ignored while the turn message counts down.
            if (this.phaseTimer > 0) {
               break;
            }

            // -6 opens the option list, whose positions 0–2 lead to the cards, the map view and
            // the system menu.
            if (currentKey == -6) {
               playState = 3;
               this.menuItems = new byte[]{0, 1, 2};
               this.menuCursor = 0;
               break;
            }

            if (currentKey == KEY_POUND) {
               playState = 5;
               GameMap.selectIndex = players[currentPlayer].cellIndex;
               this.menuCursor = (byte)GameMap.selectIndex;
               break;
            }

            if (currentKey != KEY_NUM5 && currentKey != -5) {
               // Keys on the play screen: '#' opens the map view at the role's cell, '*' the cards,
               // '0' the system menu, and '5' or -5 rolls.
               if (currentKey == KEY_STAR) {
                  this.handView.beginCardSelection();
                  playState = 8;
               } else if (currentKey == KEY_NUM0) {
                  playState = 7;
                  this.menuCursor = 0;
                  this.menuItems = new byte[]{1, 3, 4, 5};
               }
               break;
            }

            // Rolling follows the same rules as computerTurn; a role in another motionType stays
            // in state 1.
            if (players[currentPlayer].motionType == 0) {
               diceResult = (byte)(UiDrawer.randomInt(6) + 1);
               playState = 6;
               players[currentPlayer].playRoleMotion();
            } else if (players[currentPlayer].motionType == 1) {
               diceResult = 1;
               players[currentPlayer].moveToGrid(diceResult, true);
               playState = 2;
            }
            break;
         case 2:
         case 4:
         default:
            break;
         case 3:
            if (currentKey == -6 || currentKey == -5) {
               if (this.menuCursor == 0) {
                  this.handView.beginCardSelection();
                  playState = 8;
               } else if (this.menuCursor == 1) {
                  playState = 5;
               } else if (this.menuCursor == 2) {
                  playState = 7;
                  this.menuCursor = 0;
                  this.menuItems = new byte[]{1, 3, 4, 5};
               }
            } else if (currentKey == -7) {
               this.menuCursor = 0;
               playState = 1;
            } else if (currentKey == -1) {
               --this.menuCursor;
               if (this.menuCursor < 0) {
                  this.menuCursor = (byte)(this.menuItems.length - 1);
               }
            } else if (currentKey == -2) {
               ++this.menuCursor;
               if (this.menuCursor >= this.menuItems.length) {
                  this.menuCursor = 0;
               }
            }

            this.setLastKey(0);
            break;
         case 5:
            // -3 and -4 move the map selection, and the cursor mirrors GameMap.selectIndex.
            if (currentKey == -7) {
               playState = 1;
            } else if (currentKey == -3) {
               board.moveSelectPrev();
            } else if (currentKey == -4) {
               board.moveSelectNext();
            }

            this.menuCursor = (byte)GameMap.selectIndex;
            break;
         case 6:
            // -5 skips the rest of the die display once the move has started.
            if (this.phaseTimer > 0 && currentKey == -5) {
               playState = 2;
               this.phaseTimer = 0;
            }
            break;
         case 7:
            // System menu, chosen by position: 0 resumes, 1 opens or turns text pages, 2 opens or
            // closes the volume page, and 3 saves and returns to the title.
            if (currentKey == -6 || currentKey == -5) {
               if (!this.menuActive) {
                  if (this.menuCursor == 0) {
                     playState = 1;
                     this.menuItems = null;
                  } else if (this.menuCursor == 1) {
                     this.menuActive = true;
                     this.dialogLines = UiDrawer.wrapText(utils.getCurrentText(), 156, smallFont);
                  } else if (this.menuCursor == 2) {
                     this.menuActive = true;
                  } else if (this.menuCursor == 3) {
                     // The game is written before resetGame drops board and the roles that
                     // saveGame reads.
                     this.saveGame();
                     this.resetGame();
                     this.startNewGame();
                     gamePhase = 2;
                  }
               } else if (this.menuCursor == 2) {
                  this.menuActive = false;
               } else if (this.menuCursor == 1) {
                  utils.nextText();
                  this.dialogLines = UiDrawer.wrapText(utils.getCurrentText(), 156, smallFont);
               }
            } else if (currentKey == -7) {
               if (this.menuActive) {
                  this.menuActive = false;
               } else {
                  playState = 1;
               }
            } else if (currentKey == -3 || currentKey == KEY_NUM4) {
               // Volume steps here are 10 rather than the title menu's 14; drawVolumeBars still
               // fills volume / 14 bars, so 30 shows two.
               MusicPlayer.volume -= 10;
               if (MusicPlayer.volume < 0) {
                  MusicPlayer.volume = 0;
               }

               this.musicPlayer.startPlayback();
            } else if (currentKey == -4 || currentKey == KEY_NUM8) {
               MusicPlayer.volume += 10;
               if (MusicPlayer.volume > 100) {
                  MusicPlayer.volume = 100;
               }

               this.musicPlayer.startPlayback();
            } else if (currentKey == -1) {
               if (this.menuActive) {
                  break;
               }

               --this.menuCursor;
               if (this.menuCursor < 0) {
                  this.menuCursor = (byte)(this.menuItems.length - 1);
               }
            } else if (currentKey == -2) {
               if (this.menuActive) {
                  break;
               }

               ++this.menuCursor;
               if (this.menuCursor >= this.menuItems.length) {
                  this.menuCursor = 0;
               }
            }
            break;
         case 8:
            // The key-driven role's card screen takes the keys. Result 1 returns to state 1,
            // passing the turn if the role cannot move. Result 2 plays an effect and then
            // continues the turn, 3 moves targetIndex + 1 steps, and 4 plays an effect and then
            // starts the cell event. Results 2–4 remove handView.lastKey from the hand.
            if (currentPlayer == dealerIndex) {
               if ((result = this.handView.handleKey()) == 1) {
                  playState = 1;
                  byte motion;
                  if ((motion = players[currentPlayer].motionType) == 0 || motion == 1) {
                     break;
                  }

                  if (this.advanceTurn()) {
                     if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                        this.phaseTimer = 1;
                     }
                  } else {
                     talkBox.chooseMessage(currentPlayer, 10);
                  }
               } else if (result == 2) {
                  this.phaseTimer = 0;
                  playState = 4;
                  pendingAction = 2;
                  players[currentPlayer].consumeCard(this.handView.lastKey);
               } else if (result == 3) {
                  diceResult = (byte)(this.handView.targetIndex + 1);
                  players[currentPlayer].moveToGrid(diceResult, true);
                  playState = 2;
                  players[currentPlayer].consumeCard(this.handView.lastKey);
               } else if (result == 4) {
                  this.phaseTimer = 0;
                  playState = 4;
                  pendingAction = 4;
                  players[currentPlayer].consumeCard(this.handView.lastKey);
               }
            } else if (currentKey == -6 || currentKey == -5) {
               if ((result = this.handView.applyNpcCard()) == 2) {
                  playState = 4;
                  pendingAction = 2;
               } else if (result == 3) {
                  players[currentPlayer].moveToGrid(diceResult, false);
                  playState = 2;
               } else if (result == 4) {
                  playState = 4;
                  pendingAction = 4;
               }
            } else if (currentKey == -1 || currentKey == -2) {
               this.handView.handleKey();
            }
            break;
         case 9:
            // Event results: 1 passes the turn, 2 plays an effect and then passes the turn, and 3
            // plays an effect and then starts the event of the role's current cell again.
            byte eventResult = eventScene.handleKey(currentKey);
            (new StringBuffer()).append("result =").append(eventResult).toString();
            if (eventResult == 1) {
               playState = 1;
               boolean advanced = this.advanceTurn();
               System.out.println((new StringBuffer()).append("after handActiveRoleTransition flag =").append(advanced).toString());
               if (advanced) {
                  if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                     this.phaseTimer = 1;
                  }
               } else {
                  talkBox.chooseMessage(currentPlayer, 10);
               }
            } else if (eventResult == 2) {
               this.phaseTimer = 0;
               playState = 4;
               pendingAction = 1;
            } else if (eventResult == 3) {
               this.phaseTimer = 0;
               playState = 4;
               pendingAction = 3;
            }
            break;
         case 10:
            // Confirming bankruptcy marks the role out (motionType 7) and frees its cells. If the
            // key-driven role goes out, the game is lost. Otherwise the game is won when the other
            // computer role is already out; if not, play passes on.
            if (currentKey == -5 || currentKey == -6) {
               players[currentPlayer].motionType = 7;
               board.releaseCellsOf(currentPlayer);
               if (currentPlayer == dealerIndex) {
                  playState = 12;
                  this.phaseTimer = 0;
                  this.splashImage = UiDrawer.loadImage("lose.png");
               } else {
                  int otherOut = 0;

                  for(int index = 0; index < 3; ++index) {
                     Role role = players[index];
                     if (index != dealerIndex && index != currentPlayer && role.motionType == 7) {
                        otherOut = 1;
                        break;
                     }
                  }

                  if (otherOut != 0) {
                     playState = 11;
                     this.phaseTimer = 0;
                     this.splashImage = UiDrawer.loadImage("win.png");
                  } else {
                     playState = 1;
                     if (this.advanceTurn()) {
                        if (talkBox.chooseMessage(currentPlayer, 0) && playState == 1) {
                           this.phaseTimer = 1;
                        }
                     } else {
                        talkBox.chooseMessage(currentPlayer, 10);
                     }
                  }
               }
            }
            break;
         case 11:
         case 12:
            // phaseTimer stops at 41. The screen ends on any key after 10 frames, or by itself at
            // 40; a win is first entered in the rankings, and then the game resets to the title.
            if (this.phaseTimer <= 40) {
               ++this.phaseTimer;
            }

            if (currentKey != 0 && this.phaseTimer >= 10 || this.phaseTimer >= 40) {
               if (playState == 11) {
                  this.insertRank();
               }

               this.splashImage = null;
               this.resetGame();
               this.startNewGame();
               gamePhase = 2;
            }
         }

         this.setLastKey(0);
         (new StringBuffer()).append("after the handKeyPressed playState =").append(playState).toString();
      }
   }

   /**
    * Sets both loop flags and creates the game thread on the first call; later calls only set the
    * flags.
    */
   public final void startThread() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         visible = true;
         threadActive = true;
         if (this.gameThread == null) {
            this.gameThread = new Thread(this);
            this.gameThread.start();
         }

      }
   }

   /**
    * run calls this after its loop ends; quitting is left to Main.instance.
    */
   public final void exitApp() {
      if (integrityKey13 != GuardTable.checks[13]) {
         ;
      } else {
         Main.instance.quit();
      }
   }

   /**
    * Passes the frame's key to the handler for the current gamePhase; loading (phase 3) takes no
    * keys.
    */
   public final void updateLogic() {
      if (integrityKey11 != GuardTable.checks[11]) {
         ;
      } else {
         switch(gamePhase) {
         case 1:
            this.handleStartKey();
            break;
         case 2:
            this.handleScreenKey();
            break;
         case 3:
         default:
            break;
         case 4:
            this.handlePlayKey();
         }

      }
   }

   /**
    * Runs the timed work of the current phase: the blocking splash or load sequence, or one
    * play-state step.
    */
   public final void updateRender() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         switch(gamePhase) {
         case 1:
            this.runSplash();
            break;
         case 2:
         default:
            break;
         case 3:
            this.loadGame();
            break;
         case 4:
            if (!this.splashDone || !this.frameDrawn) {
               this.updatePlayState();
            }
         }

      }
   }

   public final int getLastKey() {
      return integrityKey12 != GuardTable.checks[12] ? 0 : lastKey;
   }

   public final void setLastKey(int keyCode) {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         lastKey = keyCode;
      }
   }

   /**
    * The platform calls this when the canvas leaves the display; run stops drawing frames until
    * showNotify.
    */
   public final void hideNotify() {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         visible = false;
      }
   }

   public final void showNotify() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         visible = true;
      }
   }

   /**
    * Releasing any key clears lastKey, so a key its handler did not consume stops being seen.
    */
   public final void keyReleased(int keyCode) {
      if (integrityKey10 != GuardTable.checks[10]) {
         ;
      } else {
         lastKey = 0;
      }
   }

   /**
    * Stores the key for the next frame's handler and feeds the digit keys (codes 48–57, '0' to
    * '9') into secretCode.
    */
   public final void keyPressed(int keyCode) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         lastKey = keyCode;
         // Cheat input: "1111" followed by digits; a code of 111100 plus an offset triggers an action below.
         switch(keyCode) {
         // Digits other than 1 extend the code only once it has reached 1111; before that they
         // reset it. Example: 1111, then 0 and 5, gives 11110 and then 111105, which adds card 5.
         case 48:
         case 50:
         case 51:
         case 52:
         case 53:
         case 54:
         case 55:
         case 56:
         case 57:
            if (this.secretCode >= 1111 && this.secretCode < 111110) {
               this.secretCode *= 10;
               this.secretCode += keyCode - 48;
            } else {
               this.secretCode = 0;
            }
            break;
         // The 1 key builds 1, 11, 111, 1111 and 11111 in turn, and appends a 1 to codes from 1112
         // to 11118. Six presses of 1 give 111111, which is code 11 and adds card 11.
         case 49:
            if (this.secretCode == 0) {
               this.secretCode = 1;
            } else if (this.secretCode == 1) {
               this.secretCode = 11;
            } else if (this.secretCode == 11) {
               this.secretCode = 111;
            } else if (this.secretCode == 111) {
               this.secretCode = 1111;
            } else if (this.secretCode == 1111) {
               this.secretCode = 11111;
            } else if (this.secretCode > 1111 && this.secretCode < 11119) {
               this.secretCode *= 10;
               ++this.secretCode;
            } else {
               this.secretCode = 0;
            }
            break;
         default:
            break;
         }

         System.out.println((new StringBuffer()).append("secretKey =").append(this.secretCode).toString());
         // Codes reach 111100 only at the sixth digit. The action is picked by code - 111100: 0–13
         // adds that card to the current player; 30–32, 40–42 and 50–52 zero cash, bank or
         // both of player code % 10. Example: 111141 zeroes players[1].bank. Any other six-digit
         // code does nothing and only resets.
         if (this.secretCode >= 111100) {
            int code;
            if ((code = this.secretCode - 111100) >= 0 && code <= 13) {
               players[currentPlayer].addCard((byte)code);
            } else if (code >= 30 && code < 33) {
               players[code - 30].cash = 0;
            } else if (code >= 40 && code < 43) {
               players[code - 40].bank = 0;
            } else if (code >= 50 && code < 53) {
               int target = code - 50;
               players[target].bank = 0;
               players[target].cash = 0;
            }

            this.secretCode = 0;
         }

         // Makes the next play frame draw even when splashDone is set.
         this.frameDrawn = false;
      }
   }

   public final void paint(Graphics graphics) {
      if (integrityKey12 != GuardTable.checks[12]) {
         ;
      } else {
         switch(gamePhase) {
         case 1:
            this.drawSplash(graphics);
            break;
         case 2:
            this.drawGameScreen(graphics);
            break;
         case 3:
            this.drawLoading(graphics);
            break;
         case 4:
            if (!this.splashDone || !this.frameDrawn) {
               this.drawPlayScreen(graphics);
            }

            // Marks the play frame as drawn; the next key press clears the mark.
            this.frameDrawn = true;
         }

      }
   }

   /**
    * Frame loop. While visible, each frame handles keys, updates, repaints and waits for the
    * paint, then sleeps for whatever is left of frameDelay: a 20 ms frame sleeps 30 ms, and a 60
    * ms frame does not sleep. While hidden, the outer loop keeps calling updateLogic without
    * drawing. When threadActive goes false the loop ends and exitApp runs.
    */
   public final void run() {
      if (integrityKey9 != GuardTable.checks[9]) {
         ;
      } else {
         while(threadActive) {
            while(visible) {
               long elapsed = System.currentTimeMillis();
               this.updateLogic();
               this.updateRender();
               this.repaint();
               // serviceRepaints returns only after the pending paint has run, so the next update
               // does not change state while a frame is being drawn.
               this.serviceRepaints();
               if ((elapsed = System.currentTimeMillis() - elapsed) < frameDelay) {
                  try {
                     Thread.sleep(frameDelay - elapsed);
                  } catch (InterruptedException e) {
                     e.printStackTrace();
                  }
               }
            }

            this.updateLogic();
         }

         this.exitApp();
      }
   }

   static {
      // System face, plain style, small size: the font used for the wrapped text pages and the
      // prompts.
      smallFont = Font.getFont(0, 0, 8);
      Font.getFont(32, 0, 16);
   }
}
