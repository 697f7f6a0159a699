/**
 * Profile from ConfigLoader.aiProfiles. A kind of -1 disables Enemy.moveSteps entirely.
 */
public final class UnitInfo
{
    public int iq = 0;
    public boolean selfAttack = false;
    public int kind = 0;
    public int alertArea = 0;
    public int attackArea = 0;
    public boolean usesMagic = false;
    public boolean isStatic = false;
    public boolean canFly = false;
}
