/*
 * Checks the loading screen and the defaults of a new game. A repaint listener on the emulator's
 * display copies every frame painted while screenState is 13. Each copy is stored with its
 * progressValue and hintLines at that moment, and the copies are checked for a growing bar and,
 * after a scene change, a hint. The second test reads the new hero's skills, gear, quick slots,
 * potions and start map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;


import org.junit.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.DisplayRepaintListener;
import org.microemu.device.MutableImage;

/**
 * Jobs 13 and 14: the loading screen (state 13) that GameMain.pause and STAGECHANGE paint while
 * they load, and the defaults of a new game.
 */
public class StartTest {

    /** Bar geometry of GameMain.render state 13 on 240×320. */
    private static final int BAR_X = 13, BAR_ROW = 129, BAR_SPACE = 214, LABEL_Y = 97, HINT_Y = 150;
    /**
     * Compared against the low 24 bits of each pixel in the bar row.
     */
    private static final int BAR_RGB = 12191766;

    /**
     * Job 13: every repaint that setProgress forces during a load is the loading screen: "装载中",
     * a bar as long as progressValue, and after a STAGECHANGE one of the hintTxt hints.
     */
    @Test
    public void loadingScreenShowsProgressAndHint() throws Exception {
        GameHarness.start();
        final Vector shots = new Vector();
        DisplayComponent display = displayComponent();
        DisplayRepaintListener listener = new DisplayRepaintListener() {
            public void repaintInvoked(MutableImage image) {
                GameMain g = GameMain.instance;
                // Only frames of the loading state with a live GameMain are kept. Each keeps a
                // 240×320 pixel copy taken at repaint time.
                if (GameMain.screenState == 13 && g != null) {
                    int[] rgb = new int[240 * 320];
                    image.getRGB(rgb, 0, 240, 0, 0, 240, 320);
                    shots.addElement(new Object[] {rgb, Integer.valueOf(g.progressValue), g.hintLines});
                }
            }
        };
        display.addDisplayRepaintListener(listener);
        try {
            GameMain game = GameHarness.newGame();
            int initShots = shots.size();
            // The first load must repaint at least five times while its progress rises.
            assertTrue("init paints the loading screen at each stage", initShots >= 5);
            int last = -1;
            for (int i = 0; i < initShots; i++) {
                Object[] s = (Object[]) shots.elementAt(i);
                int p = ((Integer) s[1]).intValue();
                // Progress never falls between shots, and the first load shows no hint.
                assertTrue("progress only grows", p >= last);
                last = p;
                assertLoadingFrame((int[]) s[0], p);
                assertNull("no hint on the first load", s[2]);
            }
            assertTrue(last >= 50);

            GameHarness.waitIdle(game);
            // A map change needs a trigger zone of the map data; the command itself runs through
            // GameMain's own dispatch.
            GameHarness.runScript(game, new ActionCommand[] {
                new ActionCommand(GameMain.currentScene, game.hero.originY, game.hero.originX, 1, 0)});
            // A type 1 command at the hero's own spot on the current scene triggers STAGECHANGE,
            // which must paint at least one more loading frame.
            assertTrue("STAGECHANGE paints the loading screen", shots.size() > initShots);
            Object[] s = (Object[]) shots.elementAt(shots.size() - 1);
            String[] hint = (String[]) s[2];
            assertNotNull("a hint is picked", hint);
            boolean known = false;
            for (int i = 0; i < GameMain.hintTexts.length; i++) {
                // hintLines holds wrapped text, so only the first line at width 230 of each known
                // hint is compared.
                known |= DrawUtil.wrapText(GameMain.hintTexts[i], 230)[0].equals(hint[0]);
            }
            assertTrue("the hint is one of hintTxt.txt", known);
            assertLoadingFrame((int[]) s[0], ((Integer) s[1]).intValue());
            // Bright pixels in the band at HINT_Y show the hint drawn under the bar.
            assertTrue("hint drawn under the bar", GameHarness.bright((int[]) s[0], 0, HINT_Y, 240, GameCanvas.fontHeight) > 0);
        } finally {
            display.removeDisplayRepaintListener(listener);
        }
    }

    /**
     * Job 14: a new game (stateCode -1) gives every skill level 3, skill keys 12/4/7/10, the six
     * default pieces of gear with five gems each, two stacks of 25 potions on * and #, full HP/MP.
     */
    @Test
    public void newGameDefaults() {
        GameMain game = GameHarness.newGame();
        Player2 hero = game.hero;
        // There is one skill per MagicTable entry.
        assertEquals(MagicTable.entryCount, Player2.skills.length);
        for (int i = 0; i < Player2.skills.length; i++) {
            assertEquals("skill " + i, 3, Player2.skills[i].level);
        }
        assertEquals("12,4,7,10", hero.skillIds[0] + "," + hero.skillIds[1] + "," + hero.skillIds[2] + "," + hero.skillIds[3]);

        // Slot 0 (weapon) uses the first row and the other slots use the second. A -1 means any
        // gem value from 0 to 15 is accepted.
        int[][] gems = {{7, 7, 7, 7, 2}, {4, 10, 14, 15, -1}};
        for (int slot = 0; slot < 6; slot++) {
            FrameInfo gear = hero.equipment[slot];
            assertEquals(slot, gear.roleIndex);
            // The weapon is entry 9, and the other five pieces are entry 10.
            assertEquals(slot == 0 ? 9 : 10, gear.stateIndex);
            for (int k = 0; k < 5; k++) {
                int gem = gems[slot == 0 ? 0 : 1][k];
                assertEquals("gem type", 7, gear.sockets[k][0]);
                assertTrue("gem " + slot + "/" + k, gem == -1 ? gear.sockets[k][1] >= 0 && gear.sockets[k][1] <= 15
                        : gear.sockets[k][1] == gem);
                assertEquals(1, gear.sockets[k][2]);
            }
        }

        int[][] potions = {{6, 2}, {6, 5}};
        for (int q = 0; q < 2; q++) {
            assertEquals(potions[q][0], hero.quickSlots[q][0]);
            assertEquals(potions[q][1], hero.quickSlots[q][1]);
            int count = 0;
            // Counts are summed over all stacks of that kind, so the 25 potions may be split
            // across stacks.
            for (int i = 0; i < hero.inventory.size(); i++) {
                FrameInfo it = (FrameInfo) hero.inventory.elementAt(i);
                if (it.roleIndex == potions[q][0] && it.stateIndex == potions[q][1]) {
                    count += it.frameCount;
                }
            }
            assertEquals("potions " + q, 25, count);
        }
        assertEquals(hero.maxHp, hero.curHp);
        assertEquals(hero.maxMp, hero.curMp);
        assertTrue(hero.maxHp > 0 && hero.maxMp > 0);
        String init = GameMidlet.controller.readText("/option/init.txt");
        // The start map is the text between "=" after "@currentSence" and the next "|", so
        // "@currentSence=1|" gives 1.
        int p = init.indexOf("=", init.indexOf("@currentSence")) + 1;
        assertEquals("start map", Integer.parseInt(init.substring(p, init.indexOf("|", p))), GameMain.currentScene);
    }

    private static void assertLoadingFrame(int[] px, int progress) {
        assertTrue("装载中", GameHarness.bright(px, 0, LABEL_Y, 240, GameCanvas.fontHeight) > 0);
        int fill = 0;
        for (int x = 0; x < 240; x++) {
            if ((px[BAR_ROW * 240 + x] & 0xFFFFFF) == BAR_RGB) {
                fill++;
            }
        }
        // Bar pixels are counted across the row. At 50% the expected fill is 214 * 50 / 100 = 107,
        // and a non-empty bar must start at BAR_X.
        assertEquals("bar at " + progress + "%", BAR_SPACE * progress / 100, fill);
        if (fill > 0) {
            assertEquals(BAR_RGB, px[BAR_ROW * 240 + BAR_X] & 0xFFFFFF);
        }
    }

    /** The display component that paints every repaint of the headless emulator. */
    private static DisplayComponent displayComponent() throws Exception {
        // The emulator context is a private field of Common, so it is read by reflection.
        Field f = Common.class.getDeclaredField("emulatorContext");
        f.setAccessible(true);
        return ((EmulatorContext) f.get(MIDletBridge.getMicroEmulator())).getDisplayComponent();
    }
}
