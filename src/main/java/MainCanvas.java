/*
 * Runs a fixed 240x320 MIDP game screen as a state machine driven by the static state byte: paint
 * dispatches on state each frame, and keyPressed dispatches on the same byte to handle input and
 * change screens. Most drawing only queues sprites and text in SpriteDrawer, and flushSprites at
 * the end of every paint sorts and draws that queue; fillScreen and drawImage calls draw at once
 * and so end up beneath all queued items. The shared stepCounter is reset by setState and serves
 * as the frame counter of animated screens, the cursor row of menus and the page of the help list.
 * A single boolean, savedFlag, is kept in the record store named "zzdhx"; it decides whether the
 * first main-menu item starts the game or leads to the pay prompt, send-info and waiting screens.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class MainCanvas extends Canvas {

   public static byte spareByte = 0;
   public static final int screenWidth = 240;
   public static final int screenHeight = 320;
   protected static final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
   protected static final Font mediumFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
   protected static final Font largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
   /**
    * Negative values are the device codes for the arrow, soft, fire and back keys; key0 to key9
    * are the character codes of the digits, so 48 is '0' and 53 is '5'.
    */
   public static final int keyUp = -1;
   public static final int keyDown = -2;
   public static final int keyLeft = -3;
   public static final int keyRight = -4;
   public static final int keyLeftSoft = -6;
   public static final int keyRightSoft = -7;
   public static final int keyFire = -5;
   public static final int keyBack = -11;
   public static final byte key0 = 48;
   public static final byte key1 = 49;
   public static final byte key2 = 50;
   public static final byte key3 = 51;
   public static final byte key4 = 52;
   public static final byte key5 = 53;
   public static final byte key6 = 54;
   public static final byte key7 = 55;
   public static final byte key8 = 56;
   public static final byte key9 = 57;
   /**
    * Screen states: the negative splash states advance -3, -2, -1 through keyPressed, and the
    * other values are the cases of paint and keyPressed.
    */
   protected static final byte stateSplash3 = -3;
   protected static final byte stateSplash2 = -2;
   protected static final byte stateSplash1 = -1;
   protected static final byte stateIntro = 0;
   protected static final byte stateLoading = 1;
   protected static final byte stateMainMenu = 2;
   protected static final byte stateGameMenu = 3;
   protected static final byte stateSettings = 4;
   protected static final byte stateHelpList = 5;
   protected static final byte stateAbout = 6;
   protected static final byte stateInGame = 7;
   protected static final byte stateGameOverMenu = 8;
   protected static final byte statePaused = 9;
   protected static final byte stateStory = 10;
   protected static final byte stateStoryEnd = 11;
   protected static final byte stateUnused13 = 13;
   protected static final byte stateLevelStart = 14;
   protected static final byte stateLevelEnd = 15;
   protected static final byte statePlayerEntry = 16;
   protected static final byte stateCredits = 17;
   protected static final byte stateLoseMessage = 18;
   protected static final byte stateMenuBlank = 19;
   protected static final byte stateConfirm = 20;
   protected static final byte statePayPrompt = 21;
   protected static final byte stateSendInfo = 22;
   protected static final byte stateWaiting = 23;
   protected static final byte stateRipple = 99;
   protected static final byte stateFadeTiles = 100;
   /**
    * Starting at stateSplash2 makes the first frames show the image 8 splash, then splash 1, then
    * the credits animation.
    */
   static byte state = -2;
   static byte previousState = -2;
   static int spareCounter = 0;
   /**
    * Zeroed by every setState; animated screens count frames with it, while the menus read it as
    * the highlighted row and the help list reads it as the page.
    */
   static int stepCounter = 0;
   static int spareNumber = 0;
   static int hudOffset = 37;
   static boolean soundEnabled = true;
   static boolean soundOff = false;
   public static int frameCount = 0;
   public static boolean levelComplete = false;
   public static boolean flagA = false;
   GameLogic game;
   public static final int FLAG_16 = 16;
   static MainCanvas instance;
   int unusedIndex = 0;
   /**
    * Source rectangles {x, y, width, height} in image 5 for the menu labels; the menu methods pick
    * labels by index, and entry 8 is the same area as the highlight bar they draw under the
    * selected row.
    */
   short[][] spriteRects = new short[][]{{0, 0, 73, 14}, {0, 20, 73, 14}, {0, 40, 73, 14}, {0, 60, 73, 14}, {0, 80, 73, 14}, {0, 99, 73, 15}, {0, 116, 73, 14}, {0, 134, 73, 15}, {0, 149, 79, 19}};
   static boolean musicOn;
   int selection;
   boolean upPressed = false;
   boolean downPressed = false;
   int lastKey;
   byte[][] hudRects = new byte[][]{{0, 0, 44, 13}, {44, 0, 32, 13}, {0, 13, 33, 24}, {33, 13, 41, 19}, {0, 37, 30, 19}, {77, 0, 9, 15}, {74, 17, 21, 15}, {33, 32, 30, 15}, {64, 32, 26, 14}, {71, 46, 24, 13}, {57, 46, 13, 13}, {34, 50, 7, 7}};
   short[][] sprites = new short[][]{{43, 121, 11, 0}, {29, 128, 10, 1}, {6, 137, 6, 0}, {-12, 155, 9, 1}, {30, 162, 1, 1}, {63, 157, 3, 1}, {95, 152, 2, 1}, {122, 143, 0, 1}, {146, 128, 4, 1}, {156, 92, 7, 1}, {143, 78, 5, 1}};
   short[][] iconRects = new short[][]{{141, 93, 10, 0}, {150, 108, 6, 1}, {134, 119, 1, 0}, {87, 115, 3, 0}, {58, 120, 2, 0}, {25, 111, 0, 0}, {10, 101, 4, 0}, {0, 67, 7, 0}, {21, 53, 5, 0}, {-100, -100, 11, 0}, {-100, -100, 11, 0}};
   short[][] animFrames = new short[][]{{86, 17, 0, 0, 0}, {88, 17, 1, 0, 1}, {91, 17, 2, 0, -1}, {88, 17, 1, 1, -1}, {87, 17, 0, 1, 1}, {88, 17, 1, 1, 0}, {91, 17, 2, 0, -1}, {88, 17, 1, 0, 1}, {86, 17, 0, 0, 0}, {87, 17, 1, 1, 1}, {86, 17, 0, 1, 0}};
   short[][] itemPositions = new short[][]{{84, 10, 3}, {87, 13, 4}};
   int spareValue;
   int spareStep;
   short[] frameDelays = new short[]{1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1};
   int flags;
   byte textScroll;
   byte storyIndex;
   String[] storyLines;
   boolean textDone = false;
   boolean textSingle = true;
   byte choiceIndex;
   /**
    * Drawn by drawAbout one entry per 25-pixel row; the first entry is empty, so the visible text
    * starts one row down.
    */
   private static final String[] supportLines = new String[]{"", "客服邮箱:", "service@game.example", "客服电话:", "000-0000-0000"};
   /**
    * Paged six lines at a time by drawHelpList; its 38 entries give 7 pages, the last holding only
    * entries 36 and 37.
    */
   static final String[] helpTexts = new String[]{"游戏描述", "伟大的精灵国王", "子萨格拉罗斯正", "在树林中休息，", "当他醒来的时候", "，却已不在自己", "的国度，他来到", "了一个完全陌生", "的世界。一个奇", "异的声音突然出", "现和他对话，告", "诉了他这个世界", "所发生的异变。", "希望精灵王子可", "以帮助他们！作", "为精灵的王子，", "萨格拉罗斯欣然", "同意了！决定帮", "助这个世界的人", "们恢复这个世界", "的秩序。", "", "按键说明", "方向键左右-移动", "方向键上-跳", "数字4,6-移动", "数字2-跳", "数字5-抓人，", "投掷敌人", "数字3，1-斜", "跳", "连按两次上飞行", "抓住敌人时连按", "上为二段跳", "游戏中的门需要", "钥匙打开", "在高处时按7号", "键观察下方"};
   /**
    * Recomputed on every drawHelpList call; the page limit in keyPressed reads the value from the
    * most recent draw.
    */
   private int helpPages;
   /**
    * Either 0 or 1, used as the index into the on/off labels of drawSettings and toggled together
    * with soundOff.
    */
   int soundSetting = 0;
   boolean paused = false;
   byte creditIndex = 0;
   byte creditPos = 0;
   /**
    * Rectangles {x, y, width, height} in image 50 that the part tables of drawCharacter refer to
    * by index.
    */
   short[][] characterRects = new short[][]{{0, 0, 165, 94}, {0, 94, 165, 94}, {0, 188, 78, 58}, {78, 188, 49, 49}, {127, 191, 39, 33}};
   /**
    * Send rounds already completed; drawSendInfo shows it plus one, and drawWaiting unlocks the
    * game once it exceeds 1, giving three rounds (0, 1, 2).
    */
   int retryCount = 0;
   /**
    * Frames spent on the waiting screen; it is reset each time it reaches 10.
    */
   int waitTicks = 0;
   /**
    * Keeps keyPressed from starting a second Loader thread while one is already running.
    */
   static boolean loading = false;
   /**
    * The one value stored in the record store; while false, the main menu's first item goes to the
    * pay prompt instead of loading a level.
    */
   boolean savedFlag = false;
   RecordStore recordStore;
   private Object lock;

   /**
    * Uncovers the screen with a grid of 16-pixel tiles, 21 rows by 17 columns, with odd rows
    * shifted 8 pixels left so the 240x320 area stays covered. Each frame every tile shrinks by 2
    * pixels per side around its centre: at step 3 a tile starts 3 pixels in and is 10 wide, and at
    * step 8 it has width 0. After steps 0 to 8 the game gets one updateFrame and the main menu
    * takes over.
    */
   private void drawFadeTiles(Graphics graphics, int originX, int originY) {
      if(stepCounter <= 8) {
         for(int row = 0; row < 21; ++row) {
            for(int col = 0; col < 17; ++col) {
               int tileX = originX + col * 16 - row % 2 * 16 / 2 + stepCounter;
               int tileY = originY + row * 16 + stepCounter;
               // Width and height reach 0 at step 8, the last frame drawn, so no tile is left at
               // the switch.
               int tileWidth = 16 - stepCounter * 2;
               int tileHeight = 16 - stepCounter * 2;
               SpriteDrawer.addSprite((byte)1, tileX, tileY, tileWidth, tileHeight, true, 16 | 4, 0, Layout.originY + 221);
            }
         }

         ++stepCounter;
      } else {
         this.game.updateFrame();
         setState(stateMainMenu);
      }

   }

   /**
    * Mirror of drawFadeTiles for the entry effect: each tile grows horizontally from its centre,
    * width 2*step at offset 8-step, so step 0 is invisible and step 8 is a full 16-pixel tile.
    * Once the screen is covered, stateFadeTiles shrinks the tiles back off the menu background.
    */
   private void drawRippleIntro(Graphics graphics) {
      Layout.setOrigin(0, 0);
      if(stepCounter <= 8) {
         for(int row = 0; row < 21; ++row) {
            for(int col = 0; col < 17; ++col) {
               SpriteDrawer.addSprite((byte)1, col * 16 - row % 2 * 16 / 2 + (8 - stepCounter), row * 16, stepCounter * 2, 16, true, 16 | 4, 0, 200);
            }
         }

         ++stepCounter;
      } else {
         setState(stateFadeTiles);
      }

   }

   /**
    * The save is read before anything else, so savedFlag is set before the main menu can take
    * input; the static instance is assigned before GameLogic is built.
    */
   public MainCanvas() {
      this.loadSave();
      this.setFullScreenMode(true);
      instance = this;
      this.game = new GameLogic();
   }

   /**
    * Every transition zeroes stepCounter, which restarts animations and puts menu cursors on the
    * first row; callers that need another value set it after this call. previousState lets
    * settings, help and about return to whichever screen opened them.
    */
   public static void setState(byte newState) {
      stepCounter = 0;
      previousState = state;
      state = newState;
   }

   /**
    * Clears to black directly, then queues the full-screen background sprite at the Layout origin.
    */
   private void drawBackground(Graphics graphics) {
      this.fillScreen(graphics, 0);
      SpriteDrawer.addSprite((byte)1, Layout.originX, Layout.originY, 240, 320, true, 20, 3768037, 0);
   }

   /**
    * Four labels, spriteRects entries 0, 4, 2 and 5, sit in rows 24 pixels apart from y 106, and
    * the highlight bar is placed 3 pixels above and left of the row in stepCounter. For example,
    * with stepCounter 2 the bar is at originY + 151 and the third label at originY + 154.
    * keyPressed maps the rows to start, help, about and exit.
    */
   private void drawMainMenu(Graphics graphics) {
      this.fillScreen(graphics, 16777215);
      byte[] items = new byte[]{0, 4, 2, 5};
      this.drawBackground(graphics);
      SpriteDrawer.addSprite(5, Layout.originX + 79, Layout.originY + 103 + stepCounter * 24, 0, 149, 79, 19, 20, (byte)0, 100);

      for(int i = 0; i < items.length; ++i) {
         SpriteDrawer.addSprite(5, Layout.originX + 82, Layout.originY + 106 + i * 24, this.spriteRects[items[i]], 20, (byte)0, 100);
      }

   }

   /**
    * Same layout as the main menu with three labels (entries 1, 4, 7) from y 116; the direct
    * fillScreen after drawBackground still ends up beneath the queued background, because queued
    * sprites are drawn only at flush. Rows map to resume, help and main menu.
    */
   private void drawGameMenu(Graphics graphics, int originX, int originY) {
      this.drawBackground(graphics);
      byte[] items = new byte[]{1, 4, 7};
      this.fillScreen(graphics, 0);
      SpriteDrawer.addSprite(5, Layout.originX + 79, Layout.originY + 113 + stepCounter * 24, 0, 149, 79, 19, 20, (byte)0, 100);

      for(int i = 0; i < items.length; ++i) {
         SpriteDrawer.addSprite(5, Layout.originX + 82, Layout.originY + 116 + i * 24, this.spriteRects[items[i]], 20, (byte)0, 100);
      }

   }

   /**
    * Draws at once rather than queuing, covering the 240x320 area at the current Layout origin.
    */
   public void fillScreen(Graphics graphics, int color) {
      graphics.setColor(color);
      graphics.fillRect(Layout.originX, Layout.originY, 240, 320);
   }

   /**
    * The counter is incremented first, so frames 1 to 25 draw the text at y = 5 * step, from 5 to
    * 125; the cap of 160 is never reached before frame 26 moves to the main menu.
    */
   private void drawGameLost() {
      ++stepCounter;
      if(stepCounter > 25) {
         setState(stateMainMenu);
      } else {
         SpriteDrawer.addText((byte)4, "游戏失败", 120, Math.min(stepCounter * 5, 160), 16 | 1, 15790335, 0);
      }

   }

   /**
    * Picks the splash image by state code and draws it centred on the screen (HCENTER | VCENTER)
    * for frames 1 to 9. On the tenth frame it calls keyPressed with '0' itself, so the splash
    * advances on its own; a real key press advances it earlier through the same path.
    */
   private void drawSplash(Graphics graphics, int splash) {
      Image image = null;
      switch(splash) {
      case -3:
         image = SpriteDrawer.getImage(6);
         break;
      case -2:
         image = SpriteDrawer.getImage(8);
         break;
      case -1:
         image = SpriteDrawer.getImage(2);
      }

      ++stepCounter;
      if(stepCounter < 10) {
         this.fillScreen(graphics, 16777215);
         graphics.drawImage(image, 120, 160, 1 | 2);
      } else {
         this.keyPressed(48);
      }

   }

   /**
    * Called for each frame; each case draws or queues one screen and may change state, and every
    * path ends in flushSprites so queued items are drawn once and the queue is emptied for the
    * next frame.
    */
   protected void paint(Graphics graphics) {
      graphics.setFont(largeFont);
      switch(state) {
      case stateSplash3:
         this.drawSplash(graphics, -3);
         break;
      case stateSplash2:
         this.drawSplash(graphics, -2);
         break;
      case stateSplash1:
         this.drawSplash(graphics, -1);
         break;
      case stateLoading:
         // Translating by the negative Layout origin cancels the origin that the drawing code adds
         // back, so these screens land at the same place on the screen whatever the current origin
         // is.
         graphics.translate(-Layout.originX, -Layout.originY);
         this.drawLoading(graphics);
         break;
      case stateMainMenu:
         this.fillScreen(graphics, 0);
         // Resetting the origin makes the Layout-relative menu coordinates equal to screen
         // coordinates.
         Layout.setOrigin(0, 0);
         this.drawMainMenu(graphics);
         break;
      case stateGameMenu:
         graphics.translate(-Layout.originX, -Layout.originY);
         this.drawGameMenu(graphics, Layout.originX, Layout.originY);
         break;
      case stateSettings:
         graphics.translate(-Layout.originX, -Layout.originY);
         this.fillScreen(graphics, 0);
         this.drawSettings(graphics);
         break;
      case stateHelpList:
         graphics.translate(-Layout.originX, -Layout.originY);
         this.fillScreen(graphics, 0);
         this.drawHelpList(graphics);
         break;
      case stateAbout:
         this.fillScreen(graphics, 0);
         this.drawAbout(graphics);
         break;
      case stateInGame:
         // Game logic advances before rendering, so each frame shows the state after that frame's
         // update.
         this.game.play();
         this.game.render(graphics, true);
         ++frameCount;
         // The paused flag set by showNotify moves to statePaused without setState, so
         // previousState and stepCounter stay as they were after this one game frame.
         if(paused) {
            state = statePaused;
         }
         break;
      case stateGameOverMenu:
         this.fillScreen(graphics, 0);
         this.drawGameOverMenu(graphics);
         break;
      case statePaused:
         graphics.setColor(1193046);
         graphics.drawString("暂停", 120, 160, 16 | 1);
         // The flag is consumed here, so only the one frame that follows showNotify runs the game
         // before pausing again.
         paused = false;
         break;
      case stateStory:
         this.game.render(graphics, true);
         // The text panel is drawn 11 pixels above the Layout origin on top of the rendered level.
         this.drawStoryText(graphics, Layout.originX, Layout.originY - 11);
         ++frameCount;
         break;
      case stateStoryEnd:
         this.game.render(graphics, false);
         ++frameCount;
         break;
      default:
         break;
      case stateLevelStart:
         // One level frame is rendered, then startPlayerEntry switches at once to the entry
         // animation.
         this.game.render(graphics, false);
         this.startPlayerEntry(graphics);
         break;
      case stateLevelEnd:
         // A finished level leads to the lose message, game over menu or next loading screen,
         // chosen by chooseNextScreen.
         this.chooseNextScreen(graphics);
         break;
      case statePlayerEntry:
         this.animatePlayerEntry(graphics);
         break;
      case stateCredits:
         this.drawCredits(graphics);
         break;
      case stateLoseMessage:
         this.fillScreen(graphics, 0);
         this.drawGameLost();
         break;
      case stateMenuBlank:
         this.fillScreen(graphics, 0);
         break;
      case statePayPrompt:
         this.drawPayPrompt();
         break;
      case stateSendInfo:
         this.drawSendInfo(graphics, this.retryCount);
         break;
      case stateWaiting:
         this.drawWaiting(graphics);
         break;
      case stateRipple:
         this.drawRippleIntro(graphics);
         break;
      case stateFadeTiles:
         this.drawBackground(graphics);
         this.drawFadeTiles(graphics, 0, 0);
      }

      // Queued items are drawn only here, after every case, in sort-key order.
      this.flushSprites(graphics);
   }

   /**
    * The player's visibility follows game.playerReady on each frame while an effect is spawned 8
    * pixels left of and below the player. The counter starts at 1 (set by startPlayerEntry), so
    * effects are spawned for steps 1 to 5, and when it passes 5 the player is put in state 9 and
    * play begins.
    */
   private void animatePlayerEntry(Graphics graphics) {
      this.game.player.visible = this.game.playerReady;
      int effectX = this.game.player.baseX - 8;
      int effectY = this.game.player.y + 8;
      GameLogic.spawnEffect(effectX, effectY, 5, 0);
      ++stepCounter;
      if(stepCounter > 5) {
         Player.animating = false;
         this.game.player.setState((byte)9);
         setState(stateInGame);
      }

   }

   /**
    * Three labels (entries 6, 7, 5) from y 128 with the highlight bar in the stepCounter row;
    * keyPressed maps the rows to retry, main menu and exit.
    */
   private void drawGameOverMenu(Graphics graphics) {
      Layout.setOrigin(0, 0);
      this.fillScreen(graphics, 16777215);
      byte[] items = new byte[]{6, 7, 5};
      this.drawBackground(graphics);
      SpriteDrawer.addSprite(5, Layout.originX + 79, Layout.originY + 125 + stepCounter * 24, 0, 149, 79, 19, 20, (byte)0, 100);

      for(int i = 0; i < items.length; ++i) {
         SpriteDrawer.addSprite(5, Layout.originX + 82, Layout.originY + 128 + i * 24, this.spriteRects[items[i]], 20, (byte)0, 100);
      }

   }

   /**
    * Loads the level in steps: game.loadStep receives stepCounter 0 through 11, one per frame, and
    * the state moves to level start once the counter reaches 12. The filled bar is drawn 126 *
    * step / 10 pixels tall over its empty frame, so step 5 shows 63 pixels; the dots after the
    * text appear on even steps only.
    */
   private void drawLoading(Graphics graphics) {
      this.fillScreen(graphics, 0);
      int steps = 10;
      int barX = Layout.originX + 59;
      int barY = Layout.originY + 83;
      SpriteDrawer.addSprite(3, barX, barY, 120, 0, 120, 126, 20, (byte)0, 1);
      SpriteDrawer.addSprite(3, barX, barY, 0, 0, 120, 126 * stepCounter / steps, 20, (byte)0, 2);
      SpriteDrawer.addText((byte)4, "载入中", Layout.originX + 120, Layout.originY + 280, 16 | 1, 15790335, 1);
      if(stepCounter % 2 == 0) {
         SpriteDrawer.addText((byte)4, "...", Layout.originX + 120 + 30, Layout.originY + 280, 16 | 1, 15790335, 1);
      }

      // Reset on every loading frame, so frameCount starts from 0 when the level begins.
      frameCount = 0;
      this.game.loadStep(stepCounter);
      ++stepCounter;
      if(stepCounter >= steps + 2) {
         setState(stateLevelStart);
      }

   }

   /**
    * Slides a text panel in over frames 0 to 3, growing it 10 pixels in height per frame and
    * resetting the scroll and choice. After that it shows the text chosen by storyIndex, two lines
    * at a time; once textDone is set, the panel shrinks over four frames and play resumes with the
    * player in state 9.
    */
   private void drawStoryText(Graphics graphics, int originX, int originY) {
      graphics.setFont(smallFont);
      if(!this.textDone) {
         if(stepCounter < 4) {
            this.drawPanel(graphics, originX, originY + 320 - 20 - 8 * stepCounter, 239, stepCounter * 10);
            this.textScroll = 0;
            this.choiceIndex = 0;
         } else {
            this.drawPanel(graphics, originX, originY + 320 - 20 - 32, 239, 40);
            switch(this.storyIndex) {
            case 0:
               this.textSingle = false;
               this.storyLines = new String[]{"欢迎你来到我的世界，什么？你说这是你的世界？那看来你不需要我的帮助啦，但是上帝要我告诉你，这里有很多复杂的机关，自己要小心，在每个世界都会有三颗泰兰德之星，它们受到了瓦里玛萨斯的破坏，你需要找齐它们，它们有强大的力量，能打开艾泽拉斯之门，好好的使用你的力量，帮助我们的大陆恢复和平，伟大的精灵王子萨格拉罗斯！"};
               break;
            case 1:
               this.textSingle = false;
               this.storyLines = new String[]{"收集齐泰兰德之星了吗？快去找通往其它世界的门吧！什么？门打不开？那你在这干什么啊？快去找钥匙！"};
               break;
            case 2:
               this.textSingle = false;
               this.storyLines = new String[]{"火的滋味怎么样啊？放心，后面会有更刺激的在等着你！"};
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
               this.textSingle = false;
               this.storyLines = new String[]{""};
            }

            // Every storyIndex handled above sets textSingle to false, so the paged branch runs
            // for each of them.
            if(!this.textSingle) {
               // Shows two lines of 7 characters each, starting at the current scroll line
               int line = this.textScroll;

               while(true) {
                  if(line >= 2 + this.textScroll) {
                     break;
                  }

                  if(line >= (this.storyLines[0].length() + 6) / 7 - 1) {
                     SpriteDrawer.addText((byte)4, this.storyLines[0].substring(line * 7), originX + 120, originY + 320 - 36 + 19 * (line - this.textScroll), 16 | 1, 3108074, 103);
                     break;
                  }

                  SpriteDrawer.addText((byte)4, this.storyLines[0].substring(line * 7, line * 7 + 7), originX + 120, originY + 320 - 36 + 19 * (line - this.textScroll), 16 | 1, 3108074, 103);
                  ++line;
               }
            } else {
               SpriteDrawer.addText((byte)4, this.storyLines[0], originX + 120, originY + 320 - 36, 16 | 1, 16777215, 103);
               SpriteDrawer.addText((byte)4, "是          否", originX + 120, originY + 320 - 36 + 19, 16 | 1, 16777215, 103);
            }
         }
      } else if(stepCounter < 4) {
         this.drawPanel(graphics, originX, originY + 320 - 20 - 5 * (4 - stepCounter), 239, (4 - stepCounter) * 10);
      } else {
         // setState zeroes stepCounter, but the increment at the end of this method runs
         // afterwards, so play resumes with stepCounter at 1.
         setState(stateInGame);
         this.game.player.setState((byte)9);
         this.textDone = false;
      }

      // Jumping back to 5 past 100 keeps the counter bounded while staying above 4, the threshold
      // that both the text display and the key handler require.
      stepCounter = stepCounter > 100?5:stepCounter + 1;
   }

   /**
    * The order of the checks matters: the lose message (gameState 22 with grid[0][7] at or below
    * zero) wins over an empty life count, which leads to the game over menu; any other outcome
    * loads the next level.
    */
   private void chooseNextScreen(Graphics graphics) {
      Layout.setOrigin(0, 0);
      if(this.game.gameState == 22 && this.game.grid[0][7] <= 0) {
         setState(stateLoseMessage);
      } else if(this.game.lives <= 0) {
         setState(stateGameOverMenu);
      } else {
         setState(stateLoading);
      }

   }

   /**
    * Incrementing after setState starts the entry animation with stepCounter at 1 rather than 0.
    */
   private void startPlayerEntry(Graphics graphics) {
      setState(statePlayerEntry);
      ++stepCounter;
   }

   /**
    * Heading at y 65, then support lines from y 75 every 25 pixels.
    */
   private void drawAbout(Graphics graphics) {
      this.fillScreen(graphics, 0);
      SpriteDrawer.addText((byte)4, "关      于", 120, 65, 16 | 1, 15790335, 1);
      graphics.setFont(largeFont);

      for(int i = 0; i < supportLines.length; ++i) {
         SpriteDrawer.addText((byte)4, supportLines[i], 120, 75 + i * 25, 16 | 1, 15790335, 1);
      }

   }

   private void drawHelpList(Graphics graphics) {
      int linesPerPage = 6;
      // Rounds up: 38 lines and 6 per page give 37 / 6 + 1 = 7 pages.
      this.helpPages = (helpTexts.length - 1) / linesPerPage + 1;
      if(stepCounter >= this.helpPages || stepCounter < 0) {
         // Wraps an out-of-range page into 0 to helpPages-1: -1 becomes 6 and 7 becomes 0 with 7
         // pages.
         stepCounter = (stepCounter + this.helpPages) % this.helpPages;
      }

      int firstLine = stepCounter * linesPerPage;
      this.fillScreen(graphics, 0);
      graphics.setFont(largeFont);
      SpriteDrawer.addText((byte)4, "游戏帮助", 121 + Layout.originX, 55 + Layout.originY, 17, 15790335, 111);

      // The loop stops at the end of the array, so the last page draws only its 2 remaining lines.
      for(int i = 0; i < linesPerPage && firstLine + i < helpTexts.length; ++i) {
         SpriteDrawer.addText((byte)4, helpTexts[firstLine + i], Layout.originX + 120, 85 + i * 25 + Layout.originY, 17, 15790335, 111);
      }

      // The arrows appear only when an earlier or a later page exists, matching the clamped
      // left/right handling in keyPressed.
      if(stepCounter != 0) {
         SpriteDrawer.addText((byte)4, "<<", 119 + Layout.originX, 280 + Layout.originY, 24, 15790335, 111);
      }

      if(stepCounter != this.helpPages - 1) {
         SpriteDrawer.addText((byte)4, ">>", 121 + Layout.originX, 280 + Layout.originY, 20, 15790335, 111);
      }

   }

   private void drawSettings(Graphics graphics) {
      SpriteDrawer.addText((byte)4, "游戏设置", 121 + Layout.originX, 30 + Layout.originY, 17, 15790335, 1);
      String[] labels = new String[]{"声音"};
      String[] values = new String[]{"开", "关"};

      for(int i = 0; i < labels.length; ++i) {
         SpriteDrawer.addText((byte)4, labels[i], 121 + Layout.originX - 15, 90 + 30 * i + Layout.originY, 17, 15790335, 1);
         // soundSetting picks the label, 0 for on and 1 for off.
         SpriteDrawer.addText((byte)4, values[this.soundSetting], 121 + Layout.originX + 25, 90 + 30 * i + Layout.originY, 17, 15790335, 1);
      }

   }

   /**
    * Handles input for the current screen: menus treat the left soft key and fire as select, down
    * or right to move down and up or left to move up, with wrap-around; in play, every key goes to
    * GameLogic first.
    */
   public void keyPressed(int keyCode) {
      switch(state) {
      case stateSplash3:
         setState(stateSplash2);
         break;
      case stateSplash2:
         SpriteDrawer.playSound(8);
         setState(stateSplash1);
         break;
      case stateSplash1:
         SpriteDrawer.playSound(2);
         setState(stateCredits);
         break;
      case stateIntro:
         // The key is ignored for the first 40 frames; afterwards it sets levelComplete and
         // restarts the counter.
         if(stepCounter >= 40) {
            levelComplete = true;
            stepCounter = 0;
         }
         break;
      case stateStory:
         // Fire or the '5' key advances the text; it is ignored until stepCounter passes 4, which
         // means until the panel has fully slid in.
         if(keyCode == -5 || keyCode == 53) {
            if(!this.textDone) {
               if(!this.textSingle) {
                  if(stepCounter > 4) {
                     // Scrolls two lines while more lines remain beyond the pair on screen. With 8
                     // lines textScroll goes 0, 2, 4, 6, and the press at 6 ends the text and
                     // restarts the counter for the slide-out.
                     if(this.textScroll < (this.storyLines[0].length() + 6) / 7 - 2) {
                        this.textScroll = (byte)(this.textScroll + 2);
                     } else {
                        this.textDone = true;
                        stepCounter = 0;
                     }
                  }
               } else {
                  switch(this.storyIndex) {
                  case 0:
                     this.textDone = true;
                     stepCounter = 0;
                     break;
                  case 1:
                     this.textDone = true;
                     stepCounter = 0;
                     break;
                  case 2:
                     this.textDone = true;
                     stepCounter = 0;
                  }
               }
            }
         } else if(keyCode == -4 || keyCode == -3) {
            // Left and right toggle the choice between 0 and 1, only in single-line mode.
            if(this.textSingle) {
               this.choiceIndex = (byte)(this.choiceIndex == 0?1:0);
            }
         }
         break;
      case stateMainMenu:
         // Any key on the main menu resets the game state to 0 before it is handled.
         this.game.gameState = 0;
         switch(keyCode) {
         case -6:
         case -5:
            switch(stepCounter) {
            case 0:
               // Without the saved unlock, the first item opens the pay prompt instead of a level.
               if(this.savedFlag) {
                  this.game.gameState = 0;
                  this.game.startGame = true;
                  this.game.playerReady = false;
                  setState(stateLoading);
               } else {
                  setState(statePayPrompt);
               }
               break;
            case 1:
               setState(stateHelpList);
               stepCounter = 0;
               break;
            case 2:
               setState(stateAbout);
               break;
            case 3:
               GameMIDlet.exitGame();
            }
            break;
         case -4:
         case -2:
            this.downPressed = true;
            // Moving down from row 3 wraps to row 0, and moving up from row 0 wraps to row 3.
            if(stepCounter < 3) {
               ++stepCounter;
            } else {
               stepCounter = 0;
            }
            break;
         case -3:
         case -1:
            this.upPressed = true;
            if(stepCounter > 0) {
               --stepCounter;
            } else {
               stepCounter = 3;
            }
         }
         break;
      case stateGameMenu:
         switch(keyCode) {
         case -6:
         case -5:
            switch(stepCounter) {
            case 0:
               setState(stateInGame);
               break;
            case 1:
               setState(stateHelpList);
               stepCounter = 0;
               break;
            case 2:
               setState(stateMainMenu);
               Layout.setOrigin(0, 0);
            }
            break;
         case -4:
         case -2:
            this.downPressed = true;
            if(stepCounter < 2) {
               ++stepCounter;
            } else {
               stepCounter = 0;
            }
            break;
         case -3:
         case -1:
            this.upPressed = true;
            if(stepCounter > 0) {
               --stepCounter;
            } else {
               stepCounter = 2;
            }
         }
         break;
      case stateSettings:
         switch(keyCode) {
         case -7:
         case -6:
         case -5:
            // Returns to the screen that opened settings; soft keys or fire leave, left or right
            // toggle the sound.
            setState(previousState);
            break;
         case -4:
         case -3:
            if(this.soundSetting == 0) {
               ++this.soundSetting;
               soundOff = true;
            } else {
               this.soundSetting = 0;
               soundOff = false;
            }
         }
         break;
      case stateHelpList:
         switch(keyCode) {
         case -7:
         case -6:
         case -5:
         case -11:
            stepCounter = 0;
            setState(previousState);
            break;
         case -4:
            // Page changes are clamped here, unlike the wrap in drawHelpList, and depend on
            // helpPages already being set by a draw.
            if(stepCounter < this.helpPages - 1) {
               ++stepCounter;
            }
            break;
         case -3:
            if(stepCounter > 0) {
               --stepCounter;
            }
         }
         break;
      case stateAbout:
         switch(keyCode) {
         case -7:
         case -6:
         case -5:
         case -11:
            setState(previousState);
         }
         break;
      case stateInGame:
         // GameLogic sees every key, including the soft keys that then pause the game or open the
         // game menu.
         this.game.handleKey(keyCode);
         switch(keyCode) {
         case -7:
            setState(statePaused);
            break;
         case -6:
            setState(stateGameMenu);
         }
         break;
      case stateGameOverMenu:
         switch(keyCode) {
         case -6:
         case -5:
            switch(stepCounter) {
            case 0:
               setState(stateLoading);
               break;
            case 1:
               this.game.gameState = 0;
               setState(stateMainMenu);
               break;
            case 2:
               GameMIDlet.exitGame();
            }
            break;
         case -2:
            // Wraps the three rows: down from 2 gives 0 and up from 0 gives 2.
            stepCounter = stepCounter + 1 >= 3?0:stepCounter + 1;
            break;
         case -1:
            stepCounter = stepCounter - 1 <= -1?2:stepCounter - 1;
         }
         break;
      case statePaused:
         switch(keyCode) {
         // Only the right soft key resumes play; every other key leaves the game paused.
         case -7:
            setState(stateInGame);
         default:
         }
         break;
      default:
         break;
      case statePayPrompt:
         // Clears any queued sprites before acting; the left soft key continues to the send-info
         // screen and the right soft key returns to the main menu.
         SpriteDrawer.clearSprites();
         if(keyCode == -6) {
            setState(stateSendInfo);
         }

         if(keyCode == -7) {
            setState(stateMainMenu);
         }
         break;
      case stateSendInfo:
         SpriteDrawer.clearSprites();
         // Any key except the right soft key requests the Loader and starts its thread if none is
         // running. The move to the waiting screen happens only on a key press that finds
         // Loader.done already set.
         if(keyCode != -7) {
            Loader.requested = true;
            if(!loading) {
               loading = true;
               (new Loader()).start();
            }

            if(Loader.done) {
               loading = false;
               setState(stateWaiting);
            }
         } else {
            setState(statePayPrompt);
         }
      }

   }

   /**
    * Any key release during play releases the game's keys, whatever its code.
    */
   public void keyReleased(int keyCode) {
      if(state == stateInGame) {
         this.game.releaseKeys();
      }

   }

   /**
    * Queues image 40 at x, y as the text panel.
    */
   public void drawPanel(Graphics graphics, int x, int y, int width, int height) {
      SpriteDrawer.addSprite(40, x, y, 20, (byte)0, 100);
   }

   /**
    * Draws the queued sprites in the order left by sortSprites, then zeroes the count so the next
    * frame starts with an empty queue.
    */
   private void flushSprites(Graphics graphics) {
      this.sortSprites();

      for(int i = 0; i < SpriteDrawer.spriteCount; ++i) {
         SpriteDrawer.drawSprite(graphics, SpriteDrawer.drawOrder[i]);
      }

      SpriteDrawer.spriteCount = 0;
   }

   // Insertion sort of the queued sprites by their sort keys
   private void sortSprites() {
      // drawOrder holds sprite indices and only those indices move. The strict comparisons keep
      // equal keys in queue order, so of two sprites with the same key the later queued one draws
      // on top: keys 5, 2, 9, 2 for slots a, b, c, d give the order b, d, a, c. The first shift is
      // unconditional because the outer test has already found item i smaller than item i-1.
      int current = 0;

      for(int i = 1; i < SpriteDrawer.spriteCount; ++i) {
         if(SpriteDrawer.sortKeys[SpriteDrawer.drawOrder[i]] < SpriteDrawer.sortKeys[SpriteDrawer.drawOrder[i - 1]]) {
            current = SpriteDrawer.drawOrder[i];

            int j = i - 1;
            do {
               SpriteDrawer.drawOrder[j + 1] = SpriteDrawer.drawOrder[j];
            } while(--j >= 0 && SpriteDrawer.sortKeys[current] < SpriteDrawer.sortKeys[SpriteDrawer.drawOrder[j]]);

            SpriteDrawer.drawOrder[j + 1] = current;
         }
      }

   }

   /**
    * When the canvas returns while paused, one game frame is run and drawn with paused set, after
    * which paint returns to statePaused and waits for the right soft key.
    */
   public void showNotify() {
      if(state == statePaused) {
         setState(stateInGame);
         this.paused = true;
         this.repaint();
      }

   }

   /**
    * Only active play is paused when the canvas is hidden; other screens continue from where they
    * were.
    */
   public void hideNotify() {
      if(state == stateInGame) {
         setState(statePaused);
      }

   }

   /**
    * Plays the credits on background image 49 by stepCounter: steps 0 to 22 bob pose 3 using
    * creditPos modulo 12 in the offset tables, 23 and 24 show wake poses 0 and 1, 25 to 30 show
    * pose 2 moving 5 pixels up on even steps, and 31 to 39 walk finalPoses. Reaching 40 plays
    * sounds 49 and 50 and opens the main menu.
    */
   private void drawCredits(Graphics graphics) {
      SpriteDrawer.addSprite(49, Layout.originX, Layout.originY, 20, (byte)0, 5);
      byte[] bounceX = new byte[]{1, 1, 2, 2, 3, 3, 3, 3, 2, 2, 1, 1};
      byte[] bounceY = new byte[]{1, 1, 2, 2, 3, 3, 3, 3, 2, 2, 1, 1};
      byte[] wakePoses = new byte[]{0, 1};
      byte[] jumpOffsets = new byte[]{5, 0};
      byte[] finalPoses = new byte[]{2, 2, 2, 2, 4, 4, 5, 5, 6, 6};
      if(stepCounter < 23) {
         this.drawCharacter(Layout.originX + 40 - bounceX[this.creditPos % 12], 100 + Layout.originY - bounceY[this.creditPos % 12], 3, false);
         ++this.creditPos;
         ++stepCounter;
      } else if(stepCounter >= 23 && stepCounter < 25) {
         // stepCounter modulo 6 gives 5 and 0 for steps 23 and 24, so the lift is 3 then 1 pixel.
         this.drawCharacter(Layout.originX + 40, 100 + Layout.originY - bounceY[stepCounter % 6], wakePoses[this.creditIndex], false);
         ++this.creditIndex;
         if(this.creditIndex >= wakePoses.length) {
            // creditIndex ends this phase at 1, so the final phase starts at finalPoses[1] and
            // stops at index 9, holding pose 6.
            this.creditIndex = (byte)1;
         }

         ++stepCounter;
      } else if(stepCounter >= 25 && stepCounter < 31) {
         this.drawCharacter(Layout.originX + 40, 100 + Layout.originY - jumpOffsets[stepCounter % 2], 2, false);
         ++stepCounter;
      } else if(stepCounter >= 31 && stepCounter < 41) {
         this.drawCharacter(Layout.originX + 40, 100 + Layout.originY, finalPoses[this.creditIndex], false);
         ++this.creditIndex;
         if(this.creditIndex >= finalPoses.length) {
            this.creditIndex = (byte)9;
         }

         ++stepCounter;
      }

      if(stepCounter >= 40) {
         SpriteDrawer.playSound(49);
         SpriteDrawer.playSound(50);
         setState(stateMainMenu);
      }

   }

   /**
    * Each 5-byte group adds one sprite from image 50 using characterRects[rectIndex]. Mirrored
    * drawing takes the fourth byte as x offset and flips bit 0 of the transform. For pose 0
    * unmirrored, rect 0 is at (0, 0), rect 3 at (31, 2) and rect 4 at (76, 3); mirrored, the last
    * two move to x 85 and 50.
    */
   public void drawCharacter(int x, int y, int pose, boolean mirrored) {
      // Parts of five bytes: rect index, x offset, y offset, mirrored x offset, transform
      byte[] parts = null;
      switch(pose) {
      case 0:
         parts = new byte[]{0, 0, 0, 0, 0, 3, 31, 2, 85, 0, 4, 76, 3, 50, 0};
         break;
      case 1:
         parts = new byte[]{0, 0, 0, 0, 0, 3, 29, 12, 87, 0, 4, 73, 17, 53, 0};
         break;
      case 2:
         parts = new byte[]{0, 0, 0, 0, 0, 3, 30, 29, 86, 0, 4, 72, 47, 54, 0};
         break;
      case 3:
         parts = new byte[]{1, 0, 0, 0, 0};
         break;
      case 4:
         parts = new byte[]{0, 0, 0, 0, 0, 2, 37, 34, 50, 0};
         break;
      case 5:
         parts = new byte[]{0, 0, 0, 0, 0, 2, 37, 31, 50, 0};
         break;
      case 6:
         parts = new byte[]{0, 0, 0, 0, 0, 2, 37, 27, 50, 0};
      }

      for(int i = 0; i < parts.length; i += 5) {
         int offsetX = mirrored?parts[i + 3]:parts[i + 1];
         SpriteDrawer.addSprite(50, x + offsetX, y + parts[i + 2], this.characterRects[parts[i]][0], this.characterRects[parts[i]][1], this.characterRects[parts[i]][2], this.characterRects[parts[i]][3], 20, mirrored?(byte)(parts[i + 4] ^ 1):parts[i + 4], 10);
      }

   }

   private void drawPayPrompt() {
      // Queues the full-screen pay prompt image 52 at the screen corner.
      SpriteDrawer.addSprite(52, 0, 0, 20, (byte)0, 0);
   }

   /**
    * Shows which message of three is being sent, from messageIndex + 1, above the fixed price and
    * contact lines, with the return label anchored to the bottom-right corner.
    */
   private void drawSendInfo(Graphics graphics, int messageIndex) {
      this.fillScreen(graphics, 0);
      SpriteDrawer.addText((byte)4, "发送第" + (messageIndex + 1) + "条", 120, 100, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "不含通信费", 120, 130, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "客服电话", 120, 160, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "000-00000000", 120, 190, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "按任意键发送", 120, 220, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "共3条,2元/条", 120, 250, 1 | 32, 16777215, 20);
      SpriteDrawer.addText((byte)4, "返回", 240, 320, 8 | 32, 16777215, 20);
   }

   /**
    * Waits 10 frames, then either unlocks or sends the flow back for another round. With
    * retryCount 0 or 1 it counts one more round, clears Loader.done and returns to the send-info
    * screen; at 2 it sets savedFlag, stores it and starts the first level the way the main menu
    * does.
    */
   private void drawWaiting(Graphics graphics) {
      this.fillScreen(graphics, 0);
      SpriteDrawer.addText((byte)4, "请稍等...", 120, 160, 1 | 32, 16777215, 20);
      ++this.waitTicks;
      if(this.waitTicks >= 10) {
         this.waitTicks = 0;
         if(this.retryCount > 1) {
            this.savedFlag = true;

            // Errors from storing are ignored, so the game starts and savedFlag stays true in
            // memory even if nothing was written.
            try {
               this.writeSave();
            } catch (Exception ignored) {
            }

            this.game.gameState = 0;
            this.game.startGame = true;
            this.game.playerReady = false;
            setState(stateLoading);
         } else {
            ++this.retryCount;
            Loader.done = false;
            setState(stateSendInfo);
         }
      }

   }

   public void deleteSave() {
      try {
         // Removes the whole store; any failure, such as the store not existing yet, is printed
         // and ignored.
         RecordStore.deleteRecordStore("zzdhx");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private void openSave() {
      try {
         // The true argument creates the store if it does not exist.
         this.recordStore = RecordStore.openRecordStore("zzdhx", true);
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   public void writeSave() throws Exception {
      // Deleting and recreating the store leaves it empty, so the record added below gets ID 1,
      // the ID that loadSave reads.
      this.deleteSave();
      this.openSave();
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream dataStream = new DataOutputStream(byteStream);
      dataStream.writeBoolean(this.savedFlag);
      byte[] data = byteStream.toByteArray();
      byteStream.close();
      dataStream.close();
      this.recordStore.addRecord(data, 0, data.length);
      this.recordStore.closeRecordStore();
   }

   /**
    * Reads the boolean at the start of record 1 into savedFlag and returns true. Any failure, such
    * as a missing record on first run, leaves savedFlag false and returns false; the constructor
    * ignores the return value.
    */
   public boolean loadSave() {
      this.openSave();

      try {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(this.recordStore.getRecord(1));
         DataInputStream dataStream = new DataInputStream(byteStream);
         byteStream.close();
         dataStream.close();
         this.savedFlag = dataStream.readBoolean();
         this.recordStore.closeRecordStore();
         return true;
      } catch (Exception e) {
         this.savedFlag = false;
         e.printStackTrace();
         return false;
      }
   }
}
