/*
 * Holds an image together with a short level and a text label.
 */
import javax.microedition.lcdui.Image;

public final class DataHolder
{
    public Image payload;
    public short level;
    public String label;
}
