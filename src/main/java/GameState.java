/**
 * Static, program-wide holder for an ItemInfo array with its count and index.
 */
public final class GameState {
   public static ItemInfo[] npcs;
   public static int count;
   public static int index;

}
