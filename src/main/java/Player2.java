/*
 * Keeps the hero's attributes, equipment, inventory and skills, and turns them into combat
 * numbers. recalcStats rebuilds maxHp, maxMp, attack, defense, magicAttack, magicDefense and
 * dodgeRate in a fixed order: attributes times per-point factors, then equipment stats, then the
 * matching-set bonus, then bonuses held in world.projectiles. Attribute points are spent in two
 * phases: addStat moves points into per-stat bonuses, clearTempBonuses undoes them, and
 * syncEnergyMax keeps them. Inventory entries use frameCount as a stack count, while equipped
 * pieces use it as durability, which applyDamage wears down. useSkill maps four keys to learned
 * skills in the shared static skills table.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class Player2 extends Actor {
   /**
    * nextLevelExp is set from expForLevel whenever the level changes, and levelUp restarts exp at
    * 0.
    */
   public int nextLevelExp = 1;
   public int exp = 1;
   /**
    * Each attribute comes as a triple: the base value that restoreBaseStats restores, the current
    * value that includes spent points, and a bonus counting points spent by addStat that
    * syncEnergyMax has not yet kept.
    */
   public int baseAgi;
   public int agi;
   public int agiBonus;
   public int baseStr;
   public int str;
   public int strBonus;
   public int baseVit;
   public int vit;
   public int vitBonus;
   public int baseSpi;
   public int spi;
   /**
    * Per-point factors read only by recalcStats. Note that magicAttack is scaled from agi, not
    * spi.
    */
   public int magicAttackPerAgi;
   public int attackPerStr;
   public int defensePerVit;
   public int hpPerVit;
   public int mpPerSpi;
   public int spiBonus;
   public int magicDefensePerSpi;
   /**
    * recalcStats starts dodgeRate from this value before adding equipment, set and external
    * bonuses.
    */
   public int baseDodgeRate;
   public int dodgeRate;
   /**
    * Upper bound for freeAttrPoints while points are being spent. levelUp adds 5, syncEnergyMax
    * lowers it to what is left, and restoreBaseStats recomputes it when world.gameOver is set.
    */
   public int attrPointPool;
   public int freeAttrPoints;
   /**
    * Both counters feed only the point totals that restoreBaseStats rebuilds.
    */
   public int attrPointsEarned = 0;
   public int skillPointsEarned = 0;
   public int freeSkillPoints;
   /**
    * equipment is indexed by an item's roleIndex. Index 0 is the one whose change reloads the
    * weapon animations.
    */
   public final int weaponSlot = 0;
   public final int helmSlot = 1;
   public final int armorSlot = 2;
   public final int bootsSlot = 3;
   public final int ringSlot = 4;
   public final int amuletSlot = 5;
   /**
    * -1 means no set is complete. Otherwise it holds the shared stateIndex of the set minus 5, and
    * each level adds 5 to dodgeRate.
    */
   int shineLevel = -1;
   public Animation shineAnim = null;
   public Animation weaponAnim = null;
   public Animation swordGlowAnim = null;
   /**
    * Static, so every Player2 shares it. An entry is null until the skill is learned. mpBase
    * serves as the readiness counter: a skill can fire only at 0, and paying its cost sets the
    * counter to the table's delay.
    */
   public static CombatUnit[] skills = new CombatUnit[MagicTable.entryCount];
   /**
    * Holds FrameInfo entries: roleIndex is the item type, stateIndex the variant, and frameCount
    * the stack size.
    */
   public Vector inventory = new Vector(10, 5);
   public FrameInfo[] equipment = new FrameInfo[6];
   public Enemy lastTarget;
   public int level;
   public int defenseRating = 0;
   public int statusTick = 0;
   public boolean justLeveled = false;
   public boolean skillActive = false;
   public boolean wasHit = false;
   public int skillCounter = 0;
   /**
    * Skill ids bound to the four skill keys in useSkill. -1 marks an empty binding.
    */
   int[] skillIds = new int[]{-1, -1, -1, -1};
   /**
    * Two {type, state} pairs for useQuickSlot. -1 marks an empty slot.
    */
   int[][] quickSlots = new int[][]{{-1, -1}, {-1, -1}};
   int[] taskFlags = new int[GameState.index];
   int curTask = -1;
   boolean critical = false;
   /**
    * Three recent values, newest first, kept by pushRecent.
    */
   int[] bonusValues = new int[]{-1, -1, -1};
   int bonusTextOffset = 0;

   /**
    * The Actor is built with fixed arguments. None of this constructor's parameters are used.
    */
   public Player2(GameMain game, byte kind, int x, int y, int layer) {
      super(game, (byte)0, 0, 0, 0, 1);
   }

   /**
    * Each required id is looked up one rank below this skill. The check fails when that skill is
    * unlearned or its level is under the entry's limit. An entry with no requiredIds passes. For
    * example, a rank-2 skill that needs id 4 at limit 3 fails while skills[index] has level 2.
    */
   public static boolean prereqsMet(int skillId) {
      boolean met = false;
      MagicEntry entry = MagicTable.get(skillId);
      if (entry.requiredIds != null) {
         for(int i = 0; i < entry.requiredIds.length; ++i) {
            MagicEntry required = MagicTable.find(entry.rank - 1, entry.requiredIds[i]);
            if(skills[required.index] == null || skills[required.index].level < required.limit) {
               return met;
            }
         }

         return true;
      } else {
         return true;
      }
   }

   /**
    * Starts from the inherited visionRange and compounds it once per level, capped at 50 levels.
    * Integer division truncates each step, so a start of 100 gives 120 for level 1 and 144 for
    * level 2.
    */
   private int expForLevel(int targetLevel) {
      int exp = this.visionRange;
      if (targetLevel > 50) {
         targetLevel = 50;
      }

      // each level needs a fifth more than the one before
      for(int i = 1; i <= targetLevel; ++i) {
         exp += exp / 5;
      }

      return exp;
   }

   /**
    * Each socket row holds a gem type, a gem state and a filled flag, and a flag of 0 marks an
    * open socket. Items without a socket array have no free socket.
    */
   public static boolean hasFreeSocket(FrameInfo item) {
      boolean free = false;
      if (item.sockets != null) {
         for(int i = 0; i < item.sockets.length; ++i) {
            if (item.sockets[i][2] == 0) {
               return true;
            }
         }

         return free;
      } else {
         return free;
      }
   }

   /**
    * recalcStats runs before health and mana are refilled, so they are filled to the new maximums.
    */
   public final void refreshStats() {
      this.recalcStats();
      this.loadWeaponAnims();
      this.nextLevelExp = this.expForLevel(this.level);
      this.curHp = this.maxHp;
      this.curMp = this.maxMp;
   }

   public final void autoRecover() {
      int amount;
      // Status 3 costs health every third frame and status 1 every 25th. The loss is half of
      // statusPower plus a random part, and it is skipped when it would take the last of the health.
      if (this.statusTimer % 3 == 0 && this.statusType == 3) {
         // The loss is half the power plus a random part bounded by it. For example, a power of 10
         // gives 5 plus DrawUtil.randomUpTo(10). pushHistory records each loss taken.
         amount = this.statusPower / 2 + DrawUtil.randomUpTo(this.statusPower);
         if(this.curHp > amount) {
            this.curHp -= amount;
            this.pushHistory(amount);
         }
      } else if(this.statusTimer % 25 == 0 && this.statusType == 1) {
         amount = this.statusPower / 2 + DrawUtil.randomUpTo(this.statusPower);
         if(this.curHp > amount) {
            this.curHp -= amount;
            this.pushHistory(amount);
         }
      }

   }

   /**
    * Undoes points that addStat has spent but syncEnergyMax has not kept. The free count returns
    * to the pool, each attribute loses its bonus, and the stats are rebuilt.
    */
   public final void clearTempBonuses() {
      this.freeAttrPoints = this.attrPointPool;
      this.str -= this.strBonus;
      this.strBonus = 0;
      this.vit -= this.vitBonus;
      this.vitBonus = 0;
      this.agi -= this.agiBonus;
      this.agiBonus = 0;
      this.spi -= this.spiBonus;
      this.spiBonus = 0;
      this.recalcStats();
   }

   /**
    * The key codes 256, 1024, 16384 and 65536 select skillIds 0 to 3. The method does nothing
    * while the hero is blocked, or unless this actor is in group 0 or 1. attackBase is the price,
    * and it must be strictly less than the current health or mana, so a cast never spends the pool
    * down to 0.
    */
   public final void useSkill(int key) {
      boolean paid = false;
      if (!world.hero.isBlocked && (this.isInGroup(1) || this.isInGroup(0))) {
         int skill;
         switch(key) {
         case 256:
            if (this.skillIds[0] != -1) {
               skill = this.skillIds[0];
               break;
            }
            skill = -1;
            break;
         case 1024:
            if (this.skillIds[1] != -1) {
               skill = this.skillIds[1];
               break;
            }
            skill = -1;
            break;
         case 16384:
            if(this.skillIds[2] != -1) {
               skill = this.skillIds[2];
               break;
            }
            skill = -1;
            break;
         case 65536:
            if(this.skillIds[3] != -1) {
               skill = this.skillIds[3];
               break;
            }
            skill = -1;
            break;
         default:
            skill = -1;
            break;
         }

         if (skill == -1) {
            world.queueMessage("\u8fd8\u672a\u51c6\u5907\u597d");
         } else {
            CombatUnit unit = skills[skill];
            // While the readiness counter is above 0, the key press is ignored with no message.
            if (unit.mpBase == 0) {
               // cost type 0 is paid with health, anything else with mana
               if (MagicTable.get(skills[skill].typeId).costType == 0) {
                  if (world.hero.curHp > skills[skill].attackBase) {
                     world.hero.curHp -= skills[skill].attackBase;
                     paid = true;
                  } else {
                     world.queueMessage("\u8840\u91cf\u4e0d\u8db3");
                  }
               } else if (world.hero.curMp > skills[skill].attackBase) {
                  world.hero.curMp -= skills[skill].attackBase;
                  paid = true;
               } else {
                  world.queueMessage("\u9b54\u529b\u4e0d\u8db3");
               }

               // After payment the skill starts its delay and blocks the hero. The animation then
               // depends on the id: 12 plays frame 40 once and queues 41 to repeat. 4 and 5 use
               // row 8 and 9 uses row 9, neither setting skillActive. Every other skill uses row 5
               // and sets skillActive.
               if (paid) {
                  unit.mpBase = MagicTable.get(skill).delay;
                  world.hero.isBlocked = true;
                  if (skill == 12) {
                     this.playFrame(40, 0, 1);
                     this.queueFrame(41, 0, -1);
                     this.skillActive = true;
                  } else if (skill != 5 && skill != 4) {
                     if (skill == 9) {
                        this.playFrame(this.frameIndex % 4, 9, 1);
                     } else {
                        this.playFrame(this.frameIndex % 4, 5, 1);
                        this.skillActive = true;
                     }
                  } else {
                     this.playFrame(this.frameIndex % 4, 8, 1);
                  }

                  // The effect itself is started through world.projectiles, with this actor as the
                  // source.
                  world.projectiles.startAction(skills[skill], this);
               }
            }
         }

      }
   }

   public final void loadWeaponAnims() {
      int weaponId = 0;
      if (this.equipment[0] != null) {
         // The item's rank field names the files. For example, id 3 loads weap3.ani and daog3.png.
         // Id 0 keeps the default glow image.
         weaponId = ItemTable.getItem(this.equipment[0]).imageId;
      }

      // The glow animation is built only once. Later calls swap only its image.
      if (this.swordGlowAnim == null) {
         this.swordGlowAnim = new Animation("/weapons/daoguang.ani");
      }

      // The weapon animation is rebuilt on every call, from weap0.ani when the weapon slot is
      // empty.
      this.weaponAnim = null;
      StringBuffer path = new StringBuffer("/weapons/weap");
      path.append(weaponId);
      path.append(".ani");
      this.weaponAnim = new Animation(path.toString());
      if (weaponId != 0) {
         path = new StringBuffer("/weapons/daog");
         path.append(weaponId).append(".png");
         // The image field is cleared first, so the loader receives null rather than the previous
         // weapon's glow.
         this.swordGlowAnim.image = null;
         this.swordGlowAnim.image = DrawUtil.loadImageIfNull(this.swordGlowAnim.image, path.toString());
      }

   }

   /**
    * Returns the digit count of the stat that drawStatValue draws for the same index. Unknown indices
    * count as 1.
    */
   public final int getStatValue(int stat) {
      int digits;
      switch(stat) {
      case 0:
         digits = DrawUtil.countDigits(this.str);
         break;
      case 1:
         digits = DrawUtil.countDigits(this.vit);
         break;
      case 2:
         digits = DrawUtil.countDigits(this.agi);
         break;
      case 3:
         digits = DrawUtil.countDigits(this.spi);
         break;
      case 4:
         digits = DrawUtil.countDigits(this.freeAttrPoints);
         break;
      case 5:
         digits = DrawUtil.countDigits(this.attack);
         break;
      case 6:
         digits = DrawUtil.countDigits(this.defense);
         break;
      case 7:
         digits = DrawUtil.countDigits(this.magicAttack);
         break;
      case 8:
         digits = DrawUtil.countDigits(this.magicDefense);
         break;
      case 9:
         digits = DrawUtil.countDigits(this.dodgeRate);
         break;
      case 10:
         digits = DrawUtil.countDigits(this.freeSkillPoints);
         break;
      default:
         digits = 1;
      }

      return digits;
   }

   /**
    * Returns null for any index outside the inventory, including every index when the inventory is
    * empty.
    */
   public final FrameInfo getItem(int index) {
      return index >= 0 && index <= this.inventory.size() - 1 ? (FrameInfo)this.inventory.elementAt(index) : null;
   }

   /**
    * Draws "+N" for the four attributes only, and nothing when the bonus is 0. The x parameter is
    * unused, and the text always starts at 28.
    */
   public final void drawStatBonus(Graphics g, int stat, int x, int y) {
      switch(stat) {
      case 0:
         if (this.strBonus != 0) {
            DrawUtil.drawSpriteDigits(g, 28, y, "+".concat(String.valueOf(this.strBonus)), 1, false);
         }
         break;
      case 1:
         if (this.vitBonus != 0) {
            DrawUtil.drawSpriteDigits(g, 28, y, "+".concat(String.valueOf(this.vitBonus)), 1, false);
         }
         break;
      case 2:
         if (this.agiBonus != 0) {
            DrawUtil.drawSpriteDigits(g, 28, y, "+".concat(String.valueOf(this.agiBonus)), 1, false);
         }
         break;
      case 3:
         if (this.spiBonus != 0) {
            DrawUtil.drawSpriteDigits(g, 28, y, "+".concat(String.valueOf(this.spiBonus)), 1, false);
         }
      }

   }

   /**
    * Shows how equipping item would change one stat. stat + 2 moves into ItemTable.getStat's index
    * order, so stat 0 is attack. For example, a candidate with attack 12 against an equipped 15
    * gives -3, drawn "-3" in color 2. A difference of 0 draws nothing, and hideSign drops the sign
    * but keeps the color.
    */
   public final void drawItemDiff(Graphics g, int stat, FrameInfo item, int x, int y, boolean hideSign) {
      if (item != null) {
         String sign = "";
         int diff = ItemTable.getStat(item, stat + 2);
         if (this.equipment[item.roleIndex] != null) {
            diff -= ItemTable.getStat(this.equipment[item.roleIndex], stat + 2);
         }

         int color = 1;
         if (diff < 0) {
            sign = "-";
            diff *= -1;
            color = 2;
         } else if (diff > 0) {
            sign = "+";
         }

         if (!sign.equals("")) {
            DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(hideSign ? "" : sign).concat(String.valueOf(diff)), color, false);
         }

      }
   }

   /**
    * A fresh reference for the slot's {type, state} is used, so useItem removes one matching
    * inventory unit. The slot is cleared once no units remain, and the keys are cleared so a held
    * key does not repeat the use.
    */
   public final void useQuickSlot(boolean first) {
      int itemType;
      int itemState;
      if (first) {
         itemType = this.quickSlots[0][0];
         itemState = this.quickSlots[0][1];
      } else {
         itemType = this.quickSlots[1][0];
         itemState = this.quickSlots[1][1];
      }

      if (itemType != -1) {
         this.useItem(ItemTable.newRef(itemType, itemState));
         if (!this.hasItems(itemType, itemState, 1)) {
            if (first) {
               this.quickSlots[0][0] = -1;
               this.quickSlots[0][1] = -1;
            } else {
               this.quickSlots[1][0] = -1;
               this.quickSlots[1][1] = -1;
            }
         }

         GameMain.canvas.clearKeys();
      }
   }

   /**
    * Only the first entry with the same type and variant is touched. A stackable entry, one whose
    * category is not 0, loses one unit and is dropped at 0. Any other entry is removed whole.
    */
   public final boolean removeItem(FrameInfo item) {
      boolean removed = false;
      int count = this.inventory.size();

      for(int i = 0; i < count; ++i) {
         FrameInfo entry = (FrameInfo)this.inventory.elementAt(i);
         if (entry.roleIndex == item.roleIndex && entry.stateIndex == item.stateIndex) {
            if (ItemTable.ITEM_TYPES[entry.roleIndex].category != 0) {
               --entry.frameCount;
               if (entry.frameCount <= 0) {
                  this.inventory.removeElementAt(i);
               }
            } else {
               this.inventory.removeElementAt(i);
            }
            break;
         }
      }

      return removed;
   }

   /**
    * slot is an inventory position offset by 6, so slot 8 takes inventory element 2. Nothing
    * changes when the item's level is above the hero's. getStat indices 0 to 6 stand for maxHp,
    * maxMp, attack, defense, magicAttack, magicDefense and dodgeRate. The old piece's values are
    * subtracted and the new one's added, so the totals stay in step without a full recalcStats.
    */
   public final boolean equipItem(FrameInfo item, int slot) {
      boolean equipped = false;
      UnitStats stats = ItemTable.getItem(item);
      if (stats.level <= this.level) {
         FrameInfo previous;
         int setState;
         if (this.shineLevel != -1) {
            // The current set bonus is taken off first, so it can be added again from scratch once
            // the new piece is in place. For example, shineLevel 2 removes 10.
            this.dodgeRate -= this.shineLevel * 5;
         }

         this.inventory.removeElementAt(slot - 6);
         // The displaced piece goes to the end of the inventory, so the index already removed
         // above is not disturbed.
         if (this.equipment[item.roleIndex] != null) {
            previous = null;
            previous = this.equipment[item.roleIndex];
            this.inventory.addElement(previous);
            this.maxHp -= ItemTable.getStat(this.equipment[item.roleIndex], 0);
            this.maxMp -= ItemTable.getStat(this.equipment[item.roleIndex], 1);
            this.attack -= ItemTable.getStat(this.equipment[item.roleIndex], 2);
            this.defense -= ItemTable.getStat(this.equipment[item.roleIndex], 3);
            this.magicAttack -= ItemTable.getStat(this.equipment[item.roleIndex], 4);
            this.magicDefense -= ItemTable.getStat(this.equipment[item.roleIndex], 5);
            this.dodgeRate -= ItemTable.getStat(this.equipment[item.roleIndex], 6);
            previous = null;
            this.equipment[item.roleIndex] = null;
         }

         this.equipment[item.roleIndex] = item;
         boolean firstPiece = true;
         setState = -1;

         // slots 1..5 all of the same state of 5 or more form a shining set
         for(int i = 1; i < 6; ++i) {
            if (this.equipment[i] == null) {
               this.shineLevel = -1;
               setState = -1;
               break;
            }

            if (firstPiece) {
               setState = this.equipment[i].stateIndex;
               if (setState < 5) {
                  setState = -1;
                  this.shineLevel = -1;
                  break;
               }

               firstPiece = false;
            } else if (setState != this.equipment[i].stateIndex) {
               setState = -1;
               this.shineLevel = -1;
               break;
            }
         }

         // For example, five pieces all at state 7 give shineLevel 2 and add 10 to dodgeRate.
         if (setState != -1) {
            this.shineLevel = setState - 5;
            this.dodgeRate += this.shineLevel * 5;
            if (this.shineAnim == null) {
               this.shineAnim = new Animation("/shine.ani");
            }
         } else {
            this.shineAnim = null;
         }

         if (item.roleIndex == 0) {
            this.loadWeaponAnims();
         }

         this.maxHp += ItemTable.getStat(this.equipment[item.roleIndex], 0);
         this.maxMp += ItemTable.getStat(this.equipment[item.roleIndex], 1);
         this.attack += ItemTable.getStat(this.equipment[item.roleIndex], 2);
         this.defense += ItemTable.getStat(this.equipment[item.roleIndex], 3);
         this.magicAttack += ItemTable.getStat(this.equipment[item.roleIndex], 4);
         this.magicDefense += ItemTable.getStat(this.equipment[item.roleIndex], 5);
         this.dodgeRate += ItemTable.getStat(this.equipment[item.roleIndex], 6);
         equipped = true;
         return equipped;
      } else {
         world.showMessage("\u672a\u8fbe\u5230\u6b64\u88c5\u5907\u7b49\u7ea7");
         return equipped;
      }
   }

   /**
    * Only the first open socket is tried, and its success chance shrinks by 15 per socket index.
    * For socket 1 with a counter of 0 the gem fits when 75 exceeds a roll up to 100. A counter set
    * by useItem is subtracted from the roll, so it makes the gem more likely to fit. The counter
    * is reset on success, on failure and when no socket is open.
    */
   public final boolean socketGem(FrameInfo target, FrameInfo gem) {
      boolean socketed = false;

      for(int i = 0; i < target.sockets.length; ++i) {
         if (target.sockets[i][2] == 0) {
            // later sockets are harder to fill; the counter raises the chance
            if(90 - i * 15 > DrawUtil.randomUpTo(100) - GameMain.counter) {
               target.sockets[i][0] = gem.roleIndex;
               target.sockets[i][1] = gem.stateIndex;
               target.sockets[i][2] = 1;
               GameMain.counter = 0;
               socketed = true;
            } else {
               GameMain.counter = 0;
            }

            return socketed;
         }
      }

      GameMain.counter = 0;
      return socketed;
   }

   /**
    * The stat indices are those of getStatValue. The four attributes draw in color 2 while they
    * hold points that have not been kept, and the width parameter is not used.
    */
   public final void drawStatValue(Graphics g, int stat, int x, int y, int width) {
      switch(stat) {
      case 0:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.str).concat(""), this.strBonus == 0 ? 0 : 2, false);
         break;
      case 1:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.vit).concat(""), this.vitBonus == 0 ? 0 : 2, false);
         break;
      case 2:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.agi).concat(""), this.agiBonus == 0 ? 0 : 2, false);
         break;
      case 3:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.spi).concat(""), this.spiBonus == 0 ? 0 : 2, false);
         break;
      case 4:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.freeAttrPoints).concat(""), 0, false);
         break;
      case 5:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.attack).concat(""), 0, false);
         break;
      case 6:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.defense).concat(""), 0, false);
         break;
      case 7:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.magicAttack).concat(""), 0, false);
         break;
      case 8:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.magicDefense).concat(""), 0, false);
         break;
      case 9:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.dodgeRate).concat(""), 0, false);
         break;
      case 10:
         DrawUtil.drawSpriteDigits(g, x, y, String.valueOf(this.freeSkillPoints).concat(""), 0, false);
      }

   }

   /**
    * A stackable item first tops up the first matching stack below 50, and the overflow becomes
    * new stacks of at most 50 each. For example, a stack of 45 plus 12 becomes 50, and a new stack
    * of 7 is added. The passed item's frameCount is changed, and for stackables only new
    * references are stored.
    */
   public final void addItem(FrameInfo item) {
      if (ItemTable.ITEM_TYPES[item.roleIndex].category != 0) {
         int count = this.inventory.size();

         // stacks hold at most 50
         for(int i = 0; i < count; ++i) {
            FrameInfo stack = (FrameInfo)this.inventory.elementAt(i);
            if (item.roleIndex == stack.roleIndex && item.stateIndex == stack.stateIndex && stack.frameCount < 50) {
               stack.frameCount += item.frameCount;
               if (stack.frameCount <= 50) {
                  return;
               }

               item.frameCount = stack.frameCount - 50;
               stack.frameCount = 50;
               break;
            }
         }

         while(item.frameCount > 0) {
            FrameInfo newStack = ItemTable.newRef(item.roleIndex, item.stateIndex);
            if (item.frameCount > 50) {
               newStack.frameCount = 50;
            } else {
               newStack.frameCount = item.frameCount;
            }

            this.inventory.addElement(newStack);
            item.frameCount -= 50;
         }
      } else {
         this.inventory.addElement(item);
      }

   }

   /**
    * Only item.roleIndex is used to find the slot. Any unequip resets the weapon animation to
    * weap0 and drops the set bonus before the stats are rebuilt.
    */
   public final void unequipItem(FrameInfo item) {
      this.inventory.addElement(this.equipment[item.roleIndex]);
      this.equipment[item.roleIndex] = null;
      this.weaponAnim = null;
      this.weaponAnim = new Animation("/weapons/weap0.ani");
      this.shineLevel = -1;
      this.shineAnim = null;
      this.recalcStats();
   }

   /**
    * One loop of six clears all equipment slots, the first four skill bindings and both quick
    * slots. Stats are rebuilt only after the base attributes are restored.
    */
   public final void resetAll() {
      this.inventory.removeAllElements();
      this.lastTarget = null;

      for(int i = 0; i < 6; ++i) {
         this.equipment[i] = null;
         if (i < 4) {
            this.skillIds[i] = -1;
         }

         if (i < 2) {
            this.quickSlots[i][0] = -1;
            this.quickSlots[i][1] = -1;
         }
      }

      this.restoreBaseStats();
      this.recalcStats();
      this.loadWeaponAnims();
      this.nextLevelExp = this.expForLevel(this.level);
      this.curHp = this.maxHp;
      this.curMp = this.maxMp;
      this.exp = 0;
   }

   public final void resetVitals() {
      this.isDead = false;
      this.curHp = this.maxHp;
      this.curMp = this.maxMp;
   }

   /**
    * Keeps the points spent by addStat: what is still free becomes the new pool, and the bonuses
    * are zeroed so the raised attributes become permanent. After this, clearTempBonuses can no
    * longer undo them.
    */
   public final void syncEnergyMax() {
      this.attrPointPool = this.freeAttrPoints;
      this.strBonus = 0;
      this.vitBonus = 0;
      this.agiBonus = 0;
      this.spiBonus = 0;
   }

   public final boolean hasTempBonus() {
      return this.strBonus != 0 || this.vitBonus != 0 || this.agiBonus != 0 || this.spiBonus != 0;
   }

   /**
    * The static skills table is emptied, which affects every Player2. When world.gameOver is set
    * the point totals are rebuilt. For example, level 10 with 3 earned points gives a pool of 53
    * and 13 skill points.
    */
   public final void restoreBaseStats() {
      int i = 0;
      this.skillIds[0] = -1;
      this.skillIds[1] = -1;
      this.skillIds[2] = -1;
      this.skillIds[3] = -1;
      this.str = this.baseStr;
      this.vit = this.baseVit;
      this.agi = this.baseAgi;
      this.spi = this.baseSpi;
      this.dodgeRate = this.baseDodgeRate;
      if (world.gameOver) {
         this.attrPointPool = this.level * 5 + this.attrPointsEarned;
         this.freeAttrPoints = this.attrPointPool;
         this.freeSkillPoints = this.level + this.skillPointsEarned;
      }

      if (skills != null) {
         for(; i < MagicTable.entryCount; ++i) {
            skills[i] = null;
         }
      }

      this.recalcStats();
   }

   /**
    * The full pool becomes free again and one skill point is added. exp restarts at 0 rather than
    * keeping any surplus.
    */
   public final void levelUp() {
      ++this.level;
      this.attrPointPool += 5;
      this.freeAttrPoints = this.attrPointPool;
      ++this.freeSkillPoints;
      this.nextLevelExp = this.expForLevel(this.level);
      this.exp = 0;
      this.curHp = this.maxHp;
      this.curMp = this.maxMp;
      this.justLeveled = true;
   }

   /**
    * The set check here starts from slot 1's stateIndex when it is 5 or more, and it is dropped at
    * any slot from 1 to 5 that is empty or differs. Slot 0 never takes part. For example, state 6
    * in all five slots gives shineLevel 1 and 5 more dodge.
    */
   public final void recalcStats() {
      this.maxHp = this.vit * this.hpPerVit;
      this.maxMp = this.spi * this.mpPerSpi;
      this.attack = this.str * this.attackPerStr;
      this.defense = this.vit * this.defensePerVit;
      this.magicAttack = this.agi * this.magicAttackPerAgi;
      this.magicDefense = this.spi * this.magicDefensePerSpi;
      this.dodgeRate = this.baseDodgeRate;
      this.shineLevel = -1;
      this.shineAnim = null;
      if (this.equipment[1] != null && this.equipment[1].stateIndex >= 5) {
         this.shineLevel = this.equipment[1].stateIndex;
      }

      for(int i = 0; i < this.equipment.length; ++i) {
         if (this.equipment[i] != null) {
            this.maxHp += ItemTable.getStat(this.equipment[i], 0);
            this.maxMp += ItemTable.getStat(this.equipment[i], 1);
            this.attack += ItemTable.getStat(this.equipment[i], 2);
            this.defense += ItemTable.getStat(this.equipment[i], 3);
            this.magicAttack += ItemTable.getStat(this.equipment[i], 4);
            this.magicDefense += ItemTable.getStat(this.equipment[i], 5);
            this.dodgeRate += ItemTable.getStat(this.equipment[i], 6);
         }

         if (i > 0 && this.shineLevel != -1 && (this.equipment[i] == null || this.shineLevel != this.equipment[i].stateIndex)) {
            this.shineLevel = -1;
         }
      }

      if (this.shineLevel != -1) {
         this.shineLevel -= 5;
         this.dodgeRate += this.shineLevel * 5;
         if (this.shineAnim == null) {
            this.shineAnim = new Animation("/shine.ani");
         }
      }

      // Bonuses held by world.projectiles are added after equipment. Rebuilding here picks up
      // any change to them.
      this.maxHp += world.projectiles.bonusMaxHp;
      this.maxMp += world.projectiles.bonusMaxMp;
      this.attack += world.projectiles.bonusAttack;
      this.defense += world.projectiles.bonusDefense;
      this.magicAttack += world.projectiles.bonusMagicAttack;
      this.magicDefense += world.projectiles.bonusMagicDefense;
      this.dodgeRate += world.projectiles.bonusDodge;
      // Current health and mana are clamped because the rebuilt maximums can be lower, for example
      // after a piece is removed or breaks.
      if(this.curHp > this.maxHp) {
         this.curHp = this.maxHp;
      }

      if(this.curMp > this.maxMp) {
         this.curMp = this.maxMp;
      }

   }

   /**
    * In group 0 or 1 row 2 plays at once. Otherwise group 2 queues row 3 and group 3 queues row 4.
    */
   public final void castDefaultSkill() {
      this.isInGroup(3);
      if (!this.isInGroup(1) && !this.isInGroup(0)) {
         if (this.isInGroup(2)) {
            this.queueFrame(this.frameIndex % 4, 3, 1);
         } else if (this.isInGroup(3)) {
            this.queueFrame(this.frameIndex % 4, 4, 1);
         }
      } else {
         this.playFrame(this.frameIndex % 4, 2, 1);
      }

   }

   /**
    * Every seventh call wears one random equipped piece in slots 1 to 5. The weapon is never worn.
    * With nothing equipped the pick becomes -1, so statusTick is not reset and the next call tries
    * again.
    */
   public final int applyDamage(int damage, boolean physical) {
      int dealt = 0;
      ++this.statusTick;
      // every seventh hit wears down a random equipped piece
      if (this.statusTick > 6) {
         Vector worn = new Vector(5);

         for(int i = 1; i < this.equipment.length; ++i) {
            if (this.equipment[i] != null) {
               // Slot numbers are stored as strings and parsed back below to index equipment.
               worn.addElement(String.valueOf(i).concat(""));
            }
         }

         int pick = DrawUtil.randomUpTo(worn.size());
         if (pick == worn.size()) {
            --pick;
         }

         if (pick >= 0) {
            --this.equipment[Integer.parseInt(worn.elementAt(pick).toString())].frameCount;
            // At durability 0 the piece is destroyed and the stats are rebuilt. Below 10 a bubble
            // shows how much durability remains.
            if (this.equipment[Integer.parseInt(worn.elementAt(pick).toString())].frameCount == 0) {
               StringBuffer brokenMessage = new StringBuffer(ItemTable.getItem(this.equipment[Integer.parseInt(worn.elementAt(pick).toString())]).name);
               brokenMessage.append(" *\u5df2\u635f\u574f/ ");
               world.showMessage(brokenMessage.toString());
               this.equipment[Integer.parseInt(worn.elementAt(pick).toString())] = null;
               this.recalcStats();
            } else if (this.equipment[Integer.parseInt(worn.elementAt(pick).toString())].frameCount < 10) {
               StringBuffer wearMessage = new StringBuffer(ItemTable.getItem(this.equipment[Integer.parseInt(worn.elementAt(pick).toString())]).name);
               wearMessage.append(" \u8010\u4e45\u4e3a *").append(this.equipment[Integer.parseInt(worn.elementAt(pick).toString())].frameCount);
               world.showBubble(wearMessage.toString(), true);
            }

            this.statusTick = 0;
         }
      }

      if (this.curHp > 0) {
         // Defense plus its bonus is subtracted, along with a tenth of the damage, and a random
         // part up to a fifth is added. For example, 100 damage against 40 defense gives 50 to 70.
         int hit = (physical ? damage - this.defense - this.defenseBonus : damage - this.magicDefense - this.magicDefenseBonus) - damage / 10 + DrawUtil.randomUpTo(damage / 5);
         int roll = DrawUtil.randomUpTo(100);
         // With dodgeRate 30, a roll under 3 avoids the hit and a roll under 30 cuts it by a
         // third. A second, separate roll under 10 can still cancel the hit entirely.
         if (roll < this.dodgeRate / 10) {
            hit = 0;
         } else if (roll < this.dodgeRate) {
            hit -= hit / 3;
         }

         if (DrawUtil.randomUpTo(100) < this.dodgeRate / 3) {
            hit = 0;
         }

         if (hit > 0) {
            // 30 percent of the landed hits grow by a third, and critical records the outcome.
            if (DrawUtil.randomUpTo(100) < 30) {
               hit += hit / 3;
               this.critical = true;
            } else {
               this.critical = false;
            }

            if (hit < 0) {
               hit = 0;
            }

            // The shield absorbs damage before health does. If it is at least the hit, health is
            // untouched and 0 is returned.
            if(this.shield >= hit) {
               this.shield -= hit;
            } else {
               if(this.shield < hit) {
                  hit -= this.shield;
                  this.shield = 0;
               }

               // A hit that leaves exactly 0 health still sets wasHit. Health is floored at 0, and
               // only the part that passed the shield is returned.
               this.curHp -= hit;
               if(this.curHp < 0) {
                  this.curHp = 0;
               } else {
                  this.wasHit = true;
                  this.skillCounter = 0;
               }

               dealt = hit;
            }
         }
      }

      return dealt;
   }

   /**
    * Item ids 0 to 8 apply their stats to this hero. Ids 9 to 11 store attributes[6] in
    * GameMain.counter, which raises the next socketGem chance. One unit of the item is removed for
    * every id.
    */
   public final void useItem(FrameInfo item) {
      UnitStats stats = ItemTable.getItem(item);
      switch(stats.itemId) {
      case 0:
      case 1:
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
         ItemTable.applyItemStats(stats, this);
         break;
      case 9:
      case 10:
      case 11:
         GameMain.counter = stats.attributes[6];
      }

      this.removeItem(item);
   }

   /**
    * Sums frameCount over all matching entries until the amount is covered. For example, stacks of
    * 50 and 20 satisfy a request for 60, and an empty inventory always gives false.
    */
   public final boolean hasItems(int type, int state, int amount) {
      boolean enough = false;
      int count = this.inventory.size();

      for(int i = 0; i < count; ++i) {
         FrameInfo item = (FrameInfo)this.inventory.elementAt(i);
         if (item.roleIndex == type && item.stateIndex == state) {
            amount -= item.frameCount;
            if (amount <= 0) {
               enough = true;
               break;
            }
         }
      }

      return enough;
   }

   // an amount of -99 consumes every matching item
   public final boolean consumeItems(int type, int state, int amount) {
      int count = this.inventory.size();
      int index = 0;

      while(index < count) {
         FrameInfo item = (FrameInfo)this.inventory.elementAt(index);
         if (item.roleIndex != type || item.stateIndex != state) {
            ++index;
            continue;
         }

         if (ItemTable.ITEM_TYPES[item.roleIndex].category != 0) {
            --item.frameCount;
            if (amount != -99) {
               --amount;
            }

            if (item.frameCount <= 0) {
               this.inventory.removeElementAt(index);
            }
         } else {
            this.inventory.removeElementAt(index);
            if (amount != -99) {
               --amount;
            }
         }

         count = this.inventory.size();
         if (amount <= 0 && amount != -99) {
            return true;
         }
      }

      return amount == -99;
   }

   /**
    * Shifts the values one place toward the end, dropping the oldest. For example, [a, b, c]
    * becomes [d, a, b] after d.
    */
   public final void pushRecent(int action) {
      for(int i = 2; i > 0; --i) {
         this.bonusValues[i] = this.bonusValues[i - 1];
      }

      this.bonusValues[0] = action;
   }

   /**
    * Points are paid from freeAttrPoints, and negative points refund. If the balance would leave 0 to
    * attrPointPool it is clamped and no stat changes. For example, 3 energy and 5 points leaves 0 and
    * adds nothing.
    */
   public final void addStat(int stat, int points) {
      this.freeAttrPoints -= points;
      if (this.freeAttrPoints < 0) {
         this.freeAttrPoints = 0;
      } else if (this.freeAttrPoints > this.attrPointPool) {
         this.freeAttrPoints = this.attrPointPool;
      } else {
         switch(stat) {
         case 0:
            this.strBonus += points;
            // A refund may not take a bonus below 0, so points that syncEnergyMax has kept cannot
            // be taken back. For example, a bonus of 2 with -3 points would reach -1, so both the
            // bonus and the free count are restored.
            if (this.strBonus < 0) {
               this.strBonus -= points;
               this.freeAttrPoints += points;
               return;
            }

            this.str += points;
            break;
         case 1:
            this.vitBonus += points;
            if (this.vitBonus < 0) {
               this.vitBonus -= points;
               this.freeAttrPoints += points;
               return;
            }

            this.vit += points;
            break;
         case 2:
            this.agiBonus += points;
            if (this.agiBonus < 0) {
               this.agiBonus -= points;
               this.freeAttrPoints += points;
               return;
            }

            this.agi += points;
            break;
         case 3:
            this.spiBonus += points;
            if (this.spiBonus < 0) {
               this.spiBonus -= points;
               this.freeAttrPoints += points;
               return;
            }

            this.spi += points;
         }

         this.recalcStats();
      }

   }

   /**
    * Builds a new Vector ordered by type, then variant, following ItemTable.ITEM_TYPES. The
    * counter steps back after each removal, so the entry that moves into the freed slot is still
    * checked. Scanning stops once every entry has been moved.
    */
   public final void sortInventory() {
      Vector sorted = new Vector(10);
      int remaining = this.inventory.size();

      for(int type = 0; type < ItemTable.ITEM_TYPES.length; ++type) {
         for(int variant = 0; variant < ItemTable.ITEM_TYPES[type].entries.length; ++variant) {
            for(int i = 0; i < remaining; ++i) {
               FrameInfo item = (FrameInfo)this.inventory.elementAt(i);
               if (item.roleIndex == type && item.stateIndex == variant) {
                  sorted.addElement(item);
                  this.inventory.removeElementAt(i);
                  --i;
                  --remaining;
               }
            }
         }

         if (remaining == 0) {
            break;
         }
      }

      this.inventory = null;
      this.inventory = sorted;
   }
}
