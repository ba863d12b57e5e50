package main;

import java.io.DataInputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * One actor type's frames, boxes and state table, read from /anim/&lt;id&gt;.anim (id 0..66 for the
 * actor types, -1 for the UI sprite sheet drawn from /UI/muster.png).
 * <p>
 * File format, all values big-endian shorts as DataInputStream.readShort reads them:
 * <pre>
 * actorId                      image index into MainCanvas.actorImages (-1: image set by the caller)
 * frameCount
 * frameCount x { sx, sy, w, h, ox, oy }
 *                              source rectangle in the image, and the offset of its top-left corner
 *                              from the draw point when not mirrored (w or h 0 draws nothing)
 * boxFlag                      1 when boxes follow, 0 for none
 * frameCount x { l, t, r, b, al, at, ar, ab }   (only with boxFlag 1)
 *                              body box then attack box, pixels relative to the actor's position
 *                              (y grows down, b 0 is the feet); an all-zero attack box never hits
 * stateCount
 * stateCount x { vx, vy, ax, ay, stepCount, stepCount x { frame, duration } }
 *                              velocity and acceleration in 8.8 fixed point per tick, facing right;
 *                              each step shows a frame for duration ticks (1..127)
 * </pre>
 */
public class Animation {
    /** Index into MainCanvas.actorImages; -1 when the image is set directly. */
    int actorId = -1;
    Image image;
    /** Six shorts per frame: sx, sy, w, h, ox, oy; null until loaded. */
    short[] frames;
    /** Eight shorts per frame: body l, t, r, b then attack l, t, r, b; may be null. */
    short[] boxes;
    short[] stepCounts;
    /** Four shorts per state: vx, vy, ax, ay. */
    short[] velocities;
    /** Per state: frame and duration pairs. */
    private short[][] steps;

    final void load(DataInputStream in, int id) throws IOException {
        // The file's value replaces the default -1. A -1 in the file leaves the image to the
        // caller.
        actorId = in.readShort();
        int frameCount = in.readShort();
        short[] frameData = new short[frameCount * 6];
        for (int i = 0; i < frameData.length; i++) {
            frameData[i] = in.readShort();
        }
        // Any non-zero flag reads boxes. With 0, boxes keeps whatever it held before.
        if (in.readShort() != 0) {
            boxes = new short[frameCount << 3];
            for (int i = 0; i < boxes.length; i++) {
                boxes[i] = in.readShort();
            }
        }
        int stateCount = in.readShort();
        stepCounts = new short[stateCount];
        // Four shorts per state; state s starts at 4 * s.
        velocities = new short[stateCount << 2];
        steps = new short[stateCount][];
        for (int s = 0; s < stateCount; s++) {
            for (int i = 0; i < 4; i++) {
                velocities[(s << 2) + i] = in.readShort();
            }
            stepCounts[s] = in.readShort();
            // Two shorts per step.
            steps[s] = new short[stepCounts[s] << 1];
            for (int i = 0; i < steps[s].length; i++) {
                steps[s][i] = in.readShort();
            }
        }
        // frames is set last: callers take a non-null frames as "loaded".
        frames = frameData;
    }

    /**
     * Rebinds the image to the loaded actor image; images are nulled to free memory and bound
     * again here.
     */
    final void reset() {
        // Only for an actor id from the file. With -1, the image the caller set is kept.
        if (actorId >= 0 && MainCanvas.actorImages != null) {
            image = MainCanvas.actorImages[actorId];
        }
    }

    /**
     * Draws a frame on GameBase.gfx with its offset taken from (x, y); flipH mirrors it around x and
     * flipV around y. A frame of -1, a missing image or an empty frame draws nothing.
     */
    final void drawFrame(int x, int y, boolean flipH, boolean flipV, int frame) {
        // A frame whose frame * 6 lies past the table is treated like a missing frame.
        if (frames == null || frame < 0 || (frame * 6) >= frames.length || GameBase.gfx == null) {
            return;
        }
        // An image freed to save memory is bound again on its first draw.
        if (image == null) {
            reset();
            if (image == null) {
                return;
            }
        }
        int i = frame * 6;
        int w = frames[i + 2];
        int h = frames[i + 3];
        if (w <= 0 || h <= 0) {
            return;
        }
        // Mirroring reflects the frame's extent around x. With x 100, ox 5 and w 20, it covers
        // 105..125 unmirrored and 75..95 mirrored.
        int dx = flipH ? x - frames[i + 4] - w : x + frames[i + 4];
        // The same about y for flipV.
        int dy = flipV ? y - frames[i + 5] - h : y + frames[i + 5];
        int transform;
        if (flipH) {
            transform = flipV ? Sprite.TRANS_ROT180 : Sprite.TRANS_MIRROR;
        } else {
            // MIRROR_ROT180 on its own flips top-bottom.
            transform = flipV ? Sprite.TRANS_MIRROR_ROT180 : Sprite.TRANS_NONE;
        }
        GameBase.gfx.drawRegion(image, frames[i], frames[i + 1], w, h, transform, dx, dy,
                Graphics.TOP | Graphics.LEFT);
    }

    /**
     * The frame shown at a step of a state, or -1 when the state or step does not exist.
     */
    final int getFrame(int state, int step) {
        // Checking steps first keeps a never-loaded animation at -1.
        if (steps == null || state < 0 || state >= steps.length || step < 0 || step >= stepCounts[state]) {
            return -1;
        }
        // Pairs are frame then duration, so step s is at 2s and 2s + 1.
        return steps[state][step << 1];
    }

    /**
     * Ticks a step lasts, 0 when the state or step does not exist.
     */
    final int getDuration(int state, int step) {
        if (steps == null || state < 0 || state >= steps.length || step < 0 || step >= stepCounts[state]) {
            return 0;
        }
        return steps[state][(step << 1) + 1];
    }
}
