/*
 * Supplies a mixer provider whose one mixer offers a single source line that accepts audio and
 * drops it. Mixer and line are dynamic proxies built by one method and answered by method name.
 * Each line keeps its own format and open flag. A write sleeps for as long as its bytes would take
 * to play, so a caller is paced as on real hardware. Methods without a case return false, zero or
 * null.
 */
package main;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.Line;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * A sound card for the test machine, which has none: its one line takes audio at the pace it
 * would play and drops it, so the emulator's MIDI player can run and the game's music be checked.
 */
public final class SilentAudioDevice extends MixerProvider {
    /**
     * The empty braces make an anonymous subclass, as Mixer.Info's constructor is protected.
     */
    private static final Mixer.Info INFO = new Mixer.Info("silent", "test", "no sound card", "1") {
    };
    private static final Line.Info LINE = new Line.Info(SourceDataLine.class);

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { INFO };
    }

    /**
     * Ignores the requested info and returns a new proxy on every call.
     */
    public Mixer getMixer(Mixer.Info info) {
        return (Mixer) proxy(Mixer.class);
    }

    /**
     * Each proxy gets its own handler, so format and open state belong to that one object.
     */
    private static Object proxy(final Class type) {
        return Proxy.newProxyInstance(SilentAudioDevice.class.getClassLoader(), new Class[] { type },
                new InvocationHandler() {
                    // Used until open passes a format: 44.1 kHz, 16-bit, stereo, signed,
                    // little-endian, so 4 bytes a frame.
                    private AudioFormat format = new AudioFormat(44100f, 16, 2, true, false);
                    private boolean open;

                    public Object invoke(Object self, Method m, Object[] a) throws Exception {
                        String n = m.getName();
                        if (n.equals("getMixerInfo")) return INFO;
                        // && binds before ||: getSourceLineInfo answers for either type,
                        // getLineInfo here only for the mixer; overloads returning an array get a
                        // one-element array.
                        if (n.equals("getSourceLineInfo") || n.equals("getLineInfo") && type == Mixer.class)
                            return m.getReturnType().isArray() ? new Line.Info[] { LINE } : LINE;
                        if (n.equals("getLineInfo")) return LINE;
                        if (n.equals("getTargetLineInfo") || n.equals("getSourceLines") || n.equals("getTargetLines")
                                || n.equals("getControls"))
                            return java.lang.reflect.Array.newInstance(m.getReturnType().getComponentType(), 0);
                        if (n.equals("isLineSupported")) return LINE.matches((Line.Info) a[0]);
                        if (n.equals("getLine")) return proxy(SourceDataLine.class);
                        if (n.equals("getMaxLines")) return 1;
                        if (n.equals("open")) {
                            // open() without arguments keeps the current format.
                            if (a != null && a.length > 0) format = (AudioFormat) a[0];
                            open = true;
                            return null;
                        }
                        if (n.equals("close")) { open = false; return null; }
                        // Running and active follow the open flag alone.
                        if (n.equals("isOpen") || n.equals("isRunning") || n.equals("isActive")) return open;
                        if (n.equals("getFormat")) return format;
                        if (n.equals("getBufferSize") || n.equals("available")) return 4096;
                        if (n.equals("write")) {
                            int len = ((Integer) a[2]).intValue();
                            // Example at the default format: 4096 bytes take 4096000 / 176400 ms,
                            // which truncates to 23 ms; zero bytes still sleep 1 ms.
                            Thread.sleep(Math.max(1, (long) (len * 1000L / (format.getFrameRate() * format.getFrameSize()))));
                            return len;
                        }
                        // Equality and hash are by identity, as proxies have no other state to
                        // compare.
                        if (n.equals("equals")) return self == a[0];
                        if (n.equals("hashCode")) return System.identityHashCode(self);
                        if (n.equals("toString")) return "silent " + type.getSimpleName();
                        // Fallback by return type, so a primitive result never unboxes a null.
                        Class r = m.getReturnType();
                        if (r == boolean.class) return Boolean.FALSE;
                        if (r == int.class) return 0;
                        if (r == long.class) return 0L;
                        if (r == float.class) return 0f;
                        return null;
                    }
                });
    }
}
