/*
 * Picks the title menu's fifth item with four right presses, then presses fire while System.out is
 * captured. It releases the key once the menu has left state 5 and waits until the captured output
 * holds the site address from GameSaveData. The game state must end at -1.
 */
package main;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** Job 11: "Больше игр" asks the phone to open the site, then the MIDlet ends. */
public class ExitTest {
    @Test
    public void moreGamesRequestsTheSiteAndEndsTheMidlet() throws Exception {
        Phone.toTitle();
        for (int i = 1; i < 5; i++) {
            Phone.tap(Phone.RIGHT);
        }
        assertEquals(5, GameBase.menuCursor);
        final ByteArrayOutputStream host = new ByteArrayOutputStream();
        PrintStream out = System.out;
        // Autoflush makes each printed line reach the buffer at once, so the waiting condition can
        // see the request as soon as it is printed.
        System.setOut(new PrintStream(host, true));
        try {
            // Pressed and released by hand rather than through Phone.tap, whose frame waits would
            // time out once the main loop stops counting frames.
            cMIDlet.game.keyPressed(Phone.FIRE);
            Phone.waitFor("the title menu to take the key", new Phone.Condition() {
                public boolean met() {
                    return GameBase.state != 5;
                }
            });
            cMIDlet.game.keyReleased(Phone.FIRE);
            // destroyApp makes the request after the main loop has ended.
            Phone.waitFor("the site request", new Phone.Condition() {
                public boolean met() {
                    return host.toString().indexOf(GameSaveData.getSiteUrl()) >= 0;
                }
            });
        } finally {
            // Restored in finally, so a timeout does not leave later output going into the buffer.
            System.setOut(out);
        }
        assertEquals(-1, GameBase.state);
    }
}
