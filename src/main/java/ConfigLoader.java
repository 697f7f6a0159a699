public final class ConfigLoader
{
    static ItemTemplate[] properties;
    static UnitInfo[] aiProfiles;
    
    static {
        ConfigLoader.aiProfiles = null;
    }
    
    public static void loadProperties() {
        final String text = GameMain.canvas.readText("/option/property.txt");
        int n = text.indexOf("=", text.indexOf("@count=", 0));
        int int1 = Integer.parseInt(text.substring(n + 1, text.indexOf("\r\n", n)));
        ConfigLoader.properties = new ItemTemplate[int1];
        int i = 0;
        int n2 = 0;
        while (i < int1) {
            // The search starts at the previous block's END, so blocks are consumed strictly in
            // sequence.
            final int index = text.indexOf("@property", n);
            n = text.indexOf("END", index);
            final String substring = text.substring(index, n);
            final int n3 = substring.indexOf("=");
            // The name is the text after the block's first '=' up to the next '|'.
            final String substring2 = substring.substring(n3 + 1, substring.indexOf("|", n3));
            int n4 = 0;
            // Only the presence of "@Relive" anywhere in the block counts; any value it has is
            // ignored.
            if(substring.indexOf("@Relive") != -1) {
                n4 = 1;
            }
            final int n5 = substring.indexOf("=", substring.indexOf("@shadow", n3));
            final int int2 = Integer.parseInt(substring.substring(n5 + 1, substring.indexOf("|", n5)));
            final int n6 = substring.indexOf("=", substring.indexOf("@Element", n5));
            final int int3 = Integer.parseInt(substring.substring(n6 + 1, substring.indexOf("|", n6)));
            final int n7 = substring.indexOf("=", substring.indexOf("@speed", n6));
            final int int4 = Integer.parseInt(substring.substring(n7 + 1, substring.indexOf("|", n7)));
            final int n8 = substring.indexOf("=", substring.indexOf("@ani", n7));
            final int int5 = Integer.parseInt(substring.substring(n8 + 1, substring.indexOf("|", n8)));
            final int n9 = substring.indexOf("=", substring.indexOf("@ai", n8));
            final int int6 = Integer.parseInt(substring.substring(n9 + 1, substring.indexOf("|", n9)));
            final int n10 = substring.indexOf("=", substring.indexOf("@hp", n9));
            final int int7 = Integer.parseInt(substring.substring(n10 + 1, substring.indexOf("|", n10)));
            final int n11 = substring.indexOf("=", substring.indexOf("@mp", n10));
            final int int8 = Integer.parseInt(substring.substring(n11 + 1, substring.indexOf("|", n11)));
            final int n12 = substring.indexOf("=", substring.indexOf("@powA", n11));
            final int int9 = Integer.parseInt(substring.substring(n12 + 1, substring.indexOf("|", n12)));
            final int n13 = substring.indexOf("=", substring.indexOf("@tecA", n12));
            final int int10 = Integer.parseInt(substring.substring(n13 + 1, substring.indexOf("|", n13)));
            final int n14 = substring.indexOf("=", substring.indexOf("@powD", n13));
            final int int11 = Integer.parseInt(substring.substring(n14 + 1, substring.indexOf("|", n14)));
            final int n15 = substring.indexOf("=", substring.indexOf("@tecD", n14));
            final int int12 = Integer.parseInt(substring.substring(n15 + 1, substring.indexOf("|", n15)));
            int[][] intMatrix = null;
            // "@magic" is optional. When it is absent, skillChoices stays null and index2 is -1,
            // which indexOf treats as 0. The "@item" search then starts from the block's
            // beginning.
            int index2 = substring.indexOf("@magic", n15);
            if (index2 != -1) {
                index2 = substring.indexOf("=", index2);
                intMatrix = DrawUtil.parseIntMatrix(substring.substring(index2 + 1, substring.indexOf("|", index2)), 2);
            }
            final int n17 = substring.indexOf("=", substring.indexOf("@item", index2));
            final int[][] intMatrix2 = DrawUtil.parseIntMatrix(substring.substring(n17 + 1, substring.indexOf("|", n17)), 3);
            // Keys map to fields by this fixed assignment, not by matching names. For example,
            // @shadow goes to shadowIndex and @Element goes to width.
            ConfigLoader.properties[n2] = new ItemTemplate();
            ConfigLoader.properties[n2].shadowIndex = int2;
            ConfigLoader.properties[n2].width = int3;
            ConfigLoader.properties[n2].name = substring2;
            ConfigLoader.properties[n2].persists = (n4 != 0);
            ConfigLoader.properties[n2].priceTier = int4;
            // The @ani value is narrowed to a byte, so values outside -128..127 wrap.
            ConfigLoader.properties[n2].kind = (byte)int5;
            ConfigLoader.properties[n2].sprite = int6;
            ConfigLoader.properties[n2].maxCount = int7;
            ConfigLoader.properties[n2].frame = int8;
            ConfigLoader.properties[n2].attackPower = int9;
            ConfigLoader.properties[n2].id = int11;
            ConfigLoader.properties[n2].basePrice = int10;
            ConfigLoader.properties[n2].agility = int12;
            ConfigLoader.properties[n2].statTable = intMatrix2;
            ConfigLoader.properties[n2].skillChoices = intMatrix;
            ++i;
            ++n2;
        }
    }
    
    public static void loadAiProfiles() {
        final String text = GameMain.canvas.readText("/option/ai.txt");
        int n = text.indexOf("=", text.indexOf("@count=", 0));
        final int int1 = Integer.parseInt(text.substring(n + 1, text.indexOf("\r\n", n)));
        ConfigLoader.aiProfiles = new UnitInfo[int1];
        for (int i = 0; i < int1; ++i) {
            final int index = text.indexOf("@ai|", n);
            n = text.indexOf("\r\n", index);
            final String substring = text.substring(index, n);
            final UnitInfo aiProfiles = new UnitInfo();
            final int index2 = substring.indexOf("=", substring.indexOf("@kind"));
            aiProfiles.cost = Integer.parseInt(substring.substring(index2 + 1, substring.indexOf("|", index2)));
            final int index3 = substring.indexOf("=", substring.indexOf("@iq"));
            aiProfiles.hp = Integer.parseInt(substring.substring(index3 + 1, substring.indexOf("|", index3)));
            final int index4 = substring.indexOf("=", substring.indexOf("@alertarea"));
            aiProfiles.tileSet = Integer.parseInt(substring.substring(index4 + 1, substring.indexOf("|", index4)));
            final int index5 = substring.indexOf("=", substring.indexOf("@attackarea"));
            aiProfiles.frames = Integer.parseInt(substring.substring(index5 + 1, substring.indexOf("|", index5)));
            // These flags are true by presence alone. @magicattack sets isHidden, @selfattack sets
            // isBoss, @stop sets isStatic and @fly sets canAttack.
            final boolean b = substring.indexOf("@magicattack") != -1;
            final boolean b2 = substring.indexOf("@selfattack") != -1;
            final boolean b3 = substring.indexOf("@stop") != -1;
            final boolean b4 = substring.indexOf("@fly") != -1;
            aiProfiles.isStatic = b3;
            aiProfiles.isHidden = b;
            aiProfiles.isBoss = b2;
            aiProfiles.canAttack = b4;
            ConfigLoader.aiProfiles[i] = aiProfiles;
        }
    }
}
