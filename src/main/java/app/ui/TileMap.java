package app.ui;

import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.ImageLoader;

public final class TileMap {

    // --- Buffered/cached rendering (optional path) ---
    private static Image offscreenImage;
    private static Graphics offscreen;
    private static int bufferWidth;
    private static int bufferHeight;
    private static int cachedMinX;
    private static int cachedMaxX;
    private static int cachedMinY;
    private static int cachedMaxY;
    public static boolean needsRedraw = true;
    private static boolean buffered = false;

    // --- Map data & layers ---
    private static byte[] mapData;
    private static int mapWidth;
    private static int mapHeight;
    private static int tileWidth;
    private static int tileHeight;
    private static int layerOffset;               // byte offset of the second layer's data
    private static int[] layerColumns = new int[2]; // columns in each layer image

    // --- Tile images (index 0: upper layer, index 1: base layer, index 2: optional background) ---
    public static Image[] tiles = new Image[3];
    public static boolean unloaded = false;

    // Temps used by draw functions
    private static int drawOffsetX;
    private static int drawOffsetY;

    /**
     * Create an offscreen buffer for faster tile rendering.
     * Uses the tile size, so the map has to be loaded first.
     */
    public static void createBuffer() {
        // The buffer is built only while buffered is set; loadTiles clears that flag, so after
        // loading tiles this returns without allocating.
        if (!buffered) {
            return;
        }

        // Compute padded buffer size and align it to the tile size.
        bufferWidth = (176 + 2 * tileWidth) & (~(tileWidth - 1));
        bufferHeight = (208 + 2 * tileHeight) & (~(tileHeight - 1));

        // The size depends on tileWidth and tileHeight, so loadMap must have run before this.
        offscreenImage = Image.createImage(bufferWidth, bufferHeight);
        offscreen = offscreenImage.getGraphics();
    }

    /**
     * Load tile images from resource paths.
     * The boolean parameter is not used.
     */
    public static void loadTiles(String tile0, String tile1, String tile2, boolean dummy) {
        // Loading tiles always selects the direct drawing path in paint.
        buffered = false;

        if (tile0 != null) {
            tiles[0] = ImageLoader.loadImage(tile0);
        }
        if (tile1 != null) {
            tiles[1] = ImageLoader.loadImage(tile1);
        }
        if (tile2 != null) {
            tiles[2] = ImageLoader.loadImage(tile2);
        }

        // compute columns per layer
        layerColumns[0] = tiles[0].getWidth() / tileWidth;
        layerColumns[1] = tiles[1].getWidth() / tileWidth;

        // Clearing this lets paint draw again after release.
        unloaded = false;
    }

    /**
     * Release loaded tile images and request GC.
     */
    public static void release() {
        // While set, both paint paths return without drawing.
        unloaded = true;
        tiles[0] = null;
        tiles[1] = null;
        tiles[2] = null;
        System.gc();
    }

    /**
     * Load map data from a resource path.
     * Returns -1 on error, otherwise 8 plus the number of data bytes read.
     */
    public static int loadMap(String resourcePath) {
        try {
            InputStream is = TileMap.class.getResourceAsStream(resourcePath);
            mapWidth = Loader.readValue(is);
            mapHeight = Loader.readValue(is);
            tileWidth = Loader.readValue(is);
            tileHeight = Loader.readValue(is);

            // 2 layers, 2 bytes per tile entry
            layerOffset = 2 * mapWidth * mapHeight;
            int totalBytes = 2 * layerOffset;
            mapData = new byte[totalBytes];

            // The value returned counts the bytes actually read, which can be fewer than
            // totalBytes.
            int bytesRead = Loader.readBytes(is, mapData, 0, totalBytes);
            is.close();
            return 8 + bytesRead;
        } catch (Exception e) {
            System.out.println("Map_err");
            return -1;
        }
    }

    public static int getTileWidth() {
        return tileWidth;
    }

    public static int getTileHeight() {
        return tileHeight;
    }

    public static int getMapWidthPixels() {
        return mapWidth * tileWidth;
    }

    public static int getMapHeightPixels() {
        return mapHeight * tileHeight;
    }

    /**
     * Draw a translucent darkened overlay for the map area according to cell types:
     *  - type 3 or 5 or 6 -> white highlight
     *  - type 7 or 8 or 4 -> blue highlight
     */
    public static void drawOverlay(Graphics g, int viewX, int viewY, int viewW, int viewH) {
        // Each overlay cell is one eighth of a tile; 16-pixel tiles give 2x2-pixel cells. Tiles
        // narrower than 8 pixels would make cellW zero and the divisions below would fail.
        int cellW = tileWidth / 8;
        int cellH = tileHeight / 8;
        int screenW = viewW;
        int screenH = viewH;
        int x0, y0;

        // Expand clip slightly beyond the view
        g.setClip(-2, -2, screenW + 4, screenH + 4);

        // Semi-transparent darkening
        Painter.fillTranslucent(g, 0, 0, screenW, screenH, 0x88000000);

        x0 = viewX / cellW;
        int maxX = x0 + screenW / cellW;
        y0 = viewY / cellH;
        int maxY = y0 + screenH / cellH;

        // iterate map cells intersecting the view and paint colored rects
        for (int ty = y0; ty <= maxY; ty++) {
            for (int tx = x0; tx <= maxX; tx++) {
                int idx = cellIndex(tx, ty);
                if (idx == -1) {
                    continue;
                }

                int px = tx * cellW - viewX;
                int py = ty * cellH - viewY;

                g.setClip(0, 0, screenW, screenH);

                // A 0xFF byte in either position of the first layer entry marks an empty cell,
                // which is left dark.
                if (mapData[idx + 1] == (byte) 0xFF || mapData[idx] == (byte) 0xFF) {
                    continue;
                }

                // Cells outside the map already returned -1 from cellIndex, so this lookup only
                // sees cells inside the map.
                int type = getCellType(tx, ty);
                if (type != 3 && type != 5 && type != 6) {
                    if (getCellType(tx, ty) == 7 || getCellType(tx, ty) == 8 || getCellType(tx, ty) == 4) {
                        g.setColor(0xFF);
                        g.fillRect(px, py, cellW, cellH);
                    }
                } else {
                    g.setColor(0xFFFFFF);
                    g.fillRect(px, py, cellW, cellH);
                }
            }
        }
    }

    /**
     * Paint the map; uses buffered image when enabled.
     * Two drawing paths: direct non-buffered draws or blit from offscreen image.
     */
    public static void paint(int originX, int originY, Graphics g) {
        // Non-buffered path
        if (!buffered) {
            // Direct drawing needs both layer images; the background image in tiles[2] is
            // optional.
            if (unloaded || tiles[0] == null || tiles[1] == null) {
                return;
            }

            Painter.fillScreen(g, 0);

            int startX = originX / tileWidth;
            // The loops include the end value, and the screen size is rounded up to whole tiles,
            // so a tile that is only partly on screen at the right or bottom edge is visited too.
            int endX = startX + (176 + tileWidth - 1) / tileWidth;
            int startY = originY / tileHeight;
            int endY = startY + (208 + tileHeight - 1) / tileHeight;

            // optional background
            if (tiles[2] != null) {
                Painter.drawImage(g, tiles[2], 0, 0, Graphics.TOP | Graphics.LEFT);
            }

            for (int yt = startY; yt <= endY; yt++) {
                for (int xt = startX; xt <= endX; xt++) {
                    int idx = cellIndex(xt, yt);
                    if (idx == -1) {
                        continue;
                    }

                    int screenX = xt * tileWidth - originX;
                    int screenY = yt * tileHeight - originY;
                    // The clip limits the draw to this cell, because the whole tile sheet is
                    // drawn, shifted so that the wanted tile lands at screenX, screenY.
                    Painter.setClip(g, screenX, screenY, tileWidth, tileHeight);

                    // iterate layers for this tile (0 = base, 1 = second layer)
                    for (byte layer = 0; layer <= 1; layer++) {
                        int off = 0;
                        // Layer 0 reads the second block of data (at layerOffset) and draws from
                        // tiles[1]. Layer 1 reads the first block and draws from tiles[0]. The
                        // tiles[1] layer is therefore painted underneath.
                        if (layer < 1) {
                            off = layerOffset;
                        }

                        if (mapData[idx + off + 1] == (byte) 0xFF) {
                            continue;
                        }
                        byte mapFlag = mapData[idx + off];
                        if (mapFlag == (byte) 0xFF) {
                            continue;
                        }

                        int columns = (layer == 1) ? layerColumns[0] : layerColumns[1];
                        // The tile number has nine bits: the second byte plus bit 0 of the flag
                        // byte as bit 8, giving 0..511. For example, byte 0x05 with bit 0 set
                        // gives 261; with 16 columns that is column 5, row 16.
                        int tileValue = (mapData[idx + off + 1] & 0xFF) + ((mapFlag & 1) << 8);
                        int tileIndex = tileValue % columns;
                        int tileRow = tileValue / columns;
                        drawOffsetX = tileIndex * tileWidth;
                        drawOffsetY = tileRow * tileHeight;

                        if (layer > 0) {
                            // first tile image (overlay / decor)
                            if ((mapFlag & 0xC0) == 0) {
                                Painter.drawImage(g, tiles[0], screenX - drawOffsetX, screenY - drawOffsetY, 0);
                            } else {
                                int transform = getTransform(mapFlag, tiles[0].getWidth(), tiles[0].getHeight());
                                Painter.drawImage(g, tiles[0], screenX - drawOffsetX, screenY - drawOffsetY, transform);
                            }
                        } else {
                            // second tile image (base layer)
                            if ((mapFlag & 0xC0) == 0) {
                                Painter.drawImage(g, tiles[1], screenX - drawOffsetX, screenY - drawOffsetY, 0);
                            } else {
                                int transform = getTransform(mapFlag, tiles[1].getWidth(), tiles[1].getHeight());
                                Painter.drawImage(g, tiles[1], screenX - drawOffsetX, screenY - drawOffsetY, transform);
                            }
                        }
                    }
                }
            }
            return;
        }

        // Buffered path
        if (unloaded) {
            return;
        }

        int startX = originX / tileWidth;
        // One more tile than the direct path covers, so that tiles only partly visible at the far
        // edge are already in the buffer.
        int endX = startX + 176 / tileWidth + 1;
        int startY = originY / tileHeight;
        int endY = startY + 208 / tileHeight + 1;

        // A full redraw sets the cached tile range. After that, only newly exposed columns or rows
        // are drawn.
        if (needsRedraw) {
            needsRedraw = false;
            renderToBuffer(startX, startY, endX, endY);
            cachedMinX = startX;
            cachedMaxX = endX;
            cachedMinY = startY;
            cachedMaxY = endY;
        }

        // For a step of one tile to the right, only the columns from cachedMaxX + 1 to endX are
        // new. Older columns are overwritten in the ring buffer when their slots come around
        // again.
        if (cachedMinX != startX) {
            if (cachedMinX < startX) {
                renderToBuffer(cachedMaxX + 1, startY, endX, endY);
            } else {
                renderToBuffer(startX, startY, cachedMinX - 1, endY);
            }
            cachedMinX = startX;
            cachedMaxX = endX;
        }

        if (cachedMinY != startY) {
            if (cachedMinY < startY) {
                renderToBuffer(startX, cachedMaxY + 1, endX, endY);
            } else {
                renderToBuffer(startX, startY, endX, cachedMinY - 1);
            }
            cachedMinY = startY;
            cachedMaxY = endY;
        }

        // The buffer is a ring: tile positions are taken modulo the buffer size. With bufferWidth
        // 208 and originX 100, mod0X is 100 and mod1X is 276 % 208 = 68. The view wraps, so it is
        // copied as a 108-pixel piece from x 100 and a 68-pixel piece from x 0.
        int mod0X = originX % bufferWidth;
        int mod0Y = originY % bufferHeight;
        int mod1X = (originX + 176) % bufferWidth;
        int mod1Y = (originY + 208) % bufferHeight;

        // draw buffer with wrapping by quadrants
        if (mod1X > mod0X) {
            if (mod1Y > mod0Y) {
                blitRegion(g, mod0X, mod0Y, 176, 208, 0, 0);
            } else {
                blitRegion(g, mod0X, mod0Y, 176, 208 - mod1Y, 0, 0);
                blitRegion(g, mod0X, 0, 176, mod1Y, 0, 208 - mod1Y);
            }
        } else if (mod1Y > mod0Y) {
            blitRegion(g, mod0X, mod0Y, 176 - mod1X, 208, 0, 0);
            blitRegion(g, 0, mod0Y, mod1X, 208, 176 - mod1X, 0);
        } else {
            blitRegion(g, mod0X, mod0Y, 176 - mod1X, 208 - mod1Y, 0, 0);
            blitRegion(g, mod0X, 0, 176 - mod1X, mod1Y, 0, 208 - mod1Y);
            blitRegion(g, 0, mod0Y, mod1X, 208 - mod1Y, 176 - mod1X, 0);
            blitRegion(g, 0, 0, mod1X, mod1Y, 176 - mod1X, 208 - mod1Y);
        }
    }

    /**
     * Copy a rectangular region from offscreen buffer to target graphics.
     */
    private static void blitRegion(Graphics g, int srcX, int srcY, int w, int h, int dstX, int dstY) {
        Painter.setClip(g, dstX, dstY, w, h);
        // The whole buffer image is drawn, shifted; the clip set just before keeps only the
        // requested rectangle.
        Painter.drawImage(g, offscreenImage, dstX - srcX, dstY - srcY, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Render tile grid into the offscreen buffer starting from startX/startY (tile coords).
     * Buffer coordinates wrap around the buffer size.
     */
    private static void renderToBuffer(int startX, int startY, int endX, int endY) {
        // Destination positions start at the ring position of the first tile, and they wrap at the
        // buffer edge as the loops advance.
        int dstY = startY * tileHeight % bufferHeight;
        for (int ty = startY; ty <= endY; ty++) {
            int dstX = startX * tileWidth % bufferWidth;
            for (int tx = startX; tx <= endX; tx++) {
                int idx = cellIndex(tx, ty);
                // The clip is set even for cells outside the map; those cells are left with
                // whatever the buffer already held.
                Painter.setClip(offscreen, dstX, dstY, tileWidth, tileHeight);
                if (idx != -1) {
                    for (byte layer = 0; layer <= 1; layer++) {
                        int off = 0;
                        if (layer < 1) {
                            off = layerOffset;
                        }
                        byte mapFlag = mapData[idx + off];
                        if (mapFlag == (byte) 0xFF) {
                            continue;
                        }

                        int columns = (layer == 1) ? layerColumns[0] : layerColumns[1];
                        int tileValue = (mapData[idx + off + 1] & 0xFF) + ((mapFlag & 1) << 8);
                        int tileIndex = tileValue % columns;
                        int tileRow = tileValue / columns;
                        drawOffsetX = tileIndex * tileWidth;
                        drawOffsetY = tileRow * tileHeight;

                        if (layer > 0) {
                            if ((mapFlag & 0xC0) == 0) {
                                Painter.drawImage(offscreen, tiles[0], dstX - drawOffsetX, dstY - drawOffsetY, 0);
                            } else {
                                int transform = getTransform(mapFlag, tiles[0].getWidth(), tiles[0].getHeight());
                                Painter.drawImage(offscreen, tiles[0], dstX - drawOffsetX, dstY - drawOffsetY, transform);
                            }
                        } else {
                            if ((mapFlag & 0xC0) == 0) {
                                Painter.drawImage(offscreen, tiles[1], dstX - drawOffsetX, dstY - drawOffsetY, 0);
                            } else {
                                int transform = getTransform(mapFlag, tiles[1].getWidth(), tiles[1].getHeight());
                                Painter.drawImage(offscreen, tiles[1], dstX - drawOffsetX, dstY - drawOffsetY, transform);
                            }
                        }
                    }
                }
                dstX += tileWidth;
                if (dstX >= bufferWidth) {
                    dstX -= bufferWidth;
                }
            }
            dstY += tileHeight;
            if (dstY >= bufferHeight) {
                dstY -= bufferHeight;
            }
        }
    }

    /**
     * Compute the transform code and adjust drawOffsetX/Y accordingly.
     * Codes: 0 = none, 1 = flipH, 2 = flipV, 3 = flipH+flipV.
     */
    private static int getTransform(int mapFlag, int imgW, int imgH) {
        // Codes 0 to 3 are passed as the transform argument of Painter.drawImage.
        int transform = 0;
        if ((mapFlag & 0x40) != 0) {
            if ((mapFlag & 0x80) != 0) {
                transform = 3;
                // In a mirrored sheet, a tile at offset x lies at imgW - x - tileWidth. With imgW
                // 128, 16-pixel tiles and offset 32, that is 80.
                drawOffsetX = imgW - drawOffsetX - tileWidth;
                drawOffsetY = imgH - drawOffsetY - tileHeight;
            } else {
                transform = 1;
                drawOffsetX = imgW - drawOffsetX - tileWidth;
            }
        } else if ((mapFlag & 0x80) != 0) {
            transform = 2;
            drawOffsetY = imgH - drawOffsetY - tileHeight;
        }
        return transform;
    }

    /**
     * Return the byte index inside mapData for cell (cellX, cellY),
     * or -1 if out of bounds.
     */
    private static int cellIndex(int cellX, int cellY) {
        if (cellX < 0 || cellX >= mapWidth) {
            return -1;
        }
        if (cellY < 0 || cellY >= mapHeight) {
            return -1;
        }
        // This is the index of the cell's first byte in the first layer. The same cell in the
        // second layer is at this index + layerOffset.
        return (2 * (cellY * mapWidth + cellX));
    }

    /**
     * Return true if map cell has collision flag set (0x40).
     */
    public static boolean isBlocked(int cellX, int cellY) {
        int idx = cellIndex(cellX, cellY);
        if (idx < 0) {
            return false;
        }
        // Bit 0x40 of this byte is the same bit that paint reads as the horizontal mirror flag.
        return (mapData[cellIndex(cellX, cellY)] & 0x40) != 0;
    }

    /**
     * Return a coarse cell type for the given map cell:
     * value 2 -> 1, value 1 -> 3, otherwise returns the masked value (>> 1).
     */
    public static byte getCellType(int cellX, int cellY) {
        if (cellX < 0 || cellX >= mapWidth) {
            // Cells outside the map report type 3.
            return 3;
        }
        if (cellY < 0 || cellY >= mapHeight) {
            return 3;
        }
        // Bits 1 to 5 of the first byte give a raw value from 0 to 31. Raw values 1 and 2 are
        // remapped just below.
        byte raw = (byte) ((mapData[2 * (cellY * mapWidth + cellX)] & 0x3E) >> 1);
        if (raw == 2) {
            raw = 1;
        } else if (raw == 1) {
            raw = 3;
        }
        return raw;
    }
}
