/**
 * 画面状态 12 的列表（GameMain.shopMenu）。amount 是选中行，count 是关闭前要吞掉的返回键次数。
 * 没有地方创建它。
 */
public final class LevelTable {
    public GameMain owner;
    public String[] descriptions;
    public String[] labels;
    public int amount;
    public int count;
}
