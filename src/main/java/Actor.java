/**
 * Moving game character built on AnimatedActor, with tile coordinates, base stats and separate
 * bonus values, status and effect state, and HP/MP that start at 1. The constructor rounds the
 * spawn point down to a multiple of 4 pixels, both for the position given to AnimatedActor and for
 * snappedX/snappedY. followPath runs once per tick: it either gets a route from PathFinder and
 * walks it node by node through moveDirection, or steps 4 pixels diagonally toward a point.
 * moveDirection moves the actor only while frameIndex is 4 to 7, in the direction frameIndex % 4
 * gives. pushHistory keeps the three most recent values pushed.
 */
public class Actor extends AnimatedActor
{
    public int tileX;
    public int tileY;
    /**
     * Route from PathFinder as rows of {tileX, tileY}, with the target in row 0; null while no
     * route is being walked.
     */
    int[][] pathNodes;
    /**
     * Row of the node being approached; followPath counts it down from the last row toward 0.
     */
    int pathIndex;
    Animation effectAnim;
    public int mpBonus;
    public int attackBonus;
    public int defenseBonus;
    public int magicAttackBonus;
    public int magicDefenseBonus;
    public int dodgeBonus;
    public int attack;
    public int defense;
    public int magicAttack;
    public int actionTimer;
    public int magicDefense;
    public int shield;
    public boolean isDead = false;
    public boolean isSelected = false;
    public boolean isAttacking = false;
    public int effectId = -1;
    public int effectFrame = 1;
    public int statusType = -1;
    public int statusTimer = 1;
    public int statusPower = 0;
    int attackExtra = 0;
    public int curHp = 1;
    public int curMp = 1;
    public int maxHp = 1;
    public int maxMp = 1;
    public boolean isBlocked = false;
    public int visionRange = 200;
    /**
     * Three most recent values from pushHistory, newest at index 0; all three start as -1.
     */
    int[] history = {-1, -1, -1};
    int historyCount = 0;
    int lastY = 0;
    /**
     * Spawn position rounded down to a multiple of 4, so x 37 gives 36.
     */
    public int snappedX;
    public int snappedY;

    public Actor(GameMain game, byte kind, int typeId, int x, int y, int layer)
    {
        super(game, kind, typeId, x / 4 * 4, y / 4 * 4, 0, 0, (byte) 4, layer);
        snappedX = x - x % 4;
        snappedY = y - y % 4;
    }

    /**
     * Returns true when the walk is finished or no route exists, and false while the actor is
     * still moving. With usePath, the first call builds the route and each later call moves one
     * step; without it, each call moves 4 pixels on both axes.
     */
    public final boolean followPath(int destX, int destY, boolean usePath)
    {
        boolean result = true;
        if (usePath)
        {
            if (pathNodes == null)
            {
                // Node pixels are tile*16+8 horizontally and tile*16+16 vertically, so these
                // offsets undo that mapping before destX and destY become tiles.
                int pixelLeft = destX - 8;
                int pixelTop = destY - 16;
                PathFinder pathFinder = new PathFinder(world, this);
                // originY is the horizontal pixel here, and the start tile rounds toward the
                // target's side. With originY 35 and the target to its left, 35 % 16 = 3 is below
                // 8, so the tile is 2 - 1 = 1.
                int startTileX = pixelLeft > originY ? originY % 16 > 8 ? originY / 16 + 1 : originY / 16 : originY % 16 >= 8 ? originY / 16 : originY / 16 - 1;
                int startTileY = pixelTop > originX && originX % 16 != 0 ? originX / 16 : originX / 16 - 1;
                // A remainder above 8 rounds up: pixelLeft 41 gives tile 3, and 40 gives tile 2.
                int targetTileX = pixelLeft % 16 > 8 ? pixelLeft / 16 + 1 : pixelLeft / 16;
                int targetTileY = pixelTop % 16 > 8 ? pixelTop / 16 + 1 : pixelTop / 16;
                int[][] path = pathFinder.findPath(startTileX, startTileY, targetTileX, targetTileY);
                if (path == null)
                {
                    // With no route the actor stays put, and the caller sees the walk as finished.
                    return result;
                }

                pathNodes = path;
                // The walk starts at the last row, the tile next to the start, and moves toward
                // row 0. An empty route clamps to 0 and ends on the next call.
                pathIndex = pathNodes.length - 1;
                if (pathIndex < 0)
                {
                    pathIndex = 0;
                }
            }
            else if (pathIndex > 0)
            {
                // The actor keeps moving until it stands exactly on the current node's pixel
                // position; then the index moves on to the next node.
                if (originY != pathNodes[pathIndex][0] * 16 + 8 || originX != pathNodes[pathIndex][1] * 16 + 16)
                {
                    int nodeX = pathNodes[pathIndex][0] * 16 + 8;
                    int nodeY = pathNodes[pathIndex][1] * 16 + 16;
                    int dir = -1;
                    // The horizontal gap closes first: dir 3 or 2 raises or lowers originY. Only
                    // once that gap is zero does dir become 1 or 0 for originX.
                    if (nodeX - originY > 0)
                    {
                        dir = 3;
                    }
                    else if (nodeX - originY < 0)
                    {
                        dir = 2;
                    }

                    if (dir == -1)
                    {
                        if (nodeY - originX > 0)
                        {
                            dir = 1;
                        }
                        else
                        {
                            dir = 0;
                        }
                    }

                    playFrame(dir, 1, -1);
                    byte speed = this.speed;
                    int step;
                    // do not step past the next path node
                    switch (dir)
                    {
                    case 0:
                        // With speed 4 and 3 pixels left, step is 3, so the actor lands exactly on
                        // the node and the equality test above can match.
                        if (originX - (pathNodes[pathIndex][1] * 16 + 16) < this.speed)
                        {
                            step = originX - (pathNodes[pathIndex][1] * 16 + 16);
                        }
                        else
                        {
                            step = speed;
                        }
                        break;

                    case 1:
                        if (pathNodes[pathIndex][1] * 16 + 16 - originX < this.speed)
                        {
                            step = pathNodes[pathIndex][1] * 16 + 16 - originX;
                        }
                        else
                        {
                            step = speed;
                        }
                        break;

                    case 2:
                        if (originY - (pathNodes[pathIndex][0] * 16 + 8) < this.speed)
                        {
                            step = originY - (pathNodes[pathIndex][0] * 16 + 8);
                        }
                        else
                        {
                            step = speed;
                        }
                        break;

                    case 3:
                        if (pathNodes[pathIndex][0] * 16 + 8 - originY < this.speed)
                        {
                            step = pathNodes[pathIndex][0] * 16 + 8 - originY;
                        }
                        else
                        {
                            step = speed;
                        }
                        break;

                    // dir is always 0 to 3 here; this branch only makes sure step has a value on
                    // every path.
                    default :
                        {
                            step = speed;
                        }
                    }

                    // moveDirection takes the facing from frameIndex, not from dir, and moves
                    // nothing unless frameIndex is 4 to 7.
                    moveDirection(step, false);
                }
                else
                {
                    pathIndex--;
                }
            }
            else
            {
                // Reaching index 0 ends the walk: motion stops and the route is dropped, so the
                // next call plans a new one.
                if (pathIndex == 0)
                {
                    stopRepeat();
                    pathNodes = null;
                    return result;
                }
            }
        }
        else
        {
            // Without a route the actor moves 4 pixels on both axes at once, and only toward a
            // point more than 4 pixels away on each axis. For example, dx 12 with dy -20 takes the
            // last branch, while dx 10 with dy 2 returns true without moving.
            int dx = originY - destX;
            int dy = originX - destY;
            if (dx > 4 && dy > 4)
            {
                originY -= 4;
                originX -= 4;
            }
            else if (dx < -4 && dy > 4)
            {
                originY += 4;
                originX -= 4;
            }
            else if (dx < -4 && dy < -4)
            {
                originY += 4;
                originX += 4;
            }
            else
            {
                // Every case left except dx > 4 with dy < -4 counts as arrived.
                if (dx <= 4 || dy >= -4)
                {
                    pathNodes = null;
                    return result;
                }

                originY -= 4;
                originX += 4;
            }
        }

        return false;
    }

    /**
     * Returns whether the actor moved. When checkBlocked is set, world.isBlocked must report 0 for
     * the facing; facings 0 and 1 change originX by -step and +step, and facings 2 and 3 change
     * originY the same way.
     */
    final boolean moveDirection(int step, boolean checkBlocked)
    {
        boolean moved = false;
        if (frameIndex / 4 == 1)
        {
            world.spriteBank.getSprite(spriteId, kind).getBounds(frameIndex, subFrame);
            if (!checkBlocked || world.isBlocked(this, frameIndex % 4) == 0)
            {
                switch (frameIndex % 4)
                {
                case 0:
                    originX -= step;
                    moved = true;
                    break;

                case 1:
                    originX += step;
                    moved = true;
                    break;

                case 2:
                    originY -= step;
                    moved = true;
                    break;

                case 3:
                    originY += step;
                    moved = true;
                    break;

                default:
                    moved = true;
                    break;
                }
            }
        }

        return moved;
    }

    /**
     * Shifts older values right and drops the oldest, so {5, 6, 7} becomes {9, 5, 6} after pushing
     * 9. historyCount is not changed here.
     */
    public final void pushHistory(int value)
    {
        for (int index = 2; index > 0; index--)
        {
            history[index] = history[index - 1];
        }

        history[0] = value;
    }
}
