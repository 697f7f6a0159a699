/**
 * Pickup or effect record; the constructor sets kind and pixel position, and callers fill in the
 * sprite fields.
 */
public final class Effect
{
    public int lifetime;
    public int spriteId;
    public int spriteFrame;
    public int kind;
    public int x;
    public int y;

    public Effect(int kind, int x, int y)
    {
        this.kind = kind;
        this.x = x;
        this.y = y;
    }
}
