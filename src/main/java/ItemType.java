/*
 * Holds one item type's data in public fields, with no behavior or checks.
 */
import javax.microedition.lcdui.Image;

public final class ItemType {
	public int category;
	public String spriteName;
	public UnitStats[] entries;
	public String title;
	public Image frames;
	public int imageId;
	public int height;
}
