/*
 * Checks the title track against the sound choice, the phone's pause and the settings toggle. It
 * finds whether the track is playing by reading MusicPlayer's private Player.
 */
package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

import org.junit.Test;

/** Job 12: the title track plays while sound is on and stops when it is turned off or paused. */
public class MusicTest {
    /**
     * True only while a Player exists and is STARTED; stop() closes the Player and sets it to
     * null, so a stopped track reads as not playing.
     */
    private static boolean playing() throws Exception {
        Field f = MainCanvas.musicPlayer.getClass().getDeclaredField("player");
        f.setAccessible(true);
        Player p = (Player) f.get(MainCanvas.musicPlayer);
        return p != null && p.getState() == Player.STARTED;
    }

    @Test
    public void titleMusicFollowsTheSoundSettingAndThePause() throws Exception {
        Phone.start();
        Phone.waitForState(8);
        // Soft left on this screen starts with sound on; Phone.toTitle uses soft right for sound
        // off.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForState(5);
        assertEquals(GameText.musicFiles[0], MainCanvas.musicPlayer.currentTrack);
        assertTrue(playing());

        // Called directly, as the phone does when the game is hidden; the fire tap that follows
        // resumes it.
        cMIDlet.game.hideNotify();
        assertFalse(playing());
        Phone.tap(Phone.FIRE);
        assertTrue(playing());

        Phone.tap(Phone.RIGHT);
        Phone.tap(Phone.FIRE);
        Phone.waitForState(11);
        // The first fire turns musicOn off and stops the track; the second turns it back on.
        Phone.tap(Phone.FIRE);
        assertFalse(GameBase.musicOn);
        assertFalse(playing());
        Phone.tap(Phone.FIRE);
        assertTrue(playing());
    }
}
