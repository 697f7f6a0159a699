public final class UnitStats
{
    public int price;
    public String label;
    public int typeIndex;
    public int rank;
    public boolean available;
    public int[] attributes;
    public int frameDataCount;
    public String name;
    public int kind;
    public int itemId;
    public int level;
    public int scale;
    
    public UnitStats() {
        super();
        // scale starts at 1, while every other field keeps Java's zero, false or null default.
        this.scale = 1;
    }
}
