/**
 * 地图的图块定义，TileMap.loadMap 从 .map 读入。attack 是图块 id，type 是图集，defense/speed 是
 * 图集中的 x/y，maxHp/maxMp 是宽高，level/subtype 是翻转位。
 */
public final class StatRecord {
    public short attack;
    public byte type;
    public short defense;
    public short speed;
    public short maxHp;
    public short maxMp;
    public byte level;
    public byte subtype;
}
