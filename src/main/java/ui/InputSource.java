package ui;

import java.util.Random;

/**
 * Random numbers and the frame counter shared by the game code.
 */
public final class InputSource {
    /** Frames drawn so far; GameCanvas.paint counts it up once a frame. */
    public static int frame;

    /**
     * One generator shared by every caller.
     */
    private static final Random random = new Random();

    private InputSource() {
    }

    /** A random number in [0, n); 0 when n is not positive. */
    public static int nextInt(int n) {
        // Random.nextInt would throw for a bound of 0 or less.
        if (n <= 0) {
            return 0;
        }
        return random.nextInt(n);
    }

    /** A random number of the given number of bits, in [0, 2^bits). */
    public static int next(int bits) {
        return random.nextInt(1 << bits);
    }

    /** True with a chance of pct in 100. */
    public static boolean chance(int pct) {
        return random.nextInt(100) < pct;
    }

    /** A random number in (-n, n); 0 when n is not positive. */
    public static int randomSigned(int n) {
        if (n <= 0) {
            return 0;
        }
        // For n = 3, nextInt(5) gives 0..4, and subtracting 2 gives -2..2, so both ends stay
        // inside (-3, 3).
        return random.nextInt((n << 1) - 1) - (n - 1);
    }

    /**
     * The step from (x, y) toward (tx, ty): a vector of length speed in the target's direction, or
     * the whole distance when the target is nearer than speed, so a step never passes it. Works in
     * whatever unit the coordinates and speed share (pixels or 8.8 fixed point). Only the size of
     * speed counts: Actor passes a state's vertical velocity, which may be negative.
     */
    public static int[] stepToward(int tx, int ty, int x, int y, int speed) {
        if (speed < 0) {
            speed = -speed;
        }
        int dx = tx - x;
        int dy = ty - y;
        // Squares in long, because 8.8 fixed-point distances squared overflow an int.
        long squared = (long) dx * dx + (long) dy * dy;
        if (squared == 0L) {
            return new int[] { 0, 0 };
        }
        long distance = sqrt(squared);
        // Comparing against the rounded-down root lets a step land exactly on the target.
        if (distance <= speed) {
            return new int[] { dx, dy };
        }
        // For dx = 30, dy = 40 and speed 10, the distance is 50 and the step is (6, 8). The
        // division truncates toward zero, so a step can fall a little short of speed.
        return new int[] { (int) (dx * (long) speed / distance), (int) (dy * (long) speed / distance) };
    }

    /** Integer square root, rounded down; at least 1 for a positive value. */
    private static long sqrt(long value) {
        long root = 0L;
        long bit = 1L << 62;
        // Starts at the largest power of four not above value; for 2500 the result is 50.
        while (bit > value) {
            bit >>= 2;
        }
        while (bit != 0L) {
            if (value >= root + bit) {
                value -= root + bit;
                root = (root >> 1) + bit;
            } else {
                root >>= 1;
            }
            bit >>= 2;
        }
        return root;
    }

    /** True once every n frames, on the frames whose count divides by n. */
    public static boolean everyFrames(int n) {
        // n of 0 or 1 is true every frame, so the modulo never divides by zero.
        return n <= 1 || frame % n == 0;
    }

    /** True with a chance of one in n. */
    public static boolean oneIn(int n) {
        // For n of 0 or less, nextInt returns 0, so this is always true.
        return nextInt(n) == 0;
    }

    /** Shuffles a[from..to], both ends included. */
    public static void shuffle(int[] a, int from, int to) {
        // Fisher-Yates shuffle. When from equals to, nothing moves.
        for (int i = to; i > from; i--) {
            int j = from + random.nextInt(i - from + 1);
            int t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }
}
