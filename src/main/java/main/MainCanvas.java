/*
 * Runs the game's screen state machine on a 176×208 canvas. mainLoop paces frames at about 80 ms
 * and asks for a repaint. render then draws the screen picked by state (logos, music prompt, asset
 * loading, title menu, stage prologue, stage play, pause and game-over menu, text pages, shop,
 * character menu, save slots, world map, result screen and reward wheel) into an off-screen buffer
 * and copies it out. Screens read input through keyHit and the other key helpers, which test the
 * keysPressed bits built at the top of render against the masks that checkKey produces. Each
 * sub-screen keeps its own phase field (battlePhase, shopState, saveMenuPhase, wheelPhase,
 * screenState) and moves at most one step per frame, so its drawing and its input handling run in
 * the same call. Shared objects and images are static package fields, so the package's other
 * classes can read them.
 */
package main;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import ui.FontMetrics;
import ui.ImageLoader;
import ui.InputSource;
import ui.MusicPlayer;
import app.ui.Painter;
import app.ui.TextDialog;
import app.ui.TileMap;

/**
 * Nearly all state here is static and is switched through the inherited state field, so only one
 * canvas is expected to exist. Instance fields hold per-screen cursors and phases, which keep
 * their values across screen changes unless a screen resets them.
 */
public final class MainCanvas extends GameBase implements FontMetrics {
    /**
     * The five shared objects below are created once in the constructor. After that they are
     * reached only through these static fields.
     */
    static GameSaveData saveData;
    static MusicPlayer musicPlayer;
    static SaveData sceneRenderer;
    static StageLoader stageController;
    static GameMenu playerUi;
    static Image[] actorImages;
    static Image coolImage;
    static Image powerImage;
    static Image moneyImage;
    static Image speedKeyImage;
    private Image mapBackground;
    private Image titleImage;
    private Image headImage;
    /**
     * Filled at loading step 60 from hitnum1.png to hitnum5.png, so index i holds file i + 1.
     */
    static Image[] hitNumImages = new Image[5];
    static Image[] lineImages = new Image[3];
    static Image hitFrame;
    static Image keyImage;
    private static Image pointImage;
    /**
     * Index 2 is the backdrop shared by the shop, pause menu, reward wheel and menu lists.
     * resetActors keeps it, while the other three are reloaded by openTitleMenu or showSplash.
     */
    static Image[] splashImages = new Image[4];
    private static Image dialogImage;
    static Image actor5Image;
    static Image listIcon;
    static Image hpFrame;
    static Image[] cgImages = new Image[2];
    static Image pageArrowImage;
    static String messageText;
    /**
     * Step of the save-slot screen: 0 browses slots, 1 asks save-or-load, 2 confirms a load, 3
     * confirms a delete, 4 confirms an overwrite, 5 asks load-or-delete, 6 confirms a new game, 7
     * confirms a save.
     */
    private static int saveMenuPhase;
    public static boolean newGameFlag;
    /**
     * Step of runPrologue. It moves through 0, 1, 2, 3, 4, 5, 8, 9 and goes back to 0 when the
     * stage starts.
     */
    private int battlePhase;
    /**
     * Index of the next loading hint. runPrologue advances it by one each time a stage loads and
     * wraps it at the number of hints.
     */
    private int tipIndex = 0;
    /**
     * Input filter read by isInputBlocked. While it is positive, only masks that share a bit with
     * it get through.
     */
    static int frameLock = 0;
    /**
     * Every screen draws here through backGraphics. The real Graphics only receives the finished
     * buffer at the end of render, or a wipe step of it.
     */
    private Image backBuffer;
    private Graphics backGraphics;
    /**
     * Holds the previous frame's repaintFlag, so a wipe or a plain copy decided through
     * setRepaintFlag takes effect one frame later.
     */
    private boolean repaintLast = false;
    private boolean repaintFlag = false;
    /**
     * Number of reward-wheel entries, indexed by stage (row) and result rank (column). 13 gives
     * only crystal prizes, 18 adds five copies of a bonus item, and 20 adds two extra items as
     * well.
     */
    private int[][] stageSlots = {
            { 0, 0, 0 },
            { 18, 18, 18 },
            { 13, 18, 18 },
            { 13, 18, 18 },
            { 13, 18, 20 },
            { 13, 18, 20 },
            { 13, 18, 20 }
    };
    /**
     * Item id placed in the wheel's five bonus slots for the same stage and rank. It is read only
     * when the matching stageSlots count is above 13, so the -1 entries sit where the count is 13
     * or less.
     */
    private int[][] stageSlotsBonus = {
            { -1, -1, -1 },
            { 0, 0, 0 },
            { -1, 5, 6 },
            { -1, 10, 11 },
            { -1, 2, 3 },
            { -1, 7, 8 },
            { -1, 12, 13 }
    };
    /**
     * Item id for the wheel's two extra slots. It is read only when the stageSlots count is above
     * 18, which happens only in the third column of rows 4 to 6.
     */
    private int[][] stageSlotsExtra = {
            { -1, -1, -1 },
            { -1, -1, -1 },
            { -1, -1, -1 },
            { -1, -1, -1 },
            { -1, -1, 21 },
            { -1, -1, 22 },
            { -1, -1, 23 }
    };
    /**
     * Wheel contents. Entries 0–1 repeat the last two real entries, entries from 2 up are the
     * shuffled prizes, and the final three repeat the first three, so six rows can be drawn from
     * any rewardIndex below the count.
     */
    private int[] rewardCounts;
    /**
     * Top visible row of the wheel. It wraps to 0 when it reaches the stageSlots count, so
     * rewardIndex + 5 never passes the end of rewardCounts.
     */
    private int rewardIndex = 0;
    /**
     * Pixel offset of the wheel within one 22-pixel row. When it reaches 22 it is reduced by 22
     * and rewardIndex moves on by one.
     */
    private int scrollOffset = 0;
    private int scrollSpeed = 0;
    private int wheelPhase = 0;
    /**
     * When 0 or more, the wheel may stop only on an entry whose absolute value equals this number.
     * When -1, any entry can win.
     */
    private int forcedPrize = -1;
    private int itemCursor = 0;
    /**
     * Labels of the state-20 menu. The row picked there decides the code passed to
     * GameSaveData.setPending.
     */
    private String[] shopItemNames = {
            "Точка активна",
            "Крем",
            "Камни",
            "Кристаллы"
    };
    /**
     * Shop step. Values 1–3 are the upgrade, buy and sell lists. Multiplying by 10 opens their
     * detail or quantity box (10, 20, 30), and a second multiply opens the confirmation (100, 200,
     * 300). Dividing by 10 or 100 walks back to the list.
     */
    private int shopState;
    private int shopCursor;
    /**
     * Quantity in the price box. It never goes below 1, and it goes back to 1 on leaving the box
     * or after a buy or sell attempt.
     */
    private short buyAmount = 1;
    /**
     * Shop root menu. The last entry leaves the shop, and the entry at index i opens shopState i +
     * 1.
     */
    private String[] shopMenuItems = {
            "Камни",
            "Пункты",
            "Продажа",
            "Выход"
    };
    /**
     * Item ids listed by the buy or sell screen, filled by buildShopItems or buildAllItems. It is
     * set back to null whenever a list is left, and it also stays null if the builder found no
     * items.
     */
    private short[] shopItemIds;
    private static int filmId = 0;
    /**
     * Map marker positions as (x, y) pairs. Stage i uses indices 2i and 2i + 1, so the seven pairs
     * cover stages 0 to 6.
     */
    private int[] mapPointCoords = {
            59, 165, 103, 130, 145, 105, 100, 98, 57, 86, 90, 54, 144, 50
    };
    /**
     * Shared animation counter. The world map cycles it through 0–1 and the reward wheel through
     * 0–2, and the wheel resets it to 0 when it stops.
     */
    private int animFrame;
    /**
     * True while the world map shows the difficulty choice for the selected stage.
     */
    private boolean choosingDifficulty = false;
    static String fileId;
    /**
     * Save slot under the cursor, from 0 to 2. It is also the slot checked when the player
     * continues after a game over.
     */
    private int saveSlot = 0;
    /**
     * Puts the save screen in load mode: used slots offer load or delete, and empty slots offer a
     * new game instead of a save.
     */
    private boolean pendingLoad = false;
    private boolean inSettings = false;
    static boolean gameOver;
    private boolean confirmQuit = false;
    private int loadProgress;
    /**
     * Tells help and settings pages where Back goes. It is true after runPrologue, which returns
     * to the pause menu (state 9), and false after openTitleMenu, which returns to the title
     * (state 5).
     */
    private boolean returnToStage;
    /**
     * Text page shown by state 11. It equals the title-menu cursor that opened it: 2 is music
     * settings, 3 is help lines and 4 is credits.
     */
    private byte subScreen;
    /**
     * Stage-change transition step, where -1 means none. Steps 0–2 close, rebuild and reopen the
     * scene. Steps 3–7 run a two-stage wipe, driven partly in the state-7 branch and partly in the
     * copy logic at the end of render.
     */
    public static int screenState = -1;
    private Image logoSplash;
    private Image logoCompany;
    /**
     * Only the length is used: the title cursor runs from 1 to this length. The visible labels are
     * drawn from strips of splashImages[3].
     */
    private String[] titleMenuItems = {
            "Нов.",
            "Настройки",
            "Помощь",
            "Игра",
            "Больше игр",
            "Выход"
    };
    /**
     * Counts 0–11. Divided by 3 and taken modulo 3, it nudges the title arrows outward by 0, 1, 2,
     * then 0 pixels, each step lasting three frames.
     */
    private int spinPhase = 0;
    /**
     * The dialog fields below are set together by showDialog. dialogKind / 10 picks the layout and
     * dialogKind % 10 picks the text source.
     */
    private static int dialogTarget;
    private static int dialogIndex;
    private static int dialogKind;
    private static String[] dialogLines;
    /**
     * Set once the speaker's portrait for the current line has been looked up. It is cleared on
     * each new line, so each line is parsed and loaded only once.
     */
    private boolean headLoaded = false;
    private boolean headOnLeft = false;

    /**
     * Builds the shared objects first, because GameMenu takes this canvas and
     * GameSaveData.loadRecords runs only after they exist. The first music track is only prepared
     * here, not started.
     */
    public MainCanvas() {
        saveData = new GameSaveData();
        musicPlayer = new MusicPlayer();
        sceneRenderer = new SaveData();
        stageController = new StageLoader();
        playerUi = new GameMenu(this);
        GameSaveData.loadRecords();
        musicPlayer.prepare(GameText.musicFiles[0], true, 1);
        // The 176×208 buffer matches the screen size that every layout constant in this class
        // assumes.
        backBuffer = Image.createImage(176, 208);
        backGraphics = backBuffer.getGraphics();
        logoSplash = ImageLoader.loadImage("/logo_s.png");
        logoCompany = ImageLoader.loadImage("/logo_c.png");
        // State 1 starts the logo sequence on the first repaint.
        state = 1;
    }

    private static void loadActorImages() {
        // actorData is walked in steps of actorDataStride, with the animation id at the first slot of
        // each record; each actor image loads only once.
        for (int i = 0; i < actorData.length; i += actorDataStride) {
            int actorId = animations[actorData[i]].actorId;
            if (actorImages[actorId] == null) {
                actorImages[actorId] = ImageLoader
                        .loadImage(new StringBuffer().append("/m_s_image/Actor").append(actorId).append(".png")
                                .toString());
            }
        }
    }

    /**
     * Frees memory between screens. It keeps actor images 0–9, which are loaded once at startup,
     * and splash image 2. With keepAll it releases the scene data through SaveData; without it,
     * the image of every animation is dropped instead.
     */
    private void resetActors(boolean keepAll) {
        mapBackground = null;
        cgImages[0] = null;
        cgImages[1] = null;
        // Actor slots from 10 up are stage-specific and are reloaded by loadActorImages.
        for (int i = 10; i < actorImages.length; i++) {
            actorImages[i] = null;
        }
        for (int i = 0; i < splashImages.length; i++) {
            if (i != 2) {
                splashImages[i] = null;
            }
        }
        if (keepAll) {
            SaveData.releaseSceneData();
        } else {
            for (int i = 0; i < animations.length; i++) {
                animations[i].image = null;
            }
        }
        TileMap.release();
        GameMenu menu = playerUi;
        // Zeroing the first field of each projectile record is enough to clear the projectiles
        // left over from the previous screen.
        for (int i = 0; i < menu.projectiles.length; i++) {
            menu.projectiles[i][0] = 0;
        }
        // The collection is requested right after the references are cleared, so the next screen's
        // images have room to load.
        System.gc();
    }

    /**
     * Each pass asks for one repaint and waits for render to finish through serviceRepaints, then
     * spins with yields until 80 ms have passed since the frame began, which gives about 12.5
     * frames per second. A state of 0 or less ends the loop.
     */
    public final void mainLoop() {
        Thread.yield();
        while (true) {
            // GameSaveData.purchase runs before the state check so that a pending action can end the
            // loop in the same pass.
            GameSaveData.purchase();
            if (state <= 0) {
                break;
            }
            Thread.yield();
            // frameDelay counts down here once per frame, whatever the current state is.
            if (frameDelay > 0) {
                frameDelay--;
            }
            frameStart = System.currentTimeMillis();
            cMIDlet.game.repaint();
            cMIDlet.game.serviceRepaints();
            long elapsed;
            do {
                Thread.yield();
            } while ((elapsed = System.currentTimeMillis() - frameStart) < 80L && elapsed > 0L);
        }
        // Runs only after the loop ends, so music stops before the MIDlet is destroyed.
        musicPlayer.stop();
        cMIDlet.instance.destroyApp(true);
    }

    /**
     * Draws one frame. New key presses are found first, then the paused screen or the current
     * state is drawn into backBuffer and copied to the screen. Any exception is printed and that
     * frame is dropped.
     */
    public final void render(Graphics graphics) {
        // Bits set in keysDown but not in keysLast are keys that went down since the last frame.
        // For example, keysLast 0x404 and keysDown 0x4424 give keysPressed 0x4020.
        keysPressed = ~keysLast & keysDown;
        keysLast = keysDown;
        gfx = graphics;
        // gfx keeps the real Graphics only until this point and is then pointed at the back
        // buffer, so all state drawing below lands off-screen.
        Painter.beginFrame(gfx = backGraphics);
        try {
            // While paused, only the pause notice is drawn and copied, and the state machine does
            // not run. checkKey clears paused on the next key.
            if (paused) {
                Painter.fillScreen(gfx, 0);
                int width = FontMetrics.font.stringWidth("Нажми что-нибудь!") + 40;
                int left = 176 - width >> 1;
                gfx.setColor(16777215);
                gfx.drawLine(left, 104, left + width, 104);
                TextDialog.drawText(gfx, "Игра приостановлена", -1,
                        104 - FontMetrics.lineHeight - 2, 16777215, 12189714, 20);
                TextDialog.drawText(gfx, "Нажми что-нибудь!", -1, 106, 16777215, 12189714, 20);
                Painter.drawFrame(graphics, backBuffer, 0, 0, 20);
                // The same key-clearing tail as the normal path, repeated because of the early
                // return.
                if (clearKeysFlag != 0) {
                    keysDown = 0;
                }
                clearKeysFlag = 0;
                gfx = null;
                return;
            }
            switch (state) {
                // The first logo shows while stateTimer counts 1–19 and the second while it counts
                // 20–39, about 1.6 s each at mainLoop's pacing. Anchor 3 centres each logo on (88,
                // 104), the middle of the 176×208 screen.
                case 1: {
                    if (++stateTimer < 20) {
                        gfx.setColor(16777215);
                        gfx.fillRect(0, 0, 176, 208);
                        if (logoSplash != null) {
                            gfx.drawImage(logoSplash, 88, 104, 3);
                        }
                    } else if (stateTimer < 40) {
                        gfx.setColor(16777215);
                        gfx.fillRect(0, 0, 176, 208);
                        if (logoCompany != null) {
                            gfx.drawImage(logoCompany, 88, 104, 3);
                        }
                    } else {
                        // The logos are dropped before the splash images load, so they are not in
                        // memory at the same time.
                        logoSplash = null;
                        logoCompany = null;
                        System.gc();
                        for (int j = 0; j < splashImages.length; j++) {
                            splashImages[j] = ImageLoader
                                    .loadImage(new StringBuffer().append("/UI/splash").append(j).append(".png").toString());
                        }
                        ImageLoader.loadImage("/logo/box.png");
                        // The music question (state 8) comes next. Both of its answers lead to
                        // asset loading in state 6.
                        state = 8;
                        stateTimer = 0;
                        saveMenuPhase = 0;
                    }
                    break;
                }
                case 2:
                    runPrologue();
                    break;
                case 4:
                    System.out.println("FilmID = " + filmId);
                    break;
                case 5:
                    drawMenuScreen();
                    break;
                case 6:
                    loadAssets();
                    break;
                case 7: {
                    if (reloadPending) {
                        showSplash();
                        break;
                    }
                    // A running stage change takes over the whole stage frame. Dialogs, messages
                    // and normal play are drawn only when screenState is -1.
                    if (screenState >= 0) {
                        if (screenState == 0) {
                            if (!Painter.stepTransition(gfx)) {
                                screenState = 1;
                            }
                        } else if (screenState == 1) {
                            // Steps 1 and 5 build the scene and then cover it with black, so the
                            // screen stays dark while stageController.update runs.
                            sceneRenderer.beginScene();
                            sceneRenderer.renderScene();
                            Painter.fillScreen(gfx, 0);
                            stageController.update();
                        } else if (screenState == 2) {
                            TileMap.paint(cameraX, cameraY, gfx);
                            sceneRenderer.renderScene();
                            if (!Painter.stepTransition(gfx)) {
                                screenState = -1;
                            }
                        } else if (screenState == 3) {
                            TileMap.paint(cameraX, cameraY, gfx);
                            sceneRenderer.renderScene();
                        } else if (screenState == 4) {
                            // the wipe is handled after drawing
                        } else if (screenState == 5) {
                            sceneRenderer.beginScene();
                            sceneRenderer.renderScene();
                            Painter.fillScreen(gfx, 0);
                            stageController.update();
                        } else if (screenState == 6) {
                            TileMap.paint(cameraX, cameraY, gfx);
                            sceneRenderer.renderScene();
                        }
                    } else if (dialogActive) {
                        TileMap.paint(cameraX, cameraY, gfx);
                        sceneRenderer.renderScene();
                        drawDialogBox();
                    } else if (playerUi.messagePending) {
                        TileMap.paint(cameraX, cameraY, gfx);
                        sceneRenderer.renderScene();
                        playerUi.drawMessageQueue();
                    } else if (playerUi.detailOpen) {
                        TileMap.paint(cameraX, cameraY, gfx);
                        sceneRenderer.renderScene();
                        playerUi.drawDetailDialog();
                    } else if (playerUi.drawFlashOverlay()) {
                        sceneRenderer.beginScene();
                        sceneRenderer.renderScene();
                    } else {
                        stageController.update();
                        sceneRenderer.beginScene();
                        stageController.draw();
                        TileMap.paint(cameraX, cameraY, gfx);
                        sceneRenderer.renderScene();
                    }
                    break;
                }
                // 0x8000 answers the left footer label and 0x10000 the right one. Here they mean
                // yes and no.
                case 8: {
                    drawBackground();
                    TextDialog.drawText(gfx, "Включить музыку?", -1,
                            155 + (26 - FontMetrics.lineHeight >> 1), 16770143, 0, 20);
                    TextDialog.drawFooter(gfx, "Да", "Нет");
                    if ((keysPressed & 0x8000) != 0) {
                        state = 6;
                        playMusic(0);
                        musicOn = true;
                    } else if ((keysPressed & 0x10000) != 0) {
                        state = 6;
                        musicOn = false;
                    }
                    break;
                }
                // State 9 is both the pause menu and the game-over screen, and gameOver tells them
                // apart.
                case 9: {
                    // The background is drawn only on frames where stateTimer is 0. The pause menu
                    // resets stateTimer after each key, so the backdrop is redrawn only when the
                    // menu changes, and other frames draw on top of the kept buffer.
                    if (stateTimer == 0) {
                        if (!gameOver) {
                            Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
                        } else {
                            TileMap.paint(cameraX, cameraY, gfx);
                            sceneRenderer.renderScene();
                            TextDialog.drawText(gfx, "Игра окончена!", -1, 104, 0, 16777215, 20);
                            // Stages 303 and 704 get a different pair of game-over choices,
                            // handled by the branch that tests the same two ids below.
                            if (stageId != 303 && stageId != 704) {
                                TextDialog.drawFooter(gfx, "Выход", "Продолжить");
                            } else {
                                TextDialog.drawFooter(gfx, "Начать сначала", "Перейти");
                            }
                        }
                        stateTimer++;
                    }
                    if (!gameOver) {
                        if (confirmQuit) {
                            Painter.fillScreen(gfx, 0);
                            TextDialog.drawText(gfx, "Подтверждаешь?", -1,
                                    208 - FontMetrics.lineHeight >> 1, 16711680, 16777215, 20);
                            TextDialog.drawFooter(gfx, "Да", "Нет");
                            // The same 0x8000 / 0x10000 pair answers yes and no to quitting. Yes
                            // leads to the title through openTitleMenu.
                            if (keyHit(32768)) {
                                confirmQuit = false;
                                openTitleMenu();
                            } else if (keyHit(65536)) {
                                confirmQuit = false;
                                stateTimer = 0;
                            }
                        } else {
                            // A new array is built on every frame. In settings the two labels are
                            // recomputed so they show the current minimap and music flags.
                            String[] menuItems;
                            if (!inSettings) {
                                menuItems = new String[] {
                                        "Игротека",
                                        "Продолжить",
                                        "Настройки",
                                        "Помощь",
                                        "Глав. меню"
                                };
                            } else {
                                menuItems = new String[] { "Карта", "Звук" };
                                menuItems[0] = playerUi.minimapEnabled ? "Карта: Вкл" : "Карта: Выкл";
                                menuItems[1] = musicOn ? "Звук: Вкл" : "Звук: Выкл";
                            }
                            // menuCursor wraps at both ends of whichever list is showing, and
                            // leaving settings resets it to 0.
                            drawMenuList(menuItems, menuCursor, true, true);
                            drawArrows(true, false);
                            if (keyUp(true)) {
                                menuCursor--;
                                if (menuCursor < 0) {
                                    menuCursor = menuItems.length - 1;
                                }
                                stateTimer = 0;
                            }
                            if (keyDown(true)) {
                                menuCursor++;
                                if (menuCursor >= menuItems.length) {
                                    menuCursor = 0;
                                }
                                stateTimer = 0;
                            }
                            // 49184 is 0x8000 | 0x4020, so either the left footer key or any key
                            // that checkKey maps into 0x4020 confirms.
                            if (keyHit(49184)) {
                                if (!inSettings) {
                                    switch (menuCursor) {
                                        case 0:
                                            state = 20;
                                            break;
                                        case 1:
                                            // Resuming clears TileMap.unloaded and restarts stage
                                            // music through playMusic(1), which stops the music
                                            // instead if it was turned off in settings.
                                            state = 7;
                                            stateTimer = 0;
                                            TileMap.unloaded = false;
                                            playMusic(1);
                                            break;
                                        case 2:
                                            inSettings = true;
                                            menuCursor = 0;
                                            break;
                                        case 3:
                                            state = 11;
                                            subScreen = 3;
                                            break;
                                        case 4:
                                            confirmQuit = true;
                                            break;
                                        default:
                                            break;
                                    }
                                } else {
                                    switch (menuCursor) {
                                        case 0:
                                            playerUi.minimapEnabled = !playerUi.minimapEnabled;
                                            break;
                                        case 1:
                                            // Only the flag changes here. The sound follows it
                                            // when play resumes through playMusic(1).
                                            musicOn = !musicOn;
                                            break;
                                        default:
                                            break;
                                    }
                                }
                                stateTimer = 0;
                            } else if (keyHit(65536)) {
                                if (inSettings) {
                                    inSettings = false;
                                    menuCursor = 0;
                                } else {
                                    state = 7;
                                    stateTimer = 0;
                                    TileMap.unloaded = false;
                                    playMusic(1);
                                }
                            }
                        }
                    } else if (stageId != 303 && stageId != 704) {
                        if (keyHit(65536)) {
                            openTitleMenu();
                            if (Player.checkSlot(saveSlot)) {
                                pendingLoad = true;
                                openSaveMenu();
                            }
                        } else if (keyHit(32768)) {
                            openTitleMenu();
                        }
                    } else if (keyHit(65536)) {
                        Player.revive(0, Player.getReviveLife(0));
                        Player.revive(0, Player.getReviveLife(0));
                        StageLoader.jumpToStage(++stageId, 1);
                    } else if (keyHit(32768)) {
                        Player.revive(0, Player.getReviveLife(0));
                        Player.revive(0, Player.getReviveLife(0));
                        state = 2;
                    }
                    break;
                }
                // Back is checked before any page is drawn, and it also rewinds the list paging,
                // so a page opened later starts at its first screen.
                case 11: {
                    if ((keysPressed & 0x10000) != 0) {
                        // returnToStage tells whether the page was opened from the pause menu
                        // (back to state 9) or from the title (back to state 5).
                        if (!returnToStage) {
                            state = 5;
                        } else {
                            stateTimer = 0;
                            state = 9;
                        }
                        TextDialog.resetListPage();
                    } else if (subScreen == 2) {
                        Painter.fillScreen(gfx, 0);
                        TextDialog.drawText(gfx, "<Установки>", -1,
                                30 - FontMetrics.lineHeight >> 1, 15597476, 6895442, 20);
                        String label = musicOn ? "Звук: Вкл" : "Звук: Выкл";
                        TextDialog.drawText(gfx, label, 176 - FontMetrics.font.stringWidth(label) >> 1,
                                104, 0, 16777215, 20);
                        TextDialog.drawFooter(gfx, "Изменить", "Назад");
                        // Toggling here plays or stops the title track at once, because
                        // playMusic(0) checks musicOn.
                        if (keyHit(49184)) {
                            musicOn = !musicOn;
                            playMusic(0);
                        }
                    } else if (subScreen == 4) {
                        TextDialog.drawListPage(gfx, GameText.credits, 88, 30, 208, null, null);
                        TextDialog.drawText(gfx, "<Авторы>", -1,
                                30 - FontMetrics.lineHeight >> 1, 15597476, 6895442, 20);
                        // 5140 is 0x1010 | 0x404 (left or up), which pages back. 10560 is 0x2040 |
                        // 0x900 (right or down), which pages forward.
                        if (keyHit(5140)) {
                            TextDialog.prevListPage();
                        }
                        if (keyHit(10560)) {
                            TextDialog.nextListPage();
                        }
                    } else if (subScreen == 3) {
                        TextDialog.drawListPage(gfx, GameText.helpLines, 88, 30, 208, null, null);
                        TextDialog.drawText(gfx, "<Помощь>", -1,
                                30 - FontMetrics.lineHeight >> 1, 15597476, 6895442, 20);
                        if (keyHit(5140)) {
                            TextDialog.prevListPage();
                        }
                        if (keyHit(10560)) {
                            TextDialog.nextListPage();
                        }
                    }
                    break;
                }
                // Shop screen. It draws the game backdrop, then handles one shopState step per
                // frame.
                case 14: {
                    Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
                    switch (shopState) {
                        case 0: {
                            String[] items = shopMenuItems;
                            drawMenuList(items, shopCursor, true, true);
                            if (keyHit(49184)) {
                                // The last menu entry leaves the shop. Entries 0–2 map to
                                // shopState 1–3, and only the buy and sell lists need their item
                                // arrays built.
                                if (shopCursor == items.length - 1) {
                                    state = 7;
                                } else {
                                    // Example: shopCursor 1 gives shopState 2, and buildShopItems
                                    // fills shopItemIds with items carrying flag 4.
                                    shopState = shopCursor + 1;
                                    switch (shopState) {
                                        case 2:
                                            buildShopItems();
                                            break;
                                        case 3:
                                            buildAllItems();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            } else if (keyHit(65536)) {
                                state = 7;
                            } else if (keyHit(5140)) {
                                shopCursor--;
                                if (shopCursor < 0) {
                                    shopCursor = items.length - 1;
                                }
                            } else if (keyHit(10560)) {
                                shopCursor++;
                                if (shopCursor >= items.length) {
                                    shopCursor = 0;
                                }
                            }
                            break;
                        }
                        // Upgrade list. Bits 0x80, 0x100, 0x200 and 0x400 of the highlighted
                        // entry's flags pick sprites 29–32, checked in that order, so the lowest
                        // set bit wins.
                        case 1: {
                            int x = 0;
                            int y = 0;
                            Painter.drawImage(gfx, splashImages[2], x, y);
                            drawArrows(true, true);
                            Painter.drawPanel(gfx, x + 17, y + 72, 140, 24, new int[] { 4278645, 8239796 });
                            playerUi.drawSprite(0, 0, 35);
                            Painter.drawNumber(gfx, moneyImage, Player.money, x + 92, y + 192, 7, 7, 2);
                            int flags;
                            if (((flags = Player.getItemFlags(Player.getListEntry(playerUi.getScrollPosition())))
                                    & 0x80) != 0) {
                                playerUi.drawSprite(65, 42, 29);
                            } else if ((flags & 0x100) != 0) {
                                playerUi.drawSprite(65, 42, 30);
                            } else if ((flags & 0x200) != 0) {
                                playerUi.drawSprite(65, 42, 31);
                            } else if ((flags & 0x400) != 0) {
                                playerUi.drawSprite(65, 42, 32);
                            }
                            playerUi.drawScrollableItems(gfx, Player.upgradableCount(), x + 15, y + 97, 145, 78);
                            playerUi.drawScrollingLabel(Player.itemLabel(playerUi.getScrollPosition()),
                                    x + 17 + 2, y + 72, 136, 24, 4600143);
                            if (keyHit(65536)) {
                                // Leaving the list resets the scroll, the label-scroll fields and
                                // the paged text, so the next list starts at the top.
                                shopItemIds = null;
                                shopState = 0;
                                playerUi.resetScroll();
                                GameMenu menu = playerUi;
                                menu.scrollState = 0;
                                menu.textScrollX = 0;
                                TextDialog.reset(false);
                            } else if (keyHit(49184)) {
                                // 1 × 10 = 10 opens the upgrade detail page for the highlighted
                                // item.
                                shopState *= 10;
                                TextDialog.reset(false);
                            } else if (keyHit(1028)) {
                                playerUi.requestScrollUp();
                                TextDialog.reset(false);
                            } else if (keyHit(2304)) {
                                playerUi.requestScrollDown();
                                TextDialog.reset(false);
                            }
                            break;
                        }
                        case 2: {
                            drawShop(0, 0);
                            if (keyHit(65536)) {
                                shopItemIds = null;
                                shopState = 0;
                                playerUi.resetScroll();
                                TextDialog.reset(false);
                            } else if (keyHit(49184)) {
                                // As in the sell list, confirm is ignored when the buy list is empty.
                                if (shopItemIds != null && shopItemIds.length > 0) {
                                    shopState *= 10;
                                }
                            } else if (keyHit(1028)) {
                                playerUi.requestScrollUp();
                                TextDialog.reset(false);
                            } else if (keyHit(2304)) {
                                playerUi.requestScrollDown();
                                TextDialog.reset(false);
                            }
                            break;
                        }
                        case 3: {
                            drawInventory(0, 0);
                            if (keyHit(65536)) {
                                shopItemIds = null;
                                shopState = 0;
                                playerUi.resetScroll();
                                TextDialog.reset(false);
                            } else if (keyHit(49184)) {
                                if (shopItemIds != null && shopItemIds.length > 0) {
                                    shopState *= 10;
                                }
                            } else if (keyHit(1028)) {
                                playerUi.requestScrollUp();
                                TextDialog.reset(false);
                            } else if (keyHit(2304)) {
                                playerUi.requestScrollDown();
                                TextDialog.reset(false);
                            }
                            break;
                        }
                        // Detail page. Confirm first finishes the page being typed out. Once
                        // TextDialog.nextPage returns false, Back divides shopState by 10 (back to
                        // 1) and confirm multiplies it by 10 (to 100).
                        case 10: {
                            Painter.drawImage(gfx, splashImages[2], 0, 0);
                            drawArrows(true, true);
                            playerUi.drawSprite(0, 0, 80);
                            playerUi.drawSprite(0, 0, 81);
                            Painter.drawNumber(gfx, moneyImage, Player.money, 92, 192, 7, 7, 2);
                            TextDialog.drawPaged(gfx, Player.itemDetails(playerUi.getScrollPosition()),
                                    16776960, 17, 34, 141, 137);
                            if (keyHit(49184) && !TextDialog.isPageDone()) {
                                TextDialog.finishPage();
                            } else if (!TextDialog.nextPage()) {
                                if (keyHit(65536)) {
                                    shopState /= 10;
                                    TextDialog.reset(false);
                                } else if (keyHit(49184)) {
                                    shopState *= 10;
                                    TextDialog.reset(false);
                                }
                            }
                            break;
                        }
                        // Quantity boxes for buying (20) and selling (30), drawn over their lists.
                        // drawPriceBox handles the keys and the moves between shop states.
                        case 20:
                            drawShop(0, 0);
                            drawPriceBox(0);
                            break;
                        case 30:
                            drawInventory(0, 0);
                            drawPriceBox(1);
                            break;
                        // Upgrade confirmation. Once a result message is up, frames go to
                        // updateMessageBox, and when it returns true shopState falls from 100 back
                        // to 1.
                        case 100: {
                            Painter.drawImage(gfx, splashImages[2], 0, 0);
                            drawArrows(true, true);
                            if (dialogActive) {
                                if (playerUi.updateMessageBox(176)) {
                                    shopState /= 100;
                                }
                                break;
                            }
                            int choice;
                            // The dialog returns 1 for the first button and 2 for the second. Any
                            // other value means no choice yet, and the screen stays as it is.
                            if ((choice = playerUi.showYesNoDialog("Улучшить?", "Да", "Нет")) == 1) {
                                if (Player.upgradeItem(playerUi.getScrollPosition())) {
                                    playerUi.showMessage("Улучшено! ");
                                } else {
                                    playerUi.showMessage("Нет ресурсов!");
                                }
                                TextDialog.reset(false);
                            } else if (choice == 2) {
                                shopState /= 100;
                                TextDialog.reset(false);
                            }
                            break;
                        }
                        // Buy and sell confirmations. handleBuy decides when to divide shopState
                        // back down to 2 or 3.
                        case 200:
                            drawShop(0, 0);
                            handleBuy(0);
                            break;
                        case 300:
                            drawInventory(0, 0);
                            handleBuy(1);
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // Scrolling text page. Back only starts the close, and state returns to lastState
                // once updateAndDrawScroll reports that it has finished.
                case 16:
                    Painter.drawImage(gfx, splashImages[1], 0, 0);
                    if (TextDialog.updateAndDrawScroll(gfx)) {
                        state = lastState;
                    } else if (keyHit(65536)) {
                        TextDialog.startClose();
                    }
                    break;
                // Character menu. The panel for subState is always drawn first, but input and
                // stageController.update run only when no message is queued.
                case 17: {
                    Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
                    switch (subState) {
                        case 0:
                            playerUi.drawMainPanel(0, 0);
                            break;
                        case 1:
                            playerUi.drawStatsPanel(0, 0);
                            break;
                        case 2:
                        case 20:
                            playerUi.drawEquipPanel(0, 0);
                            break;
                        case 3:
                        case 30:
                            playerUi.drawItemDetail(0, 0);
                            break;
                        case 4:
                            playerUi.drawStatGauges(0, 0);
                            break;
                        case 5:
                            playerUi.drawDescription(0, 0);
                            break;
                        case 200:
                            playerUi.drawInfoPanel(0, 0);
                            break;
                        default:
                            break;
                    }
                    if (playerUi.messagePending) {
                        playerUi.drawMessageQueue();
                    } else {
                        stageController.update();
                        switch (subState) {
                            case 0:
                                playerUi.handleMenuInput();
                                break;
                            case 1:
                                if (keyHit(65536)) {
                                    subState = 0;
                                }
                                break;
                            case 2:
                            case 20:
                                playerUi.handleEquipInput();
                                break;
                            case 3: {
                                GameMenu menu = playerUi;
                                if (keyHit(65536)) {
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                    subState = 0;
                                } else if (keyHit(0x8000 | 0x4020)) {
                                    if (menu.tabIndex == 1 && Player.secondGroupCount() > 0) {
                                        TextDialog.reset(false);
                                        subState *= 10;
                                    }
                                } else if (keyHit(1028)) {
                                    TextDialog.reset(false);
                                    menu.requestScrollUp();
                                } else if (keyHit(2304)) {
                                    TextDialog.reset(false);
                                    menu.requestScrollDown();
                                } else if (keyHit(4112)) {
                                    // Tabs are held between 0 and 2. Left and right still reset
                                    // the text and the scroll even when the tab does not change.
                                    if (menu.tabIndex > 0) {
                                        menu.tabIndex--;
                                    }
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                } else if (keyHit(8256)) {
                                    if (menu.tabIndex < 2) {
                                        menu.tabIndex++;
                                    }
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                }
                                break;
                            }
                            case 4:
                                playerUi.handleSelectInput();
                                break;
                            case 5: {
                                GameMenu menu = playerUi;
                                if (keyHit(65536)) {
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                    subState = 0;
                                }
                                break;
                            }
                            // Item-apply step. Both confirm and Back divide subState by 100,
                            // returning 200 to 2, the equipment panel.
                            case 200: {
                                GameMenu menu = playerUi;
                                if (keyHit(65536)) {
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                    subState /= 100;
                                } else if (keyHit(0x8000 | 0x4020)) {
                                    // After an item is applied, chooseDominantElement runs again,
                                    // since the item may change which element leads.
                                    Player.applyItem(menu.slotIndex, menu.getScrollPosition());
                                    menu.chooseDominantElement();
                                    TextDialog.reset(false);
                                    menu.resetScroll();
                                    subState /= 100;
                                } else if (keyHit(1028)) {
                                    TextDialog.reset(false);
                                    menu.requestScrollUp();
                                } else if (keyHit(2304)) {
                                    TextDialog.reset(false);
                                    menu.requestScrollDown();
                                }
                                break;
                            }
                            default:
                                break;
                        }
                    }
                    break;
                }
                case 18:
                    drawSaveMenu();
                    break;
                case 19:
                    drawStageMap();
                    break;
                // Menu opened from the first pause-menu entry. Its cursor wraps over the four
                // labels.
                case 20: {
                    Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
                    drawMenuList(shopItemNames, itemCursor, true, true);
                    if (keyUp(true)) {
                        itemCursor--;
                        if (itemCursor < 0) {
                            itemCursor = shopItemNames.length - 1;
                        }
                    }
                    if (keyDown(true)) {
                        itemCursor++;
                        if (itemCursor >= shopItemNames.length) {
                            itemCursor = 0;
                        }
                    }
                    // Rows 0–3 queue GameSaveData codes 3, 1, 2 and 4. mainLoop's next
                    // GameSaveData.purchase call acts on them.
                    if (keyHit(49184)) {
                        switch (itemCursor) {
                            case 0:
                                GameSaveData.setPending(3);
                                break;
                            case 1:
                                GameSaveData.setPending(1);
                                break;
                            case 2:
                                GameSaveData.setPending(2);
                                break;
                            case 3:
                                GameSaveData.setPending(4);
                                break;
                            default:
                                break;
                        }
                    } else if (keyHit(65536)) {
                        state = 9;
                        itemCursor = 0;
                    }
                    break;
                }
                // Result screen: play time, best combo and damage taken, each with a grade sprite.
                case 50: {
                    Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
                    Painter.drawImage(gfx, splashImages[2], 0, 0);
                    gfx.setColor(6852712);
                    gfx.fillRect(20, 40, 136, 89);
                    gfx.setColor(5534804);
                    gfx.fillRect(25, 63, 126, 4);
                    gfx.fillRect(25, 92, 126, 4);
                    gfx.fillRect(25, 122, 126, 4);
                    int totalSeconds;
                    // Player.comboTimer counts 20 frames per second, so this gives whole seconds;
                    // 7400 seconds give hours 2, remainder 200, minutes 3, seconds 20.
                    int hours = (totalSeconds = (int) (Player.comboTimer / 20L)) / 3600;
                    int minutesTotal;
                    // Minutes are taken from what is left after the hour part.
                    int minutes = (minutesTotal = totalSeconds - hours * 3600) / 60;
                    int seconds = minutesTotal - minutes * 60;
                    // Each clock field is drawn as two digits, e.g. 3 minutes as "0" then "3". The
                    // two drawRegion calls put separators at x 82 and 101 between the pairs.
                    Painter.drawNumber(gfx, moneyImage, hours / 10, 69, 50, 7, 7, 0);
                    Painter.drawNumber(gfx, moneyImage, hours % 10, 76, 50, 7, 7, 0);
                    Painter.drawNumber(gfx, moneyImage, minutes / 10, 88, 50, 7, 7, 0);
                    Painter.drawNumber(gfx, moneyImage, minutes % 10, 95, 50, 7, 7, 0);
                    Painter.drawNumber(gfx, moneyImage, seconds / 10, 107, 50, 7, 7, 0);
                    Painter.drawNumber(gfx, moneyImage, seconds % 10, 114, 50, 7, 7, 0);
                    Painter.drawRegion(gfx, moneyImage, 82, 50, 7, 7, 77, 0);
                    Painter.drawRegion(gfx, moneyImage, 101, 50, 7, 7, 77, 0);
                    Painter.drawNumber(gfx, moneyImage, Player.bestCombo, 96, 80, 7, 7, 2);
                    Painter.drawNumber(gfx, moneyImage, Player.damageTaken, 96, 109, 7, 7, 2);
                    drawArrows(true, false);
                    playerUi.drawSprite(0, 0, 61);
                    playerUi.drawSprite(0, 40, 62 + Player.getTimeGrade());
                    playerUi.drawSprite(0, 68, 62 + Player.getChainGrade());
                    playerUi.drawSprite(0, 97, 62 + Player.getDamageGrade());
                    playerUi.drawSprite(0, 0, 65 + Player.getOverallGrade());
                    // Confirming applies the overall grade, builds the wheel (which switches to
                    // state 51) and sets the three counters to -1.
                    if (keyHit(49184)) {
                        Player.applyStat(Player.getOverallGrade());
                        prepareRewardWheel();
                        Player.comboTimer = -1L;
                        Player.bestCombo = -1;
                        Player.damageTaken = -1;
                    }
                    break;
                }
                case 51:
                    drawRewardWheel();
                    break;
                default:
                    break;
            }
            // The copy to the screen depends on the previous frame's repaintFlag. Without it the
            // whole buffer is copied. With it and no transition, a plain copy is made and the flag
            // cleared, and during a transition the wipe steps below run.
            if (repaintLast) {
                if (screenState == -1) {
                    Painter.drawFrame(graphics, backBuffer, 0, 0, 0);
                    repaintFlag = false;
                } else if (screenState != 3 && screenState != 6) {
                    if (screenState == 4) {
                        if (Painter.stepWipe(graphics, backBuffer, false)) {
                            screenState = 5;
                            repaintFlag = false;
                            Painter.endTransition();
                        }
                    } else if (screenState == 7 && Painter.stepWipe(graphics, backBuffer, true)) {
                        screenState = -1;
                        repaintFlag = false;
                        Painter.endTransition();
                    }
                } else {
                    screenState++;
                }
            } else {
                Painter.drawFrame(graphics, backBuffer, 0, 0, 20);
            }
            // repaintLast picks up the flag only after this frame's copy, which is what gives the
            // one-frame lag.
            repaintLast = repaintFlag;
            // A key that was pressed and released before this frame ends is still seen once,
            // because keysDown is cleared only after the screen has read it.
            if (clearKeysFlag != 0) {
                keysDown = 0;
            }
            clearKeysFlag = 0;
            gfx = null;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Loads a stage over several frames so the screen can show a transition and a hint between the
     * heavy steps. state must be 2 and stageId must already be set, as drawStageMap and the save
     * screen do.
     */
    private void runPrologue() {
        // Phase 0 clears dialog, reward, drop and shake state left from the last stage, and resets
        // the transition used in phase 1.
        if (battlePhase == 0) {
            musicPlayer.stop();
            TileMap.unloaded = false;
            SaveData.clearSceneFlags();
            dialogTarget = -1;
            returnToStage = true;
            menuSelectionReset = 0;
            gameOver = false;
            stageStarting = true;
            playerUi.numberShown = false;
            playerUi.setDigits(-1, -1);
            Player.resetStage(false);
            Player.resetRewards(false);
            Player.resetDrops(false);
            TextDialog.reset(false);
            playerUi.startShake(0, 0);
            Painter.resetTransition();
            battlePhase = 1;
            return;
        }
        // Phase 1 repeats until Painter.stepTransition returns false.
        if (battlePhase == 1) {
            if (!Painter.stepTransition(gfx)) {
                battlePhase = 2;
            }
            return;
        }
        // Phase 2 draws the hint screen once. Phase 3 draws nothing itself, so the buffer still
        // holds this hint while the loading runs.
        if (battlePhase == 2) {
            Painter.fillScreen(gfx, 0);
            Painter.drawPanel(gfx, 0, 36, 176, 90, new int[] { 1778207, 14416364 });
            Painter.drawPanel(gfx, 1, 37, 174, 88, new int[] { 14416364, 7581604 });
            TextDialog.drawText(gfx, "Совет: ", -1, 41, 15597476, 6362880, 20);
            // The line length is the number of "В" characters that fit in 176 pixels, minus 1. A
            // 9-pixel "В" gives 176 / 9 - 1 = 18 characters per line, and the lines sit 20 pixels
            // apart from y 61.
            String[] lines = TextDialog.splitFixed(GameText.hints[tipIndex],
                    176 / FontMetrics.font.stringWidth("В") - 1);
            for (int i = 0; i < lines.length; i++) {
                TextDialog.drawText(gfx, lines[i], -1, 61 + i * 20, 15259487, 4600143, 20);
            }
            TextDialog.drawText(gfx, "Загружается.....", -1, 188, 16777215, 0, 20);
            tipIndex++;
            tipIndex %= GameText.hints.length;
            battlePhase = 3;
            return;
        }
        // Phase 3 does the heavy loading. setFrameDelay(3) first clears held keys, so input from
        // the hint screen does not carry into the stage.
        if (battlePhase == 3) {
            setFrameDelay(3);
            playerUi.resetParticles();
            resetActors(true);
            stageController.prepare(stageId);
            // The map file name comes from stageId: stage 301 loads "/m_date/p301.DAT".
            TileMap.loadMap(new StringBuffer().append("/m_date/p").append(stageId).append(".DAT").toString());
            cameraX = 0;
            cameraY = 0;
            SaveData.loadSceneData();
            if (hpFrame == null) {
                hpFrame = ImageLoader.loadImage("/UI/hpkuang.png");
            }
            // The hundreds digit of stageId picks the tile set. Stage 301 is group 3, which uses
            // map3_*.png, and group 4 reuses the set of group 2.
            int mapGroup = stageId / 100;
            // tile set used by each stage group
            int[] mapIds = { 0, 1, 2, 3, 2, 5, 6, 3 };
            TileMap.loadTiles(
                    new StringBuffer().append("/m_image/map").append(mapIds[mapGroup]).append("_1.png").toString(),
                    new StringBuffer().append("/m_image/map").append(mapIds[mapGroup]).append("_2.png").toString(),
                    new StringBuffer().append("/m_image/map").append(mapIds[mapGroup]).append("_3.png").toString(),
                    false);
            if (mapGroup == 1) {
                cgImages[1] = ImageLoader.loadImage("/CG/light.png");
            }
            loadActorImages();
            loadHeroImages();
            sceneRenderer.buildScene();
            playerUi.chooseDominantElement();
            sceneRenderer.beginScene();
            battlePhase = 4;
            return;
        }
        // Phase 4 loads the stage script unless the scene is locked, then draws and updates once
        // so the first frame exists before the screen opens.
        if (battlePhase == 4) {
            if (!sceneLocked) {
                StageLoader.loadStage(stageId);
            }
            stageController.draw();
            stageController.update();
            battlePhase = 5;
            return;
        }
        // Phase 5 waits here while any opening dialog is shown. Then the opening transition
        // starts.
        if (battlePhase == 5) {
            if (dialogActive) {
                drawDialogBox();
                return;
            }
            Painter.startTransition();
            battlePhase = 8;
            return;
        }
        // Phase 8 reveals the scene, drawing it under each transition step.
        if (battlePhase == 8) {
            TileMap.paint(cameraX, cameraY, gfx);
            sceneRenderer.renderScene();
            if (!Painter.stepTransition(gfx)) {
                battlePhase = 9;
            }
            return;
        }
        // Phase 9 rewinds the phase for the next stage, starts the stage music and hands over to
        // normal play in state 7.
        if (battlePhase == 9) {
            battlePhase = 0;
            playMusic(1);
            state = 7;
        }
    }

    /**
     * Track 0 is the title music. Track 1 is stage music: stage group 1 uses file 1 or 2 depending
     * on Player.counters[22], and other groups use file 3. With music off, every call just stops
     * playback.
     */
    private static void playMusic(int track) {
        if (musicOn) {
            switch (track) {
                case 0:
                    musicPlayer.play(GameText.musicFiles[0], true, 1);
                    return;
                case 1:
                    // Group 1 switches tracks once Player.counters[22] is 1.
                    if (stageId / 100 == 1) {
                        if (Player.counters[22] == 1) {
                            musicPlayer.play(GameText.musicFiles[1], true, 1);
                            return;
                        }
                        musicPlayer.play(GameText.musicFiles[2], true, 1);
                        return;
                    }
                    musicPlayer.play(GameText.musicFiles[3], true, 1);
                    break;
                default:
                    break;
            }
            return;
        }
        musicPlayer.stop();
    }

    /**
     * pauseRequested stays set until clearPauseRequest is called, while paused is cleared by the
     * next key in checkKey.
     */
    public static void pauseGame() {
        musicPlayer.stop();
        paused = true;
        pauseRequested = true;
    }

    public static void clearPauseRequest() {
        pauseRequested = false;
    }

    /**
     * Clears all three key words along with setting the delay, so no press made before the delay
     * counts afterwards.
     */
    public static void setFrameDelay(int delay) {
        frameDelay = delay;
        keysLast = 0;
        keysPressed = 0;
        keysDown = 0;
    }

    /**
     * A speed given here limits keyHit to masks that share a bit with it, until a matching key
     * locks input (see consumeKey).
     */
    public static void setSpeed(int speed) {
        MainCanvas.frameLock = speed;
    }

    /**
     * Turns a key code into this class's bit mask. Direction and action codes return two bits:
     * their own bit plus the bit of a digit key. For example, -1 gives 0x404, which holds the '2'
     * bit 4, and -5 gives 0x4020, which holds the '5' bit 32. A mask for either bit then matches
     * both keys.
     */
    public static int checkKey(int key) {
        // The first key after a pause only unpauses and is reported as 0. Music restarts except in
        // states 9 and 20, whose screens run with music stopped.
        if (paused) {
            paused = false;
            if (musicOn && state != 9 && state != 20) {
                musicPlayer.play(musicPlayer.currentTrack, musicPlayer.looping, 1);
            }
            return 0;
        }
        switch (key) {
            case -1:
                return 0x404;
            case -2:
                return 0x900;
            case -3:
                return 0x1010;
            case -4:
                return 0x2040;
            case -5:
                return 0x4020;
            case -6:
                return 0x8000;
            case -7:
                return 0x10000;
            default:
                // Codes 48–57 are the characters '0'–'9' and map to bits 1 to 512. '#' (35) and
                // '*' (42) get 0x80000 and 0x40000, and unknown codes give 0.
                switch (key) {
                    case 35:
                        return 0x80000;
                    case 42:
                        return 0x40000;
                    case 48:
                        return 1;
                    case 49:
                        return 2;
                    case 50:
                        return 4;
                    case 51:
                        return 8;
                    case 52:
                        return 16;
                    case 53:
                        return 32;
                    case 54:
                        return 64;
                    case 55:
                        return 128;
                    case 56:
                        return 256;
                    case 57:
                        return 512;
                    default:
                        return 0;
                }
        }
    }

    /**
     * True when keys and mask share a bit.
     */
    private static boolean consumeKey(int keys, int mask) {
        if ((keys & mask) != 0) {
            if (frameLock > 0) {
                // no key uses this bit, so all further input stays blocked
                frameLock = 0x100000;
            }
            return true;
        }
        return false;
    }

    /**
     * Reports a key first pressed this frame whose bits meet mask. It is called once per check, so
     * a screen can test several masks against the same keysPressed in one frame.
     */
    public static boolean keyHit(int mask) {
        if (isInputBlocked(mask)) {
            return false;
        }
        return consumeKey(keysPressed, mask);
    }

    /**
     * Looks only at keysPressed and ignores frameLock, so it matches the same new presses as
     * keyHit without ever setting or obeying the lock.
     */
    public static boolean isKeyHeld(int mask) {
        if ((keysPressed & mask) != 0) {
            return true;
        }
        return false;
    }

    /**
     * A key counts as released in the frame its release arrives, before render clears keysDown.
     */
    public static boolean isKeyReleased(int mask) {
        return clearKeysFlag != 0 && (keysDown & mask) != 0 && !isInputBlocked(mask);
    }

    /**
     * The game-control helpers from here on refuse all input while a dialog, a busy stage
     * controller or a locked scene is active, so play keys never leak through story or loading
     * screens. 16416 is 0x4020, the action code together with the '5' bit.
     */
    static boolean keyFire(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = current ? keysPressed : keysLast)) {
            return false;
        }
        return consumeKey(keys, 16416);
    }

    /**
     * 2304 is 0x900, down together with the '8' bit. With current false, the previous frame's keys
     * are tested instead.
     */
    static boolean keyDown(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = current ? keysPressed : keysLast)) {
            return false;
        }
        return consumeKey(keys, 2304);
    }

    /**
     * 1028 is 0x404, up together with the '2' bit. This helper always tests keysPressed.
     */
    static boolean keyUp(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 1028);
    }

    /**
     * 4112 is 0x1010, left together with the '4' bit.
     */
    static boolean keyLeftPressed(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = current ? keysPressed : keysLast)) {
            return false;
        }
        return consumeKey(keys, 4112);
    }

    /**
     * 8256 is 0x2040, right together with the '6' bit.
     */
    static boolean keyRightPressed(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = current ? keysPressed : keysLast)) {
            return false;
        }
        return consumeKey(keys, 8256);
    }

    /**
     * The single-digit helpers below test one digit bit: 2 is '1', 8 is '3', 128 is '7', 512 is
     * '9', 1 is '0', 0x40000 is '*' and 0x80000 is '#'.
     */
    static boolean isKey1(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 2);
    }

    static boolean isKey3(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 8);
    }

    static boolean isKey7(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 128);
    }

    static boolean isKey9(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 512);
    }

    static boolean isKey0(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 1);
    }

    static boolean isKeyStar(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 0x40000);
    }

    static boolean isKeyHash(boolean current) {
        if (dialogActive || stageController.busy || sceneLocked) {
            return false;
        }
        int keys;
        if (isInputBlocked(keys = keysPressed)) {
            return false;
        }
        return consumeKey(keys, 0x80000);
    }

    /**
     * The raw helpers below skip both the dialog checks and frameLock, so they still answer while
     * play input is refused. Only this one reads keysLast when current is false.
     */
    static boolean isActionHeld(boolean current) {
        int keys;
        if (((keys = current ? keysPressed : keysLast) & 0x4020) != 0) {
            return true;
        }
        return false;
    }

    static boolean isDownRaw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x900) != 0) {
            return true;
        }
        return false;
    }

    static boolean isUpRaw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x404) != 0) {
            return true;
        }
        return false;
    }

    static boolean isLeftRaw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x1010) != 0) {
            return true;
        }
        return false;
    }

    static boolean isRightRaw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x2040) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey7Raw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x80) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey9Raw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 0x200) != 0) {
            return true;
        }
        return false;
    }

    static boolean isKey0Raw(boolean current) {
        int keys;
        if (((keys = keysPressed) & 1) != 0) {
            return true;
        }
        return false;
    }

    /**
     * Example: with frameLock 0x4020, keyHit(0x8000) is refused but keyHit(49184) passes, since
     * 49184 includes 0x4020. With frameLock 0, nothing is blocked.
     */
    private static boolean isInputBlocked(int mask) {
        if (frameLock > 0 && (frameLock & mask) == 0) {
            return true;
        }
        return false;
    }

    /**
     * Builds all 67 animations and a matching empty array of actor images. Actor images are filled
     * later by loadAssets, loadActorImages and loadHeroImages.
     */
    private void loadAnimations() {
        animations = new Animation[67];
        actorImages = new Image[67];
        for (int i = 0; i < 67; i++) {
            Animation anim = new Animation();
            animations[i] = anim;
            loadAnimation(i, anim);
        }
    }

    /**
     * Reads "/anim/<index>.anim" into anim. Any failure, including a missing resource, is only
     * printed, and anim is left as it was.
     */
    private void loadAnimation(int index, Animation anim) {
        try {
            DataInputStream stream = new DataInputStream(
                    this.getClass().getResourceAsStream(
                            new StringBuffer().append("/anim/").append(index).append(".anim").toString()));
            anim.load(stream, index);
            stream.close();
            return;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("LoadAnim:err-ID=").append(index).toString());
            return;
        }
    }

    /**
     * Sets the flag that render copies into repaintLast at the end of the frame, so it takes
     * effect one frame after this call.
     */
    final void setRepaintFlag(boolean flag) {
        repaintFlag = flag;
    }

    /**
     * Builds the reward wheel from the stage, the result rank and the chosen difficulty, then
     * switches to state 51. Prize sizes grow with all three factors.
     */
    private void prepareRewardWheel() {
        int stageIndex = Player.currentStage;
        int difficulty = Player.getResultRank();
        int level = Player.rewardLevel + 1;
        rewardCounts = null;
        System.gc();
        rewardIndex = 0;
        scrollOffset = 0;
        wheelPhase = 0;
        // Example: stage 2 at rank 1 has count 18. The array has 23 slots, and entries 2–19 hold 8
        // small crystal prizes, 5 large ones and 5 copies of item stageSlotsBonus[2][1] = 5.
        int count = stageSlots[stageIndex][difficulty];
        rewardCounts = new int[count + 5];
        int used = 2;
        for (int i = 0; i < 8; i++) {
            // Crystal rewards are stored as negative numbers so they can share the array with item
            // ids, which are zero or more; drawRewardWheel and the stop check tell them apart by sign.
            // For stage 2, level 1 and difficulty 0 each small prize is -40.
            rewardCounts[i + 2] = -(stageIndex * level * (difficulty + 1) * 20);
        }
        used += 8;
        for (int i = 0; i < 5; i++) {
            // Large prizes are 2.5 times the small ones: the same example at level 1 gives -80 for
            // small prizes and -200 for large ones.
            rewardCounts[i + 10] = -(stageIndex * level * (difficulty + 1) * 50);
        }
        used += 5;
        if (count > 13) {
            for (int i = 0; i < 5; i++) {
                rewardCounts[i + 15] = stageSlotsBonus[stageIndex][difficulty];
            }
            used += 5;
            if (count > 18) {
                for (int i = 0; i < 2; i++) {
                    rewardCounts[i + 20] = stageSlotsExtra[stageIndex][difficulty];
                }
                used += 2;
            }
        }
        // Only entries 2 to used − 1 are shuffled, so the wrap slots at both ends are written
        // afterwards from the shuffled result.
        InputSource.shuffle(rewardCounts, 2, used - 1);
        InputSource.shuffle(rewardCounts, 2, used - 1);
        InputSource.shuffle(rewardCounts, 2, used - 1);
        // wrap the wheel so the visible rows continue past both ends
        rewardCounts[0] = rewardCounts[used - 2];
        rewardCounts[1] = rewardCounts[used - 1];
        rewardCounts[used++] = rewardCounts[2];
        rewardCounts[used++] = rewardCounts[3];
        rewardCounts[used] = rewardCounts[4];
        state = 51;
    }

    /**
     * Draws six wheel rows 22 pixels apart, clipped to a 115-pixel window, and moves through the
     * wheel phases: 0 waits for a start, 1 speeds up, 2 slows down and picks a prize, 3 waits for
     * the prize message and then opens the map.
     */
    private void drawRewardWheel() {
        Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
        int stageIndex = Player.currentStage;
        int difficulty = Player.getResultRank();
        Painter.drawImage(gfx, splashImages[2], 0, 0);
        playerUi.drawSprite(0, 0, 68);
        Painter.setClip(gfx, 37, 47, 100, 115);
        // The sign of each entry picks how it is shown: negative entries as a crystal amount,
        // others as item names. Row i sits at 48 + 22i − scrollOffset, so the sixth row fills the
        // gap left as the wheel scrolls.
        for (int i = 0; i < 6; i++) {
            if (rewardCounts[i + rewardIndex] < 0) {
                TextDialog.drawCenteredOutlinedText(gfx,
                        new StringBuffer().append(-rewardCounts[i + rewardIndex]).append(" крист.").toString(),
                        -1, 48 - scrollOffset + (22 - FontMetrics.lineHeight >> 1) + i * 22, 13223101, 1778207,
                        20);
            } else {
                TextDialog.drawCenteredOutlinedText(gfx, Player.getItemName(rewardCounts[i + rewardIndex]), -1,
                        48 - scrollOffset + (22 - FontMetrics.lineHeight >> 1) + i * 22, 13223101, 1778207, 20);
            }
        }
        playerUi.drawSprite(0, 0, 69 + animFrame);

        switch (wheelPhase) {
            case 0:
                drawCaption("Нов.", null);
                if (keyHit(49184)) {
                    scrollSpeed = 0;
                    wheelPhase = 1;
                    forcedPrize = -1;
                    // When Player.counters[10] is 2 the spin is forced to stop on a value of 0; the
                    // counter is then raised so this happens only once.
                    if (Player.counters[10] == 2) {
                        forcedPrize = 0;
                        Player.counters[10]++;
                        return;
                    }
                }
                break;
            // Speed rises by 1 per frame up to 11 pixels per frame, so full speed is reached after
            // 11 frames.
            case 1:
                if (InputSource.everyFrames(3)) {
                    animFrame++;
                    animFrame %= 3;
                }
                if (scrollSpeed < 11) {
                    scrollSpeed++;
                }
                scrollOffset += scrollSpeed;
                // A wrap moves the window one entry on. rewardIndex returns to 0 at the count,
                // where slots 0–1 and the trailing copies make the seam invisible.
                if (scrollOffset >= 22) {
                    scrollOffset -= 22;
                    rewardIndex++;
                    if (rewardIndex >= stageSlots[stageIndex][difficulty]) {
                        rewardIndex = 0;
                    }
                }
                drawCaption("Ост.", null);
                if (keyHit(49184)) {
                    wheelPhase = 2;
                    return;
                }
                break;
            // Speed falls by 1 per frame down to 1. At that speed scrollOffset hits exactly 0 once
            // every 22 frames, so the stop test below is always reached again.
            case 2:
                if (InputSource.everyFrames(3)) {
                    animFrame++;
                    animFrame %= 3;
                }
                if (scrollSpeed > 1) {
                    scrollSpeed--;
                }
                scrollOffset += scrollSpeed;
                if (scrollOffset >= 22) {
                    scrollOffset -= 22;
                    rewardIndex++;
                    if (rewardIndex >= stageSlots[stageIndex][difficulty]) {
                        rewardIndex = 0;
                    }
                }
                // A stop is tried only when a row lines up exactly, and then only when a prize is
                // forced or InputSource.oneIn(3) agrees.
                if (scrollOffset == 0 && (forcedPrize >= 0 || InputSource.oneIn(3))) {
                    // The candidate is the third drawn row (i = 2), the one near the middle of the
                    // clip window. Math.abs turns a crystal entry into its amount and leaves an
                    // item id unchanged.
                    int abs = Math.abs(rewardCounts[2 + rewardIndex]);
                    // With a forced prize, a row that does not match is passed over and the wheel
                    // keeps turning at its lowest speed.
                    if (forcedPrize < 0 || forcedPrize == abs) {
                        animFrame = 0;
                        wheelPhase = 3;
                        scrollSpeed = 0;
                        forcedPrize = -1;
                        if (rewardCounts[2 + rewardIndex] < 0) {
                            playerUi.showMessage(new StringBuffer().append("Получено: ").append(abs)
                                    .append(" крист.").toString());
                            Player.addCrystals(abs);
                            return;
                        }
                        playerUi.showMessage(new StringBuffer().append("Получено: ")
                                .append(Player.getItemName(abs)).toString());
                        Player.addItem(abs, 1);
                    }
                    return;
                }
                break;
            // Phase 3 leaves for the world map only after the prize message has been dismissed.
            case 3:
                if (dialogActive) {
                    playerUi.updateMessageBox(176);
                    return;
                }
                enterMap();
                break;
            default:
                break;
        }
    }

    /**
     * Marks the tile map as unloaded and shows the result screen, whose confirm leads on to the
     * reward wheel.
     */
    static void openResultScreen() {
        TileMap.unloaded = true;
        state = 50;
    }

    /**
     * The stage's last wave is beaten: play goes on as through the stage's exit.
     */
    static void stageCleared() {
        StageLoader.jumpToStage(0, 0);
    }

    /**
     * Buy list. The description header is drawn only while a list is showing (shopState below 100)
     * and there is at least one item.
     */
    private void drawShop(int x, int y) {
        Painter.drawImage(gfx, splashImages[2], x, y);
        drawArrows(true, true);
        playerUi.drawSprite(0, 0, 36);
        Painter.drawNumber(gfx, moneyImage, Player.money, x + 92, y + 192, 7, 7, 2);
        playerUi.drawShortItemList(gfx, shopItemIds, x + 15, y + 97, 145, 78, true);
        // The entry at the scroll position is read from shopItemIds, so the header assumes the
        // scroll stays inside the list built for it.
        if (shopItemIds != null && shopItemIds.length > 0 && shopState < 100) {
            playerUi.drawHeaderText(
                    Player.getItemDescription(shopItemIds[playerUi.getScrollPosition()], 0, true, true),
                    122, 48, y + 33);
        }
    }

    /**
     * Sell list. Unlike the buy list it shows a "no data" header when nothing is owned, and that
     * header is hidden on the confirmation step as well.
     */
    private void drawInventory(int x, int y) {
        Painter.drawImage(gfx, splashImages[2], x, y);
        drawArrows(true, true);
        playerUi.drawSprite(0, 0, 36);
        Painter.drawNumber(gfx, moneyImage, Player.money, x + 92, y + 192, 7, 7, 2);
        playerUi.drawShortItemList(gfx, shopItemIds, x + 15, y + 97, 145, 78, false);
        if (shopState < 100) {
            if (shopItemIds != null && shopItemIds.length > 0) {
                playerUi.drawHeaderText(
                        Player.getItemDescription(shopItemIds[playerUi.getScrollPosition()], 0, true, true),
                        122, 48, y + 33);
                return;
            }
            playerUi.drawHeaderText("Нет сведений.", 122, 48, y + 33);
        }
    }

    /**
     * Quantity box for buying (mode 0) or selling (mode 1), with a running total. It also handles
     * the box's keys: Back divides shopState by 10, and confirm multiplies it by 10 to reach the
     * yes/no step.
     */
    private void drawPriceBox(int mode) {
        Painter.drawPanel(gfx, 0, 74, 176, 60, new int[] { 1778207, 14416364 });
        Painter.drawPanel(gfx, 2, 76, 172, 56, new int[] { 14416364, 10542272 });
        gfx.setColor(7581604);
        gfx.fillRect(4, 82, 64, 20);
        gfx.fillRect(69, 82, 101, 20);
        Painter.drawRegion(gfx, pointImage, 114, 73, 11, 11, 22, 0);
        Painter.drawRegion(gfx, pointImage, 114, 99, 11, 11, 33, 0);
        TextDialog.drawText(gfx, "Кол-во ",
                4 + (64 - FontMetrics.font.stringWidth("Кол-во ") >> 1), 82 + (20 - FontMetrics.lineHeight >> 1),
                4600143, 10542272, 20);
        TextDialog.drawText(gfx, String.valueOf(buyAmount),
                69 + (101 - FontMetrics.font.stringWidth(String.valueOf(buyAmount)) >> 1),
                82 + (20 - FontMetrics.lineHeight >> 1), 4600143, 10542272, 20);
        if (mode == 0) {
            TextDialog.drawText(gfx,
                    new StringBuffer().append("Всего ")
                            .append(Player.buyPrice(shopItemIds[playerUi.getScrollPosition()]) * buyAmount)
                            .append(" крист.").toString(),
                    -1, 112, 16776967, 4600143, 20);
        } else if (mode == 1) {
            int total;
            // A negative sale price is shown as a total of 0. handleBuy later refuses such a sale
            // because its total is not positive.
            if ((total = Player.sellPrice(shopItemIds[playerUi.getScrollPosition()]) * buyAmount) < 0) {
                total = 0;
            }
            TextDialog.drawText(gfx,
                    new StringBuffer().append("Всего ").append(total).append(" крист.").toString(),
                    -1, 112, 16776967, 4600143, 20);
        }
        if (keyHit(65536)) {
            buyAmount = 1;
            shopState /= 10;
        } else if (keyHit(49184)) {
            TextDialog.reset(false);
            shopState *= 10;
        } else if (keyHit(6416)) {
            if (buyAmount > 1) {
                buyAmount--;
            }
        } else if (keyHit(9284)) {
            // Buying has no upper limit here, since funds are checked only on confirmation.
            // Selling stops at Player.itemCount for the highlighted item.
            if (mode == 0) {
                buyAmount++;
            } else if (mode == 1 && buyAmount < Player.itemCount(shopItemIds[playerUi.getScrollPosition()])) {
                buyAmount++;
            }
        }
    }

    /**
     * Confirmation step for buying (mode 0) or selling (mode 1). The choice shows a result
     * message, and shopState drops by 100, back to the list, once updateMessageBox finishes with
     * it.
     */
    private void handleBuy(int mode) {
        if (mode == 0) {
            // This check comes first so that, after a choice, later frames only drive the message
            // box and never ask the question again.
            if (dialogActive) {
                if (playerUi.updateMessageBox(176)) {
                    shopState /= 100;
                }
                return;
            }
            switch (playerUi.showYesNoDialog("Купить?", "Да", "Нет")) {
                case 1: {
                    int cost;
                    // Cost is the unit price times buyAmount, e.g. 30 × 4 = 120. Money is spent
                    // and items are added only if Player.hasFunds accepts the whole amount.
                    if (Player.hasFunds(cost = Player.buyPrice(shopItemIds[playerUi.getScrollPosition()]) * buyAmount)) {
                        Player.spendMoney(cost);
                        Player.addItem(shopItemIds[playerUi.getScrollPosition()], buyAmount);
                        playerUi.showMessage(new StringBuffer().append("Куплено: ")
                                .append(Player.getItemName(shopItemIds[playerUi.getScrollPosition()]))
                                .append("x").append(buyAmount).toString());
                    } else {
                        playerUi.showMessage("Чего-то не хватает!");
                    }
                    // buyAmount is reset on both success and failure, so the next item starts at
                    // 1.
                    buyAmount = 1;
                    return;
                }
                case 2:
                    shopState /= 100;
                    buyAmount = 1;
                    TextDialog.reset(false);
                    break;
                default:
                    break;
            }
            return;
        }
        if (mode == 1) {
            if (dialogActive) {
                if (playerUi.updateMessageBox(176)) {
                    shopState /= 100;
                }
                return;
            }
            int choice = playerUi.showYesNoDialog("Продать?", "Да", "Нет");
            System.out.println(new StringBuffer().append("ID=").append(shopItemIds[playerUi.getScrollPosition()])
                    .append("MAX=").append(shopItemIds.length).toString());
            switch (choice) {
                case 1: {
                    int income;
                    // The sale goes through only when the total is positive. Crystals are added
                    // first, then the count is lowered by buyAmount.
                    if ((income = Player.sellPrice(shopItemIds[playerUi.getScrollPosition()]) * buyAmount) > 0) {
                        Player.addCrystals(income);
                        Player.changeItem(shopItemIds[playerUi.getScrollPosition()], buyAmount, -1);
                        playerUi.resetScroll();
                        playerUi.showMessage(new StringBuffer().append("Продано! ").append(income)
                                .append(" крист.").toString());
                        // The list is rebuilt after a sale because a sold-out item leaves the
                        // owned groups. The scroll was already reset above to stay inside the new
                        // list.
                        shopItemIds = null;
                        buildAllItems();
                    } else {
                        playerUi.showMessage("Не продается!");
                    }
                    buyAmount = 1;
                    return;
                }
                case 2:
                    shopState /= 100;
                    buyAmount = 1;
                    TextDialog.reset(false);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Two passes over all item types: the first counts items with flag 4, the second fills an
     * array of exactly that size in id order. With no such item the method returns before
     * allocating, and shopItemIds stays as it was.
     */
    private void buildShopItems() {
        int count = 0;
        for (int i = 0; i < Player.itemTypeCount(); i++) {
            if ((Player.getItemFlags(i) & 4) != 0) {
                count++;
            }
        }
        if (count == 0) {
            return;
        }
        shopItemIds = new short[count];
        int idx = 0;
        for (short s = 0; s < Player.itemTypeCount(); s++) {
            if ((Player.getItemFlags(s) & 4) != 0) {
                shopItemIds[idx++] = s;
            }
        }
    }

    /**
     * Concatenates the three owned-item groups in order. Example: group sizes 2, 3 and 1 put group
     * 0 at indices 0–1, group 1 at 2–4 and group 2 at 5, each read from index 0 of its own group.
     */
    private void buildAllItems() {
        int total;
        // If all groups are empty the method returns early and shopItemIds keeps its current
        // value, which is null after a list is left or after a sale.
        if ((total = Player.firstGroupCount() + Player.secondGroupCount() + Player.thirdGroupCount()) == 0) {
            return;
        }
        shopItemIds = new short[total];
        int index;
        for (index = 0; index < Player.firstGroupCount(); index++) {
            shopItemIds[index] = Player.getItemAt(0, index);
        }
        int start = index;
        for (; index < start + Player.secondGroupCount(); index++) {
            shopItemIds[index] = Player.getItemAt(1, index - start);
        }
        int start2 = index;
        for (; index < start2 + Player.thirdGroupCount(); index++) {
            shopItemIds[index] = Player.getItemAt(2, index - start2);
        }
    }

    /**
     * The shop always opens on its root menu with the cursor on the first entry.
     */
    final void openShop() {
        shopState = 0;
        shopCursor = 0;
        state = 14;
    }

    /**
     * Frees stage images without releasing scene data and records the film id. State 4 only logs
     * that id each frame.
     */
    public final void enterStage(int id) {
        resetActors(false);
        filmId = id;
        state = 4;
    }

    /**
     * Loads the world map backdrop after releasing the stage, and starts any stage script recorded
     * in Player.pendingStageId once, setting it back to -1.
     */
    public final void enterMap() {
        musicPlayer.stop();
        resetActors(true);
        mapBackground = ImageLoader.loadImage("/UI/mapworld.png");
        TileMap.unloaded = true;
        state = 19;
        if (Player.pendingStageId >= 0) {
            StageLoader.loadStage(Player.pendingStageId);
            Player.pendingStageId = -1;
        }
    }

    /**
     * World map. It draws the stage markers, the blinking of newly opened stages and the clear
     * marks, then handles overlays, the difficulty choice and stage selection, in that order of
     * priority.
     */
    private void drawStageMap() {
        Painter.drawImage(gfx, mapBackground, 0, 0);
        for (int i = 1; i < Player.stageStates.length; i++) {
            // Stages whose state is 10 or more are not drawn. State 0 is open, states 2–9 are
            // still blinking open, and state 1 is drawn as nothing.
            if (Player.stageStates[i] < 10) {
                if (Player.stageStates[i] == 0) {
                    playerUi.drawSpriteShadow(0, 0, i + 36);
                    if (Player.clearedDifficulties[i] > 0) {
                        playerUi.drawSpriteShadow(mapPointCoords[i << 1], mapPointCoords[(i << 1) + 1] - 4, 45);
                        // Each cleared difficulty j has three consecutive sprite ids starting at
                        // 46 + 3j, and the best grade picks one. Difficulty 1 with grade 2 draws
                        // sprite 51.
                        for (int j = 0; j < Player.clearedDifficulties[i]; j++) {
                            playerUi.drawSpriteShadow(mapPointCoords[i << 1], mapPointCoords[(i << 1) + 1] - 4,
                                    46 + j * 3 + Player.bestGrades[i][j]);
                        }
                    }
                } else if (Player.stageStates[i] > 1 && Player.stageStates[i] <= 9) {
                    // blink a newly opened stage before it settles
                    if (Player.stageStates[i] % 2 == 0) {
                        playerUi.drawSpriteShadow(0, 0, i + 36);
                    }
                    Player.stageStates[i]--;
                    if (Player.stageStates[i] == 1) {
                        Player.stageStates[i] = 0;
                    }
                }
            }
        }
        // The pending-stage marker uses sprites 55–56 and the current-stage marker sprites 43–44,
        // both driven by animFrame.
        if (Player.pendingStage >= 0) {
            playerUi.drawSpriteShadow(mapPointCoords[Player.pendingStage << 1],
                    mapPointCoords[(Player.pendingStage << 1) + 1], 55 + animFrame);
        }
        playerUi.drawSpriteShadow(mapPointCoords[Player.currentStage << 1],
                mapPointCoords[(Player.currentStage << 1) + 1], 43 + animFrame);
        if (InputSource.everyFrames(3)) {
            animFrame++;
            animFrame %= 2;
        }
        TextDialog.drawText(gfx, GameText.stageNames[Player.currentStage], -1,
                181 + (22 - FontMetrics.lineHeight >> 1), 16777165, 4923904, 20);
        // Dialogs and queued messages replace the rest of the map logic, so a stage cannot be
        // chosen while one is showing.
        if (dialogActive) {
            drawDialogBox();
            return;
        }
        if (playerUi.messagePending) {
            playerUi.drawMessageQueue();
            return;
        }
        if (choosingDifficulty) {
            int choice = 0;
            int result;
            // With one difficulty cleared, a two-button dialog offers easy and medium. With two or
            // three cleared, three buttons are drawn and handled here.
            switch (Player.clearedDifficulties[Player.currentStage]) {
                case 1:
                    result = playerUi.showConfirmDialog("Легк.", "Сред.");
                    choice = result;
                    break;
                case 2:
                case 3: {
                    GameMenu menu = playerUi;
                    String hard = "Слож.";
                    String medium = "Сред.";
                    String easy = "Легк.";
                    Painter.drawPanel(gfx, 6, 83, 164, 42, new int[] { 1778207, 14416364 });
                    Painter.drawPanel(gfx, 9, 86, 158, 36, new int[] { 14416364, 7581604 });
                    if (menu.buttonFocus == 0) {
                        Painter.drawPanel(gfx, 14, 93, 46, 25, new int[] { 0, 12630930 });
                    } else if (menu.buttonFocus == 1) {
                        Painter.drawPanel(gfx, 60, 93, 46, 25, new int[] { 0, 12630930 });
                    } else if (menu.buttonFocus == 2) {
                        Painter.drawPanel(gfx, 106, 93, 46, 25, new int[] { 0, 12630930 });
                    }
                    TextDialog.drawShadowedText(gfx, easy, 14 + (46 - FontMetrics.font.stringWidth(easy) >> 1),
                            93 + (25 - FontMetrics.lineHeight >> 1), 15259487, 4600143, 20);
                    TextDialog.drawShadowedText(gfx, medium, 60 + (46 - FontMetrics.font.stringWidth(medium) >> 1),
                            93 + (25 - FontMetrics.lineHeight >> 1), 15259487, 4600143, 20);
                    TextDialog.drawShadowedText(gfx, hard, 106 + (46 - FontMetrics.font.stringWidth(hard) >> 1),
                            93 + (25 - FontMetrics.lineHeight >> 1), 15259487, 4600143, 20);
                    // Confirm turns the focused button 0, 1 or 2 into choice 1, 2 or 3 and puts
                    // the focus back on the first button for next time.
                    if (keyHit(0x8000 | 0x4020)) {
                        TextDialog.reset(false);
                        if (menu.buttonFocus == 0) {
                            menu.buttonFocus = 0;
                            result = 1;
                        } else if (menu.buttonFocus == 1) {
                            menu.buttonFocus = 0;
                            result = 2;
                        } else {
                            menu.buttonFocus = 0;
                            result = 3;
                        }
                        choice = result;
                        break;
                    }
                    if (keyHit(4112)) {
                        if (menu.buttonFocus > 0) {
                            menu.buttonFocus--;
                        }
                    } else if (keyHit(8256) && menu.buttonFocus < 2) {
                        menu.buttonFocus++;
                    }
                    result = 0;
                    choice = result;
                    break;
                }
                default:
                    break;
            }
            // The choice becomes Player.rewardLevel (choice − 1), which prepareRewardWheel later
            // adds 1 to. The first wave of the selected stage is loaded: stage index 2 gives
            // stageId 301.
            if (choice > 0) {
                Player.rewardLevel = choice - 1;
                stageId = (Player.currentStage + 1) * 100 + 1;
                stageVariant = 1;
                choosingDifficulty = false;
                state = 2;
            }
            // Back is checked even on the frame a choice is made, but it only closes the chooser.
            if (keyHit(65536)) {
                choosingDifficulty = false;
            }
            return;
        }
        // The stage controller runs first, and a locked scene then blocks selection, so map
        // scripts finish before the player can pick a stage.
        stageController.update();
        if (sceneLocked) {
            return;
        }
        // Only an open stage (state 0) can be entered. Without any cleared difficulty it starts
        // straight away at reward level 0.
        if (keyHit(49184)) {
            if (Player.stageStates[Player.currentStage] == 0) {
                if (Player.clearedDifficulties[Player.currentStage] > 0) {
                    choosingDifficulty = true;
                    return;
                }
                Player.rewardLevel = 0;
                stageId = (Player.currentStage + 1) * 100 + 1;
                stageVariant = 1;
                state = 2;
            }
        } else if (keyHit(5140)) {
            if (--Player.currentStage < 0) {
                Player.currentStage = Player.stageStates.length - 1;
            }
        } else if (keyHit(10560) && ++Player.currentStage >= Player.stageStates.length) {
            Player.currentStage = 0;
        }
    }

    /**
     * Shows the character menu (state 17), marking the tile map as unloaded as the result screen
     * and pause menu do.
     */
    public final void openInventory() {
        TileMap.unloaded = true;
        state = 17;
    }

    /**
     * Leaving the character menu reloads the hero's images, since an element choice changes them.
     */
    static void closeMenu() {
        subState = 0;
        loadHeroImages();
    }

    /**
     * Drops all five hero images (actors 54–58) and actor 4, then loads the one matching
     * Player.element. Element 2 loads Actor56.png and Actor4-2.png. Element 4 leaves actor 4
     * without an image.
     */
    static void loadHeroImages() {
        for (int i = 54; i <= 58; i++) {
            actorImages[i] = null;
            animations[i].image = null;
        }
        actorImages[4] = null;
        animations[4].image = null;
        System.gc();
        int heroIndex = 54 + Player.element;
        actorImages[heroIndex] = ImageLoader.loadImage(
                new StringBuffer().append("/m_s_image/Actor").append(heroIndex).append(".png").toString());
        animations[heroIndex].reset();
        if (Player.element != 4) {
            actorImages[4] = ImageLoader.loadImage(
                    new StringBuffer().append("/m_s_image/Actor4-").append(Player.element).append(".png")
                            .toString());
            animations[4].reset();
        }
    }

    /**
     * The left and right arrows are the first two 15×15 cells of the title image, placed at the
     * bottom corners.
     */
    public final void drawArrows(boolean left, boolean right) {
        if (left) {
            Painter.drawRegion(gfx, titleImage, 13, 191, 15, 15, 0, 0);
        }
        if (right) {
            Painter.drawRegion(gfx, titleImage, 146, 191, 15, 15, 15, 0);
        }
    }

    /**
     * Centres text inside the 42-pixel strip at the bottom left, one text line above the screen's
     * bottom edge. The subtitle argument is not used.
     */
    private static void drawCaption(String text, String subtitle) {
        TextDialog.drawText(gfx, text, (42 - FontMetrics.font.stringWidth(text) >> 1),
                208 - FontMetrics.lineHeight, 15597476, 6362880, 20);
    }

    /**
     * Remembers the calling state so that leaving the save screen returns to it, and drawSaveMenu
     * picks its background from it.
     */
    public static void openSaveMenu() {
        lastState = state;
        state = 18;
    }

    /**
     * Three 172×56 slot boxes at y 3, 65 and 127. The selected slot gets a lighter overlay and a
     * white frame. Used slots show their stage name and save time, with minutes padded to two
     * digits (5 becomes "05"), and empty slots show a placeholder.
     */
    private void drawSaveMenu() {
        if (lastState == 5) {
            drawBackground();
        } else {
            Painter.drawImage(gfx, TileMap.tiles[2], 0, 0);
        }
        for (int i = 0; i < 3; i++) {
            gfx.setColor(0);
            if (i != saveSlot) {
                Painter.fillTranslucent(gfx, 2, 3 + i * 62, 172, 56, 2130706432);
            } else {
                Painter.fillTranslucent(gfx, 2, 3 + i * 62, 172, 56, Integer.MAX_VALUE);
            }
            if (saveSlot == i) {
                gfx.setColor(16777215);
                gfx.drawRect(2, 3 + i * 62, 172, 56);
                if (Player.slotUsed[i]) {
                    String levelText = new StringBuffer().append("Уровень: ")
                            .append(GameText.stageNames[Player.slotLevel[i]]).toString();
                    TextDialog.drawText(gfx, levelText, 4, 5 + i * 62, 0, 12369084, 20);
                    TextDialog.drawText(gfx, new StringBuffer().append("Дата: ").append(Player.slotDay[i])
                            .append("/").append(Player.slotMonth[i]).append(" Время: ").append(Player.slotHour[i])
                            .append(":").append(Player.slotMinute[i] < 10 ? "0" : "")
                            .append(Player.slotMinute[i]).toString(),
                            4, 5 + FontMetrics.lineHeight + i * 62, 0, 12369084, 20);
                } else {
                    TextDialog.drawText(gfx, "Пусто", -1, 3 + (56 - FontMetrics.lineHeight >> 1) + i * 62, 0,
                            12369084, 20);
                }
            } else {
                gfx.setColor(0);
                gfx.drawRect(2, 3 + i * 62, 172, 56);
                if (Player.slotUsed[i]) {
                    String levelText = new StringBuffer().append("Уровень: ")
                            .append(GameText.stageNames[Player.slotLevel[i]]).toString();
                    TextDialog.drawText(gfx, levelText, 4, 5 + i * 62, 15597476, 7553536, 20);
                    TextDialog.drawText(gfx, new StringBuffer().append("Дата: ").append(Player.slotDay[i])
                            .append("/").append(Player.slotMonth[i]).append(" Время: ").append(Player.slotHour[i])
                            .append(":").append(Player.slotMinute[i] < 10 ? "0" : "")
                            .append(Player.slotMinute[i]).toString(),
                            4, 5 + FontMetrics.lineHeight + i * 62, 15597476, 7553536, 20);
                } else {
                    TextDialog.drawText(gfx, "Пусто", -1, 3 + (56 - FontMetrics.lineHeight >> 1) + i * 62,
                            15597476, 7553536, 20);
                }
            }
        }
        TextDialog.drawFooter(gfx, "ОК", "Назад");

        // Each dialog phase also checks Back after its dialog, so a Back on the same frame cancels
        // to phase 0.
        switch (saveMenuPhase) {
            case 0:
                // On a used slot, load mode asks load-or-delete (5) and save mode asks
                // save-or-load (1). On an empty slot, load mode offers a new game (6) and save
                // mode offers to save (7).
                if (keyHit(49184)) {
                    if (Player.slotUsed[saveSlot]) {
                        TextDialog.reset(false);
                        if (pendingLoad) {
                            saveMenuPhase = 5;
                        } else {
                            saveMenuPhase = 1;
                        }
                    } else if (pendingLoad) {
                        saveMenuPhase = 6;
                    } else {
                        saveMenuPhase = 7;
                    }
                } else if (keyHit(65536)) {
                    state = lastState;
                    pendingLoad = false;
                }
                // Slot selection wraps over 0–2, using the same left-or-up and right-or-down masks
                // as the title menu.
                if (keyHit(5140)) {
                    saveSlot--;
                    if (saveSlot < 0) {
                        saveSlot = 2;
                    }
                } else if (keyHit(10560)) {
                    saveSlot++;
                    if (saveSlot > 2) {
                        saveSlot = 0;
                    }
                }
                break;
            // In this dialog the first button (1) saves, which leads to the overwrite check, and
            // the second button (2) loads.
            case 1: {
                int choice;
                if ((choice = playerUi.showConfirmDialog("Сохр.", "Загр.")) == 2) {
                    TextDialog.reset(false);
                    saveMenuPhase = 2;
                } else if (choice == 1) {
                    TextDialog.reset(false);
                    saveMenuPhase = 4;
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            case 2: {
                int choice;
                if ((choice = playerUi.showYesNoDialog("Загрузить?", "ОК", "Отм.")) == 1) {
                    if (state == 17) {
                        subState = 0;
                    }
                    // A load first resets everything to a new game, then overwrites it from the
                    // slot, and enters the prologue of the stageId that results.
                    startNewGame(true);
                    Player.loadSlot(saveSlot);
                    TextDialog.reset(false);
                    state = 2;
                    saveMenuPhase = 0;
                    pendingLoad = false;
                } else if (choice == 2) {
                    saveMenuPhase = 0;
                    TextDialog.reset(false);
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            case 3: {
                int choice;
                if ((choice = playerUi.showYesNoDialog("Удалить?", "ОК", "Отм.")) == 1) {
                    // The record store is named by the save key prefix followed by the slot
                    // number. Any failure to delete is ignored, and the slot is marked unused
                    // either way.
                    try {
                        RecordStore.deleteRecordStore(new StringBuffer().append(Player.saveKeyPrefix)
                                .append(saveSlot).toString());
                    } catch (RecordStoreException ex) {
                    }
                    Player.slotUsed[saveSlot] = false;
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                } else if (choice == 2) {
                    saveMenuPhase = 0;
                    TextDialog.reset(false);
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            // Overwrite and plain save (phase 7) both write the slot and return to browsing. The
            // slot display reads Player's slot arrays.
            case 4: {
                int choice;
                if ((choice = playerUi.showYesNoDialog("Перезаписать?", "ОК", "Отм.")) == 1) {
                    TextDialog.reset(false);
                    Player.writeSlot(saveSlot);
                    saveMenuPhase = 0;
                } else if (choice == 2) {
                    saveMenuPhase = 0;
                    TextDialog.reset(false);
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            // In load mode the first button loads through phase 2 and the second deletes through
            // phase 3.
            case 5: {
                int choice;
                if ((choice = playerUi.showConfirmDialog("Загр.", "Удал.")) == 1) {
                    TextDialog.reset(false);
                    saveMenuPhase = 2;
                } else if (choice == 2) {
                    TextDialog.reset(false);
                    saveMenuPhase = 3;
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            // A new game from an empty slot uses the same reset as a load, without reading a slot.
            case 6: {
                int choice;
                if ((choice = playerUi.showYesNoDialog("Начать новую игру?", "ОК", "Отм.")) == 1) {
                    if (state == 17) {
                        subState = 0;
                    }
                    startNewGame(true);
                    TextDialog.reset(false);
                    state = 2;
                    saveMenuPhase = 0;
                    pendingLoad = false;
                } else if (choice == 2) {
                    saveMenuPhase = 0;
                    TextDialog.reset(false);
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            case 7: {
                int choice;
                if ((choice = playerUi.showYesNoDialog("Сохранить игру?", "ОК", "Отм.")) == 1) {
                    TextDialog.reset(false);
                    Player.writeSlot(saveSlot);
                    saveMenuPhase = 0;
                } else if (choice == 2) {
                    saveMenuPhase = 0;
                    TextDialog.reset(false);
                }
                if (keyHit(65536)) {
                    TextDialog.reset(false);
                    saveMenuPhase = 0;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Opens the pause menu with the cursor on its first entry and stateTimer 0, so its backdrop is
     * drawn on the next frame. Music stays off until the player resumes.
     */
    public static void openMainMenu() {
        state = 9;
        menuCursor = 0;
        stateTimer = 0;
        musicPlayer.stop();
        TileMap.unloaded = true;
    }

    /**
     * Reuses state 9. gameOver switches its drawing and keys to the game-over choices.
     */
    public static void openGameOver() {
        stateTimer = 0;
        gameOver = true;
        state = 9;
    }

    /**
     * Starts the screen transition of a stage change: the screen closes (screenState 0), then the
     * stage controller loads the next scene in screenState 1.
     */
    static void startTransition() {
        Painter.resetTransition();
        screenState = 0;
    }

    /**
     * Loads one group of assets per frame, at progress 10 through 90, and draws the percentage and
     * a one-pixel bar before each step. Progress 0 loads nothing, and at 100 the title opens
     * without further increment, so loading takes eleven frames.
     */
    private void loadAssets() {
        drawBackground();
        TextDialog.drawText(gfx,
                new StringBuffer().append("Загрузка: ").append(loadProgress).append("%").toString(),
                -1, 158, 15597476, 6362880, 20);
        // The bar grows in proportion to progress: at 50% it is 176 × 50 / 100 = 88 pixels.
        int barWidth = 176 * loadProgress / 100;
        gfx.setColor(16711680);
        gfx.drawLine(0, 207, 176, 207);
        gfx.setColor(16777215);
        gfx.drawLine(0, 207, barWidth, 207);
        // The order matters: animations (step 10) exist before step 30 sets the UI sprite's image,
        // and actor images 0–9 (step 80) are loaded before any stage uses them.
        switch (loadProgress) {
            case 10:
                loadAnimations();
                // Index -1 loads "/anim/-1.anim" into uiSprite; a load failure is only logged.
                loadAnimation(-1, uiSprite);
                break;
            case 20:
                titleImage = ImageLoader.loadImage("/UI/title.png");
                dialogImage = ImageLoader.loadImage("/UI/dalog.png");
                keyImage = ImageLoader.loadImage("/UI/key.png");
                listIcon = ImageLoader.loadImage("/UI/listIcon.png");
                moneyImage = ImageLoader.loadImage("/UI/moneynum.png");
                pageArrowImage = ImageLoader.loadImage("/UI/pagearrow.png");
                break;
            case 30:
                if (splashImages[2] == null) {
                    splashImages[2] = ImageLoader.loadImage("/UI/splash2.png");
                }
                if (pointImage == null) {
                    pointImage = ImageLoader.loadImage("/UI/point.png");
                }
                uiSprite.image = ImageLoader.loadImage("/UI/muster.png");
                break;
            case 40:
                speedKeyImage = ImageLoader.loadImage("/UI/speedkey.png");
                hitFrame = ImageLoader.loadImage("/UI/hitkuang.png");
                coolImage = ImageLoader.loadImage("/UI/cool.png");
                powerImage = ImageLoader.loadImage("/UI/power.png");
                break;
            case 50:
                lineImages[0] = ImageLoader.loadImage("/UI/line1.png");
                lineImages[1] = ImageLoader.loadImage("/UI/line2.png");
                lineImages[2] = ImageLoader.loadImage("/UI/line3.png");
                break;
            case 60:
                actor5Image = ImageLoader.loadImage("/m_s_image/Actor5.png");
                for (int i = 0; i < hitNumImages.length; i++) {
                    hitNumImages[i] = ImageLoader.loadImage(
                            new StringBuffer().append("/UI/hitnum").append(i + 1).append(".png").toString());
                }
                break;
            case 70:
                playerUi.loadSoulImages();
                playerUi.loadFlowerImages();
                break;
            case 80:
                for (int i = 0; i < 10; i++) {
                    // Actor 4 is skipped because loadHeroImages loads it per element.
                    if (i != 4) {
                        actorImages[i] = ImageLoader.loadImage(
                                new StringBuffer().append("/m_s_image/Actor").append(i).append(".png").toString());
                    }
                }
                break;
            case 90:
                TileMap.createBuffer();
                break;
            // The progress reset lets a later visit to state 6 load everything again from the
            // start.
            case 100:
                loadProgress = 0;
                openTitleMenu();
                return;
            default:
                break;
        }
        // Runs after every step except 100, so each frame moves the bar by 10 percent.
        loadProgress += 10;
    }

    /**
     * Runs while reloadPending is set in state 7: it frees the stage, reloads splash images 1–3
     * and the title music, and calls StageLoader.enterScene with null. lastState 5 makes the save
     * screen use the title backdrop.
     */
    private void showSplash() {
        resetActors(true);
        for (int i = 1; i < splashImages.length; i++) {
            splashImages[i] = ImageLoader.loadImage(
                    new StringBuffer().append("/UI/splash").append(i).append(".png").toString());
        }
        playMusic(0);
        StageLoader.enterScene(null);
        lastState = 5;
    }

    /**
     * Title screen. The label strip for the cursor is drawn between two bouncing arrows, and
     * confirm acts on the 1-based cursor.
     */
    private void drawMenuScreen() {
        drawBackground();
        playerUi.drawProjectiles();
        Painter.fillTranslucent(gfx, 0, 158, 176, 21, 2130706432);
        int width = splashImages[3].getWidth();
        int x = 176 - width >> 1;
        // splashImages[3] is a column of 20-pixel label strips, and cursor c shows the strip at y
        // (c − 1) × 20, so cursor 3 uses y 40.
        Painter.drawRegion(gfx, splashImages[3], x, 158, width, 20, 0, (menuCursor - 1) * 20);
        Painter.drawImage(gfx, splashImages[1], x - 18 - spinPhase / 3 % 3, 159);
        Painter.drawRegionFlipped(gfx, splashImages[1], x + width + spinPhase / 3 % 3, 159, 18, 19, 0, 0);
        spinPhase++;
        spinPhase %= 12;
        playerUi.updateProjectiles(1);
        // Cursor 1 checks every save slot and opens the save screen in load mode. Cursors 2–4 open
        // the text page with the same number. Cursors 5 and 6 set state -1 and 0, both of which
        // end mainLoop.
        if (keyHit(49184)) {
            switch (menuCursor) {
                case 1:
                    for (int i = 0; i < Player.slotUsed.length; i++) {
                        Player.checkSlot(i);
                    }
                    pendingLoad = true;
                    openSaveMenu();
                    break;
                case 2:
                case 3:
                case 4:
                    stateTimer = 0;
                    subScreen = (byte) menuCursor;
                    state = 11;
                    break;
                case 5:
                    state = -1;
                    break;
                case 6:
                    state = 0;
                    break;
                default:
                    break;
            }
            // stateTimer and the save-screen phase are reset for any confirm, so the screen that
            // opens starts fresh.
            stateTimer = 0;
            saveMenuPhase = 0;
        }
        if (keyHit(5140)) {
            // The cursor wraps inside 1..titleMenuItems.length, which matches the 1-based switch
            // above.
            if (--menuCursor < 1) {
                menuCursor = titleMenuItems.length;
            }
        } else if (keyHit(10560) && ++menuCursor > titleMenuItems.length) {
            menuCursor = 1;
        }
    }

    /**
     * Returns to the title from any state: frees stage data, reloads all four splash images and
     * the leaf CG, puts the cursor on 1 and plays the title track.
     */
    private void openTitleMenu() {
        resetActors(true);
        for (int i = 0; i < splashImages.length; i++) {
            splashImages[i] = ImageLoader.loadImage(
                    new StringBuffer().append("/UI/splash").append(i).append(".png").toString());
        }
        cgImages[0] = ImageLoader.loadImage("/CG/yezi.png");
        stateTimer = 0;
        menuCursor = 1;
        // From now on, help and settings pages go back to the title rather than to the pause menu.
        returnToStage = false;
        playMusic(0);
        state = 5;
    }

    /**
     * Title backdrop: a solid fill first, then splash image 0 on top.
     */
    private static void drawBackground() {
        Painter.fillScreen(gfx, 19091);
        Painter.drawImage(gfx, splashImages[0], 0, 0);
    }

    /**
     * Vertical menu on the shared backdrop. The 139-pixel area is split evenly, and each label is
     * centred in a 22-pixel band at the top of its row.
     */
    private void drawMenuList(String[] items, int selected, boolean showLeft, boolean showRight) {
        Painter.drawImage(gfx, splashImages[2], 0, 0);
        // Five items give rows of 27 pixels (139 / 5, rounded down). Two items give 69.
        int rowHeight = 139 / items.length;
        for (int i = 0; i < items.length; i++) {
            if (selected == i) {
                playerUi.drawSprite(39, 40 + i * rowHeight, 33);
                TextDialog.drawText(gfx, items[i], -1,
                        40 + i * rowHeight + (22 - FontMetrics.lineHeight >> 1), 1778207, 16769321, 20);
            } else {
                playerUi.drawSprite(39, 40 + i * rowHeight, 34);
                TextDialog.drawText(gfx, items[i], -1,
                        40 + i * rowHeight + (22 - FontMetrics.lineHeight >> 1), 1778207, 13092027, 20);
            }
        }
        drawArrows(true, false);
        drawArrows(false, true);
    }

    /**
     * Clears dialog, message and scene-lock state and resets the player to a new game. The entry
     * point is stage 101, the first wave of group 1, with stage 0 open on the map.
     */
    private static void startNewGame(boolean keepSave) {
        reloadPending = false;
        dialogActive = false;
        playerUi.messagePending = false;
        Player.fill(playerUi.messageQueue, null);
        stageVariant = 1;
        StageLoader stage = stageController;
        sceneRef = null;
        sceneTimer = 0;
        sceneLocked = false;
        stage.active = false;
        stage.step = 0;
        Player.resetPlayer(true);
        Player.stageStates[0] = 0;
        stageId = 101;
        newGameFlag = false;
    }

    /**
     * Ignored while a dialog is already active, so the first request wins until that dialog ends.
     * Kind % 10 equal to 0 takes its lines from GameText.dialogues[target]; other kinds keep
     * whatever dialogLines holds.
     */
    public static void showDialog(int target, int kind) {
        if (!dialogActive) {
            dialogKind = kind;
            dialogIndex = 0;
            dialogTarget = target;
            dialogActive = true;
            TextDialog.reset(false);
            switch (dialogKind % 10) {
                case 0:
                    dialogLines = GameText.dialogues[dialogTarget];
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Draws the current dialog line and moves to the next line when confirm finishes the page.
     * When the last line is done it clears the dialog and runs any action tied to the dialog's
     * target.
     */
    private void drawDialogBox() {
        if (!dialogActive) {
            return;
        }
        int white = 16777215;
        int height = dialogImage.getHeight();
        int width = dialogImage.getWidth() - 8;
        // Kind / 10 equal to 0 gives a bottom text box with an optional speaker portrait. Kind /
        // 10 equal to 1 gives centred text on a black screen.
        if (dialogKind / 10 == 0) {
            // The speaker is read from the start of the line up to its first ':', including the
            // colon. "Тигр: ..." gives "Тигр:", and a line without a colon yields its whole text,
            // which matches no speaker.
            if (!headLoaded) {
                // the speaker is the text up to and including the colon
                String speaker = "";
                int k = 0;
                do {
                    speaker = new StringBuffer().append(speaker).append(dialogLines[dialogIndex].charAt(k))
                            .toString();
                } while (dialogLines[dialogIndex].charAt(k++) != ':' && k < dialogLines[dialogIndex].length());
                String headFile = "";
                headLoaded = true;
                headOnLeft = false;
                // Only four speakers have portraits. "Тигр:" is drawn at the left edge, the others
                // at the right, and an unknown speaker leaves headLoaded false, so no portrait is
                // drawn.
                if (speaker.equals("Тигр:")) {
                    headFile = "head1.png";
                    headOnLeft = true;
                } else if (speaker.equals("Тигрица:")) {
                    headFile = "head2.png";
                    headOnLeft = false;
                } else if (speaker.equals("Дерево Духа:")) {
                    headFile = "head3.png";
                    headOnLeft = false;
                } else if (speaker.equals("Корлеон:")) {
                    headFile = "head4.png";
                    headOnLeft = false;
                } else {
                    headLoaded = false;
                }
                try {
                    if (headLoaded) {
                        headImage = ImageLoader.loadImage(
                                new StringBuffer().append("/h_image/").append(headFile).toString());
                    }
                } catch (Exception ignored) {
                }
            }
            if (headLoaded) {
                if (headOnLeft) {
                    Painter.drawImage(gfx, headImage, 0, 208 - headImage.getHeight());
                } else {
                    Painter.drawImage(gfx, headImage, 176 - headImage.getWidth(), 208 - headImage.getHeight());
                }
            }
            Painter.drawImage(gfx, dialogImage, 0, 208 - height);
            // The text area is two lines high, centred in the box below a 16-pixel top strip. A
            // 60-pixel box with 14-pixel lines puts it at (60 − 16 − 28) / 2 + 208 − 60 + 16 =
            // 172.
            TextDialog.drawPaged(gfx, dialogLines[dialogIndex], white, 176 - width >> 1,
                    (height - 16 - (FontMetrics.lineHeight << 1) >> 1) + 208 - height + 16, width,
                    FontMetrics.lineHeight << 1);
        } else if (dialogKind / 10 == 1) {
            int top = 208 - height >> 1;
            Painter.fillScreen(gfx, 0);
            TextDialog.drawPaged(gfx, dialogLines[dialogIndex], 16777215, 176 - width >> 1,
                    (height - (FontMetrics.lineHeight << 1) >> 1) + top, width, FontMetrics.lineHeight << 1);
        }
        // TextDialog.advance decides whether confirm moves to the next line. The portrait is freed
        // each time, so the next line reads its own speaker.
        if (keyHit(49184) && TextDialog.advance()) {
            TextDialog.reset(false);
            dialogIndex++;
            headImage = null;
            headLoaded = false;
            System.gc();
            // After the last line the dialog closes first, so a follow-up action may open
            // something new. Target 53 queues GameSaveData code 3 unless Player.bonusUnlocked is
            // set, and target 62 starts stage script 33.
            if (dialogIndex >= dialogLines.length) {
                dialogIndex = 0;
                dialogActive = false;
                dialogLines = null;
                switch (dialogKind % 10) {
                    case 0:
                        switch (dialogTarget) {
                            case 53:
                                if (!Player.bonusUnlocked) {
                                    GameSaveData.setPending(3);
                                    return;
                                }
                                break;
                            case 62:
                                StageLoader.loadStage(33);
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }
}
