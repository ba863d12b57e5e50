package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the MIDlet starts: logos, the music prompt, loading, the title menu. */
public class StartUpTest {
    @Test
    public void startsThroughLogosMusicPromptAndLoadingToTheTitleMenu() {
        Phone.start();
        // State 1 comes first, then the music prompt (state 8).
        assertEquals(1, GameBase.state);
        Phone.waitForState(8);
        Phone.tap(Phone.SOFT_LEFT);
        assertTrue(GameBase.musicOn);
        Phone.waitForState(5);
        // The title opens on item 1.
        assertEquals(1, GameBase.menuCursor);
        Phone.tap(Phone.RIGHT);
        assertEquals(2, GameBase.menuCursor);
    }
}
