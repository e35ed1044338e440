/*
 * Loads a binary sprite sheet description and up to ten PNG images into shared static arrays, then
 * draws from them. The description has sub-image rectangles, frames built from offset parts, and
 * animations built from frame lists. load must run before any draw call. drawFrames walks a
 * frame's parts and hands each to drawSub, to itself for nested frames, or to the animation
 * drawers. The animation drawers pick an entry from the static tick, so every caller shares one
 * clock.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite {
   private static short[] subFlags;
   private static byte[] srcX;
   private static byte[] srcY;
   private static short[] widths;
   private static short[] heights;
   /**
    * Frame f owns parts frameStarts[f] up to frameStarts[f+1]-1, so valid frame indices stop one
    * short of the array length.
    */
   private static short[] frameStarts;
   private static short[] frameData;
   private static short[] frameOffX;
   private static short[] frameOffY;
   /**
    * Same layout as frameStarts: animation a owns entries animStarts[a] up to animStarts[a+1]-1 of
    * animFrames.
    */
   private static short[] animStarts;
   private static short[] animFrames;
   public static Image[] images;
   /**
    * Shared clock for choosing animation entries; nothing in this class advances it.
    */
   public static int tick = 0;

   public static void load(String path) {
      try {
         DataInputStream in = Util.openResource(path);
         short subCount = in.readShort();
         System.out.println("Sub cnt " + subCount);
         subFlags = Util.readShorts(in, subCount);
         srcX = Util.readBytes(in, subCount);
         srcY = Util.readBytes(in, subCount);
         widths = Util.readShorts(in, subCount);
         heights = Util.readShorts(in, subCount);
         short count = in.readShort();
         System.out.println("Frame cnt " + count);
         frameStarts = Util.readShorts(in, count);
         short partCount = in.readShort();
         frameData = Util.readShorts(in, partCount);
         frameOffX = Util.readShorts(in, partCount);
         frameOffY = Util.readShorts(in, partCount);
         count = in.readShort();
         System.out.println("Anim cnt " + count);
         animStarts = Util.readShorts(in, count);
         animFrames = Util.readShorts(in, in.readShort());
         in.close();
         // Images /0.png to /9.png are loaded one by one; any that fail are logged and left null
         // in the array.
         images = new Image[10];

         for(int i = 0; i < 10; ++i) {
            try {
               images[i] = Image.createImage("/" + i + ".png");
            } catch (Exception e) {
               System.out.println("Img f " + i);
               e.printStackTrace();
            }
         }

      } catch (Throwable t) {
         // Rethrows checked exceptions such as IOException unchecked through the generic cast, so
         // load needs no throws clause.
         throw sneakyThrow(t);
      }
   }

   private static short getWidth(int sub) {
      return widths[sub];
   }

   public static void drawSub(Graphics g, int sub, int x, int y, int anchor, int[] clip, boolean flip) {
      if (sub != -1) {
         short sx = Util.toUnsignedByte(srcX[sub]);
         short sy = Util.toUnsignedByte(srcY[sub]);
         short w = getWidth(sub);
         short h = heights[sub];
         x += Util.anchorOffsetX(w, anchor);
         y += Util.anchorOffsetY(h, anchor);
         // With no clip the clip becomes the sprite rectangle itself; otherwise the given clip is
         // intersected with it.
         if (clip == null) {
            g.setClip(x, y, w, h);
         } else {
            Util.clipTo(g, clip);
            g.clipRect(x, y, w, h);
         }

         // low 13 bits: image index (flipped variant follows it), high bits: transform
         int imageIndex = (subFlags[sub] & 8191) + (flip ? 1 : 0);
         // For example 16389 gives image index 5 and transform 2; when flipped, the next image is
         // used and transform bit 1 is toggled.
         int transform = subFlags[sub] >> 13;
         // Skips drawing when the clip intersection is empty.
         if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
            g.drawRegion(images[imageIndex], sx, sy, w, h, flip ? transform ^ 2 : transform, x, y, Graphics.TOP | Graphics.LEFT);
         }
      }
   }

   public static void drawFrames(Graphics g, int frame, int x, int y, boolean flip, int[] clip) {
      if (frame != -1) {
         short end = frameStarts[frame + 1];

         for(int i = frameStarts[frame]; i < end; ++i) {
            // The clip is reset for each part because drawSub narrows it; clip holds corners x1,
            // y1, x2, y2 and must not be null.
            g.setClip(clip[0], clip[1], clip[2] - clip[0], clip[3] - clip[1]);
            int partX = x + frameOffX[i];
            int partY = y + frameOffY[i];
            // low 13 bits: index, high bits: part type (0 sub, 1 frame, 2 animation)
            int index = frameData[i] & 8191;
            int type = frameData[i] >> 13;
            if (type == 0) {
               short w = getWidth(index);
               // Mirrors the sub around x: offset 10 and width 16 give partX = x - 26. Nested
               // frames and animations receive flip and mirror themselves.
               if (flip) {
                  partX = x - frameOffX[i] - w;
               }

               drawSub(g, index, partX, partY, Graphics.TOP | Graphics.LEFT, clip, flip);
            } else if (type == 1) {
               drawFrames(g, index, partX, partY, flip, clip);
            } else if (type == 2) {
               drawAnimSimple(g, index, partX, partY, 0, flip, clip);
            }
         }

      }
   }

   /**
    * startTick is ignored; this always runs from tick 0 at one entry per tick.
    */
   public static void drawAnimSimple(Graphics g, int anim, int x, int y, int startTick, boolean flip, int[] clip) {
      drawAnimTimed(g, anim, x, y, 0, 1, flip, clip);
   }

   public static void drawAnimTimed(Graphics g, int anim, int x, int y, int startTick, int ticksPerFrame, boolean flip, int[] clip) {
      short start = animStarts[anim];
      int length = frameCount(anim);
      // For example start 4, length 3, tick 7, startTick 0 and 2 ticks per frame give 7/2 = 3, 3 %
      // 3 = 0, so pos is 4.
      int pos = start + (tick - startTick) / ticksPerFrame % length;
      short entry = animFrames[pos];
      int index = entry & 8191;
      int type = entry >> 13;
      // Type 0 entries draw nothing.
      if (type == 1) {
         drawFrames(g, index, x, y, flip, clip);
      } else if (type == 2) {
         drawAnimSimple(g, index, x, y, 0, flip, clip);
      }

   }

   private static int frameCount(int anim) {
      short start = animStarts[anim];
      return animStarts[anim + 1] - start;
   }

   public static final boolean isCooldownOver(int anim, int startTick, int unused) {
      // The length always comes from animation 23, whatever anim is passed; the result is true
      // once at least twice that many ticks separate tick and startTick.
      int length = frameCount(23);
      return Util.abs(tick - startTick) >= length << 1;
   }

   public static final boolean isFinished(int anim, int startTick) {
      int length = frameCount(anim);
      // Compares the absolute value of tick alone against anim's entry count; startTick is not
      // used.
      return Util.abs(tick) >= length;
   }

   @SuppressWarnings("unchecked")
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      throw (T) thrown;
   }
}
