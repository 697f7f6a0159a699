/**
 * Plain record for one magic table row, filled by MagicTable.load. ascending defaults to true,
 * hasRank to false, and fuHurt starts as three zeros.
 */
public final class MagicEntry {
   public int imageId;
   public int type;
   public int limit;
   public int hurt;
   public int index;
   public int delay;
   public int costType;
   public boolean hasRank = false;
   public int rank;
   public String intro;
   public int[] requiredIds;
   public int rankId;
   public int[] fuHurt = new int[3];
   public int cost;
   public int effect;
   public byte aniId;
   public int area;
   public String name;
   public boolean ascending = true;

}
