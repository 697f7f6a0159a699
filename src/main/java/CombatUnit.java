/*
 * Extends AnimatedActor with a battle slot, base stat fields, a buff Vector, an effect actor and a
 * target index that starts at -1. The constructor fixes the remaining superclass arguments and
 * turns off looping.
 */
import java.util.Vector;

public final class CombatUnit extends AnimatedActor {
   public int slot;
   public int hpBase;
   public int mpBase;
   public int attackBase;
   public int defenseBase;
   public int extraA = 0;
   public int extraB = 0;
   public Vector buffs = null;
   public Actor effect;
   public int hitCount = 0;
   public int targetIndex = -1;
   public int level = 1;

   public CombatUnit(GameMain game, byte type, int id, int slot) {
      super(game, type, id, 0, 0, 0, 0, (byte)4, 2);
      this.slot = slot;
      this.loops = false;
   }
}
