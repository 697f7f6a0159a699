/*
 * Checks the hero's item rules by calling Player2's methods directly on a fresh game and comparing
 * stats, stacks, sockets and gold with values computed from ItemTable entries. Most tests start
 * from GameHarness.frozenGame, which opens the game menu so world ticks do not change the hero
 * mid-check. The repair test needs the running world and key input instead, so it drives the shop
 * grid with key presses. Game statics such as GameMain.counter and GameMain.gold live on across
 * tests, because one emulator runs per JVM.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Test;

/**
 * Item, equipment and gem rules of Player2, ItemTable and EquipmentShopMenu, on the new-game hero
 * (full set of entry 10 on slots 1-5, weapon entry 9, potion stacks of 6/2 and 6/5).
 */
public class ItemRulesTest {

    @Test
    public void equipAndUnequipMoveTheStats() {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        // Picks a helm the hero may wear that differs from the worn one (entry 10), so equipping
        // it both swaps a piece and breaks the set.
        int entry = wearableEntry(1, hero.level);
        FrameInfo helm = new FrameInfo(1, entry);
        FrameInfo old = hero.equipment[1];
        hero.addItem(helm);
        int[] before = stats(hero);
        int shine = hero.shineLevel;
        assertTrue("the new-game gear is a full set", shine >= 0);

        // The position argument counts bag items from 6, so 6 plus the inventory index names the
        // helm in the bag.
        assertTrue(hero.equipItem(helm, 6 + hero.inventory.indexOf(helm)));
        assertEquals("the set is broken", -1, hero.shineLevel);
        int[] worn = stats(hero);
        for (int s = 0; s < 7; s++) {
            // Losing the full set takes only its dodge bonus (index 6), five per shine level; with
            // shine 2 the dodge drops by 10 besides the helm swap.
            int set = s == 6 ? shine * 5 : 0;
            assertEquals("stat " + s, before[s] - set - ItemTable.getStat(old, s) + ItemTable.getStat(helm, s), worn[s]);
        }

        // The set is already broken, so taking the helm off removes only the helm's own stats.
        hero.unequipItem(helm);
        int[] bare = stats(hero);
        for (int s = 0; s < 7; s++) {
            assertEquals("stat " + s, worn[s] - ItemTable.getStat(helm, s), bare[s]);
        }
    }

    @Test
    public void levelLimitRefusesEquipment() {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        UnitStats[] entries = ItemTable.ITEM_TYPES[2].entries;
        int top = 0;
        // Finds the entry with the highest level limit; on a tie the earlier entry stays.
        for (int e = 1; e < entries.length; e++) {
            if (entries[e].level > entries[top].level) {
                top = e;
            }
        }
        // One level short of the piece; level-ups by play would take long.
        hero.level = entries[top].level - 1;
        FrameInfo armour = new FrameInfo(2, top);
        FrameInfo worn = hero.equipment[2];
        hero.addItem(armour);
        int[] before = stats(hero);
        int size = hero.inventory.size();

        // A refused piece must leave the worn armour, the bag and every stat as they were, and
        // post the level-limit hint.
        assertFalse(hero.equipItem(armour, 6 + hero.inventory.indexOf(armour)));
        assertTrue(worn == hero.equipment[2]);
        assertEquals(size, hero.inventory.size());
        assertTrue(hero.inventory.contains(armour));
        assertArrayEquals(before, stats(hero));
        assertTrue(GameHarness.lastMessage(game).indexOf("未达到此装备等级") >= 0);
        // the bag's description shows the same limit
        assertTrue(ItemTable.buildDescription(armour).indexOf("等级限制 ：/" + entries[top].level + "&") >= 0);
    }

    @Test
    public void socketsTakeGemsByChanceAndLuck() {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        FrameInfo sword = new FrameInfo(0, 9);
        FrameInfo gem = new FrameInfo(7, 4);
        // The rest of the test fills the sockets one by one, so it needs at least five to check
        // both outcomes.
        assertTrue(sword.sockets.length >= 5);
        assertTrue(Player2.hasFreeSocket(sword));

        // The first socket filled with luck far above the roll.
        GameMain.counter = 1000;
        // This call fills socket 0; its result is not checked, and the loop below starts at socket
        // 1.
        hero.socketGem(sword, gem);
        // Luck far below: the next socket stays empty, and the luck is spent all the same.
        GameMain.counter = -1000;
        assertFalse(hero.socketGem(sword, gem));
        assertEquals(0, sword.sockets[1][2]);
        // A failed try still resets the stored luck to zero.
        assertEquals(0, GameMain.counter);
        // Each try with high luck fills the next free socket; the loop covers sockets 1 to
        // length-1.
        for (int i = 1; i < sword.sockets.length; i++) {
            GameMain.counter = 1000;
            assertTrue(hero.socketGem(sword, gem));
        }
        assertFalse(Player2.hasFreeSocket(sword));
        GameMain.counter = 1000;
        // Even with no free socket the stored luck is used up.
        assertFalse("a full item takes nothing", hero.socketGem(sword, gem));
        assertEquals(0, GameMain.counter);

        // Using a luck item (type 6, entries 9-11) stores its luck for the next try.
        UnitStats[] usable = ItemTable.ITEM_TYPES[6].entries;
        // Stops at the table's end when fewer than twelve entries exist.
        for (int e = 9; e < usable.length && e <= 11; e++) {
            FrameInfo charm = new FrameInfo(6, e);
            hero.addItem(charm);
            hero.useItem(ItemTable.newRef(6, e));
            // The counter must hold exactly this charm's luck, not a sum with the luck of the
            // charm before it.
            assertEquals(usable[e].attributes[6], GameMain.counter);
            assertFalse("used up", hero.hasItems(6, e, 1));
        }
        // Clears the luck so later tests in the same JVM do not inherit it.
        GameMain.counter = 0;
    }

    @Test
    public void stackablesStackToFiftyAndEquipmentDoesNot() {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        FrameInfo stack = findItem(hero.inventory, 6, 2);
        // The new-game bag holds one stack of 25 of this potion.
        assertEquals(25, stack.frameCount);
        int size = hero.inventory.size();

        FrameInfo more = ItemTable.newRef(6, 2);
        more.frameCount = 40;
        // 25 plus 40 is 65: the existing stack fills to the cap of 50 and a new stack of 15 goes
        // to the end of the bag.
        hero.addItem(more);
        assertEquals(50, stack.frameCount);
        assertEquals(size + 1, hero.inventory.size());
        assertEquals(15, ((FrameInfo) hero.inventory.lastElement()).frameCount);
        assertTrue(hero.hasItems(6, 2, 65));
        assertFalse(hero.hasItems(6, 2, 66));
        // Removing one unit takes it from the first stack found, 50 to 49.
        hero.removeItem(ItemTable.newRef(6, 2));
        assertEquals(49, stack.frameCount);
        // Taking 50 uses all 49 of the first stack, which leaves the bag, and 1 from the second,
        // 15 to 14.
        assertTrue(hero.consumeItems(6, 2, 50));
        assertFalse(hero.inventory.contains(stack));
        assertEquals(14, ((FrameInfo) hero.inventory.lastElement()).frameCount);

        size = hero.inventory.size();
        FrameInfo gems = ItemTable.newRef(7, 3);
        gems.frameCount = 120;
        // 120 gems split into new stacks of 50, 50 and 20; the test assumes the bag has no stack
        // of type 7 entry 3 yet.
        hero.addItem(gems);
        assertEquals(size + 3, hero.inventory.size());
        assertEquals(50, ((FrameInfo) hero.inventory.elementAt(size)).frameCount);
        assertEquals(50, ((FrameInfo) hero.inventory.elementAt(size + 1)).frameCount);
        assertEquals(20, ((FrameInfo) hero.inventory.elementAt(size + 2)).frameCount);

        size = hero.inventory.size();
        // Equipment never stacks, so two identical caps take two bag entries, and removing one
        // takes a whole entry.
        hero.addItem(new FrameInfo(1, 0));
        hero.addItem(new FrameInfo(1, 0));
        assertEquals(size + 2, hero.inventory.size());
        hero.removeItem(ItemTable.newRef(1, 0));
        assertEquals("equipment leaves whole", size + 1, hero.inventory.size());
    }

    @Test
    public void fullSetShinesAndAddsDodge() {
        GameMain game = GameHarness.frozenGame();
        Player2 hero = game.hero;
        // The entry index of the worn helm sets the shine level, which is entry minus 5 (10 gives
        // 5).
        int set = hero.equipment[1].stateIndex;
        int dodge = hero.dodgeRate;
        FrameInfo helm = hero.equipment[1];
        hero.unequipItem(helm);

        // Putting the helm back completes the set again.
        assertTrue(hero.equipItem(helm, 6 + hero.inventory.indexOf(helm)));
        assertEquals(set - 5, hero.shineLevel);
        assertNotNull(hero.shineAnim);
        // Dodge matches its first value, so unequipping took the set bonus away and equipping
        // added it back exactly once.
        assertEquals(dodge, hero.dodgeRate);

        // A weapon swap under the set counts the set's dodge once.
        FrameInfo weapon = hero.equipment[0];
        hero.unequipItem(weapon);
        assertTrue(hero.equipItem(weapon, 6 + hero.inventory.indexOf(weapon)));
        assertEquals(dodge, hero.dodgeRate);
    }

    @Test
    public void repairAndSellPricesFollowDurability() {
        // The shop opens from a pending event that only the running world reads, so this test does
        // not freeze the game in the menu.
        final GameMain game = GameHarness.newIdleGame();
        Player2 hero = game.hero;
        hero.inventory.removeAllElements();
        UnitStats sword = ItemTable.lookupItem(0, 9);
        UnitStats cap = ItemTable.lookupItem(1, 0);
        assertTrue("both wear", sword.useCount > 1 && cap.useCount > 1);
        FrameInfo worn = new FrameInfo(0, 9);
        // One point short of full wear still costs the full price to repair, as the later gold
        // check shows.
        worn.frameCount = sword.useCount - 1;
        FrameInfo wornCap = new FrameInfo(1, 0);
        wornCap.frameCount = 1;
        FrameInfo potions = new FrameInfo(6, 2);
        hero.inventory.addElement(worn);
        hero.inventory.addElement(wornCap);
        hero.inventory.addElement(potions);
        openRepairShop(game);

        // Not enough gold: the repair is refused and nothing changes.
        GameMain.gold = sword.price - 1;
        GameHarness.press(GameHarness.FIRE, 3);
        assertEquals(sword.useCount - 1, worn.frameCount);
        assertEquals(sword.price - 1, GameMain.gold);
        // The gold stays put and the shortage message is the last one queued.
        assertEquals("余额不足", game.msgQueue.lastElement());
        // 全部修理: every worn piece at its full price, nothing for the rest.
        GameMain.gold = sword.price + cap.price;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN, 2);
        GameHarness.press(GameHarness.FIRE, 2);
        // Gold of exactly both prices ending at zero shows that the potions cost nothing to
        // repair.
        assertEquals(0, GameMain.gold);
        assertEquals(sword.useCount, worn.frameCount);
        assertEquals(cap.useCount, wornCap.frameCount);
        // A worn piece sells for nothing.
        worn.frameCount = 1;
        GameHarness.press(GameHarness.FIRE);
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE, 2);
        // Gold was zero before the sale, so the unchanged zero shows the worn sword sold for
        // nothing.
        assertEquals(0, GameMain.gold);
        assertFalse(hero.inventory.contains(worn));
    }

    // Opens the repair and sell grid (GOTOSHOP @a=-1) the way a script runs it.
    private static void openRepairShop(GameMain game) {
        // The four strings fill the type, id, base id and trigger places of an event vector, as
        // GameHarness.event builds one, so the command lands where the commands begin.
        Vector path = new Vector();
        for (int i = 0; i < 4; i++) {
            path.addElement("0");
        }
        path.addElement(new ActionCommand(-1, 11));
        game.pendingPath = path;
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Screen state 7 is the repair and sell grid.
                return GameMain.screenState == 7;
            }
        }, 2000));
        GameHarness.frames(2);
    }

    /**
     * The order matches ItemTable.getStat's stat index, with dodge last at 6, which the set-bonus
     * checks rely on.
     */
    private static int[] stats(Player2 hero) {
        return new int[] {hero.maxHp, hero.maxMp, hero.attack, hero.defense, hero.magicAttack, hero.magicDefense,
                hero.dodgeRate};
    }

    // An entry of the type, other than the new-game one (10), that the level allows.
    private static int wearableEntry(int type, int level) {
        UnitStats[] entries = ItemTable.ITEM_TYPES[type].entries;
        for (int e = 0; e < entries.length; e++) {
            // Takes the first fitting entry and fails the test when none fits.
            if (e != 10 && entries[e].level <= level) {
                return e;
            }
        }
        throw new AssertionError("no wearable entry of type " + type);
    }

    private static FrameInfo findItem(Vector inventory, int type, int entry) {
        for (int i = 0; i < inventory.size(); i++) {
            FrameInfo item = (FrameInfo) inventory.elementAt(i);
            // roleIndex holds the item type and stateIndex the entry, and the first match wins.
            if (item.roleIndex == type && item.stateIndex == entry) {
                return item;
            }
        }
        throw new AssertionError("no item " + type + "/" + entry);
    }
}
