/**
 * Mutable holder of public fields with no behaviour. A new instance starts with useCount 1, and
 * every other field keeps its Java default.
 */
public final class UnitStats
{
    public int price;
    public String intro;
    public int typeIndex;
    public int imageId;
    public boolean available;
    public int[] attributes;
    public int holeCount;
    public String name;
    public int levelLimit;
    public int itemId;
    public int level;
    public int useCount;
    
    public UnitStats() {
        super();
        this.useCount = 1;
    }
}
