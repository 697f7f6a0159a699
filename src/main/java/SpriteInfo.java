/**
 * Plain record of labels, position, priority, looping flag, counts and an int array.
 */
public final class SpriteInfo
{
    public String label;
    public int tileX;
    public boolean loop;
    public String name;
    public int x;
    public int tileY;
    public int priority;
    public int rows;
    public int frames;
    public int[] data;
}
