/**
 * Field-only record with no logic; every field starts at Java's default value.
 */
public final class SpriteInfo
{
    public String label;
    public int cols;
    public boolean loop;
    public String text;
    public int x;
    public int y;
    public int priority;
    public int rows;
    public int frames;
    public int[] data;
}
