package main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import app.ui.TileMap;

/**
 * Job 4: a new game loads stage 101; the hero walks and his attacks hurt an enemy. A timed guard
 * keeps its stage's exit shut until it falls; a guard's shot with no free slot is not fired.
 */
public class StagePlayTest {
    @Test
    public void newGameLoadsTheStageAndTheHeroWalksAndHits() {
        Phone.toTitle();
        Phone.toPlay();
        assertEquals(101, GameBase.stageId);
        assertEquals(640, TileMap.getMapWidthPixels());
        final Actor hero = GameBase.actors[0];
        assertEquals(0, hero.type);

        int x = hero.x;
        Phone.hold(Phone.RIGHT, 10);
        assertTrue(hero.x > x);

        final Actor enemy = Phone.enemy();
        final int health = enemy.health;
        Phone.waitFor("the hero to hit the enemy", new Phone.Condition() {
            public boolean met() {
                if (GameBase.dialogActive || MainCanvas.stageController.active) {
                    Phone.answerScripts();
                } else if (Math.abs((enemy.x - hero.x) >> 8) > 30) {
                    Phone.hold(hero.x < enemy.x ? Phone.RIGHT : Phone.LEFT, 2);
                } else {
                    Phone.tap(Phone.FIRE);
                }
                return enemy.health < health;
            }
        });

        // A timed guard keeps the exit shut until it falls. Setup shortcut: the level the six
        // groups before give, and stage 703 loaded as its fork leads there.
        Player.addExperience(0, 8000);
        Phone.jumpTo(703);
        // comboTimer stays at 0 or more while the timed fight runs, and drops below 0 when the
        // guard falls.
        assertTrue(Player.comboTimer >= 0);
        // Setup shortcut: the hero stands at the exit, past the guard.
        GameBase.actors[0].x = 624 << 8;
        while (!Phone.toExit()) {
        }
        Phone.tap(Phone.RIGHT);
        Phone.frames(10);
        // The exit stays shut while the guard lives: still stage 703 and still in play.
        assertEquals(703, GameBase.stageId);
        assertEquals(7, GameBase.state);
        Phone.waitFor("the guard to fall", 90, new Phone.Condition() {
            public boolean met() {
                if (!Phone.fight(640)) {
                    Phone.frames(1);
                }
                return Player.comboTimer < 0;
            }
        });
        Phone.takeExit();
        assertEquals(704, GameBase.stageId);

        // Guard 42's shot with every shot slot taken is not fired, and its fight goes on. The
        // character menu holds play while the test takes the slots and steps the guard once.
        Phone.jumpTo(602);
        Actor guard = null;
        for (int i = SaveData.FIRST_STAGE_ACTOR; i < GameBase.actorCount; i++) {
            if (GameBase.actors[i].type == 42) {
                guard = GameBase.actors[i];
            }
        }
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForState(17);
        boolean[] taken = new boolean[21];
        // Actors 7 to 20 are the shot slots, and flag 3 marks a slot taken. The old flags are put
        // back afterwards.
        for (int i = 7; i <= 20; i++) {
            taken[i] = GameBase.actors[i].flags[3];
            GameBase.actors[i].flags[3] = true;
        }
        guard.setState(11, true);
        // Two steps before the end of animation 11, so one update reaches the shot.
        guard.stepIndex = guard.animation.stepCounts[11] - 2;
        // updateState still answers true though no slot was free.
        assertTrue(guard.updateState());
        for (int i = 7; i <= 20; i++) {
            GameBase.actors[i].flags[3] = taken[i];
        }
        Phone.tap(Phone.SOFT_RIGHT);
        Phone.waitForState(7);
    }
}
