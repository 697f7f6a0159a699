/*
 * Static helpers for a MIDP lcdui game: drawing cells cut from sprite sheets through clip
 * rectangles, bevelled boxes, scroll lists, button menus and yes/no prompts, plus coloured text
 * and its word wrapping. Further helpers cover number strings, small parsing routines, geometry
 * tests, key-to-flag mapping and random numbers. drawImageCell, drawTiledImage and drawImageAt set
 * the clip themselves and reset it afterwards to the full screen size held by GameMain.canvas.
 * Callers cannot rely on their own clip surviving these calls. wrapText keeps the colour markers
 * #, $, *, / and the escape ^ inside each line, so drawColoredText can later render those lines
 * with the same colours.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import java.lang.reflect.Array;
import java.util.Random;
import java.util.Vector;

public final class DrawUtil {
    /**
     * Created in the static block; randomUpTo still checks it for null.
     */
    static Random random;
    /**
     * Each BIT_n is 1 shifted left by n, the same single-bit values keyCodeToFlag returns.
     */
    public static final int BIT_0 = 1;
    public static final int BIT_1 = 2;
    public static final int BIT_2 = 4;
    public static final int BIT_3 = 8;
    public static final int BIT_4 = 16;
    public static final int BIT_5 = 32;
    public static final int BIT_6 = 64;
    public static final int BIT_7 = 128;
    public static final int BIT_8 = 256;
    public static final int BIT_9 = 512;
    public static final int BIT_10 = 1024;
    public static final int BIT_11 = 2048;
    public static final int BIT_12 = 4096;
    public static final int BIT_13 = 8192;
    public static final int BIT_14 = 16384;
    public static final int BIT_15 = 32768;
    public static final int BIT_16 = 65536;
    public static final int BIT_17 = 131072;
    public static final int BIT_18 = 262144;
    /**
     * Ten ascending values from 0 to 1024, filled in the static block below.
     */
    public static final int[] CURVE_STEPS;

    static {
        DrawUtil.random = new Random();
        CURVE_STEPS = new int[] { 0, 178, 350, 512, 658, 784, 887, 962, 1008, 1024 };
    }

    /**
     * Draws a scrollable list with a scroll bar and returns the index of the first visible item.
     */
    public static int drawScrollList(final GameCanvas canvas, final Graphics g, final String[] items, final int selected, final int x, final int y, final int width, final int height, final boolean highlight) {
        final int color = g.getColor();
        int first = 0;
        if (items != null && items.length != 0) {
            // Rows are fontHeight + 2 pixels tall; the row count is capped at the item count so
            // short lists do not index past the end.
            int visible = height / (GameCanvas.fontHeight + 2);
            if (visible > items.length) {
                visible = items.length;
            }
            // The scroll bar uses height - 30 pixels split evenly per item. Half the leftover
            // remainder shifts the track so it stays centred. Example: height 130 with 7 items
            // gives step 14, remainder 2.
            final int step = (height - 30) / items.length;
            final int remainder = (height - 30) % items.length;
            // The selected item becomes the top row unless that would leave empty rows at the
            // bottom. Example: 10 items, 4 visible, selected 8 gives first 6. The clamp to 0
            // covers lists shorter than the window and negative selections.
            if ((first = selected) > items.length - visible) {
                first = items.length - visible;
            }
            if (first < 0) {
                first = 0;
            }
            g.setColor(color);
            for (int i = first; i < first + visible; ++i) {
                // The white bar sits behind the selected row; the colour is restored after each
                // row so the bar colour does not leak into the next one.
                if (highlight && i == selected) {
                    g.setColor(255, 255, 255);
                    g.fillRect(x, y + (i - first) * (GameCanvas.fontHeight + 2) + 5, width - 30, GameCanvas.fontHeight + 2);
                    g.setColor(9055202);
                }
                drawColoredText(g, items[i], x + 5 + (highlight ? 10 : 0), y + (i - first) * (GameCanvas.fontHeight + 2) + 5, 0);
                g.setColor(color);
            }
            // scroll bar track, end marks and thumb
            g.setColor(5925747);
            g.drawRect(x + width - 10, y + 10 + remainder / 2, 4, height - 21 - remainder);
            g.drawLine(x + width - 6, y + 13 + remainder / 2, x + width - 10, y + 13 + remainder / 2);
            g.drawLine(x + width - 6, y + height - 14 - remainder / 2, x + width - 10, y + height - 14 - remainder / 2);
            g.setColor(11119019);
            // The thumb starts first * step below the track top and is visible * step tall, so it
            // scales with how much of the list is shown.
            g.fillRect(x + width - 9, y + 15 + remainder / 2 + first * step, 3, visible * step);
        }
        return first;
    }

    /**
     * load Image if Image is null
     */
    public static Image loadImageIfNull(Image image, final String imagePath) {
        if (image == null) {
            try {
                // Any exception from createImage is swallowed and null is returned, so a caller
                // that passes the result back in will retry the load on its next call.
                image = Image.createImage(imagePath);
            }
            catch (Exception ex) {}
        }
        return image;
    }

    /**
     * This appends to the caller's buffer, so the buffer keeps growing across calls. The return
     * value is its whole contents, not just text.
     */
    static String appendString(final StringBuffer sb, final String text) {
        sb.append(text);
        return sb.toString();
    }

    /**
     * Styles 1 to 3 pick a corner image; any other style draws the frame with no corners. The
     * frame is three nested rectangles, each inset by 1 pixel per side, and style 1 first shrinks
     * the whole box by 1. Example: style 2 at (10, 10, 100, 50) draws rectangles at (10, 10, 100,
     * 50), (11, 11, 98, 48) and (12, 12, 96, 46).
     */
    static void drawBevelBox(final Graphics painter, int x, int y, int width, int height, final boolean filled, final int style) {
        Image image = null;
        if (style == 1) {
            image = GameMain.jiao1Image;
        }
        else if (style == 2) {
            image = GameMain.jiao2Image;
        }
        else if (style == 3) {
            image = GameMain.jiao3Image;
        }
        if (filled) {
            painter.setColor(15653010);
            painter.fillRect(x + 2, y + 2, width - 4, height - 4);
        }
        if (style == 1) {
            ++x;
            ++y;
            width -= 2;
            height -= 2;
        }
        painter.setColor(10253824);
        painter.drawRect(x, y, width, height);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        painter.setColor(16763648);
        painter.drawRect(x, y, width, height);
        ++x;
        ++y;
        width -= 2;
        height -= 2;
        painter.setColor(10253824);
        painter.drawRect(x, y, width, height);
        int cornerX = x - 2;
        int cornerY = y - 2;
        int cornerWidth = width + 4;
        int cornerHeight = height + 4;
        if (style == 1) {
            cornerX = x - 3;
            cornerY = y - 3;
            cornerWidth = width + 6;
            cornerHeight = height + 6;
        }
        // One top-left corner image is placed in all four corners using the Sprite transform
        // constants: 2 mirrors it, 1 flips it vertically and 3 rotates it 180 degrees. The + 1
        // matters because drawRect covers width + 1 pixels.
        if (image != null) {
            final int imageWidth = image.getWidth();
            final int imageHeight = image.getHeight();
            drawImageRegion(painter, image, 0, 0, imageWidth, imageHeight, 0, cornerX, cornerY, 0);
            drawImageRegion(painter, image, 0, 0, imageWidth, imageHeight, 2, cornerX + cornerWidth - imageWidth + 1, cornerY, 0);
            drawImageRegion(painter, image, 0, 0, imageWidth, imageHeight, 1, cornerX, cornerY + cornerHeight - imageHeight + 1, 0);
            drawImageRegion(painter, image, 0, 0, imageWidth, imageHeight, 3, cornerX + cornerWidth - imageWidth + 1, cornerY + cornerHeight - imageHeight + 1, 0);
        }
    }

    /**
     * The sheet has rows of 13 cells: digits 0 to 9, then '/', '+' and '-' at 10, 11 and 12. style
     * picks the row, and a negative style uses row 0. Example: "1/2" in style 1 draws cells 14, 23
     * and 15, each 7 pixels apart. Any other character makes parseInt throw.
     */
    public static void drawSpriteDigits(final Graphics painter, final int x, final int y, final String text, final int style, final boolean clipped) {
        int row = style;
        if (style < 0) {
            row = 0;
        }
        for (int length = text.length(), i = 0; i < length; ++i) {
            int cell;
            if (text.substring(i, i + 1).equals("/")) {
                cell = row * 13 + 10;
            }
            else if (text.substring(i, i + 1).equals("+")) {
                cell = row * 13 + 11;
            }
            else if (text.substring(i, i + 1).equals("-")) {
                cell = row * 13 + 12;
            }
            else {
                cell = Integer.parseInt(text.substring(i, i + 1)) + row * 13;
            }
            if (clipped) {
                drawTiledImage(painter, GameMain.smallNumImage, x + i * 7, y, 7, 7, cell);
            }
            else {
                drawImageCell(painter, GameMain.smallNumImage, x + i * 7, y, 7, 7, cell);
            }
        }
    }

    /**
     * The image height is the side of a square. The whole image is drawn with its top-left corner
     * at (x - h, y - h), then its left h-by-h square is transformed into the other three quadrants
     * around (x, y).
     */
    public static void drawImageCorners(final Graphics painter, final Image picture, final int x, final int y) {
        final int height = picture.getHeight();
        painter.drawImage(picture, x - height, y - height, 0);
        drawImageRegion(painter, picture, 0, 0, height, height, 2, x, y - height, 0);
        drawImageRegion(painter, picture, 0, 0, height, height, 6, x - height, y, 0);
        drawImageRegion(painter, picture, 0, 0, height, height, 7, x, y, 0);
    }

    /**
     * Unlike drawImageCell, this intersects the cell with the caller's current clip. Example: clip
     * (0, 0, 100, 100) and a 7-wide cell at x = -3 give drawX 0, drawWidth 4 and skipX 3. skipX
     * shifts the image so the cell's visible part stays in place. The cell sits at column cell %
     * columns and row cell / columns.
     */
    public static void drawTiledImage(final Graphics painter, final Image picture, final int x, final int y, final int cellWidth, final int cellHeight, final int cell) {
        final int columns = picture.getWidth() / cellWidth;
        final int clipX = painter.getClipX();
        final int clipY = painter.getClipY();
        final int clipWidth = painter.getClipWidth();
        final int clipHeight = painter.getClipHeight();
        int drawX;
        if (x > clipX) {
            drawX = x;
        }
        else {
            drawX = clipX;
        }
        int drawY;
        if (y > clipY) {
            drawY = y;
        }
        else {
            drawY = clipY;
        }
        int drawWidth = 0;
        int drawHeight = 0;
        if (x > clipX) {
            if (x + cellWidth <= clipX + clipWidth) {
                drawWidth = cellWidth;
            }
            else if (x + cellWidth > clipX + clipWidth) {
                drawWidth = clipX + clipWidth - x;
            }
        }
        else if (x + cellWidth >= clipX + clipWidth) {
            drawWidth = clipWidth;
        }
        else if (x + cellWidth < clipX + clipWidth) {
            drawWidth = x + cellWidth - clipX;
        }
        if (y > clipY) {
            if (y + cellHeight <= clipY + clipHeight) {
                drawHeight = cellHeight;
            }
            else if (y + cellHeight > clipY + clipHeight) {
                drawHeight = clipY + clipHeight - y;
            }
        }
        else if (y + cellHeight >= clipY + clipHeight) {
            drawHeight = clipHeight;
        }
        else if (y + cellHeight < clipY + clipHeight) {
            drawHeight = y + cellHeight - clipY;
        }
        painter.setClip(drawX, drawY, drawWidth, drawHeight);
        int skipX;
        if (x < clipX) {
            skipX = clipX - x;
        }
        else {
            skipX = 0;
        }
        int skipY;
        if (y < clipY) {
            skipY = clipY - y;
        }
        else {
            skipY = 0;
        }
        painter.drawImage(picture, drawX - cell % columns * cellWidth - skipX, drawY - cell / columns * cellHeight - skipY, 0);
        painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    }

    /**
     * Clips to the target rectangle and shifts the image so that its pixel (offsetX, offsetY)
     * lands on (x, y).
     */
    public static void drawImageAt(final Graphics painter, final Image picture, final int x, final int y, final int offsetX, final int offsetY, final int width, final int height) {
        painter.setClip(x, y, width, height);
        painter.drawImage(picture, x - offsetX, y - offsetY, 0);
        painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    }

    /**
     * Unlike drawImageCell and drawTiledImage, a null image is skipped without drawing instead of
     * being dereferenced.
     */
    public static void drawImageRegion(final Graphics painter, final Image picture, final int srcX, final int srcY, final int width, final int height, final int transform, final int x, final int y, final int anchor) {
        if (picture != null) {
            painter.drawRegion(picture, srcX, srcY, width, height, transform, x, y, anchor);
        }
    }

    /**
     * The string is centred on centerX, with each digit using a 7-by-12 cell at index digit +
     * style * 10. Example: "42" at centerX 50 draws at x 43 and 50. Non-digit characters make
     * parseInt throw.
     */
    public static void drawImageNumber(final Graphics painter, final Image picture, final int centerX, final int y, final String text, final int style) {
        for (int length = text.length(), i = 0; i < length; ++i) {
            drawImageCell(painter, picture, i * 7 + centerX - length * 7 / 2, y, 7, 12, Integer.parseInt(text.substring(i, i + 1)) + style * 10);
        }
    }

    /**
     * Draws text with inline colour markers: '#' red, '$' and '*' other colours, '/' back to the
     * current colour, '^' prints the next character literally.
     */
    static void drawColoredText(final Graphics painter, final String text, int x, int y, final int anchor) {
        final int color = painter.getColor();
        // If none of the four markers is present, the whole string is drawn in one call, so a lone
        // '^' is printed as it is.
        if (text.indexOf("#") != -1 || text.indexOf("$") != -1 || text.indexOf("*") != -1 || text.indexOf("/") != -1) {
            boolean isMarker = false;
            for (int length = text.length(), i = 0; i < length; ++i) {
                final String ch = text.substring(i, i + 1);
                if (ch.equals("^")) {
                    // The character after '^' is drawn even if it is a marker, and ++i skips it so
                    // it is not read again.
                    painter.drawString(text.substring(i + 1, i + 1 + 1), x, y, 0);
                    x += GameCanvas.font.stringWidth(text.substring(i + 1, i + 1 + 1));
                    ++i;
                }
                else {
                    isMarker = false;
                    if (ch.equals("#")) {
                        painter.setColor(16711680);
                        isMarker = true;
                    }
                    else if (ch.equals("$")) {
                        painter.setColor(29853);
                        isMarker = true;
                    }
                    else if (ch.equals("*")) {
                        painter.setColor(255);
                        isMarker = true;
                    }
                    else if (ch.equals("/")) {
                        painter.setColor(color);
                        isMarker = true;
                    }
                    if (isMarker) {
                        continue;
                    }
                    painter.drawString(ch, x, y, 0);
                    x += GameCanvas.font.stringWidth(ch);
                }
            }
        }
        else {
            painter.drawString(text, x, y, 0);
        }
        // Restoring the entry colour keeps a marker from leaking into later drawing.
        painter.setColor(color);
    }

    /**
     * The text is drawn four times in outlineColor, one pixel left, down, right and up, then once
     * in color on top. The painter is left set to color.
     */
    public static void drawOutlinedText(final Graphics painter, final String str, final int x, final int y, final int color, final int outlineColor) {
        painter.setColor(outlineColor);
        painter.drawString(str, x - 1, y, 0);
        painter.drawString(str, x, y + 1, 0);
        painter.drawString(str, x + 1, y, 0);
        painter.drawString(str, x, y - 1, 0);
        painter.setColor(color);
        painter.drawString(str, x, y, 0);
    }

    /**
     * The test is strict, so a point on the edge is outside. Example: (3, 4) against centre (0,
     * 0), radius 5 gives 25 < 25, false.
     */
    static boolean isInCircle(final int x, final int y, final int centerX, final int centerY, final int radius) {
        return (x - centerX) * (x - centerX) + (y - centerY) * (y - centerY) < radius * radius;
    }

    /**
     * Overlap test between a rectangle at (x, y, width, height) and the rect one. Edges that only
     * touch do not count: rect (0, 0, 10, 10) against x = 10 gives 10 < 10, false.
     */
    static boolean isInRect(final int rectX, final int rectY, final int rectWidth, final int rectHeight, final int x, final int y, final int width, final int height) {
        return x > rectX - width && x < rectX + rectWidth && y > rectY - height && y < rectY + rectHeight;
    }

    /**
     * Each element must be an int[] with at least two entries; the loop stops at the first match.
     */
    public static boolean containsPoint(final int x, final int y, final Vector vector) {
        boolean found = false;
        for (int size = vector.size(), i = 0; i < size && !found; ++i) {
            final int[] point = (int[]) vector.elementAt(i);
            if (point[0] == x && point[1] == y) {
                found = true;
            }
        }
        return found;
    }

    /**
     * The box is centred, as wide as the prompt plus 16 and 5 * charSpacing tall. The two option
     * labels sit at the left and right ends of the prompt width. This draws no cursor; it returns
     * the [x, y] for the caller's cursor, beside the left option when choice is 1 and beside the
     * right one otherwise.
     */
    public static int[] buildYesNoDialog(final GameMain gameMain, final String prompt, final Graphics painter, final int choice) {
        int[] cursor = new int[2];

        // yes/no confirmation box
        drawBevelBox(painter, (GameMain.canvas.screenWidth - GameCanvas.font.stringWidth(prompt)) / 2 - 8, (GameMain.canvas.screenHeight - gameMain.charSpacing * 5) / 2, GameCanvas.font.stringWidth(prompt) + 16, gameMain.charSpacing * 5, true, 2);
        painter.setColor(0);
        drawColoredText(painter, prompt, (GameMain.canvas.screenWidth - GameCanvas.font.stringWidth(prompt)) / 2, (GameMain.canvas.screenHeight - gameMain.charSpacing * 5) / 2 + 6, 0);
        painter.drawString("\u662f", (GameMain.canvas.screenWidth - GameCanvas.font.stringWidth(prompt)) / 2 + gameMain.charSpacing, GameMain.canvas.screenHeight / 2 + 4, 0);
        painter.drawString("\u5426", (GameMain.canvas.screenWidth + GameCanvas.font.stringWidth(prompt)) / 2 - gameMain.charSpacing * 2, GameMain.canvas.screenHeight / 2 + 4, 0);
        cursor[1] = GameMain.canvas.screenHeight / 2 + 10;
        if (choice == 1) {
            cursor[0] = (GameMain.canvas.screenWidth - GameCanvas.font.stringWidth(prompt)) / 2 + gameMain.charSpacing * 2;
        }
        else {
           cursor[0] = (GameMain.canvas.screenWidth + GameCanvas.font.stringWidth(prompt)) / 2 - gameMain.charSpacing;
        }
        return cursor;
    }

    public static int[] layoutButtons(final String[] labels, final Graphics painter, final int selected, final int x, final int y, final int width, final int height) {
        final int[] cursor = new int[2];
        final int buttonHeight = GameCanvas.fontHeight * 2;
        final int halfWidth = width / 2;
        // Free height is split into equal gaps above, between and below the buttons. Example:
        // fontHeight 16 gives 32-pixel buttons; with 3 labels in height 200, the gap is (200 - 96)
        // / 4 = 26, so the buttons start at y + 26, y + 84 and y + 142.
        final int gap = (height - labels.length * buttonHeight) / (labels.length + 1);
        int buttonY = y + gap;
        for (int i = 0; i < labels.length; ++i) {
            final int buttonX = x + (width - halfWidth - GameCanvas.cjkCharWidth) / 2;
            painter.setColor(10577920);
            painter.fillRoundRect(buttonX, buttonY, halfWidth + GameCanvas.cjkCharWidth, buttonHeight, 7, 7);
            if (selected == i) {
                // frameCounter / 3 % 2 moves the two arrows out by one pixel every third frame,
                // making them bob.
                drawImageCell(painter, GameMain.arrowImage, buttonX - 17 - GameMain.frameCounter / 3 % 2, buttonHeight / 2 + buttonY - 7, 13, 13, 3);
                drawImageCell(painter, GameMain.arrowImage, buttonX + halfWidth + 13 + GameMain.frameCounter / 3 % 2, buttonHeight / 2 + buttonY - 7, 13, 13, 2);
            }
            painter.setColor(15653010);
            painter.fillRect(buttonX + 4, buttonY + 4, halfWidth + GameCanvas.cjkCharWidth - 8, buttonHeight - 8);
            drawOutlinedText(painter, labels[i], x + (width - GameCanvas.font.stringWidth(labels[i])) / 2, buttonY + GameCanvas.fontHeight / 2, 3154432, 14327808);
            if (selected == i) {
                cursor[1] = GameCanvas.fontHeight / 3 * 2 + buttonY + 5;
            }
            buttonY = buttonY + gap + buttonHeight;
        }
        // cursor[0] is fixed at three fifths of the width; cursor[1] stays 0 if selected matches
        // no label.
        cursor[0] = width / 5 * 3 + x;
        return cursor;
    }

    /**
     * array must be non-empty, since its first row sets the inner length for Array.newInstance.
     * Those inner arrays are then replaced: System.arraycopy copies row references, so the result
     * shares its rows with the input, and row is stored as given.
     */
    public static int[][] appendRow(final int[][] array, final int[] row) {
        final int[] dimensions = new int[2];
        dimensions[0] = array.length + 1;
        dimensions[1] = array[0].length;
        final int[][] result = (int[][]) Array.newInstance(Integer.TYPE, dimensions);
        System.arraycopy(array, 0, result, 0, array.length);
        result[array.length] = row;
        return result;
    }

    /**
     * Pairs 0 with 1 and 2 with 3, the same pairs directionTo returns for each axis.
     */
    public static int oppositeDir(final int value) {
        int result;
        if (value % 2 == 0) {
            result = value + 1;
        }
        else {
            result = value - 1;
        }
        return result;
    }

    /**
     * The cell is found by column cell % columns and row cell / columns. Example: a sheet 91
     * pixels wide with 13-pixel cells has 7 columns, so cell 10 is column 3, row 1. The caller's
     * clip is replaced, not intersected.
     */
    public static void drawImageCell(final Graphics painter, final Image picture, final int x, final int y, final int cellWidth, final int cellHeight, final int cell) {
        final int columns = picture.getWidth() / cellWidth;
        painter.setClip(x, y, cellWidth, cellHeight);
        painter.drawImage(picture, x - cell % columns * cellWidth, y - cell / columns * cellHeight, 0);
        painter.setClip(0, 0, GameMain.canvas.screenWidth, GameMain.canvas.screenHeight);
    }

    /**
     * Splits text into lines no wider than maxWidth; '&' forces a line break and an active
     * colour marker is carried over to the next line.
     */
    static String[] wrapText(String text, final int maxWidth) {
        String[] lines = null;
        final Vector vector = new Vector<String>();
        String leadingMarker;
        // leadingMarker stays set only until the first character is placed. While set, a carried
        // colour marker is not put in front of a new line, so a marker that opens the text is not
        // written twice when the first attempt breaks before placing it.
        if (text.length() > 0) {
            leadingMarker = text.substring(0, 1);
            if (!leadingMarker.equals("#") && !leadingMarker.equals("$") && !leadingMarker.equals("*")) {
                leadingMarker = null;
            }
        }
        else {
            leadingMarker = null;
        }
        boolean escaped = false;
        String colorMarker = null;
        while (GameCanvas.musicEnabled) {
            int lineWidth = 0;
            String line;
            // The carried marker starts the new line in the colour active at the break; lineWidth
            // starts at 0 so its width is not counted. Marker characters read from the text stay
            // in the line and their font width is added like any other character.
            if (colorMarker != null && leadingMarker == null) {
                line = colorMarker;
            }
            else {
                line = "";
            }
            while (text.length() > 0) {
                String ch = text.substring(0, 1);
                // After '^', the next #, $, * or / is taken as text and leaves colorMarker
                // unchanged. escaped is cleared only by one of those four characters. The '^'
                // itself stays in the line so drawColoredText later prints that character
                // literally.
                if (ch.equals("^")) {
                    escaped = true;
                }
                else if (ch.equals("#")) {
                    if (!escaped) {
                        colorMarker = ch;
                    }
                    else {
                        escaped = false;
                    }
                }
                else if (ch.equals("$")) {
                    if (!escaped) {
                        colorMarker = ch;
                    }
                    else {
                        escaped = false;
                    }
                }
                else if (ch.equals("*")) {
                    if (!escaped) {
                        colorMarker = ch;
                    }
                    else {
                        escaped = false;
                    }
                }
                else if (ch.equals("/")) {
                    if (!escaped) {
                        colorMarker = null;
                    }
                    else {
                        escaped = false;
                    }
                }
                else if (ch.equals("&")) {
                    // '&' is dropped from the output and closes the current line if it has
                    // content, so repeated '&' give no empty lines. The restarted line does not
                    // get the carried colour marker.
                    text = text.substring(1, text.length());
                    if (!line.equals("")) {
                        vector.addElement(line);
                        line = "";
                        lineWidth = 0;
                    }
                    continue;
                }
                ch = text.substring(0, 1);
                final String extended = line + ch;
                final int extendedWidth = lineWidth + GameCanvas.font.stringWidth(ch);
                // The character that would overflow stays in text and becomes the start of the
                // next line.
                if (extendedWidth > maxWidth) {
                    break;
                }
                text = text.substring(1, text.length());
                lineWidth = extendedWidth;
                line = extended;
                leadingMarker = null;
            }
            if (!line.equals("")) {
                vector.addElement(line);
            }
            if (text.length() <= 0) {
                break;
            }
        }
        // Returns null instead of an empty array when nothing was collected, for example for "" or
        // "&&".
        final int size = vector.size();
        if (size > 0) {
            lines = new String[size];
            vector.copyInto(lines);
        }
        return lines;
    }

    /**
     * For inputs of 0 and 1 this is high * 2 + low, so (1, 0) gives 2; any other value in either
     * argument gives 0.
     */
    public static byte combineBits(final int high, final int low) {
        byte bits = 0;
        if (high != 0 || low != 0) {
            if (high == 1 && low == 0) {
                bits = 2;
            }
            else if (high == 0 && low == 1) {
                bits = 1;
            }
            else if (high == 1 && low == 1) {
                bits = 3;
            }
        }
        return bits;
    }

    /**
     * Parses rows separated by ',' whose values are separated by '&'.
     */
    public static int[][] parseIntMatrix(final String str, final int columns) {
        // The row count is the number of commas plus one. Example: "1&2,3&4" with columns 2 gives
        // {{1, 2}, {3, 4}}. A trailing comma leaves an empty last row, and parseInt throws on it.
        int pos = 0;
        int rows = 1;
        while (GameCanvas.musicEnabled) {
            pos = str.indexOf(",", pos);
            if (pos == -1) {
                break;
            }
            ++pos;
            ++rows;
        }
        int start = 0;
        final int[][] array = new int[rows][columns];
        for (int i = 0; i < rows; ++i) {
            pos = str.indexOf(",", start);
            if (pos == -1) {
                pos = str.length();
            }
            array[i] = parseIntList(str.substring(start, pos), columns);
            start = pos + 1;
        }
        return array;
    }

    /**
     * Reads exactly count values separated by '&', with the last one running to the end of text:
     * "3&4&5" with count 3 gives {3, 4, 5}. count must be at least 1. Too few separators make
     * substring throw, and extra ones reach parseInt and throw.
     */
    public static int[] parseIntList(final String text, final int count) {
        int end = 0;
        int start = 0;
        final int[] array = new int[count];
        int i = 0;
        while (GameCanvas.musicEnabled) {
            if (i == count - 1) {
                end = text.length();
            }
            else {
                end = text.indexOf("&", start);
            }
            array[i] = Integer.parseInt(text.substring(start, end));
            if (i == count - 1) {
                break;
            }
            start = end + 1;
            ++i;
        }
        return array;
    }

    /**
     * Division truncates toward zero, so the sign is ignored (-120 gives 3), and 0 is counted as
     * one digit.
     */
    public static int countDigits(int value) {
        int count = 0;
        while (value != 0) {
            value /= 10;
            ++count;
        }
        if (count == 0) {
            count = 1;
        }
        return count;
    }

    /**
     * The negative codes -1 to -7 map to BIT_0 to BIT_6. The character codes '0' to '9' map to
     * BIT_7 to BIT_16, '*' to BIT_17 and '#' to BIT_18. Any other code gives 0, so the results can
     * be combined into one key mask without clashes.
     */
    public static int keyCodeToFlag(final int keyCode) {
        int flag = 0;
        switch (keyCode) {
            case -6: {
                flag = 32;
                break;
            }
            case -7: {
                flag = 64;
                break;
            }
            case -1: {
                flag = 1;
                break;
            }
            case -5: {
                flag = 16;
                break;
            }
            case -4: {
                flag = 8;
                break;
            }
            case -2: {
                flag = 2;
                break;
            }
            case -3: {
                flag = 4;
                break;
            }

            case 48: {
                flag = 128;
                break;
            }
            case 49: {
                flag = 256;
                break;
            }
            case 50: {
                flag = 512;
                break;
            }
            case 51: {
                flag = 1024;
                break;
            }
            case 52: {
                flag = 2048;
                break;
            }
            case 53: {
                flag = 4096;
                break;
            }
            case 54: {
                flag = 8192;
                break;
            }
            case 55: {
                flag = 16384;
                break;
            }
            case 56: {
                flag = 32768;
                break;
            }
            case 57: {
                flag = 65536;
                break;
            }
            case 42: {
                flag = 131072;
                break;
            }
            case 35: {
                flag = 262144;
                break;
            }
        }
        return flag;
    }

    public static int randomUpTo(final int max) {
        int value = 0;
        if (DrawUtil.random != null) {
            // Masking the sign bit makes the value non-negative, and the modulus keeps it in
            // 0..max inclusive. max must be at least 0; -1 makes the modulus zero and throws
            // ArithmeticException. -1 is returned only when random is null.
            value = (DrawUtil.random.nextInt() & Integer.MAX_VALUE) % (max + 1);
        }
        else {
            value = -1;
        }
        return value;
    }

    /**
     * Returns everything before the last '/', so "a/b/c.png" gives "a/b". With no '/', or only a
     * leading one as in "/x", the result is empty. path must not be empty.
     */
    static String parentPath(final String path) {
        int endIndex = path.length() - 1;
        int length = path.length();
        String ch = path.substring(endIndex, length);
        int cut = 0;
        boolean done = false;
        // The scan walks back one character at a time. When it stops, endIndex is the index of the
        // last '/' or -1 if there is none, and only an index above 0 yields a prefix.
        while (!done) {
            if (ch.equals("/")) {
                done = true;
            }
            else {
                --endIndex;
                --length;
                if (endIndex < 0) {
                    done = true;
                }
                else {
                    ch = path.substring(endIndex, length);
                }
            }
        }
        if (endIndex > 0) {
            cut = endIndex;
        }
        String parent;
        if (cut > 0) {
            parent = path.substring(0, cut);
        }
        else {
            parent = "";
        }
        return parent;
    }
}
