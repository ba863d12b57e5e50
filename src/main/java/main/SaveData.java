package main;

import javax.microedition.lcdui.Graphics;

import app.ui.Painter;
import app.ui.TextDialog;
import app.ui.TileMap;
import ui.InputSource;

/**
 * The in-stage scene and its camera (MainCanvas.sceneRenderer). buildScene makes the actors from
 * GameBase.actorData, one per record: slot 0 the hero, 1..6 the hero's followers, 7..21 the effect
 * pool that Actor.spawn fills, and the stage's own actors from slot 22 on. beginScene runs them one
 * tick, renderScene draws them and the hero's bars, and StageLoader.draw moves the camera, whose
 * corner GameBase.cameraX/Y is the TileMap origin. The instance also holds the key prompt: a type
 * 5 actor in slot 3 that startAction raises over an actor.
 */
public final class SaveData {
    /** Slots below this are the hero, its followers and the effect pool; stage actors follow. */
    static final int FIRST_STAGE_ACTOR = 22;

    /** The prompt's result: 0 pending, 1 its key was pressed in time, 2 it ran out. */
    int choice;
    /** A critical hit that finished an enemy during swings 0..7; Player2 spends it on finisher 7. */
    boolean finisherReady;
    /** A critical hit of swing 11; Player2 spends it on follow-up 14. */
    boolean followUpReady;
    /** True while the prompt waits for its key. */
    boolean spriteBusy;
    /** The prompt's time limit in Actor.tickTimer units (50 a tick). */
    int timeout;
    /** The stage actors are slots actorStart..actorEnd-1; those with a nonzero variant are platforms. */
    int actorStart;
    int actorEnd;
    /** The slot drawn last, over the hero; -1 none. */
    private int focus = -1;

    /** The camera's left edge stays in cameraMinX..cameraMaxX and its top in 0..cameraMaxY. */
    static int cameraMaxX;
    static int cameraMinX;
    static int cameraMaxY;
    /** A map point the camera centres on instead of following GameBase.targetId; -1 none. */
    private static int scrollX = -1;
    private static int scrollY = -1;
    /** The camera before the shake is added. */
    private static int baseX;
    private static int baseY;
    private static final int[] viewport = new int[4];

    /**
     * One tick of the stage: every actor's logic, the stage actors before the hero (a door or an
     * exit sees the up key before the hero jumps on it), then every actor's movement, then the
     * crystal particles. A hit chain ends after 25 ticks (2 s) without a hit.
     */
    final void beginScene() {
        Actor[] list = GameBase.actors;
        if (list == null) {
            return;
        }
        for (int i = actorStart; i < actorEnd; i++) {
            if (list[i] != null) {
                list[i].updateState();
            }
        }
        for (int i = 0; i < actorStart; i++) {
            if (list[i] != null) {
                list[i].updateState();
            }
        }
        // Movement runs only after every actor's logic, so all the logic in a tick sees the same
        // positions.
        for (int i = 0; i < GameBase.actorCount; i++) {
            if (list[i] != null) {
                list[i].stepPhysics();
            }
        }
        GameMenu ui = MainCanvas.playerUi;
        ui.updateParticles();
        // Ticks are counted only while a chain runs; the 26th tick without a hit ends it.
        if (ui.chainCount > 0 && ++ui.ticksSinceHit > 25) {
            ui.chainCount = 0;
        }
    }

    /**
     * Draws the stage actors, then the hero with its followers and the effects, then the focused
     * actor, then the particles, the hero's bars, the minimap, the key hints and the overlays.
     */
    final void renderScene() {
        Actor[] list = GameBase.actors;
        Graphics g = GameBase.gfx;
        if (list == null || g == null) {
            return;
        }
        for (int i = actorStart; i < actorEnd; i++) {
            drawActor(g, list, i);
        }
        for (int i = 0; i < actorStart; i++) {
            drawActor(g, list, i);
        }
        // focus is checked against the array, since focusActor accepts any id.
        if (focus >= 0 && focus < list.length && list[focus] != null && list[focus].flags[3]) {
            Painter.resetClip(g);
            list[focus].draw(GameBase.cameraX, GameBase.cameraY);
        }
        GameMenu ui = MainCanvas.playerUi;
        Painter.resetClip(g);
        ui.drawSoulEffects();
        Painter.resetClip(g);
        drawBar(g, 4, Player.countOf(0), Player.maxCountOf(0), 0xD83030);
        drawBar(g, 11, Player.getMana(0), Player.getMaxMana(0), 0x3878E0);
        if (ui.chainCount > 1) {
            TextDialog.drawText(g, "Серия: " + ui.chainCount, 4, 18, 0xFFF060, 0, 20);
        }
        ui.drawMinimap();
        Painter.resetClip(g);
        ui.updateFloatingHints();
        Painter.resetClip(g);
        ui.drawAnimation();
    }

    private void drawActor(Graphics g, Actor[] list, int i) {
        Actor a = list[i];
        // The focused slot is skipped here because renderScene draws it after everyone else, so it
        // is never drawn twice.
        if (a != null && a.flags[3] && i != focus) {
            Painter.resetClip(g);
            a.draw(GameBase.cameraX, GameBase.cameraY);
        }
    }

    private static void drawBar(Graphics g, int y, int value, int max, int rgb) {
        // A 62-pixel black frame with the 60-pixel fill drawn one pixel inside it.
        Painter.fillRect(g, 4, y, 62, 5, 0);
        if (max > 0 && value > 0) {
            // The value is capped at max and scaled to the 60-pixel inner bar. For example, 30 of
            // 120 gives a 15-pixel fill.
            Painter.fillRect(g, 5, y + 1, (value > max ? max : value) * 60 / max, 3, rgb);
        }
    }

    /**
     * Makes the actors from the records, each with its slot as ownerId. The hero is a Player2.
     */
    final void buildScene() {
        Actor[] list = GameBase.actors;
        short[] data = GameBase.actorData;
        for (int i = 0; i < GameBase.actorCount; i++) {
            Actor a = i == 0 ? new Player2() : new Actor();
            // Record i starts at i * actorDataStride.
            a.load(data, i * GameBase.actorDataStride, i);
            list[i] = a;
        }
    }

    /**
     * Raises the prompt over target: slot 3 becomes a type 5 actor riding on target, in state key
     * (0 up, 1 down, 2 left, 3 right, 4 fire; a negative key picks one of -key at random). The
     * prompt sets choice to 1 when its key is pressed or to 2 when time runs out. owner is the
     * slot of the actor that asks.
     */
    final void startAction(Actor target, int key, int time, int owner) {
        Actor prompt = GameBase.actors[3];
        prompt.ownerId = target.ownerId;
        prompt.flags[0] = false;
        prompt.flags[1] = false;
        prompt.flags[3] = true;
        prompt.x = target.x;
        // The bounds are in pixels, and << 8 converts them to the 8-bit fixed point used by x and
        // y.
        prompt.y = target.y + (target.getBounds(false)[1] << 8);
        prompt.setType(5, key < 0 ? InputSource.nextInt(-key) : key);
        prompt.tickTimer(-1);
        choice = 0;
        spriteBusy = true;
        timeout = time;
    }

    /** Draws slot id over everything else, -1 none (a caught hero is drawn inside its trap). */
    final void focusActor(int id) {
        focus = id;
    }

    /** Starts script number scriptId (StageLoader.loadStage). */
    final void startScript(int scriptId) {
        StageLoader.loadStage(scriptId);
    }

    /** Frees the stage's actors, records and script. */
    static void releaseSceneData() {
        // With actors set to null, beginScene, renderScene and followCamera return at once.
        GameBase.actors = null;
        GameBase.actorData = null;
        GameBase.actorCount = 0;
        GameBase.tutorialSteps = null;
    }

    /**
     * At a stage's start: no prompt, focus, lock, truce, tutorial or camera target; enemies act
     * (autoRun); the camera follows the hero (targetId 0).
     */
    static void clearSceneFlags() {
        SaveData scene = MainCanvas.sceneRenderer;
        scene.choice = 0;
        scene.finisherReady = false;
        scene.followUpReady = false;
        scene.spriteBusy = false;
        scene.timeout = 0;
        scene.focus = -1;
        GameBase.sceneLocked = false;
        GameBase.menuOpen = false;
        GameBase.autoRun = true;
        GameBase.tutorialActive = false;
        GameBase.targetId = 0;
        GameBase.hintLevel = 0;
        GameBase.hintCount = 0;
        MainCanvas.playerUi.activeIndex = -1;
        // Clearing the scroll target makes the camera follow targetId again.
        scrollX = -1;
        scrollY = -1;
    }

    /** After the map is loaded: the actor slots (made by buildScene) and the camera limits. */
    static void loadSceneData() {
        GameBase.actors = new Actor[GameBase.actorCount];
        SaveData scene = MainCanvas.sceneRenderer;
        scene.actorStart = FIRST_STAGE_ACTOR;
        scene.actorEnd = GameBase.actorCount;
        scene.focus = -1;
        // The limits depend on the map's size, so this must run after the map is loaded.
        resetScroll();
        // The camera starts from its current corner, so the first follow does not pan from a stale
        // position.
        baseX = GameBase.cameraX;
        baseY = GameBase.cameraY;
    }

    /** True while the actor is on screen or near it (screen-fixed actors always). */
    static boolean isVisible(Actor a) {
        if (!a.cameraRelative) {
            return true;
        }
        int x = a.x >> 8;
        int y = a.y >> 8;
        // Positions are 8-bit fixed point, so >> 8 gives pixels. The actor's bounds are widened by
        // 48 pixels on every side before testing overlap with the screen.
        return x + a.bounds[2] + 48 >= GameBase.cameraX && x + a.bounds[0] - 48 <= GameBase.cameraX + 176
                && y + a.bounds[3] + 48 >= GameBase.cameraY && y + a.bounds[1] - 48 <= GameBase.cameraY + 208;
    }

    /**
     * Actors run only within half a screen of the view sideways, at any height (an arena's guard
     * leaves upward past the top of the map); the hero, screen-fixed actors and a timed fight's
     * actors always (a guard's charge may carry it off screen, and its fall must still run its
     * script).
     */
    static boolean isActive(Actor a) {
        if (!a.cameraRelative || a.timed || (GameBase.actors != null && a == GameBase.actors[0])) {
            return true;
        }
        int x = a.x >> 8;
        // 88 pixels is half the screen's width.
        return x >= GameBase.cameraX - 88 && x <= GameBase.cameraX + 176 + 88;
    }

    /** The view: left, top, width, height. */
    static int[] getViewport() {
        viewport[0] = GameBase.cameraX;
        viewport[1] = GameBase.cameraY;
        viewport[2] = 176;
        viewport[3] = 208;
        return viewport;
    }

    /** Centres the camera on map point x, y instead of the followed actor; -1, -1 follows again. */
    static void setScrollTarget(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    /** The camera may show the whole map again. */
    static void resetScroll() {
        cameraMinX = 0;
        cameraMaxX = TileMap.getMapWidthPixels() - 176;
        // A map narrower than the screen pins the camera to the left edge.
        if (cameraMaxX < 0) {
            cameraMaxX = 0;
        }
        cameraMaxY = TileMap.getMapHeightPixels() - 208;
        if (cameraMaxY < 0) {
            cameraMaxY = 0;
        }
    }

    /**
     * Centres the camera on map point x, y: smooth pans there at up to 4 pixels a tick, otherwise
     * it jumps. The point stays the camera's target until setScrollTarget(-1, -1).
     */
    static void scrollTo(int x, int y, boolean smooth) {
        setScrollTarget(x, y);
        if (!smooth) {
            // A jump sets the camera without shake; a smooth pan is left to followCamera, which
            // moves at most 4 pixels a tick.
            baseX = clamp(x - 88, cameraMinX, cameraMaxX);
            baseY = clamp(y - 104, 0, cameraMaxY);
            GameBase.cameraX = baseX;
            GameBase.cameraY = baseY;
        }
    }

    /**
     * Moves the camera for this tick (StageLoader.draw): it follows actor GameBase.targetId (the
     * hero unless an enemy carries it) a third of the way a tick, jumps there on a stage's first
     * frame, pans to a scroll target, stays within the limits, and shakes while GameMenu.startShake
     * has set GameBase.shakeStateX/Y (bit 0 the side, the rest the ticks left) by shakeAmplitude / 2 pixels.
     */
    static void followCamera() {
        Actor[] list = GameBase.actors;
        if (list == null) {
            return;
        }
        int tx;
        int ty;
        // Only scrollX decides whether a scroll target is set; scrollY is read along with it.
        if (scrollX >= 0) {
            tx = scrollX;
            ty = scrollY;
        } else {
            int id = GameBase.targetId;
            // A targetId that is out of range or names an empty slot falls back to the hero; if
            // slot 0 is empty too, the camera does not move.
            Actor a = id >= 0 && id < list.length && list[id] != null ? list[id] : list[0];
            if (a == null) {
                return;
            }
            tx = a.x >> 8;
            // The camera aims 40 pixels above the actor, so the actor sits below the screen's
            // centre.
            ty = (a.y >> 8) - 40;
        }
        // Subtracting half the 176 x 208 screen turns the centre point into the view's top-left
        // corner.
        tx = clamp(tx - 88, cameraMinX, cameraMaxX);
        ty = clamp(ty - 104, 0, cameraMaxY);
        // This is cleared on the first frame so the jump to the target happens only once per
        // stage; after that the camera eases toward the target.
        if (GameBase.stageStarting) {
            GameBase.stageStarting = false;
            baseX = tx;
            baseY = ty;
        } else if (scrollX >= 0) {
            baseX += clamp(tx - baseX, -4, 4);
            baseY += clamp(ty - baseY, -4, 4);
        } else {
            baseX += approach(tx - baseX);
            baseY += approach(ty - baseY);
        }
        int shakeX = 0;
        int shakeY = 0;
        if (GameBase.shakeStateX >= 2) {
            // Subtracting 2 takes one tick off the count in the upper bits, and the XOR flips the
            // side bit, so the shake alternates sides every tick. For example, 7 (right, 3 ticks)
            // becomes 4 (left, 2), then 3 (right, 1), then 0, and the shake stops once the state
            // is below 2.
            GameBase.shakeStateX = (GameBase.shakeStateX - 2) ^ 1;
            shakeX = (GameBase.shakeStateX & 1) != 0 ? GameBase.shakeAmplitude >> 1 : -(GameBase.shakeAmplitude >> 1);
        }
        if (GameBase.shakeStateY >= 2) {
            GameBase.shakeStateY = (GameBase.shakeStateY - 2) ^ 1;
            shakeY = (GameBase.shakeStateY & 1) != 0 ? GameBase.shakeAmplitude >> 1 : -(GameBase.shakeAmplitude >> 1);
        }
        GameBase.cameraX = baseX + shakeX;
        GameBase.cameraY = baseY + shakeY;
    }

    private static int approach(int d) {
        // Steps smaller than 3 pixels are taken whole because d / 3 would be 0 and the camera
        // would stop short of its target. For example, d = 10 moves 3, d = 2 moves 2, and d = -7
        // moves -2, since Java division truncates toward zero.
        return d > -3 && d < 3 ? d : d / 3;
    }

    private static int clamp(int v, int low, int high) {
        // The high limit is applied first and the low limit last, so if the limits ever cross, the
        // low one wins.
        if (v > high) {
            v = high;
        }
        if (v < low) {
            v = low;
        }
        return v;
    }
}
