package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 9: a world-map node leads into its stages and its guard's fight, then the result screen, the
 * reward wheel and the map.
 */
public class WorldMapTest {
    @Test
    public void aNodeLeadsThroughItsStagesAndTheWheelBackToTheMap() {
        Phone.toWorldMap();
        assertTrue(Player.stageStates[1] < 10);

        Phone.tap(Phone.RIGHT);
        assertEquals(1, Player.currentStage);
        // Node 1 must reach state 0 before confirm enters it.
        Phone.waitFor("node 1 to open", new Phone.Condition() {
            public boolean met() {
                return Player.stageStates[1] == 0;
            }
        });
        Phone.tap(Phone.FIRE); // node 1 is not cleared yet, so no difficulty is offered
        Phone.waitForState(2);
        assertEquals(201, GameBase.stageId);
        // Setup shortcut: level 6 (200 HP), as fighting the first groups' enemies would give.
        Player.addExperience(0, 450);
        Phone.takeExit();
        // 202 ends in a timed fight with its guard: its fall leads to the result screen, which
        // shows the fight's time, the longest hit chain and the damage taken.
        Phone.takeExit();
        assertEquals(50, GameBase.state);
        assertTrue(Player.comboTimer > 0);
        assertTrue(Player.bestCombo > 0);
        assertTrue(Player.damageTaken >= 0);

        Phone.tap(Phone.FIRE);
        assertEquals(51, GameBase.state);
        // The prize may be crystals or stones, so the two are summed.
        final int wealth = Player.money + Player.itemCount(0);
        Phone.tap(Phone.FIRE); // spin
        Phone.frames(10);
        Phone.tap(Phone.FIRE); // stop
        Phone.waitFor("the prize", new Phone.Condition() {
            public boolean met() {
                return GameBase.dialogActive;
            }
        });
        assertTrue(Player.money + Player.itemCount(0) > wealth);
        Phone.closeDialogues();
        Phone.waitForState(19);
        // The map comes back with node 2 pending, which then opens.
        assertEquals(2, Player.pendingStage);
        Phone.waitFor("node 2 to open", new Phone.Condition() {
            public boolean met() {
                return Player.stageStates[2] == 0;
            }
        });
    }
}
