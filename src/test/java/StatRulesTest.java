import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Rules the combat and growth jobs rest on: the damage the hero takes (Player2.applyDamage) and
 * deals (Enemy.takeDamage), level-up, and the stat rebuild Player2.recalcStats. Each rule runs on
 * a Player2 or Enemy of its own inside the running game, with DrawUtil's random source fixed so
 * the numbers are exact.
 */
public class StatRulesTest {
    private static GameMain game;
    private Random savedRandom;

    @BeforeClass
    public static void startGame() {
        game = GameHarness.newIdleGame();
    }

    @After
    public void restoreRandom() {
        if (savedRandom != null) {
            DrawUtil.random = savedRandom;
            savedRandom = null;
        }
    }

    /** Every DrawUtil.randomUpTo returns 0 until the test ends. */
    private void fixRandomAtZero() {
        savedRandom = DrawUtil.random;
        DrawUtil.random = new Random() {
            public int nextInt() {
                return 0;
            }
        };
    }

    private static Player2 newPlayer() {
        Player2 p = new Player2(game, (byte) 0, 0, 0, 0);
        p.curHp = 500;
        p.maxHp = 500;
        return p;
    }

    @Test
    public void heroDamageSubtractsDefenceThenShieldAndDodge() {
        fixRandomAtZero();
        Player2 p = newPlayer();
        p.defense = 30;
        p.magicDefense = 50;
        p.magicDefenseBonus = 10;
        // 100 - 30 - 100/10 = 60; the critical roll (0 < 30) adds a third: 80
        assertEquals(80, p.applyDamage(100, true));
        assertEquals(420, p.curHp);
        assertTrue(p.critical);
        assertTrue(p.wasHit);
        // magic hits use magicDefense plus its bonus: 100 - 60 - 10 = 30, critical 40
        assertEquals(40, p.applyDamage(100, false));
        assertEquals(380, p.curHp);
        // a shield larger than the hit absorbs it all
        p.shield = 100;
        assertEquals(0, p.applyDamage(100, true));
        assertEquals(20, p.shield);
        assertEquals(380, p.curHp);
        // a shield the size of the hit absorbs it all too
        p.shield = 80;
        assertEquals(0, p.applyDamage(100, true));
        assertEquals(0, p.shield);
        assertEquals(380, p.curHp);
        // a smaller shield lets the rest through
        p.shield = 30;
        assertEquals(50, p.applyDamage(100, true));
        assertEquals(0, p.shield);
        assertEquals(330, p.curHp);
        // roll 0 below dodgeRate / 10 cancels the hit
        p.dodgeRate = 10;
        assertEquals(0, p.applyDamage(100, true));
        assertEquals(330, p.curHp);
        // a hit past 0 clamps health at 0; a dead hero takes nothing more
        p.dodgeRate = 0;
        p.curHp = 10;
        assertEquals(80, p.applyDamage(100, true));
        assertEquals(0, p.curHp);
        assertEquals(0, p.applyDamage(100, true));
    }

    @Test
    public void armourWearsOnEverySeventhHit() {
        fixRandomAtZero();
        Player2 p = newPlayer();
        p.defense = 1000;
        FrameInfo helm = new FrameInfo(1, 0);
        p.equipment[1] = helm;
        int durability = helm.frameCount;
        for (int i = 0; i < 6; i++) {
            p.applyDamage(10, true);
        }
        assertEquals(durability, helm.frameCount);
        p.applyDamage(10, true);
        assertEquals(durability - 1, helm.frameCount);
        assertEquals(0, p.statusTick);
    }

    @Test
    public void monsterDamageSubtractsDefenceAndHeroLevel() {
        fixRandomAtZero();
        Player2 hero = game.hero;
        int level = hero.level;
        Enemy e = new Enemy(game, 0, 99, 200, 200, 1);
        e.curHp = 10000;
        e.defense = 5;
        e.defenseBonus = 3;
        // melee: incoming - defense - bonus, a third more on a critical (roll 0 < hero dodge),
        // less level * 5 / 2, plus randomUpTo(level * 5) = 0
        int base = 100 - 8;
        if (hero.dodgeRate > 0) {
            base += base / 3;
        }
        int expected = base - level * 5 / 2;
        assertEquals(expected, e.takeDamage(100, true, 2));
        assertEquals(10000 - expected, e.curHp);
        assertEquals(2, e.direction);
        assertEquals(e, hero.lastTarget);
        hero.lastTarget = null;
        // a dead monster takes no more damage
        e.curHp = 0;
        assertEquals(0, e.takeDamage(1000, true, 1));
        assertEquals(0, e.curHp);
    }

    @Test
    public void killPaysExpAndLevelsUpOnlyPastNextLevelExp() {
        fixRandomAtZero();
        Player2 hero = game.hero;
        Enemy e = new Enemy(game, 0, 99, 200, 200, 1);
        int avg = (e.attack + e.defense + e.magicAttack + e.magicDefense) / 2;
        int reward = hero.dodgeRate > 0 ? avg - avg / 6 : avg - avg / 10;
        int level = hero.level;
        // the kill pays (attack + defense + magicAttack + magicDefense) / 2 less a sixth (roll 0 below
        // the hero's dodge) or less a tenth; landing exactly on nextLevelExp does not level up
        // (the comparison is strict)
        hero.exp = hero.nextLevelExp - reward;
        e.curHp = 1;
        e.takeDamage(100000, true, 1);
        assertNull(hero.lastTarget);
        assertEquals(level, hero.level);
        assertEquals(hero.nextLevelExp, hero.exp);
        // one more point of EXP passes it
        hero.exp = hero.nextLevelExp - reward + 1;
        int next = hero.nextLevelExp;
        hero.curHp = 1;
        e.curHp = 1;
        e.takeDamage(100000, true, 1);
        assertEquals(level + 1, hero.level);
        assertEquals(0, hero.exp);
        // a level-up heals in full
        assertEquals(hero.maxHp, hero.curHp);
        assertEquals(hero.maxMp, hero.curMp);
        // each level needs a fifth more EXP
        assertEquals(next + next / 5, hero.nextLevelExp);
        assertEquals(-99, hero.effectId);
        assertTrue(hero.justLeveled);
    }

    @Test
    public void recalcStatsAddsEquipmentSetAndPassiveBonuses() {
        Player2 p = newPlayer();
        p.str = 10;
        p.vit = 10;
        p.agi = 10;
        p.spi = 10;
        p.hpPerVit = 5;
        p.mpPerSpi = 3;
        p.attackPerStr = 2;
        p.defensePerVit = 1;
        p.magicAttackPerAgi = 1;
        p.magicDefensePerSpi = 1;
        p.baseDodgeRate = 4;
        p.recalcStats();
        assertEquals(50, p.maxHp);
        assertEquals(30, p.maxMp);
        assertEquals(20, p.attack);
        assertEquals(4 + game.projectiles.bonusDodge, p.dodgeRate);
        int hp = p.maxHp;
        int mp = p.maxMp;
        int atk = p.attack;
        // a weapon adds its stats and those of its filled sockets (flag 1 only)
        FrameInfo weapon = new FrameInfo(0, 9);
        weapon.sockets[0][0] = 7;
        weapon.sockets[0][1] = 2;
        weapon.sockets[0][2] = 1;
        weapon.sockets[1][0] = 7;
        weapon.sockets[1][1] = 4;
        weapon.sockets[1][2] = 0;
        p.equipment[0] = weapon;
        p.recalcStats();
        int[] w = ItemTable.lookupItem(0, 9).attributes;
        int[] gem = ItemTable.lookupItem(7, 2).attributes;
        assertEquals(hp + w[0] + gem[0], p.maxHp);
        assertEquals(mp + w[1] + gem[1], p.maxMp);
        assertEquals(atk + w[2] + gem[2], p.attack);
        // helm to amulet all of entry 5 or more form a set: (entry - 5) * 5 dodge and the shine
        int dodge = p.dodgeRate;
        int mpSet = p.maxMp;
        for (int slot = 1; slot < 6; slot++) {
            p.equipment[slot] = new FrameInfo(slot, 6);
            mpSet += ItemTable.getStat(p.equipment[slot], 1);
            dodge += ItemTable.getStat(p.equipment[slot], 6);
        }
        p.recalcStats();
        assertEquals(dodge + 5, p.dodgeRate);
        assertNotNull(p.shineAnim);
        assertEquals(mpSet, p.maxMp);
        // one piece of another entry breaks the set
        p.equipment[3] = new FrameInfo(3, 5);
        p.recalcStats();
        assertNull(p.shineAnim);
        // passive skill bonuses (GameMenu adds them with addToCounter) count as well
        p.equipment[3] = new FrameInfo(3, 6);
        p.recalcStats();
        int maxMp = p.maxMp;
        int maxHp = p.maxHp;
        game.projectiles.addToCounter(1, 7);
        game.projectiles.addToCounter(0, 11);
        try {
            p.recalcStats();
            assertEquals(maxMp + 7, p.maxMp);
            assertEquals(maxHp + 11, p.maxHp);
        } finally {
            game.projectiles.addToCounter(1, -7);
            game.projectiles.addToCounter(0, -11);
        }
        // current values are clamped to the new maxima, never raised
        p.curHp = 100000;
        p.curMp = 1;
        p.recalcStats();
        assertEquals(p.maxHp, p.curHp);
        assertEquals(1, p.curMp);
        assertFalse(p.maxMp == 0);
    }
}
