import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Path finding (PathFinder, used by monsters going home and chasing) and collision
 * (GameMain.isBlocked, used by every step of the hero, NPCs and monsters) on the start map: a
 * 30x30 field with a wall ring (tile 2), water (tile 4) blocking through mapValue.txt. Tiles
 * changed by a test are put back afterwards.
 */
public class PathRulesTest {
    private static final int WALL = 2;
    private static final int WATER = 4;
    // a patch of open ground away from the hero, NPCs and monsters of map 1 (checked in setUp)
    private static final int PX = 18;
    private static final int PY = 3;
    private GameMain game;
    private short[][] saved;

    @Before
    public void setUp() {
        game = GameHarness.newIdleGame();
        saved = new short[][] {copyColumn(0), copyColumn(1)};
        assertEquals(30, game.map.tilesX);
        assertEquals(30, game.map.tilesY);
        assertTrue("patch not clear", clear(game.hero));
        for (int i = 0; i < game.actors.size(); i++) {
            assertTrue("patch not clear", clear((Actor) game.actors.elementAt(i)));
        }
        for (int i = 0; i < game.monsters.size(); i++) {
            assertTrue("patch not clear", clear((Actor) game.monsters.elementAt(i)));
        }
    }

    private boolean clear(Actor a) {
        return a.originY / 16 < PX - 1 || a.originY / 16 > PX + 9 || a.originX / 16 < PY - 2 || a.originX / 16 > PY + 7;
    }

    private short[] copyColumn(int layer) {
        short[] all = new short[30 * 30];
        for (int x = 0; x < 30; x++) {
            for (int y = 0; y < 30; y++) {
                all[x * 30 + y] = game.map.layers[layer][x][y];
            }
        }
        return all;
    }

    @After
    public void restoreTiles() {
        for (int layer = 0; layer < 2; layer++) {
            for (int x = 0; x < 30; x++) {
                for (int y = 0; y < 30; y++) {
                    game.map.layers[layer][x][y] = saved[layer][x * 30 + y];
                }
            }
        }
    }

    private void setTile(int layer, int x, int y, int id) {
        game.map.layers[layer][x][y] = (short) id;
    }

    /** Each row a 4-neighbour step from the next, none on a blocked tile, the last next to start. */
    private void assertWalkable(int[][] path, int sx, int sy) {
        for (int i = 0; i < path.length; i++) {
            assertEquals(0, game.isTileBlocked(path[i][0], path[i][1]));
            int nx = i + 1 < path.length ? path[i + 1][0] : sx;
            int ny = i + 1 < path.length ? path[i + 1][1] : sy;
            assertEquals(1, Math.abs(path[i][0] - nx) + Math.abs(path[i][1] - ny));
        }
    }

    @Test
    public void pathRunsFromTargetBackAndGoesRoundWalls() {
        PathFinder finder = new PathFinder(game, game.hero);
        // open ground: the straight line, target first, start left out
        int[][] path = finder.findPath(PX, PY + 2, PX + 6, PY + 2);
        assertEquals(6, path.length);
        assertArrayEquals(new int[] {PX + 6, PY + 2}, path[0]);
        assertArrayEquals(new int[] {PX + 1, PY + 2}, path[5]);
        // a wall and a pool across the line: the path goes round them, 4-neighbour steps only
        for (int y = PY; y <= PY + 3; y++) {
            setTile(0, PX + 3, y, WALL);
        }
        setTile(0, PX + 3, PY + 4, WATER);
        path = finder.findPath(PX, PY + 2, PX + 6, PY + 2);
        assertNotNull(path);
        assertArrayEquals(new int[] {PX + 6, PY + 2}, path[0]);
        assertTrue(path.length > 6);
        assertWalkable(path, PX, PY + 2);
        // a top-layer tile never blocks
        setTile(0, PX + 3, PY + 4, 1);
        setTile(1, PX + 3, PY + 4, WALL);
        assertEquals(0, game.isTileBlocked(PX + 3, PY + 4));
        // a target walled in on all four sides cannot be reached
        setTile(0, PX + 5, PY + 1, WALL);
        setTile(0, PX + 5, PY + 3, WALL);
        setTile(0, PX + 4, PY + 2, WALL);
        setTile(0, PX + 6, PY + 2, WALL);
        assertNull(finder.findPath(PX, PY + 2, PX + 5, PY + 2));
        // start == target gives an empty path; negative coordinates give none
        assertEquals(0, finder.findPath(PX, PY, PX, PY).length);
        assertNull(finder.findPath(-1, PY, PX, PY));
    }

    /** Actor.followPath: on a tile's node with the target to the left, the walk starts from that tile. */
    @Test
    public void followPathStartsOnTheActorsTile() {
        Actor a = new Actor(game, (byte) 0, 77, (PX + 4) * 16 + 8, (PY + 2) * 16 + 16, 1);
        a.followPath((PX + 1) * 16 + 8, (PY + 2) * 16 + 16, true);
        assertEquals(3, a.pathNodes.length);
        assertArrayEquals(new int[] {PX + 3, PY + 2}, a.pathNodes[2]);
    }

    @Test
    public void borderRingIsNeverEntered() {
        PathFinder finder = new PathFinder(game, game.hero);
        // the ring is wall anyway; even as open ground it is never stepped on
        setTile(0, 0, 10, 1);
        assertNull(finder.findPath(2, 10, 0, 10));
        int[][] path = finder.findPath(1, 3, 1, 8);
        assertEquals(5, path.length);
        assertWalkable(path, 1, 3);
        assertEquals(1, game.isTileBlocked(-1, 5));
        assertEquals(1, game.isTileBlocked(30, 5));
        assertEquals(1, game.isTileBlocked(5, 30));
        assertEquals(1, game.isTileBlocked(0, 5));
        // no ground at all blocks, like a solid tile
        setTile(0, PX, PY, 0);
        assertEquals(1, game.isTileBlocked(PX, PY));
    }

    @Test
    public void isBlockedChecksTilesUnderTheBoxAfterTheStep() {
        // an NPC-sized actor of its own (hero sprite, foot box (-10,-20)-(10,0), speed 4)
        int x = (PX + 2) * 16 + 8;
        int y = (PY + 3) * 16 + 8;
        Actor a = new Actor(game, (byte) 0, 77, x, y, 1);
        for (int dir = 0; dir < 8; dir++) {
            assertEquals("dir " + dir, 0, game.isBlocked(a, dir));
        }
        // water in the column to the right: the step right and the diagonals right are refused
        int col = (x + 10 + 4) / 16;
        for (int row = PY; row <= PY + 4; row++) {
            setTile(0, col, row, WATER);
        }
        assertEquals(1, game.isBlocked(a, 3));
        assertEquals(1, game.isBlocked(a, 5));
        assertEquals(1, game.isBlocked(a, 7));
        assertEquals(0, game.isBlocked(a, 2));
        // path tiles (3) and top-layer tiles do not block
        for (int row = PY; row <= PY + 4; row++) {
            setTile(0, col, row, 3);
            setTile(1, col, row, WALL);
        }
        assertEquals(0, game.isBlocked(a, 3));
        // the wall ring: one step left of x = 28 reaches column 0
        Actor b = new Actor(game, (byte) 0, 78, 28, y, 1);
        assertEquals(1, game.isBlocked(b, 2));
        assertEquals(1, game.isBlocked(b, 4));
        assertEquals(0, game.isBlocked(b, 3));
    }

    @Test
    public void unitsBlockOthersButNeverThemselves() {
        // a modal message stops world ticks, so nobody moves meanwhile
        game.showMessage("hold");
        GameHarness.frames(3);
        try {
            // a unit's own box overlaps itself whichever way it steps: at least one way is free,
            // so it is not tested against itself
            assertTrue(freeWays(game.hero) > 0);
            Actor hero = game.hero;
            // 22 px right of the hero: a step left overlaps the hero's box, a step right does not
            Actor a = new Actor(game, (byte) 0, 77, 0, 0, 1);
            a.originY = hero.originY + 22;
            a.originX = hero.originX;
            assertEquals(1, game.isBlocked(a, 2));
            assertEquals(0, game.isBlocked(a, 3));
            // 24 px away the step left only makes the boxes touch: free (the test is strict)
            a.originY = hero.originY + 24;
            assertEquals(0, game.isBlocked(a, 2));
            assertTrue("map 1 needs a monster", game.monsters.size() > 0);
            Enemy m = (Enemy) game.monsters.elementAt(0);
            assertTrue(freeWays(m) > 0);
            // 20 px above a monster (box (-10,-18)-(10,0)): a step down overlaps it
            a.originY = m.originY;
            a.originX = m.originX - 20;
            assertEquals(1, game.isBlocked(a, 1));
            assertEquals(0, game.isBlocked(a, 0));
        } finally {
            GameHarness.press(GameHarness.FIRE);
        }
    }

    private int freeWays(Actor a) {
        int free = 0;
        for (int dir = 0; dir < 4; dir++) {
            free += 1 - game.isBlocked(a, dir);
        }
        return free;
    }
}
