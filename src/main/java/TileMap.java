import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Owns the map grids, the off-screen map buffer and the attack/overlay pixel masks. Grid cells are
 * addressed row-major as y * mapWidth + x, and most grid state is static, so one instance is meant
 * to be live at a time.
 */
public final class TileMap
{

    public static Image emptyImage;
    public static Image swordImage;

    /**
     * Drops the per-map arrays so they can be collected. baseTypes is kept and mapWidth/mapHeight
     * are left unchanged, so nothing that indexes the grids may run again until loadMap rebuilds
     * them.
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
    public static Image spareImage1;
    public static Image spareImage2;

    public static Image spareImage3, spareImage4, golderImage, wooderImage, shopImage, zlImage, ltImage, house1Image, house2Image, house3Image, house4Image, house5Image,
       house6Image, spareImage5, spareImage6, spareImage7,  
       wood1Image,wood2Image,wood3Image,wood4Image,wood5Image,stone1Image,stone2Image;

    // Off-screen buffer holding the rendered map and the single-tile scratch image
    public static Image mapBuffer = null;
    private Image tileImage = null;

    /**
     * Builds a screen-sized map buffer and an 8x8 scratch image that each tile is copied into
     * before being blitted. Any failure while preparing the attack masks is swallowed, leaving
     * those masks partly or fully zeroed.
     */
    public TileMap(final int screenWidth, final int screenHeight)
    {
        TileMap.screenWidth = screenWidth;
        TileMap.screenHeight = screenHeight;

        mapBuffer = Image.createImage(screenWidth, screenHeight);
        tileImage = Image.createImage(8, 8);

        mapGraphics = mapBuffer.getGraphics();
        mapDirectGraphics = DirectUtils.getDirectGraphics(mapGraphics);
        
        tileGraphics = tileImage.getGraphics();
        tileDirectGraphics = DirectUtils.getDirectGraphics(tileGraphics);

        final Image loadedImage1 = null;
        final Image loadedImage2 = null;
        final Image loadedImage3 = null;
    
        try{
        
        int n = 0;
        while (n < overlayPixels.length) {
            // 24576 is 0x6000 in 4444 format: alpha 6 of 15 with black colour, which gives a
            // translucent dark shade over the overlay area.
            overlayPixels[n] = (short)24576;
            ++n;
        }

         
        final Image createImage3 ;
        // The 146x76 scratch image matches the atkMark arrays exactly: 146 * 76 = 11096 shorts.
        final Graphics graphics2 = (createImage3 = Image.createImage(146, 76)).getGraphics();
        final DirectGraphics directGraphics2 = DirectUtils.getDirectGraphics(graphics2);
        int n2 = 0;
       
        graphics2.drawImage(Image.createImage("/atkmark1.png"), 0, 0, 0);
        directGraphics2.getPixels(atkMark1Pixels, 0, 146, 0, 0, 146, 76, 4444);
        // The top-left pixel is taken as the background colour. Matching pixels become the
        // translucent shade and every other pixel becomes fully transparent (0), so the mark shows
        // as a clear hole in the shade.
        final short n3 = atkMark1Pixels[0];
        int n4 = 0;
        while (n4 < atkMark1Pixels.length) {
            if (atkMark1Pixels[n4] == n3) {
                atkMark1Pixels[n4] = (short)24576;
            }
            else {
                atkMark1Pixels[n4] = 0;
            }
            ++n4;
        }
        // The same scratch image is reused without being cleared, so a PNG smaller than 146x76 or
        // one with transparency would leave earlier pixels showing through.
        graphics2.drawImage(Image.createImage("/atkmark2.png"), 0, 0, 0);
        directGraphics2.getPixels(atkMark2Pixels, 0, 146, 0, 0, 146, 76, 4444);
        final short n5 = atkMark2Pixels[0];
        int n6 = 0;
        while (n6 < atkMark2Pixels.length) {
            if (atkMark2Pixels[n6] == n5) {
                atkMark2Pixels[n6] = (short)24576;
            }
            else {
                atkMark2Pixels[n6] = 0;
            }
            ++n6;
        }
        graphics2.drawImage(Image.createImage("/atkmark3.png"), 0, 0, 0);
        directGraphics2.getPixels(atkMark3Pixels, 0, 146, 0, 0, 146, 76, 4444);
        final short n7 = atkMark3Pixels[0];
        int n8 = 0;
        while (n8 < atkMark3Pixels.length) {
            if (atkMark3Pixels[n8] == n7) {
                atkMark3Pixels[n8] = (short)24576;
            }
            else {
                atkMark3Pixels[n8] = 0;
            }
            ++n8;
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
        return fogMask[y * mapWidth + x];
    }

    /**
     * Map n uses record 2n of o.bin, and loadObjects reads record 2n + 1 for the type layer. Maps
     * 0 to 4 use tiles01, map 5 uses tiles03 and every higher map uses tiles02.
     */
    public final void loadMap(int n) {
        System.out.println("LoadMap BG" + n);
        String src = "/tiles01.png";
        // Determine tileset based on map ID
        if (n == 5) src = "/tiles03.png";
        else if (n > 5) src = "/tiles02.png";
        
        int realMapId = n * 2;

        // Reset all map data
        tileSheet = null;
        tileIds = null;
        tileTypes = null;
        baseTypes = null;
        flipX = null;
        flipY = null;
        viewX = 0;
        viewY = 0;
        mapHeight = 0;
        mapWidth = 0;

        // Called after the grids are nulled and the sizes are zeroed, so any code it triggers sees
        // an empty map.
        GameMain.waitBriefly();
        
        DataInputStream dis = null;
        try {
            tileSheet = Image.createImage(src);
            tileSheetWidth = tileSheet.getWidth();
            tileSheetHeight = tileSheet.getHeight();

            final String file = "/o.bin";
            // Open map data stream
            dis = new DataInputStream(file.getClass().getResourceAsStream(file));
            // Header layout is three ints and a short (all skipped), then an unsigned short count
            // and that many int offsets.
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
                // The skip is measured from the end of the offset table, so each offset is
                // cumulative from the start of record 0. For example, realMapId 4 skips offsets[3]
                // bytes.
                dis.skip(offsets[realMapId - 1]);
            }
            
            // The record header is five bytes: an unused byte, the width, the height and two more
            // unused bytes. A byte dimension caps the map at 255x255.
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
            fogMask = new boolean[mapWidth * mapHeight];
            flipX = new boolean[mapWidth * mapHeight];
            flipY = new boolean[mapWidth * mapHeight];
            
            // Decode tile data
            for (int j = 0; j < tileIds.length; j++) {
                // Bit 6 sets horizontal flip, bit 7 sets vertical flip, and the low 6 bits are the
                // sheet index, so 64 tiles are possible. Example: byte 0xC5 gives both flips and
                // tile 5.
                tileIds[j] = dis.readByte();
                flipX[j] = false;
                flipX[j] = false;
                
                if ((tileIds[j] & 64) != 0) flipX[j] = true;
                if ((tileIds[j] & 128) != 0) flipY[j] = true;

                tileIds[j] = (byte)(tileIds[j] & 63);
                fogMask[j] = false;
            }
        }
        catch (Exception exception2) {
            exception2.printStackTrace();
        }
        // The stream is closed whether the load finished or threw.
        try { dis.close(); } catch (Exception ex) { }
        
        loadObjects(realMapId);
    }

    /**
     * Returns the type the map was loaded with, ignoring any later fillTiles changes. Out of range
     * returns -2.
     */
    public final int getBaseType(final int n, final int n2) {
        if (n >= 0 && n2 >= 0 && n < mapWidth && n2 < mapHeight) {
            return baseTypes[n2 * mapWidth + n];
        }
        return -2;
    }

    /**
     * Type bytes are stored as -(b) - 1, so a stored 0 becomes -1 (empty) and a stored 2 becomes
     * -3. Types below -2, other than -12, -13 and -14, count as objects.
     */
    public final void loadObjects(final int n) {
        DataInputStream dataInputStream = null;
        try {
            final String str = "/o.bin";
            dataInputStream = new DataInputStream(str.getClass().getResourceAsStream(str));
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readInt();
            dataInputStream.readShort();
            final int unsignedShort = dataInputStream.readUnsignedShort();
            final int[] array = new int[unsignedShort];
            for (int i = 0; i < unsignedShort; ++i) {
                array[i] = dataInputStream.readInt();
            }
            if (n + 1 > 0) {
                // Skips to record n + 1 using the same cumulative-offset rule as loadMap. That
                // record must have the same width and height as the tile record, because its
                // length is taken from tileIds.
                dataInputStream.skip(array[n + 1 - 1]);
            }
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            dataInputStream.readUnsignedByte();
            objectCount = 0;
            // Two passes: the first counts objects so the arrays can be sized exactly, and the
            // second stores each object's coordinates.
            for (int n2 = 0; n2 < tileIds.length; ++n2) {
                tileTypes[n2] = dataInputStream.readByte();
                tileTypes[n2] = (byte)(-tileTypes[n2] - 1);
                baseTypes[n2] = tileTypes[n2];
                if (tileTypes[n2] < -2 && tileTypes[n2] != -12 && tileTypes[n2] != -13 && tileTypes[n2] != -14) {
                    ++objectCount;
                }
            }
            objectX = new int[objectCount];
            objectY = new int[objectCount];
            objectCount = 0;
            for (int n3 = 0; n3 < tileIds.length; ++n3) {
                if (baseTypes[n3] < -2 && baseTypes[n3] != -12 && baseTypes[n3] != -13 && baseTypes[n3] != -14) {
                    objectX[objectCount] = n3 % mapWidth;
                    objectY[objectCount] = (n3 - objectX[objectCount]) / mapWidth;
                    ++objectCount;
                }
            }
        }
        catch (Exception exception) {
            exception.printStackTrace();
        }
        try { dataInputStream.close(); } catch (Exception ex) { }
    }

    /**
     * Marks a block w=n3 wide and h=n4 tall whose bottom-left cell is (n, n2). Rows run from n2 -
     * n4 + 1 up to n2. Value -1 restores the loaded base types.
     */
    public static final void fillTiles(final int n, final int n2, final int n3, final int n4, final int n5) {
        if (n < 0 || n2 - n4 + 1 < 0 || n + n3 > mapWidth || n2 >= mapHeight) {
            return;
        }
        for (int i = n; i < n + n3; ++i) {
            for (int j = n2 + 1 - n4; j <= n2; ++j) {
                if (n5 != -1) {
                    tileTypes[j * mapWidth + i] = (byte)n5;
                }
                else {
                    tileTypes[j * mapWidth + i] = baseTypes[j * mapWidth + i];
                }
            }
        }
        // Placing unit n5 of team 0 reveals the block plus a 10-cell margin. The loops stop at n +
        // n3 + 10 and start at n2 - n4 - 10, so the reveal is one cell wider on those sides. n5
        // doubles as a unit index, so it must be within Unit.units.
        if (n5 >= 0 && Unit.units[n5].teamIndex == 0) {
            for (int k = n - 10; k <= n + 10 + n3; ++k) {
                for (int l = n2 - 10 - n4; l <= n2 + 10; ++l) {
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
    public static final boolean isAreaFree(final int n, final int n2, final int n3, final int n4) {
        if (n < 0 || n2 - n4 + 1 < 0 || n + n3 > mapWidth || n2 > mapHeight) {
            return false;
        }
        if (n2 * mapWidth + n + n3 > tileTypes.length) {
            return false;
        }
        boolean b = true;
        for (int i = n; i < n + n3; ++i) {
            for (int j = n2 + 1 - n4; j <= n2; ++j) {
                if (tileTypes[j * mapWidth + i] != -1 && tileTypes[j * mapWidth + i] != -12 && tileTypes[j * mapWidth + i] != -13 && tileTypes[j * mapWidth + i] != -14) {
                    b = false;
                    break;
                }
            }
            if (!b) {
                break;
            }
        }
        return b;
    }

    /**
     * Checks a square of side n3 with the same passable rule. Returns 1 when free and 99 when
     * blocked or out of range. Bounds here are exclusive, unlike isAreaFree.
     */
    public static final int checkArea(final int n, final int n2, final int n3) {
        if (n < 0 || n2 - n3 + 1 < 0 || n + n3 >= mapWidth || n2 >= mapHeight) {
            return 99;
        }
        int n4 = 1;
        for (int i = n; i < n + n3; ++i) {
            for (int j = n2 + 1 - n3; j <= n2; ++j) {
                if (tileTypes[j * mapWidth + i] != -1 && tileTypes[j * mapWidth + i] != -12 && tileTypes[j * mapWidth + i] != -13 && tileTypes[j * mapWidth + i] != -14) {
                    n4 = 99;
                    break;
                }
            }
            if (n4 == 99) {
                break;
            }
        }
        return n4;
    }

    /**
     * Returns -2 when outside the grid, which matches no passable value.
     */
    public static final byte getTileType(final int n, final int n2) {
        if (n < 0 || n2 < 0 || n >= mapWidth || n2 >= mapHeight) {
            return -2;
        }
        if (n2 * mapWidth + n > tileTypes.length) {
            return -2;
        }
        return tileTypes[n2 * mapWidth + n];
    }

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
        for (int i = TileMap.viewX; i <= TileMap.viewX + TileMap.screenWidth / 8; ++i) {
            for (int j = TileMap.viewY; j <= TileMap.viewY + TileMap.screenHeight / 8; ++j) {
                if (i >= 0 && j >= 0 && i < mapWidth && j < mapHeight && !fogMask[j * mapWidth + i]) {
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
    private void shiftView(final int n, final int n2) {
        final int n3 = n - TileMap.viewX;
        final int n4 = n2 - TileMap.viewY;
        final int n5 = 0;
        final int n6 = TileMap.screenWidth / 8;
        if (GameCanvas.abs(n3) > 1 || GameCanvas.abs(n4) > 1 || (n3 != 0 && n4 != 0)) {
            this.redrawAllTiles();
            return;
        }
        GameCanvas.bufferGraphics.drawImage(mapBuffer, 0, 0, n5);
        // The offset is (n3 * 8, n4 * 8), where n3 and n4 are old minus new. Moving the view right
        // one tile gives n3 = -1, so the image shifts 8px left.
        mapGraphics.drawImage(GameCanvas.buffer, n3 * 8, n4 * 8, n5);
        if (n3 == 0) {
            if (n4 > 0) {
                for (int i = 0; i < mapWidth; ++i) {
                    this.drawTile(i, TileMap.viewY);
                }
            }
            else {
                for (int j = TileMap.screenHeight / 8 - 2; j <= TileMap.screenHeight / 8; ++j) {
                    for (int k = 0; k < mapWidth; ++k) {
                        this.drawTile(k, TileMap.viewY + j);
                    }
                }
            }
            return;
        }
        if (n4 == 0) {
            if (n3 > 0) {
                for (int l = 0; l < mapHeight; ++l) {
                    this.drawTile(TileMap.viewX, l);
                }
            }
            else {
                for (int n9 = 0; n9 < mapHeight; ++n9) {
                    for (int n10 = n6 - 2; n10 <= n6; ++n10) {
                        this.drawTile(TileMap.viewX + n10, n9);
                    }
                }
            }
        }
    }

    /**
     * The view must keep 30 columns and 33 rows inside the map. Y may go down to -26. On maps
     * smaller than 30 or 33 cells the final clamps push the view negative.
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

        for (int i = 0; i < objectCount; ++i) {
            drawObject(objectX[i], objectY[i], mapGraphics);
        }

        drawFogOverlay(mapGraphics);

        // The attack mark is drawn at the cursor and chosen by moveRange (5 uses mark 2, 4 uses
        // mark 3, anything else uses mark 1). The surrounding tiles of the 150x76 shade cover the
        // rest of the screen, two tiles wide to each side.
        if (overlayState != 0) {
            if (Unit.units[GameMain.selectedUnit].moveRange == 5) {
                mapDirectGraphics.drawPixels(TileMap.atkMark2Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, 4444);
            }
            else if (Unit.units[GameMain.selectedUnit].moveRange == 4) {
                mapDirectGraphics.drawPixels(TileMap.atkMark3Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, 4444);
            }
            else {
                mapDirectGraphics.drawPixels(TileMap.atkMark1Pixels, true, 0, 146, TileMap.cursorX, TileMap.cursorY, 146, 76, 0, 4444);
            }
            drawOverlay(mapGraphics, TileMap.cursorX - 150, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX - 300, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX + 146, TileMap.cursorY);
            drawOverlay(mapGraphics, TileMap.cursorX + 296, TileMap.cursorY);
            final int n = TileMap.cursorX - 300;

            for (int j = 0; j < 5; ++j) {
                drawOverlay(mapGraphics, n + j * 150, TileMap.cursorY - 152);
                drawOverlay(mapGraphics, n + j * 150, TileMap.cursorY - 76);
                drawOverlay(mapGraphics, n + j * 150, TileMap.cursorY + 76);
                drawOverlay(mapGraphics, n + j * 150, TileMap.cursorY + 152);
            }
            
        }
    }

    /**
     * This only re-renders when the view moved. Otherwise it shows the buffer exactly as the last
     * render left it.
     */
    public final void paintTo(final Graphics graphics) {
        if (TileMap.lastViewX != TileMap.viewX || TileMap.lastViewY != TileMap.viewY) {
            this.render();
        }
        graphics.drawImage(mapBuffer, 0, 0, 0);
    }

    private void drawOverlay(final Graphics graphics, final int n, final int n2) {
        mapDirectGraphics.drawPixels(TileMap.overlayPixels, true, 0, 150, n, n2, 150, 76, 0, 4444);
    }

    private void drawTile(final int n, final int n2) {
        if (n < 0 || n >= mapWidth || n2 < 0 || n2 >= mapHeight) {
            return;
        }
        final int n3 = n2 * mapWidth + n;
        // Tiles more than 8px outside the screen are skipped.
        final int n4 = n * 8 - TileMap.viewX * 8;
        final int n5 = n2 * 8 - TileMap.viewY * 8;
        if (n4 < -8 || n4 > TileMap.screenWidth + 8 || n5 < -8 || n5 > TileMap.screenHeight + 8) {
            return;
        }
        // Locate the tile in the sheet, mirroring the source offset when the tile is flipped
        final int n6;
        // The sheet is read row by row with tileSheetWidth/8 tiles per row. Example: a 64px-wide
        // sheet has 8 per row, so tile 10 is at x 16, y 8.
        final int n7 = n6 = tileSheetWidth / 8;
        final int n8 = TileMap.tileIds[n3] / n7 * 8;
        int n9 = TileMap.tileIds[n3] % n6 * 8;
        int n10 = n8;
        if (flipX[n3] || flipY[n3]) {
            if (flipX[n3]) {
                n9 = tileSheetWidth - n9 - 8;
            }
            if (flipY[n3]) {
                n10 = tileSheetHeight - n10 - 8;
            }
            // A flipped draw mirrors the whole sheet, so the source offset is mirrored as well to
            // land on the same tile.
            tileDirectGraphics.drawImage(tileSheet, -n9, -n10, 20, SpriteSheet.getFlipFlags(flipX[n3], flipY[n3]));
        }
        else {
            tileGraphics.drawImage(tileSheet, -n9, -n10, 0);
        }
        mapGraphics.drawImage(this.tileImage, n4, n5, 0);
    }

    /**
     * Only revealed cells are drawn. The image is bottom-aligned to the cell, so taller sprites
     * extend upward. Each image is loaded on first use and cached in the static fields.
     */
    public final void drawObject(final int n, final int n2, final Graphics graphics) {
        try {
            Image image = null;
            final int n3 = n2 * mapWidth + n;
            if (!fogMask[n3]) {
                return;
            }
            final int screenX = this.toScreenX(n);
            final int screenY = this.toScreenY(n2);
            // The vertical cull uses +100 below the screen but rejects anything above 0. The
            // horizontal cull allows 100px off the left edge.
            if (screenX > GameCanvas.width || screenY < 0 ||screenY > GameCanvas.height + 100 || screenX < -100){
                return;
            }
            if (tileTypes[n3] == -3) {
                if (golderImage == null) {
                    golderImage = Image.createImage("/golder.png");
                }
                image = golderImage;
            }
            else if (tileTypes[n3] == -4) {
                if (wooderImage == null) {
                    wooderImage = Image.createImage("/wooder.png");
                }
                image = wooderImage;
            }
            else if (tileTypes[n3] == -5) {
                if (shopImage == null) {
                    shopImage = Image.createImage("/shop.png");
                }
                image = shopImage;
            }
            else if (tileTypes[n3] == -7) {
                if (zlImage == null) {
                    zlImage = Image.createImage("/zl.png");
                }
                image = zlImage;
            }
            else if (tileTypes[n3] == -6) {
                if (wood1Image == null) {
                    wood1Image = Image.createImage("/wood1.png");
                }
                image = wood1Image;
            }else if (tileTypes[n3] == -8) {
                if (wood2Image == null) {
                    wood2Image = Image.createImage("/wood2.png");
                }
                image = wood2Image;
            }else if (tileTypes[n3] == -21) {
                if (wood3Image == null) {
                    wood3Image = Image.createImage("/wood3.png");
                }
                image = wood3Image;
            }else if (tileTypes[n3] == -22) {
                if (wood4Image == null) {
                    wood4Image = Image.createImage("/wood4.png");
                }
                image = wood4Image;
            }else if (tileTypes[n3] == -23) {
                if (wood5Image == null) {
                    wood5Image = Image.createImage("/wood5.png");
                }
                image = wood5Image;
            }else if (tileTypes[n3] == -9) {
                if (stone1Image == null) {
                    stone1Image = Image.createImage("/stone1.png");
                }
                image = stone1Image;
            }else if (tileTypes[n3] == -10) {
                if (stone2Image == null) {
                    stone2Image = Image.createImage("/stone2.png");
                }
                image = stone2Image;
            }else if (tileTypes[n3] == -11) {
                if (ltImage == null) {
                    ltImage = Image.createImage("/lt.png");
                }
                image = ltImage;
            }else if (tileTypes[n3] == -15) {
                if (house1Image == null) {
                    house1Image = Image.createImage("/house1.png");
                }
                image = house1Image;
            }else if (tileTypes[n3] == -16) {
                if (house2Image == null) {
                    house2Image = Image.createImage("/house2.png");
                }
                image = house2Image;
            }else if (tileTypes[n3] == -17) {
                if (house3Image == null) {
                    house3Image = Image.createImage("/house3.png");
                }
                image = house3Image;
            }else if (tileTypes[n3] == -18) {
                if (house4Image == null) {
                    house4Image = Image.createImage("/house4.png");
                }
                image = house4Image;
            }else if (tileTypes[n3] == -19) {
                if (house5Image == null) {
                    house5Image = Image.createImage("/house5.png");
                }
                image = house5Image;
            }else if (tileTypes[n3] == -20) {
                if (house6Image == null) {
                    house6Image = Image.createImage("/house6.png");
                }
                image = house6Image;
            }else if (tileTypes[n3] == -26) {
                if (swordImage == null) {
                    swordImage = Image.createImage("/sword.png");
                }
                image = swordImage;
            }
            
            if (image != null) {
                graphics.drawImage(image, screenX, screenY - image.getHeight() + 8, 0);
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Offsets the target by 15 cells so the given cell sits near the middle of the 30-column view,
     * then clamps.
     */
    public final void setViewPosition(int n, int n2) {
        n -= 15;
        n2 -= 15;
        TileMap.viewX = n;
        TileMap.viewY = n2;
        this.clampView();
        GameMain.drawScene();
    }

    public final void centerOn(final int n, final int n2) {
        this.setViewPosition(n, n2);
    }

    public final int getReserved(final int n, final int n2) {
        return 0;
    }

    /**
     * Clamps the view before converting, so calling this can change viewX and viewY as a side
     * effect.
     */
    public final int toScreenX(final int n) {
        this.clampView();
        return n * 8 - TileMap.viewX * 8;
    }

    public final int toScreenY(final int n) {
        this.clampView();
        return n * 8 - TileMap.viewY * 8;
    }

    // Overlay pixel buffers
    public static short[] overlayPixels = new short[11400];
    public static short[] atkMark1Pixels = new short[11096];
    public static short[] atkMark2Pixels = new short[11096];
    public static short[] atkMark3Pixels = new short[11096];

    // Tile images and graphics objects
    private Image tileSheet = null;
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
    public static byte[] tileTypes = null;
    
    // Fog of war mask
    public static boolean[] fogMask = null;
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
    public static int overlayState = 0;
    
    /**
     * Starting at -1 forces the first render to rebuild and draw the map.
     */
    private static int lastViewX = -1;
    private static int lastViewY = -1;
    
    // Screen dimensions
    public static int screenWidth = 240;
    public static int screenHeight = 260;
    
    // Object/building positions
    public static int[] objectX = null;
    public static int[] objectY = null;
    public static int objectCount = 0;
}
