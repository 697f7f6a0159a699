/*
 * Finds a four-way route across the tile grid of map.map with A* search. The constructor builds
 * one PathNode per tile, indexed [tileX][tileY], and findPath reuses those nodes and both Vectors
 * on every call, so an instance runs one search at a time. Each step moves the open node with the
 * lowest total to the closed list and scores its in-bounds, unblocked, unclosed neighbours: cost
 * is 16 per tile and the heuristic is a Manhattan distance in tiles. The result lists tiles from
 * the target back to the start, leaving the start out. The loop also halts when
 * GameCanvas.musicEnabled is false.
 */
import java.lang.reflect.Array;
import java.util.Vector;

public final class PathFinder
{
    GameMain map;
    AnimatedActor owner;
    PathNode[][] nodes;
    Vector openList;
    Vector closedList;

    public PathFinder(GameMain map, AnimatedActor owner)
    {
        openList = new Vector();
        closedList = new Vector();
        this.map = map;
        this.owner = owner;
        int[] dims = new int[2];
        dims[0] = this.map.map.tilesX;
        dims[1] = this.map.map.tilesY;
        nodes = (PathNode[][]) Array.newInstance(PathNode.class, dims);

        for (byte x = 0; x < this.map.map.tilesX; x++)
        {
            for (byte y = 0; y < this.map.map.tilesY; y++)
            {
                nodes[x][y] = new PathNode(x, y);
            }
        }
    }

    public final int[][] findPath(int startX, int startY, int targetX, int targetY)
    {
        int[][] path = null;
        // Any negative coordinate returns null without a search.
        if (startX >= 0 && startY >= 0 && targetX >= 0 && targetY >= 0)
        {
            openList.removeAllElements();
            closedList.removeAllElements();
            PathNode startNode = nodes[startX][startY];
            startNode.cost = 0;
            startNode.heuristic = Math.abs(startNode.tileX - targetX) + Math.abs(startNode.tileY - targetY);
            startNode.total = startNode.cost + startNode.heuristic;
            // A node that is its own parent marks the start for the walk back.
            startNode.parent = startNode;
            openList.addElement(startNode);
            // up, left, right, down
            int[][] neighbors = {{0, -1}, {-1, 0}, {1, 0}, {0, 1}};
            boolean running = true;

            try
            {
                while (running)
                {
                    // Linear scan for the lowest total; on a tie the node added earliest wins.
                    int lowest = 2147483647;
                    PathNode best = null;
                    Vector open = openList;

                    for (int i = 0; i < open.size(); i++)
                    {
                        int total = ((PathNode)open.elementAt(i)).total;

                        if (lowest > total)
                        {
                            lowest = total;
                            best = (PathNode)open.elementAt(i);
                        }
                    }

                    // The open list cannot be empty here, because it starts with the start node
                    // and the loop ends as soon as it empties.
                    openList.removeElement(best);
                    closedList.addElement(best);

                    for (int d = 0; d < neighbors.length; d++)
                    {
                        // the outer border of the map is never entered
                        if (best.tileY + neighbors[d][1] <= 0
                                || best.tileY + neighbors[d][1] > map.map.tilesY - 2
                                || best.tileX + neighbors[d][0] <= 0
                                || best.tileX + neighbors[d][0] > map.map.tilesX - 2)
                        {
                            // With tilesY 20, only rows 1 to 18 are entered.
                            continue;
                        }

                        PathNode neighbor = nodes[best.tileX + neighbors[d][0]][best.tileY + neighbors[d][1]];
                        // A tile can be entered only when isTileBlocked returns 0 for it.
                        if (closedList.contains(neighbor) || map.isTileBlocked(neighbor.tileX, neighbor.tileY) != 0)
                        {
                            continue;
                        }

                        int moveCost = best.cost;
                        // All four offsets are axis-aligned, so each move adds 16.
                        if (neighbors[d][0] != 0 && neighbors[d][1] != 0)
                        {
                            moveCost += 32;
                        }
                        else
                        {
                            moveCost += 16;
                        }

                        // Example: best at (3,4) with cost 32 and target (6,8) gives neighbour
                        // (4,4) cost 48, heuristic 2 + 4 = 6 and total 54.
                        if (!openList.contains(neighbor))
                        {
                            openList.addElement(neighbor);
                            neighbor.parent = best;
                            neighbor.cost = moveCost;
                            neighbor.heuristic = Math.abs(neighbor.tileX - targetX) + Math.abs(neighbor.tileY - targetY);
                            neighbor.total = neighbor.cost + neighbor.heuristic;
                        }
                        else if (moveCost < neighbor.cost)
                        {
                            // A cheaper route to a node already open gives it a new parent and a
                            // new score.
                            neighbor.parent = best;
                            neighbor.cost = moveCost;
                            neighbor.heuristic = Math.abs(neighbor.tileX - targetX) + Math.abs(neighbor.tileY - targetY);
                            neighbor.total = neighbor.cost + neighbor.heuristic;
                        }
                    }

                    // The target counts as reached only once it is picked as best, when its cost
                    // is final.
                    if (best.tileX == targetX && best.tileY == targetY)
                    {
                        Vector xs = new Vector();
                        Vector ys = new Vector();

                        // walk back from the target to the start
                        while (GameCanvas.musicEnabled && (best.tileX != startX || best.tileY != startY) && best.parent != best)
                        {
                            xs.addElement(new Integer(best.tileX));
                            ys.addElement(new Integer(best.tileY));
                            best = best.parent;
                        }

                        // Row 0 is the target and the last row is the tile next to the start. If
                        // start and target are the same, the result has no rows.
                        int[] dims = {xs.size(), 2};
                        // Array.newInstance with Integer.TYPE and {n, 2} builds an int[n][2].
                        path = (int[][]) Array.newInstance(Integer.TYPE, dims);

                        for (int i = 0; i < xs.size(); i++)
                        {
                            path[i][0] = ((Integer)xs.elementAt(i)).intValue();
                            path[i][1] = ((Integer)ys.elementAt(i)).intValue();
                        }

                        break;
                    }

                    // An empty open list means there is no route, so path stays null.
                    if (openList.isEmpty())
                    {
                        break;
                    }

                    if (!GameCanvas.musicEnabled)
                    {
                        break;
                    }
                }
            }
            catch (Exception e)
            {
                // Any exception is printed, and the method returns path, still null.
                e.printStackTrace();
            }
        }

        return path;
    }
}
