/*
 * Drives the pay-to-unlock flow on the emulated phone. Each test first clears the save, the
 * canvas, the loader flag and the stub message service, then sends from the pay screen. One test
 * checks that refused sends save nothing, and the other that three delivered messages unlock the
 * game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

public class UnlockTest {

   @Before
   public void start() throws Exception {
      Phone.start().deleteSave();
      Phone.canvas = new MainCanvas();
      Loader.done = false;
      // Refused by default, so only a test that calls deliver(true) gets delivered messages.
      Connection.deliver(false);
      // The delivered vector is static and would otherwise carry entries from one test into the
      // next.
      Connection.delivered.removeAllElements();
   }

   // Main menu "start", then left soft on the pay screen: "发送第1条".
   private static void toSendScreen() {
      MainCanvas.setState(MainCanvas.stateMainMenu);
      Phone.press(MainCanvas.keyFire, MainCanvas.keyLeftSoft);
      assertEquals(MainCanvas.stateSendInfo, MainCanvas.state);
   }

   private static void send() throws Exception {
      Phone.press(MainCanvas.key1);
      // Waits at most 100 × 20 ms, about two seconds, and stops early once loading ends or the
      // loader is done.
      for(int i = 0; i < 100 && MainCanvas.loading && !Loader.done; ++i) {
         Thread.sleep(20);
      }

   }

   @Test
   public void refusedMessageKeepsThePayScreenAndSavesNothing() throws Exception {
      toSendScreen();
      send();
      assertFalse(MainCanvas.loading);
      assertFalse(Loader.done);
      send();
      assertEquals(MainCanvas.stateSendInfo, MainCanvas.state);
      // A new canvas reads the save again, so this checks what was stored rather than in-memory
      // state.
      assertFalse(new MainCanvas().savedFlag);
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.statePayPrompt, MainCanvas.state);
      Phone.press(MainCanvas.keyRightSoft);
      assertEquals(MainCanvas.stateMainMenu, MainCanvas.state);
   }

   @Test
   public void threePaidMessagesUnlockTheGame() throws Exception {
      Connection.deliver(true);
      toSendScreen();
      for(int i = 0; i < 3; ++i) {
         send();
         Phone.press(MainCanvas.keyFire);
         assertEquals(MainCanvas.stateWaiting, MainCanvas.state);
         Phone.frames(10);
      }

      assertEquals(3, Connection.delivered.size());
      assertEquals("00000000 0000", Connection.delivered.elementAt(2));
      assertEquals(MainCanvas.stateLoading, MainCanvas.state);
      Phone.canvas = new MainCanvas();
      assertTrue(Phone.canvas.savedFlag);
      MainCanvas.setState(MainCanvas.stateMainMenu);
      Phone.press(MainCanvas.keyFire);
      // Once saved, fire on the main menu goes straight to loading, where before it led to the pay
      // screen.
      assertEquals(MainCanvas.stateLoading, MainCanvas.state);
   }
}
