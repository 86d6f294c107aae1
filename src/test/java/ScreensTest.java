/*
 * Checks the screens around the game through MainCanvas.state, stepCounter and sampled pixels on
 * Phone's shared canvas: splash and credits timing, the four-item menu, help, about, the pay
 * prompt and exit.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class ScreensTest {

   @Before
   public void start() throws Exception {
      Phone.start();
   }

   private static void menu(int item) {
      MainCanvas.setState(MainCanvas.stateMainMenu);
      // stepCounter serves as the menu cursor, so this selects an item without key presses.
      MainCanvas.stepCounter = item;
   }

   @Test
   public void startShowsBothSplashesAndTheCreditsThenTheMenu() {
      MainCanvas.setState(MainCanvas.stateSplash2);
      Phone.frames(9);
      // Splash 2 holds past 9 frames, splash 1 shows by frame 19, the credits by 21 and the menu
      // by 60.
      assertEquals(MainCanvas.stateSplash2, MainCanvas.state);
      assertEquals(0x808080, Phone.pixel(120, 160));
      Phone.frames(10);
      assertEquals(MainCanvas.stateSplash1, MainCanvas.state);
      assertEquals(0xA0A0A0, Phone.pixel(120, 160));
      Phone.frames(2);
      assertEquals(MainCanvas.stateCredits, MainCanvas.state);
      assertEquals(0x303060, Phone.pixel(2, 2));
      assertEquals(0xE0E0E0, Phone.pixel(50, 110));
      Phone.frames(39);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void menuCursorWrapsOverFourItems() {
      menu(0);
      Phone.press(MainCanvas.keyUp);
      assertEquals(3, MainCanvas.stepCounter);
      Phone.frames(1);
      // Up from item 0 wraps to item 3, whose row at y 104 + 3 * 24 is highlighted white while row
      // 0 is not.
      assertEquals(0xFFFFFF, Phone.pixel(80, 104 + 3 * 24));
      assertEquals(0x397EE5, Phone.pixel(80, 104));
      Phone.press(MainCanvas.keyDown, MainCanvas.keyRight);
      // Down wraps 3 to 0, and right also moves down, to 1.
      assertEquals(1, MainCanvas.stepCounter);
      Phone.press(MainCanvas.keyLeft, MainCanvas.keyLeft);
      // Left moves up: from 1 to 0, then it wraps to 3.
      assertEquals(3, MainCanvas.stepCounter);
   }

   @Test
   public void helpTurnsSevenPagesAndReturns() {
      menu(1);
      Phone.press(MainCanvas.keyFire);
      assertEquals(MainCanvas.stateHelpList, MainCanvas.state);
      Phone.frames(1);
      for(int i = 0; i < 8; ++i) {
         Phone.press(MainCanvas.keyRight);
      }

      // Eight presses stop on the last of seven pages, page 6.
      assertEquals(6, MainCanvas.stepCounter);
      Phone.press(MainCanvas.keyLeft);
      assertEquals(5, MainCanvas.stepCounter);
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void aboutReturnsOnASoftKey() {
      menu(2);
      Phone.press(MainCanvas.keyLeftSoft);
      assertEquals(MainCanvas.stateAbout, MainCanvas.state);
      Phone.frames(1);
      Phone.press(MainCanvas.keyFire);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void startWithoutUnlockShowsThePayScreen() {
      menu(0);
      Phone.press(MainCanvas.keyFire);
      // Start leads to the pay prompt here, and right soft backs out of it.
      assertEquals(MainCanvas.statePayPrompt, MainCanvas.state);
      Phone.frames(1);
      assertEquals(0x606060, Phone.pixel(120, 160));
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void exitEndsTheMidlet() {
      menu(3);
      Phone.press(MainCanvas.keyFire);
      // Exit leaves no MIDlet context.
      assertNull(MIDletBridge.getMIDletContext(GameMIDlet.instance));
   }
}
