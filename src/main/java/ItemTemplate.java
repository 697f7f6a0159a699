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
    public int element;
    // @speed: 每步移动的像素
    public int speed;
    // @ani: 怪物 sprite 序号
    public byte aniId;
    // @ai: ConfigLoader.aiProfiles 的序号
    public int aiIndex;
    // @hp, @mp, @powA, @powD, @tecA, @tecD 基础属性
    public int hp;
    public int mp;
    public int attack;
    public int defense;
    public int magicAttack;
    public int magicDefense;
    // @item 掉落 {type, entry, chance %}
    public int[][] drops;
    // @magic {magic id, level}；没有 @magic 时为 null
    public int[][] skillChoices;
    // @Relive: 复活而不是移除
    public boolean persists;
}
