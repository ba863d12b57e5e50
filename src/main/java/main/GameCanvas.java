package main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

import ui.InputSource;

/**
 * The full-screen Canvas the MIDlet shows, and the game thread: it hands each frame, key and
 * visibility change on to MainCanvas.
 */
final class GameCanvas extends Canvas implements Runnable {
    final Display display = Display.getDisplay(cMIDlet.instance);

    GameCanvas() {
        setFullScreenMode(true);
    }

    public void run() {
        cMIDlet.resources.mainLoop();
    }

    protected void paint(Graphics g) {
        // Counted once per paint, before render.
        InputSource.frame++;
        cMIDlet.resources.render(g);
    }

    protected void keyPressed(int keyCode) {
        // Keys collect by OR until the frame clears them, so a press between frames is not lost. A
        // release only sets the flag.
        GameBase.keysDown |= MainCanvas.checkKey(keyCode);
    }

    protected void keyReleased(int keyCode) {
        GameBase.clearKeysFlag = 1;
    }

    public void showNotify() {
        MainCanvas.clearPauseRequest();
    }

    public void hideNotify() {
        MainCanvas.pauseGame();
    }
}
