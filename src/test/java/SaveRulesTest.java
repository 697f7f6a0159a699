/*
 * Saves a hand-set game state to slot 1, overwrites every saved field with other values, loads the
 * slot and checks each value came back. A second test feeds slot 2 an empty record, foreign bytes
 * and a truncated save, and checks that each load is refused and leaves the live game untouched.
 * Each test copies its slot's bytes and the canvas's slot label first and puts both back in its
 * finally block, so slots keep what they held before.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/**
 * GameSaveManager as GameMain, GameMenu and the title call it: the round trip of the fields new.md
 * lists and refused records. Slots keep what they held before each test (the RecordStore
 * names are the ones GameSaveManager documents: "save0" .. "save2", record 1).
 */
public class SaveRulesTest {

    @Test
    public void saveThenLoadPutsBackTheStoredFields() throws Exception {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        // The raw record and the label are kept so that restore can undo the saveGame below even
        // when an assertion fails.
        byte[] kept = GameHarness.backup(1);
        String keptLabel = GameMain.canvas.timeLabels[1];
        try {
            // A played state, set directly: reaching each value by play would take long.
            int scene = GameMain.currentScene;
            GameMain.gold = 4321;
            hero.originY = 100;
            hero.originX = 148;
            // The first argument, 3, is what the check after loading reads back through frameIndex
            // % 4.
            hero.playFrame(3, 0, -1);
            hero.level = 7;
            hero.exp = 33;
            hero.str = 41;
            hero.vit = 42;
            hero.agi = 43;
            hero.spi = 44;
            hero.strBonus = 1;
            hero.vitBonus = 2;
            hero.agiBonus = 3;
            hero.spiBonus = 4;
            hero.attrPointPool = 12;
            hero.freeAttrPoints = 2;
            hero.attrPointsEarned = 5;
            hero.freeSkillPoints = 6;
            hero.skillPointsEarned = 3;
            hero.skillIds[2] = 5;
            // Negative entries, here and in npcs[0].state, are saved too, so the record must carry
            // values below zero intact.
            hero.quickSlots[1][0] = -1;
            hero.quickSlots[1][1] = -1;
            hero.curTask = 0;
            hero.taskFlags[0] = 1;
            // The durability (frameCount) and socket values are set away from their defaults so
            // that the load checks can tell them from a freshly built item.
            FrameInfo sword = new FrameInfo(0, 9);
            sword.frameCount = 3;
            sword.sockets[0][0] = 7;
            sword.sockets[0][1] = 4;
            sword.sockets[0][2] = 1;
            hero.inventory.addElement(sword);
            hero.equipment[5] = null;
            Player2.skills[1] = null;
            Player2.skills[2].level = 6;
            GameState.npcs[0].completed = true;
            GameState.npcs[0].state = -1;
            game.pendingPos.removeAllElements();
            game.pendingPos.addElement(new int[] {scene, 5});
            game.visitedList.removeAllElements();
            game.visitedList.addElement(new int[] {scene, 0, 3});
            game.rewardLog.removeAllElements();
            game.rewardLog.addElement(new int[] {scene, 2});
            // blockedTiles is replaced with a new array rather than edited, so the check after
            // loading compares the loaded array by content.
            game.blockedTiles = new int[][] {{0, 3}};
            game.scheduleList.removeAllElements();
            game.scheduleList.addElement(new int[] {0, 6, 2, 30});
            BigMapConfig.areaFlags[0][1] = 1;
            game.bonusActive = true;
            game.bonusCount = 9;
            int inventorySize = hero.inventory.size();

            // A fresh manager is also built for the load, so the round trip must go through the
            // stored record rather than state kept in one manager object.
            new GameSaveManager(game, GameMain.canvas).saveGame(1);
            // saveGame also updates the canvas label for slot 1; the check only requires it to
            // differ from "空".
            assertNotEquals("the save shows its play time on the slot", "空", GameMain.canvas.timeLabels[1]);

            // Everything changed after the save.
            GameMain.currentScene = scene + 1;
            GameMain.gold = 1;
            hero.originY = 0;
            hero.originX = 0;
            hero.playFrame(1, 0, -1);
            hero.level = 1;
            hero.exp = 0;
            hero.str = hero.vit = hero.agi = hero.spi = 1;
            hero.strBonus = hero.vitBonus = hero.agiBonus = hero.spiBonus = 0;
            hero.attrPointPool = hero.freeAttrPoints = hero.attrPointsEarned = 0;
            hero.freeSkillPoints = hero.skillPointsEarned = 0;
            hero.skillIds[2] = -1;
            hero.quickSlots[1][0] = 6;
            hero.curTask = -1;
            hero.taskFlags[0] = 0;
            hero.inventory.removeAllElements();
            // A null slot becomes an item here, so the load must write null back rather than skip
            // empty slots.
            hero.equipment[5] = new FrameInfo(5, 0);
            // skills[1] now shares the skills[2] object, so setting level 1 changes both; after
            // loading, skills[1] must be null again and skills[2] at level 6.
            Player2.skills[1] = Player2.skills[2];
            Player2.skills[2].level = 1;
            GameState.npcs[0].completed = false;
            GameState.npcs[0].state = 0;
            game.pendingPos.removeAllElements();
            game.visitedList.removeAllElements();
            game.rewardLog.removeAllElements();
            game.blockedTiles = new int[][] {{-1, 0}};
            game.scheduleList.removeAllElements();
            BigMapConfig.areaFlags[0][1] = 0;
            game.bonusActive = false;
            game.bonusCount = 0;

            assertTrue(new GameSaveManager(game, GameMain.canvas).loadGame(1));
            assertEquals(scene, GameMain.currentScene);
            assertEquals(4321, GameMain.gold);
            assertEquals(100, hero.originY);
            assertEquals(148, hero.originX);
            // Only the remainder modulo 4 is compared, so the frame index itself may differ as
            // long as 3 comes back.
            assertEquals(3, hero.frameIndex % 4);
            assertArrayEquals(new int[] {7, 33, 41, 42, 43, 44, 1, 2, 3, 4, 12, 2, 5, 6, 3, 0},
                    new int[] {hero.level, hero.exp, hero.str, hero.vit, hero.agi, hero.spi, hero.strBonus,
                            hero.vitBonus, hero.agiBonus, hero.spiBonus, hero.attrPointPool, hero.freeAttrPoints,
                            hero.attrPointsEarned, hero.freeSkillPoints, hero.skillPointsEarned, hero.curTask});
            assertEquals(5, hero.skillIds[2]);
            assertArrayEquals(new int[] {-1, -1}, hero.quickSlots[1]);
            assertEquals(1, hero.taskFlags[0]);
            // The size taken after the sword was added must match, and the sword's copy must be
            // the last element.
            assertEquals(inventorySize, hero.inventory.size());
            FrameInfo back = (FrameInfo) hero.inventory.lastElement();
            assertEquals(0, back.roleIndex);
            assertEquals(9, back.stateIndex);
            assertEquals("durability is kept", 3, back.frameCount);
            assertArrayEquals(new int[] {7, 4, 1}, back.sockets[0]);
            // The loaded item must have as many socket rows as the saved one, not just a matching
            // first row.
            assertEquals(sword.sockets.length, back.sockets.length);
            assertNull(hero.equipment[5]);
            assertNull(Player2.skills[1]);
            assertEquals(6, Player2.skills[2].level);
            assertTrue(GameState.npcs[0].completed);
            assertEquals(-1, GameState.npcs[0].state);
            assertArrayEquals(new int[] {scene, 5}, (int[]) game.pendingPos.elementAt(0));
            assertArrayEquals(new int[] {scene, 0, 3}, (int[]) game.visitedList.elementAt(0));
            assertArrayEquals(new int[] {scene, 2}, (int[]) game.rewardLog.elementAt(0));
            assertTrue(Arrays.deepEquals(new int[][] {{0, 3}}, game.blockedTiles));
            assertArrayEquals(new int[] {0, 6, 2, 30}, (int[]) game.scheduleList.elementAt(0));
            assertEquals(1, BigMapConfig.areaFlags[0][1]);
            assertTrue(game.bonusActive);
            assertEquals(9, game.bonusCount);
        } finally {
            // Puts slot 1's original bytes and label back, whether the test passed or failed.
            GameHarness.restore(1, kept, keptLabel);
        }
    }

    @Test
    public void emptyForeignOrCutRecordLoadsNothing() throws Exception {
        GameMain game = GameHarness.frozenGame();
        byte[] kept = GameHarness.backup(2);
        String keptLabel = GameMain.canvas.timeLabels[2];
        // One manager serves all three refused loads and the save in between.
        GameSaveManager saves = new GameSaveManager(game, GameMain.canvas);
        try {
            GameMain.gold = 777;
            int scene = GameMain.currentScene;
            int items = game.hero.inventory.size();
            int level = game.hero.level;
            // The weapon reference is kept so that the end of the test can check by identity that
            // no load replaced it.
            FrameInfo weapon = game.hero.equipment[0];

            // null leaves the slot with no record at all.
            GameHarness.write(2, null);
            assertFalse("empty slot", saves.loadGame(2));
            GameHarness.write(2, "not a saved game".getBytes("UTF-8"));
            assertFalse("foreign record", saves.loadGame(2));
            // A record that ends half way: every field before the cut reads, the rest does not.
            GameMain.gold = 5;
            saves.saveGame(2);
            GameMain.gold = 777;
            byte[] whole = GameHarness.backup(2);
            // Integer division keeps the first half: a 201-byte record keeps 100 bytes.
            GameHarness.write(2, Arrays.copyOf(whole, whole.length / 2));
            assertFalse("cut record", saves.loadGame(2));

            // The saved record holds gold 5, so 777 shows that the cut load did not apply the
            // fields it could read.
            assertEquals(777, GameMain.gold);
            assertEquals(scene, GameMain.currentScene);
            assertEquals(items, game.hero.inventory.size());
            assertEquals(level, game.hero.level);
            // == rather than equals: the equipped object must be the very one held before the
            // loads.
            assertTrue(weapon == game.hero.equipment[0]);
        } finally {
            GameHarness.restore(2, kept, keptLabel);
        }
    }
}
