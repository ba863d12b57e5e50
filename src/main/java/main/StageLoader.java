package main;

import app.ui.TextDialog;

/**
 * The stage controller (MainCanvas.stageController): the stages' spawn records and scripts, the
 * script runner, the soft keys in play and the moves between stages.
 *
 * A stage's spawn records (STAGE_ACTORS) are 11 shorts each, as Actor.load reads them: type,
 * state, flag bits (1 faces left, 8 present, 0x20 plays its approach when the hero (type 30: slot
 * 26) comes near, 0x40 hit points from Player.maxHealthOf(tag), 0x80 a timed fight whose time, best
 * chain and damage taken the result screen shows, while the exits stay shut; 0x100 present only
 * while Player.counters[tag] equals variant), tag, variant, p0, p1, x, y (pixels; y 175 stands on
 * the ground row), mode, extra. A nonzero variant makes a stage actor a wall to the hero. The actor
 * types used: 10/21 mana and 11/22 life shrines (state 3: strike it once; state 0: scenery that
 * opens), 23/24/25 critters that fly off, 26/30 onlookers, 27 crate (p0 3: drops p1 crystals, p0 4:
 * drops item p1 once), 28 item pick-up (tag = item id), 34/46/47/48 enemies (tag = strength row), 35
 * exit (state 6, 16 pixels from the map's right end, so a hero run up to the end reaches it; press
 * right: p0 the next stage, 0 ends the group; after the fourth group it leads on only with the "all
 * stages" purchase), 36 floater and 39 club-bearer (enemies),
 * 38/40/41/42/43 the guards (timed, p0 -1: their fall runs their own script or, for 43 and for 41
 * on 703 and 42 on 706, ends the fight where the exit then opens), 49 signpost (fire: a tip), 50
 * merchant (fire: the shop), 51 shop door (press up), 52 a bush (p0 0: a biting plant, 1: a
 * falling cage, 2: a crate with item p1 dropping from above), 59 trigger zone (as the hero passes;
 * mode 0: raises counter tag and runs script p0, mode 1: raises it and brings in the p0 records
 * after it from side p1 (2 both), mode 2: runs script p0), 62 a standing stone, 63 the chaser that
 * scrolls the view on and ends the hero it catches.
 *
 * A script (SCRIPTS) is its number, then three shorts a step: opcode, argument, second argument.
 * Running, a step is GameBase.tutorialSteps[i]: [0] opcode, [2] argument, [3] second argument,
 * [7] 99 once done. Scripts numbered like a stage open that stage (loadStage at its start); 1..19
 * are run by trigger zones, 27..30 after a guard falls (42, 41, 40, 38), 33 goes on and 34 goes back
 * (notice 0 and dialogue 62), 40 runs on the world map after the first group
 * (Player.pendingStageId).
 *
 * The maps /m_date/p<stage>.DAT are 40 x 13 cells of 16 pixels: the ground is rows 11 and 12, some
 * one-way floors lie on row 8; the arena 403 is 17 x 26, walled at both ends, with its ground on
 * rows 24 and 25 (its script holds the view at x 32). Block A's flag gives the cell type (0x04 air,
 * type 1; 0x02 solid, type 3; 0x08 one-way floor, type 4) with upper tile 0 of map<k>_1 (clear) or
 * 0xFF (none); block B draws base tiles of map<k>_2 (0 ground, 1 ground top, 2 floor).
 */
public final class StageLoader {
    /** A script step holds the player's keys (MainCanvas's key helpers then give nothing). */
    boolean busy;
    /** A script runs. */
    boolean active;
    /** The running script's step. */
    int step;

    /** The stage a started screen transition leads to, -1 none (then it leads into the shop). */
    private static int pendingStage = -1;
    /**
     * The entry of pendingStage; switchStage stores it as GameBase.stageVariant.
     */
    private static int pendingEntry;

    /** Shows dialogue [2] of kind [3]; done when it is closed. */
    private static final int DIALOG = 1;
    /** Holds the scene still for [2] ticks. */
    private static final int WAIT = 2;
    /**
     * Shows key hint [2] over the hero (1 up, 2 left, 3 down, 4 right, 5 fire, 6..8 keys 7, 9, 0);
     * done when GameMenu sees that key.
     */
    private static final int KEY = 3;
    /** Opens notice [2]; its choice starts another script. */
    private static final int CHOICE = 4;
    /** Goes to stage [2] (0: the next stage of the group) at entry [3]. */
    private static final int GO = 5;
    /** Leaves for the world map. */
    private static final int MAP = 9;
    /**
     * Holds the view at x [2] until the stage ends (SaveData.resetScroll): an arena, whose guard
     * (Actor type 43) fights at the view's sides and brings its minions in from just beyond them.
     */
    private static final int VIEW = 10;

    /**
     * The order must match the rows of STAGE_ACTORS. An id missing here ends the group when it is
     * reached.
     */
    private static final short[] STAGE_IDS = {
            101, 102, 201, 202, 301, 302, 303, 304, 401, 402,
            403, 501, 502, 601, 602, 701, 702, 703, 704, 705,
            706
    };

    /** The entries of every map: x, y, faces left; entry 0 or 1 at the left end, entry 2 at the right. */
    private static final short[] ENTRIES = { 40, 175, 0, 600, 175, 1 };

    /** The follower slots 1..6: charge, aura, prompt, combo banner, weapon (54 + element), body overlay. */
    private static final short[] FOLLOWER_TYPES = { 9, 2, 5, 29, 54, 4 };

    /** The effect pool, slots 7..21; their types also make MainCanvas load the effects' images. */
    private static final short[] POOL_TYPES = { 37, 28, 6, 8, 64, 65, 66, 37, 28, 6, 8, 37, 28, 6, 37 };

    /**
     * Row i belongs to STAGE_IDS[i]. Each row must be a whole number of records of
     * GameBase.actorDataStride shorts, or the arraycopy in prepare overruns data.
     */
    private static final short[][] STAGE_ACTORS = {
            { // 101
                    49, 0, 8, 0, 0, 0, 0, 96, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    23, 0, 8, 0, 0, 0, 0, 184, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 10, 232, 175, 0, 0,
                    59, 0, 8, 0, 0, 1, 1, 280, 175, 2, 0,
                    34, 0, 0x49, 0, 0, 0, 0, 360, 175, 0, 0,
                    34, 0, 0x49, 0, 0, 0, 0, 440, 175, 0, 0,
                    28, 0, 8, 24, 0, 0, 0, 520, 175, 0, 0,
                    35, 6, 8, 0, 0, 102, 0, 624, 175, 0, 0
            },
            { // 102
                    49, 0, 8, 0, 0, 0, 0, 96, 175, 0, 0,
                    21, 0, 8, 0, 0, 0, 0, 128, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 15, 160, 175, 0, 0,
                    59, 0, 8, 0, 0, 2, 1, 200, 175, 2, 0,
                    34, 0, 0x49, 0, 0, 0, 0, 300, 175, 0, 0,
                    34, 0, 0x49, 1, 0, 0, 0, 380, 175, 0, 0,
                    11, 3, 8, 0, 0, 0, 0, 420, 175, 0, 0,
                    34, 0, 0x49, 1, 0, 0, 0, 470, 175, 0, 0,
                    27, 0, 8, 0, 0, 4, 0, 540, 175, 0, 0,
                    59, 0, 8, 0, 0, 11, 1, 576, 175, 2, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            },
            { // 201: a hidden chest (0x100, counter 2): there on the first visit only
                    49, 0, 8, 0, 0, 0, 0, 96, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    24, 0, 8, 0, 0, 0, 0, 184, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 20, 232, 175, 0, 0,
                    52, 0, 8, 0, 0, 2, 24, 280, 175, 0, 0,
                    34, 0, 0x49, 4, 0, 0, 0, 340, 175, 0, 0,
                    46, 0, 0x49, 4, 0, 0, 0, 400, 175, 0, 0,
                    59, 0, 0x108, 2, 0, 18, 1, 430, 175, 0, 0,
                    59, 0, 0x108, 2, 1, 19, 1, 430, 175, 2, 0,
                    27, 0, 0x108, 2, 0, 4, 25, 460, 175, 0, 0,
                    34, 0, 0x49, 5, 0, 0, 0, 500, 175, 0, 0,
                    28, 0, 8, 25, 0, 0, 0, 540, 175, 0, 0,
                    35, 6, 8, 0, 0, 202, 0, 624, 175, 0, 0
            },
            { // 202: the group's guard, 40
                    22, 3, 8, 0, 0, 0, 0, 150, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 20, 200, 175, 0, 0,
                    46, 0, 0x49, 5, 0, 0, 0, 300, 175, 0, 0,
                    46, 0, 0x49, 6, 0, 0, 0, 360, 175, 0, 0,
                    59, 0, 8, 0, 0, 12, 1, 400, 175, 2, 0,
                    40, 0, 0xC9, 7, 0, -1, 0, 500, 175, 0, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            },
            { // 301
                    11, 3, 8, 0, 0, 0, 0, 60, 175, 0, 0,
                    25, 0, 8, 0, 0, 0, 0, 100, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 25, 232, 175, 0, 0,
                    46, 0, 0x49, 8, 0, 0, 0, 320, 175, 0, 0,
                    46, 0, 0x49, 8, 0, 0, 0, 400, 175, 0, 0,
                    39, 0, 0x49, 9, 0, 0, 0, 470, 175, 0, 0,
                    28, 0, 8, 24, 0, 0, 0, 530, 175, 0, 0,
                    35, 6, 8, 0, 0, 302, 0, 624, 175, 0, 0
            },
            { // 302
                    49, 0, 8, 0, 0, 0, 0, 96, 175, 0, 0,
                    46, 0, 0x49, 9, 0, 0, 0, 300, 175, 0, 0,
                    36, 0, 0x49, 9, 0, 0, 0, 380, 130, 0, 0,
                    46, 0, 0x49, 10, 0, 0, 0, 460, 175, 0, 0,
                    27, 0, 8, 0, 0, 4, 10, 540, 175, 0, 0,
                    35, 6, 8, 0, 0, 303, 0, 624, 175, 0, 0
            },
            { // 303: on game over, start again or go on to 304
                    27, 0, 8, 0, 0, 3, 25, 180, 175, 0, 0,
                    52, 0, 0x48, 10, 0, 0, 0, 230, 175, 0, 0,
                    46, 0, 0x49, 10, 0, 0, 0, 300, 175, 0, 0,
                    46, 0, 0x49, 11, 0, 0, 0, 380, 175, 0, 0,
                    34, 0, 0x49, 11, 0, 0, 0, 460, 175, 0, 0,
                    35, 6, 8, 0, 0, 304, 0, 624, 175, 0, 0
            },
            { // 304: the group's guard, 38
                    10, 3, 8, 0, 0, 0, 0, 120, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 30, 200, 175, 0, 0,
                    46, 0, 0x49, 11, 0, 0, 0, 300, 175, 0, 0,
                    59, 0, 8, 0, 0, 13, 1, 380, 175, 2, 0,
                    38, 0, 0xC9, 12, 0, -1, 0, 480, 175, 0, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            },
            { // 401
                    11, 3, 8, 0, 0, 0, 0, 60, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 30, 200, 175, 0, 0,
                    52, 0, 0x48, 12, 0, 1, 0, 270, 175, 0, 0,
                    46, 0, 0x49, 12, 0, 0, 0, 340, 175, 0, 0,
                    47, 0, 0x49, 12, 0, 0, 0, 410, 175, 0, 0,
                    47, 0, 0x49, 13, 0, 0, 0, 480, 175, 0, 0,
                    28, 0, 8, 25, 0, 0, 0, 540, 175, 0, 0,
                    35, 6, 8, 0, 0, 402, 0, 624, 175, 0, 0
            },
            { // 402: a wave (59 mode 1): the three records after it come in from both sides
                    47, 0, 0x49, 13, 0, 0, 0, 300, 175, 0, 0,
                    27, 0, 8, 0, 0, 4, 15, 360, 175, 0, 0,
                    59, 0, 8, 3, 0, 3, 2, 420, 175, 1, 0,
                    46, 0, 0x41, 13, 0, 0, 0, 420, 175, 0, 0,
                    47, 0, 0x40, 14, 0, 0, 0, 420, 175, 0, 0,
                    46, 0, 0x41, 14, 0, 0, 0, 420, 175, 0, 0,
                    59, 0, 8, 0, 0, 14, 1, 576, 175, 2, 0,
                    35, 6, 8, 0, 0, 403, 0, 624, 175, 0, 0
            },
            { // 403: the arena: 43, then its six minion slots (two hold shrines)
                    43, 1, 0xC8, 15, 0, -1, 0, 120, 0, 0, 0,
                    46, 0, 0x40, 13, 0, 0, 0, 40, 383, 0, 0,
                    22, 3, 8, 0, 0, 0, 0, 150, 383, 0, 0,
                    47, 0, 0x41, 13, 0, 0, 0, 200, 383, 0, 0,
                    10, 3, 8, 0, 0, 0, 0, 70, 383, 0, 0,
                    46, 0, 0x40, 13, 0, 0, 0, 40, 287, 0, 0,
                    47, 0, 0x41, 13, 0, 0, 0, 200, 287, 0, 0
            },
            { // 501: slot 26 (the fifth record) is the one 30 watches
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 35, 232, 175, 0, 0,
                    47, 0, 0x49, 16, 0, 0, 0, 320, 175, 0, 0,
                    11, 3, 8, 0, 0, 0, 0, 360, 175, 0, 0,
                    26, 0, 0x29, 0, 0, 0, 0, 450, 175, 0, 0,
                    30, 0, 0x29, 0, 0, 0, 0, 500, 175, 0, 0,
                    47, 0, 0x49, 16, 0, 0, 0, 400, 175, 0, 0,
                    48, 0, 0x49, 17, 0, 0, 0, 540, 175, 0, 0,
                    35, 6, 8, 0, 0, 502, 0, 624, 175, 0, 0
            },
            { // 502: the group's guard, 41
                    49, 0, 8, 0, 0, 0, 0, 96, 175, 0, 0,
                    28, 0, 8, 24, 0, 0, 0, 200, 175, 0, 0,
                    47, 0, 0x49, 17, 0, 0, 0, 300, 175, 0, 0,
                    48, 0, 0x49, 18, 0, 0, 0, 360, 175, 0, 0,
                    59, 0, 8, 0, 0, 15, 1, 400, 175, 2, 0,
                    41, 0, 0xC9, 19, 0, -1, 0, 500, 175, 0, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            },
            { // 601: the chase: 63 comes from the left while the view scrolls, rushes to its middle
              // and falls back; the map (64 cells) ends the scroll while 63 waits off screen again
                    63, 0, 8, 0, 0, 0, 0, 0, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 40, 232, 175, 0, 0,
                    35, 6, 8, 0, 0, 602, 0, 1008, 175, 0, 0
            },
            { // 602: the group's guard, 42
                    50, 0, 8, 0, 0, 0, 0, 120, 175, 0, 0,
                    27, 0, 8, 0, 0, 4, 6, 200, 175, 0, 0,
                    48, 0, 0x49, 21, 0, 0, 0, 300, 175, 0, 0,
                    59, 0, 8, 0, 0, 16, 1, 380, 175, 2, 0,
                    42, 0, 0xC9, 23, 0, -1, 0, 490, 175, 0, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            },
            { // 701
                    11, 3, 8, 0, 0, 0, 0, 60, 175, 0, 0,
                    51, 1, 8, 0, 0, 0, 0, 144, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 50, 232, 175, 0, 0,
                    62, 0, 8, 0, 0, 0, 0, 280, 175, 0, 0,
                    48, 0, 0x49, 24, 0, 0, 0, 340, 175, 0, 0,
                    48, 0, 0x49, 24, 0, 0, 0, 420, 175, 0, 0,
                    23, 0, 8, 0, 0, 0, 0, 520, 175, 0, 0,
                    35, 6, 8, 0, 0, 702, 0, 624, 175, 0, 0
            },
            { // 702: the fork (notice 0)
                    39, 0, 0x49, 25, 0, 0, 0, 220, 175, 0, 0,
                    48, 0, 0x49, 25, 0, 0, 0, 300, 175, 0, 0,
                    34, 0, 0x49, 25, 0, 0, 0, 380, 175, 0, 0,
                    48, 0, 0x49, 25, 0, 0, 0, 460, 175, 0, 0,
                    59, 0, 8, 0, 0, 5, 1, 560, 175, 2, 0,
                    35, 6, 8, 0, 0, 703, 0, 624, 175, 0, 0
            },
            { // 703: 41 guards the exit: it opens when 41 falls
                    28, 0, 8, 24, 0, 0, 0, 200, 175, 0, 0,
                    48, 0, 0x49, 26, 0, 0, 0, 280, 175, 0, 0,
                    41, 0, 0xC9, 26, 0, -1, 0, 440, 175, 0, 0,
                    35, 6, 8, 0, 0, 704, 0, 624, 175, 0, 0
            },
            { // 704: on game over, start again or go on to 705
                    48, 0, 0x49, 27, 0, 0, 0, 300, 175, 0, 0,
                    36, 0, 0x49, 27, 0, 0, 0, 380, 130, 0, 0,
                    52, 0, 0x48, 27, 0, 0, 0, 460, 175, 0, 0,
                    48, 0, 0x49, 27, 0, 0, 0, 520, 175, 0, 0,
                    35, 6, 8, 0, 0, 705, 0, 624, 175, 0, 0
            },
            { // 705: dialogue 62 leads on
                    24, 0, 8, 0, 0, 0, 0, 120, 175, 0, 0,
                    27, 0, 8, 0, 0, 3, 60, 200, 175, 0, 0,
                    48, 0, 0x49, 28, 0, 0, 0, 320, 175, 0, 0,
                    48, 0, 0x49, 28, 0, 0, 0, 420, 175, 0, 0,
                    59, 0, 8, 0, 0, 6, 1, 560, 175, 2, 0,
                    35, 6, 8, 0, 0, 706, 0, 624, 175, 0, 0
            },
            { // 706: the last stage: 42 guards the exit, which ends the game
                    48, 0, 0x49, 29, 0, 0, 0, 300, 175, 0, 0,
                    42, 0, 0xC9, 29, 0, -1, 0, 460, 175, 0, 0,
                    59, 0, 8, 0, 0, 17, 1, 576, 175, 2, 0,
                    35, 6, 8, 0, 0, 0, 0, 624, 175, 0, 0
            }
    };

    /**
     * After its number, each script holds triples. loadStage drops a trailing partial triple.
     */
    private static final short[][] SCRIPTS = {
            { 101, DIALOG, 0, 0, DIALOG, 1, 0, KEY, 4, 0, DIALOG, 2, 0, KEY, 1, 0, DIALOG, 3, 0, KEY, 5, 0 },
            { 201, DIALOG, 10, 0 },
            { 301, DIALOG, 18, 0 },
            { 303, DIALOG, 19, 0 },
            { 401, DIALOG, 26, 0 },
            { 403, VIEW, 32, 0, DIALOG, 29, 0 },
            { 501, DIALOG, 34, 0 },
            { 601, DIALOG, 42, 0 },
            { 701, DIALOG, 50, 0 },
            { 704, DIALOG, 54, 0 },
            { 706, DIALOG, 51, 0 },
            { 1, DIALOG, 4, 0 },
            { 2, DIALOG, 5, 0 },
            { 5, CHOICE, 0, 0 },
            { 6, DIALOG, 62, 0 },
            { 11, DIALOG, 9, 0 },
            { 12, DIALOG, 11, 0 },
            { 13, DIALOG, 24, 0 },
            { 14, DIALOG, 32, 0 },
            { 15, DIALOG, 37, 0 },
            { 16, DIALOG, 45, 0 },
            { 17, DIALOG, 58, 0 },
            { 18, DIALOG, 15, 0 },
            { 19, DIALOG, 68, 0 },
            { 27, WAIT, 20, 0, DIALOG, 46, 0, GO, 0, 1 },
            { 28, WAIT, 20, 0, DIALOG, 39, 0, GO, 0, 1 },
            { 29, WAIT, 20, 0, DIALOG, 17, 0, GO, 0, 1 },
            { 30, WAIT, 20, 0, DIALOG, 25, 0, GO, 0, 1 },
            { 33, GO, 0, 1 },
            { 34, MAP, 0, 0 },
            { 40, DIALOG, 53, 0 }
    };

    /**
     * Each tick: in the middle of a screen transition changes the stage (or enters the shop), else
     * runs the script, else in play the right soft key opens the game menu and the left one the
     * hero's menu, and on the world map the right soft key opens the save slots.
     */
    final void update() {
        // Screen states 1 and 5 are the black middle of a transition. Both branches move
        // screenState off those values, so this runs once per transition.
        if (GameBase.state == 7 && (MainCanvas.screenState == 1 || MainCanvas.screenState == 5)) {
            // A stage id of 0 or more is a stage. -1 means a shop door began this transition.
            if (pendingStage >= 0) {
                switchStage();
            } else {
                // A shop door (Actor type 51) started the transition: the shop opens behind it and
                // the screen opens again on the way back.
                MainCanvas.screenState++;
                cMIDlet.resources.openShop();
            }
            // Nothing else runs in this tick.
            return;
        }
        // A running script takes the tick, so the soft keys do nothing during it.
        if (active) {
            runScript();
            return;
        }
        // The soft keys work only in play, with the screen open, no dialogue, no held scene and no
        // sprite busy.
        if (GameBase.state == 7 && MainCanvas.screenState < 0 && !GameBase.dialogActive && !GameBase.sceneLocked
                && !MainCanvas.sceneRenderer.spriteBusy) {
            // 0x10000 is the right soft key and 0x8000 the left.
            if (MainCanvas.keyHit(0x10000)) {
                MainCanvas.openMainMenu();
            } else if (MainCanvas.keyHit(0x8000)) {
                cMIDlet.resources.openInventory();
            }
        } else if (GameBase.state == 19 && !GameBase.dialogActive && MainCanvas.keyHit(0x10000)) {
            // On the world map the right soft key saves the game.
            MainCanvas.openSaveMenu();
        }
    }

    /** Moves the camera for this tick. */
    final void draw() {
        SaveData.followCamera();
    }

    /**
     * Before the map loads: the records of the stage (slot 0 the hero at entry
     * GameBase.stageVariant, then the followers and the pool, then the stage's own) into
     * GameBase.actorData, and no script.
     */
    final void prepare(int stageId) {
        // Any script and pending stage from the last stage are dropped, so neither carries into
        // this one.
        active = false;
        busy = false;
        step = 0;
        pendingStage = -1;
        GameBase.tutorialSteps = null;
        int row = rowOf(stageId);
        // An unknown stage gets only the hero, the followers and the pool.
        short[] stage = row < 0 ? new short[0] : STAGE_ACTORS[row];
        int stride = GameBase.actorDataStride;
        // Stage 101 has 9 records, giving FIRST_STAGE_ACTOR + 9 slots.
        int count = SaveData.FIRST_STAGE_ACTOR + stage.length / stride;
        short[] data = new short[count * stride];
        // Entry 2 reads the second triple of ENTRIES (x 600, facing left); any other entry reads
        // the first (x 40).
        int entry = GameBase.stageVariant == 2 ? 3 : 0;
        // Slot 0 is the hero: type 0, flag 8 (present), plus 1 when the entry faces left.
        put(data, 0, 0, 8 | ENTRIES[entry + 2], ENTRIES[entry], ENTRIES[entry + 1]);
        for (int i = 0; i < FOLLOWER_TYPES.length; i++) {
            // The weapon slot's type is 54 + element, so element 2 gives type 56.
            put(data, i + 1, FOLLOWER_TYPES[i] + (i == 4 ? Player.element : 0), 0, 0, 0);
        }
        for (int i = 0; i < POOL_TYPES.length; i++) {
            // The 15 pool types fill slots 7..21.
            put(data, i + 7, POOL_TYPES[i], 0, 0, 0);
        }
        // Stage record k lands in slot SaveData.FIRST_STAGE_ACTOR + k. In 501 the fifth record is
        // slot 26.
        System.arraycopy(stage, 0, data, SaveData.FIRST_STAGE_ACTOR * stride, stage.length);
        GameBase.actorData = data;
        GameBase.actorCount = count;
    }

    /**
     * This writes only type, flags, x and y at record offsets 0, 2, 7 and 8. Every other field
     * stays 0 from the new array.
     */
    private static void put(short[] data, int slot, int type, int flags, int x, int y) {
        int i = slot * GameBase.actorDataStride;
        data[i] = (short) type;
        data[i + 2] = (short) flags;
        data[i + 7] = (short) x;
        data[i + 8] = (short) y;
    }

    /**
     * Returns the row of stageId, or -1 when it has none.
     */
    private static int rowOf(int stageId) {
        for (int i = 0; i < STAGE_IDS.length; i++) {
            if (STAGE_IDS[i] == stageId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Starts script number scriptId (a scene number, not a stage id: a stage's opening script has
     * the stage's number); a number without a script changes nothing. While a script runs, enemies
     * hold back (GameBase.menuOpen).
     */
    static void loadStage(int scriptId) {
        short[] script = null;
        // There is no break, so with duplicate numbers the last script wins.
        for (int i = 0; i < SCRIPTS.length; i++) {
            if (SCRIPTS[i][0] == scriptId) {
                script = SCRIPTS[i];
            }
        }
        // An unknown number leaves any running script untouched.
        if (script == null) {
            return;
        }
        // Each step has 8 shorts, all starting at 0, so [7] reads "not begun". Script 101's 22
        // shorts give 7 steps.
        short[][] steps = new short[(script.length - 1) / 3][8];
        for (int i = 0; i < steps.length; i++) {
            steps[i][0] = script[1 + i * 3];
            steps[i][2] = script[2 + i * 3];
            steps[i][3] = script[3 + i * 3];
        }
        // Replacing the array ends runScript's loop over the old one.
        GameBase.tutorialSteps = steps;
        StageLoader self = MainCanvas.stageController;
        self.step = 0;
        self.active = true;
        self.busy = true;
        // Enemies hold back until stop clears this.
        GameBase.menuOpen = true;
        GameBase.sceneLocked = false;
        GameBase.tutorialActive = false;
        // -1 tells GameMenu that no KEY step waits.
        MainCanvas.playerUi.activeIndex = -1;
    }

    private void runScript() {
        short[][] steps = GameBase.tutorialSteps;
        // Runs every step that finishes at once in this same tick. It stops when the script ends
        // or GameBase.tutorialSteps is replaced, either by loadStage or by prepare's null when a
        // GO loads a stage. A replacing script begins on the next tick.
        while (active && steps == GameBase.tutorialSteps) {
            if (steps == null || step >= steps.length) {
                stop();
                return;
            }
            short[] s = steps[step];
            // s[7] is 0 before a step begins, 1 while it waits and 99 once done. The continue lets
            // steps that begin already done (VIEW, unknown opcodes) pass on without a tick's
            // delay.
            if (s[7] == 0) {
                s[7] = 1;
                begin(s);
                continue;
            }
            // isDone never reports a KEY step finished; it only ends once s[7] is set to 99 from
            // outside, through ui.activeIndex.
            if (s[7] != 99 && !isDone(s)) {
                return;
            }
            s[7] = 99;
            // Clears the key hint flag that begin raised for this step.
            if (s[0] == KEY) {
                GameBase.tutorialActive = false;
            }
            step++;
        }
    }

    private void begin(short[] s) {
        GameMenu ui = MainCanvas.playerUi;
        // Every step holds the player's keys except KEY, which clears this below.
        busy = true;
        switch (s[0]) {
            case DIALOG:
                MainCanvas.showDialog(s[2], s[3]);
                break;
            case WAIT:
                GameBase.sceneLocked = true;
                GameBase.sceneTimer = s[2];
                break;
            case KEY:
                // GameMenu reads the keys only while no step is busy.
                busy = false;
                ui.setDigits(-1, -1);
                ui.setDigits(s[2], 0);
                ui.activeIndex = step;
                GameBase.tutorialActive = true;
                break;
            case CHOICE:
                ui.openDetail(s[2]);
                break;
            case GO:
                // This step is marked done and the script stopped before the jump, because
                // jumpToStage may switch at once. Argument 0 means the stage id plus 1, so 402
                // gives 403.
                s[7] = 99;
                stop();
                jumpToStage(s[2] == 0 ? GameBase.stageId + 1 : s[2], s[3]);
                break;
            case MAP:
                s[7] = 99;
                stop();
                cMIDlet.resources.enterMap();
                break;
            case VIEW:
                s[7] = 99;
                // With min equal to max the camera cannot scroll. Script 403 pins it at x 32.
                SaveData.cameraMinX = s[2];
                SaveData.cameraMaxX = s[2];
                break;
            default:
                // An unknown opcode finishes at once.
                s[7] = 99;
                break;
        }
    }

    /**
     * Reports whether a begun step is finished. Any opcode that is not listed counts as not
     * finished.
     */
    private boolean isDone(short[] s) {
        switch (s[0]) {
            case DIALOG:
                return !GameBase.dialogActive;
            case WAIT:
                // The first call comes in the same tick as begin. WAIT 20 therefore ends on the
                // 20th tick, counting the one it began in, and WAIT 0 or 1 ends at once.
                if (--GameBase.sceneTimer > 0) {
                    return false;
                }
                GameBase.sceneLocked = false;
                return true;
            case CHOICE:
                return !MainCanvas.playerUi.detailOpen;
            default:
                return false;
        }
    }

    /**
     * Releases everything loadStage set.
     */
    private void stop() {
        active = false;
        busy = false;
        GameBase.menuOpen = false;
        GameBase.sceneLocked = false;
        GameBase.tutorialActive = false;
    }

    /**
     * Goes to stage at entry (an exit, a script, or game over on 303 and 704). In play the screen
     * closes first and update switches on the black screen; elsewhere it switches at once. A stage
     * without data ends the group.
     */
    static void jumpToStage(int stage, int entry) {
        pendingStage = stage;
        pendingEntry = entry;
        // A screen that is closing or already black only takes the new target, and update switches
        // at its middle. In any other state the switch happens now.
        if (GameBase.state == 7 && MainCanvas.screenState <= 1) {
            if (MainCanvas.screenState < 0) {
                MainCanvas.startTransition();
            }
        } else {
            switchStage();
        }
    }

    private static void switchStage() {
        // Clearing this first keeps update from switching a second time.
        int stage = pendingStage;
        pendingStage = -1;
        // -1 marks the screen as open again, with no transition left to finish.
        MainCanvas.screenState = -1;
        // The check comes before stageId is set, so finishGroup reads the group of the stage just
        // left. Script 29 (GO 0 on 202) asks for 203, which has no row, and so ends group 2.
        if (rowOf(stage) < 0) {
            finishGroup();
            return;
        }
        GameBase.stageId = stage;
        // Entry 2 puts the hero at the map's right end; any other value puts it at the left.
        GameBase.stageVariant = pendingEntry;
        // The loading state: hint, "Загружается", the stage, the opening transition.
        GameBase.state = 2;
    }

    /**
     * The group's last stage is behind: the result screen, which leads to the reward wheel and the
     * world map. The first group (map node 0, which has no rewards in MainCanvas.stageSlots) goes
     * straight to the map, opening the next node, where dialogue 53 (script 40) follows. After the
     * last group the ending scrolls and the title follows.
     */
    private static void finishGroup() {
        // This is the hundreds digit of the stage just left, so 706 gives 7.
        int group = GameBase.stageId / 100;
        if (group >= 7) {
            // MainCanvas.render shows the ending (showSplash, enterScene) and then the title menu,
            // whose cursor runs from 1.
            GameBase.menuCursor = 1;
            GameBase.reloadPending = true;
        } else if (group <= 1) {
            Player.applyStat(0);
            // Script 40 runs on the world map.
            Player.pendingStageId = 40;
            cMIDlet.resources.enterMap();
        } else {
            MainCanvas.openResultScreen();
        }
    }

    /**
     * Scrolls text (state 16; GameText.credits when null) and returns to the current state.
     */
    static void enterScene(String[] text) {
        // Null picks the credits.
        TextDialog.lines = text != null ? text : GameText.credits;
        GameBase.reloadPending = false;
        // Saved so the scroll can return to this state.
        GameBase.lastState = GameBase.state;
        GameBase.state = 16;
    }
}
