package main;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Job 5: the hero dies, the game-over screen offers exit, and exit leads to the title menu. */
public class GameOverTest {
    @Test
    public void theHeroDiesAndExitLeadsToTheTitle() {
        Phone.toTitle();
        Phone.toPlay();
        assertEquals(101, GameBase.stageId);
        // Setup shortcut: one HP left, so one enemy hit kills instead of minutes of fighting.
        Player.setLife(0, 1);
        final Actor hero = GameBase.actors[0];
        final Actor enemy = Phone.enemy();
        Phone.waitFor("the enemy to kill the hero", new Phone.Condition() {
            public boolean met() {
                // Once play leaves state 7 without a game over, the condition only waits.
                if (MainCanvas.gameOver || GameBase.state != 7) {
                    return MainCanvas.gameOver;
                }
                if (GameBase.dialogActive || MainCanvas.stageController.active) {
                    Phone.answerScripts();
                } else if (Player.countOf(0) > 0 && Math.abs((enemy.x - hero.x) >> 8) > 20) {
                    Phone.hold(hero.x < enemy.x ? Phone.RIGHT : Phone.LEFT, 2);
                } else {
                    Phone.frames(2);
                }
                return MainCanvas.gameOver;
            }
        });
        assertEquals(9, GameBase.state);
        assertEquals(0, Player.countOf(0));
        assertEquals(101, GameBase.stageId);

        // The left soft key is the game-over exit, leading to title state 5.
        Phone.tap(Phone.SOFT_LEFT);
        Phone.waitForState(5);
    }
}
