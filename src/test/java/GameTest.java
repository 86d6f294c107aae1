/*
 * Plays the game through Phone's shared canvas. Helpers start a new game, close story panels and
 * move the player, and each test drives keys and frames, then checks GameLogic fields,
 * MainCanvas.state or screen pixels. The expected numbers follow from GameLogic and Player:
 * walking covers 4 pixels a frame, a jump rises 12, then 10, 8 and so on, and level 0 starts the
 * player at 24,456. The canvas and the MainCanvas statics are shared, so each test sets up its own
 * starting state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class GameTest {

   MainCanvas canvas;
   GameLogic game;
   Player player;

   @Before
   public void start() throws Exception {
      this.canvas = Phone.start();
      this.game = this.canvas.game;
      this.player = this.game.player;
      this.canvas.savedFlag = true;
   }

   // "start" on the main menu, through loading and the entry; the player stands at 24,456.
   private void newGame() {
      MainCanvas.setState(MainCanvas.stateMainMenu);
      Phone.press(MainCanvas.keyFire);
      Phone.frames(18);
   }

   private void play() {
      this.newGame();
      Phone.frames(1);
      this.closeStory();
      // Clears the level's enemies so each test places its own.
      this.game.enemies.removeAllElements();
   }

   private void closeStory() {
      // Presses 5 every 5 frames, at most 50 times, until play resumes.
      for(int i = 0; i < 50 && MainCanvas.state != MainCanvas.stateInGame; ++i) {
         Phone.frames(5);
         Phone.press(MainCanvas.key5);
      }

   }

   /**
    * Walking needs the key held across frames, because a release stops it.
    */
   private void hold(int key, int frames) {
      this.canvas.keyPressed(key);
      Phone.frames(frames);
      this.canvas.keyReleased(key);
   }

   private void enemyAt(int x) {
      // y 464 puts the enemy's 16 pixels on the player's floor, level row 29.
      this.game.enemies.addElement(new int[]{x, 464, -1, 0});
   }

   @Test
   public void loadingThenEntry() {
      MainCanvas.setState(MainCanvas.stateMainMenu);
      Phone.press(MainCanvas.keyFire);
      Phone.frames(6);
      assertEquals(0xC8C8C8, Phone.pixel(70, 90));
      Phone.frames(6);
      assertEquals(MainCanvas.stateLevelStart, MainCanvas.state);
      assertTrue(Player.animating);
      assertFalse(this.player.visible);
      Phone.frames(6);
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
      assertFalse(Player.animating);
      assertTrue(this.player.visible);
      assertEquals(3, this.game.lives);
   }

   @Test
   public void storyPanelPagesAndCloses() {
      this.newGame();
      Phone.frames(1);
      assertEquals(MainCanvas.stateStory, MainCanvas.state);
      assertEquals(0, this.canvas.storyIndex);
      Phone.frames(5);
      Phone.press(MainCanvas.keyFire);
      assertEquals(2, this.canvas.textScroll);
      this.closeStory();
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
   }

   @Test
   public void walkingStopsOnRelease() {
      this.play();
      this.hold(MainCanvas.keyRight, 3);
      // Three frames at 4 pixels give 24 + 12. After the release the player stays put, and two
      // frames left give 28.
      assertEquals(36, this.player.baseX);
      Phone.frames(2);
      assertEquals(36, this.player.baseX);
      this.hold(MainCanvas.key4, 2);
      assertEquals(28, this.player.baseX);
   }

   @Test
   public void jumpsStraightAndDiagonally() {
      this.play();
      Phone.press(MainCanvas.keyUp);
      Phone.frames(1);
      // The first frame of a jump rises 12.
      assertEquals(444, this.player.y);
      Phone.frames(14);
      assertEquals(456, this.player.y);
      assertEquals(24, this.player.baseX);
      // Empties level row 29 at column 5 (x 80 to 95), ahead of the diagonal jump.
      this.game.grid[30][5] = 0;
      Phone.press(MainCanvas.key3);
      Phone.frames(4);
      assertEquals(40, this.player.baseX);
      // Four frames of a key 3 jump move 4 pixels across each and 12 + 10 + 8 + 6 = 36 up.
      assertEquals(456 - 36, this.player.y);
      Phone.frames(14);
      int x = this.player.baseX;
      Phone.press(MainCanvas.key1);
      Phone.frames(4);
      assertEquals(x - 16, this.player.baseX);
      assertEquals(456 - 36, this.player.y);
   }

   @Test
   public void upTwiceFliesAndHovers() {
      this.play();
      Phone.press(MainCanvas.keyUp);
      Phone.frames(1);
      Phone.press(MainCanvas.keyUp);
      // The second up, one frame later, starts a 16-frame flight. After 14 frames hover is 2, so
      // the state is 3, and the climb stops at 416.
      Phone.frames(14);
      assertEquals(3, this.player.state);
      assertEquals(416, this.player.y);
      Phone.frames(14);
      assertEquals(456, this.player.y);
   }

   @Test
   public void grabThrowKnocksOutAnEnemyAndCarryingGivesASecondJump() {
      this.play();
      this.enemyAt(38);
      this.enemyAt(150);
      Phone.press(MainCanvas.key5);
      // The enemy's centre is 22 pixels from baseX 24 on the same floor, so it is grabbed.
      assertEquals(1, ((int[])this.game.enemies.elementAt(0))[3]);
      // Clears level row 25 (y 400 to 415) so the second jump can rise above 414.
      this.game.grid[26] = new int[15];
      Phone.press(MainCanvas.keyUp);
      Phone.frames(1);
      Phone.press(MainCanvas.keyUp);
      Phone.frames(6);
      // Carrying makes the double up a second -12 jump, which climbs beyond the 42 pixels of one
      // jump.
      assertTrue(this.player.y < 456 - 42);
      Phone.frames(20);
      Phone.press(MainCanvas.keyFire);
      // The throw goes right, since facing is still 1, and knocks out the enemy at 150, removing
      // both.
      Phone.frames(14);
      assertEquals(0, this.game.enemies.size());
      this.enemyAt(38);
      Phone.press(MainCanvas.keyFire);
      // One frame left turns facing to -1, so the next throw flies into wall and the enemy is
      // removed.
      this.hold(MainCanvas.keyLeft, 1);
      Phone.press(MainCanvas.keyFire);
      Phone.frames(2);
      assertEquals(0, this.game.enemies.size());
   }

   @Test
   public void sevenLooksDownWhileHighUp() {
      this.play();
      this.player.baseX = 120;
      this.player.y = 56;
      Phone.frames(1);
      // y 56 asks for 56 - 148 = -92, which is clamped at -hudOffset; looking down adds 128,
      // giving 36.
      assertEquals(-37, Layout.originY);
      this.canvas.keyPressed(MainCanvas.key7);
      Phone.frames(1);
      assertEquals(36, Layout.originY);
      this.canvas.keyReleased(MainCanvas.key7);
      Phone.frames(1);
      assertEquals(-37, Layout.originY);
   }

   @Test
   public void starsAndKeyAreTaken() {
      this.play();
      this.game.grid[30][2] = 2;
      this.game.grid[30][3] = 3;
      // After 6 frames the box has passed over the star in column 2 and the key in column 3.
      this.hold(MainCanvas.keyRight, 6);
      assertEquals(1, this.game.grid[0][1]);
      assertEquals(1, this.game.grid[0][2]);
      assertEquals(0, this.game.grid[30][2] + this.game.grid[30][3]);
   }

   @Test
   public void doorOpensOnlyWithTheKeyAndThreeStars() {
      this.play();
      this.game.grid[30][2] = 4;
      this.hold(MainCanvas.keyRight, 2);
      // Touching the door without stars shows story 1.
      assertEquals(MainCanvas.stateStory, MainCanvas.state);
      assertEquals(1, this.canvas.storyIndex);
      this.closeStory();
      this.game.grid[0][1] = 2;
      this.game.grid[0][2] = 1;
      Phone.frames(1);
      // Two stars are not enough, and story 1 does not show a second time.
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
      this.game.grid[0][1] = 3;
      Phone.frames(1);
      assertEquals(MainCanvas.stateLevelEnd, MainCanvas.state);
      Phone.frames(19);
      assertEquals(1, this.game.level);
      // Level 1 loads with 100 seconds, stored as frames.
      assertEquals(100 * 11, this.game.grid[0][7]);
      this.game.lastLevel = true;
      this.game.grid[0][1] = 3;
      this.game.grid[0][2] = 1;
      // A door in the player's column on the last level returns to the main menu.
      this.game.grid[30][this.player.baseX >> 4] = 4;
      Phone.frames(1);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void fireCostsALifeThenTheLevelReloadsWithStoryTwo() {
      this.play();
      this.game.grid[30][2] = 5;
      this.hold(MainCanvas.keyRight, 1);
      // One frame right puts the box over the fire in column 2.
      assertEquals(MainCanvas.stateLevelEnd, MainCanvas.state);
      assertEquals(2, this.game.lives);
      Phone.frames(20);
      assertEquals(MainCanvas.stateStory, MainCanvas.state);
      assertEquals(2, this.canvas.storyIndex);
      assertEquals(0, this.game.level);
      assertEquals(24, this.player.baseX);
   }

   @Test
   public void enemyCostsALifeAndTheEntrySparkles() {
      this.play();
      this.enemyAt(24);
      Phone.frames(20);
      assertEquals(2, this.game.lives);
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
      Phone.frames(1);
      // The sparkle after re-entry is white, the colour render uses for kind 5.
      assertEquals(0xFFFFFF, Phone.pixel(this.player.baseX, this.player.y + 15 - Layout.originY));
   }

   @Test
   public void lastLifeLeadsToTheGameOverMenu() {
      this.play();
      this.game.lives = 1;
      this.enemyAt(24);
      Phone.frames(2);
      assertEquals(MainCanvas.stateGameOverMenu, MainCanvas.state);
      Phone.press(MainCanvas.keyFire);
      Phone.frames(18);
      // Continue refills the lives through loadStep.
      assertEquals(3, this.game.lives);
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
      this.game.lives = 0;
      MainCanvas.setState(MainCanvas.stateGameOverMenu);
      Phone.press(MainCanvas.keyDown, MainCanvas.keyFire);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
      MainCanvas.setState(MainCanvas.stateGameOverMenu);
      Phone.press(MainCanvas.keyUp, MainCanvas.keyFire);
      assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
   }

   @Test
   public void runningOutOfTimeLosesTheGame() {
      this.play();
      this.game.grid[0][7] = 1;
      Phone.frames(1);
      // The frame that empties the timer sets gameState; the next frame shows the lose message.
      assertEquals(22, this.game.gameState);
      Phone.frames(1);
      assertEquals(MainCanvas.stateLoseMessage, MainCanvas.state);
      Phone.frames(26);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void inGameMenuContinuesHelpsAndQuits() {
      this.play();
      Phone.press(MainCanvas.keyLeftSoft, MainCanvas.keyDown, MainCanvas.keyFire);
      assertEquals(MainCanvas.stateHelpList, MainCanvas.state);
      Phone.press(MainCanvas.keyFire);
      assertEquals(MainCanvas.stateGameMenu, MainCanvas.state);
      Phone.press(MainCanvas.keyFire);
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
      Phone.press(MainCanvas.keyLeftSoft, MainCanvas.keyUp, MainCanvas.keyFire);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void rightSoftPausesAndResumes() {
      this.play();
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.statePaused, MainCanvas.state);
      Phone.frames(3);
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.stateInGame, MainCanvas.state);
   }
}
