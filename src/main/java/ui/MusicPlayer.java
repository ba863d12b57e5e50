package ui;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one music track at a time through the Mobile Media API. Every media failure is caught and
 * printed, so a phone or emulator without sound runs on silently.
 */
public final class MusicPlayer {
    /** The track last prepared or played; stop() keeps it so a paused track can be resumed. */
    public String currentTrack;
    /** Whether currentTrack loops. */
    public boolean looping;

    private Player player;

    /**
     * Loads the track and makes it ready to start without starting it. playCount is the play
     * count when the track does not loop.
     */
    public void prepare(String file, boolean loop, int playCount) {
        if (file == null) {
            return;
        }
        // The same track with the same looping keeps its player, so a playing track is not
        // restarted; a new playCount is ignored here.
        if (player != null && file.equals(currentTrack) && loop == looping) {
            return;
        }
        // Frees the previous player before the next one is created.
        stop();
        currentTrack = file;
        looping = loop;
        try {
            InputStream is = getClass().getResourceAsStream(file);
            if (is == null) {
                System.out.println("Нет музыки: " + file);
                return;
            }
            player = Manager.createPlayer(is, typeOf(file));
            if (player == null) {
                return;
            }
            // -1 loops forever. A count of 0 or less becomes 1, since the Mobile Media API rejects
            // a loop count of 0.
            player.setLoopCount(loop ? -1 : (playCount > 0 ? playCount : 1));
            // Realized and prefetched here, so that start() has no loading left to do.
            player.realize();
            player.prefetch();
        } catch (Throwable e) {
            System.out.println("Музыка не загружена: " + file + " (" + e + ")");
            // Leaves player null, so play() returns without starting anything.
            close();
        }
    }

    /**
     * Starts the track. The same track already playing goes on without a restart; a prepared or
     * stopped one starts.
     */
    public void play(String file, boolean loop, int playCount) {
        if (file == null) {
            return;
        }
        prepare(file, loop, playCount);
        if (player == null) {
            return;
        }
        try {
            // Starts only a player that is not started, so a running track goes on without
            // interruption.
            if (player.getState() != Player.STARTED) {
                player.start();
            }
        } catch (Throwable e) {
            System.out.println("Музыка не играет: " + file + " (" + e + ")");
            close();
        }
    }

    /** Stops and closes the track; currentTrack and looping stay for a later play. */
    public void stop() {
        if (player == null) {
            return;
        }
        try {
            // A failed stop is ignored; the player is closed either way.
            player.stop();
        } catch (Throwable e) {
        }
        close();
    }

    private void close() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable e) {
            }
            player = null;
        }
    }

    private static String typeOf(String file) {
        String name = file.toLowerCase();
        if (name.endsWith(".wav")) {
            return "audio/x-wav";
        }
        // Every file not ending in .wav is treated as MIDI.
        return "audio/midi";
    }
}
