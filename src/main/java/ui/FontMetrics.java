package ui;

import javax.microedition.lcdui.Font;

/**
 * The one font the game draws text with and its measures. MainCanvas implements it, so its code
 * reads these names unqualified.
 */
public interface FontMetrics {
    /** The small system font: Russian lines are wider than the layouts' 176 px were drawn for. */
    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    /** Height of one text line in pixels. */
    int lineHeight = font.getHeight();
    /** Width of one wide character, the unit the menus measure name fields in. */
    int charWidth = font.charWidth('\u0428');
}
