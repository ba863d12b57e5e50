package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import app.ui.TextDialog;
import app.ui.TileMap;
import ui.FontMetrics;

/** The rules the jobs rest on: key masks and input blocking, the map reader, text wrapping and paging. */
public class RulesTest {
    /**
     * Runs once before all tests. It leaves the title reached, the main loop stopped, the game
     * unpaused and no key held down.
     */
    @BeforeClass
    public static void phone() {
        Phone.toTitle();
        // The exit item ends the main loop, so no frame races the rules the test drives directly.
        GameBase.menuCursor = 6;
        cMIDlet.game.keyPressed(Phone.FIRE);
        // The wait needs both state 0 and at least half a second gone, not just the state change.
        final long end = System.currentTimeMillis() + 500;
        Phone.waitFor("the main loop to end", new Phone.Condition() {
            public boolean met() {
                return GameBase.state == 0 && System.currentTimeMillis() > end;
            }
        });
        // Leaving the screen paused the game (hideNotify); checkKey would swallow the first key.
        GameBase.paused = false;
        GameBase.keysDown = 0;
    }

    @Test
    public void keysShareMasksAndALockLetsOneKeyThrough() {
        // Several key codes map to one mask: '5' shares a bit with -5, and '2' with -1. A key with
        // no mapping gives 0.
        assertEquals(0x4020, MainCanvas.checkKey(-5));
        assertTrue((MainCanvas.checkKey('5') & MainCanvas.checkKey(-5)) != 0);
        assertTrue((MainCanvas.checkKey('2') & MainCanvas.checkKey(-1)) != 0);
        assertEquals(0, MainCanvas.checkKey('A'));
        GameBase.keysPressed = 0x4020;
        // While 0x4020 is locked, keyHit passes it once and then refuses it until setSpeed(0)
        // clears the lock. A mask that is not pressed never passes.
        MainCanvas.setSpeed(0x4020);
        assertFalse(MainCanvas.keyHit(0x404));
        assertTrue(MainCanvas.keyHit(0x4020));
        assertFalse(MainCanvas.keyHit(0x4020));
        MainCanvas.setSpeed(0);
        assertTrue(MainCanvas.keyHit(0x4020));
    }

    @Test
    public void theMapReaderReadsTheHeaderAndBothBlocks() {
        // The return value is the bytes read: an 8-byte header plus two blocks of 40 x 13 two-byte
        // cells, 8 + 2080 = 2088. That gives 40 tiles x 16 = 640 pixels of width.
        assertEquals(8 + 2 * 2 * 40 * 13, TileMap.loadMap("/m_date/p101.DAT"));
        assertEquals(16, TileMap.getTileWidth());
        assertEquals(640, TileMap.getMapWidthPixels());
        // A cell off the map at x -1 reads as type 3, the same as the bottom row 12.
        assertEquals(3, TileMap.getCellType(-1, 0));
        assertEquals(3, TileMap.getCellType(5, 12));
        assertEquals(1, TileMap.getCellType(5, 2));
        assertEquals(-1, TileMap.loadMap("/m_date/none.DAT"));
    }

    @Test
    public void tilesPartlyOnScreenAtTheRightAndBottomEdgesAreDrawn() {
        // An 8 x 8 map of 32-pixel tiles, every cell tile 0 of the opaque base sheet.
        TileMap.loadMap("/t32.DAT");
        TileMap.release();
        TileMap.loadTiles("/m_image/map1_1.png", "/m_image/map1_2.png", null, false);
        Image screen = Image.createImage(176, 208);
        TileMap.paint(20, 20, screen.getGraphics());
        int[] pixel = new int[1];
        // With a scroll of 20 and 32-pixel tiles, tile column 6 starts at screen x 172 (192 - 20)
        // and runs past the 176-pixel edge. Pixel 174, 206 lies only in such cut tiles.
        screen.getRGB(pixel, 0, 1, 174, 206, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0);
    }

    @Test
    public void textWrapsToItsWidthAndPagesTurnOnAdvance() {
        // A newline ends a row. A form feed ends the page, which adds a "След." row.
        String[] lines = TextDialog.wrapText("Первая строка\nВторая строка очень длинная и не помещается\fТретья",
                FontMetrics.font, 80);
        assertEquals("Первая строка", lines[0]);
        boolean pageBreak = false;
        for (int i = 0; i < lines.length; i++) {
            assertTrue(FontMetrics.font.stringWidth(lines[i]) <= 80);
            pageBreak |= lines[i].equals("След.");
        }
        assertTrue(pageBreak);
        // A break inside a row ends that row first; the text after it starts the next page.
        assertEquals("След.", lines[lines.length - 2]);
        assertEquals("Третья", lines[lines.length - 1]);

        Graphics g = Image.createImage(176, 208).getGraphics();
        TextDialog.reset(false);
        // The box is two lines high, so the three lines take two pages.
        TextDialog.drawPaged(g, "Раз\nДва\nТри", 0, 0, 0, 176, FontMetrics.lineHeight * 2);
        assertFalse(TextDialog.isPageDone());
        // Advancing while the page still draws only finishes it and answers false.
        assertFalse(TextDialog.advance());
        assertTrue(TextDialog.isPageDone());
        assertFalse(TextDialog.advance());
        TextDialog.finishPage();
        assertTrue(TextDialog.advance());
    }

    @Test
    public void hitLabelsRunOutAfterTheRingWrapsOntoAShowingOne() {
        // The main loop is gone, so the labels draw into an image of the screen's size.
        GameBase.gfx = Image.createImage(176, 208).getGraphics();
        FloatingTextPool labels = new FloatingTextPool();
        Actor actor = new Actor();
        // Fifteen quick hits fill the ring; the sixteenth finds slot 0 still showing.
        for (int i = 0; i < 16; i++) {
            labels.addEffect(actor, i, false);
        }
        // Ten frames run out every label. Column 5 reads 0 once a label has gone.
        for (int i = 0; i < 10; i++) {
            labels.render(actor);
        }
        for (int i = 0; i < 15; i++) {
            assertEquals(0, labels.entries[i][5]);
        }
    }
}
