import java.lang.reflect.Array;

public final class FrameInfo {
   int roleIndex;
   int stateIndex;
   int frameCount;
   int[][] sockets;

   public FrameInfo() {
   }

   /**
    * Both indices must be valid for ItemTable.ITEM_TYPES and its entries. sockets stays null
    * when holeCount is zero; otherwise each row holds three ints.
    */
   public FrameInfo(int roleIndex, int stateIndex) {
      this.roleIndex = roleIndex;
      this.stateIndex = stateIndex;
      this.frameCount = ItemTable.ITEM_TYPES[roleIndex].entries[stateIndex].useCount;
      if(ItemTable.ITEM_TYPES[roleIndex].entries[stateIndex].holeCount != 0) {
         this.sockets = (int[][])Array.newInstance(Integer.TYPE, new int[]{ItemTable.ITEM_TYPES[roleIndex].entries[stateIndex].holeCount, 3});
      }

   }
}
