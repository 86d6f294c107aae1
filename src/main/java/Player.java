public final class Player {

   static boolean animating;
   boolean x;
   int baseX;
   int y;

   public void setState(byte state) {
   }
}
