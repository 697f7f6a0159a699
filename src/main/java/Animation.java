/*
 * Loads a binary animation resource that starts with a JCANI header into lookup tables and draws
 * its frames part by part from one shared image. load reads the image name, the frame rectangle
 * table, per-cell bounds with their part lists, and per-sequence frame lists, in that order, then
 * computeSequenceSizes caches each frame's extent. A frame in a sequence names a cell, and a cell
 * is a list of parts; each part picks a frame rectangle, an offset and a transform code. draw and
 * the bounds and size getters reset a too-large sequence index to 0 before reading the tables.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Animation {
   public Image image = null;
   /**
    * One row of four shorts per rectangle; the count comes from an unsigned byte, so there are at
    * most 255 rows. Parts refer to rows by unsigned index. Values [2] and [3] extend a part right
    * and down when sizes are computed.
    */
   public short[][] frameRects = null;
   /**
    * Eight signed bytes per cell: getBounds reads [0..3] as left, top, right and bottom, and
    * getBoundsOffset reads [4..7] the same way.
    */
   public byte[][] cellBounds = null;
   /**
    * partsByCell[cell][part] holds a frameRects index (read unsigned), a signed x offset, a signed
    * y offset and a transform code.
    */
   public byte[][][] partsByCell = null;
   /**
    * One row of four bytes per sequence, so its length always equals sequences.length.
    */
   public byte[][] cellIndex = null;
   /**
    * sequences[seq][frame][0] is the cell index, stored unsigned so that cells above 127 are
    * reachable; [1] keeps a signed byte.
    */
   public short[][][] sequences = null;
   /**
    * sequenceSizes[seq][frame] holds the {width, height} pair filled by computeSequenceSizes.
    */
   public int[][][] sequenceSizes = null;

   /**
    * The boolean result of load is dropped, so after a failed load the fields are null or only
    * partly filled.
    */
   public Animation(String path) {
      this.load(path);
   }

   /**
    * For each frame, this takes the union of the frame's parts, where each part spans from its
    * offset to its offset plus rect[2] and rect[3]. For example, one part at (-5, -10) with a 20
    * by 30 rect gives min (-5, -10) and max (15, 20), so the size is 20 by 30.
    */
   private void computeSequenceSizes() {
      this.sequenceSizes = new int[this.sequences.length][][];

      int seqIdx;
      for(seqIdx = 0; seqIdx < this.sequences.length; ++seqIdx) {
         this.sequenceSizes[seqIdx] = (int[][])Array.newInstance(Integer.TYPE, new int[]{this.sequences[seqIdx].length, 2});

         for(int frameIdx = 0; frameIdx < this.sequences[seqIdx].length; ++frameIdx) {
            // These sentinels survive when a cell has no parts, which gives a size of -1998 by
            // -1998.
            int minX = 999;
            int minY = 999;
            int maxX = -999;
            int maxY = -999;
            int cell = this.sequences[seqIdx][frameIdx][0];
            int partIdx = 0;

            while(true) {
               if(partIdx >= this.partsByCell[cell].length) {
                  this.sequenceSizes[seqIdx][frameIdx][0] = maxX - minX;
                  this.sequenceSizes[seqIdx][frameIdx][1] = maxY - minY;
                  break;
               }

               byte[] part = this.partsByCell[cell][partIdx];
               // The & 255 mask reads the rectangle index as unsigned, 0 to 255.
               short[] rect = this.frameRects[part[0] & 255];
               if(part[1] < minX) {
                  minX = part[1];
               }

               if(part[2] < minY) {
                  minY = part[2];
               }

               if(part[1] + rect[2] > maxX) {
                  maxX = part[1] + rect[2];
               }

               if(part[2] + rect[3] > maxY) {
                  maxY = part[2] + rect[3];
               }

               ++partIdx;
            }
         }
      }

   }

   /**
    * Returns false on a signature or version mismatch or on any exception. The stream is closed in
    * every case.
    */
   private boolean load(String path) {
      InputStream input = null;
      try {
         "a".getClass();
         input = getClass().getResourceAsStream(path);
         DataInputStream stream = new DataInputStream(input);
         // The image name in the file is relative, so it is prefixed with the directory of the
         // animation path.
         String dir = DrawUtil.parentPath(path);
         // header: signature "JCANI" followed by version "011"
         byte[] signature = new byte[]{(byte)'J', (byte)'C', (byte)'A', (byte)'N', (byte)'I'};
         byte[] version = new byte[]{(byte)'0', (byte)'1', (byte)'1'};
         // Eight bytes: the five signature bytes followed by the three version bytes at offsets 5
         // to 7.
         byte[] header = new byte[8];
         stream.read(header);

         for(int i = 0; i < signature.length; ++i) {
            if(signature[i] != header[i]) {
               return false;
            }
         }

         for(int i = 0; i < version.length; ++i) {
            if(version[i] != header[i + 5]) {
               return false;
            }
         }

         String imageName = stream.readUTF();
         this.image = DrawUtil.loadImageIfNull(this.image, String.valueOf(String.valueOf(dir)).concat(String.valueOf(String.valueOf(imageName))));
         // Table counts are read with read(), so they range from 0 to 255. At end of stream read()
         // gives -1, and the array creation throws, which the catch below turns into false.
         this.frameRects = (short[][])Array.newInstance(Short.TYPE, new int[]{stream.read(), 4});

         int i;
         for(i = 0; i < this.frameRects.length; ++i) {
            this.frameRects[i][0] = stream.readShort();
            this.frameRects[i][1] = stream.readShort();
            this.frameRects[i][2] = stream.readShort();
            this.frameRects[i][3] = stream.readShort();
         }

         this.cellBounds = (byte[][])Array.newInstance(Byte.TYPE, new int[]{stream.read(), 8});
         this.partsByCell = new byte[this.cellBounds.length][][];

         for(i = 0; i < this.cellBounds.length; ++i) {
            this.cellBounds[i][0] = stream.readByte();
            this.cellBounds[i][1] = stream.readByte();
            this.cellBounds[i][2] = stream.readByte();
            this.cellBounds[i][3] = stream.readByte();
            this.cellBounds[i][4] = stream.readByte();
            this.cellBounds[i][5] = stream.readByte();
            this.cellBounds[i][6] = stream.readByte();
            this.cellBounds[i][7] = stream.readByte();
            // The part count for each cell follows directly after that cell's eight bound bytes.
            this.partsByCell[i] = (byte[][])Array.newInstance(Byte.TYPE, new int[]{stream.read(), 4});

            for(int j = 0; j < this.partsByCell[i].length; ++j) {
               this.partsByCell[i][j][0] = stream.readByte();
               this.partsByCell[i][j][1] = stream.readByte();
               this.partsByCell[i][j][2] = stream.readByte();
               this.partsByCell[i][j][3] = stream.readByte();
            }
         }

         this.cellIndex = (byte[][])Array.newInstance(Byte.TYPE, new int[]{stream.read(), 4});
         this.sequences = new short[this.cellIndex.length][][];

         for(i = 0; i < this.cellIndex.length; ++i) {
            this.cellIndex[i][0] = stream.readByte();
            this.cellIndex[i][1] = stream.readByte();
            this.cellIndex[i][2] = stream.readByte();
            this.cellIndex[i][3] = stream.readByte();
            this.sequences[i] = (short[][])Array.newInstance(Short.TYPE, new int[]{stream.read(), 2});

            for(int j = 0; j < this.sequences[i].length; ++j) {
               this.sequences[i][j][0] = (short)(stream.readByte() & 255);
               this.sequences[i][j][1] = (short)stream.readByte();
            }
         }

         // This must run after all tables are read, because it indexes sequences, partsByCell and
         // frameRects.
         this.computeSequenceSizes();
         return true;
      } catch (Exception e) {
         // Fields assigned before the failure remain set.
         System.out.println("ani load error");
         return false;
      } finally {
         try {
            // A missing resource leaves input null. The read above then fails, and the exception
            // thrown here is swallowed.
            input.close();
         } catch (Exception e) {
         }
      }
   }

   /**
    * Drops every reference to the image and tables. After this call, draw and the getters fail on
    * the null fields.
    */
   final void release() {
      this.image = null;
      this.frameRects = null;
      this.cellBounds = null;
      this.partsByCell = null;
      this.cellIndex = null;
      this.sequences = null;
      this.sequenceSizes = null;
   }

   /**
    * Only indexes that are too large are reset to 0; negative sequence or frame values are not
    * checked. Each part of the frame's cell is drawn in list order, so later parts paint over
    * earlier ones.
    */
   public final void draw(Graphics painter, int x, int y, int sequence, int frame, boolean flag) {
      if(sequence >= this.sequences.length) {
         sequence = 0;
      }

      int frameIdx;
      if(frame > this.sequences[sequence].length - 1) {
         frameIdx = 0;
      } else {
         frameIdx = frame;
      }

      int cell = this.sequences[sequence][frameIdx][0];

      for(int partIdx = 0; partIdx < this.partsByCell[cell].length; ++partIdx) {
         int offsetY = 0;
         byte[] part = this.partsByCell[cell][partIdx];
         short[] rect = this.frameRects[part[0] & 255];
         int transform = 0;
         // Maps the file's transform code 0 to 7 to the value passed to drawImageRegion. Any other
         // code keeps 0.
         switch(part[3]) {
         case 0:
            transform = 0;
            break;
         case 1:
            transform = 5;
            break;
         case 2:
            transform = 3;
            break;
         case 3:
            transform = 6;
            // For a rect with rect[2] = 10 and rect[3] = 16, the part is drawn 6 pixels lower.
            offsetY = rect[3] - rect[2];
            break;
         case 4:
            transform = 2;
            break;
         case 5:
            transform = 7;
            break;
         case 6:
            transform = 1;
            break;
         case 7:
            transform = 4;
         }

         // The anchor 20 equals Graphics.TOP | Graphics.LEFT, and the position is the part offset
         // plus x and y.
         DrawUtil.drawImageRegion(painter, this.image, rect[0], rect[1], rect[2], rect[3], transform, part[1] + x, part[2] + y + offsetY, 20);
      }

   }

   /**
    * Unlike draw, this does not reset the sequence index, so an out-of-range index throws.
    */
   final int getSequenceLength(int sequence) {
      return this.sequences[sequence].length;
   }

   /**
    * The caller receives the stored array itself, so writing into it changes the cached size. Any
    * indexing failure yields null.
    */
   final int[] getSequenceSize(int sequence, int frame) {
      if(sequence >= this.sequences.length) {
         sequence = 0;
      }

      byte frameIdx = 0;
      short[][][] seqs = this.sequences;

      int[] size;
      try {
         size = this.sequenceSizes[sequence][frameIdx];
      } catch (Exception e) {
         size = null;
      }

      return size;
   }

   /**
    * Example: bytes [4..7] = -8, -16, 8, 0 give x = -8, y = -16, width 16 and height 16.
    */
   final Bounds getBoundsOffset(int sequence, int frame) {
      if(sequence >= this.sequences.length) {
         sequence = 0;
      }

      frame = frame >= this.sequences[sequence].length?0:frame;
      int cell = this.sequences[sequence][frame][0];
      byte left = this.cellBounds[cell][4];
      byte top = this.cellBounds[cell][5];
      int width = this.cellBounds[cell][6] - this.cellBounds[cell][4];
      int height = this.cellBounds[cell][7] - this.cellBounds[cell][5];
      Bounds bounds;
      // All-zero values mean the cell defines no offset box, so null is returned.
      if(left == 0 && top == 0 && width == 0 && height == 0) {
         bounds = null;
      } else {
         bounds = new Bounds();
         bounds.x = left;
         bounds.y = top;
         bounds.width = width;
         bounds.height = height;
      }

      return bounds;
   }

   /**
    * Unlike getBoundsOffset, this always returns a Bounds object, even when all the values are
    * zero.
    */
   public final Bounds getBounds(int sequence, int frame) {
      if(sequence >= this.sequences.length) {
         sequence = 0;
      }

      frame = frame >= this.sequences[sequence].length?0:frame;
      int cell = this.sequences[sequence][frame][0];
      byte left = this.cellBounds[cell][0];
      byte top = this.cellBounds[cell][1];
      int width = this.cellBounds[cell][2] - this.cellBounds[cell][0];
      int height = this.cellBounds[cell][3] - this.cellBounds[cell][1];
      Bounds bounds = new Bounds(left, top, width, height);
      bounds.x = left;
      bounds.y = top;
      bounds.width = width;
      bounds.height = height;
      return bounds;
   }

   final int getSequenceCount() {
      return this.sequences.length;
   }
}
