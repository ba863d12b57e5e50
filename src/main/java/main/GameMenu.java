/*
 * Draws and drives the in-game menu and overlay UI for a 176 by 208 pixel area. It covers
 * scrolling item lists, button menus, two-button dialogs and paged message boxes, and a five-entry
 * menu whose sub-screens are chosen through GameBase.subState. It also draws a minimap, tutorial
 * key hints, a message queue, homing particles, rising projectiles, a flash overlay and a hit
 * counter. Most methods paint and then test keys through MainCanvas in the same call, and they
 * keep their progress in fields, so they are driven by repeated calls. The list cursor
 * (selectedRow, scrollOffset) and the dialog focus fields are shared by every list and dialog
 * here. Scroll requests are stored first and applied at the end of the next list draw.
 */
package main;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import app.ui.Painter;
import app.ui.TextDialog;
import app.ui.TileMap;
import ui.FontMetrics;
import ui.ImageLoader;
import ui.InputSource;

/**
 * Apart from the owner reference, all state is per-instance: cursors, timers and fixed-size slot
 * pools for particles, projectiles and queued messages.
 */
final class GameMenu {

    private MainCanvas owner;

    // x offset, y offset and frame of every UI sprite
    private final int[] spriteTable = {
        17, 119, 14,
        17, 119, 16,
        17, 119, 15,
        17, 119, 10,
        40, 153, 17,
        18, 17, 30,
        20, 20, 31,
        22, 22, 32,
        22, 22, 33,
        24, 20, 34,
        24, 20, 35,
        20, 20, 36,
        40, 153, 37,
        40, 153, 38,
        40, 153, 39,
        40, 153, 40,
        40, 153, 41,
        15, 30, 42,
        15, 30, 43,
        15, 30, 44,
        15, 30, 45,
        15, 30, 46,
        15, 0, 47,
        15, 30, 48,
        15, 30, 49,
        15, 30, 50,
        15, 30, 51,
        15, 30, 52,
        15, 30, 57,
        0, 0, 53,
        0, 0, 54,
        0, 0, 55,
        0, 0, 56,
        0, 0, 17,
        0, 0, 18,
        15, 30, 58,
        15, 30, 59,
        86, 115, 63,
        119, 85, 64,
        87, 78, 65,
        31, 67, 66,
        71, 34, 67,
        125, 36, 68,
        0, 0, 60,
        0, 0, 61,
        0, 0, 71,
        0, 0, 72,
        0, 0, 73,
        0, 0, 74,
        0, 0, 75,
        0, 0, 76,
        0, 0, 77,
        0, 0, 78,
        0, 0, 79,
        0, 0, 80,
        0, 10, 69,
        0, 10, 70,
        0, 0, 0,
        15, 30, 46,
        15, 30, 81,
        15, 30, 82,
        15, 30, 83,
        123, 0, 85,
        123, 0, 84,
        123, 0, 86,
        92, 134, 88,
        92, 134, 87,
        92, 134, 89,
        37, 37, 90,
        37, 37, 91,
        37, 37, 92,
        37, 37, 93,
        155, 247, 0,
        155, 247, 1,
        155, 247, 2,
        155, 247, 3,
        155, 247, 4,
        155, 247, 5,
        155, 247, 6,
        155, 247, 7,
        47, 187, 23,
        44, 184, 24
    };

    /**
     * drawFlowers reads each row as: type (1 or 2 picks flowerImages[type - 1], any other type is
     * skipped), screen x, screen y and an animation counter whose half picks the 30 px column.
     */
    short[][] entries = new short[400][4];
    /**
     * Filled by loadFlowerImages; drawFlowers indexes it by row type minus one, so only types 1
     * and 2 are valid.
     */
    private Image[] flowerImages = new Image[2];
    int hoverIndex = 0;
   
    /**
     * The owner is used only for its drawArrows calls on the menu sub-screens.
     */
    GameMenu(MainCanvas mainCanvasObj) {
        owner = mainCanvasObj;
    }

    /**
     * Draws up to three 25 px rows of Player items of group type, starting at scrollOffset, with a
     * scroll bar at the right of a 145 px wide area. Then it applies any pending scroll request,
     * so a request made this frame shows on the next draw. Group 0 names are centred; groups 1 and
     * up get a right-aligned "x" count.
     */
    private void drawItemPanel(Graphics g, int type, int count, int x, int y, int width, int height) {
        // Returning before the scroll handling leaves pending scroll requests set until a
        // non-empty list is drawn. It also keeps the thumb arithmetic from dividing by a zero
        // count.
        if (count <= 0) {
            return;
        }       

        // Centres one text line in a 25 px row: a lineHeight of 15 gives (25 - 15) >> 1 = 5 px
        // from the row top.
        int textYOffset = (25 - FontMetrics.lineHeight) >> 1;
        int itemsPerPage = 3;
        
        // A list shorter than three items shrinks the page, and the scroll track below shrinks
        // with it, since both use itemsPerPage.
        if (count < 3) {
            itemsPerPage = count;
        }
        
        // The highlight sprite moves 25 px per row with selectedRow; its x comes only from the
        // sprite table, because 0 is passed.
        drawSprite(0, y + (selectedRow * 25), 22);
        
        int i;
        for (i = 0; i < itemsPerPage; i++) {
            // Groups 1 and up show a name at the left and a count whose right edge sits at x + 125
            // (x + 145 - 10 - 10). Group 0 takes the centred branch below.
            if (type >= 1) {
                TextDialog.drawText(g, Player.getItemName(Player.getItemAt(type, i + scrollOffset)), x + 5, (y + textYOffset + (25 * i)), 16769321, 201759, 20);
                String quantityStr = "x" + Player.getItemCount(type, i + scrollOffset);
                TextDialog.drawText(g, quantityStr, (((x + 145) - 10) - 10) - FontMetrics.font.stringWidth(quantityStr), (y + textYOffset + (25 * i)), 16769321, 201759, 20);
                continue;
            }
            // Centres the name in a 130 px field: a 60 px name starts at x + 5 + 35.
            TextDialog.drawText(g, Player.getItemName(Player.getItemAt(type, i + scrollOffset)), x + 5 + ((130 - FontMetrics.font.stringWidth(Player.getItemName(Player.getItemAt(type, i + scrollOffset)))) >> 1), (y + textYOffset + (25 * i)), 16769321, 201759, 20);
        }

        // Up and down arrow icons come from listIcon rows 0 and 7, at the top and bottom of the
        // scroll track.
        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, y + 2, 11, 7, 0, 0);        
        // For three rows the bottom arrow sits at y + 2 + 8 + 75 - 15 = y + 70.
        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, (y + 2) + 8 + (25 * itemsPerPage) - 15, 11, 7, 0, 7);        
        // Track height is 25 per row minus 16: 59 px for three rows, 34 for two, 9 for one.
        Painter.drawPanel(g, (x + 145) - 11, (y + 2) + 8, 10, (25 * itemsPerPage) - 16, new int[]{12628887, 12101515});
        // The thumb offset is proportional to the absolute index scrollOffset + selectedRow. With
        // 10 items, three rows and index 4, the thumb sits 4 * 59 / 10 = 23 px down the track and
        // is 59 / 10 = 5 px tall (integer division).
        Painter.drawPanel(g, (x + 145) - 11, ((y + 2) + 8) + ((scrollOffset + selectedRow) * ((25 * itemsPerPage) - 16)) / count, 10, ((25 * itemsPerPage) - 16) / count, new int[]{8286808, 6966071});

        // Moves the highlight first and scrolls the window only when the highlight is already on
        // the top row. The flag is cleared even when nothing moved, so a press at the very top is
        // dropped rather than kept.
        if (scrollUpRequested) {
            if (selectedRow > 0) {
                selectedRow -= 1;
            } else if (selectedRow == 0 && scrollOffset > 0) {
                scrollOffset -= 1;
            }
            scrollUpRequested = false;
        }
        // Moves within the page down to lastRow, then advances scrollOffset while the absolute
        // index is below count - 1. With 5 items the highlight goes to row 2, then the offset goes
        // to 1 and 2. At offset 2, row 2 is index 4 = count - 1, so it stops.
        if (scrollDownRequested) {
            int lastRow = itemsPerPage - 1;
            if (selectedRow < lastRow) {
                selectedRow += 1;
            } else if (selectedRow == lastRow && (scrollOffset + selectedRow) < count - 1) {
                scrollOffset += 1;
            }
            scrollDownRequested = false;
        }
    }

    /**
     * With readInput false the menu is only drawn; with it true it is only read, so callers make one
     * call of each kind per frame. The result is the chosen index, -2 for back, or -1 while
     * nothing is chosen.
     */
    private int drawButtonMenu(Graphics g, String[] buttons, int width, int top, boolean readInput) {
        // Stays -1 in drawing mode and on frames with no confirm or back key.
        int selectedIndex = -1;
        if (!readInput) {
            // The panel is centred horizontally with (176 - width) >> 1 and is 24 px per button
            // plus 8; drawEquipPanel passes 176, which places it at x 0.
            Painter.drawPanel(g, ((176 - width) >> 1), top, width, (buttons.length * 24) + 8, new int[]{9486266, 4826003});
            for (int i = 0; i < buttons.length; i++) {
                if (menuSelection == i) {
                    // Only the row equal to menuSelection gets the inset highlight: half of 6 px
                    // in from the panel's left edge, and 6 px narrower.
                    Painter.drawPanel(g, (((176 - width) + 6) >> 1), top + 4 + (menuSelection * 24), width - 6, 24, new int[]{3217276, 14416364});
                    TextDialog.drawText(g, buttons[i], -1, (top + 6) + (i * 24) + ((22 - FontMetrics.lineHeight) >> 1), 8932878, 14416364, 20);
                } else {
                    TextDialog.drawText(g, buttons[i], -1, (top + 6) + (i * 24) + ((22 - FontMetrics.lineHeight) >> 1), 3217276, 4826003, 20);
                }
            }
        } else {
            // Only the first matching branch runs, so a confirm key wins over back and movement in
            // the same frame.
            if (MainCanvas.keyHit(0x8000 | 0x4020)) {
                TextDialog.reset(false);
                selectedIndex = menuSelection;
            } else if (MainCanvas.keyHit(65536)) {
                TextDialog.reset(false);
                selectedIndex = -2;
            } else if (MainCanvas.keyHit(1028)) {
                // Movement clamps at the first and last button with no wrap. menuSelection is
                // assigned only in this method, so a later button menu opens on the last index
                // used.
                if (menuSelection > 0) {
                    menuSelection -= 1;
                }
            } else if (MainCanvas.keyHit(2304) && menuSelection < buttons.length - 1) {
                menuSelection += 1;
            }
        }
        return selectedIndex;
    }

    /**
     * Same layout, scroll bar and scroll rules as drawItemPanel, but names come from
     * Player.getListEntry by absolute index. The highlighted row uses its own colour pair.
     */
    final void drawScrollableItems(Graphics g, int totalItems, int x, int y, int width, int height) {
        if (totalItems <= 0) {
            return;
        }        

        // Same row centring as drawItemPanel: 25 px rows with the text line centred.
        int textYOffset = (25 - FontMetrics.lineHeight) >> 1;
        int visibleItems = 3;
        if (totalItems < 3) {
            visibleItems = totalItems;
        }
                
        drawSprite(0, y + (selectedRow * 25), 22);
        for (int i = 0; i < visibleItems; i++) {
            if (i == selectedRow) {
                // Names are centred in a field five characters wide (charWidth * 5) starting at x
                // + 5; a name wider than that gets a negative offset and starts left of x + 5.
                TextDialog.drawText(g, Player.getItemName(Player.getListEntry(i + scrollOffset)), x + 5 + ((FontMetrics.charWidth * 5 - FontMetrics.font.stringWidth(Player.getItemName(Player.getListEntry(i + scrollOffset)))) >> 1), y + textYOffset + (25 * i), 1778207, 16769321, 20);
            } else {
                TextDialog.drawText(g, Player.getItemName(Player.getListEntry(i + scrollOffset)), x + 5 + ((FontMetrics.charWidth * 5 - FontMetrics.font.stringWidth(Player.getItemName(Player.getListEntry(i + scrollOffset)))) >> 1), y + textYOffset + (25 * i), 16777215, 5767212, 20);
            }
        }

        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, y + 2, 11, 7, 0, 0);        
        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, (y + 2) + 8 + (25 * visibleItems) - 15, 11, 7, 0, 7);        
        Painter.drawPanel(g, (x + 145) - 11, (y + 2) + 8, 10, (25 * visibleItems) - 16, new int[]{12628887, 12101515});
        // Thumb position and size are proportional to totalItems, as in drawItemPanel.
        Painter.drawPanel(g, (x + 145) - 11, ((y + 2) + 8) + ((scrollOffset + selectedRow) * ((25 * visibleItems) - 16)) / totalItems, 10, ((25 * visibleItems) - 16) / totalItems, new int[]{8286808, 6966071});

        if (scrollUpRequested) {
            if (selectedRow > 0) {
                selectedRow -= 1;
            } else if (selectedRow == 0 && scrollOffset > 0) {
                scrollOffset -= 1;
            }
            scrollUpRequested = false;
        }
        // The last index reachable is totalItems - 1, reached by moving the row to the page bottom
        // and then raising scrollOffset.
        if (scrollDownRequested) {
            int lastRow = visibleItems - 1;
            if (selectedRow < lastRow) {
                selectedRow += 1;
            } else if (selectedRow == lastRow && (scrollOffset + selectedRow) < totalItems - 1) {
                scrollOffset += 1;
            }
            scrollDownRequested = false;
        }
    }

    /**
     * A null array draws nothing; an empty array reaches a division by zero in the thumb
     * size.
     */
    final void drawShortItemList(Graphics g, short[] items, int x, int y, int width, int height, boolean showValue) {
        // A null array returns before the scroll handling, so pending scroll requests survive to
        // the next draw.
        if (items == null) {
            return;
        }
        
        int textYOffset = (25 - FontMetrics.lineHeight) >> 1;
        int visibleItems = 3;
        if (items.length < 3) {
            visibleItems = items.length;
        }
        
        // The highlight sprite is placed from selectedRow alone, as in the other two list methods.
        drawSprite(0, y + (selectedRow * 25), 22);
        int i;
        for (i = 0; i < visibleItems; i++) {
            if (i == selectedRow) {
                // Items are read directly at i + scrollOffset; the scroll-down rule never lets
                // that index pass items.length - 1 for the array being drawn.
                TextDialog.drawText(g, Player.getItemName(items[i + scrollOffset]), x + 5, y + textYOffset + (25 * i), 1778207, 16769321, 20);
            } else {
                TextDialog.drawText(g, Player.getItemName(items[i + scrollOffset]), x + 5, y + textYOffset + (25 * i), 16777215, 5767212, 20);
            }

            // With showValue, the Player.getItemValue number is right-aligned so that it ends at x
            // + 125, like the counts in drawItemPanel.
            if (showValue) {
                TextDialog.drawText(g, String.valueOf(Player.getItemValue(items[i + scrollOffset])), (((x + 145) - 10) - 10) - FontMetrics.font.stringWidth(String.valueOf(Player.getItemValue(items[i + scrollOffset]))), y + textYOffset + (25 * i), 16777215, 5767212, 20);
            }
        }      

        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, y + 2, 11, 7, 0, 0);
        Painter.drawRegion(GameBase.gfx, MainCanvas.listIcon, (x + 145) - 12, (y + 2) + 8 + (25 * visibleItems) - 15, 11, 7, 0, 7);
        Painter.drawPanel(g, (x + 145) - 11, (y + 2) + 8, 10, (25 * visibleItems) - 16, new int[]{12628887, 12101515});
        // The thumb divides by items.length, so its size shrinks as the array grows.
        Painter.drawPanel(g, (x + 145) - 11, ((y + 2) + 8) + ((scrollOffset + selectedRow) * ((25 * visibleItems) - 16)) / items.length, 10, ((25 * visibleItems) - 16) / items.length, new int[]{8286808, 6966071});

        if (scrollUpRequested) {
            if (selectedRow > 0) {
                selectedRow -= 1;
            } else if (selectedRow == 0 && scrollOffset > 0) {
                scrollOffset -= 1;
            }
            scrollUpRequested = false;
        }
        if (scrollDownRequested) {
            int lastRow = visibleItems - 1;
            if (selectedRow < lastRow) {
                selectedRow += 1;
            } else if (selectedRow == lastRow && (scrollOffset + selectedRow) < items.length - 1) {
                scrollOffset += 1;
            }
            scrollDownRequested = false;
        }
    }

    /**
     * Row of the highlight within the visible page, from 0 to at most 2; shared by all three list
     * methods.
     */
    private int selectedRow = 0;
    /**
     * Index of the first entry shown; scrollOffset + selectedRow is the absolute index of the
     * highlighted entry.
     */
    private int scrollOffset = 0;
    /**
     * Set by requestScrollUp and consumed by the next list draw; set flags do not stack, so two
     * requests before one draw move by one row.
     */
    private boolean scrollUpRequested = false;
    private boolean scrollDownRequested = false;

    /**
     * Only records the request; the move happens inside the next list draw, after that frame's
     * rows are painted.
     */
    final void requestScrollUp() {
        this.scrollUpRequested = true;
    }

    final void requestScrollDown() {
        this.scrollDownRequested = true;
    }

    /**
     * Needed when the list shrinks or changes: drawItemDetail calls it when using an item leaves
     * the cursor past the end of the group.
     */
    final void resetScroll() {
        this.selectedRow = 0;
        this.scrollOffset = 0;
    }

    /**
     * Absolute index of the highlighted entry, used to fetch the item whose description or use is
     * shown.
     */
    final int getScrollPosition() {
        return this.scrollOffset + this.selectedRow;
    }    
    
    /**
     * Cursor for drawButtonMenu, 0 up to the button count minus one.
     */
    private int menuSelection = 0;
    /**
     * 0 for the left button and 1 for the right in both two-button dialogs; each dialog puts it
     * back to 0 whenever it returns a result.
     */
    int buttonFocus = 0;

    /**
     * Returns 1 when confirmed on the left button, 2 when confirmed on the right or on the back
     * key, and 0 while still waiting. The message is paged and turns its own pages.
     */
    final int showYesNoDialog(String message, String s1, String s2) {
        Painter.drawPanel(GameBase.gfx, 0, 73, 176, 62, new int[]{1778207, 14416364});
        Painter.drawPanel(GameBase.gfx, 3, 76, 170, 56, new int[]{14416364, 10542272});
        Painter.drawPanel(GameBase.gfx, -1, 78, 166, 24, new int[]{10542272, 7581604});

        // Text x is (176 - (174 - charWidth) + 4) >> 1 = (6 + charWidth) >> 1, so a charWidth of 8
        // starts it at x 7; the width is the screen less one character.
        TextDialog.drawPaged(GameBase.gfx, message, 4600143, (176 - (174 - FontMetrics.charWidth) + 4) >> 1, 78 + ((24 - FontMetrics.lineHeight) >> 1), 176 - FontMetrics.charWidth, FontMetrics.lineHeight);

        if (buttonFocus == 0) {
            Painter.drawPanel(GameBase.gfx, 8, 103, 54, 25, new int[]{4600143, 4826003});
        } else if (buttonFocus == 1) {
            Painter.drawPanel(GameBase.gfx, 115, 103, 54, 25, new int[]{4600143, 4826003});
        }

        TextDialog.drawShadowedText(GameBase.gfx, s1, 8 + ((54 - FontMetrics.font.stringWidth(s1)) >> 1), 103 + ((25 - FontMetrics.lineHeight) >> 1), 16776967, 4600143, 20);
        TextDialog.drawShadowedText(GameBase.gfx, s2, 115 + ((54 - FontMetrics.font.stringWidth(s2)) >> 1), 103 + ((25 - FontMetrics.lineHeight) >> 1), 16776967, 4600143, 20);
        // Turns the page by itself once the current page has finished and
        // InputSource.everyFrames(10) reports true, so long questions advance without a key.
        if (TextDialog.isPageDone() && InputSource.everyFrames(10)) {
            TextDialog.nextPage();
        }
        // The answer depends only on buttonFocus at the moment of confirmation; focus goes back to
        // 0 so the next dialog starts on the left button.
        if (MainCanvas.keyHit(0x8000 | 0x4020)) {
            MainCanvas.setFrameDelay(0);
            TextDialog.reset(false);
            if (buttonFocus == 0) {
                this.buttonFocus = 0;
                return 1;
            } else {
                this.buttonFocus = 0;
                return 2;
            }
        } else {
            // The back key always answers 2, whatever button has focus.
            if (MainCanvas.keyHit(65536)) {
                MainCanvas.setFrameDelay(0);
                TextDialog.reset(false);
                this.buttonFocus = 0;
                return 2;
            } else if (MainCanvas.keyHit(4112)) {
                MainCanvas.setFrameDelay(0);
                this.buttonFocus = 0;
            } else if (MainCanvas.keyHit(8256)) {
                MainCanvas.setFrameDelay(0);
                this.buttonFocus = 1;
            }
        }
        return 0;
    }

    /**
     * Two buttons with no message text. It returns 1, 2 or 0 like showYesNoDialog but has no back
     * key. Focus moves one step at a time and is clamped to 0..1.
     */
    final int showConfirmDialog(String s1, String s2) {
        Painter.drawPanel(GameBase.gfx, 6, 83, 164, 42, new int[]{1778207, 14416364});
        Painter.drawPanel(GameBase.gfx, 9, 86, 158, 36, new int[]{14416364, 7581604});
        if (buttonFocus == 0) {
            Painter.drawPanel(GameBase.gfx, 14, 93, 46, 25, new int[]{0, 12630930});
        } else if (buttonFocus == 1) {
            Painter.drawPanel(GameBase.gfx, 106, 93, 46, 25, new int[]{0, 12630930});
        }        
        TextDialog.drawShadowedText(GameBase.gfx, s1, 14 + ((46 - FontMetrics.font.stringWidth(s1)) >> 1), 93 + ((25 - FontMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
        TextDialog.drawShadowedText(GameBase.gfx, s2, 106 + ((46 - FontMetrics.font.stringWidth(s2)) >> 1), 93 + ((25 - FontMetrics.lineHeight) >> 1), 15259487, 4600143, 20);
        // Confirm returns 1 or 2 for focus 0 or 1 and resets focus to 0.
        if (MainCanvas.keyHit(0x8000 | 0x4020)) {
            TextDialog.reset(false);
            if (buttonFocus == 0) {
                buttonFocus = 0;
                return 1;
            } else if (buttonFocus == 1) {
                buttonFocus = 0;
                return 2;
            }
        } else if (MainCanvas.keyHit(4112)) {
            if (buttonFocus > 0) {
                buttonFocus -= 1;
            }
        } else if (MainCanvas.keyHit(8256) && buttonFocus < 1) {
            buttonFocus += 1;
        }
        return 0;
    }   

    /**
     * Flipped by drawCaptionedPanel when InputSource.everyFrames(3) reports true; picks one of two
     * 13 px frames of pageArrowImage.
     */
    private boolean arrowBlink = false;
    
    /**
     * Draws paged text with a blinking page arrow in its lower-right corner. Key 1 first completes
     * a page that is still appearing, then turns to the next. After the last page it resets
     * TextDialog.
     */
    private void drawCaptionedPanel(String caption, int width, int height, int x, int y) {
        Painter.resetClip(GameBase.gfx);
        // Text is drawn in a fixed 122 x 136 box at x, y; the caption width and height arguments
        // are not read.
        TextDialog.drawPaged(GameBase.gfx, caption, 16777215, x, y, 122, 136);
        if (this.arrowBlink) {
            // Source x 0 or 13 picks the arrow frame; the arrow sits 13 px in from the right of
            // the 122 px box and 10 px above its 136 px bottom.
            Painter.drawRegion(GameBase.gfx, MainCanvas.pageArrowImage, x + 122 - 13, y + 136 - 10, 13, 15, 0, 0);
        } else {
            Painter.drawRegion(GameBase.gfx, MainCanvas.pageArrowImage, x + 122 - 13, y + 136 - 10, 13, 15, 13, 0);
        }
        if (InputSource.everyFrames(3)) {
            this.arrowBlink = !this.arrowBlink;
        }
        // Two presses per page: the first shows the whole page at once, and the second advances or
        // closes it.
        if (MainCanvas.keyHit(1)) {
            if (TextDialog.isPageDone()) {
                if (!TextDialog.nextPage()) {
                    TextDialog.reset(false);
                    MainCanvas.setFrameDelay(0);
                }
            } else {
                TextDialog.finishPage();
            }
        }
    }

    /**
     * Draws MainCanvas.messageText in a box sized to its wrapped line count and centred vertically
     * in 208 px. It returns true only on the call that dismisses the last page; that call also
     * clears GameBase.dialogActive.
     */
    final boolean updateMessageBox(int width) {
        // Height is 30 px for one line plus lineHeight + 1 per extra line: three wrapped lines
        // with lineHeight 14 give 30 + 15 * 2 = 60.
        int boxHeight = 30 + (FontMetrics.lineHeight + 1) * (TextDialog.wrapText(MainCanvas.messageText, FontMetrics.font, 176 - FontMetrics.charWidth).length - 1);
        // A 60 px box starts at (208 - 60) >> 1 = 74; the inner panel is 2 px shorter and 1 px
        // inset.
        Painter.drawPanel(GameBase.gfx, 0, (208 - boxHeight) >> 1, 176, boxHeight, new int[]{1778207, 14416364});
        Painter.drawPanel(GameBase.gfx, 1, (208 - (boxHeight - 2)) >> 1, 174, boxHeight - 2, new int[]{10542272, 7581604});
        TextDialog.drawPaged(GameBase.gfx, MainCanvas.messageText, 4600143, (176 - (174 - FontMetrics.charWidth) + 4) >> 1, (208 - (boxHeight - 8) + 4) >> 1, 176 - FontMetrics.charWidth, boxHeight - 8);
        if (MainCanvas.keyHit(0x4020 | 0x8000 | 0x10000)) {
            // The box takes the press, so the screen beneath does not act on it too.
            MainCanvas.setFrameDelay(0);
            // As in drawCaptionedPanel, a press first completes a page that is still appearing and
            // only then advances.
            if (TextDialog.isPageDone()) {
                if (!TextDialog.nextPage()) {
                    TextDialog.reset(false);
                    GameBase.dialogActive = false;
                    return true;
                }
            } else {
                TextDialog.finishPage();
            }
        }
        return false;
    }

    /**
     * Opens the box that updateMessageBox draws; drawItemDetail calls it and then hands each frame
     * to updateMessageBox while dialogActive stays set.
     */
    final void showMessage(String text) {
        TextDialog.reset(false);
        GameBase.dialogActive = true;
        MainCanvas.messageText = text;
    }

    /**
     * The text area is width minus the width of a three-character padding string, and its height
     * is rounded down to whole lines after a 6 px margin. For height 44 and lineHeight 14 that is
     * (38 / 14) * 14 = 28 px, placed (44 - 28) >> 1 = 8 px below y.
     */
    final void drawHeaderText(String text, int width, int height, int y) {
        Painter.resetClip(GameBase.gfx);
        TextDialog.drawPaged(GameBase.gfx, text, 4600143, (176 - (width - 2 - FontMetrics.font.stringWidth(" В ")) + 4) >> 1,
                y + ((height - FontMetrics.lineHeight * ((height - 6) / FontMetrics.lineHeight)) >> 1), width - FontMetrics.font.stringWidth(" В "),
                FontMetrics.lineHeight * ((height - 6) / FontMetrics.lineHeight));
        // Pages turn on their own, every time InputSource.everyFrames(16) reports true after a
        // page is complete.
        if (TextDialog.isPageDone() && InputSource.everyFrames(16)) {
            TextDialog.nextPage();
        }
    }
    
    /**
     * Phases of drawScrollingLabel: 0 and 2 wait, 1 shifts the text left 2 px per call, and 3
     * shifts it back.
     */
    int scrollState = 0;
    /**
     * Current left shift of the label in pixels, kept between 0 and the text's overflow.
     */
    int textScrollX = 0;

    // text wider than the 136 px field scrolls right, pauses and scrolls back
    final void drawScrollingLabel(String text, int x, int top, int textWidth, int textHeight, int color) {
        // The 136 by 24 clip hides the shifted text outside the field, and it stays in effect
        // after this method returns.
        Painter.setClip(GameBase.gfx, x, top, 136, 24);
        int y = top + ((24 - FontMetrics.lineHeight) >> 1);
        int overflow;
        // Only text wider than 136 px moves: a 170 px text overflows by 34, so phase 1 takes 17
        // calls to reach the end.
        if ((overflow = FontMetrics.font.stringWidth(text) - 136) > 0) {
            x -= this.textScrollX;
            switch (this.scrollState) {
                case 0:
                case 2:
                    // Both waits end when InputSource.everyFrames(10) next reports true, moving
                    // phase 0 to 1 or phase 2 to 3.
                    if (InputSource.everyFrames(10)) {
                        this.scrollState++;
                    }
                    break;
                case 1:
                    this.textScrollX += 2;
                    // The shift is clamped to the overflow, so the text's right edge stops exactly
                    // at the field's right edge.
                    if (this.textScrollX >= overflow) {
                        this.textScrollX = overflow;
                        this.scrollState = 2;
                    }
                    break;
                case 3:
                    this.textScrollX -= 2;
                    // Back at zero, the cycle restarts with the wait in phase 0.
                    if (this.textScrollX <= 0) {
                        this.textScrollX = 0;
                        this.scrollState = 0;
                    }
                    break;
                default:
                    break;
            }
        }
        // x has already been reduced by the shift when the text overflows, so the same call draws
        // at the scrolled position.
        TextDialog.drawText(GameBase.gfx, text, color, x, y, 20);
    }
    
    /**
     * True while messageQueue holds anything; while set, the minimap and the tutorial key check
     * are skipped.
     */
    boolean messagePending = false;
    String[] messageQueue = new String[10];
    /**
     * Set by openDetail and cleared when drawDetailDialog is confirmed; the minimap is hidden
     * while it is set.
     */
    boolean detailOpen = false;
    /**
     * Picks which of the detail dialog's title and body gets the filled background and the
     * shadowed text.
     */
    private boolean listMode = false;
    private int detailIndex;    
    
    /**
     * 0 when idle; otherwise the current step of drawAnimation, advanced by one per draw.
     */
    private int animationStep = 0;

    /**
     * A running animation is never restarted, so repeated hits during it have no effect.
     */
    final void startAnimation(int step) {
        if (animationStep == 0) {
            animationStep = step;
        }
    }

    /**
     * Steps 1 to 3 draw lineImages[0], and steps 4 to 6 draw lineImages[1]. Steps 7 to 9 match no
     * range and reset to 0 without drawing, so a start at 1 shows six frames. Steps 10 to 21 draw
     * lineImages[2] in four patterns of three frames each and end at step 22.
     */
    final void drawAnimation() {
        if (this.animationStep != 0) {
            if (this.animationStep <= 3) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[0], 0, 0);
                this.animationStep++;
                return;
            } else if (this.animationStep <= 6) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[1], 0, 0);
                this.animationStep++;
                return;
            } else if (this.animationStep >= 10 && this.animationStep <= 12) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 0, 62);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 57, 152);
                this.animationStep++;
                return;
            } else if (this.animationStep >= 13 && this.animationStep <= 15) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 90, 62);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 157, 152);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], -100, 152);
                this.animationStep++;
                return;
            } else if (this.animationStep >= 16 && this.animationStep <= 18) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 57, 62);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 0, 152);
                this.animationStep++;
                return;
            } else if (this.animationStep >= 19 && this.animationStep <= 21) {
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], -100, 62);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 157, 62);
                Painter.drawImage(GameBase.gfx, MainCanvas.lineImages[2], 30, 152);
                this.animationStep++;
                return;
            }
            this.animationStep = 0;
        }
    }

    /**
     * Frames of flash remaining; triggerFlash sets 2.
     */
    private byte flashTimer = 0;

    /**
     * Returns whether a flash frame was painted this call. From 2 the first frame fills with the
     * even-timer colour, the next with the odd-timer colour, and the third returns false.
     */
    final boolean drawFlashOverlay() {
        if (this.flashTimer == 0) {
            return false;
        }
        
        if (this.flashTimer % 2 == 0) {
            Painter.fillScreen(GameBase.gfx, 16711680);
        } else if (this.flashTimer % 2 == 1) {
            Painter.fillScreen(GameBase.gfx, 16777215);
        }
        flashTimer--;
        return true;
    }

    final void triggerFlash() {
        this.flashTimer = 2;
    }

    // --- Screen shake ---

    final void startShake(int ticks, int amplitude) {
        // The low bit of each shake state is kept and ticks is added from bit 1 up: a state of 3
        // with ticks 2 becomes 1 + 4 = 5. ticks is added to both states; amplitude only sets
        // shakeAmplitude.
        GameBase.shakeStateX %= 2;
        GameBase.shakeStateY %= 2;
        GameBase.shakeStateX += (ticks << 1);
        GameBase.shakeStateY += (ticks << 1);
        GameBase.shakeAmplitude = amplitude;
    }    

    // --- Sprite drawing ---

    final void drawSprite(int x, int y, int spriteIndex) {
        // Returns when the UI sprite has no frames, so calls made before its frames exist draw
        // nothing.
        if (GameBase.uiSprite.frames == null) {
            return;
        }       
        // Entry n occupies three ints from n * 3: x offset, y offset and frame. Index 22 reads
        // table entries 66, 67 and 68; the offsets are added to the x and y passed in.
        GameBase.uiSprite.drawFrame(x + spriteTable[(spriteIndex * 3)], y + spriteTable[(spriteIndex * 3) + 1], false, false, spriteTable[(spriteIndex * 3) + 2]);
    }

    final void drawSpriteShadow(int x, int y, int spriteIndex) {
        if (GameBase.uiSprite.frames == null) {
            return;
        }
        GameBase.uiSprite.drawFrame(x + spriteTable[(spriteIndex * 3)], y + spriteTable[(spriteIndex * 3) + 1], false, false, spriteTable[(spriteIndex * 3) + 2]);
    }    

    final void loadFlowerImages() {
        this.flowerImages[0] = ImageLoader.loadImage("/UI/flower1.png");
        this.flowerImages[1] = ImageLoader.loadImage("/UI/flower2.png");
    }

    /**
     * true draws rows of type 1 and false draws rows of type 2, so the two groups can be painted
     * in separate passes. All 400 rows are scanned each call.
     */
    final void drawFlowers(boolean paramBoolean) {
        if (!paramBoolean) {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][0] == 2 && isOnScreen(entries[i][1], entries[i][2])) {
                    // Cells are 30 px square in a horizontal strip; the column is (counter / 2) *
                    // 30, so a counter of 5 picks the cell at source x 60.
                    Painter.drawRegion(GameBase.gfx, flowerImages[entries[i][0] - 1], entries[i][1], entries[i][2], 30, 30, (entries[i][3] / 2) * 30, 0);
                }
            }
            return;
        } else {
            for (int i = 0; i < entries.length; i++) {
                if (entries[i][0] == 1 && isOnScreen(entries[i][1], entries[i][2])) {
                    Painter.drawRegion(GameBase.gfx, flowerImages[entries[i][0] - 1], entries[i][1], entries[i][2], 30, 30, (entries[i][3] / 2) * 30, 0);
                }
            }
        }
    }

    /**
     * Accepts any 30 px sprite that overlaps the screen: x from -30 to 176 and y from -30 to 208.
     */
    private boolean isOnScreen(int x, int y) {
        if (x + 30 >= 0 && x <= 176 && y + 30 >= 0 && y <= 208) {
            return true;
        } else {
            return false;
        }
    }    
    
    /**
     * Decimal digits of the last value given to setDigits, units first; a nonzero digit draws one
     * hint marker.
     */
    private int[] digitBuffer = {0, 0, 0, 0};
    /**
     * Index into GameBase.actors of the actor the markers are placed around; 0 takes the
     * digit-based layout.
     */
    private int targetIndex = 0;
    boolean minimapEnabled = true;
    
    /**
     * A negative value writes that value into all four digits and hides the markers. Otherwise the
     * digits are set only while nothing is shown: 1234 gives {4, 3, 2, 1} and 21 gives {1, 2, 0,
     * 0}. Later calls are ignored until a negative value clears them. Values of 10000 and up leave
     * more than one digit in entry 3.
     */
    final void setDigits(int unitsDigit, int targetIdx) {
        if (unitsDigit < 0) {
            digitBuffer[0] = unitsDigit;
            digitBuffer[1] = unitsDigit;
            digitBuffer[2] = unitsDigit;
            digitBuffer[3] = unitsDigit;
            this.numberShown = false;
            return;
        }
        if (this.numberShown) {
            return;
        }
        // A negative target falls back to actor 0.
        if (targetIdx < 0) {
            this.targetIndex = 0;
        } else {
            this.targetIndex = targetIdx;
        }        
        digitBuffer[0] = unitsDigit % 10;
        digitBuffer[1] = (unitsDigit / 10) % 10;
        digitBuffer[2] = (unitsDigit / 100) % 10;
        digitBuffer[3] = unitsDigit / 1000;
        this.numberShown = true;
    }

    /**
     * Counts calls of updateFloatingHints; modulo 6 it alternates the marker between two drawings
     * every three calls.
     */
    private int frameCounter = 0;
    int cursorFrame = 0;
    /**
     * Row of GameBase.tutorialSteps whose key press is awaited, or -1 when none is.
     */
    int activeIndex = -1;
    /**
     * Gate for setDigits and updateFloatingHints; set when digits are stored and cleared by a
     * negative setDigits.
     */
    boolean numberShown = false;
    // While set, actors and the hero stand still (Actor.stepPhysics/updateState, Player2).
    boolean busy = false;
    private Image[] soulImages = new Image[4];

    /**
     * Draws a blinking key marker near the target actor for each nonzero digit. While a tutorial
     * step is active, it then checks for that step's key. A correct press marks the step done and
     * clears the markers; otherwise it can queue an error message.
     */
    final void updateFloatingHints() {
        if (!this.numberShown) {
            return;
        }
        // Actor positions carry 8 fractional bits: x = 0x5000 is 80 px, which then becomes a
        // screen position by subtracting cameraX, with a further 9 px shift.
        int baseX = (GameBase.actors[this.targetIndex].x >> 8) - GameBase.cameraX - 9;
        int baseY = (GameBase.actors[this.targetIndex].y >> 8) - GameBase.cameraY - 18;        

        for (int i = 0; i < digitBuffer.length; i++) {
            if (digitBuffer[i] > 0) {
                int markerX;
                int markerY;
                // Around actor 0 the digit's value picks the place: 1 sits highest above, 2 to the
                // left, 4 to the right, and any other value above. Other actors get the marker at
                // the offset in their bounds[1].
                if (this.targetIndex == 0) {
                    switch (digitBuffer[i]) {
                        case 1:
                            markerX = baseX;
                            markerY = baseY - 18 - 48;
                            break;
                        case 2:
                            markerX = baseX - 18;
                            markerY = baseY - 14;
                            break;
                        case 4:
                            markerX = baseX + 18;
                            markerY = baseY - 14;
                            break;
                        default:
                            markerX = baseX;
                            markerY = baseY - 48;
                            break;
                    }
                } else {
                    markerX = baseX;
                    markerY = baseY + GameBase.actors[this.targetIndex].bounds[1];
                }
                // Clips to the 18 px marker, so only the needed cell of keyImage shows through.
                GameBase.gfx.setClip(markerX, markerY, 18, 18);
                // In the first three of every six calls the frame is drawn with keyImage at its
                // normal x; in the other three it is drawn 18 px to the left, which shows the next
                // 18 px cell.
                if (this.frameCounter % 6 < 3) {
                    GameBase.gfx.drawImage(MainCanvas.keyImage, markerX, markerY - 24, 20);                    
                    int cursorFrame = digitBuffer[i] - 1;
                    int cursorClipY = markerY + 3;
                    int cursorClipX = markerX + 3;
                    
                    GameBase.gfx.setClip(cursorClipX, cursorClipY, 12, 12);
                    // The digit picks a 12 px cell from keyImage: digit 3 shifts the image 24
                    // px left under the clip.
                    GameBase.gfx.drawImage(MainCanvas.keyImage, cursorClipX - (cursorFrame * 12), cursorClipY, 20);                    
                } else {
                    // Second blink phase: besides the frame shift, the digit is drawn 12 px
                    // higher, which shows keyImage's second 12 px row under the clip.
                    GameBase.gfx.drawImage(MainCanvas.keyImage, markerX - 18, markerY - 24, 20);                    
                    int cursorFrame = digitBuffer[i] - 1;
                    int cursorClipY = markerY + 3;
                    int cursorClipX = markerX + 3;
                    
                    GameBase.gfx.setClip(cursorClipX, cursorClipY, 12, 12);
                    GameBase.gfx.drawImage(MainCanvas.keyImage, cursorClipX - (cursorFrame * 12), cursorClipY - 12, 20);                    
                }
            }
        }
        this.frameCounter++;
        // The key check waits while a queued message is open, so the press that closes a message
        // is not checked against the step.
        if (GameBase.tutorialActive && this.activeIndex != -1 && !messagePending) {
            String fallbackKeyName = "";            
            // Column 2 of the step row holds which key is expected (1 to 8). Every success path
            // marks column 7 as 99, clears the markers and drops the active step before returning.
            switch (GameBase.tutorialSteps[this.activeIndex][2]) {
                case 1:
                    if (MainCanvas.keyUp(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "2";
                    }
                    break;
                case 2:
                    if (MainCanvas.keyLeftPressed(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "Влево";
                    }
                    break;
                case 3:
                    if (MainCanvas.keyDown(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "8";
                    }
                    break;
                case 4:
                    if (MainCanvas.keyRightPressed(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "Вправо";
                    }
                    break;
                case 5:
                    if (MainCanvas.keyFire(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "5";
                    }
                    break;
                case 6:
                    if (MainCanvas.isKey7(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "7";
                    }
                    break;
                case 7:
                    if (MainCanvas.isKey9(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "9";
                    }
                    break;
                case 8:
                    if (MainCanvas.isKey0(true)) {
                        GameBase.tutorialSteps[this.activeIndex][7] = 99;
                        this.setDigits(-1, -1);
                        this.activeIndex = -1;
                        return;
                    } else {
                        fallbackKeyName = "0";
                    }
                    break;
                default:
                    break;
            }
            // Because enqueueMessage sets messagePending, later calls skip this block until the
            // queue empties, so the error is not queued every frame. A key kind outside 1 to 8
            // still reaches here with an empty key name.
            if (GameBase.hintLevel != 0) {
                this.enqueueMessage("Ошибка, нажми <" + fallbackKeyName + ">");
                MainCanvas.setFrameDelay(0);
            }
            return;
        }
    }

    /**
     * 32 slots of: phase (0 free, 1 burst, 2 homing), image type, x, y, burst direction, burst
     * counter, homing speed and target actor index.
     */
    private int[][] particles = new int[32][8];

    /**
     * Shown only when enabled and when no tutorial, dialog, queued message or detail dialog is up.
     * It draws the map at one-eighth scale in the top-right corner, a translucent box for the
     * camera view, a mark for each actor shown and a mark for the player.
     */
    final void drawMinimap() {
        if (this.minimapEnabled && !GameBase.tutorialActive && !GameBase.dialogActive && !messagePending && !detailOpen) {
            // The view is 50 by 40 map cells of 8 px each, shrunk to the whole map when the map is
            // smaller.
            int viewW = 50;
            int viewH = 40;
            
            if (viewW > (TileMap.getMapWidthPixels() / 8)) {
                viewW = TileMap.getMapWidthPixels() / 8;
            }
            
            if (viewH > (TileMap.getMapHeightPixels() / 8)) {
                viewH = TileMap.getMapHeightPixels() / 8;
            }
            
            // Puts the camera 25 cells from the view's left and 10 from its top: cameraX 400 gives
            // cell 50, so camX 25. The clamps below then keep the view inside the map.
            int camX = (GameBase.cameraX / 8) - 25;
            int camY = (GameBase.cameraY / 8) - 10;
            
            if (camX < 0) {
                camX = 0;
            }
            
            if (camY < 0) {
                camY = 0;
            }
            
            // The right clamp wins over the left one: a 320 px map is 40 cells, so with viewW 40,
            // camX is forced to 0.
            if (camX + viewW > TileMap.getMapWidthPixels() / 8) {
                camX = (TileMap.getMapWidthPixels() / 8) - viewW;
            }
            
            if (camY + viewH > TileMap.getMapHeightPixels() / 8) {
                camY = (TileMap.getMapHeightPixels() / 8) - viewH;
            }

            // After this translation every coordinate is relative to the minimap's top-left corner
            // at x = 176 - viewW.
            GameBase.gfx.translate(176 - viewW, 0);

            TileMap.drawOverlay(GameBase.gfx, camX, camY, viewW, viewH);

            // The camera box is 22 by 26 cells, which is 176 / 8 by 208 / 8, the whole screen
            // scaled down.
            Painter.fillTranslucent(GameBase.gfx, (GameBase.cameraX / 8) - camX, (GameBase.cameraY / 8) - camY, 22, 26, 587202559);
            Painter.setClip(GameBase.gfx, 0, 0, viewW, viewH);
            // Actors that exist are drawn from their live fields; empty slots are drawn from the
            // packed level data below. Types 10, 11, 21 and 22 are never marked.
            for (int i = 0; i < GameBase.actorCount; i++) {
                Actor actor;
                if ((actor = GameBase.actors[i]) != null) {
                    if (actor.flags[3] && !actor.attacking && actor.type != 10 && actor.type != 11 && actor.type != 21 && actor.type != 22) {
                        // Only actors with flags[3] set and not attacking are considered;
                        // checkCounter takes one colour and useScore the other, and an actor with
                        // neither gets no mark.
                        if (actor.checkCounter) {
                            GameBase.gfx.setColor(65280);
                            GameBase.gfx.fillRect(((actor.x >> 8) / 8) - camX - 2, ((actor.y >> 8) / 8) - camY - 4, 4, 5);
                        } else if (actor.useScore) {
                            GameBase.gfx.setColor(16711680);
                            GameBase.gfx.fillRect(((actor.x >> 8) / 8) - camX - 2, ((actor.y >> 8) / 8) - camY - 4, 4, 5);
                        }
                    }
                } else {
                    // actors not yet created are read from the packed level data
                    short type = GameBase.actorData[i * GameBase.actorDataStride];
                    // Bit 8 of field 2 must be set. Bits 32 and 128 together, or bit 64, then draw
                    // a mark at fields 7 and 8 as pixel x and y divided by 8, like the live
                    // actors.
                    if ((GameBase.actorData[(i * GameBase.actorDataStride) + 2] & 8) != 0 && type != 10 && type != 11 && type != 21 && type != 22) {
                        if ((GameBase.actorData[(i * GameBase.actorDataStride) + 2] & 32) != 0 && (GameBase.actorData[(i * GameBase.actorDataStride) + 2] & 128) != 0) {
                            GameBase.gfx.setColor(16711680);
                            GameBase.gfx.fillRect((GameBase.actorData[(i * GameBase.actorDataStride) + 7] / 8) - camX - 2, (GameBase.actorData[(i * GameBase.actorDataStride) + 8] / 8) - camY - 4, 4, 5);
                        } else if ((GameBase.actorData[(i * GameBase.actorDataStride) + 2] & 64) != 0) {
                            GameBase.gfx.setColor(16711680);
                            GameBase.gfx.fillRect((GameBase.actorData[(i * GameBase.actorDataStride) + 7] / 8) - camX - 2, (GameBase.actorData[(i * GameBase.actorDataStride) + 8] / 8) - camY - 4, 4, 5);
                        }
                    }
                }
            }
            // The player is drawn last so it sits above any other mark, and 1 px taller.
            GameBase.gfx.setColor(65280);
            GameBase.gfx.fillRect(((GameBase.actors[0].x >> 8) / 8) - camX - 2, ((GameBase.actors[0].y >> 8) / 8) - camY - 5, 4, 6);

            // Subtracting the current translation returns the origin to the screen corner, undoing
            // any earlier translation too; the minimap clip stays set.
            GameBase.gfx.translate(-GameBase.gfx.getTranslateX(), -GameBase.gfx.getTranslateY());
        }
    }

    /**
     * Particle coordinates are in world pixels; subtracting the camera gives the screen position.
     * The image is picked by the particle's type.
     */
    final void drawSoulEffects() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] != 0) {
                int type = particles[i][1];
                int x = particles[i][2] - GameBase.cameraX;
                int y = particles[i][3] - GameBase.cameraY;
                Painter.drawFrame(GameBase.gfx, soulImages[type], x, y, 3);
            }
        }
    }

    /**
     * Loads four images, soul1 to soul4; particle type indexes this array, so types must be 0 to
     * 3.
     */
    final void loadSoulImages() {
        for (int i = 0; i < soulImages.length; i++) {
            soulImages[i] = ImageLoader.loadImage("/UI/soul" + (i + 1) + ".png");
        }
    }

    /**
     * Fills up to quantity free slots. Each new particle gets its running count 1, 2, ... as burst
     * direction, so quantity 8 sends one particle each way. Quantity 1 skips the burst and homes
     * at once. A quantity of 0 or less never matches the count and fills every free slot. If slots
     * run out, fewer particles are made.
     */
    final void spawnParticle(int type, int x, int y, int quantity, int actorIndex) {
        int counter = 0;
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] != 0) {
                continue;
            }
            counter++;
            int phase = ((quantity == 1) ? 2 : 1);
            particles[i][0] = phase;
            particles[i][1] = type;
            particles[i][2] = x;
            particles[i][3] = y;
            particles[i][4] = counter;
            // Four burst moves, then homing starts at speed 8.
            particles[i][5] = 4;
            particles[i][6] = 8;
            particles[i][7] = actorIndex;
            if (counter == quantity) {
                return;
            }
        }
    }

    /**
     * Zeroing every slot sets phase 0, which frees all particles without granting rewards.
     */
    final void resetParticles() {
        for (int i = 0; i < particles.length; i++) {
            Player.fill(particles[i], 0);
        }
    }

    /**
     * Phase 1 moves 8 px straight (directions 1 to 4) or 6 px on both axes diagonally (5 to 8) for
     * four updates. It then waits while the counter falls from 0 to -3 and switches to homing on
     * the eighth update. Directions above 8 match no case and only wait.
     */
    final void updateParticles() {
        for (int i = 0; i < particles.length; i++) {
            if (particles[i][0] == 0) {
                continue;
            }
            switch (particles[i][0]) {
                case 1:
                    if (particles[i][5] <= -3) {
                        particles[i][0] = 2;
                        break;
                    }
                    if (particles[i][5] <= 0) {
                        particles[i][5]--;
                        break;
                    }
                    switch (particles[i][4]) {
                        case 1:
                            particles[i][3] -= 8;
                            break;
                        case 2:
                            particles[i][3] += 8;
                            break;
                        case 3:
                            particles[i][2] -= 8;
                            break;
                        case 4:
                            particles[i][2] += 8;
                            break;
                        case 5:
                            particles[i][3] += 6;
                            particles[i][2] -= 6;
                            break;
                        case 6:
                            particles[i][3] += 6;
                            particles[i][2] += 6;
                            break;
                        case 7:
                            particles[i][3] -= 6;
                            particles[i][2] += 6;
                            break;
                        case 8:
                            particles[i][3] -= 6;
                            particles[i][2] -= 6;
                            break;
                    }
                    particles[i][5]--;
                    break;
                case 2:
                    // Steps toward the target's x and a point half of bounds[1] below its y. The
                    // step size is the particle's speed, which grows by 2 per update from 8 to 30
                    // over eleven updates.
                    int[] nextPoint = InputSource.stepToward((GameBase.actors[particles[i][7]].x >> 8), (GameBase.actors[particles[i][7]].y >> 8) + ((GameBase.actors[particles[i][7]].getBounds(false)[1]) / 2), particles[i][2], particles[i][3], particles[i][6]);
                    particles[i][2] += nextPoint[0];
                    particles[i][3] += nextPoint[1];
                    if (particles[i][6] < 30) {
                        particles[i][6] += 2;
                    }
            }
            // The absorption test runs after moving in both phases, so a particle that starts
            // inside the target's box is absorbed on its first update.
            int targetX = GameBase.actors[particles[i][7]].x >> 8;
            int targetY = GameBase.actors[particles[i][7]].y >> 8;
            // absorbed once inside the target's bounding box
            if (particles[i][3] <= targetY + GameBase.actors[particles[i][7]].getBounds(false)[3]
                    && particles[i][3] >= targetY + GameBase.actors[particles[i][7]].getBounds(false)[1]
                    && particles[i][2] <= targetX + GameBase.actors[particles[i][7]].getBounds(false)[2]
                    && particles[i][2] >= targetX + GameBase.actors[particles[i][7]].getBounds(false)[0]) {
                // The slot is freed before the reward, so it can be reused in the same frame.
                // Types 0 to 2 add 1 to a Player value; type 3 acts on the target actor itself.
                particles[i][0] = 0;
                switch (particles[i][1]) {
                    case 0:
                        Player.restoreHealth(1);
                        break;
                    case 1:
                        Player.addExperience(0, 1);
                        break;
                    case 2:
                        Player.restoreMana(1);
                        break;
                    case 3:
                        GameBase.actors[particles[i][7]].setState(3, true);
                        GameBase.actors[particles[i][7]].repeat = true;
                        break;
                }

            }
        }
    }

    /**
     * Wall-clock milliseconds of the latest counted hit.
     */
    long lastFrameTime;
    /**
     * Hits counted by countHit; only raised here.
     */
    int chainCount;
    int ticksSinceHit = 0;

    /**
     * chainCount only grows here; a bestCombo below 0 is never updated. At 100 hits and over the
     * reward action is triggered every hit until the player holds the reward.
     */
    final void countHit() {
        // Each hit stamps the time and restarts ticksSinceHit from zero.
        this.lastFrameTime = System.currentTimeMillis();
        this.chainCount++;
        this.ticksSinceHit = 0;

        if (Player.bestCombo >= 0 && this.chainCount > Player.bestCombo) {
            Player.bestCombo = this.chainCount;
        }
        if (this.chainCount >= 100 && !Player.hasComboReward()) {
            GameBase.actors[0].copyTo(0, 4, 29, 2);
        }                   
        // Starts the line animation at step 1; a running animation is left alone.
        startAnimation(1);
    }
    
    /**
     * Cursor of the main menu, 0 to 4 with wrap-around.
     */
    private int subMenuIndex = 0;
    /**
     * Equipment slot under the cursor, 0 to 3, chosen directly by one of four key groups.
     */
    int slotIndex = 0;

    final void handleMenuInput() {
        // Leaving the menu resets both cursors and turns the tile map on before switching to game
        // state 7.
        if (MainCanvas.keyHit(65536)) {
            this.subMenuIndex = 0;
            this.slotIndex = 0;
            TextDialog.reset(false);
            MainCanvas.closeMenu();
            TileMap.unloaded = false;
            GameBase.state = 7;
        } else if (MainCanvas.keyHit(0x4020 | 0x8000)) {
            // subMenuIndex 0..4 maps to subState 1..5; drawing and input for those states are
            // chosen from subState.
            GameBase.subState = this.subMenuIndex + 1;
            MainCanvas.setFrameDelay(0);
        } else if (MainCanvas.keyHit(5140)) {
            // Moving back from 0 wraps to 4 and moving forward from 4 wraps to 0, so the five
            // entries form a ring.
            this.subMenuIndex -= 1;
            if (this.subMenuIndex < 0) {
                this.subMenuIndex = 4;
            }
        } else if (MainCanvas.keyHit(10560)) {
            this.subMenuIndex += 1;
            if (this.subMenuIndex > 4) {
                this.subMenuIndex = 0;
            }
        }
    }

    /**
     * region = stageId / 100 and stageIndex = stageId % 100 - 1, so stage 305 gives region 3 and
     * index 4. The background sprite is region + 4, and sprite 57 marks the stage at the
     * layoutPoints pair for that region. Here that is row 1, entries 8 and 9, at (107, 35).
     */
    final void drawMainPanel(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        this.owner.drawArrows(true, true);
        Painter.drawPanel(GameBase.gfx, 15, 14, 145, 103, new int[]{4278645, 14416364, 10542272});
        int region = GameBase.stageId / 100;
        int stageIndex = (GameBase.stageId % 100) - 1;
        
        drawSprite(0, 0, (region + 5) - 1);
        // Regions below 2 have no row in layoutPoints and get no stage marker.
        if (region - 2 >= 0) {
            drawSprite(this.layoutPoints[region - 2][stageIndex << 1], this.layoutPoints[region - 2][(stageIndex << 1) + 1], 57);
        }
        
        drawSprite(0, 0, 0);
        // Sprites 1 and 3 slide 28 px per menu entry to follow the cursor, and sprite 12 +
        // subMenuIndex is one of five per-entry sprites, 12 to 16.
        drawSprite(this.subMenuIndex * 28, 0, 1);
        drawSprite(0, 0, 2);
        drawSprite(this.subMenuIndex * 28, 0, 3);
        drawSprite(0, 0, 4);
        drawSprite(0, 0, 12 + this.subMenuIndex);
    }

    final void drawStatsPanel(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        GameBase.gfx.setColor(6852712);
        GameBase.gfx.fillRect(16, 76, 142, 51);
        GameBase.gfx.setColor(8239796);
        GameBase.gfx.fillRect(79, 49, 79, 26);

        this.owner.drawArrows(false, true);
        drawSprite(0, 0, 17);
        Painter.resetClip(GameBase.gfx);
        GameBase.gfx.setColor(7904823);
        GameBase.gfx.fillRect(46, 140, 36, 4);
        GameBase.gfx.fillRect(112, 160, 36, 4);
        GameBase.gfx.fillRect(46, 160, 36, 4);
        GameBase.gfx.fillRect(112, 140, 36, 4);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getLevel(0), 130, 37, 7, 7, 2);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.money, 92, 192, 7, 7, 2);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getAttack(0), 63, 135, 7, 7, 2);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getDefense(0), 63, 155, 7, 7, 2);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getMagic(0), 129, 135, 7, 7, 2);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getAgility(0), 129, 155, 7, 7, 2);

        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 115, 67, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getExperience(0), 114, 67, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getExperienceMax(0), 123, 67, 7, 7, 0);
        // The bar is drawn over the missing part, right-aligned at 155: 30 of 120 experience gives
        // 48 - 12 = 36 px missing, drawn from x 119.
        int expMissing = 48 - (48 * Player.getExperience(0)) / Player.getExperienceMax(0);
        Painter.drawPanel(GameBase.gfx, (155 - expMissing), 55, expMissing, 7, new int[]{2566144, 1199214});

        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 95, 85, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.countOf(0), 94, 85, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.maxCountOf(0), 103, 85, 7, 7, 0);
        // Same scheme on a 98 px bar ending at 144: 50 of 200 gives 98 - 24 = 74 px covered.
        int lifeMissing = 98 - (98 * Player.countOf(0)) / Player.maxCountOf(0);
        Painter.drawPanel(GameBase.gfx, (144 - lifeMissing), 77, lifeMissing, 7, new int[]{2566144, 1199214});

        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 95, 101, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getMana(0), 94, 101, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getMaxMana(0), 103, 101, 7, 7, 0);
        int manaMissing = 98 - (98 * Player.getMana(0)) / Player.getMaxMana(0);
        Painter.drawPanel(GameBase.gfx, (144 - manaMissing), 93, manaMissing, 7, new int[]{2566144, 1199214});

        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 95, 117, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getRage(), 94, 117, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.rageMax, 103, 117, 7, 7, 0);
        int rageMissing = 98 - (98 * Player.getRage()) / Player.rageMax;
        Painter.drawPanel(GameBase.gfx, (144 - rageMissing), 109, rageMissing, 7, new int[]{2566144, 1199214});
    }

    /**
     * Input side of the equipment screen; drawEquipPanel draws the matching state. In subState 20
     * the action menu answers, and otherwise slot keys, confirm and back act on the slot grid.
     */
    final void handleEquipInput() {
        if (GameBase.subState == 20) {
            // Reads keys only; the same four labels are drawn by drawEquipPanel in the same state,
            // so both lists must keep the same order.
            switch (drawButtonMenu(GameBase.gfx, new String[]{"Заменить", "Убрать", "Убрать все", "Назад"}, 0, 0, true)) {
                case -2:
                    GameBase.subState /= 10;
                    return;
                case 0:
                    // subState steps by powers of ten: from 2 it goes to 20 for the action menu
                    // on a filled slot, and on to 200 for replacement; dividing by 10 steps back
                    // one level.
                    GameBase.subState *= 10;
                    return;
                case 1:
                    // The item goes back to the inventory with a count of 1, and the slot is set
                    // to -1, which every slot check here treats as empty.
                    Player.addItem(Player.equipped[0][this.slotIndex], 1);
                    Player.equipped[0][this.slotIndex] = -1;
                    // Unequipping changes the element sums, so the dominant element and
                    // actors[5]'s type are recomputed.
                    chooseDominantElement();
                    break;
                case 2:
                    // Clears every filled slot in one go before recomputing once.
                    for (int i = 0; i < Player.equipped[0].length; i++) {
                        if (Player.equipped[0][i] >= 0) {
                            Player.addItem(Player.equipped[0][i], 1);
                            Player.equipped[0][i] = -1;
                        }
                    }
                    chooseDominantElement();
                    break;
                case 3:
                    break;
                default:
                    // -1, meaning no choice yet, keeps the menu open for the next call.
                    return;
            }
            // Every handled action except replacement returns from 20 to 2.
            GameBase.subState /= 10;
            return;
        }
        if (MainCanvas.keyHit(65536)) {
            TextDialog.reset(false);
            GameBase.subState = 0;
            return;
        }
        // A filled slot opens the action menu (2 becomes 20); an empty slot goes straight to
        // replacement (2 becomes 200).
        if (MainCanvas.keyHit(0x8000 | 0x4020)) {
            if (Player.equipped[0][this.slotIndex] >= 0) {
                GameBase.subState *= 10;
                return;
            }
            GameBase.subState *= 100;
            TextDialog.reset(false);
            return;
        }
        if (MainCanvas.keyHit(1028)) {
            TextDialog.reset(false);
            this.slotIndex = 0;
            return;
        }
        if (MainCanvas.keyHit(2304)) {
            TextDialog.reset(false);
            this.slotIndex = 1;
            return;
        }
        if (MainCanvas.keyHit(4112)) {
            TextDialog.reset(false);
            this.slotIndex = 2;
            return;
        }
        if (MainCanvas.keyHit(8256)) {
            TextDialog.reset(false);
            this.slotIndex = 3;
        }
    }

    /**
     * Draws the slot grid with the cursor sprite 24 + slotIndex and the selected slot's
     * description. Each filled slot gets a sprite from 29 to 32 picked by the first of flag bits
     * 128, 256, 512 and 1024 that is set. A slot with none of those bits gets no sprite.
     */
    final void drawEquipPanel(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        this.owner.drawArrows(true, true);
        drawSprite(0, 0, 23);
        drawSprite(0, 0, 24 + this.slotIndex);
        if (Player.equipped[0][this.slotIndex] >= 0) {
            drawHeaderText(Player.getItemDescription(Player.equipped[0][this.slotIndex], 0, false, true), 126, 44, 118);
        } else {
            drawHeaderText("Демонтировано!", 126, 44, 118);
        }
        for (int i = 0; i < Player.equipped[0].length; i++) {
            if (Player.equipped[0][i] >= 0) {
                // Fixed screen positions of the four slots, indexed like Player.equipped[0].
                int[] slotX = {66, 66, 31, 102};
                int[] slotY = {43, 78, 61, 61};
                int flags;
                if (((flags = Player.getItemFlags(Player.equipped[0][i])) & 128) != 0) {
                    drawSprite(slotX[i], slotY[i], 29);
                } else if ((flags & 256) != 0) {
                    drawSprite(slotX[i], slotY[i], 30);
                } else if ((flags & 512) != 0) {
                    drawSprite(slotX[i], slotY[i], 31);
                } else if ((flags & 1024) != 0) {
                    drawSprite(slotX[i], slotY[i], 32);
                }
            }
        }
        // Drawn full width (176 gives x 0) at y 62, only in subState 20, where handleEquipInput
        // reads its keys.
        if (GameBase.subState == 20) {
            drawButtonMenu(GameBase.gfx, new String[]{"Заменить", "Убрать", "Убрать все", "Назад"}, 176, 62, false);
        }
    }

    /**
     * Row r - 2 serves region r, holding an x, y pair per stage index for drawMainPanel's marker;
     * rows hold 6 to 9 pairs, so stage numbers must stay within their row.
     */
    private short[][] layoutPoints = {
        {25, 67, 54, 67, 83, 67, 112, 67, 141, 67, 141, 41}, 
        {27, 61, 56, 61, 83, 87, 107, 61, 107, 35, 136, 35, 136, 61}, 
        {115, 87, 85, 87, 85, 61, 57, 61, 57, 35, 27, 35, 57, 87}, 
        {124, 97, 95, 97, 66, 97, 66, 71, 46, 45, 73, 45, 102, 45, 115, 71}, 
        {46, 95, 74, 95, 103, 95, 103, 69, 74, 69, 74, 43, 103, 43, 132, 43, 132, 95}, 
        {27, 99, 55, 99, 55, 73, 115, 73, 143, 47, 115, 47, 85, 47, 85, 21, 85, 99}
    };

    /**
     * Item group shown by drawItemDetail, 0 to 2; it also picks the sprite 58 + tabIndex.
     */
    int tabIndex = 0;

    /**
     * Uses the first free of the ten slots; when all are full the message is dropped.
     */
    final void enqueueMessage(String message) {
        for (int i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] == null) {
                messageQueue[i] = message;
                messagePending = true;
                return;
            }
        }
    }

    /**
     * Shows only the first non-empty slot per call, so messages appear in slot order rather than
     * arrival order: a message put into a freed slot 0 goes ahead of one waiting in slot 3.
     */
    final void drawMessageQueue() {
        for (int i = 0; i < messageQueue.length; i++) {
            if (messageQueue[i] != null) {
                // Same height rule as updateMessageBox: 30 px plus lineHeight + 1 for each wrapped
                // line after the first.
                int boxHeight = 30 + (FontMetrics.lineHeight + 1) * (TextDialog.wrapText(messageQueue[i], FontMetrics.font, 176 - FontMetrics.charWidth).length - 1);
                int boxTop = (208 - boxHeight) >> 1;
                Painter.drawPanel(GameBase.gfx, 0, boxTop, 176, boxHeight, new int[]{1778207, 14416364});
                Painter.drawPanel(GameBase.gfx, 3, boxTop + 3, 170, boxHeight - 6, new int[]{14416364, 7581604});
                TextDialog.drawWrapped(GameBase.gfx, messageQueue[i], 4600143, (176 - (174 - FontMetrics.charWidth) + 4) >> 1, boxTop + 5 + ((20 - FontMetrics.lineHeight) >> 1), 176 - FontMetrics.charWidth);
                // A key release rather than a press closes the box, and setFrameDelay(1) keeps that
                // same release from reaching the next message.
                if (MainCanvas.isKeyReleased(0x4020 | 0x8000)) {
                    TextDialog.clearWrapped();
                    this.messageQueue[i] = null;
                    MainCanvas.setFrameDelay(1);
                }
                // Returning after the first box keeps messagePending set while anything is left.
                return;
            }
        }
        // Reached only when every slot is empty.
        this.messagePending = false;
    }

    /**
     * The index selects notice text pairs: entry 2 * index is the title and 2 * index + 1 the
     * body. The dialog opens with the title highlighted.
     */
    final void openDetail(int index) {
        this.listMode = false;
        this.detailIndex = index;
        this.detailOpen = true;
    }

    /**
     * Both texts wrap to 168 px. One title line and two body lines with lineHeight 14 give a 16 px
     * title, a 30 px body and a 52 px box starting at (208 - 52) >> 1 = 78.
     */
    final void drawDetailDialog() {        
        String[] titleLines = TextDialog.wrapText(GameText.notices[this.detailIndex << 1], FontMetrics.font, 168);
        String[] contentLines = TextDialog.wrapText(GameText.notices[(this.detailIndex << 1) + 1], FontMetrics.font, 168);
        int titlesHeight = ((FontMetrics.lineHeight + 1) * titleLines.length) + 1;
        int contentHeight = ((FontMetrics.lineHeight + 1) * contentLines.length);
        int totalHeight = titlesHeight + contentHeight + 6;
        
        Painter.drawPanel(GameBase.gfx, 0, (208 - totalHeight) >> 1, 176, totalHeight, new int[]{1778207, 14416364});
        Painter.drawPanel(GameBase.gfx, 3, ((208 - totalHeight) >> 1) + 3, 170, totalHeight - 6, new int[]{14416364, 10542272});
        
        GameBase.gfx.setColor(4826003);
        
        if (!this.listMode) {
            GameBase.gfx.fillRect(5, ((208 - totalHeight) >> 1) + 5, 166, titlesHeight - 2);
            for (int i = 0; i < titleLines.length; i++) {
                // Java binds minus tighter than shift, so 208 - totalHeight >> 1 equals (208 -
                // totalHeight) >> 1.
                TextDialog.drawText(GameBase.gfx, titleLines[i], 6, (208 - totalHeight >> 1) + 6 + (i * (FontMetrics.lineHeight + 1)), 16776967, 4600143, 20);
            }
            GameBase.gfx.setColor(4600143);
            for (int i = 0; i < contentLines.length; i++) {
                GameBase.gfx.setFont(FontMetrics.font);
                GameBase.gfx.drawString(contentLines[i], 6, (208 - totalHeight >> 1) + 2 + titlesHeight + (i * (FontMetrics.lineHeight + 1)), 20);
            }
        } else {
            GameBase.gfx.fillRect(5, (208 - totalHeight >> 1) + 1 + titlesHeight, 166, contentHeight);
            GameBase.gfx.setColor(4600143);
            for (int i = 0; i < titleLines.length; i++) {
                GameBase.gfx.setFont(FontMetrics.font);
                GameBase.gfx.drawString(titleLines[i], 6, (208 - totalHeight >> 1) + 5 + (i * (FontMetrics.lineHeight + 1)), 20);
            }
            for (int i = 0; i < contentLines.length; i++) {
                TextDialog.drawText(GameBase.gfx, contentLines[i], 6, (208 - totalHeight >> 1) + 2 + titlesHeight + (i * (FontMetrics.lineHeight + 1)), 16776967, 4600143, 20);
            }
        }
        
        // Toggling returns at once, so a confirm key in the same frame is not read.
        if (MainCanvas.keyHit(3332)) {
            this.listMode = !this.listMode;
            return;
        }
        // Confirm closes the dialog; for notice 0 it first loads stage 33 or 34, depending on
        // which part is highlighted.
        if (MainCanvas.keyHit(0x4020 | 0x8000)) {
            switch (this.detailIndex) {
                case 0:
                    if (!this.listMode) {
                        StageLoader.loadStage(33);
                    } else {
                        StageLoader.loadStage(34);
                    }
                    break;
            }
            this.detailOpen = false;
        }
    }

    /**
     * Shows item group 0 as a list at y 97, the element sprite of the highlighted item, and its
     * description as a scrolling label in the 136 px field.
     */
    final void drawInfoPanel(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        this.owner.drawArrows(true, true);
        Painter.drawPanel(GameBase.gfx, 17, 72, 140, 24, new int[]{4278645, 8239796});
        drawSprite(0, 0, 28);
        int flags;
        if (((flags = Player.getItemFlags(Player.getItemAt(0, getScrollPosition()))) & 128) != 0) {
            drawSprite(66, 42, 29);
        } else if ((flags & 256) != 0) {
            drawSprite(66, 42, 30);
        } else if ((flags & 512) != 0) {
            drawSprite(66, 42, 31);
        } else if ((flags & 1024) != 0) {
            drawSprite(66, 42, 32);
        }
        drawItemPanel(GameBase.gfx, 0, Player.firstGroupCount(), 15, 97, 145, 78);
        drawScrollingLabel(Player.getItemDescription(Player.getItemAt(0, getScrollPosition()), 0, false, false), 19, 72, 136, 24, 4600143);
    }

    /**
     * Sums item values of the four equipped slots by element bit (1920 is 128 | 256 | 512 | 1024).
     * Only a masked value equal to exactly one bit counts, so an item with two bits adds nothing.
     * The largest sum picks the element; zero total gives 4, and any tie gives 3. actors[5] then
     * takes type 54 + element.
     */
    final void chooseDominantElement() {
        int sumFirst;
        int sumSecond;
        int sumThird;
        int sumFourth;
        int subGroup;
        sumFirst = sumSecond = sumThird = sumFourth = 0;
        int maxVal = 0;
        for (subGroup = 0; subGroup < 4; subGroup++) {
            switch (Player.getItemFlags(Player.equipped[0][subGroup]) & 1920) {
                case 128:
                    sumFirst += Player.getItemValue(Player.equipped[0][subGroup]);
                    break;
                case 256:
                    sumSecond += Player.getItemValue(Player.equipped[0][subGroup]);
                    break;
                case 512:
                    sumThird += Player.getItemValue(Player.equipped[0][subGroup]);
                    break;
                case 1024:
                    sumFourth += Player.getItemValue(Player.equipped[0][subGroup]);
            }
        }
        if ((sumFirst + sumSecond + sumThird + sumFourth) == 0) {
            Player.element = 4;
            GameBase.actors[5].setType(54 + Player.element, 0);
            return;
        }
        // Maximum of the four sums; every sum equal to it is counted in subGroup to spot ties.
        maxVal = (sumFirst > sumSecond) ? sumFirst : sumSecond;
        maxVal = (maxVal > sumThird) ? maxVal : sumThird;
        maxVal = (maxVal > sumFourth) ? maxVal : sumFourth;
        subGroup = 0;
        if (sumFirst == maxVal) {
            Player.element = 2;
            subGroup++;
        }
        if (sumSecond == maxVal) {
            Player.element = 0;
            subGroup++;
        }
        if (sumThird == maxVal) {
            Player.element = 1;
            subGroup++;
        }
        if (sumFourth == maxVal) {
            Player.element = 3;
            subGroup++;
        }
        // Sums of {5, 9, 9, 0} tie between 256 and 512, so the element becomes 3 even though
        // neither of those bits maps to it.
        if (subGroup > 1) {
            Player.element = 3;
        }
        GameBase.actors[5].setType(54 + Player.element, 0);
    }

    /**
     * Draws the list for tabIndex and the money total. While a message box is open, only the box
     * is served that frame. subState 30 asks before using an item. Otherwise the highlighted
     * item's description, or a placeholder for an empty entry, is shown.
     */
    final void drawItemDetail(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        this.owner.drawArrows(true, true);
        drawSprite(0, 0, 58 + this.tabIndex);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.money, 92, 192, 7, 7, 2);
        switch (this.tabIndex) {
            case 0:
                drawItemPanel(GameBase.gfx, this.tabIndex, Player.firstGroupCount(), 15, 93, 145, 78);
                break;
            case 1:
                drawItemPanel(GameBase.gfx, this.tabIndex, Player.secondGroupCount(), 15, 93, 145, 78);
                break;
            case 2:
                drawItemPanel(GameBase.gfx, this.tabIndex, Player.thirdGroupCount(), 15, 93, 145, 78);
                break;
        }
        if (GameBase.dialogActive) {
            updateMessageBox(176);
            return;
        }
        if (GameBase.subState == 30) {
            int answer;
            // subState 30 asks before using the highlighted consumable.
            if ((answer = showYesNoDialog("Исп-ть" + Player.getItemName(Player.getItemAt(1, getScrollPosition())) + "?", "Да", "Нет")) == 1) {
                Player.useItem(0, Player.getItemAt(1, getScrollPosition()));
                // Using the last of three items at position 2 leaves two, so the cursor goes back
                // to the top rather than pointing past the end.
                if (getScrollPosition() >= Player.secondGroupCount()) {
                    resetScroll();
                }
                GameBase.subState /= 10;
                // Steps back from 30 to 3 and opens a message box, which then takes the next
                // frames through the dialogActive branch above.
                showMessage("Используется!");
                TextDialog.reset(false);
                return;
            }
            if (answer == 2) {
                GameBase.subState /= 10;
                TextDialog.reset(false);
            }
            return;
        }
        if (Player.getItemAt(this.tabIndex, getScrollPosition()) < 0) {
            // The placeholder text is picked from a three-entry array by tabIndex.
            drawHeaderText(new String[]{"Не выбран ", "Нет Информации ", "Нет Материалов "}[this.tabIndex], 122, 48, 33);
            return;
        }
        drawHeaderText(Player.getItemDescription(Player.getItemAt(this.tabIndex, getScrollPosition()), 0, true, true), 122, 48, 33);
    }

    private int selectedOption = 0;

    /**
     * Back returns to the main menu. Two key groups move between the two skills with clamping and
     * no wrap. Fire spends one skill point on the selected skill when one is available.
     */
    final void handleSelectInput() {
        if (MainCanvas.keyHit(65536)) {
            TextDialog.reset(false);
            GameBase.subState = 0;
        } else if (MainCanvas.keyHit(5140)) {
            this.selectedOption -= 1;
            if (this.selectedOption < 0) {
                this.selectedOption = 0;
            }
            TextDialog.reset(false);
        } else if (MainCanvas.keyHit(10560)) {
            this.selectedOption += 1;
            if (this.selectedOption > 1) {
                this.selectedOption = 1;
            }
            TextDialog.reset(false);
        } else if (MainCanvas.keyFire(true) && Player.hasSkillPoints(1)) {
            Player.spendSkillPoints(1);
            Player.upgradeSkill(0, this.selectedOption, 1);
        }
    }

    final void drawStatGauges(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        GameBase.gfx.setColor(6852712);
        GameBase.gfx.fillRect(16, 39, 142, 88);
        // The highlight panel moves 42 px per option, to y 40 or 82.
        Painter.drawPanel(GameBase.gfx, 17, 40 + (42 * this.selectedOption), 140, 44, new int[]{1199214, 8239796});
        this.owner.drawArrows(true, true);
        drawSprite(0, 0, 18 + this.selectedOption);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillPoints(), 60, 29, 7, 7, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillLevel(0, 0), 93, 46, 7, 7, 2);
        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 84, 70, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillExp(0, 0), 83, 70, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillExpMax(0, 0), 92, 70, 7, 7, 0);
        // Same bar scheme as the stats panel, 98 px wide ending at x 136: 10 of 40 experience
        // gives 98 - 24 = 74 px covered.
        int firstSkillMissing = 98 - (98 * Player.getSkillExp(0, 0)) / Player.getSkillExpMax(0, 0);
        Painter.drawPanel(GameBase.gfx, 136 - firstSkillMissing, 62, firstSkillMissing, 7, new int[]{2566144, 1199214});
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillLevel(0, 1), 93, 89, 7, 7, 2);
        Painter.drawRegion(GameBase.gfx, MainCanvas.moneyImage, 84, 112, 7, 7, 70, 0);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillExp(0, 1), 83, 112, 7, 7, 1);
        Painter.drawNumber(GameBase.gfx, MainCanvas.moneyImage, Player.getSkillExpMax(0, 1), 92, 112, 7, 7, 0);
        int secondSkillMissing = 98 - (98 * Player.getSkillExp(0, 1)) / Player.getSkillExpMax(0, 1);
        Painter.drawPanel(GameBase.gfx, 136 - secondSkillMissing, 104, secondSkillMissing, 7, new int[]{2566144, 1199214});
        // The description follows selectedOption in a 142 px wide, 42 px tall text area at y 128.
        drawHeaderText(Player.getSkillDescription(0, this.selectedOption), (136 + 4) + 2, 42, 128);
    }

    final void drawDescription(int safeX, int safeY) {
        Painter.drawImage(GameBase.gfx, MainCanvas.splashImages[2], 0, 0);
        this.owner.drawArrows(false, true);
        drawSprite(0, 0, 20);

        // A negative questId means no quest, which shows a placeholder caption.
        if (Player.questId >= 0) {
            drawCaptionedPanel(" Описание: " + Player.getQuestDescription(Player.questId), 122, 136, 26, 37);
        } else {
            drawCaptionedPanel(" Нет Цели ", 122, 136, 26, 37);
        }
    }

    /**
     * Counts calls of updateProjectiles; it spawns at 10 and goes back to 0.
     */
    private int spawnTimer = 0;
    /**
     * 30 slots of: type (0 free), x, animation frame, frame tick, x step, y step and y.
     */
    int[][] projectiles = new int[30][7];

    /**
     * Every tenth call places one projectile whose type is the argument at the bottom edge (y
     * 208). The x is a random multiple of 35. It then moves and animates all live projectiles and
     * frees those that leave the screen.
     */
    final void updateProjectiles(int actorIndex) {
        this.spawnTimer++;
        if (this.spawnTimer == 10) {
            int y = InputSource.nextInt(5) * 35;
            int spawnX = actorIndex;
            GameMenu menu = this;
            int count = 0;
            // Takes the first free slot; when all 30 are in use nothing spawns and the timer still
            // resets.
            while (count < menu.projectiles.length) {
                if (menu.projectiles[count][0] == 0) {
                    menu.projectiles[count][0] = spawnX;
                    menu.projectiles[count][1] = y;
                    menu.projectiles[count][2] = 0;
                    menu.projectiles[count][3] = 0;
                    // Type 1 starts 88 px further right and moves left and up. Type 2 moves up
                    // more steeply. Types 3 and 4 get a random extra x of up to 35 px, a random
                    // signed x step and a 4 px rise per call.
                    switch (spawnX) {
                        case 1:
                            menu.projectiles[count][1] = menu.projectiles[count][1] + 88;
                            menu.projectiles[count][4] = -6;
                            menu.projectiles[count][5] = -4;
                            break;
                        case 2:
                            menu.projectiles[count][4] = -4;
                            menu.projectiles[count][5] = -8;
                            break;
                        case 3:
                            menu.projectiles[count][1] = menu.projectiles[count][1] + InputSource.nextInt(35);
                            menu.projectiles[count][4] = InputSource.randomSigned(2);
                            menu.projectiles[count][5] = -4;
                            break;
                        case 4:
                            menu.projectiles[count][1] = menu.projectiles[count][1] + InputSource.nextInt(35);
                            menu.projectiles[count][4] = InputSource.randomSigned(2);
                            menu.projectiles[count][5] = -4;
                            break;
                    }
                    menu.projectiles[count][6] = 208;
                    break;
                }
                count++;
            }

            this.spawnTimer = 0;
        }
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][0] > 0) {
                // A rising projectile is freed once it is fully past the left or top edge,
                // measured by its current frame's width and height. Any other projectile is freed
                // past x 176 or y 208.
                if (this.projectiles[i][5] < 0) {
                    if (this.projectiles[i][1] < -(getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 0)) || this.projectiles[i][6] < -(getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 1))) {
                        this.projectiles[i][0] = 0;
                        continue;
                    }
                } else if (this.projectiles[i][1] > 176 || this.projectiles[i][6] > 208) {
                    this.projectiles[i][0] = 0;
                    continue;
                }
                this.projectiles[i][1] += this.projectiles[i][4];
                this.projectiles[i][6] += this.projectiles[i][5];
                int nextType;
                // The frame advances when the tick exceeds the frame delay. Past the last frame it
                // returns to frame 0 and changes type. Type 1 (six frames, delay 3) changes to
                // type 2 after 24 calls. Type 2 (four frames, delay 4) loops as type 2 every 20
                // calls. Types 3 and 4 keep their single frame.
                int maxIndex = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 4);
                int rate = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 5);
                nextType = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 6);
                this.projectiles[i][3] = this.projectiles[i][3] + 1;
                if (this.projectiles[i][3] > rate) {
                    this.projectiles[i][2] = this.projectiles[i][2] + 1;
                    this.projectiles[i][3] = 0;
                    if (this.projectiles[i][2] > maxIndex) {
                        this.projectiles[i][2] = 0;
                        this.projectiles[i][0] = nextType;
                    }
                }
            }
        }
    }

    // per frame: width, height, source x, source y, last frame, frame delay, next type, image
    private static int getProjectileData(int type, int state, int field) {
        // Unknown types give 0 for every field; state must stay below the row count of its type:
        // 6, 4, 1 and 1.
        switch (type) {
            case 1:
                return (new int[][]{{30, 9, 0, 0, 5, 3, 2, 0},
                            {26, 19, 30, 0, 5, 3, 2, 0},
                            {12, 28, 56, 0, 5, 3, 2, 0},
                            {31, 15, 68, 0, 5, 3, 2, 0},
                            {29, 7, 99, 0, 5, 3, 2, 0},
                            {24, 23, 128, 0, 5, 3, 2, 0}})[state][field];
            case 2:
                return (new int[][]{{10, 6, 0, 22, 3, 4, 2, 0},
                            {14, 6, 10, 22, 3, 4, 2, 0},
                            {10, 5, 24, 22, 3, 4, 2, 0},
                            {5, 2, 36, 22, 3, 4, 2, 0}})[state][field];
            case 3:
                return (new int[][]{{15, 15, 0, 0, 0, 0, 3, 1}})[state][field];
            case 4:
                return (new int[][]{{15, 15, 15, 0, 0, 0, 4, 1}})[state][field];
            default:
                return 0x0;
        }
    }

    /**
     * Draws each live projectile's current frame from cgImages, using field 7 as the image index:
     * image 0 for types 1 and 2, and image 1 for types 3 and 4.
     */
    final void drawProjectiles() {
        for (int i = 0; i < this.projectiles.length; i++) {
            if (this.projectiles[i][0] != 0) {
                int x = this.projectiles[i][1];
                int y = this.projectiles[i][6];
                int width = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 0);
                int height = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 1);
                int left = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 2);
                int top = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 3);
                int type = getProjectileData(this.projectiles[i][0], this.projectiles[i][2], 7);
                Painter.drawRegion(GameBase.gfx, MainCanvas.cgImages[type], x, y, width, height, left, top);
            }
        }
    }

}
