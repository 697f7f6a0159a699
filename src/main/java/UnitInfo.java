/**
 * Profile from ConfigLoader.aiProfiles. A cost of -1 disables Enemy.moveSteps entirely.
 */
public final class UnitInfo
{
    public int hp = 0;
    public boolean isBoss = false;
    public int cost = 0;
    public int tileSet = 0;
    public int frames = 0;
    public boolean isHidden = false;
    public boolean isStatic = false;
    public boolean canAttack = false;
}
