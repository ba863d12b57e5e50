package main;

import javax.microedition.lcdui.Graphics;

/**
 * The game's shared state: static fields read and written by MainCanvas, the actors, the menus and
 * the scene. MainCanvas extends it; nothing creates it.
 */
public abstract class GameBase {
    /** Screen state handled by MainCanvas.render; 7 is play, 0 or less ends the main loop. */
    public static int state;
    static int stateTimer;
    static int subState;
    static int lastState;
    static int menuCursor;
    static int menuSelectionReset;
    /** The graphics of the frame being drawn (the back buffer), null between frames. */
    public static Graphics gfx;
    /** Key bits as MainCanvas.checkKey maps them: down now, down last frame, newly down this frame. */
    static int keysDown;
    static int keysLast;
    static int keysPressed;
    /** Set when a key is released; the frame ends by clearing keysDown, so a tap is seen once. */
    static int clearKeysFlag;
    static int frameDelay;
    static long frameStart;
    static boolean paused;
    static boolean pauseRequested;
    static boolean reloadPending;
    static boolean musicOn;
    static boolean dialogActive;
    static boolean stageStarting;
    static boolean sceneLocked;
    static boolean menuOpen;
    static boolean autoRun;
    static boolean tutorialActive;
    static int stageId;
    static int stageVariant;
    static Object sceneRef;
    static int sceneTimer;
    /** The TileMap origin: the camera's top-left corner in map pixels. */
    static int cameraX;
    static int cameraY;
    static Actor[] actors;
    static int actorCount;
    static int targetId;
    /** The stage's spawn records, actorDataStride (11) shorts each. */
    static short[] actorData;
    static int actorDataStride = 11;
    /** The stage's script steps: [0] opcode, [2] argument, [7] 99 once done. */
    static short[][] tutorialSteps;
    static Animation[] animations;
    /** The UI sprite sheet, /anim/-1.anim drawn from /UI/muster.png. */
    static Animation uiSprite = new Animation();
    static int shakeStateX;
    static int shakeStateY;
    static int shakeAmplitude;
    static int hintLevel;
    static int hintCount;
}
