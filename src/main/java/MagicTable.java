/*
 * Parses the magic table from a key/value text resource into static MagicEntry records and draws
 * their icons and a prerequisite tree. load must run before any other method, because every other
 * method reads entries, entryCount or iconPath. Ranked entries are linked to the previous rank
 * through requiredIds, which hold rankIds. getRootId follows these links to a root, and drawTree
 * and getTreeOffset place each entry on a 50-pixel grid, with the column given by its root and the
 * row by its rank. The icon image is loaded on first use.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MagicTable {
   /**
    * Holds all entries from the file. Only the first entryCount of them carry rank links, and the
    * tree methods scan only those.
    */
   static MagicEntry[] entries;
   private static Image icon;
   public static int entryCount;
   private static String iconPath;

   /**
    * Returns the first ranked entry, in table order, at rank + 1 whose requiredIds contain
    * entry.rankId. For example, an entry with rank 2 and rankId 5 matches a rank 3 entry listing
    * 5. Returns null if none match.
    */
   public static MagicEntry findNextRank(MagicEntry entry) {
      for(int i = 0; i < entryCount; ++i) {
         if(entries[i].rank == entry.rank + 1 && entries[i].requiredIds != null) {
            for(int j = 0; j < entries[i].requiredIds.length; ++j) {
               if(entries[i].requiredIds[j] == entry.rankId) {
                  return entries[i];
               }
            }
         }
      }

      return null;
   }

   /**
    * Each field is found by searching for its key after the current position and taking the text
    * between "=" and "|", or up to CRLF for the count lines and intro. Because pos only moves
    * forward, the keys must appear in the order read here. A non-numeric value throws
    * NumberFormatException out of this method.
    */
   public static void load() {
      String text = GameMain.canvas.readText("/option/magic.txt");
      int pos = text.indexOf("=", text.indexOf("@imgSrc=", 0));
      iconPath = text.substring(pos + 1, text.indexOf("|", pos));
      pos = text.indexOf("=", text.indexOf("@count=", pos));
      // total sizes the entries array. mainCount is copied to entryCount and then counted down so
      // that rank data is read only for the first entries.
      int total = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      pos = text.indexOf("=", text.indexOf("@maincount=", pos));
      int mainCount = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
      entryCount = mainCount;
      entries = new MagicEntry[total];

      for(int i = 0; i < entries.length; ++i) {
         MagicEntry entry = new MagicEntry();
         entry.index = i;
         pos = text.indexOf("=", text.indexOf("@magic=", pos));
         entry.name = text.substring(pos + 1, text.indexOf("|", pos));
         // Any sort value other than "F" leaves ascending true.
         pos = text.indexOf("=", text.indexOf("@sort", pos));
         if(text.substring(pos + 1, text.indexOf("|", pos)).equals("F")) {
            entry.ascending = false;
         }

         // only the first "maincount" entries carry rank data
         if(mainCount > 0) {
            entry.hasRank = true;
            --mainCount;
            pos = text.indexOf("=", text.indexOf("@imgID=", pos));
            entry.imageId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@liml=", pos));
            entry.limit = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@rank=", pos));
            entry.rank = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@rankid=", pos));
            entry.rankId = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            pos = text.indexOf("=", text.indexOf("@needcount=", pos));
            int needCount = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
            // A needCount of zero leaves requiredIds null, which marks a tree root for getRootId
            // and drawTree.
            if(needCount != 0) {
               entry.requiredIds = new int[needCount];
               pos = text.indexOf("=", text.indexOf("@needID=", pos));
               entry.requiredIds = DrawUtil.parseIntList(text.substring(pos + 1, text.indexOf("|", pos)), needCount);
            }
         }

         pos = text.indexOf("=", text.indexOf("@aniID=", pos));
         entry.aniId = (byte)Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@type=", pos));
         entry.type = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@area=", pos));
         entry.area = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@hurt=", pos));
         entry.hurt = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@effect=", pos));
         entry.effect = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@fuhurt=", pos));
         // Exactly three values are expected, matching the preset length of fuHurt.
         entry.fuHurt = DrawUtil.parseIntList(text.substring(pos + 1, text.indexOf("|", pos)), entry.fuHurt.length);
         pos = text.indexOf("=", text.indexOf("@cost=", pos));
         entry.cost = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@costtype=", pos));
         entry.costType = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@delay=", pos));
         entry.delay = Integer.parseInt(text.substring(pos + 1, text.indexOf("|", pos)));
         pos = text.indexOf("=", text.indexOf("@intro=", pos));
         // intro runs to the end of the line, so it may itself contain "|".
         entry.intro = text.substring(pos + 1, text.indexOf("\r\n", pos));
         entries[i] = entry;
      }

   }

   /**
    * The id must index an existing entry; otherwise get returns null and entry.imageId throws. The
    * 16 by 16 tile is chosen by imageId.
    */
   public static void drawIcon(int id, Graphics painter, int x, int y) {
      if(icon == null) {
         icon = DrawUtil.loadImageIfNull(icon, iconPath);
      }

      MagicEntry entry = get(id);
      DrawUtil.drawTiledImage(painter, icon, x, y, 16, 16, entry.imageId);
   }

   /**
    * origin is the screen position of entry id, and every ranked entry i is placed relative to it.
    * For example, with id at root 2 and rank 1, an entry at root 3 and rank 2 lands at origin plus
    * (50, 50). Each prerequisite must exist at rank - 1, because find's result is used without a
    * null check.
    */
   public static void drawTree(int id, Graphics painter, int left, int top, int width, int height, int[] origin) {
      icon = DrawUtil.loadImageIfNull(icon, iconPath);
      MagicEntry current = get(id);

      for(int i = 0; i < entryCount; ++i) {
         painter.setClip(38, top, width, height);
         MagicEntry entry = get(i);
         int cellX = origin[0] + (getRootId(i) - getRootId(id)) * 50;
         int cellY = origin[1] + (entry.rank - current.rank) * 50;
         if(entry.requiredIds != null) {
            painter.setColor(0, 0, 0);
            painter.drawLine(cellX + 10, cellY, cellX + 10, cellY - 30);
            if(entry.requiredIds.length > 1) {
               for(int j = 0; j < entry.requiredIds.length; ++j) {
                  // For entries with several prerequisites, getRootId follows requiredIds[1], so
                  // that parent shares this column and the vertical line already reaches it. Every
                  // other parent gets an elbow line at cellY - 10 running to its own column.
                  if(j != 1) {
                     painter.drawLine(cellX + 10, cellY - 10, cellX + 10 + (getRootId(find(entry.rank - 1, entry.requiredIds[j]).index) - getRootId(i)) * 50, cellY - 10);
                     painter.drawLine(cellX + 10 + (getRootId(find(entry.rank - 1, entry.requiredIds[j]).index) - getRootId(i)) * 50, cellY - 10, cellX + 10 + (getRootId(find(entry.rank - 1, entry.requiredIds[j]).index) - getRootId(i)) * 50, cellY - 30);
                  }
               }
            }
         }

         // Cells that DrawUtil.isInRect reports outside the clip area get no box or icon, although
         // their connector lines above were still drawn under the clip.
         if(DrawUtil.isInRect(38, top, width, height, cellX, cellY, 20, 20)) {
            MagicEntry shown = get(i);
            DrawUtil.drawBevelBox(painter, cellX, cellY, 20, 20, true, -1);
            DrawUtil.drawTiledImage(painter, icon, cellX + 3, cellY + 3, 16, 16, shown.imageId);
            // Only skills present in Player2.skills get level digits. The fifth argument grows
            // every three levels: levels 1 to 3 give 0, and level 4 gives 1.
            if(Player2.skills[i] != null) {
               painter.setClip(38, top, width, height);
               DrawUtil.drawSpriteDigits(painter, cellX + 13, cellY + 13, String.valueOf(String.valueOf(Player2.skills[i].level)).concat(""), (Player2.skills[i].level - 1) / 3, true);
            }
         }
      }

   }

   /**
    * Codes 0 to 6 each append a fixed label wrapped in "$" and "/". Any other code appends
    * nothing.
    */
   public static void appendAttrLabel(int attr, StringBuffer buffer) {
      switch(attr) {
      case 0:
         buffer.append("$\u589e\u52a0\u8840\u91cf\uff1a/");
         break;
      case 1:
         buffer.append("$\u589e\u52a0\u9b54\u91cf\uff1a/");
         break;
      case 2:
         buffer.append("$\u7269\u7406\u653b\u51fb\u529b\uff1a/");
         break;
      case 3:
         buffer.append("$\u7269\u7406\u9632\u5fa1\u529b\uff1a/");
         break;
      case 4:
         buffer.append("$\u9b54\u6cd5\u653b\u51fb\u529b\uff1a/");
         break;
      case 5:
         buffer.append("$\u9b54\u6cd5\u9632\u5fa1\u529b\uff1a/");
         break;
      case 6:
         buffer.append("$\u5e78\u8fd0\uff1a/");
      }

   }

   /**
    * Gives the position of from relative to to on drawTree's grid. For example, from at root 4 and
    * rank 3 and to at root 2 and rank 1 give {100, 100}.
    */
   public static int[] getTreeOffset(int from, int to) {
      int[] offset = new int[2];
      MagicEntry fromEntry = get(from);
      MagicEntry toEntry = get(to);
      offset[0] = (getRootId(from) - getRootId(to)) * 50;
      offset[1] = (fromEntry.rank - toEntry.rank) * 50;
      return offset;
   }

   /**
    * Walks up one rank at a time, through the only prerequisite or through the second one when
    * there are several, until it reaches an entry with no requiredIds. It then returns that
    * entry's rankId. The loop ends because rank drops each step and find rejects negative ranks,
    * but a missing link makes find return null and the next step throw.
    */
   private static int getRootId(int id) {
      MagicEntry entry = get(id);

      while(entry.requiredIds != null) {
         if(entry.requiredIds.length == 1) {
            entry = find(entry.rank - 1, entry.requiredIds[0]);
         } else {
            entry = find(entry.rank - 1, entry.requiredIds[1]);
         }
      }

      return entry.rankId;
   }

   /**
    * A negative rank or rankId returns null without scanning. Otherwise this returns the first
    * ranked entry that matches both values.
    */
   public static MagicEntry find(int rank, int rankId) {
      if(rank >= 0 && rankId >= 0) {
         for(int i = 0; i < entryCount; ++i) {
            if(entries[i].rank == rank && entries[i].rankId == rankId) {
               return entries[i];
            }
         }

         return null;
      } else {
         return null;
      }
   }

   /**
    * Checks against all entries, not just the ranked ones, and returns null outside 0 to
    * entries.length - 1.
    */
   public static MagicEntry get(int id) {
      return id < 0 || id >= entries.length?null:entries[id];
   }
}
