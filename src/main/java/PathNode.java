/**
 * Per-tile search record: fixed tile coordinates, plus parent, cost, heuristic and total, which
 * PathFinder rewrites.
 */
final class PathNode
{
    public int tileX;
    public int tileY;
    public PathNode parent;
    public int cost = 0;
    public int heuristic = 0;
    public int total = 0;

    public PathNode(int tileX, int tileY)
    {
        this.tileX = tileX;
        this.tileY = tileY;
    }
}
