package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import ui.FontMetrics;

public final class TextDialog {

    private static boolean active = false;

    // Number of characters of the current line revealed (typewriter effect)
    private static int charIndex = 0;

    // Number of lines on the current page that are fully revealed
    private static byte pageLine = 0;
    // Page index inside pages array
    private static byte pageIndex = 0;

    private static boolean pendingReset = false;

    // Scroll helpers
    public static String[] lines;
    private static int scrollY = 0;
    private static int fadeFrames = 0;
    private static int phase = 0; // 0 = opening/scrolling, 1 = closing

    // Paged text storage (each page is an array of lines)
    private static String[][] pages;
    // Cached wrapped lines for drawWrapped
    private static String[] pagedLines;

    private static int listPage = 0;
    private static int pageCount = 0;

    /**
     * Update and draw the vertical-scroll dialog and transition fades.
     *
     * Behavior:
     *  - phase 0: increase fadeFrames until full, then draw text with
     *    incremental scrolling; after scrolling passes end -> set phase 1.
     *  - phase 1: decrement fadeFrames (fade out); when <= 0 the session is finished.
     *
     * Side effects:
     *  - Draws text and black bands depending on phase.
     */
    public static boolean updateAndDrawScroll(Graphics g) {
        // How many lines can fit vertically inside the visible area (148 px)
        int maxVisibleLines = (148 / (FontMetrics.lineHeight + 2)) + 2;

        if (phase == 0) {
            // fade-in phase
            if (fadeFrames < 30) {
                // Over 30 frames the black bands grow to 30 pixels each before any text is drawn.
                ++fadeFrames;
            } else {
                // Clip to the text area and draw text
                Painter.setClip(g, 0, 15, 176, 148);
                g.setFont(FontMetrics.font);
                g.setColor(0xFFFFFF);

                // Compute scroll offset in lines
                int firstVisible = 0;
                // Line i is drawn at y = 178 - scrollY + i * (lineHeight + 2). Lines above y = 30
                // are skipped. With 16-pixel rows and scrollY 180, (30 + 2) / 16 = 2, so drawing
                // starts at line 2.
                if (30 - (178 - scrollY) > 0) {
                    firstVisible = (30 - (178 - scrollY)) / (FontMetrics.lineHeight + 2);
                }
                int lastVisible = firstVisible + maxVisibleLines;
                if (  lastVisible > lines.length) {
                    lastVisible = lines.length;
                }

                // Draw visible lines
                for (int i = firstVisible; i < lastVisible; ++i) {
                    drawText(g, lines[i], -1, 178 - scrollY + i * (FontMetrics.lineHeight + 2), 0xFAEE2F, 0x69024D, Graphics.TOP | Graphics.LEFT);
                }

                // The text moves up 4 pixels per call.
                scrollY += 4;
                // If we've scrolled past the end, switch to closing phase
                int totalTextHeight = (lines.length + 1) * (FontMetrics.lineHeight + 2) + 208 - 60;
                if (scrollY > totalTextHeight) {
                    phase = 1;
                }
            }
        } else {
            // closing phase: fade out
            if (fadeFrames <= 0) {
                // finished closing / reset state
                phase = 0;
                scrollY = 0;
                lines = null;
                return true;
            }
            --fadeFrames;
        }

        // Clip to the full screen
        Painter.setClip(g, 0, 0, 176, 208);

        // Draw black bands whose height follows fadeFrames
        Painter.fillRect(g, 0, 0, 176, fadeFrames, 0x000000);
        Painter.fillRect(g, 0, 208 - fadeFrames, 176, fadeFrames, 0x000000);

        // Footer hint
        drawFooter(g, null, "Перейти");

        return false;
    }

    /**
     * Request closing; the updateAndDrawScroll method will switch to the closing phase.
     */
    public static void startClose() {
        phase = 1;
    }

    /**
     * Draw paged text with a simple typewriter-ish reveal.
     * The method keeps internal paging state:
     *  - pages: array of pages; each page is array of lines
     *  - pageIndex / pageLine: current page and line to display
     *  - charIndex: number of characters of the current line revealed
     */
    public static void drawPaged(Graphics g, String text, int color, int x, int y, int maxWidth, int pageHeight) {
        // Lazily compute pages (only first time or after reset)
        if (pages == null) {
            String[] wrapped = wrapText(text, FontMetrics.font, maxWidth);

            // Count number of pages needed (a page holds linesPerPage lines)
            int linesPerPage = pageHeight / FontMetrics.lineHeight;
            int count = 0;
            int i = 0;
            for (int line = 0; line < wrapped.length; ++line) {
                // The page-break token closes the current page early. A token on an empty page is
                // ignored, so repeated breaks never create empty pages.
                if (wrapped[line].equals("След.")) {
                    // Page break token
                    if (i == 0) {
                        continue;
                    }
                    ++count;
                    i = 0;
                    continue;
                }

                ++i;
                // A page also closes when it is full or when the last line is reached. This
                // counting pass must follow exactly the same rules as the building loop below,
                // which fills an array of this size.
                if (i % linesPerPage != 0 && line != wrapped.length - 1) {
                    continue;
                }

                ++count;
                i = 0;
            }

            // Empty input still gets one page slot.
            if (count == 0) {
                count = 1;
            }

            // Build array-of-pages from wrapped lines
            Vector tmpPage = new Vector();
            String[][] pagesTmp = new String[count][];
            int pageNum = 0;
            int localLineCount = 0;
            for (int k = 0; k < wrapped.length; ++k) {
                if (wrapped[k].equals("След.")) {
                    if (localLineCount == 0) {
                        continue;
                    }

                    // finalize current page
                    pagesTmp[pageNum] = new String[tmpPage.size()];
                    tmpPage.copyInto(pagesTmp[pageNum]);
                    tmpPage.removeAllElements();
                    ++pageNum;
                    localLineCount = 0;
                } else {
                    ++localLineCount;
                    tmpPage.addElement(wrapped[k]);

                    if (localLineCount % linesPerPage != 0 && k != wrapped.length - 1) {
                        continue;
                    }

                    pagesTmp[pageNum] = new String[tmpPage.size()];
                    tmpPage.copyInto(pagesTmp[pageNum]);
                    tmpPage.removeAllElements();
                    ++pageNum;
                    localLineCount = 0;
                }
            }

            System.gc();
            pages = pagesTmp;

            // reset pointers
            pageIndex = 0;
            pageLine = 0;
            charIndex = 0;

            // A reset requested before wrapping shows the first page fully revealed.
            if (pendingReset) {
                finishPage();
            }

            pendingReset = false;
        }

        // Draw current page lines (some partial line animation for the current line)
        int revealed = charIndex;
        for (int i = 0; i < pages[pageIndex].length; ++i) {
            if (i < pageLine) {
                // draw lines fully up to pageLine
                drawText(g, pages[pageIndex][i], color, x, y + FontMetrics.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }

        // If we are within pageLine, draw the partial substring
        if (pageLine < pages[pageIndex].length) {
            if (revealed > 0) {
                drawPartialText(g, pages[pageIndex][pageLine], color, x, y + FontMetrics.lineHeight * pageLine, 0, revealed);
            }

            // advance the character reveal progressively
            if (  revealed < pages[pageIndex][pageLine].length()) {
                charIndex++;
            } else {
                // finished this line -> move to next
                charIndex = 0;
                ++pageLine;
            }
        }
    }

    /**
     * Draw wrapped text (no animation) for the entire text block.
     */
    public static void drawWrapped(Graphics g, String text, int color, int x, int y, int maxWidth) {
        if (pagedLines == null) {
            pagedLines = wrapText(text, FontMetrics.font, maxWidth);
        }

        byte lineCount = (byte) pagedLines.length;
        for (int i = 0; i < pagedLines.length; ++i) {
            if (i < lineCount) {
                drawText(g, pagedLines[i], color, x, y + FontMetrics.lineHeight * i, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    /**
     * Clear cached wrapped lines (used when updating content).
     */
    public static void clearWrapped() {
        pagedLines = null;
    }

    /**
     * Force-complete the current page (set pageLine to end).
     */
    public static void finishPage() {
        // This needs pages to be built, that is, drawPaged must have run since the last reset.
        pageLine = (byte) pages[pageIndex].length;
    }

    /**
     * Return whether the current page is fully revealed.
     */
    public static boolean isPageDone() {
        return pageLine >= pages[pageIndex].length;
    }

    /**
     * Advance to next page. Returns false when there are no more pages.
     */
    public static boolean nextPage() {
        // pageIndex stops at the last page. Reaching the end is reported by returning false rather
        // than by wrapping around.
        if (pageIndex < pages.length - 1) {
            ++pageIndex;
            charIndex = 0;
            pageLine = 0;
            return true;
        }
        return false;
    }

    /**
     * Reset paged state (pages = null will force recompute on next draw).
     */
    public static void reset(boolean flag) {
        // The flag is not used. After this, the next drawPaged wraps the text again.
        pages = null;
        pendingReset = false;
    }

    /**
     * Advance user interaction: if current page done -> go to next page; otherwise fast-forward the page.
     * Returns true when pagination is complete (no more pages).
     */
    public static boolean advance() {
        // At the end of the last page the state is reset, so the next drawPaged starts on new
        // text.
        if (isPageDone()) {
            if (  !nextPage()) {
                reset(false);
                return true;
            }
        } else {
            finishPage();
        }
        return false;
    }

    /**
     * Wrap text to fit into maxWidth using per-character measurement.
     * Supports basic control characters:
     *  - '\n' newline
     *  - '\f' page break token ("След.")
     *  - '\b' and '\r' are removed
     *  - '\t' tab -> two ideographic spaces
     *  - '&' or '^' are treated as non-advancing markers (not added to width)
     *
     * Returns an array of lines (words are split by characters).
     */
    public static final String[] wrapText(String text, Font font, int maxWidth) {
        if (text == null) {
            return null;
        }

        // Each row is at least as wide as one wide CJK character. If a character were wider than
        // the row, the width check below would emit empty lines without ever advancing.
        if (maxWidth < font.charWidth('\u54c8')) {
            maxWidth = font.charWidth('\u54c8');
        }

        int charPos = 0;
        int rowWidth = 0;
        Vector lines = new Vector();
        String wordBuf = null;
        int wordWidth = 0;

        while (text.length() > charPos) {
            char c = text.charAt(charPos);
            switch (c) {
                case '\b' : {
                    // The removed character is not skipped by advancing; charPos stays put, so the
                    // next character moves into this slot.
                    StringBuffer tmp = new StringBuffer(text);
                    tmp.deleteCharAt(charPos);
                    text = tmp.toString();
                    break;
                }
                case '\t' : {
                    StringBuffer tmp = new StringBuffer(text);
                    tmp.deleteCharAt(charPos);
                    // insert two ideographic spaces
                    tmp.insert(charPos, "\u3000\u3000");
                    text = tmp.toString();
                    break;
                }
                case '\n' : {
                    // The text before the newline becomes a line; scanning restarts at the start
                    // of the remaining text.
                    lines.addElement(text.substring(0, charPos));
                    text = text.substring(charPos + 1);
                    rowWidth = 0;
                    charPos = 0;
                    break;
                }
                case '\f' : {
                    StringBuffer tmp = new StringBuffer(text);
                    tmp.deleteCharAt(charPos);
                    text = tmp.toString();
                    // The row's text before the break ends its row, ahead of the marker.
                    if (charPos > 0) {
                        lines.addElement(text.substring(0, charPos));
                        text = text.substring(charPos);
                        rowWidth = 0;
                        charPos = 0;
                    }
                    // The marker line is the same string that drawPaged treats as a page break.
                    lines.addElement("След.");
                    break;
                }
                case '\r' : {
                    StringBuffer tmp = new StringBuffer(text);
                    tmp.deleteCharAt(charPos);
                    text = tmp.toString();
                    break;
                }
                default : {
                    // The overflowing character is not consumed, so it becomes the first character
                    // of the next row.
                    if (rowWidth + font.charWidth(c) > maxWidth) {
                        lines.addElement(text.substring(0, charPos));
                        text = text.substring(charPos);
                        rowWidth = 0;
                        charPos = 0;
                        break;
                    }

                    // accumulate width for regular characters
                    if (c != '&' && c != '^') {
                        rowWidth += font.charWidth(c);
                    }
                    ++charPos;
                    break;
                }
            }
        }

        // The remaining text is always added, so empty input or a trailing newline yields a final
        // empty line.
        lines.addElement(text);

        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

    /**
     * Draw text with anchor and color.
     * Calls Painter.prepareText before drawing.
     */
    public static final void drawText(Graphics g, String text, int color, int x, int y, int anchor) {
        Painter.prepareText(g);
        g.setFont(FontMetrics.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draw text raw (without Painter.prepareText).
     */
    public static final void drawTextRaw(Graphics g, String text, int color, int x, int y, int anchor) {
        g.setFont(FontMetrics.font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Draw part of a string: 'to' characters starting at index 'from'.
     */
    private static void drawPartialText(Graphics g, String text, int color, int x, int y, int from, int to) {
        Painter.prepareText(g);
        g.setFont(FontMetrics.font);
        g.setColor(color);
        g.drawSubstring(text, from, to, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw outlined text (simple 4-neighbor blit trick). If x == -1 will center text horizontally.
     */
    public static void drawText(Graphics g, String text, int x, int y, int color, int outlineColor, int anchor) {
        if (x == -1) {
            // x == -1 centres the text on the 176-pixel screen width.
            x = (176 - FontMetrics.font.stringWidth(text)) / 2;
        }

        Painter.prepareText(g);
        // A negative outline colour draws the text without an outline.
        if (outlineColor >= 0) {
            drawText(g, text, outlineColor, x + 1, y, Graphics.TOP | Graphics.LEFT);
            drawText(g, text, outlineColor, x - 1, y, Graphics.TOP | Graphics.LEFT);
            drawText(g, text, outlineColor, x, y + 1, Graphics.TOP | Graphics.LEFT);
            drawText(g, text, outlineColor, x, y - 1, Graphics.TOP | Graphics.LEFT);
        }
        drawText(g, text, color, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw outlined text centered horizontally — computes x internally.
     */
    public static void drawCenteredOutlinedText(Graphics g, String text, int xMaybe, int y, int color, int outlineColor, int unusedWidth) {
        int x = (176 - FontMetrics.font.stringWidth(text)) / 2;
        // draw outline directly with drawTextRaw
        drawTextRaw(g, text, outlineColor, x + 1, y, Graphics.TOP | Graphics.LEFT);
        drawTextRaw(g, text, outlineColor, x - 1, y, Graphics.TOP | Graphics.LEFT);
        drawTextRaw(g, text, outlineColor, x, y + 1, Graphics.TOP | Graphics.LEFT);
        drawTextRaw(g, text, outlineColor, x, y - 1, Graphics.TOP | Graphics.LEFT);
        drawTextRaw(g, text, color, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw shadowed text — a simple 4-neighbor shadow then main color.
     */
    public static void drawShadowedText(Graphics g, String text, int x, int y, int color, int shadowColor, int anchor) {
        Painter.prepareText(g);
        drawText(g, text, shadowColor, x + 1, y, Graphics.TOP | Graphics.LEFT);
        drawText(g, text, shadowColor, x - 1, y, Graphics.TOP | Graphics.LEFT);
        drawText(g, text, shadowColor, x, y + 1, Graphics.TOP | Graphics.LEFT);
        drawText(g, text, shadowColor, x, y - 1, Graphics.TOP | Graphics.LEFT);
        drawText(g, text, color, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw a simple footer bar with left and right text.
     */
    public static void drawFooter(Graphics g, String left, String right) {
        if (left != null) {
            drawText(g, left, 3, 208 - FontMetrics.lineHeight, 0xEDFFA4, 0x611700, Graphics.TOP | Graphics.LEFT);
        }
        // measure right text and draw it right-aligned
        int rightX = 176 - FontMetrics.font.stringWidth(right) - 2;
        drawText(g, right, rightX, 208 - FontMetrics.lineHeight, 0xEDFFA4, 0x611700, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draw list view with paging.
     */
    public static void drawListPage(Graphics g, String[] items, int unused, int w, int h, Image leftArrow, Image rightArrow) {
        // With 16-pixel rows, 178 / 16 = 11, minus 1, gives 10 items per page.
        int visibleLines = (178 / (FontMetrics.lineHeight + 2)) - 1;
        // This is a ceiling division: 23 items at 10 per page give 3 pages.
        pageCount = (items.length % visibleLines == 0) ? (items.length / visibleLines) : (items.length / visibleLines + 1);

        int linesToShow;
        // On the last page only the remainder is shown: 23 - 20 = 3 items.
        if ((listPage + 1) * visibleLines >= items.length) {
            linesToShow = items.length - visibleLines * listPage;
        } else {
            linesToShow = visibleLines;
        }

        Painter.fillScreen(g, 0);
        for (int i = 0; i < linesToShow; ++i) {
            drawText(g, items[i + listPage * visibleLines], 0xFFE129, 88, 30 + i * (FontMetrics.lineHeight + 2), Graphics.TOP | Graphics.HCENTER);
        }

        drawFooter(g, String.valueOf(listPage + 1) + "/" + pageCount, "Назад");
    }

    public static void prevListPage() {
        if (listPage > 0) {
            --listPage;
        }
    }

    public static void nextListPage() {
        if (listPage < pageCount - 1) {
            ++listPage;
        }
    }

    public static void resetListPage() {
        listPage = 0;
    }

    /**
     * Split a string into substrings of fixed width (by characters), ignoring language specifics.
     */
    public static final String[] splitFixed(String text, int wrapWidth) {
        Vector lines = new Vector();
        int lastCut = 0;
        int nextCut = 0;
        int len = text.length();
        // Pieces are cut every wrapWidth characters, and the tail is added once nextCut passes the
        // end. Length 10 with width 4 gives pieces 0-4, 4-8 and 8-10. wrapWidth must be positive.
        while (nextCut <= len) {
            if (nextCut - lastCut >= wrapWidth) {
                lines.addElement(text.substring(lastCut, nextCut));
                lastCut = nextCut;
            } else {
                nextCut += wrapWidth;
            }
            if (nextCut > len) {
                // push remaining substring
                lines.addElement(text.substring(lastCut, len));
            }
        }

        String[] out = new String[lines.size()];
        lines.copyInto(out);
        return out;
    }

}
