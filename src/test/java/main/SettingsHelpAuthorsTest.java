/*
 * Drives three entries of the title menu in turn, each reached with right and fire, opening state
 * 11 and closed with the right soft key back to state 5. On the first, fire flips the music flag;
 * on the other two, right and left turn the pages of a list, whose page index is read from
 * TextDialog.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;

import org.junit.Test;

import app.ui.TextDialog;

/** Job 2: settings, help and authors from the title menu. */
public class SettingsHelpAuthorsTest {
    /**
     * Reads TextDialog's private listPage by reflection; getInt(null) works because the field is
     * static.
     */
    private static int listPage() throws Exception {
        Field f = TextDialog.class.getDeclaredField("listPage");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void soundTogglesAndHelpAndAuthorsPagesTurn() throws Exception {
        Phone.toTitle();
        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(11);
        boolean sound = GameBase.musicOn;
        // Fire on this screen inverts musicOn, so the check holds whichever way the flag started.
        Phone.tap(Phone.FIRE);
        assertEquals(!sound, GameBase.musicOn);
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(5);

        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(11);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, listPage());
        Phone.tap(Phone.LEFT);
        assertEquals(0, listPage());
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(5);

        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(11);
        Phone.tap(Phone.RIGHT);
        assertEquals(1, listPage());
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(5);
        // Leaving the list sets the page back to 0, so the next list opens at its first page.
        assertEquals(0, listPage());
    }
}
