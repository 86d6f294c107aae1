/*
 * Connects the MIDlet lifecycle to the canvas. startApp makes a new repaint Timer on each start,
 * because pauseApp and destroyApp cancel the old one, and exitGame ends the MIDlet through the
 * static instance.
 */
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The start: creates the one MainCanvas, shows it and repaints it every 90 ms.
public final class GameMIDlet extends MIDlet {

   static GameMIDlet instance;
   static Timer timer;
   MainCanvas canvas;

   public GameMIDlet() {
      instance = this;
   }

   protected void startApp() {
      // Created only once, so resuming keeps the game in progress.
      if(this.canvas == null) {
         this.canvas = new MainCanvas();
      }

      Display.getDisplay(this).setCurrent(this.canvas);
      timer = new Timer();
      timer.schedule(new TimerTask() {
         public void run() {
            GameMIDlet.this.canvas.repaint();
         }
      }, 0L, 90L);
   }

   protected void pauseApp() {
      timer.cancel();
   }

   protected void destroyApp(boolean unconditional) {
      timer.cancel();
   }

   public static void exitGame() {
      instance.destroyApp(true);
      instance.notifyDestroyed();
   }
}
