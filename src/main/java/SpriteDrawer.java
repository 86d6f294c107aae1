/*
 * Collects one frame's drawing in fixed 512-slot arrays and replays it. The add methods fill
 * entries, texts and sortKeys and give drawOrder the identity order, and drawSprite draws one
 * entry according to its kind. Only clearSprites rewinds spriteCount, so it must run before each
 * frame's adds. Images are loaded once per id and kept.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;

// The draw queue: each add* call queues an entry with its sort key; MainCanvas.flushSprites
// sorts drawOrder by sortKeys and draws every entry with drawSprite.
public final class SpriteDrawer {

   public static int spriteCount = 0;
   public static int[] drawOrder = new int[512];
   public static int[] sortKeys = new int[512];
   // kind (1 rectangle, 2 image region, 4 text), colour or image id, x, y, srcX, srcY, width, height, anchor, filled or transform
   private static int[][] entries = new int[512][];
   private static String[] texts = new String[512];
   private static Image[] images = new Image[64];

   public static void addSprite(byte kind, int x, int y, int width, int height, boolean filled, int anchor, int color, int key) {
      add(new int[]{kind, color, x, y, 0, 0, width, height, anchor, filled?1:0}, null, key);
   }

   public static void addSprite(int image, int x, int y, int srcX, int srcY, int width, int height, int anchor, byte transform, int key) {
      add(new int[]{2, image, x, y, srcX, srcY, width, height, anchor, transform}, null, key);
   }

   public static void addSprite(int image, int x, int y, short[] rect, int anchor, byte transform, int key) {
      addSprite(image, x, y, rect[0], rect[1], rect[2], rect[3], anchor, transform, key);
   }

   public static void addSprite(int image, int x, int y, int anchor, byte transform, int key) {
      Image source = getImage(image);
      // Draws the whole image, loading it now to read its size.
      addSprite(image, x, y, 0, 0, source.getWidth(), source.getHeight(), anchor, transform, key);
   }

   public static void addText(byte kind, String text, int x, int y, int anchor, int color, int key) {
      add(new int[]{kind, color, x, y, 0, 0, 0, 0, anchor, 0}, text, key);
   }

   private static void add(int[] entry, String text, int key) {
      // Entries past 512 in one frame are dropped without notice.
      if(spriteCount < entries.length) {
         entries[spriteCount] = entry;
         texts[spriteCount] = text;
         sortKeys[spriteCount] = key;
         drawOrder[spriteCount] = spriteCount;
         ++spriteCount;
      }
   }

   public static void clearSprites() {
      // Only the count rewinds; old arrays stay until they are overwritten.
      spriteCount = 0;
   }

   public static void drawSprite(Graphics graphics, int index) {
      int[] entry = entries[index];
      switch(entry[0]) {
      case 1:
         graphics.setColor(entry[1]);
         if(entry[9] == 1) {
            graphics.fillRect(entry[2], entry[3], entry[6], entry[7]);
         } else {
            graphics.drawRect(entry[2], entry[3], entry[6], entry[7]);
         }
         break;
      case 2:
         // A transform value of 1 mirrors the image; any other value draws it unmirrored.
         graphics.drawRegion(getImage(entry[1]), entry[4], entry[5], entry[6], entry[7], entry[9] == 1?Sprite.TRANS_MIRROR:Sprite.TRANS_NONE, entry[2], entry[3], entry[8]);
         break;
      // Any kind other than 1 or 2 draws the text stored at the same index.
      default:
         graphics.setColor(entry[1]);
         graphics.drawString(texts[index], entry[2], entry[3], entry[8]);
      }

   }

   public static Image getImage(int id) {
      // Loads /<id>.png on first use; if that fails, the slot stays null and the next call tries
      // again.
      if(images[id] == null) {
         try {
            images[id] = Image.createImage("/" + id + ".png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      return images[id];
   }

   public static void playSound(int id) {
      if(MainCanvas.soundEnabled) {
         try {
            // Plays note 60 (middle C) plus id modulo 24, which keeps it within two octaves, for
            // 80 ms at volume 60.
            Manager.playTone(60 + id % 24, 80, 60);
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }
}
