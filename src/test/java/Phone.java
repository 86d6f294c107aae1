/*
 * Drives the game without a real clock. Each frames call paints into a 240x320 offscreen image,
 * one game frame per paint, and pixel reads that image back without alpha. press sends each key
 * down and up with no frame between.
 */
import javax.microedition.lcdui.Image;

import org.microemu.app.Headless;

// Starts GameMIDlet in MicroEmulator (headless, one per test JVM), stops its repaint loop
// and drives the MainCanvas it created frame by frame.
final class Phone {

   static MainCanvas canvas;
   static Image screen;

   static MainCanvas start() throws Exception {
      if(canvas == null) {
         System.setProperty("java.awt.headless", "true");
         Headless.main(new String[]{"--appclassloader", "system", "--resizableDevice", "240", "320", "GameMIDlet"});
         // startApp has run once the timer exists.
         while(GameMIDlet.timer == null) {
            Thread.sleep(20);
         }

         // Cancelling the timer leaves all painting to frames.
         GameMIDlet.timer.cancel();
         Thread.sleep(300);
         canvas = MainCanvas.instance;
         screen = Image.createImage(240, 320);
      }

      return canvas;
   }

   static void frames(int count) {
      for(int i = 0; i < count; ++i) {
         canvas.paint(screen.getGraphics());
      }
   }

   static void press(int... keys) {
      for(int key : keys) {
         canvas.keyPressed(key);
         canvas.keyReleased(key);
      }
   }

   static int pixel(int x, int y) {
      int[] rgb = new int[1];
      screen.getRGB(rgb, 0, 240, x, y, 1, 1);
      return rgb[0] & 0xFFFFFF;
   }
}
