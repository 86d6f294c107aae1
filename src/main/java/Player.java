// The player: a 12x24 box, baseX its middle and y its top; its walking, jumps and flight.
public final class Player {

   /**
    * While set, GameLogic.handleKey ignores every key; loadStep(11) sets it.
    */
   static boolean animating;
   boolean visible;
   int baseX;
   int y;
   int facing = 1;
   byte state = 9;
   private GameLogic game;
   private int walk;
   private int jumpDir;
   private int vy;
   /**
    * Frames of flight left; while positive, falling speed is capped at 0.
    */
   private int hover;
   /**
    * Frame of the last up press; -9 keeps an early first press from counting as a double.
    */
   private int lastUp = -9;
   /**
    * Allows one double-up for each time off the ground; landing clears it.
    */
   private boolean airMove;

   Player(GameLogic game) {
      this.game = game;
   }

   // 9 standing (stops walking), 1 walking, 2 in the air, 3 flying.
   public void setState(byte state) {
      this.state = state;
      if(state == 9) {
         this.walk = 0;
      }

   }

   void place(int baseX, int y) {
      this.baseX = baseX;
      this.y = y;
      this.visible = false;
      this.vy = 0;
      this.jumpDir = 0;
      this.hover = 0;
      this.setState((byte)9);
   }

   void walk(int dir) {
      this.walk = dir;
      this.facing = dir;
   }

   void jump(int dir) {
      // Jumps only from the ground, where the box one pixel lower collides.
      if(!this.fits(this.baseX, this.y + 1)) {
         this.vy = -12;
         this.jumpDir = dir;
         if(dir != 0) {
            this.facing = dir;
         }
      }

   }

   // Up: a jump; twice quickly in the air, a flight, or while carrying, a second jump.
   void up(boolean carrying) {
      // A second up within 4 frames counts only while rising or standing.
      if(MainCanvas.frameCount - this.lastUp <= 4 && !this.airMove && (this.vy < 0 || this.fits(this.baseX, this.y + 1))) {
         this.airMove = true;
         if(carrying) {
            this.vy = -12;
         } else {
            this.vy = Math.min(this.vy, -8);
            this.hover = 16;
         }
      } else {
         this.jump(0);
      }

      this.lastUp = MainCanvas.frameCount;
   }

   void move() {
      int dx = this.walk != 0?this.walk:this.jumpDir;
      // Moves up to 4 pixels a frame, stopping at the first wall.
      for(int i = 0; i < 4 && dx != 0 && this.fits(this.baseX + dx, this.y); ++i) {
         this.baseX += dx;
      }

      int dy = this.vy > 0?1:-1;
      for(int i = Math.abs(this.vy); i > 0; --i) {
         if(!this.fits(this.baseX, this.y + dy)) {
            this.vy = 0;
            break;
         }

         this.y += dy;
      }

      // Gravity adds 2 a frame, up to 12, so a jump at -12 rises 12, 10, 8, 6, 4 and 2, which is
      // 42 pixels in all.
      this.vy = Math.min(this.vy + 2, this.hover > 0?0:12);
      if(this.hover > 0) {
         --this.hover;
      }

      boolean ground = !this.fits(this.baseX, this.y + 1);
      if(ground) {
         this.jumpDir = 0;
         this.airMove = false;
      }

      this.state = (byte)(ground?(this.walk != 0?1:9):(this.hover > 0?3:2));
   }

   private boolean fits(int baseX, int y) {
      return this.game.free(baseX - 6, y, 12, 24);
   }
}
