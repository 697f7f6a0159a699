import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * Jobs 35-40 on map 1 (青石村: 杂货商 id 2 sells, 铁匠 id 3 repairs and buys, 神秘商人 id 4 makes the
 * SMS offer, the save point is rect zone 1, zone 2 leads to the city, map 2 with @city). The hero
 * starts at (248, 332); the wolves live further south.
 */
public class ShopTest {

    @Test
    public void shopSellsWhatTheHeroCanPay() {
        final GameMain game = newGame();
        Player2 hero = game.hero;
        walkX(game, 296);
        walkY(game, 260);
        talk(game, GameHarness.UP, 7);
        int gold = GameMain.gold = 1000;
        int size = hero.inventory.size();
        // Categories: 武器, 头盔, ... ; DOWN picks 头盔, its first good is 布帽.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        UnitStats cap = ItemTable.lookupItem(1, 0);
        assertEquals(gold - cap.defense, GameMain.gold);
        assertEquals(size + 1, hero.inventory.size());
        FrameInfo bought = (FrameInfo) hero.inventory.lastElement();
        assertEquals(1, bought.roleIndex);
        assertEquals(0, bought.stateIndex);
        assertTrue(lastMessage(game).indexOf(cap.name) >= 0);
        closeDialog(game);

        // Too little gold: no sale, a bubble says so.
        GameMain.gold = cap.defense - 1;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(cap.defense - 1, GameMain.gold);
        assertEquals(size + 1, hero.inventory.size());
        assertTrue(game.bubbleText.indexOf("失败") >= 0);

        // Back steps out: goods, categories, world.
        GameHarness.press(GameHarness.RSK);
        assertEquals(7, GameMain.screenState);
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void smithRepairsAndBuys() {
        final GameMain game = newGame();
        Player2 hero = game.hero;
        // A sword worn down by fights.
        FrameInfo sword = new FrameInfo(0, 0);
        sword.frameCount = 50;
        hero.addItem(sword);
        FrameInfo potions = (FrameInfo) hero.inventory.elementAt(0);
        walkY(game, 260);
        walkX(game, 344);
        talk(game, GameHarness.UP, 7);
        int gold = GameMain.gold = 1000;

        // 卖出 one potion of the first stack.
        GameHarness.press(GameHarness.FIRE, 3);
        assertEquals(24, potions.frameCount);
        assertEquals(gold + ItemTable.getItem(potions).defense / 10, GameMain.gold);
        // 可修理 the sword: full durability for its price.
        gold = GameMain.gold;
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.FIRE, 3);
        assertEquals(ItemTable.getItem(sword).scale, sword.frameCount);
        assertEquals(gold - ItemTable.getItem(sword).defense, GameMain.gold);
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void savePointSavesAndTheSlotLoadsBack() throws Exception {
        final GameMain game = newGame();
        byte[] kept = backup(0);
        String keptLabel = GameMain.canvas.timeLabels[0];
        try {
            // A hero further on than a new game: level-ups and finds take long by play.
            game.hero.level = 4;
            game.hero.addItem(new FrameInfo(7, 3));
            GameMain.gold = 3456;
            walkY(game, 164);
            walkX(game, 144);
            talk(game, GameHarness.LEFT, 8);
            GameHarness.press(GameHarness.FIRE);
            assertTrue("进度已保存", GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return game.dialogOpen;
                }
            }, 3000));
            assertNotEquals("空", GameMain.canvas.timeLabels[0]);
            int x = game.hero.originY;
            int y = game.hero.originX;
            int items = game.hero.inventory.size();
            closeDialog(game);

            // The title's load page: continue slot 0 in a new game.
            GameMain.gold = 1;
            GameCanvas.stateCode = 0;
            GameCanvas.nextScreen = 0;
            assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return GameMain.instance != null && GameMain.instance != game && GameMain.screenState == 1;
                }
            }, 10000));
            GameMain loaded = GameMain.instance;
            assertEquals(1, GameMain.currentScene);
            assertEquals(x / 4 * 4, loaded.hero.originY);
            assertEquals(y / 4 * 4, loaded.hero.originX);
            assertEquals(4, loaded.hero.level);
            assertEquals(3456, GameMain.gold);
            assertEquals(items, loaded.hero.inventory.size());
            FrameInfo gem = (FrameInfo) loaded.hero.inventory.lastElement();
            assertArrayEquals(new int[] {7, 3}, new int[] {gem.roleIndex, gem.stateIndex});
            GameHarness.frames(10);
            assertNull("the opening scene stays done", loaded.pendingPath);
        } finally {
            write(0, kept);
            GameMain.canvas.timeLabels[0] = keptLabel;
        }
    }

    @Test
    public void smsOfferFailsAndBackCloses() throws Exception {
        final GameMain game = newGame();
        byte[] slot0 = backup(0);
        walkX(game, 200);
        walkY(game, 316);
        talk(game, GameHarness.LEFT, 8);
        int gold = GameMain.gold;
        // 购买三千两金子: SMS @costid=3.
        GameHarness.press(GameHarness.FIRE);
        waitOffer(game, 3);
        GameHarness.press(GameHarness.LSK);
        assertEquals(-1, SmsSender.currentId);
        assertEquals("购买失败", lastMessage(game));
        assertEquals(gold, GameMain.gold);
        for (int code = 0; code <= 13; code++) {
            assertFalse(SmsSender.isFeatureEnabled(code));
        }
        assertArrayEquals("nothing saved", slot0, backup(0));
        closeDialog(game);

        talk(game, GameHarness.LEFT, 8);
        GameHarness.press(GameHarness.FIRE);
        waitOffer(game, 3);
        GameHarness.press(GameHarness.RSK);
        assertEquals(-1, SmsSender.currentId);
        assertFalse(game.dialogOpen);
        assertEquals(1, GameMain.screenState);
        assertEquals(gold, GameMain.gold);

        // The revive offer (code 8) of a death script: back leaves for the title.
        SmsSender.activate(8);
        waitOffer(game, 8);
        GameHarness.press(GameHarness.RSK);
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 3000));
        assertEquals(-1, SmsSender.currentId);
    }

    @Test
    public void musicFollowsTheMap() {
        final GameMain game = newGame();
        // Music on (game menu, 游戏设置), as the player would switch it on.
        if (!GameMain.paused) {
            GameHarness.press(GameHarness.LSK);
            GameHarness.press(GameHarness.DOWN, 5);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.DOWN, 3);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
            ticked();
            GameHarness.press(GameHarness.RSK);
            GameHarness.press(GameHarness.RSK);
            assertEquals(1, GameMain.screenState);
        }
        assertTrue(GameMain.paused);
        walkY(game, 252);
        walk(GameHarness.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 2;
            }
        });
        settle(game);
        assertEquals("青石城 has @city", 0, MusicPlayer.currentTrack);
        assertTrue(GameMain.canvas.visible);
        walk(GameHarness.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 1;
            }
        });
        settle(game);
        assertEquals(1, MusicPlayer.currentTrack);
        assertFalse(GameMain.canvas.visible);
    }

    @Test
    public void overlaysEndByKeyOrByThemselves() {
        final GameMain game = newGame();
        // North, out of the wolves' reach: they would kill a hero who stands still.
        walkY(game, 164);
        game.showMessage("测试消息");
        GameHarness.frames(3);
        int frame = GameMain.frameCounter;
        GameHarness.frames(10);
        assertTrue("message open", game.dialogOpen);
        assertEquals("a message freezes the world", frame, GameMain.frameCounter);
        GameHarness.press(GameHarness.RIGHT);
        assertFalse("a key closes it", game.dialogOpen);
        assertTrue(game.hintQueue.isEmpty());
        assertTrue("the world runs again", GameMain.frameCounter != frame);

        game.queueMessage("第一条");
        game.queueMessage("第二条");
        game.showBubble("气泡", true);
        game.showScroll("卷轴", true);
        assertTrue("queue, bubble and scroll end", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.msgQueue.isEmpty() && !game.messageOpen && game.bubbleText == null && !game.bubbleOpen
                        && game.scrollLines == null && !game.scrollOpen;
            }
        }, 15000));
        assertFalse(game.dialogOpen);
    }

    // Waits until the game loop has run twice more (the first MIDI player takes a while to start).
    private static void ticked() {
        final int frame = GameMain.canvas.frameCount;
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Math.abs(GameMain.canvas.frameCount - frame) >= 2;
            }
        }, 30000));
    }

    private static void waitOffer(final GameMain game, final int code) {
        assertTrue("offer " + code, GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return SmsSender.currentId == code && !SmsSender.buildPending && game.dialogOpen;
            }
        }, 3000));
    }

    // Walks along x to the pixel column.
    private static void walkX(final GameMain game, final int x) {
        final boolean right = game.hero.originY < x;
        walk(right ? GameHarness.RIGHT : GameHarness.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return right ? game.hero.originY >= x : game.hero.originY <= x;
            }
        });
    }

    // Walks along y to the pixel row.
    private static void walkY(final GameMain game, final int y) {
        final boolean down = game.hero.originX < y;
        walk(down ? GameHarness.DOWN : GameHarness.UP, new Callable<Boolean>() {
            public Boolean call() {
                return down ? game.hero.originX >= y : game.hero.originX <= y;
            }
        });
    }

    // Holds the key until the condition holds.
    private static void walk(int key, Callable<Boolean> until) {
        GameHarness.display().keyPressed(key);
        boolean reached = GameHarness.waitFor(until, 8000);
        GameHarness.display().keyReleased(key);
        GameHarness.frames(2);
        assertTrue("walked", reached);
    }

    // Walks with the key until a prompt shows, presses OK and reads the lines until the state.
    private static void talk(final GameMain game, int key, final int state) {
        if (game.pendingTarget == null) {
            walk(key, new Callable<Boolean>() {
                public Boolean call() {
                    return game.pendingTarget != null;
                }
            });
        }
        GameHarness.press(GameHarness.FIRE);
        for (int i = 0; i < 40 && GameMain.screenState != state; i++) {
            if (GameMain.screenState == 4 || game.dialogOpen) {
                GameHarness.press(GameHarness.FIRE);
            } else {
                GameHarness.frames(1);
            }
        }
        assertEquals(state, GameMain.screenState);
        GameHarness.frames(2);
    }

    private static void closeDialog(GameMain game) {
        assertTrue(game.dialogOpen);
        GameHarness.press(GameHarness.FIRE);
        assertFalse(game.dialogOpen);
    }

    private static String lastMessage(GameMain game) {
        StringBuffer text = new StringBuffer();
        String[] lines = (String[]) game.hintQueue.lastElement();
        for (int i = 0; i < lines.length; i++) {
            text.append(lines[i]);
        }
        return text.toString();
    }

    // Record 1 of the slot's store ("save<slot>", as GameSaveManager names it), or null.
    private static byte[] backup(int slot) throws Exception {
        RecordStore rs;
        try {
            rs = RecordStore.openRecordStore("save" + slot, false);
        } catch (Exception e) {
            return null;
        }
        try {
            return rs.getNumRecords() == 0 ? null : rs.getRecord(1);
        } finally {
            rs.closeRecordStore();
        }
    }

    private static void write(int slot, byte[] data) throws Exception {
        try {
            RecordStore.deleteRecordStore("save" + slot);
        } catch (Exception e) {
            // no such store
        }
        if (data != null) {
            RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
            try {
                rs.addRecord(data, 0, data.length);
            } finally {
                rs.closeRecordStore();
            }
        }
    }

    // Lets a script that runs on its own finish, closing its dialogs with OK.
    private static void settle(GameMain game) {
        int quiet = 0;
        for (int i = 0; i < 400 && quiet < 10; i++) {
            if (game.dialogOpen || GameMain.screenState == 4) {
                GameHarness.press(GameHarness.FIRE);
                quiet = 0;
            } else {
                GameHarness.frames(1);
                quiet = GameMain.screenState == 1 && game.pendingPath == null && game.currentCmd == null ? quiet + 1 : 0;
            }
        }
        assertEquals("the script ends", 10, quiet);
    }

    // A new game, past the opening scene of map 1.
    private static GameMain newGame() {
        GameMain game = GameHarness.newGame();
        settle(game);
        return game;
    }
}
