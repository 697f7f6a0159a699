/**
 * Hostile unit whose stats come from the ConfigLoader.properties entry at typeIndex, scaled by
 * level, and whose behaviour flags come from the AI profile that entry's aiIndex names.
 * attackOrMove and isInRange measure against world.hero and chase it. takeDamage applies a hit
 * from the hero, records the hero's lastTarget, and on a kill grants experience and may trigger a
 * level-up. spawnEffects places drop pickups through world.addPickup. moveSteps shifts the unit in
 * 4-pixel steps and leaves moveState at 3. The SmsSender feature flags double drop chances, the
 * kind 2 pickup amount and experience.
 */
public final class Enemy extends Actor
{
    public boolean active2 = true;
    /**
     * Set to 3 by moveSteps.
     */
    public int moveState = 0;
    public int idleTicks = 0;
    public int moveStep = 4;
    /**
     * Direction of the last hit from takeDamage, with 0 and 1 swapped for some hero facings; -1
     * before any hit.
     */
    public int direction = -1;
    /**
     * Reset to 0 by each hit in takeDamage.
     */
    public int attackStep = 0;
    int hitCount = 0;
    /**
     * True when the last hit rolled the boosted-damage branch.
     */
    boolean critical = false;
    int deathFrame = 0;
    boolean canAttack = true;
    int respawnTicks = 100;
    int targetIndex = -1;
    MagicEntry targetTile = null;
    CombatUnit moveTarget = null;
    boolean isMoving = false;
    public int typeIndex;
    public int level;
    public ItemTemplate unitDef;
    public UnitInfo unitInfo;

    public Enemy(GameMain game, int typeIndex, int typeId, int x, int y, int level)
    {
        super(game, ConfigLoader.properties[typeIndex].aniId, typeId, x, y, 0);
        this.typeIndex = typeIndex;
        this.level = level;
        // Profiles load on first use, so the aiProfiles lookup at the end of the constructor has a
        // table to read.
        if (ConfigLoader.aiProfiles == null)
        {
            ConfigLoader.loadAiProfiles();
        }

        if (ConfigLoader.properties == null)
        {
            ConfigLoader.loadProperties();
        }

        unitDef = ConfigLoader.properties[this.typeIndex];
        // base stats grow by a fifth per level
        maxHp = unitDef.hp * this.level / 5 + unitDef.hp;
        // Example: mp 12 at level 3 gives 12*3/5 + 12 = 7 + 12 = 19, because the division
        // truncates before the base is added.
        maxMp = unitDef.mp * this.level / 5 + unitDef.mp;
        attack = unitDef.attack * this.level / 5 + unitDef.attack;
        defense = unitDef.defense * this.level / 5 + unitDef.defense;
        magicAttack = unitDef.magicAttack * this.level / 5 + unitDef.magicAttack;
        magicDefense = unitDef.magicDefense * this.level / 5 + unitDef.magicDefense;
        // curHp starts equal to the scaled maxHp, and curMp starts equal to the scaled
        // maxMp.
        curHp = maxHp;
        curMp = maxMp;
        unitInfo = ConfigLoader.aiProfiles[unitDef.aiIndex];
        // The inherited paused flag takes the profile's canFly value.
        paused = unitInfo.canFly;
    }

    /**
     * Drop chances are percentages compared against DrawUtil.randomUpTo(100), and they are doubled
     * while SmsSender.featureC is set. Each drops row holds sprite id, sprite frame and
     * chance.
     */
    public final void spawnEffects()
    {
        for (int i = 0; i < unitDef.drops.length; i++)
        {
            // Example: a chance of 30 becomes 60 with featureC, and the item drops when that
            // exceeds DrawUtil.randomUpTo(100).
            if ((SmsSender.featureC ? unitDef.drops[i][2] * 2 : unitDef.drops[i][2]) > DrawUtil.randomUpTo(100))
            {
                // Pickups sit on the tile grid, so originY 37 becomes 32. originY is passed as the
                // Effect x and originX as its y.
                Effect effect = new Effect(1, originY / 16 * 16, originX / 16 * 16);
                effect.spriteId = unitDef.drops[i][0];
                effect.spriteFrame = unitDef.drops[i][1];
                world.addPickup(effect);
            }
        }

        // Scheduled entries add drops for one typeIndex as {typeIndex, spriteId, spriteFrame,
        // chance}, using the same chance rule as above.
        int size = world.scheduleList.size();
        for (int i = 0; i < size; i++)
        {
            int[] entry = (int[]) world.scheduleList.elementAt(i);
            if (entry[0] == typeIndex && (SmsSender.featureC ? entry[3] * 2 : entry[3]) > DrawUtil.randomUpTo(100))
            {
                Effect effect = new Effect(1, originY / 16 * 16, originX / 16 * 16);
                effect.spriteId = entry[1];
                effect.spriteFrame = entry[2];
                world.addPickup(effect);
            }
        }

        // Each call also adds one kind 2 effect whose spriteId holds an amount. Level 5 gives 15
        // plus DrawUtil.randomUpTo(20), doubled when featureB is set.
        Effect extra = new Effect(2, originY / 16 * 16, originX / 16 * 16);
        extra.spriteId = level * 3 + DrawUtil.randomUpTo(level * 4);
        if (SmsSender.featureB)
        {
            extra.spriteId *= 2;
        }

        world.addPickup(extra);
    }

    /**
     * Returns true only when the hero is within range. Static units never move. Others chase, and
     * the blocked check is skipped when unitInfo.canFly is set.
     */
    public final boolean attackOrMove(int range)
    {
        boolean moveFlag = true;
        boolean inRange = false;
        if (isInRange(range))
        {
            inRange = true;
        }
        else if (!unitInfo.isStatic)
        {
            // Facing is re-aimed at the hero only on an animation's last frame, so a turn waits
            // for the current cycle to end.
            if (isLastFrame())
            {
                playFrame(directionTo(world.hero.originY, world.hero.originX), 1, -1);
            }

            moveDirection(unitDef.speed, unitInfo.canFly ? false : moveFlag);
        }

        return inRange;
    }

    /**
     * Circle test with radius range between this unit and the hero, each position passed as
     * originY, then originX.
     */
    public final boolean isInRange(int range)
    {
        return DrawUtil.isInCircle(originY, originX, world.hero.originY, world.hero.originX, range);
    }

    /**
     * Returns the damage dealt, and 0 once curHp is already 0. Melee hits are reduced by defense
     * and defenseBonus, ranged hits by magicDefense and magicDefenseBonus.
     */
    public final int takeDamage(int incoming, boolean melee, int direction)
    {
        int damage;
        if (curHp == 0)
        {
            damage = 0;
        }
        else
        {
            int base;
            if (melee)
            {
                base = incoming - defense - defenseBonus;
                // Direction and attackStep are set for every hit that gets this far, even one that
                // ends up dealing 0.
                this.direction = direction;

                // for these hero frames the knock-back direction is flipped
                if ((world.hero.frameIndex % 4 == 0) || (world.hero.frameIndex % 4 == 1))
                {
                    if (this.direction == 0)
                    {
                        this.direction = 1;
                    }
                    else if (this.direction == 1)
                    {
                        this.direction = 0;
                    }
                }
                attackStep = 0;
            }
            else
            {
                base = incoming - magicDefense - magicDefenseBonus;
                this.direction = direction;
                attackStep = 0;
            }

            // The hero's dodgeRate also serves as the chance of a stronger hit: a base of 30
            // becomes 40 and critical is set.
            if (DrawUtil.randomUpTo(100) < world.hero.dodgeRate)
            {
                base += base / 3;
                critical = true;
            }
            else
            {
                critical = false;
            }

            // Example: base 40 with hero level 4 gives reduced 40 - 10 = 30, so damage is 30 plus
            // DrawUtil.randomUpTo(20).
            int reduced = base - world.hero.level * 5 / 2;
            damage = DrawUtil.randomUpTo(world.hero.level * 5) + reduced;
            // A result of zero or less deals nothing and leaves curHp and lastTarget unchanged.
            if (damage <= 0)
            {
                damage = 0;
            }
            else
            {
                curHp -= damage;
                world.hero.lastTarget = this;

                if (curHp <= 0)
                {
                    curHp = 0;
                    world.hero.lastTarget = null;
                    // Experience starts from half the summed stats: attack 10, defense 8,
                    // magicAttack 6 and magicDefense 4 give 14.
                    int avg = (attack + 0 + defense + magicAttack + magicDefense) / 2;
                    int reward;
                    if (world.hero.dodgeRate > DrawUtil.randomUpTo(100))
                    {
                        // For avg 14 this branch gives scaled 12 and a reward of 12 plus
                        // DrawUtil.randomUpTo(4); the other branch gives 13 plus
                        // DrawUtil.randomUpTo(2).
                        int scaled = avg - avg / 6;
                        reward = scaled + DrawUtil.randomUpTo( scaled / 3);
                    }
                    else
                    {
                        int scaled = avg - avg / 10;
                        reward =scaled + DrawUtil.randomUpTo(scaled / 5);
                    }
                    if (SmsSender.featureA)
                    {
                        reward *= 2;
                    }

                    world.hero.exp += reward;
                    world.hero.pushRecent(reward);
                    // Only a total strictly above nextLevelExp triggers a level-up, and the
                    // level-up animation state is set before levelUp runs. One kill calls levelUp
                    // at most once.
                    if (world.hero.exp > world.hero.nextLevelExp)
                    {
                        world.hero.effectFrame = 0;
                        world.hero.effectId = -99;
                        world.hero.effectAnim = world.upAni;
                        world.hero.levelUp();
                    }
                }
            }
        }
        return damage;
    }

    /**
     * Units whose profile kind is -1 never move. Otherwise the unit moves up to steps times 4
     * pixels and stops at the first blocked step. stopRepeat and moveState 3 are applied even when
     * no step was taken.
     */
    public final void moveSteps(int dir, int steps)
    {
        if (unitInfo.kind != -1)
        {
            for (int step = 0; step < steps; step++)
            {
                // Blocking is tested before each 4-pixel step, so with steps 3 and the second step
                // blocked, the unit moves 4 pixels.
                if (world.isBlocked(this, dir) != 0)
                {
                    break;
                }
                switch (dir)
                {
                case 0:
                    originX -= 4;
                    break;

                case 1:
                    originX += 4;
                    break;

                case 2:
                    originY -= 4;
                    break;

                case 3:
                    originY += 4;
                    break;

                default:
                    break;
                }
            }
            stopRepeat();
            moveState = 3;
        }
    }
}
