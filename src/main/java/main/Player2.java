/*
 * Drives a player-controlled actor whose position and velocity are 8.8 fixed-point values (pixels
 * shifted left by 8). load fills the actor from a short array. Each tick, stepPhysics moves it by
 * its velocity, and updateState runs a state machine picked by type: 0 covers ground, jump, ledge
 * and knockdown states, 1 the fire-key combos, 3 dash and run, and 7 the key-7 and key-9 skills.
 * The machine reads MainCanvas key queries and Player resources, and syncAttachments keeps the
 * follower actors in GameBase.actors slots 1, 2, 3, 5 and 6 aligned with this one. draw renders
 * the actor and, in GameBase.state 7, advances its animation. The tap counter is shared between
 * the walk-start count and the particle timer of the key-9 skill.
 */
package main;

import app.ui.TileMap;
import ui.InputSource;

public final class Player2 extends Actor {
    /**
     * Used when state 15 finishes with Player.countOf(0) at zero. When true, that tick only calls
     * GameSaveData.setPending(0) and clears this flag. When false, the next such tick opens the
     * game-over screen and sets the flag back to true.
     */
    private boolean promptOnDeath = true;
    /**
     * Last pixel x seen by trackRunDistance; 0 means unset, so the first call emits dust at once.
     */
    private int lastX = 0;
    /**
     * Pixel x where the current dust interval started; 0 means no interval is open, and the next
     * call opens one.
     */
    private int dustAnchorX = 0;
    /**
     * The two most recent times isDoubleTap was called, in milliseconds; every call shifts them
     * along, whatever key triggered it.
     */
    private long previousTapTime = 0L;
    private long lastTapTime = 0L;
    /**
     * Set when fire is pressed at any point during a combo state; read and cleared when that
     * state's animation ends.
     */
    private boolean attackQueued;
    private boolean grabbed;
    /**
     * Counts held-direction ticks before a walk starts in handleGroundInput; type 7 state 4 reuses
     * it as a 0 to 15 tick counter, so either use can leave the other a nonzero starting value.
     */
    private int tapCounter;
    /**
     * Counts consecutive ticks with down held in handleGroundInput; a crouch starts on the third.
     */
    private int holdCounter;

    /**
     * Reads consecutive shorts from offset in this order: type, state, flag bits, tag, variant,
     * two params, x, y, then extra.
     */
    final void load(short[] data, int offset, int id) {
        this.effects = new FloatingTextPool();
        this.ownerId = id;
        this.type = data[offset++];
        this.animation = GameBase.animations[this.type];
        this.state = data[offset++];
        short flagBits = data[offset++];
        // Bit n of the flag short becomes flags[n]; for example 9 (1 | 8) sets flags[0] and
        // flags[3]. flags[0] marks facing left, and flags[3] must be set for stepPhysics and
        // updateState to run.
        this.flags[0] = (flagBits & 1) != 0;
        this.flags[1] = (flagBits & 2) != 0;
        this.flags[2] = (flagBits & 4) != 0;
        this.flags[3] = (flagBits & 8) != 0;
        // Facing left negates the base speed, so the sign of speed always matches flags[0].
        this.speed = this.flags[0] ? -this.baseSpeed : this.baseSpeed;
        this.tag = data[offset++];
        this.variant = data[offset++];
        this.params[0] = data[offset++];
        this.params[1] = data[offset++];
        // Record coordinates are whole pixels and are shifted into 8.8 fixed-point; a stored 40
        // becomes 10240.
        this.x = data[offset++] << 8;
        this.y = data[offset++] << 8;
        this.extra = data[offset++] << 8;
        this.extra = data[offset];
        // The top bound is copied only after setState has run for the loaded state, so topOffset
        // reflects that state.
        this.setState(this.state, true);
        this.topOffset = this.bounds[1];
        this.scriptIndex = -1;
    }

    /**
     * Screen position is the pixel part of x and y minus the camera; for example x = 25600 (100
     * px) with cameraX 40 draws at screen x 60. The frame is drawn 6 px lower than the computed y.
     */
    final void draw(int cameraX, int cameraY) {
        // Called with false, so followers are repositioned every draw but no item keys are read;
        // this also covers type 7, whose update branch skips the sync.
        this.syncAttachments(false);
        if (SaveData.isVisible(this)) {
            int screenX = (this.x >> 8) - cameraX;
            int screenY = (this.y >> 8) - cameraY;
            this.animation.drawFrame(screenX, screenY + 6, this.flags[0], this.flags[1], this.frameIndex);
            this.effects.render(this);
        }
        // In play (GameBase.state 7) the animation advances here, because update is not expected to step it
        // then.
        if (GameBase.state == 7) {
            this.advanceFrame(false);
        }
    }

    /**
     * Returns true only when a tick was actually simulated. The move uses the current velocity
     * before acceleration is added, so a change to ax or ay first affects the motion one tick
     * later.
     */
    final boolean stepPhysics() {
        if (!this.flags[3]) {
            return false;
        }
        if (this.frameIndex == -1) {
            return false;
        }
        if (this.paused) {
            return false;
        }
        // Simulation advances only when the level is not paused, the scene is not frozen and
        // MainCanvas.screenState is negative.
        if (!GameBase.sceneLocked && !MainCanvas.playerUi.busy && MainCanvas.screenState < 0) {
            // hurtTimer counts down by one per simulated tick and stops at 0.
            if (this.hurtTimer > 0) {
                this.hurtTimer--;
            }
            this.moveByVelocity(false);
            this.vx += this.ax;
            this.vy += this.ay;
            return true;
        }
        return false;
    }

    /**
     * checkScript runs before the lock test, so scripts advance even while the scene is locked.
     * Unlike stepPhysics, paused is tested only after the lock test. The method returns true when
     * the gate passes and the actor is not paused, even if no state changed.
     */
    final boolean updateState() {
        if (!this.flags[3]) {
            return false;
        }
        if (this.frameIndex == -1) {
            return false;
        }
        this.checkScript();
        if (!GameBase.sceneLocked && !MainCanvas.playerUi.busy && MainCanvas.screenState < 0) {
            if (this.paused) {
                return false;
            }
            // Types 0, 1 and 3 end with syncAttachments(true), which also handles the star and
            // hash item keys; type 7 and the labelled break from state 15 skip it.
            dispatch: switch (this.type) {
                case 0:
                    switch (this.state) {
                        case 0:
                            // The idle timer is restarted by returnToIdle, so after 5000 on it the
                            // actor moves to state 26, which keeps the same ground handling until
                            // its animation ends.
                            if (this.tickTimer(5000)) {
                                this.setState(26, true);
                                break;
                            }
                            // Pressing one pixel down and snapping to the tile keeps the actor
                            // glued to the floor; if isNotFalling still fails, it drops into state
                            // 4 with air steering on.
                            this.moveVertical(1, true);
                            this.snapToTile(true);
                            if (!this.isNotFalling()) {
                                this.setState(4, true);
                                this.airSteering = true;
                                break;
                            }
                            this.handleGroundInput();
                            break;
                        case 1:
                            // Walking: a ledge grab takes priority, then falling, then a jump,
                            // then crouching on down. Releasing the faced direction returns to
                            // idle.
                            if (!this.tryLedgeGrab(19)) {
                                if (!this.isNotFalling()) {
                                    this.setState(4, true);
                                    this.airSteering = true;
                                    break;
                                }
                                this.trackRunDistance();
                                if (!this.tryJump(2)) {
                                    if (MainCanvas.keyDown(false)) {
                                        this.setState(20, true);
                                        break;
                                    }
                                    if (!GameBase.sceneLocked) {
                                        if (this.flags[0] && !MainCanvas.keyLeftPressed(false)) {
                                            this.returnToIdle();
                                            break;
                                        }
                                        if (!this.flags[0] && !MainCanvas.keyRightPressed(false)) {
                                            this.returnToIdle();
                                            break;
                                        }
                                        // 4096 is 16 px per tick in 8.8, the speed at which a walk
                                        // becomes type 3 state 3, the run start.
                                        if (Math.abs(this.vx) >= 4096) {
                                            this.setType(3, 3);
                                        }
                                    }
                                }
                            }
                            break;
                        case 2:
                            // States 2 to 5 form the ground jump. On every tick each one tries a
                            // wall kick and a ledge grab first, and tryJump(6) can start the
                            // single air jump into state 6.
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19)) {
                                if (this.isStateDone()) {
                                    this.setState(this.state + 1, true);
                                }
                                this.tryJump(6);
                            }
                            break;
                        case 3:
                            // The && chain stops at the first attempt that succeeds, so at most
                            // one of wall kick, ledge grab, dash or jump fires per tick. Only then
                            // is the state-end advance checked.
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19) && !this.tryDash() && !this.tryJump(6) && this.isStateDone()) {
                                this.setState(this.state + 1, true);
                            }
                            break;
                        case 4:
                            // Any action taken from state 4 clears stunTimer, so a drop-through
                            // delay never carries into a later landing.
                            if (this.tryWallKick(25)) {
                                this.stunTimer = 0;
                                break;
                            }
                            if (this.tryLedgeGrab(19)) {
                                this.stunTimer = 0;
                                break;
                            }
                            if (this.tryDash()) {
                                this.stunTimer = 0;
                                break;
                            }
                            // The switch to 5 and the jump check run in the same tick, so a jump
                            // pressed on that tick overrides state 5 with state 6.
                            if (this.isStateDone()) {
                                this.setState(5, true);
                            }
                            if (this.tryJump(6)) {
                                this.stunTimer = 0;
                            }
                            break;
                        case 5:
                            // stunTimer holds the landing check for 3 or 4 ticks after a drop through
                            // a floor, so the actor is not treated as landed on the platform it
                            // just left.
                            if (this.stunTimer > 0) {
                                this.stunTimer--;
                                break;
                            }
                            // On landing a dust effect is spawned and the actor returns to idle;
                            // tryJump(6) runs first, so a jump on the landing tick still counts.
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19) && !this.tryDash()) {
                                this.tryJump(6);
                                if (this.isNotFalling()) {
                                    this.spawn(this.ownerId, 7, 8, 2);
                                    this.returnToIdle();
                                }
                            }
                            break;
                        case 6:
                            // States 6 to 8 never call tryJump, so no second air jump starts from
                            // them. Only a wall kick, which leads back to state 3, makes one
                            // available again.
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19) && !this.tryDash()) {
                                if (this.isStateDone()) {
                                    this.setState(this.state + 1, true);
                                }
                                this.handleAirInput();
                            }
                            break;
                        case 7:
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19) && !this.tryDash()) {
                                if (this.isStateDone()) {
                                    this.setState(this.state + 1, true);
                                }
                                this.handleAirInput();
                            }
                            break;
                        case 8:
                            if (!this.tryWallKick(25) && !this.tryLedgeGrab(19) && !this.tryDash()) {
                                this.handleAirInput();
                                if (this.isNotFalling()) {
                                    this.spawn(this.ownerId, 7, 8, 2);
                                    this.returnToIdle();
                                }
                            }
                            break;
                        case 9:
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        // When the animation ends with Player.countOf(0) above zero the actor
                        // recovers to idle; otherwise it continues through 11 and 13 to the
                        // landing and decision states.
                        case 10:
                            if (this.isStateDone()) {
                                if (Player.countOf(0) > 0) {
                                    this.returnToIdle();
                                    break;
                                }
                                this.setState(11, true);
                            }
                            break;
                        case 11:
                            if (this.isStateDone()) {
                                this.setState(13, true);
                            }
                            break;
                        case 12:
                            // isWallAt is asked about the side the actor is moving toward (vx
                            // below zero means left); state 12 lasts until that side or the map
                            // edge is hit, which shakes the screen.
                            if (!this.isWallAt(this.vx < 0) && !this.isAtSideEdge()) {
                                break;
                            }
                            this.setState(13, true);
                            MainCanvas.playerUi.startShake(6, 8);
                            break;
                        case 13:
                            if (this.isNotFalling()) {
                                this.spawn(this.ownerId, 7, 8, 2);
                                this.setState(14, true);
                            }
                            break;
                        case 14:
                            if (this.isStateDone()) {
                                this.setState(15, true);
                            }
                            break;
                        // The decision takes two finished ticks when Player.countOf(0) is zero:
                        // the first only marks the pending save, and the next opens the game-over
                        // screen. With a positive count it goes to recovery state 16.
                        case 15:
                            if (this.isStateDone()) {
                                if (Player.countOf(0) > 0) {
                                    this.setState(16, true);
                                    this.promptOnDeath = true;
                                    break;
                                }
                                if (this.promptOnDeath) {
                                    GameSaveData.setPending(0);
                                    this.promptOnDeath = false;
                                    // Leaving the outer switch here skips syncAttachments(true)
                                    // for this tick.
                                    break dispatch;
                                }
                                this.promptOnDeath = true;
                                MainCanvas.openGameOver();
                            }
                            break;
                        case 16:
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        // State 19 is the hang set by tryLedgeGrab; it then passes through 27,
                        // which can still wall-kick before dropping into state 8.
                        case 19:
                            if (this.isStateDone()) {
                                this.setState(27, true);
                            }
                            break;
                        case 20:
                            // Losing the floor while crouched starts a fall the same way idle
                            // does.
                            if (!this.isNotFalling()) {
                                this.setState(4, true);
                                this.airSteering = true;
                                break;
                            }
                            if (this.isStateDone()) {
                                this.returnToIdle();
                                // A step of -2 probes the head row above for a solid cell; when one is
                                // found the crouch restarts, so the actor stays down under a low ceiling.
                                if (this.moveVertical(-2, false)) {
                                    this.setState(20, true);
                                }
                            }
                            break;
                        // Entered from tryWallKick; when it ends the actor turns away from the
                        // wall and continues in jump state 3, which allows a further air jump.
                        case 25:
                            if (this.isStateDone()) {
                                this.setFacing(!this.flags[0]);
                                this.setState(3, true);
                            }
                            break;
                        // Like state 0, but the fall test is blockedBelow == 1 rather than
                        // isNotFalling, and the end of the animation returns to idle.
                        case 26:
                            if (this.isStateDone()) {
                                this.returnToIdle();
                                break;
                            }
                            this.moveVertical(1, true);
                            this.snapToTile(true);
                            if (this.blockedBelow == 1) {
                                this.setState(4, true);
                                this.airSteering = true;
                                break;
                            }
                            this.handleGroundInput();
                            break;
                        case 27:
                            if (!this.tryWallKick(25) && this.isStateDone()) {
                                this.setState(8, true);
                            }
                            break;
                        // Both hand over to type 1 state 20, which has no case in the type 1
                        // switch below.
                        case 29:
                        case 33:
                            if (this.isStateDone()) {
                                this.setType(1, 20);
                            }
                            break;
                        case 31:
                            if (this.isStateDone()) {
                                this.setState(32, true);
                            }
                            break;
                        default:
                            break;
                    }
                    this.syncAttachments(true);
                    break;
                case 1:
                    switch (this.state) {
                        // Each of the ground combo hits 0 to 5 advances only if fire was pressed
                        // during it and Player.comboHit was set. Both are cleared when the hit
                        // ends, so every step needs its own press and hit. For example, a press
                        // during state 2 with comboHit set leads to state 3.
                        case 0:
                        case 1:
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                            if (MainCanvas.keyFire(false)) {
                                this.attackQueued = true;
                            }
                            if (this.isStateDone()) {
                                if (this.attackQueued && Player.comboHit) {
                                    this.setState(this.state + 1, true);
                                } else {
                                    this.returnToIdle();
                                }
                                this.attackQueued = false;
                                Player.comboHit = false;
                            }
                            break;
                        case 6:
                            if (MainCanvas.keyFire(false)) {
                                this.attackQueued = true;
                            }
                            if (this.isStateDone()) {
                                if (this.attackQueued && Player.comboHit) {
                                    // The sixth hit branches into finisher 7 only while
                                    // sceneRenderer.finisherReady is set, and that readiness is spent on use.
                                    if (MainCanvas.sceneRenderer.finisherReady) {
                                        this.setState(7, true);
                                        MainCanvas.sceneRenderer.finisherReady = false;
                                    } else {
                                        // Without finisher readiness the combo ends in state 8,
                                        // which drops into the air jump's fall state.
                                        this.setState(8, true);
                                    }
                                } else {
                                    this.returnToIdle();
                                }
                                this.attackQueued = false;
                                Player.comboHit = false;
                            }
                            break;
                        case 7:
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        // These end by falling into type 0 state 8 with steering on and horizontal
                        // speed cleared.
                        case 8:
                        case 13:
                            if (this.isStateDone()) {
                                this.setType(0, 8);
                                this.airSteering = true;
                                this.vx = 0;
                            }
                            break;
                        // The air combo starts at state 9 from handleAirInput. A missed step drops
                        // straight to falling instead of returning to idle, because the actor is
                        // airborne.
                        case 9:
                        case 10:
                        case 11:
                            if (MainCanvas.keyFire(false)) {
                                this.attackQueued = true;
                            }
                            if (this.isStateDone()) {
                                if (this.attackQueued && Player.comboHit) {
                                    this.setState(this.state + 1, true);
                                } else {
                                    this.setType(0, 8);
                                    this.airSteering = true;
                                    this.vx = 0;
                                }
                                this.attackQueued = false;
                                Player.comboHit = false;
                            }
                            break;
                        case 12:
                            // followUpReady decides between the follow-up (14) and the fall ending
                            // (13), and it is spent when used.
                            if (this.isStateDone()) {
                                if (!MainCanvas.sceneRenderer.followUpReady) {
                                    this.setState(13, true);
                                    break;
                                }
                                this.setState(14, true);
                                MainCanvas.sceneRenderer.followUpReady = false;
                            }
                            break;
                        case 14:
                            if (this.isStateDone()) {
                                this.setState(15, true);
                                // The link sequence starts from here, and later states wait on
                                // sceneRenderer.choice: 1 continues the sequence, 2 aborts it, and any
                                // other value keeps waiting.
                                MainCanvas.sceneRenderer.startAction(this, 1, 400, this.ownerId);
                            }
                            break;
                        case 15:
                            // Choice 1 moves on and choice 2 drops to falling; any other value
                            // leaves state 15 unchanged this tick.
                            if (this.isStateDone()) {
                                if (MainCanvas.sceneRenderer.choice == 1) {
                                    this.setState(16, true);
                                    break;
                                }
                                if (MainCanvas.sceneRenderer.choice == 2) {
                                    this.setType(0, 8);
                                    this.airSteering = true;
                                    this.vx = 0;
                                }
                            }
                            break;
                        case 16:
                            // The second link action starts only once the actor is on the ground.
                            if (this.isNotFalling()) {
                                this.setState(17, true);
                                this.grabbed = true;
                                MainCanvas.sceneRenderer.startAction(this, -5, 600, this.ownerId);
                            }
                            break;
                        case 17:
                            if (this.isStateDone()) {
                                if (MainCanvas.sceneRenderer.choice == 1) {
                                    this.setState(18, true);
                                    break;
                                }
                                if (MainCanvas.sceneRenderer.choice == 2) {
                                    this.returnToIdle();
                                }
                            }
                            break;
                        case 18:
                            if (this.isStateDone()) {
                                this.setState(19, true);
                            }
                            break;
                        case 19:
                            // The last link state shakes the screen and returns to idle; the
                            // copyTo call is skipped while Player.isShockwaveActive reports true.
                            if (this.isStateDone()) {
                                this.returnToIdle();
                                MainCanvas.playerUi.startShake(6, 8);
                                if (!Player.isShockwaveActive()) {
                                    this.copyTo(this.ownerId, 4, 29, 0);
                                }
                            }
                            break;
                        case 22:
                            if (this.isStateDone()) {
                                this.setState(23, true);
                            }
                            break;
                        case 23:
                            if (this.isStateDone()) {
                                this.airSteering = false;
                                // tickTimer(0) restarts the idle timer; returnToIdle uses it the
                                // same way.
                                this.tickTimer(0);
                                // Lands in jump state 3 with steering off, so the actor keeps the
                                // velocity set for that state rather than having it zeroed.
                                this.setType(0, 3);
                                MainCanvas.playerUi.startShake(6, 8);
                                if (!Player.isShockwaveActive()) {
                                    this.copyTo(this.ownerId, 4, 29, 0);
                                }
                            }
                            break;
                        case 24:
                            if (this.isStateDone()) {
                                this.setType(0, 8);
                                this.airSteering = true;
                                this.vx = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    this.syncAttachments(true);
                    break;
                case 3:
                    switch (this.state) {
                        case 0:
                            // Ends the dash started by tryDash. blockedBelow == 1 is the same
                            // value state 26 treats as nothing below, so it falls into state 8;
                            // otherwise it walks in state 1.
                            if (this.isStateDone()) {
                                if (this.blockedBelow != 1) {
                                    this.setType(0, 1);
                                    break;
                                }
                                this.setType(0, 8);
                            }
                            break;
                        case 1:
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        // State 2 is the rage skill from handleGroundInput; finishing it turns on
                        // the aura, which makes actors[2] follow during type 1 states.
                        case 2:
                            if (this.isStateDone()) {
                                this.copyTo(this.ownerId, 1, 9, 0);
                                Player.setAura(true);
                                this.returnToIdle();
                            }
                            break;
                        case 3:
                            // Run states 3 to 5 all spawn dust by distance and fall into jump
                            // state 4 with steering on as soon as support is lost.
                            this.trackRunDistance();
                            if (!this.isNotFalling()) {
                                this.setType(0, 4);
                                this.airSteering = true;
                                break;
                            }
                            if (this.isStateDone()) {
                                this.setState(4, true);
                            }
                            break;
                        case 4:
                            this.trackRunDistance();
                            if (!this.isNotFalling()) {
                                this.setType(0, 4);
                                this.airSteering = true;
                                break;
                            }
                            // Meeting a wall while blockedBelow is 3 stops the run and puts the
                            // actor in air state 7 with no horizontal speed.
                            if (this.isWallAt(this.flags[0]) && this.blockedBelow == 3) {
                                this.setType(0, 7);
                                this.airSteering = true;
                                this.vx = 0;
                                break;
                            }
                            if (this.flags[0] && !MainCanvas.keyLeftPressed(false)) {
                                this.setState(5, true);
                                break;
                            }
                            if (!this.flags[0] && !MainCanvas.keyRightPressed(false)) {
                                this.setState(5, true);
                            }
                            break;
                        case 5:
                            this.trackRunDistance();
                            if (!this.isNotFalling()) {
                                this.setType(0, 4);
                                this.airSteering = true;
                                break;
                            }
                            if (!this.tryLedgeGrab(19) && this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        default:
                            break;
                    }
                    this.syncAttachments(true);
                    break;
                case 7:
                    switch (this.state) {
                        case 0:
                            // Key-7 skill: state 0 is used when actors[1] is inactive and state 1
                            // when it is active. The screen shakes at the listed step ends, and
                            // the repaint flag is set when step 9 starts.
                            if (this.isAtStepEnd(5)) {
                                MainCanvas.playerUi.startShake(6, 8);
                            }
                            if (this.isAtStepStart(9)) {
                                cMIDlet.resources.setRepaintFlag(true);
                            }
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        case 1:
                            if (this.isAtStepEnd(12) || this.isAtStepEnd(16) || this.isAtStepEnd(5)) {
                                MainCanvas.playerUi.startShake(6, 8);
                            }
                            if (this.isAtStepStart(9)) {
                                cMIDlet.resources.setRepaintFlag(true);
                            }
                            if (this.isStateDone()) {
                                this.returnToIdle();
                            }
                            break;
                        case 2:
                            // Key-9 skill: without an active actors[1] it only waits in state 3.
                            // Otherwise it enters state 4 and fills the particle table.
                            if (this.isStateDone()) {
                                if (!GameBase.actors[1].flags[3]) {
                                    this.setState(3, true);
                                } else {
                                    this.setState(4, true);
                                    GameMenu ui = MainCanvas.playerUi;
                                    // Two diagonal lines of particles per wave, each placed in the first free slot.
                                    for (int wave = 0; wave < 6; wave++) {
                                        for (int row = 0; row < 20; row++) {
                                            for (int slot = 0; slot < ui.entries.length; slot++) {
                                                if (ui.entries[slot][0] == 0) {
                                                    ui.entries[slot][0] = 1;
                                                    // Positions shift by 240 in x and 120 in y per wave.
                                                    // For example, wave 0 row 0 gives kind 1 at (-1056,
                                                    // 508) and kind 2 at (0, 238); row 19 gives (84,
                                                    // 223) and (1140, 523). Particles that find no free
                                                    // slot are dropped.
                                                    ui.entries[slot][1] = (short) (row * 60 - 1056 + (wave * 15 << 4));
                                                    ui.entries[slot][2] = (short) (508 - row * 15 - (wave * 15 << 3));
                                                    ui.entries[slot][3] = (short) InputSource.next(3);
                                                    break;
                                                }
                                            }
                                            for (int slot = 0; slot < ui.entries.length; slot++) {
                                                if (ui.entries[slot][0] == 0) {
                                                    ui.entries[slot][0] = 2;
                                                    ui.entries[slot][1] = (short) (row * 60 - (wave * 15 << 4));
                                                    ui.entries[slot][2] = (short) (238 + row * 15 - (wave * 15 << 3));
                                                    ui.entries[slot][3] = (short) InputSource.next(3);
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Restarts the timer that states 3 and 4 wait 3000 on.
                                this.tickTimer(0);
                            }
                            break;
                        case 3:
                            if (this.tickTimer(3000)) {
                                this.returnToIdle();
                            }
                            break;
                        case 4:
                            {
                                // tapCounter serves as a tick counter here: a wave of 40 particles
                                // at the wave-0 positions is added whenever it reaches 15, that is
                                // once every 16 ticks.
                                if (this.tapCounter == 15) {
                                    GameMenu ui = MainCanvas.playerUi;
                                    for (int row = 0; row < 20; row++) {
                                        for (int slot = 0; slot < ui.entries.length; slot++) {
                                            if (ui.entries[slot][0] == 0) {
                                                ui.entries[slot][0] = 1;
                                                ui.entries[slot][1] = (short) (row * 60 - 1056);
                                                ui.entries[slot][2] = (short) (508 - row * 15);
                                                ui.entries[slot][3] = (short) InputSource.next(3);
                                                break;
                                            }
                                        }
                                        for (int slot = 0; slot < ui.entries.length; slot++) {
                                            if (ui.entries[slot][0] == 0) {
                                                ui.entries[slot][0] = 2;
                                                ui.entries[slot][1] = (short) (row * 60);
                                                ui.entries[slot][2] = (short) (238 + row * 15);
                                                ui.entries[slot][3] = (short) InputSource.next(3);
                                                break;
                                            }
                                        }
                                    }
                                }
                                this.tapCounter++;
                                if (this.tapCounter > 15) {
                                    this.tapCounter = 0;
                                }
                                if (this.tickTimer(3000)) {
                                    this.returnToIdle();
                                }
                                break;
                            }
                        default:
                            break;
                    }
                    break;
                default:
                    break;
            }
            return true;
        }
        return false;
    }

    /**
     * Updates followers from this actor's state. Only updateState passes true, and with true the
     * star and hash keys can also use items, with the change in mana or in Player.countOf(0) shown
     * as floating text.
     */
    private void syncAttachments(boolean withItems) {
        if (withItems) {
            if (MainCanvas.isKeyStar(true)) {
                int before = Player.getMana(0);
                if (Player.useItem(0, 25)) {
                    this.effects.addGain(this, Player.getMana(0) - before);
                }
            }
            if (MainCanvas.isKeyHash(true)) {
                int before = Player.countOf(0);
                if (Player.useItem(0, 24)) {
                    this.effects.addGain(this, Player.countOf(0) - before);
                }
            }
        }
        Actor[] actors = GameBase.actors;
        // The slot-3 follower is moved only if it belongs to the same owner, and it sits at the
        // top edge of this actor's bounds, offset by bounds[1] pixels.
        if (actors[3].flags[3]) {
            if (actors[3].ownerId == this.ownerId) {
                actors[3].x = this.x;
                actors[3].y = this.y + (this.bounds[1] << 8);
            }
        }
        // Follower 6 is switched on only in type 0 states 0 and 1 while Player.element is not 4.
        // Its active flag is recomputed on every call, so it turns off as soon as those conditions
        // fail.
        actors[6].flags[3] = this.type == 0 && this.state <= 1 && Player.element != 4;
        if (actors[6].flags[3]) {
            Actor other = actors[6];
            other.flags[0] = this.flags[0];
            other.x = this.x;
            other.y = this.y;
            other.state = this.state;
            other.stepIndex = this.stepIndex;
            // Copying state and stepIndex only moves the follower's position in the animation; its
            // frame is looked up from its own sprite.
            other.frameIndex = other.animation.getFrame(other.state, other.stepIndex);
        }
        // Follower 5 mirrors every type 1 state, and follower 2 does the same only while
        // Player.hasAura is true.
        actors[5].flags[3] = this.type == 1;
        if (actors[5].flags[3]) {
            Actor other = actors[5];
            other.flags[0] = this.flags[0];
            other.x = this.x;
            other.y = this.y;
            other.state = this.state;
            other.stepIndex = this.stepIndex;
            other.frameIndex = other.animation.getFrame(other.state, other.stepIndex);
        }
        actors[2].flags[3] = this.type == 1 && Player.hasAura();
        if (actors[2].flags[3]) {
            Actor other = actors[2];
            other.flags[0] = this.flags[0];
            other.x = this.x;
            other.y = this.y;
            other.state = this.state;
            other.stepIndex = this.stepIndex;
            other.frameIndex = other.animation.getFrame(other.state, other.stepIndex);
        }
        // Offsets in 8.8: 11264 puts actors[1] 44 px below for the hang in state 19 and 6144 puts
        // it 24 px below for the crouch. In type 1 state 19 it rises by 12, 28, 32 or 35 px at
        // step ends 6, 5, 4 and 3, checked in that order with the first match winning. Any other
        // case places it at the actor's own position.
        if (actors[1].flags[3]) {
            if (this.type == 0) {
                if (this.state == 19) {
                    actors[1].x = this.x;
                    actors[1].y = this.y + 11264;
                    return;
                }
                if (this.state == 20) {
                    actors[1].x = this.x;
                    actors[1].y = this.y + 6144;
                    return;
                }
            } else if (this.type == 1 && this.state == 19) {
                if (this.isAtStepEnd(6)) {
                    actors[1].x = this.x;
                    actors[1].y = this.y - 3072;
                    return;
                }
                if (this.isAtStepEnd(5)) {
                    actors[1].x = this.x;
                    actors[1].y = this.y - 7168;
                    return;
                }
                if (this.isAtStepEnd(4)) {
                    actors[1].x = this.x;
                    actors[1].y = this.y - 8192;
                    return;
                }
                if (this.isAtStepEnd(3)) {
                    actors[1].x = this.x;
                    actors[1].y = this.y - 8960;
                    return;
                }
            }
            actors[1].x = this.x;
            actors[1].y = this.y;
        }
    }

    /**
     * Enters state 25 with steering off only while up is pressed and a one-pixel horizontal probe
     * toward the faced side succeeds. The probe does not count if the bounds edge on that side is
     * at the map's left edge or the last pixel column. The left probe is evaluated first on every
     * call, and the right one only when the left clause fails.
     */
    private boolean tryWallKick(int targetState) {
        if ((this.moveHorizontal(-1, true) && (this.x >> 8) + this.getBounds(false)[0] > 0 && this.flags[0]
                || this.moveHorizontal(1, true) && (this.x >> 8) + this.getBounds(false)[2] < TileMap.getMapWidthPixels() - 1 && !this.flags[0])
                && MainCanvas.keyUp(true)) {
            this.setState(25, true);
            this.airSteering = false;
            return true;
        }
        return false;
    }

    private boolean tryLedgeGrab(int targetState) {
        boolean caught;
        // Only the side being faced must report blocked value 3; the other side is ignored.
        if ((this.blockedLeft == 3 || !this.flags[0]) && (this.blockedRight == 3 || this.flags[0])) {
            // The faced bounds edge is pushed tile width minus one toward the wall before the
            // division. For example, with 16-pixel tiles, facing right at x 100 px and bounds[2]
            // 8, the column is (100 + 8 + 15) / 16 = 7.
            int wallColumn = ((this.x >> 8) + (this.flags[0]
                    ? this.bounds[0] - (TileMap.getTileWidth() - 1)
                    : this.bounds[2] + (TileMap.getTileWidth() - 1))) / TileMap.getTileWidth();
            // The front column is the one just behind the wall column on the actor's side.
            int frontColumn = wallColumn + (this.flags[0] ? 1 : -1);
            int bottomRow = ((this.y >> 8) + this.bounds[3]) / TileMap.getTileHeight();
            int topRow = ((this.y >> 8) + this.bounds[1]) / TileMap.getTileHeight();
            // The scan starts one body height above the top row; with topRow 4 and bottomRow 6 it
            // begins at row 2 and moves down.
            int row = topRow - (bottomRow - topRow);
            while (true) {
                // A solid cell in the front column before the wall's top is found, or passing the
                // bottom row, cancels the grab.
                if (row > bottomRow || TileMap.getCellType(frontColumn, row) == 3) {
                    caught = false;
                    break;
                }
                if (TileMap.getCellType(wallColumn, row) == 3) {
                    // The first solid wall cell must lie between the top row (inclusive) and the
                    // bottom row (exclusive), so only a ledge at body height is caught.
                    if (row < bottomRow && row >= topRow) {
                        if (this.flags[0]) {
                            // x snaps just outside the wall column: the first pixel right of it
                            // when facing left, or the last pixel before it when facing right (7 *
                            // 16 - 1 = 111 px in the example above).
                            this.x = (wallColumn + 1) * TileMap.getTileWidth() << 8;
                        } else {
                            this.x = wallColumn * TileMap.getTileWidth() - 1 << 8;
                        }
                        // y is set to one pixel above the top of the wall cell's row; row 5 with
                        // 16-pixel tiles gives 79 px.
                        this.y = row * TileMap.getTileHeight() - 1 << 8;
                        MainCanvas.playerUi.setDigits(-1, -1);
                        caught = true;
                        break;
                    }
                    caught = false;
                    break;
                }
                row++;
            }
        } else {
            caught = false;
        }
        if (caught) {
            this.setType(0, 19);
            this.airSteering = false;
            return true;
        }
        return false;
    }

    /**
     * Restarting the timer here is what the 5000 idle check in state 0 counts from.
     */
    private void returnToIdle() {
        this.airSteering = false;
        this.tickTimer(0);
        this.setType(0, 0);
    }

    // Emits a dust effect about every 40 pixels of running.
    private void trackRunDistance() {
        // Trace: the first call at x 100 emits dust. At 104 an anchor opens; at 144 the distance
        // reaches 40, so it emits and clears the anchor; the next call reopens it. At 4 px per
        // tick the puffs therefore fall about 44 px apart.
        boolean emit;
        if (this.lastX == 0) {
            this.lastX = this.x >> 8;
            emit = true;
        } else {
            this.lastX = this.x >> 8;
            if (this.dustAnchorX == 0) {
                this.dustAnchorX = this.lastX;
                emit = false;
            } else if (Math.abs(this.lastX - this.dustAnchorX) >= 40) {
                this.dustAnchorX = 0;
                emit = true;
            } else {
                emit = false;
            }
        }
        if (emit) {
            // The dust spawns 30 px behind the actor: +30 when facing left and -30 when facing
            // right.
            this.spawnWithOffset(this.ownerId, 7, 8, 3, false, this.flags[0] ? 30 : -30, 0);
        }
    }

    /**
     * Checks inputs in a fixed priority: jump, rage skill, key-7 skill, key-9 skill, crouch,
     * drop-through, walking, attack, then dash. The first that acts returns.
     */
    private void handleGroundInput() {
        if (this.tryJump(2)) {
            return;
        }
        // The skill that costs 50 spends through spendRage, while the other skills are gated by
        // canUse and use with slots 1 and 0.
        if (MainCanvas.isKey0(true) && Player.hasRage(Player.rageMax)) {
            Player.spendRage(1);
            this.setType(3, 2);
            return;
        }
        if (MainCanvas.isKey7(true) && Player.canUse(0, 1)) {
            Player.use(0, 1);
            if (!GameBase.actors[1].flags[3]) {
                this.setType(7, 0);
            } else {
                this.setType(7, 1);
            }
            this.tickTimer(0);
            return;
        }
        if (MainCanvas.isKey9(true) && Player.canUse(0, 0)) {
            Player.use(0, 0);
            this.setType(7, 2);
            this.tickTimer(0);
            return;
        }
        if (MainCanvas.keyDown(false)) {
            // The post-increment compares the old value: 0 and 1 fail and 2 passes, so down must
            // be held for three ticks in a row to crouch.
            if (this.holdCounter++ > 1) {
                this.setState(20, true);
                this.holdCounter = 0;
                return;
            }
        } else if (this.holdCounter != 0) {
            this.holdCounter = 0;
        }
        // isDoubleTap is reached only on floor values 4, 7 or 8 with down pressed, because of the
        // short-circuit. It shares its timestamps with tryDash, so a down tap and a side tap
        // within 300 ms also count as a double tap.
        if (this.blockedBelow != 4 && this.blockedBelow != 7 && this.blockedBelow != 8
                || !MainCanvas.keyDown(true) || !this.isDoubleTap()) {
            if (MainCanvas.keyLeftPressed(false)) {
                // The walk starts on the third held tick, the same way as the crouch; before that,
                // holding only turns the actor to face that side.
                if (this.tapCounter++ > 1) {
                    this.setState(1, true);
                    this.tapCounter = 0;
                    return;
                }
                this.setFacing(true);
            } else if (this.flags[0]) {
                // Releasing the faced direction clears the count, so taps on alternate sides do
                // not add up.
                this.tapCounter = 0;
            }
            if (MainCanvas.keyRightPressed(false)) {
                if (this.tapCounter++ > 1) {
                    this.setState(1, true);
                    this.tapCounter = 0;
                    return;
                }
                this.setFacing(false);
            } else if (!this.flags[0]) {
                this.tapCounter = 0;
            }
            // A ground attack starts the type 1 combo at state 0 with no press queued; the copyTo
            // call runs only when actors[1] is active.
            if (MainCanvas.keyFire(true)) {
                this.setType(1, 0);
                if (GameBase.actors[1].flags[3]) {
                    this.copyTo(this.ownerId, 2, 2, 0);
                }
                this.attackQueued = false;
            }
            this.tryDash();
            return;
        }
        // The drop-through path sets a 3-tick landing delay, or 4 on floor values 7 and 8, which
        // state 5 counts down before it checks for ground.
        this.stunTimer = 3;
        if (this.blockedBelow == 7 || this.blockedBelow == 8) {
            this.stunTimer = 4;
        }
        this.setState(4, true);
        this.airSteering = true;
    }

    /**
     * A side key with a double tap turns the actor that way and starts the type 3 dash with a
     * spawned effect. The right test runs only when left did not fire, so one call records at most
     * one tap.
     */
    private boolean tryDash() {
        if (MainCanvas.keyLeftPressed(true) && this.isDoubleTap()) {
            this.airSteering = false;
            this.setFacing(true);
            this.setType(3, 0);
            this.spawn(this.ownerId, 7, 8, 1);
            return true;
        }
        if (MainCanvas.keyRightPressed(true) && this.isDoubleTap()) {
            this.airSteering = false;
            this.setFacing(false);
            this.setType(3, 0);
            this.spawn(this.ownerId, 7, 8, 1);
            return true;
        }
        return false;
    }

    /**
     * Each call records a tap, and it succeeds when the call before was at most 300 ms earlier;
     * for example, taps at 1000 and 1250 give 250, which passes. Callers put it last in && chains
     * so that only real presses are recorded.
     */
    private boolean isDoubleTap() {
        this.previousTapTime = this.lastTapTime;
        this.lastTapTime = System.currentTimeMillis();
        if (this.lastTapTime - this.previousTapTime <= 300L) {
            return true;
        }
        return false;
    }

    /**
     * Up jumps with steering on, while keys 1 and 3 jump left or right with steering off. Only the
     * air jump (state 6) spawns an effect.
     */
    private boolean tryJump(int jumpState) {
        if (MainCanvas.keyUp(true)) {
            this.airSteering = true;
            this.setState(jumpState, true);
            if (jumpState == 6) {
                this.spawn(this.ownerId, 7, 8, 0);
            }
            return true;
        }
        if (MainCanvas.isKey1(true)) {
            this.airSteering = false;
            this.setFacing(true);
            this.setState(jumpState, true);
            if (jumpState == 6) {
                this.spawn(this.ownerId, 7, 8, 0);
            }
            return true;
        }
        if (MainCanvas.isKey3(true)) {
            this.airSteering = false;
            this.setFacing(false);
            this.setState(jumpState, true);
            if (jumpState == 6) {
                this.spawn(this.ownerId, 7, 8, 0);
            }
            return true;
        }
        // With steering on and no jump this tick, horizontal speed is cleared; handleAirInput then
        // sets it again if a direction is held.
        if (this.airSteering) {
            this.vx = 0;
        }
        if (jumpState == 6) {
            this.handleAirInput();
        }
        return false;
    }

    /**
     * Fire starts the air combo at type 1 state 9. Otherwise a held direction turns the actor.
     * With steering on, vx becomes 1536 (6 px per tick) toward the faced side while that side is
     * held, and 0 otherwise; with steering off, vx is left unchanged.
     */
    private void handleAirInput() {
        if (MainCanvas.keyFire(true)) {
            this.setType(1, 9);
            if (GameBase.actors[1].flags[3]) {
                this.copyTo(this.ownerId, 2, 2, 9);
            }
        } else if (MainCanvas.keyLeftPressed(false)) {
            this.setFacing(true);
        } else if (MainCanvas.keyRightPressed(false)) {
            this.setFacing(false);
        }
        if (this.airSteering) {
            if (this.flags[0]) {
                if (MainCanvas.keyLeftPressed(false)) {
                    this.vx = -1536;
                    return;
                }
                this.vx = 0;
                return;
            }
            if (MainCanvas.keyRightPressed(false)) {
                this.vx = 1536;
                return;
            }
            this.vx = 0;
        }
    }
}
