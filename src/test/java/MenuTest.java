/*
 * Drives the game menu through key presses sent by GameHarness, each test starting from a new idle
 * game, and checks the state the menu leaves behind: hero stats, bag, equipment, skills, gold,
 * settings and screen state. openTab is the common entry: LSK opens the menu, which must put the
 * game in screen state 10, DOWN presses move to the tab, FIRE opens it, and the tab is confirmed
 * through GameMenu's private menuState. Private menu fields are read by reflection through
 * menuField and menuInt. Pixel checks count exact RGB values in a screen capture. Tests that can
 * touch save slot 0 back it up first and restore it in finally.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Jobs 28-34: the game menu (LSK in the world). Tabs 0 map, 1 bag, 2 status, 3 skills, 4 tasks,
 * 5 settings; DOWN moves along the strip, OK opens, RSK steps back.
 */
public class MenuTest {

    @Test
    public void worldMapShowsAreasAndTeleportStaysLocked() {
        final GameMain game = GameHarness.newIdleGame();
        // To the city: its arrival script opens both teleport points (SETSENDPLACE 0 and 1).
        GameHarness.walkY(game, 252);
        // walk keeps moving right until the callable reports scene 2.
        GameHarness.walk(GameHarness.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 2;
            }
        });
        // Waiting for idle lets the arrival script finish before the menu opens.
        GameHarness.waitIdle(game);
        openTab(0);
        GameHarness.press(GameHarness.FIRE);
        // The area index comes from where the hero stands; the city is area 1.
        int here = BigMapConfig.findCurrentAreaIndex();
        assertEquals(1, here);
        assertEquals(BigMapConfig.areas[here].label, game.bubbleText);
        GameHarness.press(GameHarness.DOWN);
        assertEquals("the choice wraps", BigMapConfig.areas[0].label, game.bubbleText);

        // Travel is an SMS purchase (code 9): the offer shows, and back leaves the menu as it was.
        GameHarness.press(GameHarness.FIRE);
        // Blocks until the purchase offer with code 9 appears.
        GameHarness.waitOffer(game, 9);
        GameHarness.press(GameHarness.RSK);
        // Declining leaves no pending path, so no travel is queued; the game stays in the menu
        // (10) and in scene 2.
        assertNull(game.pendingPath);
        assertEquals(10, GameMain.screenState);
        assertEquals(2, GameMain.currentScene);
    }

    @Test
    public void miniMapDrawsTheTilesAroundTheHero() {
        GameHarness.newIdleGame();
        openTab(0);
        GameHarness.press(GameHarness.DOWN);
        // Before the mini map opens, this value must not appear anywhere, so any later count can
        // only come from the mini map.
        assertEquals(0, count(GameHarness.screen(), 6591981));
        GameHarness.press(GameHarness.FIRE);
        // Two frames give the mini map time to draw before the capture.
        GameHarness.frames(2);
        int[] shown = GameHarness.screen();
        assertTrue("open tiles", count(shown, 6591981) > 1000);
        assertTrue("walls", count(shown, 1513239) > 100);
        // Either of two values counts as the hero.
        assertTrue("the hero", count(shown, 13303664) + count(shown, 13434880) > 0);
        GameHarness.press(GameHarness.RSK);
        GameHarness.frames(2);
        // After RSK the mini map's pixels must be gone.
        assertEquals(0, count(GameHarness.screen(), 6591981));
    }

    @Test
    public void bagUsesSortsAndBinds() {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        // Finds of play, added directly.
        hero.addItem(new FrameInfo(7, 3));
        hero.addItem(new FrameInfo(1, 0));
        FrameInfo potions = hero.getItem(0);
        assertEquals(6, potions.roleIndex);
        openTab(1);
        // 使用 on the first stack.
        GameHarness.press(GameHarness.FIRE, 2);
        assertEquals(24, potions.frameCount);
        // 物品整理, the last option: by type, then entry.
        GameHarness.press(GameHarness.FIRE);
        // UP from the first option reaches the last one.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        int[] order = new int[hero.inventory.size()];
        for (int i = 0; i < order.length; i++) {
            order[i] = hero.getItem(i).roleIndex * 100 + hero.getItem(i).stateIndex;
        }
        // Each item is encoded as type times 100 plus entry: 100 is (1,0), 602 and 605 are type 6,
        // 703 is (7,3), so sorting is by type and then by entry.
        assertArrayEquals(new int[] {100, 602, 605, 703}, order);
        // 快捷键 → #键 for the potions, now the second cell.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // quickSlots[1] holds the pair type, entry of the bound item.
        assertArrayEquals(new int[] {potions.roleIndex, potions.stateIndex}, hero.quickSlots[1]);
    }

    @Test
    public void bagEquipsUnequipsAndSocketsAGem() throws Exception {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        // Slot 0's bytes and time label are kept so that finally can restore them, whatever this
        // test writes to the slot.
        byte[] slot0 = GameHarness.backup(0);
        String label0 = GameMain.canvas.timeLabels[0];
        try {
            // Finds of play, added directly; gold and a luck charm's bonus likewise.
            FrameInfo helm = new FrameInfo(1, 0);
            FrameInfo sword = new FrameInfo(0, 0);
            FrameInfo gem = new FrameInfo(7, 4);
            hero.addItem(helm);
            hero.addItem(sword);
            hero.addItem(gem);
            GameMain.gold = 5000;
            GameMain.counter = 1000;
            // The helm worn before is kept to check that equipping the new one puts it back in the
            // bag.
            FrameInfo oldHelm = hero.equipment[1];
            openTab(1);

            // 装备 the helm (third cell).
            GameHarness.press(GameHarness.RIGHT, 2);
            GameHarness.press(GameHarness.FIRE, 2);
            assertTrue(helm == hero.equipment[1]);
            assertTrue(hero.inventory.contains(oldHelm));
            // 卸下 it from slot 1 (cursor 7 → 1).
            GameHarness.press(GameHarness.LEFT, 6);
            GameHarness.press(GameHarness.FIRE, 2);
            assertNull(hero.equipment[1]);
            assertTrue(hero.inventory.contains(helm));

            // 镶嵌: the sword (cell 2), then the gem (cell 3).
            GameHarness.press(GameHarness.RIGHT, 7);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.DOWN);
            GameHarness.press(GameHarness.FIRE);
            // A confirmation dialog must open before the gem is chosen.
            assertTrue("确定镶嵌宝石", game.dialogOpen);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
            // The sword's first socket holds type 7, entry 4, count 1.
            assertArrayEquals(new int[] {7, 4, 1}, sword.sockets[0]);
            assertFalse(hero.hasItems(7, 4, 1));
            // Socketing moved gold from 5000 to 4000 and brought counter from 1000 to 0.
            assertEquals(4000, GameMain.gold);
            assertEquals(0, GameMain.counter);
        } finally {
            // counter is reset even when an assertion above failed, so the next test starts at 0.
            GameMain.counter = 0;
            GameHarness.restore(0, slot0, label0);
        }
    }

    @Test
    public void attributePointsSpendRefundAndConfirm() {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        // Points come from level-ups.
        hero.freeAttrPoints = 3;
        int str = hero.str;
        int attack = hero.attack;
        openTab(2);
        // RIGHT twice adds two points to the strength row and LEFT takes one back, leaving one
        // spent and 2 free.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.LEFT);
        assertEquals(str + 1, hero.str);
        assertEquals(2, hero.freeAttrPoints);
        // Attack grows by attackPerStr for each point of strength.
        assertEquals(attack + hero.attackPerStr, hero.attack);
        // 是否确定属性分配？ 是 (UP) keeps it.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        // After 是, the pending bonus is cleared and the pool matches the 2 points still free.
        assertEquals(0, hero.strBonus);
        assertEquals(2, hero.attrPointPool);
        // 否 undoes a second point (on whichever row the pointer is).
        int sum = hero.str + hero.vit + hero.agi + hero.spi;
        // The sum of the four stats is compared because the pointer may rest on any row.
        GameHarness.press(GameHarness.RIGHT);
        assertEquals(sum + 1, hero.str + hero.vit + hero.agi + hero.spi);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(sum, hero.str + hero.vit + hero.agi + hero.spi);
        assertEquals(2, hero.freeAttrPoints);
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.RSK);
        // Two RSKs close the status tab and then the menu, back to the world (state 1).
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void skillTreeUpgradesLearnsAndBindsKeys() throws Exception {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        // The village head's third answer (从头修炼) runs GAMESTART: level 1, 2000 gold, nothing
        // learned, the skill points of level 1.
        GameMain.gold = 0;
        Actor head = (Actor) game.actors.elementAt(0);
        // The first actor must be the village head, typeId 1.
        assertEquals(1, head.typeId);
        // The hero is walked to the head using originX for walkY and originY minus 60 for walkX,
        // as these fields stand.
        GameHarness.walkY(game, head.originX);
        GameHarness.walkX(game, head.originY - 60);
        GameHarness.talk(game, GameHarness.RIGHT, 8);
        // DOWN twice picks the third answer.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitIdle(game);
        assertEquals(1, hero.level);
        assertEquals(2000, GameMain.gold);
        assertNull(Player2.skills[0]);
        assertEquals(-1, hero.skillIds[0]);
        // the restart rebuilds points from the level and the points earned
        assertEquals(5 + hero.attrPointsEarned, hero.attrPointPool);
        assertEquals(1 + hero.skillPointsEarned, hero.freeSkillPoints);
        openTab(3);
        GameHarness.frames(20);
        MagicEntry first = MagicTable.get(0);
        // 修炼
        int points = hero.freeSkillPoints;
        // FIRE twice opens the skill's options and picks 修炼, which costs one skill point.
        GameHarness.press(GameHarness.FIRE, 2);
        assertNotNull(Player2.skills[0]);
        assertEquals(1, Player2.skills[0].level);
        assertEquals(points - 1, hero.freeSkillPoints);
        // closeDialog dismisses the result message so the next presses reach the skill tree.
        GameHarness.closeDialog(game);
        // 快捷键 → 1键
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 2);
        // skillIds[0] now holds skill index 0, the entry just learned.
        assertEquals(0, hero.skillIds[0]);
        // Back in the world, key 1 casts it.
        GameHarness.press(GameHarness.RSK, 2);
        assertEquals(1, GameMain.screenState);
        int mp = hero.curMp;
        GameHarness.press('1');
        assertTrue(Player2.skills[0].mpBase > 0);
        // Casting lowers curMp by the skill's attackBase.
        assertEquals(mp - Player2.skills[0].attackBase, hero.curMp);
        // 升级 (skill points come from level-ups)
        hero.freeSkillPoints = 1;
        openTab(3);
        GameHarness.frames(20);
        GameHarness.press(GameHarness.FIRE, 2);
        assertEquals(2, Player2.skills[0].level);
        assertEquals(0, hero.freeSkillPoints);
        GameHarness.closeDialog(game);
        // Along the tree: the neighbour in the same rank.
        MagicEntry next = MagicTable.find(first.rank, first.rankId + 1);
        assertNotNull(next);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.frames(20);
        // RIGHT moves the menu's private selectedIndex to that entry's index.
        assertEquals(next.index, menuInt(game, "selectedIndex"));
    }

    @Test
    public void tasksListMainAndSideTasks() throws Exception {
        GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        openTab(4);
        GameHarness.press(GameHarness.FIRE);
        // With no task set, FIRE on the main task row shows only this message.
        assertEquals("无主线任务", GameHarness.lastMessage(game));
        GameHarness.closeDialog(game);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals("无支线任务", GameHarness.lastMessage(game));
        GameHarness.closeDialog(game);

        // Tasks given by scripts (GETTASK 0 and 1).
        hero.curTask = 0;
        hero.taskFlags[0] = 1;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertNotNull("main task text", menuField(game, "textLines"));
        GameHarness.press(GameHarness.RSK);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        String[] list = (String[]) menuField(game, "textLines");
        // The side list begins at npcs[count], the first entry after the main ones, since count is
        // the main task count.
        assertEquals(GameState.npcs[GameState.count].displayName, list[0]);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        String[] text = (String[]) menuField(game, "textLines");
        // A different, non-empty array replaces the list once a side task is opened.
        assertTrue("side task text", text != list && text.length > 0);
        assertEquals(10, GameMain.screenState);
    }

    @Test
    public void settingsReturnHelpAndLockedSave() throws Exception {
        GameMain game = GameHarness.newIdleGame();
        openTab(5);
        // 返回游戏
        GameHarness.press(GameHarness.FIRE);
        assertEquals(1, GameMain.screenState);

        byte[] slot0 = GameHarness.backup(0);
        String label0 = GameMain.canvas.timeLabels[0];
        openTab(5);
        // 保存游戏, slot 0: the instant save is a purchase (code 7), so nothing is written.
        GameHarness.press(GameHarness.DOWN);
        // The first FIRE opens the save slots and the second picks slot 0.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitOffer(game, 7);
        GameHarness.press(GameHarness.RSK);
        // Slot 0's bytes and label are unchanged after declining the offer, so nothing was
        // written.
        assertArrayEquals(slot0, GameHarness.backup(0));
        assertEquals(label0, GameMain.canvas.timeLabels[0]);

        // 游戏帮助
        GameHarness.press(GameHarness.RSK);
        // DOWN twice from the save option moves to 游戏帮助.
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.frames(2);
        assertTrue(((String[]) menuField(game, "textLines")).length > 0);
        GameHarness.press(GameHarness.RSK);
        assertEquals(10, GameMain.screenState);
    }

    @Test
    public void settingsSoundAndBackToTitle() {
        GameHarness.newIdleGame();
        // GameMain.paused is the music switch the settings toggle.
        boolean music = GameMain.paused;
        int volume = MusicPlayer.volume;
        openTab(5);
        // 游戏设置: toggle the music, one step up in volume, OK applies.
        GameHarness.press(GameHarness.DOWN, 3);
        GameHarness.press(GameHarness.FIRE);
        // RIGHT toggles the music, DOWN moves to the volume and RIGHT raises it one step.
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.RIGHT);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.ticked());
        assertEquals(!music, GameMain.paused);
        // One step is 10, capped at 100: a volume of 95 becomes 100.
        assertEquals(Math.min(volume + 10, 100), MusicPlayer.volume);

        // 回主菜单: 否 stays, 是 leaves for the title.
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        // 否 keeps the game in the menu (state 10).
        assertEquals(10, GameMain.screenState);
        GameHarness.press(GameHarness.UP);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        // The title is reached when the controller's current screen becomes ExitLinks; waitFor
        // polls the condition with a 5000 limit and the test asserts that it succeeded.
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 5000));
    }

    // Opens the game menu and the tab.
    private static void openTab(int tab) {
        GameHarness.press(GameHarness.LSK);
        assertEquals(10, GameMain.screenState);
        // DOWN is pressed tab times from the first tab, so the strip order must match the tab
        // numbers.
        GameHarness.press(GameHarness.DOWN, tab);
        GameHarness.press(GameHarness.FIRE);
        // Reading menuState confirms that the presses landed on the requested tab.
        assertEquals(tab, menuInt(GameMain.instance, "menuState"));
    }

    private static Object menuField(GameMain game, String name) throws Exception {
        // getDeclaredField finds only fields declared on GameMenu itself, and setAccessible lets a
        // private field be read.
        Field field = GameMenu.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(game.menu);
    }

    private static int menuInt(GameMain game, String name) {
        try {
            // The field value is cast to Integer, so this works only for int fields.
            return ((Integer) menuField(game, name)).intValue();
        } catch (Exception e) {
            // Reflection failures are rethrown as AssertionError, so callers need no throws clause
            // and a wrong field name fails the test.
            throw new AssertionError(e);
        }
    }

    private static int count(int[] pixels, int rgb) {
        int n = 0;
        for (int i = 0; i < pixels.length; i++) {
            // Masking with 0xFFFFFF drops the alpha byte, so only the RGB value is compared.
            if ((pixels[i] & 0xFFFFFF) == rgb) {
                n++;
            }
        }
        return n;
    }
}
