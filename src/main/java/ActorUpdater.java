/*
 * Runs the per-frame behaviour of spell units in combat. startAction takes a cast unit and applies
 * any stat buff to its caster. It then spawns child CombatUnits into the GameMain vectors unitList
 * or skillQueue. updateActors walks both vectors each frame: it moves each child according to its
 * spell type, resolves its hits against monsters or the hero, and removes it once inactive.
 * Children keep their caster in effect and release it by clearing its isBlocked flag;
 * scaleForLevel fills each child's base values, and addToCounter keeps separate stat totals.
 */
import java.util.Vector;

/**
 * Holds the world link that updateActors and startAction read and write, plus seven bonus totals
 * that, within this class, only addToCounter changes.
 */
public final class ActorUpdater {
    byte verticalMoveSteps = 4;
    /**
     * Set once by the constructor; supplies the unit vectors, monsters, hero, view origin, canvas
     * size and sprite bank.
     */
    GameMain world;
    int stepFlip = 9;
    /**
     * The seven bonus totals follow the order of addToCounter's kinds 0 to 6: max HP, max MP,
     * attack, defense, magic attack, magic defense, dodge.
     */
    public int bonusMaxHp;
    public int bonusMaxMp;
    public int bonusAttack;
    public int bonusDefense;
    public int bonusMagicAttack;
    public int bonusMagicDefense;
    public int bonusDodge;
    public ActorUpdater(GameMain linked) {
        world = linked;
    }
    /** Increments the count of every entry recorded for `killerType`, then appends a new entry {killerType, 1}. */
    private static void recordHit(int killerType, CombatUnit unit) {
        // buffs must already exist; updateActors creates it before the first call. The loop has no
        // break, so j always ends equal to n and the append runs every time. For example, buffs
        // {5,2},{5,1} plus a record of 5 gives {5,3},{5,2},{5,1}.
        int n = unit.buffs.size();
        int j;
        for (j = 0; j < n; j++) {
            int[] kv = (int[]) unit.buffs.elementAt(j);
            if (kv[0] == killerType) {
                kv[1]++;
            }
        }
        if (j == n) {
            int[] kv = {killerType, 1};
            unit.buffs.addElement(kv);
        }
    }
    /** Derives the unit's level-scaled stats from its magic entry. */
    public static void scaleForLevel(CombatUnit unit) {
        // Each value is base + (base / divisor) * (level - 1), with integer division done first.
        // At level 3 with hurt 10, area 12 and cost 7: defenseBase = 5*2+10 = 20, hpBase = 2*2+12
        // = 16, attackBase = 3*2+7 = 13.
        MagicEntry spell = MagicTable.get(unit.typeId);
        unit.defenseBase = spell.hurt/2*(unit.level-1)+spell.hurt;
        unit.hpBase = spell.area/5*(unit.level-1)+spell.area;
        unit.attackBase = spell.cost/2*(unit.level-1)+spell.cost;
    }
    /** Advances every skill unit by one frame and removes finished units from the unit list or the skill queue. */
    public final void updateActors() {
        // The removal step below relies on working holding the unitList entries first and then the
        // skillQueue entries, at matching indices.
        Vector working = GameMain.mergeVectors(world.unitList, world.skillQueue);
        // n only advances for a unit that stays. When a unit is removed, the next one shifts down
        // into index n and is handled in the same pass.
        int n = 0;
        do {
            if (n == working.size()) break;
            CombatUnit unit = (CombatUnit)working.elementAt(n);
            MagicEntry spell = MagicTable.get(unit.typeId);
            boolean looped = false;
            // An active unit that does not loop is not updated itself. It waits on its owner and
            // is never removed from this branch, because looped is set to true.
            if (!unit.loops && unit.active) {
                // Active but not looping: the unit follows its owner's animation
                if (!unit.effect.isBlocked) {
                    unit.active = false;
                } else {
                    AnimatedActor owner = unit.effect;
                    // For type 4, on the owner's second-to-last sub-frame with frameTimer at 1,
                    // the unit switches to looping, which sends it to the update branch next
                    // frame. The owner is then released.
                    if (owner.subFrame + 2 == owner.world.spriteBank.getSprite(owner.spriteId, owner.kind).getSequenceLength(owner.frameIndex) - 1 && owner.frameTimer == 1 && spell.type == 4) {
                        if (unit.effect.isBlocked) {
                            unit.loops = true;
                        }
                        unit.effect.isBlocked = false;
                    }
                }
                // When the owner's animation ends, a still-blocked owner makes the unit loop. The
                // owner is freed at that point unless the spell type is 0, 7, 8, 11 or 15.
                if (unit.effect.isLastFrame()) {
                    if (unit.effect.isBlocked) {
                        unit.loops = true;
                    }
                    if (spell.type != 8 && spell.type != 7 && spell.type != 0 && spell.type != 11 && spell.type != 15) {
                        unit.effect.isBlocked = false;
                    }
                }
                looped = true;
                n++;
            } else {
                // The update branch covers looping units and inactive ones. A unit whose
                // repeatCount reaches 0 is stopped and frees its owner, and with slot -1 it also
                // clears the owner's clampAtEnd.
                unit.update();
                if (unit.repeatCount == 0) {
                    unit.active = false;
                    unit.effect.isBlocked = false;
                    if (unit.slot == -1) {
                        unit.effect.clampAtEnd = false;
                    }
                }
                // A unit that is inactive here keeps looped false and is removed at the end of the
                // pass.
                if (unit.active) {
                    looped = true;
                    // targetIndex is a countdown. When it reaches 0, a type 0 or 1 buff is undone
                    // by zeroing every bonus field rather than subtracting the added value.
                    // effectId = -1 marks "no buff", which startAction tests before granting
                    // another.
                    if (unit.targetIndex <= 0) {
                        // A targetIndex below 0 changes nothing here, so the unit stays alive
                        // until its type's own logic deactivates it.
                        if (unit.targetIndex == 0) {
                            if (spell.type == 0 || spell.type == 1) {
                                unit.effect.effectId = -1;
                                unit.effect.shield = 0;
                                unit.effect.mpBonus = 0;
                                unit.effect.attackBonus = 0;
                                unit.effect.defenseBonus = 0;
                                unit.effect.magicAttackBonus = 0;
                                unit.effect.magicDefenseBonus = 0;
                                unit.effect.dodgeBonus = 0;
                            }
                            unit.active = false;
                        }
                    } else {
                        if (spell.type == 0 || spell.type == 1) {
                            // For a shield buff (fuHurt[0] is 0) whose shield has run out,
                            // targetIndex is forced to 1. The decrement below then brings it to 0,
                            // so the buff is undone on the next frame.
                            if (spell.fuHurt[0] == 0 && unit.effect.shield == 0) {
                                unit.targetIndex = 1;
                            }
                        }
                        // Types 10, 11 and 15 manage their own countdown inside the switch below,
                        // so they skip this decrement.
                        if (spell.type != 10 && spell.type != 11 && spell.type != 15) {
                            unit.targetIndex--;
                        }
                    }
                    n++;
                    switch (spell.type) {
                        case 0:
                            // The two type-0 children are spawned at originX - 1 and originX + 1
                            // in startAction. This branch keeps that side offset while tracking
                            // the owner, and frees an owner that is blocked and in group 0.
                            boolean flipX = unit.frameIndex % 4 == 0;
                            unit.originY = unit.effect.originY;
                            if (unit.effect.isBlocked && unit.effect.isInGroup(0)) {
                                unit.effect.isBlocked = false;
                            }
                            if (flipX) {
                                unit.originX = unit.effect.originX - 1;
                            } else {
                                unit.originX = unit.effect.originX + 1;
                            }
                            break;
                        case 1:
                            if (unit.effect.isBlocked && unit.effect.isInGroup(0)) {
                                unit.effect.isBlocked = false;
                            }
                            unit.originY = unit.effect.originY;
                            unit.originX = unit.effect.originX + 1;
                            break;
                        case 2: // falls through
                        case 12:
                            // Types 2 and 12 keep moving by speed each frame while
                            // DrawUtil.isInCircle reports them within hpBase of the spawn point,
                            // whose second coordinate is taken 15 less here. Outside that range
                            // they stop and free the owner.
                            if (DrawUtil.isInCircle(unit.originY, unit.originX, unit.extraA, unit.extraB-15, unit.hpBase)) {
                                // Direction follows frameIndex % 4: 3 adds to originY, 2 subtracts
                                // from it, 1 adds to originX and 0 subtracts from it.
                                switch (unit.frameIndex%4) {
                                    case 3:
                                        unit.originY += unit.speed;
                                        break;
                                    case 2:
                                        unit.originY -= unit.speed;
                                        break;
                                    case 1:
                                        unit.originX += unit.speed;
                                        break;
                                    case 0:
                                        unit.originX -= unit.speed;
                                        break;
                                }
                            } else {
                                unit.effect.isBlocked = false;
                                unit.active = false;
                            }
                            break;
                        case 3:
                            // Healing is applied once, on the step into the last frame, and capped
                            // at maxHp. goldDelta receives the full amount added before the
                            // cap.
                            if (unit.frameTimer == 1 && unit.isLastFrame()) {
                                unit.effect.curHp += unit.defenseBase;
                                world.goldDelta = unit.defenseBase;
                                if (unit.effect.curHp > unit.effect.maxHp) {
                                    unit.effect.curHp = unit.effect.maxHp;
                                }
                            }
                            break;
                        case 6:
                            // Type 6 starts on frame 4, as queued by startAction, and clears its
                            // own clamp there. On the first frame after that it takes over the
                            // clamp that startAction put on the owner, which releases the owner.
                            // From then on it moves like type 2, until either clamp is missing or
                            // it leaves the range.
                            if (DrawUtil.isInCircle(unit.originY, unit.originX, unit.extraA, unit.extraB-15, unit.hpBase)) {
                                if (unit.frameIndex == 4) {
                                    unit.clampAtEnd = false;
                                } else if (unit.effect.clampAtEnd || unit.clampAtEnd) {
                                    if (!unit.clampAtEnd) {
                                        unit.effect.clampAtEnd = false;
                                    }
                                    unit.clampAtEnd = true;
                                    switch (unit.frameIndex%4) {
                                        case 3:
                                            unit.originY += unit.speed;
                                            break;
                                        case 2:
                                            unit.originY -= unit.speed;
                                            break;
                                        case 1:
                                            unit.originX += unit.speed;
                                            break;
                                        case 0:
                                            unit.originX -= unit.speed;
                                            break;
                                    }
                                } else {
                                    unit.active = false;
                                }
                            } else {
                                unit.active = false;
                            }
                            break;
                        case 7:
                            // The slot != -1 test is redundant with slot == 1. Only a slot-1 unit
                            // frees its owner here, and it does so on every frame.
                            if (unit.slot != -1 && unit.slot == 1) {
                                unit.effect.isBlocked = false;
                            }
                            break;
                        case 8:
                            // Same movement as types 2 and 12, but the range is measured from the
                            // unmodified spawn point.
                            if (DrawUtil.isInCircle(unit.originY, unit.originX, unit.extraA, unit.extraB, unit.hpBase)) {
                                switch (unit.frameIndex%4) {
                                    case 3:
                                        unit.originY += unit.speed;
                                        break;
                                    case 2:
                                        unit.originY -= unit.speed;
                                        break;
                                    case 1:
                                        unit.originX += unit.speed;
                                        break;
                                    case 0:
                                        unit.originX -= unit.speed;
                                        break;
                                }
                            } else {
                                unit.effect.isBlocked = false;
                                unit.active = false;
                            }
                            break;
                        case 9:
                            // While inside the view (originY above viewX - 30 and originX below
                            // viewY + screenHeight + 30), the unit drifts diagonally each frame.
                            // The step is speed for frame 0, speed+3 for frame 1 and speed+6 for
                            // frame 2, and frame 3 does not move.
                            if (unit.originY > world.viewX-30 && unit.originX < world.viewY+GameMain.canvas.screenHeight+30) {
                                // Together with the general decrement above, targetIndex drops by
                                // 2 per frame here. A lifetime set from an area of 20 therefore
                                // reaches 0 after about 10 frames.
                                unit.targetIndex--;
                                byte off = 3;
                                switch (unit.frameIndex%4) {
                                    case 2:
                                        unit.originY -= (unit.speed+off+off);
                                        unit.originX += (unit.speed+off+off);
                                        break;
                                    case 1:
                                        unit.originY -= (unit.speed+off);
                                        unit.originX += (unit.speed+off);
                                        break;
                                    case 0:
                                        unit.originY -= unit.speed;
                                        unit.originX += unit.speed;
                                        break;
                                }
                            } else {
                                // Off screen, the unit jumps back to its spawn point for as long
                                // as the hero stays blocked. Once the hero is free it ends, and a
                                // hero still on frame 41 is moved on to frame 42.
                                unit.targetIndex--;
                                if (world.hero.frameIndex == 41 && unit.targetIndex <= 1) {
                                    unit.effect.isBlocked = false;
                                }
                                if (world.hero.isBlocked) {
                                    unit.originY = unit.extraA;
                                    unit.originX = unit.extraB;
                                } else {
                                    if (world.hero.frameIndex == 41) {
                                        world.hero.playFrame(42, 0, 1);
                                    }
                                    unit.active = false;
                                }
                            }
                            break;
                        case 10:
                            // startAction sets targetIndex to (j+1)*20+100, so the four type-10
                            // children wait 20, 40, 60 and 80 frames before aiming. This staggers
                            // their launch.
                            if (unit.targetIndex > 100) {
                                unit.targetIndex--;
                            } else if (unit.targetIndex == 100) {
                                unit.targetIndex--;
                                // a and b are the hero's offset on each axis. The quadrant picks
                                // the facing and both values are made positive. When either offset
                                // is 0, facing stays 0 and no sign is flipped.
                                int a = world.hero.originY-unit.originY;
                                int b = world.hero.originX-unit.originX;
                                int facing = 0;
                                if (a > 0 && b > 0) {
                                    facing = 0;
                                } else if (a < 0 && b > 0) {
                                    facing = 1;
                                    a *= -1;
                                } else if (a < 0 && b < 0) {
                                    facing = 2;
                                    a *= -1;
                                    b *= -1;
                                } else if (a > 0 && b < 0) {
                                    facing = 3;
                                    b *= -1;
                                }
                                unit.playFrame(facing, 0, -1);
                                byte spd = 6;
                                unit.speed = spd;
                                if (b != 0) {
                                    // speed becomes about 6*a/b. For a = 60 and b = 30 it is 60000
                                    // / (30000 / 6) = 12. The result is cast to byte, so ratios
                                    // above 127 wrap. When b is 0, speed stays 6.
                                    unit.speed = (byte)((a*1000)/((b*1000)/spd));
                                }
                            } else if (unit.targetIndex > 30) {
                                unit.targetIndex--;
                                // shift scales both axes so the larger step stays near 6. For
                                // speed 12, shift is 3 and each frame moves 4 along originY and 2
                                // along originX. A negative speed can make shift 0, which is
                                // raised to 1 to avoid dividing by zero.
                                int shift = (unit.speed+6)/6;
                                if (shift == 0) {
                                    shift++;
                                }
                                // The signs mirror the facing chosen at targetIndex 100: facing 0
                                // is +Y/+X, 1 is -Y/+X, 2 is -Y/-X and 3 is +Y/-X. This gives 70
                                // frames of travel before the countdown reaches 30 and the unit
                                // ends.
                                switch (unit.frameIndex%4) {
                                    case 3:
                                        unit.originY += unit.speed/shift;
                                        unit.originX -= 6/shift;
                                        break;
                                    case 2:
                                        unit.originY -= unit.speed/shift;
                                        unit.originX -= 6/shift;
                                        break;
                                    case 1:
                                        unit.originY -= unit.speed/shift;
                                        unit.originX += 6/shift;
                                        break;
                                    case 0:
                                        unit.originY += unit.speed/shift;
                                        unit.originX += 6/shift;
                                        break;
                                }
                            } else {
                                unit.effect.isBlocked = false;
                                unit.active = false;
                            }
                            break;
                        case 11: // falls through
                        case 15:
                            // Types 11 and 15 count down alone, then snap to the hero's position
                            // while targetIndex is between 10 and 6. Below that they stay put.
                            if (unit.targetIndex > 10) {
                                unit.targetIndex--;
                            } else if (unit.targetIndex > 5) {
                                unit.originX = world.hero.originX;
                                unit.originY = world.hero.originY;
                                unit.targetIndex--;
                            }
                            break;
                    }
                    // Hits are tested only for types other than 0, 1 and 3, and only when
                    // frameTimer is 1. A bounding box of all zeros means the current frame has no
                    // hit area.
                    if (spell.type != 0 && spell.type != 1 && spell.type != 3 && unit.frameTimer == 1) {
                        Bounds slaveBorder = world.spriteBank.getSprite(unit.spriteId, unit.kind).getBounds(unit.frameIndex, unit.subFrame);
                        if (slaveBorder.x != 0 || slaveBorder.y != 0 || slaveBorder.width != 0 || slaveBorder.height != 0) {
                            // Boxes are placed by adding originY to x and originX to y. Every box
                            // compared in this method is offset the same way.
                            slaveBorder.x += unit.originY;
                            slaveBorder.y += unit.originX;
                            if (unit.slot == 1) { // hits the monsters
                                int safe = world.monsters.size();
                                for (int monsterSel = 0; monsterSel < safe; monsterSel++) {
                                    Enemy noob = (Enemy)world.monsters.elementAt(monsterSel);
                                    Bounds noobBorder = world.spriteBank.getSprite(noob.spriteId, noob.kind).getBounds(noob.frameIndex, noob.subFrame);
                                    noobBorder.x += noob.originY;
                                    noobBorder.y += noob.originX;
                                    if (DrawUtil.isInRect(noobBorder.x, noobBorder.y, noobBorder.width, noobBorder.height, slaveBorder.x, slaveBorder.y, slaveBorder.width, slaveBorder.height)) {
                                        boolean flag = true;
                                        int idToUse = noob.typeId;
                                        int t = spell.type;
                                        int index = -1;
                                        if (unit.buffs == null) {
                                            unit.buffs = new Vector(3);
                                        }
                                        // Types 8 and 9 hit every overlapping monster. The other
                                        // types look for a history entry whose first element is
                                        // the monster's typeId and whose second equals index, and
                                        // skip that monster when one is found. recordHit stores a
                                        // count in that second element.
                                        if (t == 8 || t == 9) {
                                            flag = true;
                                        } else {
                                            if (t == 14 || t == 2 || t == 4 || t == 5 || t == 11 || t == 15) {
                                                index = 1;
                                            } else if (t == 6 || t == 7) {
                                                index = 2;
                                            } else {
                                                index = 0;
                                            }
                                            int size = unit.buffs.size();
                                            int row = 0;
                                            do {
                                                if (row >= size) break;
                                                int[] kv = (int[]) unit.buffs.elementAt(row);
                                                if (kv[0] == idToUse && kv[1] == index) {
                                                    flag = false;
                                                    break;
                                                }
                                                row++;
                                            } while (true);
                                        }
                                        if (flag) {
                                            if (noob.curHp <= 0) {
                                                // A dead monster is skipped; the ones after it in
                                                // the list are still tested.
                                                continue;
                                            }
                                            // fuHurt[2] is the percent chance to apply the spell's
                                            // status effect, and fuHurt[1] is its duration.
                                            if (spell.effect != -1 && DrawUtil.randomUpTo(100) < spell.fuHurt[2]) {
                                                noob.statusType = spell.effect;
                                                noob.statusTimer = spell.fuHurt[1];
                                            }
                                            // Type 5 can apply a status effect but deals no damage
                                            // and records no hit.
                                            if (spell.type != 5) {
                                                // Damage sums the unit's scaled value with the
                                                // hero's magicAttack and magicAttackBonus. The
                                                // history entry is negated when the hit is critical.
                                                int hurt = noob.takeDamage(unit.defenseBase+world.hero.magicAttack+world.hero.magicAttackBonus, false, 2);
                                                recordHit(noob.typeId, unit);
                                                if (hurt != 0) {
                                                    world.hitFlag = true;
                                                    // The knockback direction is the unit's own facing,
                                                    // frameIndex % 4.
                                                    noob.moveSteps(unit.frameIndex%4, 1);
                                                }
                                                if (noob.critical) {
                                                    hurt *= -1;
                                                }
                                                noob.pushHistory(hurt);
                                            }
                                        }
                                    }
                                }
                            } else if (unit.slot == -1) { // hits the hero
                                // The hero cannot be hit while on frame 41.
                                if (world.hero.frameIndex != 41) {
                                    Bounds unitBorder = world.spriteBank.getSprite(world.hero.spriteId, world.hero.kind).getBounds(world.hero.frameIndex, world.hero.subFrame);
                                    unitBorder.x += world.hero.originY;
                                    unitBorder.y += world.hero.originX;
                                    if (DrawUtil.isInRect(unitBorder.x, unitBorder.y, unitBorder.width, unitBorder.height, slaveBorder.x, slaveBorder.y, slaveBorder.width, slaveBorder.height)) {
                                        // A hit lands only while hitCount differs from a limit: 1
                                        // for types 2, 10, 11, 12 and 15, and 0 for the rest. Each
                                        // landed hit increments hitCount.
                                        boolean keep = unit.hitCount != ((spell.type != 10 && spell.type != 11 && spell.type != 12 && spell.type != 2 && spell.type != 15) ? 0 : 1);
                                        if (keep && world.hero.curHp > 0) {
                                            unit.hitCount++;
                                            if (spell.effect != -1 && DrawUtil.randomUpTo(100) < spell.fuHurt[2]) {
                                                world.hero.statusType = spell.effect;
                                                world.hero.statusTimer = spell.fuHurt[1];
                                            }
                                            // Damage against the hero uses the caster's
                                            // magicAttack and magicAttackBonus plus the unit's
                                            // scaled defenseBase.
                                            int hurt = world.hero.applyDamage(unit.effect.magicAttack+unit.defenseBase+unit.effect.magicAttackBonus, false);
                                            if (hurt != 0) {
                                                world.hitFlag = true;
                                                world.hero.playFrame(world.hero.frameIndex%4, 6, 1);
                                            }
                                            if (world.hero.critical) {
                                                hurt *= -1;
                                            }
                                            world.hero.pushHistory(hurt);
                                            // A hero at 0 HP or less frees the caster, plays frame
                                            // 7 of its facing and is clamped on its last frame.
                                            if (world.hero.curHp <= 0) {
                                                unit.effect.isBlocked = false;
                                                world.hero.playFrame(world.hero.frameIndex%4, 7, 1);
                                                world.hero.clampAtEnd = true;
                                            }
                                        }
                                    }
                                }
                            } else {
                                int safe = unit.slot;
                            }
                        }
                    }
                }
            }
            // The unit is removed from working and from whichever source vector holds it. An index
            // below unitList's size is in unitList, and anything at or above it is offset into
            // skillQueue.
            if (!looped) {
                working.removeElementAt(n);
                int what = world.unitList.size();
                if (n < what) {
                    world.unitList.removeElementAt(n);
                } else {
                    world.skillQueue.removeElementAt(n-what);
                }
            }
        } while (true);
    }
    /** Attaches the unit to `actor`, applies the stat bonus of buff spells, then spawns the spell's child units at positions chosen by the spell type. */
    public final void startAction(CombatUnit unit, Actor actor) {
        // The cast unit is only a carrier: it links to the actor and supplies level, sprite and
        // slot. Only the children built below are queued.
        unit.effect = actor;
        MagicEntry spell = MagicTable.get(unit.typeId);
        int to = actor.kind;
        // Type -2 only sets the actor's attackExtra and releases it; no child units are spawned.
        if (spell.type == -2) {
            actor.attackExtra = unit.defenseBase;
            actor.isBlocked = false;
        } else {
            if (spell.type == 0 || spell.type == 1) {
                // An actor that already carries a buff (effectId is not -1) is released and
                // nothing is spawned. updateActors resets effectId to -1 when the buff ends.
                if (actor.effectId != -1) {
                    actor.isBlocked = false;
                    return;
                }
                actor.effectId = spell.index;
                int t = spell.fuHurt[0];
                // v grows by fuHurt[2] per level above 1. With fuHurt[1] = 5, fuHurt[2] = 2 and
                // level 4, the chosen stat gains 5 + 2*3 = 11. fuHurt[0] picks the stat, in the
                // same order as addToCounter's kinds.
                int v = spell.fuHurt[1]+spell.fuHurt[2]*(unit.level-1);
                switch (t) {
                    case 0:
                        actor.shield += v;
                        break;
                    case 1:
                        actor.mpBonus += v;
                        break;
                    case 2:
                        actor.attackBonus += v;
                        break;
                    case 3:
                        actor.defenseBonus += v;
                        break;
                    case 4:
                        actor.magicAttackBonus += v;
                        break;
                    case 5:
                        actor.magicDefenseBonus += v;
                        break;
                    case 6:
                        actor.dodgeBonus += v;
                        break;
                }
            }
            int t = spell.type;
            int pow = unit.hpBase;
            Actor eff = unit.effect;
            // Each int pair in pctVec is one child's spawn position, as {originY, originX}. A type
            // with no case here, such as 13, spawns no children.
            Vector pctVec = new Vector();
            int[] pct = new int[2];
            switch (t) {
                case 0:
                    pct[0] = eff.originY;
                    pct[1] = eff.originX-1;
                    pctVec.addElement(pct);
                    pctVec.addElement(new int[] {eff.originY, eff.originX+1});
                    break;
                case 1: // falls through
                case 3:
                    pct[0] = eff.originY;
                    pct[1] = eff.originX+1;
                    pctVec.addElement(pct);
                    break;
                case 2: // falls through
                case 6:
                    // Types 2 and 6 spawn one child ahead of the caster, offset according to its
                    // facing, frameIndex % 4.
                    switch (eff.frameIndex%4) {
                        case 0:
                            pct[0] = eff.originY;
                            pct[1] = eff.originX-30;
                            break;
                        case 1:
                            pct[0] = eff.originY;
                            pct[1] = eff.originX+1;
                            break;
                        case 2:
                            pct[0] = eff.originY-15;
                            pct[1] = eff.originX-15;
                            break;
                        case 3:
                            pct[0] = eff.originY+15;
                            pct[1] = eff.originX-15;
                            break;
                    }
                    pctVec.addElement(pct);
                    break;
                case 4: // falls through
                case 5:
                    switch (eff.frameIndex%4) {
                        case 0:
                            pct[0] = eff.originY;
                            pct[1] = eff.originX-20;
                            break;
                        case 1:
                            pct[0] = eff.originY;
                            pct[1] = eff.originX+15;
                            break;
                        case 2:
                            pct[0] = eff.originY-30;
                            pct[1] = eff.originX+1;
                            break;
                        case 3:
                            pct[0] = eff.originY+30;
                            pct[1] = eff.originX+1;
                            break;
                    }
                    pctVec.addElement(pct);
                    break;
                case 7:
                    // For a caster of kind 1, type 7 spawns a child on every monster that
                    // DrawUtil.isInCircle places within pow (the cast unit's hpBase) of the
                    // caster. Otherwise it spawns one child on the hero.
                    if (eff.kind == 1) {
                        for (int j = 0; j < world.monsters.size(); j++) {
                            if (DrawUtil.isInCircle(eff.originY, eff.originX, ((AnimatedActor)world.monsters.elementAt(j)).originY, ((AnimatedActor)world.monsters.elementAt(j)).originX, pow)) {
                                pct = new int[2];
                                pct[0] = ((AnimatedActor)world.monsters.elementAt(j)).originY;
                                pct[1] = ((AnimatedActor)world.monsters.elementAt(j)).originX+1;
                                pctVec.addElement(pct);
                            }
                        }
                    } else {
                        pct[0] = world.hero.originY;
                        pct[1] = world.hero.originX+1;
                        pctVec.addElement(pct);
                    }
                    // With no target found, the caster is freed at once, because no child exists
                    // to free it later.
                    if (pctVec.size() == 0) {
                        eff.isBlocked = false;
                    }
                    break;
                case 8:
                    // Type 8 spawns four children, 30 units out on each side of the caster.
                    for (int j = 0; j < 4; j++) {
                        pct = new int[2];
                        pct[0] = eff.originY;
                        pct[1] = eff.originX;
                        switch (j) {
                            case 2:
                                pct[0] -= 30;
                                pct[1] += 15;
                                break;
                            case 3:
                                pct[0] += 30;
                                pct[1] += 15;
                                break;
                            case 1:
                                pct[1] += 30;
                                break;
                            case 0:
                                pct[1] -= 30;
                                break;
                        }
                        pctVec.addElement(pct);
                    }
                    break;
                case 9:
                    // Type 9 builds 30 spawn points in three rows of ten. In each row, entries
                    // with j % 10 below 5 line up along the top edge of the view and the rest
                    // along its right edge. offset = (j / 10) * 40 plus up to 20 at random, so
                    // each later row starts 40 further out. For j = 12, j % 10 = 2 and offset = 40
                    // + random.
                    for (int j = 0; j < 30; j++) {
                        pct = new int[2];
                        if (j%10 < 5) {
                            int offset = j/10*40;
                            offset += DrawUtil.randomUpTo(20);
                            pct[0] = world.viewX+(j%5)*GameMain.canvas.screenWidth/5-DrawUtil.randomUpTo(10)+offset;
                            pct[1] = world.viewY-offset;
                        } else if (j%10 < 10) {
                            int offset = j/10*40;
                            offset += DrawUtil.randomUpTo(20);
                            pct[1] = world.viewY+(j%5)*GameMain.canvas.screenHeight/5-DrawUtil.randomUpTo(10)+offset;
                            pct[0] = world.viewX+GameMain.canvas.screenWidth+offset;
                        }
                        pctVec.addElement(pct);
                    }
                    break;
                case 10:
                    // Type 10 spawns four children in an arc: two at ±60 with +5 and two at ±20
                    // with +25.
                    for (int j = 0; j < 4; j++) {
                        pct = new int[2];
                        pct[0] = eff.originY;
                        pct[1] = eff.originX;
                        switch (j) {
                            case 0:
                                pct[0] -= 60;
                                pct[1] += 5;
                                break;
                            case 1:
                                pct[0] -= 20;
                                pct[1] += 25;
                                break;
                            case 2:
                                pct[0] += 20;
                                pct[1] += 25;
                                break;
                            case 3:
                                pct[0] += 60;
                                pct[1] += 5;
                                break;
                        }
                        pctVec.addElement(pct);
                    }
                    break;
                case 11:
                    // Type 11 stacks four children on the hero, and type 15 one, and only for a
                    // caster whose kind is not 1.
                    if (eff.kind != 1) {
                        for (int j = 0; j < 4; j++) {
                            pctVec.addElement(new int[] {world.hero.originY, world.hero.originX+1});
                        }
                    }
                    break;
                case 12:
                    pct = new int[2];
                    pct[0] = eff.originY-36;
                    pct[1] = eff.originX-13;
                    pctVec.addElement(pct);
                    break;
                case 14:
                    for (int j = 0; j < 3; j++) {
                        pct = new int[2];
                        switch (eff.frameIndex%4) {
                            case 0:
                                pct[0] = eff.originY;
                                pct[1] = eff.originX-(j+1)*30;
                                break;
                            case 1:
                                pct[0] = eff.originY;
                                pct[1] = eff.originX+(j+1)*30;
                                break;
                            case 2:
                                pct[0] = eff.originY-(j+1)*30;
                                pct[1] = eff.originX;
                                break;
                            case 3:
                                pct[0] = eff.originY+(j+1)*30;
                                pct[1] = eff.originX;
                                break;
                        }
                        pctVec.addElement(pct);
                    }
                    break;
                case 15:
                    if (eff.kind != 1) {
                        pctVec.addElement(new int[] {world.hero.originY, world.hero.originX+1});
                    }
                    break;
            }
            int l = pctVec.size();
            CombatUnit[] eh = new CombatUnit[l];
            for (int j = 0; j < l; j++) {
                // Each child copies the cast unit's sprite, type, slot, level and caster, then
                // gets its own scaled values. extraA and extraB keep the spawn point, which
                // updateActors uses as the range centre for types 2, 6, 8 and 12 and as the reset
                // point for type 9.
                eh[j] = new CombatUnit(unit.world, unit.spriteId, unit.typeId, unit.slot);
                eh[j].level = unit.level;
                eh[j].effect = unit.effect;
                scaleForLevel(eh[j]);
                int[] bl = (int[])pctVec.elementAt(j);
                eh[j].originY = bl[0];
                eh[j].originX = bl[1];
                eh[j].extraA = bl[0];
                eh[j].extraB = bl[1];
                switch (spell.type) {
                    case 12:
                        eh[j].playFrame(1, 0, -1);
                        eh[j].clampAtEnd = true;
                        eh[j].loops = true;
                        eh[j].speed = 6;
                        eh[j].defaultDelay = 2;
                        break;
                    case 11:
                    case 15:
                        eh[j].playFrame(0, 0, 1);
                        eh[j].defaultDelay = 2;
                        eh[j].effect.clampAtEnd = true;
                        break;
                    case 8:
                        eh[j].playFrame(actor.frameIndex%4, 0, -1);
                        eh[j].speed = 3;
                        eh[j].defaultDelay = 2;
                        break;
                    case 7:
                        eh[j].playFrame(0, 0, 1);
                        eh[j].defaultDelay = 2;
                        eh[j].speed = 6;
                        if (eh[j].slot == -1) {
                            eh[j].effect.clampAtEnd = true;
                        }
                        break;
                    case 10:
                        eh[j].playFrame(0, 0, -1);
                        // Setting targetIndex here starts the staggered countdown that
                        // updateActors reads for type 10.
                        eh[j].targetIndex = (j+1)*20+100;
                        eh[j].defaultDelay = 2;
                        eh[j].loops = true;
                        break;
                    case 6:
                        // Type 6 plays frame 4 first and then queues the hero's facing frame. The
                        // caster is clamped until updateActors hands the clamp over to the child.
                        eh[j].playFrame(4, 0, 2);
                        eh[j].queueFrame(world.hero.frameIndex%4, 0, 1);
                        actor.clampAtEnd = true;
                        eh[j].speed = (byte)8;
                        eh[j].defaultDelay = 2;
                        break;
                    case 5:
                        eh[j].playFrame(0, 0, 1);
                        // For type 5, the child's lifetime counter is its scaled hpBase.
                        eh[j].targetIndex = eh[j].hpBase;
                        eh[j].clampAtEnd = true;
                        break;
                    case 4:
                        eh[j].playFrame(0, 0, 1);
                        break;
                    case 3:
                        eh[j].playFrame(0, 0, 1);
                        break;
                    case 2:
                        eh[j].playFrame(actor.frameIndex%4, 0, 3);
                        eh[j].clampAtEnd = true;
                        eh[j].speed = (byte)6;
                        eh[j].defaultDelay = 2;
                        break;
                    case 1:
                        eh[j].playFrame(0, 0, -1);
                        eh[j].loops = true;
                        // Buff types 0 and 1 live for spell.area frames, unless a shield buff runs
                        // out before that.
                        eh[j].targetIndex = spell.area;
                        break;
                    case 0:
                        eh[j].playFrame(j, 0, -1);
                        eh[j].targetIndex = spell.area;
                        eh[j].loops = true;
                        eh[j].defaultDelay = 2;
                        break;
                    case 9:
                        int frame = 0;
                        // Among the 30 type-9 children, j = 3, 13 and 23 use frame 2, and the
                        // other multiples of 5 use frame 1. The rest use frame 0, which sets their
                        // drift step in updateActors.
                        if (j != 3 && j != 13 && j != 23) {
                            if (j%5 == 0) {
                                frame = 1;
                            }
                        } else {
                            frame = 2;
                        }
                        eh[j].targetIndex = spell.area;
                        eh[j].playFrame(frame, 0, -1);
                        eh[j].loops = true;
                        break;
                    case 14:
                        eh[j].playFrame(0, 0, 1);
                        eh[j].loops = true;
                        eh[j].defaultDelay = 2;
                        break;
                    default:
                        break;
                }
                // The spell's ascending flag decides which vector receives the child. updateActors
                // reads both, so either one gets updated.
                if (spell.ascending) {
                    world.skillQueue.addElement(eh[j]);
                } else {
                    world.unitList.addElement(eh[j]);
                }
            }
        }
    }
    /**
     * Adds amount to the bonus total chosen by counterKind, 0 through 6, in the order of the bonus
     * fields. Any other kind is ignored, and a negative amount lowers the total.
     */
    public final void addToCounter(int counterKind, int amount) {
        switch (counterKind) {
            case 0:
                this.bonusMaxHp += amount;
                break;
            case 1:
                this.bonusMaxMp += amount;
                break;
            case 2:
                this.bonusAttack += amount;
                break;
            case 3:
                this.bonusDefense += amount;
                break;
            case 4:
                this.bonusMagicAttack += amount;
                break;
            case 5:
                this.bonusMagicDefense += amount;
                break;
            case 6:
                this.bonusDodge += amount;
                break;
        }
    }
}
