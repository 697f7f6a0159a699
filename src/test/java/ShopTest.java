/*
 * Drives the running game through GameHarness key presses on map 1 to check buying, selling and
 * repair, saving and loading slot 0, the SMS offers, music per map and message overlays. Each test
 * starts from GameHarness.newIdleGame(), then walks the hero to a spot and talks to an NPC before
 * pressing keys. The tests share static state such as GameMain.gold, GameMain.screenState and
 * record slot 0. The save test backs slot 0 up and puts it back in a finally block; the SMS test
 * only checks that the slot did not change.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Jobs 35-40 on map 1 (青石村: 杂货商 id 2 sells, 铁匠 id 3 repairs and buys, 神秘商人 id 4 makes the
 * SMS offer, the save point is rect zone 1, zone 2 leads to the city, map 2 with @city). The hero
 * starts at (248, 332); the wolves live further south.
 */
public class ShopTest {

    @Test
    public void shopSellsWhatTheHeroCanPay() {
        final GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        GameHarness.walkX(game, 296);
        GameHarness.walkY(game, 260);
        GameHarness.talk(game, GameHarness.UP, 7);
        // The chained assignment sets the hero's gold and keeps the same value for the price check
        // below.
        int gold = GameMain.gold = 1000;
        int size = hero.inventory.size();
        // Categories: 武器, 头盔, ... ; DOWN picks 头盔, its first good is 布帽.
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        UnitStats cap = ItemTable.lookupItem(1, 0);
        // The full price is taken, so a cap priced 30 would leave 970 of the 1000.
        assertEquals(gold - cap.price, GameMain.gold);
        assertEquals(size + 1, hero.inventory.size());
        FrameInfo bought = (FrameInfo) hero.inventory.lastElement();
        assertEquals(1, bought.roleIndex);
        assertEquals(0, bought.stateIndex);
        assertTrue(GameHarness.lastMessage(game).indexOf(cap.name) >= 0);
        GameHarness.closeDialog(game);

        // Too little gold: no sale, a bubble says so.
        GameMain.gold = cap.price - 1;
        // The dialog is closed, so the same FIRE, DOWN, FIRE path reaches the cap again. With one
        // gold too few, both gold and inventory must stay as they were.
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        assertEquals(cap.price - 1, GameMain.gold);
        assertEquals(size + 1, hero.inventory.size());
        // bubbleText must be non-null here, or indexOf would throw instead of failing the
        // assertion.
        assertTrue(game.bubbleText.indexOf("失败") >= 0);

        // Back steps out: goods, categories, world.
        GameHarness.press(GameHarness.RSK);
        // One back step from the goods list lands on the category list (state 7). A second one
        // returns to the world (state 1).
        assertEquals(7, GameMain.screenState);
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void smithRepairsAndBuys() {
        final GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        // A sword worn down by fights.
        FrameInfo sword = new FrameInfo(0, 0);
        sword.frameCount = 50;
        hero.addItem(sword);
        // A new game starts with a stack of 25 potions (see StartTest.newGameDefaults), so selling
        // one must leave 24.
        FrameInfo potions = (FrameInfo) hero.inventory.elementAt(0);
        GameHarness.walkY(game, 260);
        GameHarness.walkX(game, 344);
        GameHarness.talk(game, GameHarness.UP, 7);
        int gold = GameMain.gold = 1000;

        // 卖出 one potion of the first stack.
        GameHarness.press(GameHarness.FIRE, 3);
        assertEquals(24, potions.frameCount);
        // A sale pays a tenth of the item price, rounded down. A potion priced 50 would pay 5.
        assertEquals(gold + ItemTable.getItem(potions).price / 10, GameMain.gold);
        // 可修理 the sword: full durability for its price.
        gold = GameMain.gold;
        // RIGHT twice moves from the sell list to the repair list, where the sword is picked.
        GameHarness.press(GameHarness.RIGHT, 2);
        GameHarness.press(GameHarness.FIRE, 3);
        // Repair restores frameCount (durability) to the item's useCount and charges the full item
        // price.
        assertEquals(ItemTable.getItem(sword).useCount, sword.frameCount);
        assertEquals(gold - ItemTable.getItem(sword).price, GameMain.gold);
        GameHarness.press(GameHarness.RSK);
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void savePointSavesAndTheSlotLoadsBack() throws Exception {
        final GameMain game = GameHarness.newIdleGame();
        // Slot 0 and its time label are kept so the finally block can write them back. TitleTest
        // expects an empty slot it can find.
        byte[] kept = GameHarness.backup(0);
        String keptLabel = GameMain.canvas.timeLabels[0];
        try {
            // More gold than a new game has, as play would earn it.
            GameMain.gold = 3456;
            GameHarness.walkY(game, 164);
            GameHarness.walkX(game, 144);
            GameHarness.talk(game, GameHarness.LEFT, 8);
            GameHarness.press(GameHarness.FIRE);
            // Waits up to 3000 ms for the save confirmation dialog to open.
            assertTrue("进度已保存", GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return game.dialogOpen;
                }
            }, 3000));
            // The label leaves "空" once slot 0 holds a save.
            assertNotEquals("空", GameMain.canvas.timeLabels[0]);
            int x = game.hero.originY;
            int y = game.hero.originX;
            GameHarness.closeDialog(game);

            // The title's load page: continue slot 0 in a new game.
            GameMain.gold = 1;
            // stateCode 0 with nextScreen 0 starts a game from slot 0, as the title's load page
            // does. A new game uses stateCode -1.
            GameCanvas.stateCode = 0;
            GameCanvas.nextScreen = 0;
            assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    // The load counts as done only when a different GameMain instance exists and
                    // has reached the world state 1.
                    return GameMain.instance != null && GameMain.instance != game && GameMain.screenState == 1;
                }
            }, 10000));
            GameMain loaded = GameMain.instance;
            assertEquals(1, GameMain.currentScene);
            // The loaded position is the saved one rounded down to a multiple of 4, so 146 becomes
            // 144.
            assertEquals(x / 4 * 4, loaded.hero.originY);
            assertEquals(y / 4 * 4, loaded.hero.originX);
            assertEquals(3456, GameMain.gold);
            GameHarness.frames(10);
            // Ten frames after loading, no scripted path is pending, so the opening scene does not
            // play again.
            assertNull("the opening scene stays done", loaded.pendingPath);
        } finally {
            GameHarness.restore(0, kept, keptLabel);
        }
    }

    @Test
    public void smsOfferFailsAndBackCloses() throws Exception {
        final GameMain game = GameHarness.newIdleGame();
        byte[] slot0 = GameHarness.backup(0);
        GameHarness.walkX(game, 200);
        GameHarness.walkY(game, 316);
        GameHarness.talk(game, GameHarness.LEFT, 8);
        int gold = GameMain.gold;
        // 购买三千两金子: SMS @costid=3.
        GameHarness.press(GameHarness.FIRE);
        // Waits until offer code 3 is shown before any key is pressed.
        GameHarness.waitOffer(game, 3);
        // LSK tries to send. The test expects failure: currentId back to -1, a 购买失败 message,
        // unchanged gold and byte-identical slot 0.
        GameHarness.press(GameHarness.LSK);
        assertEquals(-1, SmsSender.currentId);
        assertEquals("购买失败", GameHarness.lastMessage(game));
        assertEquals(gold, GameMain.gold);
        assertArrayEquals("nothing saved", slot0, GameHarness.backup(0));
        GameHarness.closeDialog(game);

        GameHarness.talk(game, GameHarness.LEFT, 8);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitOffer(game, 3);
        // RSK declines the offer. The dialog closes, the world state 1 returns, and no gold is
        // paid.
        GameHarness.press(GameHarness.RSK);
        assertEquals(-1, SmsSender.currentId);
        assertFalse(game.dialogOpen);
        assertEquals(1, GameMain.screenState);
        assertEquals(gold, GameMain.gold);

        // The revive offer (code 8) of a death script: back leaves for the title.
        SmsSender.activate(8);
        GameHarness.waitOffer(game, 8);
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
        final GameMain game = GameHarness.newIdleGame();
        // Music on (game menu, 游戏设置), as the player would switch it on.
        if (!GameMain.paused) {
            GameHarness.press(GameHarness.LSK);
            GameHarness.press(GameHarness.DOWN, 5);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.DOWN, 3);
            GameHarness.press(GameHarness.FIRE);
            GameHarness.press(GameHarness.RIGHT);
            GameHarness.press(GameHarness.FIRE);
            assertTrue(GameHarness.ticked());
            GameHarness.press(GameHarness.RSK);
            GameHarness.press(GameHarness.RSK);
            assertEquals(1, GameMain.screenState);
        }
        assertTrue(GameMain.paused);
        GameHarness.walkY(game, 252);
        // Walks right until the scene change to map 2 happens.
        GameHarness.walk(GameHarness.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 2;
            }
        });
        GameHarness.waitIdle(game);
        // On map 2 track 0 plays and canvas.visible is true. Back on map 1, track 1 plays and
        // visible is false.
        assertEquals("青石城 has @city", 0, MusicPlayer.currentTrack);
        assertTrue(GameMain.canvas.visible);
        GameHarness.walk(GameHarness.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 1;
            }
        });
        GameHarness.waitIdle(game);
        assertEquals(1, MusicPlayer.currentTrack);
        assertFalse(GameMain.canvas.visible);
    }

    @Test
    public void overlaysEndByKeyOrByThemselves() {
        final GameMain game = GameHarness.newIdleGame();
        // North, out of the wolves' reach: they would kill a hero who stands still.
        GameHarness.walkY(game, 164);
        game.showMessage("测试消息");
        GameHarness.frames(3);
        int frame = GameMain.frameCounter;
        GameHarness.frames(10);
        assertTrue("message open", game.dialogOpen);
        // frameCounter stays unchanged across 10 frames while the message is open.
        assertEquals("a message freezes the world", frame, GameMain.frameCounter);
        // Any key closes the message, and RIGHT is used here.
        GameHarness.press(GameHarness.RIGHT);
        assertFalse("a key closes it", game.dialogOpen);
        assertTrue(game.hintQueue.isEmpty());
        assertTrue("the world runs again", GameMain.frameCounter != frame);

        game.queueMessage("第一条");
        game.queueMessage("第二条");
        game.showBubble("气泡", true);
        game.showScroll("卷轴", true);
        // Queued messages, and a bubble and scroll shown with true, must all close by themselves
        // within 15 s, with no key pressed.
        assertTrue("queue, bubble and scroll end", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.msgQueue.isEmpty() && !game.messageOpen && game.bubbleText == null && !game.bubbleOpen
                        && game.scrollLines == null && !game.scrollOpen;
            }
        }, 15000));
        assertFalse(game.dialogOpen);
    }
}
