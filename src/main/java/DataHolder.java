import com.gameengine.core.graphics.Picture;

/**
 * Mutable holder with public fields and no constructor logic.
 */
public final class DataHolder
{
    public Picture payload;
    public short level;
    public String label;
}
