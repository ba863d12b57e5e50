/*
 * Models the objects of a stage (the hero in slot 0, enemies, bosses, pickups, projectiles and
 * trigger objects) as one class whose behaviour is chosen by the integer type and a per-type state
 * number. load fills an actor from a row of level shorts, while setState and advanceFrame drive
 * its animation and load each state's velocities. Each tick, stepPhysics moves the actor through
 * moveByVelocity with tile and actor collision, and updateState dispatches by type to a state
 * machine that reads slot 0 of the shared GameBase.actors array. flags[3] marks a slot in use, and
 * spawn, spawnWithOffset and copyTo reuse free slots for sparks, shots and bursts. Hits flow
 * through processInteractions when the hero's attack box touches an actor and through
 * tryStartAttack when an actor's attack box touches the hero; both end in applyEffect, and
 * positions and velocities are fixed point with 8 fractional bits, so x >> 8 is a pixel.
 */
package main;

import app.ui.TileMap;
import ui.InputSource;

/**
 * Instances are pooled and reused: reset clears one, load configures it from level data, and spawn
 * copies only a few fields plus a new type and state, so any other field of a spawned actor keeps
 * whatever value its slot last held.
 */
public class Actor {

	/**
	 * Per-type animation data taken from GameBase.animations[type]; it supplies frame durations,
	 * step counts, four velocity values per state and eight box values per frame.
	 */
	Animation animation;

	/**
	 * Floating-number pool drawn after the sprite; load creates a fresh one, and damage, healing
	 * and message popups for this actor are queued into it.
	 */
	FloatingTextPool effects;

	/**
	 * For actors from load, their own slot index; spawned children receive their creator's ownerId
	 * instead, so shots and sparks share it with their spawner and moveHorizontal never treats
	 * actors of the same owner as blockers for each other.
	 */
	int ownerId;

	/**
	 * Selects the branch in updateState and the animation set; setType is the way to change it so
	 * that animation stays in step.
	 */
	int type;

	/**
	 * Type read from the level data, kept so updateGuard can bring minions back with their
	 * original type after they changed form.
	 */
	private int initialType;

	/**
	 * Behaviour selector read only by updateWave.
	 */
	private int mode;

	/**
	 * Level bit 0x20. When true, stepPhysics does not move the actor and updateState runs a short
	 * proximity trigger instead of the type's state machine.
	 */
	boolean attacking;

	/**
	 * Level bit 0x40: load takes the starting health from Player.maxHealthOf for this tag.
	 */
	boolean useScore;

	/**
	 * Level bit 0x100. load makes the actor live only when Player.counters[tag] equals variant,
	 * and moveHorizontal and moveVertical do nothing while this is set.
	 */
	boolean checkCounter;

	/**
	 * flags[0] mirrors horizontally (velocity, acceleration, speed and box are negated, and the
	 * actor faces left), flags[1] mirrors vertically, flags[3] marks the slot live, and flags[2]
	 * must be set for pushHero to move an actor.
	 */
	boolean[] flags;

	/**
	 * Body box as left, top, right and bottom pixel offsets from the position, rebuilt by
	 * getBounds(true) on each setState; all zeros means no box, which overlap tests treat as never
	 * touching.
	 */
	int[] bounds;

	/**
	 * Scratch array that isHitBy fills with this actor's attack box whenever another actor tests a
	 * hit against it.
	 */
	private int[] tempBounds;

	/**
	 * Signed copy of baseSpeed; load gives it the sign of the facing and setFacing negates it, so
	 * a left-facing actor has a negative value.
	 */
	int speed = 32;

	int baseSpeed = 32;

	/**
	 * Top of the body box captured at each setState; updateFloater uses the hero's value to test
	 * whether a point lies within the hero's height.
	 */
	int topOffset = -44;

	/**
	 * Position and velocity in 1/256 pixel; stepPhysics moves by vx and vy first and then adds ax
	 * and ay.
	 */
	int x, y, vx, vy;

	int ax, ay;

	/**
	 * Target x in pixels for a tutorial step of kind 7; checkScript snaps the actor onto it on
	 * arrival.
	 */
	int anchorX = 0;

	/**
	 * Together with anchorType, the state and type that a tutorial step of kind 31 waits for.
	 */
	int anchorState = 0;

	int anchorType = 0;

	/**
	 * Row of GameBase.tutorialSteps this actor is tied to, or -1 when it follows no step.
	 */
	int scriptIndex;

	int extra;

	/**
	 * Level tag: an index into Player.counters and the enemy stat tables, or an item id for
	 * pickups with tags below 26.
	 */
	int tag;

	/**
	 * Hit points; applyEffect subtracts from it and many states branch on it reaching 0.
	 */
	int health;

	/**
	 * Non-zero makes this actor a blocker that moveHorizontal and moveVertical collide with for
	 * actors whose ownerId is below sceneRenderer.actorStart; some types also use it as a counter
	 * index for script gates or as a crystal amount.
	 */
	int variant;

	/**
	 * Hit immunity: processInteractions refuses a new hit while it is non-zero, and stepPhysics
	 * lowers it by one per call.
	 */
	int hurtTimer;

	/**
	 * While true, stepPhysics and updateState return early.
	 */
	boolean paused = false;

	/**
	 * When false, moveHorizontal, moveVertical and snapToTile return at once, so the actor passes
	 * through tiles.
	 */
	private boolean active = true;

	/**
	 * When true, downward movement also stops on cell type 4, and snapToTile also treats types 7
	 * and 8 as ramps.
	 */
	private boolean canJumpDown = true;

	/**
	 * When false, draw uses the position as screen pixels and ignores the camera offset.
	 */
	boolean cameraRelative = true;

	/**
	 * isStateDone reports completion only while this is true.
	 */
	boolean canAct = true;

	/**
	 * Frame currently shown; -1 stops advanceFrame, stepPhysics and updateState.
	 */
	int frameIndex;

	/**
	 * Ticks spent on the current step; a negative value stops advanceFrame.
	 */
	private byte frameTick;

	int state;

	/**
	 * Current step within the state's frame sequence.
	 */
	int stepIndex;

	/**
	 * When set, advanceFrame holds the last step instead of wrapping to step 0.
	 */
	boolean repeat;

	/**
	 * Latched by advanceFrame when the sequence passes its last step; only setState clears it.
	 */
	private boolean stateDone;

	private byte blockedAbove;

	/**
	 * Cell type found on each side by the last moveByVelocity, or -1 when that side was not
	 * probed; outer probes record the cell even when it does not block, and snapToTile overwrites
	 * blockedBelow with a ramp type. A positive stunTimer blocks vertical movement and ramp
	 * snapping.
	 */
	byte blockedBelow, blockedLeft, blockedRight, stunTimer;

	/**
	 * Call counter shared by every tickTimer wait of this actor.
	 */
	private long holdTicks;

	/**
	 * Duration updateGuard passes to tickTimer for its cooldowns.
	 */
	private int cooldownTime;

	/**
	 * Two level parameters whose use depends on type: script ids, reward kind and amount, counter
	 * values or minion counts.
	 */
	int[] params;

	int spare;

	int subState;

	int phase;

	/**
	 * Non-zero while an AI waits out a tickTimer period before its next decision.
	 */
	private int cooldown;

	/**
	 * updateTrap's starting y; updateRanged stores 514 here to mark a landing.
	 */
	private int savedY;

	/**
	 * Set on the hero when it bounces off an enemy in processInteractions.
	 */
	boolean airSteering = false;

	/**
	 * Level bit 0x80: the fight advances Player.comboTimer, and hits from hero type 1 use
	 * percentage damage in applyEffect.
	 */
	boolean timed;

	/**
	 * resetWait sets waitLimit, and waitElapsed counts waitCounter toward it.
	 */
	private int waitCounter = 0;

	private int waitLimit = 0;

	boolean hitFlag = false;

	/**
	 * Lets updateRanged and updateCharge take the long-range branch only once until the hero comes
	 * into close range again.
	 */
	private boolean flipTried = false;

	/**
	 * Which side updateGuard last re-entered from; it toggles each time the boss leaves the view
	 * vertically.
	 */
	private boolean turnedBack = false;

	/**
	 * The arrays are sized once here; reset and load overwrite their contents but never reallocate
	 * them.
	 */
	public Actor() {
		flags = new boolean[4];
		bounds = new int[4];
		tempBounds = new int[4];
		params = new int[2];
	}

	/**
	 * Returns the actor to an idle template: state -1, scriptIndex -1, every flag false so spawn
	 * and copyTo see a free slot, and the movement switches back on.
	 */
	final void reset() {
		animation = null;
		effects = null;
		x = 0;
		y = 0;
		anchorX = 0;
		vx = 0;
		vy = 0;
		ax = 0;
		ay = 0;
		subState = 0;
		holdTicks = 0L;
		// One loop covers three arrays because all of them have length 4.
		for (int i = 0; i < flags.length; i++) {
			flags[i] = false;
			bounds[i] = 0;
			tempBounds[i] = 0;
		}
		frameIndex = 0;
		frameTick = 0;
		state = -1;
		stepIndex = 0;
		type = 0;
		mode = 0;
		stunTimer = 0;
		phase = 0;
		cooldown = 0;
		cooldownTime = 0;
		repeat = false;
		stateDone = false;
		canAct = true;
		hurtTimer = 0;
		scriptIndex = -1;
		active = true;
		canJumpDown = true;
		cameraRelative = true;
		attacking = false;
		useScore = false;
		timed = false;
	}

	/**
	 * Reads eleven consecutive shorts starting at index: type, state, flag bits, tag, variant, two
	 * params, x and y in pixels, mode and extra. It ends with setState so that frame, box and
	 * velocities match the final state, which needs animation to be set first.
	 */
	void load(final short[] data, int index, final int slot) {
		effects = new FloatingTextPool();
		effects.clear();
		ownerId = slot;
		type = initialType = data[index++];
		animation = main.GameBase.animations[type];
		state = data[index++];
		final short flags1 = data[index++];
		// Bits 0 to 3 map to flags[0..3]; for example, a flag word of 0x9 gives a live actor
		// mirrored to face left whose speed becomes -32.
		flags[0] = ((flags1 & 0x1) != 0x0);
		flags[1] = ((flags1 & 0x2) != 0x0);
		flags[2] = ((flags1 & 0x4) != 0x0);
		flags[3] = ((flags1 & 0x8) != 0x0);
		attacking = ((flags1 & 0x20) != 0x0);
		useScore = ((flags1 & 0x40) != 0x0);
		timed = ((flags1 & 0x80) != 0x0);
		checkCounter = ((flags1 & 0x100) != 0x0);
		speed = (flags[0] ? (-baseSpeed) : baseSpeed);
		tag = data[index++];
		variant = data[index++];
		params[0] = data[index++];
		params[1] = data[index++];
		// Level coordinates are whole pixels; shifting by 8 turns them into the fixed-point units
		// used everywhere else.
		x = data[index++] << 8;
		y = data[index++] << 8;
		mode = data[index++];
		extra = data[index];
		scriptIndex = -1;
		subState = 0;
		phase = 0;
		// Starting at 1 makes the AIs wait out one tickTimer period before their first decision.
		cooldown = 1;
		// A counter-gated actor is live only while the counter named by tag equals variant; a tag
		// of 0 skips the check.
		if (checkCounter && tag > 0) {
			flags[3] = (Player.counters[tag] == variant);
		}
		if (useScore) {
			if (timed) {
				Player.comboTimer = 0L;
				Player.bestCombo = 0;
				Player.damageTaken = 0;
			}
			// Score actors take their hit points from the enemy table; timed ones first
			// clear the combo stats.
			health = Player.maxHealthOf(tag, timed);
		}
		// A type-35 gate that is already unlocked starts in the paired state instead: 1 becomes 0,
		// 3 becomes 2, 5 becomes 4 and 6 becomes 7.
		if (type == 35 && Player.isUnlocked(main.GameBase.stageId, tag)) {
			switch (state) {
			case 1: {
				state = 0;
				break;
			}
			case 3: {
				state = 2;
				break;
			}
			case 5: {
				state = 4;
				break;
			}
			case 6: {
				state = 7;
				break;
			}
			}
		}
		// Type 63 ignores tile collision from the start.
		if (type == 63) {
			active = false;
		}
		setState(state, true);
	}

	/**
	 * cx and cy are the camera offset in pixels. Type 59 neither draws nor animates here; every
	 * other actor draws only when SaveData.isVisible allows it, but its animation still advances
	 * whenever GameBase.state is 7.
	 */
	void draw(final int cx, final int cy) {
		if (type == 59) {
			return;
		}
		if (SaveData.isVisible(this)) {
			int sx, sy;
			if (cameraRelative) {
				sx = (x >> 8) - cx;
				sy = (y >> 8) - cy;
			} else {
				sx = x >> 8;
				sy = y >> 8;
			}
			// Sprites are drawn 6 pixels below the position, and the two flip flags go straight to
			// the renderer.
			animation.drawFrame(sx, sy + 6, flags[0], flags[1], frameIndex);
			effects.render(this);
		}
		if (main.GameBase.state == 7) {
			advanceFrame(false);
		}
	}

	/**
	 * A step ends once frameTick reaches that step's duration. Example: with 3-tick steps, the
	 * frame changes on every third call, and on a 4-step state the call that would pass step 3
	 * sets stateDone. Returns -1 for type 4, for a missing frame or a negative frameTick, and
	 * otherwise the frame now shown.
	 */
	final int advanceFrame(final boolean reverse) {
		if (type == 4) {
			return -1;
		}
		if (frameIndex == -1) {
			return -1;
		}
		if (frameTick < 0) {
			return -1;
		}
		++frameTick;
		if (frameTick < animation.getDuration(state, stepIndex)) {
			return frameIndex;
		}
		++stepIndex;
		// Past the last step, a repeating state stays on its final step and any other state wraps
		// to 0; either way stateDone stays latched until the next setState.
		if (stepIndex >= animation.stepCounts[state]) {
			if (repeat) {
				--stepIndex;
			} else {
				stepIndex = 0;
			}
			stateDone = true;
		}
		frameIndex = animation.getFrame(state, stepIndex);
		frameTick = 0;
		return frameIndex;
	}

	/**
	 * Most state machines use this as the cue to move on, and canAct can hold it back.
	 */
	final boolean isStateDone() {
		return stateDone && canAct;
	}

	/**
	 * True on the first tick of the step that is n steps from the end; with 8 steps and n = 5,
	 * that is step 3 right after it begins. AIs use it to fire a shot or shake the screen once per
	 * animation.
	 */
	final boolean isAtStepStart(final int n) {
		return stepIndex == animation.stepCounts[state] - n && frameTick == 0;
	}

	/**
	 * Same step as isAtStepStart but on its last tick, when frameTick equals the step duration
	 * minus one.
	 */
	final boolean isAtStepEnd(final int n) {
		return stepIndex == animation.stepCounts[state] - n && frameTick == animation.getDuration(state, stepIndex) - 1;
	}

	/**
	 * Picks a random wander length; a draw of 2 from InputSource.nextInt(5) gives 2 * 5 + 10 = 20
	 * calls of waitElapsed.
	 */
	private void resetWait() {
		waitCounter = 0;
		waitLimit = InputSource.nextInt(5) * 5 + 10;
	}

	/**
	 * Counts one call and returns true, restarting the count, once the limit is reached; it also
	 * returns true on every call while GameBase.autoRun is false.
	 */
	private boolean waitElapsed() {
		if (++waitCounter < waitLimit && main.GameBase.autoRun) {
			return false;
		}
		waitCounter = 0;
		return true;
	}

	/**
	 * Tests the edge against the level's scroll limits from SaveData, not the current camera:
	 * reaching cameraMaxX + 176 when going right, or cameraMinX or less when going left.
	 */
	private boolean wouldLeaveScreen(final int pos, final boolean right) {
		final int edge = pos + (right ? getBounds(false)[0] : getBounds(false)[2]);
		return (edge >= SaveData.cameraMaxX + 176 && right) || (edge <= SaveData.cameraMinX && !right);
	}

	/**
	 * Type 3 is the cell moveHorizontal stops at; blockedLeft and blockedRight hold what the last
	 * moveByVelocity found.
	 */
	final boolean isWallAt(final boolean left) {
		return (blockedLeft == 3 && left) || (blockedRight == 3 && !left);
	}

	/**
	 * Inclusive box overlap with the region from cameraX, cameraY spanning 176 by 208 pixels.
	 */
	final boolean isOnScreen() {
		return (x >> 8) + bounds[2] >= main.GameBase.cameraX && (x >> 8) + bounds[0] <= main.GameBase.cameraX + 176
				&& (y >> 8) + bounds[3] >= main.GameBase.cameraY && (y >> 8) + bounds[1] <= main.GameBase.cameraY + 208;
	}

	/**
	 * Fires only while moving toward the edge being touched, with a 1-pixel tolerance, so an actor
	 * that has already turned back is not reported again.
	 */
	final boolean isAtSideEdge() {
		return ((x >> 8) + bounds[2] >= main.GameBase.cameraX + 176 - 1 && vx > 0) || ((x >> 8) + bounds[0] <= main.GameBase.cameraX + 1 && vx < 0);
	}

	private boolean isAtTopEdge() {
		return ((y >> 8) + bounds[3] >= main.GameBase.cameraY + 208 - 1 && vy > 0) || ((y >> 8) + bounds[1] <= main.GameBase.cameraY + 1 && vy < 0);
	}

	/**
	 * Unlike isAtTopEdge, this fires only when the box is wholly past the bottom of the region
	 * going down, or wholly above its top going up.
	 */
	private boolean isAtBottomEdge() {
		return ((y >> 8) + bounds[1] >= main.GameBase.cameraY + 208 && vy > 0) || ((y >> 8) + bounds[3] <= main.GameBase.cameraY && vy < 0);
	}

	/**
	 * True for a wall on the facing side or the level edge ahead; the wander states use it to
	 * reverse.
	 */
	private boolean canTurnAround() {
		return (isWallAt(flags[0]) || wouldLeaveScreen(x >> 8, !flags[0]));
	}

	/**
	 * A target to the right counts as faced when flags[0] is false, and one to the left when it is
	 * true; equal x counts as left.
	 */
	private boolean isFacing(final Actor actor) {
		return (x - actor.x < 0) ? !flags[0] : flags[0];
	}

	// false while the actor is in a state that cannot be hit
	private static boolean isNotBlocked(final Actor actor) {
		// Type 7 can never be hit, and any type not listed can always be hit.
		if (actor.type == 0) {
			if ((actor.state >= 10 && actor.state <= 16) || actor.state == 29 || actor.state == 31 || actor.state == 33) {
				return false;
			}
		} else if (actor.type == 1) {
			if (actor.state >= 15 && actor.state <= 23) {
				return false;
			}
		} else if (actor.type == 3) {
			if (actor.state == 1) {
				return false;
			}
		} else if (actor.type == 7) {
			return false;
		}
		return true;
	}

	private boolean isPathClear(final int rangeX, final int rangeY) {
		// A reach test rather than a path test: the hero must be within rangeX and rangeY pixels,
		// in front of this actor, and in a state that isNotBlocked accepts.
		final Actor actor = main.GameBase.actors[0];
		return isWithinX(rangeX, 0) && isWithinY(rangeY, 0) && isFacing(actor) && isNotBlocked(actor);
	}

	/**
	 * Swaps the animation only when the type changes, but always restarts at state n, which
	 * reloads velocities and box.
	 */
	final void setType(final int type, final int n) {
		if (this.type == type) {
			setState(n, true);
		} else {
			animation = main.GameBase.animations[this.type = type];
			setState(n, true);
		}
	}

	/**
	 * Searches from slot n2 upward for the first slot whose flags[3] is clear, returning -1 past
	 * slot 21. The new actor takes this actor's flips, live flag, position, variant and phase;
	 * setType then picks its animation and moveByVelocity(true) settles it against tiles. Returns
	 * the slot used.
	 */
	final int spawn(final int n, final int n2, final int n3, final int n4) {
		if (n2 > 21) {
			System.out.println("not creat ID=(" + n2 + ")Actor! so All Actor useing.");
			return -1;
		}
		// A busy slot moves the search on by one; starting at 7 with slots 7 and 8 live, the new
		// actor lands in 9.
		if (main.GameBase.actors[n2].flags[3]) {
			return spawn(n, n2 + 1, n3, n4);
		}
		main.GameBase.actors[n2].ownerId = n;
		main.GameBase.actors[n2].flags[0] = flags[0];
		main.GameBase.actors[n2].flags[1] = flags[1];
		main.GameBase.actors[n2].flags[2] = flags[2];
		main.GameBase.actors[n2].flags[3] = flags[3];
		main.GameBase.actors[n2].x = x;
		main.GameBase.actors[n2].y = y;
		main.GameBase.actors[n2].variant = variant;
		main.GameBase.actors[n2].phase = phase;
		main.GameBase.actors[n2].setType(n3, n4);
		main.GameBase.actors[n2].moveByVelocity(true);
		return n2;
	}

	/**
	 * Like spawn, but with an explicit facing b and a pixel offset (n4, n5) from this actor, and
	 * it also copies tag, timed and canJumpDown; the search stops at slot 20. Every call in this
	 * class starts the search at slot 7.
	 */
	final int spawnWithOffset(final int ownerId, final int n, final int n2, final int n3, final boolean b, final int n4, final int n5) {
		if (n >= 21) {
			System.out.println("out of creat ID=(" + n + ")Actor! so All Actor useing.");
			return -1;
		}
		if (main.GameBase.actors[n].flags[3]) {
			return spawnWithOffset(ownerId, n + 1, n2, n3, b, n4, n5);
		}
		main.GameBase.actors[n].ownerId = ownerId;
		main.GameBase.actors[n].flags[0] = b;
		main.GameBase.actors[n].flags[1] = flags[1];
		main.GameBase.actors[n].flags[2] = flags[2];
		main.GameBase.actors[n].flags[3] = flags[3];
		main.GameBase.actors[n].x = x + (n4 << 8);
		main.GameBase.actors[n].y = y + (n5 << 8);
		main.GameBase.actors[n].tag = tag;
		main.GameBase.actors[n].variant = variant;
		main.GameBase.actors[n].timed = timed;
		// Children inherit phase, and updateGuard relies on this to tell each summoned piece its
		// index.
		main.GameBase.actors[n].phase = phase;
		main.GameBase.actors[n].canJumpDown = canJumpDown;
		main.GameBase.actors[n].setType(n2, n3);
		// One forced move makes the blocked fields and ramp snapping valid before the child's
		// first update.
		main.GameBase.actors[n].moveByVelocity(true);
		System.out.println("creat ID=(" + n + ")Actor!");
		return n;
	}

	/**
	 * Places a copy into exactly slot n2 with no search, and does nothing if that slot is live;
	 * unlike spawn, it also clears the copy's tickTimer count.
	 */
	final void copyTo(final int n, final int n2, final int n3, final int n4) {
		if (main.GameBase.actors[n2].flags[3]) {
			return;
		}
		main.GameBase.actors[n2].ownerId = n;
		main.GameBase.actors[n2].flags[0] = flags[0];
		main.GameBase.actors[n2].flags[1] = flags[1];
		main.GameBase.actors[n2].flags[2] = flags[2];
		main.GameBase.actors[n2].flags[3] = flags[3];
		main.GameBase.actors[n2].x = x;
		main.GameBase.actors[n2].y = y;
		main.GameBase.actors[n2].setType(n3, n4);
		main.GameBase.actors[n2].moveByVelocity(true);
		main.GameBase.actors[n2].holdTicks = 0L;
	}

	/**
	 * Movement pass, separate from updateState. Returns false without moving when the slot is
	 * free, has no frame, is paused, when the scene is locked, the UI is busy or a screen overlay
	 * is up, or when SaveData reports the actor inactive. Position moves with the current velocity
	 * before acceleration is added, so a new state's starting velocity applies in full on its
	 * first tick.
	 */
	boolean stepPhysics() {
		if (!flags[3]) {
			return false;
		}
		if (frameIndex == -1) {
			return false;
		}
		if (paused) {
			return false;
		}
		if (main.GameBase.sceneLocked || main.MainCanvas.playerUi.busy || main.MainCanvas.screenState >= 0) {
			return false;
		}
		if (!SaveData.isActive(this)) {
			return false;
		}
		// The hit-immunity window counts down here, so its length is measured in physics ticks.
		if (hurtTimer > 0) {
			--hurtTimer;
		}
		if (!attacking) {
			moveByVelocity(false);
		}
		vx += ax;
		vy += ay;
		return true;
	}

	/**
	 * Behaviour pass; returns true when the behaviour ran this tick.
	 */
	boolean updateState() {
		if (!flags[3]) {
			return false;
		}
		if (frameIndex == -1) {
			return false;
		}
		// Tutorial steps are checked before the activity, lock and pause gates, so a scripted
		// condition can still complete while the actor itself is frozen.
		checkScript();
		if (!SaveData.isActive(this)) {
			return false;
		}
		if (main.GameBase.sceneLocked || main.MainCanvas.playerUi.busy || main.MainCanvas.screenState >= 0) {
			return false;
		}
		if (paused) {
			return false;
		}
		// Level-flagged actors skip their type logic and run a three-state trigger: 0 waits for
		// the hero to come close, 1 plays, and 2 stays. Type 30 measures its distance against slot
		// 26 instead of the hero, and types 26 and 50 do nothing here.
		if (attacking) {
			switch (type) {
			case 50:
			case 26: {
				break;
			}
			case 30: {
				switch (state) {
				case 0: {
					if (isWithinX(88, 26) && isWithinY(104, 26)) {
						setState(1, true);
					}
					break;
				}
				case 1: {
					if (isStateDone()) {
						setState(2, true);
					}
					break;
				}
				}
				break;
			}
			default: {
				switch (state) {
				case 0: {
					if (isWithinX(88, 0) && isWithinY(104, 0)) {
						setState(1, true);
					}
					break;
				}
				case 1: {
					if (isStateDone()) {
						setState(2, true);
					}
					break;
				}
				}
				break;
			}
			}
			return true;
		}
		typeSwitch: switch (type) {
		// Prompt icon that sits on top of its owner's box and waits for the input picked by its
		// state: 0 up, 1 down, 2 left, 3 right, 4 action. The right input sets
		// sceneRenderer.choice to 1, while running out the sceneRenderer.timeout timer or a
		// non-zero hintCount sets it to 2; either way the icon frees its slot and clears
		// spriteBusy.
		case 5: {
			x = main.GameBase.actors[ownerId].x;
			y = main.GameBase.actors[ownerId].y + (main.GameBase.actors[ownerId].getBounds(false)[1] << 8);
			switch (state) {
			case 0: {
				// break typeSwitch leaves the whole switch at once, so the timeout code below
				// cannot overwrite choice 1.
				if (main.MainCanvas.isUpRaw(true)) {
					main.MainCanvas.setFrameDelay(0);
					main.MainCanvas.sceneRenderer.choice = 1;
					main.MainCanvas.sceneRenderer.spriteBusy = false;
					flags[3] = false;
					break typeSwitch;
				}
				break;
			}
			case 1: {
				if (main.MainCanvas.isDownRaw(true)) {
					main.MainCanvas.setFrameDelay(0);
					main.MainCanvas.sceneRenderer.choice = 1;
					main.MainCanvas.sceneRenderer.spriteBusy = false;
					flags[3] = false;
					break typeSwitch;
				}
				break;
			}
			case 2: {
				if (main.MainCanvas.isLeftRaw(true)) {
					main.MainCanvas.setFrameDelay(0);
					main.MainCanvas.sceneRenderer.choice = 1;
					main.MainCanvas.sceneRenderer.spriteBusy = false;
					flags[3] = false;
					break typeSwitch;
				}
				break;
			}
			case 3: {
				if (main.MainCanvas.isRightRaw(true)) {
					main.MainCanvas.setFrameDelay(0);
					main.MainCanvas.sceneRenderer.choice = 1;
					main.MainCanvas.sceneRenderer.spriteBusy = false;
					flags[3] = false;
					break typeSwitch;
				}
				break;
			}
			case 4: {
				if (main.MainCanvas.isActionHeld(true)) {
					main.MainCanvas.setFrameDelay(0);
					main.MainCanvas.sceneRenderer.choice = 1;
					main.MainCanvas.sceneRenderer.spriteBusy = false;
					flags[3] = false;
					break typeSwitch;
				}
				break;
			}
			}
			// tickTimer is called once per update here, so the timeout is counted in updateState
			// calls.
			if (!tickTimer(main.MainCanvas.sceneRenderer.timeout) && main.GameBase.hintCount == 0) {
				break;
			}
			main.MainCanvas.setFrameDelay(0);
			main.MainCanvas.sceneRenderer.choice = 2;
			flags[3] = false;
			main.MainCanvas.sceneRenderer.spriteBusy = false;
			break;
		}
		// One-shot effects: the slot frees itself when the animation ends.
		case 6:
		case 8:
		case 37:
		case 64:
		case 65:
		case 66: {
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		case 9: {
			// The value falls in a straight line with the timer: holdTicks of 0 gives 50, 150
			// gives 25 and 300 gives 0, the same count after which tickTimer(15000) fires.
			Player.setRage((int) (50L - 50L * holdTicks / 300L));
			if (tickTimer(15000)) {
				flags[3] = false;
				Player.setAura(false);
			}
			break;
		}
		case 10:
		case 11:
		case 21:
		case 22: {
			updateShrine();
			break;
		}
		// Opens when the hero comes within 44 by 52 pixels, holds the open state, and switches to
		// state 3 once it is off screen.
		case 23:
		case 24:
		case 25: {
			switch (state) {
			case 0: {
				if (isWithinX(44, 0) && isWithinY(52, 0)) {
					setState(1, true);
				}
				break;
			}
			case 1: {
				if (isStateDone()) {
					setState(2, true);
				}
				break;
			}
			case 2: {
				if (!isOnScreen()) {
					setState(3, true);
				}
				break;
			}
			}
			break;
		}
		// Breakable container with two parallel state sets, 0 to 3 and 4 to 7, which differ only
		// in the once-only check in state 7. A hit restarts the hurt animation (2 or 6); when it
		// ends, the container goes back two states if health remains and otherwise breaks, then
		// releases the reward chosen by params[0] and frees itself.
		case 27: {
			switch (state) {
			case 0:
			case 4: {
				processInteractions();
				moveVertical(1, true);
				// The outer downward probe records the cell below even when it is open; reading
				// type 1 there moves on to the next state.
				if (blockedBelow == 1) {
					setState(state + 1, true);
				}
				break;
			}
			case 1:
			case 5: {
				processInteractions();
				if (isNotFalling()) {
					setState(state + 1, true);
					// A variant of 1 turns the container into a blocker for outside actors'
					// movement.
					variant = 1;
				}
				break;
			}
			case 2:
			case 6: {
				processInteractions();
				if (isStateDone()) {
					if (health > 0) {
						setState(state - 2, true);
					} else {
						setState(state + 1, true);
					}
				}
				break;
			}
			case 3:
			case 7: {
				if (isStateDone()) {
					switch (params[0]) {
					case 1: {
						main.MainCanvas.playerUi.spawnParticle(1, (x >> 8) + (getBounds(false)[0] + getBounds(false)[2]) / 2, (y >> 8) + (getBounds(false)[1] + getBounds(false)[3]) / 2, params[1], 0);
						break;
					}
					case 2: {
						main.MainCanvas.playerUi.spawnParticle(2, (x >> 8) + (getBounds(false)[0] + getBounds(false)[2]) / 2, (y >> 8) + (getBounds(false)[1] + getBounds(false)[3]) / 2, params[1], 0);
						break;
					}
					case 3: {
						// Reward 3 spawns a type-28 pickup in state 0 with tag 26, so collecting
						// it grants params[1] crystals.
						final int spawned = spawnWithOffset(ownerId, 7, 28, 0, false, 0, (getBounds(false)[1] + getBounds(false)[3]) / 2);
						if (spawned > 0) {
							main.GameBase.actors[spawned].tag = 26;
							main.GameBase.actors[spawned].variant = params[1];
						}
						break;
					}
					case 4: {
						// In state 7, the drop for this ownerId is granted only once:
						// Player.isGone skips it and markGone records it.
						if (state == 7) {
							if (Player.isGone(ownerId)) {
								break;
							}
							Player.markGone(ownerId);
						}
						// Reward 4 spawns a pickup in state 2 carrying item id params[1].
						final int spawned = spawnWithOffset(ownerId, 7, 28, 2, false, 0, (getBounds(false)[1] + getBounds(false)[3]) / 2);
						if (spawned > 0) {
							main.GameBase.actors[spawned].tag = params[1];
							main.GameBase.actors[spawned].variant = 1;
						}
						break;
					}
					}
					flags[3] = false;
				}
				break;
			}
			}
			break;
		}
		// Pickup. In state 5 it follows the hero until its animation ends; anywhere outside 264 by
		// 312 pixels of the hero, it frees itself.
		case 28: {
			final Actor hero = main.GameBase.actors[0];
			if (state == 5) {
				x = hero.x;
				y = hero.y;
				if (isStateDone()) {
					flags[3] = false;
				}
				break;
			}
			if (isWithinX(264, 0) && isWithinY(312, 0)) {
				if (state == 4) {
					if (isStateDone()) {
						flags[3] = false;
					}
					break;
				}
				if (isOverlapping()) {
					// Tags of 26 or more give variant crystals, shown negated; smaller tags are
					// an item id, added once.
					if (tag >= 26) {
						hero.effects.addMessage(hero, -variant);
						Player.addCrystals(variant);
					} else {
						hero.effects.addMessage(hero, tag);
						Player.addItem(tag, 1);
					}
					setState(4, true);
					break;
				}
				// The state pairs 0/2 and 1/3 alternate on the cell below: they leave 0 or 2 once
				// it is not type 1, and return once the downward probe reads type 1.
				switch (state) {
				case 0:
				case 2: {
					if (isNotFalling()) {
						setState(state + 1, true);
					}
					break;
				}
				case 1:
				case 3: {
					moveVertical(1, true);
					if (blockedBelow == 1) {
						setState(state - 1, true);
					}
					break;
				}
				}
				break;
			}
			flags[3] = false;
			break;
		}
		case 29: {
			// A screen-fixed overlay at view pixel (88, 90), since 22528 and 23040 are those
			// values shifted left by 8.
			cameraRelative = false;
			x = 22528;
			y = 23040;
			flags[0] = false;
			switch (state) {
			case 0: {
				if (isStateDone()) {
					// Resetting the shared timer makes the 15000 period (301 calls) start fresh in
					// the next state.
					tickTimer(-1);
					setState(state + 1, true);
					Player.setShockwave(true);
					Player.setComboReward(false);
				}
				break;
			}
			case 1: {
				main.MainCanvas.playerUi.startAnimation(10);
				if (tickTimer(15000)) {
					flags[3] = false;
					Player.setShockwave(false);
				}
				break;
			}
			case 2: {
				if (isStateDone()) {
					tickTimer(-1);
					setState(state + 1, true);
					Player.setComboReward(true);
					Player.setShockwave(false);
				}
				break;
			}
			case 3: {
				main.MainCanvas.playerUi.startAnimation(10);
				if (tickTimer(15000)) {
					flags[3] = false;
					Player.setComboReward(false);
				}
				break;
			}
			}
			break;
		}
		// Common enemy family: states 0 and 1 choose actions, 17 and 18 are the attack, 2, 3 and
		// 16 recover, 4 to 15 follow hits and falls, and 10 ends in collection and a drop once
		// health is gone.
		case 34:
		case 46:
		case 47:
		case 48: {
			final Actor hero = main.GameBase.actors[0];
			// Pixels from this actor to the view edge in front of it; used as the horizontal reach
			// of canAttackRange, it covers everything ahead on screen.
			final int distToEdge = flags[0] ? (x >> 8) - main.GameBase.cameraX : (main.GameBase.cameraX + 176 - (x >> 8));
			switch (state) {
			case 0: {
				// Idle decisions run only within 176 by 208 pixels of the hero and only while
				// autoRun is on.
				if (isNearHero()) {
					pushHero();
					if (!processInteractions() && !main.GameBase.menuOpen && main.GameBase.autoRun) {
						moveVertical(1, true);
						snapToTile(true);
						if (!isNotFalling()) {
							// Reading type 1 below means no footing, which drops the enemy into
							// state 15.
							setState(15, true);
						} else if (isStateDone()) {
							if (isWithinY(96, 0)) {
								// A fresh cooldown ends on the 21st call of tickTimer(1000), since
								// 1000 * 2 / 100 = 20.
								if (cooldown > 0) {
									if (tickTimer(1000)) {
										cooldown = 0;
									}
									break;
								}
								if (isPathClear(64, 48)) {
									setState(17, true);
									break;
								}
								if (isWithinX(64, 0) && isFacing(hero)) {
									// A hero higher on screen (smaller y) sends the enemy to state
									// 14; otherwise, footing of type 4, 7 or 8 drops it to state
									// 15 with a 4-tick stunTimer that also halts its vertical
									// movement.
									if (y > hero.y) {
										setState(14, true);
										break;
									}
									if (isGroundSpecial()) {
										setState(15, true);
										stunTimer = 4;
									}
									break;
								}
								if (canTargetAt(hero, 60, 96)) {
									setFacing(!flags[0]);
								}
							}
							resetWait();
							setState(1, true);
						}
					}
				}
				break;
			}
			case 1: {
				pushHero();
				if (!processInteractions() && !main.GameBase.menuOpen) {
					if (!isNotFalling()) {
						setState(15, true);
					} else {
						if (isWithinY(96, 0)) {
							if (isPathClear(64, 48)) {
								setState(0, true);
								break;
							}
							if (isWithinX(64, 0) && isFacing(hero)) {
								if (y > hero.y) {
									setState(14, true);
									break;
								}
								if (isGroundSpecial()) {
									setState(15, true);
									stunTimer = 4;
								}
								break;
							}
							// A hero anywhere ahead on screen within three times 96 pixels
							// vertically keeps it wandering in the same direction.
							if (canAttackRange(hero, distToEdge, 96)) {
								break;
							}
							if (canTargetAt(hero, 60, 96)) {
								setState(0, true);
								setFacing(!flags[0]);
								break;
							}
						}
						if (waitElapsed() || canTurnAround()) {
							setState(0, true);
							setFacing(!flags[0]);
						}
					}
				}
				break;
			}
			case 2: {
				pushHero();
				if (!processInteractions()) {
					if (!isNotFalling()) {
						setState(15, true);
					} else if (isStateDone()) {
						setState(0, true);
					}
				}
				break;
			}
			case 3: {
				pushHero();
				if (!processInteractions() && isStateDone()) {
					setState(0, true);
				}
				break;
			}
			case 4: {
				if (!processInteractions() && isStateDone()) {
					setState(7, true);
				}
				break;
			}
			case 5: {
				if (!processInteractions() && isStateDone()) {
					setState(4, true);
				}
				break;
			}
			case 6: {
				if (!processInteractions() && isNotFalling()) {
					setState(9, true);
				}
				break;
			}
			case 7: {
				if (!processInteractions() && isStateDone()) {
					setState(6, true);
				}
				break;
			}
			case 8: {
				if (isNotFalling()) {
					setState(9, true);
					main.MainCanvas.playerUi.startShake(6, 8);
				}
				break;
			}
			case 9: {
				if (isNotFalling()) {
					setState(10, true);
				}
				break;
			}
			case 10: {
				// Death waits while the hero is type 1 in state 18 or 19; after that, once the
				// down animation ends, the enemy is collected and dropReward turns it into a
				// reward.
				if (health <= 0 && (hero.type != 1 || (hero.state != 18 && hero.state != 19))) {
					if (isStateDone()) {
						Player.collect(this);
						dropReward();
					}
					break;
				}
				if (!processInteractions() && isStateDone() && !main.MainCanvas.sceneRenderer.spriteBusy && health > 0) {
					setState(16, true);
				}
				break;
			}
			case 11: {
				if (!processInteractions() && isStateDone()) {
					setState(10, true);
				}
				break;
			}
			case 12: {
				if (isStateDone()) {
					setState(10, true);
				}
				break;
			}
			case 13: {
				// Launched: it flies until it reaches a view side or a wall in its direction of
				// travel, then lands in state 6, or with no health left spawns a burst, is
				// collected and frees its slot; both outcomes shake the screen.
				if (!isAtSideEdge() && !isWallAt(vx < 0)) {
					break;
				}
				if (health > 0) {
					setState(6, true);
				} else {
					spawnWithOffset(ownerId, 7, 37, 0, false, 0, (getBounds(false)[1] + getBounds(false)[3]) / 2);
					Player.collect(this);
					flags[3] = false;
				}
				main.MainCanvas.playerUi.startShake(6, 8);
				break;
			}
			case 14: {
				if (!processInteractions() && isStateDone()) {
					setState(15, true);
				}
				break;
			}
			case 15: {
				if (!processInteractions()) {
					if (stunTimer > 0) {
						--stunTimer;
					} else if (isNotFalling()) {
						setState(16, true);
					}
				}
				break;
			}
			case 16: {
				pushHero();
				if (!processInteractions() && isStateDone()) {
					setState(0, true);
				}
				break;
			}
			case 17: {
				pushHero();
				tryStartAttack(false, false);
				if (!processInteractions() && isStateDone()) {
					setState(18, true);
				}
				break;
			}
			case 18: {
				pushHero();
				if (!processInteractions() && isStateDone()) {
					// After an attack, a coin flip either idles with a cooldown or recovers in
					// state 2.
					if (InputSource.nextInt(2) == 0) {
						setState(0, true);
						cooldown = 1;
					} else {
						setState(2, true);
					}
				}
				break;
			}
			}
			break;
		}
		// Stage gate that works only while Player.comboTimer is negative. Standing within 12
		// pixels shows a direction hint (1, 3, 2 or 4 for states 0/1, 2/3, 4/5 and 6/7), and
		// subState records that the hint is shown so it is set once and cleared when the hero
		// leaves or acts.
		case 35: {
			if (Player.comboTimer < 0L) {
				final Actor hero = main.GameBase.actors[0];
				// A type-0 hero beyond state 1, a distance over 12 pixels, or a state above 7
				// hides the hint.
				if ((hero.type == 0 && hero.state > 1) || !isWithinX(12, 0) || !isWithinY(12, 0) || state > 7) {
					if (subState > 0) {
						main.MainCanvas.playerUi.setDigits(-1, ownerId);
						subState = 0;
					}
					break;
				}
				switch (state) {
				case 0:
				case 1: {
					if (subState == 0) {
						main.MainCanvas.playerUi.setDigits(1, ownerId);
						subState = 1;
					}
					// A plain break falls through to the unlock below, while break typeSwitch
					// waits for another tick.
					if (main.MainCanvas.keyUp(true)) {
						break;
					}
					break typeSwitch;
				}
				case 2:
				case 3: {
					if (subState == 0) {
						main.MainCanvas.playerUi.setDigits(3, ownerId);
						subState = 1;
					}
					if (main.MainCanvas.keyDown(true)) {
						break;
					}
					break typeSwitch;
				}
				case 4:
				case 5: {
					if (subState == 0) {
						main.MainCanvas.playerUi.setDigits(2, ownerId);
						subState = 1;
					}
					if (main.MainCanvas.keyLeftPressed(true)) {
						break;
					}
					break typeSwitch;
				}
				case 6:
				case 7: {
					if (subState == 0) {
						main.MainCanvas.playerUi.setDigits(4, ownerId);
						subState = 1;
					}
					if (main.MainCanvas.keyRightPressed(true)) {
						// State 6/7 confirmation goes on unless progress is 4 and the bonus is locked;
						// then it flags paid offer 3 as pending and does not clear or spawn.
						if (Player.progress != 4 || Player.bonusUnlocked) {
							break;
						}
						GameSaveData.setPending(3);
					}
					break typeSwitch;
				}
				default: {
					break typeSwitch;
				}
				}
				// Recording the unlock first means a later load of this gate starts in its open
				// state.
				Player.markUnlocked(main.GameBase.stageId, tag);
				StageLoader.jumpToStage(params[0], variant);
				main.MainCanvas.playerUi.setDigits(-1, ownerId);
			}
			break;
		}
		case 36: {
			updateFloater();
			break;
		}
		case 38: {
			updateGrabber();
			break;
		}
		case 39: {
			updateClubBearer();
			break;
		}
		case 40: {
			updateMelee();
			break;
		}
		case 41: {
			updateRanged();
			break;
		}
		case 42: {
			updateCharge();
			break;
		}
		case 43: {
			updateGuard();
			break;
		}
		case 44: {
			updateSpawner();
			break;
		}
		case 45: {
			updateTrap();
			break;
		}
		case 49: {
			updateSignal();
			break;
		}
		case 50: {
			updateMerchant();
			break;
		}
		case 51: {
			updateShopDoor();
			break;
		}
		case 52: {
			updateFishing();
			break;
		}
		case 59: {
			updateWave();
			break;
		}
		case 62: {
			active = false;
			break;
		}
		case 63: {
			updateScroller();
			break;
		}
		}
		return true;
	}

	/**
	 * Checks one tutorial step: column 0 of the step row selects the condition, and on success
	 * column 7 is set to 99 and the actor stops following the step. Kind 6 waits for the state in
	 * column 2 to finish, kind 7 waits to reach anchorX, kind 31 waits for anchorState and
	 * anchorType, and kind 8 or any other kind does nothing.
	 */
	final void checkScript() {
		if (scriptIndex < 0) {
			return;
		}
		switch (main.GameBase.tutorialSteps[scriptIndex][0]) {
		case 6: {
			if (state == main.GameBase.tutorialSteps[scriptIndex][2] && stateDone) {
				main.GameBase.tutorialSteps[scriptIndex][7] = 99;
				scriptIndex = -1;
			}
			break;
		}
		case 7: {
			// The arrival tolerance is one tick of speed: with anchorX 100 (25600) and vx 512, any
			// x from 25088 to 26112 snaps to 25600, and a walking state 1 returns to 0.
			if (x >= (anchorX << 8) - Math.abs(vx) && x <= (anchorX << 8) + Math.abs(vx)) {
				x = (anchorX << 8);
				if (state == 1) {
					setState(0, true);
				}
				main.GameBase.tutorialSteps[scriptIndex][7] = 99;
				scriptIndex = -1;
				break;
			}
			break;
		}
		case 8: {
			break;
		}
		case 31: {
			if (state == anchorState && type == anchorType) {
				main.GameBase.tutorialSteps[scriptIndex][7] = 99;
				scriptIndex = -1;
				break;
			}
			// Until the wanted state is reached, kind 31 keeps forcing state 1 back to 0.
			if (state == 1) {
				setState(0, true);
				break;
			}
			break;
		}
		}
	}

	/**
	 * Collides the left (dir -1) or right edge with cell type 3 in the column at that edge. For
	 * actors whose ownerId is below sceneRenderer.actorStart, it also collides with live actors of
	 * other owners in the range [actorStart, actorEnd) that have a non-zero variant. A hit snaps x
	 * so the edge sits just outside the obstacle. outer probes one pixel beyond the edge and
	 * always records the cell found, while a plain probe records only hits. Returns true when
	 * blocked.
	 */
	final boolean moveHorizontal(final int dir, final boolean outer) {
		if (!active) {
			return false;
		}
		if (checkCounter) {
			return false;
		}
		int edge = x >> 8;
		if (dir == -1) {
			edge += bounds[0];
			if (outer) {
				--edge;
			}
		} else {
			edge += bounds[2];
			if (outer) {
				++edge;
			}
		}
		// Java division truncates toward zero, so a negative edge is forced to column -1 rather
		// than landing in column 0.
		final int col = (edge < 0) ? (-1) : (edge / TileMap.getTileWidth());
		// Adding 1 ignores a one-pixel overlap of the box top into the row above.
		final int topRow = ((y >> 8) + bounds[1] + 1) / TileMap.getTileHeight();
		final int bottomRow = ((y >> 8) + bounds[3]) / TileMap.getTileHeight();
		boolean hit = outer;
		byte cell = 0;
		// Rows are scanned from bottom to top and the first type 3 wins. With 16-pixel tiles, a
		// rightward hit in column 5 puts the right edge at pixel 79, and a leftward one puts the
		// left edge at 96.
		for (int i = bottomRow; i >= topRow; --i) {
			if ((cell = TileMap.getCellType(col, i)) == 3) {
				// dir 0 is resolved by facing, and flags[0] treats it as leftward.
				if (dir == -1 || (dir == 0 && flags[0])) {
					x = (col + 1) * TileMap.getTileWidth() - bounds[0] << 8;
				} else {
					x = col * TileMap.getTileWidth() - 1 - bounds[2] << 8;
				}
				hit = true;
				break;
			}
		}
		if (ownerId < main.MainCanvas.sceneRenderer.actorStart) {
			for (int j = main.MainCanvas.sceneRenderer.actorStart; j < main.MainCanvas.sceneRenderer.actorEnd; ++j) {
				final Actor actor;
				if ((actor = main.GameBase.actors[j]) != null) {
					if (actor.flags[3]) {
						if (actor.ownerId != ownerId) {
							if (actor.variant != 0) {
								if (overlapsBoxMargin(actor.x, actor.y, actor.getBounds(false), outer ? 1 : 0, 0, (dir == -1) ? 0 : 1)) {
									if (dir == -1) {
										if (x > actor.x) {
											// This snaps the actor just outside the blocker's box,
											// with this actor's left edge one pixel right of the
											// blocker's right edge.
											x = actor.x + (actor.getBounds(false)[2] - bounds[0] + 1 << 8);
										}
									} else if (x < actor.x) {
										x = actor.x + (actor.getBounds(false)[0] - bounds[2] - 1 << 8);
									}
									// An actor hit is reported as cell type 3, so callers treat it
									// like a wall.
									cell = 3;
									hit = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		if (hit) {
			if (dir == -1) {
				blockedLeft = cell;
			} else if (dir == 1) {
				blockedRight = cell;
			}
		}
		return cell == 3;
	}

	/**
	 * Vertical counterpart of moveHorizontal over every column the box spans. Going up it stops
	 * only at type 3; going down it also stops at type 4 while canJumpDown is true. Type 27
	 * collides with actor blockers even when it is not an outside actor, and stunTimer or
	 * checkCounter turns the method off. Going down, it returns true when the last examined cell
	 * is type 3 or 4.
	 */
	final boolean moveVertical(final int dir, final boolean outer) {
		if (!active) {
			return false;
		}
		if (stunTimer > 0) {
			return false;
		}
		if (checkCounter) {
			return false;
		}
		final int leftCol = ((x >> 8) + bounds[0]) / TileMap.getTileWidth();
		final int rightCol = ((x >> 8) + bounds[2]) / TileMap.getTileWidth();
		int edge = y >> 8;
		if (dir < 0) {
			edge += bounds[1];
			if (outer) {
				--edge;
			}
		} else if (dir > 0) {
			edge += bounds[3];
			if (outer) {
				++edge;
			}
		}
		int row = edge / TileMap.getTileHeight();
		// Truncating division would put an edge just above the map into row 0, so edges from -15
		// to -1 are sent to row -1.
		if (edge < 0 && edge > -16) {
			row = -1;
		}
		boolean hit = outer;
		byte cell = 0;
		for (int i = leftCol; i <= rightCol; ++i) {
			cell = TileMap.getCellType(i, row);
			if ((dir < 0 && cell != 3) || (dir > 0 && (!canJumpDown ? cell != 3 : (cell != 3 && cell != 4)))) {
				continue;
			}
			if (dir == -1) {
				// The snap puts the top in the first pixel below the tile when moving up, or the
				// bottom in the last pixel above it when moving down.
				y = (row + 1) * TileMap.getTileHeight() - bounds[1] << 8;
			} else if (dir == 1) {
				y = row * TileMap.getTileHeight() - 1 - bounds[3] << 8;
			}
			hit = true;
			break;
		}
		if (type == 27 || ownerId < main.MainCanvas.sceneRenderer.actorStart) {
			for (int j = main.MainCanvas.sceneRenderer.actorStart; j < main.MainCanvas.sceneRenderer.actorEnd; ++j) {
				final Actor actor;
				if ((actor = main.GameBase.actors[j]) != null) {
					if (actor.flags[3]) {
						if (actor.ownerId != ownerId) {
							if (actor.variant != 0) {
								if (overlapsBoxMargin(actor.x, actor.y, actor.getBounds(false), 0, outer ? 1 : 0, (dir == -1) ? 2 : 3)) {
									if (dir == -1) {
										if (y > actor.y) {
											y = actor.y + (actor.getBounds(false)[3] - bounds[1] + 1 << 8);
										}
									} else if (y < actor.y) {
										y = actor.y + (actor.getBounds(false)[1] - bounds[3] - 1 << 8);
									}
									cell = 3;
									hit = true;
									break;
								}
							}
						}
					}
				}
			}
		}
		if (hit) {
			if (dir < 0) {
				blockedAbove = cell;
			} else if (dir > 0) {
				blockedBelow = cell;
			}
		}
		if (dir < 0) {
			return cell == 3;
		}
		return cell == 3 || cell == 4;
	}

	// snaps the actor onto slope tiles (9, 10) and ramp tiles (5..8)
	final boolean snapToTile(final boolean force) {
		if (!active) {
			return false;
		}
		// Without force, an actor that is not moving keeps its y.
		if (!force && vx == 0 && vy == 0) {
			return false;
		}
		// The offsets are the pixel within the tile at each box edge, and the slope height follows
		// them one for one, so a pixel sideways changes y by a pixel.
		final int rightCol = ((x >> 8) + bounds[2]) / TileMap.getTileWidth();
		final int rightOffset = ((x >> 8) + bounds[2]) % TileMap.getTileWidth() + 1;
		final int leftCol = ((x >> 8) + bounds[0]) / TileMap.getTileWidth();
		final int leftOffset = ((x >> 8) + bounds[0]) % TileMap.getTileWidth();
		final int bottomRow = ((y >> 8) + bounds[3]) / TileMap.getTileHeight();
		final int[] slopes = { 9, 10 };
		boolean onSlope = false;
		// Only bottomRow is examined. Each check looks at the tile under an edge, the tiles above
		// and below it, or the next tile over, and the first match in the listed order sets y.
		slopeSearch: for (int row = bottomRow; row >= bottomRow; --row) {
			for (int k = 0; k < slopes.length; ++k) {
				if (!TileMap.isBlocked(rightCol, row) && TileMap.getCellType(rightCol, row) == slopes[k]) {
					y = (row + 1) * TileMap.getTileHeight() - 1 - rightOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (TileMap.isBlocked(leftCol, row) && TileMap.getCellType(leftCol, row) == slopes[k]) {
					y = row * TileMap.getTileHeight() - 1 + leftOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (!TileMap.isBlocked(rightCol, row - 1) && TileMap.getCellType(rightCol, row - 1) == slopes[k]) {
					y = row * TileMap.getTileHeight() - 1 - rightOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (!TileMap.isBlocked(rightCol, row + 1) && TileMap.getCellType(rightCol, row + 1) == slopes[k]) {
					y = (row + 2) * TileMap.getTileHeight() - 1 - rightOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (TileMap.getCellType(rightCol + 1, row) == slopes[k] && TileMap.getCellType(rightCol, row + 1) == 3) {
					y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (TileMap.isBlocked(leftCol, row - 1) && TileMap.getCellType(leftCol, row - 1) == slopes[k]) {
					y = (row - 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (TileMap.isBlocked(leftCol, row + 1) && TileMap.getCellType(leftCol, row + 1) == slopes[k]) {
					y = (row + 1) * TileMap.getTileHeight() - 1 + leftOffset << 8;
					onSlope = true;
					break slopeSearch;
				}
				if (TileMap.isBlocked(leftCol - 1, row) && TileMap.getCellType(leftCol - 1, row) == slopes[k] && TileMap.getCellType(leftCol, row + 1) == 3) {
					y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
					onSlope = true;
					break slopeSearch;
				}
			}
		}
		boolean onRamp = false;
		// Ramps apply only when stunTimer is not positive and the actor is not moving up, so
		// rising through a ramp from below does not snap.
		if (stunTimer <= 0 && vy >= 0) {
			final int rampRightCol = ((x >> 8) + bounds[2]) / TileMap.getTileWidth();
			// Ramps rise one pixel for every two across, and the Low values add half a tile
			// height. With 16-pixel tiles, a right edge at pixel 9 of its tile gives rightHalf 9 /
			// 2 + 1 = 5 and rightHalfLow 13; types 5 and 7 use Low on the left edge, while 6 and 8
			// use it on the right.
			final int rightHalf = ((x >> 8) + bounds[2]) % TileMap.getTileWidth() / 2 + 1;
			final int rightHalfLow = rightHalf + TileMap.getTileHeight() / 2;
			final int rampLeftCol = ((x >> 8) + bounds[0]) / TileMap.getTileWidth();
			final int leftHalf = ((x >> 8) + bounds[0]) % TileMap.getTileWidth() / 2;
			final int leftHalfLow = leftHalf + TileMap.getTileHeight() / 2;
			final int rampBottomRow = ((y >> 8) + bounds[3]) / TileMap.getTileHeight();
			byte[] ramps;
			// Without canJumpDown, types 7 and 8 are not ramps and the actor passes through them.
			if (canJumpDown) {
				ramps = new byte[] { 5, 6, 7, 8 };
			} else {
				ramps = new byte[] { 5, 6 };
			}
			final int[] leftOffsets = { leftHalfLow, leftHalf, leftHalfLow, leftHalf };
			final int[] rightOffsets = { rightHalf, rightHalfLow, rightHalf, rightHalfLow };
			rampSearch: for (int row = rampBottomRow; row >= rampBottomRow; --row) {
				for (int k = 0; k < ramps.length; ++k) {
					final byte ramp = ramps[k];
					if (!TileMap.isBlocked(rampRightCol, row) && TileMap.getCellType(rampRightCol, row) == ramp) {
						y = (row + 1) * TileMap.getTileHeight() - 1 - rightOffsets[k] << 8;
						// blockedBelow takes the ramp type so that isGroundSolid (5, 6) and
						// isGroundSpecial (7, 8) can tell the footing apart.
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (TileMap.isBlocked(rampLeftCol, row) && TileMap.getCellType(rampLeftCol, row) == ramp) {
						y = row * TileMap.getTileHeight() - 1 + leftOffsets[k] << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (!TileMap.isBlocked(rampRightCol, row - 1) && TileMap.getCellType(rampRightCol, row - 1) == ramp) {
						y = row * TileMap.getTileHeight() - 1 - rightOffsets[k] << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (!TileMap.isBlocked(rampRightCol, row + 1) && TileMap.getCellType(rampRightCol, row + 1) == ramp) {
						y = (row + 2) * TileMap.getTileHeight() - 1 - rightOffsets[k] << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (TileMap.getCellType(rampRightCol + 1, row) == ramp && (TileMap.getCellType(rampRightCol, row + 1) == 3 || TileMap.getCellType(rampRightCol, row + 1) == 4)) {
						y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (TileMap.isBlocked(rampLeftCol, row - 1) && TileMap.getCellType(rampLeftCol, row - 1) == ramp) {
						y = (row - 1) * TileMap.getTileHeight() - 1 + leftOffsets[k] << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (TileMap.isBlocked(rampLeftCol, row + 1) && TileMap.getCellType(rampLeftCol, row + 1) == ramp) {
						y = (row + 1) * TileMap.getTileHeight() - 1 + leftOffsets[k] << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
					if (TileMap.isBlocked(rampLeftCol - 1, row) && TileMap.getCellType(rampLeftCol - 1, row) == ramp
							&& (TileMap.getCellType(rampLeftCol, row + 1) == 3 || TileMap.getCellType(rampLeftCol, row + 1) == 4)) {
						y = (row + 1) * TileMap.getTileHeight() - 1 << 8;
						blockedBelow = ramp;
						onRamp = true;
						break rampSearch;
					}
				}
			}
		}
		if (!onSlope && !onRamp) {
			return false;
		}
		return true;
	}

	/**
	 * Moves by one tick of velocity in substeps of about a tile or less, colliding after each
	 * axis, then probes every side left untouched so all four blocked fields hold a cell type.
	 * force runs this even at zero velocity. Example with 16-pixel tiles: vx 10240 (40 pixels)
	 * gives 640 >> 8 = 2, so 3 substeps of 3413.
	 */
	final boolean moveByVelocity(final boolean force) {
		if (!force && vx == 0 && vy == 0) {
			return false;
		}
		final int steps = Math.max(Math.abs(vx / TileMap.getTileWidth()) >> 8, Math.abs(vy / TileMap.getTileHeight()) >> 8) + 1;
		int stepX = vx / steps;
		int stepY = vy / steps;
		// -1 marks a side as not yet probed in this move.
		blockedLeft = -1;
		blockedRight = -1;
		blockedAbove = -1;
		blockedBelow = -1;
		for (int i = 0; i < steps; ++i) {
			x += stepX;
			if (vx != 0) {
				boolean hitX;
				if (vx > 0) {
					hitX = moveHorizontal(1, false);
				} else {
					hitX = moveHorizontal(-1, false);
				}
				// A blocked axis stops for the remaining substeps, though vx and vy keep their
				// values.
				if (hitX) {
					stepX = 0;
				}
			}
			y += stepY;
			if (vy != 0) {
				boolean hitY;
				if (vy > 0) {
					hitY = moveVertical(1, false);
				} else {
					hitY = moveVertical(-1, false);
				}
				if (hitY) {
					stepY = 0;
				}
			}
			// Landing on a slope or ramp cancels the rest of the vertical travel.
			if (snapToTile(false)) {
				stepY = 0;
			}
		}
		// Outer probes record the neighbouring cell type, open or not; isNotFalling, isWallAt and
		// the ground checks read these values.
		if (blockedLeft == -1) {
			moveHorizontal(-1, true);
		}
		if (blockedRight == -1) {
			moveHorizontal(1, true);
		}
		if (blockedAbove == -1) {
			moveVertical(-1, true);
		}
		if (blockedBelow == -1) {
			moveVertical(1, true);
		}
		return true;
	}

	/**
	 * Mirrors everything tied to horizontal direction at once so motion stays consistent; the box
	 * itself keeps its orientation until the next setState rebuilds it.
	 */
	final void setFacing(final boolean b) {
		if (flags[0] == b) {
			return;
		}
		flags[0] = b;
		vx = -vx;
		ax = -ax;
		speed = -speed;
		getBounds(false);
	}

	/**
	 * Restarts the frame sequence, rebuilds the box from the first frame, and loads vx, vy, ax and
	 * ay from the four velocity entries of the state, negating the x values for flags[0] and the y
	 * values for flags[1]. Example: state 3 reads velocities[12..15].
	 */
	final void setState(final int state, final boolean b) {
		stateDone = false;
		this.state = state;
		stepIndex = 0;
		frameTick = 0;
		frameIndex = animation.getFrame(this.state, stepIndex);
		repeat = false;
		getBounds(true);
		// topOffset keeps the top of the entry frame's box.
		topOffset = bounds[1];
		vx = animation.velocities[this.state << 2];
		if (flags[0]) {
			vx = -vx;
		}
		vy = animation.velocities[(this.state << 2) + 1];
		if (flags[1]) {
			vy = -vy;
		}
		ax = animation.velocities[(this.state << 2) + 2];
		if (flags[0]) {
			ax = -ax;
		}
		ay = animation.velocities[(this.state << 2) + 3];
		if (flags[1]) {
			ay = -ay;
		}
	}

	/**
	 * With b false, returns the cached box. With b true, rebuilds it from the current frame's
	 * eight box entries, whose first four are the body box (left, top, right, bottom) and last
	 * four the attack box read by isHitBy; mirroring swaps and negates left and right, so -10 and
	 * 14 become -14 and 10.
	 */
	final int[] getBounds(final boolean b) {
		if (!b) {
			return bounds;
		}
		for (int i = 0; i < 4; ++i) {
			bounds[i] = 0;
		}
		final short[] boxes = animation.boxes;
		if (frameIndex != -1 && boxes != null) {
			bounds[1] = boxes[(frameIndex << 3) + 1];
			bounds[3] = boxes[(frameIndex << 3) + 3];
			if (flags[0]) {
				bounds[0] = -boxes[(frameIndex << 3) + 2];
				bounds[2] = -boxes[frameIndex << 3];
			} else {
				bounds[0] = boxes[frameIndex << 3];
				bounds[2] = boxes[(frameIndex << 3) + 2];
			}
		}
		return bounds;
	}

	/**
	 * Counts calls and fires once the count passes n * 2 / 100, then restarts; n <= 0 only resets.
	 * Example with n = 1000: the first call sets the count to 1, and the 21st call sees 21 > 20,
	 * returns true and resets. One counter serves every wait of this actor, so a state change
	 * without a reset carries the count over.
	 */
	final boolean tickTimer(final int n) {
		if (n <= 0) {
			holdTicks = 0L;
			return false;
		}
		if (holdTicks == 0L) {
			holdTicks = 1L;
			return false;
		}
		++holdTicks;
		if (holdTicks > n * 2 / 100) {
			holdTicks = 0L;
			return true;
		}
		return false;
	}

	/**
	 * Within 176 pixels across and 208 down or up of the hero; the shift turns the fixed-point
	 * distance into whole pixels.
	 */
	private boolean isNearHero() {
		if (Math.abs(x - main.GameBase.actors[0].x) >> 8 < 176 && Math.abs(y - main.GameBase.actors[0].y) >> 8 < 208) {
			return true;
		}
		return false;
	}

	/**
	 * slot picks the reference actor, usually 0 for the hero; the range is in pixels and
	 * inclusive.
	 */
	private boolean isWithinX(final int range, final int slot) {
		if (Math.abs(x - main.GameBase.actors[slot].x) <= range << 8) {
			return true;
		}
		return false;
	}

	private boolean isWithinY(final int range, final int slot) {
		if (Math.abs(y - main.GameBase.actors[slot].y) <= range << 8) {
			return true;
		}
		return false;
	}

	/**
	 * Only cell type 1 below counts as falling; any other value, including -1 for a side not
	 * probed, counts as standing.
	 */
	final boolean isNotFalling() {
		return blockedBelow != 1;
	}

	/**
	 * Cell type 3 or ramp types 5 and 6.
	 */
	private boolean isGroundSolid() {
		return blockedBelow == 3 || blockedBelow == 5 || blockedBelow == 6;
	}

	/**
	 * Cell type 4 or ramp types 7 and 8, the footing that canJumpDown controls.
	 */
	private boolean isGroundSpecial() {
		return blockedBelow == 4 || blockedBelow == 7 || blockedBelow == 8;
	}

	private boolean isCeilingSolid() {
		return blockedAbove == 3 || blockedAbove == 5 || blockedAbove == 6;
	}

	// handles being hit by the hero's attack box
	private boolean processInteractions() {
		// Returns true only on the tick a hit lands, so callers written as !processInteractions()
		// skip their AI for that tick. A hit needs hurtTimer at 0 and the hero's attack box
		// touching this body. It then gives 2 ticks of immunity, clears stun, spawns a spark whose
		// look and knockback, heavy or launch kind depend on the hero's type and state, and lets
		// this actor's type apply damage and pick a reaction.
		final Actor hero = main.GameBase.actors[0];
		if (hurtTimer != 0) {
			return false;
		}
		if (!isHitBy(hero)) {
			return false;
		}
		boolean knockback = false;
		boolean heavy = false;
		boolean launch = false;
		Player.comboHit = true;
		hurtTimer = 2;
		stunTimer = 0;
		switch (hero.type) {
		case 1: {
			switch (hero.state) {
			case 0:
			case 4:
			case 6:
			case 11: {
				// Sparks (type 6) appear at the middle of this box horizontally and two thirds of
				// the way up its top offset, so a top of -60 places them at -40.
				spawnWithOffset(hero.ownerId, 7, 6, 0, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				break;
			}
			case 1: {
				spawnWithOffset(hero.ownerId, 7, 6, 3, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				break;
			}
			case 2: {
				spawnWithOffset(hero.ownerId, 7, 6, 2, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				break;
			}
			case 3:
			case 5:
			case 10: {
				spawnWithOffset(hero.ownerId, 7, 6, 4, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				break;
			}
			case 7: {
				spawnWithOffset(hero.ownerId, 7, 6, 5, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				launch = true;
				break;
			}
			case 8: {
				spawnWithOffset(hero.ownerId, 7, 6, 0, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				knockback = true;
				break;
			}
			case 9:
			case 17:
			case 18:
			case 22: {
				spawnWithOffset(hero.ownerId, 7, 6, 1, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				break;
			}
			case 13: {
				spawnWithOffset(hero.ownerId, 7, 6, 5, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				launch = true;
				break;
			}
			case 14: {
				spawnWithOffset(hero.ownerId, 7, 6, 7, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				heavy = true;
				break;
			}
			case 19:
			case 23: {
				spawnWithOffset(hero.ownerId, 7, 6, 2, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				heavy = true;
				break;
			}
			}
			break;
		}
		case 3: {
			switch (hero.state) {
			case 0:
			case 4: {
				spawnWithOffset(hero.ownerId, 7, 6, 6, hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
				knockback = true;
				break;
			}
			}
			break;
		}
		case 7: {
			// Hero type 7 picks a random spark; only step 8 of its state 0 and step 27 of its
			// state 1 knock back.
			spawnWithOffset(hero.ownerId, 7, 6, InputSource.nextInt(6), hero.flags[0], (getBounds(false)[0] + getBounds(false)[2]) / 2, (getBounds(false)[1] << 1) / 3);
			switch (hero.state) {
			case 0: {
				if (hero.stepIndex == 8) {
					knockback = true;
				}
				break;
			}
			case 1: {
				if (hero.stepIndex == 27) {
					knockback = true;
				}
				break;
			}
			}
			break;
		}
		}
		switch (type) {
		case 27: {
			applyEffect(hero, 99);
			if (state <= 2) {
				setState(2, true);
				break;
			}
			setState(6, true);
			break;
		}
		case 34:
		case 46:
		case 47:
		case 48: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			// At states up to 3, a roll of InputSource.nextInt(100) up to 10 counters with attack
			// state 17 instead of reacting.
			if (state <= 3 && InputSource.nextInt(100) <= 10) {
				setState(17, true);
				break;
			}
			// A strong hit from behind (both facing the same way) turns the enemy toward the hero
			// before the reaction plays.
			if ((knockback || heavy || launch) && hero.flags[0] == flags[0]) {
				setFacing(!flags[0]);
			}
			if (launch) {
				setState(13, true);
				break;
			}
			switch (state) {
			case 4: {
				if (heavy) {
					setState(8, true);
				}
				break;
			}
			case 5: {
				setState(5, true);
				break;
			}
			case 6:
			case 7: {
				if (heavy) {
					setState(8, true);
					break;
				}
				setState(7, true);
				break;
			}
			case 10: {
				if (heavy) {
					setState(12, true);
					break;
				}
				setState(11, true);
				break;
			}
			case 11: {
				setState(11, true);
				break;
			}
			case 14:
			case 15: {
				setState(4, true);
				break;
			}
			default: {
				// A plain hit with health left flinches (3); a strong or lethal hit knocks the
				// enemy down (4).
				if (!knockback && !heavy && health > 0) {
					setState(3, true);
					break;
				}
				setState(4, true);
				break;
			}
			}
			break;
		}
		case 36: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			if ((knockback || heavy || launch) && hero.flags[0] == flags[0]) {
				setFacing(!flags[0]);
			}
			if (launch) {
				setState(13, true);
				break;
			}
			switch (state) {
			case 4: {
				if (heavy) {
					setState(8, true);
				}
				break;
			}
			case 5: {
				setState(5, true);
				break;
			}
			case 6:
			case 7: {
				if (heavy) {
					setState(8, true);
					break;
				}
				setState(7, true);
				break;
			}
			case 10: {
				if (heavy) {
					setState(12, true);
					break;
				}
				setState(11, true);
				break;
			}
			case 11: {
				setState(11, true);
				break;
			}
			default: {
				if (!knockback && !heavy && health > 0) {
					setState(3, true);
					break;
				}
				setState(4, true);
				break;
			}
			}
			break;
		}
		case 38: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			if (health <= 0) {
				setState(16, true);
			}
			break;
		}
		case 39: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			if (health <= 0) {
				setState(4, true);
			}
			break;
		}
		case 40: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			// While a menu is open a hit cannot kill this type; its health stays at 1.
			if (main.GameBase.menuOpen && health <= 0) {
				health = 1;
			}
			if (health <= 0) {
				// States above 15 belong to the second form and use death state 21 instead of 7.
				if (state > 15) {
					setState(21, true);
					break;
				}
				setState(7, true);
				break;
			}
			switch (state) {
			case 0:
			case 1:
			case 2: {
				setState(3, true);
				break;
			}
			case 15:
			case 16:
			case 17: {
				setState(18, true);
				break;
			}
			}
			break;
		}
		case 41: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
				if (hero.flags[0] == flags[0]) {
					setFacing(!flags[0]);
				}
			}
			if (launch) {
				setState(13, true);
				break;
			}
			switch (state) {
			case 3: {
				if (!knockback && !heavy && health > 0) {
					break;
				}
				setState(4, true);
				break;
			}
			case 4: {
				if (heavy) {
					setState(8, true);
				}
				break;
			}
			case 6: {
				if (heavy) {
					setState(8, true);
					break;
				}
				setState(7, true);
				break;
			}
			case 7: {
				if (heavy) {
					setState(8, true);
				}
				break;
			}
			case 10: {
				if (heavy) {
					setState(12, true);
					break;
				}
				setState(11, true);
				break;
			}
			case 11: {
				setState(11, true);
				break;
			}
			case 16:
			case 17:
			case 18:
			case 19:
			case 20:
			case 21:
			case 22:
			case 23: {
				break;
			}
			default: {
				if (!knockback && !heavy && health > 0) {
					setState(3, true);
					break;
				}
				if (InputSource.nextInt(100) <= 30) {
					setState(16, true);
					break;
				}
				setState(4, true);
				break;
			}
			}
			break;
		}
		case 42: {
			// States 12 and up (the shot and the death states in updateCharge) take no damage
			// here.
			if (state < 12) {
				applyEffect(hero, 99);
				if (knockback || heavy || launch) {
					main.MainCanvas.playerUi.triggerFlash();
					if (hero.flags[0] == flags[0]) {
						setFacing(!flags[0]);
					}
				}
				if (health <= 0) {
					setState(4, true);
					break;
				}
				switch (state) {
				case 0:
				case 1:
				case 2: {
					if (!knockback && !heavy && !launch) {
						// A plain hit with a roll below 20 dodges into state 5.
						if (InputSource.nextInt(100) < 20) {
							setState(5, true);
							break;
						}
						setState(2, true);
						break;
					}
					setState(3, true);
					break;
				}
				}
			}
			break;
		}
		case 43: {
			applyEffect(hero, 99);
			if (knockback || heavy || launch) {
				main.MainCanvas.playerUi.triggerFlash();
			}
			break;
		}
		case 44: {
			applyEffect(hero, 99);
			if (health <= 0) {
				setState(6, true);
			}
			break;
		}
		case 45: {
			applyEffect(hero, 99);
			if (health <= 0) {
				setState(5, true);
			}
			break;
		}
		}
		// A hero of type 3 in state 0 or 4 bounces off into type 0 state 7 with air steering on
		// and no horizontal speed.
		switch (hero.type) {
		case 3: {
			switch (hero.state) {
			case 0:
			case 4: {
				hero.setType(0, 7);
				hero.airSteering = true;
				hero.vx = 0;
				main.MainCanvas.playerUi.startShake(6, 8);
				break;
			}
			}
			break;
		}
		}
		return true;
	}

	/**
	 * kind 0 damages the hero (this actor is the hero and attacker the enemy); any other kind
	 * damages this enemy based on the attacker's type and state. Both deal at least 1.
	 */
	private void applyEffect(final Actor attacker, final int kind) {
		int damage = 0;
		boolean critical = false;
		switch (kind) {
		case 0: {
			int hitDamage;
			if ((hitDamage = Player.damageTo(attacker) - Player.heroDefense(kind)) <= 0) {
				hitDamage = 1;
			}
			Player.reduceHp(kind, hitDamage);
			// A negative damageTaken means tracking is off, as updateRanged and updateCharge set
			// it on stages 703 and 706.
			if (Player.damageTaken >= 0) {
				Player.damageTaken += hitDamage;
			}
			effects.addEffect(this, hitDamage, false);
			return;
		}
		default: {
			if (attacker.type == 7) {
				// The divisors are indexed by attacker state; only indices 3 and 4 are reached
				// here, and both are 30.
				final int[] divisors = { 2, 6, 0, 30, 30 };
				if (attacker.state == 0 || attacker.state == 1) {
					damage = Player.rollSkillHit(0, 1);
					critical = (damage > Player.skillHitAttack(0) + Player.skillPower(0, 1));
				}
				if (attacker.state == 3 || attacker.state == 4) {
					damage = Player.rollSkillHit(0, 0) / divisors[attacker.state];
					critical = (damage > Player.skillHitAttack(0) + Player.skillPower(0, 0));
				}
			} else if (attacker.type == 1 && timed) {
				critical = false;
				if (attacker.state != 22 && attacker.state != 23) {
					// Timed fights use percentages of the enemy's maximum health: state 24 takes 5
					// percent, states 22 and 23 take 2 percent. With a maximum of 1000, that is 50
					// and 20 before defense.
					if (attacker.state == 24) {
						damage = Player.maxHealthOf(tag, timed) * 5 / 100;
					} else {
						damage = Player.rollBasicHit(0);
						critical = (damage > Player.basicHitMax(0));
						if (InputSource.chance(10)) {
							main.MainCanvas.playerUi.spawnParticle(2, (x >> 8) + (getBounds(false)[0] + getBounds(false)[2]) / 2, (y >> 8) + (getBounds(false)[1] + getBounds(false)[3]) / 2, InputSource.nextInt(5) + 1, 0);
						}
					}
				} else {
					damage = (Player.maxHealthOf(tag, timed) << 1) / 100;
				}
			} else if (attacker.type != 3 && (attacker.type != 0 || attacker.state != 20)) {
				damage = Player.rollBasicHit(0);
				critical = (damage > Player.basicHitMax(0));
				if (InputSource.chance(10)) {
					main.MainCanvas.playerUi.spawnParticle(2, (x >> 8) + (getBounds(false)[0] + getBounds(false)[2]) / 2, (y >> 8) + (getBounds(false)[1] + getBounds(false)[3]) / 2, InputSource.nextInt(5) + 1, 0);
				}
			} else {
				damage = 1;
				critical = false;
			}
			final int reduced = damage - Player.defenseOf(tag, timed);
			// Any hit deals at least 1, even when defense meets or exceeds damage.
			final int dealt = (reduced < 1) ? 1 : reduced;
			health -= dealt;
			if (critical) {
				// A critical blow that kills arms a finisher when it comes from type 1 at state 7
				// or below; one that does not kill arms a follow-up when it comes from type 1
				// state 11.
				if (health <= 0) {
					if (attacker.type == 1 && attacker.state <= 7) {
						main.MainCanvas.sceneRenderer.finisherReady = true;
					}
				} else if (attacker.type == 1 && attacker.state == 11) {
					main.MainCanvas.sceneRenderer.followUpReady = true;
				}
			}
			// The number shown adds InputSource.nextInt(60) to the damage dealt, so it can exceed
			// the health actually lost.
			effects.addEffect(this, dealt + InputSource.nextInt(60), critical);
			main.MainCanvas.playerUi.countHit();
			return;
		}
		}
	}

	/**
	 * Applies this actor's attack box to the hero, returning false when the hero is immune, in a
	 * state isNotBlocked rejects, or not touched. On contact it damages the hero. A surviving hero
	 * that is type 0 in state 20, or type 1 or 3, only gets 3 ticks of immunity; any other hero
	 * turns toward this actor's owner and takes the grab state 12, the knockdown 11 or the stagger
	 * 10.
	 */
	private boolean tryStartAttack(final boolean grab, boolean knockDown) {
		final Actor hero = main.GameBase.actors[0];
		if (hero.hurtTimer > 0) {
			return false;
		}
		if (!isNotBlocked(hero)) {
			return false;
		}
		if (!hero.isHitBy(this)) {
			return false;
		}
		main.MainCanvas.sceneRenderer.focusActor(-1);
		hero.stunTimer = 0;
		hero.applyEffect(this, 0);
		// countOf(0) is read after the damage, so a hit that empties it falls through to the
		// reaction states.
		if (Player.countOf(0) > 0 && ((hero.type == 0 && hero.state == 20) || hero.type == 1 || hero.type == 3)) {
			hero.hurtTimer = 3;
			return true;
		}
		if (!hero.isFacing(main.GameBase.actors[ownerId])) {
			hero.setFacing(!hero.flags[0]);
		}
		if (grab) {
			hero.setType(0, 12);
			hero.hurtTimer = 3;
			main.MainCanvas.playerUi.triggerFlash();
			return true;
		}
		// Hero states 3 to 8, 19, 25, 27, 30 and 32 always take the knockdown.
		if ((hero.state >= 3 && hero.state <= 8) || hero.state == 19 || hero.state == 25 || hero.state == 27 || hero.state == 30 || hero.state == 32) {
			knockDown = true;
		}
		if (knockDown) {
			hero.setType(0, 11);
		} else {
			hero.setType(0, 10);
		}
		// A landed attack also frees slot 2.
		main.GameBase.actors[2].flags[3] = false;
		hero.hurtTimer = 3;
		return true;
	}

	// keeps the hero from walking through this actor
	private boolean pushHero() {
		// Returns true when the boxes overlapped horizontally and the hero was pushed. Type 43
		// pushes in any hero state; other types skip heroes of types 1, 3 and 7, and type 0 heroes
		// above state 2 other than states 9 and 26.
		if (main.GameBase.menuOpen) {
			return false;
		}
		final Actor hero = main.GameBase.actors[0];
		if (type != 43) {
			if (hero.type == 0 && hero.state > 2 && hero.state != 9 && hero.state != 26) {
				return false;
			}
			if (hero.type == 1) {
				return false;
			}
			if (hero.type == 3) {
				return false;
			}
			if (hero.type == 7) {
				return false;
			}
		}
		// The boxes must overlap vertically before any push.
		if (y + (bounds[1] << 8) > hero.y + (hero.bounds[3] << 8)) {
			return false;
		}
		if (y + (bounds[3] << 8) < hero.y + (hero.bounds[1] << 8)) {
			return false;
		}
		if (x > hero.x) {
			// limit is the hero x at which the boxes just touch. The hero moves back 2048 (8
			// pixels) plus whatever its own vx carried it inward, or snaps to limit when closer,
			// and is then collided with tiles and slopes again.
			final int limit = x + (bounds[0] - hero.getBounds(false)[2] << 8);
			if (hero.x > limit) {
				for (int i = 0; i < 1; ++i) {
					final Actor pushed;
					// The single pass only ever looks at slot 0, and moves it only when its
					// flags[2] and flags[3] are set.
					if ((pushed = main.GameBase.actors[0]) != null && pushed.flags[2] && pushed.flags[3]) {
						if (pushed.x - limit > 2048) {
							pushed.x -= 2048 + pushed.vx;
						} else {
							pushed.x = limit;
						}
						pushed.moveHorizontal(-1, false);
						pushed.moveVertical(1, false);
						pushed.snapToTile(true);
					}
				}
				return true;
			}
		} else {
			final int limit = x + (bounds[2] - hero.getBounds(false)[0] << 8);
			if (hero.x < limit) {
				for (int i = 0; i < 1; ++i) {
					final Actor pushed;
					if ((pushed = main.GameBase.actors[0]) != null && pushed.flags[2] && pushed.flags[3]) {
						if (limit - pushed.x > 2048) {
							pushed.x += 2048 - pushed.vx;
						} else {
							pushed.x = limit;
						}
						pushed.moveHorizontal(1, false);
						pushed.moveVertical(1, false);
						pushed.snapToTile(true);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * Same vertical and horizontal test as pushHero, with inclusive edges and nothing moved; false
	 * whenever this slot is not live.
	 */
	private boolean isOverlapping() {
		if (!flags[3]) {
			return false;
		}
		final Actor actor = main.GameBase.actors[0];
		if (y + (bounds[1] << 8) > actor.y + (actor.bounds[3] << 8)) {
			return false;
		}
		if (y + (bounds[3] << 8) < actor.y + (actor.bounds[1] << 8)) {
			return false;
		}
		if (x > actor.x) {
			final int n = x + (bounds[0] - actor.getBounds(false)[2] << 8);
			if (actor.x >= n) {
				return true;
			}
		} else {
			final int n2 = x + (bounds[2] - actor.getBounds(false)[0] << 8);
			if (actor.x <= n2) {
				return true;
			}
		}
		return false;
	}

	// true when the attack box of the given actor touches this actor
	private boolean isHitBy(final Actor actor) {
		// Builds the attacker's attack box from entries 4 to 7 of its frame, mirrored like
		// getBounds, in the attacker's tempBounds, then tests it against this body box.
		final short[] boxes = actor.animation.boxes;
		for (int i = 0; i < 4; ++i) {
			actor.tempBounds[i] = 0;
		}
		if (actor.frameIndex != -1 && boxes != null) {
			if (actor.flags[0]) {
				actor.tempBounds[0] = -boxes[(actor.frameIndex << 3) + 4 + 2];
				actor.tempBounds[2] = -boxes[(actor.frameIndex << 3) + 4];
			} else {
				actor.tempBounds[0] = boxes[(actor.frameIndex << 3) + 4];
				actor.tempBounds[2] = boxes[(actor.frameIndex << 3) + 4 + 2];
			}
			actor.tempBounds[1] = boxes[(actor.frameIndex << 3) + 4 + 1];
			actor.tempBounds[3] = boxes[(actor.frameIndex << 3) + 4 + 3];
		}
		final int[] box = actor.tempBounds;
		// Type 7 in state 4 reaches everything in view, because its box is replaced by the whole
		// camera region.
		if (actor.type == 7 && actor.state == 4) {
			box[0] = main.GameBase.cameraX - (actor.x >> 8);
			box[1] = main.GameBase.cameraY - (actor.y >> 8);
			box[2] = main.GameBase.cameraX + 176 - (actor.x >> 8);
			box[3] = main.GameBase.cameraY + 208 - (actor.y >> 8);
		}
		return overlapsBox(actor.x, actor.y, box, 0);
	}

	/**
	 * px and py are the other actor's fixed-point position and box its pixel offsets; dx and dy
	 * turn the position difference into pixels. An inclusive box overlap, widened by margin pixels
	 * on every side.
	 */
	private boolean overlapsBox(final int px, final int py, final int[] box, final int margin) {
		if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
			return false;
		}
		final int[] own = getBounds(false);
		final int dx = px - x >> 8;
		final int dy = py - y >> 8;
		return dx + box[0] <= own[2] + margin && dy + box[1] <= own[3] + margin && dx + box[2] >= own[0] - margin && dy + box[3] >= own[1] - margin;
	}

	/**
	 * Runs an overlap test shifted by the margins, then one more condition on the edge chosen by
	 * side: 0 and 1 for horizontal moves, 2 and 3 for vertical ones. Any other side value always
	 * fails.
	 */
	private boolean overlapsBoxMargin(final int px, final int py, final int[] box, final int marginX, final int marginY, final int side) {
		if (box[0] == 0 && box[1] == 0 && box[2] == 0 && box[3] == 0) {
			return false;
		}
		final int[] own = getBounds(false);
		final int dx = px - x >> 8;
		final int dy = py - y >> 8;
		if (dx + box[0] <= own[2] + marginX && dy + box[1] <= own[3] + marginY && dx + box[2] >= own[0] + marginX && dy + box[3] >= own[1] + marginY) {
			switch (side) {
			case 0: {
				return dx + box[0] <= own[2] - marginX;
			}
			case 1: {
				return dx + box[2] >= own[0] - marginX;
			}
			case 2: {
				return dy + box[1] <= own[3] - marginY;
			}
			case 3: {
				return dy + box[3] >= own[1] - marginY;
			}
			default: {
				return false;
			}
			}
		}
		return false;
	}

	/**
	 * Turns this actor into a one-shot reward effect of type 65, 66 or 64 depending on
	 * Player.element, which frees its slot when its animation ends.
	 */
	private void dropReward() {
		switch (Player.element) {
		case 0: {
			setType(65, 0);
			return;
		}
		case 2: {
			setType(66, 0);
			return;
		}
		default: {
			setType(64, 0);
			return;
		}
		}
	}

	/**
	 * Hero in front, within rangeX pixels across and three times rangeY vertically, so a rangeY of
	 * 96 allows 288 pixels.
	 */
	private boolean canAttackRange(final Actor actor, final int rangeX, final int rangeY) {
		return isFacing(actor) && isWithinX(rangeX, 0) && isWithinY(rangeY * 3, 0);
	}

	/**
	 * Same reach as canAttackRange but for a hero behind; callers then turn around.
	 */
	private boolean canTargetAt(final Actor actor, final int rangeX, final int rangeY) {
		return !isFacing(actor) && isWithinX(rangeX, 0) && isWithinY(rangeY * 3, 0);
	}

	// true when the target is below, inside a diagonal cone in front of this actor
	private boolean isInCone(final Actor target, final int rangeY, final int halfWidth) {
		// Vertical reach is fixed at 104 pixels. The band is 40 pixels wide and shifts sideways
		// toward the target by the vertical distance: for a target 30 pixels below and to the
		// right, its x must lie strictly between px + 10 and px + 50.
		if (y <= target.y && isWithinY(104, 0)) {
			final int px = x >> 8;
			final int right = px + 20;
			final int left = px - 20;
			final int dy = target.y - y >> 8;
			final int dir = (x - target.x < 0) ? 1 : -1;
			final int tx = target.x >> 8;
			if (tx > left + dir * dy && tx < right + dir * dy && isFacing(target)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Melee enemy (type 40) with a first form in states 0 to 14 and a second form in 15 to 20,
	 * entered after the finishing sequence. Each tick of a timed fight it also advances
	 * Player.comboTimer while no menu is open and the timer is not negative.
	 */
	private void updateMelee() {
		final Actor actor = main.GameBase.actors[0];
		if (!main.GameBase.menuOpen && Player.comboTimer >= 0L && timed) {
			++Player.comboTimer;
		}
		switch (state) {
		case 0: {
			pushHero();
			processInteractions();
			if (!main.GameBase.menuOpen) {
				if (cooldown > 0) {
					if (tickTimer(1000)) {
						cooldown = 0;
					}
				} else if (isPathClear(200, 100)) {
					// At close range, a roll under 30 throws (state 5) and any other roll strikes
					// (state 4).
					if (InputSource.nextInt(100) < 30) {
						setState(5, true);
					} else {
						setState(4, true);
					}
				} else if (canTargetAt(actor, 200, 208)) {
					setFacing(!flags[0]);
				} else {
					resetWait();
					setState(1, true);
				}
			}
			break;
		}
		case 1: {
			pushHero();
			if (!processInteractions() && !main.GameBase.menuOpen) {
				if (isPathClear(200, 100)) {
					cooldown = 1;
					setState(0, true);
				} else if (waitElapsed() || canTurnAround()) {
					setState(0, true);
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 2: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 3: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 4: {
			pushHero();
			// The strike shakes the screen at the step five from the end and arms the cooldown for
			// afterwards.
			if (isAtStepStart(5)) {
				cooldown = 1;
				main.MainCanvas.playerUi.startShake(6, 8);
			}
			tryStartAttack(false, false);
			if (!processInteractions() && isStateDone()) {
				setState(8, true);
				cooldown = 1;
			}
			break;
		}
		case 5: {
			pushHero();
			if (isAtStepStart(6)) {
				// The thrown piece is a state-6 copy of this type, 67 pixels ahead and 40 up,
				// facing the same way.
				spawnWithOffset(ownerId, 7, type, 6, flags[0], flags[0] ? -67 : 67, -40);
			}
			if (!processInteractions() && isStateDone()) {
				cooldown = 1;
				setState(0, true);
			}
			break;
		}
		case 6: {
			// Thrown piece: flies until it grabs the hero, lands on footing of type 3, 5 or 6, or
			// meets a wall, then becomes the one-shot type 37.
			if (!tryStartAttack(true, false) && !isGroundSolid() && !isWallAt(vx < 0)) {
				break;
			}
			setType(37, 0);
			break;
		}
		case 7:
		case 21: {
			// Death sequence: one type-37 burst every 4 ticks at fixed offsets; at tick 20 the
			// body rises 64 pixels (16384) and waits in state 22.
			++phase;
			if (phase == 4) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -12, -84);
			} else if (phase == 8) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -32, -56);
			} else if (phase == 12) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -25, -20);
			} else if (phase == 16) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 20, -17);
			} else if (phase == 20) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 11, -64);
				phase = 0;
				y -= 16384;
				setState(22, true);
			}
			break;
		}
		case 8: {
			pushHero();
			// Hero state 28 means a clinch prompt is running: answer 1 leads to state 10 with the
			// hero in type 0 state 29, and answer 2 to state 9. Otherwise a clinch starts when the
			// two face each other at the same height and this attack box touches the hero; failing
			// that, the enemy gives up on the 61st call.
			if (actor.state == 28) {
				if (main.MainCanvas.sceneRenderer.choice == 1) {
					setState(10, true);
					actor.setType(0, 29);
					tickTimer(0);
				} else if (main.MainCanvas.sceneRenderer.choice == 2) {
					setState(9, true);
					tickTimer(0);
				}
				break;
			}
			if (isFacing(actor) && actor.flags[0] != flags[0] && isWithinY(0, 0) && Player.countOf(0) > 0 && actor.isHitBy(this)) {
				actor.setType(0, 28);
				main.MainCanvas.sceneRenderer.startAction(actor, -5, 1000, ownerId);
				break;
			}
			if (tickTimer(3000)) {
				setState(0, true);
			}
			break;
		}
		case 9: {
			tryStartAttack(true, false);
			if (isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 10: {
			if (subState == 0) {
				// First the hero must overlap while in state 20; then the second prompt's answer
				// picks state 11, with the hero in type 1 state 22, or state 12.
				if (isOverlapping() && actor.state == 20) {
					main.MainCanvas.sceneRenderer.startAction(actor, -5, 1000, ownerId);
					actor.setType(1, 21);
					actor.repeat = true;
					++subState;
				}
				break;
			}
			if (main.MainCanvas.sceneRenderer.choice == 1) {
				setState(11, true);
				actor.setType(1, 22);
				subState = 0;
			} else if (main.MainCanvas.sceneRenderer.choice == 2) {
				setState(12, true);
				subState = 0;
			}
			break;
		}
		case 11: {
			if (!processInteractions() && actor.type == 0) {
				// The finishing move works once health is at or under 40 percent of the maximum.
				if (health <= (Player.maxHealthOf(tag, timed) << 1) / 5) {
					setState(13, true);
					spawnWithOffset(ownerId, 7, type, 14, flags[0], 0, 0);
				} else {
					setState(9, true);
				}
			}
			break;
		}
		case 12: {
			if (isAtStepStart(2)) {
				actor.setFacing(flags[0]);
				actor.setType(0, 7);
			}
			if (isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 13: {
			pushHero();
			if (isStateDone()) {
				cooldown = 1;
				setState(15, true);
			}
			break;
		}
		case 14: {
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		case 15: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				if (cooldown > 0) {
					if (tickTimer(1000)) {
						cooldown = 0;
					}
				} else if (isPathClear(200, 100)) {
					setState(20, true);
				} else if (canTargetAt(actor, 200, 208)) {
					setFacing(!flags[0]);
				} else {
					resetWait();
					setState(16, true);
				}
			}
			break;
		}
		case 16: {
			pushHero();
			if (!processInteractions()) {
				if (isPathClear(200, 100)) {
					cooldown = 1;
					setState(15, true);
				} else if (waitElapsed() || canTurnAround()) {
					setState(15, true);
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 17: {
			if (!processInteractions()) {
				++subState;
				if (subState >= 18) {
					setState(15, true);
					subState = 0;
					cooldown = 1;
				}
			}
			break;
		}
		case 18: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				setState(15, true);
			}
			break;
		}
		case 19: {
			tryStartAttack(true, false);
			if (isStateDone()) {
				setState(17, true);
			}
			break;
		}
		case 20: {
			pushHero();
			if (isAtStepStart(6)) {
				spawnWithOffset(ownerId, 7, type, 6, flags[0], flags[0] ? -67 : 67, -40);
			}
			if (!processInteractions() && isStateDone()) {
				cooldown = 1;
				if (isPathClear(120, 100)) {
					setState(19, true);
				} else {
					setState(15, true);
				}
			}
			break;
		}
		case 22: {
			// A phase of -1, set when the body left the screen in state 23, stops the count, so no
			// script starts.
			if (phase >= 0) {
				++phase;
			}
			// At 17 ticks: if the counter named by variant equals params[0], script params[1]
			// plays and the counter advances; variant -1 always plays params[1]; anything else
			// falls back to script 29.
			if (phase == 17) {
				if (variant >= 0) {
					if (Player.counters[variant] == params[0]) {
						main.MainCanvas.sceneRenderer.startScript(params[1]);
						Player.counters[variant]++;
						break;
					}
				} else if (variant == -1) {
					main.MainCanvas.sceneRenderer.startScript(params[1]);
					break;
				}
				main.MainCanvas.sceneRenderer.startScript(29);
			}
			break;
		}
		case 23: {
			active = false;
			if (!isOnScreen()) {
				phase = -1;
				setState(22, true);
			}
			break;
		}
		}
	}

	/**
	 * Ranged enemy (type 41). Like updateMelee it advances Player.comboTimer; its attacks are the
	 * grab in state 16, the shot in 17, and the chain from 18 to 23 through a clinch prompt, a
	 * bounce flight and a landing.
	 */
	private void updateRanged() {
		final Actor actor = main.GameBase.actors[0];
		final int distToEdge = flags[0] ? (x >> 8) - main.GameBase.cameraX : (main.GameBase.cameraX + 176 - (x >> 8));
		if (!main.GameBase.menuOpen && Player.comboTimer >= 0L && timed) {
			++Player.comboTimer;
		}
		switch (state) {
		case 0: {
			pushHero();
			processInteractions();
			if (!main.GameBase.menuOpen) {
				if (isWithinY(96, 0)) {
					if (cooldown > 0) {
						if (tickTimer(1000)) {
							cooldown = 0;
						}
						break;
					}
					if (isPathClear(100, 48)) {
						// Reaching close range clears flipTried, so the long-range shot becomes
						// available again.
						flipTried = false;
						// At close range, a roll under 70 grabs (state 16) and any other roll
						// starts the chain at 18.
						if (InputSource.nextInt(100) < 70) {
							setState(16, true);
							break;
						}
						setState(18, true);
						break;
					}
					// Once per close-range reset, it shoots at a hero ahead anywhere up to the
					// view edge and within 144 pixels vertically.
					if (!flipTried && canAttackRange(actor, distToEdge, 48)) {
						setState(17, true);
						flipTried = true;
						break;
					}
					if (canTargetAt(actor, 100, 96)) {
						setFacing(!flags[0]);
					}
				}
				resetWait();
				setState(1, true);
			}
			break;
		}
		case 1: {
			pushHero();
			if (!processInteractions() && !main.GameBase.menuOpen) {
				if (isWithinY(96, 0)) {
					if (isPathClear(100, 48)) {
						flipTried = false;
						setState(0, true);
						break;
					}
					if (!flipTried && canAttackRange(actor, distToEdge, 48)) {
						setState(0, true);
						break;
					}
					if (canTargetAt(actor, 100, 96)) {
						setState(0, true);
						setFacing(!flags[0]);
						break;
					}
				}
				if (waitElapsed() || canTurnAround()) {
					setState(0, true);
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 2:
		case 3: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 4: {
			if (!processInteractions() && isStateDone()) {
				setState(7, true);
			}
			break;
		}
		case 5: {
			if (!processInteractions() && isStateDone()) {
				setState(4, true);
			}
			break;
		}
		case 6: {
			if (!processInteractions() && isNotFalling()) {
				setState(9, true);
			}
			break;
		}
		case 7: {
			if (!processInteractions() && isStateDone()) {
				setState(6, true);
			}
			break;
		}
		case 8: {
			if (isNotFalling()) {
				setState(9, true);
				main.MainCanvas.playerUi.startShake(6, 8);
			}
			break;
		}
		case 9: {
			if (isNotFalling()) {
				setState(10, true);
			}
			break;
		}
		case 10: {
			if (health > 0) {
				processInteractions();
			}
			if (isStateDone()) {
				// Death: bursts at subState 8 and 13, and at 18 a final burst followed by state
				// 24.
				if (health <= 0) {
					++subState;
					if (subState == 8) {
						spawnWithOffset(ownerId, 7, 37, 0, false, -24, 0);
					} else if (subState == 13) {
						spawnWithOffset(ownerId, 7, 37, 0, false, 24, 0);
					} else if (subState == 18) {
						subState = 0;
						spawnWithOffset(ownerId, 7, 37, 0, false, 0, 0);
						setState(24, true);
					}
					break;
				}
				setState(14, true);
			}
			break;
		}
		case 11: {
			// With health left, a new hit holds it here; otherwise it returns to state 10 once the
			// animation ends.
			if ((health > 0 && processInteractions()) || !isStateDone()) {
				break;
			}
			setState(10, true);
			break;
		}
		case 12: {
			if (isStateDone()) {
				setState(10, true);
			}
			break;
		}
		case 13: {
			if (!isAtSideEdge() && !isWallAt(vx < 0)) {
				break;
			}
			setState(6, true);
			main.MainCanvas.playerUi.startShake(6, 8);
			break;
		}
		case 14: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				if (InputSource.nextInt(2) == 0) {
					setState(0, true);
					break;
				}
				setState(17, true);
				// A phase of 2 fires two shots in a row, since each finished shot lowers it by
				// one.
				phase = 2;
			}
			break;
		}
		case 15: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				if (InputSource.nextInt(2) == 0) {
					setState(0, true);
				} else {
					setState(2, true);
				}
				cooldown = 1;
			}
			break;
		}
		case 16: {
			pushHero();
			tryStartAttack(true, false);
			if (!processInteractions() && isStateDone()) {
				setState(15, true);
			}
			break;
		}
		case 17: {
			pushHero();
			if (!processInteractions()) {
				if (isAtStepStart(5)) {
					// The shot is a state-25 copy of this type, 79 pixels above.
					spawnWithOffset(ownerId, 7, type, 25, flags[0], 0, -79);
				}
				if (isStateDone()) {
					if (phase > 0) {
						--phase;
					}
					if (phase == 0) {
						setState(15, true);
					} else {
						setState(17, true);
					}
				}
			}
			break;
		}
		case 18: {
			if (!processInteractions() && isStateDone()) {
				setState(19, true);
			}
			break;
		}
		case 19: {
			if (!processInteractions() && isStateDone()) {
				setState(20, true);
			}
			break;
		}
		case 20: {
			pushHero();
			if (actor.state == 30) {
				if (main.MainCanvas.sceneRenderer.choice == 1) {
					actor.setType(1, 24);
					tickTimer(0);
				} else if (main.MainCanvas.sceneRenderer.choice == 2) {
					setState(22, true);
					final int[] velocity = InputSource.stepToward(actor.x, actor.y, x, y, vy);
					vx = velocity[0];
					vy = velocity[1];
					actor.setType(0, 8);
					tickTimer(0);
				}
				break;
			}
			if (actor.type == 1 && actor.state == 24 && main.MainCanvas.sceneRenderer.choice == 1) {
				if (processInteractions()) {
					if (actor.flags[0] == flags[0]) {
						setFacing(!flags[0]);
					}
					setState(21, true);
					main.MainCanvas.sceneRenderer.choice = 0;
				}
				break;
			}
			if (actor.isFacing(this) && isWithinY(16, 0) && Player.countOf(0) > 0 && actor.isHitBy(this)) {
				actor.setType(0, 30);
				main.MainCanvas.sceneRenderer.startAction(actor, -5, 1000, ownerId);
				break;
			}
			if (tickTimer(3000)) {
				setState(22, true);
				final int[] velocity = InputSource.stepToward(actor.x, actor.y, x, y, vy);
				vx = velocity[0];
				vy = velocity[1];
			}
			break;
		}
		case 21: {
			if (!processInteractions() && isGroundSolid()) {
				// marks the landing so state 23 skips the contact attack
				savedY = 514;
				setState(23, true);
			}
			break;
		}
		case 22: {
			tryStartAttack(false, false);
			if (!processInteractions()) {
				if (isGroundSolid()) {
					subState = 0;
					setState(23, true);
					main.MainCanvas.playerUi.startShake(6, 8);
					break;
				}
				// Bounce flight: each side or top edge reverses one velocity component and adds to
				// the count, and the bounce that takes it past 3 ends in state 6; landing on
				// footing of type 3, 5 or 6 goes to 23 instead.
				if (isAtSideEdge()) {
					vx = -vx;
					++subState;
					main.MainCanvas.playerUi.startShake(3, 4);
				}
				if (isAtTopEdge()) {
					vy = -vy;
					++subState;
					main.MainCanvas.playerUi.startShake(3, 4);
				}
				if (subState > 3) {
					subState = 0;
					setState(6, true);
				}
			}
			break;
		}
		case 23: {
			pushHero();
			if (savedY != 514) {
				tryStartAttack(false, false);
			}
			if (!processInteractions() && isStateDone()) {
				savedY = 0;
				setState(15, true);
			}
			break;
		}
		case 24: {
			// Stage 703 turns off combo and damage tracking with -1 values and stays in this
			// state.
			if (main.GameBase.stageId == 703) {
				Player.comboTimer = -1L;
				Player.bestCombo = -1;
				Player.damageTaken = -1;
				break;
			}
			if (subState >= 0) {
				++subState;
			}
			if (subState == 17) {
				if (variant >= 0) {
					if (Player.counters[variant] == params[0]) {
						main.MainCanvas.sceneRenderer.startScript(params[1]);
						Player.counters[variant]++;
						break;
					}
				} else if (variant == -1) {
					main.MainCanvas.sceneRenderer.startScript(params[1]);
					break;
				}
				main.MainCanvas.sceneRenderer.startScript(28);
			}
			break;
		}
		case 25: {
			// Falling shot: continues until it is wholly past the view edge it is moving toward or
			// under a type-3 ceiling, then drops at the hero's x in state 26.
			if (!isAtBottomEdge() && blockedAbove != 3) {
				break;
			}
			setState(26, true);
			x = actor.x;
			break;
		}
		case 26: {
			if (!tryStartAttack(false, false) && !isGroundSolid() && !isWallAt(vx < 0)) {
				break;
			}
			setType(37, 0);
			break;
		}
		case 27: {
			active = false;
			if (!isOnScreen()) {
				subState = -1;
				setState(24, true);
			}
			break;
		}
		}
	}

	/**
	 * Charging boss (type 42). Its attacks are state 5, state 6 leading into the clinch of states
	 * 7 and 8, and states 10 and 11, which fire an aimed shot handled in state 12; it advances
	 * Player.comboTimer like the other timed fighters.
	 */
	private void updateCharge() {
		final Actor actor = main.GameBase.actors[0];
		final int distToEdge = flags[0] ? (x >> 8) - main.GameBase.cameraX : (main.GameBase.cameraX + 176 - (x >> 8));
		if (!main.GameBase.menuOpen && Player.comboTimer >= 0L && timed) {
			++Player.comboTimer;
		}
		switch (state) {
		case 0: {
			pushHero();
			processInteractions();
			if (!main.GameBase.menuOpen) {
				if (isWithinY(96, 0)) {
					if (cooldown > 0) {
						if (tickTimer(1000)) {
							cooldown = 0;
						}
						break;
					}
					if (isPathClear(100, 48)) {
						flipTried = false;
						// At close range, a roll under 60 picks the plain charge (5), and any
						// other roll the charge that can clinch (6).
						if (InputSource.nextInt(100) < 60) {
							setState(5, true);
							break;
						}
						setState(6, true);
						break;
					}
					if (!flipTried && canAttackRange(actor, distToEdge, 48)) {
						setState(10, true);
						flipTried = true;
						break;
					}
					if (canTargetAt(actor, 120, 96)) {
						setFacing(!flags[0]);
					}
				}
				resetWait();
				setState(1, true);
			}
			break;
		}
		case 1: {
			pushHero();
			if (!processInteractions() && !main.GameBase.menuOpen) {
				if (isWithinY(96, 0)) {
					if (isPathClear(100, 48)) {
						flipTried = false;
						setState(0, true);
						break;
					}
					if (!flipTried && canAttackRange(actor, distToEdge, 48)) {
						setState(0, true);
						break;
					}
					if (canTargetAt(actor, 120, 96)) {
						setState(0, true);
						setFacing(!flags[0]);
						break;
					}
				}
				if (waitElapsed() || canTurnAround()) {
					setState(0, true);
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 2: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 3: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				if (InputSource.nextInt(2) == 0) {
					setState(10, true);
					break;
				}
				setState(0, true);
			}
			break;
		}
		case 4: {
			// Death: bursts at phase 8, 13 and 18, placed by facing; once phase passes 35 and the
			// animation is done, it goes to state 14 and starts the script, or on stage 706 turns
			// off tracking instead.
			if (phase == 8) {
				spawnWithOffset(ownerId, 7, 37, 0, false, flags[0] ? 16 : -16, -98);
			} else if (phase == 13) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, -40);
			} else if (phase == 18) {
				spawnWithOffset(ownerId, 7, 37, 0, false, flags[0] ? -56 : 56, -115);
			}
			++phase;
			if (isStateDone() && phase > 35) {
				setState(14, true);
				if (main.GameBase.stageId == 706) {
					Player.comboTimer = -1L;
					Player.bestCombo = -1;
					Player.damageTaken = -1;
					break;
				}
				phase = -1;
				if (variant >= 0) {
					if (Player.counters[variant] == params[0]) {
						main.MainCanvas.sceneRenderer.startScript(params[1]);
						Player.counters[variant]++;
						break;
					}
				} else if (variant == -1) {
					main.MainCanvas.sceneRenderer.startScript(params[1]);
					break;
				}
				main.MainCanvas.sceneRenderer.startScript(27);
			}
			break;
		}
		case 5: {
			pushHero();
			tryStartAttack(false, false);
			processInteractions();
			if (isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 6: {
			pushHero();
			tryStartAttack(false, false);
			processInteractions();
			if (isStateDone()) {
				setState(7, true);
			}
			break;
		}
		case 7: {
			pushHero();
			if (actor.state == 28) {
				if (main.MainCanvas.sceneRenderer.choice == 1) {
					setState(8, true);
					actor.setType(0, 31);
					tickTimer(0);
				} else if (main.MainCanvas.sceneRenderer.choice == 2) {
					actor.setType(0, 0);
					setState(9, true);
					tickTimer(0);
				}
				break;
			}
			if (isFacing(actor) && actor.flags[0] != flags[0] && isWithinY(0, 0) && Player.countOf(0) > 0 && actor.isHitBy(this)) {
				actor.setType(0, 28);
				main.MainCanvas.sceneRenderer.startAction(actor, 0, 2000, ownerId);
				break;
			}
			if (tickTimer(3000)) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 8: {
			processInteractions();
			// phase walks a multi-prompt grapple: 0 waits for hero state 32, 1 waits for the first
			// answer, 2 waits for the hero to overlap in state 20, 3 waits for the second answer,
			// and 4 waits for the hero to return to type 0.
			if (phase == 0) {
				if (actor.state == 32) {
					main.MainCanvas.sceneRenderer.startAction(actor, -5, 2000, ownerId);
					phase = 1;
				}
				break;
			}
			if (phase == 2) {
				if (isOverlapping() && actor.state == 20) {
					main.MainCanvas.sceneRenderer.startAction(actor, -5, 1000, ownerId);
					actor.setType(1, 21);
					actor.repeat = true;
					phase = 3;
				}
				break;
			}
			if (phase == 3) {
				if (main.MainCanvas.sceneRenderer.choice == 1) {
					actor.setType(1, 22);
					phase = 4;
				} else if (main.MainCanvas.sceneRenderer.choice == 2) {
					actor.setType(0, 3);
					setState(9, true);
					phase = 0;
				}
				break;
			}
			if (phase == 4) {
				if (actor.type == 0) {
					setState(0, true);
					cooldown = 1;
					phase = 0;
				}
				break;
			}
			if (main.MainCanvas.sceneRenderer.choice == 1) {
				actor.setType(0, 33);
				tickTimer(0);
				phase = 2;
			} else if (main.MainCanvas.sceneRenderer.choice == 2) {
				setState(9, true);
				tickTimer(0);
				phase = 0;
			}
			break;
		}
		case 9: {
			tryStartAttack(false, false);
			if (isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 10: {
			pushHero();
			processInteractions();
			if (isStateDone()) {
				setState(11, true);
			}
			break;
		}
		case 11: {
			pushHero();
			processInteractions();
			if (isAtStepStart(2)) {
				final int spawned = spawnWithOffset(ownerId, 7, type, 12, flags[0], flags[0] ? 31 : -31, -164);
				if (spawned < 0) { break; }
				final Actor shot = main.GameBase.actors[spawned];
				// Aims at the hero's mid-height: bounds[1] << 7 is half the top offset in fixed
				// point, so a top of -60 aims 30 pixels above the hero's anchor.
				final int[] velocity = InputSource.stepToward(actor.x, actor.y + (actor.getBounds(false)[1] << 7), shot.x, shot.y, 3072);
				shot.vx = velocity[0];
				shot.vy = velocity[1];
			}
			if (isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 12: {
			// The first hero hit turns the shot around and zeroes its vertical speed; phase 1
			// keeps later hits from flipping it again.
			if (phase == 0 && processInteractions()) {
				setFacing(!flags[0]);
				vy = 0;
				phase = 1;
			}
			// The shot ends on hitting the hero, footing, a ceiling, a view edge or a wall.
			if (!tryStartAttack(false, false) && !isGroundSolid() && !isCeilingSolid() && !isAtSideEdge() && !isAtTopEdge() && !isWallAt(vx < 0)) {
				break;
			}
			setState(13, true);
			break;
		}
		case 13: {
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		case 14: {
			if (isStateDone()) {
				spawnWithOffset(ownerId, 7, 37, 0, false, flags[0] ? 16 : -16, -80);
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, -30);
				spawnWithOffset(ownerId, 7, 37, 0, false, flags[0] ? -40 : 40, -115);
				phase = 0;
				setState(15, true);
			}
			break;
		}
		case 15: {
			return;
		}
		}
	}

	/**
	 * Boss (type 43) that stays centred on the viewport while summoning in state 0, travels off
	 * and back in states 1, 3 and 5, and attacks from the sides in 2 and 4. Its children are
	 * copies of type 43 in states 6 to 21, and its minions occupy the six slots after its own.
	 */
	private void updateGuard() {
		final Actor actor = main.GameBase.actors[0];
		if (!main.GameBase.menuOpen && Player.comboTimer >= 0L && timed) {
			++Player.comboTimer;
		}
		switch (state) {
		case 0: {
			if (!main.GameBase.menuOpen) {
				// x is pinned to the viewport's left edge plus 88 pixels on every tick of this
				// state.
				x = SaveData.getViewport()[0] + 88 << 8;
				// Four summons come first (subState 0 to 3); after them, a living boss waits until
				// subState reaches 50, then leaves upward with tile collision off.
				if (subState >= 4) {
					if (health > 0) {
						++subState;
						if (subState >= 50) {
							setState(1, true);
							vy = -vy;
							active = false;
						}
						break;
					}
					subState = 0;
					break;
				}
				if (tickTimer(2000)) {
					// phase briefly holds the summon index so the children copy it; state 6 later
					// uses it to choose states 18 to 21.
					phase = subState;
					final int[] offsetsX = { -34, -21, 21, 34 };
					spawnWithOffset(ownerId, 7, type, 6, false, offsetsX[subState], 0);
					final int[] outerOffsetsX = { -88, -29, 29, 88 };
					spawnWithOffset(ownerId, 7, type, 7, false, outerOffsetsX[subState], 88);
					phase = 0;
					++subState;
				}
			}
			break;
		}
		case 1: {
			x = SaveData.getViewport()[0] + 88 << 8;
			if (subState == 0) {
				if (y >> 8 >= 245) {
					setState(0, true);
				}
				break;
			}
			final boolean down = vy > 0;
			final int edge = (y >> 8) + (down ? getBounds(false)[1] : getBounds(false)[3]);
			// Leaving the view vertically switches sides: turnedBack alternates between entering
			// from the left in state 3 and from the right in state 5, both at pixel row 383.
			if ((edge >= SaveData.cameraMaxY + 208 && down) || (edge <= 0 && !down)) {
				turnedBack = !turnedBack;
				if (turnedBack) {
					setState(3, true);
					x = SaveData.cameraMinX - getBounds(false)[2] << 8;
				} else {
					setState(5, true);
					x = SaveData.cameraMaxX + 176 - getBounds(false)[0] << 8;
				}
				y = 98048;
				active = false;
			}
			break;
		}
		case 2:
		case 4: {
			pushHero();
			processInteractions();
			if (!main.GameBase.menuOpen) {
				if (cooldown > 0) {
					if (tickTimer(cooldownTime)) {
						cooldown = 0;
					}
					break;
				}
				if (isStateDone()) {
					switch (phase) {
					case 0: {
						// 12 + state / 4 maps state 2 to attack 12 and state 4 to attack 13.
						setState(12 + state / 4, true);
						phase = 1;
						break;
					}
					case 1: {
						// After the attack comes a 10000 cooldown (201 calls) and a state-10
						// child, and each of the next six slots that is free comes back at its
						// fixed spot with full health and its initial type.
						cooldownTime = 10000;
						cooldown = 1;
						phase = 2;
						spawnWithOffset(ownerId, 7, type, 10, state != 4, 0, 0);
						final int[] spawnX = { main.GameBase.cameraX - 12, main.GameBase.cameraX - 12 - 6, main.GameBase.cameraX + 176 + 12, main.GameBase.cameraX + 176 + 12 + 6,
								main.GameBase.cameraX - 12, main.GameBase.cameraX + 176 + 12 };
						final int[] spawnY = { 383, 383, 383, 383, 282, 282 };
						for (int i = 1; i <= 6; i++) {
							final Actor minion;
							if (!(minion = main.GameBase.actors[ownerId + i]).flags[3]) {
								minion.flags[3] = true;
								minion.x = spawnX[i - 1] << 8;
								minion.y = spawnY[i - 1] << 8;
								minion.health = Player.maxHealthOf(minion.tag, minion.timed);
								minion.setType(minion.initialType, 0);
							}
						}
						break;
					}
					case 2: {
						setState(state + 1, true);
						vx = -vx;
						phase = 0;
						active = false;
						break;
					}
					}
				}
			}
			break;
		}
		case 3:
		case 5: {
			pushHero();
			processInteractions();
			if (subState == 0) {
				// Moving outward until the level edge, it then re-enters at the top centre in
				// state 1.
				if (wouldLeaveScreen(x >> 8, vx > 0)) {
					setState(1, true);
					x = main.GameBase.cameraX + 88 << 8;
					y = 0;
					active = true;
				}
				break;
			}
			// On the way back in, once inside the level limits it snaps to the edge and resumes
			// state 2 or 4 with a 1000 cooldown.
			if ((!turnedBack && x >> 8 <= SaveData.cameraMaxX + 176) || (turnedBack && x >> 8 >= SaveData.cameraMinX)) {
				x = turnedBack ? SaveData.cameraMinX << 8 : SaveData.cameraMaxX + 176 << 8;
				setState(state - 1, true);
				subState = 0;
				cooldownTime = 1000;
				active = true;
			}
			break;
		}
		case 6: {
			if (isStateDone()) {
				// A summoned piece moves on to state 18 plus the index it inherited.
				setState(18 + phase, true);
				phase = 0;
			}
			break;
		}
		case 7: {
			++subState;
			if (subState > 12) {
				flags[3] = false;
				subState = 0;
			}
			break;
		}
		case 8: {
			x = SaveData.getViewport()[0] + 88 << 8;
			if (isStateDone()) {
				setState(9, true);
				final Actor boss = main.GameBase.actors[ownerId];
				// The reflected hit costs the boss 2 percent of its maximum health minus defense, at
				// least 1.
				final int raw = (Player.maxHealthOf(boss.tag, boss.timed) << 1) / 100 - Player.defenseOf(boss.tag, boss.timed);
				final int dealt = (raw < 1) ? 1 : raw;
				boss.health -= dealt;
				boss.effects.addEffect(boss, dealt + InputSource.nextInt(60), false);
				main.MainCanvas.playerUi.countHit();
				// A lethal reflect kills the boss and sets every live minion that still has health
				// to its state 4.
				if (boss.health <= 0) {
					boss.setState(22, true);
					boss.phase = 0;
					for (int i = 1; i <= 6; i++) {
						final Actor minion;
						if ((minion = main.GameBase.actors[ownerId + i]).flags[3] && minion.health > 0) {
							minion.health = 0;
							minion.setState(4, true);
						}
					}
				}
			}
			break;
		}
		case 9: {
			x = SaveData.getViewport()[0] + 88 << 8;
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		case 10: {
			if (isStateDone()) {
				setState(11, true);
			}
			break;
		}
		case 11: {
			if (!tryStartAttack(true, false) && !isAtSideEdge() && !isAtTopEdge()) {
				break;
			}
			setType(37, 0);
			break;
		}
		case 12: {
			pushHero();
			processInteractions();
			// Four projectiles in states 14 to 17 leave on the last tick of each of the four final
			// steps; state 13 uses the mirrored offsets.
			if (isAtStepEnd(4)) {
				spawnWithOffset(ownerId, 7, type, 14, true, 130, -20);
			}
			if (isAtStepEnd(3)) {
				spawnWithOffset(ownerId, 7, type, 15, true, 130, -44);
			}
			if (isAtStepEnd(2)) {
				spawnWithOffset(ownerId, 7, type, 16, true, 146, -73);
			}
			if (isAtStepEnd(1)) {
				spawnWithOffset(ownerId, 7, type, 17, true, 130, -62);
			}
			if (isStateDone()) {
				setState(2, true);
				cooldownTime = 3000;
				cooldown = 1;
			}
			break;
		}
		case 13: {
			pushHero();
			processInteractions();
			if (isAtStepEnd(4)) {
				spawnWithOffset(ownerId, 7, type, 14, false, -130, -20);
			}
			if (isAtStepEnd(3)) {
				spawnWithOffset(ownerId, 7, type, 15, false, -130, -44);
			}
			if (isAtStepEnd(2)) {
				spawnWithOffset(ownerId, 7, type, 16, false, -146, -73);
			}
			if (isAtStepEnd(1)) {
				spawnWithOffset(ownerId, 7, type, 17, false, -130, -62);
			}
			if (isStateDone()) {
				setState(4, true);
				cooldownTime = 3000;
				cooldown = 1;
			}
			break;
		}
		case 14:
		case 15:
		case 16:
		case 17: {
			if (!tryStartAttack(false, false) && !isGroundSolid() && !isCeilingSolid()) {
				// offScreen means the box is entirely past the side it is travelling toward.
				final boolean offScreen = ((x >> 8) + bounds[0] >= main.GameBase.cameraX + 176 && vx > 0) || ((x >> 8) + bounds[2] <= main.GameBase.cameraX && vx < 0);
				if (!offScreen && !isAtBottomEdge() && !isWallAt(vx < 0)) {
					break;
				}
			}
			flags[3] = false;
			break;
		}
		case 18:
		case 19:
		case 20:
		case 21: {
			// During the last five steps, touching a hero with health starts prompt 4; answer 1
			// turns this piece into the reflected hit of state 8 at the viewport centre.
			if (stepIndex >= animation.stepCounts[state] - 5) {
				if (phase == 0) {
					if (Player.countOf(0) > 0 && isOverlapping()) {
						main.MainCanvas.sceneRenderer.startAction(actor, 4, 500, ownerId);
						phase = 1;
					}
				} else if (main.MainCanvas.sceneRenderer.choice == 1) {
					x = SaveData.getViewport()[0] + 88 << 8;
					setState(8, true);
					phase = 0;
					break;
				}
			}
			// Otherwise the piece ends, with a burst 40 pixels below, when it grabs the hero or
			// its animation finishes.
			if (!tryStartAttack(true, false) && !isStateDone()) {
				break;
			}
			phase = 0;
			spawnWithOffset(ownerId, 7, 37, 0, false, 0, 40);
			flags[3] = false;
			break;
		}
		case 22: {
			if (phase == 4) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -24, 0);
			} else if (phase == 10) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, -8);
			} else if (phase == 16) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 24, 0);
			}
			++phase;
			// After 20 ticks the boss frees its slot and either plays the counter-gated script or
			// clears the stage.
			if (phase >= 20) {
				phase = 0;
				flags[3] = false;
				if (variant >= 0) {
					if (Player.counters[variant] == params[0]) {
						main.MainCanvas.sceneRenderer.startScript(params[1]);
						Player.counters[variant]++;
						break;
					}
				} else if (variant == -1) {
					main.MainCanvas.sceneRenderer.startScript(params[1]);
					break;
				}
				main.MainCanvas.stageCleared();
			}
			break;
		}
		}
	}

	/**
	 * Type 44 with two mirrored state sets, 0 to 2 and 3 to 5. When the hero touches its attack
	 * box it starts prompt 2 or 3 and attacks with a knockdown, and answer 1 puts the hero in type
	 * 3 state 1 facing that set's side; when done it stays as a blocker (variant 1) that can still
	 * knock the hero down.
	 */
	private void updateSpawner() {
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0:
		case 3: {
			processInteractions();
			if (actor.isHitBy(this)) {
				if (state == 0) {
					main.MainCanvas.sceneRenderer.startAction(actor, 2, 500, ownerId);
				} else {
					main.MainCanvas.sceneRenderer.startAction(actor, 3, 500, ownerId);
				}
				setState(state + 1, true);
			}
			break;
		}
		case 1:
		case 4: {
			if (tryStartAttack(false, true)) {
				main.MainCanvas.sceneRenderer.focusActor(ownerId);
			} else if (main.MainCanvas.sceneRenderer.choice == 1) {
				actor.setFacing(state == 4);
				actor.setType(3, 1);
			}
			processInteractions();
			if (isStateDone()) {
				setState(state + 1, true);
				variant = 1;
			}
			break;
		}
		case 2:
		case 5: {
			tryStartAttack(false, true);
			processInteractions();
			return;
		}
		case 6: {
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		}
	}

	/**
	 * Type 45: on contact it jumps to the top of the view and falls back to its start, catching
	 * the hero if it lands on it.
	 */
	private void updateTrap() {
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0: {
			if (isOverlapping()) {
				savedY = y;
				// Places the top of the box at the top of the view.
				y = main.GameBase.cameraY - getBounds(false)[1] << 8;
				setState(1, true);
				main.MainCanvas.sceneRenderer.startAction(actor, actor.flags[0] ? 3 : 2, 500, ownerId);
				// With canJumpDown off, the fall stops only on cell type 3.
				canJumpDown = false;
			}
			break;
		}
		case 1: {
			if (main.MainCanvas.sceneRenderer.choice == 1) {
				actor.setType(3, 1);
			}
			final int[] heroBox = actor.getBounds(false);
			// With the hero's anchor inside this box horizontally and its box inside this one
			// vertically, the hero is carried, and once the fall is back within one box height of
			// the start the hero is trapped in state 3.
			if (overlapsBox(actor.x, actor.y, heroBox, 0) && actor.y + (actor.getBounds(false)[3] << 8) <= y + (getBounds(false)[3] << 8)
					&& actor.y + (actor.getBounds(false)[1] << 8) >= y + (getBounds(false)[1] << 8) && actor.x > x + (getBounds(false)[0] << 8)
					&& actor.x < x + (getBounds(false)[2] << 8)) {
				actor.x = x;
				actor.y = y;
				if (isNotFalling() && Math.abs(savedY - y) <= Math.abs(getBounds(false)[1] << 8)) {
					setState(3, true);
					main.MainCanvas.sceneRenderer.focusActor(ownerId);
				}
				break;
			}
			// Landing without the hero leaves a blocker in state 2.
			if (isNotFalling() && Math.abs(savedY - y) <= Math.abs(getBounds(false)[1] << 8)) {
				setState(2, true);
				main.MainCanvas.sceneRenderer.focusActor(ownerId);
				variant = 1;
			}
			break;
		}
		case 2: {
			processInteractions();
			return;
		}
		case 3: {
			processInteractions();
			// A trapped hero takes an attack every 21 calls; a hero leaving state 0 switches this
			// to state 4, and returning to it switches back to 3.
			if (tickTimer(1000)) {
				tryStartAttack(false, false);
			}
			actor.x = x;
			actor.y = y;
			if (actor.type == 0 && actor.state == 0) {
				break;
			}
			setState(4, true);
			break;
		}
		case 4: {
			processInteractions();
			if (tickTimer(1000)) {
				tryStartAttack(false, false);
			}
			actor.x = x;
			actor.y = y;
			if (actor.type == 0 && actor.state == 0) {
				setState(3, true);
			}
			break;
		}
		case 5: {
			if (isStateDone()) {
				tickTimer(0);
				flags[3] = false;
			}
			break;
		}
		}
	}

	/**
	 * Shrine for types 10, 11, 21 and 22: it wakes when the hero comes within 88 by 104 pixels,
	 * rests in state 2, and in state 4 restores when the hero touches its attack box. Types 11 and
	 * 22 restore health and the others mana, each by half the maximum or the missing amount,
	 * whichever is smaller.
	 */
	private void updateShrine() {
		switch (state) {
		case 0: {
			if (isWithinX(88, 0) && isWithinY(104, 0)) {
				setState(1, true);
			}
			break;
		}
		case 1: {
			if (isStateDone()) {
				setState(2, true);
			}
			break;
		}
		case 2: {
			return;
		}
		case 3: {
			if (isStateDone()) {
				setState(4, true);
			}
			break;
		}
		case 4: {
			final Actor hero;
			if ((hero = main.GameBase.actors[0]).isHitBy(this)) {
				setState(2, true);
				if (type != 11 && type != 22) {
					final int half = Player.getMaxMana(0) / 2;
					final int missing = Player.getMaxMana(0) - Player.getMana(0);
					// Example: a maximum of 100 and a current value of 70 give half 50 and missing
					// 30, so 30 is restored; at full, nothing is shown or restored.
					final int amount = (half <= missing) ? half : missing;
					if (amount > 0) {
						final FloatingTextPool pool = effects;
						// The popup goes straight into this shrine's own pool: count wraps to 0 at
						// capacity, and an entry whose sixth value is still set is left alone,
						// while mana is restored either way.
						if (pool.count >= pool.entries.length) {
							pool.count = 0;
						}
						final int px = (hero.x >> 8) + (hero.getBounds(false)[0] + hero.getBounds(false)[2]) / 2;
						final int py = (hero.y >> 8) + hero.bounds[1];
						if (pool.entries[pool.count][5] == 0) {
							pool.entries[pool.count][0] = px - main.GameBase.cameraX;
							pool.entries[pool.count][1] = py - main.GameBase.cameraY - 6;
							pool.entries[pool.count][2] = 0;
							pool.entries[pool.count][3] = amount;
							pool.entries[pool.count][4] = 3;
							pool.entries[pool.count][5] = 1;
							pool.count++;
						}
						Player.restoreMana(0, amount);
					}
					break;
				}
				final int half = Player.maxCountOf(0) / 2;
				final int missing = Player.maxCountOf(0) - Player.countOf(0);
				final int amount = (half <= missing) ? half : missing;
				if (amount > 0) {
					effects.addGain(hero, amount);
					Player.restoreHealth(0, amount);
				}
				return;
			}
			break;
		}
		}
	}

	/**
	 * Type 51: while overlapping a type-0 hero in state 0 or 1 it shows hint 1 once, and up then
	 * starts a screen transition. Leaving switches to state 1 and clears the hint, and overlapping
	 * again returns to state 0.
	 */
	private void updateShopDoor() {
		if (main.GameBase.menuOpen) {
			return;
		}
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0: {
			if (!isOverlapping()) {
				setState(1, true);
				main.MainCanvas.playerUi.setDigits(-1, ownerId);
				subState = 0;
				return;
			}
			if (actor.type == 0 && actor.state <= 1) {
				// numberShown lets a hint already put up by another object stay.
				if (subState == 0 && !main.MainCanvas.playerUi.numberShown) {
					main.MainCanvas.playerUi.setDigits(1, ownerId);
					subState = 1;
				}
				if (subState == 1 && main.MainCanvas.keyUp(true)) {
					main.MainCanvas.startTransition();
					main.MainCanvas.setFrameDelay(0);
				}
				return;
			}
			break;
		}
		case 1: {
			if (isOverlapping()) {
				setState(0, true);
			}
			break;
		}
		}
	}

	/**
	 * Type 52: once the hero is within 20 by 12 pixels it plays state 1, then becomes another type
	 * chosen by params[0]: 0 becomes type 44 in state 0 when the hero is to its left or 3
	 * otherwise, 1 becomes type 45, and 2 and 3 become a type-27 container at the top of the view
	 * set to drop reward kind 4.
	 */
	private void updateFishing() {
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0: {
			if (isWithinX(20, 0) && isWithinY(12, 0)) {
				setState(1, true);
			}
			break;
		}
		case 1: {
			if (isStateDone()) {
				switch (params[0]) {
				case 0: {
					if (actor.x < x) {
						setType(44, 0);
						return;
					}
					setType(44, 3);
					return;
				}
				case 1: {
					setType(45, 0);
					extra = 110;
					return;
				}
				case 2: {
					setType(27, 1);
					params[0] = 4;
					y = main.GameBase.cameraY - getBounds(false)[1] << 8;
					return;
				}
				case 3: {
					setType(27, 5);
					params[0] = 4;
					y = main.GameBase.cameraY - getBounds(false)[1] << 8;
					break;
				}
				}
			}
			break;
		}
		}
	}

	/**
	 * Type 50 pairs state 0 with 11 and state 6 with 12: 11 + state / 6 gives 11 or 12 on leaving,
	 * and (state - 11) * 6 gives 0 or 6 on return. Fire while overlapping a hero in state 0 or 1
	 * opens the shop.
	 */
	private void updateMerchant() {
		if (main.GameBase.menuOpen) {
			return;
		}
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0:
		case 6: {
			if (!isOverlapping()) {
				setState(11 + state / 6, true);
				subState = 0;
				main.MainCanvas.playerUi.setDigits(-1, -1);
				return;
			}
			if (actor.type == 0 && actor.state <= 1) {
				if (subState == 0 && !main.MainCanvas.playerUi.numberShown) {
					main.MainCanvas.playerUi.setDigits(5, -1);
					subState = 1;
				}
				if (subState == 1 && main.MainCanvas.keyFire(true)) {
					cMIDlet.resources.openShop();
					main.MainCanvas.setFrameDelay(0);
				}
				return;
			}
			break;
		}
		case 11:
		case 12: {
			if (isOverlapping()) {
				setState((state - 11) * 6, true);
			}
			break;
		}
		}
	}

	/**
	 * Type 59 trigger, never drawn. Modes 0 and 2 start script params[0] once the hero is within
	 * 16 pixels across, within params[1] * 320 pixels vertically and not below it, and mode 0 also
	 * advances counter tag. Mode 1 advances the counter and wakes params[0] minions from the
	 * following slots just outside the view.
	 */
	private void updateWave() {
		final Actor actor = main.GameBase.actors[0];
		switch (mode) {
		case 0:
		case 2: {
			if (!main.GameBase.menuOpen && isWithinX(16, 0) && isWithinY(params[1] * 320, 0) && actor.y <= y) {
				if (mode == 0) {
					Player.counters[tag]++;
				}
				flags[3] = false;
				main.MainCanvas.sceneRenderer.startScript(params[0]);
				return;
			}
			break;
		}
		case 1: {
			if (isWithinX(16, 0) && isWithinY(208, 0) && actor.y <= y) {
				Player.counters[tag]++;
				flags[3] = false;
				for (int i = 1; i <= params[0]; i++) {
					final Actor minion = main.GameBase.actors[ownerId + i];
					minion.flags[3] = true;
					switch (params[1]) {
					case 0: {
						minion.x = main.GameBase.cameraX - (i << 3) << 8;
						minion.flags[0] = false;
						break;
					}
					case 1: {
						minion.x = main.GameBase.cameraX + 176 + (i << 3) << 8;
						minion.flags[0] = true;
						break;
					}
					case 2: {
						// Pattern 2 alternates sides: i = 1 enters at cameraX + 176 facing left, i
						// = 2 at cameraX - 8 facing right, i = 3 at cameraX + 184, moving out 8
						// pixels with each pair.
						minion.x = ((i % 2 == 0) ? main.GameBase.cameraX - (i / 2 << 3) : main.GameBase.cameraX + 176 + (i / 2 << 3)) << 8;
						minion.flags[0] = (i % 2 == 1);
						break;
					}
					default: {
						break;
					}
					}
				}
			}
			break;
		}
		}
	}

	/**
	 * Type 63, which has tile collision off from load, pushes the camera: it asks SaveData to
	 * scroll toward a point 136 pixels right of the view's left edge and 80 pixels above itself,
	 * keeps the hero 12 pixels inside the view, and cycles through states 0 to 3. Touching a hero
	 * with health empties that health and knocks the hero down.
	 */
	private void updateScroller() {
		final Actor actor = main.GameBase.actors[0];
		if (isOverlapping() && Player.countOf(0) > 0) {
			actor.setType(0, 11);
			final int hp = Player.countOf(0);
			Player.reduceHp(0, hp);
			actor.health = Player.countOf(0);
			actor.effects.addEffect(actor, hp, false);
			return;
		}
		// Once the camera reaches cameraMaxX the scroll ends and the actor frees itself after
		// leaving the screen.
		if (main.GameBase.cameraX >= SaveData.cameraMaxX) {
			if (state != 2) {
				setState(2, true);
			}
			if (!isOnScreen()) {
				SaveData.setScrollTarget(-1, -1);
				SaveData.resetScroll();
				flags[3] = false;
			}
			return;
		}
		SaveData.scrollTo(main.GameBase.cameraX + 88 + 48, (y >> 8) - 80, true);
		if (actor.x >> 8 < main.GameBase.cameraX + 12) {
			actor.x = main.GameBase.cameraX + 12 << 8;
		} else if (actor.x >> 8 >= main.GameBase.cameraX + 176 - 12) {
			actor.x = main.GameBase.cameraX + 176 - 12 << 8;
		}
		// The cycle: state 0 waits 61 calls, 1 waits 21, 2 moves until 88 pixels into the view,
		// and 3 moves until 48 pixels behind its left edge, where it is placed and the cycle
		// restarts.
		switch (state) {
		case 0: {
			if (tickTimer(3000)) {
				setState(1, true);
			}
			break;
		}
		case 1: {
			if (tickTimer(1000)) {
				setState(2, true);
			}
			break;
		}
		case 2: {
			if ((x >> 8) - main.GameBase.cameraX >= 88) {
				setState(3, true);
			}
			break;
		}
		case 3: {
			if (main.GameBase.cameraX - (x >> 8) >= 48) {
				x = main.GameBase.cameraX - 48 << 8;
				setState(0, true);
			}
			break;
		}
		}
	}

	/**
	 * Grabbing enemy (type 38) with a base set in states 0 to 15, a second set in 19 to 22, death
	 * states 16 and 23 leading to 17, and 18 for leaving the screen. Its carry attack hides the
	 * hero (flags[3] false, which stops the hero's own updates) until a prompt answer drops it 72
	 * pixels ahead.
	 */
	private void updateGrabber() {
		final Actor actor = main.GameBase.actors[0];
		if (!main.GameBase.menuOpen && Player.comboTimer >= 0L && timed) {
			++Player.comboTimer;
		}
		switch (state) {
		case 0: {
			pushHero();
			processInteractions();
			if (!main.GameBase.menuOpen) {
				if (cooldown > 0) {
					if (tickTimer(1000)) {
						cooldown = 0;
					}
				} else if (isPathClear(90, 64)) {
					// At close range, a roll under 40 strikes (3), under 70 throws (4), and
					// otherwise starts a cooldown.
					final int nextInt = InputSource.nextInt(100);
					if (nextInt < 40) {
						setState(3, true);
					} else if (nextInt < 70) {
						setState(4, true);
					} else {
						setState(0, true);
						cooldown = 1;
					}
				} else if (canAttackRange(actor, 150, 21)) {
					if (InputSource.nextInt(2) == 0) {
						setState(4, true);
					} else {
						setState(0, true);
						cooldown = 1;
					}
				} else if (canTargetAt(actor, 150, 208)) {
					setFacing(!flags[0]);
				} else {
					resetWait();
					setState(1, true);
				}
			}
			break;
		}
		case 1: {
			pushHero();
			if (!processInteractions() && !main.GameBase.menuOpen) {
				if (isWithinX(150, 0) && isWithinY(64, 0)) {
					setState(0, true);
				} else if (waitElapsed() || canTurnAround()) {
					setState(0, true);
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 2: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 3: {
			pushHero();
			tryStartAttack(false, false);
			if (!processInteractions()) {
				if (isAtStepStart(5)) {
					main.MainCanvas.playerUi.startShake(6, 8);
				}
				if (isStateDone()) {
					setState(15, true);
				}
			}
			break;
		}
		case 4: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(5, true);
				// The thrown piece, a state-6 copy of this type, appears 208 pixels ahead.
				spawnWithOffset(ownerId, 7, type, 6, flags[0], flags[0] ? -208 : 208, 0);
			}
			break;
		}
		case 5: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				if (!isFacing(actor)) {
					setFacing(!flags[0]);
				}
				setState(7, true);
			}
			break;
		}
		case 6: {
			tryStartAttack(false, true);
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		case 7: {
			pushHero();
			if (isStateDone()) {
				setState(8, true);
				// A facing hero at the same height with health is seized: slot 2 is freed, the
				// hero goes to type 0 state 28 facing the other way, and targetId points at this
				// enemy.
				if (isFacing(actor) && Player.countOf(0) > 0 && isNotBlocked(actor) && isWithinY(0, 0)) {
					main.GameBase.actors[2].flags[3] = false;
					actor.setType(0, 28);
					actor.setFacing(!flags[0]);
					main.GameBase.targetId = ownerId;
				}
			}
			break;
		}
		case 8: {
			if (actor.state == 28) {
				if (isOverlapping()) {
					setState(9, true);
					actor.flags[3] = false;
					main.MainCanvas.sceneRenderer.startAction(this, -5, 1000, ownerId);
				}
				break;
			}
			if (!tryStartAttack(true, false) && !isAtSideEdge() && !isAtTopEdge() && !isWallAt(vx < 0)) {
				break;
			}
			setState(0, true);
			main.MainCanvas.playerUi.startShake(6, 8);
			break;
		}
		case 9: {
			if (isStateDone()) {
				if (main.MainCanvas.sceneRenderer.choice == 1) {
					setState(10, true);
					// 18432 is 72 pixels, placed in front by facing.
					actor.x = x + (flags[0] ? -18432 : 18432);
					actor.flags[3] = true;
					actor.setType(0, 29);
					main.GameBase.targetId = 0;
				} else if (main.MainCanvas.sceneRenderer.choice == 2) {
					setState(11, true);
					actor.x = x + (flags[0] ? -18432 : 18432);
					actor.flags[3] = true;
					// Outer probes in both directions push the released hero out of any wall it
					// was placed in.
					actor.moveHorizontal(-1, true);
					actor.moveHorizontal(1, true);
					main.GameBase.targetId = 0;
				}
			}
			break;
		}
		case 10: {
			if (isStateDone()) {
				setState(12, true);
				subState = 0;
			}
			break;
		}
		case 11: {
			tryStartAttack(true, false);
			if (isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 12: {
			if (subState == 0) {
				if (isOverlapping()) {
					main.MainCanvas.sceneRenderer.startAction(actor, -5, 1000, ownerId);
					actor.setType(1, 21);
					actor.repeat = true;
					++subState;
				}
			} else if (main.MainCanvas.sceneRenderer.choice == 1) {
				setState(13, true);
				actor.setType(1, 22);
				subState = 0;
			} else if (main.MainCanvas.sceneRenderer.choice == 2) {
				setState(14, true);
				subState = 0;
			}
			break;
		}
		case 13: {
			if (!processInteractions() && actor.type == 0) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 14: {
			if (isAtStepStart(2)) {
				actor.setType(0, 7);
			}
			if (isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 15: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				if (InputSource.nextInt(2) == 0) {
					setState(0, true);
					cooldown = 1;
				} else {
					setState(2, true);
				}
			}
			break;
		}
		case 16:
		case 23: {
			if (phase == 4) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -30, -54);
			} else if (phase == 10) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, -64);
			} else if (phase == 16) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 30, -44);
			}
			phase += 1;
			if (isStateDone()) {
				phase = 0;
				setState(17, true);
			}
			break;
		}
		case 17: {
			if (phase >= 0) {
				++phase;
			}
			if (phase == 17) {
				if (variant >= 0) {
					if (Player.counters[variant] == params[0]) {
						main.MainCanvas.sceneRenderer.startScript(params[1]);
						Player.counters[variant]++;
						break;
					}
				} else if (variant == -1) {
					main.MainCanvas.sceneRenderer.startScript(params[1]);
					break;
				}
				main.MainCanvas.sceneRenderer.startScript(30);
			}
			break;
		}
		case 18: {
			active = false;
			if (!isOnScreen()) {
				phase = -1;
				setState(17, true);
			}
			break;
		}
		case 19: {
			pushHero();
			if (!processInteractions() && !isWithinX(44, 0) && isStateDone()) {
				if (cooldown > 0) {
					if (tickTimer(2000)) {
						cooldown = 0;
					}
				} else if (isPathClear(90, 64)) {
					final int nextInt = InputSource.nextInt(100);
					if (nextInt < 40) {
						setState(20, true);
					} else if (nextInt < 70) {
						setState(21, true);
					} else {
						cooldown = 1;
					}
				} else if (canAttackRange(actor, 150, 21)) {
					if (InputSource.nextInt(2) == 0) {
						setState(21, true);
					} else {
						cooldown = 1;
					}
				} else if (canTargetAt(actor, 150, 208)) {
					setFacing(!flags[0]);
				}
			}
			break;
		}
		case 20: {
			pushHero();
			tryStartAttack(false, false);
			if (!processInteractions()) {
				if (isAtStepStart(5)) {
					main.MainCanvas.playerUi.startShake(6, 8);
				}
				if (isStateDone()) {
					setState(19, true);
					cooldown = 1;
				}
			}
			break;
		}
		case 21: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(22, true);
				spawnWithOffset(ownerId, 7, type, 6, flags[0], flags[0] ? -208 : 208, 0);
			}
			break;
		}
		case 22: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(19, true);
				cooldown = 1;
			}
			break;
		}
		}
	}

	/**
	 * Floating enemy (type 36) that keeps canJumpDown off while drifting. It drops a shot on a
	 * hero below it in a diagonal cone (state 17) and fires ahead at a hero near its height (state
	 * 19). A knockout in state 10 is collected without a drop, while a launch that ends with no
	 * health goes through state 20 and drops a reward.
	 */
	private void updateFloater() {
		final Actor actor = main.GameBase.actors[0];
		final int distToEdge = flags[0] ? (x >> 8) - main.GameBase.cameraX : (main.GameBase.cameraX + 176 - (x >> 8));
		switch (state) {
		case 0: {
			if (isNearHero() && !processInteractions() && main.GameBase.autoRun && !main.GameBase.menuOpen && isStateDone()) {
				if (cooldown > 0) {
					if (tickTimer(1000)) {
						cooldown = 0;
					}
				} else if (isInCone(actor, 104, 20)) {
					setState(17, true);
				} else if (y - 17408 < actor.y && y - 17408 > actor.y + (actor.topOffset << 8) && isPathClear(120, 208)) {
					setState(19, true);
				} else {
					if (canTargetAt(actor, 60, 96)) {
						setFacing(!flags[0]);
					}
					resetWait();
					canJumpDown = false;
					// A coin flip wanders sideways; otherwise it enters state 14 when it is lower
					// on screen than the hero and 15 when it is not.
					if (InputSource.nextInt(2) == 0) {
						setState(1, true);
					} else if (y - actor.y > 0) {
						setState(14, true);
					} else {
						setState(15, true);
					}
				}
			}
			break;
		}
		case 1: {
			if (!processInteractions() && !main.GameBase.menuOpen) {
				if (isInCone(actor, 104, 20)) {
					setState(0, true);
				} else if (y - 17408 < actor.y && y - 17408 > actor.y + (actor.topOffset << 8) && isPathClear(120, 208)) {
					setState(19, true);
				} else if (!canAttackRange(actor, distToEdge, 96)) {
					if (canTargetAt(actor, 60, 96)) {
						setState(0, true);
						setFacing(!flags[0]);
					} else if (waitElapsed() || canTurnAround()) {
						setState(0, true);
						setFacing(!flags[0]);
					}
				}
			}
			break;
		}
		case 2:
		case 3: {
			if (!processInteractions() && isStateDone()) {
				setState(0, true);
			}
			break;
		}
		case 4: {
			if (!processInteractions() && isStateDone()) {
				setState(7, true);
			}
			break;
		}
		case 5: {
			if (!processInteractions() && isStateDone()) {
				setState(4, true);
			}
			break;
		}
		case 6: {
			if (!processInteractions() && isNotFalling()) {
				setState(9, true);
			}
			break;
		}
		case 7: {
			if (!processInteractions() && isStateDone()) {
				setState(6, true);
			}
			break;
		}
		case 8: {
			if (isNotFalling()) {
				setState(9, true);
				main.MainCanvas.playerUi.startShake(6, 8);
			}
			break;
		}
		case 9: {
			if (isNotFalling()) {
				setState(10, true);
			}
			break;
		}
		case 10: {
			if (health <= 0 && (actor.type != 1 || (actor.state != 18 && actor.state != 19))) {
				if (isStateDone()) {
					Player.collect(this);
					flags[3] = false;
				}
				break;
			}
			if (!processInteractions() && isStateDone() && !main.MainCanvas.sceneRenderer.spriteBusy && health > 0) {
				setState(16, true);
			}
			break;
		}
		case 11: {
			if (!processInteractions() && isStateDone()) {
				setState(10, true);
			}
			break;
		}
		case 12: {
			if (isStateDone()) {
				setState(10, true);
			}
			break;
		}
		case 13: {
			if (!isAtSideEdge() && !isWallAt(vx < 0)) {
				break;
			}
			main.MainCanvas.playerUi.startShake(6, 8);
			if (health > 0) {
				setState(6, true);
				break;
			}
			setState(20, true);
			break;
		}
		case 14:
		case 15: {
			if (!processInteractions()) {
				if (isInCone(actor, 104, 20)) {
					setState(0, true);
				} else if (waitElapsed() || blockedBelow == 3 || blockedAbove == 3) {
					setState(0, true);
				}
			}
			break;
		}
		case 16: {
			if (!processInteractions() && isStateDone()) {
				resetWait();
				canJumpDown = false;
				setState(14, true);
			}
			break;
		}
		case 17: {
			if (!processInteractions()) {
				if (isAtStepStart(4)) {
					spawnWithOffset(ownerId, 7, type, 22, flags[0], flags[0] ? -19 : 19, -52);
				}
				if (isStateDone()) {
					setState(18, true);
				}
			}
			break;
		}
		case 18: {
			if (!processInteractions() && isStateDone()) {
				if (InputSource.nextInt(2) == 0) {
					setState(0, true);
					cooldown = 1;
				} else {
					setState(2, true);
				}
			}
			break;
		}
		case 19: {
			if (!processInteractions() && isStateDone()) {
				spawnWithOffset(ownerId, 7, type, 21, flags[0], flags[0] ? -9 : 9, -68);
				setState(18, true);
			}
			break;
		}
		case 20: {
			if (isStateDone()) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, (getBounds(false)[1] + getBounds(false)[3]) / 2);
				Player.collect(this);
				dropReward();
			}
			break;
		}
		case 21:
		case 22: {
			if (!tryStartAttack(false, false) && !isGroundSolid() && !isAtSideEdge() && !isAtTopEdge() && !isWallAt(vx < 0)) {
				break;
			}
			setType(37, 0);
			break;
		}
		}
	}

	/**
	 * Type 39 decides only when it is more than 44 pixels from the hero and its animation is done.
	 * State 1 is a melee strike with a screen shake, 2 throws a state-5 piece 208 pixels ahead,
	 * and 4 is its death, with three bursts before state 6 and collection.
	 */
	private void updateClubBearer() {
		final Actor actor = main.GameBase.actors[0];
		switch (state) {
		case 0: {
			if (isNearHero()) {
				pushHero();
				if (!processInteractions()) {
					if (main.GameBase.autoRun && !main.GameBase.menuOpen) {
						if (!isWithinX(44, 0) && isStateDone()) {
							if (cooldown > 0) {
								if (tickTimer(2000)) {
									cooldown = 0;
								}
							} else if (isPathClear(90, 64)) {
								final int nextInt = InputSource.nextInt(100);
								if (nextInt < 40) {
									setState(1, true);
								} else if (nextInt < 70) {
									setState(2, true);
								} else {
									cooldown = 1;
								}
							} else if (canAttackRange(actor, 150, 21)) {
								if (InputSource.nextInt(2) == 0) {
									setState(2, true);
								} else {
									cooldown = 1;
								}
							} else if (canTargetAt(actor, 150, 208)) {
								setFacing(!flags[0]);
							}
						}
					}
				}
			}
			break;
		}
		case 1: {
			pushHero();
			tryStartAttack(false, false);
			if (!processInteractions()) {
				if (isAtStepStart(5)) {
					main.MainCanvas.playerUi.startShake(6, 8);
				}
				if (isStateDone()) {
					setState(0, true);
					cooldown = 1;
				}
			}
			break;
		}
		case 2: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(3, true);
				spawnWithOffset(ownerId, 7, type, 5, flags[0], flags[0] ? -208 : 208, 0);
			}
			break;
		}
		case 3: {
			pushHero();
			if (!processInteractions() && isStateDone()) {
				setState(0, true);
				cooldown = 1;
			}
			break;
		}
		case 4: {
			if (phase == 4) {
				spawnWithOffset(ownerId, 7, 37, 0, false, -30, -54);
			} else if (phase == 10) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 0, -64);
			} else if (phase == 16) {
				spawnWithOffset(ownerId, 7, 37, 0, false, 30, -44);
			}
			phase += 1;
			if (isStateDone()) {
				phase = 0;
				setState(6, true);
				Player.collect(this);
			}
			break;
		}
		case 5: {
			tryStartAttack(false, false);
			if (isStateDone()) {
				flags[3] = false;
			}
			break;
		}
		}
	}

	/**
	 * Type 49: while the hero overlaps in type 0 state 0 or 1, it shows hint 5 once and on fire
	 * opens one of four dialogs numbered from 69; the hint is cleared when the hero leaves.
	 */
	private void updateSignal() {
		if (main.GameBase.menuOpen) {
			return;
		}
		final Actor actor = main.GameBase.actors[0];
		if (isOverlapping() && actor.type == 0 && actor.state <= 1) {
			if (subState == 0 && !main.MainCanvas.playerUi.numberShown) {
				main.MainCanvas.playerUi.setDigits(5, ownerId);
				subState = 1;
			}
			if (subState == 1 && main.MainCanvas.keyFire(true)) {
				main.MainCanvas.showDialog(69 + InputSource.nextInt(4), 0);
				main.MainCanvas.setFrameDelay(0);
			}
			return;
		}
		if (subState > 0) {
			main.MainCanvas.playerUi.setDigits(-1, ownerId);
			subState = 0;
		}
	}
}
