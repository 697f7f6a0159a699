public final class UnitStats
{
    public int defense;
    public String label;
    public int mana;
    public int gold;
    public boolean flag;
    public int[] items;
    public int magnitude;
    public String name;
    public int kind;
    public int speed;
    public int level;
    public int scale;
    
    public UnitStats() {
        super();
        // scale starts at 1, while every other field keeps Java's zero, false or null default.
        this.scale = 1;
    }
}
