package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

import ui.FontMetrics;

/**
 * Drawing helpers on the 176x208 screen: fills, clips, images, digit strips, gradient panels,
 * translucent boxes and the screen transitions. A null image is skipped without a word (the
 * loader has already named the missing file).
 */
public final class Painter {
    private static final int SCREEN_W = 176;
    private static final int SCREEN_H = 208;
    private static final int TOP_LEFT = Graphics.TOP | Graphics.LEFT;

    /** Steps of a fade (close or open) and of a wipe; each step is one frame. */
    private static final int STEPS = 8;
    /** Height of one blind of the close / open: 208 = 13 blinds of 16 rows, 2 rows a step. */
    private static final int BLIND = 16;

    /**
     * Starts armed for a close, as after resetTransition.
     */
    private static boolean closing = true;
    private static int transitionStep;
    private static int wipeStep;

    /** Translucent fills are kept as images, one per size and colour; callers use a handful. */
    private static final Image[] tintImages = new Image[6];
    /**
     * Three ints per cache slot: w, h, argb.
     */
    private static final int[] tintKeys = new int[tintImages.length * 3];
    /**
     * The slot written next. Slots are reused in turn, so a seventh size or colour replaces the
     * oldest one made.
     */
    private static int tintNext;

    private Painter() {
    }

    /** Frame set-up: no translation, the full screen as clip, the game font. */
    public static void beginFrame(Graphics g) {
        // Translating by minus the current translation brings it back to 0, 0, whatever the last
        // frame left.
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        g.setFont(FontMetrics.font);
    }

    /** Sets the clip to the whole screen and fills it with one colour. */
    public static void fillScreen(Graphics g, int rgb) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        fillRect(g, 0, 0, SCREEN_W, SCREEN_H, rgb);
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int rgb) {
        g.setColor(rgb);
        g.fillRect(x, y, w, h);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /** Sets the clip back to the whole screen. */
    public static void resetClip(Graphics g) {
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
    }

    /** Text set-up: the game font. The clip is left as it is (TextDialog clips before calling). */
    public static void prepareText(Graphics g) {
        g.setFont(FontMetrics.font);
    }

    /** Draws the image with its top-left corner at x, y. */
    public static void drawImage(Graphics g, Image img, int x, int y) {
        if (img != null) {
            g.drawImage(img, x, y, TOP_LEFT);
        }
    }

    /**
     * Draws the whole image with its top-left corner at x, y, mirrored: 0 none, 1 left-right,
     * 2 top-bottom, 3 both. Any other value (TileMap passes TOP | LEFT) draws it unmirrored.
     */
    public static void drawImage(Graphics g, Image img, int x, int y, int transform) {
        if (img == null) {
            return;
        }
        int trans;
        switch (transform) {
            case 1:
                trans = Sprite.TRANS_MIRROR;
                break;
            // A mirror turned 180 degrees is a top-bottom flip.
            case 2:
                trans = Sprite.TRANS_MIRROR_ROT180;
                break;
            // Left-right and top-bottom together are a half turn.
            case 3:
                trans = Sprite.TRANS_ROT180;
                break;
            default:
                g.drawImage(img, x, y, TOP_LEFT);
                return;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), trans, x, y, TOP_LEFT);
    }

    /** Draws the image at x, y by a Graphics anchor; 0 means TOP | LEFT. */
    public static void drawFrame(Graphics g, Image img, int x, int y, int anchor) {
        if (img != null) {
            g.drawImage(img, x, y, anchor == 0 ? TOP_LEFT : anchor);
        }
    }

    /** Draws the w x h part of the image at sx, sy with its top-left corner at dx, dy. */
    public static void drawRegion(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy) {
        drawRegion(g, img, dx, dy, w, h, sx, sy, Sprite.TRANS_NONE);
    }

    /** As drawRegion, mirrored left-right. */
    public static void drawRegionFlipped(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy) {
        drawRegion(g, img, dx, dy, w, h, sx, sy, Sprite.TRANS_MIRROR);
    }

    /** The part is cut to the image, so a sheet smaller than its callers expect draws what it has. */
    private static void drawRegion(Graphics g, Image img, int dx, int dy, int w, int h, int sx, int sy, int trans) {
        // A negative source start draws nothing. Cut example: an image 40 wide with sx 32 and w 16
        // draws w 8.
        if (img == null || sx < 0 || sy < 0) {
            return;
        }
        if (sx + w > img.getWidth()) {
            w = img.getWidth() - sx;
        }
        if (sy + h > img.getHeight()) {
            h = img.getHeight() - sy;
        }
        if (w > 0 && h > 0) {
            g.drawRegion(img, sx, sy, w, h, trans, dx, dy, TOP_LEFT);
        }
    }

    /**
     * Draws value in digit glyphs gw x gh, glyph i at source x i * gw (10 is '/', 11 is ':').
     * align 0: starts at x; 1: ends at x; 2: centred on x. A negative value (an unset digit)
     * draws nothing.
     */
    public static void drawNumber(Graphics g, Image glyphs, int value, int x, int y, int gw, int gh, int align) {
        if (glyphs == null || value < 0) {
            return;
        }
        String digits = String.valueOf(value);
        // Example: value 125 with gw 8 is 24 wide. Align 1 starts 24 left of x, align 2 starts 12
        // left.
        int width = digits.length() * gw;
        if (align == 1) {
            x -= width;
        } else if (align == 2) {
            x -= width >> 1;
        }
        // Only values of 0 or more get here, so every char is 0..9 and this method never draws
        // glyphs 10 and 11.
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, glyphs, x + i * gw, y, gw, gh, (digits.charAt(i) - '0') * gw, 0);
        }
    }

    /**
     * Fills a panel with a top-to-bottom gradient through 2 or 3 colours. x = -1 centres the panel
     * on the 176-pixel width.
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int[] colours) {
        if (w <= 0 || h <= 0) {
            return;
        }
        if (x == -1) {
            x = (SCREEN_W - w) >> 1;
        }
        int segments = colours.length - 1;
        // A height of 1 would make last 0, and the loop divides by it. colours needs at least one
        // entry.
        if (segments < 1 || h == 1) {
            fillRect(g, x, y, w, h, colours[0]);
            return;
        }
        int last = h - 1;
        for (int row = 0; row < h; row++) {
            // position along the whole gradient, in segments * last parts
            int pos = row * segments;
            // Example with h 5 and three colours: last is 4. Row 2 gives pos 4, segment 1 and part
            // 0, which is exactly colours[1]. Row 4 gives segment 2, clamped to 1, with part 4,
            // which is exactly colours[2].
            int segment = pos / last;
            if (segment >= segments) {
                segment = segments - 1;
            }
            int from = colours[segment];
            int to = colours[segment + 1];
            int part = pos - segment * last;
            g.setColor(blend(from >> 16 & 0xFF, to >> 16 & 0xFF, part, last),
                    blend(from >> 8 & 0xFF, to >> 8 & 0xFF, part, last),
                    blend(from & 0xFF, to & 0xFF, part, last));
            g.fillRect(x, y + row, w, 1);
        }
    }

    private static int blend(int from, int to, int part, int whole) {
        // Integer division rounds toward zero, so each row leans toward from.
        return from + (to - from) * part / whole;
    }

    /**
     * Fills a box with a colour of alpha argb >>> 24 over what is drawn. The box is an image made
     * once per size and colour and drawn with drawImage, which blends, clips and translates on
     * every MIDP host (MicroEmulator's drawRGB writes the pixels opaque and ignores clip and
     * translation).
     */
    public static void fillTranslucent(Graphics g, int x, int y, int w, int h, int argb) {
        int alpha = argb >>> 24;
        if (w <= 0 || h <= 0 || alpha == 0) {
            return;
        }
        // Opaque colours need no image.
        if (alpha == 0xFF) {
            fillRect(g, x, y, w, h, argb & 0xFFFFFF);
            return;
        }
        Image tint = null;
        for (int i = 0; i < tintImages.length; i++) {
            if (tintImages[i] != null && tintKeys[i * 3] == w && tintKeys[i * 3 + 1] == h
                    && tintKeys[i * 3 + 2] == argb) {
                tint = tintImages[i];
                break;
            }
        }
        if (tint == null) {
            // Every pixel carries the same argb, alpha included.
            int[] pixels = new int[w * h];
            for (int i = 0; i < pixels.length; i++) {
                pixels[i] = argb;
            }
            // true keeps the alpha channel.
            tint = Image.createRGBImage(pixels, w, h, true);
            tintImages[tintNext] = tint;
            tintKeys[tintNext * 3] = w;
            tintKeys[tintNext * 3 + 1] = h;
            tintKeys[tintNext * 3 + 2] = argb;
            tintNext = (tintNext + 1) % tintImages.length;
        }
        g.drawImage(tint, x, y, TOP_LEFT);
    }

    /** Arms a close: the next stepTransition calls black the screen out. */
    public static void resetTransition() {
        closing = true;
        transitionStep = 0;
    }

    /** Arms an open: the next stepTransition calls uncover the screen. */
    public static void startTransition() {
        closing = false;
        transitionStep = 0;
    }

    /**
     * Draws one step of the armed transition over what is already drawn, on the whole screen:
     * black blinds that grow (close) or shrink (open) 2 rows a frame. Returns false on the last step; a finished close
     * then arms an open and a finished open arms a close, so a close-load-open sequence needs no
     * other call.
     */
    public static boolean stepTransition(Graphics g) {
        transitionStep++;
        // rows = 2 * step. A close covers 2, 4 .. 16 rows of each blind, so step 8 is all black.
        // An open draws 14 .. 0 rows, so its last step draws nothing.
        int rows = transitionStep * BLIND / STEPS;
        if (!closing) {
            rows = BLIND - rows;
        }
        // The whole screen is clipped in, and the clip stays that way afterwards.
        g.setClip(0, 0, SCREEN_W, SCREEN_H);
        if (rows > 0) {
            g.setColor(0);
            // y = 0, 16 .. 192: one fill per blind, 13 in all.
            for (int y = 0; y < SCREEN_H; y += BLIND) {
                g.fillRect(0, y, SCREEN_W, rows);
            }
        }
        if (transitionStep < STEPS) {
            return true;
        }
        closing = !closing;
        transitionStep = 0;
        return false;
    }

    /** Ends a wipe: the next wipe starts from its first step and the next fade is a close. */
    public static void endTransition() {
        wipeStep = 0;
        resetTransition();
    }

    /**
     * Draws the back buffer onto the screen with one step of a wipe: black curtains closing from
     * both sides, or opening when reverse. Returns true on the last step, when the screen is all
     * black (closing) or all buffer (opening).
     */
    public static boolean stepWipe(Graphics screenG, Image buffer, boolean reverse) {
        // wipeStep stops at STEPS until endTransition. Calls after the last step redraw the
        // finished wipe and keep returning true.
        if (wipeStep < STEPS) {
            wipeStep++;
        }
        int half = SCREEN_W >> 1;
        // covered = 11 * step per side. 88, half the 176 width, meets in the middle at step 8.
        int covered = wipeStep * half / STEPS;
        if (reverse) {
            covered = half - covered;
        }
        screenG.setClip(0, 0, SCREEN_W, SCREEN_H);
        // A full cover hides the whole buffer, so it is not drawn.
        if (covered < half) {
            drawImage(screenG, buffer, 0, 0);
        }
        if (covered > 0) {
            screenG.setColor(0);
            screenG.fillRect(0, 0, covered, SCREEN_H);
            screenG.fillRect(SCREEN_W - covered, 0, covered, SCREEN_H);
        }
        return wipeStep >= STEPS;
    }
}
