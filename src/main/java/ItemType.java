import com.mobile.platform.graphics.Picture;

/**
 * Plain data holder; all fields are public and set by callers.
 */
public final class ItemType {
	public int index;
	public String text;
	public UnitStats[] entries;
	public String title;
	public Picture icon;
	public int x;
	public int y;
}
