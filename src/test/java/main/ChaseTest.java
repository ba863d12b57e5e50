package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 4: the chaser of 601 ends a hero it catches; one who stands still is caught. */
public class ChaseTest {
    @Test
    public void theChaserCatchesAHeroWhoStandsStill() {
        Phone.toTitle();
        Phone.toPlay();
        Phone.jumpTo(601);
        // The hero gets no keys. The chaser has 30 seconds instead of the default 20.
        Phone.waitFor("the chaser to catch the hero", 30, new Phone.Condition() {
            public boolean met() {
                return MainCanvas.gameOver;
            }
        });
        assertEquals(0, Player.countOf(0));
        assertEquals(601, GameBase.stageId);
        // State 9 with gameOver set is the game-over screen.
        assertEquals(9, GameBase.state);
    }
}
