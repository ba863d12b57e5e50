package main;

import app.ui.TileMap;
import ui.InputSource;

/**
 * Starts the MIDlet headless in MicroEmulator, as a phone would, and plays it through the canvas's
 * keys. The MIDlet's classes are loaded by the system class loader, so the game's statics are the
 * test's own.
 */
final class Phone {
    /**
     * The emulator's key codes for the arrows, fire and the soft keys.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    private Phone() {
    }

    static void start() {
        // A daemon thread, so the emulator does not keep the JVM alive after the tests. With
        // records in memory, every start has no saved game.
        Thread host = new Thread() {
            public void run() {
                org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--rms", "memory",
                        "main.cMIDlet" });
            }
        };
        host.setDaemon(true);
        host.start();
        waitFor("the game thread", new Condition() {
            public boolean met() {
                // A few frames counted means the canvas is painting and takes keys.
                return cMIDlet.game != null && InputSource.frame > 2;
            }
        });
    }

    /** Starts the phone and goes through the logos and loading to the title menu, sound off. */
    static void toTitle() {
        start();
        waitForState(8);
        // The right soft key answers the sound question with off.
        tap(SOFT_RIGHT);
        waitForState(5);
    }

    /** From the title menu, a new game in the first slot: stage 101 loads. */
    static void newGame() {
        // State 18 is the slot menu. Two fires pick the first slot and start it, and state 2 is
        // loading.
        tap(FIRE);
        waitForState(18);
        tap(FIRE);
        tap(FIRE);
        waitForState(2);
    }

    /** From the title menu into play on stage 101, its opening script answered. */
    static void toPlay() {
        newGame();
        answerScripts();
    }

    /** From play, goes to a stage as an exit leading there would, and answers its opening script. */
    static void jumpTo(final int stage) {
        StageLoader.jumpToStage(stage, 0);
        waitFor("stage " + stage, new Condition() {
            public boolean met() {
                return GameBase.stageId == stage;
            }
        });
        answerScripts();
    }

    /** From the title menu, a new game played through the first group's two stages to the world map. */
    static void toWorldMap() {
        toTitle();
        newGame();
        takeExit();
        takeExit();
        waitForState(19);
        closeDialogues();
    }

    /** Closes with fire what a script opens outside play: dialogues, the reward wheel's prize message. */
    static void closeDialogues() {
        frames(4);
        while (GameBase.dialogActive || MainCanvas.stageController.active) {
            if (GameBase.dialogActive) {
                tap(FIRE);
            } else {
                frames(1);
            }
        }
    }

    /** The first living enemy of the stage (actor type 34). */
    static Actor enemy() {
        for (int i = SaveData.FIRST_STAGE_ACTOR; i < GameBase.actorCount; i++) {
            Actor a = GameBase.actors[i];
            if (a.flags[3] && a.type == 34 && a.health > 0) {
                return a;
            }
        }
        return null;
    }

    /**
     * Answers what the stage's script asks, as a player would: closes dialogues with fire and
     * presses the key a key hint shows, until play is free.
     */
    static void answerScripts() {
        // Indexed by a key-hint step's third value, so a step must hold 0 to 8.
        final int[] keys = { 0, UP, LEFT, DOWN, RIGHT, FIRE, '7', '9', '0' };
        int quiet = 0;
        long end = System.currentTimeMillis() + 30000;
        // Ten calm frames in a row count as free play. After 30 seconds it returns without
        // failing.
        while (quiet < 10 && System.currentTimeMillis() < end) {
            short[][] steps = GameBase.tutorialSteps;
            int step = MainCanvas.stageController.step;
            if (GameBase.dialogActive) {
                tap(FIRE);
                quiet = 0;
            } else if (MainCanvas.stageController.active && steps != null && step < steps.length
                    && steps[step][0] == 3) {
                tap(keys[steps[step][2]]);
                quiet = 0;
            } else {
                frames(1);
                // Play is free, or a script led out of play (a guard's fall ends its group).
                quiet = GameBase.state == 7 && !MainCanvas.stageController.active || GameBase.state != 2
                        && GameBase.state != 7 ? quiet + 1 : 0;
            }
        }
    }

    /**
     * Runs the hero to the stage's right end, by its exit, answering the scripts and fighting what
     * stands in the way, and presses right there as its key hint asks, until play leaves this stage.
     */
    static void takeExit() {
        final int stage = GameBase.stageId;
        long end = System.currentTimeMillis() + 90000;
        // States 2 and 7 are loading and play. Any other state ends the walk.
        while (GameBase.stageId == stage && (GameBase.state == 2 || GameBase.state == 7)) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("the hero did not leave stage " + stage);
            }
            // A timed fight keeps the exit shut: the guard is sought out wherever it is.
            if (!fight(Player.comboTimer >= 0 ? 640 : 40) && toExit()) {
                tap(RIGHT);
            }
        }
    }

    /** What a key prompt (the type 5 actor in slot 3) asks for, by its state. */
    private static final int[] PROMPT_KEYS = { UP, DOWN, LEFT, RIGHT, FIRE };

    /**
     * One step of a fight, as a player fights: answers a key prompt, drinks a potion when life runs
     * low, and goes for the nearest living foe (an enemy or a guard) within range pixels and hits
     * it. False when there is nothing to do.
     */
    static boolean fight(int range) {
        // screenState >= 0 means a screen covers play.
        if (GameBase.state != 7 || GameBase.actors == null || MainCanvas.screenState >= 0) {
            return false;
        }
        Actor hero = GameBase.actors[0];
        Actor prompt = GameBase.actors[3];
        if (prompt.flags[3] && prompt.type == 5 && MainCanvas.sceneRenderer.spriteBusy) {
            // Indexed by the prompt's state, which must be 0 to 4.
            tap(PROMPT_KEYS[prompt.state]);
            return true;
        }
        // Below a third of maximum life, for example 30 * 3 < 100, '#' drinks a potion.
        if (Player.countOf(0) * 3 < Player.maxCountOf(0) && Player.itemCount(24) > 0) {
            tap('#');
        }
        Actor foe = null;
        for (int i = SaveData.FIRST_STAGE_ACTOR; i < GameBase.actorCount; i++) {
            Actor a = GameBase.actors[i];
            int t = a.type;
            // A guard (timed) is fought until its fight ends: some fall only on a blow that finds
            // them out of hit points.
            if (a.flags[3] && (a.timed ? Player.comboTimer >= 0 : a.health > 0 && (t == 34 || t >= 46 && t <= 48))
                    && Math.abs((a.x - hero.x) >> 8) <= range
                    && (foe == null || Math.abs(a.x - hero.x) < Math.abs(foe.x - hero.x))) {
                foe = a;
            }
        }
        if (foe == null || GameBase.dialogActive || MainCanvas.stageController.active) {
            return false;
        }
        int dx = (foe.x - hero.x) >> 8;
        // Moves when more than 34 px away, or when facing away: flags[0] set is taken as facing
        // left. It holds two frames to close in and one only to turn.
        if (Math.abs(dx) > 34 || dx < 0 != hero.flags[0]) {
            hold(dx > 0 ? RIGHT : LEFT, Math.abs(dx) > 34 ? 2 : 1);
        }
        tap(FIRE);
        return true;
    }

    /**
     * One step of the walk to the exit: runs right until the hero stops at the map's right end;
     * true when he stands there, by the exit, ready for its key.
     */
    static boolean toExit() {
        if (GameBase.dialogActive || MainCanvas.stageController.active) {
            answerScripts();
        } else if (GameBase.state == 7 && MainCanvas.screenState < 0 && GameBase.actors != null) {
            // The hero's body stops 10 pixels short of the map's end.
            if (GameBase.actors[0].x >> 8 < TileMap.getMapWidthPixels() - 11) {
                hold(RIGHT, 8);
            } else {
                frames(8);
                return true;
            }
        } else {
            frames(2);
        }
        return false;
    }

    interface Condition {
        boolean met();
    }

    /** Waits, up to 20 seconds of play, until the condition holds. */
    static void waitFor(String what, Condition c) {
        waitFor(what, 20, c);
    }

    static void waitFor(String what, int seconds, Condition c) {
        // Timeouts are wall-clock milliseconds, polled every 10 ms.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!c.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameBase.state + ")");
            }
            sleep(10);
        }
    }

    static void waitForState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean met() {
                return GameBase.state == state;
            }
        });
    }

    /** Lets n frames pass. */
    static void frames(int n) {
        // The target is fixed at the call, so n counts from now.
        final int target = InputSource.frame + n;
        waitFor(n + " frames", new Condition() {
            public boolean met() {
                return InputSource.frame >= target;
            }
        });
    }

    /** Presses and releases a key; the game sees it in the next frame. */
    static void tap(int keyCode) {
        cMIDlet.game.keyPressed(keyCode);
        // A whole frame sees the key before it is let go.
        frames(2);
        cMIDlet.game.keyReleased(keyCode);
        // Two frames after release, so a next tap of the same key is seen as a new press.
        frames(2);
    }

    /** Holds a key down for n frames. */
    static void hold(int keyCode, int n) {
        cMIDlet.game.keyPressed(keyCode);
        frames(n);
        cMIDlet.game.keyReleased(keyCode);
        // Two frames after release, so the next key starts from a released state.
        frames(2);
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
