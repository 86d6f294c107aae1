import javax.microedition.lcdui.Graphics;

public final class GameLogic {

   Player player = new Player();
   boolean playerReady;
   int gameState;
   boolean startGame;
   int[][] grid;
   int lives;

   public void loadStep(int step) {
   }

   public void initLevel() {
   }

   public void updateFrame() {
   }

   public void render(Graphics graphics, boolean hud) {
   }

   public void handleKey(int keyCode) {
   }

   public void releaseKeys() {
   }

   public static void spawnEffect(int x, int y, int kind, int frame) {
   }
}
