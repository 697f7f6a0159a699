/**
 * 矩形区域
 */
public final class Bounds {
	int x;
	int y;
	int width;
	int height;

	/**
	 * Leaves every field at zero, giving an empty rectangle at the origin.
	 */
	public Bounds() {}

	public Bounds(int x, int y, int width, int height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}
}
