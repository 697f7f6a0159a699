/**
 * 怪物类型，ConfigLoader.loadProperties 从 /option/property.txt 读入（ConfigLoader.properties）。
 * Field-only record; the keys map to fields by position, not by name.
 */
public final class ItemTemplate {
    // @property=
    public String name;
    // @shadow: Shadow.ani 的序列，-1 表示没有
    public int shadowIndex;
    // @Element (never read)
    public int width;
    // @speed: 每步移动的像素
    public int priceTier;
    // @ani: 怪物 sprite 序号
    public byte kind;
    // @ai: ConfigLoader.aiProfiles 的序号
    public int sprite;
    // @hp, @mp, @powA, @powD, @tecA, @tecD 基础属性
    public int maxCount;
    public int frame;
    public int attackPower;
    public int id;
    public int basePrice;
    public int agility;
    // @item 掉落 {type, entry, chance %}
    public int[][] statTable;
    // @magic {magic id, level}；没有 @magic 时为 null
    public int[][] skillChoices;
    // @Relive: 复活而不是移除
    public boolean persists;
}
