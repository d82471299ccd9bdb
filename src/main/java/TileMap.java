/*
 * Loads a tile map and its type layer from the o.bin resource into static per-cell arrays, and
 * renders the visible part with 8-pixel tiles into a screen-sized off-screen buffer. loadMap reads
 * the tile record and then calls loadObjects on the next record, which fills tileTypes, baseTypes
 * and the object position lists. fillTiles, isAreaFree, checkArea and getTileType let other code
 * mark and query blocks of cells, and placing a team-0 unit with fillTiles clears fog. render
 * rebuilds the buffer from tiles, objects, fog and the attack overlay, scrolling incrementally
 * when the view moved one tile, and paintTo copies the buffer out. The constructor must run before
 * any drawing, and loadMap before any cell query.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap
{

    public static Image hswordImage;
    public static Image swordImage;

    /**
     * Drops the per-map arrays and the tile sheet. loadMap must run again before any drawing, fog
     * test or object pass, because those read these arrays without null checks.
     */
    public final void releaseMapData()
    {
        objectX = null ;
        objectY = null ;
        fogMask = null ;
        tileIds = null ;
        tileTypes = null ;
        tileSheet = null;
        flipX = null;
        flipY = null;
    }
    public static Image hwood1Image;
    public static Image hwood2Image;

    /**
     * Object images are created by drawObject the first time their type is drawn and then kept in
     * these statics, so they are shared across map loads and instances.
     */
    public static Image hwood3Image, hwood4Image, golderImage, wooderImage, shopImage, zlImage, ltImage, house1Image, house2Image, house3Image, house4Image, house5Image,
       house6Image, hhouse1Image, hhouse2Image, hhouse3Image,  
       wood1Image,wood2Image,wood3Image,wood4Image,wood5Image,stone1Image,stone2Image;

    // Off-screen buffer holding the rendered map and the single-tile scratch image
    public static Image mapBuffer = null;
    private Image tileImage = null;

    /**
     * The screen size is stored in statics, so clampView, toScreenX and the fog loops all use the
     * size given to the last constructed instance.
     */
    public TileMap(final int screenWidth, final int screenHeight)
    {
        TileMap.screenWidth = screenWidth;
        TileMap.screenHeight = screenHeight;

        mapBuffer = Image.createImage(screenWidth, screenHeight);
        // Scratch image that drawTile renders one 8x8 tile into before copying it onto the map
        // buffer.
        tileImage = Image.createImage(8, 8);

        mapGraphics = mapBuffer.getGraphics();
        mapDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        
        tileGraphics = tileImage.getGraphics();
        tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);

        // Exceptions are swallowed here, so a mark image that fails to load leaves its array and
        // every later one unprocessed while construction still succeeds.
        try{
        
        int i = 0;
        // overlayPixels holds 150 * 76 = 11400 entries, all set to the same fill value used for
        // the mark backgrounds below.
        while (i < overlayPixels.length) {
            overlayPixels[i] = (short)24576;
            ++i;
        }

         
        // One 146x76 scratch surface is shared by all three marks, matching the 146 * 76 = 11096
        // entries of each mark array.
        final Graphics markGraphics = Image.createImage(146, 76).getGraphics();
        final DirectGraphics markDirectGraphics = DirectUtils.getDirectGraphics(markGraphics);
       
        markGraphics.drawImage(Image.createImage("/atkmark1.png"), 0, 0, 0);
        markDirectGraphics.getPixels(atkMark1Pixels, 0, 146, 0, 0, 146, 76, DirectGraphics.TYPE_USHORT_4444_ARGB);
        // The top-left pixel is taken as the background colour: every pixel equal to it becomes
        // 24576 and every other pixel becomes 0, turning the image into a two-value mask for later
        // drawPixels calls.
        final short background1 = atkMark1Pixels[0];
        i = 0;
        while (i < atkMark1Pixels.length) {
            if (atkMark1Pixels[i] == background1) {
                atkMark1Pixels[i] = (short)24576;
            }
            else {
                atkMark1Pixels[i] = 0;
            }
            ++i;
        }
        // The second image is drawn over the same scratch surface without clearing it first, and
        // the same masking rule follows.
        markGraphics.drawImage(Image.createImage("/atkmark2.png"), 0, 0, 0);
        markDirectGraphics.getPixels(atkMark2Pixels, 0, 146, 0, 0, 146, 76, DirectGraphics.TYPE_USHORT_4444_ARGB);
        final short background2 = atkMark2Pixels[0];
        i = 0;
        while (i < atkMark2Pixels.length) {
            if (atkMark2Pixels[i] == background2) {
                atkMark2Pixels[i] = (short)24576;
            }
            else {
                atkMark2Pixels[i] = 0;
            }
            ++i;
        }
        markGraphics.drawImage(Image.createImage("/atkmark3.png"), 0, 0, 0);
        markDirectGraphics.getPixels(atkMark3Pixels, 0, 146, 0, 0, 146, 76, DirectGraphics.TYPE_USHORT_4444_ARGB);
        final short background3 = atkMark3Pixels[0];
        i = 0;
        while (i < atkMark3Pixels.length) {
            if (atkMark3Pixels[i] == background3) {
                atkMark3Pixels[i] = (short)24576;
            }
            else {
                atkMark3Pixels[i] = 0;
            }
            ++i;
        }
         
        
        }
        catch (Exception ex) {
        }

    }

    /**
     * Returns fogMask directly, where true marks a revealed cell (see fillTiles and
     * drawFogOverlay). Cells outside the map return false.
     */
    public final boolean isRevealed(int x, int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return false;
        }
        // Index is row-major: cell (x, y) is at y * mapWidth + x, the layout every per-cell array
        // here shares.
        return fogMask[y * mapWidth + x];
    }

    /**
     * Level n uses record 2n of o.bin, and loadObjects reads record 2n + 1 for the type layer. Maps
     * 0 to 4 use tiles01, map 5 uses tiles03 and every higher map uses tiles02.
     */
    public final void loadMap(int level) {
        System.out.println("LoadMap BG" + level);
        String src = "/tiles01.png";
        // Determine tileset based on map ID
        if (level == 5) src = "/tiles03.png";
        else if (level > 5) src = "/tiles02.png";
        
        // Tile records sit at even indexes. Example: level 3 reads record 6 here and loadObjects
        // reads record 7.
        int realMapId = level * 2;

        // Reset all map data
        tileSheet = null;
        // Clearing before the load means a failed load leaves null arrays and a 0x0 map rather
        // than the previous map.
        tileIds = null;
        tileTypes = null;
        baseTypes = null;
        flipX = null;
        flipY = null;
        viewX = 0;
        viewY = 0;
        mapHeight = 0;
        mapWidth = 0;

        GameMain.waitBriefly();
        
        DataInputStream dis = null;
        try {
            tileSheet = Image.createImage(src);
            tileSheetWidth = tileSheet.getWidth();
            tileSheetHeight = tileSheet.getHeight();

            final String file = "/o.bin";
            // Open map data stream
            dis = new DataInputStream(file.getClass().getResourceAsStream(file));
            // The header is three ints and a short that are skipped, then an unsigned short giving
            // the number of offsets, 16 bytes in all.
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readShort();
            int tableCount = dis.readUnsignedShort();
            
            // Read offset table
            final int[] offsets = new int[tableCount];
            for (int i = 0; i < tableCount; ++i) {
                offsets[i] = dis.readInt();
            }
            
            // Skip to requested map
            if (realMapId > 0) {
                // The skip starts after the offset table, so offsets[k] must be the distance from
                // there to record k + 1. Record 0 needs no skip.
                dis.skip(offsets[realMapId - 1]);
            }
            
            // Each record begins with an unused byte, the width and height (each 0 to 255), then
            // two more unused bytes.
            dis.readUnsignedByte();
            mapWidth = dis.readUnsignedByte() & 0xFF;
            mapHeight = dis.readUnsignedByte() & 0xFF;
            
            System.out.println("WH:" + mapWidth + "," + mapHeight);
            
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            
            // Initialize map arrays
            tileIds = new byte[mapWidth * mapHeight];
            tileTypes = new byte[mapWidth * mapHeight];
            baseTypes = new byte[mapWidth * mapHeight];
            // Every cell starts hidden on a new map.
            fogMask = new boolean[mapWidth * mapHeight];
            flipX = new boolean[mapWidth * mapHeight];
            flipY = new boolean[mapWidth * mapHeight];
            
            // Decode tile data
            for (int j = 0; j < tileIds.length; j++) {
                tileIds[j] = dis.readByte();
                flipX[j] = false;
                flipY[j] = false;
                
                // Bits 6 and 7 are flip flags and the low six bits are the tile id. Example: byte
                // 0xC5 gives flipX, flipY and tile 5.
                if ((tileIds[j] & 64) != 0) flipX[j] = true;
                if ((tileIds[j] & 128) != 0) flipY[j] = true;

                tileIds[j] = (byte)(tileIds[j] & 63);
                fogMask[j] = false;
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        // The stream is closed whether the load finished or threw.
        try { dis.close(); } catch (Exception ex) { }
        
        // Runs even when the tile load threw, using whatever arrays were allocated.
        loadObjects(realMapId);
    }

    /**
     * Returns the type the map was loaded with, ignoring any later fillTiles changes. Out of range
     * returns -2.
     */
    public final int getBaseType(final int x, final int y) {
        if (x >= 0 && y >= 0 && x < mapWidth && y < mapHeight) {
            return baseTypes[y * mapWidth + x];
        }
        return -2;
    }

    /**
     * Reads the type layer, one byte per cell, into tileTypes and baseTypes. It must follow
     * loadMap, because the loop length is tileIds.length and it writes into the arrays loadMap
     * allocated.
     */
    public final void loadObjects(final int tileRecord) {
        DataInputStream dis = null;
        try {
            final String file = "/o.bin";
            dis = new DataInputStream(file.getClass().getResourceAsStream(file));
            dis.readInt();
            dis.readInt();
            dis.readInt();
            dis.readShort();
            final int count = dis.readUnsignedShort();
            final int[] offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = dis.readInt();
            }
            if (tileRecord + 1 > 0) {
                // Skips to record tileRecord + 1 using the same cumulative-offset rule as loadMap. That
                // record must have the same width and height as the tile record, because its
                // length is taken from tileIds.
                dis.skip(offsets[tileRecord + 1 - 1]);
            }
            // These five bytes are the record header described in loadMap; the width and height
            // here are not used.
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            dis.readUnsignedByte();
            // Two passes: the first counts objects so the position arrays can be sized exactly,
            // the second fills them.
            objectCount = 0;
            for (int i = 0; i < tileIds.length; ++i) {
                tileTypes[i] = dis.readByte();
                // Stored bytes are mapped with -b - 1. Example: raw 0 becomes -1 (free) and raw 2
                // becomes -3, the type drawObject shows with golder.png.
                tileTypes[i] = (byte)(-tileTypes[i] - 1);
                baseTypes[i] = tileTypes[i];
                // Objects are types below -2 other than -12, -13 and -14. Example: -3 counts, -13
                // and -1 do not.
                if (tileTypes[i] < -2 && tileTypes[i] != -12 && tileTypes[i] != -13 && tileTypes[i] != -14) {
                    ++objectCount;
                }
            }
            objectX = new int[objectCount];
            objectY = new int[objectCount];
            objectCount = 0;
            for (int i = 0; i < tileIds.length; ++i) {
                // The second pass tests baseTypes, which were just copied from tileTypes, so both
                // passes pick the same cells.
                if (baseTypes[i] < -2 && baseTypes[i] != -12 && baseTypes[i] != -13 && baseTypes[i] != -14) {
                    // Example: with mapWidth 40, cell 85 gives x = 5 and y = (85 - 5) / 40 = 2.
                    objectX[objectCount] = i % mapWidth;
                    objectY[objectCount] = (i - objectX[objectCount]) / mapWidth;
                    ++objectCount;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try { dis.close(); } catch (Exception ex) { }
    }

    /**
     * Marks a block width wide and height tall whose bottom-left cell is (x, y). Rows run from
     * y - height + 1 up to y. Value -1 restores the loaded base types.
     */
    public static final void fillTiles(final int x, final int y, final int width, final int height, final int value) {
        // The whole block must lie on the map; otherwise nothing is written and no fog is cleared.
        if (x < 0 || y - height + 1 < 0 || x + width > mapWidth || y >= mapHeight) {
            return;
        }
        for (int i = x; i < x + width; ++i) {
            for (int j = y + 1 - height; j <= y; ++j) {
                if (value != -1) {
                    // Values other than -1 are written as given, so a unit index (0 or more)
                    // replaces the cell type until -1 restores it.
                    tileTypes[j * mapWidth + i] = (byte)value;
                }
                else {
                    tileTypes[j * mapWidth + i] = baseTypes[j * mapWidth + i];
                }
            }
        }
        // Placing a unit of team 0 reveals the block plus a 10-cell margin. The loops stop at
        // x + width + 10 and start at y - height - 10, so the reveal is one cell wider on those
        // sides. value doubles as a unit index, so it must be within Unit.units.
        if (value >= 0 && Unit.units[value].teamIndex == 0) {
            // Example: x 5, y 10, width 2, height 2 marks columns 5 to 6 and rows 9 to 10, then
            // reveals columns 0 to 17 and rows 0 to 20 after clipping.
            for (int k = x - 10; k <= x + 10 + width; ++k) {
                for (int l = y - 10 - height; l <= y + 10; ++l) {
                    if (k >= 0 && l >= 0 && k < mapWidth && l < mapHeight) {
                        fogMask[l * mapWidth + k] = true;
                    }
                }
            }
        }
    }

    /**
     * Returns true when every cell of the block is -1 or one of -12/-13/-14, which are the
     * passable types that are not counted as objects.
     */
    public static final boolean isAreaFree(final int x, final int y, final int width, final int height) {
        // The block is anchored at its bottom-left cell, the same way as fillTiles.
        if (x < 0 || y - height + 1 < 0 || x + width > mapWidth || y > mapHeight) {
            return false;
        }
        if (y * mapWidth + x + width > tileTypes.length) {
            return false;
        }
        // Scanning stops at the first blocking cell.
        boolean free = true;
        for (int i = x; i < x + width; ++i) {
            for (int j = y + 1 - height; j <= y; ++j) {
                if (tileTypes[j * mapWidth + i] != -1 && tileTypes[j * mapWidth + i] != -12 && tileTypes[j * mapWidth + i] != -13 && tileTypes[j * mapWidth + i] != -14) {
                    free = false;
                    break;
                }
            }
            if (!free) {
                break;
            }
        }
        return free;
    }

    /**
     * Checks a square of side size with the same passable rule. Returns 1 when free and 99 when
     * blocked or out of range. Bounds here are exclusive, unlike isAreaFree.
     */
    public static final int checkArea(final int x, final int y, final int size) {
        // Because x + size must be below mapWidth, a block touching the last column is rejected.
        // Example: size 2 at x = mapWidth - 2 returns 99.
        if (x < 0 || y - size + 1 < 0 || x + size >= mapWidth || y >= mapHeight) {
            return 99;
        }
        int cost = 1;
        for (int i = x; i < x + size; ++i) {
            for (int j = y + 1 - size; j <= y; ++j) {
                if (tileTypes[j * mapWidth + i] != -1 && tileTypes[j * mapWidth + i] != -12 && tileTypes[j * mapWidth + i] != -13 && tileTypes[j * mapWidth + i] != -14) {
                    cost = 99;
                    break;
                }
            }
            if (cost == 99) {
                break;
            }
        }
        return cost;
    }

    /**
     * Off-map cells return -2, the same sentinel as getBaseType.
     */
    public static final byte getTileType(final int x, final int y) {
        if (x < 0 || y < 0 || x >= mapWidth || y >= mapHeight) {
            return -2;
        }
        if (y * mapWidth + x > tileTypes.length) {
            return -2;
        }
        return tileTypes[y * mapWidth + x];
    }

    /**
     * Visits every map cell. drawTile skips those that land off-screen, so the cost still grows
     * with map size.
     */
    public final void redrawAllTiles() {
        for (int i = 0; i < mapHeight; ++i) {
            for (int j = 0; j < mapWidth; ++j) {
                this.drawTile(j, i);
            }
        }
    }

    /**
     * Blacks out cells whose fogMask is false, meaning not yet revealed. Cells at odd x and odd y
     * get a square, and all others get a 16px disc centred on the tile so the edge looks soft. It
     * covers the cells of the screen from the view origin.
     */
    public final void drawFogOverlay(final Graphics graphics) {
        // The loops cover screenWidth / 8 + 1 columns and screenHeight / 8 + 1 rows to include a
        // partly visible edge tile: 31 by 33 for a 240x260 screen.
        for (int i = TileMap.viewX; i <= TileMap.viewX + TileMap.screenWidth / 8; ++i) {
            for (int j = TileMap.viewY; j <= TileMap.viewY + TileMap.screenHeight / 8; ++j) {
                if (i >= 0 && j >= 0 && i < mapWidth && j < mapHeight && !fogMask[j * mapWidth + i]) {
                    // toScreenX and toScreenY clamp the view on every call, so these positions use
                    // the clamped origin.
                    final int screenX = this.toScreenX(i);
                    final int screenY = this.toScreenY(j);
                    graphics.setColor(0);
                    if (i % 2 != 0 && j % 2 != 0) {
                        graphics.fillRect(screenX, screenY, 8, 8);
                    }
                    else {
                        graphics.fillArc(screenX - 4, screenY - 4, 16, 16, 0, 360);
                    }
                }
            }
        }
    }

    // Scrolls the buffer by one tile and redraws only the exposed tiles; larger moves redraw everything
    private void shiftView(final int oldX, final int oldY) {
        // dx and dy are in tiles.
        final int dx = oldX - TileMap.viewX;
        final int dy = oldY - TileMap.viewY;
        final int columns = TileMap.screenWidth / 8;
        // Diagonal moves or moves of more than one tile fall back to a full redraw.
        if (GameCanvas.abs(dx) > 1 || GameCanvas.abs(dy) > 1 || (dx != 0 && dy != 0)) {
            this.redrawAllTiles();
            return;
        }
        // The map buffer is first copied into GameCanvas.buffer and then drawn back shifted, so
        // this step overwrites that buffer's contents.
        GameCanvas.bufferGraphics.drawImage(mapBuffer, 0, 0, 0);
        // The offset is (dx * 8, dy * 8), where dx and dy are old minus new. Moving the view right
        // one tile gives dx = -1, so the image shifts 8px left.
        mapGraphics.drawImage(GameCanvas.buffer, dx * 8, dy * 8, 0);
        if (dx == 0) {
            // dy > 0 means the view moved up a row, so only the new top row viewY is drawn.
            if (dy > 0) {
                for (int i = 0; i < mapWidth; ++i) {
                    this.drawTile(i, TileMap.viewY);
                }
            }
            else {
                // Otherwise the bottom rows screenHeight / 8 - 2 to screenHeight / 8 below viewY
                // are drawn: rows 30 to 32 for a 260px screen.
                for (int row = TileMap.screenHeight / 8 - 2; row <= TileMap.screenHeight / 8; ++row) {
                    for (int x = 0; x < mapWidth; ++x) {
                        this.drawTile(x, TileMap.viewY + row);
                    }
                }
            }
            return;
        }
        if (dy == 0) {
            // dx > 0 means the view moved left, so only column viewX is drawn. Otherwise columns
            // columns - 2 to columns are drawn: 28 to 30 for a 240px screen.
            if (dx > 0) {
                for (int y = 0; y < mapHeight; ++y) {
                    this.drawTile(TileMap.viewX, y);
                }
            }
            else {
                for (int y = 0; y < mapHeight; ++y) {
                    for (int column = columns - 2; column <= columns; ++column) {
                        this.drawTile(TileMap.viewX + column, y);
                    }
                }
            }
        }
    }

    /**
     * Lower limits are applied first and upper limits last, so the upper limit wins when the map
     * is smaller than the window. Example: mapHeight 40 caps viewY at 7, and a 20-column map gives
     * viewX -10.
     */
    private void clampView() {
        if (TileMap.viewX < 0) {
            TileMap.viewX = 0;
        }
        if (TileMap.viewY < -26) {
            TileMap.viewY = -26;
        }
        if (TileMap.viewX + 30 > mapWidth) {
            TileMap.viewX = mapWidth - 30;
        }
        if (TileMap.viewY + 33 > mapHeight) {
            TileMap.viewY = mapHeight - 33;
        }
    }

    /**
     * The map buffer is also the target for objects, fog and the attack overlay, so a render that
     * does not scroll draws the tiles again first, and these layers do not pile up.
     */
    public final void render() {
        // On a move, the view is clamped before shiftView so the scroll distance is measured to
        // the final position, and the last position is recorded for the next comparison.
        if (TileMap.lastViewX != TileMap.viewX || TileMap.lastViewY != TileMap.viewY) {
            this.clampView();
            this.shiftView(TileMap.lastViewX, TileMap.lastViewY);
            TileMap.lastViewX = TileMap.viewX;
            TileMap.lastViewY = TileMap.viewY;
        }
        else {
            this.redrawAllTiles();
        }
        mapGraphics.drawImage(mapBuffer, 0, 0, 0);

        // Objects are drawn after the tiles so they appear on top, and drawObject skips cells
        // still under fog.
        for (int i = 0; i < objectCount; ++i) {
            drawObject(objectX[i], objectY[i], mapGraphics);
        }

        drawFogOverlay(mapGraphics);

        // A nonzero overlayState shows the attack mark. The mark is picked by the selected unit's
        // moveRange, so GameMain.selectedUnit must index Unit.units here.
        if (overlayState != 0) {
            if (Unit.units[GameMain.selectedUnit].moveRange == 5) {
                mapDirectGraphics.drawPixels(TileMap.atkMark2Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            else if (Unit.units[GameMain.selectedUnit].moveRange == 4) {
                mapDirectGraphics.drawPixels(TileMap.atkMark3Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            else {
                mapDirectGraphics.drawPixels(TileMap.atkMark1Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
            }
            // The mark and its overlay patches form a 5x5 grid centred on the cursor: patches
            // start at cursorX - 300, -150, +146 or +150, +296 or +300, and rows run 152 and 76
            // pixels above and below.
            drawOverlay(mapGraphics, TileMap.cursorX - 150, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX - 300, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX + 146, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX + 296, TileMap.cursorY);
            final int left = TileMap.cursorX - 300;

            for (int j = 0; j < 5; ++j) {
                drawOverlay(mapGraphics, left + j * 150, TileMap.cursorY - 152);
                drawOverlay(mapGraphics, left + j * 150, TileMap.cursorY - 76);
                drawOverlay(mapGraphics, left + j * 150, TileMap.cursorY + 76);
                drawOverlay(mapGraphics, left + j * 150, TileMap.cursorY + 152);
            }
            
        }
    }

    /**
     * The buffer is rebuilt only when the view moved since the last render; otherwise the existing
     * image is copied as it is.
     */
    public final void paintTo(final Graphics graphics) {
        if (TileMap.lastViewX != TileMap.viewX || TileMap.lastViewY != TileMap.viewY) {
            this.render();
        }
        graphics.drawImage(mapBuffer, 0, 0, 0);
    }

    /**
     * Draws the 150x76 overlayPixels block at (x, y) onto the map buffer through
     * mapDirectGraphics.
     */
    private void drawOverlay(final Graphics graphics, final int x, final int y) {
        mapDirectGraphics.drawPixels(TileMap.overlayPixels, true, 0, 150, x, y, 150, 76, 0, DirectGraphics.TYPE_USHORT_4444_ARGB);
    }

    /**
     * Cells more than one tile outside the screen are skipped, which keeps redrawAllTiles cheap
     * for large maps.
     */
    private void drawTile(final int x, final int y) {
        if (x < 0 || x >= mapWidth || y < 0 || y >= mapHeight) {
            return;
        }
        final int cell = y * mapWidth + x;
        final int screenX = x * 8 - TileMap.viewX * 8;
        final int screenY = y * 8 - TileMap.viewY * 8;
        if (screenX < -8 || screenX > TileMap.screenWidth + 8 || screenY < -8 || screenY > TileMap.screenHeight + 8) {
            return;
        }
        // Locate the tile in the sheet, mirroring the source offset when the tile is flipped
        // The sheet is read row by row with tileSheetWidth/8 tiles per row. Example: a 64px-wide
        // sheet has 8 per row, so tile 10 is at x 16, y 8.
        final int perRow = tileSheetWidth / 8;
        // Example: with 8 tiles per row, tile 10 is in column 2 and row 1.
        int sourceX = TileMap.tileIds[cell] % perRow * 8;
        int sourceY = TileMap.tileIds[cell] / perRow * 8;
        if (flipX[cell] || flipY[cell]) {
            if (flipX[cell]) {
                // Flipping mirrors the whole sheet, so the source offset is mirrored too. Example:
                // a 64px-wide sheet with sourceX 16 gives 64 - 16 - 8 = 40.
                sourceX = tileSheetWidth - sourceX - 8;
            }
            if (flipY[cell]) {
                sourceY = tileSheetHeight - sourceY - 8;
            }
            // Anchor 20 is Graphics.TOP | Graphics.LEFT.
            tileDirectGraphics.drawImage(tileSheet, -sourceX, -sourceY, 20, SpriteSheet.getFlipFlags(flipX[cell], flipY[cell]));
        }
        else {
            tileGraphics.drawImage(tileSheet, -sourceX, -sourceY, 0);
        }
        // The finished 8x8 tile is copied onto the map buffer at its screen position.
        mapGraphics.drawImage(this.tileImage, screenX, screenY, 0);
    }

    /**
     * Draws the image for one object cell, selected by its current tileTypes value; cells with
     * other values, such as a unit index written by fillTiles, draw nothing.
     */
    public final void drawObject(final int x, final int y, final Graphics graphics) {
        try {
            Image image = null;
            final int cell = y * mapWidth + x;
            // Cells still under fog draw nothing.
            if (!fogMask[cell]) {
                return;
            }
            final int screenX = this.toScreenX(x);
            final int screenY = this.toScreenY(y);
            // The culling test allows 100 pixels beyond the left and bottom edges, so large images
            // whose anchor cell is just off-screen are still drawn.
            if (screenX > GameCanvas.width || screenY < 0 ||screenY > GameCanvas.height + 100 || screenX < -100){
                return;
            }
            // Each object type maps to one image, created on first use and reused afterwards.
            if (tileTypes[cell] == -3) {
                if (golderImage == null) {
                    golderImage = Image.createImage("/golder.png");
                }
                image = golderImage;
            }
            else if (tileTypes[cell] == -4) {
                if (wooderImage == null) {
                    wooderImage = Image.createImage("/wooder.png");
                }
                image = wooderImage;
            }
            else if (tileTypes[cell] == -5) {
                if (shopImage == null) {
                    shopImage = Image.createImage("/shop.png");
                }
                image = shopImage;
            }
            else if (tileTypes[cell] == -7) {
                if (zlImage == null) {
                    zlImage = Image.createImage("/zl.png");
                }
                image = zlImage;
            }
            else if (tileTypes[cell] == -6) {
                if (wood1Image == null) {
                    wood1Image = Image.createImage("/wood1.png");
                }
                image = wood1Image;
            }else if (tileTypes[cell] == -8) {
                if (wood2Image == null) {
                    wood2Image = Image.createImage("/wood2.png");
                }
                image = wood2Image;
            }else if (tileTypes[cell] == -21) {
                if (wood3Image == null) {
                    wood3Image = Image.createImage("/wood3.png");
                }
                image = wood3Image;
            }else if (tileTypes[cell] == -22) {
                if (wood4Image == null) {
                    wood4Image = Image.createImage("/wood4.png");
                }
                image = wood4Image;
            }else if (tileTypes[cell] == -23) {
                if (wood5Image == null) {
                    wood5Image = Image.createImage("/wood5.png");
                }
                image = wood5Image;
            }else if (tileTypes[cell] == -9) {
                if (stone1Image == null) {
                    stone1Image = Image.createImage("/stone1.png");
                }
                image = stone1Image;
            }else if (tileTypes[cell] == -10) {
                if (stone2Image == null) {
                    stone2Image = Image.createImage("/stone2.png");
                }
                image = stone2Image;
            }else if (tileTypes[cell] == -11) {
                if (ltImage == null) {
                    ltImage = Image.createImage("/lt.png");
                }
                image = ltImage;
            }else if (tileTypes[cell] == -15) {
                if (house1Image == null) {
                    house1Image = Image.createImage("/house1.png");
                }
                image = house1Image;
            }else if (tileTypes[cell] == -16) {
                if (house2Image == null) {
                    house2Image = Image.createImage("/house2.png");
                }
                image = house2Image;
            }else if (tileTypes[cell] == -17) {
                if (house3Image == null) {
                    house3Image = Image.createImage("/house3.png");
                }
                image = house3Image;
            }else if (tileTypes[cell] == -18) {
                if (house4Image == null) {
                    house4Image = Image.createImage("/house4.png");
                }
                image = house4Image;
            }else if (tileTypes[cell] == -19) {
                if (house5Image == null) {
                    house5Image = Image.createImage("/house5.png");
                }
                image = house5Image;
            }else if (tileTypes[cell] == -20) {
                if (house6Image == null) {
                    house6Image = Image.createImage("/house6.png");
                }
                image = house6Image;
            }else if (tileTypes[cell] == -26) {
                if (swordImage == null) {
                    swordImage = Image.createImage("/sword.png");
                }
                image = swordImage;
            }
            
            if (image != null) {
                // The image's bottom edge lines up with the bottom of the tile. Example: a
                // 40px-tall image at screenY 80 is drawn at y 48.
                graphics.drawImage(image, screenX, screenY - image.getHeight() + 8, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the given cell 15 tiles right of and below the view origin, then clamps and redraws.
     * Example: (40, 50) gives a view of (25, 35) before clamping.
     */
    public final void setViewPosition(int x, int y) {
        x -= 15;
        y -= 15;
        TileMap.viewX = x;
        TileMap.viewY = y;
        this.clampView();
        GameMain.drawScene();
    }

    public final void centerOn(final int x, final int y) {
        this.setViewPosition(x, y);
    }

    public final int getReserved(final int x, final int y) {
        return 0;
    }

    public final int toScreenX(final int x) {
        this.clampView();
        // Example: viewX 10 and tile x 12 give 16 pixels.
        return x * 8 - TileMap.viewX * 8;
    }

    public final int toScreenY(final int y) {
        this.clampView();
        return y * 8 - TileMap.viewY * 8;
    }

    // Overlay pixel buffers
    public static short[] overlayPixels = new short[11400];
    /**
     * Each mark array holds a 146x76 mask built in the constructor from one atkmark image.
     */
    public static short[] atkMark1Pixels = new short[11096];
    public static short[] atkMark2Pixels = new short[11096];
    public static short[] atkMark3Pixels = new short[11096];

    // Tile images and graphics objects
    private Image tileSheet = null;
    /**
     * Graphics for the map buffer, shared by render, drawTile and drawOverlay.
     */
    public static Graphics mapGraphics = null;
    public static DirectGraphics mapDirectGraphics = null;
    
    private Graphics tileGraphics = null;
    private DirectGraphics tileDirectGraphics = null;

    
    // Map dimensions and data
    public static int mapWidth = 40;
    public static int mapHeight = 40;
    
    // Tile flip flags
    public boolean[] flipX = null;
    public boolean[] flipY = null;
    
    // Tile data arrays
    public static byte[] tileIds = null;
    /**
     * Current cell types: -1 is free, -12, -13 and -14 are also passable, other values below -2
     * are objects, and 0 or more is a unit index written by fillTiles.
     */
    public static byte[] tileTypes = null;
    
    // Fog of war mask
    public static boolean[] fogMask = null;
    /**
     * Types as loaded from the file, used by fillTiles to restore cells and by getBaseType.
     */
    public static byte[] baseTypes = null;

    // Tile sheet properties
    private int tileSheetWidth = 0;
    private int tileSheetHeight = 0;
    
    // Viewport position (in tiles)
    public static int viewX = 0;
    public static int viewY = 0;
    
    // Attack mark position and overlay state
    public static int cursorX = 0;
    public static int cursorY = 0;
    /**
     * Nonzero makes render draw the attack mark at cursorX, cursorY.
     */
    public static int overlayState = 0;
    
    /**
     * The -1 start differs from the initial view, so the first paintTo always renders.
     */
    private static int lastViewX = -1;
    private static int lastViewY = -1;
    
    // Screen dimensions
    public static int screenWidth = 240;
    /**
     * These defaults are replaced by the constructor.
     */
    public static int screenHeight = 260;
    
    // Object/building positions
    public static int[] objectX = null;
    public static int[] objectY = null;
    /**
     * Number of valid entries in objectX and objectY, which loadObjects sizes to exactly this
     * count.
     */
    public static int objectCount = 0;
}
