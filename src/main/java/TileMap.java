/*
 * Loads a binary tile map, draws it in layers, and maps tiles to per-map values read from a text
 * file. load fills in the map size, the tile sets, the tile definitions and a byte grid of tile
 * ids per layer. Drawing looks up each id in the definitions, finds the matching tile set, loads
 * its image once and copies a region of it. loadMapValues fills the static mapNames and mapDetails
 * tables, and getTileValue returns 0 for every positive id until it has run. tileWidth and
 * tileHeight are static, so the last map loaded sets them for every instance.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;

public final class TileMap
{
    /**
     * Parallel static tables indexed by map number: names to match against tile set labels and,
     * for each name, one value per tile of the set image.
     */
    static String[] mapNames = null;
    static int[][] mapDetails = null;
    public StatRecord[] tileDefs;
    /**
     * Indexed [layer][tileX][tileY], with each id from 0 to 255.
     */
    public short[][][] layers;
    public DataHolder[] tileSets;
    public static int tileWidth = 16;
    public static int tileHeight = 16;
    public int pixelHeight;
    public int pixelWidth;
    public int tilesX;
    public int tilesY;

    /**
     * Ids of 0 or less draw nothing. The tile's StatRecord gives its image region: defense and
     * speed are the source position, and maxHp and maxMp also go to DrawUtil.drawImageRegion. Its
     * type selects the tile set by level.
     */
    private void drawTile(Graphics painter, int x, int y, int tileId)
    {
        if (tileId > 0)
        {
            StatRecord stat = findTileDef(tileId);
            DataHolder holder = findTileSet(stat.type);
            byte bits = DrawUtil.combineBits(stat.level, stat.subtype);
            // The image loads on first use and stays cached on the tile set.
            if (holder.payload == null)
            {
                holder.payload = DrawUtil.loadImageIfNull(holder.payload, holder.label);
            }

            if (holder.payload != null)
            {
                DrawUtil.drawImageRegion(painter, holder.payload, stat.defense, stat.speed, stat.maxHp, stat.maxMp, bits, x, y, 0);
            }
        }
    }

    static void loadMapValues(GameCanvas canvas)
    {
        String text = canvas.readText("/option/mapValue.txt");
        if (text != null && !text.equals(""))
        {
            int countStart = text.indexOf("=", text.indexOf("@count", 0));
            int lineEnd = text.indexOf("\r\n", countStart);
            int mapCount = Integer.parseInt(text.substring(countStart + 1, lineEnd));
            mapNames = new String[mapCount];
            mapDetails = new int[mapCount][];

            for (int mapIndex = 0; mapIndex < mapCount; mapIndex++)
            {
                // Searching from lineEnd makes each map read the block that follows the previous
                // @detail line.
                int namePos = text.indexOf("=", text.indexOf("@mapName=", lineEnd));
                String mapName = text.substring(namePos + 1, text.indexOf("\r\n", namePos));
                mapNames[mapIndex] = mapName;
                int tileCountPos = text.indexOf("=", text.indexOf("@mapTileCount=", namePos ));
                int tileCount = Integer.parseInt(text.substring(tileCountPos + 1, text.indexOf("\r\n", tileCountPos)));
                mapDetails[mapIndex] = new int[tileCount];
                int detailPos = text.indexOf("=", text.indexOf("@detail=", tileCountPos));
                lineEnd = text.indexOf("\r\n", detailPos);
                String detail = text.substring(detailPos + 1, lineEnd);
                int pos = 0;

                // entries are comma separated, the value follows a colon
                for (int tileIndex = 0; tileIndex < tileCount; tileIndex++)
                {
                    int commaPos = detail.indexOf(",", pos);
                    // The last entry has no trailing comma, so it runs to the end of the string.
                    if (commaPos == -1)
                    {
                        commaPos = detail.length();
                    }

                    String entry = detail.substring(pos, commaPos);
                    pos = commaPos + 1;
                    // Only the text after the first colon is parsed, so entries a:3,b:0 with
                    // tileCount 2 give {3, 0}. An entry without a colon is parsed whole.
                    int value = Integer.parseInt(entry.substring(entry.indexOf(":", 0) + 1, entry.length()));
                    mapDetails[mapIndex][tileIndex] = value;
                }
            }
        }
    }

    /**
     * Returns the first tile set whose level equals the argument, or null if none does.
     */
    private DataHolder findTileSet(int level)
    {
        DataHolder result;
        for (int index = 0; index < tileSets.length; index++)
        {
            if (tileSets[index].level == level)
            {
                result = tileSets[index];
                return result;
            }
        }

        result = null;
        return result;
    }

    /**
     * Reads big-endian DataInputStream values in this order: four ints for pixel size and tile
     * size; a tile set count, then a byte level and UTF label for each set; a definition count,
     * then a short id, a byte type, four shorts and two bytes for each definition; then a layer
     * count and one byte per tile for each layer, column by column. A read error is printed and
     * the stream closed, and fields already set keep their values.
     */
    private boolean loadMap(String path)
    {
        InputStream stream = null;
        try
        {
            getClass();
            stream = getClass().getResourceAsStream(path);
            DataInputStream input = new DataInputStream(stream);
            pixelWidth = input.readInt();
            pixelHeight = input.readInt();
            tileWidth = input.readInt();
            tileHeight = input.readInt();
            // Example: 640 pixels with 16-pixel tiles gives 40 columns; any remainder is dropped.
            tilesX = pixelWidth / tileWidth;
            tilesY = pixelHeight / tileHeight;
            int tileSetCount = input.readInt();
            tileSets = new DataHolder[tileSetCount];

            for (int index = 0; index < tileSetCount; index++)
            {
                byte level = input.readByte();
                String label = input.readUTF();
                DataHolder holder = new DataHolder();
                holder.level = (short) level;
                holder.label = label;
                tileSets[index] = holder;
            }

            tileDefs = new StatRecord[input.readInt()];

            for (int index = 0; index < tileDefs.length; index++)
            {
                short attack = input.readShort();
                byte type = input.readByte();
                short defense = input.readShort();
                short speed = input.readShort();
                short maxHp = input.readShort();
                short maxMp = input.readShort();
                byte level = input.readByte();
                byte subtype = input.readByte();
                StatRecord stat = new StatRecord();
                stat.attack = attack;
                stat.type = type;
                stat.defense = defense;
                stat.speed = speed;
                stat.maxHp = maxHp;
                stat.maxMp = maxMp;
                stat.level = level;
                stat.subtype = subtype;
                tileDefs[index] = stat;
            }

            int[] dims = new int[3];
            int layerCount = dims[0] = input.readInt();
            dims[1] = tilesX;
            dims[2] = tilesY;
            layers = (short[][][]) Array.newInstance(Short.TYPE, dims);

            for (int layer = 0; layer < layerCount; layer++)
            {
                for (int tx = 0; tx < tilesX; tx++)
                {
                    for (int ty = 0; ty < tilesY; ty++)
                    {
                        // Masking reads the byte as unsigned, so -56 becomes 200.
                        layers[layer][tx][ty] = (short)(input.readByte() & 255);
                    }
                }
            }

            input.close();
        }
        catch (Exception error)
        {
            System.out.println(error.toString());
            try
            {
                stream.close();
            }
            catch (Exception closeError) {}
        }

        System.gc();
        return true;
    }

    /**
     * Matches the id against StatRecord.attack. Returns null before a map is loaded or when no
     * definition matches.
     */
    private StatRecord findTileDef(int tileId)
    {
        StatRecord result = null;
        if (tileDefs != null)
        {
            for (int index = 0; index < tileDefs.length; index++)
            {
                if (tileDefs[index].attack == tileId)
                {
                    result = tileDefs[index];
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Draws every layer except the last at pixel x, y for one tile, leaving the last layer to
     * drawTopLayer.
     */
    public final void drawLayers(Graphics painter, int x, int y, int tileX, int tileY)
    {
        for (int layer = 0; layer < layers.length - 1; layer++)
        {
            // empty base tile: fill with black
            if (layer == 0 && layers[layer][tileX][tileY] == 0)
            {
                // Saving and restoring the current color keeps the black fill from changing later
                // drawing.
                int color = painter.getColor();
                painter.setColor(0, 0, 0);
                painter.fillRect(x, y, tileWidth, tileHeight);
                painter.setColor(color);
            }

            drawTile(painter, x, y, layers[layer][tileX][tileY]);
        }
    }

    public final void load(String path)
    {
        loadMap(path);
    }

    /**
     * Negative ids give 1 and id 0 gives 0. Otherwise the tile set label must contain a map name
     * or be contained in one, and the first such name picks a value array, indexed by the tile's
     * position in the set image. Example: image width 128 and tileWidth 16 give 8 columns; defense
     * 48 gives column 3 and speed 32 gives row 2, so the index is 8*2 + 3 = 19. No matching name
     * gives 0.
     */
    final int getTileValue(int tileId)
    {
        int value = 0;
        if (tileId < 0)
        {
            value = 1;
        }
        else
        {
            if (tileId == 0 || mapNames == null)
            {
                return value;
            }

            StatRecord stat = findTileDef(tileId);
            DataHolder holder = findTileSet(stat.type);
            int nameIndex = 0;

            while (true)
            {
                if (nameIndex < mapNames.length)
                {
                    if (holder.label.indexOf(mapNames[nameIndex]) != -1 || mapNames[nameIndex].indexOf(holder.label) != -1)
                    {
                        break;
                    }

                    nameIndex++;
                    continue;
                }

                nameIndex = -1;
                break;
            }

            if (nameIndex != -1)
            {
                int[] detail = mapDetails[nameIndex];
                if (holder.payload == null)
                {
                    holder.payload = DrawUtil.loadImageIfNull(holder.payload, holder.label);
                }

                int width = holder.payload.getWidth();
                int height = holder.payload.getHeight();
                int cols = width / tileWidth;
                int pixelRows = pixelHeight;
                int col = stat.defense / tileWidth;
                value = detail[cols * (stat.speed / tileHeight) + col];
            }
        }

        return value;
    }

    /**
     * Draws only the last layer's tile, at pixel x, y.
     */
    public final void drawTopLayer(Graphics painter, int x, int y, int tileX, int tileY)
    {
        drawTile(painter, x, y, layers[layers.length - 1][tileX][tileY]);
    }
}
