/*
 * Drives the in-game menu in state 9 and reads MainCanvas's private flags and back buffer by
 * reflection. It continues play, toggles both settings, opens and declines the main-menu confirm,
 * then pauses through hideNotify. It checks the pause screen's pixels and that fire resumes play.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 6: the in-game menu (continue, settings, main menu confirm) and the phone's pause. */
public class PauseMenuTest {
    private static Object field(String name) throws Exception {
        // The flags belong to the canvas instance held in cMIDlet.resources, not to the class.
        Field f = MainCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(cMIDlet.resources);
    }

    private static void taps(int key, int n) {
        for (int i = 0; i < n; i++) {
            Phone.tap(key);
        }
    }

    @Test
    public void menuContinuesTogglesSettingsConfirmsAndPauseResumes() throws Exception {
        Phone.toTitle();
        Phone.toPlay();
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(9);
        assertFalse(MainCanvas.gameOver);
        // Cursor 1 is continue, and fire returns to play.
        Phone.tap(Phone.DOWN);
        assertEquals(1, GameBase.menuCursor);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(7);

        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(9);
        taps(Phone.DOWN, 2);
        Phone.tap(Phone.FIRE);
        assertEquals(Boolean.TRUE, field("inSettings"));
        // Both settings are read before toggling, so the test holds whatever values a saved record
        // left.
        boolean map = MainCanvas.playerUi.minimapEnabled;
        boolean sound = GameBase.musicOn;
        Phone.tap(Phone.FIRE);
        assertEquals(!map, MainCanvas.playerUi.minimapEnabled);
        Phone.tap(Phone.DOWN);
        Phone.tap(Phone.FIRE);
        assertEquals(!sound, GameBase.musicOn);
        // Soft right leaves the settings but stays in the menu, state 9.
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field("inSettings"));
        assertEquals(9, GameBase.state);

        // These presses reach the main-menu item, whose fire only asks for confirmation; soft
        // right declines and keeps the menu open.
        taps(Phone.DOWN, 4);
        Phone.tap(Phone.FIRE);
        assertEquals(Boolean.TRUE, field("confirmQuit"));
        Phone.tap(Phone.SOFT_RIGHT);
        assertEquals(Boolean.FALSE, field("confirmQuit"));
        assertEquals(9, GameBase.state);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(7);

        cMIDlet.game.hideNotify();
        assertTrue(GameBase.paused);
        // The frames let the pause screen be drawn into the back buffer before its pixels are
        // read.
        Phone.frames(3);
        // The pause screen: black, with a white rule at y 104 between its two lines of text.
        int[] px = new int[2];
        ((Image) field("backBuffer")).getRGB(px, 0, 1, 88, 104, 1, 2);
        // getRGB reads a column of two pixels at x 88 from y 104; only the first is checked, with
        // the alpha byte masked off.
        assertEquals(0xFFFFFF, px[0] & 0xFFFFFF);
        ((Image) field("backBuffer")).getRGB(px, 0, 1, 4, 4, 1, 1);
        assertEquals(0, px[0] & 0xFFFFFF);

        Phone.tap(Phone.FIRE);
        assertFalse(GameBase.paused);
        assertEquals(7, GameBase.state);
        // The hero in slot 0 still has actor type 0 after resuming.
        assertEquals(0, GameBase.actors[0].type);
    }
}
