import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Script branches and bookkeeping, run through GameMain's own dispatch: a script is put where
 * updateWorld puts one (pendingPath, commands from element 4) and the game pulls and runs its
 * commands. Branch targets are extra events whose only command is a DELEVENT marker, so the branch
 * taken shows in pendingPos as {MARK_MAP, event id}.
 */
public class ScriptRulesTest {
    private static final int MARK_MAP = 77;
    private static final int YES = 901;
    private static final int NO = 902;
    private GameMain game;
    private final Vector added = new Vector();

    @Before
    public void setUp() {
        game = GameHarness.newIdleGame();
    }

    @After
    public void tearDown() {
        for (int i = 0; i < added.size(); i++) {
            removeTask(added.elementAt(i));
        }
        for (int i = game.pendingPos.size() - 1; i >= 0; i--) {
            if (((int[]) game.pendingPos.elementAt(i))[0] == MARK_MAP) {
                game.pendingPos.removeElementAt(i);
            }
        }
    }

    /** Adds a branch target (type 0, an id no actor has) that marks {MARK_MAP, beid}. */
    private void target(int beid) {
        addTask(GameHarness.event(0, -beid, beid, "1", new ActionCommand[] {new ActionCommand(beid, MARK_MAP, 7)}));
    }

    private void addTask(Vector v) {
        added.addElement(v);
        game.tasks.addElement(v);
    }

    /** Removes an event while a modal message holds world ticks, so findTask never walks a shrinking list. */
    private void removeTask(Object v) {
        game.showMessage("remove");
        GameHarness.frames(3);
        game.tasks.removeElement(v);
        GameHarness.press(GameHarness.FIRE);
    }

    private boolean marked(int beid) {
        return DrawUtil.containsPoint(MARK_MAP, beid, game.pendingPos);
    }

    private static ActionCommand[] cmds(ActionCommand c) {
        return new ActionCommand[] {c};
    }

    @Test
    public void haveItemTakesYesOnlyWithEnoughItems() {
        target(YES);
        target(NO);
        // a new game carries 25 potions of type 6 entry 2
        assertTrue(game.hero.hasItems(6, 2, 25));
        GameHarness.runScript(game, cmds(new ActionCommand(6, 2, 25, YES, NO, 13)));
        assertTrue(marked(YES));
        assertFalse(marked(NO));
        game.pendingPos.removeAllElements();
        GameHarness.runScript(game, cmds(new ActionCommand(6, 2, 26, YES, NO, 13)));
        assertTrue(marked(NO));
        assertFalse(marked(YES));
    }

    @Test
    public void haveMoneyComparesWithGold() {
        target(YES);
        target(NO);
        GameHarness.runScript(game, cmds(new ActionCommand(YES, NO, GameMain.gold, 14)));
        assertTrue(marked(YES));
        assertFalse(marked(NO));
        game.pendingPos.removeAllElements();
        GameHarness.runScript(game, cmds(new ActionCommand(YES, NO, GameMain.gold + 1, 14)));
        assertTrue(marked(NO));
        assertFalse(marked(YES));
    }

    @Test
    public void smsBranchAlwaysTakesNo() {
        target(YES);
        target(NO);
        // code 0, as map 1's script asks
        GameHarness.runScript(game, cmds(new ActionCommand(YES, NO, 0, 46)));
        assertTrue(marked(NO));
        assertFalse(marked(YES));
        assertEquals(-1, SmsSender.currentId);
    }

    @Test
    public void gotoEventJumpsToTheLastMatchAndDropsTheRest() {
        target(YES);
        // a second event with the same id: the last one wins
        addTask(GameHarness.event(0, -903, YES, "1", cmds(new ActionCommand(903, MARK_MAP, 7))));
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(YES, 6), new ActionCommand(904, MARK_MAP, 7)});
        assertTrue(marked(903));
        assertFalse(marked(YES));
        // the jump leaves the calling script: its next command never runs
        assertFalse(marked(904));
        // an unknown id runs nothing
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(12345, 6), new ActionCommand(905, MARK_MAP, 7)});
        assertFalse(marked(905));
    }

    @Test
    public void delEventHidesEventsOfItsMapUntilRecEvent() {
        // an event of this map, and the base id (element 2) it is recorded under
        Vector victim = null;
        for (int i = 0; i < game.tasks.size() && victim == null; i++) {
            Vector t = (Vector) game.tasks.elementAt(i);
            if (!"0".equals(t.elementAt(1))) {
                victim = t;
            }
        }
        assertTrue("map 1 needs an event", victim != null);
        int beid = Integer.parseInt(victim.elementAt(2).toString());
        int map = GameMain.currentScene;
        // recorded once, however often it runs
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(beid, map, 7), new ActionCommand(beid, map, 7)});
        int count = 0;
        for (int i = 0; i < game.pendingPos.size(); i++) {
            int[] p = (int[]) game.pendingPos.elementAt(i);
            if (p[0] == map && p[1] == beid) {
                count++;
            }
        }
        assertEquals(1, count);
        // REINIT reloads the map without it
        GameHarness.runScript(game, cmds(new ActionCommand(2)));
        assertNull(findByBeid(beid));
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(beid, map, 25), new ActionCommand(2)});
        assertFalse(DrawUtil.containsPoint(map, beid, game.pendingPos));
        assertTrue(findByBeid(beid) != null);
    }

    private Vector findByBeid(int beid) {
        for (int i = 0; i < game.tasks.size(); i++) {
            Vector t = (Vector) game.tasks.elementAt(i);
            if (Integer.parseInt(t.elementAt(2).toString()) == beid) {
                return t;
            }
        }
        return null;
    }

    @Test
    public void delVectorRemovesAnNpcUntilRecVector() {
        assertTrue("map 1 needs an NPC", game.actors.size() > 0);
        int id = ((Actor) game.actors.elementAt(0)).typeId;
        int[] key = {GameMain.currentScene, 0, id};
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(null, key, 23), new ActionCommand(null, new int[] {key[0], 0, id}, 23),
            new ActionCommand(2)});
        assertEquals(1, game.visitedList.size());
        for (int i = 0; i < game.actors.size(); i++) {
            assertTrue(((Actor) game.actors.elementAt(i)).typeId != id);
        }
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(null, new int[] {key[0], 0, id}, 24), new ActionCommand(2)});
        assertEquals(0, game.visitedList.size());
        boolean back = false;
        for (int i = 0; i < game.actors.size(); i++) {
            back |= ((Actor) game.actors.elementAt(i)).typeId == id;
        }
        assertTrue(back);
    }

    @Test
    public void taskStagesMoveOnlyWhenTaken() {
        int t = 0;
        ItemInfo task = GameState.npcs[t];
        assertEquals(0, task.state);
        // SETTASK on a task not taken changes nothing
        GameHarness.runScript(game, cmds(new ActionCommand(t, 2, 3)));
        assertEquals(0, task.state);
        // once taken (GETTASK), SETTASK moves the stage
        GameHarness.runScript(game, cmds(new ActionCommand(t, 1)));
        GameHarness.runScript(game, cmds(new ActionCommand(t, 2, 3)));
        assertEquals(2, task.state);
        // OVERTASK: completed, stage -1, no current main task
        GameHarness.runScript(game, cmds(new ActionCommand(t, 20)));
        assertTrue(task.completed);
        assertEquals(-1, task.state);
        assertEquals(-1, game.hero.curTask);
        // GIVEUPTASK: back to not taken
        GameHarness.runScript(game, cmds(new ActionCommand(t, 37)));
        assertFalse(task.completed);
        assertEquals(0, task.state);
        // a side task (task.txt has one after its main task) is flagged in taskFlags
        int side = GameState.count;
        GameHarness.runScript(game, cmds(new ActionCommand(side, 1)));
        assertEquals(1, game.hero.taskFlags[0]);
        GameHarness.runScript(game, cmds(new ActionCommand(side, 20)));
        assertEquals(0, game.hero.taskFlags[0]);
        assertTrue(GameState.npcs[side].completed);
    }

    @Test
    public void conditionEventsFireOnItemCountAndCountdown() {
        // type 2 request 1: fires once the hero holds condition[2] of type/entry
        addTask(GameHarness.event(2, 1, 906, new int[] {6, 2, 26}, cmds(new ActionCommand(906, MARK_MAP, 7))));
        GameHarness.frames(5);
        assertFalse(marked(906));
        GameHarness.runScript(game, cmds(new ActionCommand(6, 2, 1, 17)));
        GameHarness.frames(3);
        assertTrue(marked(906));
        removeTask(added.lastElement());
        // type 2 request 3: fires when the COUNTTIME countdown reaches 0
        addTask(GameHarness.event(2, 3, 907, "1", cmds(new ActionCommand(907, MARK_MAP, 7))));
        GameHarness.runScript(game, cmds(new ActionCommand(20, 35)));
        assertTrue(game.bonusActive);
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return marked(907);
            }
        }, 5000));
        assertFalse(game.bonusActive);
        // DELCOUNTTIME stops a countdown before it fires
        game.pendingPos.removeAllElements();
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(20, 35), new ActionCommand(36)});
        GameHarness.frames(30);
        assertFalse(marked(907));
        assertFalse(game.bonusActive);
    }

    @Test
    public void killCountRowsAreAddedOnceAndFreedForReuse() {
        int rows = game.blockedTiles.length;
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(5, 33), new ActionCommand(5, 33), new ActionCommand(6, 33)});
        int five = -1;
        for (int i = 0; i < game.blockedTiles.length; i++) {
            if (game.blockedTiles[i][0] == 5) {
                assertEquals(-1, five);
                five = i;
            }
        }
        assertTrue(five >= 0);
        // three kills counted (fighting them would take long)
        game.blockedTiles[five][1] = 3;
        // DELCOUNTKILL frees the row and zeroes its count; the next id reuses it
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(5, 34), new ActionCommand(8, 33)});
        assertEquals(8, game.blockedTiles[five][0]);
        assertEquals(0, game.blockedTiles[five][1]);
        assertTrue(game.blockedTiles.length <= rows + 2);
    }
}
