/*
 * Runs one level of a tile platformer. loadStep and loadLevel build grid, the enemy list and the
 * player's start from the level text. play advances one frame and turns touched stars, keys,
 * doors, fire or enemies into screen-state changes. render queues the level, actors, sparkle and
 * HUD for SpriteDrawer. Every collision goes through count, which treats cells outside the grid as
 * wall, and Player reads the same grid through free. grid must be loaded before play or render
 * runs.
 */
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// The game: three levels of 16-pixel tiles, 15 across, read from /levels.txt.
public final class GameLogic {

   // Tiles: 0 empty, 1 wall, 2 star, 3 key, 4 door, 5 fire; their colours and insets.
   private static final int[] tileColors = new int[]{0, 9132587, 16766720, 12632256, 128, 16729344};
   /**
    * Pixels trimmed from each side of a tile when drawn, so a star or key (inset 4) is an 8x8
    * square and fire (inset 2) a 12x12 one. It is indexed by tile number, like tileColors.
    */
   private static final int[] tileInsets = new int[]{0, 0, 4, 4, 0, 2};
   /**
    * One sparkle shared by all instances, holding x, y, kind and frames drawn; render draws it
    * while the last value is below 8 and advances it.
    */
   private static int[] effect;
   Player player = new Player(this);
   boolean playerReady;
   /**
    * Set to 22 only when the level timer runs out in play; loadStep does not reset it.
    */
   int gameState;
   /**
    * When set, the next loadStep(0) restarts from level 0 with three lives, no stories recorded
    * and no burn, and clears the flag.
    */
   boolean startGame;
   // grid[0]: [1] stars taken, [2] key taken, [7] frames left; then the rows of tiles
   int[][] grid;
   int lives;
   int level;
   /**
    * True when no blank line follows the current level block, so it is the file's last.
    */
   boolean lastLevel;
   boolean lookDown;
   boolean burned;
   /**
    * Bit mask of story panels already shown, with bit n for story n; a new game clears it.
    */
   int storiesShown;
   // each enemy: x, y, direction, state (0 walking, 1 carried, 2 thrown)
   Vector enemies = new Vector();
   /**
    * The enemy array currently held over the player's head, or null. It is the same object as in
    * enemies, so grabOrThrow edits it in place.
    */
   int[] carried;

   /**
    * Step 0 resets or refills lives and loads the level with the player not ready. Step 11 marks
    * the player ready and sets Player.animating, which makes handleKey ignore keys. Other step
    * values do nothing.
    */
   public void loadStep(int step) {
      if(step == 0) {
         if(this.startGame) {
            this.startGame = false;
            this.level = 0;
            this.lives = 3;
            this.storiesShown = 0;
            this.burned = false;
         } else if(this.lives <= 0) {
            this.lives = 3;
         }

         this.playerReady = false;
         this.loadLevel();
      } else if(step == 11) {
         this.playerReady = true;
         Player.animating = true;
      }

   }

   /**
    * Reads levels.txt one byte per char, so only single-byte characters come through; after a read
    * error, whatever text was read so far is used.
    */
   private void loadLevel() {
      StringBuffer buffer = new StringBuffer();
      try {
         InputStream in = this.getClass().getResourceAsStream("/levels.txt");
         for(int c = in.read(); c >= 0; c = in.read()) {
            buffer.append((char)c);
         }

         in.close();
      } catch (Exception e) {
         e.printStackTrace();
      }

      String text = buffer.toString();
      int start = 0;
      // Levels are separated by a blank line, so skipping level separators leaves start on the
      // first line of the wanted block.
      for(int i = 0; i < this.level; ++i) {
         start = text.indexOf("\n\n", start) + 2;
      }

      int end = text.indexOf("\n\n", start);
      this.lastLevel = end < 0;
      if(this.lastLevel) {
         end = text.length();
      }

      // A block's first line holds its time in seconds, and the tile rows follow, each 15
      // characters plus a newline.
      int first = text.indexOf('\n', start) + 1;
      // The last row has no newline before end, hence the +1: two rows span 31 characters, and (31
      // + 1) / 16 = 2.
      int rows = (end - first + 1) / 16;
      this.grid = new int[rows + 1][15];
      // Seconds times 11 gives the frames left at the 90 ms repaint rate, so 100 seconds become
      // 1100 frames.
      this.grid[0][7] = Integer.parseInt(text.substring(start, first - 1)) * 11;
      // Clears what a previous level or life left behind, so a reload starts with no enemies and
      // nothing carried.
      this.enemies.removeAllElements();
      this.carried = null;
      this.lookDown = false;
      for(int row = 0; row < rows; ++row) {
         for(int col = 0; col < 15; ++col) {
            char c = text.charAt(first + row * 16 + col);
            if(c == 'e') {
               this.enemies.addElement(new int[]{col * 16, row * 16, -1, 0});
            } else if(c == 'P') {
               // baseX is the column's centre and y sits 8 above the row top, so the 24-pixel body
               // ends on the row's bottom edge; column 1 and row 29 give 24, 456.
               this.player.place(col * 16 + 8, row * 16 - 8);
            } else {
               // Text row r lands in grid row r + 1 because row 0 holds counters. The character's
               // position in the string is the tile number.
               this.grid[row + 1][col] = ".#*kDf".indexOf(c);
            }
         }
      }

   }

   // The frame's step of play.
   public void play() {
      // Story 0 on level 0 and story 2 after a burn each interrupt play only the first time,
      // because showStory returns false once its bit is set.
      if(this.level == 0 && this.showStory(0) || this.burned && this.showStory(2)) {
         return;
      }

      this.updateFrame();
      // Touched stars are counted and cleared in the same pass, so each star adds only once.
      this.grid[0][1] += this.touch(2, true);
      // The OR keeps the key nonzero once any key has been touched; later frames cannot clear it.
      this.grid[0][2] |= this.touch(3, true);
      if(this.touch(4, false) > 0) {
         // The door needs at least three stars and the key; otherwise story 1 shows the first time
         // the door is touched.
         if(this.grid[0][1] >= 3 && this.grid[0][2] > 0) {
            if(this.lastLevel) {
               MainCanvas.setState(MainCanvas.stateMainMenu);
            } else {
               ++this.level;
               MainCanvas.setState(MainCanvas.stateLevelEnd);
            }

            return;
         }

         this.showStory(1);
      }

      boolean fire = this.touch(5, false) > 0;
      boolean hit = fire;
      // Stops at the first hit, and only walking enemies hurt. The test compares centres, which
      // must be under 14 (8 + 6) pixels apart, and the vertical overlap of the 16-high enemy with
      // the 24-high player.
      for(int i = 0; i < this.enemies.size() && !hit; ++i) {
         int[] enemy = (int[])this.enemies.elementAt(i);
         hit = enemy[3] == 0 && Math.abs(enemy[0] + 8 - this.player.baseX) < 14 && enemy[1] < this.player.y + 24 && enemy[1] + 16 > this.player.y;
      }

      if(hit) {
         this.burned |= fire;
         --this.lives;
         MainCanvas.setState(MainCanvas.stateLevelEnd);
      } else if(--this.grid[0][7] <= 0) {
         this.gameState = 22;
         MainCanvas.setState(MainCanvas.stateLevelEnd);
      }

   }

   // Advances the player and the enemies by one frame.
   public void updateFrame() {
      this.player.move();
      // Walks the list backwards so that removing the current enemy does not skip another one.
      for(int i = this.enemies.size() - 1; i >= 0; --i) {
         int[] enemy = (int[])this.enemies.elementAt(i);
         if(enemy[3] == 0) {
            int next = enemy[0] + enemy[2] * 2;
            // A walking enemy moves 2 pixels only if its box at the new x holds no wall and there
            // is wall under its leading corner (x + 15 going right, x going left). Otherwise it
            // turns, so it turns at both walls and ledges.
            if(this.free(next, enemy[1], 16, 16) && !this.free(next + (enemy[2] > 0?15:0), enemy[1] + 16, 1, 1)) {
               enemy[0] = next;
            } else {
               enemy[2] = -enemy[2];
            }
         } else if(enemy[3] == 1) {
            // A carried enemy is centred on baseX and sits on top of the 24-high body.
            enemy[0] = this.player.baseX - 8;
            enemy[1] = this.player.y - 16;
         } else {
            // A thrown enemy flies 8 pixels a frame and is removed once its box touches wall or
            // leaves the level.
            enemy[0] += enemy[2] * 8;
            if(!this.free(enemy[0], enemy[1], 16, 16)) {
               this.enemies.removeElement(enemy);
               continue;
            }

            for(int j = 0; j < this.enemies.size(); ++j) {
               int[] other = (int[])this.enemies.elementAt(j);
               if(other[3] == 0 && Math.abs(other[0] - enemy[0]) < 16 && Math.abs(other[1] - enemy[1]) < 16) {
                  this.enemies.removeElement(enemy);
                  this.enemies.removeElement(other);
                  spawnEffect(other[0], other[1], 1, 0);
                  // Returns because two elements just left the list, so enemies not yet reached
                  // wait for the next frame.
                  return;
               }
            }
         }
      }

   }

   public void render(Graphics graphics, boolean hud) {
      // The largest camera y that still keeps the view inside the level's bottom edge.
      int bottom = (this.grid.length - 1) * 16 - MainCanvas.screenHeight;
      // Keeps the player 148 pixels below the view top, or 128 less while looking down, clamped
      // between -hudOffset and bottom. For y 56 the camera wants -92 and is clamped; looking down
      // it gives 36.
      Layout.setOrigin(0, Math.max(-MainCanvas.hudOffset, Math.min(bottom, this.player.y - 148 + (this.lookDown?128:0))));
      graphics.translate(-Layout.originX, -Layout.originY);
      int top = Layout.originY;
      SpriteDrawer.addSprite((byte)1, 0, top, MainCanvas.screenWidth, MainCanvas.screenHeight, true, 20, 10145008, 0);
      for(int row = 1; row < this.grid.length; ++row) {
         for(int col = 0; col < 15; ++col) {
            // Grid row r is drawn at y (r - 1) * 16 because row 0 holds counters.
            int inset = tileInsets[this.grid[row][col]];
            if(this.grid[row][col] != 0) {
               SpriteDrawer.addSprite((byte)1, col * 16 + inset, row * 16 - 16 + inset, 16 - inset * 2, 16 - inset * 2, true, 20, tileColors[this.grid[row][col]], 1);
            }
         }
      }

      for(int i = 0; i < this.enemies.size(); ++i) {
         int[] enemy = (int[])this.enemies.elementAt(i);
         SpriteDrawer.addSprite((byte)1, enemy[0], enemy[1], 16, 16, true, 20, enemy[3] == 0?8400032:12616928, 2);
      }

      if(this.player.visible) {
         SpriteDrawer.addSprite((byte)1, this.player.baseX - 6, this.player.y, 12, 24, true, 20, this.player.state == 3?6353008:2113600, 3);
         SpriteDrawer.addSprite((byte)1, this.player.baseX + this.player.facing * 3 - 1, this.player.y + 4, 2, 2, true, 20, 0, 3);
      }

      if(effect != null && effect[3] < 8) {
         // The plus grows 3 pixels a frame, from 4 to 25 pixels across its eight frames.
         int size = 4 + effect[3] * 3;
         int color = effect[2] == 5?16777215:16776960;
         SpriteDrawer.addSprite((byte)1, effect[0] + 8 - size / 2, effect[1] + 7, size, 2, true, 20, color, 4);
         SpriteDrawer.addSprite((byte)1, effect[0] + 7, effect[1] + 8 - size / 2, 2, size, true, 20, color, 4);
         ++effect[3];
      }

      if(hud) {
         SpriteDrawer.addSprite((byte)1, 0, top, MainCanvas.screenWidth, MainCanvas.hudOffset, true, 20, 0, 5);
         SpriteDrawer.addText((byte)4, "生命" + this.lives + "  星" + this.grid[0][1] + "/3", 120, top + 1, 17, 16777215, 6);
         // (frames + 10) / 11 rounds the seconds up, so 1100 frames show 100 and a single frame
         // left shows 1.
         SpriteDrawer.addText((byte)4, "钥匙" + this.grid[0][2] + "  时间" + (this.grid[0][7] + 10) / 11, 120, top + 19, 17, 16777215, 6);
      }

   }

   public void handleKey(int keyCode) {
      if(Player.animating) {
         return;
      }

      switch(keyCode) {
      case MainCanvas.keyLeft:
      case MainCanvas.key4:
         this.player.walk(-1);
         break;
      case MainCanvas.keyRight:
      case MainCanvas.key6:
         this.player.walk(1);
         break;
      case MainCanvas.keyUp:
      case MainCanvas.key2:
         // Passes whether an enemy is carried, which makes a quick second up a jump instead of a
         // flight.
         this.player.up(this.carried != null);
         break;
      case MainCanvas.key1:
         this.player.jump(-1);
         break;
      case MainCanvas.key3:
         this.player.jump(1);
         break;
      case MainCanvas.keyFire:
      case MainCanvas.key5:
         this.grabOrThrow();
         break;
      case MainCanvas.key7:
         this.lookDown = true;
      }

   }

   public void releaseKeys() {
      this.lookDown = false;
      // State 9 also clears the walk direction, so any key release stops walking.
      this.player.setState((byte)9);
   }

   // Throws the carried enemy the way the player faces, or grabs the walking enemy beside the player.
   private void grabOrThrow() {
      if(this.carried != null) {
         // Lowers the enemy to y + 8, so its 16 pixels end at the player's feet, and sends it the
         // way the player faces.
         this.carried[1] = this.player.y + 8;
         this.carried[2] = this.player.facing;
         this.carried[3] = 2;
         this.carried = null;
      } else {
         for(int i = 0; i < this.enemies.size(); ++i) {
            int[] enemy = (int[])this.enemies.elementAt(i);
            // Takes the first walking enemy whose centre is within 30 pixels and whose top is
            // within 8 of player.y + 8. A player at 24,456 and an enemy at 38,464 give 22 and 0.
            if(enemy[3] == 0 && Math.abs(enemy[0] + 8 - this.player.baseX) < 30 && Math.abs(enemy[1] - this.player.y - 8) < 8) {
               enemy[3] = 1;
               this.carried = enemy;
               return;
            }
         }
      }

   }

   // A short sparkle at a point of the level, drawn by render for a few frames.
   public static void spawnEffect(int x, int y, int kind, int frame) {
      effect = new int[]{x, y, kind, frame};
   }

   private boolean showStory(int index) {
      // Returns true only when it has just switched to the story screen.
      if((this.storiesShown & 1 << index) != 0) {
         return false;
      }

      this.storiesShown |= 1 << index;
      MainCanvas.instance.storyIndex = (byte)index;
      MainCanvas.setState(MainCanvas.stateStory);
      return true;
   }

   boolean free(int left, int top, int width, int height) {
      return this.count(left, top, width, height, 1, false) == 0;
   }

   private int touch(int tile, boolean take) {
      // The player's box is 12 wide, centred on baseX, and 24 high from y.
      return this.count(this.player.baseX - 6, this.player.y, 12, 24, tile, take);
   }

   // How many tiles of a kind the box covers (outside the level counts as wall); take clears them.
   private int count(int left, int top, int width, int height, int tile, boolean take) {
      int found = 0;
      // Covers each cell from the box's first to last pixel; >> floors negatives, so a box above
      // the grid reaches row -1 and counts as wall. A box at 18,456 of 12x24 spans column 1, rows
      // 28 to 29.
      for(int row = top >> 4; row <= top + height - 1 >> 4; ++row) {
         for(int col = left >> 4; col <= left + width - 1 >> 4; ++col) {
            // Outside the grid only a wall search matches; inside, row + 1 skips the counter row.
            if(row < 0 || col < 0 || row >= this.grid.length - 1 || col >= 15?tile == 1:this.grid[row + 1][col] == tile) {
               ++found;
               if(take) {
                  this.grid[row + 1][col] = 0;
               }
            }
         }
      }

      return found;
   }
}
