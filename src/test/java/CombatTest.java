import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.Test;

/**
 * Jobs 21-27 on the start map: melee, skills, monster AI and respawn, loot, quick items, EXP and
 * level-up, death. The hero is walked to a monster with the arrow keys and fights with the fire
 * and digit keys; a few script commands run through GameMain's own dispatch (pendingPath).
 */
public class CombatTest {
    private GameMain game;
    private Player2 hero;

    @Before
    public void setUp() {
        game = GameHarness.newGame();
        hero = game.hero;
        GameHarness.waitIdle(game);
    }

    // ---- helpers (private to this class) ----

    private static void tap(int key) {
        GameHarness.display().keyPressed(key);
        GameHarness.frames(1);
        GameHarness.display().keyReleased(key);
        GameHarness.frames(1);
    }

    private Enemy nearestMonster() {
        Enemy best = null;
        int bestD = Integer.MAX_VALUE;
        for (int i = 0; i < game.monsters.size(); i++) {
            Enemy m = (Enemy) game.monsters.elementAt(i);
            int d = Math.abs(m.originY - hero.originY) + Math.abs(m.originX - hero.originX);
            if (m.curHp > 0 && d < bestD) {
                best = m;
                bestD = d;
            }
        }
        assertNotNull("map 1 needs a monster", best);
        return best;
    }

    /** The facing (0 up, 1 down, 2 left, 3 right) from the hero toward m. */
    private int dirTo(Actor m) {
        int dx = m.originY - hero.originY;
        int dy = m.originX - hero.originX;
        return Math.abs(dy) < Math.abs(dx) ? dx > 0 ? 3 : 2 : dy > 0 ? 1 : 0;
    }

    private static final int[] DIR_KEY = {GameHarness.UP, GameHarness.DOWN, GameHarness.LEFT, GameHarness.RIGHT};

    /**
     * One step of closing in on m with the arrow keys: level up on its row, then walk until 26 px
     * away. Returns true once the hero stands in reach, facing it.
     */
    private boolean closeIn(Enemy m) {
        int dx = m.originY - hero.originY;
        int dy = m.originX - hero.originX;
        if (Math.abs(dy) > 6 && Math.abs(dx) > 20 || Math.abs(dy) > 26) {
            tap(dy > 0 ? GameHarness.DOWN : GameHarness.UP);
            return false;
        }
        if (Math.abs(dx) > 26) {
            tap(dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT);
            return false;
        }
        final int dir = dirTo(m);
        if (hero.frameIndex % 4 != dir) {
            // held until the hero turns (keys wait while it is hurt)
            GameHarness.display().keyPressed(DIR_KEY[dir]);
            GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return hero.frameIndex % 4 == dir;
                }
            }, 600);
            GameHarness.display().keyReleased(DIR_KEY[dir]);
            GameHarness.frames(1);
        }
        return hero.frameIndex % 4 == dir;
    }

    /** Stuns (status 0) every other monster for the rest of the test, so that only m fights. */
    private void stunOthers(Enemy m) {
        for (int i = 0; i < game.monsters.size(); i++) {
            Enemy other = (Enemy) game.monsters.elementAt(i);
            if (other != m) {
                other.statusType = 0;
                other.statusTimer = 10000;
            }
        }
    }

    /** Walks up to m and swings until the condition holds. */
    private boolean fight(final Enemy m, Callable<Boolean> until, long millis) {
        stunOthers(m);
        long end = System.currentTimeMillis() + millis;
        try {
            while (System.currentTimeMillis() < end) {
                if (until.call().booleanValue()) {
                    return true;
                }
                if (game.dialogOpen) {
                    GameHarness.press(GameHarness.FIRE);
                } else if (m.curHp > 0 && closeIn(m)) {
                    tap(GameHarness.FIRE);
                    GameHarness.frames(2);
                }
            }
            return until.call().booleanValue();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private Callable<Boolean> dead(final Enemy m) {
        return new Callable<Boolean>() {
            public Boolean call() {
                return m.curHp == 0;
            }
        };
    }

    private Effect nextDrop() {
        for (int i = 0; i < game.loot.size(); i++) {
            Effect e = (Effect) game.loot.elementAt(i);
            if (e.kind != 0) {
                return e;
            }
        }
        return null;
    }

    private int itemCount(int type, int entry) {
        int n = 0;
        for (int i = 0; i < hero.inventory.size(); i++) {
            FrameInfo f = (FrameInfo) hero.inventory.elementAt(i);
            if (f.roleIndex == type && f.stateIndex == entry) {
                n += f.frameCount;
            }
        }
        return n;
    }

    // ---- job 21 ----

    @Test
    public void fireSwingsCombosAndHurtsTheMonster() {
        final Enemy m = nearestMonster();
        stunOthers(m);
        final int hp = m.curHp;
        final boolean[] group = new boolean[5];
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end && !(m.curHp < hp && group[3] && group[4])) {
            if (game.dialogOpen) {
                GameHarness.press(GameHarness.FIRE);
            } else if (closeIn(m)) {
                // rapid presses queue the next swing of the combo: groups 2, 3, 4
                for (int i = 0; i < 12; i++) {
                    if (i % 3 == 0) {
                        GameHarness.display().keyPressed(GameHarness.FIRE);
                    } else if (i % 3 == 1) {
                        GameHarness.display().keyReleased(GameHarness.FIRE);
                    }
                    int g = hero.frameIndex / 4;
                    if (g >= 2 && g <= 4) {
                        group[g] = true;
                    }
                    GameHarness.frames(1);
                }
            }
        }
        assertTrue("monster hurt", m.curHp < hp);
        assertTrue(group[2] && group[3] && group[4]);
        // the blow shows as a floating number or the monster died of it
        assertTrue(m.history[0] != -1 || m.history[1] != -1 || m.curHp == 0);
    }

    // ---- job 22 ----

    @Test
    public void skillKeysCastPayAndCoolDown() {
        int[] keys = {'1', '3', '7', '9'};
        for (int k = 0; k < 4; k++) {
            final int id = hero.skillIds[k];
            assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !hero.isBlocked && (hero.isInGroup(0) || hero.isInGroup(1)) && Player2.skills[id].mpBase == 0;
                }
            }, 8000));
            // a step ends the idle run, so no regeneration lands during the cast
            tap(GameHarness.DOWN);
            tap(GameHarness.UP);
            int hp = hero.curHp;
            int mp = hero.curMp;
            CombatUnit skill = Player2.skills[id];
            MagicEntry def = MagicTable.get(id);
            GameHarness.display().keyPressed(keys[k]);
            boolean cast = GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return Player2.skills[id].mpBase > 0;
                }
            }, 1000);
            int frame = hero.frameIndex;
            GameHarness.display().keyReleased(keys[k]);
            assertTrue("key " + (char) keys[k] + " casts skill " + id, cast);
            if (def.costType == 0) {
                assertEquals(hp - skill.attackBase, hero.curHp);
            } else {
                assertEquals(mp - skill.attackBase, hero.curMp);
            }
            assertTrue(skill.mpBase <= def.delay);
            if (id == 12) {
                assertTrue(frame >= 40);
            } else if (id == 4 || id == 5) {
                assertEquals(8, frame / 4);
            } else if (id != 9) {
                assertEquals(5, frame / 4);
            }
            // pressed again during the cooldown: nothing is paid (wolves may bite meanwhile, so
            // only the pool the skill draws on is watched)
            int hp2 = hero.curHp;
            int mp2 = hero.curMp;
            GameHarness.waitFor(new Callable<Boolean>() {
                public Boolean call() {
                    return !hero.isBlocked;
                }
            }, 4000);
            if (Player2.skills[id].mpBase > 2) {
                GameHarness.press(keys[k]);
                assertTrue(def.costType == 0 ? hero.curHp > hp2 - skill.attackBase : hero.curMp >= mp2);
            }
        }

        // A dead monster earlier in the list, under the same spell, does not shield a live one:
        // key 9's skill (type 7) strikes every monster within its reach, here two on one spot
        // 80 px away, beyond the sword's reach.
        final int id = hero.skillIds[3];
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !hero.isBlocked && Player2.skills[id].mpBase == 0;
            }
        }, 8000));
        stunOthers(null);
        Enemy slain = (Enemy) game.monsters.elementAt(0);
        final Enemy live = (Enemy) game.monsters.elementAt(1);
        slain.curHp = 0;
        slain.visible = false;
        slain.respawnTicks = 10000;
        slain.originY = live.originY = hero.originY + 80;
        slain.originX = live.originX = hero.originX;
        final int hp = live.curHp;
        hero.curMp = hero.maxMp;
        GameHarness.press('9');
        assertTrue("the live monster is hit", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return live.curHp < hp;
            }
        }, 3000));
    }

    // ---- job 23 ----

    @Test
    public void monsterEngagesHitsTheHeroAndRespawns() {
        final Enemy m = nearestMonster();
        // every blow that lands on the hero counts in statusTick (set low, so armour wear never
        // resets it); a swing is counted from its first frame to its last; with no dodge, defence
        // or shield meanwhile, every blow takes HP
        hero.statusTick = -1000;
        int[] kept = {hero.dodgeRate, hero.defense, hero.defenseBonus};
        hero.dodgeRate = hero.defense = hero.defenseBonus = hero.shield = 0;
        stunOthers(m);
        final int[] swing = {Integer.MIN_VALUE, 0};
        final long[] lastPoll = {System.currentTimeMillis()};
        // step up to it in line without attacking: it notices the hero and swings
        assertTrue("hero hit", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                long now = System.currentTimeMillis();
                if (now - lastPoll[0] > 120) {
                    // a late poll may have missed a frame of the swing
                    swing[0] = Integer.MIN_VALUE;
                }
                lastPoll[0] = now;
                if (m.isInGroup(2) && m.subFrame == 0) {
                    swing[0] = hero.statusTick;
                } else if (m.isInGroup(2) && m.subFrame == 2 && swing[0] != Integer.MIN_VALUE) {
                    swing[1] = hero.statusTick - swing[0];
                    swing[0] = Integer.MIN_VALUE;
                }
                if (!m.isInGroup(2) && (Math.abs(m.originX - hero.originX) > 6 || Math.abs(m.originY - hero.originY) > 26)) {
                    closeIn(m);
                }
                return swing[1] > 0;
            }
        }, 20000));
        // the hurt pose has no body box, so one swing lands one blow
        assertEquals(1, swing[1]);
        hero.dodgeRate = kept[0];
        hero.defense = kept[1];
        hero.defenseBonus = kept[2];
        assertTrue(m.moveState != 0);
        // killed, it hides, turns inactive and comes back at home with full HP
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(m.typeIndex, 33)});
        assertTrue("monster killed", fight(m, dead(m), 30000));
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !m.active;
            }
        }, 5000));
        assertFalse(m.visible);
        int kills = 0;
        for (int i = 0; i < game.blockedTiles.length; i++) {
            if (game.blockedTiles[i][0] == m.typeIndex) {
                kills = game.blockedTiles[i][1];
            }
        }
        assertEquals(1, kills);
        assertTrue(m.unitDef.persists);
        assertTrue(game.monsters.contains(m));
        assertTrue("respawned", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (game.dialogOpen) {
                    // a message (the kill's level-up) holds the world, and the respawn timer
                    GameHarness.press(GameHarness.FIRE);
                }
                return m.active && m.visible;
            }
        }, 10000));
        assertEquals(m.maxHp, m.curHp);
    }

    // ---- job 24 ----

    @Test
    public void chestOpensOnceAndDropsAreDrawnIn() {
        Effect chest = null;
        for (int i = 0; i < game.loot.size(); i++) {
            Effect e = (Effect) game.loot.elementAt(i);
            if (e.kind == 0 && chest == null) {
                chest = e;
            }
        }
        // the first chest of map 1, a potion at (104, 108), off the way to the east gate
        assertNotNull("map 1 needs a chest", chest);
        final int type = chest.spriteId;
        final int entry = chest.spriteFrame;
        int have = itemCount(type, entry);
        final int cx = chest.x + 8;
        final int cy = chest.y + 8;
        // walk onto it (vertical, then horizontal) and press fire
        for (int i = 0; i < 200 && Math.abs(hero.originX - cy) > 6; i++) {
            tap(hero.originX < cy ? GameHarness.DOWN : GameHarness.UP);
        }
        for (int i = 0; i < 200 && Math.abs(hero.originY - cx) > 6; i++) {
            tap(hero.originY < cx ? GameHarness.RIGHT : GameHarness.LEFT);
        }
        GameHarness.press(GameHarness.FIRE);
        assertFalse(game.loot.contains(chest));
        assertTrue(itemCount(type, entry) > have || ItemTable.ITEM_TYPES[type].category == 0
                && itemCount(type, entry) == have + 1);
        int[] logged = (int[]) game.rewardLog.lastElement();
        assertEquals(GameMain.currentScene, logged[0]);
        assertEquals(chest.lifetime, logged[1]);
        // reloading the map leaves the opened chest out
        int chests = 0;
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(2)});
        for (int i = 0; i < game.loot.size(); i++) {
            Effect e = (Effect) game.loot.elementAt(i);
            chests += e.kind == 0 && e.lifetime == chest.lifetime ? 1 : 0;
        }
        assertEquals(0, chests);
        // a monster killed next to the hero drops a potion (MONSTERITEM, 100 %) and coins, and
        // both are pulled in and taken
        final Enemy m = nearestMonster();
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(new int[][] {{m.typeIndex, 6, 5, 100}}, 30)});
        int potions = itemCount(6, 5);
        int gold = GameMain.gold;
        assertTrue("monster killed", fight(m, dead(m), 30000));
        assertTrue("drops fall", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return nextDrop() != null;
            }
        }, 8000));
        // drops within 40 px are pulled to the hero; step toward each until all are taken
        long end = System.currentTimeMillis() + 10000;
        Effect drop;
        while ((drop = nextDrop()) != null && System.currentTimeMillis() < end) {
            int dx = drop.x - hero.originY;
            int dy = drop.y - hero.originX;
            if (Math.abs(dx) > 24 || Math.abs(dy) > 24) {
                tap(Math.abs(dy) > Math.abs(dx) ? dy > 0 ? GameHarness.DOWN : GameHarness.UP
                        : dx > 0 ? GameHarness.RIGHT : GameHarness.LEFT);
            } else {
                GameHarness.frames(2);
            }
        }
        assertNull(nextDrop());
        // every monster of that type now drops one, and the fight may take a second
        assertTrue(itemCount(6, 5) > potions);
        assertTrue(GameMain.gold > gold);
    }

    // ---- job 25 ----

    @Test
    public void starAndHashUseTheQuickSlotPotions() {
        assertEquals(6, hero.quickSlots[0][0]);
        int first = itemCount(hero.quickSlots[0][0], hero.quickSlots[0][1]);
        int second = itemCount(hero.quickSlots[1][0], hero.quickSlots[1][1]);
        int[] att = ItemTable.lookupItem(6, 2).attributes;
        // below full health and mana (a fight would take long to get there)
        hero.curHp = hero.maxHp / 2;
        hero.curMp = hero.maxMp / 2;
        int hp = hero.curHp;
        int mp = hero.curMp;
        GameHarness.press('*');
        assertEquals(first - 1, itemCount(6, 2));
        assertEquals(Math.min(hero.maxHp, hp + att[0]), hero.curHp);
        assertEquals(Math.min(hero.maxMp, mp + att[1]), hero.curMp);
        GameHarness.press('#');
        assertEquals(second - 1, itemCount(hero.quickSlots[1][0], hero.quickSlots[1][1]));
        // the last one used empties the slot
        ((FrameInfo) hero.inventory.elementAt(0)).frameCount = 1;
        int type = ((FrameInfo) hero.inventory.elementAt(0)).roleIndex;
        int entry = ((FrameInfo) hero.inventory.elementAt(0)).stateIndex;
        assertEquals(6, type);
        assertEquals(2, entry);
        GameHarness.press('*');
        assertEquals(0, itemCount(6, 2));
        assertEquals(-1, hero.quickSlots[0][0]);
        GameHarness.press('*');
        assertEquals(1, GameMain.screenState);
    }

    // ---- job 26 ----

    @Test
    public void killingPaysExpAndLevelsUpAndAddPointGivesPoints() {
        final Enemy m = nearestMonster();
        int level = hero.level;
        int pool = hero.attrPointPool;
        int skillPoints = hero.freeSkillPoints;
        // one kill short of the next level (earning that EXP would take many kills)
        hero.exp = hero.nextLevelExp;
        assertTrue("monster killed", fight(m, dead(m), 30000));
        assertEquals(level + 1, hero.level);
        assertEquals(pool + 5, hero.attrPointPool);
        assertEquals(hero.attrPointPool, hero.freeAttrPoints);
        assertEquals(skillPoints + 1, hero.freeSkillPoints);
        assertTrue(hero.exp < hero.nextLevelExp);
        // ADDPOINT: attribute points (type 0) and skill points (other types)
        GameHarness.waitIdle(game);
        pool = hero.attrPointPool;
        skillPoints = hero.freeSkillPoints;
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(0, 3, 32), new ActionCommand(1, 2, 32)});
        assertEquals(pool + 3, hero.attrPointPool);
        assertEquals(hero.attrPointPool, hero.freeAttrPoints);
        assertEquals(skillPoints + 2, hero.freeSkillPoints);
    }

    // ---- job 27 ----

    @Test
    public void deathEndsInTheTitle() {
        final Enemy m = nearestMonster();
        // one hit from death (fights would take long to get there)
        hero.curHp = 1;
        assertTrue("hero died", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                if (Math.abs(m.originY - hero.originY) + Math.abs(m.originX - hero.originX) > 40 && hero.curHp > 0) {
                    closeIn(m);
                }
                return hero.curHp == 0;
            }
        }, 20000));
        assertTrue(hero.isInGroup(7));
        // map 1's death script (conEvent 0) offers the revive, code 8: unpaid here, so the title
        GameHarness.waitOffer(game, 8);
        GameHarness.press(GameHarness.LSK);
        assertTrue("back at the title", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 5000));

        // map 2 has no death script: the game-over message, and any key goes to the title
        game = GameHarness.newIdleGame();
        hero = game.hero;
        GameHarness.walkY(game, 252);
        GameHarness.walk(GameHarness.RIGHT, new Callable<Boolean>() {
            public Boolean call() {
                return GameMain.currentScene == 2;
            }
        });
        GameHarness.waitIdle(game);
        // a lethal blow, as renderWorld deals it (map 2 has no monsters)
        hero.curHp = 0;
        hero.playFrame(hero.frameIndex % 4, 7, 1);
        hero.clampAtEnd = true;
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return game.dialogOpen;
            }
        }, 8000));
        assertTrue(GameHarness.lastMessage(game).startsWith(" 出师未捷身先死"));
        assertEquals(-1, SmsSender.currentId);
        GameHarness.press(GameHarness.FIRE);
        assertTrue("back at the title", GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 5000));
    }

    @Test
    public void reliveAndGameOverCommands() {
        hero.curHp = 1;
        GameHarness.runScript(game, new ActionCommand[] {new ActionCommand(28)});
        assertEquals(hero.maxHp, hero.curHp);
        GameHarness.startScript(game, new ActionCommand[] {new ActionCommand(42)});
        assertTrue(GameHarness.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return GameMidlet.controller.currentScreen instanceof ExitLinks;
            }
        }, 5000));
    }
}
