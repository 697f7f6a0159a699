import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 15-20 in the world (state 1): walking and the camera, NPCs and trigger zones, dialogue,
 * choice, cut-scenes, script bookkeeping and the map change. Keys go in through the canvas; the
 * scripted jobs run their commands through GameMain's own dispatch (pendingPath).
 */
public class WorldTest {
    private GameMain game;

    @Before
    public void setUp() {
        game = GameHarness.newGame();
    }

    // ---- helpers (private to this class) ----

    /** Holds a direction key until the condition holds (or the frames run out). */
    private static void walk(int key, Callable<Boolean> until, int maxFrames) {
        GameHarness.display().keyPressed(key);
        GameHarness.waitFor(until, maxFrames * 40L);
        GameHarness.display().keyReleased(key);
        GameHarness.frames(3);
    }

    /** Walks with the arrow keys to within 4 px of (x, y), vertical first. */
    private void walkTo(final int x, final int y) {
        final Player2 hero = game.hero;
        if (Math.abs(hero.originX - y) > 3) {
            walk(hero.originX < y ? GameHarness.DOWN : GameHarness.UP, new Callable<Boolean>() {
                public Boolean call() {
                    return Math.abs(hero.originX - y) <= 3;
                }
            }, 150);
        }
        if (Math.abs(hero.originY - x) > 3) {
            walk(hero.originY < x ? GameHarness.RIGHT : GameHarness.LEFT, new Callable<Boolean>() {
                public Boolean call() {
                    return Math.abs(hero.originY - x) <= 3;
                }
            }, 150);
        }
    }

    private Actor actor(int id) {
        for (int i = 0; i < game.actors.size(); i++) {
            Actor a = (Actor) game.actors.elementAt(i);
            if (a.typeId == id) {
                return a;
            }
        }
        return null;
    }

    private static Callable<Boolean> state(final int s) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.screenState == s;
            }
        };
    }

    /** Leaves the start, where wolves roam, northward up the path (x 248). */
    private void goNorth() {
        GameHarness.waitIdle(game);
        walkTo(248, 252);
    }

    private Vector findTask(int type, int id) {
        for (int i = 0; i < game.tasks.size(); i++) {
            Vector t = (Vector) game.tasks.elementAt(i);
            if (Integer.parseInt(t.elementAt(0).toString()) == type && Integer.parseInt(t.elementAt(1).toString()) == id) {
                return t;
            }
        }
        return null;
    }

    // ---- job 19: the start map's intro script ----

    @Test
    public void introCutSceneRunsTheMapScript() {
        // npcEvent 0 runs alone: a backdrop (SENCELAYOUT) under a modal hint (GAMEHINT 0)
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.dialogOpen;
            }
        }, 3000));
        assertTrue(game.showSpeakBg);
        assertEquals(0xFF000000, GameHarness.screen()[5 * 240 + 5]);
        GameHarness.press(GameHarness.FIRE);
        // then PLAYANI, QUAKE 2 and a WAIT of 12 ticks
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.currentCmd != null && game.currentCmd.opcode == 29;
            }
        }, 3000));
        assertFalse(game.showSpeakBg);
        assertEquals(2, game.shakeAmount);
        assertEquals(1, game.effects.size());
        // SETMOTION gives the village head emote 1, and the hero speaks (emote 3)
        assertTrue(GameHarness.waitFor(state(4), 3000));
        assertEquals(-1, game.shakeAmount);
        assertEquals(1, actor(1).layer);
        assertEquals(3, game.hero.layer);
        assertEquals(0, game.speakerId);
        GameHarness.waitIdle(game);
        // SETMOTION without rows clears the emotes, DELANI the animation; DELEVENT records
        // {map 1, event 1} and REINIT reloads the map without the intro
        assertEquals(-1, actor(1).layer);
        assertEquals(-1, game.hero.layer);
        assertEquals(0, game.effects.size());
        assertTrue(DrawUtil.containsPoint(1, 1, game.pendingPos));
        assertNull(findTask(0, 0));
        assertEquals(4, game.actors.size());
        // after the reload, the hint to talk to the village head slides in (GAMEHINT 1)
        assertFalse(game.msgQueue.isEmpty());
        assertEquals("按确定键和村长对话", game.msgQueue.elementAt(0));
    }

    // ---- job 15 ----

    @Test
    public void arrowsWalkTheHeroAndTheCameraFollows() {
        goNorth();
        final Player2 hero = game.hero;
        int x = hero.originY;
        int y = hero.originX;
        GameHarness.hold(GameHarness.RIGHT, 8);
        assertEquals(3, hero.frameIndex % 4);
        assertTrue("walked right", hero.originY >= x + 20);
        assertEquals(y, hero.originX);
        assertEquals(hero.originY, game.cameraX);
        assertEquals(hero.originX, game.cameraY);
        // digit keys walk as well: 2 up
        x = hero.originY;
        GameHarness.hold('2', 6);
        assertEquals(0, hero.frameIndex % 4);
        assertTrue("walked up", hero.originX <= y - 12);
        assertEquals(x, hero.originY);
        // held together, up and left walk diagonally (sum 5)
        y = hero.originX;
        GameHarness.display().keyPressed(GameHarness.UP);
        GameHarness.display().keyPressed(GameHarness.LEFT);
        GameHarness.frames(6);
        GameHarness.display().keyReleased(GameHarness.UP);
        GameHarness.display().keyReleased(GameHarness.LEFT);
        GameHarness.frames(3);
        assertTrue(hero.originY < x && hero.originX < y);
        assertEquals(x - hero.originY, y - hero.originX);
        assertEquals(hero.originY, game.cameraX);
        assertEquals(hero.originX, game.cameraY);
        // walking left, the wall ring stops the hero: its box (10 px left of the foot) stays
        // right of column 0, and the view stops at the map's left edge
        walk(GameHarness.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return hero.originY < 30;
            }
        }, 150);
        int stop = hero.originY;
        GameHarness.hold(GameHarness.LEFT, 10);
        assertEquals(stop, hero.originY);
        assertTrue(stop - 10 >= 16);
        assertEquals(0, game.viewX);
        assertEquals(1, GameMain.screenState);
    }

    @Test
    public void standingStillRegenerates() {
        goNorth();
        final Player2 hero = game.hero;
        // lower HP and MP than a new game has (fights would take long to get there)
        hero.curHp = hero.maxHp / 2;
        hero.curMp = hero.maxMp / 2;
        final int hp = hero.curHp;
        final int mp = hero.curMp;
        GameHarness.press(GameHarness.DOWN);
        // nothing before the 50th idle tick, then +2 HP and +1 MP every 20 ticks
        GameHarness.frames(30);
        assertEquals(hp, hero.curHp);
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return hero.curHp >= hp + 4;
            }
        }, 4000));
        assertTrue(hero.curMp >= mp + 2);
    }

    // ---- jobs 16, 18 and 20: the village head's task ----

    @Test
    public void villageHeadGivesTheWolfTask() {
        GameHarness.waitIdle(game);
        final Actor head = actor(1);
        final Vector event = findTask(0, 1);
        assertNotNull(event);
        // stand left of him on his row, then step right until he is in reach
        walkTo(head.originY - 60, head.originX);
        final Player2 hero = game.hero;
        walk(GameHarness.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return head.originY - hero.originY < 30;
            }
        }, 40);
        assertTrue("prompt", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.pendingTarget == event && game.showArrow;
            }
        }, 2000));
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(state(4), 2000));
        assertEquals(1, game.speakerId);
        assertNotNull(game.headImage);
        // SPEAK closes, SELEVENT offers three answers; the choice wraps
        while (GameMain.screenState == 4) {
            GameHarness.press(GameHarness.FIRE);
        }
        assertTrue(GameHarness.waitFor(state(8), 2000));
        assertEquals(3, game.menuItems.length);
        GameHarness.press(GameHarness.UP);
        assertEquals(2, game.menuIndex);
        GameHarness.press('6');
        assertEquals(0, game.menuIndex);
        GameHarness.press(GameHarness.FIRE);
        // beid 11: GETTASK 0, SPEAK, COUNTKILL 0, REINIT
        GameHarness.waitIdle(game);
        ItemInfo task = GameState.npcs[0];
        assertEquals(1, task.state);
        assertEquals(0, hero.curTask);
        boolean counting = false;
        for (int i = 0; i < game.blockedTiles.length; i++) {
            counting |= game.blockedTiles[i][0] == 0;
        }
        assertTrue(counting);
        // the reload took phase 0set1: his new line, and the kill-count condition (type 2, id 2)
        assertEquals("13", findTask(0, 1).elementAt(2));
        int[] cond = (int[]) findTask(2, 2).elementAt(3);
        assertEquals(0, cond[1]);
        assertEquals(3, cond[2]);
    }

    @Test
    public void steppingIntoTheSaveZoneOffersAChoice() {
        goNorth();
        // rectArea 1 at (128, 144), 32 x 32, any facing; its event (not @auto) needs fire
        final Counters zone = (Counters) game.traps.elementAt(0);
        assertEquals(1, zone.page);
        final Vector event = findTask(1, 1);
        final Player2 hero = game.hero;
        walkTo(zone.count + 60, zone.radius + 26);
        walk(GameHarness.LEFT, new Callable<Boolean>() {
            public Boolean call() {
                return game.pendingTarget == event;
            }
        }, 40);
        assertTrue(game.showArrow);
        assertTrue(hero.originY + 10 > zone.count && hero.originY - 10 < zone.count + zone.flags);
        GameHarness.press(GameHarness.FIRE);
        assertTrue(GameHarness.waitFor(state(8), 2000));
        // 取消 (beid 52) slides "没有保存" in
        GameHarness.press(GameHarness.DOWN);
        GameHarness.press(GameHarness.FIRE);
        GameHarness.waitIdle(game);
        assertTrue(game.msgQueue.contains("没有保存"));
    }

    // ---- job 17 ----

    @Test
    public void dialogueRevealsScrollsAndCloses() {
        GameHarness.waitIdle(game);
        Actor npc = actor(2);
        StringBuffer text = new StringBuffer();
        for (int i = 0; i < 60; i++) {
            text.append('话');
        }
        GameHarness.startScript(game, new ActionCommand[] {new ActionCommand(text.toString(), npc.typeId, 4)});
        assertTrue(GameHarness.waitFor(state(4), 2000));
        assertEquals(3, npc.layer);
        assertEquals(SharedData.items[npc.typeId].key, game.speakerName);
        assertNull(game.headImage);
        assertTrue(game.wrapLines.length > 2);
        // typewriter: characters appear over time, fire shows the whole line
        assertEquals(0, game.textLineIndex);
        assertTrue(game.textCharIndex < game.wrapLines[0].length() - 1);
        // fire shows the whole first line at once (typing may have gone on to the second)
        GameHarness.press(GameHarness.FIRE);
        assertTrue(game.textLineIndex == 1 || game.textCharIndex >= game.wrapLines[0].length() - 1);
        // later presses finish or scroll one line each (5 works like fire) until the last two
        // lines show, then close
        int presses = 0;
        int lastStart = 0;
        while (GameMain.screenState == 4 && presses < 20) {
            lastStart = game.textStartLine;
            GameHarness.press('5');
            presses++;
        }
        assertEquals(1, GameMain.screenState);
        assertEquals(game.wrapLines.length - 2, lastStart);
        assertEquals(-1, npc.layer);
    }

    // ---- job 19: camera and moves ----

    @Test
    public void cameraPanFocusMovesAndTransitions() {
        goNorth();
        Player2 hero = game.hero;
        int x = hero.originY;
        int y = hero.originX;
        Actor npc = actor(2);
        GameHarness.startScript(game, new ActionCommand[] {
            new ActionCommand(0, 19),                                  // EFFECTSCREEN cover
            new ActionCommand(1, 19),                                  // EFFECTSCREEN uncover
            new ActionCommand(x + 48, y, 4, 8),                        // MOVESCREEN
            new ActionCommand(0, 4, 10),                               // FOCUSSCREEN on the hero
            new ActionCommand(new int[][] {{0, x, y - 48, 1}}, 9),     // NPCMOVE the hero
            new ActionCommand(new int[][] {{0, x + 32, y, 2}, {npc.typeId, npc.originY, npc.originX, 1}}, 27), // SENDMAN the hero and an NPC
        });
        StringBuffer seen = new StringBuffer(",");
        GameHarness.waitIdle(game, seen);
        String states = seen.toString();
        assertTrue(states, states.indexOf(",9,") >= 0);
        assertTrue(states, states.indexOf(",5,") >= 0);
        assertTrue(states, states.indexOf(",6,") >= 0);
        assertTrue(states, states.indexOf(",11,") >= 0);
        // SENDMAN put the hero exactly there, facing left, visible again
        assertEquals(x + 32, hero.originY);
        assertEquals(y, hero.originX);
        assertEquals(2, hero.frameIndex % 4);
        assertTrue(hero.visible);
        assertFalse("the NPC sent is not left walking", npc.isAttacking);
        assertFalse(game.hideWorld);
        assertEquals(-1, game.followIndex);
        assertEquals(1, GameMain.screenState);
    }

    // ---- job 20: the map change ----

    @Test
    public void walkingIntoTheEastGateLoadsMapTwo() {
        GameHarness.waitIdle(game);
        final Player2 hero = game.hero;
        // rectArea 2 at (416, 224), 32 x 48, @auto: STAGECHANGE to map 2 at (88, 252) facing right
        walkTo(380, 252);
        final StringBuffer seen = new StringBuffer(",");
        display(GameHarness.RIGHT, true);
        GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (seen.toString().indexOf("," + GameMain.screenState + ",") < 0) {
                    seen.append(GameMain.screenState).append(',');
                }
                return GameMain.screenState != 1;
            }
        }, 4000);
        display(GameHarness.RIGHT, false);
        GameHarness.waitIdle(game, seen);
        String states = seen.toString();
        assertTrue(states, states.indexOf(",9,") >= 0);
        assertEquals(2, GameMain.currentScene);
        assertEquals(88, hero.originY);
        assertEquals(252, hero.originX);
        assertEquals(3, hero.frameIndex % 4);
        assertEquals(hero.originY, game.cameraX);
        assertFalse(game.hideWorld);
        // map 2's own objects and its arrival script (SETSENDPLACE 0 and 1, DELEVENT, REINIT)
        assertNotNull(actor(6));
        assertNotNull(actor(7));
        assertEquals(1, BigMapConfig.areaFlags[0][1]);
        assertEquals(1, BigMapConfig.areaFlags[1][1]);
        assertTrue(DrawUtil.containsPoint(2, 1, game.pendingPos));
        assertEquals("青石城", game.pendingMessage);
    }

    private static void display(int key, boolean down) {
        if (down) {
            GameHarness.display().keyPressed(key);
        } else {
            GameHarness.display().keyReleased(key);
        }
    }
}
