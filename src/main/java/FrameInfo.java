import java.lang.reflect.Array;

public final class FrameInfo {
   int roleIndex;
   int stateIndex;
   int frameCount;
   int[][] frameData;

   public FrameInfo() {
   }

   /**
    * Both indices must be valid for ItemTable.itemTypes and its variants. frameData stays null
    * when frameDataCount is zero; otherwise each row holds three ints.
    */
   public FrameInfo(int roleIndex, int stateIndex) {
      this.roleIndex = roleIndex;
      this.stateIndex = stateIndex;
      this.frameCount = ItemTable.itemTypes[roleIndex].variants[stateIndex].baseFrames;
      if(ItemTable.itemTypes[roleIndex].variants[stateIndex].frameDataCount != 0) {
         this.frameData = (int[][])Array.newInstance(Integer.TYPE, new int[]{ItemTable.itemTypes[roleIndex].variants[stateIndex].frameDataCount, 3});
      }

   }
}
