// The view's top-left corner in level coordinates: menus set (0, 0), the game its camera.
public final class Layout {

   public static int originX = 0;
   public static int originY = 0;

   public static void setOrigin(int x, int y) {
      originX = x;
      originY = y;
   }
}
