/*
 * Starts the game once, so the loaders fill their static tables, then re-reads each resource with
 * the game's own readText and parses it again with three small string helpers, comparing both
 * results field by field. All tests share the one canvas and the static tables, so they rely on
 * loadEverything running before any of them. The text checks match entries by their order in the
 * file. The binary checks open .ani and .map files, and one writes a small .ani of its own. The
 * last test pins down what an absent resource yields.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The loaders' rules, checked against the resources as the game reads them: tt and the option
 * tables (values end at CRLF or '|', counts come from @count), the binary .ani and .map readers,
 * and what a missing resource gives where the code defines it.
 */
public class LoaderRulesTest {
    /**
     * Captured once after the game starts; every test reads text through it, so expected values
     * come from the same bytes the loaders read.
     */
    private static GameCanvas canvas;

    @BeforeClass
    public static void loadEverything() {
        GameHarness.newGame(); // GameMain.pause runs every table loader
        // Read after newGame, so this is the canvas whose loaders have already run.
        canvas = GameMidlet.controller;
    }

    /** GameCanvas constructor: values end at CRLF, "&&" splits lists, @about runs to the end. */
    @Test
    public void ttValuesEndAtCrlfAndListsSplitOnDoubleAmpersand() {
        String tt = canvas.readText("tt");
        // line() stops at CRLF, so the game name must carry no trailing CR; the check below
        // confirms this.
        assertEquals(line(tt, "@gamename="), GameCanvas.gameName);
        assertArrayEquals(split(line(tt, "@s=")), SmsSender.phoneNumbers);
        assertArrayEquals(split(line(tt, "@c=")), SmsSender.smsContents);
        assertEquals(Integer.parseInt(line(tt, "@onePrice=")), SmsSender.unitsPerSms);
        assertEquals(line(tt, "@pp="), SmsSender.suffix);
        String logo = line(tt, "@logo=");
        // The split helper always returns at least one element (split("") gives [""]), so an empty
        // @logo is forced to an expected count of 0 instead of 1.
        assertEquals("empty @logo gives no images", logo.length() == 0 ? 0 : split(logo).length, GameCanvas.exitImages.length);
        assertEquals(line(tt, "@url="), GameCanvas.url);
        assertEquals(GameCanvas.url.length() > 0, GameCanvas.hasUrl);
        // The expected text is everything after the first '=' that follows "@about", with no
        // terminator, so CRLFs and '|' inside it stay part of the value.
        assertEquals("to the end of the file", tt.substring(tt.indexOf("=", tt.indexOf("@about")) + 1), canvas.aboutText);
        assertFalse(GameCanvas.gameName.indexOf('\r') >= 0 || GameCanvas.url.indexOf('\n') >= 0);

        String links = canvas.readText("/exiturl.txt");
        int n = Integer.parseInt(line(links, "@count="));
        // The flag is true only when the file's @count is positive; the urls and intros arrays are
        // sized by the same count.
        assertEquals(n > 0, GameCanvas.hasExitLinks);
        assertEquals(n, ExitLinks.urls.length);
        for (int i = 0; i < n; i++) {
            // Index i selects the (i+1)-th "@url=" in the file, so entry 2 is the value after the
            // third key, matching the loader's file order.
            assertEquals(field(links, "@url=", i, "\r\n"), ExitLinks.urls[i]);
            assertEquals(field(links, "@intro=", i, "\r\n"), ExitLinks.intros[i]);
        }
    }

    /** @count / @maincount size the tables; each entry is read in file order. */
    @Test
    public void countsSizeTheOptionTables() {
        String hints = canvas.readText("/option/hintTxt.txt");
        assertEquals(Integer.parseInt(line(hints, "@count=")), GameMain.hintTexts.length);
        for (int i = 0; i < GameMain.hintTexts.length; i++) {
            // Hint values end at '|', so no stored hint may keep a newline or a '|' from the next
            // field.
            assertFalse("hint ends at '|'", GameMain.hintTexts[i].indexOf('\n') >= 0 || GameMain.hintTexts[i].indexOf('|') >= 0);
        }

        String tasks = canvas.readText("/option/task.txt");
        // Both counts come from one file: @count sizes the whole table and @maincount marks how
        // many main entries come first.
        int total = Integer.parseInt(line(tasks, "@count=")), main = Integer.parseInt(line(tasks, "@maincount="));
        assertEquals(total, GameState.npcs.length);
        assertEquals(main, GameState.count);
        // index holds the side entries, e.g. @count=12 with @maincount=8 gives 4.
        assertEquals(total - main, GameState.index);
        for (int i = 0; i < total; i++) {
            assertEquals(field(tasks, "@task=", i, "|"), GameState.npcs[i].displayName);
        }

        String magic = canvas.readText("/option/magic.txt");
        int mainMagic = Integer.parseInt(line(magic, "@maincount="));
        assertEquals(Integer.parseInt(line(magic, "@count=")), MagicTable.entries.length);
        assertEquals(mainMagic, MagicTable.entryCount);
        for (int i = 0; i < MagicTable.entries.length; i++) {
            MagicEntry e = MagicTable.entries[i];
            // Only the first @maincount entries carry rank data, so main skills must precede the
            // others in the file.
            assertEquals("rank data only for @maincount entries", i < mainMagic, e.hasRank);
            assertEquals("intro ends at CRLF", field(magic, "@intro=", i, "\r\n"), e.intro);
            assertEquals(field(magic, "@magic=", i, "|"), e.name);
        }

        String ai = canvas.readText("/option/ai.txt");
        assertEquals(Integer.parseInt(line(ai, "@count=")), ConfigLoader.aiProfiles.length);
        for (int i = 0; i < ConfigLoader.aiProfiles.length; i++) {
            // Each AI row runs from "@ai|" to its CRLF; the flags are checked only by whether a
            // tag appears in that row, never by a value.
            String row = field(ai, "@ai|", i, "\r\n");
            assertEquals("flag by presence", row.indexOf("@selfattack") >= 0, ConfigLoader.aiProfiles[i].selfAttack);
            assertEquals(row.indexOf("@stop") >= 0, ConfigLoader.aiProfiles[i].isStatic);
        }

        String props = canvas.readText("/option/property.txt");
        assertEquals(Integer.parseInt(line(props, "@count=")), ConfigLoader.properties.length);
        for (int i = 0; i < ConfigLoader.properties.length; i++) {
            // A property block ends at the next "END", so tags searched inside it belong to this
            // property alone.
            String block = field(props, "@property=", i, "END");
            ItemTemplate p = ConfigLoader.properties[i];
            assertEquals(block.substring(0, block.indexOf('|')), p.name);
            assertEquals("@Relive by presence", block.indexOf("@Relive") >= 0, p.persists);
            assertEquals("@magic optional", block.indexOf("@magic") >= 0, p.skillChoices != null);
            // The offset 6 skips the six characters of "@item=".
            String items = block.substring(block.indexOf("@item=") + 6);
            // The drop list runs to the first '|'; "3,5,9|" gives 3 rows. String.split drops
            // trailing empty parts, so "3,5,|" also gives 2.
            assertEquals("one row per ','", items.substring(0, items.indexOf('|')).split(",").length, p.drops.length);
        }

        String big = canvas.readText("/option/bigMapValue.txt");
        // In this file the counts end at '|', not at CRLF as in the other tables.
        int areas = Integer.parseInt(field(big, "@count=", 0, "|"));
        assertEquals(areas, BigMapConfig.areas.length);
        assertEquals(Integer.parseInt(field(big, "@sendCount=", 0, "|")), BigMapConfig.areaFlags.length);
        int withScene = 0;
        for (int i = 0; i < areas; i++) {
            String row = field(big, "@name=", i, "\r\n");
            withScene += row.indexOf("@senceid") >= 0 ? 1 : 0;
            assertEquals(row.substring(0, row.indexOf('|')), BigMapConfig.areas[i].name);
            // @showMap is looked up inside this area's row only, so each area's data length comes
            // from its own row.
            assertEquals("@showMap counts @showed", Integer.parseInt(field(row, "@showMap=", 0, "|")), BigMapConfig.areas[i].data.length);
        }
        // countAreaFlags is checked against the rows that contain @senceid, while the length of
        // areaFlags comes from @sendCount.
        assertEquals("areaFlags rows for areas with @senceid", withScene, BigMapConfig.countAreaFlags);
    }

    /**
     * ItemTable.loadItemData: one CRLF line per type and per entry; @count entries per type; @price
     * sets the price; @unshow hides, @useCount defaults to 1.
     */
    @Test
    public void itemLinesAndPrices() {
        String text = canvas.readText("/option/itemValue.txt");
        assertEquals(Integer.parseInt(field(text, "@typeCount=", 0, "|")), ItemTable.ITEM_TYPES.length);
        assertEquals(Integer.parseInt(field(text, "@unitPrice=", 0, "|")), ItemTable.price);
        // Type lines start with "@typeName=" and entry lines with "@name="; any other line is
        // skipped.
        String[] lines = text.split("\r\n");
        // type starts at -1 so that "@name=" lines before the first type line are ignored by the
        // guard below.
        int type = -1, entry = 0;
        for (int l = 0; l < lines.length; l++) {
            String s = lines[l];
            if (s.startsWith("@typeName=")) {
                if (type >= 0) {
                    // The entries seen for the previous type are counted when the next type line
                    // begins.
                    assertEquals("entries of type " + type, ItemTable.ITEM_TYPES[type].entries.length, entry);
                }
                type++;
                entry = 0;
                assertEquals(Integer.parseInt(field(s, "@count=", 0, "|")), ItemTable.ITEM_TYPES[type].entries.length);
                assertEquals(Integer.parseInt(field(s, "@type=", 0, "|")), ItemTable.ITEM_TYPES[type].category);
            } else if (type >= 0 && s.startsWith("@name=")) {
                UnitStats e = ItemTable.ITEM_TYPES[type].entries[entry++];
                assertEquals(field(s, "@name=", 0, "|"), e.name);
                assertEquals(field(s, "@intro=", 0, "|"), e.intro);
                int category = ItemTable.ITEM_TYPES[type].category;
                // Category 3 entries are checked only for name and intro; price, visibility and
                // use count are skipped for them.
                if (category == 3) {
                    continue;
                }
                // The price is compared only when the line gives one.
                if (s.indexOf("@price=") >= 0) {
                    assertEquals(s, Integer.parseInt(field(s, "@price=", 0, "|")), e.price);
                }
                assertEquals(s.indexOf("@unshow") < 0, e.available);
                // With no @useCount the expected value is 1.
                assertEquals(s.indexOf("@useCount=") < 0 ? 1 : Integer.parseInt(field(s, "@useCount=", 0, "|")), e.useCount);
            }
        }
        // type ends as the index of the last type line, so this equals the table length only if
        // every type had a line.
        assertEquals("every type read", ItemTable.ITEM_TYPES.length - 1, type);
    }

    /** Animation.load: the image beside the .ani is read with it; region numbers run to 255. */
    @Test
    public void animationsLoadTheirImages() throws Exception {
        // The third path is the first name in the "npc" list of ani.txt, so one file named by that
        // list is loaded as well.
        String[] paths = {"/point.ani", "/mans/mainman.ani", SpriteCache.parseCountedList(canvas.readText("/option/ani.txt"), "npc")[0]};
        for (int k = 0; k < paths.length; k++) {
            assertNotNull(paths[k], new Animation(paths[k]).image);
        }
        assertTrue("mainman has the 8 sequences the intro draws", new Animation("/mans/mainman.ani").getSequenceCount() >= 8);

        // 130 regions, one cell whose only part uses region 129 (12 x 20), one sequence of it
        File file = new File(new File(LoaderRulesTest.class.getResource("/LoaderRulesTest.class").toURI()).getParentFile(), "regions.ani");
        // The file goes into the directory that holds the compiled test class; Animation then
        // reads it there as "/regions.ani".
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // These signature bytes come first; a file without them is rejected before any field is
        // set, as missingResources shows.
        out.writeBytes("JCANI011");
        // writeUTF writes a two-byte length before the image name.
        out.writeUTF("none.png");
        // The region count 130 is above 127, so the reader must treat this byte as unsigned to get
        // 130 regions.
        out.write(130);
        for (int r = 0; r < 130; r++) {
            out.writeShort(0);
            out.writeShort(0);
            // Four shorts per region; only region 129 gets the size 12 by 20 and every other
            // region is 1 by 1, so the result can only come from region 129.
            out.writeShort(r == 129 ? 12 : 1);
            out.writeShort(r == 129 ? 20 : 1);
        }
        out.write(1);
        out.write(new byte[8]);
        out.write(1);
        // (byte) 129 is stored as -127; getting 12 by 20 back shows the reader masks the part's
        // region byte to the range 0..255.
        out.write(new byte[] {(byte) 129, 0, 0, 0});
        out.write(1);
        out.write(new byte[4]);
        out.write(1);
        out.write(new byte[2]);
        out.close();
        try {
            // Sequence 0, frame 0 spans exactly region 129's width and height.
            assertArrayEquals(new int[] {12, 20}, new Animation("/regions.ani").getSequenceSize(0, 0));
        } finally {
            // Deleted in finally, so a failed assertion still removes the written file.
            file.delete();
        }
    }

    /** TileMap.loadMap: layers of unsigned ids, each with a tile def. */
    @Test
    public void mapTilesAndDefs() {
        TileMap m = new TileMap();
        m.load("/maps/1.map");
        // Layers are indexed [layer][x][y]: the second dimension is tilesX and the third is
        // tilesY.
        assertEquals(m.tilesX, m.layers[0].length);
        assertEquals(m.tilesY, m.layers[0][0].length);
        for (int l = 0; l < m.layers.length; l++) {
            for (int x = 0; x < m.tilesX; x++) {
                for (int y = 0; y < m.tilesY; y++) {
                    int id = m.layers[l][x][y];
                    assertTrue(id >= 0 && id <= 255);
                    // Id 0 counts as empty and needs no def; any other id must equal some def's
                    // attack value.
                    boolean defined = id == 0;
                    for (int d = 0; d < m.tileDefs.length && !defined; d++) {
                        defined = m.tileDefs[d].attack == id;
                    }
                    assertTrue("tile " + id + " has a def", defined);
                }
            }
        }
        // getTileValue gives 1 for a negative id and 0 for id 0.
        assertEquals("negative id blocks", 1, m.getTileValue(-1));
        assertEquals("empty id", 0, m.getTileValue(0));
        String values = canvas.readText("/option/mapValue.txt");
        // line() reads the first "@mapTileCount=" and "@mapName=", which belong to map entry 0.
        assertEquals(Integer.parseInt(line(values, "@mapTileCount=")), TileMap.mapDetails[0].length);
        assertEquals(line(values, "@mapName="), TileMap.mapNames[0]);
    }

    /** What the code defines for a missing resource: "", null, an unchanged map, no script. */
    @Test
    public void missingResources() {
        // readText gives an empty string, not null, for an absent file.
        assertEquals("", canvas.readText("/option/none.txt"));
        assertNull(DrawUtil.loadImageIfNull(null, "/none.png"));
        assertNull("ani load error leaves it empty", new Animation("/none.ani").sequences);
        Animation notAni = new Animation("/exiturl.txt");
        assertNull("a wrong signature returns before any field is set", notAni.image);
        assertNull(notAni.frameRects);
        TileMap m = new TileMap();
        m.load("/maps/none.map");
        // The failed load leaves layers null and tilesX at its default 0.
        assertNull("error printed, nothing read", m.layers);
        assertEquals(0, m.tilesX);
        GameMain game = GameMain.instance;
        String name = game.pendingMessage;
        // Map 9999 has no script file here.
        game.mapRenderer.loadMap(9999);
        // assertSame checks identity, so even an equal but newly assigned string would fail.
        assertSame("no jb.txt: nothing parsed", name, game.pendingMessage);
    }

    // ---- helpers (private to this class) ----

    /** The value after key up to the CRLF that ends its line. */
    private static String line(String text, String key) {
        // This is field() for the first occurrence, ending at CRLF.
        return field(text, key, 0, "\r\n");
    }

    /** The value after the n-th key up to end. */
    private static String field(String text, String key, int n, String end) {
        int p = -1;
        // p starts at -1 so the first search begins at 0; each pass then searches one past the
        // previous match, so n=2 lands on the third occurrence.
        for (int i = 0; i <= n; i++) {
            p = text.indexOf(key, p + 1);
        }
        p += key.length();
        // If end does not follow the value, indexOf gives -1 and substring throws.
        return text.substring(p, text.indexOf(end, p));
    }

    /**
     * Splits on "&&": "a&&b" gives [a, b], a trailing "&&" leaves an empty last element, and an
     * input with no "&&" gives one element.
     */
    private static String[] split(String value) {
        Vector v = new Vector();
        int p = 0, q;
        while ((q = value.indexOf("&&", p)) >= 0) {
            v.addElement(value.substring(p, q));
            p = q + 2;
        }
        v.addElement(value.substring(p));
        String[] out = new String[v.size()];
        v.copyInto(out);
        return out;
    }
}
