public final class ConfigLoader
{
    static ItemTemplate[] properties;
    static UnitInfo[] aiProfiles;
    
    static {
        ConfigLoader.aiProfiles = null;
    }
    
    public static void loadProperties() {
        final String text = GameMain.canvas.readText("/option/property.txt");
        // Finds the "=" that follows "@count=" and reads the digits up to the line end, so
        // "@count=3\r\n" gives 3 records; pos then serves as the search start for the first block.
        int pos = text.indexOf("=", text.indexOf("@count=", 0));
        int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        ConfigLoader.properties = new ItemTemplate[count];
        int i = 0;
        int slot = 0;
        while (i < count) {
            // A block runs from "@property" up to, but not including, the next "END". Moving pos
            // to that "END" makes the next search begin after this block, so blocks are never read
            // twice.
            final int start = text.indexOf("@property", pos);
            pos = text.indexOf("END", start);
            final String block = text.substring(start, pos);
            final int namePos = block.indexOf("=");
            // The first "=" in the block belongs to the "@property" key, so for a block starting
            // "@property=Slime|" the name is "Slime".
            final String name = block.substring(namePos + 1, block.indexOf("|", namePos));
            int relive = 0;
            if(block.indexOf("@Relive") != -1) {
                relive = 1;
            }
            // Each key is searched for from the previous key's "=" position, so within a block the
            // keys must appear in the order shadow, Element, speed, ani, ai, hp, mp, powA, tecA,
            // powD, tecD, then the optional magic, then item.
            final int shadowPos = block.indexOf("=", block.indexOf("@shadow", namePos));
            final int shadowIndex = Integer.parseInt(block.substring(shadowPos + 1, block.indexOf("|", shadowPos)));
            final int elementPos = block.indexOf("=", block.indexOf("@Element", shadowPos));
            final int element = Integer.parseInt(block.substring(elementPos + 1, block.indexOf("|", elementPos)));
            final int speedPos = block.indexOf("=", block.indexOf("@speed", elementPos));
            final int speed = Integer.parseInt(block.substring(speedPos + 1, block.indexOf("|", speedPos)));
            final int aniPos = block.indexOf("=", block.indexOf("@ani", speedPos));
            final int aniId = Integer.parseInt(block.substring(aniPos + 1, block.indexOf("|", aniPos)));
            final int aiPos = block.indexOf("=", block.indexOf("@ai", aniPos));
            final int aiIndex = Integer.parseInt(block.substring(aiPos + 1, block.indexOf("|", aiPos)));
            final int hpPos = block.indexOf("=", block.indexOf("@hp", aiPos));
            final int hp = Integer.parseInt(block.substring(hpPos + 1, block.indexOf("|", hpPos)));
            final int mpPos = block.indexOf("=", block.indexOf("@mp", hpPos));
            final int mp = Integer.parseInt(block.substring(mpPos + 1, block.indexOf("|", mpPos)));
            final int powAPos = block.indexOf("=", block.indexOf("@powA", mpPos));
            final int attack = Integer.parseInt(block.substring(powAPos + 1, block.indexOf("|", powAPos)));
            final int tecAPos = block.indexOf("=", block.indexOf("@tecA", powAPos));
            final int magicAttack = Integer.parseInt(block.substring(tecAPos + 1, block.indexOf("|", tecAPos)));
            final int powDPos = block.indexOf("=", block.indexOf("@powD", tecAPos));
            final int defense = Integer.parseInt(block.substring(powDPos + 1, block.indexOf("|", powDPos)));
            final int tecDPos = block.indexOf("=", block.indexOf("@tecD", powDPos));
            final int magicDefense = Integer.parseInt(block.substring(tecDPos + 1, block.indexOf("|", tecDPos)));
            int[][] skillChoices = null;
            // "@magic" is optional. When it is absent, skillChoices stays null and magicPos is -1,
            // which indexOf treats as 0. The "@item" search then starts from the block's
            // beginning.
            int magicPos = block.indexOf("@magic", tecDPos);
            if (magicPos != -1) {
                magicPos = block.indexOf("=", magicPos);
                // The skill list and the drop list further down share the same "=" to "|" slicing,
                // but DrawUtil.parseIntMatrix receives 2 here and 3 for the drops.
                skillChoices = DrawUtil.parseIntMatrix(block.substring(magicPos + 1, block.indexOf("|", magicPos)), 2);
            }
            final int itemPos = block.indexOf("=", block.indexOf("@item", magicPos));
            final int[][] drops = DrawUtil.parseIntMatrix(block.substring(itemPos + 1, block.indexOf("|", itemPos)), 3);
            // Keys map to fields by this fixed assignment, not by matching names. For example,
            // @shadow goes to shadowIndex and @Element goes to element.
            ConfigLoader.properties[slot] = new ItemTemplate();
            ConfigLoader.properties[slot].shadowIndex = shadowIndex;
            ConfigLoader.properties[slot].element = element;
            ConfigLoader.properties[slot].name = name;
            // Set to true only when "@Relive" appears anywhere in the block; it has no value.
            ConfigLoader.properties[slot].persists = (relive != 0);
            ConfigLoader.properties[slot].speed = speed;
            // Narrowed to a byte, so a value outside -128..127 wraps; for example, 200 is stored
            // as -56.
            ConfigLoader.properties[slot].aniId = (byte)aniId;
            ConfigLoader.properties[slot].aiIndex = aiIndex;
            ConfigLoader.properties[slot].hp = hp;
            ConfigLoader.properties[slot].mp = mp;
            ConfigLoader.properties[slot].attack = attack;
            ConfigLoader.properties[slot].defense = defense;
            ConfigLoader.properties[slot].magicAttack = magicAttack;
            ConfigLoader.properties[slot].magicDefense = magicDefense;
            ConfigLoader.properties[slot].drops = drops;
            ConfigLoader.properties[slot].skillChoices = skillChoices;
            // i counts parsed blocks and slot is the array index; both move together, so the array
            // fills from index 0 with no gaps.
            ++i;
            ++slot;
        }
    }
    
    public static void loadAiProfiles() {
        final String text = GameMain.canvas.readText("/option/ai.txt");
        int pos = text.indexOf("=", text.indexOf("@count=", 0));
        final int count = Integer.parseInt(text.substring(pos + 1, text.indexOf("\r\n", pos)));
        ConfigLoader.aiProfiles = new UnitInfo[count];
        for (int i = 0; i < count; ++i) {
            // A row ends at the next "\r\n", and pos moves there so the next row is searched for
            // after it. Each numeric value, including the last one on a row, needs a closing "|"
            // before that line end.
            final int start = text.indexOf("@ai|", pos);
            pos = text.indexOf("\r\n", start);
            final String row = text.substring(start, pos);
            final UnitInfo profile = new UnitInfo();
            // Unlike the property blocks, every key here is searched from the start of the row, so
            // keys may appear in any order; for example, "@kind=2|" yields kind 2.
            final int kindPos = row.indexOf("=", row.indexOf("@kind"));
            profile.kind = Integer.parseInt(row.substring(kindPos + 1, row.indexOf("|", kindPos)));
            final int iqPos = row.indexOf("=", row.indexOf("@iq"));
            profile.iq = Integer.parseInt(row.substring(iqPos + 1, row.indexOf("|", iqPos)));
            final int alertPos = row.indexOf("=", row.indexOf("@alertarea"));
            profile.alertArea = Integer.parseInt(row.substring(alertPos + 1, row.indexOf("|", alertPos)));
            final int attackPos = row.indexOf("=", row.indexOf("@attackarea"));
            profile.attackArea = Integer.parseInt(row.substring(attackPos + 1, row.indexOf("|", attackPos)));
            // These flags are true by presence alone.
            profile.isStatic = row.indexOf("@stop") != -1;
            profile.usesMagic = row.indexOf("@magicattack") != -1;
            profile.selfAttack = row.indexOf("@selfattack") != -1;
            profile.canFly = row.indexOf("@fly") != -1;
            ConfigLoader.aiProfiles[i] = profile;
        }
    }
}
